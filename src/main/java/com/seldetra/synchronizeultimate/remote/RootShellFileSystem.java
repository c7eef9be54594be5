/*
 * Runs file and app operations on the device as root by building shell command lines, handing them
 * to RootTools' root shell and blocking in waitForCommand until each one finishes. initialize must
 * run first: it checks su, probes for BusyBox, toolbox or plain binaries, and sets commandPrefix
 * and the per-tool flags that the other methods test before choosing a shell command or a
 * fallback. listFiles turns the output of a stat loop, or of ls -la, into descriptors through
 * parseStatLine or parseLsLine, and these may run further stat and ls commands and read the file
 * through java.io.File. The chmod, chown, ln and rm operations are wrapped in remountWritable and
 * restoreMount, which share one remembered mount point and state. The static methods batch pm,
 * kill, split, wipe and cat lines for a job and show the first output line as a toast.
 */
package com.seldetra.synchronizeultimate.remote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import com.seldetra.synchronizeultimate.library.dataserializable.DataJobPart;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJobPartFile;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.serviceAll;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.FileUtils;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootShell.execution.Shell;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.containers.Mount;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The DefaultLocale and SimpleDateFormat lint warnings are silenced for the whole class. The touch
 * timestamps are formatted with SimpleDateFormat in the default locale, extensions are lower-cased
 * in the default locale, and only parseDateToMillis sets Locale.ENGLISH explicitly.
 */
@SuppressLint({ "DefaultLocale", "SimpleDateFormat" })
public class RootShellFileSystem extends RemoteClient {
	
    // Only hands the arguments to RemoteClient; no command can be built correctly until
    // initialize() has set the tool flags and commandPrefix.
    public RootShellFileSystem(Context _context, EventLogger _jobCallback, DataRemoteaccounts _account) {
        super(_context, _jobCallback, _account);
    }
    
    // Parallel lists filled by initialize: a name belongs to the id at the same index, so an id
    // found at index 2 of userIds takes userNames.get(2). listFiles uses them to name owners and
    // groups that stat or ls left blank or reported as UNKNOWN, and to name app owners by UID.
    ArrayList<String> userIds = null;
    ArrayList<String> userNames = null;
    
	// Tool flags set by initialize from the chosen command source. Each is tested before the
	// matching shell command is used; when it is false the caller throws or goes straight to its
	// Java or RootTools fallback.
	boolean busyboxFound = false;
	boolean toolboxFound = false;
	boolean lsAvailable = false;
	boolean statAvailable = false;
	boolean cpAvailable = false;
	boolean catAvailable = false;
	boolean mvAvailable = false;
	boolean mkdirAvailable = false;
	boolean rmAvailable = false;
	// Placed in front of the ls, stat, cp, mv, rm, mkdir, chmod, chown and ln commands: "busybox
	// ", "toolbox " or empty to call binaries by plain name. The touch, pm, split, wipe and cat
	// lines are built without it.
	public String commandPrefix = "";
	// Output buffers filled line by line by the callback of the command that is then awaited. Each
	// is reset just before its command is added. Because they are instance state shared by every
	// call, one instance must run only one such command at a time.
	public String listOutput = "";
	public String secondListOutput = "";
	public String linkListOutput = "";
	public String symlinkOutput = "";	
	public String statOutput = "";	
	public String dataOutput = "";
	public String errorOutput = "";
	
	// Used on the ls -l -d output for a link target. Because matches() needs the whole line, the
	// line must be a d-type permission string, two fields, a ten-character date such as 2020-01-05
	// and an HH:MM time at the very end.
	Pattern dirEntryPattern = Pattern.compile("d[rwx-]{9}\\s+\\S+\\s+\\S+\\s+[0-9-]{10}\\s+\\d{2}:\\d{2}$");
	
	//regular expressions for parsing ls output
	Pattern lsTimePattern = Pattern.compile("^([bcdlsp-][-r][-w][-xsS][-r][-w][-xsS][-r][-w][-xstST])\\s+(\\S+)\\s+(\\S+)\\s+([\\d\\s,]*)\\s+(\\d{4}-\\d\\d-\\d\\d)\\s+(\\d\\d:\\d\\d)\\s+(.*)$");
	// In lsTimePattern and lsDatePattern, group 1 is the permission string with its type letter, 2
	// the owner, 3 the group and 4 the size. The size accepts digits, spaces and commas, so a
	// device's "10, 59" fits. The date follows and the name is last. lsDatePattern captures a
	// month-name date ending in a year or a time, such as "Mar 5 2019" or "Mar 5 14:30", as one
	// group.
	Pattern lsDatePattern = Pattern.compile("^([bcdlsp-][-r][-w][-xsS][-r][-w][-xsS][-r][-w][-xstST])\\s+(\\S+)\\s+(\\S+)\\s+([\\d\\s,]*)\\s+((?:Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)\\s+\\d{1,2}\\s+(?:\\d{4}|\\d{1,2}:\\d{2}))\\s+(.*)$");
	// The two Size patterns add a link-count column as group 2, which moves owner, group, size and
	// date one group later. parseLsLine tries them only after both patterns without that column
	// fail.
	Pattern lsSizeTimePattern = Pattern.compile("^([bcdlsp-][-r][-w][-xsS][-r][-w][-xsS][-r][-w][-xstST])\\s+([\\d\\s,]*)\\s+(\\S+)\\s+(\\S+)\\s+([\\d\\s,]*)\\s+(\\d{4}-\\d\\d-\\d\\d)\\s+(\\d\\d:\\d\\d)\\s+(.*)$");
	Pattern lsSizeDatePattern = Pattern.compile("^([bcdlsp-][-r][-w][-xsS][-r][-w][-xsS][-r][-w][-xstST])\\s+([\\d\\s,]*)\\s+(\\S+)\\s+(\\S+)\\s+([\\d\\s,]*)\\s+((?:Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)\\s+\\d{1,2}\\s+(?:\\d{4}|\\d{1,2}:\\d{2}))\\s+(.*)$");
	
	//mount state handling
	String remountPath = "";
	// remountPath and mountState form a single slot. remountWritable writes it and restoreMount
	// reads it, so each remount must be restored before the next one begins.
	String mountState = "";
	
	// Builds one "pm clear <package>" line per job file, with package names escaped, and runs them
	// all as a single root command, returning only after the command has finished.
	public static void clearAppData(final serviceAll service, DataJobPart _DataJobPart_apps) throws Exception {
		ArrayList<String> _commands	= new ArrayList<String>();
		for (DataJobPartFile _DataJobPartFile_e : _DataJobPart_apps._DataJobPartFile_array)
			_commands.add("pm clear " + escapeShellPath(_DataJobPartFile_e._DataRemoteaccountsFiles_file.getPackageName()));
		
		// One command object carries every line built above. The override shows only the first
		// line passed to commandOutput() as a toast, whatever its content, then always hands the line to
		// super.
		Command _command = new Command(0, _commands.toArray(new String[0]) ) {
			// Set on the first output line so that later lines queue no further toasts.
			boolean gelukt = false;
			@Override
		    public void commandOutput(int id, final String line) {
		        try {
		        	if (!gelukt) {
		        	gelukt = true;
		        	
			    	// Toast needs a thread with a Looper, so the toast is posted to the service's
			    	// handler instead of being made inside the output callback.
			    	service.handler.post(new Runnable() {
			    		public void run() {
			    			try {
					    		Toast.makeText(service, ""+line, Toast.LENGTH_SHORT).show();}
			    			catch (Exception e) {}
			    		};
			    	});
		        	
		        	}
		        } catch (Exception e) { }
				// Calling super keeps the library's default handling for every output line,
				// including the lines after the first.
				super.commandOutput(id, line);
			}
		};
		
		// add only queues the command on the root shell. waitForCommand is what makes this method
		// block until every pm line has run.
		RootTools.getShell(true).add(_command);
		waitForCommand(RootTools.getShell(true), _command);
		
	}
	
	// Sends SIGKILL to each job entry whose PID is above zero; entries with a PID of 0 or less are
	// skipped. After the wait, a fixed "Done." toast is posted in addition to any output toast.
	public static void killProcesses(final serviceAll service, DataJobPart _DataJobPart_processes) throws Exception {
		ArrayList<String> _commands	= new ArrayList<String>();
		for (DataJobPartFile _DataJobPartFile_e : _DataJobPart_processes._DataJobPartFile_array)
			if (_DataJobPartFile_e._DataRemoteaccountsFiles_file.getPID()>0)
				_commands.add("kill -KILL " + _DataJobPartFile_e._DataRemoteaccountsFiles_file.getPID());
		
		Command _command = new Command(0, _commands.toArray(new String[0]) ) {
			boolean gelukt = false;
			@Override
		    public void commandOutput(int id, final String line) {
		        try {
		        	if (!gelukt) {
		        	gelukt = true;
		        	
			    	service.handler.post(new Runnable() {
			    		public void run() {
			    			try {
					    		Toast.makeText(service, ""+line, Toast.LENGTH_SHORT).show();}
			    			catch (Exception e) {}
			    		};
			    	});
		        	
		        	}
		        } catch (Exception e) { }
				super.commandOutput(id, line);
			}
		};
		
		RootTools.getShell(true).add(_command);
		waitForCommand(RootTools.getShell(true), _command);

    	// Posted only after waitForCommand returns, so it comes after the whole batch has run.
    	service.handler.post(new Runnable() {
    		public void run() {
    			try {
		    		Toast.makeText(service, "Done.", Toast.LENGTH_SHORT).show();}
    			catch (Exception e) {}
    		};
    	});
		
	}
	
	// With _disable true each job package gets a "pm disable <package>" line, otherwise a "pm
	// enable <package>" line. A reboot warning toast is posted once all lines have finished.
	public static void setPackagesEnabled(final serviceAll service, DataJobPart _DataJobPart_apps, boolean _disable) throws Exception {
		String enableDisable = "";
		if (_disable) enableDisable = "pm "+"disable ";
		else enableDisable = "pm "+"enable ";
		
		ArrayList<String> _commands	= new ArrayList<String>();
		for (DataJobPartFile _DataJobPartFile_e : _DataJobPart_apps._DataJobPartFile_array)
			_commands.add(enableDisable + escapeShellPath(_DataJobPartFile_e._DataRemoteaccountsFiles_file.getPackageName()));

		Command _command = new Command(0, _commands.toArray(new String[0]) ) {
			boolean gelukt = false;
			@Override
		    public void commandOutput(int id, final String line) {
		        try {
		        	if (!gelukt) {
		        	gelukt = true;
		        	
			    	service.handler.post(new Runnable() {
			    		public void run() {
			    			try {
					    		Toast.makeText(service, ""+line, Toast.LENGTH_SHORT).show();}
			    			catch (Exception e) {}
			    		};
			    	});
		        	
		        	}
		        } catch (Exception e) { }
				super.commandOutput(id, line);
			}
		};
		
		RootTools.getShell(true).add(_command);
		waitForCommand(RootTools.getShell(true), _command);

    	service.handler.post(new Runnable() {
    		public void run() {
    			try {
		    		Toast.makeText(service, "Warning. You might have to reboot your Android device to see the changes.", Toast.LENGTH_SHORT).show();}
    			catch (Exception e) {}
    		};
    	});
		
	}
	
	// Turns the job's install options into pm install flags in a fixed order, then adds one line
	// per APK path, escaped for the shell.
	public static void installApps(final serviceAll service, DataJobPart _DataJobPart_apps) throws Exception {
		boolean _app_install_forwardlock		= _DataJobPart_apps._root_app_install_forwardlock;
		boolean _app_install_reinstallexistingapp = _DataJobPart_apps._root_app_install_reinstallexistingapp;
		boolean _app_install_allowtestapks		= _DataJobPart_apps._root_app_install_allowtestapks;
		boolean _app_install_allowversiondowngrade = _DataJobPart_apps._root_app_install_allowversiondowngrade;
		String _app_install_location			= _DataJobPart_apps._root_app_install_location;
		
		boolean _root_app_install_custom_installerpackagename_enabled		= _DataJobPart_apps._root_app_install_custom_installerpackagename_enabled;
		String _root_app_install_custom_installerpackagename				= _DataJobPart_apps._root_app_install_custom_installerpackagename;
		
		// Example: with forward lock and reinstall on, location "sharedmassstorage", and a custom
		// installer "com.x.y" enabled, the prefix is "pm install -l -r -s -i com.x.y ", followed
		// by the APK path.
		String install = "pm " + "install ";
		if (_app_install_forwardlock) install += "-l ";
		if (_app_install_reinstallexistingapp) install += "-r ";
		if (_app_install_allowtestapks) install += "-t ";
		if (_app_install_allowversiondowngrade) install += "-d ";
		// equals is called on _app_install_location, so it must not be null. Any value other than
		// the two tested adds no location flag.
		if (_app_install_location.equals("sharedmassstorage")) install += "-s ";
		else if (_app_install_location.equals("internalsystemmemory")) install += "-f ";
		// The installer name is used only when it is enabled and non-empty. It is escaped so that
		// it stays a single shell word.
		if (_root_app_install_custom_installerpackagename_enabled && !_root_app_install_custom_installerpackagename.equals("")) install += "-i "+escapeShellPath(_root_app_install_custom_installerpackagename)+" ";

		ArrayList<String> _commands	= new ArrayList<String>();
		for (DataJobPartFile _DataJobPartFile_e : _DataJobPart_apps._DataJobPartFile_array)
			_commands.add(install + _DataJobPartFile_e._DataRemoteaccountsFiles_file.getPathEscapedForShell());
		
		Command _command = new Command(0, _commands.toArray(new String[0]) ) {
			boolean gelukt = false;
			@Override
		    public void commandOutput(int id, final String line) {
		        try {
		        	if (!gelukt) {
		        	gelukt = true;
		        	
			    	service.handler.post(new Runnable() {
			    		public void run() {
			    			try {
					    		Toast.makeText(service, ""+line, Toast.LENGTH_SHORT).show();}
			    			catch (Exception e) {}
			    		};
			    	});
		        	
		        	}
		        } catch (Exception e) { }
				super.commandOutput(id, line);
			}
		};
		
		RootTools.getShell(true).add(_command);
		waitForCommand(RootTools.getShell(true), _command);
		
	}
	
