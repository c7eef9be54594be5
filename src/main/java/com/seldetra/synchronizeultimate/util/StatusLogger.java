/*
 * Reports progress and errors for either a remote account or a sync profile by broadcasting
 * Intents and, when enabled, appending lines to a rotating log file. Each constructor copies
 * logging settings from its source and then calls setupLogger, which creates two reusable
 * broadcast Intents and, when file logging is on, a java.util.logging Logger. logError and
 * logUpdate filter by level, broadcast on the log action and hand the same Intent to
 * writeLogEntry. sendStatus logs non-empty text as an update before broadcasting on the status
 * action.
 */
package com.seldetra.synchronizeultimate.util;

import android.content.Context;
import android.content.Intent;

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

public class StatusLogger {
	
	public Context con;
	DataSaveSettings SAVESET;
	
	/**
	 * Both Intents are created once and reused, so extras from an earlier call stay on them until
	 * overwritten; connection_ip set by logError, for instance, remains on later updates.
	 */
	Intent logIntent;
	Intent statusIntent;
	
	Logger logger;
	
	String from="";
	/**
	 * When true, sendStatus still logs its text but sends no status broadcast.
	 */
	boolean silent = false;
	String appendData="";
	DataRemoteaccounts REMOTEACCOUNT = null;
	DataSyncprofiles SYNCPROFILE = null;
	
	String uniqueId="";
	
	/**
	 * all lets errors and updates through, onlyerrors lets only logError through, and any other
	 * value logs nothing.
	 */
	String loggingLevel = "all";
	boolean logToFile = false;
	/**
	 * onlyerrors limits file output to entries whose data_type is error or error_stop; any other
	 * value writes every entry.
	 */
	String loggingFileType = "all";
	String logFileLocation = "";
	/**
	 * In kilobytes; setupLogger multiplies by 1024, so 1024 gives a limit of 1048576 bytes per
	 * file.
	 */
	long maxFileSize = 1024;
	int maxFiles = 20;
	
	/**
	 * REMOTEACCOUNT must be non-null, as its unique id is read directly; the logging settings come
	 * from the file manager section of savesettings, not from the account.
	 */
	public StatusLogger(Context context, DataSaveSettings savesettings, String from, String appendData, DataRemoteaccounts REMOTEACCOUNT) {
		con = context;
		SAVESET = savesettings;
		this.from = from;
		this.appendData = appendData;
		this.REMOTEACCOUNT = REMOTEACCOUNT;
		
		this.uniqueId = REMOTEACCOUNT.general_uniqueid;
		
		loggingLevel = SAVESET._DataFilemanagerSettings.settings_filemanager_logging;
		logToFile = SAVESET._DataFilemanagerSettings.settings_filemanager_logtofile;
		loggingFileType = SAVESET._DataFilemanagerSettings.settings_filemanager_loggingfiletype;
		logFileLocation = SAVESET._DataFilemanagerSettings.settings_filemanager_logtofile_fileloc;
		maxFileSize = SAVESET._DataFilemanagerSettings.settings_filemanager_logtofile_maxfilesize;
		maxFiles = SAVESET._DataFilemanagerSettings.settings_filemanager_logtofile_maxfiles;
		
		setupLogger();
	}
	
	/**
	 * SYNCPROFILE must be non-null; here every logging setting comes from the profile itself.
	 */
	public StatusLogger(Context context, DataSaveSettings savesettings, String from, String appendData, DataSyncprofiles SYNCPROFILE) {
		con = context;
		SAVESET = savesettings;
		this.from = from;
		this.appendData = appendData;
		this.SYNCPROFILE = SYNCPROFILE;
		
		this.uniqueId = SYNCPROFILE.general_uniqueid;
		
		loggingLevel = SYNCPROFILE.general_logging;
		logToFile = SYNCPROFILE.general_logtofile;
		loggingFileType = SYNCPROFILE.general_loggingfiletype;
		logFileLocation = SYNCPROFILE.general_logtofile_fileloc;
		maxFileSize = SYNCPROFILE.general_logtofile_maxfilesize;
		maxFiles = SYNCPROFILE.general_logtofile_maxfiles;
		
		setupLogger();
	}
	
