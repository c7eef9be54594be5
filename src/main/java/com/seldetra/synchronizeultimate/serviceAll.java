/*
 * Runs as a long-lived Android service that keeps every sync profile, remote account and setting
 * in memory, runs sync workers on a fixed thread pool and fires user-defined start/stop rules.
 * Rules come from cron4j schedulers, Timers, exact AlarmManager alarms, receivers registered at
 * run time, file watchers and system broadcasts for power, wifi, calls, dock, media and storage.
 * Every one of them ends in runStartStop, which calls startSync, stopSync or restartSync on the
 * shared profile list and syncThreads before saveData persists the result. onCreate must load data
 * and build the pools before any rule is armed, and onDestroy tears everything down again.
 */
package com.seldetra.synchronizeultimate;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.seldetra.synchronizeultimate.accounts.AppFlavor;
import com.seldetra.synchronizeultimate.mail.Mailer;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.ArchiveUtils;
import com.seldetra.synchronizeultimate.util.DataMigrator;
import com.seldetra.synchronizeultimate.util.FileUtils;
import com.seldetra.synchronizeultimate.util.NotificationHelper;
import com.seldetra.synchronizeultimate.util.PreferenceStore;
import com.seldetra.synchronizeultimate.util.SettingsStorage;
import com.seldetra.synchronizeultimate.adapters.StartStopAdapter;
import com.seldetra.synchronizeultimate.codec.FileWatcher;
import com.seldetra.synchronizeultimate.sync.FileManagerThread;
import com.seldetra.synchronizeultimate.sync.SyncWorker;
import it.sauronsoftware.cron4j.Scheduler;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanager;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanagerSessions;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanagerSettings;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJob;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveAll;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveServers;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.library.dataserializable.DataStatic;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofilesCondition;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofilesStartStop;
import com.seldetra.synchronizeultimate.library.dataserializable.DataWorkerThread;
import com.seldetra.synchronizeultimate.receivers.receiverAlarm;
import com.seldetra.synchronizeultimate.views.general.viewLocaleEditCondition;
import com.seldetra.synchronizeultimate.views.general.viewLocaleEditEvent;
import com.seldetra.synchronizeultimate.widget.providerWidget;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Fields are public so code holding the service instance can read and change them directly;
 * loadData swaps in new list objects rather than refilling the existing ones, so a list reference
 * taken before loadData keeps pointing at the old list.
 */
public class serviceAll extends Service {
    /**
     * Created in onCreate inside a try, so it can stay null; every later use, including the
     * foreground notification in updateServiceIcon, is wrapped in a try as well.
     */
    public NotificationHelper notifier;
    /**
     * Built in onCreate, which runs on the main thread, so runnables posted here (the Toasts from
     * the queue thread and the widget toggles) run on the main looper.
     */
    public Handler handler;
    /**
     * Assigned by setupFileLogger; until then a file write attempted by addLogEntry fails inside
     * its catch, so entries logged earlier in onCreate stay in the in-memory list only.
     */
    Logger logger;

    /**
     * In-memory log with one map per entry holding the extras addLogEntry copies; trimLog caps its
     * size, emailLog empties it and onCreate starts it afresh.
     */
    public ArrayList<HashMap<String, String>> logEntries = new ArrayList<>();

    //settings
    public DataSaveSettings settings = new DataSaveSettings();
    /**
     * Replaced wholesale by loadData and written back by saveData together with the other lists
     * below.
     */
    public ArrayList<DataSaveServers> remoteControlServers = new ArrayList<>();
    public ArrayList<DataRemoteaccounts> remoteAccounts = new ArrayList<>();
    /**
     * The live profiles every rule and start/stop call works on; general_is_started here is the
     * flag runStartStop reads, while the actual worker state lives in syncThreads.
     */
    public ArrayList<DataSyncprofiles> syncProfiles = new ArrayList<>();
    public ArrayList<DataFilemanagerSessions> fileManagerSessions = new ArrayList<>();

    /**
     * Returned by onBind to every client, so all bindings share this one instance.
     */
    private final IBinder binder = new LocalBinder(this);

    /**
     * Default preference store: holds the saved version code, the widget configuration string read
     * by handleWidgetTask, mirrored settings and the service start time.
     */
    public PreferenceStore prefs = null;
    /**
     * Separate store named "locale1" that sendTaskerBroadcast overwrites with the latest status,
     * so readers can get the last state without the broadcast bundle.
     */
    PreferenceStore localePrefs = null;
    /**
     * Written by the queue thread just before it posts a Toast that reads it, so the text shown is
     * whatever error was stored last when the runnable runs.
     */
    public String lastError = "";

    //cronjobs
    ArrayList<CronJobEntry> cronJobs = new ArrayList<CronJobEntry>();
    /**
     * Pairs a started cron4j Scheduler with the profile it serves, so rescheduleSyncCronJobs can
     * stop just the schedulers whose profile id matches.
     */
    class CronJobEntry {
        public Scheduler scheduler;
        public DataSyncprofiles syncProfiles;
    }
//intervals
    ArrayList<IntervalEntry> intervalJobs = new ArrayList<IntervalEntry>();
    /**
     * Pairs a fixed-rate Timer with its profile so rescheduleSyncIntervals can cancel only that
     * profile's timers.
     */
    class IntervalEntry {
        public Timer timer;
        public DataSyncprofiles syncProfiles;
    }
//schedule
    ArrayList<ScheduleEntry> scheduleJobs = new ArrayList<ScheduleEntry>();
    /**
     * Pairs a one-shot schedule Timer with its profile; ScheduleTask adds a new entry each time it
     * re-arms itself.
     */
    class ScheduleEntry {
        public Timer timer;
        public DataSyncprofiles syncProfiles;
    }
//all intents / broadcasts
    ArrayList<CustomIntentReceiver> customIntentReceivers = new ArrayList<CustomIntentReceiver>();
    /**
     * Declared abstract, so registration sites create it as an empty anonymous subclass with new
     * ... { }; it keeps the profile and the rule it was built for and applies that rule on every
     * matching broadcast.
     */
    abstract class CustomIntentReceiver extends BroadcastReceiver {
        DataSyncprofiles syncProfiles = null;
        DataSyncprofilesStartStop startStop = null;

        public CustomIntentReceiver(DataSyncprofiles p, DataSyncprofilesStartStop m) {
            syncProfiles = p;
            startStop = m;
        }

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // Receivers registered without a handler run on the main thread; unlike CronJobTask
            // and the file watchers, nothing is saved after the rule runs.
            runStartStop(syncProfiles,startStop);
        }
    }
//instant sync
    ArrayList<FileWatcher> instantSyncWatchers = new ArrayList<FileWatcher>();
//filemanager
    ExecutorService fileManagerExecutor = null;
    /**
     * Wraps fileManagerExecutor; built once in onCreate and used by startFileManagerJob to submit
     * FileManagerThread tasks.
     */
    CompletionService<DataWorkerThread> fileManagerCompletion = null;
//sync
    ExecutorService syncExecutor = null;
    /**
     * Wraps syncExecutor; take() hands out futures in the order they finish, which is how the
     * queue thread processes each finished run once.
     */
    CompletionService<DataWorkerThread> syncCompletion = null;
    /**
     * One entry per sync run started since the last stopSyncWork; finished runs are not removed,
     * so every running check in this class also tests _futuredata.isDone().
     */
    public ArrayList<DataWorkerThread> syncThreads = new ArrayList<DataWorkerThread>();
    /**
     * Position shown in the queue notification, reset to 1 at the start of each queue run.
     */
    int completedTasks = 0;
    /**
     * Set true before the queue thread starts and false when it ends, so startSyncThread does not
     * start a second queue thread while one is draining.
     */
    boolean queueRunning = false;
    /**
     * Holds the most recent queue thread; that thread ends by itself once no tracked run is still
     * active.
     */
    Thread queueThread = null;
    //number of sync threads already handled by earlier queue runs
    int threadsBeforeQueue = 0;

    /**
     * File manager runs submitted through startFileManagerJob; like syncThreads, entries stay
     * after they finish until stopFileManagerWork clears the list.
     */
    public ArrayList<DataWorkerThread> fileManagerThreads = new ArrayList<DataWorkerThread>();

