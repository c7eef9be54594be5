/*
 * Exposes the device's installed apps as a remote file tree, where each app appears as one ".apk"
 * entry keyed by "/" plus its package name. listFiles builds those entries through fillAppFileInfo
 * and applyTrafficStats, and canCopyFile later resolves an entry back to its package and copies
 * the APK at that package's source path. buildAppInfoList and getExtraInfo turn one entry into
 * titled key/value rows, and findPackageForFile maps loose files such as archives, dex, expansion
 * and container files back to a package. initialize must run before listFiles, because it loads
 * the owner lists that listFiles reads.
 */
package com.seldetra.synchronizeultimate.remote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.net.TrafficStats;

import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AppFileSystem extends RemoteClient {
	
	/**
	 * UID strings loaded by initialize; listFiles finds a UID's position here and reads the owner
	 * name at the same position in ownerNames, so the two lists are treated as parallel.
	 */
	ArrayList<String> ownerIds = null;
	ArrayList<String> ownerNames = null;
	/**
	 * Bit mask tested against ApplicationInfo.flags in listFiles alongside FLAG_SYSTEM when
	 * deciding which apps count as system apps.
	 */
	int persistentFlag = 128;
	
	public AppFileSystem(Context context, EventLogger eventLogger, DataRemoteaccounts account) {
		super(context, eventLogger, account);
	}
	
	@Override
	public boolean initialize() throws Exception {
		// Both lists stay null until this runs, so listFiles depends on initialize having been
		// called whenever an entry has a nonzero UID.
		ownerIds = AccountIcons.getAndroidIdNames("id");
		ownerNames = AccountIcons.getAndroidIdNames("name");
		initialized = true;
		return isInitialized();
	}

	@Override
	public boolean shutdown() throws Exception {
		initialized = false;
		return true;
	}

	@Override
	public boolean requiresAuthentication() throws Exception {
		return true;
	}
	
	@Override
	public boolean isAvailable() throws Exception {	
		return true;
	}
	
	@Override
	public boolean isInitialized() throws Exception {	
		return initialized;
	}
	
	@Override
	public boolean supportsResume() throws Exception {
		return true;
	}
	
	@Override
	public boolean isPaused() throws Exception {
		return true;
	}
		
	@Override
	public boolean canHandleApps(ArrayList<DataRemoteaccountsFiles> files) throws Exception {
		
		// Only a single selected entry is accepted; an empty or multi-entry list is refused before
		// anything is read from it.
		if (files.size()!=1)
			return false;

		DataRemoteaccountsFiles fi = files.get(0);
					
		if (fi.isApp()) return true;
		if (fi.isFile()) return true;
				
		return false;
	}
	
	@Override
	public boolean canCopyFile(DataRemoteaccountsFiles remote, final DataRemoteaccountsFiles local) throws Exception {		
		// Every entry that listFiles produces is marked as a file, so this rejects only entries
		// that did not come from that listing, such as directories.
		if (!remote.isFile()) {
			throw new Exception("Download error: Not a file.");
		}
		
		// first get the name of the app
		String pack = (remote.isApp() && !remote.getPackageName().equals("") ? remote.getPackageName() : remote.getPath());
		if (pack.startsWith("/")) pack = pack.substring(1);
		
		// Throws PackageManager.NameNotFoundException when the package is not installed, which
		// ends the copy before any output file is opened.
		ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(pack, 0);
				
		// Source is the installed APK; the destination is the local entry's path, which
		// FileOutputStream creates or truncates.
		String ss = appInfo.sourceDir;
		String ts = local.getPath();
				
		byte[] in = new byte[256];
		int bWritten = 0;
		BufferedInputStream _in = null;
		BufferedOutputStream _out = null;
		
		_in = new BufferedInputStream(new FileInputStream(ss));
		_out = new BufferedOutputStream(new FileOutputStream(ts));
		
		// With a listener attached, progress is sent at most once per 2000 ms of copying, and a
		// final full-size report follows the loop so the listener always sees completion.
		if (hasListener()) {
			long lastSent = new Date().getTime();
			long fileSize = local.length();
			long totalWritten = 0;
			
			super.reportFinishTime();
			// Copies in 256-byte chunks; read returns -1 at end of stream, and a short final chunk
			// is written with its actual length bWritten.
			while((bWritten = _in.read(in, 0, 256)) != -1) {					
				_out.write(in, 0, bWritten);
				totalWritten += bWritten;
	            
	            // Time-based throttle: after a report at t ms, the next one is sent only once a
	            // chunk completes later than t + 2000.
	            if (new Date().getTime()-2000 > lastSent) {
					reportProgress(totalWritten, fileSize);
					lastSent = new Date().getTime();
				}
				
			}
			super.reportElapsed(local.length());
			super.reportProgress(fileSize, fileSize);
		} else {
			super.reportFinishTime();
			while((bWritten = _in.read(in, 0, 256)) != -1) {		
				_out.write(in, 0, bWritten);	
			}
			super.reportElapsed(local.length());
		}
			
		// Flush before close so buffered bytes of the last chunks reach the destination file.
		_out.flush();
		_in.close();
		_out.close();
		
		return true;
	}

	@Override
	public boolean canOverwriteFile(DataRemoteaccountsFiles remote, DataRemoteaccountsFiles filesHash) throws Exception {
		return true;
	}
	
	@SuppressLint("NewApi")
	public static DataRemoteaccountsFiles applyTrafficStats(Context context, DataRemoteaccounts account, DataRemoteaccountsFiles newfi, int uid) {
		// Owner and UID are filled only when still unset (empty string or 0), so values already on
		// the entry are kept.
		if (newfi.getOwnerID().equals(""))
			newfi.setOwnerID(uid+"");
		if (newfi.getUID()==0)
			newfi.setUID(uid);
		
		try {
			long total_rx = 0;
			long total_tx = 0;
			// Byte counters need API 8 and packet counters API 12; on older releases the matching
			// totals stay 0.
			if (android.os.Build.VERSION.SDK_INT>=8) {
				total_rx = TrafficStats.getUidRxBytes(uid);
				total_tx = TrafficStats.getUidTxBytes(uid);
			}
			long total_rxp = 0;
			long total_txp = 0;
			if (android.os.Build.VERSION.SDK_INT>=12) {
				total_rxp = TrafficStats.getUidRxPackets(uid);
				total_txp = TrafficStats.getUidTxPackets(uid);
			}
			
			newfi.setTrafficReceived(total_rx);
			newfi.setTrafficSend(total_tx);
			newfi.setTrafficReceivedPackets(total_rxp);
			newfi.setTrafficSendPackets(total_txp);
		} catch (Exception e) {}	
		
		return newfi;
	}
	
	@SuppressLint("NewApi")
	public static DataRemoteaccountsFiles fillAppFileInfo(Context context, DataRemoteaccounts account, DataRemoteaccountsFiles newfi, String packageName, PackageInfo packageInfo, ApplicationInfo appInfo) {
		
		try {
			// Installed-package lookup is used unless the entry is an ".apk" file on an account
			// type other than internalapps1 or internalprocesses1; only that case parses the
			// archive on disk.
			if (!(newfi.isFile() && newfi.getExtension().toLowerCase().equals("apk")) || (((account.general_remoteaccounttype.equals("internalapps1")) || (account.general_remoteaccounttype.equals("internalprocesses1"))))) {
				try {
					// Lookups run only for arguments passed as null, so a caller such as listFiles
					// that already holds both objects skips the package manager here.
					if (packageInfo==null)
						packageInfo = context.getPackageManager().getPackageInfo(newfi.getPackageName(), 0);
					if (appInfo==null)
						appInfo = context.getPackageManager().getApplicationInfo(newfi.getPackageName(), 0);
					newfi.setIsAppInstalled(true);	
				} catch (Exception e) {}
			} else {
				try {
					if (packageInfo==null)
						packageInfo = context.getPackageManager().getPackageArchiveInfo(newfi.getPath(), PackageManager.GET_ACTIVITIES);
					
					if (appInfo==null)
						appInfo = packageInfo.applicationInfo;
				} catch (Exception e) {}
				
				try {
					// Checks whether the archive's package is also installed; the not-installed
					// case throws and leaves the installed flag unset.
					context.getPackageManager().getPackageInfo(packageInfo.packageName, 0);
					newfi.setIsAppInstalled(true);
				} catch (Exception e) {}
			}
			
			// If packageInfo is still null here, this throws into the outer catch, and the entry
			// is returned with only the fields set so far.
			newfi.setPackageName(packageInfo.packageName);
			newfi.setVersionName(packageInfo.versionName);
			newfi.setAppType("app");
			
			try {
				// Only the explicit DISABLED setting marks the app disabled; default and enabled
				// states both count as enabled.
				if (context.getPackageManager().getApplicationEnabledSetting(packageInfo.packageName)==PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
					newfi.setIsAppEnabled(false);
				else
					newfi.setIsAppEnabled(true);
			} catch (Exception e) {}
			
			if (appInfo!=null) {
				// Size falls back to the APK file's length only when the entry has no positive
				// length yet.
				if (newfi.length()<1) {
					File ff = new File(appInfo.sourceDir);
					newfi.setLength(ff.length());
				}
			}
			
			// API 9 and later provide install and update times; earlier releases fall back to the
			// APK file's modification time and leave the creation time unset.
			if (android.os.Build.VERSION.SDK_INT>=9) {
				if (newfi.lastModified()<1)
					newfi.setLastModified(packageInfo.lastUpdateTime);	
				if (newfi.createdTime()<1)
					newfi.setCreatedTime(packageInfo.firstInstallTime);
			} else {
				if (appInfo!=null) {
					File ff = new File(appInfo.sourceDir);
					if (newfi.lastModified()<1)
						newfi.setLastModified(ff.lastModified());
				}
			}	
			
			// now the traffic stats
			if ((appInfo!=null) && (appInfo.uid>=0))
				applyTrafficStats(context, account, newfi, appInfo.uid);
						
			// The packageName argument only fills an empty package name; a name taken from
			// PackageInfo is kept.
			if ((newfi.getPackageName().equals("")) && (!packageName.equals("")))
				newfi.setPackageName(packageName);
								
			// The app flag is set last, so it stays unset whenever an earlier step threw into the
			// outer catch.
			newfi.setIsApp(true);	
		} catch (Exception e) {}
		return newfi;
	}

	@SuppressLint({ "NewApi", "DefaultLocale" })
	public static ArrayList<DataOther> buildAppInfoList(Context context, DataRemoteaccounts account, ArrayList<DataRemoteaccountsFiles> appList) throws Exception {
		
		ArrayList<DataOther> info = new ArrayList<DataOther>();
		
		// Same single-entry rule as canHandleApps: any other count gives an empty list.
		if (appList.size()!=1)
			return info;
		
		DataRemoteaccountsFiles fi = appList.get(0);
		
		PackageInfo packageInfo = null;
		ApplicationInfo appInfo = null;
		
		try {
			// Mirrors the branch in fillAppFileInfo: an ".apk" file outside the two internal
			// account types is parsed as an archive, and everything else is looked up as an
			// installed package with the wider set of GET flags.
			if (fi.isFile() && fi.getExtension().toLowerCase().equals("apk") && !(account.general_remoteaccounttype.equals("internalapps1") || account.general_remoteaccounttype.equals("internalprocesses1"))) {
				packageInfo = context.getPackageManager().getPackageArchiveInfo(fi.getPath(), PackageManager.GET_ACTIVITIES);
				appInfo = packageInfo.applicationInfo;
			} else {
				packageInfo = context.getPackageManager().getPackageInfo(fi.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_CONFIGURATIONS | PackageManager.GET_GIDS | PackageManager.GET_INSTRUMENTATION | PackageManager.GET_PERMISSIONS | PackageManager.GET_PROVIDERS | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES | PackageManager.GET_SHARED_LIBRARY_FILES | PackageManager.GET_INTENT_FILTERS | PackageManager.GET_SIGNATURES | PackageManager.GET_META_DATA);
				// Lookup failures are swallowed, so every access below assumes both objects were
				// found.
				appInfo = context.getPackageManager().getApplicationInfo(fi.getPackageName(), 1090688);		
			}
		} catch (Exception e) {}
			
		// Rows come out in a fixed order: package fields, optional traffic, directories, shared
		// libraries, width limits, detected ad SDKs, then one section per component array.
		info.add(AppFileSystem.createTitleInfo("Package information"));
		
		if (appInfo.name != null) 
			info.add(createInfo("Name", appInfo.name));
		if (packageInfo.packageName != null)
			info.add(createInfo("Package name", packageInfo.packageName));
		if (appInfo.className != null)
			info.add(createInfo("Class name", appInfo.className));
		if (packageInfo.versionName != null)
			info.add(createInfo("Version", packageInfo.versionName));			
		info.add(createInfo("Version code", packageInfo.versionCode+""));	
		info.add(createInfo("Target SDK", appInfo.targetSdkVersion+""));
		if (android.os.Build.VERSION.SDK_INT>=8)
			if (appInfo.backupAgentName != null)
				info.add(createInfo("Backup agent name", appInfo.backupAgentName));
		// Enabled status comes from the manifest flag, while the next block reports the user's or
		// system's enabled setting, so the two rows can differ.
		if (appInfo.enabled)
			info.add(createInfo("Enabled status", "yes"));	
		else
			info.add(createInfo("Enabled status", "no"));
		
		try {
			if (context.getPackageManager().getApplicationEnabledSetting(packageInfo.packageName)==PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
				info.add(createInfo("Manual enabled status", "no"));
			else
				info.add(createInfo("Manual enabled status", "yes"));
		} catch (Exception e) {}
		
		if (appInfo.processName != null)
			info.add(createInfo("Process name", appInfo.processName));
		if (appInfo.permission != null)
			info.add(createInfo("Permission", appInfo.permission));	
		if (appInfo.taskAffinity != null)
			info.add(createInfo("Task affinity", appInfo.taskAffinity));		
		if (appInfo.manageSpaceActivityName != null)
			info.add(createInfo("Manage space activity", appInfo.manageSpaceActivityName));
		if (appInfo.theme != 0)
			info.add(createInfo("Theme", appInfo.theme+""));
		// UID is shown only when positive; the traffic block below runs for any nonzero UID.
		if (appInfo.uid > 0)
			info.add(createInfo("UID", appInfo.uid+""));	
		if (android.os.Build.VERSION.SDK_INT>=14)
			if (appInfo.uiOptions != 0)
				info.add(createInfo("UI options", appInfo.uiOptions+""));
		if (packageInfo.sharedUserId != null)
			info.add(createInfo("Shared user ID", packageInfo.sharedUserId));	
		if (packageInfo.sharedUserLabel != 0)
			info.add(createInfo("Shared user label", packageInfo.sharedUserLabel+""));
		
		// now the traffic stats
		if (appInfo.uid!=0) {
			try {
				long total_rx = 0;
				long total_tx = 0;
				if (android.os.Build.VERSION.SDK_INT>=8) {
					total_rx = TrafficStats.getUidRxBytes(appInfo.uid);
					total_tx = TrafficStats.getUidTxBytes(appInfo.uid);
				}
				long total_rxp = 0;
				long total_txp = 0;				
				if (android.os.Build.VERSION.SDK_INT>=12) {
					total_rxp = TrafficStats.getUidRxPackets(appInfo.uid);
					total_txp = TrafficStats.getUidTxPackets(appInfo.uid);
				}
	
				if ((total_rx>0) || (total_tx>0) || (total_rxp>0) || (total_txp>0)) {
					info.add(createTitleInfo("App traffic"));
					info.add(createInfo("Received", FileUtils.formatSize(total_rx)));
					info.add(createInfo("Send", FileUtils.formatSize(total_tx)));
					info.add(createInfo("Received packets", total_rxp+""));
					info.add(createInfo("Send packets", total_txp+""));
				}
			} catch (Exception e) {}
		}
		
		// The section title depends only on dataDir, so the same check inside is always true once
		// the section has started.
		if (appInfo.dataDir != null) {
			info.add(createTitleInfo("App dirs"));
			
			if (appInfo.dataDir != null)
				info.add(createInfo("Data dir", appInfo.dataDir));
			if (android.os.Build.VERSION.SDK_INT>=9)
				if (appInfo.nativeLibraryDir != null)
					info.add(createInfo("Native library dir", appInfo.nativeLibraryDir));		
			if (appInfo.publicSourceDir != null)
				info.add(createInfo("Public source dir", appInfo.publicSourceDir));
			if (appInfo.sourceDir != null)
				info.add(createInfo("Source dir", appInfo.sourceDir));	
		}
				
		if (appInfo.sharedLibraryFiles!=null) {
			if (appInfo.sharedLibraryFiles.length>0) {
				info.add(createTitleInfo("Shared library files"));
				for (String ff : appInfo.sharedLibraryFiles)
					info.add(createValueInfo(ff));	
			}
		}
		
		if (android.os.Build.VERSION.SDK_INT>=13) {			
			// Width limits exist from API 13; the section appears only when at least one of the
			// three limits is nonzero, and each row is added only for a nonzero value.
			if (appInfo.compatibleWidthLimitDp != 0 || appInfo.largestWidthLimitDp != 0 || appInfo.requiresSmallestWidthDp != 0) {
				info.add(createTitleInfo("Width"));
				if (appInfo.compatibleWidthLimitDp != 0)
					info.add(createInfo("Compatible width limit", appInfo.compatibleWidthLimitDp+" dp"));
				if (appInfo.largestWidthLimitDp != 0)
					info.add(createInfo("Largest width limit", appInfo.largestWidthLimitDp+" dp"));						
				if (appInfo.requiresSmallestWidthDp != 0)
					info.add(createInfo("Smallest width limit", appInfo.requiresSmallestWidthDp+" dp"));
			}				
		}
		
		if (packageInfo.activities!=null) {
			if (packageInfo.activities.length>0) {
				// Collects at most one label per SDK, identified by the prefix of an activity's
				// class name, so many activities from one SDK produce a single row.
				ArrayList<String> ads = new ArrayList<String>();
				for (ActivityInfo ff : packageInfo.activities) {
					
					// a prefix that is already listed falls through to the more specific ones below
					if (ff.name.startsWith("com.google.ads.") && !ads.contains("Admob")) {
						ads.add("Admob");
					} else if (ff.name.startsWith("com.google.android.gms.ads.") && !ads.contains("Admob Google Play")) {
						ads.add("Admob Google Play");
					} else if (ff.name.startsWith("com.inmobi.androidsdk.") && !ads.contains("In-Mobi")) {
						ads.add("In-Mobi");
					} else if (ff.name.startsWith("com.adfonic.android.") && !ads.contains("Adfonic")) {
						ads.add("Adfonic");
					} else if (ff.name.startsWith("com.millennialmedia.android.") && !ads.contains("MMedia")) {
						ads.add("MMedia");
					} else if (ff.name.startsWith("com.airpush.android.") && !ads.contains("Airpush")) {
						ads.add("Airpush");
					} else if (ff.name.startsWith("com.mobfox.") && !ads.contains("Mobfox")) {
						ads.add("Mobfox");
					} else if (ff.name.startsWith("com.greystripe.sdk.") && !ads.contains("Greystripe")) {
						ads.add("Greystripe");
					} else if (ff.name.startsWith("com.burstly.lib.") && !ads.contains("Burstly")) {
						ads.add("Burstly");
					} else if (ff.name.startsWith("com.burstly.lib.component.networkcomponent.jumptap.") && !ads.contains("Jumptap")) {
						ads.add("Jumptap");
					} else if (ff.name.startsWith("com.burstly.lib.component.networkcomponent.burstly.") && !ads.contains("SkyRocket")) {
						ads.add("SkyRocket");
					} else if (ff.name.startsWith("com.appbrain.") && !ads.contains("AppBrain")) {
						ads.add("AppBrain");
					} else if (ff.name.startsWith("com.mopub.mobileads.") && !ads.contains("MoPub")) {
						ads.add("MoPub");
					} else if (ff.name.startsWith("com.tapjoy.") && !ads.contains("Tapjoy")) {
						ads.add("Tapjoy");
					} else if (ff.name.startsWith("com.tapfortap.") && !ads.contains("Tap For Tap")) {
						ads.add("Tap For Tap");
					} else if (ff.name.startsWith("com.appnext.appnextsdk.") && !ads.contains("Appnext")) {
						ads.add("Appnext");
					}
					
				}
				
				// Ad rows are derived from the same activity array that the Activities section
				// lists next, so they come before the raw class names.
				if (ads.size()>0) {
					info.add(createTitleInfo("Advertising services"));
					for (String ad : ads)
						info.add(createValueInfo(ad));
				}
			}
		}
		
		if (packageInfo.activities!=null) {
			if (packageInfo.activities.length>0) {
				info.add(createTitleInfo("Activities"));
				for (ActivityInfo ff : packageInfo.activities)
					info.add(createValueInfo(ff.name));	
			}
		}
		
		if (packageInfo.configPreferences!=null) {
			if (packageInfo.configPreferences.length>0) {
				info.add(createTitleInfo("Configuration"));
				for (ConfigurationInfo ff : packageInfo.configPreferences)
					info.add(createValueInfo(ff.getGlEsVersion()));					
			}
		}
		
		if (packageInfo.gids!=null) {
			if (packageInfo.gids.length>0) {
				info.add(createTitleInfo("GIDS"));
				for (int ff : packageInfo.gids)
					info.add(createValueInfo(ff+""));					
			}
		}
		
		if (packageInfo.instrumentation!=null) {
			if (packageInfo.instrumentation.length>0) {
				info.add(createTitleInfo("Instrumentation info"));
				for (InstrumentationInfo ff : packageInfo.instrumentation)
					info.add(createValueInfo(ff.name));
			}
		}
		
		if (packageInfo.permissions!=null) {
			if (packageInfo.permissions.length>0) {
				info.add(createTitleInfo("Permissions"));
				for (PermissionInfo ff : packageInfo.permissions)
					info.add(createValueInfo(ff.name));
			}
		}
	
		if (packageInfo.requestedPermissions!=null) {
			if (packageInfo.requestedPermissions.length>0) {
				info.add(createTitleInfo("Requested permissions"));
				for (String ff : packageInfo.requestedPermissions)
					info.add(createValueInfo(ff));
			}
		}
		
		if (packageInfo.providers!=null) {
			if (packageInfo.providers.length>0) {
				info.add(createTitleInfo("Providers"));
				for (ProviderInfo ff : packageInfo.providers)
					info.add(createValueInfo(ff.name));
			}
		}
		
		if (packageInfo.receivers!=null) {
			if (packageInfo.receivers.length>0) {
				info.add(createTitleInfo("Receivers"));
				for (ActivityInfo ff : packageInfo.receivers)
					info.add(createValueInfo(ff.name));	
			}
		}
		
		if (packageInfo.reqFeatures!=null) {
			if (packageInfo.reqFeatures.length>0) {
				info.add(createTitleInfo("Requested features"));
				for (FeatureInfo ff : packageInfo.reqFeatures)
					info.add(createValueInfo(ff.name));
			}
		}
		
		if (packageInfo.services!=null) {
			if (packageInfo.services.length>0) {
				info.add(createTitleInfo("Services"));
				for (ServiceInfo ff : packageInfo.services)
					info.add(createValueInfo(ff.name));
			}
		}
		
		// Sections whose source array is null or empty add nothing, so the list length varies per
		// app.
		return info;
	}

	// returns { PackageInfo, ApplicationInfo } for a file that belongs to an app, entries may be null
	public static Object[] findPackageForFile(Context context, DataRemoteaccountsFiles fi) {
		
		// Each detection step below runs only while packageInfo is still null, except the first,
		// and any failure inside a step leaves both values as they were before that step.
		PackageInfo packageInfo = null;
		ApplicationInfo appInfo = null;
		
		// apk archive
		try {
			// Archives are parsed directly, and the returned ApplicationInfo gets the file's own
			// path as its source dirs so callers can reach the archive.
			if (fi.getExtension().toLowerCase().endsWith("apk") && !fi.isApp() && fi.isFile()) {
				packageInfo = context.getPackageManager().getPackageArchiveInfo(fi.getPath(), PackageManager.GET_ACTIVITIES);
				try {
					appInfo = packageInfo.applicationInfo;
					appInfo.sourceDir = fi.getPath();
					appInfo.publicSourceDir = fi.getPath();
				} catch (Exception e) {}
			}
		} catch (Exception e) {}
		
		// dalvik cache entry
		try {
			if (fi.getName().toLowerCase().endsWith("@classes.dex") && packageInfo==null && !fi.isApp() && fi.isFile()) {
				String apkPath = FileUtils.normalizePath(fi.getName().substring(0, fi.getName().length()-12).replace("@", "/"), "");
				packageInfo = context.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
				appInfo = packageInfo.applicationInfo;
				appInfo.sourceDir = fi.getPath();
				appInfo.publicSourceDir = fi.getPath();
			}
		} catch (Exception e) {}
		
		// expansion file
		try {
			// Expansion files named "main.1.<package>.obb" carry the package name, e.g.
			// "main.1.com.example.app.obb" yields "com.example.app" after cutting 7 leading and 4
			// trailing characters.
			if (fi.getName().toLowerCase().endsWith(".obb") && fi.getName().toLowerCase().startsWith("main.1.") && packageInfo==null && !fi.isApp() && fi.isFile()) {
				String pack = fi.getName().substring(7, fi.getName().length()-4);
				packageInfo = context.getPackageManager().getPackageInfo(pack, 0);
				appInfo = context.getPackageManager().getApplicationInfo(pack, 0);
			}
		} catch (Exception e) {}
		
		// optimized dex next to the apk or in the system folders
		try {
			// Looks for an APK with the same base name, first in the file's parent and then in the
			// two system app folders; the last candidate is parsed even if it does not exist.
			if (fi.getName().toLowerCase().endsWith(".odex") && packageInfo==null && !fi.isApp() && fi.isFile()) {
				String apkPath = fi.getParent() + fi.getName().substring(0, fi.getName().length()-5) + ".apk";
				if (!new File(apkPath).exists())
					apkPath = "/system/app/" + fi.getName().substring(0, fi.getName().length()-5) + ".apk";
				if (!new File(apkPath).exists())
					apkPath = "/system/priv-app/" + fi.getName().substring(0, fi.getName().length()-5) + ".apk";
				packageInfo = context.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
				appInfo = packageInfo.applicationInfo;
				appInfo.sourceDir = fi.getPath();
				appInfo.publicSourceDir = fi.getPath();
			}
		} catch (Exception e) {}
		
		// secure container
		try {
			if (fi.getName().toLowerCase().endsWith(".asec") && packageInfo==null && !fi.isApp() && fi.isFile()) {
				// Strips ".asec", then first tries the part before the last '-', e.g.
				// "com.example-2" becomes "com.example", and falls back to the whole name if that
				// lookup fails.
				String pack = fi.getName().substring(0, fi.getName().length()-5);
				if (packageInfo==null) {
					try {
						int pos = pack.lastIndexOf("-");
						if (pos!=-1) {
							packageInfo = context.getPackageManager().getPackageInfo(pack.substring(0, pos), 0);
							appInfo = context.getPackageManager().getApplicationInfo(pack.substring(0, pos), 0);
							pack = pack.substring(0, pos);
						}
					} catch (Exception e) {}
				}
				if (packageInfo==null) {
					packageInfo = context.getPackageManager().getPackageInfo(pack, 0);
					appInfo = context.getPackageManager().getApplicationInfo(pack, 0);
				}
			}
		} catch (Exception e) {}
		
		// app directory
		try {
			// A directory counts only if its parent equals one of the system path prefixes
			// exactly; its name is tried as a package, then with the suffix after the last '-'
			// removed.
			if (fi.isDirectory() && packageInfo==null && !fi.isApp()) {
				String parent = fi.getParent();
				boolean found = false;
				Iterator<String> dirs = AccountIcons.getSystemPathPrefixes(context).iterator();
				while (dirs.hasNext()) {
					if (dirs.next().equals(parent)) {
						found = true;
						break;
					}
				}
				if (found) {
					String name = fi.getName();
					if (packageInfo==null) {
						try {
							packageInfo = context.getPackageManager().getPackageInfo(name, 0);
							appInfo = context.getPackageManager().getApplicationInfo(name, 0);
						} catch (Exception e) {}
					}
					if (packageInfo==null) {
						int pos = name.lastIndexOf("-");
						if (pos!=-1) {
							String pack = name.substring(0, pos);
							packageInfo = context.getPackageManager().getPackageInfo(pack, 0);
							appInfo = context.getPackageManager().getApplicationInfo(pack, 0);
						}
					}
				}
			}
		} catch (Exception e) {}
		
		// A two-element array with the PackageInfo first and the ApplicationInfo second; either or
		// both are null when no step matched.
		return new Object[]{packageInfo, appInfo};
	}

	@Override
	public ArrayList<DataOther> getExtraInfo(ArrayList<DataRemoteaccountsFiles> files) throws Exception {
		
		ArrayList<DataOther> info = new ArrayList<DataOther>();
							
		// Extra info is built only for a single app entry; plain files and multi-selections give
		// an empty list.
		if (files.size()==1) {
			DataRemoteaccountsFiles fi = files.get(0);
						
			if (fi.isApp()) {
				info.addAll(buildAppInfoList(context, account, files));
			}
					
		}
		
		return info;
	}
	
	@Override
	@SuppressLint("NewApi")
	public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception {
		
		HashMap<String, DataRemoteaccountsFiles> dirList = new HashMap<String, DataRemoteaccountsFiles>();	
				
		// GET_UNINSTALLED_PACKAGES also returns packages that were removed but kept their data, so
		// those can appear here when the filter allows them.
		List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
		
		for (ApplicationInfo packageInfo : packages) {
			try {
				boolean show = false;
				// "downloaded" and any unknown list type share one rule: hide apps that have
				// FLAG_SYSTEM, the persistentFlag bit, or no flags at all; "system" shows exactly
				// those, and "all" or "auto" shows every app.
				if (account._apps_list_type.equals("downloaded")) {
					show = true;
					if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM)!=0) 
						show = false;						
					if ((packageInfo.flags & persistentFlag)!=0) 
						show = false;						
					if (packageInfo.flags==0) 
						show = false;		
				} else if (account._apps_list_type.equals("system")) {
					if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM)!=0) 
						show = true;						
					if ((packageInfo.flags & persistentFlag)!=0) 
						show = true;						
					if (packageInfo.flags==0) 
						show = true;	
				} else if ((account._apps_list_type.equals("all")) || (account._apps_list_type.equals("auto"))) {
					show = true;	
				} else {
					show = true;
					if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM)!=0) 
						show = false;						
					if ((packageInfo.flags & persistentFlag)!=0) 
						show = false;						
					if (packageInfo.flags==0) 
						show = false;		
				}
					
				
				if (show) {
				
					// In this loop the PackageInfo is held in appInfo and the ApplicationInfo in
					// packageInfo, and they go to fillAppFileInfo in that parameter order.
					PackageInfo appInfo = context.getPackageManager().getPackageInfo(packageInfo.packageName, 0);
					
									
					DataRemoteaccountsFiles ktIF = new DataRemoteaccountsFiles();
												
					ktIF = fillAppFileInfo(context, account, ktIF, packageInfo.packageName, appInfo, packageInfo);
												
					// The file name is the app label, optionally followed by " v" and the version;
					// for example label "Notes" with version "2.1" gives "Notes v2.1.apk", and "/"
					// is replaced by "_" so the name stays one path segment.
					String fname = "" + context.getPackageManager().getApplicationLabel(packageInfo);
					if (account._apps_name_type.equals("nameversion")) {
						fname += " v" + appInfo.versionName;
					} else if (account._apps_name_type.equals("name")) {
						// keep the plain label
					} else if (account._apps_name_type.equals("package")) {
						fname = packageInfo.packageName;
					} else {
						//default
						fname += " v" + appInfo.versionName;
					}
					fname = fname.replace("/", "_") + ".apk";
					
					ktIF.setName(fname);
					ktIF.setReadable(true);
					ktIF.setWritable(true);
					ktIF.setHidden(false);
					ktIF.setIsApp(true);
					ktIF.setIsFile(true);
					ktIF.setAppType("app");
					
					// A UID of 0 skips the owner lookup, and a UID missing from ownerIds leaves
					// the owner name unset.
					if (ktIF.getUID()!=0) {
						int pos = ownerIds.indexOf(""+ktIF.getUID());
						if (pos>=0)
							ktIF.setOwnerName(ownerNames.get(pos));
					}
					
					// The path is "/" plus the package name, which canCopyFile strips back to the
					// package; it is also the map key, so one entry exists per package.
					ktIF.setPath("/" + packageInfo.packageName);
							
					dirList.put(ktIF.getPath(), ktIF);
				}
				
			} catch (Exception e) {}
	    }	
				
		return dirList;	
	}
	
	@Override
	public ArrayList<DataOther> getInfoList() throws Exception {
		ArrayList<DataOther> info = new ArrayList<DataOther>();	
		
		// The count uses the same query as listFiles without its visibility filter, so it can be
		// higher than the number of listed entries.
		List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
		
		info.add(createTitleInfo("Server data"));
		info.add(createInfo("Total installed apps", packages.size()+""));

		return info;
	}

}