	// Picks the split mode from _split_spliton: "sizebytes" adds -b, "lines" adds -l, and "chunks"
	// adds -n with the amount cast to int. Any other value leaves a bare "split ". For example,
	// chunks with amount 4 gives "split -n 4 <path>" for each job file.
	public static void splitFiles(final serviceAll service, DataJobPart _DataJobPart_apps) throws Exception {
		String spliton	= "split ";
		if (_DataJobPart_apps._split_spliton.equals("sizebytes")) spliton = "split "+"-b "+_DataJobPart_apps._split_amount+" ";
		else if (_DataJobPart_apps._split_spliton.equals("lines")) spliton = "split "+"-l "+_DataJobPart_apps._split_amount+" ";
		else if (_DataJobPart_apps._split_spliton.equals("chunks")) spliton = "split "+"-n "+(int)_DataJobPart_apps._split_amount+" ";
		
		ArrayList<String> _commands	= new ArrayList<String>();
		for (DataJobPartFile _DataJobPartFile_e : _DataJobPart_apps._DataJobPartFile_array)
			_commands.add(spliton + _DataJobPartFile_e._DataRemoteaccountsFiles_file.getPathEscapedForShell());
		
		Command _command = new Command(0, _commands.toArray(new String[0]) ) {
			boolean gelukt = false;
			@Override
		    public void commandOutput(int id, final String line) {
		        try {
		        	if (!gelukt) {
		        	gelukt = true;
		        	
			    	service.handler.post(new Runnable() {
			    		public void run() {
			    			try {
					    		Toast.makeText(service, ""+line, Toast.LENGTH_SHORT).show();}
			    			catch (Exception e) {}
			    		};
			    	});
		        	
		        	}
		        } catch (Exception e) { }
				super.commandOutput(id, line);
			}
		};
		
		RootTools.getShell(true).add(_command);
		waitForCommand(RootTools.getShell(true), _command);
		
	}
	
	// -k is added when the job asks to keep the app's data. Each escaped package name gets its own
	// pm uninstall line in the same batch command.
	public static void uninstallApps(final serviceAll service, DataJobPart _DataJobPart_apps) throws Exception {
		boolean _app_uninstall_keepdata = _DataJobPart_apps._root_app_uninstall_keepdata;

		String uninstall = "pm " + "uninstall ";
		if (_app_uninstall_keepdata) uninstall += "-k ";
		
		ArrayList<String> _commands	= new ArrayList<String>();
		for (DataJobPartFile _DataJobPartFile_e : _DataJobPart_apps._DataJobPartFile_array)
			_commands.add(uninstall + escapeShellPath(_DataJobPartFile_e._DataRemoteaccountsFiles_file.getPackageName()));

		Command _command = new Command(0, _commands.toArray(new String[0]) ) {
			boolean gelukt = false;
			@Override
		    public void commandOutput(int id, final String line) {
		        try {
		        	if (!gelukt) {
		        	gelukt = true;
		        	
			    	service.handler.post(new Runnable() {
			    		public void run() {
			    			try {
					    		Toast.makeText(service, ""+line, Toast.LENGTH_SHORT).show();}
			    			catch (Exception e) {}
			    		};
			    	});
		        	
		        	}
		        } catch (Exception e) { }
				super.commandOutput(id, line);
			}
		};

		RootTools.getShell(true).add(_command);
		waitForCommand(RootTools.getShell(true), _command);
		
	}
	
	// Each line starts with the fixed "wipe -f -c -s" options. -r and -q are appended according to
	// the job's recursive and quick flags, ahead of the escaped path.
	public static void wipeFiles(final serviceAll service, DataJobPart _DataJobPart_apps) throws Exception {
		boolean _wipe_recursive = _DataJobPart_apps._wipe_recursive;
		boolean _wipe_quick = _DataJobPart_apps._wipe_quick;
		
		String wipe = "wipe "+"-f -c -s ";
		if (_wipe_recursive) wipe += "-r ";
		if (_wipe_quick) wipe+="-q ";

		ArrayList<String> _commands	= new ArrayList<String>();
		for (DataJobPartFile _DataJobPartFile_e : _DataJobPart_apps._DataJobPartFile_array)
			_commands.add(wipe + _DataJobPartFile_e._DataRemoteaccountsFiles_file.getPathEscapedForShell());

		Command _command = new Command(0, _commands.toArray(new String[0]) ) {
			boolean gelukt = false;
			@Override
		    public void commandOutput(int id, final String line) {
		        try {
		        	if (!gelukt) {
		        	gelukt = true;
		        	
			    	service.handler.post(new Runnable() {
			    		public void run() {
			    			try {
					    		Toast.makeText(service, ""+line, Toast.LENGTH_SHORT).show();}
			    			catch (Exception e) {}
			    		};
			    	});
		        	
		        	}
		        } catch (Exception e) { }
				super.commandOutput(id, line);
			}
		};

		RootTools.getShell(true).add(_command);
		waitForCommand(RootTools.getShell(true), _command);
		
	}
	
	// Unlike the other batch methods, this builds a single line: every job path in list order
	// after cat, redirected to the escaped new name, for example "cat a b > c". The order of
	// _DataJobPartFile_array sets the order of the bytes in the result.
	public static void concatenateFiles(final serviceAll service, DataJobPart _DataJobPart_files) throws Exception {
		ArrayList<String> _commands	= new ArrayList<String>();
		String concat = "cat";
		for (DataJobPartFile _DataJobPartFile_e : _DataJobPart_files._DataJobPartFile_array)
			concat += " "+_DataJobPartFile_e._DataRemoteaccountsFiles_file.getPathEscapedForShell();
		_commands.add(concat + " > " + escapeShellPath(_DataJobPart_files._name_newname));
		
		Command _command = new Command(0, _commands.toArray(new String[0]) ) {
			boolean gelukt = false;
			@Override
		    public void commandOutput(int id, final String line) {
		        try {
		        	if (!gelukt) {
		        	gelukt = true;
		        	
			    	service.handler.post(new Runnable() {
			    		public void run() {
			    			try {
					    		Toast.makeText(service, ""+line, Toast.LENGTH_SHORT).show();}
			    			catch (Exception e) {}
			    		};
			    	});
		        	
		        	}
		        } catch (Exception e) { }
				super.commandOutput(id, line);
			}
		};
		
		RootTools.getShell(true).add(_command);
		waitForCommand(RootTools.getShell(true), _command);
		
	}
	
	// Blocks the caller until _command.isFinished() returns true; there is no overall timeout. Each round
	// calls _shell.getCommandQueuePositionString(_command), logs progress, then waits on the command for up to 2000 ms. If isFinished()
	// and isExecuting() are both still false, a log line and stack trace are written per the _shell.isExecuting and
	// _shell.isReading flags, and waiting goes on.
	public static void waitForCommand(Shell _shell, Command _command) throws Exception {
	    while (!_command.isFinished()) {
	    	String line = _shell.getCommandQueuePositionString(_command);
	    	
		    RootTools.log("RootTools v4.2", line);
		    RootTools.log("RootTools v4.2", "Processed " + _command.totalOutputProcessed + " of " + _command.totalOutput + " output from command.");
		    // Object.wait must hold the command's monitor or it throws
		    // IllegalMonitorStateException. isFinished() is checked again inside the lock so no wait begins
		    // once it is true. A notify on the command object ends the wait before 2000 ms.
		    synchronized (_command)
		    {
		      try
		      {
		        if (!_command.isFinished()) {
		          _command.wait(2000L);
		        }
		      }
		      catch (InterruptedException e)
		      {
		        e.printStackTrace();
		      }
		    }
		    // These checks only log. A queued command that is neither executing nor finished after
		    // a wait is reported with the shell's isExecuting and isReading state, and the loop
		    // then waits again.
		    if (!_command.isExecuting() && !_command.isFinished()) {
		    	if (!_shell.isExecuting && !_shell.isReading) {
		    		Log.e("RootTools v4.2", "Waiting for a command to be executed in a shell that is not executing and not reading! \n\n Command: " + _command.getCommand());
		    		Exception e = new Exception();
		    		e.setStackTrace(Thread.currentThread().getStackTrace());
		    		e.printStackTrace();
		    	} else if (_shell.isExecuting && !_shell.isReading) {
		    		Log.e("RootTools v4.2", "Waiting for a command to be executed in a shell that is executing but not reading! \n\n Command: " + _command.getCommand());
		    		Exception e = new Exception();
		    		e.setStackTrace(Thread.currentThread().getStackTrace());
		    		e.printStackTrace();
		    	} else {
		    		Log.e("RootTools v4.2", "Waiting for a command to be executed in a shell that is not reading! \n\n Command: " + _command.getCommand());
		    		Exception e = new Exception();
		    		e.setStackTrace(Thread.currentThread().getStackTrace());
		    		e.printStackTrace();
		    	}
		    }
	    }
	}
	
	@Override
	public boolean isInitialized() throws Exception {
		// Reads the inherited initialized flag, which is set at the end of initialize() and
		// cleared by shutdown(). copyFile's stream loop and deleteRecursively test it to stop or
		// refuse work.
		if (initialized) return true;
		else return false;
	}

	@Override
	public boolean isAvailable() throws Exception {
		// Always reports true; the result of RootTools.closeAllShells() is not used.
		RootTools.closeAllShells();
		return true;
	}
	
	@Override
	public boolean canGetSize(DataRemoteaccountsFiles _file) throws Exception {
		return true;
	}
	
	@Override
	public boolean canLink(DataRemoteaccountsFiles _file1, DataRemoteaccountsFiles _file2) throws Exception {
		return true;
	}

	@Override
	public boolean isPaused() throws Exception {
		
		return true;
	}
	
	// Order matters. The id and name lists load first, then root presence and granted access are
	// checked, and each failure throws with a user-facing message before any tool is probed.
	@Override
	public boolean initialize() throws Exception {
		
		userIds = com.seldetra.synchronizeultimate.accounts.AccountIcons.getAndroidIdNames("id");
		userNames = com.seldetra.synchronizeultimate.accounts.AccountIcons.getAndroidIdNames("name");
		
	    if (!RootTools.isRootAvailable()) throw new Exception("No root (su) found on your system.");
	    if (!RootTools.isAccessGiven()) throw new Exception("No root (su) access has been given. Please try again or have a look at your superuser app.");

	    // Both probes run whatever the setting: the automatic branch needs busyboxFound, and the
	    // toolbox branch needs toolboxFound.
	    busyboxFound		= RootTools.isBusyboxAvailable();
	    toolboxFound		= hasCommand("toolbox");
	    
	    // The "busybox" setting checks applets through RootTools.isAppletAvailable. The "toolbox"
	    // and "system" settings look for binaries with hasCommand. Any other value uses BusyBox
	    // when it was found and system binaries otherwise.
	    if (account._root_executecommands_type.equals("busybox"))
	    {
	    	if (!busyboxFound) throw new Exception("No BusyBox found. Please upgrade/install BusyBox or change the 'execute command' setting.");
	    	
	    	lsAvailable		= RootTools.isAppletAvailable("ls");
		    statAvailable	= RootTools.isAppletAvailable("stat");
		    cpAvailable		= RootTools.isAppletAvailable("cp");
		    catAvailable	= RootTools.isAppletAvailable("cat");
		    mvAvailable		= RootTools.isAppletAvailable("mv");
		    mkdirAvailable	= RootTools.isAppletAvailable("mkdir");
		    rmAvailable		= RootTools.isAppletAvailable("rm");
		    
	    	commandPrefix = "busybox ";

	    }
	    else if (account._root_executecommands_type.equals("toolbox"))
	    {
	    	if (!toolboxFound) throw new Exception("No Toolbox found. Please upgrade/install Toolbox or change the 'execute command' setting.");
	    	
	    	lsAvailable		= hasCommand("ls");
		    statAvailable	= hasCommand("stat");
		    cpAvailable		= hasCommand("cp");
		    catAvailable	= hasCommand("cat");
		    mvAvailable		= hasCommand("mv");
		    mkdirAvailable	= hasCommand("mkdir");
		    rmAvailable		= hasCommand("rm");
		    commandPrefix = "toolbox ";
		    
	    }
	    else if (account._root_executecommands_type.equals("system"))
	    {
    		lsAvailable		= hasCommand("ls");
    	    statAvailable	= hasCommand("stat");
    	    cpAvailable		= hasCommand("cp");
    	    catAvailable	= hasCommand("cat");
    	    mvAvailable		= hasCommand("mv");
    	    mkdirAvailable	= hasCommand("mkdir");
    	    rmAvailable		= hasCommand("rm");
    	    commandPrefix	= "";
	    }
	    else
	    {
		    if (busyboxFound)
		    {
		    	lsAvailable		= RootTools.isAppletAvailable("ls");
			    statAvailable	= RootTools.isAppletAvailable("stat");
			    cpAvailable		= RootTools.isAppletAvailable("cp");
			    catAvailable	= RootTools.isAppletAvailable("cat");
			    mvAvailable		= RootTools.isAppletAvailable("mv");
			    mkdirAvailable	= RootTools.isAppletAvailable("mkdir");
			    rmAvailable		= RootTools.isAppletAvailable("rm");

			    commandPrefix	= "busybox ";
		    }
		    else
		    {
	    		lsAvailable		= hasCommand("ls");
	    	    statAvailable	= hasCommand("stat");
	    	    cpAvailable		= hasCommand("cp");
	    	    catAvailable	= hasCommand("cat");
	    	    mvAvailable		= hasCommand("mv");
	    	    mkdirAvailable	= hasCommand("mkdir");
	    	    rmAvailable		= hasCommand("rm");
	    	    commandPrefix	= "";
		    }
	    }
	    
	    
	    // At least one listing tool is required because listFiles has no other way to read a
	    // directory.
	    if ( (lsAvailable==false) && statAvailable==false)
	    	throw new Exception("No LS or STAT found. Please install/update BusyBox.");
	    
	    // initialized is set only after every check has passed, so an exception thrown above
	    // leaves it unchanged.
	    initialized = true;
	    return isInitialized();
	}
	
	@Override
	public boolean canEditFile(DataRemoteaccountsFiles _file) throws Exception {
		return true;
	}
	
	// Renames a regular file through renameFile. Anything that is not a file is rejected with an
	// exception before any command runs.
	@Override
	public boolean canSyncFiles(DataRemoteaccountsFiles _file, DataRemoteaccountsFiles _new_file) throws Exception {
		if (!_file.isFile()) throw new Exception("Rename error: Not a file.");

		return renameFile(_file, _new_file);
	}
	
	@Override
	public boolean requiresAuthentication() throws Exception {
		return true;
	}
	
	@Override
	public boolean canUploadFiles(ArrayList<DataRemoteaccountsFiles> _files, DataJobPart _DataJobPart) throws Exception {
		return true;
	}
	