//update data to handle upgrades
    public DataSaveAll upgradeData(DataSaveAll a_dsaveall) {
        // Stays 0 when the package lookup fails, and is then compared with the saved value like
        // any other code.
        int currentVer = 0;
        try { currentVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; }
        catch (Exception e) {}
        int oldVer = 0;
        // 0 on first run, when nothing has been saved yet, so every migration step from version 0
        // upward is checked.
        try { oldVer = prefs.getInt("_versioncode_saved", 0); } catch (Exception e_) { }
        // Migration runs only when the installed code differs from the saved one; the new code is
        // stored before migrating, so the steps below are tried once per version change.
        if (oldVer != currentVer) {
            prefs.putInt("_versioncode_saved", currentVer);

            boolean do_save = false;
            // Inclusive on both ends: moving from 40 to 42 checks versions 40, 41 and 42; a
            // downgrade runs the loop zero times while the stored code still moves back.
            for (int i=oldVer; i<=currentVer; i++) {
                if (DataMigrator.needsMigration(i)) {
                    DataMigrator.migrateData(a_dsaveall,i);
                    do_save = true;
                }
            }

            // Saved once after all steps, and only when at least one step actually ran.
            if (do_save)
                SettingsStorage.saveAllSettings(this , a_dsaveall);
        }

        // Both temp folders are ensured on every load, even when nothing migrated; failures,
        // Errors included, are ignored so a bad path cannot stop loading.
        try { if (!new File(a_dsaveall._data_settings._DataFilemanagerSettings.settings_filemanager_tempfolder).exists()) new File(a_dsaveall._data_settings._DataFilemanagerSettings.settings_filemanager_tempfolder).mkdirs(); } catch(Exception e){} catch(Error ex) {}
        try { if (!new File(a_dsaveall._data_settings._DataSyncprofilesSettings.settings_sync_tempfolder).exists()) new File(a_dsaveall._data_settings._DataSyncprofilesSettings.settings_sync_tempfolder).mkdirs(); } catch(Exception e){} catch(Error ex) {}

        // Returns the same object it was given, changed in place by the migrations.
        return a_dsaveall;
    }

    /**
     * Arms one exact wake-up alarm per "alarmschedule" rule across all profiles. Each alarm fires
     * once; handleAlarmTask re-arms the profile's alarms through scheduleSyncAlarms after running
     * the action.
     */
    @SuppressLint("NewApi")
    public void scheduleAlarms() {
        logMessage("Checking alarm schedules.", "system", "update");

        for (DataSyncprofiles p : syncProfiles) {
            for (DataSyncprofilesStartStop m : p.general_data_startstop) {
                if (m.general_type.equals("alarmschedule")) {
                    // Despite the name the value is milliseconds until the next listed weekday and
                    // hour, or -1 when the rule has no days or no hours.
                    int seconds = getNextScheduleDelay(p,m);
                    if (seconds==-1) {
                        logMessage("Adding alarm schedule error: couldn't find interval", "system", "error");
                        continue;
                    }
                    try {
                        Calendar cal = Calendar.getInstance();
                        // Absolute wall-clock time of the next run, which RTC_WAKEUP expects.
                        cal.setTimeInMillis(System.currentTimeMillis() + seconds);

                        String logue = ">ID: "+m.general_uniqueint+"<";

                        AlarmManager mgr = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                        Intent intent = new Intent(getApplicationContext(), receiverAlarm.class);
                        // The extras carry profile id, rule id, type and action for the alarm
                        // receiver; PendingIntent matching ignores extras, so they cannot tell two
                        // alarms apart.
                        intent.putExtra("general_uniqueid", p.general_uniqueid);
                        intent.putExtra("general_data_startstop.general_uniqueint", m.general_uniqueint);
                        intent.putExtra("general_data_startstop.general_type", m.general_type);
                        intent.putExtra("general_data_startstop.general_dostartstop", m.general_dostartstop);
                        // The rule's general_uniqueint is the request code, which keeps alarms of
                        // different rules distinct and lets a later call with the same code find
                        // this one. With flags 0 an existing matching PendingIntent is returned as
                        // it is, extras included.
                        PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), m.general_uniqueint, intent, 0);
                        // Cancelling first removes any alarm already armed for this rule, so
                        // rescheduling never leaves two pending alarms under one code.
                        mgr.cancel(pi);
                        // API 23+ uses setExactAndAllowWhileIdle so the alarm still fires in Doze;
                        // API 19 to 22 need setExact because plain set became inexact there; older
                        // devices treat set as exact.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                            mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() ,pi);
                        else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
                            mgr.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
                        else
                            mgr.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() ,pi);
                    } catch(Exception e) { logMessage("Adding alarm schedule error: "+e.getMessage(), "system", "error"); }
                }
            }
        }
        logMessage("No alarm schedule added.", "system", "update");
    }

    /**
     * Same arming as scheduleAlarms limited to one profile, counting the alarms armed for the log
     * line; called from rescheduleSyncRules and after one of the profile's alarms fired.
     */
    @SuppressLint("NewApi")
    public void scheduleSyncAlarms(DataSyncprofiles a_p) {
        logMessage("Checking alarm schedule for sync '"+a_p.general_name+"'.", "system", "update");

        int total = 0;
        for (DataSyncprofilesStartStop m : a_p.general_data_startstop) {
            if (m.general_type.equals("alarmschedule")) {
                int seconds = getNextScheduleDelay(a_p,m);
                if (seconds==-1) {
                    logMessage("Adding alarm schedule error: couldn't find interval", "system", "error");
                    continue;
                }
                try {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(System.currentTimeMillis() + seconds);

                    AlarmManager mgr = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                    Intent intent = new Intent(getApplicationContext(), receiverAlarm.class);
                    intent.putExtra("general_uniqueid", a_p.general_uniqueid);
                    intent.putExtra("general_data_startstop.general_uniqueint", m.general_uniqueint);
                    intent.putExtra("general_data_startstop.general_type", m.general_type);
                    intent.putExtra("general_data_startstop.general_dostartstop", m.general_dostartstop);
                    PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), m.general_uniqueint, intent, 0);
                    mgr.cancel(pi);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                        mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() ,pi);
                    else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
                        mgr.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
                    else
                        mgr.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() ,pi);

                    total++;
                } catch(Exception e) { logMessage("Adding schedule error: "+e.getMessage(), "system", "error"); }
            }
        }
        if (total>0)
            logMessage("Added alarm schedule: "+total, "system", "update");
        else
            logMessage("No alarm schedule added.", "system", "update");
    }

    /**
     * Toggles the group of syncs behind one widget: if at least as many runs are active as the
     * widget lists ids, all listed ids are stopped, otherwise every listed id without an active
     * run is started. widgetID, widgetType and widgetLabel arrive from handleWidgetTask but are
     * not read here.
     */
    public void toggleWidgetSyncs(int widgetID, String widgetType, String widgetLabel, String widgetSyncs) {
        //count the running ones from the list
        int allRunning=0;
        // Counts active runs whose profile id occurs anywhere in the raw widget string, a
        // substring test on the whole string; several active runs of one profile each add one.
        for(DataWorkerThread t: syncThreads)
            if (!t._futuredata.isDone() && widgetSyncs.contains(t._DataSyncprofiles.general_uniqueid))
                allRunning+=1;

        // Ids are joined by "#b#": "abc#b#def" gives [abc, def], and a trailing separator adds no
        // element because split drops trailing empty strings.
        String as[] = widgetSyncs.split("#b#");
        // With [abc, def] and both active, 2 >= 2 stops both; with only abc active, 1 < 2 leads to
        // the start branch, which starts def and leaves abc running.
        if (allRunning>=as.length) {
            boolean hasBeenStopped = false;
            for (int i = 0; i < as.length; i++) {
                if (as[i].equals(""))
                    continue;
                stopSync(as[i]);
                hasBeenStopped = true;
            }
            // Reached only when every listed id was empty, meaning the stored widget data holds no
            // usable ids.
            if (!hasBeenStopped) {
                // Toasts are posted through handler so they run on the main looper whatever thread
                // called this method.
                handler.post(new Runnable() { public void run() { try {
                    Toast.makeText(serviceAll.this, "Please remove and add the widget again (0).", Toast.LENGTH_LONG).show();
                } catch(Exception ex) {}
                } });
            } else {
                // Persists the changed started flags and statistics.
                saveData();
                handler.post(new Runnable() { public void run() { try {
                    Toast.makeText(serviceAll.this, "Stopped.", Toast.LENGTH_SHORT).show();
                } catch(Exception ex) {}
                } });
            }
        } else {
            boolean hasBeenStarted = false;
            for (int i = 0; i < as.length; i++) {
                if (as[i].equals(""))
                    continue;
                // Checks the real worker state per id, so an id that already has an active run is
                // not started a second time.
                boolean notAlreadyRunning = true;
                for(DataWorkerThread t: syncThreads) {
                    if (as[i].equals(t._DataSyncprofiles.general_uniqueid) && !t._futuredata.isDone())
                        notAlreadyRunning = false;
                }
                if (notAlreadyRunning) {
                    startSync(as[i]);
                    hasBeenStarted = true;
                }
            }
            // No id was started because each was empty or already had an active run.
            if (!hasBeenStarted) {
                handler.post(new Runnable() { public void run() { try {
                    Toast.makeText(serviceAll.this, "Please remove and add the widget again (1).", Toast.LENGTH_LONG).show();
                } catch(Exception ex) {}
                } });
            } else {
                saveData();
                handler.post(new Runnable() { public void run() { try {
                    Toast.makeText(serviceAll.this, "Started.", Toast.LENGTH_SHORT).show();
                } catch(Exception ex) {}
                } });
            }
        }
    }

    /**
     * Accepts a command either as separate data_type and sync_uniqueid extras or packed into one
     * data_singleline string, then runs it; any exception becomes an error log entry instead of
     * reaching the receiver.
     */
    public void handleActionBroadcast(Intent intent) {
        try {
            String data_type = "";
            String sync_uniqueid = "";

            if (intent.getStringExtra("data_singleline") != null) {
                String a_data = intent.getStringExtra("data_singleline");
                logMessage("Action broadcast - data_singleline: '"+a_data+"'.", "action", "update");
                // Pairs are split on "(A)" and key from value on "(B)", so
                // "data_type(B)startsync(A)sync_uniqueid(B)abc" yields startsync for abc; unknown
                // keys are ignored.
                String as[] = a_data.split("\\(A\\)");
                for (String s : as) {
                    String[] parts = s.split("\\(B\\)");
                    // A piece without exactly one "(B)", or with an empty value that split drops,
                    // is skipped.
                    if (parts.length!=2)
                        continue;
                    if (parts[0].equals("data_type"))
                        data_type = parts[1];
                    else if (parts[0].equals("sync_uniqueid"))
                        sync_uniqueid = parts[1];
                }
            } else {
                data_type = intent.getStringExtra("data_type");
                sync_uniqueid = intent.getStringExtra("sync_uniqueid");
            }
            // Missing extras become empty strings so the comparisons below never meet null; an
            // empty id simply matches no profile.
            if (data_type==null) data_type ="";
            if (sync_uniqueid==null) sync_uniqueid ="";

            logMessage("Action broadcast - data split: '"+data_type+"'/'"+sync_uniqueid+"'.", "action", "update");

            // Every command that can change started flags saves afterwards; sendlog changes none
            // and does not save.
            if (data_type.equals("stopsync")) {
                stopSync(sync_uniqueid);
                saveData();
            } else if (data_type.equals("startsync")) {
                startSync(sync_uniqueid);
                saveData();
            } else if (data_type.equals("restartsync")) {
                restartSync(sync_uniqueid);
                saveData();
            } else if (data_type.equals("switchsync")) {
                toggleSync(sync_uniqueid);
                saveData();
            } else if (data_type.equals("startallsync")) {
                startAllSyncs(true);
                saveData();
            } else if (data_type.equals("stopallsync")) {
                stopAllSyncs(true);
                saveData();
            } else if (data_type.equals("sendlog")) {
                emailLog();
            } else {
                // Unknown commands, an empty data_type included, only produce an error log entry.
                logMessage("Action command '"+data_type+"' not found.", "action", "error");
            }
        } catch (Exception ex) { logMessage("Action command error: '"+ex.getMessage()+"'.", "action", "error"); }
    }

    /**
     * Routes a start command by its "type" extra; every route also requires "what" to be
     * "startstop", other types are ignored, and a null intent or bundle throws, which
     * onStartCommand swallows.
     */
    public void handleStartCommand(Intent intent, int flags, int startId) throws Exception {
        Bundle bundle = intent.getExtras();

        String ttype = bundle.getString("type");
        String wwhat = bundle.getString("what");

        // ttype is tested for null before wwhat is read, so a missing type never reaches
        // wwhat.equals.
        if (ttype != null && ttype.equals("widget") && wwhat.equals("startstop"))
            handleWidgetTask(bundle);

        else if (ttype != null && ttype.equals("boot") && wwhat.equals("startstop"))
            handleBootTask(bundle);

        else if (ttype != null && ttype.equals("locale") && wwhat.equals("startstop"))
            handleLocaleTask(bundle);

        else if (ttype != null && ttype.equals("alarmschedule1") && wwhat.equals("startstop"))
            handleAlarmTask(bundle);
    }

    /**
     * Runs the action carried by an alarm start command for one profile id, then re-arms that
     * profile's alarms because each alarm fires only once.
     */
    public void handleAlarmTask(Bundle bundle) throws Exception {
        logMessage("Alarm schedule task...", "system", "update");

        String uniqueid = bundle.getString("uniqueid");
        String dowhat = bundle.getString("dowhat");

        String extra = ">2:"+dowhat+"<";

        // These branches test the live worker state in syncThreads, not the general_is_started
        // flag that runStartStop relies on.
        if (dowhat.equals("startsync")) {
            boolean isStarted = false;
            for(DataWorkerThread d: syncThreads)
                if (uniqueid.equals(d._DataSyncprofiles.general_uniqueid) && !d._futuredata.isDone())
                    isStarted = true;

            if (!isStarted)
                startSync(uniqueid);
        } else if (dowhat.equals("stopsync")) {
            boolean isStarted = false;
            for(DataWorkerThread d: syncThreads)
                if (uniqueid.equals(d._DataSyncprofiles.general_uniqueid) && !d._futuredata.isDone())
                    isStarted = true;

            if (isStarted)
                stopSync(uniqueid);
        } else if (dowhat.equals("switchsync")) {
            boolean isStarted = false;
            for(DataWorkerThread d: syncThreads)
                if (uniqueid.equals(d._DataSyncprofiles.general_uniqueid) && !d._futuredata.isDone())
                    isStarted = true;

            if (isStarted)
                stopSync(uniqueid);
            else
                startSync(uniqueid);
        }

        //now set the new alarm again
        for (DataSyncprofiles p : syncProfiles) {
            try {
                if (p.general_uniqueid.equals(uniqueid))
                    scheduleSyncAlarms(p);
            } catch(Exception e) {}
        }
    }

    /**
     * Boot start: fires every rule of type "onboot" through triggerEvent, which also saves when a
     * rule ran.
     */
    public void handleBootTask(Bundle bundle) throws Exception {
        logMessage("Device booted...", "system", "update");
        triggerEvent("onboot");
    }

    /**
     * Handles a start command carrying several profile ids; per-id actions check live workers like
     * handleAlarmTask, and the all-profile actions pass force true so profiles excluded from the
     * overview are included too.
     */
    public void handleLocaleTask(Bundle bundle) throws Exception {
        logMessage("Locale task...", "system", "update");

        // A missing id array becomes empty, so the per-id actions then do nothing.
        String[] uniqueids = bundle.getStringArray("uniqueids");
        if (uniqueids == null)
            uniqueids = new String[0];
        String dowhat = bundle.getString("dowhat");

        String extra = ">2:"+dowhat+"<";

        // The per-id branches never call saveData; only the three all-profile branches save.
        if (dowhat.equals("startsync")) {
            for (String uniqueid : uniqueids) {
                boolean isStarted = false;
                for(DataWorkerThread d: syncThreads)
                    if (uniqueid.equals(d._DataSyncprofiles.general_uniqueid) && !d._futuredata.isDone())
                        isStarted = true;

                if (!isStarted)
                    startSync(uniqueid);
            }
        } else if (dowhat.equals("stopsync")) {
            for (String uniqueid : uniqueids) {
                boolean isStarted = false;
                for(DataWorkerThread d: syncThreads)
                    if (uniqueid.equals(d._DataSyncprofiles.general_uniqueid) && !d._futuredata.isDone())
                        isStarted = true;

                if (isStarted)
                    stopSync(uniqueid);
            }
        } else if (dowhat.equals("switchsync")) {
            for (String uniqueid : uniqueids) {
                boolean isStarted = false;
                for(DataWorkerThread d: syncThreads)
                    if (uniqueid.equals(d._DataSyncprofiles.general_uniqueid) && !d._futuredata.isDone())
                        isStarted = true;

                if (isStarted)
                    stopSync(uniqueid);
                else
                    startSync(uniqueid);
            }
        } else if (dowhat.equals("startallsync")) {
            startAllSyncs(true);
            saveData();
        } else if (dowhat.equals("stopallsync")) {
            stopAllSyncs(true);
            saveData();
        } else if (dowhat.equals("switchallsync")) {
            toggleAllSyncs(true);
            saveData();
        }
    }

    //the names the file manager screens start a job with
    public void startJob(DataFilemanager f, DataFilemanagerSettings s, DataJob j) { startFileManagerJob(f, s, j); }
    public void runJob(DataFilemanager f, DataFilemanagerSettings s, DataJob j) { startFileManagerJob(f, s, j); }
    public void addJob(DataFilemanager f, DataFilemanagerSettings s, DataJob j) { startFileManagerJob(f, s, j); }

    /**
     * Submits one file manager job to the file manager pool and records its future so
     * stopFileManagerWork can cancel it; the three alias methods above all end here.
     */
    public void startFileManagerJob(DataFilemanager folder1, DataFilemanagerSettings AS_folder1, DataJob job) {
        FileManagerThread r = new FileManagerThread(serviceAll.this , settings , folder1 , AS_folder1 , job);
        Future<DataWorkerThread> f = fileManagerCompletion.submit(r);
        DataWorkerThread td = new DataWorkerThread();
        td._ClassWorkerThreadFileManager = r;
        td._futuredata = f;
        fileManagerThreads.add(td);
    }

    /**
     * Submits a new SyncWorker for the profile and records it in syncThreads; callers set the
     * profile's started flag and statistics before calling.
     */
    public void startSyncThread(DataSyncprofiles p) {
        // Each run gets its own 26-character id, so the queue thread can match a finished future
        // to its exact run even when one profile ran several times.
        String uniqueid = AppUtils.randomAlphanumeric(26);
        final SyncWorker sync = new SyncWorker(serviceAll.this , settings , p, uniqueid);
        Future<DataWorkerThread> f = syncCompletion.submit(sync);
        DataWorkerThread tt = new DataWorkerThread();
        tt.general_uniqueid = uniqueid;
        tt._ClassWorkerThreadSynchronize = sync;
        try {
            // The entry keeps a clone of the profile as it was at start, so its id and flags stay
            // fixed even if the live profile is edited later; a clone failure is ignored.
            tt._DataSyncprofiles = (DataSyncprofiles) p.clone();
        } catch (Exception e) {}
        tt._futuredata = f;
        syncThreads.add(tt);

        String aa = ">new:"+syncThreads.size()+"<";
        // Starts the draining thread only when none is running; a run added while one drains is
        // picked up by that thread's take loop.
        if (!queueRunning) {
            startSyncQueueThread();
        }
    }

    /**
     * Starts the thread that waits for finished sync runs, keeps one progress notification for the
     * runs started since the previous queue, and ends once no tracked run is still active.
     */
    public void startSyncQueueThread() {
        queueRunning = true;
        queueThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The short pause lets runs started in the same burst, such as by
                    // startAllSyncs, be added before the task total is first read.
                    Thread.sleep(100L);
                } catch (Exception e) {}
                try {
                    // Channel id is the package_name string resource followed by ".synchronize".
                    String channelId = getString(R.string.package_name) + "." + "Synchronize".toLowerCase().replace(" ", "");
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(serviceAll.this, channelId);
                    builder.setContentTitle("Synchronize");
                    builder.setContentText("Completing task 0 of 0");
                    builder.setSmallIcon(AppFlavor.getLauncherIconWhite("current"));
                    builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                    builder.setChannelId(channelId);
                    builder.setOnlyAlertOnce(true);
                    builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                    builder.setWhen(System.currentTimeMillis() + 500L);
                    builder.setOngoing(false);
                    Intent intent = new Intent();
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(serviceAll.this);
                    stackBuilder.addNextIntent(intent);
                    builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
                    // Counts from 1, so the first text reads "Completing task 1 of N" while the
                    // first run is still working.
                    completedTasks = 1;
                    // N is the number of runs added since the previous queue ended: with 5 older
                    // entries and 3 new ones in syncThreads, N is 8 - 5 = 3.
                    builder.setProgress(syncThreads.size() - threadsBeforeQueue, completedTasks, false);
                    builder.setContentText("Completing task " + completedTasks + " of " + (syncThreads.size() - threadsBeforeQueue));
                    // Android 8+ needs the channel before notify; createNotificationChannel
                    // accepts an id that already exists, so this can run on every queue run.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationManager channelManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        NotificationChannel channel = new NotificationChannel(channelId, "Synchronize", NotificationManager.IMPORTANCE_DEFAULT);
                        channel.setShowBadge(false);
                        channel.setSound(null, null);
                        channelManager.createNotificationChannel(channel);
                    }
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // Notification id 0 is used for the whole queue run, so each later notify
                    // replaces this one and cancel(0) removes it.
                    notificationManager.notify(0, builder.build());
                    try {
                        while (true) {
                            // Blocks until any submitted run finishes or is cancelled; cancelled
                            // futures come out here too and make get() throw, which the inner
                            // catch logs.
                            Future<DataWorkerThread> future = syncCompletion.take();
                            // Stops draining once the tracked list has been emptied, as
                            // stopSyncWork does.
                            if (future == null || syncThreads.size() <= 0)
                                break;
                            String countAll = ">A:" + syncThreads.size() + "<";
                            String countQueue = ">B:" + (syncThreads.size() - threadsBeforeQueue) + "<";
                            try {
                                DataWorkerThread finished = future.get();
                                String message = ">" + finished._stats_message + "<";
                                // Marks the finished run's profile stopped and records its running
                                // time; stopSync also cancels any other active run of the same
                                // profile id.
                                stopSync(finished._DataSyncprofiles.general_uniqueid);
                                // Stamps the finish time on the tracked entry carrying the same
                                // run id, which need not be the object get() returned.
                                for (DataWorkerThread t : syncThreads) {
                                    try {
                                        if (t.general_uniqueid.equals(finished.general_uniqueid))
                                            t._DataSyncprofiles.statistics_finishedlast = new Date().getTime();
                                    } catch (Exception e) {}
                                }
                                // A worker can set _stopservice_sync_stopped on its profile copy;
                                // then the queue ends, the notification is removed, the stop is
                                // broadcast and the whole service stops itself.
                                if (finished._DataSyncprofiles._stopservice_sync_stopped) {
                                    queueRunning = false;
                                    notificationManager.cancel(0);
                                    broadcastStatus("allsyncprofiles", "stopped");
                                    serviceAll.this.stopSelf();
                                    return;
                                }
                            } catch (Exception e) {
                                Log.e("Stop", "Self1", e);
                            }
                            String countAfter = ">C:" + syncThreads.size() + "<";
                            // Once no tracked future is still running the loop ends; otherwise it
                            // would wait in take() with nothing left to finish.
                            boolean anyRunning = false;
                            for (DataWorkerThread t : syncThreads) {
                                if (!t._futuredata.isDone()) {
                                    anyRunning = true;
                                    break;
                                }
                            }
                            if (!anyRunning)
                                break;
                            // Progress only moves while it stays within the current total, so
                            // extra completions such as cancelled runs never push the text past "N
                            // of N".
                            completedTasks++;
                            if (completedTasks <= syncThreads.size() - threadsBeforeQueue) {
                                builder.setProgress(syncThreads.size() - threadsBeforeQueue, completedTasks, false);
                                builder.setContentText("Completing task " + completedTasks + " of " + (syncThreads.size() - threadsBeforeQueue));
                                notificationManager.notify(0, builder.build());
                            }
                        }
                    } catch (Exception e) {
                        Log.e("queu 1", "queu 1", e);
                        lastError = e.getMessage();
                        handler.post(new Runnable() { public void run() { try {
                            Toast.makeText(serviceAll.this, "Error adding to queu sync 1: " + lastError, Toast.LENGTH_LONG).show();
                        } catch (Exception ex) {}
                        } });
                    }
                    // Everything tracked so far now counts as handled, so the next queue's total
                    // only covers runs added after this point.
                    threadsBeforeQueue = syncThreads.size();
                    queueRunning = false;
                    notificationManager.cancel(0);
                    // Announces that all profiles are stopped once the queue has drained.
                    broadcastStatus("allsyncprofiles", "stopped");
                } catch (Exception e) {
                    lastError = e.getMessage();
                    handler.post(new Runnable() { public void run() { try {
                        Toast.makeText(serviceAll.this, "Error adding to queu sync 2: " + lastError, Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {}
                    } });
                }
            }
        });
        queueThread.start();
    }

    /**
     * Applies one rule's action from the profile's general_is_started flag: startsync only when
     * stopped, stopsync only when started, switchsync flips it, restartsync only when started; any
     * other combination does nothing.
     */
    public void runStartStop(DataSyncprofiles a_p, DataSyncprofilesStartStop a_m) {
        // Logging sits in its own try so a failing label lookup never blocks the action.
        try { logMessage("'"+StartStopAdapter.getTypeLabel(a_m)+"' -> '"+StartStopAdapter.getActionLabel(getApplicationContext(), a_m)+"'...", "startstop", "update"); } catch(Exception r) {}
        //this method checks and handle the startstop procedure
        if (a_m.general_dostartstop.equals("startsync") && !a_p.general_is_started) { startSync(a_p.general_uniqueid); }
        else if (a_m.general_dostartstop.equals("stopsync") && a_p.general_is_started) { stopSync(a_p.general_uniqueid); }
        else if (a_m.general_dostartstop.equals("switchsync") && !a_p.general_is_started) { startSync(a_p.general_uniqueid); }
        else if (a_m.general_dostartstop.equals("switchsync") && a_p.general_is_started) { stopSync(a_p.general_uniqueid); }
        else if (a_m.general_dostartstop.equals("restartsync") && a_p.general_is_started) { restartSync(a_p.general_uniqueid); }
    }

    /**
     * Starts a new run for the profile id unless it already has an active worker and is flagged
     * started; otherwise any active run is cancelled first. All failures are swallowed.
     */
    public void startSync(String syncUniqueID) {
        try {
            boolean threadRunning = false;
            for (DataWorkerThread t : syncThreads) {
                try {
                    if (t._DataSyncprofiles.general_uniqueid.equals(syncUniqueID) && !t._futuredata.isDone()) {
                        threadRunning = true;
                        break;
                    }
                } catch (Exception e) {}
            }
            boolean profileStarted = false;
            if (threadRunning) {
                for (DataSyncprofiles p : syncProfiles) {
                    try {
                        if (p.general_uniqueid.equals(syncUniqueID) && p.general_is_started) {
                            profileStarted = true;
                            break;
                        }
                    } catch (Exception e) {}
                }
            }
            // Both must hold to skip: a started flag without a live worker, or a live worker
            // without the flag, falls through to a fresh start.
            if (threadRunning && profileStarted)
                return;

            // Cancels any still-active run of this profile: cancel() on the worker asks it to
            // stop, and cancel(true) also interrupts its pool thread.
            for (DataWorkerThread t : syncThreads) {
                if (t._DataSyncprofiles.general_uniqueid.equals(syncUniqueID)) {
                    try {
                        if (!t._futuredata.isDone()) {
                            try {
                                t._ClassWorkerThreadSynchronize.cancel();
                            } catch (Exception e) {}
                            t._futuredata.cancel(true);
                        }
                    } catch (Exception e) {}
                }
            }
            for (DataSyncprofiles p : syncProfiles) {
                try {
                    if (p.general_uniqueid.equals(syncUniqueID)) {
                        // Ids below 10 are replaced by a free one from SettingsStorage before the
                        // run starts.
                        if (p.general_uniqueint < 10)
                            p.general_uniqueint = SettingsStorage.nextFreeUniqueInt(syncProfiles);
                        p.general_is_started = true;
                        p.statistics_startedtimes++;
                        p.statistics_startedlast = new Date().getTime();
                        // statistics_startedlast set just above is what stopSync later subtracts
                        // to compute the running time.
                        startSyncThread(p);
                    }
                } catch (Exception e) {}
            }
        } catch (Exception e) {}
    }

    /**
     * Cancels every active run of the profile id and marks the profile stopped with updated
     * running-time statistics; for a profile that is already stopped it only refreshes
     * statistics_finishedlast.
     */
    public void stopSync(String syncUniqueID) {
        try {
            for (DataWorkerThread t : syncThreads) {
                try {
                    if (t._DataSyncprofiles.general_uniqueid.equals(syncUniqueID)) {
                        try {
                            if (!t._futuredata.isDone()) {
                                try {
                                    t._ClassWorkerThreadSynchronize.cancel();
                                } catch (Exception e) {}
                                t._futuredata.cancel(true);
                            }
                        } catch (Exception e) {}
                        // Every tracked run of this profile, finished or not, receives the stop
                        // time.
                        t._DataSyncprofiles.statistics_finishedlast = new Date().getTime();
                    }
                } catch (Exception e) {}
            }
            for (DataSyncprofiles p : syncProfiles) {
                try {
                    if (p.general_uniqueid.equals(syncUniqueID)) {
                        p.general_is_started = false;
                        // Started at T and stopped at T + 90,000 ms gives statistics_runningtime
                        // 90,000 and adds 90,000 to the total; a startedlast of 0 or 1 counts as
                        // not started and leaves both alone.
                        if (p.statistics_startedlast > 1L)
                            p.statistics_runningtime_total += new Date().getTime() - p.statistics_startedlast;
                        if (p.statistics_startedlast > 1L)
                            p.statistics_runningtime = new Date().getTime() - p.statistics_startedlast;
                        p.statistics_finishedlast = new Date().getTime();
                        // Cleared so a second stopSync does not add the same running time again.
                        p.statistics_startedlast = 0L;
                    }
                } catch (Exception e) {}
            }
        } catch (Exception e) {}
    }

    /**
     * Restarts only a profile that has an active run; a stopped profile stays stopped.
     */
    public void restartSync(String syncUniqueID) {
        for(DataWorkerThread t: syncThreads) {
            if (t._DataSyncprofiles.general_uniqueid.equals(syncUniqueID) && !t._futuredata.isDone()) {
                stopSync(syncUniqueID);
                startSync(syncUniqueID);
                // startSync adds to syncThreads, so the loop has to end here; iterating on after
                // the list changed would throw ConcurrentModificationException.
                break;
            }
        }
    }

    /**
     * Flips the first profile with this id according to its started flag; an unknown id does
     * nothing.
     */
    public void toggleSync(String syncUniqueID) {
        for (DataSyncprofiles p : syncProfiles) {
            if (!p.general_uniqueid.equals(syncUniqueID))
                continue;
            if (p.general_is_started)
                stopSync(p.general_uniqueid);
            else
                startSync(p.general_uniqueid);
            break;
        }
    }

    /**
     * Starts every stopped profile, skipping those marked _excludefromoverviewstartstop unless
     * force is true; the all-started broadcast goes out only when no profile was skipped.
     */
    public void startAllSyncs(boolean force) {
        boolean notifyAll = true;
        for (DataSyncprofiles p : syncProfiles) {
            if (p._excludefromoverviewstartstop && !force) {
                notifyAll = false;
                continue;
            }
            // Same start steps as startSync, but without its active-worker check and cancellation.
            if (!p.general_is_started) {
                if (p.general_uniqueint < 10)
                    p.general_uniqueint = SettingsStorage.nextFreeUniqueInt(syncProfiles);
                p.general_is_started = true;
                p.statistics_startedtimes++;
                p.statistics_startedlast = new Date().getTime();
                startSyncThread(p);
            }
        }
        if (notifyAll)
            broadcastStatus("allsyncprofiles", "started");
    }

    /**
     * Cancels active runs and marks profiles stopped, with the same exclusion and broadcast rule
     * as startAllSyncs.
     */
    public void stopAllSyncs(boolean force) {
        boolean notifyAll = true;
        for (DataWorkerThread t : syncThreads) {
            // Excluded profiles keep running unless force is set, judged from the run's own
            // profile copy.
            if (!t._futuredata.isDone() && (!t._DataSyncprofiles._excludefromoverviewstartstop || force)) {
                try {
                    t._ClassWorkerThreadSynchronize.cancel();
                } catch (Exception e) {}
                t._futuredata.cancel(true);
            }
        }
        for (DataSyncprofiles p : syncProfiles) {
            if (p._excludefromoverviewstartstop && !force) {
                notifyAll = false;
                continue;
            }
            if (p.general_is_started) {
                if (p.statistics_startedlast > 1L)
                    p.statistics_runningtime_total += new Date().getTime() - p.statistics_startedlast;
                if (p.statistics_startedlast > 1L)
                    p.statistics_runningtime = new Date().getTime() - p.statistics_startedlast;
                p.statistics_finishedlast = new Date().getTime();
                p.statistics_startedlast = 0L;
            }
            // Cleared even for profiles that were not started, so every included profile ends up
            // stopped.
            p.general_is_started = false;
        }
        if (notifyAll)
            broadcastStatus("allsyncprofiles", "stopped");
    }

    /**
     * Per-profile flip through stopSync and startSync; unlike the start-all and stop-all methods
     * it sends no all-profiles broadcast.
     */
    public void toggleAllSyncs(boolean force) {
        for (DataSyncprofiles p : syncProfiles) {
            if (p._excludefromoverviewstartstop && !force)
                continue;
            if (p.general_is_started)
                stopSync(p.general_uniqueid);
            else
                startSync(p.general_uniqueid);
        }
    }
    
    /**
     * Formats the whole in-memory log, empties it, and mails the text to each address in
     * settings_log_limitreachemail_data, logging one error per failed address.
     */
    public void emailLog() {
        String ssta_log = AppUtils.formatLog(logEntries);
        // Cleared before sending, whatever the send results; the entries logged below start the
        // new list, and the small list keeps trimLog from mailing again during this call.
        logEntries.clear();
        Mailer androidEmail = new Mailer(settings);

        // Addresses are separated by semicolons: "a;b" sends two mails, and each counts as sent
        // only when sendMail answers "ok".
        String as[] = settings.settings_log_limitreachemail_data.split("\\;");
        for(String addy: as) {
            String res = androidEmail.sendMail((AppFlavor.getAppName(serviceAll.this, "current")+" - LOG"), ssta_log, settings.settings_email_username, addy);
            if (!res.equals("ok"))
                logMessage("Email log error: "+res+"...", "mail", "error");
        }

        logMessage("The log has been emailed and cleared..", "mail", "update");
    }

    /**
     * Cancels the armed alarms of one profile id, or of every profile when the id is empty; intent
     * and request code are rebuilt exactly as in scheduleAlarms because only a matching
     * PendingIntent cancels the alarm.
     */
    public void cancelAlarms(String filterForUniqueID) {
        for (DataSyncprofiles p : syncProfiles) {
            if (p.general_uniqueid.equals(filterForUniqueID) || filterForUniqueID.equals("")) {
                for (DataSyncprofilesStartStop m : p.general_data_startstop) {
                    if (m.general_type.equals("alarmschedule")) {
                        try {
                            AlarmManager mgr = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                            Intent intent = new Intent(getApplicationContext(), receiverAlarm.class);
                            intent.putExtra("general_uniqueid", p.general_uniqueid);
                            intent.putExtra("general_data_startstop.general_uniqueint", m.general_uniqueint);
                            intent.putExtra("general_data_startstop.general_type", m.general_type);
                            intent.putExtra("general_data_startstop.general_dostartstop", m.general_dostartstop);
                            PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), m.general_uniqueint, intent, 0);
                            mgr.cancel(pi);
                        } catch (Exception e) {
                            Log.e("Alarm remove", "Error removing alarm", e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Status broadcast with no profile id, no error, cancel or work flags, and allowedtorun true.
     */
    public void broadcastStatus(String type, String t_sub) {
        sendTaskerBroadcast(type, t_sub, "", false, false, false, true);
    }
    
    /**
     * Wraps a message in the extras a log broadcast carries and passes it straight to addLogEntry,
     * so internal and received entries share one format; a_dataappend becomes other_name, the tag
     * written to the file.
     */
    public void logMessage(String a_message, String a_dataappend, String a_type) {
        Intent i = new Intent();
        i.putExtra("time", new Date().getTime());
        i.putExtra("from", "ClassThreadWeb");
        i.putExtra("other_uniqueid", "id"+a_dataappend);
        i.putExtra("other_name", a_dataappend);
        i.putExtra("data_type", a_type);
        i.putExtra("data_message", a_message);

        addLogEntry(i);
    }

    /**
     * Publishes a status change twice over: as a bundle in the pass-through extra of a plugin
     * query broadcast, and as the same values stored in localePrefs. Every call sends both query
     * broadcasts and advances taskerMessageId.
     */
    public void sendTaskerBroadcast(String type, String t_sub, String sync_uniqueid, boolean did_error, boolean did_cancel, boolean did_something, boolean allowedtorun) {
        String extra = ">"+type+"/"+t_sub+"/"+sync_uniqueid+"<";
        Bundle b = new Bundle();
        // A new id on every call lets a receiver tell separate status events apart.
        b.putInt("net.dinglisch.android.tasker.MESSAGE_ID", taskerMessageId);
        b.putString("_type", type);
        b.putString("_type_sub", t_sub);
        b.putString("_sync_uniqueid", sync_uniqueid);
        b.putBoolean("_did_error", did_error);
        b.putBoolean("_did_cancel", did_cancel);
        b.putBoolean("_did_something", did_something);
        b.putBoolean("_allowedtorun", allowedtorun);

        ArrayList<String> running = new ArrayList<String>();
        ArrayList<String> notRunning = new ArrayList<String>();
        String notRunningList = "";
        String runningList = "";
        // Running state comes from each profile's general_is_started flag, not from syncThreads.
        for (DataSyncprofiles p : syncProfiles) {
            if (p.general_is_started) {
                running.add(p.general_uniqueid);
                runningList = runningList + p.general_uniqueid + ";";
            } else {
                notRunning.add(p.general_uniqueid);
                notRunningList = notRunningList + p.general_uniqueid + ";";
            }
        }
        // The joined ids lose their final separator: "a;b;" becomes "a;b", and an empty list stays
        // "".
        String runningTrimmed = runningList.endsWith(";") ? runningList.substring(0, runningList.length() - 1) : runningList;
        String notRunningTrimmed = notRunningList.endsWith(";") ? notRunningList.substring(0, notRunningList.length() - 1) : notRunningList;
        b.putStringArrayList("_syncprofiles_running", running);
        b.putStringArrayList("_syncprofiles_notrunning", notRunning);

        // Overwritten on every call, so the store holds only the most recent event.
        localePrefs.putString("_type", type);
        localePrefs.putString("_type_sub", t_sub);
        localePrefs.putString("_sync_uniqueid", sync_uniqueid);
        localePrefs.putString("_syncprofiles_running", runningTrimmed);
        localePrefs.putString("_syncprofiles_notrunning", notRunningTrimmed);
        localePrefs.putBoolean("_did_error", did_error);
        localePrefs.putBoolean("_did_cancel", did_cancel);
        localePrefs.putBoolean("_did_something", did_something);
        localePrefs.putBoolean("_allowedtorun", allowedtorun);

        // The first query names the condition edit screen and carries no data; readers take the
        // values from localePrefs.
        sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
                .putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", viewLocaleEditCondition.class.getName()));
        // The second query names the event edit screen and carries the bundle.
        Intent i = new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
                .putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", viewLocaleEditEvent.class.getName());
        i.putExtra("net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA", b);
        sendBroadcast(i);
        taskerMessageId++;
    }

    /**
     * Stores one log entry from the intent's extras, writes a formatted line to the file logger
     * when file logging is on, then trims the list; called for the service's own messages and for
     * broadcasts received by logReceiver.
     */
    public void addLogEntry(Intent intent) {
        HashMap<String, String> entry = new HashMap<>();
        long time = 0L;
        long timeExtra = intent.getLongExtra("time", 0L);
        String append = "";
        entry.put("time", "" + timeExtra);
        entry.put("from", intent.getStringExtra("from"));
        entry.put("filemanager_uniqueid", intent.getStringExtra("filemanager_uniqueid"));
        entry.put("filemanager_name", intent.getStringExtra("filemanager_name"));
        entry.put("sync_uniqueid", intent.getStringExtra("sync_uniqueid"));
        entry.put("sync_name", intent.getStringExtra("sync_name"));
        entry.put("other_uniqueid", intent.getStringExtra("other_uniqueid"));
        entry.put("other_name", intent.getStringExtra("other_name"));
        entry.put("data_append", intent.getStringExtra("data_append"));
        entry.put("data_type", intent.getStringExtra("data_type"));
        entry.put("data_message", intent.getStringExtra("data_message"));
        // Missing extras are stored as null values in the map.
        logEntries.add(entry);

        try {
            if (settings.settings_log_logtofile) {
                try {
                    time = intent.getLongExtra("time", 0L);
                } catch (Exception e) {}
                // The time is epoch milliseconds; 0 when absent, which formats as the epoch start
                // in local time.
                String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Long.valueOf(time));
                if (intent.getStringExtra("data_append") != null && !intent.getStringExtra("data_append").equals(""))
                    append = " " + intent.getStringExtra("data_append");
                String line;
                // Tag precedence: a file manager name wins over a sync name, which wins over
                // other_name; with none of them the line has only date, append text and message.
                if (intent.getStringExtra("filemanager_name") != null)
                    line = date + " [filemanager] [" + intent.getStringExtra("filemanager_name") + "]" + append + " - " + intent.getStringExtra("data_message");
                else if (intent.getStringExtra("sync_name") != null)
                    line = date + " [sync] [" + intent.getStringExtra("sync_name") + "]" + append + " - " + intent.getStringExtra("data_message");
                else if (intent.getStringExtra("other_name") != null)
                    line = date + " [" + intent.getStringExtra("other_name") + "]" + append + " - " + intent.getStringExtra("data_message");
                else
                    line = date + append + " - " + intent.getStringExtra("data_message");
                // Entries of type error or error_stop are wrapped in ** so they stand out in the
                // file; a null data_type throws here and the line is not written.
                String output = intent.getStringExtra("data_type").equals("error") || intent.getStringExtra("data_type").equals("error_stop") ? "**" + line + "**" : line;
                logger.info(output);
            }
        } catch (Exception e) {}

        // Runs for every entry, including ones that did not reach the file.
        trimLog();
    }

    /**
     * Keeps the list at or below settings_log_maxlogkeep: past the limit the log is first mailed
     * when settings_log_limitreachemail is on, which empties it; otherwise the oldest entries are
     * dropped.
     */
    public void trimLog() {
        if (logEntries.size() > settings.settings_log_maxlogkeep && settings.settings_log_limitreachemail)
            emailLog();
        if (logEntries.size() > settings.settings_log_maxlogkeep) {
            // Drops from the front down to ten below the limit, so trimming happens about once per
            // ten entries: with a limit of 500, reaching 501 removes 11 and leaves 490.
            while (logEntries.size() > settings.settings_log_maxlogkeep - 10) {
                Iterator<HashMap<String, String>> iter = logEntries.iterator();
                iter.next();
                iter.remove();
            }
        }
    }

    /**
     * Reacts to a sync status broadcast in four independent steps, each in its own try so one
     * failure does not skip the rest: record the stop, forward to plugins, refresh widgets, and
     * run rules that chain on another profile starting or stopping.
     */
    public void handleSyncStatusBroadcast(Intent intent) {
        try {
            // A run reporting "stopped" marks its profile stopped and saves.
            if (intent.getStringExtra("data_type").equals("stopped")) {
                String sync_uniqueid = intent.getStringExtra("sync_uniqueid");
                for (DataSyncprofiles p: syncProfiles)
                    if (p.general_uniqueid.equals(sync_uniqueid))
                        stopSync(p.general_uniqueid);
                saveData();
            }
        } catch(Exception ex) { }

        // Forwarded with type "syncprofile" and the broadcast's data_type as sub-type; a missing
        // data_allowedtorun counts as true here.
        try {
            String __data_type = intent.getStringExtra("data_type");
            String __sync_uniqueid = intent.getStringExtra("sync_uniqueid");
            boolean __data_error = intent.getBooleanExtra("data_error", false);
            boolean __data_didsomething = intent.getBooleanExtra("data_didsomething", false);
            boolean __data_allowedtorun = intent.getBooleanExtra("data_allowedtorun", true);
            sendTaskerBroadcast("syncprofile", __data_type, __sync_uniqueid, __data_error, intent.getBooleanExtra("data_cancelled", false), __data_didsomething, __data_allowedtorun);
        } catch (Exception ex) {}

        try {
            // Widgets are refreshed only on started or stopped, and only when a widget
            // configuration has been saved.
            if ((intent.getStringExtra("data_type").equals("stopped") || intent.getStringExtra("data_type").equals("started")) && !prefs.getString("data_widgets", "").equals("")) {
                String sync_uniqueid = intent.getStringExtra("sync_uniqueid");
                if (sync_uniqueid==null)
                    sync_uniqueid="";

                //first check which one are still running
                String syncurunning = "#XX#";
                // Builds "#XX#id1#XX#id2#XX#" from the profile ids of active runs, each id wrapped
                // by the separator on both sides.
                for(DataWorkerThread t: syncThreads)
                    if (!t._futuredata.isDone())
                        syncurunning += t._DataSyncprofiles.general_uniqueid+"#XX#";

                if (intent.getStringExtra("data_type").equals("stopped"))
                    providerWidget.refreshWidgets(this , syncurunning, sync_uniqueid , false);
                else if (intent.getStringExtra("data_type").equals("started"))
                    providerWidget.refreshWidgets(this , syncurunning, sync_uniqueid , true);
            }
        } catch(Exception ex) {}

        // Rules of type syncprofile_started fire when the broadcast names their watched profile
        // and reports started; syncprofile_stopped rules must also pass four optional filters.
        try {
            for (DataSyncprofiles p: syncProfiles) {
                for (DataSyncprofilesStartStop m : p.general_data_startstop) {
                    if (m.general_type.equals("syncprofile_started") && intent.getStringExtra("sync_uniqueid").equals(m.general_syncprofile_uniqueid) && intent.getStringExtra("data_type").equals("started")) {
                        runStartStop(p, m);
                    } else if (m.general_type.equals("syncprofile_stopped")) {
                        if (!intent.getStringExtra("sync_uniqueid").equals(m.general_syncprofile_uniqueid) || !intent.getStringExtra("data_type").equals("stopped"))
                            continue;
                        // Each filter is "" for any, or "yes" or "no": a rule with did_error "yes"
                        // is skipped when data_error is false, and one with "no" is skipped when
                        // it is true.
                        if (!m.general_syncprofile_did_error.equals("") && ((m.general_syncprofile_did_error.equals("yes") && !intent.getBooleanExtra("data_error", false)) || (m.general_syncprofile_did_error.equals("no") && intent.getBooleanExtra("data_error", false))) )
                            continue;
                        if (!m.general_syncprofile_did_cancelled.equals("") && ((m.general_syncprofile_did_cancelled.equals("yes") && !intent.getBooleanExtra("data_cancelled", false)) || (m.general_syncprofile_did_cancelled.equals("no") && intent.getBooleanExtra("data_cancelled", false))) )
                            continue;
                        // The else binds to the inner if, so with "yes" and work done, or "no" and
                        // no work done, the rule passes this filter.
                        if (!m.general_syncprofile_did_something.equals(""))
                            if (m.general_syncprofile_did_something.equals("yes") && !intent.getBooleanExtra("data_didsomething", false))
                                continue;
                            else if (m.general_syncprofile_did_something.equals("no") && intent.getBooleanExtra("data_didsomething", false))
                                continue;
                        // Here a missing data_allowedtorun extra reads as false.
                        if (!m.general_syncprofile_did_allowedtorun.equals(""))
                            if (m.general_syncprofile_did_allowedtorun.equals("yes") && !intent.getBooleanExtra("data_allowedtorun", false))
                                continue;
                            else if (m.general_syncprofile_did_allowedtorun.equals("no") && intent.getBooleanExtra("data_allowedtorun", false))
                                continue;
                        // Reached only when every set filter matched the broadcast.
                        runStartStop(p, m);
                    }
                }
            }
        } catch (Exception ex) {}
    }
    
    /**
     * Cancels every active sync run, shuts the sync pool down and forgets all tracked runs; after
     * shutdownNow the pool accepts no new work.
     */
    public void stopSyncWork() {
        for(DataWorkerThread t: syncThreads) {
            if (!t._futuredata.isDone()) {
                try {
                    t._ClassWorkerThreadSynchronize.cancel();
                } catch(Exception ex) {}
                t._futuredata.cancel(true);
            }
        }

        if (syncExecutor!=null)
            syncExecutor.shutdownNow();
        // The tracked list is cleared only when the completion service exists.
        if (syncCompletion!=null)
            syncThreads.clear();
    }

    /**
     * The same teardown for file manager jobs and their pool.
     */
    public void stopFileManagerWork() {
        for(DataWorkerThread t: fileManagerThreads) {
            if (!t._futuredata.isDone()) {
                try {
                    t._ClassWorkerThreadFileManager.cancel();
                } catch(Exception ex) {}
                t._futuredata.cancel(true);
            }
        }

        if (fileManagerExecutor!=null)
            fileManagerExecutor.shutdownNow();
        if (fileManagerCompletion!=null)
            fileManagerThreads.clear();
    }

    /**
     * Stops sync work before file manager work and always reports true.
     */
    public boolean stopWork() {
        stopSyncWork();
        stopFileManagerWork();

        return true;
    }

    /**
     * Rebuilds every kind of automatic trigger for all profiles unless pause-all is on and
     * ignorePause is false; each step first removes its own earlier triggers, so repeated calls do
     * not stack duplicates.
     */
    public void rescheduleAll(boolean ignorePause) {
        if (settings._DataSyncprofilesSettings.settings_sync_pauseall && !ignorePause) {
            logMessage("Auto start/stop rules have been disabled on the settings > synchronize tab.", "auto", "update");
            return;
        }
        rescheduleCronJobs();
        rescheduleCustomIntents();
        rescheduleIntervals();
        rescheduleSchedules();
        scheduleAlarms();
        rescheduleInstantSyncs();
    }

    /**
     * Entry point that honours the pause-all setting.
     */
    public void rescheduleAutoRules() {
        rescheduleAll(false);
    }

    /**
     * Per-profile rebuild after one profile's rules change; it always honours pause-all, and each
     * step touches only triggers belonging to this profile.
     */
    public void rescheduleSyncRules(DataSyncprofiles a_p) {
        if (settings._DataSyncprofilesSettings.settings_sync_pauseall) {
            logMessage("Auto start/stop rules have been disabled on the settings > synchronize tab.", "auto", "update");
            return;
        }
        rescheduleSyncCronJobs(a_p);
        rescheduleSyncCustomIntents(a_p);
        rescheduleSyncIntervals(a_p);
        rescheduleSyncSchedules(a_p);
        scheduleSyncAlarms(a_p);
        rescheduleSyncInstantSync(a_p);
    }

    /**
     * Runs the "oncleanappstart" rules once each time the service is created.
     */
    public void triggerCleanStart() {
        logMessage("Clean start synchronize rules.", "system", "update");
        triggerEvent("oncleanappstart");
    }

    /**
     * Runs every rule whose type equals the event name. For wifi and power events it also stops
     * profiles having a disallowrunning condition on that event with force-stop set; other events
     * skip the condition loop. Saves once if anything ran.
     */
    public void triggerEvent(String event) {
        boolean needtosave = false;
        for (DataSyncprofiles p : syncProfiles) {
            for (DataSyncprofilesStartStop m : p.general_data_startstop) {
                if (m.general_type.equals(event)) {
                    runStartStop(p, m);
                    needtosave = true;
                }
            }
            if (!event.equals("wifi_connected") && !event.equals("wifi_disconnected") && !event.equals("wifi_network_connected")
                    && !event.equals("wifi_network_disconnected") && !event.equals("power_connected")
                    && !event.equals("power_disconnected"))
                continue;
            for (DataSyncprofilesCondition m : p.general_data_conditions) {
                if (m.general_rule.equals(event) && m.general_type.equals("disallowrunning") && m._advanced_forcestop) {
                    stopSync(p.general_uniqueid);
                    needtosave = true;
                }
            }
        }
        if (needtosave)
            saveData();
    }

    /**
     * Stops and drops this profile's cron schedulers, then creates one started scheduler per
     * cronjob rule of the profile; invalid patterns are logged and skipped.
     */
    public void rescheduleSyncCronJobs(DataSyncprofiles a_p) {
        logMessage("Checking cronjobs for sync '"+a_p.general_name+"'.", "system", "update");

        if (cronJobs.size()>0) {
            Iterator<CronJobEntry> iter = cronJobs.iterator();
            while (iter.hasNext()) {
                CronJobEntry m = iter.next();
                // Matched by id rather than object identity, so schedulers built for an older copy
                // of the same profile are removed too.
                if (m.syncProfiles.general_uniqueid.equals(a_p.general_uniqueid)) {
                    try { m.scheduler.stop(); } catch(Exception e){ logMessage("Removing cronjob for sync '"+a_p.general_name+"' error: "+e.getMessage(), "system", "error"); }
                    iter.remove();
                }
            }
        }

        // A profile without rules returns right after the removal.
        if (a_p.general_data_startstop.size()==0) {
            logMessage("No cronjobs added for sync '"+a_p.general_name+"'.", "system", "update");
            return;
        }

        int total=0;
        for (DataSyncprofilesStartStop m : a_p.general_data_startstop) {
            if (m.general_type.equals("cronjob")) {
                String cron = m.general_cronjob_rule;
                try {
                    // Every rule gets its own Scheduler, so each is tracked and stopped separately
                    // through cronJobs.
                    Scheduler cs = new Scheduler();
                    CronJobTask ct = new CronJobTask(a_p,m) { };
                    // An invalid pattern throws here, before start, so that scheduler is neither
                    // started nor tracked.
                    cs.schedule(cron, ct);
                    cs.start(); //start it

                    CronJobEntry cje = new CronJobEntry();
                    cje.syncProfiles = a_p;
                    cje.scheduler = cs;
                    cronJobs.add(cje);

                    total++;
                } catch(Exception e) { logMessage("Adding cronjob '"+cron+"' for sync '"+a_p.general_name+"' error: "+e.getMessage(), "system", "error"); }
            }
        }
        if (total>0)
            logMessage("Added cronjobs for sync '"+a_p.general_name+"': "+total, "system", "update");
        else
            logMessage("No cronjobs added for sync '"+a_p.general_name+"'.", "system", "update");
    }
    /**
     * Stops and drops all cron schedulers, then creates one per cronjob rule across all profiles.
     */
    public void rescheduleCronJobs() {
        //first clear the old ones
        if (cronJobs.size()>0) {
            logMessage("Removing all cronjobs ("+cronJobs.size()+").", "system", "update");
            Iterator<CronJobEntry> iter = cronJobs.iterator();
            while (iter.hasNext()) {
                CronJobEntry m = iter.next();
                try { m.scheduler.stop(); } catch(Exception e){}
                iter.remove();
            }
        }

        logMessage("Checking cronjobs.", "system", "update");
        
        int total = 0;
        for (DataSyncprofiles p : syncProfiles) {
            for (DataSyncprofilesStartStop m : p.general_data_startstop) {
                if (m.general_type.equals("cronjob")) {
                    String cron = m.general_cronjob_rule;
                    try {
                        Scheduler cs = new Scheduler();
                        CronJobTask ct = new CronJobTask(p,m) { };
                        cs.schedule(cron, ct);
                        cs.start(); //start it

                        CronJobEntry cje = new CronJobEntry();
                        cje.syncProfiles = p;
                        cje.scheduler = cs;
                        cronJobs.add(cje);

                        total++;
                    } catch(Exception e) { logMessage("Adding cronjob '"+cron+"' error: "+e.getMessage(), "system", "error"); }
                }
            }
        }
        if (total>0)
            logMessage("Added cronjobs: "+total, "system", "update");
        else
            logMessage("No cronjobs added.", "system", "update");
    }
    /**
     * Cron callback bound to one profile and rule: logs the trigger, applies the rule and saves.
     */
    abstract class CronJobTask implements Runnable {
        DataSyncprofiles syncProfiles = null;
        DataSyncprofilesStartStop startStop = null;

        public CronJobTask(DataSyncprofiles a_p, DataSyncprofilesStartStop a_m) {
            syncProfiles = a_p;
            startStop = a_m;
        }
        
        public void run() {
            logMessage("Cronjob triggered '"+startStop.general_cronjob_rule+"' for sync '"+syncProfiles.general_name+"' ('"+startStop.general_dostartstop+"')...", "system", "update");
            runStartStop(syncProfiles,startStop);
            saveData();
        }
    }

    /**
     * Unregisters every rule receiver and registers a fresh one per "intentreceived" rule,
     * filtering on the rule's action string.
     */
    public void rescheduleCustomIntents() {
        //first clear the old ones
        if (customIntentReceivers.size()>0) {
            logMessage("Removing all custom intents ("+customIntentReceivers.size()+").", "system", "update");
            try {
                // Each unregister is caught on its own, since a receiver whose registration failed
                // is still in the list and unregistering it throws.
                for (CustomIntentReceiver r : customIntentReceivers) try { unregisterReceiver(r); } catch(Exception e){}
            } catch(Exception e) { }
            try {
                customIntentReceivers.clear();
            } catch(Exception e) { }
        }

        logMessage("Checking custom intents.", "system", "update");

        int total = 0;
        for (DataSyncprofiles p : syncProfiles) {
            for (DataSyncprofilesStartStop m : p.general_data_startstop) {
                if (m.general_type.equals("intentreceived")) {
                    String action = m.general_intentreceived_action;
                    try {
                        CustomIntentReceiver r = new CustomIntentReceiver(p,m) { };
                        // A failed registration is ignored; the receiver is still tracked and
                        // counted.
                        try { registerReceiver(r, new IntentFilter(action)); } catch(Exception e) {}
                        customIntentReceivers.add(r);

                        total++;
                    } catch(Exception e) { logMessage("Adding custom intent error: "+e.getMessage(), "system", "error"); }
                }
            }
        }
        if (total>0)
            logMessage("Added custom intents: "+total, "system", "update");
        else
            logMessage("No custom intents added.", "system", "update");
    }

    /**
     * Per-profile version: unregisters only this profile's receivers, then registers one per
     * intentreceived rule of it.
     */
    public void rescheduleSyncCustomIntents(DataSyncprofiles a_p) {
        logMessage("Checking custom intent for sync '"+a_p.general_name+"'.", "system", "update");

        if (customIntentReceivers.size()>0) {
            logMessage("Removing all custom intents ("+customIntentReceivers.size()+").", "system", "update");
            try {
                Iterator<CustomIntentReceiver> iter = customIntentReceivers.iterator();
                while (iter.hasNext()) {
                    CustomIntentReceiver r = iter.next();
                    if (r.syncProfiles.general_uniqueid.equals(a_p.general_uniqueid)) {
                        try { unregisterReceiver(r); } catch(Exception e){ }
                        iter.remove();
                    }
                }
            } catch(Exception e) { }
        }

        if (a_p.general_data_startstop.size()==0) {
            logMessage("No custom intent added for sync '"+a_p.general_name+"'.", "system", "update");
            return;
        }

        int total = 0;
        for (DataSyncprofilesStartStop m : a_p.general_data_startstop) {
            if (m.general_type.equals("intentreceived")) {
                String action = m.general_intentreceived_action;
                try {
                    CustomIntentReceiver r = new CustomIntentReceiver(a_p,m) { };
                    try { registerReceiver(r, new IntentFilter(action)); } catch(Exception e) {}
                    customIntentReceivers.add(r);

                    total++;
                } catch(Exception e) { logMessage("Adding custom intent error: "+e.getMessage(), "system", "error"); }
            }
        }
        if (total>0)
            logMessage("Added custom intents: "+total, "system", "update");
        else
            logMessage("No custom intents added.", "system", "update");
    }

    //settings


    public void copyNewFilesIfNeeded() {
        //need to check if we have a directory
        if (!new File(this.getFilesDir().getParent()+"/newfiles/").exists() || !new File(this.getFilesDir().getParent()+"/newfiles/"+DataStatic._version_newfile).exists()) {
            // Extracts the bundled raw archive into the newfiles folder beside the app files
            // directory when the folder or the entry named by DataStatic._version_newfile is
            // missing; changing that value makes the next start extract again.
            ArchiveUtils.restoreBackup(this , R.raw.datanewfiles, "newfiles" , DataStatic._version_newfile);
        }
    }

    /**
     * Loads all stored data, runs upgradeData on it and replaces the in-memory lists; on failure
     * the previous values stay, and null parts get empty defaults so later loops never see null.
     */
    public void loadData() {
        try {
            DataSaveAll all = upgradeData(SettingsStorage.loadAllSettings(this));
            remoteAccounts = all._data_remoteaccounts;
            syncProfiles = all._data_syncprofiles;
            settings = all._data_settings;
            remoteControlServers = all._data_remotecontrol_servers;
            fileManagerSessions = all._data_filemanagersessions;
        } catch (Exception e) {}
        if (remoteAccounts == null)
            remoteAccounts = new ArrayList<>();
        if (syncProfiles == null)
            syncProfiles = new ArrayList<>();
        if (settings == null)
            settings = new DataSaveSettings();
        try {
            // The package name is set from the current build flavor rather than taken from the
            // stored data.
            settings.general_packagename = AppFlavor.getPackageName(this, "current");
        } catch (Exception e) {}
        if (remoteControlServers == null)
            remoteControlServers = new ArrayList<>();
        if (fileManagerSessions == null)
            fileManagerSessions = new ArrayList<>();
    }

    /**
     * Writes the current lists and settings back in one DataSaveAll; called after nearly every
     * change to started flags or statistics.
     */
    public void saveData() {
        DataSaveAll all = new DataSaveAll();
        all._data_remoteaccounts = remoteAccounts;
        all._data_syncprofiles = syncProfiles;
        all._data_settings = settings;
        all._data_remotecontrol_servers = remoteControlServers;
        all._data_filemanagersessions = fileManagerSessions;
        SettingsStorage.saveAllSettings(this, all);
    }

    /**
     * Right after start no worker exists, so saved started flags would be wrong; all are cleared
     * along with startedlast, so stopSync adds no running time for a run from an earlier process.
     */
    public void resetSyncStates() {
        for (DataSyncprofiles p : syncProfiles) {
            p.general_is_started = false;
            p.statistics_startedlast = 0L;
        }
        try {
            settings.general_packagename = AppFlavor.getPackageName(this, "current");
        } catch (Exception e) {}
    }

    /**
     * Stops every trigger without emptying the lists; used from onDestroy.
     */
    public void stopAllTriggers() {
        for (CronJobEntry m : cronJobs) try { m.scheduler.stop(); } catch(Exception e){}
        for (IntervalEntry m : intervalJobs) try { m.timer.cancel(); } catch(Exception e){}
        for (ScheduleEntry m : scheduleJobs) try { m.timer.cancel(); } catch(Exception e){}
        for (CustomIntentReceiver r : customIntentReceivers) try { unregisterReceiver(r); } catch(Exception e){}
        for (FileWatcher w : instantSyncWatchers) try { w.stopWatching(); } catch(Exception e){}
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Startup order matters: preferences before anything logs, data loaded and start flags reset
     * before any rule can fire, receivers registered, settings applied before the pools are sized
     * from them, and only then the clean-start rules and all automatic triggers.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new PreferenceStore(this);
        try { notifier = new NotificationHelper(this); } catch (Exception e) {}
        try { notifier.newNotificationId(); } catch (Exception e) {}
        localePrefs = new PreferenceStore(this, "locale1");
        new Intent(AppFlavor.getPackageName(this, "current") + ".log");
        logEntries = new ArrayList<>();
        // Resets the saved notification counter on every start.
        prefs.putInt("lastnotificationid", 1);
        logMessage("Service starting...", "system", "update");
        loadData();
        resetSyncStates();
        // Log, status and action broadcasts use the flavor's package name plus a suffix, so each
        // build flavor listens only to its own.
        try { registerReceiver(logReceiver, new IntentFilter(AppFlavor.getPackageName(this, "current") + ".log")); } catch (Exception e) {}
        try { registerReceiver(statusReceiver, new IntentFilter(AppFlavor.getPackageName(this, "current") + ".status")); } catch (Exception e) {}
        try { registerReceiver(actionReceiver, new IntentFilter(AppFlavor.getPackageName(this, "current") + ".action")); } catch (Exception e) {}
        try { registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")); } catch (Exception e) {}
        try { registerReceiver(batteryReceiver, new IntentFilter("android.intent.action.BATTERY_CHANGED")); } catch (Exception e) {}
        try { registerReceiver(batteryLowReceiver, new IntentFilter("android.intent.action.BATTERY_LOW")); } catch (Exception e) {}
        try { registerReceiver(batteryOkReceiver, new IntentFilter("android.intent.action.BATTERY_OKAY")); } catch (Exception e) {}
        try { registerReceiver(cameraButtonReceiver, new IntentFilter("android.intent.action.CAMERA_BUTTON")); } catch (Exception e) {}
        try { registerReceiver(dockReceiver, new IntentFilter("android.intent.action.DOCK_EVENT")); } catch (Exception e) {}
        //the media broadcasts carry the volume's file:// uri, which a filter without a scheme never matches
        IntentFilter mediaMountedFilter = new IntentFilter("android.intent.action.MEDIA_MOUNTED");
        mediaMountedFilter.addDataScheme("file");
        try { registerReceiver(mediaMountedReceiver, mediaMountedFilter); } catch (Exception e) {}
        IntentFilter mediaUnmountedFilter = new IntentFilter("android.intent.action.MEDIA_UNMOUNTED");
        mediaUnmountedFilter.addDataScheme("file");
        try { registerReceiver(mediaUnmountedReceiver, mediaUnmountedFilter); } catch (Exception e) {}
        try { registerReceiver(storageLowReceiver, new IntentFilter("android.intent.action.DEVICE_STORAGE_LOW")); } catch (Exception e) {}
        try { registerReceiver(storageOkReceiver, new IntentFilter("android.intent.action.DEVICE_STORAGE_OK")); } catch (Exception e) {}
        IntentFilter phoneFilter = new IntentFilter();
        phoneFilter.addAction("android.intent.action.PHONE_STATE");
        phoneFilter.setPriority(999);
        try { registerReceiver(phoneStateReceiver, phoneFilter); } catch (Exception e) {}
        // Created on the same thread as the receivers registered above; they run on this thread
        // too, so none can use handler before onCreate returns.
        try { handler = new Handler(); } catch (Exception e) {}
        copyNewFilesIfNeeded();
        applyServiceSettings();
        // Pool sizes are read once from the loaded settings; a changed thread count takes effect
        // only when a new pool is built.
        if (syncExecutor == null)
            syncExecutor = Executors.newFixedThreadPool(settings._DataSyncprofilesSettings.settings_sync_threads);
        if (syncCompletion == null) {
            syncCompletion = new ExecutorCompletionService<>(syncExecutor);
            syncThreads.clear();
        }
        // Starts the queue counter at the current size so the first progress total counts only new
        // runs.
        threadsBeforeQueue = syncThreads.size();
        if (fileManagerExecutor == null)
            fileManagerExecutor = Executors.newFixedThreadPool(settings._DataFilemanagerSettings.settings_filemanager_threads);
        if (fileManagerCompletion == null) {
            fileManagerCompletion = new ExecutorCompletionService<>(fileManagerExecutor);
            fileManagerThreads.clear();
        }
        // Clean-start rules run first, then all automatic triggers are armed unless paused.
        triggerCleanStart();
        rescheduleAutoRules();
        prefs.putLong("stats_servicestarted", new Date().getTime());
        logMessage("Service started...", "system", "update");
        broadcastStatus("service", "started");
    }

    /**
     * Teardown: runs are cancelled, state saved, foreground dropped, every receiver unregistered,
     * all triggers stopped, locks released and a final service-stopped broadcast sent.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs are cancelled without stopSync, so started flags are saved as they are;
        // resetSyncStates clears them on the next start.
        try { stopWork(); } catch (Exception e) {}
        try { saveData(); } catch (Exception e) {}
        try { stopForeground(true); } catch (Exception e) {}
        try { unregisterReceiver(actionReceiver); } catch (Exception e) {}
        try { unregisterReceiver(statusReceiver); } catch (Exception e) {}
        try { unregisterReceiver(logReceiver); } catch (Exception e) {}
        try { unregisterReceiver(connectivityReceiver); } catch (Exception e) {}
        try { unregisterReceiver(phoneStateReceiver); } catch (Exception e) {}
        try { unregisterReceiver(batteryReceiver); } catch (Exception e) {}
        try { unregisterReceiver(batteryLowReceiver); } catch (Exception e) {}
        try { unregisterReceiver(batteryOkReceiver); } catch (Exception e) {}
        try { unregisterReceiver(cameraButtonReceiver); } catch (Exception e) {}
        try { unregisterReceiver(dockReceiver); } catch (Exception e) {}
        try { unregisterReceiver(mediaMountedReceiver); } catch (Exception e) {}
        try { unregisterReceiver(mediaUnmountedReceiver); } catch (Exception e) {}
        try { unregisterReceiver(storageLowReceiver); } catch (Exception e) {}
        try { unregisterReceiver(storageOkReceiver); } catch (Exception e) {}
        stopAllTriggers();
        releaseWakeLock();
        releaseWifiLock();
        broadcastStatus("service", "stopped");
    }

    /**
     * Any exception from dispatch, including the null intent a sticky restart delivers, is
     * swallowed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            handleStartCommand(intent, flags, startId);
        } catch (Exception e) {}
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and so reloads data and re-arms every trigger.
        return START_STICKY;
    }

    /**
     * Mirrors a few settings into the preference store when they differ, and fills in default temp
     * folders when their paths are empty.
     */
    public void applySettings() {
        try {
            if (settings.settings_saveloc_tosdcard != prefs.getBoolean("settings_savesettingstosd", false))
                prefs.putBoolean("settings_savesettingstosd", settings.settings_saveloc_tosdcard);
        } catch (Exception e) {}
        try {
            // The password is copied only when the enabled flag changes, not when only the
            // password differs.
            if (settings.settings_encrypt_enabled != prefs.getBoolean("settings_encryption_enabled", false)) {
                prefs.putBoolean("settings_encryption_enabled", settings.settings_encrypt_enabled);
                prefs.putString("settings_encryption_password", settings.settings_encrypt_password);
            }
        } catch (Exception e) {}
        try {
            if (!settings.settings_layout_type.equals(prefs.getString("settings_themetype", "light")))
                prefs.putString("settings_themetype", settings.settings_layout_type);
        } catch (Exception e) {}
        try {
            // An empty path becomes "synchronizetemp/" under the external settings directory,
            // created when missing; the value stays in settings and is written on the next save.
            if (settings._DataSyncprofilesSettings.settings_sync_tempfolder.equals("")) {
                settings._DataSyncprofilesSettings.settings_sync_tempfolder = SettingsStorage.getExternalSettingsDirPath(this) + "synchronizetemp/";
                if (!FileUtils.exists(settings._DataSyncprofilesSettings.settings_sync_tempfolder))
                    new File(settings._DataSyncprofilesSettings.settings_sync_tempfolder).mkdirs();
            }
        } catch (Exception e) {}
        try {
            if (settings._DataFilemanagerSettings.settings_filemanager_tempfolder.equals("")) {
                settings._DataFilemanagerSettings.settings_filemanager_tempfolder = SettingsStorage.getExternalSettingsDirPath(this) + "filemanagertemp/";
                if (!FileUtils.exists(settings._DataFilemanagerSettings.settings_filemanager_tempfolder))
                    new File(settings._DataFilemanagerSettings.settings_filemanager_tempfolder).mkdirs();
            }
        } catch (Exception e) {}
    }

    public void applyServiceSettings() {
        applySettings();
        updateServiceIcon();
        updateWakeLock();
        updateWifiLock();
        setupFileLogger();
    }

    /**
     * Attaches a rotating file handler the first time only: Logger.getLogger returns the same
     * named logger within the process, so while a handler is attached a later call leaves it and
     * changed file settings are not applied.
     */
    public void setupFileLogger() {
        try {
            logger = Logger.getLogger(serviceAll.class.getName());
            java.util.logging.Handler[] handlers = logger.getHandlers();
            if (handlers.length == 0) {
                for (java.util.logging.Handler h : handlers)
                    logger.removeHandler(h);
                // The size limit is in kilobytes: 512 gives 524,288 bytes per file, rotating
                // across settings_log_logtofile_maxfiles files and appending to existing ones.
                FileHandler fileHandler = new FileHandler(settings.settings_log_logtofile_fileloc,
                        settings.settings_log_logtofile_maxfilesize * 1024, settings.settings_log_logtofile_maxfiles, true);
                fileHandler.setFormatter(new LogFormatter());
                logger.addHandler(fileHandler);
                // Keeps lines out of the parent handlers, so they go to the file alone.
                logger.setUseParentHandlers(false);
            }
        } catch (Exception e) {}
    }

    /**
     * Drops foreground state first, then re-enters it with a notification only when the service
     * icon setting is on.
     */
    public void updateServiceIcon() {
        try {
            stopForeground(true);
        } catch (Exception e) {}
        if (settings.settings_showserviceicon) {
            try {
                notifier.startForegroundNotification(AppFlavor.getAppName(this, "current"), "Running...", false);
            } catch (Exception e) {}
        }
    }

    /**
     * Re-applies the keep-alive setting: any held lock is released, then a lock is acquired when
     * enabled; releaseWakeLock nulls the field, so a new lock object is built on each call.
     */
    public void updateWakeLock() {
        releaseWakeLock();
        if (settings.settings_keepdevicealive) {
            if (wakeLock == null) {
                if (settings.settings_keepdevicealive_full)
                    logMessage("Full keep alive lock set...", "system", "update");
                else
                    logMessage("Keep alive lock set...", "system", "update");
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // FULL_WAKE_LOCK also keeps the screen on; PARTIAL_WAKE_LOCK keeps only the CPU
                // running.
                if (settings.settings_keepdevicealive_full)
                    wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, wakeLockTag);
                else
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
                // Not reference counted, so the single release in releaseWakeLock frees it however
                // often it was acquired.
                wakeLock.setReferenceCounted(false);
            }
            wakeLock.acquire();
        }
    }

    /**
     * Same pattern for the wifi lock, which keeps the wifi radio awake while enabled.
     */
    public void updateWifiLock() {
        releaseWifiLock();
        if (settings.settings_keepwifilock) {
            if (wifiLock == null) {
                logMessage("Wifi lock set...", "system", "update");
                wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(wifiLockTag);
                wifiLock.setReferenceCounted(false);
            }
            wifiLock.acquire();
        }
    }

    /**
     * One-shot weekly schedule task: after applying its rule it computes the next occurrence and
     * arms a new Timer with a new task, since a TimerTask cannot be scheduled twice.
     */
    abstract class ScheduleTask extends TimerTask {
        DataSyncprofiles syncProfiles = null;
        DataSyncprofilesStartStop startStop = null;

        public ScheduleTask(DataSyncprofiles a_p, DataSyncprofilesStartStop a_m) {
            syncProfiles = a_p;
            startStop = a_m;
        }
        
        public void run() {
            //first do the scheduled task
            runStartStop(syncProfiles,startStop);
            //then schedule the next run
            int seconds = getNextScheduleDelay(syncProfiles,startStop);
            // With no days or hours the chain ends here, and the rule stays silent until the
            // schedules are rebuilt.
            if (seconds==-1) {
                logMessage("Adding reschedule error: couldn't find interval", "system", "error");
                return;
            }
            try {
                ScheduleTask nsm = new ScheduleTask(syncProfiles,startStop) { };
                Timer time = new Timer();
                time.schedule(nsm, seconds);

                ScheduleEntry se = new ScheduleEntry();
                se.syncProfiles = syncProfiles;
                se.timer = time;
                // Tracked so rescheduleSchedules can cancel this next occurrence too.
                scheduleJobs.add(se);
            } catch(Exception e) { logMessage("Adding reschedule error: "+e.getMessage(), "system", "error"); }
        }
    }
    /**
     * Returns milliseconds from now to the next start of a listed hour on a listed weekday, or -1
     * when either list is empty; days use Calendar numbering, Sunday 1 through Saturday 7.
     */
    public int getNextScheduleDelay(DataSyncprofiles p, DataSyncprofilesStartStop m) {
        ArrayList<Integer> nds = m.general_schedule_days;
        ArrayList<Integer> nhs = m.general_schedule_hours;

        // Sorts the rule's own lists in place so the first later match found is the nearest one.
        Collections.sort(nds);
        Collections.sort(nhs);

        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        // Today first: the nearest listed hour still ahead today wins, and the current hour counts
        // as passed even at minute 0.
        if (nds.contains(day)) {
            //find if there is a hour found
            for (int hs : nhs) {
                if (hs>hour) {
                    // At 10:30:15 with hours [8, 20], 20 gives (20 - 10) * 3600 - (1800 + 15) =
                    // 34,185 s, returned as 34,185,000 ms.
                    int seconds = ((hs-hour)*3600) - ((minute*60)+second);
                    return seconds*1000;
                }
            }
        }
        //find new day
        for (int ds : nds) {
            // Next listed weekday later this week at its earliest hour; the inner loop returns on
            // its first element.
            if (ds>day) {
                for (int hs : nhs) {
                    // Tuesday (3) at 10:30:15 with days [2, 5] and hours [8, 20]: 2 * 86,400 + (8
                    // - 10) * 3600 - 1815 = 163,785 s, which is Thursday 08:00.
                    int seconds = ((ds-day)*24)*3600 + ((hs-hour)*3600 - ((minute*60)+second));
                    return seconds*1000;
                }
            }
        }
        //add in the entire next week from the first available day
        for (int ds : nds) {
            for (int hs : nhs) {
                // Wraps into next week at the first listed day and hour: Saturday (7) at 10:30:15
                // with days [2] and hours [8] gives (7 - 7 + 2) * 86,400 - 9015 = 163,785 s,
                // Monday 08:00.
                int seconds = ((7-day+ds)*24)*3600 + ((hs-hour)*3600 - ((minute*60)+second));
                return seconds*1000;
            }
        }
        // Reached only when the days list or the hours list is empty.
        return -1;
    }
    /**
     * Cancels this profile's pending schedule timers, then arms one per "schedule" rule of it;
     * each timer re-arms itself through ScheduleTask.
     */
    public void rescheduleSyncSchedules(DataSyncprofiles a_p) {
        logMessage("Checking schedule for sync '"+a_p.general_name+"'.", "system", "update");

        if (scheduleJobs.size()>0) {
            logMessage("Removing all schedule ("+scheduleJobs.size()+").", "system", "update");
            try {
                Iterator<ScheduleEntry> iter = scheduleJobs.iterator();
                while (iter.hasNext()) {
                    ScheduleEntry m = iter.next();
                    if (m.syncProfiles.general_uniqueid.equals(a_p.general_uniqueid)) {
                        try { m.timer.cancel(); } catch(Exception e){ }
                        iter.remove();
                    }
                }
            } catch(Exception e) { }
        }

        if (a_p.general_data_startstop.size()==0) {
            logMessage("No schedule added for sync '"+a_p.general_name+"'.", "system", "update");
            return;
        }

        int total = 0;
        for (DataSyncprofilesStartStop m : a_p.general_data_startstop) {
            if (m.general_type.equals("schedule")) {
                int seconds = getNextScheduleDelay(a_p,m);
                if (seconds==-1) {
                    logMessage("Adding schedule error: couldn't find interval", "system", "error");
                    continue;
                }
                try {
                    ScheduleTask nsm = new ScheduleTask(a_p,m) { };
                    Timer time = new Timer();
                    time.schedule(nsm, seconds);

                    ScheduleEntry se = new ScheduleEntry();
                    se.syncProfiles = a_p;
                    se.timer = time;
                    scheduleJobs.add(se);

                    total++;
                } catch(Exception e) { logMessage("Adding schedule error: "+e.getMessage(), "system", "error"); }
            }
        }
        if (total>0)
            logMessage("Added schedule: "+total, "system", "update");
        else
            logMessage("No schedule added.", "system", "update");
    }
    /**
     * Cancels all schedule timers, including ones a ScheduleTask re-armed, and arms one per
     * schedule rule across all profiles.
     */
    public void rescheduleSchedules() {
        //first clear the old ones
        if (scheduleJobs.size()>0) {
            logMessage("Removing all schedules ("+scheduleJobs.size()+").", "system", "update");
            try {
                for (ScheduleEntry m : scheduleJobs) try { m.timer.cancel(); } catch(Exception e){}
            } catch(Exception e) { }
            try {
                scheduleJobs.clear();
            } catch(Exception e) { }
        }

        logMessage("Checking schedules.", "system", "update");

        int total = 0;
        for (DataSyncprofiles p : syncProfiles) {
            for (DataSyncprofilesStartStop m : p.general_data_startstop) {
                if (m.general_type.equals("schedule")) {
                    int seconds = getNextScheduleDelay(p,m);
                    if (seconds==-1) {
                        logMessage("Adding schedule error: couldn't find interval", "system", "error");
                        continue;
                    }
                    try {
                        ScheduleTask nsm = new ScheduleTask(p,m) { };
                        Timer time = new Timer();
                        time.schedule(nsm, seconds);

                        ScheduleEntry se = new ScheduleEntry();
                        se.syncProfiles = p;
                        se.timer = time;
                        scheduleJobs.add(se);

                        total++;
                    } catch(Exception e) { logMessage("Adding schedule error: "+e.getMessage(), "system", "error"); }
                }
            }
        }
        if (total>0)
            logMessage("Added schedule: "+total, "system", "update");
        else
            logMessage("No schedule added.", "system", "update");
    }




    //interval
    abstract class IntervalTask extends TimerTask {
        DataSyncprofiles syncProfiles = null;
        DataSyncprofilesStartStop startStop = null;

        public IntervalTask(DataSyncprofiles a_p, DataSyncprofilesStartStop a_m) {
            syncProfiles = a_p;
            startStop = a_m;
        }
        
        /**
         * Applies the rule on every tick without saving.
         */
        public void run() {
            runStartStop(syncProfiles,startStop);
        }
    }
    /**
     * Cancels this profile's interval timers, then starts one fixed-rate timer per "interval" rule
     * of it.
     */
    public void rescheduleSyncIntervals(DataSyncprofiles a_p) {
        logMessage("Checking interval for sync '"+a_p.general_name+"'.", "system", "update");

        if (intervalJobs.size()>0) {
            logMessage("Removing all interval ("+intervalJobs.size()+").", "system", "update");
            try {
                Iterator<IntervalEntry> iter = intervalJobs.iterator();
                while (iter.hasNext()) {
                    IntervalEntry m = iter.next();
                    if (m.syncProfiles.general_uniqueid.equals(a_p.general_uniqueid)) {
                        try { m.timer.cancel(); } catch(Exception e){ }
                        iter.remove();
                    }
                }
            } catch(Exception e) { }
        }

        if (a_p.general_data_startstop.size()==0) {
            logMessage("No interval added for sync '"+a_p.general_name+"'.", "system", "update");
            return;
        }

        int total = 0;
        for (DataSyncprofilesStartStop m : a_p.general_data_startstop) {
            if (m.general_type.equals("interval")) {
                String _predefined = m.general_interval_pred;
                int _custom = m.general_interval_custom;

                // A numeric general_interval_pred is seconds, "3600" becoming 3,600,000 ms;
                // "custom" takes general_interval_custom in minutes, 15 becoming 900,000 ms;
                // anything unparsable keeps the 10-minute default.
                long seconds = 10*60*1000L; //in ms: the 4 and 8 week choices overflow an int
                if (_predefined.equals("custom"))
                    seconds = _custom*60*1000L;
                else
                    try { seconds = Integer.parseInt(_predefined)*1000L; }
                    catch(Exception ex) {}

                try {
                    TimerTask nsm = new IntervalTask(a_p,m) { };
                    Timer time = new Timer();
                    // The first run comes one full period after arming, not at once; a period of 0
                    // or less makes scheduleAtFixedRate throw, which is logged.
                    time.scheduleAtFixedRate(nsm, seconds, seconds);

                    IntervalEntry se = new IntervalEntry();
                    se.syncProfiles = a_p;
                    se.timer = time;
                    intervalJobs.add(se);

                    total++;
                } catch(Exception e) { logMessage("Adding interval error: "+e.getMessage(), "system", "error"); }
            }
        }
        if (total>0)
            logMessage("Added interval: "+total, "system", "update");
        else
            logMessage("No interval added.", "system", "update");
    }
    /**
     * Cancels all interval timers and starts one per interval rule across all profiles.
     */
    public void rescheduleIntervals() {
        //first clear the old ones
        if (intervalJobs.size()>0) {
            logMessage("Removing all intervals ("+intervalJobs.size()+").", "system", "update");
            try {
                for (IntervalEntry m : intervalJobs) try { m.timer.cancel(); } catch(Exception e){}
            } catch(Exception e) { }
            try {
                intervalJobs.clear();
            } catch(Exception e) { }
        }

        logMessage("Checking intervals.", "system", "update");

        int total = 0;
        for (DataSyncprofiles p : syncProfiles) {
            for (DataSyncprofilesStartStop m : p.general_data_startstop) {
                if (m.general_type.equals("interval")) {
                    String _predefined = m.general_interval_pred;
                    int _custom = m.general_interval_custom;

                    long seconds = 10*60*1000L; //in ms: the 4 and 8 week choices overflow an int
                    if (_predefined.equals("custom"))
                        seconds = _custom*60*1000L;
                    else
                        try { seconds = Integer.parseInt(_predefined)*1000L; }
                        catch(Exception ex) {}

                    try {
                        TimerTask nsm = new IntervalTask(p,m) { };
                        Timer time = new Timer();
                        time.scheduleAtFixedRate(nsm, seconds, seconds);

                        IntervalEntry se = new IntervalEntry();
                        se.syncProfiles = p;
                        se.timer = time;
                        intervalJobs.add(se);

                        total++;
                    } catch(Exception e) { logMessage("Adding interval error: "+e.getMessage(), "system", "error"); }
                }
            }
        }
        if (total>0)
            logMessage("Added interval: "+total, "system", "update");
        else
            logMessage("No interval added.", "system", "update");
    }

    //instant sync
    public void rescheduleSyncInstantSync(DataSyncprofiles a_p) {
        // Stops this profile's folder watchers, then starts one watcher per watched folder for
        // each "instant_sync" rule of the profile.
        logMessage("Checking instant sync for sync '"+a_p.general_name+"'.", "system", "update");

        //first clear the old ones
        if (instantSyncWatchers.size()>0) {
            logMessage("Removing all instant sync ("+instantSyncWatchers.size()+").", "system", "update");
            try {
                Iterator<FileWatcher> iter = instantSyncWatchers.iterator();
                while (iter.hasNext()) {
                    FileWatcher m = iter.next();
                    if (m.syncProfile.general_uniqueid.equals(a_p.general_uniqueid)) {
                        try { m.stopWatching(); } catch(Exception e){ }
                        iter.remove();
                    }
                }
            } catch(Exception e) { }
        }

        if (a_p.general_data_startstop.size()==0) {
            logMessage("No instant sync added for sync '"+a_p.general_name+"'.", "system", "update");
            return;
        }

        int total = 0;
        for (DataSyncprofilesStartStop m_ : a_p.general_data_startstop) {
            if (!m_.general_type.equals("instant_sync"))
                continue;
            try {
                ArrayList<String> folderlocs = new ArrayList<String>();
                // The left folder is watched when data flows out of it (toright or twoways) and it
                // is of type internal1; the right folder likewise for toleft or twoways.
                if ((a_p._synctype.equals("toright") && a_p._connection1_type.equals("internal1")) || (a_p._synctype.equals("twoways") && a_p._connection1_type.equals("internal1")) )
                    folderlocs.add(a_p._connection1_startfolder);
                if ((a_p._synctype.equals("toleft") && a_p._connection2_type.equals("internal1")) || (a_p._synctype.equals("twoways") && a_p._connection2_type.equals("internal1")) )
                    folderlocs.add(a_p._connection2_startfolder);

                // A custom folder replaces both, so it alone is watched.
                if (m_.general_instantsync_customfolder_enable) {
                    folderlocs.clear();
                    folderlocs.add(m_.general_instantsync_customfolder);
                }

                for(String folderloc: folderlocs) {
                    // MODIFY | MOVED_FROM | MOVED_TO | CREATE | DELETE
                    FileWatcher m = new FileWatcher(folderloc, 962, m_.general_instantsync_subfolders_exclude) {
                        @Override
                        public void onEvent(int event, String path) {
                            logMessage("Instant sync event triggered for sync '"+syncProfile.general_name+"' ('"+startStop.general_dostartstop+"')...", "system", "update");
                            // Every file event applies the rule; with startsync, runStartStop
                            // ignores events while the profile is already flagged started.
                            runStartStop(syncProfile,startStop);
                            saveData();
                        }
                    };
                    // Set before startWatching because onEvent reads them.
                    m.syncProfile = a_p;
                    m.startStop = m_;
                    instantSyncWatchers.add(m);
                    m.startWatching();
                    total ++;
                }
            } catch(Exception e) { logMessage("Adding instant sync error: "+e.getMessage(), "system", "error"); }
        }
        if (total>0)
            logMessage("Added instant sync: "+total, "system", "update");
        else
            logMessage("No instant sync added.", "system", "update");
    }
    /**
     * Stops all watchers and starts them afresh for the instant_sync rules of every profile.
     */
    public void rescheduleInstantSyncs() {
        //first clear the old ones
        if (instantSyncWatchers.size()>0) {
            logMessage("Removing all instant sync ("+instantSyncWatchers.size()+").", "system", "update");
            try {
                for (FileWatcher m : instantSyncWatchers) try {
                    m.stopWatching();
                } catch(Exception e){}
            } catch(Exception e) { }
            try {
                instantSyncWatchers.clear();
            } catch(Exception e) { }
        }

        logMessage("Checking instant sync.", "system", "update");

        int total = 0;
        for (DataSyncprofiles p : syncProfiles) {
            for (DataSyncprofilesStartStop m_ : p.general_data_startstop) {
                if (!m_.general_type.equals("instant_sync"))
                    continue;

                try {
                    ArrayList<String> folderlocs = new ArrayList<String>();
                    if ((p._synctype.equals("toright") && p._connection1_type.equals("internal1")) || (p._synctype.equals("twoways") && p._connection1_type.equals("internal1")) )
                        folderlocs.add(p._connection1_startfolder);
                    if ((p._synctype.equals("toleft") && p._connection2_type.equals("internal1")) || (p._synctype.equals("twoways") && p._connection2_type.equals("internal1")) )
                        folderlocs.add(p._connection2_startfolder);

                    if (m_.general_instantsync_customfolder_enable) {
                        folderlocs.clear();
                        folderlocs.add(m_.general_instantsync_customfolder);
                    }

                    for(String folderloc: folderlocs) {
                        // MODIFY | MOVED_FROM | MOVED_TO | CREATE | DELETE
                        FileWatcher m = new FileWatcher(folderloc, 962, m_.general_instantsync_subfolders_exclude) {
                            @Override
                            public void onEvent(int event, String path) {
                                logMessage("Instant sync event triggered for sync '"+syncProfile.general_name+"' ('"+startStop.general_dostartstop+"')...", "system", "update");
                                runStartStop(syncProfile,startStop);
                                saveData();
                            }
                        };
                        m.syncProfile = p;
                        m.startStop = m_;
                        instantSyncWatchers.add(m);
                        m.startWatching();
                        total ++;
                    }
                } catch(Exception e) { logMessage("Adding instant sync error: "+e.getMessage(), "system", "error"); }
            }
        }
        if (total>0)
            logMessage("Added instant sync: "+total, "system", "update");
        else
            logMessage("No instant sync added.", "system", "update");
    }

    /**
     * Reads this widget's entry from the saved "data_widgets" string and toggles its syncs; an
     * unknown widget or an entry with fewer than four fields does nothing.
     */
    public void handleWidgetTask(Bundle bundle) throws Exception {
        int __widgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);

        String wids = prefs.getString("data_widgets", "");
        // Entries are separated by "#XX#" and fields by "#a#": "12#a#type#a#label#a#abc#b#def" for
        // widget 12 yields the syncs "abc#b#def".
        String as[] = wids.split("#XX#");
        String d = "";
        for (int i=0; i<as.length; i++) {
            // The prefix includes the separator, so widget 1 does not pick up the entry of widget
            // 12.
            if (!as[i].startsWith(__widgetId+"#a#")) continue;
            if (as[i].trim().equals("")) continue;
            d = as[i];
            break;
        }
        if (d.equals(""))
            return;

        as = d.split("#a#");
        if (as.length<=3)
            return;

        toggleWidgetSyncs(__widgetId,as[1],as[2],as[3]);
    }

    //powerconnect
    String lastPowerState = "";
    /**
     * Turns battery broadcasts into power_connected and power_disconnected events, firing only on
     * a change of state, since BATTERY_CHANGED also arrives on every level change.
     */
    public void handlePowerChange(Intent intent) {
        boolean is_conn = false;
        
        boolean _batplugged_ac_ = false;
        boolean _batplugged_usb_ = false;
        boolean _batplugged_wireless_ = false;
        boolean _plugged_ = false;
        boolean _charging_ = false;


        try {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A charging or full status counts as connected even when the plug type is unknown.
            _charging_ = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL;

            int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            _batplugged_ac_ = (chargePlug == BatteryManager.BATTERY_PLUGGED_AC);
            _batplugged_usb_ = (chargePlug == BatteryManager.BATTERY_PLUGGED_USB);
            // Wireless charging is read only on API 17 and later.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
                _batplugged_wireless_ = (chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS);

            _plugged_ = (_batplugged_ac_ || _batplugged_usb_ || _batplugged_wireless_);
        } catch (Exception e) {}

        // lastPowerState starts as "", so the first broadcast after start always fires one event;
        // repeated readings of the same state return early.
        if (!_plugged_ && !_charging_) {
            if (lastPowerState.equals("disconn")) return;
            lastPowerState = "disconn";
        } else {
            if (lastPowerState.equals("conn")) return;
            lastPowerState = "conn";
            is_conn = true;
        }

        try {
            if (is_conn) {
                logMessage("Power connected...", "power", "update");
                triggerEvent("power_connected");
            } else if (!is_conn) {
                logMessage("Power disconnected...", "power", "update");
                triggerEvent("power_disconnected");
            }
        } catch (Exception e) {}
    }

    //network/wifi
    String lastWifiSsid = "-"; String lastWifiBssid = "-";
    /**
     * Works out wifi transitions on connectivity changes: connecting, switching networks or losing
     * wifi each run the matching wifi rules and force-stop conditions, deduplicated by the
     * remembered SSID and BSSID.
     */
    public void handleWifiChange(Intent intent) {
        try {
            boolean needtosave = false;

            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            WifiManager mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            //Get info about this connection
            WifiInfo wi = mWifiManager.getConnectionInfo();

            if (mWifi.isConnected()) {
                String _BSSID = wi.getBSSID();
                String _SSID = wi.getSSID();
                if (_BSSID == null)
                    _BSSID = "";
                if (_SSID == null)
                    _SSID = "";
                // getSSID returns the name in double quotes when it decodes as UTF-8; they are
                // removed so it compares equal to the name stored in rules.
                if (_SSID.startsWith("\"") && _SSID.startsWith("\"") && _SSID.length() >= 2)
                    _SSID = _SSID.substring(1, _SSID.length() - 1); //strip the surrounding quotes

                //check if changed
                if (lastWifiSsid.equals(_SSID) && lastWifiBssid.equals(_BSSID))
                    return;
                else {
                    logMessage("Wifi connected to network \""+_SSID+"\" ("+_BSSID+")...", "wifi", "update");

                    for (DataSyncprofiles p : syncProfiles) {
                        for (DataSyncprofilesStartStop m : p.general_data_startstop) {
                            // In one pass, rules for the new network and, when a previous network
                            // is known, rules naming the previous one both fire, so switching
                            // networks runs connected and disconnected rules together; a rule may
                            // name its network by SSID or by BSSID.
                            if ((m.general_type.equals("wifi_connected")) || (m.general_type.equals("wifi_network_connected") && (m.general_wifi_wifinetwork.equals(_SSID) || m.general_wifi_wifinetwork.equals(_BSSID)) )) {
                                runStartStop(p,m);
                                needtosave = true;
                            } else if (!lastWifiSsid.equals("") && ((m.general_type.equals("wifi_disconnected")) || (m.general_type.equals("wifi_network_disconnected") && (m.general_wifi_wifinetwork.equals(lastWifiSsid) || m.general_wifi_wifinetwork.equals(lastWifiBssid)) ))) {
                                runStartStop(p,m);
                                needtosave = true;
                            }
                        }
                        for (DataSyncprofilesCondition m : p.general_data_conditions) {
                            if ((m.general_rule.equals("wifi_connected")) || (m.general_rule.equals("wifi_network_connected") && (m.general_wifi_wifinetwork.equals(_SSID) || m.general_wifi_wifinetwork.equals(_BSSID)) )) {
                                if (m.general_type.equals("disallowrunning") && m._advanced_forcestop) {
                                    stopSync(p.general_uniqueid);
                                    needtosave = true;
                                }
                            } else if (!lastWifiSsid.equals("") && ((m.general_rule.equals("wifi_disconnected")) || (m.general_rule.equals("wifi_network_disconnected") && (m.general_wifi_wifinetwork.equals(lastWifiSsid) || m.general_wifi_wifinetwork.equals(lastWifiBssid)) ))) {
                                if (m.general_type.equals("disallowrunning") && m._advanced_forcestop) {
                                    stopSync(p.general_uniqueid);
                                    needtosave = true;
                                }
                            }
                        }
                    }
                    // Remembered only after the rules ran, since the disconnected checks above
                    // read the previous values.
                    lastWifiBssid = _BSSID;
                    lastWifiSsid = _SSID;
                }
            } else {
                // "" marks wifi already known as lost; the "-" start value differs from both ""
                // and any real reading, so the first broadcast after start is always handled.
                if (lastWifiSsid.equals("") && lastWifiBssid.equals(""))
                    return;
                else {
                    logMessage("Wifi connection was lost...", "wifi", "update");

                    //last one we had
                    for (DataSyncprofiles p : syncProfiles) {
                        for (DataSyncprofilesStartStop m : p.general_data_startstop) {
                            if ((m.general_type.equals("wifi_disconnected")) || (m.general_type.equals("wifi_network_disconnected") && (m.general_wifi_wifinetwork.equals(lastWifiSsid) || m.general_wifi_wifinetwork.equals(lastWifiBssid)) )) {
                                runStartStop(p,m);
                                needtosave = true;
                            }
                        }
                        for (DataSyncprofilesCondition m : p.general_data_conditions) {
                            if ((m.general_rule.equals("wifi_disconnected")) || (m.general_rule.equals("wifi_network_disconnected") && (m.general_wifi_wifinetwork.equals(lastWifiSsid) || m.general_wifi_wifinetwork.equals(lastWifiBssid)) )) {
                                if (m.general_type.equals("disallowrunning") && m._advanced_forcestop) {
                                    stopSync(p.general_uniqueid);
                                    needtosave = true;
                                }
                            }
                        }
                    }
                    // Cleared to "" so later broadcasts without wifi return early until a new
                    // connection appears.
                    lastWifiBssid = "";
                    lastWifiSsid = "";
                }
            }

            if (needtosave)
                saveData();
        } catch (Exception e) {}
    }

    //phone/call
    public void handleCallState(Intent intent) {
        // Fires "call" rules when the phone starts ringing; every other call state is ignored.
        try {
            Bundle extras = intent.getExtras();
            if (extras == null)
                return;
            String phoneState = extras.getString("state");
            if (phoneState == null)
                return;
            if (!phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING))
                return;

            boolean needtosave = false;
            String incomingNumber = extras.getString("incoming_number");
            for (DataSyncprofiles p : syncProfiles) {
                for (DataSyncprofilesStartStop m : p.general_data_startstop) {
                    // An empty general_call_contains_from matches every call; otherwise the
                    // incoming number must contain it, so "12" matches any number containing 12.
                    if (m.general_type.equals("call") && (m.general_call_contains_from.equals("") || incomingNumber.contains(m.general_call_contains_from))) {
                        needtosave = true;
                        logMessage("Call has been received: "+incomingNumber+"...", "call", "update");
                        runStartStop(p,m);
                    }
                }
            }

            if (needtosave)
                saveData();
        } catch (Exception e) {}
    }

    /**
     * Thin receivers registered in onCreate and unregistered in onDestroy; each forwards to its
     * handler method or fires a fixed event name through triggerEvent.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            handleActionBroadcast(arg1);
        } };
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            handleSyncStatusBroadcast(arg1);
        } };
    /**
     * Log broadcasts from other components land in the same list as logMessage entries.
     */
    private BroadcastReceiver logReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            addLogEntry(arg1);
        } };
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            handleWifiChange(arg1);
        } };
    private BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            handleCallState(arg1);
        } };
    //battery
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        // BATTERY_CHANGED is sticky, so it is delivered once at registration and then on every
        // battery change.
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            handlePowerChange(arg1);
        } };
    private BroadcastReceiver batteryLowReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            triggerEvent("battery_low");
        } };
    private BroadcastReceiver batteryOkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            triggerEvent("battery_ok");
        } };
