package com.seldetra.synchronizeultimate.sync;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.Toast;

import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.database.SyncFilesDao.FileRecord;
import com.seldetra.synchronizeultimate.mail.Mailer;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.FileUtils;
import com.seldetra.synchronizeultimate.util.NotificationHelper;
import com.seldetra.synchronizeultimate.util.PreferenceStore;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofilesCondition;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofilesInclexcl;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofilesNotification;
import com.seldetra.synchronizeultimate.serviceAll;
import com.seldetra.synchronizeultimate.viewStart1;
import com.seldetra.synchronizeultimate.views.general.SyncLogFragment;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every public method reads profile at call time, and expandPlaceholders also reads stats, so
 * values changed on those objects between calls show up in later decisions and texts. The only
 * fields the methods themselves change between calls are allowRunning and lastCheckTime.
 */
public class SyncRuleEngine {
    
    public Context context = null;
    public serviceAll service = null;

    public DataSaveSettings settings = null;
    public DataSyncprofiles profile = null;
    public EventLogger log = null;
    /**
     * Counters, byte totals, times and the job of the current run; expandPlaceholders reads them
     * to fill the %sync_...% tokens.
     */
    public SyncWorker stats = null;
    /**
     * Time in epoch milliseconds of the last full evaluation in checkRunConditions. Starting at 0
     * makes the first evaluation happen at once, because the gap from 0 is far larger than 3000
     * ms.
     */
    long lastCheckTime;
    /**
     * Verdict of the last evaluation. Calls made within 3000 ms of it get this value back
     * unchanged. It is also set on the path where the profile has no conditions.
     */
    boolean allowRunning;
    /**
     * Read only for the %unique_id_user_generated% token.
     */
    PreferenceStore prefs;

    /**
     * Stores the collaborators and starts with allowRunning true and lastCheckTime 0, so the first
     * checkRunConditions call that has conditions to check does a full evaluation rather than
     * returning a cached verdict.
     */
    public SyncRuleEngine(serviceAll serviceall, SyncWorker stats, Context context, DataSaveSettings settings, EventLogger log, DataSyncprofiles tasksyncro) {
        super();
        new PickerDialogs();
        lastCheckTime = 0;
        allowRunning = true;
        service = serviceall;
        this.stats = stats;
        this.context = context;
        this.settings = settings;
        this.log = log;
        this.profile = tasksyncro;
        // The preference store is built from the context given here, so the
        // %unique_id_user_generated% value comes from that context's preferences.
        this.prefs = new PreferenceStore(this.context);
    }

    /**
     * Returns the text with each known %name% token replaced by a current value. Tokens it does
     * not know stay as they are, and text without tokens comes back unchanged. Email subjects and
     * bodies, notification lines and toast texts are passed through here before they are shown or
     * sent.
     */
    public String expandPlaceholders(String newPath){
        try {
        	 Calendar calendar = Calendar.getInstance();
        	 // Each replace swaps every occurrence of its token. The number is made into text and
        	 // passed to AppUtils.leftPad with fill "0" and a width, four for the year. All date
        	 // tokens come from the single Calendar taken above, so one call never mixes two
        	 // instants.
        	 newPath = newPath.replace("%year%", AppUtils.leftPad(calendar.get(Calendar.YEAR) + "", "0", 4));
             // Calendar.MONTH counts from 0, so the +1 is needed: March gives 2, becomes 3 and is
             // padded to width 2, giving "03".
             newPath = newPath.replace("%month%", AppUtils.leftPad((calendar.get(Calendar.MONTH)+1) + "", "0", 2));
             newPath = newPath.replace("%day%", AppUtils.leftPad(calendar.get(Calendar.DAY_OF_MONTH)+"", "0", 2));
             // HOUR_OF_DAY gives the 24-hour clock, 0 to 23, so a time in the afternoon shows as
             // 13 to 23 rather than 1 to 11.
             newPath = newPath.replace("%hour%", AppUtils.leftPad(calendar.get(Calendar.HOUR_OF_DAY)+"", "0", 2));
             newPath = newPath.replace("%minute%", AppUtils.leftPad(calendar.get(Calendar.MINUTE)+"", "0", 2));
             newPath = newPath.replace("%second%", AppUtils.leftPad(calendar.get(Calendar.SECOND)+"", "0", 2));
             // Day of year and millisecond are padded to width 3 because they reach three digits
             // (up to 366 and 999). Week of year follows the week rules of the default Calendar.
             newPath = newPath.replace("%dayofyear%", AppUtils.leftPad(calendar.get(Calendar.DAY_OF_YEAR)+"", "0", 3));
             newPath = newPath.replace("%millisecond%", AppUtils.leftPad(calendar.get(Calendar.MILLISECOND)+"", "0", 3));
             newPath = newPath.replace("%weekofyear%", AppUtils.leftPad(calendar.get(Calendar.WEEK_OF_YEAR)+"", "0", 2));
             
             // A null profile name or id makes String.replace throw NullPointerException. The
             // catch below swallows it, so all tokens after that step stay unreplaced.
             newPath = newPath.replace("%syncprofile_name%", profile.general_name);
             newPath = newPath.replace("%syncprofile_uniqueid%", profile.general_uniqueid);
             newPath = newPath.replace("%syncprofile_startedtimes%", profile.statistics_startedtimes + "");
             // Creation and edit times of the profile, and its total running time, are formatted
             // by AppUtils. The running time also uses the context.
             newPath = newPath.replace("%syncprofile_created%", AppUtils.formatTimestamp(profile.statistics_created) + "");
             newPath = newPath.replace("%syncprofile_edited%", AppUtils.formatTimestamp(profile.statistics_edited) + "");
             newPath = newPath.replace("%syncprofile_runningtimetotal%", AppUtils.formatElapsed(context, profile.statistics_runningtime_total) + "");
             // Start, stop and duration of the current run come from the SyncWorker passed to the
             // constructor, not from the profile.
             newPath = newPath.replace("%sync_started_time%", AppUtils.formatTimestamp(stats.startedAt) + "");
             newPath = newPath.replace("%sync_stopped_time%", AppUtils.formatTimestamp(stats.endedAt) + "");
             newPath = newPath.replace("%sync_running_time%", AppUtils.formatElapsed(context, stats.durationMs) + "");
             // Sums all eight file and folder counters. For example, 3 files copied, 1 file failed
             // and 2 folders copied give 6.
             newPath = newPath.replace("%sync_total%", (stats.filesCompleted + stats.filesDeleted + stats.filesFailed + stats.filesSkipped + (stats.dirsCompleted + stats.dirsDeleted + stats.dirsFailed + stats.dirsSkipped)) + "");
             // Every token ends with %, so "%sync_total%" never matches inside
             // "%sync_total_error%" or "%sync_total_size%". For the same reason the order of these
             // replacements does not change the result.
             newPath = newPath.replace("%sync_total_error%", (stats.filesFailed + stats.dirsFailed) + "");
             // Copied, deleted and skipped totals add the file counter and the folder counter of
             // the same kind. For example, 4 files and 1 folder copied give 5.
             newPath = newPath.replace("%sync_total_copied%", (stats.filesCompleted + stats.dirsCompleted) + "");
             newPath = newPath.replace("%sync_total_deleted%", (stats.filesDeleted + stats.dirsDeleted) + "");
             newPath = newPath.replace("%sync_total_skipped%", (stats.filesSkipped + stats.dirsSkipped) + "");
             newPath = newPath.replace("%sync_files_error%", stats.filesFailed + "");
             newPath = newPath.replace("%sync_files_copied%", stats.filesCompleted + "");
             newPath = newPath.replace("%sync_files_deleted%", stats.filesDeleted + "");
             newPath = newPath.replace("%sync_files_skipped%", stats.filesSkipped + "");
             newPath = newPath.replace("%sync_folders_error%", stats.dirsFailed + "");
             newPath = newPath.replace("%sync_folders_copied%", stats.dirsCompleted + "");
             newPath = newPath.replace("%sync_folders_deleted%", stats.dirsDeleted + "");
             newPath = newPath.replace("%sync_folders_skipped%", stats.dirsSkipped + "");

             // Byte totals are turned into text by FileUtils.formatSize. Unlike the transfer sizes
             // below, a zero total is still formatted and not shown as "-".
             newPath = newPath.replace("%sync_total_size%", FileUtils.formatSize(stats.totalBytes) + "");
             newPath = newPath.replace("%sync_total_error_size%", FileUtils.formatSize(stats.failedBytes) + "");
             newPath = newPath.replace("%sync_total_copied_size%", FileUtils.formatSize(stats.completedBytes) + "");
             newPath = newPath.replace("%sync_total_deleted_size%", FileUtils.formatSize(stats.deletedBytes) + "");
             newPath = newPath.replace("%sync_total_skipped_size%", FileUtils.formatSize(stats.skippedBytes) + "");

             // The ANDROID_ID lookup goes through the content resolver only when the token is
             // present. A null result becomes the text "null" through the string concatenation.
             if(newPath.contains("%android_id%")){
                    newPath = newPath.replace("%android_id%", Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID) + "");
             }

             // A preference that was never stored gives the empty string, so the token simply
             // vanishes.
             if(newPath.contains("%unique_id_user_generated%")){
                    newPath = newPath.replace("%unique_id_user_generated%", prefs.getString("unique_id_user_gen", ""));
             }

             // speeds are per second, so they need at least one full second of transfer time
             newPath = newPath.replace("%sync_uploaded_size%", (stats.uploadedBytes>0 ? FileUtils.formatSize(stats.uploadedBytes)+"" : "-"));
             // uploadedMs/1000 is integer division, so whole seconds only. For example, 5,000,000
             // bytes over 2,500 ms divide by 2 seconds and give 2,500,000 bytes, formatted with
             // "ps" appended. For 999 ms the divisor is 0 and "-" is used.
             newPath = newPath.replace("%sync_uploaded_speed%", (stats.uploadedBytes!=0 && stats.uploadedMs/1000!=0 ? FileUtils.formatSize(stats.uploadedBytes / (stats.uploadedMs/1000))+"ps" : "-"));
             // The transfer size shows "-" when nothing was downloaded, and likewise for uploads
             // above, so that zero reads as "none".
             newPath = newPath.replace("%sync_downloaded_size%", (stats.downloadedBytes>0 ? FileUtils.formatSize(stats.downloadedBytes)+"" : "-"));
             // The same whole-second rule as for uploads: a download of any size that took under
             // 1000 ms shows "-" for speed.
             newPath = newPath.replace("%sync_downloaded_speed%", (stats.downloadedBytes!=0 && stats.downloadedMs/1000!=0 ? FileUtils.formatSize(stats.downloadedBytes / (stats.downloadedMs/1000))+"ps" : "-"));


             // The log text blocks are built only when their token is in the text. Each call
             // passes the job parts of stats.job and a category string such as "error",
             // "copied_lr" or "deleted_r" to SyncLogFragment.buildLogText.
             if(newPath.contains("%sync_text_error%"))
                 newPath = newPath.replace("%sync_text_error%", "" + SyncLogFragment.buildLogText(stats.job._DataJobPart_array_1, "error", ""));
             if(newPath.contains("%sync_text_copied_lr%"))
                 newPath = newPath.replace("%sync_text_copied_lr%", "" + SyncLogFragment.buildLogText(stats.job._DataJobPart_array_1, "copied_lr", ""));
             if(newPath.contains("%sync_text_copied_rl%"))
                 newPath = newPath.replace("%sync_text_copied_rl%", "" + SyncLogFragment.buildLogText(stats.job._DataJobPart_array_1, "copied_rl", ""));
             if(newPath.contains("%sync_text_deleted_l%"))
                 newPath = newPath.replace("%sync_text_deleted_l%", "" + SyncLogFragment.buildLogText(stats.job._DataJobPart_array_1, "deleted_l", ""));
             if(newPath.contains("%sync_text_deleted_r%"))
                 newPath = newPath.replace("%sync_text_deleted_r%", "" + SyncLogFragment.buildLogText(stats.job._DataJobPart_array_1, "deleted_r", ""));
             if(newPath.contains("%sync_text_skipped%"))
                 newPath = newPath.replace("%sync_text_skipped%", "" + SyncLogFragment.buildLogText(stats.job._DataJobPart_array_1, "skipped", ""));

        } catch (Exception | Error e) {}