	public void setupLogger() {
		// The broadcast actions are the package name with .log or .status appended.
		logIntent = new Intent(SAVESET.general_packagename + ".log");
		statusIntent = new Intent(SAVESET.general_packagename + ".status");
		
		if(logToFile==true) {
	        {
	            FileHandler fh;  

	            try {  
	            	// Logger.getLogger returns the same Logger for the same name within the
	            	// process, so every StatusLogger with this uniqueId shares one logger.
	            	logger = Logger.getLogger(uniqueId+"logging");  

	            	Handler aghandlers[] = logger.getHandlers( );
	                // A handler is attached only when the logger has none, so a later StatusLogger
	                // for the same id reuses the existing FileHandler rather than adding a second
	                // one.
	                if(aghandlers.length == 0) {
	                	for(Handler aghandler : aghandlers) {
	                		logger.removeHandler(aghandler);
	                	}
		                // This block configure the logger with handler and formatter  
	    		        fh = new FileHandler(logFileLocation, (int)maxFileSize*1024, maxFiles, true); // true for append
	    	
	    		        // LogFormatter writes only the message, so the file holds exactly the
	    		        // lines built in writeLogEntry.
	    		        fh.setFormatter(new LogFormatter());
	    	
	    		        logger.addHandler(fh);
	    		        // Keeps records away from the parent loggers' handlers, so they reach only
	    		        // the file.
	    		        logger.setUseParentHandlers(false);
	                }
	            } catch (Exception e) {  
	            }
	        }
		}
	}

	/**
	 * Runs only at level all or onlyerrors; appendData must be non-null here because equals is
	 * called on it. After broadcasting and writing, the method blocks the calling thread for 100
	 * ms.
	 */
	public void logError(String data) {
		if(loggingLevel.equals("all") || loggingLevel.equals("onlyerrors")) {
			
			logIntent.putExtra("time", new Date().getTime());
			logIntent.putExtra("from", from);
			
			if(REMOTEACCOUNT!=null) {
				logIntent.putExtra("filemanager_uniqueid", REMOTEACCOUNT.general_uniqueid);
				logIntent.putExtra("filemanager_name", REMOTEACCOUNT.general_name);
			}
			
			if(SYNCPROFILE!=null) {
				logIntent.putExtra("sync_uniqueid", SYNCPROFILE.general_uniqueid);
				logIntent.putExtra("sync_name", SYNCPROFILE.general_name);
			}
			
			if(!appendData.equals("")) {
				logIntent.putExtra("data_append", appendData);
			}
			
			logIntent.putExtra("connection_ip", "");
			
			logIntent.putExtra("data_type", "error");
			logIntent.putExtra("data_message", data);
			
			con.sendBroadcast(logIntent);
			
			writeLogEntry(logIntent);
			
			try { Thread.sleep(100); } catch(Exception e) {}
		}
	}
	
	/**
	 * Runs only at level all; unlike logError, it accepts a null appendData.
	 */
	public void logUpdate(String data) {
		if(loggingLevel.equals("all")) {
			logIntent.putExtra("time", new Date().getTime());
			logIntent.putExtra("from", from);
			
			if(REMOTEACCOUNT!=null) {
				logIntent.putExtra("filemanager_uniqueid", REMOTEACCOUNT.general_uniqueid);
				logIntent.putExtra("filemanager_name", REMOTEACCOUNT.general_name);
			}
			
			if(SYNCPROFILE!=null) {
				logIntent.putExtra("sync_uniqueid", SYNCPROFILE.general_uniqueid);
				logIntent.putExtra("sync_name", SYNCPROFILE.general_name);
			}
			
			if(appendData!=null && !appendData.equals("")) {
				logIntent.putExtra("data_append", appendData);
			}
			
			logIntent.putExtra("data_type", "update");
			logIntent.putExtra("data_message", data);
			
			con.sendBroadcast(logIntent);
			
			writeLogEntry(logIntent);
		}
	}
	