	// Adds one chmod line per given file, with -R when the job is recursive. For example, code 755
	// recursive gives "chmod -R 755 <path>" after the prefix. The first job file's parent mount is
	// made writable before the command and restored after it, so _DataJobPartFile_array must hold
	// at least one entry.
	@Override
	public boolean canSkipFiles(ArrayList<DataRemoteaccountsFiles> _files, DataJobPart _DataJobPart) throws Exception {
		String _chmod_code = _DataJobPart._permissions_code;
		boolean _recursively = _DataJobPart._permissions_recursively;		
		String str = commandPrefix + "chmod ";
		if (_recursively) str+="-R ";
		str+=escapeShellPath(_chmod_code) + " ";
		
		ArrayList<String> _commands	= new ArrayList<String>();
		for (DataRemoteaccountsFiles _DataRemoteaccountsFiles_e : _files)
		{
			String str_ = str + _DataRemoteaccountsFiles_e.getPathEscapedForShell();
			_commands.add(str_);
		}
		
		// Only the first job entry's parent is remounted, even when the given files sit under
		// different mounts.
		remountWritable(_DataJobPart._DataJobPartFile_array.get(0)._DataRemoteaccountsFiles_file.getParent());
		Command _command = new Command(0, _commands.toArray(new String[0]) ) {
			boolean gelukt = false;
			@Override
		    public void commandOutput(int id, final String line) {
		        try {
		        	if (!gelukt) {
		        	gelukt = true;
		        	
		        	// Any chmod output counts as an error. The first line goes to the job's error
		        	// broadcast and, when a service exists, to a toast. Later lines reach only
		        	// super.
		        	jobCallback.broadcastError(""+line);
		        	if (service!=null) {
				    	service.handler.post(new Runnable() {
				    		public void run() {
				    			try {
						    		Toast.makeText(service, ""+line, Toast.LENGTH_SHORT).show();}
				    			catch (Exception e) {}
				    		};
				    	});
		        	}
		        	
		        	}
		        } catch (Exception e) { }
				super.commandOutput(id, line);
			}
		};
		RootTools.getShell(true).add(_command);
		waitForCommand(RootTools.getShell(true), _command);
		
		// The storage warning is checked against the first job file's path and is shown at most
		// once, because the break stops at the first matching root.
		if (service!=null) {
			for (String _s : com.seldetra.synchronizeultimate.accounts.AccountIcons.getStorageRoots(service)) {
				if (_DataJobPart._DataJobPartFile_array.get(0)._DataRemoteaccountsFiles_file.getPath().startsWith(_s)) {
					service.handler.post(new Runnable() {
				    		public void run() {
				    			try {
				    				Toast.makeText(service, "Warning. On some SDCards the permissions can't be changed because of some Android limitations.", Toast.LENGTH_SHORT).show();
				    			}
				    			catch (Exception e) {}
				    		};
				    	});
					break;
				}
			}
		}
		
		restoreMount(_DataJobPart._DataJobPartFile_array.get(0)._DataRemoteaccountsFiles_file.getParent());
		
		return true;
	}
	
	// Sets file times with touch -t, using the job's _touch_time1 formatted as yyyyMMddHHmm. For
	// example, 5 March 2021 14:30 becomes 202103051430; seconds are dropped.
	@Override
	public boolean canIgnoreFiles(ArrayList<DataRemoteaccountsFiles> _DataRemoteaccountsFiles_array, DataJobPart _DataJobPart) throws Exception {
		//touch
		boolean _touch_accesstime = _DataJobPart._touch_accesstime;
		boolean _touch_modifiedtime = _DataJobPart._touch_modifiedtime;
		String time = new SimpleDateFormat("yyyyMMddHHmm").format(_DataJobPart._touch_time1);
		
		String touch = "touch ";
		// -a or -m is added only when exactly one of the two flags is set. With both set or
		// neither set, touch gets no selector and changes both times.
		if (_touch_accesstime && !_touch_modifiedtime) touch+="-a ";
		else if (!_touch_accesstime && _touch_modifiedtime) touch+="-m ";
		touch+="-t ";
		touch+=time + " ";

		ArrayList<String> _commands	= new ArrayList<String>();
		for (DataRemoteaccountsFiles _DataRemoteaccountsFiles_e : _DataRemoteaccountsFiles_array)
			_commands.add(touch + _DataRemoteaccountsFiles_e.getPathEscapedForShell());

		Command _command = new Command(0, _commands.toArray(new String[0]) ) {
			boolean gelukt = false;
			@Override
		    public void commandOutput(int id, final String line) {
		    	String c = ">"+line+"<";
	        	// Unlike the chmod and ln callbacks, this one never broadcasts an error. It toasts
	        	// the first line only when the inherited service is not null.
	        	if (service!=null) {
			        try {
			        	if (!gelukt) {
				        	gelukt = true;
				        	
					    	service.handler.post(new Runnable() {
					    		public void run() {
					    			try {
							    		Toast.makeText(service, ""+line, Toast.LENGTH_SHORT).show();}
					    			catch (Exception e) {}
					    		};
					    	});
			        	
			        	}
			        } catch (Exception e) { }
	        	}
				super.commandOutput(id, line);
			}
		};

		RootTools.getShell(true).add(_command);
		waitForCommand(RootTools.getShell(true), _command);
		
		return true;
	}
	
	@Override
	public boolean canSetTimes(DataRemoteaccountsFiles _file) throws Exception {
		return true;
	}
	
	// Puts _file into the current directory via RootTools.copyFile and reports timing and size around it.
	// It then applies the account's preserve options to the new copy.
	@Override
	public boolean canRefreshFile(DataRemoteaccountsFiles _file) throws Exception {
		if (!_file.isFile()) throw new Exception("Upload error: Not a file.");

		// The copy keeps the source's name but lands in currentFile's directory. This path,
		// escaped, is also the target of every follow-up touch, chmod and chown.
		String full_local_path = FileUtils.joinPath(currentFile.getPath(), _file.getName());
		
		// The timing report covers only the RootTools copy, and the size reported is the source
		// descriptor's length.
		reportStartTime();
		boolean copy_success = RootTools.copyFile(_file.getPathEscapedForShell(), escapeShellPath(full_local_path), true, true);
		reportEnd(_file.length());
		// A failed copy returns false at once, before any metadata is applied.
		if (!copy_success)
			return false;
		
		// The touch, chmod and chown lines are only queued on the root shell and the method does
		// not wait for them, so they may still be running when it returns. A time of 0 means
		// unknown and is skipped.
		if (_file.lastModified()>0 && account._preserve_modifiedtimestamp==true)
		{
			String time = new SimpleDateFormat("yyyyMMddHHmm").format(_file.lastModified());
			String touch = "touch -m -t " + time + " ";
			touch+=escapeShellPath(full_local_path);
			Command _command = new Command(0, new String[]{touch});
			RootTools.getShell(true).add(_command);
		}
		if (_file.accessedTime()>0 && account._preserve_accessedtimestamp==true)
		{
			String time = new SimpleDateFormat("yyyyMMddHHmm").format(_file.accessedTime());
			String touch = "touch -a -t " + time + " ";
			touch+=escapeShellPath(full_local_path);
			Command _command = new Command(0, new String[]{touch});
			RootTools.getShell(true).add(_command);
		}
		
		// Custom permissions take priority over the source's own. When both options are on, chmod
		// uses _preserve_custom_permissions_data.
		if (account._preserve_custom_permissions) {
			String chmod = commandPrefix + "chmod " + escapeShellPath(account._preserve_custom_permissions_data) + " ";
			chmod	+= escapeShellPath(full_local_path);
	    	Command _command = new Command(0, new String[]{chmod});
			RootTools.getShell(true).add(_command);
		}
		else if (!_file.getPermissionsOctal().trim().equals("") && account._preserve_permissions)
		{
			String chmod = commandPrefix + "chmod " + escapeShellPath(_file.getPermissionsOctal().trim()) + " ";
			chmod	+= escapeShellPath(full_local_path);
	    	Command _command = new Command(0, new String[]{chmod});
			RootTools.getShell(true).add(_command);
		}

		// A single chown sets owner and group, with custom values taking priority. For example,
		// custom owner "system" and group id "1000" give "chown system:1000 <path>", and a group
		// alone gives "chown :1000 <path>".
		if ( (!_file.getOwnerID().trim().equals("") && account._preserve_owner) || account._preserve_custom_owner || (!_file.getGroupID().trim().equals("") && account._preserve_group) || account._preserve_custom_group )
		{
			String chown = commandPrefix + "chown ";
			if (account._preserve_custom_owner)
				chown += escapeShellPath(account._preserve_custom_owner_data);
			else if (!_file.getOwnerID().trim().equals(""))
				chown += escapeShellPath(_file.getOwnerID().trim());
			
			if (account._preserve_custom_group)
				chown += ":" + escapeShellPath(account._preserve_custom_group_data);
			else if (!_file.getGroupID().trim().equals(""))
				chown += ":" + escapeShellPath(_file.getGroupID().trim());
			
			chown += " ";
			chown	+= escapeShellPath(full_local_path);
	    	Command _command = new Command(0, new String[]{chown});
			RootTools.getShell(true).add(_command);
		}
		
		return true;
	}
	
	// Passes _file and _new_file to RootTools.copyFile and returns that result, with no further attempt.
	// The reported size is _new_file.length() as held in the descriptor.
	@Override
	public boolean canCopyFile(DataRemoteaccountsFiles _file, DataRemoteaccountsFiles _new_file) throws Exception {
		if (!_file.isFile()) throw new Exception("Download error: Not a file.");
		
		// reportFinishTime runs before the copy and reportElapsed runs after it, so the timing
		// covers only RootTools.copyFile. A failed copy is returned as false rather than thrown.
		reportFinishTime();
		
		boolean copy_success = RootTools.copyFile(_file.getPathEscapedForShell(), _new_file.getPathEscapedForShell(), true, true);
		
		reportElapsed(_new_file.length());
		
		return copy_success;
	}
	
	@Override
	public boolean canMoveFile(DataRemoteaccountsFiles _file, DataRemoteaccountsFiles _new_file) throws Exception {
		return true;
	}
	
	// Creates a hard link with ln: the first path is the existing file and the second is the new
	// link name. The link's path is remounted writable around the command.
	@Override
	public boolean canCompareFiles(DataRemoteaccountsFiles _file, DataRemoteaccountsFiles _new_file) throws Exception {
		String cpIf = commandPrefix + "ln ";
		String file1 = _file.getPath();
		String file2 = _new_file.getPath();
		// One trailing slash is cut from the link name, so "/a/b/" becomes "/a/b". The trimmed
		// value is also the path used for the remount, the storage check and the restore.
		if (file2.endsWith("/"))
			file2 = file2.substring(0, file2.length()-1);
		ArrayList<String> _commands	= new ArrayList<String>();
		_commands.add(cpIf + escapeShellPath(file1) + " " + escapeShellPath(file2));
		
		// remountWritable and restoreMount are called with the same file2 so that restoreMount's
		// path comparison matches.
		remountWritable(file2);
		Command _command = new Command(0, _commands.toArray(new String[0]) ) {
    		boolean gelukt = false;
    		@Override
		    public void commandOutput(int id, final String line) {
		        String ertret = ">"+line+"<";
		        try {
		        	if (!gelukt) {
			        	gelukt = true;
			        	
		        		// Any ln output counts as an error: the first line is broadcast and
		        		// toasted. The method still returns true whatever the exit code.
		        		jobCallback.broadcastError(""+line);
				    	if (service!=null) {
					    	service.handler.post(new Runnable() {
					    		public void run() {
					    			try {
							    		Toast.makeText(service, ""+line, Toast.LENGTH_SHORT).show();}
					    			catch (Exception e) {}
					    		};
					    	});
				    	}
			        	
		        	}
		        } catch (Exception e) { }
				super.commandOutput(id, line);
			}
    	};
		
    	RootTools.getShell(true).add(_command);
		waitForCommand(RootTools.getShell(true), _command);

		// The SD card warning follows the command whatever its result, once, for the first storage
		// root that prefixes the link path.
		if (service!=null) {
			for (String _s : com.seldetra.synchronizeultimate.accounts.AccountIcons.getStorageRoots(service)) {
				if (file2.startsWith(_s)) {
					service.handler.post(new Runnable() {
				    		public void run() {
				    			try {
									Toast.makeText(service, "Warning. On some SDCards the symbolic link isn't supported.", Toast.LENGTH_SHORT).show();
				    			}
				    			catch (Exception e) {}
				    		};
				    	});
					break;
				}
			}
		}
		
		restoreMount(file2);					
		
		return true;
	}
	
	@Override
	public boolean canChangePermissions(DataRemoteaccountsFiles _file) throws Exception {
		return true;
	}
	
