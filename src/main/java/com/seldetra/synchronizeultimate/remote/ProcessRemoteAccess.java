/*
 * Presents the device's running processes, services and tasks as a remote account whose entries
 * are file-like records keyed by path. connect loads two parallel Linux group lists (ids and
 * names), and listProcesses stores the ActivityManager and PackageManager in fields before it
 * calls fillProcessInfo for each entry. fillProcessInfo therefore needs both calls to have run
 * first, or it fails on a null field. The three categories are gathered in a fixed order into one
 * map, where a later entry replaces an earlier one with the same path. killProcesses is static and
 * works only from the package names in a job part.
 */
package com.seldetra.synchronizeultimate.remote;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.seldetra.synchronizeultimate.library.dataserializable.DataJobPart;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJobPartFile;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.serviceAll;
import com.seldetra.synchronizeultimate.util.StatusLogger;
import com.seldetra.synchronizeultimate.util.system.Support_Framework;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProcessRemoteAccess extends RemoteAccess {

	public ProcessRemoteAccess(Context context, StatusLogger log, DataRemoteaccounts remoteaccounts) {
		super(context, log, remoteaccounts);
	}


	/**
	 * Filled by connect and read as a pair: the id at index i in group_id belongs to the name at
	 * index i in group_name.
	 */
	ArrayList<String> group_id = null;
	ArrayList<String> group_name = null;
	/**
	 * Set on every listProcesses call and null before the first one; fillProcessInfo calls pm
	 * without a null check.
	 */
	ActivityManager am = null;
	PackageManager pm = null;


	/**
	 * Unlike the base class, never returns null: the list is empty unless the selection is exactly
	 * one entry that is an app.
	 */
	@Override
	public ArrayList<DataOther> listFiles(ArrayList<DataRemoteaccountsFiles> folder) throws Exception {
		ArrayList<DataOther> OTHER = new ArrayList<DataOther>();


		if(folder.size()==1 && folder.get(0).isApp()) {
			OTHER.addAll(AppInfoUtils.getAppInfo(context, accountData, folder));
		}
		return OTHER;
	}



	/**
	 * Fills pid, size, uid, package data, display name, path, owner and fixed flags into the given
	 * record and returns that same object. A negative pid or uid skips its step; tasks pass -1 for
	 * both, so only their package data is filled.
	 */
	public DataRemoteaccountsFiles fillProcessInfo(DataRemoteaccountsFiles file, int pid, int uid, String package_name) throws Exception {
		if(pid>0) {
			file.setPID(pid);

	        try {
	        	// getTotalPss reports kilobytes, so it is multiplied by 1024 to get bytes; 2048 KB
	        	// becomes 2,097,152. Any failure is swallowed and leaves the length unchanged.
	        	file.setLength(am.getProcessMemoryInfo(new int[]{pid})[0].getTotalPss() * 1024);
			} catch (Exception e) {}
		}

		// Uses >= so that uid 0 is still recorded, unlike the pid check above, which needs a value
		// greater than zero.
		if(uid>=0) {
			file.setUID(uid);
			AppInfoUtils.setUidInfo(context, accountData, file, uid);
		}

		if(!package_name.equals("")) {
	        // An unknown package makes getPackageInfo throw NameNotFoundException, which is not
	        // caught here and so ends the whole listProcesses call.
	        PackageInfo p = pm.getPackageInfo(package_name, 0);

	        AppInfoUtils.setPackageInfo(context, accountData, file, package_name, p, p.applicationInfo);



	        String app_name = ""+context.getPackageManager().getApplicationLabel(p.applicationInfo);
			if (app_name!=null && !app_name.equals("")) {
				// "auto" gives the same name as "name". Any other value of _processes_name_type
				// keeps the name the caller set, such as the process name or the service's short
				// class name.
				if(accountData._processes_name_type.equals("nameversion")) { //name and version

					file.setName(app_name + " v" + p.versionName);
				} else if(accountData._processes_name_type.equals("name")) { //name

					file.setName(app_name);
				} else if(accountData._processes_name_type.equals("package")) { //package

					file.setName(p.packageName);
				} else if(accountData._processes_name_type.equals("auto")) { //auto

					file.setName(app_name);
				}
			}
			// The path is set even when the label is empty, and it becomes the map key. Because of
			// this, every process of one package shares the key "/" + package, and the last one
			// listed is kept.
			file.setPath("/" + p.packageName);

		}


    	if(file.getUID()!=0) {

			// The group lists hold strings, so the uid is turned into text before the lookup; a
			// uid missing from the list leaves the owner name unset.
			int fileidpos = group_id.indexOf(""+file.getUID());
			if(fileidpos>=0) {
				file.setOwnerName(group_name.get(fileidpos));
			}

    	}


        // Every entry gets these same flags, whatever the process, service or task.
        file.setReadable(false);
        file.setWritable(true);
        file.setHidden(false);
        file.setIsFile(true);


		return file;
	}


	@Override
	public boolean connect() throws Exception {
		// Must run before listProcesses, because fillProcessInfo reads both lists whenever the uid
		// is not zero.
		group_id = Support_Framework.RetLinuxGroups("id");
		group_name = Support_Framework.RetLinuxGroups("name");

		enabled = true;
		return isConnected();
	}

	@Override
	public boolean disconnect() throws Exception {
		enabled = false;
		return true;
	}

	@Override
	public boolean isConnected() throws Exception {
		return enabled;
	}


	@Override
	@SuppressLint("NewApi")
	public HashMap<String, DataRemoteaccountsFiles> listProcesses() throws Exception {
		// Processes are gathered first, then services, then tasks, all into one map. If a package
		// runs as both a process and a service, both entries get the key "/package", so only the
		// service entry remains.
		HashMap<String, DataRemoteaccountsFiles> processesHashmap = new HashMap<String, DataRemoteaccountsFiles>();

		am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		pm = context.getPackageManager();


		// "all" and "auto" include every category, and each single value includes only its own.
		// Any other value leaves all three blocks out and returns an empty map.
		if (accountData._processes_list_type.equals("processes") || accountData._processes_list_type.equals("all") || accountData._processes_list_type.equals("auto")) {
			List<ActivityManager.RunningAppProcessInfo> pids = am.getRunningAppProcesses();
			if(pids!=null) {
			    for(ActivityManager.RunningAppProcessInfo pid : pids) {
			    	DataRemoteaccountsFiles file = new DataRemoteaccountsFiles();
			    	file.setName(pid.processName);

			    	String package_name = "";
			    	if(pid.pkgList.length>0)
			    		package_name = pid.pkgList[0];

			    	file = fillProcessInfo(file, pid.pid, pid.uid, package_name);
			    	file.setAppType("process");

			    	// The process name is the path only when no package was found, because
			    	// fillProcessInfo sets the path from the first package in pkgList.
			    	if(file.getPath().equals("")) {
			    		file.setPath("/" + pid.processName);
			        }

					processesHashmap.put(file.getPath(), file);
			    }
			}
		    pids = null;
		}


		if (accountData._processes_list_type.equals("services") || accountData._processes_list_type.equals("all") || accountData._processes_list_type.equals("auto")) {
			// At most 1024 services are asked for, and tasks below use the same cap.
			List<ActivityManager.RunningServiceInfo> pids1 = am.getRunningServices(1024);
			if(pids1!=null) {
				for(ActivityManager.RunningServiceInfo pid1 : pids1) {
					DataRemoteaccountsFiles file = new DataRemoteaccountsFiles();
			    	file.setName(pid1.service.getShortClassName());

			    	file = fillProcessInfo(file, pid1.pid, pid1.uid, pid1.service.getPackageName());
			    	file.setLastModified(pid1.activeSince);
			    	file.setAppType("service");

			    	if(file.getPath().equals("")) {
			    		file.setPath("/" + pid1.service.getClassName());
			        }

			    	processesHashmap.put(file.getPath(), file);
				}
			}
			pids1 = null;
		}

		if (accountData._processes_list_type.equals("tasks") || accountData._processes_list_type.equals("all") || accountData._processes_list_type.equals("auto")) {
			List<ActivityManager.RunningTaskInfo> pids2 = am.getRunningTasks(1024);
			if(pids2!=null) {
				for(ActivityManager.RunningTaskInfo pid2 : pids2) {
					DataRemoteaccountsFiles file = new DataRemoteaccountsFiles();
			    	file.setName(pid2.baseActivity.getShortClassName());

			    	file = fillProcessInfo(file, -1, -1, pid2.baseActivity.getPackageName());
			    	file.setAppType("task");

			    	if(file.getPath().equals("")) {
			    		file.setPath("/" + pid2.baseActivity.getClassName());
			        }

			    	processesHashmap.put(file.getPath(), file);
				}
			}
		}

		return processesHashmap;
	}


	//stops the background processes of the packages in the job part
	@SuppressLint("NewApi")
	public static void killProcesses(serviceAll service, DataJobPart jp) throws Exception {
		// Entries with an empty package name are skipped. SDK 8 and later use
		// killBackgroundProcesses, and older versions fall back to restartPackage.
		ActivityManager am = (ActivityManager)service.getSystemService(Context.ACTIVITY_SERVICE);
		for (DataJobPartFile jpf : jp._DataJobPartFile_array) {
			if(!jpf._DataRemoteaccountsFiles_file.getPackageName().equals("")) {
				if (Build.VERSION.SDK_INT >= 8)
					am.killBackgroundProcesses(jpf._DataRemoteaccountsFiles_file.getPackageName());
				else
					am.restartPackage(jpf._DataRemoteaccountsFiles_file.getPackageName());
			}
		}
	}



	@Override
	public boolean isAvailable() throws Exception {
		return true;
	}

	@Override
	public boolean requiresLogin() throws Exception {
		return true;
	}



	/**
	 * Uses the same one-app test as listFiles, so a selection this accepts is one that listFiles
	 * can expand.
	 */
	@Override
	public boolean isAppSelection(ArrayList<DataRemoteaccountsFiles> rfl) throws Exception {
		if(rfl.size()==1 && rfl.get(0).isApp())
			return true;
		else
			return false;
	}



}