	/**
	 * data must be non-null; non-empty text is first logged as an update, subject to the level,
	 * and then the status broadcast carries type and the three flags unless silent is set.
	 */
	public void sendStatus(String data, String type, boolean error, boolean cancelled, boolean donejob, boolean allowedtorun) {
		if(!data.equals("")) {
			logUpdate(data);
		}
		
		if(silent) {
			return;
		}
		
		statusIntent.putExtra("time", new Date().getTime());
		statusIntent.putExtra("from", from);
		
		if(REMOTEACCOUNT!=null) {
			statusIntent.putExtra("filemanager_uniqueid", REMOTEACCOUNT.general_uniqueid);
			statusIntent.putExtra("filemanager_name", REMOTEACCOUNT.general_name);
		}
		
		if(SYNCPROFILE!=null) {
			statusIntent.putExtra("sync_uniqueid", SYNCPROFILE.general_uniqueid);
			statusIntent.putExtra("sync_name", SYNCPROFILE.general_name);
		}
		
		if(!appendData.equals("")) {
			statusIntent.putExtra("data_append", appendData);
		}
		
		statusIntent.putExtra("data_type", type);
		statusIntent.putExtra("data_message", data);
		statusIntent.putExtra("data_cancelled", cancelled);
		
		statusIntent.putExtra("data_didsomething", donejob);
		statusIntent.putExtra("data_error", error);
		
		statusIntent.putExtra("data_allowedtorun", allowedtorun);
		
		con.sendBroadcast(statusIntent);
	}
	
	/**
	 * Writes one line when file logging is on and the type passes loggingFileType; any failure,
	 * such as a missing data_type, is swallowed. For sync_name Photos, append x and message done,
	 * the line is the formatted time followed by [sync] [Photos] x - done.
	 */
	public void writeLogEntry(final Intent data) {
		
		try {
			if(logToFile==true) {
				/*
				 * loggingfiletype = all, onlyerrors
				 */
				if(!loggingFileType.equals("onlyerrors") ||
						(data.getStringExtra("data_type").equals("error") || data.getStringExtra("data_type").equals("error_stop"))) {
					
					long time = 0;
					try { time = data.getLongExtra("time", 0); } catch(Exception e) {}
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					
					String append = "";
					if(data.getStringExtra("data_append")!=null && !data.getStringExtra("data_append").equals("")) {
						append = " " + data.getStringExtra("data_append");
					}
					
					String t="";
					String filemanager_name = data.getStringExtra("filemanager_name");
					String sync_name = data.getStringExtra("sync_name");
					String other_name = data.getStringExtra("other_name");
					String data_message = data.getStringExtra("data_message");
					
					// The tag comes from the first name present: file manager, then sync, then
					// other_name, else none.
					if(filemanager_name!=null) {
						t = sdf.format(time) + " [filemanager] [" + filemanager_name + "]" + append + " - " + data_message;
					} else if(sync_name!=null) {
						t = sdf.format(time) + " [sync] [" + sync_name + "]" + append + " - " + data_message;
					} else if(other_name!=null) {
						t = sdf.format(time) + " [" + other_name + "]" + append + " - " + data_message;
					} else {
						t = sdf.format(time) + append + " - " + data_message;
					}
					
					// Error lines are wrapped in double asterisks.
					if(data.getStringExtra("data_type").equals("error") || data.getStringExtra("data_type").equals("error_stop")) {
						t="**" + t + "**";
					}
					
					logger.info(t);
					
				}
			}
		} catch(Exception e) {}
	}
	
    /**
     * Emits the bare message plus a newline, without the logger's own timestamp or level, since
     * each line already starts with its time.
     */
    private static class LogFormatter extends Formatter{   
        @Override  
        public String format(LogRecord record) {
            StringBuffer sb = new StringBuffer();  
            sb.append(record.getMessage()).append("\n");  
            return sb.toString();  
        }  
    }
}