	// Three attempts in order: RootTools.copyFile, then cp -p through the shell, then a Java stream copy.
	// Throws when all fail. On success it applies the preserved times, mode and owner to the
	// target.
	@Override
	public boolean copyFile(DataRemoteaccountsFiles _file, DataRemoteaccountsFiles _new_file) throws Exception {
		if (!_file.isFile()) throw new Exception("Copy error: Not a file.");
		
		boolean copy_success = RootTools.copyFile(_file.getPathEscapedForShell(), _new_file.getPathEscapedForShell(), true, true);
		
		// errorOutput is reset so the final message reflects only this call's cp output. It stays
		// empty when cp is unavailable, which selects the "No copy command" message below.
		errorOutput		= "";
		if (cpAvailable && copy_success==false) {
			errorOutput		= "";
			// cp -p asks cp to keep mode, owner and times. Its output lines are trimmed and joined
			// with newlines to form the error text.
			Command _command = new Command(0, new String[]{commandPrefix + "cp -p " + _file.getPathEscapedForShell() + " " + _new_file.getPathEscapedForShell()} ) {
				@Override
			    public void commandOutput(int id, final String line) {
		        	if (errorOutput.equals("")) errorOutput		= ""+line.trim();
		        	else errorOutput		+= "\n"+line.trim();
					super.commandOutput(id, line);
				}
			};
			
			RootTools.getShell(true).add(_command);
			waitForCommand(RootTools.getShell(true), _command);
			
			// Only the exit code decides success; output such as a warning does not by itself make
			// the copy fail.
			if (_command.getExitCode()==0)
				copy_success = true;
		}

		if (copy_success==false)
		{
			// Any exception in this block is swallowed and only leaves copy_success false, which
			// leads to the throw below.
			try {
				File _in_file = new File(_file.getPath());
				File _out_file = new File(_new_file.getPath());
				// The stream copy runs as the app's own user, so it works only on a source the app
				// can read and a target directory the app can write.
				if (_in_file.canRead() && _out_file.getParentFile().canWrite()) {
					final int BS = 1024;
					InputStream in3 = new FileInputStream(_in_file);
					OutputStream out3 = new FileOutputStream(_out_file);
	
					byte[] buf = new byte[BS];
	
					int bytesRead;
					// isInitialized() turns false after shutdown(), which stops this copy
					// between 1024-byte buffers.
					while ((bytesRead = in3.read(buf)) > 0) {
						if (isInitialized()==false)
							break;
						out3.write(buf, 0, bytesRead);
					}
	
					in3.close();
					out3.close();
					
					File _check_if_valid = new File(_new_file.getPath());
					// Success here means the copy was not stopped and the target exists with a size
					// above zero, so an empty source copied this way counts as a failure.
					if (isInitialized() && _check_if_valid.exists() && _check_if_valid.length()>0)
						copy_success = true;
				}
			} catch (Exception e) {
	
			}
		}
		
		// On failure, cp's collected output is preferred as the message. Otherwise the message
		// points to a missing copy tool.
		if (copy_success==false)
		{
			if (!errorOutput.equals(""))
				throw new Exception("Error copying: " + errorOutput);
			else
				throw new Exception("No copy command found. Please install/upgrade BusyBox");
		}
		else if (copy_success)
		{
			// Metadata lines are queued without waiting. Unlike canRefreshFile, there are no
			// custom permission or owner options here; only the source's own values are applied.
			if (_file.lastModified()>0 && account._preserve_modifiedtimestamp==true)
			{
				String time = new SimpleDateFormat("yyyyMMddHHmm").format(_file.lastModified());
				String touch = "touch -m -t " + time + " ";
				touch	+= _new_file.getPathEscapedForShell();
		    	Command _command = new Command(0, new String[]{touch});
				RootTools.getShell(true).add(_command);
			}
			if (_file.accessedTime()>0 && account._preserve_accessedtimestamp==true)
			{
				String time = new SimpleDateFormat("yyyyMMddHHmm").format(_file.accessedTime());
				String touch = "touch -a -t " + time + " ";
				touch	+= _new_file.getPathEscapedForShell();
		    	Command _command = new Command(0, new String[]{touch});
				RootTools.getShell(true).add(_command);
			}

			if (!_file.getPermissionsOctal().trim().equals("") && account._preserve_permissions)
			{
				String chmod = commandPrefix + "chmod " + escapeShellPath(_file.getPermissionsOctal().trim()) + " ";
				chmod	+= _new_file.getPathEscapedForShell();
		    	Command _command = new Command(0, new String[]{chmod});
				RootTools.getShell(true).add(_command);
			}

			// Owner and group are each included when non-empty. For example, owner "0" and group
			// "1000" give "chown 0:1000 <target>".
			if ( (!_file.getOwnerID().trim().equals("") && account._preserve_owner) || (!_file.getGroupID().trim().equals("") && account._preserve_group) )
			{
				String chown = commandPrefix + "chown ";
				if (!_file.getOwnerID().trim().equals(""))
					chown += escapeShellPath(_file.getOwnerID().trim());
				
				if (!_file.getGroupID().trim().equals(""))
					chown += ":" + escapeShellPath(_file.getGroupID().trim());
				
				chown += " ";
				chown	+= _new_file.getPathEscapedForShell();
		    	Command _command = new Command(0, new String[]{chown});
				RootTools.getShell(true).add(_command);
			}
			return true;
		}
		return false;
	}

	// Moves with mv when it is available and returns true on exit code 0. Otherwise it copies with
	// cp -ar through copyDirectory and then deletes the source through deleteDirectory. The
	// fallback therefore needs a directory source and cp; copyDirectory throws for anything else.
	public boolean moveEntry(DataRemoteaccountsFiles _file, DataRemoteaccountsFiles _new_file) throws Exception {
		
		if (mvAvailable)
		{
			errorOutput		= "";
			Command _command = new Command(0, new String[]{commandPrefix + "mv " + _file.getPathEscapedForShell() + " " + _new_file.getPathEscapedForShell()} ) {
				@Override
			    public void commandOutput(int id, final String line) {
		        	if (errorOutput.equals("")) errorOutput		= ""+line.trim();
		        	else errorOutput		+= "\n"+line.trim();
					super.commandOutput(id, line);
				}
			};
			
			RootTools.getShell(true).add(_command);
			waitForCommand(RootTools.getShell(true), _command);
			
			if (_command.getExitCode()==0)
				return true;
		}
		
		// copyDirectory either returns true or throws, so the source is deleted only after a copy
		// that cp reported as successful.
		if (copyDirectory(_file, _new_file)) {
			deleteDirectory(_file);
		} else if (mvAvailable && !errorOutput.equals(""))
			throw new Exception("Error moving: " + errorOutput);
		
		return true;
	}
	
	// cp -ar copies recursively in archive mode, keeping attributes. A non-zero exit throws with
	// the collected output, so a true result means cp exited with 0.
	public boolean copyDirectory(DataRemoteaccountsFiles _file, DataRemoteaccountsFiles _new_file) throws Exception {
		if (!_file.isDirectory()) throw new Exception("Copy error: Not a directory.");

		if (!cpAvailable) throw new Exception("No copy command found. Please install/upgrade BusyBox");

		errorOutput		= "";
		Command _command = new Command(0, new String[]{commandPrefix + "cp -ar " + _file.getPathEscapedForShell() + " " + _new_file.getPathEscapedForShell()} ) {
			@Override
		    public void commandOutput(int id, final String line) {
	        	if (errorOutput.equals("")) errorOutput		= ""+line.trim();
	        	else errorOutput		+= "\n"+line.trim();
				super.commandOutput(id, line);
			}
		};
		
		RootTools.getShell(true).add(_command);
		waitForCommand(RootTools.getShell(true), _command);
		
		// The exit code alone decides; output on a zero exit is ignored.
		if (_command.getExitCode()!=0)
			throw new Exception("Error copying: " + errorOutput);

		return true;
	}
	
	// Dispatches on the source type: files go through copyFile's three attempts and directories
	// through a single cp -ar.
	public boolean copyEntry(DataRemoteaccountsFiles _file, DataRemoteaccountsFiles _new_file) throws Exception {
		if (_file.isDirectory())
			return copyDirectory(_file, _new_file);
		else
			return copyFile(_file, _new_file);
	}
	
	// Same as canCompareFiles but with ln -s; the first path is stored in the link as given.
	@Override
	public boolean canKeepTimestamps(DataRemoteaccountsFiles _file, DataRemoteaccountsFiles _new_file) throws Exception {
		String cpIf = commandPrefix + "ln -s ";
		String file1 = _file.getPath();
		String file2 = _new_file.getPath();
		if (file2.endsWith("/"))
			file2 = file2.substring(0, file2.length()-1);
		ArrayList<String> _commands	= new ArrayList<String>();
		_commands.add(cpIf + escapeShellPath(file1) + " " + escapeShellPath(file2));
		
		// Because ln -s stores its first path unchanged, a relative first path is resolved later
		// from the link's own directory, not from the shell's working directory.
		remountWritable(file2);
		Command _command = new Command(0, _commands.toArray(new String[0]) ) {
    		boolean gelukt = false;
    		@Override
		    public void commandOutput(int id, final String line) {
		        String ertret = ">"+line+"<";
		        try {
		        	if (!gelukt) {
			        	gelukt = true;
			        	
		        		jobCallback.broadcastError(""+line);
				    	if (service!=null) {
					    	service.handler.post(new Runnable() {
					    		public void run() {
					    			try {
							    		Toast.makeText(service, ""+line, Toast.LENGTH_SHORT).show();}
					    			catch (Exception e) {}
					    		};
					    	});
				    	}
			        	
		        	}
		        } catch (Exception e) { }
				super.commandOutput(id, line);
			}
    	};
		
    	RootTools.getShell(true).add(_command);
		waitForCommand(RootTools.getShell(true), _command);

		if (service!=null) {
			for (String _s : com.seldetra.synchronizeultimate.accounts.AccountIcons.getStorageRoots(service)) {
				if (file2.startsWith(_s)) {
					service.handler.post(new Runnable() {
				    		public void run() {
				    			try {
									Toast.makeText(service, "Warning. On some SDCards the symbolic link isn't supported.", Toast.LENGTH_SHORT).show();
				    			}
				    			catch (Exception e) {}
				    		};
				    	});
					break;
				}
			}
		}
		
		restoreMount(file2);					
		
		return true;
	}

	// Tries mv first. When mv is missing or fails, the file is copied with copyFile and the source
	// is then deleted through canCreateFile.
	public boolean renameFile(DataRemoteaccountsFiles _file, DataRemoteaccountsFiles _new_file) throws Exception {
		
		if (mvAvailable)
		{
			errorOutput = "";
			Command _command = new Command(0, new String[]{commandPrefix + "mv " + _file.getPathEscapedForShell() + " " + _new_file.getPathEscapedForShell()} ) {
				@Override
			    public void commandOutput(int id, final String line) {
		        	if (errorOutput.equals("")) errorOutput		= ""+line.trim();
		        	else errorOutput		+= "\n"+line.trim();
					super.commandOutput(id, line);
				}
			};
			RootTools.getShell(true).add(_command);
			waitForCommand(RootTools.getShell(true), _command);
			
			if (_command.getExitCode()==0)
				return true;
		}
		
		// copyFile returns true or throws, so the source is deleted only after a successful copy.
		if (copyFile(_file, _new_file))
		{
			canCreateFile(_file);
		}
		else if (mvAvailable && !errorOutput.equals(""))
			throw new Exception("Error moving: " + errorOutput);
		return true;
	}
	
	// Accepts only directories and moves them through moveEntry, which uses mv or, failing that,
	// cp -ar followed by a delete.
	public boolean renameDirectory(DataRemoteaccountsFiles _file, DataRemoteaccountsFiles _new_file) throws Exception {
		if (!_file.isDirectory()) throw new Exception("Rename error: Not a directory.");
		
		return moveEntry(_file, _new_file);
	}
	
	@Override
	public boolean canRenameFile(DataRemoteaccountsFiles _file, DataRemoteaccountsFiles _new_file) throws Exception {
		return true;
	}
	
	@Override
	public boolean canCreateFolder(ArrayList<DataRemoteaccountsFiles> _files, DataJobPart _DataJobPart) throws Exception {
		String _chown_own = _DataJobPart._ownership_owner;
		String _chown_grp = _DataJobPart._ownership_group;
		boolean _chown_appisfrom = _DataJobPart._ownership_applyiffrom;
		String _chown_from_own = _DataJobPart._ownership_owner_from;
		String _chown_from_grp = _DataJobPart._ownership_group_from;
		boolean _chown_rec = _DataJobPart._ownership_recursively;
		
		// With neither a new owner nor a new group there is nothing to apply, so false is returned
		// before any remount or command.
		if (_chown_own.equals("") && _chown_grp.equals("")) return false;
		
		String str = commandPrefix + "chown ";
		if (_chown_rec) str+="-R ";
		// --from is added only when it is enabled and one of its parts is set. chown then changes
		// only entries that currently have that owner and/or group.
		if (_chown_appisfrom && (!_chown_from_own.equals("") || !_chown_from_grp.equals("")))
		{
			str+="--from=";
			if (!_chown_from_own.equals(""))
				str+=escapeShellPath(_chown_from_own);
			if (!_chown_from_grp.equals(""))
				str+=":"+escapeShellPath(_chown_from_grp);
			str+=" ";
		}
		if (!_chown_own.equals(""))
			str+=escapeShellPath(_chown_own);
		if (!_chown_grp.equals(""))
			str+=":"+escapeShellPath(_chown_grp);
		str+=" ";
		
		ArrayList<String> _commands	= new ArrayList<String>();
		for (DataRemoteaccountsFiles _DataRemoteaccountsFiles_e : _files)
		{
			String str_ = str + _DataRemoteaccountsFiles_e.getPathEscapedForShell();
			_commands.add(str_);
			
			String c=">"+str_+"<";
		}
		
		// As in canSkipFiles, only the first job file's parent is remounted, so the job list must
		// not be empty.
		remountWritable(_DataJobPart._DataJobPartFile_array.get(0)._DataRemoteaccountsFiles_file.getParent());
		Command _command = new Command(0, _commands.toArray(new String[0]) ) {
    		@Override
		    public void commandOutput(int id, final String line) {
		    	String c=">"+line+"<";
				super.commandOutput(id, line);
			}
		};
		RootTools.getShell(true).add(_command);
		waitForCommand(RootTools.getShell(true), _command);
		
		restoreMount(_DataJobPart._DataJobPartFile_array.get(0)._DataRemoteaccountsFiles_file.getParent());
		return true;
	}
	
	// Deletes the entry, trying rm -rf through the shell when rm exists, then a Java delete of
	// files, then RootTools.deleteFileOrDirectory on the path. Returns true on the first success. Otherwise it throws,
	// with the collected rm output when there is any.
	@Override
	public boolean canCreateFile(DataRemoteaccountsFiles _file) throws Exception {
		boolean del_ = false;
		errorOutput		= "";
		if (rmAvailable)
		{
			// rm -rf runs between remountWritable and restoreMount on the entry's own path, and
			// the mount is restored whatever the exit code.
			remountWritable(_file.getPath());
			
			errorOutput		= "";
			Command _command = new Command(0, new String[]{commandPrefix + "rm -rf " + _file.getPathEscapedForShell()} ) {
				@Override
			    public void commandOutput(int id, final String line) {
		        	if (errorOutput.equals("")) errorOutput		= ""+line.trim();
		        	else errorOutput		+= "\n"+line.trim();
					super.commandOutput(id, line);
				}
			};
			
			RootTools.getShell(true).add(_command);
			waitForCommand(RootTools.getShell(true), _command);
			
	    	if (_command.getExitCode()==0) del_ = true;
			
			restoreMount(_file.getPath());
		}
    	
		// Links skip the Java delete because java.io.File follows symbolic links, so walking a
		// link to a directory would delete files inside its target. deleteRecursively is called
		// with keepDirectories true, so this step can succeed only for a plain file; a directory
		// is still there afterwards.
		if (!del_ && !_file.isLink())
		{
			try {
				deleteRecursively(new File(_file.getPath()), true);
				if (!new File(_file.getPath()).exists()) del_ = true;
			} catch (Exception e) {
			}
			
		}
		if (!del_)
		{
			if (_file.isLink())
			{
				// The trailing slash is stripped because a path ending in '/' resolves through the
				// link to its target, and here the link itself is what must be removed.
				String removeTry = _file.getPathEscapedForShell();
				
				if (removeTry.endsWith("/"))
					removeTry = removeTry.substring(0, removeTry.length()-1);
				
				remountWritable(_file.getPath());
				if (RootTools.deleteFileOrDirectory(removeTry, true)) del_ = true;
				restoreMount(_file.getPath());
			}
			else
			{
				if (RootTools.deleteFileOrDirectory(_file.getPathEscapedForShell(), true)) del_ = true;
			}
		}
		
		if (del_==true)
		{
			return del_;
		}
		else
		{
			// Reached only when all three attempts failed; the rm output is used as the message
			// when there is any.
			if (!errorOutput.equals(""))
				throw new Exception("Error deleting: " + errorOutput);
				
			else
				throw new Exception("No delete command found. Please install/upgrade BusyBox");
		}
	}

