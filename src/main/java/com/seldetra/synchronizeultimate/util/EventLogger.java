/*
 * Reports progress and error messages for one remote account or one sync profile: each message
 * goes out as an Android broadcast and can also be written to a rotating log file. A constructor
 * copies the account's or profile's logging settings into fields and then calls initLogger, which
 * builds the two reusable broadcast intents and, when file logging is on, attaches a FileHandler
 * to a logger named after the owner's unique id. broadcastUpdate and broadcastError fill the
 * shared log intent, send it and hand it to writeLogEntry. writeLogEntry rebuilds a text line from
 * the intent's extras. broadcastStatus sends a separate status intent that callers can suppress.
 */
package com.seldetra.synchronizeultimate.util;

import android.content.Context;
import android.content.Intent;

import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanagerSettings;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class EventLogger {
    public Context context;
    DataSaveSettings saveSettings;
    String sourceName = "";
    boolean statusSuppressed = false; //if true then no status update will be send
    String appendText = ""; //will be added behind the source
    DataRemoteaccounts remoteAccount = null; //to send file manager details, else sync profile details (but not both!)
    DataSyncprofiles syncProfile = null; //to send file manager details, else sync profile details (but not both!)
    /**
     * Both intents are created once in initLogger and reused for every message, so each send
     * overwrites the extras it sets and keeps any other extras from earlier sends.
     */
    Intent logIntent, statusIntent;
    /**
     * Taken from the owner's general_uniqueid and used to build the logger name, so all
     * EventLoggers for the same account or profile share one logger.
     */
    String uniqueId = "";

    /**
     * Only "all" lets broadcastUpdate send anything; "all" and "onlyerrors" let broadcastError
     * send; any other value silences both.
     */
    String logLevel = "all";
    boolean logToFile = false;
    /**
     * When "onlyerrors", writeLogEntry drops every line whose data_type is not "error" or
     * "error_stop".
     */
    String logFileType = "all";
    String logFilePath = "";
    /**
     * Kept in kilobytes; initLogger multiplies by 1024 to get the byte limit for each log file.
     */
    long maxFileSize = 1024;
    int maxFileCount = 20;
    /**
     * Stays null unless logToFile is set and initLogger gets far enough to call Logger.getLogger;
     * writeLogEntry relies on its outer catch when it is null.
     */
    Logger logger;

    /**
     * Takes its log settings from the app-wide file manager settings rather than from the account;
     * remoteAccount must not be null because its id is read at once.
     */
    public EventLogger(Context context, DataSaveSettings saveSettings, String sourceName, String appendText, DataRemoteaccounts remoteAccount) {
        this.context = context;
        this.saveSettings = saveSettings;
        this.sourceName = sourceName;
        this.appendText = appendText;
        this.remoteAccount = remoteAccount;

        uniqueId = remoteAccount.general_uniqueid;

        //settings
        DataFilemanagerSettings settings = saveSettings._DataFilemanagerSettings;
        logLevel = settings.settings_filemanager_logging;
        logToFile = settings.settings_filemanager_logtofile;
        logFileType = settings.settings_filemanager_loggingfiletype;
        logFilePath = settings.settings_filemanager_logtofile_fileloc;
        maxFileSize = settings.settings_filemanager_logtofile_maxfilesize;
        maxFileCount = settings.settings_filemanager_logtofile_maxfiles;

        initLogger();
    }

    /**
     * Takes its log settings from the sync profile itself; syncProfile must not be null, since its
     * id and settings are read at once.
     */
    public EventLogger(Context context, DataSaveSettings saveSettings, String sourceName, String appendText, DataSyncprofiles syncProfile) {
        this.context = context;
        this.saveSettings = saveSettings;
        this.sourceName = sourceName;
        this.appendText = appendText;
        this.syncProfile = syncProfile;


        uniqueId = syncProfile.general_uniqueid;

        //settings
        logLevel = syncProfile.general_logging;
        logToFile = syncProfile.general_logtofile;
        logFileType = syncProfile.general_loggingfiletype;
        logFilePath = syncProfile.general_logtofile_fileloc;
        maxFileSize = syncProfile.general_logtofile_maxfilesize;
        maxFileCount = syncProfile.general_logtofile_maxfiles;

        initLogger();
    }

    /**
     * Must run after the settings fields are filled, because logToFile, logFilePath and the size
     * and count limits decide whether and how the file handler is built.
     */
    public void initLogger() {
        logIntent = new Intent(saveSettings.general_packagename + ".log");
        statusIntent = new Intent(saveSettings.general_packagename + ".status");

        if (logToFile) {
            try {
                // Logger.getLogger returns the same instance for the same name, so a second
                // EventLogger for one owner gets the logger the first one set up.
                logger = Logger.getLogger(uniqueId + "logging");
                Handler[] handlers = logger.getHandlers();
                // A handler is attached only when the shared logger has none, so repeated
                // construction for the same owner does not open the same file twice or write each
                // line twice.
                if (handlers.length == 0) {
                    for (Handler handler : handlers) {
                        logger.removeHandler(handler);
                    }
                    // the configured maximum file size is in kilobytes
                    FileHandler handler = new FileHandler(logFilePath, (int) maxFileSize * 1024, maxFileCount, true);

                    handler.setFormatter(new LogFormatter());
                    logger.addHandler(handler);
                    // Without this, each line would also go to the parent loggers' handlers, such
                    // as the console.
                    logger.setUseParentHandlers(false);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Works only from the intent's extras, so it writes the same text that was broadcast. Any
     * exception, for example a missing data_type extra or a null logger, ends in the outer catch
     * and nothing is written.
     */
    public void writeLogEntry(Intent intent) {
        try {
            if (logToFile) {
                if (logFileType.equals("onlyerrors")) {
                    if (!intent.getStringExtra("data_type").equals("error") && !intent.getStringExtra("data_type").equals("error_stop"))
                        return;
                }

                // Falls back to 0, which formats as the epoch start, if the extra is missing or
                // cannot be read.
                long timeLong = 0;
                try {
                    timeLong = intent.getLongExtra("time", 0);
                } catch (Exception e) {
                }
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String logLine = simpleDateFormat.format(timeLong);

                String paddingLeft = "";
                if (intent.getStringExtra("data_append") != null && !intent.getStringExtra("data_append").equals(""))
                    paddingLeft = " " + intent.getStringExtra("data_append");
                String _name1 = intent.getStringExtra("filemanager_name");
                String _name2 = intent.getStringExtra("sync_name");
                String _name3 = intent.getStringExtra("other_name");
                String _msg = intent.getStringExtra("data_message");
                // Builds "<time> [filemanager] [name] <append> - msg", "<time> [sync] [name]
                // <append> - msg", "<time> [other] <append> - msg" or "<time> <append> - msg". The
                // first name extra that is present wins, and the append part only appears when
                // data_append is non-empty.
                if (_name1 != null)
                    logLine = logLine + " [filemanager]" + " [" + _name1 + "]" + paddingLeft + " - " + _msg;
                else if (_name2 != null)
                    logLine = logLine + " [sync]" + " [" + _name2 + "]" + paddingLeft + " - " + _msg;
                else if (_name3 != null)
                    logLine = logLine + " [" + _name3 + "]" + paddingLeft + " - " + _msg;
                else
                    logLine = logLine + paddingLeft + " - " + _msg;

                // Error lines are wrapped in double asterisks, so "t - failed" becomes "**t -
                // failed**".
                if (intent.getStringExtra("data_type").equals("error") || intent.getStringExtra("data_type").equals("error_stop")) {
                    logLine = "**" + logLine + "**";
                }

                // Logged at INFO level whatever the message type; LogFormatter writes only this
                // text and a newline.
                logger.info(logLine);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Sends an "update" log broadcast and then writes the file line; when logLevel is anything but
     * "all", both are skipped.
     */
    public void broadcastUpdate(String text) {
        if (logLevel.equals("all")) {
            //NEVER suppressed
            logIntent.putExtra("time", new Date().getTime());
            logIntent.putExtra("from", sourceName);

            if (remoteAccount != null) {
                logIntent.putExtra("filemanager_uniqueid", remoteAccount.general_uniqueid);
                logIntent.putExtra("filemanager_name", remoteAccount.general_name);
            }

            if (syncProfile != null) {
                logIntent.putExtra("sync_uniqueid", syncProfile.general_uniqueid);
                logIntent.putExtra("sync_name", syncProfile.general_name);
            }

            if (appendText != null && !appendText.equals(""))
                logIntent.putExtra("data_append", appendText);

            logIntent.putExtra("data_type", "update");
            logIntent.putExtra("data_message", text);
            // The broadcast goes out before the file write, so a failure in writeLogEntry, which
            // catches its own exceptions, does not stop delivery.
            context.sendBroadcast(logIntent);

            writeLogEntry(logIntent);
        }
    }

    /**
     * Non-empty text is first sent as an ordinary update, which still depends on logLevel. The
     * status broadcast then carries the caller's type and the four flags. statusSuppressed blocks
     * only the status part, and text must not be null.
     */
    public void broadcastStatus(String text, String type, boolean error, boolean cancelled, boolean didsomething, boolean allowedtorun) {
        if (!text.equals("")) {
            broadcastUpdate(text);
        }

        if (statusSuppressed) return;

        statusIntent.putExtra("time", new java.util.Date().getTime());
        statusIntent.putExtra("from", sourceName);
        if (remoteAccount != null) {
            statusIntent.putExtra("filemanager_uniqueid", remoteAccount.general_uniqueid);
            statusIntent.putExtra("filemanager_name", remoteAccount.general_name);
        }
        if (syncProfile != null) {
            statusIntent.putExtra("sync_uniqueid", syncProfile.general_uniqueid);
            statusIntent.putExtra("sync_name", syncProfile.general_name);
        }
        if (!appendText.equals(""))
            statusIntent.putExtra("data_append", appendText);
        statusIntent.putExtra("data_type", type);
        statusIntent.putExtra("data_message", text);
        statusIntent.putExtra("data_cancelled", cancelled);
        statusIntent.putExtra("data_didsomething", didsomething);
        statusIntent.putExtra("data_error", error);
        statusIntent.putExtra("data_allowedtorun", allowedtorun);
        context.sendBroadcast(statusIntent);
    }

    /**
     * Sends an "error" log broadcast when logLevel is "all" or "onlyerrors", then writes the file
     * line, which is kept even under the "onlyerrors" file filter.
     */
    public void broadcastError(String text) {
        if (logLevel.equals("all") || logLevel.equals("onlyerrors")) {
            //NEVER suppressed
            logIntent.putExtra("time", new Date().getTime());
            logIntent.putExtra("from", sourceName);

            if (remoteAccount != null) {
                logIntent.putExtra("filemanager_uniqueid", remoteAccount.general_uniqueid);
                logIntent.putExtra("filemanager_name", remoteAccount.general_name);
            }

            if (syncProfile != null) {
                logIntent.putExtra("sync_uniqueid", syncProfile.general_uniqueid);
                logIntent.putExtra("sync_name", syncProfile.general_name);
            }

            if (!appendText.equals(""))
                logIntent.putExtra("data_append", appendText);

            // Sets connection_ip to empty on the shared intent, so the key stays present, with
            // that value, on later updates too.
            logIntent.putExtra("connection_ip", "");

            logIntent.putExtra("data_type", "error");
            logIntent.putExtra("data_message", text);
            context.sendBroadcast(logIntent);

            writeLogEntry(logIntent);

            //pause 0.1 sec
            try {
                // Each reported error holds the calling thread for 100 ms; an interruption is
                // swallowed.
                Thread.sleep(100);
            } catch (Exception e) {

            }
        }
    }

    //the names its callers use for the log line and the error line
    public void log(String text) { broadcastUpdate(text); }
    public void logInfo(String text) { broadcastUpdate(text); }
    public void info(String text) { broadcastUpdate(text); }
    public void showStatus(String text) { broadcastUpdate(text); }
    public void reportMessage(String text) { broadcastUpdate(text); }
    /**
     * The three error aliases go through broadcastError, so they still send at the "onlyerrors"
     * level, unlike the update aliases above.
     */
    public void logError(String text) { broadcastError(text); }
    public void error(String text) { broadcastError(text); }
    public void showError(String text) { broadcastError(text); }

    /**
     * Emits only the message and a newline, without the logger's own timestamp or level, because
     * writeLogEntry already puts the time at the start of each line.
     */
    private static class LogFormatter extends Formatter {
        @Override
        public String format(LogRecord record) {
            StringBuffer sb = new StringBuffer();
            sb.append(record.getMessage()).append("\n");
            return sb.toString();
        }
    }
}