        // Any Exception or Error thrown during the replacements ends the work early, and the text
        // comes back with only the substitutions made before the failure.
        return newPath;
    }

    /**
     * Returns whether the profile may run now. Conditions are checked in list order. The first
     * allowrunning rule whose state holds returns true, and the first disallowrunning rule whose
     * state holds returns false, so earlier rules win. If no rule fired, the presence of any
     * allowrunning rule means deny; otherwise allow. Example: [disallowrunning power_disconnected,
     * allowrunning wifi_connected] on battery with Wi-Fi up returns false at the first rule.
     */
    public boolean checkRunConditions() throws Exception {
        // With no conditions the verdict is always true, and the cache window below is skipped.
        if(profile.general_data_conditions.size()==0){
            allowRunning = true;
            return true;
        }
        
        // Within 3000 ms of the last evaluation the cached verdict is returned without touching
        // system services.
        if(new Date().getTime() - lastCheckTime < 3000)
            return allowRunning;
        // The stamp is taken before evaluating. An evaluation that throws therefore still opens a
        // new window, and calls within it return the older verdict.
        lastCheckTime = new Date().getTime();
        
        boolean blnAllowRuleFound = false;

        for (DataSyncprofilesCondition dss : profile.general_data_conditions) {
            // Set when this condition's device state holds. It is reset for each condition so one
            // rule's result never carries into the next.
            boolean blnApprovedFound = false;

            // Connection state comes from the Wi-Fi NetworkInfo of ConnectivityManager.
            // wifi_connected holds when it is connected, and wifi_disconnected when it is not.
            if(dss.general_rule.equals("wifi_connected") || dss.general_rule.equals("wifi_disconnected")){
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                if( (mWifi.isConnected() && dss.general_rule.equals("wifi_connected")) || (!mWifi.isConnected() && dss.general_rule.equals("wifi_disconnected")) ){
                    blnApprovedFound = true;
                }
            }else if(dss.general_rule.equals("wifi_network_connected") || dss.general_rule.equals("wifi_network_disconnected")){
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                String BSSID = "";
                String SSID = "";
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifiManager.getConnectionInfo ();

                // The identifiers are read only while Wi-Fi is connected. Otherwise both stay
                // empty, which makes the disconnected variant hold.
                if(mWifi.isConnected()){
                    BSSID = info.getBSSID();
                    SSID = info.getSSID();
                    if(BSSID==null)BSSID="";
                    if(SSID==null)SSID="";

                    // When the SSID begins with a double quote, its first and last characters are
                    // cut, so a quoted Office compares equal to the plain text Office in the rule.
                    if(SSID.startsWith("\"") && SSID.startsWith("\"") && SSID.length()>=2)
                        SSID = SSID.substring(1, SSID.length()-1);
                }

                // The connected variant needs a live connection to the named network. The
                // disconnected variant holds when Wi-Fi is down or when the current network
                // matches neither identifier.
                if( ( dss.general_rule.equals("wifi_network_connected") && mWifi.isConnected() && (BSSID.equals(dss.general_wifi_wifinetwork) || SSID.equals(dss.general_wifi_wifinetwork))) ||
                        ( dss.general_rule.equals("wifi_network_disconnected") && (!mWifi.isConnected() || (!BSSID.equals(dss.general_wifi_wifinetwork) && !SSID.equals(dss.general_wifi_wifinetwork)))) ){
                    blnApprovedFound = true;
                }
            }else if(dss.general_rule.equals("power_connected") || dss.general_rule.equals("power_disconnected")){
                // Passing a null receiver returns the sticky ACTION_BATTERY_CHANGED intent without
                // registering anything. A full battery counts as charging.
                Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                boolean isCharging =  status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;

                if((isCharging && dss.general_rule.equals("power_connected")) || (!isCharging && dss.general_rule.equals("power_disconnected"))){
                    blnApprovedFound = true;                               
                }
            }else if(	(dss.general_rule.equals("sync_last_started_less") || dss.general_rule.equals("sync_last_stopped_less") || dss.general_rule.equals("sync_last_started_more") || dss.general_rule.equals("sync_last_stopped_more")) &&
                        (
                                                ( dss.general_rule.equals("sync_last_started_less") && (new Date().getTime()-profile.statistics_startedlast)<((dss.general_lastsync_time*1000L)) ) ||
                                                ( dss.general_rule.equals("sync_last_stopped_less") && (new Date().getTime()-profile.statistics_finishedlast)<((dss.general_lastsync_time*1000L)) ) ||
                                                ( dss.general_rule.equals("sync_last_started_more") && (new Date().getTime()-profile.statistics_startedlast)>((dss.general_lastsync_time*1000L)) ) ||
                                                ( dss.general_rule.equals("sync_last_stopped_more") && (new Date().getTime()-profile.statistics_finishedlast)>((dss.general_lastsync_time*1000L)) ) ) ){
                // Reached for the four sync_last_* rules when the milliseconds since
                // statistics_startedlast or statistics_finishedlast compare as the rule says with
                // general_lastsync_time seconds. For example, 3600 with sync_last_started_less
                // approves only if the last start was under 3,600,000 ms ago. Exact equality
                // approves neither the less nor the more form.
                blnApprovedFound = true;
            }


            // An allowrunning rule is recorded even when its state does not hold, because that
            // turns the fallback at the end into a deny. Types other than allowrunning and
            // disallowrunning have no effect.
            if(dss.general_type.equals("allowrunning")){
                blnAllowRuleFound = true;
                if(blnApprovedFound){
                    allowRunning = true;
                    return true;
                }
            }else if(dss.general_type.equals("disallowrunning")){
                if(blnApprovedFound){
                    allowRunning = false;
                    return false;
                }
            }
        }

        // Example: a single allowrunning wifi_connected rule with Wi-Fi off reaches here with the
        // flag set, so running is refused. A list holding only unmatched disallowrunning rules
        // allows running.
        if(blnAllowRuleFound){
            allowRunning = false;
            return false;
        }else{
            allowRunning = true;
            return true;
        }
    }

    /**
     * Returns true when the source entry start should be copied over the target remote in a
     * one-way sync. With a record from the last sync it copies when the source changed and the
     * target did not. Otherwise it applies _1w_handleconflicts_database. Without a record it
     * compares the two entries directly within the allowed differences and applies
     * _1w_handleconflicts. Exceptions from the entries or the record propagate to the caller.
     */
    public boolean needsOneWayCopy(FileRecord db, DataRemoteaccountsFiles start, DataRemoteaccountsFiles remote, boolean _is_comparedatabase) throws Exception {
        try {

            boolean _compare_usedatabase = profile._compare_usedatabase;

            // When database comparison is off, the record is treated as absent whatever the caller
            // passed, so only the direct comparison below can decide.
            if(_compare_usedatabase==false){
                db = null;
            }

            // With no source there is nothing to copy.
            if(start==null){
                return false;
            }

            //if remote == null and no db, do copy
            if(remote==null){
                // Target missing: with no record, or with _resync_source_modified_only off, the
                // source is copied. Otherwise the source is copied again only if it differs from
                // its recorded state.
                if(db==null)
                    return true;
                else if(!profile._resync_source_modified_only)
                    return true;
                else
                    if( (db.modified1==start.lastModified() && profile._compare_usefilelastmodified) || !profile._compare_usefilelastmodified){
                            // Each nested check passes when its aspect is turned off or equal to
                            // the record, the same (equal and enabled) or disabled pattern used
                            // throughout. All three hash kinds hang on the single
                            // _compare_usechecksum flag.
                            if( (db.size1==start.length() && profile._compare_usefilesize) || !profile._compare_usefilesize){
                                if( (db.hash1.equals(start.getHash()) && profile._compare_usechecksum) || !profile._compare_usechecksum){
                                    if( (db.hashMd51.equals(start.getHashMD5()) && profile._compare_usechecksum) || !profile._compare_usechecksum){
                                        if( (db.hashSha11.equals(start.getHashSHA1()) && profile._compare_usechecksum) || !profile._compare_usechecksum){
                                            // The source still matches its record, so the target
                                            // was removed after the last sync while the source
                                            // stayed the same. Copying is skipped in that case.
                                            return false;
                                        }
                                    }
                                }
                            }
                    }
                    // Any enabled aspect that differs ends here. For example, with size comparison
                    // on, a recorded size of 100 and a current source of 120 copies the file
                    // again.
                    return true;
            }


            // Both sides exist and a record is present: first find out which side moved away from
            // its recorded state.
            if(db!=null){
                if(
                                ((db.modified1==start.lastModified() && profile._compare_usefilelastmodified) || !profile._compare_usefilelastmodified) &&
                                ((db.size1==start.length() && profile._compare_usefilesize) || !profile._compare_usefilesize) &&
                                ((db.hash1.equals(start.getHash()) && profile._compare_usechecksum) || !profile._compare_usechecksum) &&
                                ((db.hashMd51.equals(start.getHashMD5()) && profile._compare_usechecksum) || !profile._compare_usechecksum) &&
                                ((db.hashSha11.equals(start.getHashSHA1()) && profile._compare_usechecksum) || !profile._compare_usechecksum) &&

                                ((db.modified2==remote.lastModified() && profile._compare_usefilelastmodified) || !profile._compare_usefilelastmodified) &&
                                ((db.size2==remote.length() && profile._compare_usefilesize) || !profile._compare_usefilesize) &&
                                ((db.hash2.equals(remote.getHash()) && profile._compare_usechecksum) || !profile._compare_usechecksum) &&
                                ((db.hashMd52.equals(remote.getHashMD5()) && profile._compare_usechecksum) || !profile._compare_usechecksum) &&
                                ((db.hashSha12.equals(remote.getHashSHA1()) && profile._compare_usechecksum) || !profile._compare_usechecksum)
                 ){
                    // Both sides still match their recorded states, so nothing changed since the
                    // last sync.
                    return false;
                }

                // skipfile is tested before the change checks below. Any pair that no longer
                // matches its record is left alone, even a plain source update.
                if(profile._1w_handleconflicts_database.equals("skipfile")){
                    return false;
                }
                    
                //source changed since the last sync
                if(
                                (db.modified1!=start.lastModified() && profile._compare_usefilelastmodified) ||
                                (db.size1!=start.length() && profile._compare_usefilesize) ||
                                (!db.hash1.equals(start.getHash()) && profile._compare_usechecksum) ||
                                (!db.hashMd51.equals(start.getHashMD5()) && profile._compare_usechecksum) ||
                                (!db.hashSha11.equals(start.getHashSHA1()) && profile._compare_usechecksum) 
                  ){
                    //target unchanged since the last sync
                    if(
                                    ((db.modified2==remote.lastModified() && profile._compare_usefilelastmodified) || !profile._compare_usefilelastmodified) &&
                                    ((db.size2==remote.length() && profile._compare_usefilesize) || !profile._compare_usefilesize) &&
                                    ((db.hash2.equals(remote.getHash()) && profile._compare_usechecksum) || !profile._compare_usechecksum) &&
                                    ((db.hashMd52.equals(remote.getHashMD5()) && profile._compare_usechecksum) || !profile._compare_usechecksum) &&
                                    ((db.hashSha12.equals(remote.getHashSHA1()) && profile._compare_usechecksum) || !profile._compare_usechecksum)
                       ){


                        // The source changed while the target still matches its record. This is a
                        // plain update with no conflict, so it is copied whatever policy is set.
                        return true;
                    }
                }


                // Reached only when the target moved away from its record, with or without a
                // source change. overwriteifolder copies when the source timestamp is later than
                // the target's. For example, source 2000 and target 1000 copy, but equal times do
                // not.
                if(profile._1w_handleconflicts_database.equals("overwriteifolder") && start.lastModified()>remote.lastModified()){
                            return true;
                }else if(profile._1w_handleconflicts_database.equals("overwriteifnewer") && start.lastModified()<remote.lastModified()){
                            // overwriteifnewer copies when the target's timestamp is the later
                            // one. The size policies below work the same way on length():
                            // overwriteifsmaller copies a larger source onto a smaller target, and
                            // overwriteifbigger copies a smaller source onto a larger one.
                            return true;
                }else if(profile._1w_handleconflicts_database.equals("overwriteifsmaller") && start.length()>remote.length()){
                            return true;
                }else if(profile._1w_handleconflicts_database.equals("overwriteifbigger") && start.length()<remote.length()){
                            return true;
                }

                // overwrite copies unconditionally. Any other policy value, or a tie under one of
                // the comparison policies, falls through to the final false.
                if(profile._1w_handleconflicts_database.equals("overwrite"))
                    return true;

            }else{
                //compare filesize, last modified and checksums within the allowed differences
                long diffModified = Math.abs(start.lastModified()-remote.lastModified());
                // Absolute differences, so direction does not matter. For example, sizes 1000 and
                // 1040 with 64 bytes allowed count as equal, and timestamps 5000 apart with 2000
                // ms allowed do not.
                long diffSize = Math.abs(start.length()-remote.length());

                // Each aspect passes when it is turned off or within its tolerance. Checksums have
                // no tolerance and must match exactly. With all three aspects off, every pair
                // counts as equal and nothing is copied.
                if(
                                (profile._compare_usefilesize==false || diffSize<=profile._differenceinbytesallowedforcompare) &&
                                (profile._compare_usefilelastmodified==false || diffModified<=profile._differenceinmsallowedforcompare) &&
                                (profile._compare_usechecksum==false || start.getHash().equals(remote.getHash())) &&
                                (profile._compare_usechecksum==false || start.getHashMD5().equals(remote.getHashMD5())) &&
                                (profile._compare_usechecksum==false || start.getHashSHA1().equals(remote.getHashSHA1()))
                  ){
                    return false;
                }else{

                    // Same policy names as the record-based branch, but read from
                    // _1w_handleconflicts. For example, overwriteifbigger with a source of 200
                    // bytes and a target of 900 bytes copies.
                    if(profile._1w_handleconflicts.equals("skipfile")){
                                    return false;
                    }else if(profile._1w_handleconflicts.equals("overwriteifolder") && start.lastModified()>remote.lastModified()){
                                return true;
                    }else if(profile._1w_handleconflicts.equals("overwriteifnewer") && start.lastModified()<remote.lastModified()){
                                return true;
                    }else if(profile._1w_handleconflicts.equals("overwriteifsmaller") && start.length()>remote.length()){
                                return true;
                    }else if(profile._1w_handleconflicts.equals("overwriteifbigger") && start.length()<remote.length()){
                                return true;
                    }else if(profile._1w_handleconflicts.equals("overwrite"))
                                return true;
                }

            }



        }catch(Exception ex){ throw ex; }



        // Reached for an unknown policy or a tie under a comparison policy: no copy.
        return false;
    }



    /**
     * Returns whether an entry takes part in the sync. Rules are tried in list order, and the
     * first rule that matches the entry and whose condition holds decides: include gives true,
     * exclude gives false. If none decides and at least one include rule exists, the entry passes
     * only when no include rule targets its kind. Example: a single include file_extension_equals
     * "jpg" rejects a png file but lets folders through.
     */
    public boolean matchesInclExcl(DataRemoteaccountsFiles file) throws Exception {
        int count = 0;
        boolean blnFoundRule = false;
        boolean blnFoundRuleAndApproved = false;

        boolean blnFileInclFound = false;
        boolean blnFolderInclFound = false;
        boolean blnPathInclFound = false;
        count = profile.general_data_inclexcl.size();
        blnFoundRule = false;
        blnFoundRuleAndApproved = false;

        // With no rules every entry takes part.
        if(count==0)
            return true;

        for (DataSyncprofilesInclexcl dss : profile.general_data_inclexcl) {

                String rule = dss.general_rule;
                // Reset for each rule so only the current rule's match counts.
                blnFoundRuleAndApproved = false;



                //file+folder+path -> contains,equals,starts,ends,starts_ends,regex
                //file -> extension -> starts,ends,regex
                //file -> size -> lt,gt,between
                //file -> date -> lt,gt,between
                //file -> date age -> lt,gt,between
                //folder -> same date & date age & name regex

                //files
                if(file.isFile()){
                        // Extension rules compare against getExtension(). With
                        // general_text_1_disregarduppercase set, both sides are lowercased or
                        // equalsIgnoreCase is used, so an extension JPG matches a rule text jpg.
                        if(rule.equals("file_extension_contains")){
                                if(!file.isFile()){
                                        continue;
                                }
                                if( (dss.general_text_1_disregarduppercase && file.getExtension().toLowerCase().contains(dss.general_text_1_1.toLowerCase())) || (!dss.general_text_1_disregarduppercase && file.getExtension().contains(dss.general_text_1_1)) ){
                                        blnFoundRuleAndApproved = true;
                                }
                        }else if(rule.equals("file_extension_equals")){
                                if(!file.isFile()){
                                        continue;
                                }
                                if( (dss.general_text_1_disregarduppercase && file.getExtension().equalsIgnoreCase(dss.general_text_1_1)) || (!dss.general_text_1_disregarduppercase && file.getExtension().equals(dss.general_text_1_1)) ){
                                        blnFoundRuleAndApproved = true;
                                }
                        }else if(rule.equals("file_extension_starts_with")){
                                if(!file.isFile()){
                                        continue;
                                }
                                if( (dss.general_text_1_disregarduppercase && file.getExtension().toLowerCase().startsWith(dss.general_text_1_1.toLowerCase())) || (!dss.general_text_1_disregarduppercase && file.getExtension().startsWith(dss.general_text_1_1)) ){
                                        blnFoundRuleAndApproved = true;
                                }
                        }else if(rule.equals("file_extension_ends_with")){
                                if(!file.isFile()){
                                        continue;
                                }
                                if( (dss.general_text_1_disregarduppercase && file.getExtension().toLowerCase().endsWith(dss.general_text_1_1.toLowerCase())) || (!dss.general_text_1_disregarduppercase && file.getExtension().endsWith(dss.general_text_1_1)) ){
                                        blnFoundRuleAndApproved = true;
                                }
                        }else if(rule.equals("file_extension_starts_ends_with")){
                                if(!file.isFile()){
                                        continue;
                                }
                                // The starts_ends rules read the general_text_2_* fields: the
                                // prefix general_text_2_1 and the suffix general_text_2_2 must
                                // both match, under general_text_2_disregarduppercase.
                                if( (dss.general_text_2_disregarduppercase && file.getExtension().toLowerCase().startsWith(dss.general_text_2_1.toLowerCase()) && file.getExtension().toLowerCase().endsWith(dss.general_text_2_2.toLowerCase())) || (!dss.general_text_2_disregarduppercase &&  file.getExtension().startsWith(dss.general_text_2_1) && file.getExtension().endsWith(dss.general_text_2_2)) ){
                                        blnFoundRuleAndApproved = true;
                                }
                        }else if(rule.equals("file_extension_regex")){
                                if(!file.isFile()){
                                        continue;
                                }
                                // The pattern is compiled anew for each entry, and an invalid one
                                // throws PatternSyntaxException out of this method. matches()
                                // needs the whole extension to match, so jp.?g matches jpg and
                                // jpeg but not jpgx. The ignore-case flag lowercases only the
                                // subject, so the pattern must be written in lower case to match.
                                Pattern pattern = Pattern.compile(dss.general_text_1_1);
                                Matcher matcher;

                                if(dss.general_text_1_disregarduppercase)
                                    matcher = pattern.matcher(file.getExtension().toLowerCase());
                                else
                                    matcher = pattern.matcher(file.getExtension());

                                if(matcher.matches()) blnFoundRuleAndApproved = true;
                        }else if(rule.equals("file_name_contains")){
                                if(!file.isFile()){
                                        continue;
                                }
                                // Name rules do the same tests on getName() instead of the
                                // extension.
                                if( (dss.general_text_1_disregarduppercase && file.getName().toLowerCase().contains(dss.general_text_1_1.toLowerCase())) || (!dss.general_text_1_disregarduppercase && file.getName().contains(dss.general_text_1_1)) ){
                                        blnFoundRuleAndApproved = true;
                                }						
                        }else if(rule.equals("file_name_equals")){
                                if(!file.isFile()){
                                        continue;
                                }
                                if( (dss.general_text_1_disregarduppercase && file.getName().equalsIgnoreCase(dss.general_text_1_1)) || (!dss.general_text_1_disregarduppercase && file.getName().equals(dss.general_text_1_1)) ){
                                        blnFoundRuleAndApproved = true;
                                }						
                        }else if(rule.equals("file_name_starts_with")){
                                if(!file.isFile()){
                                        continue;
                                }
                                if( (dss.general_text_1_disregarduppercase && file.getName().toLowerCase().startsWith(dss.general_text_1_1.toLowerCase())) || (!dss.general_text_1_disregarduppercase && file.getName().startsWith(dss.general_text_1_1)) ){
                                        blnFoundRuleAndApproved = true;
                                }						
                        }else if(rule.equals("file_name_ends_with")){
                                if(!file.isFile()){
                                        continue;
                                }
                                if( (dss.general_text_1_disregarduppercase && file.getName().toLowerCase().endsWith(dss.general_text_1_1.toLowerCase())) || (!dss.general_text_1_disregarduppercase && file.getName().endsWith(dss.general_text_1_1)) ){
                                        blnFoundRuleAndApproved = true;
                                }						
                        }else if(rule.equals("file_name_starts_ends_with")){
                                if(!file.isFile()){
                                        continue;
                                }
                                if( (dss.general_text_2_disregarduppercase &&file.getName().toLowerCase().startsWith(dss.general_text_2_1.toLowerCase()) && file.getName().toLowerCase().endsWith(dss.general_text_2_2.toLowerCase())) || (!dss.general_text_2_disregarduppercase && file.getName().startsWith(dss.general_text_2_1) && file.getName().endsWith(dss.general_text_2_2)) ){
                                        blnFoundRuleAndApproved = true;
                                }									
                        }else if(rule.equals("file_name_regex")){
                                if(!file.isFile()){
                                        continue;
                                }
                                // Same regex rules as for extensions: whole-name match, and only
                                // the subject is lowercased under the ignore-case flag.
                                Pattern pattern = Pattern.compile(dss.general_text_1_1);
                                Matcher matcher;

                                if(dss.general_text_1_disregarduppercase)
                                    matcher = pattern.matcher(file.getName().toLowerCase());
                                else
                                    matcher = pattern.matcher(file.getName());

                                if(matcher.matches()) blnFoundRuleAndApproved = true;
                        }else if(rule.equals("file_size_larger_than")){
                                if(!file.isFile()){
                                        continue;
                                }
                                // Size bounds are strict. larger_than 100 does not match a file of
                                // exactly 100 bytes.
                                if( file.length()>dss.general_numb_1_1 ){
                                        blnFoundRuleAndApproved = true;
                                }								
                        }else if(rule.equals("file_size_smaller_than")){
                                if(!file.isFile()){
                                        continue;
                                }
                                if( file.length()<dss.general_numb_1_1 ){
                                        blnFoundRuleAndApproved = true;
                                }								
                        }else if(rule.equals("file_size_between")){
                                if(!file.isFile()){
                                        continue;
                                }
                                // Both ends are excluded. With bounds 100 and 200, a 150-byte file
                                // matches but 100 and 200 do not.
                                if( file.length()>dss.general_numb_2_1 && file.length()<dss.general_numb_2_2 ){
                                        blnFoundRuleAndApproved = true;
                                }											
                        }else if(rule.equals("file_created_before")){
                                if(!file.isFile()){
                                        continue;
                                }
                                // The entry's time is compared directly with the stored
                                // general_date value, so both must use the same time unit. The
                                // bound itself does not match.
                                if( file.createdTime()<dss.general_date_1_1 ){
                                        blnFoundRuleAndApproved = true;
                                }									
                        }else if(rule.equals("file_created_after")){
                                if(!file.isFile()){
                                        continue;
                                }
                                if( file.createdTime()>dss.general_date_1_1 ){
                                        blnFoundRuleAndApproved = true;
                                }									
                        }else if(rule.equals("file_created_between")){
                                if(!file.isFile()){
                                        continue;
                                }
                                // Both bounds are excluded, and general_date_2_1 must be the
                                // earlier date for anything to match.
                                if( file.createdTime()>dss.general_date_2_1 && file.createdTime()<dss.general_date_2_2 ){
                                        blnFoundRuleAndApproved = true;
                                }										
                        }else if(rule.equals("file_edited_before")){
                                if(!file.isFile()){
                                        continue;
                                }
                                if( file.lastModified()<dss.general_date_1_1 ){
                                        blnFoundRuleAndApproved = true;
                                }									
                        }else if(rule.equals("file_edited_after")){
                                if(!file.isFile()){
                                        continue;
                                }
                                if( file.lastModified()>dss.general_date_1_1 ){
                                        blnFoundRuleAndApproved = true;
                                }									
                        }else if(rule.equals("file_edited_between")){
                                if(!file.isFile()){
                                        continue;
                                }
                                if( file.lastModified()>dss.general_date_2_1 && file.lastModified()<dss.general_date_2_2 ){
                                        blnFoundRuleAndApproved = true;
                                }										
                        }
                        else if(rule.equals("file_created_age_older_than")){
                                if(!file.isFile()){
                                        continue;
                                }
                                // Ages are given in hours and turned into a cutoff in epoch
                                // milliseconds. For example, 24 gives now minus 86,400,000 ms, and
                                // older_than matches entries created before that cutoff.
                                long calc = new Date().getTime()-(dss.general_numb_1_1*60L*60L*1000L);

                                if( file.createdTime()<calc ){
                                        blnFoundRuleAndApproved = true;
                                }									
                        }else if(rule.equals("file_created_age_newer_than")){
                                if(!file.isFile()){
                                        continue;
                                }
                                long calc = new Date().getTime()-(dss.general_numb_1_1*60L*60L*1000L);

                                if( file.createdTime()>calc ){
                                        blnFoundRuleAndApproved = true;
                                }									
                        }else if(rule.equals("file_created_age_between")){
                                if(!file.isFile()){
                                        continue;
                                }
                                // calc1 must be earlier than calc2, so general_numb_2_1 has to be
                                // the larger age. For example, 48 and 24 match entries created
                                // between 48 and 24 hours ago. With 24 and 48 nothing can match.
                                long calc1 = new Date().getTime()-(dss.general_numb_2_1*60L*60L*1000L);
                                long calc2 = new Date().getTime()-(dss.general_numb_2_2*60L*60L*1000L);

                                if( file.createdTime()>calc1 && file.createdTime()<calc2 ){
                                        blnFoundRuleAndApproved = true;
                                }										
                        }else if(rule.equals("file_edited_age_older_than")){
                                if(!file.isFile()){
                                        continue;
                                }
                                long calc = new Date().getTime()-(dss.general_numb_1_1*60L*60L*1000L);

                                if( file.lastModified()<calc ){
                                        blnFoundRuleAndApproved = true;
                                }									
                        }else if(rule.equals("file_edited_age_newer_than")){
                                if(!file.isFile()){
                                        continue;
                                }
                                long calc = new Date().getTime()-(dss.general_numb_1_1*60L*60L*1000L);

                                if( file.lastModified()>calc ){
                                        blnFoundRuleAndApproved = true;
                                }									
                        }else if(rule.equals("file_edited_age_between")){
                                if(!file.isFile()){
                                        continue;
                                }
                                // Same range rule as the created-age variant, applied to the last
                                // modification time.
                                long calc1 = new Date().getTime()-(dss.general_numb_2_1*60L*60L*1000L);
                                long calc2 = new Date().getTime()-(dss.general_numb_2_2*60L*60L*1000L);

                                if( file.lastModified()>calc1 && file.lastModified()<calc2 ){
                                        blnFoundRuleAndApproved = true;
                                }										
                        }

                        //general
                        else if(rule.equals("file_hidden")){
                                if(!file.isFile()){
                                        continue;
                                }
                                // Hidden, writable and readable rules ask the entry object itself,
                                // and each has a negated form.
                                if( file.isHidden() ){
                                        blnFoundRuleAndApproved = true;
                                }									
                        }else if(rule.equals("file_not_hidden")){
                                if(!file.isFile()){
                                        continue;
                                }
                                if( !file.isHidden() ){
                                        blnFoundRuleAndApproved = true;
                                }									
                        }
                        else if(rule.equals("file_writable")){
                                if(!file.isFile()){
                                        continue;
                                }
                                if( file.canWrite() ){
                                        blnFoundRuleAndApproved = true;
                                }									
                        }else if(rule.equals("file_not_writable")){
                                if(!file.isFile()){
                                        continue;
                                }
                                if( !file.canWrite() ){
                                        blnFoundRuleAndApproved = true;
                                }									
                        }
                        else if(rule.equals("file_readable")){
                                if(!file.isFile()){
                                        continue;
                                }
                                if( file.canRead() ){
                                        blnFoundRuleAndApproved = true;
                                }									
                        }else if(rule.equals("file_not_readable")){
                                if(!file.isFile()){
                                        continue;
                                }
                                if( !file.canRead() ){
                                        blnFoundRuleAndApproved = true;
                                }
                        }
						


                }

                // Folder rules are tried only for directories and only when no file rule already
                // matched this entry.
                if(!blnFoundRuleAndApproved && file.isDirectory()){
                        //folders
                        if(rule.equals("folder_name_contains")){
                                if(!file.isDirectory()){
                                        continue;
                                }
                                // Folder name rules mirror the file name rules, including the
                                // general_text_2_* fields for starts_ends.
                                if( (dss.general_text_1_disregarduppercase && file.getName().toLowerCase().contains(dss.general_text_1_1.toLowerCase())) || (!dss.general_text_1_disregarduppercase && file.getName().contains(dss.general_text_1_1)) ){
                                        blnFoundRuleAndApproved = true;
                                }						
                        }else if(rule.equals("folder_name_equals")){
                                if(!file.isDirectory()){
                                        continue;
                                }
                                if( (dss.general_text_1_disregarduppercase && file.getName().equalsIgnoreCase(dss.general_text_1_1)) || (!dss.general_text_1_disregarduppercase && file.getName().equals(dss.general_text_1_1)) ){
                                        blnFoundRuleAndApproved = true;
                                }						
                        }else if(rule.equals("folder_name_starts_with")){
                                if(!file.isDirectory()){
                                        continue;
                                }
                                if( (dss.general_text_1_disregarduppercase && file.getName().toLowerCase().startsWith(dss.general_text_1_1.toLowerCase())) || (!dss.general_text_1_disregarduppercase && file.getName().startsWith(dss.general_text_1_1)) ){
                                        blnFoundRuleAndApproved = true;
                                }						
                        }else if(rule.equals("folder_name_ends_with")){
                                if(!file.isDirectory()){
                                        continue;
                                }
                                if( (dss.general_text_1_disregarduppercase && file.getName().toLowerCase().endsWith(dss.general_text_1_1.toLowerCase())) || (!dss.general_text_1_disregarduppercase && file.getName().endsWith(dss.general_text_1_1)) ){
                                        blnFoundRuleAndApproved = true;
                                }						
                        }else if(rule.equals("folder_name_starts_ends_with")){
                                if(!file.isDirectory()){
                                        continue;
                                }
                                if( (dss.general_text_2_disregarduppercase && file.getName().toLowerCase().startsWith(dss.general_text_2_1.toLowerCase()) && file.getName().toLowerCase().endsWith(dss.general_text_2_2.toLowerCase())) || (!dss.general_text_2_disregarduppercase && file.getName().startsWith(dss.general_text_2_1) && file.getName().endsWith(dss.general_text_2_2)) ){
                                        blnFoundRuleAndApproved = true;
                                }									
                        }else if(rule.equals("folder_name_regex")){
                                if(!file.isDirectory()){
                                        continue;
                                }
                                // Whole-name regex match; under the ignore-case flag only the name
                                // is lowercased.
                                Pattern pattern = Pattern.compile(dss.general_text_1_1);
                                Matcher matcher;

                                if(dss.general_text_1_disregarduppercase)
                                    matcher = pattern.matcher(file.getName().toLowerCase());
                                else
                                    matcher = pattern.matcher(file.getName());

                                if(matcher.matches()) blnFoundRuleAndApproved = true;
                        }
                        else if(rule.equals("folder_created_before")){
                                if(!file.isDirectory()){
                                        continue;
                                }
                                // Date bounds for folders are strict, as for files, and use the
                                // same stored general_date values.
                                if( file.createdTime()<dss.general_date_1_1 ){
                                        blnFoundRuleAndApproved = true;
                                }									
                        }else if(rule.equals("folder_created_after")){
                                if(!file.isDirectory()){
                                        continue;
                                }
                                if( file.createdTime()>dss.general_date_1_1 ){
                                        blnFoundRuleAndApproved = true;
                                }									
                        }else if(rule.equals("folder_created_between")){
                                if(!file.isDirectory()){
                                        continue;
                                }
                                if( file.createdTime()>dss.general_date_2_1 && file.createdTime()<dss.general_date_2_2 ){
                                        blnFoundRuleAndApproved = true;
                                }										
                        }else if(rule.equals("folder_edited_before")){
                                if(!file.isDirectory()){
                                        continue;
                                }
                                if( file.lastModified()<dss.general_date_1_1 ){
                                        blnFoundRuleAndApproved = true;
                                }									
                        }else if(rule.equals("folder_edited_after")){
                                if(!file.isDirectory()){
                                        continue;
                                }
                                if( file.lastModified()>dss.general_date_1_1 ){
                                        blnFoundRuleAndApproved = true;
                                }									
                        }else if(rule.equals("folder_edited_between")){
                                if(!file.isDirectory()){
                                        continue;
                                }
                                if( file.lastModified()>dss.general_date_2_1 && file.lastModified()<dss.general_date_2_2 ){
                                        blnFoundRuleAndApproved = true;
                                }								
                        }
                        else if(rule.equals("folder_created_age_older_than")){
                                if(!file.isDirectory()){
                                        continue;
                                }
                                // Folder ages use the same hour-to-millisecond cutoff as files.
                                // For example, 2 gives now minus 7,200,000 ms.
                                long calc = new Date().getTime()-(dss.general_numb_1_1*60L*60L*1000L);

                                if( file.createdTime()<calc ){
                                        blnFoundRuleAndApproved = true;
                                }
                        }else if(rule.equals("folder_created_age_newer_than")){
                                if(!file.isDirectory()){
                                        continue;
                                }
                                long calc = new Date().getTime()-(dss.general_numb_1_1*60L*60L*1000L);

                                if( file.createdTime()>calc ){
                                        blnFoundRuleAndApproved = true;
                                }									
                        }else if(rule.equals("folder_created_age_between")){
                                if(!file.isDirectory()){
                                        continue;
                                }
                                // As for files, general_numb_2_1 must be the larger age for the
                                // range to be non-empty.
                                long calc1 = new Date().getTime()-(dss.general_numb_2_1*60L*60L*1000L);
                                long calc2 = new Date().getTime()-(dss.general_numb_2_2*60L*60L*1000L);

                                if( file.createdTime()>calc1 && file.createdTime()<calc2 ){
                                        blnFoundRuleAndApproved = true;
                                }										
                        }else if(rule.equals("folder_edited_age_older_than")){
                                if(!file.isDirectory()){
                                        continue;
                                }
                                long calc = new Date().getTime()-(dss.general_numb_1_1*60L*60L*1000L);

                                if( file.lastModified()<calc ){
                                        blnFoundRuleAndApproved = true;
                                }									
                        }else if(rule.equals("folder_edited_age_newer_than")){
                                if(!file.isDirectory()){
                                        continue;
                                }
                                long calc = new Date().getTime()-(dss.general_numb_1_1*60L*60L*1000L);

                                if( file.lastModified()>calc ){
                                        blnFoundRuleAndApproved = true;
                                }									
                        }else if(rule.equals("folder_edited_age_between")){
                                if(!file.isDirectory()){
                                        continue;
                                }
                                long calc1 = new Date().getTime()-(dss.general_numb_2_1*60L*60L*1000L);
                                long calc2 = new Date().getTime()-(dss.general_numb_2_2*60L*60L*1000L);

                                if( file.lastModified()>calc1 && file.lastModified()<calc2 ){
                                        blnFoundRuleAndApproved = true;
                                }										
                        }

                        //general
                        else if(rule.equals("folder_hidden")){
                                if(!file.isDirectory()){
                                        continue;
                                }
                                // Folder attribute rules ask the entry object, as the file rules
                                // do.
                                if( file.isHidden() ){
                                        blnFoundRuleAndApproved = true;
                                }									
                        }else if(rule.equals("folder_not_hidden")){
                                if(!file.isDirectory()){
                                        continue;
                                }
                                if( !file.isHidden() ){
                                        blnFoundRuleAndApproved = true;
                                }									
                        }
                        else if(rule.equals("folder_writable")){
                                if(!file.isDirectory()){
                                        continue;
                                }
                                if( file.canWrite() ){
                                        blnFoundRuleAndApproved = true;
                                }									
                        }else if(rule.equals("folder_not_writable")){
                                if(!file.isDirectory()){
                                        continue;
                                }
                                if( !file.canWrite() ){
                                        blnFoundRuleAndApproved = true;
                                }									
                        }
                        else if(rule.equals("folder_readable")){
                                if(!file.isDirectory()){
                                        continue;
                                }
                                if( file.canRead() ){
                                        blnFoundRuleAndApproved = true;
                                }									
                        }else if(rule.equals("folder_not_readable")){
                                if(!file.isDirectory()){
                                        continue;
                                }
                                if( !file.canRead() ){
                                        blnFoundRuleAndApproved = true;
                                }
                        }
                }

                //path
                if(!blnFoundRuleAndApproved){
                        // Path rules apply to files and folders alike and test getPath(). They are
                        // tried only when no file or folder rule matched.
                        if(rule.equals("path_contains")){
                                if( (dss.general_text_1_disregarduppercase && file.getPath().toLowerCase().contains(dss.general_text_1_1.toLowerCase())) || (!dss.general_text_1_disregarduppercase && file.getPath().contains(dss.general_text_1_1)) ){
                                        blnFoundRuleAndApproved = true;
                                }						
                        }else if(rule.equals("path_equals")){
                                if( (dss.general_text_1_disregarduppercase && file.getPath().equalsIgnoreCase(dss.general_text_1_1)) || (!dss.general_text_1_disregarduppercase && file.getPath().equals(dss.general_text_1_1)) ){
                                        blnFoundRuleAndApproved = true;
                                }						
                        }else if(rule.equals("path_starts_with")){
                                if( (dss.general_text_1_disregarduppercase && file.getPath().toLowerCase().startsWith(dss.general_text_1_1.toLowerCase())) || (!dss.general_text_1_disregarduppercase && file.getPath().startsWith(dss.general_text_1_1)) ){
                                        blnFoundRuleAndApproved = true;
                                }						
                        }else if(rule.equals("path_ends_with")){
                                if( (dss.general_text_1_disregarduppercase && file.getPath().toLowerCase().endsWith(dss.general_text_1_1.toLowerCase())) || (!dss.general_text_1_disregarduppercase && file.getPath().endsWith(dss.general_text_1_1)) ){
                                        blnFoundRuleAndApproved = true;
                                }						
                        }else if(rule.equals("path_starts_ends_with")){
                                if( (dss.general_text_2_disregarduppercase && file.getPath().toLowerCase().startsWith(dss.general_text_2_1.toLowerCase()) && file.getPath().toLowerCase().endsWith(dss.general_text_2_2.toLowerCase())) || (!dss.general_text_2_disregarduppercase && file.getPath().startsWith(dss.general_text_2_1) && file.getPath().endsWith(dss.general_text_2_2)) ){
                                        blnFoundRuleAndApproved = true;
                                }									
                        }else if(rule.equals("path_regex")){
                                Pattern pattern = Pattern.compile(dss.general_text_1_1);
                                Matcher matcher;

                                if(dss.general_text_1_disregarduppercase)
                                    matcher = pattern.matcher(file.getPath().toLowerCase());
                                else
                                    matcher = pattern.matcher(file.getPath());

                                if(matcher.matches()) blnFoundRuleAndApproved = true;
                        }
                }


                //handle results
                if(dss.general_inclexcl.equals("include")){
                        // Noted even when the rule did not match, because the fallback at the end
                        // depends on which kinds have include rules. The rule's prefix decides the
                        // kind. A rule name with none of the three prefixes sets only
                        // blnFoundRule.
                        blnFoundRule = true;
                        if(dss.general_rule.startsWith("file")){
                                blnFileInclFound = true;
                        }else if(dss.general_rule.startsWith("folder")){
                                blnFolderInclFound = true;
                        }else if(dss.general_rule.startsWith("path")){
                                blnPathInclFound = true;
                        }
                }

                //apply the rule if its condition holds
                if(blnFoundRuleAndApproved && dss.general_inclexcl.equals("include")){
                        // A matching include whose condition fails does not end the loop; later
                        // rules may still decide.
                        if(matchesCondition(file, dss)){
                                return true;
                        }
                }else if(blnFoundRuleAndApproved && dss.general_inclexcl.equals("exclude")){
                        // A matching exclude decides only when its condition holds; otherwise the
                        // loop goes on to later rules.
                        if(matchesCondition(file, dss)){
                                return false;
                        }
                }


        }

        //include rules exist but none applied: only allow items without an include rule of their kind
        if(blnFoundRule){
                // A file with no file or path include rule is let through. This is how a single
                // include rule for folders leaves files alone.
                if(file.isFile()){
                        return !blnFileInclFound && !blnPathInclFound;
                }
                // Entries that are neither files nor directories are rejected whenever any include
                // rule exists.
                return file.isDirectory() && !blnFolderInclFound && !blnPathInclFound;
        }


        // No include rules and no exclude that fired, so the entry takes part.
        return true;
    }

    /**
     * Returns whether the device-state condition attached to an include/exclude rule holds now. An
     * unknown condition, or a network check that cannot run, returns false, so such a rule never
     * applies. Exceptions from system services propagate to matchesInclExcl and its caller.
     */
    public boolean matchesCondition(DataRemoteaccountsFiles file, DataSyncprofilesInclexcl dss) throws Exception {
        try {
            // always makes the rule apply without any device check.
            if(dss.general_condition.equals("always")){
                return true;
            }else if(dss.general_condition.equals("wifi_connected") || dss.general_condition.equals("wifi_disconnected")){
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                // Uses the Wi-Fi NetworkInfo of ConnectivityManager, as checkRunConditions does.
                if(mWifi.isConnected() && dss.general_condition.equals("wifi_connected")){
                        return true;
                }else if(!mWifi.isConnected() && dss.general_condition.equals("wifi_disconnected")){
                        return true;
                }

            }else if(dss.general_condition.equals("wifi_network_connected") || dss.general_condition.equals("wifi_network_disconnected")){
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                String BSSID = "";
                String SSID = "";
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifiManager.getConnectionInfo ();

                // Identifiers are read only while connected. When the SSID begins with a quote,
                // its first and last characters are cut before comparing with
                // general_condition_text_1.
                if(mWifi.isConnected()){
                        BSSID = info.getBSSID();
                        SSID = info.getSSID();
                        if(BSSID==null)BSSID="";
                        if(SSID==null)SSID="";

                        if(SSID.startsWith("\"") && SSID.startsWith("\"") && SSID.length()>=2)
                            SSID = SSID.substring(1, SSID.length()-1);
                }

                // Either identifier may match the rule text. The disconnected variant also holds
                // when Wi-Fi is down.
                if( dss.general_condition.equals("wifi_network_connected") && mWifi.isConnected() ){
                        if( BSSID.equals(dss.general_condition_text_1) || SSID.equals(dss.general_condition_text_1) ){
                                return true;
                        }
                }else if( dss.general_condition.equals("wifi_network_disconnected") && (!mWifi.isConnected() || (!BSSID.equals(dss.general_condition_text_1) && !SSID.equals(dss.general_condition_text_1))) ){
                        return true;
                }

            }else if(dss.general_condition.equals("2g3g_connected") || dss.general_condition.equals("2g3g_disconnected")){
                ConnectivityManager cm = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // The mobile, 4g and ethernet checks run only when SDK_INT is at least 8.
                // Otherwise both variants fall through to false.
                if(Build.VERSION.SDK_INT >= 8){
                        NetworkInfo mnet = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                        // No NetworkInfo for the type, or one that is unavailable or neither
                        // connected nor connecting, counts as disconnected.
                        if (mnet != null && mnet.isAvailable() && mnet.isConnectedOrConnecting()) {
                                if( (dss.general_condition.equals("2g3g_connected")) ){
                                        return true;
                                }
                        }else if(dss.general_condition.equals("2g3g_disconnected")){
                                return true;
                        }
                }
            }else if(dss.general_condition.equals("4g_connected") || dss.general_condition.equals("4g_disconnected")){
                ConnectivityManager cm = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if(Build.VERSION.SDK_INT >= 8){
                        // The 4g conditions read the TYPE_WIMAX network, with the same null and
                        // availability handling as mobile.
                        NetworkInfo mnet = cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
                        if (mnet != null && mnet.isAvailable() && mnet.isConnectedOrConnecting()) {
                                if( (dss.general_condition.equals("4g_connected")) ){
                                        return true;
                                }
                        }else if(dss.general_condition.equals("4g_disconnected")){
                                return true;
                        }
                }
            }else if(dss.general_condition.equals("ethernet_connected") || dss.general_condition.equals("ethernet_disconnected")){
                ConnectivityManager cm = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if(Build.VERSION.SDK_INT >= 8){
                        // Ethernet uses TYPE_ETHERNET with the same handling.
                        NetworkInfo mnet = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
                        if (mnet != null && mnet.isAvailable() && mnet.isConnectedOrConnecting()) {
                                if( (dss.general_condition.equals("ethernet_connected")) ){
                                        return true;
                                }
                        }else if(dss.general_condition.equals("ethernet_disconnected")){
                                return true;
                        }
                }
            }else if(dss.general_condition.equals("roaming") || dss.general_condition.equals("no_roaming")){
                NetworkInfo info = ((ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                // With no active network, the device counts as not roaming, so no_roaming holds.
                boolean roaming = info != null && info.isRoaming();

                if(roaming){
                        if(dss.general_condition.equals("roaming"))
                            return true;
                }else{
                        if(dss.general_condition.equals("no_roaming"))
                            return true;
                }

            }else if(dss.general_condition.equals("charging") || dss.general_condition.equals("not_charging")){
                // A full battery counts as charging, as in checkRunConditions.
                Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                boolean isCharging =  status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;

                if(isCharging && dss.general_condition.equals("charging")){
                        return true;                            
                }else if(!isCharging && dss.general_condition.equals("not_charging")){
                        return true;                            
                }
            }else if(dss.general_condition.equals("dock_connected") || dss.general_condition.equals("dock_disconnected")){
                boolean isDocked = false;
                Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_DOCK_EVENT));
                // no sticky dock event means the device was never docked
                int status = intent != null ? intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1) : Intent.EXTRA_DOCK_STATE_UNDOCKED;
                // Any state other than undocked counts as docked, including -1 when the sticky
                // intent lacks the extra.
                if(status != Intent.EXTRA_DOCK_STATE_UNDOCKED)
                    isDocked = true;
                
                if(isDocked && dss.general_condition.equals("dock_connected")){
                        return true;                            
                }else if(!isDocked && dss.general_condition.equals("dock_disconnected")){
                        return true;                            
                }
            }
        }catch(Exception ex){ throw ex; }

        // Reached when the chosen variant does not hold or the condition name is unknown.
        return false;
    }

    /**
     * Runs the profile's notification entries whose general_type equals type. For stopped events
     * it first filters by the run's outcome flags. Email is sent on the calling thread, while
     * notifications, vibration, sound and toasts are posted to service.handler. It returns true
     * when the method finishes without an exception escaping; errors while filtering or inside the
     * posted tasks are swallowed.
     */
    public boolean sendNotifications(String type, boolean hasError, boolean hasCancelled, boolean filesUpload, boolean allowedRunning) {
        try {
            if(profile.general_data_notifications.size()==0){
                return true;
            }else{
                //do notifications
                for (DataSyncprofilesNotification dsprofilesum : profile.general_data_notifications) {
                    // Entries for other event types are skipped, so one list can hold entries for
                    // several events.
                    if(!type.equals(dsprofilesum.general_type))
                        continue;

                    try {
                        // Each outcome filter is "" for any, "yes" or "no". An entry is skipped
                        // when a set filter disagrees with the run. For example, did_error "yes"
                        // with hasError false skips it. did_allowedtorun is checked the same way
                        // only after the other three pass.
                        if(type.equals("stopped")){
                                if( ((!dsprofilesum.general_syncprofile_did_error.equals("")) && ( (dsprofilesum.general_syncprofile_did_error.equals("yes") && !hasError) || (dsprofilesum.general_syncprofile_did_error.equals("no") && hasError) )) ||
                                                ((!dsprofilesum.general_syncprofile_did_cancelled.equals("")) && ( (dsprofilesum.general_syncprofile_did_cancelled.equals("yes") && !hasCancelled) || (dsprofilesum.general_syncprofile_did_cancelled.equals("no") && hasCancelled) )) ||
                                                ((!dsprofilesum.general_syncprofile_did_something.equals("")) && ( (dsprofilesum.general_syncprofile_did_something.equals("yes") && !filesUpload) || (dsprofilesum.general_syncprofile_did_something.equals("no") && filesUpload) )) ){
                                        continue;
                                }else{
                                        if( !dsprofilesum.general_syncprofile_did_allowedtorun.equals("")){
                                                if(dsprofilesum.general_syncprofile_did_allowedtorun.equals("yes") && !allowedRunning){
                                                        continue;
                                                }else if(dsprofilesum.general_syncprofile_did_allowedtorun.equals("no") && allowedRunning){
                                                        continue;
                                                }
                                        }
                                }
                        }
                    }catch(Exception ex){}

                    // An exception while filtering, such as a null filter field, is swallowed
                    // above, and the entry is then sent unfiltered.
                    if(dsprofilesum.general_rule.equals("email")){
                        String emailto = dsprofilesum.general_email_to;
                        String emailsubject = dsprofilesum.general_email_subject;
                        String emailbody = dsprofilesum.general_email_body;

                        // Placeholders are expanded in the subject and body but not in the
                        // recipient list.
                        emailsubject = expandPlaceholders(emailsubject);
                        emailbody = expandPlaceholders(emailbody);

                        // A new Mailer is built from the settings for each email entry.
                        Mailer gmailSender = new Mailer(settings);

                        // Recipients are separated by semicolons, and each piece gets its own
                        // sendMail call with settings_email_username as sender. Two addresses
                        // therefore mean two sends.
                        for(String value:emailto.split("\\;")){
                            String retur = gmailSender.sendMail(emailsubject, emailbody,settings.settings_email_username,value);
                            // Any reply other than "ok" is logged as an error, and the loop still
                            // goes on to the next recipient.
                            if(!retur.equals("ok")){
                            	log.broadcastError("Email notification error: " + retur + "...");
                            }
                        }

                    }else if(dsprofilesum.general_rule.equals("notification")){
                        // Texts are expanded on the calling thread before posting, so they show
                        // the counters as they were at this moment.
                        final String title = expandPlaceholders( dsprofilesum.general_notif_line1 );
                        final String text = expandPlaceholders(dsprofilesum.general_notif_line2);
                        // One fixed ARGB value is used normally and another when the run was
                        // cancelled or failed.
                        int argb = -11751600;
                        if(hasCancelled || hasError)
                            argb = -1962184;

                        // argb is reassigned, so the anonymous Runnable cannot capture it. This
                        // final copy is what the Runnable reads.
                        final int color = argb;

                        // Shown from the handler's thread, with viewStart1 as the target activity
                        // and the profile's general_uniqueint passed along.
                        service.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                NotificationHelper.showNotification(
                                	    context,
                                	    viewStart1.class,
                                	    title,
                                	    text,
                                	    profile.general_uniqueint,
                                	    color
                                	);
                            }
                        });
                        
                    }else if(dsprofilesum.general_rule.equals("vibrate")){
                        service.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
                                    // A 300 ms vibration. A missing vibrator service or any other
                                    // failure is ignored.
                                    vibrator.vibrate(300);
                                }catch (Exception e) {
                                }
                            }
                        });
                    }else if(dsprofilesum.general_rule.equals("sound")){
                        // The sound path is used as given, with no placeholder expansion.
                        final String soundPath = dsprofilesum.general_path;
                        service.handler.post(new Runnable() {
                            @Override
                            public void run() {
                            	try {
					// An empty path or a missing file plays nothing.
					if (soundPath.equals("") || !new File(soundPath).exists()) return;
                                    // One stream at most, on the notification stream.
                                    SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);

                                    // load is asynchronous: a sample played before it is ready stays silent
                                    soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                                        public void onLoadComplete(SoundPool pool, int soundId, int status) {
                                            // Plays at full volume on both channels with priority
                                            // 0, no loop and normal rate once loading completes.
                                            // The load status is not checked.
                                            pool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
                                        }
                                    });
                                    soundPool.load(soundPath, 0);
                                }catch (Exception e) {
                                }
                            }
                        });
                    }else if(dsprofilesum.general_rule.equals("toast")){
                        // LENGTH_LONG toast. The text is expanded before posting, and errors while
                        // showing are ignored.
                        final String toastText = expandPlaceholders(dsprofilesum.general_toast_text);
                        service.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Toast.makeText(context, toastText, Toast.LENGTH_LONG).show();
                                }catch (Exception e) {
                                }
                            }
                        });
                    }

                }

            }

            return true;
        }catch(Exception ex){ throw ex; }
    }

    /**
     * Returns the action for a left/right pair in a two-way sync, using the codes listed below. A
     * missing side either spreads a deletion or is filled by a copy. With a record, a one-sided
     * change is copied to the other side, and _2w_handleconflicts_database settles conflicts. When
     * it gives no result, the direct tolerance comparison and _2w_handleconflicts decide.
     */
    public int twoWayAction(FileRecord db, DataRemoteaccountsFiles left, DataRemoteaccountsFiles right, boolean _is_comparedatabase) throws Exception {
        try {
            //0 = nothing
            //1 = copy to right
            //2 = copy to left
            //3 = delete left
            //4 = delete right
            boolean _compare_usedatabase = profile._compare_usedatabase;

            // With database comparison off, the record is ignored whatever the caller passed.
            if(_compare_usedatabase==false)
                db = null;

            // Right missing: if the record shows the file was on the right at the last sync, it
            // was deleted there, so 3 deletes the left copy. Otherwise 1 copies left to right.
            // When both sides are null, this branch answers first.
            if(right==null){
                if( (db != null) && (db.path2 != null && !db.path2.equals("")) )
                    return 3;
                else
                    return 1;
            }
            
            // Mirror case: a recorded left path means the left file was deleted, so 4 deletes the
            // right copy. Otherwise 2 copies right to left.
            if(left==null){
                if((db != null) && (db.path1 != null && !db.path1.equals("")) )
                    return 4;
                else
                    return 2;
            }

            if(db!=null){
                // Each aspect passes when it is turned off or equal to the record. All three hash
                // kinds depend on _compare_usechecksum alone.
                if(
                                     ((db.modified1==left.lastModified() && profile._compare_usefilelastmodified) || !profile._compare_usefilelastmodified) &&
                                     ((db.size1==left.length() && profile._compare_usefilesize) || !profile._compare_usefilesize) &&
                                     ((db.hash1.equals(left.getHash()) && profile._compare_usechecksum) || !profile._compare_usechecksum) &&
                                     ((db.hashMd51.equals(left.getHashMD5()) && profile._compare_usechecksum) || !profile._compare_usechecksum) &&
                                     ((db.hashSha11.equals(left.getHashSHA1()) && profile._compare_usechecksum) || !profile._compare_usechecksum) &&

                                     ((db.modified2==right.lastModified() && profile._compare_usefilelastmodified) || !profile._compare_usefilelastmodified) &&
                                     ((db.size2==right.length() && profile._compare_usefilesize) || !profile._compare_usefilesize) &&
                                     ((db.hash2.equals(right.getHash()) && profile._compare_usechecksum) || !profile._compare_usechecksum) &&
                                     ((db.hashMd52.equals(right.getHashMD5()) && profile._compare_usechecksum) || !profile._compare_usechecksum) &&
                                     ((db.hashSha12.equals(right.getHashSHA1()) && profile._compare_usechecksum) || !profile._compare_usechecksum)

                                    ){
                        //file is same and synced
                        return 0;
                }

                // skipfile is tested before the one-sided change checks. Any pair that no longer
                // matches its record gets 0, even when only one side changed.
                if(profile._2w_handleconflicts_database.equals("skipfile")){
                    return 0;
                }
                
                // Needs at least one enabled aspect of left to differ and every enabled aspect of
                // right to match. For example, with only size on and recorded sizes 100 and 100, a
                // left of 150 and a right of 100 give 1.
                if(
                                     ( (db.modified1!=left.lastModified() && profile._compare_usefilelastmodified) ||
                                                     (db.size1!=left.length() && profile._compare_usefilesize) ||
                                                     (!db.hash1.equals(left.getHash()) && profile._compare_usechecksum) ||
                                                     (!db.hashMd51.equals(left.getHashMD5()) && profile._compare_usechecksum) ||
                                                     (!db.hashSha11.equals(left.getHashSHA1()) && profile._compare_usechecksum) ) &&
                                     
                                     ((db.modified2==right.lastModified() && profile._compare_usefilelastmodified) || !profile._compare_usefilelastmodified) &&
                                     ((db.size2==right.length() && profile._compare_usefilesize) || !profile._compare_usefilesize) &&
                                     ((db.hash2.equals(right.getHash()) && profile._compare_usechecksum) || !profile._compare_usechecksum) &&
                                     ((db.hashMd52.equals(right.getHashMD5()) && profile._compare_usechecksum) || !profile._compare_usechecksum) &&
                                     ((db.hashSha12.equals(right.getHashSHA1()) && profile._compare_usechecksum) || !profile._compare_usechecksum)
                    
                     
                        ){
                        //left changed since the last sync and right did not, copy to right
                        return 1;
                }
                
                // The mirror test. With the same record, a left of 100 and a right of 150 give 2.
                if(
                    ((db.modified1==left.lastModified() && profile._compare_usefilelastmodified) || !profile._compare_usefilelastmodified) &&
                    ((db.size1==left.length() && profile._compare_usefilesize) || !profile._compare_usefilesize) &&
                    ((db.hash1.equals(left.getHash()) && profile._compare_usechecksum) || !profile._compare_usechecksum) &&
                    ((db.hashMd51.equals(left.getHashMD5()) && profile._compare_usechecksum) || !profile._compare_usechecksum) &&
                    ((db.hashSha11.equals(left.getHashSHA1()) && profile._compare_usechecksum) || !profile._compare_usechecksum) &&
                    
                    (
                            ((db.modified2!=right.lastModified() && profile._compare_usefilelastmodified) ||
                            (db.size2!=right.length() && profile._compare_usefilesize) ||
                            (!db.hash2.equals(right.getHash()) && profile._compare_usechecksum) ||
                            (!db.hashMd52.equals(right.getHashMD5()) && profile._compare_usechecksum) ||
                            (!db.hashSha12.equals(right.getHashSHA1()) && profile._compare_usechecksum)
                        )
                   )
                    
                    ){
                    //right changed since the last sync and left did not, copy to left
                    return 2;
                }

                // Both sides changed since the last sync, which is a real conflict.
                // overwriteoldest copies the newer side over the older one, so left 2000 and right
                // 1000 give 1. Ties and unknown values leave this chain without a result and fall
                // through to the direct comparison below.
                if(profile._2w_handleconflicts_database.equals("overwriteoldest") && left.lastModified()>right.lastModified()){
                    //right file older than left, file doesn't match

                        return 1;
                }else if(profile._2w_handleconflicts_database.equals("overwriteoldest") && left.lastModified()<right.lastModified()){
                    //left file older than right

                        return 2;
                }else if(profile._2w_handleconflicts_database.equals("overwritenewest") && left.lastModified()<right.lastModified()){
                 //right file newer than left, file doesn't match

                        return 1;
                }else if(profile._2w_handleconflicts_database.equals("overwritenewest") && left.lastModified()>right.lastModified()){
                    //left file newer than right

                        return 2;
                }else if(profile._2w_handleconflicts_database.equals("overwritesmallest") && left.length()>right.length()){

                        // overwritesmallest copies the larger file over the smaller one. For
                        // example, left 500 bytes and right 300 give 1.
                        return 1;

                }else if(profile._2w_handleconflicts_database.equals("overwritesmallest") && left.length()<right.length()){
                    //left file smaller than right

                        return 2;

                }else if(profile._2w_handleconflicts_database.equals("overwritebiggest") && left.length()<right.length()){
                    //right file bigger than left

                        return 1;

                }else if(profile._2w_handleconflicts_database.equals("overwritebiggest") && left.length()>right.length()){
                    //left file bigger than right

                        return 2;

                }else if(profile._2w_handleconflicts_database.equals("keepleft") && _is_comparedatabase){

                        // The direction of keepleft and keepright depends on _is_comparedatabase.
                        // With it set, keepleft gives 1 and keepright gives 2. Without it the two
                        // codes swap.
                        return 1;

                }else if(profile._2w_handleconflicts_database.equals("keepleft")){

                        return 2;

                }else if(profile._2w_handleconflicts_database.equals("keepright") && _is_comparedatabase){

                        return 2;

                }else if(profile._2w_handleconflicts_database.equals("keepright")){

                        return 1;

                }
            }

            {
                //compare filesize, last modified and checksums within the allowed differences
                long diffModified = Math.abs(left.lastModified()-right.lastModified());
                // Absolute differences, so direction does not matter. For example, timestamps 1500
                // ms apart with 2000 ms allowed count as equal.
                long diffSize = Math.abs(left.length()-right.length());
                
                // Each aspect passes when turned off or within its tolerance, and checksums must
                // match exactly. With every aspect off, all pairs count as the same.
                if((profile._compare_usefilesize==false || diffSize<=profile._differenceinbytesallowedforcompare) &&
                                (profile._compare_usefilelastmodified==false || diffModified<=profile._differenceinmsallowedforcompare) &&
                                (profile._compare_usechecksum==false || left.getHash().equals(right.getHash())) &&
                                (profile._compare_usechecksum==false || left.getHashMD5().equals(right.getHashMD5())) &&
                                (profile._compare_usechecksum==false || left.getHashSHA1().equals(right.getHashSHA1()))
                    ){
                    // file is same and synced
                    return 0;
                }else{
                    // The same policy names as above, read from _2w_handleconflicts. This runs
                    // with no record, and also when the database policy gave no result.
                    if(profile._2w_handleconflicts.equals("skipfile")){
                        return 0;
                    }else if(profile._2w_handleconflicts.equals("overwriteoldest") && left.lastModified()>right.lastModified()){
                        //right file older than left
                        return 1;
                    }else if(profile._2w_handleconflicts.equals("overwriteoldest") && left.lastModified()<right.lastModified()){
                        //left file older than right
                        return 2;
                    }else if(profile._2w_handleconflicts.equals("overwritenewest") && left.lastModified()<right.lastModified()){
             //right file newer than left
                        return 1;
                    }else if(profile._2w_handleconflicts.equals("overwritenewest") && left.lastModified()>right.lastModified()){
                        //left file newer than right
                        return 2;
                    }else if(profile._2w_handleconflicts.equals("overwritesmallest") && left.length()>right.length()){
                        // overwritesmallest copies the larger left over a smaller right.
                        // overwritebiggest does the reverse, so left 300 and right 500 give 1.
                        return 1;
                    }else if(profile._2w_handleconflicts.equals("overwritesmallest") && left.length()<right.length()){
                        //left file smaller than right
                        return 2;
                    }else if(profile._2w_handleconflicts.equals("overwritebiggest") && left.length()<right.length()){
                        //right file bigger than left
                        return 1;
                    }else if(profile._2w_handleconflicts.equals("overwritebiggest") && left.length()>right.length()){
                        //left file bigger than right
                        return 2;
                    }else if(profile._2w_handleconflicts.equals("keepleft") && _is_comparedatabase){
                        // The same _is_comparedatabase swap as in the database branch.
                        return 1;
                    }else if(profile._2w_handleconflicts.equals("keepleft")){
                        return 2;
                    }else if(profile._2w_handleconflicts.equals("keepright") && _is_comparedatabase){
                        return 2;
                    }else if(profile._2w_handleconflicts.equals("keepright")){
                        return 1;
                    }
                }
            }

        }catch(Exception ex){ throw ex; }

        // Reached for ties under a comparison policy or an unknown policy name: nothing is done.
        return 0;
    }

}