	@Override
	public boolean canCreateLink(DataRemoteaccountsFiles _file) throws Exception {
		return true;
	}
	
	// Rejects non-directories, then deletes through canCreateFile's chain of rm -rf, Java delete
	// and RootTools delete.
	public boolean deleteDirectory(DataRemoteaccountsFiles _file)
			throws Exception {
		if (!_file.isDirectory()) throw new Exception("Delete error: Not a directory.");
		
		return canCreateFile(_file);
	}
	
	@Override
	public boolean deleteFiles(ArrayList<DataRemoteaccountsFiles> _files, DataJobPart _DataJobPart) throws Exception
	{
		return true;
	}
	
	@Override
	public boolean canOverwriteFile(DataRemoteaccountsFiles _file, DataRemoteaccountsFiles _new_file) throws Exception {
		return true;
	}
	
	@Override
	public boolean canReplaceFile(DataRemoteaccountsFiles _file, DataRemoteaccountsFiles _new_file) throws Exception {
		return true;
	}
	
	@Override
	public boolean canCompare(DataRemoteaccountsFiles _file, DataRemoteaccountsFiles _new_file) throws Exception {
		return true;
	}
	
	@Override
	public boolean canSetPermissions(DataRemoteaccountsFiles _file, DataRemoteaccountsFiles _new_file) throws Exception {
		return true;
	}
	
	@Override
	public boolean canSyncPart(ArrayList<DataRemoteaccountsFiles> _files, DataJobPart _DataJobPart) throws Exception {
		return true;
	}
	
	@Override
	public ArrayList<DataOther> getExtraInfo(ArrayList<DataRemoteaccountsFiles> _files) throws Exception {
		ArrayList<DataOther> data = new ArrayList<DataOther>();
		// Details are gathered only for exactly one file; any other count returns an empty list,
		// matching canHandleApps.
		if (_files.size()==1) {
			DataRemoteaccountsFiles _file = _files.get(0);
			// Entries are appended in a fixed order: the explanation, app details for app entries,
			// EXIF for .jpg or .jpeg files (extension compared in lower case), then hashes for
			// files.
			data.addAll(FileHashes.getExplanationInfo(context, _files));
			if (_file.isApp())
				data.addAll(AppFileSystem.buildAppInfoList(context, account, _files));
			if (_file.isFile() && (_file.getExtension().toLowerCase().equals("jpg") || _file.getExtension().toLowerCase().equals("jpeg")))
				data.addAll(FileHashes.getExifInfo(context, _files));
			if (_file.isFile())
				data.addAll(FileHashes.getHashInfo(context, _files));
		}
		return data;
	}
	
	// Allows app handling only for a selection of exactly one entry, the same count for which
	// getExtraInfo returns details.
	@Override
	public boolean canHandleApps(ArrayList<DataRemoteaccountsFiles> _files) throws Exception {
		return _files.size()==1;
	}
	
	// Accepts only directory descriptors and reports whether RootTools finds the escaped path.
	@Override
	public boolean canRead(DataRemoteaccountsFiles _file) throws Exception {
		if (!_file.isDirectory()) throw new Exception("Check error: Not a directory.");
		
		return RootTools.exists(_file.getPathEscapedForShell());
	}
	
	// Creates the directory with mkdir -p, which also creates any missing parents and succeeds
	// when the directory already exists. A non-zero exit throws with the collected output.
	@Override
	public boolean canWrite2(DataRemoteaccountsFiles _file) throws Exception {
		if (!_file.isDirectory()) throw new Exception("Create directory error: Not a directory.");
		if (!mkdirAvailable) throw new Exception("No copy command found. Please install/upgrade BusyBox");
		
		errorOutput		= "";
		Command _command = new Command(0, new String[]{commandPrefix + "mkdir -p " + _file.getPathEscapedForShell()} ) {
			@Override
		    public void commandOutput(int id, final String line) {
	        	if (errorOutput.equals("")) errorOutput		= ""+line.trim();
	        	else errorOutput		+= "\n"+line.trim();
				super.commandOutput(id, line);
			}
		};
		
		RootTools.getShell(true).add(_command);
		waitForCommand(RootTools.getShell(true), _command);
		
		if (_command.getExitCode()!=0)
			throw new Exception("Error creating dir: " + errorOutput);
		
		return true;
	}
	
	// Closes every RootTools shell and clears initialized. That also stops a running stream copy
	// in copyFile at its next buffer and makes deleteRecursively throw.
	@Override
	public boolean shutdown() throws Exception {
		RootTools.closeAllShells();
		initialized = false;
		return true;
	}
	
	// Directories go through deleteDirectory's type check; everything else goes straight to the rm
	// and fallback chain in canCreateFile.
	@Override
	public boolean canDeleteFile(DataRemoteaccountsFiles _file) throws Exception {
		if (_file.isDirectory())
			return deleteDirectory(_file);
		else
			return canCreateFile(_file);
	}
	
	// Despite its name, this renames: directories through renameDirectory and moveEntry, and other
	// entries through canSyncFiles and renameFile.
	@Override
	public boolean canVerify(DataRemoteaccountsFiles _file, DataRemoteaccountsFiles _new_file) throws Exception {
		if (_file.isDirectory())
			return renameDirectory(_file, _new_file);
		else
			return canSyncFiles(_file, _new_file);
	}
	
	// Deletes through java.io.File as the app's own user and throws when the client is not
	// initialized. A plain file is deleted and true is returned. For a directory, each child is
	// handled first, the directory itself is deleted only when _keepDirectories is false, and the
	// result is false. A null argument returns false.
	public boolean deleteRecursively(File _file, boolean _keepDirectories) throws Exception {
		if (!isInitialized()) throw new Exception("Not connected.");
		
		if (_file!=null && _file.isDirectory()) {
			String[] children = _file.list();
			for (int i = 0; i < children.length; i++) {
				if (children[i] != ".." && children[i] != ".")
					deleteRecursively(new File(_file, children[i]), _keepDirectories);
			}
			if (!_keepDirectories) {
				try {
					_file.delete();
				} catch (Exception e) { }
			}
		} else if (_file!=null && !_file.isDirectory()) {
			try {
				_file.delete();
			} catch (Exception e) { }
			return true;
		}
		return false;
	}
	
