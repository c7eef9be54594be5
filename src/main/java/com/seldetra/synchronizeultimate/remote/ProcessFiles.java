/*
 * Lists the device's running processes, services and tasks as file entries, and stops the apps
 * behind selected entries. initialize must run first, because it loads the id and owner-name lists
 * that fillProcessInfo searches. listFiles stores the activity and package managers in fields that
 * fillProcessInfo reads, so fillProcessInfo only works during or after a listFiles call. Each
 * entry gets memory, traffic, package and owner data plus a package-based path, and the result map
 * is keyed by that path. killProcesses is static and needs only a job part.
 */
package com.seldetra.synchronizeultimate.remote;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJobPart;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJobPartFile;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.serviceAll;
import com.seldetra.synchronizeultimate.util.EventLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProcessFiles extends RemoteClient {

	/**
	 * Parallel lists filled by initialize: the owner name for the uid string at index i of ids
	 * sits at index i of ownerNames.
	 */
	ArrayList<String> ids = null;
	ArrayList<String> ownerNames = null;

	ActivityManager mActivityManager = null;
	PackageManager packageManager = null;

	public ProcessFiles(Context context, EventLogger jobCallback, DataRemoteaccounts account) {
		super(context, jobCallback, account);
	}

	@Override
	public boolean isAvailable() throws Exception {
		return true;
	}

	@Override
	public boolean canHandleApps(ArrayList<DataRemoteaccountsFiles> cur_dirfiles) throws Exception {
		// True only for a selection of exactly one entry that is an app; empty or larger
		// selections give false.
		if (cur_dirfiles.size() == 1 && cur_dirfiles.get(0).isApp()) {
			return true;
		}
		return false;
	}

	@Override
	public ArrayList<DataOther> getExtraInfo(ArrayList<DataRemoteaccountsFiles> cur_selectedfiles) throws Exception {
		ArrayList<DataOther> cd = new ArrayList<DataOther>();

		// Same one-app rule as canHandleApps; otherwise the list comes back empty rather than
		// null.
		if (cur_selectedfiles.size() == 1 && cur_selectedfiles.get(0).isApp()) {
			cd.addAll(AppFileSystem.buildAppInfoList(context, account, cur_selectedfiles));
		}

		return cd;
	}

	// stops the apps of the files in the given job part
	@SuppressLint("NewApi")
	public static void killProcesses(serviceAll service_all_class, DataJobPart jobpartfiles) throws Exception {
		ActivityManager mActivityManager = (ActivityManager) service_all_class.getSystemService(Context.ACTIVITY_SERVICE);
		for (DataJobPartFile cur_sourcefile : jobpartfiles._DataJobPartFile_array) {
			// Entries without a package name are skipped, since there is no app to stop.
			if (cur_sourcefile._DataRemoteaccountsFiles_file.getPackageName().equals(""))
				continue;

			// API level 8 and up uses killBackgroundProcesses; older levels use restartPackage.
			if (Build.VERSION.SDK_INT >= 8) {
				mActivityManager.killBackgroundProcesses(cur_sourcefile._DataRemoteaccountsFiles_file.getPackageName());
			} else {
				mActivityManager.restartPackage(cur_sourcefile._DataRemoteaccountsFiles_file.getPackageName());
			}
		}
	}

	@Override
	@SuppressLint("NewApi")
	public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception {
		HashMap<String, DataRemoteaccountsFiles> DataRemoteaccountsFilesHash = new HashMap<String, DataRemoteaccountsFiles>();

		mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		packageManager = context.getPackageManager();

		List<ActivityManager.RunningTaskInfo> tasks = null;
		List<ActivityManager.RunningServiceInfo> services = null;
		List<ActivityManager.RunningAppProcessInfo> processes = null;

		// "all" and "auto" enable every kind, while "processes", "services" and "tasks" each
		// enable one. Kinds are read in that order, so a later entry whose path is already taken
		// gets the suffix.
		if (account._processes_list_type.equals("processes") || account._processes_list_type.equals("all") || account._processes_list_type.equals("auto")) {
			processes = mActivityManager.getRunningAppProcesses();
			if (processes != null)
				for (ActivityManager.RunningAppProcessInfo pr : processes) {
					DataRemoteaccountsFiles drf = new DataRemoteaccountsFiles();
					drf.setName(pr.processName);

					String packagename = "";
					// Only the first package of the process is used; an empty pkgList leaves the
					// package empty, so fillProcessInfo skips the package lookup.
					if (pr.pkgList.length > 0)
						packagename = pr.pkgList[0];
					drf = fillProcessInfo(drf, pr.pid, pr.uid, packagename);

					drf.setAppType("process");

					// The path is empty only when no package was found; otherwise it is "/" plus
					// the package name. A second entry of one package gets a suffix, e.g.
					// "/com.example" then "/com.example/com.example:remote". Only one suffix is
					// tried, so put replaces any entry already at the suffixed path.
					if (drf.getPath().equals(""))
						drf.setPath("/" + pr.processName);
					if (DataRemoteaccountsFilesHash.containsKey(drf.getPath()))
						drf.setPath(drf.getPath() + "/" + pr.processName);
					DataRemoteaccountsFilesHash.put(drf.getPath(), drf);
				}
		}

		if (account._processes_list_type.equals("services") || account._processes_list_type.equals("all") || account._processes_list_type.equals("auto")) {
			services = mActivityManager.getRunningServices(1024);
			if (services != null)
				for (ActivityManager.RunningServiceInfo ser : services) {

					DataRemoteaccountsFiles drf = new DataRemoteaccountsFiles();
					drf.setName(ser.service.getShortClassName());

					drf = fillProcessInfo(drf, ser.pid, ser.uid, ser.service.getPackageName());

					// activeSince serves as the entry's modification time.
					drf.setLastModified(ser.activeSince);
					drf.setAppType("service");

					if (drf.getPath().equals(""))
						drf.setPath("/" + ser.service.getClassName());
					if (DataRemoteaccountsFilesHash.containsKey(drf.getPath()))
						drf.setPath(drf.getPath() + "/" + ser.service.getClassName());
					DataRemoteaccountsFilesHash.put(drf.getPath(), drf);
				}
		}

		if (account._processes_list_type.equals("tasks") || account._processes_list_type.equals("all") || account._processes_list_type.equals("auto")) {
			tasks = mActivityManager.getRunningTasks(1024);
			if (tasks != null)
				for (ActivityManager.RunningTaskInfo ser : tasks) {
					DataRemoteaccountsFiles drf = new DataRemoteaccountsFiles();
					drf.setName(ser.baseActivity.getShortClassName());

					// Tasks pass -1 for pid and uid, so fillProcessInfo skips memory, uid and
					// traffic data for them.
					drf = fillProcessInfo(drf, -1, -1, ser.baseActivity.getPackageName());

					drf.setAppType("task");

					if (drf.getPath().equals(""))
						drf.setPath("/" + ser.baseActivity.getClassName());
					if (DataRemoteaccountsFilesHash.containsKey(drf.getPath()))
						drf.setPath(drf.getPath() + "/" + ser.baseActivity.getClassName());
					DataRemoteaccountsFilesHash.put(drf.getPath(), drf);
				}
		}

		return DataRemoteaccountsFilesHash;
	}

	public DataRemoteaccountsFiles fillProcessInfo(DataRemoteaccountsFiles drf, int pid, int uid, String package_name) throws Exception {
		if (pid > 0) {
			drf.setPID(pid);
			try {
				// getTotalPss is in kilobytes, so times 1024 gives bytes, e.g. 20480 becomes
				// 20971520; a failing query leaves the length unset.
				drf.setLength((mActivityManager.getProcessMemoryInfo(new int[] { pid })[0]).getTotalPss() * 1024);
			} catch (Exception e1) {
			}
		}
		if (uid >= 0) {
			drf.setUID(uid);
			AppFileSystem.applyTrafficStats(context, account, drf, uid);
		}
		if (!package_name.equals("")) {
			// getPackageInfo throws for an unknown package, and that exception leaves listFiles
			// too.
			PackageInfo pkgInfo = packageManager.getPackageInfo(package_name, 0);
			AppFileSystem.fillAppFileInfo(context, account, drf, package_name, pkgInfo, pkgInfo.applicationInfo);

			// Concatenating with "" makes the label non-null, so only an empty label keeps the
			// earlier name. "nameversion" gives e.g. "Label v1.2", "auto" acts like "name", and
			// any other value keeps the name the caller set.
			String xname_base = "" + context.getPackageManager().getApplicationLabel(pkgInfo.applicationInfo);
			if (xname_base != null && !xname_base.equals("")) {
				if (account._processes_name_type.equals("nameversion")) {
					drf.setName(xname_base + " v" + pkgInfo.versionName);
				} else if (account._processes_name_type.equals("name")) {
					drf.setName(xname_base);
				} else if (account._processes_name_type.equals("package")) {
					drf.setName(pkgInfo.packageName);
				} else if (account._processes_name_type.equals("auto")) {
					drf.setName(xname_base);
				}
			}

			// Replaces whatever path the entry had.
			drf.setPath("/" + pkgInfo.packageName);
		}

		// The uid is matched as a decimal string; uid 0 or a uid missing from ids leaves the owner
		// name unset.
		if (drf.getUID() != 0) {
			int p = ids.indexOf("" + drf.getUID());
			if (p >= 0) {
				drf.setOwnerName(ownerNames.get(p));
			}
		}

		// Every entry is reported as a visible, writable, non-readable file.
		drf.setReadable(false);
		drf.setWritable(true);
		drf.setHidden(false);
		drf.setIsFile(true);

		return drf;
	}

	@Override
	public boolean initialize() throws Exception {
		this.ids = AccountIcons.getAndroidIdNames("id");
		this.ownerNames = AccountIcons.getAndroidIdNames("name");

		initialized = true;
		return isInitialized();
	}

	@Override
	public boolean isInitialized() throws Exception {
		return this.initialized;
	}

	@Override
	public boolean requiresAuthentication() throws Exception {
		return true;
	}

	@Override
	public boolean shutdown() throws Exception {
		this.initialized = false;
		return true;
	}

}