//camera button pressed
    private BroadcastReceiver cameraButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            triggerEvent("camerabutton");
        } };
//dock events
    int lastDockState = -1;
    private BroadcastReceiver dockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            try {
                int state = arg1.getIntExtra(android.content.Intent.EXTRA_DOCK_STATE, -1);
                // A missing dock-state extra reads as -1 and counts as docked, because only
                // EXTRA_DOCK_STATE_UNDOCKED means undocked.
                boolean _isDocked = state != android.content.Intent.EXTRA_DOCK_STATE_UNDOCKED;

                if (!_isDocked && (_isDocked ? 1 : 0) != lastDockState) {
                    lastDockState = (_isDocked ? 1 : 0);
                    triggerEvent("dock_disconnected");
                } else {
                    lastDockState = (_isDocked ? 1 : 0);
                    triggerEvent("dock_connected");
                }
            } catch (Exception ex) { logMessage("Docked error: "+ex.getMessage(), "system", "error"); }
        } };
//media events
    private BroadcastReceiver mediaMountedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            triggerEvent("mediamounted");
        } };
    private BroadcastReceiver mediaUnmountedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            triggerEvent("mediaunmounted");
        } };
//storage events
    private BroadcastReceiver storageLowReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            triggerEvent("storage_low");
        } };
    private BroadcastReceiver storageOkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            triggerEvent("storage_ok");
        } };

    //wakelock
    String wakeLockTag = "Sample Studio";
    /**
     * Held while settings_keepdevicealive is on; null whenever released.
     */
    PowerManager.WakeLock wakeLock = null;
    WifiManager.WifiLock wifiLock = null;
    String wifiLockTag = "Sample Studio";

    /**
     * Incremented after every plugin status broadcast and never reset while the service lives.
     */
    int taskerMessageId  = 1;

    /**
     * Sets the field back to null so updateWakeLock builds a fresh lock next time.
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
     * Writes only the message and a newline; addLogEntry has already put the date and tags into
     * the message.
     */
    private static class LogFormatter extends Formatter {
        @Override
        public String format(LogRecord record) {
            return new StringBuffer().append(record.getMessage()).append("\n").toString();
        }
    }
}