	// Lists currentFile's directory into a map keyed by full path. The stat method runs first when
	// allowed. The ls method runs when stat gave nothing in automatic mode, or when ls1 is chosen.
	// If neither yields results, the method throws.
	@Override
	public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception {
		
	    HashMap<String, DataRemoteaccountsFiles> _return_files = new HashMap<String, DataRemoteaccountsFiles>();

	    listOutput		= "";
	    
	    if ( (lsAvailable==false) && statAvailable==false)
	    	throw new Exception("No LS or STAT found. Please install/update BusyBox.");
	    
	    // An unknown list method is reset to "" on the account, which means automatic mode for
	    // this call and for later ones.
	    if (account._root_listmethod_type.equals("stat1"))
	    {
	    	if (!statAvailable) throw new Exception("No list method type 1 found. Please upgrade/install BusyBox or change the 'list method' setting.");
	    }
	    else if (account._root_listmethod_type.equals("ls1"))
	    {
	    	if (!lsAvailable) throw new Exception("No ls found. Please upgrade/install BusyBox or change the 'list method' setting.");
	    }
	    else
	    	account._root_listmethod_type = "";
	    
	    boolean hasResults = false;

		// stat runs when it is present and the mode is automatic or stat1. The stat1 case was
		// already required to have stat above.
		if ( (statAvailable && account._root_listmethod_type.equals("")) || (account._root_listmethod_type.equals("stat1") && statAvailable) )
		{
			_return_files.clear();;
			listOutput		= "";
					    	
			// The fields are joined by the XX,XX separator in the order parseStatLine reads them:
			// 0 %a octal mode, 1 %s size, 2 %F type, 3 %G group name, 4 %g group id, 5 %U user
			// name, 6 %u user id, 7 %h link count, 8 %Y mtime seconds, 9 %X atime seconds, 10 %A
			// mode string, 11 %n name.
			String stat = "stat -c \"" + "%a" + "XX,XX" + "%s" + "XX,XX" + "%F" + "XX,XX" + "%G" + "XX,XX" + "%g" + "XX,XX" + "%U" + "XX,XX" + "%u" + "XX,XX" + "%h" + "XX,XX" + "%Y" + "XX,XX" + "%X" + "XX,XX" + "%A" + "XX,XX" + "%n\"";
			// The glob after the escaped directory is left unquoted so that the shell expands it.
			// "$i" is quoted so a name with spaces stays one argument to stat.
			Command command = new Command(0, false, new String[]{"for i in " + currentFile.getPathEscapedForShell() + "*; do " + commandPrefix + stat + " \"$i\"; done"} ) {
				@Override
			    public void commandOutput(int id, final String line) {
	    		    	listOutput += line+"\n";
					super.commandOutput(id, line);
				}
			};
			RootTools.getShell(true).add(command);
			waitForCommand(RootTools.getShell(true), command);
			
			String c = "STATEXITCODE1:"+command.getExitCode();
			
		    if (command.getExitCode()==0)
		    {
		    	secondListOutput		= "";
		    	// The shell's * does not match names that start with a dot, so a second loop over
		    	// .* picks up hidden entries. Its output is appended only when that loop exits
		    	// with 0.
		    	Command command2 = new Command(0, new String[]{"for i in " + currentFile.getPathEscapedForShell() + ".*; do " + commandPrefix + stat + " \"$i\"; done"} ) {
					@Override
				    public void commandOutput(int id, final String line) {
					    	secondListOutput += line+"\n";
						super.commandOutput(id, line);
					}
				};
		    	RootTools.getShell(true).add(command2);
				waitForCommand(RootTools.getShell(true), command2);
				if (command2.getExitCode()==0)
					listOutput += secondListOutput;

				c = "STAT1:"+listOutput;
				// Counts lines that parseStatLine cannot turn into an entry. Entries resolved to
				// "." or ".." come back null and are counted here too.
				int fail_try = 0;
				String[] lines = listOutput.split("\n");
				for(int i = 0; i < lines.length; i++) {
					String line = lines[i].trim();
					if (line.equals("")) continue;

					FileEntry _fe = null;
					try {
						// parseStatLine may itself run an ls command for a link target and reads
						// the file through java.io.File, so each listed entry can cost extra shell
						// calls.
						_fe = parseStatLine(line);
					} catch (Exception e2) {
					}
					if (_fe == null) {
						fail_try++;
						continue;
					}

					DataRemoteaccountsFiles _file = new DataRemoteaccountsFiles();
					_file.setName(_fe.path);
					
					_file.setOwnerName(_fe.ownerName);
					_file.setOwnerID(_fe.ownerId);
					_file.setGroupName(_fe.groupName);
					_file.setGroupID(_fe.groupId);
					_file.setHardlinks(_fe.hardLinks);
					_file.setIsFile(_fe.isFile);
					_file.setIsDir(_fe.isDirectory);
					_file.setIsLink(_fe.isLink);
					_file.setPathLink(_fe.linkTarget);
					_file.setPermissionsReadable(_fe.permissionsText);
					_file.setPermissionsOctal(_fe.permissionsOctal);
					_file.setLastModified(_fe.modifiedTime);
					_file.setAccessedTime(_fe.accessedTime);
					_file.setLength(_fe.length);
					_file.setLinuxFileType(_fe.fileType);
					_file.setHashMD5(_fe.md5Hash);
					_file.setHashSHA1(_fe.sha1Hash);
					
					// An entry with no type but a link flag is treated as a directory, and
					// anything still without a type becomes a file. After these two steps every
					// entry is a file or a directory.
					if (!_file.isFile() && !_file.isDirectory() && _file.isLink())
						_file.setIsDir(true);
					if (!_file.isFile() && !_file.isDirectory())
						_file.setIsFile(true);
					
					// The name is looked up by id when stat gave an id but no name, or when the
					// name is UNKNOWN. An id absent from userIds leaves the name as it was. Groups
					// use the same id and name lists.
					if ( (_fe.ownerId!=null && !_fe.ownerId.equals("") && (_fe.ownerName==null || _fe.ownerName.equals(""))) || _fe.ownerName.equals("UNKNOWN") ) {
						int index = userIds.indexOf(_fe.ownerId);
						if (index>=0)
							_file.setOwnerName(userNames.get(index));
					}
					if ( (_fe.groupId!=null && !_fe.groupId.equals("") && (_fe.groupName==null || _fe.groupName.equals(""))) || _fe.groupName.equals("UNKNOWN") ) {
						int index = userIds.indexOf(_fe.groupId);
						if (index>=0)
							_file.setGroupName(userNames.get(index));
					}
					
					_file.setPath(_fe.fullPath);

					// A relative link target is made absolute by putting the entry's parent in
					// front of it.
					if (_file.isLink() && !_file.getPathLink().startsWith("/") )
						_file.setPathLink(_file.getParent() + _fe.linkTarget);
					
			    	//identify and read app, APK?

	    			try	{
	    		    	// APK files are read as package archives only when app parsing is enabled.
	    		    	// Any failure, including a null PackageInfo for an unreadable archive, is
	    		    	// swallowed and the plain file entry is kept.
	    		    	if (!_file.isApp() && _file.isFile() && _file.getExtension().toLowerCase().endsWith("apk") && account._other_parse_apps) {
	    				    PackageManager pm = context.getPackageManager();
	    				    PackageInfo packageInfo = pm.getPackageArchiveInfo( _file.getPath(), PackageManager.GET_ACTIVITIES );
	    				    ApplicationInfo appInfo = packageInfo.applicationInfo;
	    				    // PackageManager leaves these paths unset for an archive, and they are
	    				    // set here so the archive's label and icon can be loaded from the
	    				    // file.
	    				    appInfo.sourceDir = _file.getPath();
	    				    appInfo.publicSourceDir = _file.getPath();

	    				    AppFileSystem.fillAppFileInfo(context, account, _file, appInfo.packageName, packageInfo, appInfo);
	    				    if (_file.getUID()!=0) {
	    				    	int index = userIds.indexOf(""+_file.getUID());
	    						if (index>=0)
	    							_file.setOwnerName(userNames.get(index));
	    				    }
	    		    	}
	    			} catch (Exception e){ }
	    			
	    			try {
	    				// A directory whose parent equals one of the system path prefixes is
	    				// looked up as an installed package by its name.
	    				if ( !_file.isApp() && _file.isDirectory() && account._other_parse_apps) {
	    					String parent = _file.getParent();
	    					boolean systemDirectory = false;
	    					for (String _s : com.seldetra.synchronizeultimate.accounts.AccountIcons.getSystemPathPrefixes(context)) {
	    						if (_s.equals(parent)) {
	    							systemDirectory = true;
	    							break;
	    						}
	    					}

	    					if (systemDirectory) {
	    						String _val = _file.getName();
	    						try {
	    					    	PackageInfo packageInfo = context.getPackageManager().getPackageInfo(_val, 0);
	    							ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(_val, 0);
	    							AppFileSystem.fillAppFileInfo(context, account, _file, appInfo.packageName, packageInfo, appInfo);
		    					    if (_file.getUID()!=0) {
		    					    	int index = userIds.indexOf(""+_file.getUID());
		    							if (index>=0)
		    								_file.setOwnerName(userNames.get(index));
		    					    }

	    						} catch (Exception e1) {
	    							// When the plain name is not a package, the part before the
	    							// last dash is tried. For example, "com.example.app-1" becomes
	    							// "com.example.app". If that also fails, the exception is
	    							// caught below.
	    							int dash = _val.lastIndexOf("-");
	    							if (dash!=-1) {
	    								String _val2 = _val.substring(0, dash);
	    		    					PackageInfo packageInfo = context.getPackageManager().getPackageInfo(_val2, 0);
	    		    					ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(_val2, 0);
	    		    					AppFileSystem.fillAppFileInfo(context, account, _file, appInfo.packageName, packageInfo, appInfo);
		    						    if (_file.getUID()!=0) {
		    						    	int index = userIds.indexOf(""+_file.getUID());
		    								if (index>=0)
		    									_file.setOwnerName(userNames.get(index));
		    						    }
	    							}
	    						}
	    					}
	    				}
	    			} catch (Exception e1) {
	    				
	    			}
					// The key is the full path, so a second line that resolves to the same path
					// replaces the first.
					_return_files.put(_file.getPath(), _file);
					
				}
				// The stat method fails only with no entries and more than three unparsable lines.
				// An empty map with three or fewer failures still counts as a result, and ls is
				// not tried.
				if (_return_files.size()==0 && fail_try>3)
					hasResults = false;
				else
					hasResults = true;
		    } else
		    	hasResults = false;
		}

		// Runs when stat produced nothing in automatic mode and ls exists, or whenever ls1 is
		// chosen and ls exists.
		if (hasResults==false && lsAvailable && account._root_listmethod_type.equals("") || (account._root_listmethod_type.equals("ls1") && lsAvailable) )
		{
			_return_files.clear();
			listOutput		= "";

			// ls -la includes hidden entries; its "total" summary and "." and ".." lines parse to
			// null and are counted as failures below.
			String command		= commandPrefix + "ls "+ "-la " + currentFile.getPathEscapedForShell();
			Command _command2		= new Command(0, false, new String[]{command} ) {
				@Override
			    public void commandOutput(int id, final String line) {
				    	listOutput		+= line.trim()+"\n";
			    	super.commandOutput(id, line);
			    }
			};
			String c = "Command 2: "+command;
			RootTools.getShell(true).add(_command2);
			waitForCommand(RootTools.getShell(true), _command2);
			
			c = "1:"+listOutput;
			
		    if (_command2.getExitCode()==0)
		    {
			    // The ls method tolerates one more unparsable line than stat before giving up,
			    // since its output carries an extra summary line.
			    int fail_try = 0;
			    String[] lines = listOutput.split("\n");
			    for (int i = 0; i < lines.length; i++) {
				    String line = lines[i].trim();
			    	if (line.equals("")) continue;

					FileEntry _fe = null;
			    	try {
			    		_fe = parseLsLine(line);
			    	} catch (Exception e) {
			    	}
			    	if (_fe == null) {
			    		fail_try++;
			    		continue;
					}
			    	
					DataRemoteaccountsFiles _file = new DataRemoteaccountsFiles();
					
					_file.setName(_fe.path);
					_file.setOwnerName(_fe.ownerName);
					_file.setOwnerID(_fe.ownerId);
					_file.setGroupName(_fe.groupName);
					_file.setGroupID(_fe.groupId);
					_file.setHardlinks(_fe.hardLinks);
					_file.setIsFile(_fe.isFile);
					_file.setIsDir(_fe.isDirectory);
					_file.setPathLink(_fe.linkTarget);
					_file.setIsLink(_fe.isLink);
					_file.setPermissionsReadable(_fe.permissionsText);
					_file.setPermissionsOctal(_fe.permissionsOctal);
					_file.setLastModified(_fe.modifiedTime);
					_file.setAccessedTime(_fe.accessedTime);
					_file.setLength(_fe.length);
					_file.setLinuxFileType(_fe.fileType);
					_file.setHashMD5(_fe.md5Hash);
					_file.setHashSHA1(_fe.sha1Hash);
					
					if (!_file.isFile() && !_file.isDirectory() && _file.isLink())
						_file.setIsDir(true);
					if (!_file.isFile() && !_file.isDirectory())
						_file.setIsFile(true);

					// Here the UNKNOWN case also needs a non-empty owner id, while the group check
					// below accepts UNKNOWN on its own, as the stat branch does.
					if ( _fe.ownerId!=null && !_fe.ownerId.equals("") && (_fe.ownerName==null || _fe.ownerName.equals("") || _fe.ownerName.equals("UNKNOWN")) ) {
						int index = userIds.indexOf(_fe.ownerId);
						if (index>=0)
							_file.setOwnerName(userNames.get(index));
					}
					if ( (_fe.groupId!=null && !_fe.groupId.equals("") && (_fe.groupName==null || _fe.groupName.equals(""))) || _fe.groupName.equals("UNKNOWN") ) {
						int index = userIds.indexOf(_fe.groupId);
						if (index>=0)
							_file.setGroupName(userNames.get(index));
					}
					
					_file.setPath(_fe.fullPath);

					if (_file.isLink() && !_file.getPathLink().startsWith("/") )
						_file.setPathLink(_file.getParent() + _fe.linkTarget);
					
			    	//identify and read app, APK?
			    	if (account._other_parse_apps) {
				    	// findPackageForFile returns PackageInfo at index 0 and ApplicationInfo at
				    	// index 1. The app details are filled only when both are present.
				    	Object[] appPackInfo = AppFileSystem.findPackageForFile(context, _file);
				    	if (appPackInfo[0]!=null && appPackInfo[1]!=null) {
					    	try	{
							    PackageInfo packageInfo = (PackageInfo) appPackInfo[0];
							    ApplicationInfo appInfo = (ApplicationInfo) appPackInfo[1] ;

							    AppFileSystem.fillAppFileInfo(context, account, _file, appInfo.packageName, packageInfo, appInfo);
			    			    if (_file.getUID()!=0) {
					    		    int index = userIds.indexOf(""+_file.getUID());
			    					if (index>=0)
			    						_file.setOwnerName(userNames.get(index));
						    	}
			
			    			} catch (Exception e){ }
			    		}
			    	}
					_return_files.put(_file.getPath(), _file);
			    }
			    if (_return_files.size()==0 && fail_try>4) {
					hasResults = false;
			    } else {
					hasResults = true;
			    }
		    } else {
				hasResults = false;
		    }
		}
		
		// Both methods failing, or neither being allowed, ends in this exception instead of an
		// empty map.
		if (hasResults==false)
			throw new Exception("Error retrieving file list. Please install/upgrade BusyBox.");
		
		return _return_files;
	}
	
	//remounts the mount point of the path read-write and remembers its previous state
	public void remountWritable(String _path) {
		if (_path==null) _path = "";
		if (_path.equals("")) return;
		
		// Paths under /vendor/ or /etc/ are remounted as /system/, paths under /d/ as /sys/, and
		// any path under a storage root as the external storage directory. For example,
		// "/etc/hosts" becomes "/system/".
		if (_path.startsWith("/vendor/") || _path.startsWith("/etc/"))
			_path = "/system/";
		else if (_path.startsWith("/d/"))
			_path = "/sys/";
		
		for (String _s : com.seldetra.synchronizeultimate.accounts.AccountIcons.getStorageRoots(context)) {
			if (_path.startsWith(_s)) 
				_path = FileUtils.appendPath(Environment.getExternalStorageDirectory().getAbsolutePath(), "");
		}

		// The mapped path and its current state are saved for restoreMount. A state that cannot be
		// read is saved as RO, so the later restore remounts read-only.
		remountPath = _path;
		mountState = "";
		try {
			mountState = RootTools.getMountedAs(_path);
		} catch (Exception e) {
		}
		if (mountState.equals(""))
			mountState = "RO";
		
		// A remount is attempted only when the state is not already rw. Failures are swallowed,
		// and the following command then runs against the mount as it is.
		if (!mountState.toLowerCase().equals("rw")) {
			try {
				RootTools.remount(_path, "RW");
			} catch (Exception e) {
			}
		}
	}
	
	//restores the mount state remembered by remountWritable
	public void restoreMount(String _path) {
		if (_path==null) _path = "";
		if (_path.equals("")) return;
		
		// The same mapping as in remountWritable is applied, so both calls made with one input
		// arrive at the same path.
		if (_path.startsWith("/vendor/") || _path.startsWith("/etc/"))
			_path = "/system/";
		else if (_path.startsWith("/d/"))
			_path = "/sys/";
		
		for (String _s : com.seldetra.synchronizeultimate.accounts.AccountIcons.getStorageRoots(context)) {
			if (_path.startsWith(_s)) 
				_path = FileUtils.appendPath(Environment.getExternalStorageDirectory().getAbsolutePath(), "");
		}
		
		// Nothing is restored unless this mapped path equals the one saved last. A remountWritable
		// for another path in between makes this call do nothing.
		if (!_path.equals(remountPath)) return;

		if (!mountState.equals("")) {
			try {
				RootTools.remount(_path, mountState);
			} catch (Exception e) {
			}
		}
	}
	
	// True when RootTools.findBinary returns a non-empty list for the name.
	public boolean hasCommand(String _cmd) {
		return RootTools.findBinary(_cmd).size()>0;
	}
	
	// Holds one parsed listing line. The text fields keep the raw values, and the numeric fields
	// hold their parsed forms or stay 0 when parsing fails. path is relative to currentFile, and
	// fullPath is joined with currentFile's path.
	static class FileEntry {
		public String path        = "";
		public String ownerName   = "";
		public String ownerId     = "";
		public String groupName   = "";
		public String groupId     = "";
		public String linkTarget  = "";
		public String fullPath    = "";
		public String fileType    = "";

		public long length = 0L;
		public String lengthText = "";

		public long modifiedTime = 0L;
		public String modifiedText = "";

		public long accessedTime = 0L;
		public String accessedText = "";

		/**
		 * permissionsOctal is a digit string such as "644", and permissionsValue holds the same
		 * digits read as a decimal int, 644, not the octal number 420.
		 */
		public String permissionsOctal = "";
		public String permissionsText  = "";
		public int permissionsValue = 0;

		public int hardLinks = 0;
		public String linkCountText = "";

		/**
		 * Type flags. The parsers set at most one from the listing, and later steps may change
		 * them after checking a link target or the file itself.
		 */
		public boolean isFile = false;
		public boolean isDirectory = false;
		public boolean isLink = false;

		public String md5Hash  = "";
		public String sha1Hash = "";
	}
	
	// Tries four patterns in order with English month names and returns the first successful parse
	// in epoch milliseconds, or 0 when none fits. For example, "2020-01-05 12:00" fails both month
	// patterns and matches yyyy-MM-dd HH:mm. Times are read in the default time zone.
	public long parseDateToMillis(String _date) throws Exception {
		try {
		    ArrayList<String> dateFormats = new ArrayList<String>();
		    
		    dateFormats.add("MMM d HH:mm");
		    dateFormats.add("MMM d yyyy");
		    dateFormats.add("yyyy-MM-dd HH:mm");
		    dateFormats.add("MM-dd-yy  HH:mmaa");
		    
		    for (String _format : dateFormats) {
				SimpleDateFormat _date_formatter = new SimpleDateFormat(_format, Locale.ENGLISH);
			    try {
			        Date parsedDate = _date_formatter.parse(_date);		        	
			    	Calendar c = Calendar.getInstance();
			    	c.setTime(parsedDate);
			    	
			    	//this format has no year, so use the current one
			    	if (_format.equals("MMM d HH:mm")) {
				        c.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
			        }

			        // DateFormat.parse reads from the start of the text and may ignore what
			        // follows it, so a longer string that begins with a date still parses.
			        return c.getTimeInMillis();
			    } catch(Exception e) {
			    	
			    }
		    }
	    } catch(Exception e) { }
		
		return 0;
	}
	
