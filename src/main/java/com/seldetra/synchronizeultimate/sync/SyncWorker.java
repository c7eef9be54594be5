/*
 * Runs one synchronization of a sync profile between one or two remote accounts, as a Callable
 * whose call() returns a DataWorkerThread summary. call() stamps the times and broadcasts the
 * start, then runs performSync and maps its prefixed status string ("ok_", "notallowedtorun_",
 * "err_") onto the result. performSync checks the temp folder's free space, may switch Wi‑Fi on,
 * checks the run conditions, takes the locks and connects both sides with retries. It then passes
 * this worker to the folder syncer picked by the sync type. The public copy, delete, skip and
 * directory helpers record each handled part in job and add to the shared counters; the progress
 * listener drives a single notification and the transfer statistics.
 */
package com.seldetra.synchronizeultimate.sync;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.accounts.AppFlavor;
import com.seldetra.synchronizeultimate.database.SyncFilesDao;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.FileUtils;
import com.seldetra.synchronizeultimate.util.PreferenceStore;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJob;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJobPart;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJobPartFile;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataWorkerThread;
import com.seldetra.synchronizeultimate.listener.ProgressListener;
import com.seldetra.synchronizeultimate.remote.RemoteClient;
import com.seldetra.synchronizeultimate.serviceAll;
import com.seldetra.synchronizeultimate.viewStart1;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

public class SyncWorker implements Callable<DataWorkerThread> {

    /**
     * Evaluates the profile's run conditions in performSync and sends the "started" and "stopped"
     * notifications from call().
     */
    SyncRuleEngine conditions = null;
    EventLogger log = null;
    long startTime = 0;
    /**
     * Opened in performSync just before the chosen syncer runs.
     */
    SyncFilesDao tempFiles = null;

    /**
     * Cleared by cancel(); throwIfCancelled reads it, and so does the retry check in performSync's
     * catch block, so a cancelled run is never retried.
     */
    public boolean running = true;
    public serviceAll service = null;
    public DataSaveSettings saveSettings = null;
    public RemoteClient connection1 = null;
    public RemoteClient connection2 = null;
    public DataSyncprofiles syncProfile = null;

    DataRemoteaccounts account1 = null;
    DataRemoteaccounts account2 = null;

    /**
     * Not assigned in this class, yet runJobPart, createDirectories and deleteFiles read these, so
     * they must be set before any of those helpers runs; index 1 and 2 match the side named by a
     * job part's general_jobtype_applyto.
     */
    public RemoteClient fileAccess1 = null;
    public RemoteClient fileAccess2 = null;
    public String startFolder1 = "";
    public String startFolder2 = "";

    public boolean ready = true;
    /**
     * Raised on every performSync call, including its recursive retries, and compared with
     * _retryiffailed_maxtries; with a maximum of 3, the third failure is no longer retried because
     * 3 < 3 is false.
     */
    public int attempts = 0;
    /**
     * Set to false only when performSync had to switch Wi‑Fi on itself; the Wi‑Fi shutdown rule at
     * the end of performSync reads it.
     */
    public boolean wifiEnabledAtStart = true;

    public DataJob job = null;

    public String uniqueId = "";

    /**
     * Set by runJobPart, createDirectories and deleteFiles but not by skipFile, so a run that only
     * skipped files reports no work in the stop notifications.
     */
    public boolean didWork = false; //let the system know that something happened..

    /**
     * Wall-clock milliseconds taken in call(): startedAt before performSync, endedAt and
     * durationMs after it.
     */
    public long durationMs = 0;
    public long startedAt = 0;
    public long endedAt = 0;
    /**
     * Counted from the results of runJobPart, deleteFiles and skipFile; a result with status -1
     * counts as failed and any other status as completed or deleted.
     */
    public long filesCompleted = 0;
    public long filesDeleted = 0;
    public long filesFailed = 0;
    public long filesSkipped = 0;

    //folders
    public long dirsCompleted = 0;
    public long dirsDeleted = 0;
    public long dirsFailed = 0;
    public long dirsSkipped = 0;

    //statistics in bytes/ms
    public long uploadedBytes = 0;
    /**
     * Running sums fed by the progress listener's onUploadProgress and onDownloadProgress
     * callbacks.
     */
    public long uploadedMs = 0;

    public long downloadedBytes = 0;
    public long downloadedMs = 0;

    //file statistics in bytes
    public long completedBytes = 0;
    /**
     * Byte sums taken from length() of each handled file; totalBytes is the sum of completed,
     * deleted, skipped and failed bytes.
     */
    public long deletedBytes = 0;
    public long skippedBytes = 0;
    public long failedBytes = 0;
    public long totalBytes = 0;


    public ProgressListener progressListener = null;

    NotificationManager notificationManager = null;
    NotificationCompat.Builder notificationBuilder = null;
    public String notificationTitle = "";
    public String notificationText = "";
    /**
     * Percent from 0 to 100 that updateProgress computes and every setProgress call reuses.
     */
    public int progressPercent = 0;
    /**
     * Taken from the profile's general_uniqueint, so each profile posts, updates and cancels its
     * own notification slot.
     */
    public int notificationId = 0;
    public boolean indeterminate = false;
    /**
     * Set in call() when performSync returned anything other than "ok_" or "notallowedtorun_", or
     * when a file failed; passed to the stop notifications.
     */
    public boolean hadError = false;
    public boolean started = false;

    //set when the handling of a file failed
    public boolean fileHandleError = false;