	// Parses one ls -l line into a FileEntry by trying the four regular expressions, then falling
	// back to splitting on whitespace and searching for a date. It returns null for unparsable
	// lines and for "." and "..". parsePermissionFlags then sets the type and may run ls and stat
	// for more detail.
	public FileEntry parseLsLine(String input) throws Exception {

	    FileEntry info = new FileEntry();

	    Matcher m1 = lsTimePattern.matcher(input.trim());
	    Matcher m2 = lsDatePattern.matcher(input.trim());
	    Matcher m3 = lsSizeTimePattern.matcher(input.trim());
	    Matcher m4 = lsSizeDatePattern.matcher(input.trim());

	    // The patterns without a link-count column are tried first. A line that has that column
	    // fails them, because its owner and group would fall where the size digits are expected.
	    if ( m1.matches() ) {
	        info.path		= m1.group(7).trim();
	        info.ownerName	= m1.group(2).trim();
	        info.groupName	= m1.group(3).trim();
	        info.permissionsText	= m1.group(1).trim();
	        info.lengthText	= m1.group(4).trim();
	        
	        // The date and time groups are joined so that parseDateToMillis can later match them
	        // with yyyy-MM-dd HH:mm.
	        info.modifiedText	= m1.group(5).trim()+" "+m1.group(6).trim();


	    } else if ( m2.matches() ) {
	        info.path		= m2.group(6).trim();
 	        info.ownerName	= m2.group(2).trim();
	        info.groupName	= m2.group(3).trim();
	        info.permissionsText	= m2.group(1).trim();
	        info.lengthText	= m2.group(4).trim();
 	        info.modifiedText	= m2.group(5).trim();
	    } else if ( m3.matches() ) {
	        info.path		= m3.group(8).trim();
 	        info.linkCountText	= m3.group(2).trim();
	        info.ownerName	= m3.group(3).trim();
	        info.groupName	= m3.group(4).trim();
 	        info.permissionsText	= m3.group(1).trim();
	        info.lengthText	= m3.group(5).trim();
 	        info.modifiedText	= m3.group(6).trim()+" "+m3.group(7).trim();
	    } else if ( m4.matches() ) {
	        info.path		= m4.group(7).trim();
 	        info.linkCountText	= m4.group(2).trim();
	        info.ownerName	= m4.group(3).trim();
	        info.groupName	= m4.group(4).trim();
 	        info.permissionsText	= m4.group(1).trim();
	        info.lengthText	= m4.group(5).trim();
 	        info.modifiedText	= m4.group(6).trim();
	    }
	    else {
	        // Fallback for lines no pattern fits: the permission string is the first piece, the
	        // link count the second, the size the piece before the date, and the name the single
	        // piece after it. A name containing spaces keeps only its first word.
	        String[] pieces;
	        
	        try {
	            pieces = input.trim().trim().split("\\s+");

	            // Fewer than four pieces, such as ls's "total 8", cannot hold a listing entry.
	            if ( pieces.length<4 ) {
		            return null;
	            }
	     
	            info.permissionsText = pieces[0].trim();
	            if ( pieces.length>=2   )  info.linkCountText = pieces[1].trim();
		        
	            long time1	= 0;
		        long time2	= 0;
		        boolean found = false;

	            //search for the first position where a date can be parsed
	            for (int i=0; i<pieces.length; i++) {
	            	String datetime1 = "";
	            	if (pieces.length>(i+2)) datetime1 = pieces[i] + " " + pieces[i+1] + " " + pieces[i+2];
	            	time1 = parseDateToMillis(datetime1.trim());
	            	
	            	String datetime2 = "";
	            	if (pieces.length>(i+1)) datetime2 = pieces[i] + " " + pieces[i+1];
	            	time2 = parseDateToMillis(datetime2.trim());
	            	
	            	// The three-piece date is preferred. For example, with pieces "-rwxr-xr-x 2 u
	            	// g 4096 Jan 3 2021 a.txt", index 5 gives "Jan 3 2021", so the size is
	            	// pieces[4] "4096" and the name is pieces[8] "a.txt".
	            	if (time1!=0) {
	 		            if ( (i-1)>=0 ) info.lengthText	= pieces[i-1]; 
	 		            info.modifiedTime = time1;
	 		            info.modifiedText = datetime1;
	 		            if (pieces.length>(i+2+1)) info.path = pieces[i+2+1];
	            	} else if (time2!=0) {
	 		            if ( (i-1)>=0 ) info.lengthText	= pieces[i-1];
	 		            info.modifiedTime = time2;
	 		            info.modifiedText = datetime2;
	 		            if (pieces.length>(i+1+1)) info.path = pieces[i+1+1];
			        } else {
	            		continue;
			        }
			        
	            	found = true;
		            break;
	            }
	            
	            if (!found)
	            	return null;
		        
	        } catch (Exception e) {
	        	return null;
	        }
	    }
        
		// "." and ".." are dropped so the current and parent directories never appear as entries.
		if (info.path==null || info.path.trim().equals("..") || info.path.trim().equals("."))
		    return null;
	
	    try {
	        info.hardLinks		= Integer.parseInt(info.linkCountText);
	   	} catch(Exception e) {  }
	    
	    try {
	        // A device size such as "10, 59" fails to parse, and length stays 0.
	        info.length				= Long.parseLong(info.lengthText);
	   	} catch(Exception e) {  }
	    
        try {
		    info.modifiedTime		= parseDateToMillis(info.modifiedText);
		} catch(Exception e) {   }
	    
        try {
		    info.permissionsValue	= permissionStringToOctal(info.permissionsText);
		} catch(Exception e) {   }
        try {
		    info.permissionsOctal	= ""+info.permissionsValue;
		} catch(Exception e) {   }

	    
		// Sets the type from the permission string, splits "name -> target" for links, and may run
		// ls on the target and stat on the entry.
		parsePermissionFlags(info);

	    // The full path depends on the type, so it is computed only after parsePermissionFlags has
	    // set the type.
	    info.fullPath = (info.isFile == true) ? FileUtils.joinPath(currentFile.getPath(), info.path) : FileUtils.appendPath(currentFile.getPath(), info.path);
	
	    
	    return info;
	}
	