    // Locks
    String wakeLockTag = "Example Studio - Sync";
    /**
     * Created by acquireWakeLock and acquireWifiLock and set back to null on release, so each
     * acquire builds a new lock.
     */
    PowerManager.WakeLock wakeLock = null;
    WifiManager.WifiLock wifiLock = null;
    String wifiLockTag = "Example Studio - Sync";

    /**
     * Builds the logger, rule engine, notification builder and progress listener; nothing connects
     * or touches files until call() runs.
     */
    public SyncWorker(serviceAll serviceClass, DataSaveSettings saveSettings, DataSyncprofiles syncProfile, String uniqueid) {
        new PreferenceStore(serviceClass);

        service = serviceClass;
        this.saveSettings = saveSettings;
        try {
            // Keeps a clone of the profile rather than the caller's instance; notificationId and
            // the logger and rule engine below all read this clone.
            this.syncProfile = (DataSyncprofiles) syncProfile.clone();
        } catch (Exception e) {
        }
        uniqueId = uniqueid;

        running = true;
        fileHandleError = false;

        notificationId = this.syncProfile.general_uniqueint;

        //create all instances
        log = new EventLogger(service, this.saveSettings, "viewFileManagerMainConnectionFrag", "", this.syncProfile);
        conditions = new SyncRuleEngine(service, this, service, this.saveSettings, log, this.syncProfile);

        // Channel id is the package_name string followed by ".synchronizethread", which comes from
        // lower-casing "Synchronize Thread" and removing its space.
        final String NOTIFICATION_CHANNEL_ID = service.getString(R.string.package_name) + "." + "Synchronize Thread".toLowerCase().replace(" ", "");

        notificationBuilder = new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ID);
        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // With progress hidden the manager is nulled, so every notify and cancel below is skipped
        // by its null check while the builder is still updated.
        if (this.syncProfile._notificationprogress_hide) {
            notificationManager = null;
        }
        // Notification channels exist only from Android O; this one has no sound and shows no
        // badge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Synchronize Thread", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setShowBadge(false);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }

        notificationBuilder.setSmallIcon(AppFlavor.getLauncherIconWhite("current"));

        // Tapping the notification opens viewStart1.
        Intent notificationIntent = new Intent(service, viewStart1.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(service, 0, notificationIntent, 0);
        notificationBuilder.setContentIntent(pendingIntent);

        // Shared by both connections and by cancel(); current and total hold the file position
        // shown as a suffix in the notification text.
        progressListener = new ProgressListener() {
            int total = 0;
            int current = 0;

            @Override
            public void clearNotification() {
                if (notificationManager != null) {
                    notificationManager.cancel(notificationId);
                }
            }

            @Override
            public void updateNotification(String notificationTitle, String notificationText, boolean indeterminate) {
                // Two empty strings mean a progress-only update: the stored title and text stay as
                // last set and only the bar and indeterminate flag change.
                if (notificationTitle.equals("") && notificationText.equals("")) {
                    //only update the progress
                    SyncWorker.this.indeterminate = indeterminate;

                    notificationBuilder.setProgress(100, progressPercent, SyncWorker.this.indeterminate);
                    if (notificationManager != null)
                        notificationManager.notify(notificationId, notificationBuilder.build());
                    return;
                }
                // An empty title with non-empty text falls back to the synchronize string.
                if (notificationTitle.equals(""))
                    notificationTitle = service.getString(R.string.synchronize);
                SyncWorker.this.notificationTitle = notificationTitle;
                SyncWorker.this.notificationText = notificationText;
                // With current 3 and total 10, text "Copying" becomes "Copying (3/10)"; a total of
                // 0 or 1 adds no suffix.
                if (total > 1) {
                    SyncWorker.this.notificationText = SyncWorker.this.notificationText + " (" + current + "/" + total + ")";
                }
                SyncWorker.this.indeterminate = indeterminate;

                notificationBuilder.setContentTitle(SyncWorker.this.notificationTitle);
                notificationBuilder.setContentText(SyncWorker.this.notificationText);

                notificationBuilder.setProgress(100, progressPercent, SyncWorker.this.indeterminate);

                if (notificationManager != null)
                    notificationManager.notify(notificationId, notificationBuilder.build());
            }

            @Override
            public void setFilePosition(int current, int total) {
                this.current = current;
                this.total = total;
            }

            // Start time of the current upload; each onUploadProgress call adds the time elapsed
            // since this start, not since the previous call, to uploadedMs.
            long uploadFirst = 0;

            @Override
            public void setUploadStart(long ms) {
                uploadFirst = ms;
            }

            @Override
            public void onUploadProgress(long ms, long bytessend) {
                uploadedBytes += bytessend;
                uploadedMs += (ms - uploadFirst);
            }

            // Start time of the current download, used by onDownloadProgress the same way
            // uploadFirst is used for uploads.
            long downloadFirst = 0;

            @Override
            public void setDownloadStart(long ms) {
                downloadFirst = ms;
            }

            @Override
            public void onDownloadProgress(long ms, long bytesread) {
                downloadedBytes += bytesread;
                downloadedMs += (ms - downloadFirst);
            }

            @Override
            public void updateProgress(long bytesread, long filesize) {
                try {
                    // Long arithmetic then truncated to int: 250 of 1000 bytes gives 25; a
                    // filesize of 0 throws ArithmeticException, which sets 0.
                    progressPercent = (int) (100 * bytesread / filesize);
                } catch (Exception e) {
                    progressPercent = 0;
                }

                // Passing (0, 0) sets a progress of 0 with max 0, which removes the bar from the
                // notification; cancel() relies on this.
                if (bytesread == 0 && filesize == 0)
                    notificationBuilder.setProgress(0, 0, indeterminate);
                else
                    notificationBuilder.setProgress(100, progressPercent, indeterminate);

                if (notificationManager != null)
                    notificationManager.notify(notificationId, notificationBuilder.build());
            }
        };

    }