	// Splits one line of the custom stat format on XX,XX and fills a FileEntry from pieces 0 to
	// 11, in the order given in listFiles. It makes the name relative to currentFile, sets the
	// type from %F, and for a link may run ls on the target. It then reads the file through
	// java.io.File.
	public FileEntry parseStatLine(String input) throws Exception {
	    FileEntry info = new FileEntry();
	    
	    String[] pieces		= input.trim().trim().split("XX,XX");

	    // A line with too few pieces is not a stat line of this format, for example an error
	    // message.
	    if ( pieces.length<11 ) {
	        return null;
	    }

        info.path		= pieces[11].trim();
	    info.permissionsOctal	= pieces[0].trim();
	    info.permissionsText	= pieces[10].trim();
	    info.fileType			= pieces[2].trim();
	    info.lengthText			= pieces[1].trim();
	    info.groupName			= pieces[3].trim();
	    info.groupId			= pieces[4].trim();
	    info.ownerName			= pieces[5].trim();
	    info.ownerId			= pieces[6].trim();
	    info.linkCountText		= pieces[7].trim();
	    info.modifiedText		= pieces[8].trim();
	    info.accessedText		= pieces[9].trim();
	    

        try {
		    // "644" becomes the int 644, the same decimal-digits form that permissionStringToOctal
		    // produces for ls lines.
		    info.permissionsValue	= Integer.parseInt(info.permissionsOctal);
		} catch(Exception e) {   }
	    
        try {
		    info.length				= Long.parseLong(info.lengthText);
		} catch(Exception e) {   }
        try {
		    info.hardLinks	= Integer.parseInt(info.linkCountText);
		} catch(Exception e) {   }
        try {
        	// stat gives seconds since the epoch; for example, 1600000000 becomes 1600000000000
        	// ms. A value of 0 or one that cannot be parsed leaves the time at 0.
        	Long _seconds = Long.parseLong(info.modifiedText);
        	if (_seconds>0)
        		info.modifiedTime	= new java.util.Date(_seconds*1000L).getTime();
		} catch(Exception e) {   }
        try {
        	Long _seconds = Long.parseLong(info.accessedText);
        	if (_seconds>0)
        		info.accessedTime	= new java.util.Date(_seconds*1000L).getTime();
		} catch(Exception e) {   }

	    //make the name relative to the current directory
	    if (info.path.startsWith("//")) info.path = info.path.substring(1);
	    // For example, with currentFile at "/sdcard/Download/", "/sdcard/Download/a.txt" becomes
	    // "a.txt". Without the trailing slash, "/a.txt" is left, and the leading "/" is removed by
	    // the last step.
	    if (!info.path.startsWith("/")) info.path = "/" + info.path;
	    if (info.path.startsWith(currentFile.getPath())) info.path = info.path.substring(currentFile.getPath().length());
	    if (info.path.startsWith("//")) info.path = info.path.substring(2);
	    if (info.path.startsWith("/")) info.path = info.path.substring(1);
	    
	    
	    // use the type that's returned by stat to identify what is a link
	    String _type = pieces[2].trim().toLowerCase();
	    // The %F text decides the type. For example, "directory" gives a directory and "symbolic
	    // link" a link, while device, socket and FIFO types fall through to file.
	    if (_type.contains("dir") || _type.contains("folder"))
	    	info.isDirectory = true;
	    else if (_type.contains("sym") || _type.contains("link"))
	    	info.isLink 		= true;
	    else
		    info.isFile		= true;

		//if it is a link, split off the link target
	    if (info.isLink)
	    {
	    	
		    // A name of the form "a -> b" is split into the link name and its target. Anything
		    // else leaves the path whole and the target empty.
		    String[] ln_pieces		= info.path.split("\\s->\\s");
		    if (ln_pieces.length==2)
		    {
                info.path 		= ln_pieces[0];
		        info.linkTarget	= ln_pieces[1];
		        
			    // A target that is exactly "..", with no slash, points to the parent and is marked
			    // a directory without asking ls.
			    String[] ln_pieces2		= info.linkTarget.split("/");
		        if (ln_pieces2.length==1)
		        {
		        	if ("..".equals(ln_pieces2[0]))
                        info.isDirectory = true;
		        }
		    }
	    }
	    
	    if (info.path==null || info.path.trim().equals("..") || info.path.trim().equals(".")) {
		    return null;
	    }
	    
	    // ls is asked about the target only for links not yet known to be directories, and only
	    // when the account allows symlink extraction.
	    if (lsAvailable && info.isLink && !info.isDirectory && !account._root_extractsymlinks_disallowed1) {
	    	// we didn't get the proper symlink information from stat
	    	// so let's try ls instead
			String linkPath = info.linkTarget;
			try {
				linkListOutput		= "";
				Command _command3 = new Command(0, new String[]{commandPrefix + "ls -l -d " + escapeShellPath(linkPath)} ) {
					@Override
				    public void commandOutput(int id, final String line) {
			    		linkListOutput += line.trim()+"\n";
						super.commandOutput(id, line);
					}
				};
				
				RootTools.getShell(true).add(_command3);
				waitForCommand(RootTools.getShell(true), _command3);
				
				if (_command3.getExitCode()==0)
				{
					String[] lines2 = linkListOutput.split("\n");
					for(int i2 = 0; i2 < lines2.length; i2++) {
						String line2 = lines2[i2];
						
						Matcher dirEntryMatcher = dirEntryPattern.matcher(line2);
						if ( dirEntryMatcher.matches() ) {
							info.isDirectory = true;
							break;
						} else {
						    String[] pieces2		= line2.split("\\s+");
		
						    String newLine = pieces2[0].trim();
					        // The ls permission string is used only when stat gave none, so the
					        // stat value wins when both exist.
					        if (info.permissionsValue == 0) {
					        	info.permissionsText = newLine;
					            info.permissionsValue = permissionStringToOctal(newLine);
		                        info.permissionsOctal = ""+info.permissionsValue;
					        }
		
					        if (newLine.charAt(0)=='d') {
					            info.isDirectory = true;
					            info.isFile		= false;
					            break;
					        } else {
					            info.isDirectory = false;
					            info.isFile		= true;
					        }
						}
					}
				}
	       	} catch(Exception e) {  
	       	}
	    }

		// fillFileInfoFromStat is not called here, because it runs parseStatLine itself and would
		// recurse.
		enrichFileInfo(info);
		
		info.fullPath = (info.isFile) ? FileUtils.joinPath(currentFile.getPath(), info.path) : FileUtils.appendPath(currentFile.getPath(), info.path);
		return info;
	}
	
public FileEntry parsePermissionFlags(FileEntry info) throws Exception {
    String _perm = info.permissionsText;
    
    // Only the first character is read. '-' and the socket, block, character and FIFO letters
    // count as files, 'd' as a directory and 'l' as a link. Any other character leaves every flag
    // false.
    if (_perm != null && _perm.length() > 0) {
        switch (_perm.charAt(0)) {
            case '-':
                info.isFile = true;
                info.fileType = "-";
                break;
            case 'd':
                info.isDirectory = true;
                info.fileType = "d";
                break;
            case 'l':
                info.isLink = true;
                info.fileType = "l";
                break;
            case 's': // Socket.               
                info.isFile = true;
                info.fileType = "s";
                break;
            case 'b': // Block special file.
                info.isFile = true;
                info.fileType = "b";
                break;
            case 'c': // Character special file.
                info.isFile = true;
                info.fileType = "c";
                break;
            case 'p': // FIFO.                 
                info.isFile = true;
                info.fileType = "p";
                break;
            default:
                break;
        }
    }
    
	try	{
    	if (info.isLink)
    	{
			// For example, "bin -> /system/bin" becomes path "bin" and target "/system/bin". A
			// target of exactly ".." marks a directory.
			String[] path = info.path.split("\\s->\\s");
			if (path.length==2)
			{
				info.path = path[0];
				info.linkTarget = path[1];
				
				String[] linkTarget = info.linkTarget.split("/");
				if (linkTarget.length==1 && "..".equals(linkTarget[0]))
					info.isDirectory = true;
			}
    	}
    } catch(Exception e) {  }
    
    // Runs ls -l -d on the target unless the link is already known to be a directory or the
    // account forbids symlink extraction.
    if (info.isLink && !info.isDirectory && !account._root_extractsymlinks_disallowed1) {
    	//ask ls whether the link target is a directory
		String linkPath = info.linkTarget;
		try {
			symlinkOutput		= "";
			Command _command = new Command(0, new String[]{commandPrefix + "ls -l -d " + escapeShellPath(linkPath)} ) {
				@Override
			    public void commandOutput(int id, final String line) {
		    		symlinkOutput += line.trim()+"\n";
					super.commandOutput(id, line);
				}
			};
			
			RootTools.getShell(true).add(_command);
			waitForCommand(RootTools.getShell(true), _command);
			
			if (_command.getExitCode()==0)
			{
				String[] lines2 = symlinkOutput.split("\n");
				for(int i2 = 0; i2 < lines2.length; i2++) {
					String line2 = lines2[i2];
					
					if ( dirEntryPattern.matcher(line2).matches() ) {
						info.isDirectory = true;
						break;
					}
				    String newLine = line2.split("\\s+")[0].trim();
			        // ls supplies the permissions only when none were parsed. A line starting with
			        // 'd' marks a directory and ends the loop; any other line marks a file.
			        if (info.permissionsValue == 0) {
			        	info.permissionsText = newLine;
			            info.permissionsValue = permissionStringToOctal(newLine);
                        info.permissionsOctal = ""+info.permissionsValue;
			        }

			        if (newLine.charAt(0)=='d') {
			            info.isDirectory = true;
			            info.isFile		= false;
			            break;
			        }
		            info.isDirectory = false;
		            info.isFile		= true;
				}
			}
       	} catch(Exception e) {  
       	}
    }
    
    // fillFileInfoFromStat runs stat on the entry and merges its values, and enrichFileInfo then
    // overrides length and time from java.io.File where it can read the file.
    fillFileInfoFromStat(info);
    enrichFileInfo(info);
    
    return info;
}

// Runs the same stat format on one entry and merges the parsed result into info. stat values fill
// or replace fields only when they carry data, permissions are taken only when info has none, and
// the type is taken only when info has neither flag. The result of parseStatLine is used only for
// this merge.
public FileEntry fillFileInfoFromStat(FileEntry info) throws Exception {
	if (statAvailable==false) return info;
	
	// Returns info unchanged when there is no stat tool or when the account forbids this extra
	// step.
	if (account._root_extractinfo_disallowed1) return info;
	
	try {
		String full_local_path = (info.isFile) ? FileUtils.joinPath(currentFile.getPath(), info.path) : FileUtils.appendPath(currentFile.getPath(), info.path);
		
		statOutput		= "";
		String stat = commandPrefix + "stat ";
		stat += "-c \"";
		stat += "%a" + "XX,XX";
		stat += "%s" + "XX,XX";
		stat += "%F" + "XX,XX";
		stat += "%G" + "XX,XX";
		stat += "%g" + "XX,XX";
		stat += "%U" + "XX,XX";
		stat += "%u" + "XX,XX";
		stat += "%h" + "XX,XX";
		stat += "%Y" + "XX,XX";
		stat += "%X" + "XX,XX";
		stat += "%A" + "XX,XX";
		stat += "%n";
		stat += "\" ";
		stat += escapeShellPath(full_local_path);
		Command _command = new Command(0, new String[]{stat} ) {
			@Override
		    public void commandOutput(int id, final String line) {
				statOutput		+= line+"\n";
				super.commandOutput(id, line);
			}
		};
		RootTools.getShell(true).add(_command);
		waitForCommand(RootTools.getShell(true), _command);

		
		if (_command.getExitCode()==0)
		{
			String[] lines2 = statOutput.split("\n");
			for(int i2 = 0; i2 < lines2.length; i2++) {
				String line2 = lines2[i2].trim();
		    	if (line2.equals("")) continue;
		    	
				FileEntry _fe = parseStatLine( line2 );
				if (_fe == null)
					continue;
				
				// The stat path replaces info.path only when the listing gave no name.
				if (info.path==null || info.path.equals(""))
					info.path = _fe.path;

				if (_fe.ownerName!=null && !_fe.ownerName.equals(""))
					info.ownerName = _fe.ownerName;
				if (_fe.ownerId!=null && !_fe.ownerId.equals(""))
					info.ownerId = _fe.ownerId;
				if (_fe.groupName!=null && !_fe.groupName.equals(""))
					info.groupName = _fe.groupName;
				if (_fe.groupId!=null && !_fe.groupId.equals(""))
					info.groupId = _fe.groupId;

				// Lengths, times and link counts are copied only when positive, so a zero from
				// stat does not wipe a value ls already gave.
				if (_fe.length>0)
				{
					info.length = _fe.length;
					info.lengthText = _fe.lengthText;
				}

				if (_fe.modifiedTime>0)
				{
					info.modifiedTime = _fe.modifiedTime;
					info.modifiedText = _fe.modifiedText;
				}

				if (_fe.accessedTime>0)
				{
					info.accessedTime = _fe.accessedTime;
					info.accessedText = _fe.accessedText;
				}

				// Permissions are copied as a group, value, octal string and text together, so the
				// three stay consistent.
				if (info.permissionsValue<=0)
				{
					info.permissionsValue= _fe.permissionsValue;
					info.permissionsOctal = _fe.permissionsOctal;
					info.permissionsText = _fe.permissionsText;
				}

				if (_fe.hardLinks>0)
				{
					info.hardLinks = _fe.hardLinks;
					info.linkCountText = _fe.linkCountText;
				}

				// The type is taken from stat only when neither flag is set, so a type set from ls
				// or a link check is kept.
				if (!info.isDirectory && !info.isFile)
				{
					info.isFile = _fe.isFile;
					info.isDirectory = _fe.isDirectory;
				}
			}
		}
	} catch (Exception e) { }	
	
	return info;
}

// Reads the setuid, setgid and sticky positions of a ten-character mode string: index 3 adds 4,
// index 6 adds 2 and index 9 adds 1, in either case. For example, "drwxr-sr-x" gives 2 and
// "drwxrwxrwt" gives 1.
public int parseSpecialBits(String _value) throws Exception {
	int special = 0;
	
	if (_value.charAt(3) == 's' || _value.charAt(3) == 'S')
		special += 4;
	if (_value.charAt(6) == 's' || _value.charAt(6) == 'S')
		special += 2;
	if (_value.charAt(9) == 't' || _value.charAt(9) == 'T')
		special += 1;
	
	return special;
}

// Scores a three-character rwx group: r adds 4, w adds 2, and a lowercase x, s or t adds 1. An
// uppercase S or T means the execute bit is off and adds nothing. For example, "r-s" gives 5 and
// "rwS" gives 6.
public int parseRwxTriplet(String _value) throws Exception {
	int r = 0;

	if ((_value.charAt(0) == 'r'))
		r += 4;
	if ((_value.charAt(1) == 'w'))
		r += 2;
	// Lowercase s and t show a special bit together with execute, so they count as execute here.
	// Their special meaning is scored separately by parseSpecialBits.
	if ((_value.charAt(2) == 'x') || (_value.charAt(2) == 's') || (_value.charAt(2) == 't'))
		r += 1;

	return r;
}

// Converts a mode string such as "-rw-r--r--" into the same digits as an octal mode, read as a
// decimal int: "0644" becomes 644. Any input that is not exactly ten characters after trimming
// returns 0.
public int permissionStringToOctal(String _value) throws Exception {
	try {
		_value = _value.trim();
		// A trailing '+' or '@' is cut only from strings longer than ten characters. For example,
		// "-rw-r--r--+" becomes "-rw-r--r--".
		if (_value.endsWith("+") && _value.length()>10)
			_value = _value.substring(0, _value.length()-1);
		if (_value.endsWith("@") && _value.length()>10)
			_value = _value.substring(0, _value.length()-1);
		if (_value.length()!=10)
			return 0;
		
		// The four digits are concatenated as text and then parsed. For example, "drwxr-sr-x"
		// gives special 2, owner 7, group 5 and other 5, so "2755" becomes 2755.
		String _new_str = ""+
			parseSpecialBits(_value)+
			parseRwxTriplet(_value.substring(1, 4))+
			parseRwxTriplet(_value.substring(4, 7))+
			parseRwxTriplet(_value.substring(7, 10));
		return Integer.parseInt(_new_str);
	} catch (Exception e) {
		
	}

	return 0;
}

// Backslash-escapes shell metacharacters and whitespace segment by segment, keeping the '/'
// separators. For example, "/sdcard/My File(1).txt" becomes "/sdcard/My\ File\(1\).txt".
public static String escapeShellPath(String input) throws Exception
{
  //backslash-escape shell metacharacters and white space in every path segment
  String regex = "([\\\\()*+?\"'&#/\\s$`;|<>!\\[\\]{}~])"; 
  String pattern = "\\\\$1";
  String output = "";
  
  // split drops trailing empty pieces, so "/a/b/" and "/a/b" give the same pieces and the same
  // result. A leading empty piece keeps the path absolute.
  String[] _spl = input.split(Pattern.quote("/")); 
  for (int i=0;i<_spl.length; i++)
  {
	  output += _spl[i].replaceAll(regex, pattern) + "/";
	  
  }
  
  // Every piece is followed by '/', so the last one is removed again. A trailing slash in the
  // input is therefore not kept.
  if (output.endsWith("/"))
	  output = output.substring(0, output.length()-1);
   
  return output;
}

// Uses java.io.File on the entry's full path to fill an empty name, override length and
// modification time, compute MD5 and SHA-1 when allowed, and settle the type. A link's type is
// taken from its target when the target exists. The account can switch this step off, and any
// exception leaves info as it stands.
public FileEntry enrichFileInfo(FileEntry info) throws Exception {
	if (account._root_extractinfo_disallowed3) return info;
	
	try {
		String full_local_path = (info.isFile) ? FileUtils.joinPath(currentFile.getPath(), info.path) : FileUtils.appendPath(currentFile.getPath(), info.path);

		java.io.File _f = new java.io.File(full_local_path);
		if (info.path==null || info.path.equals(""))
			info.path = _f.getName();
		// File.length() and lastModified() return 0 when the app cannot read the path, so values
		// from stat or ls are replaced only by positive readings.
		if (_f.length()>0)
			info.length = _f.length();
		if (_f.lastModified()>0)
			info.modifiedTime = _f.lastModified();

		// Hashes are computed only when hashing is enabled and the size is under _other_maxsize1,
		// where 0 means no limit. For example, with a limit of 1048576, a 2000000-byte file is
		// skipped.
		if (account._other_parse_hash && ( (account._other_maxsize1==0) ? true : (info.length<account._other_maxsize1 ? true : false) ) ) {
			try {
				info.md5Hash  = FileHashes.computeDigestHex(new java.io.FileInputStream(_f),"MD5");
		   	} catch(Throwable t) { }
			try {
				info.sha1Hash  = FileHashes.computeDigestHex(new java.io.FileInputStream(_f),"SHA-1");
		   	} catch(Throwable t) { }
		}
		
		// The File view decides the type when no flag is set, or for a link whose path resolves to
		// a file or directory.
		if ( info.isDirectory==false && info.isFile==false || (info.isLink==true && (_f.isFile() || _f.isDirectory())) ) {
			info.isFile = _f.isFile();
			info.isDirectory = _f.isDirectory();
		}
		
		// A link target that exists as a file or directory has the last word on the type; a
		// missing target leaves the earlier flags.
		if (info.isLink)
		{
			File _f2 = new File(info.linkTarget);
			if (_f2.exists() && (_f2.isFile() || _f2.isDirectory()) )
			{
				info.isFile = _f2.isFile();
				info.isDirectory = _f2.isDirectory();
			}
		}
	} catch (Exception e) {
	}
	return info;
}
	
	@Override
	public ArrayList<DataOther> getInfoList() throws Exception {
	    ArrayList<DataOther> data = new ArrayList<DataOther>();
	    
	    //INFO
	    data.add(createTitleInfo("Server data"));
	    
	    if (RootTools.isBusyboxAvailable()) {
		    data.add(createInfo("BusyBox available", "yes"));
		    data.add(createInfo("BusyBox version", RootTools.getBusyBoxVersion()));
	    }
	    else
		    data.add(createInfo("BusyBox available", "no"));

	    if (RootTools.isRootAvailable())
		    data.add(createInfo("Root (su) available", "yes"));
	    else
		    data.add(createInfo("Root (su) available", "no"));
	    
	    data.add(createInfo("Working toolbox", RootTools.getWorkingToolbox()));
	    
	    
	    // Total space is listed only when RootTools reports a positive value.
	    long totalSpace = RootTools.getSpace("/");	    
		if(totalSpace > 0) {
		    data.add(createInfo("Total space", FileUtils.formatSize(totalSpace)));
		}

		if(statAvailable) {
			dataOutput		= "";
			// stat -f on "/" with %l, %T and %i prints the maximum file name length, the file
			// system type and the file system ID, separated by XX,XX.
			Command _command = new Command(0, new String[]{commandPrefix + "stat -f -c \"" + "%l" + "XX,XX" + "%T" + "XX,XX" + "%i" + "\" \"/\""} ) {
				@Override
			    public void commandOutput(int id, final String line) {
				    	dataOutput	+= line+"\n";
					super.commandOutput(id, line);
				}
			};
			
			RootTools.getShell(true).add(_command);
			waitForCommand(RootTools.getShell(true), _command);
			
			String c = "data:"+dataOutput;
		    
			//maxLength, filesystemType, filesystemId;
		    if (_command.getExitCode()==0)
		    {
		    	String maxLength = "";
		    	String filesystemType = "";
		    	String filesystemId = "";
		    
			    String[] lines = dataOutput.split("\n");
			    for(int i = 0; i < lines.length; i++) {
				    String line = lines[i].trim();
			    	if (line.equals("")) continue;

				    // Only the first non-empty line is used; the break ends the loop after it.
				    String[] pieces		= line.trim().split("XX,XX");

				    if ( pieces.length<3 ) {
			            return null;
				    }

				    maxLength	= pieces[0].trim();
				    filesystemType	= pieces[1].trim();
				    filesystemId	= pieces[2].trim();
				    
				    break;
			    }
			    
			    if (!maxLength.equals(""))
			    	data.add(createInfo("Maximum length file names", maxLength));
			    if (!filesystemType.equals(""))
			    	data.add(createInfo("Type", filesystemType));
			    if (!filesystemId.equals(""))
			    	data.add(createInfo("File system ID", filesystemId));
			}
		}

		// Each mount is listed as its type against its mount point path.
		ArrayList<Mount> _g = RootTools.getMounts();
		if (_g.size()>0)
		{
		    data.add(createTitleInfo("Mounts"));
			for(Mount _e : _g) {
		    	data.add(createInfo(""+_e.getType(), _e.getMountPoint().getPath()));
		    }
		}

		// Each directory on the search path becomes its own value row under "Paths".
		List<String> _h = RootTools.getPath();
		if (_h.size()>0)
		{
		    data.add(createTitleInfo("Paths"));
			for(String _e : _h) {
		    	data.add(createValueInfo(_e));
		    }
		}

	    data.add(createTitleInfo("SDCard"));
	    if (FileUtils.isExternalStorageMounted())
	    {
		    data.add(createInfo("SDcard", "Yes"));
		    StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		    // Block counts are multiplied as doubles because an int product can overflow. For
		    // example, 2,000,000 blocks of 4096 bytes is 8,192,000,000, above Integer.MAX_VALUE.
		    data.add(createInfo("SDcard free space", FileUtils.formatSize((long) ((double)stat.getAvailableBlocks() * (double)stat.getBlockSize())) + " / " + FileUtils.formatSize((long) ((double)stat.getBlockCount() * (double)stat.getBlockSize()))));
	    }
	    else
	    	data.add(createInfo("SDcard", "No"));

		// The applet list is added only when RootTools returns at least one applet.
		List<String> _b = RootTools.getBusyBoxApplets();
		if (_b.size()>0)
		{
		    data.add(createTitleInfo("BusyBox applets"));
			for(String _e : _b) {
		    	data.add(createValueInfo(_e));
		    }
		}
		
	    return data;
	}

}