    /**
     * Setting the field to null makes the next acquireWakeLock create a fresh lock.
     */
    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    private void releaseWifiLock() {
        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
    }

    /**
     * Returns a status string starting with "ok_", "notallowedtorun_" or "err_" that call()
     * splits; on failure it may call itself again, sharing attempts and all counters with the
     * earlier attempt.
     */
    @SuppressLint("NewApi")
    public String performSync() {
        try {

            attempts++;

            //make sure the temp folder exists
            try {
                // The folder is created first because StatFs below throws IllegalArgumentException
                // for a path that does not exist.
                File tempFolderTemp = new File(saveSettings._DataSyncprofilesSettings.settings_sync_tempfolder);
                if (!tempFolderTemp.exists())
                    tempFolderTemp.mkdirs();
            } catch (Exception e) {
            }

            //check the free space
            double avail = -1;
            // The long getters exist from JELLY_BEAN_MR2; the older int getters are multiplied as
            // doubles so that block count times block size cannot overflow an int.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                StatFs stat = new StatFs(saveSettings._DataSyncprofilesSettings.settings_sync_tempfolder);
                avail = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
            } else {
                StatFs stat = new StatFs(saveSettings._DataSyncprofilesSettings.settings_sync_tempfolder);
                double availableBlocks = (double) stat.getAvailableBlocks();
                double blockSize = (double) stat.getBlockSize();
                avail = (availableBlocks * blockSize);
            }


            log.broadcastUpdate("Checking free space temp folder (Available: " + FileUtils.formatSize((long) avail) + ")");
            // The required size is given in megabytes: 100 becomes 100 * 1024 * 1024 = 104,857,600
            // bytes; the exception goes through the catch block and so can be retried.
            if (avail < syncProfile._requiredlocalfreespaceinmb * 1024L * 1024L)
                throw new Exception(service.getString(R.string.not_enough_free_space) + " (" + service.getString(R.string.required_x).replace("%amount%", FileUtils.formatSize(syncProfile._requiredlocalfreespaceinmb * 1024L * 1024L)) + ")");


            // Wi‑Fi is switched on only when it is off, then the thread sleeps the configured
            // seconds, for example 10 becomes 10,000 ms; a timeout of 0 skips the wait.
            if (syncProfile._wifi_turnonafterstart) {
                WifiManager wifi = (WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (!wifi.isWifiEnabled()) {
                    progressListener.updateNotification("", service.getString(R.string.enabling_wifi) + "...", true);

                    wifiEnabledAtStart = false;
                    log.broadcastUpdate("Enabling WIFI.");
                    wifi.setWifiEnabled(true);

                    if (syncProfile._wifi_turnonafterstart_timeout > 0) {
                        log.broadcastUpdate("Enabling WIFI: waiting for '" + syncProfile._wifi_turnonafterstart_timeout + "' seconds.");
                        try {
                            Thread.sleep(syncProfile._wifi_turnonafterstart_timeout * 1000);
                        } catch (Exception e) {
                        }
                    }
                }
            }

            // Returns before any lock is taken or connection created, so nothing needs releasing
            // on this path.
            if (conditions.checkRunConditions() == false) {
                log.broadcastUpdate("Not allowed to run according to the given conditions.");
                return "notallowedtorun_" + service.getString(R.string.not_allowed_to_run);
            }

            acquireWakeLock();
            acquireWifiLock();

            progressListener.updateNotification("", service.getString(R.string.preparing_connection) + "...", true);

            log.broadcastUpdate("Preparing connection.");

            //Connection/remoteaccounts1
            account1 = AccountIcons.findRemoteAccount(service, service.remoteAccounts, syncProfile._connection1_uniqueid);
            // Both accounts are looked up by the unique ids stored in the profile; a missing one
            // comes back as null.
            account2 = AccountIcons.findRemoteAccount(service, service.remoteAccounts, syncProfile._connection2_uniqueid);

            // Both missing ends the run with an error; when only account2 is missing, only
            // connection1 is created.
            if (account1 == null && account2 == null) {
                log.broadcastError("Couldn't find remote accounts.");
                return "err_Couldn't find correct remote accounts.";
            } else if (account2 == null) {
                connection1 = AccountIcons.createRemoteAccount(service, log, account1);
            } else {
                connection1 = AccountIcons.createRemoteAccount(service, log, account1);
                connection2 = AccountIcons.createRemoteAccount(service, log, account2);
            }

            log.broadcastUpdate("Connecting.");
            if (connection1 != null) {
                // Makes _error_connect_retry + 1 attempts; with a value of 2, attempts 0 and 1 log
                // an exception and pause 200 ms, while attempt 2 runs outside the try, so its
                // exception reaches performSync's catch block.
                for (int ia = 0; ia <= syncProfile._error_connect_retry; ia++) {
                    if (ia == syncProfile._error_connect_retry) {
                        connection1.initialize();
                    } else {
                        boolean didInt = false;
                        try {
                            didInt = connection1.initialize();
                        } catch (Exception e) {
                            log.broadcastError("Connection 1 error: " + e.getMessage() + ".");
                            try {
                                Thread.sleep(200);
                            } catch (Exception e2) {
                            }
                        }
                        // A true return ends the loop early; a false return without an exception
                        // just moves to the next attempt without pausing.
                        if (didInt) break;
                    }
                }
                // The listener is attached only after the connect loop, so notification and
                // statistics updates come from the sync itself.
                connection1.setProgressListener(progressListener);
            }
            if (connection2 != null) {
                for (int ia = 0; ia <= syncProfile._error_connect_retry; ia++) {
                    if (ia == syncProfile._error_connect_retry) {
                        connection2.initialize();
                    } else {
                        boolean didInt = false;
                        try {
                            didInt = connection2.initialize();
                        } catch (Exception e) {
                            log.broadcastError("Connection 2 error: " + e.getMessage() + ".");
                            try {
                                Thread.sleep(200);
                            } catch (Exception e2) {
                            }
                        }
                        if (didInt) break;
                    }
                }
                connection2.setProgressListener(progressListener);
            }

            log.broadcastUpdate("Creating jobs list.");
            // Each attempt starts with a new, empty job list, so parts recorded by a failed
            // attempt are dropped on retry.
            job = new DataJob();
            job._DataJobPart_array_1.clear();

            tempFiles = new SyncFilesDao(service);
            tempFiles.open();

            startTime = new Date().getTime();

            // three types of synchronize: twoways, toleft, toright
            if (this.syncProfile._synctype.equals("toleft")) {

                // toleft = toflatfolder
                if (this.syncProfile._advanced_synctype != null && this.syncProfile._advanced_synctype.equals("toflatfolder")) {
                    new FolderSyncer3(this).syncLeftToRight();
                }
                // toleft = tofilebasedfolderstructure
                else if (this.syncProfile._advanced_synctype != null && this.syncProfile._advanced_synctype.equals("tofilebasedfolderstructure")) {
                    new FolderSyncer2(this).syncForward();
                }
                // toleft = default
                else {
                    new FolderSyncer(this).synchronizeFromConnection2();
                }

            } else if (syncProfile._synctype.equals("toright")) {

                // toright = toflatfolder
                if (this.syncProfile._advanced_synctype != null && this.syncProfile._advanced_synctype.equals("toflatfolder")) {
                    new FolderSyncer3(this).syncRightToLeft();
                }
                // toright = tofilebasedfolderstructure
                else if (this.syncProfile._advanced_synctype != null && this.syncProfile._advanced_synctype.equals("tofilebasedfolderstructure")) {
                    new FolderSyncer2(this).syncReverse();
                }
                // toright = default
                else {
                    new FolderSyncer(this).synchronizeFromConnection1();
                }

            } else if (this.syncProfile._synctype.equals("twoways")) {

                new SortOptions(this).synchronizeBothWays();

            } else {
                // An unknown sync type becomes an "err_" result through the catch block.
                throw new Exception("No synchronization type found.");
            }

            // Wrapped in try so that a failing notification or log call cannot turn a finished
            // sync into an error.
            try {
                progressListener.updateNotification("", service.getString(R.string.disconnecting) + "...", true);
                log.broadcastUpdate("Disconnecting.");
            } catch (Exception | Error e) {
            }
            //close all the connections
            if (connection1 != null) {
                // Shutdown failures are ignored, so a connection that will not close still lets
                // the run end as "ok_".
                try {
                    connection1.shutdown();
                } catch (Exception e) {
                }
            }
            if (connection2 != null) {
                try {
                    connection2.shutdown();
                } catch (Exception e) {
                }
            }

            // Only accounts whose type starts with "internal" but not "internalpermission1" get a
            // media scan: below API 19 a media-mounted broadcast for external storage, otherwise a
            // scan-file broadcast for that side's start folder.
            if (syncProfile._rescanmedialibaftersync) {
                try {
                    progressListener.updateNotification("", service.getString(R.string.triggering_rescan_media_library) + "...", true);
                    log.broadcastUpdate("Triggering rescan media library.");
                } catch (Exception | Error e) {
                }
                try {
                    if (account1.general_remoteaccounttype.startsWith("internal") && !account1.general_remoteaccounttype.startsWith("internalpermission1")) {
                        if (Build.VERSION.SDK_INT < 19)
                            service.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                        else
                            service.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(syncProfile._connection1_startfolder))));
                    }
                    // When account2 is null, the exception thrown here is caught below after
                    // account1's broadcast has already gone out.
                    if (account2.general_remoteaccounttype.startsWith("internal") && !account2.general_remoteaccounttype.startsWith("internalpermission1")) {
                        if (Build.VERSION.SDK_INT < 19)
                            service.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                        else
                            service.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(syncProfile._connection2_startfolder))));
                    }
                } catch (Exception e) {
                }
            }


            // Wi‑Fi is switched off either always, when _wifi_turnoffafterstop is set, or only
            // when this run enabled it and the matching option is set.
            if (syncProfile._wifi_turnoffafterstop || (wifiEnabledAtStart == false && syncProfile._wifi_turnoffafterstop_ifnotenabledwhenstart)) {
                WifiManager wifi = (WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifi.isWifiEnabled()) {
                    try {
                        progressListener.updateNotification("", service.getString(R.string.disabling_wifi) + "...", true);
                        log.broadcastUpdate("Disabling WIFI.");
                    } catch (Exception | Error e) {
                    }
                    wifi.setWifiEnabled(false);
                }
            }


            releaseWakeLock();
            releaseWifiLock();

            log.broadcastUpdate("Done.");
            return "ok_Done";

        } catch (Exception e) {

            // Locks are released before any retry because the recursive call acquires them again.
            releaseWakeLock();
            releaseWifiLock();

            Log.e("Error executing", "Error executing", e);

            //try again while not cancelled and retries are left
            if (running && syncProfile._retryiffailed && attempts < syncProfile._retryiffailed_maxtries) {
                log.broadcastError("Synchronizing error, trying again: "+e.getMessage()+".");
                // The message is stored on the service because the posted Runnable reads
                // service.lastError when it runs on the handler's thread, not when it is posted.
                service.lastError = e.getMessage();
                service.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {Toast.makeText(service, service.getString(R.string.error)+": ("+attempts+"): "+service.lastError, Toast.LENGTH_LONG).show();} catch (Exception e2) {}
                    }
                });

                return performSync();
            } else {
                log.broadcastError("Synchronizing error: "+e.getMessage()+".");
                service.lastError = e.getMessage();
                service.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {Toast.makeText(service, service.getString(R.string.error)+": "+service.lastError, Toast.LENGTH_LONG).show();} catch (Exception e2) {}
                    }
                });
                // A null exception message turns into the text "err_null" through string
                // concatenation.
                return "err_"+e.getMessage();
            }
        }
    }

    /**
     * Returns null for a null map; otherwise copies the values and orders files before
     * directories. Entries of the same kind compare as 0, so the stable sort keeps their map
     * iteration order: [dirX, f1, dirY, f2] becomes [f1, f2, dirX, dirY].
     */
    public ArrayList<DataRemoteaccountsFiles> sortFiles(HashMap<String, DataRemoteaccountsFiles> array_1) {
        ArrayList<DataRemoteaccountsFiles> array_2 = null;
        if (array_1 != null) {
            array_2 = new ArrayList<DataRemoteaccountsFiles>(array_1.values());
            Collections.sort(array_2, new Comparator<DataRemoteaccountsFiles>() {
                @Override
                public int compare(DataRemoteaccountsFiles a, DataRemoteaccountsFiles b) {
                    boolean dirA = a.isDirectory();
                    boolean dirB = b.isDirectory();
                    if (!(dirA ^ dirB))
                        return 0;
                    return dirA ^ false ? 1 : -1;
                }
            });
        }
        return array_2;
    }

    /**
     * Holder pairing a root path with the left and right listings keyed by string; it is only
     * declared in this class.
     */
    public static class FileListing {
        public String rootPath;
        public HashMap<String, DataRemoteaccountsFiles> leftFiles;
        public HashMap<String, DataRemoteaccountsFiles> rightFiles;

        public FileListing(String rootPath, HashMap<String, DataRemoteaccountsFiles> leftFiles,
                           HashMap<String, DataRemoteaccountsFiles> rightFiles) {
            this.rootPath = rootPath;
            this.leftFiles = leftFiles;
            this.rightFiles = rightFiles;
        }
    }

    /**
     * Copies the part's files through TransferUtils.copyFiles inside a fresh temp folder named
     * with 18 random characters, records the returned results as a new part in job, adds them to
     * the counters and then deletes the folder.
     */
    public void runJobPart(DataJobPart dataJobPart) throws Exception {
        didWork = true;

        //create temp folder
        String randomid = AppUtils.randomAlphanumeric(18);
        String tempFolder = FileUtils.appendPath(saveSettings._DataSyncprofilesSettings.settings_sync_tempfolder, randomid);

        //create directory
        File tempFolderFile = new File(tempFolder);
        tempFolderFile.mkdirs();

        try {
            // The log line names only the first file, for example "copy (3): "a.jpg"."; an empty
            // list makes get(0) throw, and the catch keeps that from stopping the copy.
            log.broadcastUpdate(dataJobPart.general_jobtype + " (" + dataJobPart._DataJobPartFile_array.size() + "): \"" + dataJobPart._DataJobPartFile_array.get(0)._DataRemoteaccountsFiles_file.getName() + "\".");
        } catch (Exception e) {
        }

        ArrayList<DataJobPartFile> actionReturn;


        // Applyto "2" passes the side-2 access, account and start folder first and the side-1 ones
        // second; any other value passes them in the opposite order.
        if (dataJobPart.general_jobtype_applyto.equals("2")) {
            actionReturn = TransferUtils.copyFiles(this, null, progressListener, log, fileAccess2, fileAccess1, account2, account1, startFolder2, startFolder1, tempFolder, dataJobPart._DataJobPartFile_array, syncProfile._error_handlefile_retry, syncProfile._error_handlefile_stopalliffailed);
        } else {
            actionReturn = TransferUtils.copyFiles(this, null, progressListener, log, fileAccess1, fileAccess2, account1, account2, startFolder1, startFolder2, tempFolder, dataJobPart._DataJobPartFile_array, syncProfile._error_handlefile_retry, syncProfile._error_handlefile_stopalliffailed);
        }


        //first we clone our tasks, then we give it the proper array values
        DataJobPart dataJobPart2 = (DataJobPart) dataJobPart.clone();
        dataJobPart2._DataJobPartFile_array.clear();
        dataJobPart2._DataJobPartFile_array.addAll(actionReturn);

        //we add the job
        job._DataJobPart_array_1.add(dataJobPart2);

        //count completed files
        try {
            // Results with status 1, -1 and 1 on files of 10, 20 and 30 bytes give filesCompleted
            // 2, filesFailed 1, completedBytes 40, failedBytes 20 and totalBytes 60, and set
            // fileHandleError.
            for (DataJobPartFile jobPartFile : actionReturn) {
                if (jobPartFile.general_statistics_status == -1) {
                    fileHandleError = true;
                    try {
                        if (jobPartFile._DataRemoteaccountsFiles_file_complete.isDirectory())
                            dirsFailed++;
                        else
                            filesFailed++;
                        failedBytes += jobPartFile._DataRemoteaccountsFiles_file_complete.length();
                        totalBytes += jobPartFile._DataRemoteaccountsFiles_file_complete.length();
                    } catch (Exception | Error e) {
                    }
                } else {
                    try {
                        if (jobPartFile._DataRemoteaccountsFiles_file_complete.isDirectory())
                            dirsCompleted++;
                        else
                            filesCompleted++;
                        completedBytes += jobPartFile._DataRemoteaccountsFiles_file_complete.length();
                        totalBytes += jobPartFile._DataRemoteaccountsFiles_file_complete.length();
                    } catch (Exception | Error e) {
                    }
                }
            }
        } catch (Exception | Error e) {
        }

        //delete temp folder
        FileUtils.deleteRecursively(tempFolderFile);
    }

    /**
     * Throws "Cancelled" once cancel() has run; in performSync this becomes "err_Cancelled", and
     * since running is false no retry follows.
     */
    public void throwIfCancelled() throws Exception {
        if (!running)
            throw new Exception("Cancelled");
    }

    /**
     * Handles only the first file of the part; for the chosen side it calls canWrite2 on every
     * path prefix of that file and adds nothing to job or to the counters.
     */
    public void createDirectories(DataJobPart dataFile) throws Exception {
        didWork = true;

        try {
            log.broadcastUpdate(dataFile.general_jobtype + " (" + dataFile._DataJobPartFile_array.size() + "): \"" + dataFile._DataJobPartFile_array.get(0)._DataRemoteaccountsFiles_file.getName() + "\".");
        } catch (Exception e) {
        }

        DataRemoteaccountsFiles cur = dataFile._DataJobPartFile_array.get(0)._DataRemoteaccountsFiles_file;

        if (dataFile.general_jobtype_applyto.equals("2")) {
            //check if the directories need to be created
            if (fileAccess2.canChangePermissions(cur) && !fileAccess2.canRead(cur) || !fileAccess2.canChangePermissions(cur)) {
                // Leading and trailing slashes are trimmed before splitting, so "/a/b/c/" yields
                // the segments a, b and c and the prefixes built from a, then a with b, then all
                // three.
                String path = cur.getPath();
                if (path.startsWith("/"))
                    path = path.substring(1, path.length());
                if (path.endsWith("/"))
                    path = path.substring(0, path.length() - 1);
                String[] pathItems = path.split(Pattern.quote("/"));
                String currentPath = "";
                for (String item : pathItems) {
                    currentPath = FileUtils.appendPath(currentPath, item);
                    DataRemoteaccountsFiles cur2 = new DataRemoteaccountsFiles();
                    cur2.setIsDir(true);
                    cur2.setIsFile(false);
                    cur2.setPath(currentPath);
                    cur2.updateFromPath();
                    try {
                        // Each prefix is a directory entry whose other fields come from
                        // updateFromPath; an exception on one level is ignored so the deeper
                        // levels are still tried.
                        fileAccess2.canWrite2(cur2);
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            //check if the directories need to be created
            if (fileAccess1.canChangePermissions(cur) && !fileAccess1.canRead(cur) || !fileAccess1.canChangePermissions(cur)) {
                String path = cur.getPath();
                if (path.startsWith("/"))
                    path = path.substring(1, path.length());
                if (path.endsWith("/"))
                    path = path.substring(0, path.length() - 1);
                String[] pathItems = path.split(Pattern.quote("/"));
                String currentPath = "";
                for (String item : pathItems) {
                    currentPath = FileUtils.appendPath(currentPath, item);
                    DataRemoteaccountsFiles cur2 = new DataRemoteaccountsFiles();
                    cur2.setIsDir(true);
                    cur2.setIsFile(false);
                    cur2.setPath(currentPath);
                    cur2.updateFromPath();
                    try {
                        fileAccess1.canWrite2(cur2);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Deletes the part's files on the side chosen by general_jobtype_applyto through
     * TransferUtils.deleteFiles, records the results in job like runJobPart does and counts them
     * as deleted or failed.
     */
    public void deleteFiles(DataJobPart dataJobPart) throws Exception {
        didWork = true;

        //create temp folder
        String randomid = AppUtils.randomAlphanumeric(18);
        String tempFolder = FileUtils.appendPath(saveSettings._DataSyncprofilesSettings.settings_sync_tempfolder, randomid);

        //create directory
        File tempFolderFile = new File(tempFolder);
        tempFolderFile.mkdirs();

        try {
            log.broadcastUpdate(dataJobPart.general_jobtype + " (" + dataJobPart._DataJobPartFile_array.size() + "): \"" + dataJobPart._DataJobPartFile_array.get(0)._DataRemoteaccountsFiles_file.getName() + "\".");
        } catch (Exception e) {
        }

        ArrayList<DataJobPartFile> actionReturn;


        if (dataJobPart.general_jobtype_applyto.equals("2")) {
            actionReturn = TransferUtils.deleteFiles(this, null, progressListener, log, fileAccess2, startFolder2, dataJobPart._DataJobPartFile_array, syncProfile._error_handlefile_retry, syncProfile._error_handlefile_stopalliffailed);
        } else {
            actionReturn = TransferUtils.deleteFiles(this, null, progressListener, log, fileAccess1, startFolder1, dataJobPart._DataJobPartFile_array, syncProfile._error_handlefile_retry, syncProfile._error_handlefile_stopalliffailed);
        }


        //first we clone our tasks, then we give it the proper array values
        DataJobPart dataJobPart2 = (DataJobPart) dataJobPart.clone();
        dataJobPart2._DataJobPartFile_array.clear();
        dataJobPart2._DataJobPartFile_array.addAll(actionReturn);

        //we add the job
        job._DataJobPart_array_1.add(dataJobPart2);

        //count deleted files
        try {
            // Same counting as runJobPart, except that results which did not fail go to the
            // deleted counters and deletedBytes.
            for (DataJobPartFile jobPartFile : actionReturn) {
                if (jobPartFile.general_statistics_status == -1) {
                    fileHandleError = true;
                    try {
                        if (jobPartFile._DataRemoteaccountsFiles_file_complete.isDirectory())
                            dirsFailed++;
                        else
                            filesFailed++;
                        failedBytes += jobPartFile._DataRemoteaccountsFiles_file_complete.length();
                        totalBytes += jobPartFile._DataRemoteaccountsFiles_file_complete.length();
                    } catch (Exception | Error e) {
                    }
                } else {
                    try {
                        if (jobPartFile._DataRemoteaccountsFiles_file_complete.isDirectory())
                            dirsDeleted++;
                        else
                            filesDeleted++;
                        deletedBytes += jobPartFile._DataRemoteaccountsFiles_file_complete.length();
                        totalBytes += jobPartFile._DataRemoteaccountsFiles_file_complete.length();
                    } catch (Exception | Error e) {
                    }
                }
            }
        } catch (Exception | Error e) {
        }

        //delete temp folder
        FileUtils.deleteRecursively(tempFolderFile);
    }

    /**
     * Records a "skipped" part that holds a clone of the entry with status 2 and the given
     * subtype; it does not set didWork and transfers nothing.
     */
    public void skipFile(DataRemoteaccountsFiles dataRemoteaccountsFiles, String jobType1) throws Exception {
        DataJobPartFile dataJobPartFile = new DataJobPartFile();
        dataJobPartFile.general_uniqueid = AppUtils.randomAlphanumeric(19);
        dataJobPartFile._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) dataRemoteaccountsFiles.clone();


        DataJobPart dataJobPart = new DataJobPart();
        dataJobPart.general_jobtype = "skipped";
        dataJobPart.general_jobtype_sub1 = jobType1;
        dataJobPart.general_uniqueid = AppUtils.randomAlphanumeric(18);
        dataJobPartFile.general_statistics_status = 2;
        dataJobPart._DataJobPartFile_array.add(dataJobPartFile);

        job._DataJobPart_array_1.add(dataJobPart);

        //count skipped files
        try {
            if (dataRemoteaccountsFiles.isDirectory())
                dirsSkipped++;
            else
                filesSkipped++;
            skippedBytes += dataRemoteaccountsFiles.length();
            totalBytes += dataRemoteaccountsFiles.length();
        } catch (Exception | Error e) {
        }
    }

    /**
     * Wraps one file in a "copy" part with applyto "2" and runs it at once through runJobPart, so
     * counters and job grow before this returns.
     */
    public void copyFileRight(DataJobPartFile dataJobPartFile) throws Exception {
        DataJobPart dataJobPart = new DataJobPart();
        dataJobPart.general_jobtype = "copy";
        dataJobPart.general_jobtype_applyto = "2";
        dataJobPart.general_uniqueid = AppUtils.randomAlphanumeric(18);
        dataJobPart._DataJobPartFile_array.add(dataJobPartFile);

        runJobPart(dataJobPart);
    }

    /**
     * Same as copyFileRight with applyto "1".
     */
    public void copyFileLeft(DataJobPartFile dataJobPartFile) throws Exception {
        DataJobPart dataJobPart = new DataJobPart();
        dataJobPart.general_jobtype = "copy";
        dataJobPart.general_jobtype_applyto = "1";
        dataJobPart.general_uniqueid = AppUtils.randomAlphanumeric(18);
        dataJobPart._DataJobPartFile_array.add(dataJobPartFile);

        runJobPart(dataJobPart);
    }

    /**
     * Wraps one file in a "delete" part with applyto "2" and passes it to deleteFiles.
     */
    public void deleteFileRight(DataJobPartFile dataJobPartFile) throws Exception {
        DataJobPart dataJobPart = new DataJobPart();
        dataJobPart.general_jobtype = "delete";
        dataJobPart.general_jobtype_applyto = "2";
        dataJobPart.general_uniqueid = AppUtils.randomAlphanumeric(18);
        dataJobPart._DataJobPartFile_array.add(dataJobPartFile);

        deleteFiles(dataJobPart);
    }

    /**
     * Same as deleteFileRight with applyto "1".
     */
    public void deleteFileLeft(DataJobPartFile dataJobPartFile) throws Exception {
        DataJobPart dataJobPart = new DataJobPart();
        dataJobPart.general_jobtype = "delete";
        dataJobPart.general_jobtype_applyto = "1";
        dataJobPart.general_uniqueid = AppUtils.randomAlphanumeric(18);
        dataJobPart._DataJobPartFile_array.add(dataJobPartFile);

        deleteFiles(dataJobPart);
    }

    /**
     * Wraps one file in a "createdir" part with applyto "2"; createDirectories uses only this
     * first file.
     */
    public void createDirectoryRight(DataJobPartFile dataJobPartFile) throws Exception {
        DataJobPart dataJobPart = new DataJobPart();
        dataJobPart.general_jobtype = "createdir";
        dataJobPart.general_jobtype_applyto = "2";
        dataJobPart.general_uniqueid = AppUtils.randomAlphanumeric(18);
        dataJobPart._DataJobPartFile_array.add(dataJobPartFile);

        createDirectories(dataJobPart);
    }

    /**
     * Entry point for an executor: one call runs the whole sync, including retries, and builds the
     * summary from the status string and the flags that performSync and the helpers set.
     */
    @Override
    public DataWorkerThread call() {

        startedAt = new Date().getTime();
        started = true;

        //let the system know that we started
        log.broadcastStatus("Started", "started", false, false, false, true);
        conditions.sendNotifications("started", false, false, false, true);

        //the actual running of the tasks
        String performSyncStatus = performSync();

        endedAt = new Date().getTime();
        durationMs = new Date().getTime() - startedAt;

        //create DataWorkerThread with the results
        DataWorkerThread dataWorkerThread = new DataWorkerThread();
        dataWorkerThread.general_uniqueid = uniqueId;
        dataWorkerThread._DataSyncprofiles = syncProfile;
        dataWorkerThread._ClassWorkerThreadSynchronize = this;

        boolean wasNotAllowed = false;

        // Prefix lengths match the cuts: "ok_" is 3 characters, "notallowedtorun_" 16 and "err_"
        // 4, so "err_Cancelled" gives the message "Cancelled".
        if (performSyncStatus.startsWith("ok_")) {
            dataWorkerThread._stats_status = "ok";
            dataWorkerThread._stats_message = performSyncStatus.substring(3);
        } else if (performSyncStatus.startsWith("notallowedtorun_")) {
            dataWorkerThread._stats_status = "notallowedtorun";
            dataWorkerThread._stats_message = performSyncStatus.substring(16);
            wasNotAllowed = true;
        } else {
            hadError = true;
            dataWorkerThread._stats_status = "err";
            try {
                dataWorkerThread._stats_message = performSyncStatus.substring(4);
            } catch (Exception | Error e) {
            }
        }

        //make sure we handle our errors properly
        if (hadError != true && fileHandleError == true) {
            hadError = true;
            dataWorkerThread._stats_status = "err";
            try {
                dataWorkerThread._stats_message = "File handle error";
            } catch (Exception | Error e) {
            }
        }

        //let the system know that the current task has been stopped
        conditions.sendNotifications("stopped", hadError, !running, didWork, !wasNotAllowed);

        //make sure the notification bar is empty
        progressListener.clearNotification();
        log.broadcastStatus(service.getString(R.string.stopped), "stopped", hadError, !running, didWork, !wasNotAllowed);

        return dataWorkerThread;
    }


    /**
     * Clears running first so throwIfCancelled and the retry check see it, then probes and shuts
     * down both connections, ignoring every exception.
     */
    public void cancel() {
        running = false;

        if (connection1 != null) {
            try {
                connection1.isAvailable();
            } catch (Exception e) {
            }
            try {
                connection1.shutdown();
            } catch (Exception e) {
            }
        }
        if (connection2 != null) {
            try {
                connection2.isAvailable();
            } catch (Exception e) {
            }
            try {
                connection2.shutdown();
            } catch (Exception e) {
            }
        }
        // Shows the cancelled text, removes the bar with (0, 0) and then removes the notification
        // itself.
        progressListener.updateNotification("", service.getString(R.string.cancelled) + "...", false);
        progressListener.updateProgress(0, 0);
        progressListener.clearNotification();

    }

    /**
     * The tag includes the profile's unique id; any earlier lock is released and nulled first, so
     * a new one is always built, and it is not reference counted, so one release frees it.
     */
    public void acquireWakeLock() {
        wakeLockTag = "Example Studio - " + syncProfile.general_uniqueid;
        releaseWakeLock();

        if (syncProfile._keepdevicealive) {
            if (wakeLock == null) {
                PowerManager powerManager = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
                // The full variant uses FULL_WAKE_LOCK; otherwise a PARTIAL_WAKE_LOCK is used.
                if (syncProfile._keepdevicealive_full) {
                    log.broadcastUpdate("Full keep alive lock set.");
                    wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, wakeLockTag);
                } else {
                    log.broadcastUpdate("Keep alive lock set.");
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
                }
                wakeLock.setReferenceCounted(false);
            }
            wakeLock.acquire();
        }

    }

    /**
     * Same pattern as acquireWakeLock: profile-specific tag, release first, then a new
     * non-reference-counted lock only when _keepwifilock is set.
     */
    public void acquireWifiLock() {
        wifiLockTag = "Example Studio - " + syncProfile.general_uniqueid;

        releaseWifiLock();
        if (syncProfile._keepwifilock) {
            if (wifiLock == null) {
                log.broadcastUpdate("Wifi lock set.");
                WifiManager wifiManager = (WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiLock = wifiManager.createWifiLock(wifiLockTag);
                wifiLock.setReferenceCounted(false);
            }
            wifiLock.acquire();
        }
    }


}
