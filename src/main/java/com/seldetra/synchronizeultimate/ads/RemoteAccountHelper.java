/*
 * Collects static lookup tables and factories for the account kinds: it builds the map of account
 * types and the list of built-in accounts, and it picks a RemoteAccess implementation for a stored
 * account by matching the start of its type string. The type keys tie these parts together:
 * webdav1_box1 is a key in the type map, its leading webdav1 selects WebDavHandler, and the same
 * prefix names the entry whose icon getTypeIcon adds as a badge. It also builds list icons for
 * folders and files from paths, extensions and Unix file-type letters, stacking badges through
 * GraphicsUtils.overlayDrawable. Nothing is cached between calls, so the methods can be called in
 * any order.
 */
package com.seldetra.synchronizeultimate.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.remote.AmazonCloudDriveHandler;
import com.seldetra.synchronizeultimate.remote.AppInfoUtils;
import com.seldetra.synchronizeultimate.remote.BoxHandler;
import com.seldetra.synchronizeultimate.remote.DropboxHandler;
import com.seldetra.synchronizeultimate.remote.EmailHandler;
import com.seldetra.synchronizeultimate.remote.FacebookHandler;
import com.seldetra.synchronizeultimate.remote.FileHashUtils;
import com.seldetra.synchronizeultimate.remote.FilesAnywhereHandler;
import com.seldetra.synchronizeultimate.remote.FlickrHandler;
import com.seldetra.synchronizeultimate.remote.FourSharedHandler;
import com.seldetra.synchronizeultimate.remote.FtpHandler;
import com.seldetra.synchronizeultimate.remote.GoogleDriveHandler;
import com.seldetra.synchronizeultimate.remote.GoogleSitesHandler;
import com.seldetra.synchronizeultimate.remote.GopherHandler;
import com.seldetra.synchronizeultimate.remote.HubicHandler;
import com.seldetra.synchronizeultimate.remote.IDriveHandler;
import com.seldetra.synchronizeultimate.remote.InternalRootHandler;
import com.seldetra.synchronizeultimate.remote.JottacloudHandler;
import com.seldetra.synchronizeultimate.remote.MediaFireHandler;
import com.seldetra.synchronizeultimate.remote.MegaCustomHandler;
import com.seldetra.synchronizeultimate.remote.MegaHandler;
import com.seldetra.synchronizeultimate.remote.MeoCloudHandler;
import com.seldetra.synchronizeultimate.remote.NfsHandler;
import com.seldetra.synchronizeultimate.remote.OneDriveHandler;
import com.seldetra.synchronizeultimate.remote.OpenStackSwiftHandler;
import com.seldetra.synchronizeultimate.remote.PCloudHandler;
import com.seldetra.synchronizeultimate.remote.PhpScriptHandler;
import com.seldetra.synchronizeultimate.remote.PhpScriptMySqlHandler;
import com.seldetra.synchronizeultimate.remote.PogoplugHandler;
import com.seldetra.synchronizeultimate.remote.ProcessRemoteAccess;
import com.seldetra.synchronizeultimate.remote.PydioHandler;
import com.seldetra.synchronizeultimate.remote.QnapFileStationHandler;
import com.seldetra.synchronizeultimate.remote.RemoteAccess;
import com.seldetra.synchronizeultimate.remote.S3Handler;
import com.seldetra.synchronizeultimate.remote.SafRemoteAccount;
import com.seldetra.synchronizeultimate.remote.ScpHandler;
import com.seldetra.synchronizeultimate.remote.SeafileHandler;
import com.seldetra.synchronizeultimate.remote.SftpHandler;
import com.seldetra.synchronizeultimate.remote.SmbHandler;
import com.seldetra.synchronizeultimate.remote.SmugMugHandler;
import com.seldetra.synchronizeultimate.remote.SpiderOakHandler;
import com.seldetra.synchronizeultimate.remote.StyxHandler;
import com.seldetra.synchronizeultimate.remote.SugarSyncHandler;
import com.seldetra.synchronizeultimate.remote.SynologyFileStationHandler;
import com.seldetra.synchronizeultimate.remote.TftpHandler;
import com.seldetra.synchronizeultimate.remote.WebDavHandler;
import com.seldetra.synchronizeultimate.util.GraphicsUtils;
import com.seldetra.synchronizeultimate.util.RootChecker;
import com.seldetra.synchronizeultimate.util.StatusLogger;
import com.seldetra.synchronizeultimate.util.StorageUtils;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountAmazonCloudDrive;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountBox;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountDropbox;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountEmail;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountFTP;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountFTPSimple;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountFacebook;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountFilesAnywhere;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountFlickr;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountFourShared;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountGoogleDrive;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountGoogleSites;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountGopher;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountHubic;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountIDrive;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountInternal;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountInternalApps;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountInternalPermission;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountInternalProcesses;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountInternalRoot;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountInternalShell;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountJottacloud;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountMEOCloud;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountMediaFire;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountMega;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountMegaCustom;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountNFS;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountOneDrive;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountOpenStackSwift;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountOpenStackSwiftSimple;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountPHPScript;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountPHPScriptMySQL;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountPydio;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountQNAPFileStation;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountS3;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountS3Simple;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountSCP;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountSCPSimple;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountSFTP;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountSFTPSimple;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountSMB;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountSMBSimple;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountSeafile;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountShell;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountSmugMug;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountSpiderOak;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountStyx;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountSugarSync;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountSynologyFileStation;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountTFTP;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountWebDAV;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountWebDAVSimple;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountpCloud;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The class keeps no fields, so every method rebuilds what it needs on each call. getAccountTypes
 * builds the whole type map again whenever getTypeIcon or getTypeIconByKey runs, and
 * findByUniqueId calls getDefaultAccounts, which runs RootChecker, every time. The lint
 * suppressions cover the toLowerCase calls made without an explicit Locale and the hard-coded
 * /sdcard paths in getStoragePaths and getFileIcon.
 */
@SuppressLint({ "DefaultLocale", "SdCardPath" })
public class RemoteAccountHelper {
	
	
	//looks the id up in the default accounts first, then in the given list
	public static DataRemoteaccounts findByUniqueId(Context ctx, ArrayList<DataRemoteaccounts> Data_Remoteaccount, String uniqueid) {
		// Built-in accounts are searched before the caller's list, so a built-in account wins when
		// a stored account carries the same id. The default list is created fresh here on every
		// call, root check included. uniqueid must be non-null because equals is called on it;
		// accounts whose own id is null simply never match.
		for (DataRemoteaccounts acc:getDefaultAccounts(ctx))
			if (uniqueid.equals(acc.general_uniqueid))
				return acc;
		// Reached only when no built-in account matched. The first account in list order with an
		// equal id is returned, so a later duplicate is never found. The list must be non-null
		// because it is iterated directly.
		for (DataRemoteaccounts acc:Data_Remoteaccount)
			if (uniqueid.equals(acc.general_uniqueid))
				return acc;
		// Null means the id is in neither list, and callers must check for it before using the
		// result.
		return null;
	}


	
	//Android user/group ids ("id") or their names (anything else)
	public static ArrayList<String> getLinuxGroups(String kind) {
	    // Two parallel lists are filled in step: the id at index i and the name at index i
	    // describe the same entry. Any edit must add to or remove from both lists together, or
	    // every later pair shifts out of line. Both lists are built in full on every call, even
	    // though only one is returned.
	    ArrayList<String> data_id = new ArrayList<String>();
	    ArrayList<String> data_name = new ArrayList<String>();
		
	    // Each block below keeps its ids in ascending numeric order, and the blocks follow one
	    // another in ascending order too, from 0 up to 100003. The id list therefore comes out
	    // sorted by numeric value, although it holds strings.
	    data_id.add("0"); data_name.add("root");
	    data_id.add("1000"); data_name.add("system");
	    data_id.add("1001"); data_name.add("radio");
	    data_id.add("1002"); data_name.add("bluetooth");
	    data_id.add("1003"); data_name.add("graphics");
	    data_id.add("1004"); data_name.add("input");
	    data_id.add("1005"); data_name.add("audio");
	    data_id.add("1006"); data_name.add("camera");
	    data_id.add("1007"); data_name.add("log");
	    data_id.add("1008"); data_name.add("compass");
	    data_id.add("1009"); data_name.add("mount");
	    data_id.add("1010"); data_name.add("wifi");
	    data_id.add("1011"); data_name.add("adb");
	    data_id.add("1012"); data_name.add("install");
	    data_id.add("1013"); data_name.add("media");
	    data_id.add("1014"); data_name.add("dhcp");
	    data_id.add("1015"); data_name.add("sdcard_rw");
	    data_id.add("1016"); data_name.add("vpn");
	    data_id.add("1017"); data_name.add("keystore");
	    data_id.add("1018"); data_name.add("usb");
	    data_id.add("1019"); data_name.add("drm");
	    data_id.add("1020"); data_name.add("mdnsr");
	    data_id.add("1021"); data_name.add("gps");
	    data_id.add("1022"); data_name.add("unused1");
	    data_id.add("1023"); data_name.add("media_rw");
	    data_id.add("1024"); data_name.add("mtp");
	    data_id.add("1025"); data_name.add("unused2");
	    data_id.add("1026"); data_name.add("drmrpc");
	    data_id.add("1027"); data_name.add("nfc");
	    data_id.add("1028"); data_name.add("sdcard_r");
	    data_id.add("1029"); data_name.add("clat");
	    data_id.add("1030"); data_name.add("loop_radio");
	    data_id.add("1031"); data_name.add("media_drm");
	    data_id.add("1032"); data_name.add("package_info");
	    data_id.add("1033"); data_name.add("sdcard_pics");
	    data_id.add("1034"); data_name.add("sdcard_av");
	    data_id.add("1035"); data_name.add("sdcard_all");
	    
	    data_id.add("2000"); data_name.add("shell");
	    data_id.add("2001"); data_name.add("cache");
	    data_id.add("2002"); data_name.add("diag");
	    
	    data_id.add("3001"); data_name.add("net_bt_admin");
	    data_id.add("3002"); data_name.add("net_bt");
	    data_id.add("3003"); data_name.add("inet");
	    data_id.add("3004"); data_name.add("net_raw");
	    data_id.add("3005"); data_name.add("net_admin");
	    data_id.add("3006"); data_name.add("net_bw_stats");
	    data_id.add("3007"); data_name.add("net_bw_acct");
	    data_id.add("3008"); data_name.add("net_bw_stack");
	    
	    data_id.add("9998"); data_name.add("misc");
	    data_id.add("9999"); data_name.add("nobody");
	    // Generates 200 numbered pairs. i runs from 0 to 199, giving ids 10000 to 10199 with names
	    // app_0 to app_199; for example i = 5 adds "10005" and "app_5". With 50 fixed entries
	    // before the loop and 12 after it, each list ends up with 262 elements.
	    for (int i = 0; i < 200; i++) {
		    data_id.add("" + (i+10000)); data_name.add("app_" + i);
	    }
	    
	    // These fixed blocks come after the generated range, so the ascending order holds: 10199
	    // is followed by 50000.
	    data_id.add("50000"); data_name.add("shared_gid_1");
	    data_id.add("50001"); data_name.add("shared_gid_2");
	    data_id.add("50002"); data_name.add("shared_gid_3");
	    data_id.add("50003"); data_name.add("shared_gid_4");
	    
	    data_id.add("99000"); data_name.add("isolated_1");
	    data_id.add("99001"); data_name.add("isolated_2");
	    data_id.add("99002"); data_name.add("isolated_3");
	    data_id.add("99003"); data_name.add("isolated_4");
	    
	    data_id.add("100000"); data_name.add("user_1");
	    data_id.add("100001"); data_name.add("user_2");
	    data_id.add("100002"); data_name.add("user_3");
	    data_id.add("100003"); data_name.add("user_4");
	    
		// Only the exact string "id" selects the numeric list. Any other non-null value, including
		// "ID" or "name", returns the names. A null kind throws NullPointerException, since equals
		// is called on it.
		if (kind.equals("id"))
			return data_id;
		else
			return data_name;
	}
	
	
	
	
	//ACCOUNT TYPES

	public static HashMap<String, DataRemoteAccountsTypes> getAccountTypes(Context ctx) {
		// A new HashMap and new type objects are created on every call, so a caller may change the
		// returned map without affecting later calls. Keys are each entry's _remoteaccount_type1,
		// read back after construction, except for the one entry stored under its own literal key
		// further down. Because put replaces the value on an equal key, two entries with the same
		// type string would leave only the later one. A HashMap keeps no insertion order, so the
		// order of registration here does not decide iteration order.
		HashMap<String, DataRemoteAccountsTypes> remoteTypes = new HashMap<String, DataRemoteAccountsTypes>();
		DataRemoteAccountsTypes tmp_data;


		
		// Every entry is built with the same shape: a type key, two name strings, a note that is
		// either empty or text, a view class, a drawable, the literal -1, either an empty string
		// or an overview_ key, null, and a category. The category is always one of other, android,
		// protocol or cloud. The view class is null only for this browser entry and the overview_
		// groups below.
		tmp_data = new DataRemoteAccountsTypes("browser1", ctx.getString(R.string.browser), ctx.getString(R.string.browser), "", null, R.drawable.icon_browser, -1, "", null, "other");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		// Neither internalshell1 nor ssh1 matches any prefix tested in createAccountHandler, so a
		// stored account of these types gets the FileHashUtils fallback from that method.
		// internalshell1 does not start with internal1, so the internal1 branch does not catch it
		// either.
		tmp_data = new DataRemoteAccountsTypes("internalshell1", ctx.getString(R.string.shell), ctx.getString(R.string.shell), "", viewRemoteaccountInternalShell.class, R.drawable.icon_terminal, -1, "", null, "other");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("ssh1", "SSH", "SSH", "", viewRemoteaccountShell.class, R.drawable.icon_terminal, -1, "", null, "other");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);


		
		// The android-category types map one to one onto the internal branches in
		// createAccountHandler: internal1 to FileHashUtils, internalapps1 to AppInfoUtils,
		// internalprocesses1 to ProcessRemoteAccess and internalroot1 to InternalRootHandler.
		// Their keys share the internal prefix, which getFileIcon uses to decide whether
		// path-based folder badges apply.
		tmp_data = new DataRemoteAccountsTypes("internal1", ctx.getString(R.string.storage), ctx.getString(R.string.storage), "", viewRemoteaccountInternal.class, R.drawable.icon_internal, -1, "", null, "android");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("internalapps1", ctx.getString(R.string.apps), ctx.getString(R.string.apps), "", viewRemoteaccountInternalApps.class, R.drawable.icon_internal_apps, -1, "", null, "android");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("internalprocesses1", ctx.getString(R.string.processes), ctx.getString(R.string.processes), "", viewRemoteaccountInternalProcesses.class, R.drawable.icon_internal_processes, -1, "", null, "android");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("internalroot1", ctx.getString(R.string.root), ctx.getString(R.string.root), "", viewRemoteaccountInternalRoot.class, R.drawable.icon_internal_root, -1, "", null, "android");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		// The permission type is registered only on API level 21 (Android 5.0) and above. On older
		// devices the key is absent, so a lookup of internalpermission1 in this map returns null
		// and getTypeIconByKey falls back to the launcher icon. createAccountHandler does not
		// consult this map and maps that type to SafRemoteAccount on any API level.
		if (Build.VERSION.SDK_INT>=21) {
			tmp_data = new DataRemoteAccountsTypes("internalpermission1", ctx.getString(R.string.storage_permission), ctx.getString(R.string.storage_permission), "", viewRemoteaccountInternalPermission.class, R.drawable.icon_internal, -1, "", null, "android");
			remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		}


		
		// Protocol keys contain no underscore, so getTypeIcon never badges them; instead they act
		// as the badge source for derived keys. A key such as s31_cloudian1 splits at its first
		// underscore into s31, one of these keys, and createAccountHandler picks its handler from
		// the same leading text.
		tmp_data = new DataRemoteAccountsTypes("s31", "S3", "S3", "", viewRemoteaccountS3.class, R.drawable.icon_service_s3, -1, "", null, "protocol");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("phpscript1", "PHP Script", "PHP Script", "", viewRemoteaccountPHPScript.class, R.drawable.icon_phpscript, -1, "", null, "protocol");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("ftp1", "FTP", "FTP Server", "", viewRemoteaccountFTP.class, R.drawable.icon_protocol_ftp, -1, "", null, "protocol");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("sftp1", "SFTP", "SFTP Server", "", viewRemoteaccountSFTP.class, R.drawable.icon_protocol_sftp, -1, "", null, "protocol");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("smb1", "SMB", "SMB Server", "", viewRemoteaccountSMB.class, R.drawable.icon_protocol_smb, -1, "", null, "protocol");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("webdav1", "WebDAV", "WebDAV Server", "", viewRemoteaccountWebDAV.class, R.drawable.icon_protocol_webdav, -1, "", null, "protocol");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("openstackobjectstorageswift1", "OpenStack Swift", "OpenStack Swift", "", viewRemoteaccountOpenStackSwift.class, R.drawable.icon_service_openstack, -1, "", null, "protocol");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("styx1", "Styx", "Styx Server", "", viewRemoteaccountStyx.class, R.drawable.icon_protocol_styx, -1, "", null, "protocol");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("tftp1", "TFTP", "TFTP Server", "", viewRemoteaccountTFTP.class, R.drawable.icon_protocol_tftp, -1, "", null, "protocol");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("scp1", "SCP", "SCP Server", "", viewRemoteaccountSCP.class, R.drawable.icon_protocol_scp, -1, "", null, "protocol");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("gopher1", "Gopher", "Gopher Server", "", viewRemoteaccountGopher.class, R.drawable.icon_protocol_gopher, -1, "", null, "protocol");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("nfs1", "NFS", "NFS Server", "", viewRemoteaccountNFS.class, R.drawable.icon_protocol_nfs, -1, "", null, "protocol");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);


		



		// S3-compatible services all start with s31_, so every one of them is served by S3Handler.
		// They differ only in names, icon and view class, which is either
		// viewRemoteaccountS3Simple or the full viewRemoteaccountS3. Their eighth argument is
		// empty, unlike the grouped entries further down that pass an overview_ key there.
		tmp_data = new DataRemoteAccountsTypes("s31_amazon1", "Amazon S3", "Amazon S3", "", viewRemoteaccountS3Simple.class, R.drawable.icon_service_amazons3, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("s31_amazongov1", "Amazon S3 GovCloud", "Amazon S3 GovCloud", "", viewRemoteaccountS3Simple.class, R.drawable.icon_service_amazons3, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("s31_eucalyptuswalrus1", "Eucalyptus Walrus", "Eucalyptus Walrus", "", viewRemoteaccountS3.class, R.drawable.icon_service_eucalyptus, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("s31_arubacloud1", "Aruba Cloud", "Aruba Cloud", "", viewRemoteaccountS3Simple.class, R.drawable.icon_service_arubacloud, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("s31_dunkelcloudstorage1", "Dunkel Cloud Storage", "Dunkel Cloud Storage", "", viewRemoteaccountS3Simple.class, R.drawable.icon_service_dunkel, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("s31_hosteuropecloudstorage1", "Host Europe Cloud Storage", "Host Europe Storage", "", viewRemoteaccountS3Simple.class, R.drawable.icon_service_hosteurope, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("s31_tiscalistorage1", "Tiscali Storage", "Tiscali Storage", "", viewRemoteaccountS3Simple.class, R.drawable.icon_service_tiscali, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("s31_seewebstorage1", "Seeweb Storage", "Seeweb Storage", "", viewRemoteaccountS3Simple.class, R.drawable.icon_service_seeweb, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("s31_greenqloudstorageqloud1", "GreenQloud Storage Qloud", "GreenQloud Storage Qloud", "", viewRemoteaccountS3Simple.class, R.drawable.icon_service_greenqloud, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("s31_connectriacloudstorage1", "Connectria Cloud Storage", "Connectria Cloud Storage", "", viewRemoteaccountS3Simple.class, R.drawable.icon_service_connectria, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("s31_lunacloud1", "Lunacloud", "Lunacloud", "", viewRemoteaccountS3Simple.class, R.drawable.icon_service_lunacloud, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("s31_dreamobjects1", "DreamObjects", "DreamObjects", "", viewRemoteaccountS3Simple.class, R.drawable.icon_service_dreamhost, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("s31_cloudian1", "Cloudian", "Cloudian", "", viewRemoteaccountS3.class, R.drawable.icon_service_cloudian, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("s31_hostingsolutionsit1", "Hostingsolutions.it", "Hostingsolutions.it", "", viewRemoteaccountS3Simple.class, R.drawable.icon_service_hostingsolutionsit, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("s31_niftycloudstorage1", "Nifty", "Nifty", "", viewRemoteaccountS3Simple.class, R.drawable.icon_service_niftycloud, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("s31_constantcloudstorage1", "Constant Cloud", "Constant Cloud", "", viewRemoteaccountS3Simple.class, R.drawable.icon_service_constanthosting, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("s31_cloudwatt1", "Cloudwatt", "Cloudwatt", "", viewRemoteaccountS3Simple.class, R.drawable.icon_service_cloudwatt, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("s31_googlecloudstorage1", "Google Cloud Storage", "Google Cloud Storage", "", viewRemoteaccountS3Simple.class, R.drawable.icon_service_googlecloudstorage, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("s31_hitachicontentplatform1", "Hitachi Content Platform", "Hitachi Content Platform", "", viewRemoteaccountS3.class, R.drawable.icon_service_hitachi, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("s31_emcatmos1", "EMC Atmos", "EMC Atmos", "", viewRemoteaccountS3.class, R.drawable.icon_service_atmos, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("s31_amplidata1", "Amplidata", "Amplidata", "", viewRemoteaccountS3.class, R.drawable.icon_service_amplidata, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("s31_scality1", "Scality", "Scality", "", viewRemoteaccountS3.class, R.drawable.icon_service_scality, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("s31_thinkon1", "ThinkOn", "ThinkOn", "", viewRemoteaccountS3Simple.class, R.drawable.icon_service_thinkon, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("s31_exoscale1", "Exoscale", "Exoscale", "", viewRemoteaccountS3Simple.class, R.drawable.icon_service_exoscale, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		


		
		// WebDAV-based services share the webdav1_ prefix and so all resolve to WebDavHandler.
		// Apart from names and icon, the only per-service difference is the choice between
		// viewRemoteaccountWebDAVSimple and viewRemoteaccountWebDAV.
		tmp_data = new DataRemoteAccountsTypes("webdav1_cloudsafe1", "CloudSafe", "CloudSafe", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_cloudsafe, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("webdav1_otixo1", "Otixo", "Otixo", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_otixo, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("webdav1_godaddy1", "GoDaddy", "GoDaddy", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_godaddy, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("webdav1_jungledisk1", "Jungle Disk", "Jungle Disk", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_jungledisk, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("webdav1_nomadesk1", "Nomadesk", "Nomadesk", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_nomadesk, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("webdav1_mydrive1", "MyDrive", "MyDrive", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_mydrive, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("webdav1_webde1", "web.de", "Web.de", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_webde, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("webdav1_yandexdisk1", "Yandex Disk", "Yandex Disk", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_yandexdisk, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("webdav1_filecloud1", "FileCloud", "FileCloud", "", viewRemoteaccountWebDAV.class, R.drawable.icon_service_getfilecloud, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		// The note is built by replacing the %storage_name% placeholder in the x_required string,
		// here with "Alfresco Enterprise Edition". If a translation of that string lacks the
		// placeholder, replace leaves the text unchanged and the service name simply does not
		// appear.
		tmp_data = new DataRemoteAccountsTypes("webdav1_alfrescocloud1", "Alfresco in the Cloud", "Alfresco in the Cloud", ctx.getString(R.string.x_required).replace("%storage_name%", "Alfresco Enterprise Edition"), viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_alfresco, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("webdav1_1and1officedrive1", "1&1 OfficeDrive", "1&1 OfficeDrive", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_1and1, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("webdav1_sharepointonline1", "SharePoint Online", "SharePoint Online", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_sharepoint, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		//shares the SharePoint type id, so it is stored under its own key
		tmp_data = new DataRemoteAccountsTypes("webdav1_sharepointonline1", "Office 365", "Office 365", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_office365, -1, "", null, "cloud");
		// The map key and the object's own type string differ. Code that reads
		// _remoteaccount_type1 from this object and looks it up again therefore gets the
		// SharePoint Online entry. getTypeIconByKey with webdav1_office3651 still yields the
		// Office 365 icon, and the key still starts with webdav1 for handler selection.
		remoteTypes.put("webdav1_office3651", tmp_data);

		tmp_data = new DataRemoteAccountsTypes("webdav1_existdb1", "eXist-db", "eXist-db", "", viewRemoteaccountWebDAV.class, R.drawable.icon_service_existdb, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("webdav1_tonido1", "Tonido", "Tonido", "", viewRemoteaccountWebDAV.class, R.drawable.icon_service_tonido, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("webdav1_gmxmc1", "GMX Mediacenter", "GMX Mediacenter", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_gmx, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("webdav1_wikispaces1", "Wikispaces", "Wikispaces", "", viewRemoteaccountWebDAV.class, R.drawable.icon_service_wikispaces, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("webdav1_bigcommerce1", "Bigcommerce", "Bigcommerce", "", viewRemoteaccountWebDAV.class, R.drawable.icon_service_bigcommerce, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("webdav1_tappin1", "TappIn", "TappIn", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_tappin, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("webdav1_safecopybackup1", "SafeCopy", "SafeCopy", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_safecopybackup, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("webdav1_idrivesync1", "IDriveSync", "IDriveSync", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_idrivesync, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("webdav1_powerfolder1", "PowerFolder", "PowerFolder", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_powerfolder, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("webdav1_oxygencloud1", "Oxygen Cloud", "Oxygen Cloud", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_oxygencloud, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("webdav1_memopal1", "Memopal", "Memopal", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_memopal, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("webdav1_driveonweb1", "DriveOnWeb", "DriveOnWeb", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_driveonweb, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("webdav1_opendrive1", "OpenDrive", "OpenDrive", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_opendrive, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("webdav1_trendmicrosafesync1", "Trend Micro SafeSync", "Trend Micro SafeSync", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_trendmicrosafesync, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("webdav1_zimbrabriefcase1", "Zimbra Briefcase", "Zimbra Briefcase", "", viewRemoteaccountWebDAV.class, R.drawable.icon_service_zimbra, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("webdav1_swissdisk1", "SwissDisk", "SwissDisk", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_swissdisk, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("webdav1_mediencenter1", "Mediencenter", "Mediencenter", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_mediencenter, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("webdav1_owncloud1", "OwnCloud", "OwnCloud", "", viewRemoteaccountWebDAV.class, R.drawable.icon_service_owncloud, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("webdav1_nextcloud1", "Nextcloud", "Nextcloud", "", viewRemoteaccountWebDAV.class, R.drawable.icon_service_nextcloud, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("webdav1_stackstorage1", "Stack", "Stack", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_stackstorage, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("webdav1_koofr1", "Koofr", "Koofr", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_koofr, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);



		// This single FTP-based service uses the ftp1_ prefix, which makes createAccountHandler
		// choose FtpHandler. sftp1_ keys do not start with ftp1, so they reach SftpHandler
		// instead.
		tmp_data = new DataRemoteAccountsTypes("ftp1_filegenie1", "FileGenie", "FileGenie", "", viewRemoteaccountFTPSimple.class, R.drawable.icon_service_filegenie, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);



		tmp_data = new DataRemoteAccountsTypes("sftp1_strongspace1", "Strongspace", "Strongspace", "", viewRemoteaccountSFTPSimple.class, R.drawable.icon_service_strongspace, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);



		// Swift-based services use the openstackobjectstorageswift1_ prefix and resolve to
		// OpenStackSwiftHandler. Only SwiftStack uses the full Swift view; the rest use the simple
		// one.
		tmp_data = new DataRemoteAccountsTypes("openstackobjectstorageswift1_rackspacecloudfiles1", "Rackspace Cloud Files", "Rackspace Cloud Files", "", viewRemoteaccountOpenStackSwiftSimple.class, R.drawable.icon_service_rackspacecloudfiles, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("openstackobjectstorageswift1_internapagilefiles1", "Internap AgileFiles", "Internap AgileFiles", "", viewRemoteaccountOpenStackSwiftSimple.class, R.drawable.icon_service_internapaigfiles, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("openstackobjectstorageswift1_cloudcaobjectstorage1", "Cloud.ca Object Storage", "Cloud.ca Object Storage", "", viewRemoteaccountOpenStackSwiftSimple.class, R.drawable.icon_service_cloudca, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("openstackobjectstorageswift1_softlayerobjectstorage1", "Softlayer Object Storage", "Softlayer Object Storage", "", viewRemoteaccountOpenStackSwiftSimple.class, R.drawable.icon_service_softlayer, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("openstackobjectstorageswift1_entercloudsuite1", "Enter Cloud Suite", "Enter Cloud Suite", "", viewRemoteaccountOpenStackSwiftSimple.class, R.drawable.icon_service_entercloudsuite, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("openstackobjectstorageswift1_oraclestoragecloudservice1", "Oracle Storage Cloud Service", "Oracle Storage Cloud Service", "", viewRemoteaccountOpenStackSwiftSimple.class, R.drawable.icon_service_oraclecloudstorage, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("openstackobjectstorageswift1_oktawavecloudstorage1", "Oktawave Cloud Storage", "Oktawave Cloud Storage", "", viewRemoteaccountOpenStackSwiftSimple.class, R.drawable.icon_service_oktawave, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("openstackobjectstorageswift1_clodoru1", "Clodo", "Clodo", "", viewRemoteaccountOpenStackSwiftSimple.class, R.drawable.icon_service_clodo, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("openstackobjectstorageswift1_greench1", "Green.ch", "Green.ch", "", viewRemoteaccountOpenStackSwiftSimple.class, R.drawable.icon_service_greench, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("openstackobjectstorageswift1_internapagilecloud1", "Internap", "Internap", "", viewRemoteaccountOpenStackSwiftSimple.class, R.drawable.icon_service_internap, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("openstackobjectstorageswift1_swiftstack1", "SwiftStack", "SwiftStack", "", viewRemoteaccountOpenStackSwift.class, R.drawable.icon_service_swiftstack, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		


		// Each overview entry groups several access methods of one provider. It has a null view
		// class, and overview_ matches no branch in createAccountHandler, so an account stored
		// with such a type would get the FileHashUtils fallback. Member entries pass the group
		// key, overview_mega1 here, as their eighth argument, while their own key still decides
		// the handler.
		tmp_data = new DataRemoteAccountsTypes("overview_mega1", "Mega", "Mega", "", null, R.drawable.icon_service_mega, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		// megacustom1 and mega1 go to different handlers. startsWith("mega1") is false for
		// megacustom1 because the fifth character differs, so the order of those two branches in
		// createAccountHandler does not matter.
		tmp_data = new DataRemoteAccountsTypes("megacustom1", "Mega custom", "Mega Custom (Beta)", "", viewRemoteaccountMegaCustom.class, R.drawable.icon_service_mega, -1, "overview_mega1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("mega1", "Mega", "Mega", "", viewRemoteaccountMega.class, R.drawable.icon_service_mega, -1, "overview_mega1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		
		
		tmp_data = new DataRemoteAccountsTypes("amazonclouddrive1", "Amazon Cloud Drive", "Amazon Cloud Drive", "", viewRemoteaccountAmazonCloudDrive.class, R.drawable.icon_service_amazonclouddrive, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		
		
		tmp_data = new DataRemoteAccountsTypes("dropbox1", "Dropbox", "Dropbox", "", viewRemoteaccountDropbox.class, R.drawable.icon_service_dropbox, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		
		
		tmp_data = new DataRemoteAccountsTypes("webdav1_cloudme1", "CloudMe", "CloudMe", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_cloudme, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		
		
		// One provider offers four access methods. 4shared1 goes to FourSharedHandler, while
		// webdav1_4shared1, ftp1_4shared1 and sftp1_4shared1 go to the WebDAV, FTP and SFTP
		// handlers by their prefixes. The three prefixed keys contain an underscore, so
		// getTypeIcon can badge them with the webdav1, ftp1 or sftp1 icon; 4shared1 cannot be
		// badged.
		tmp_data = new DataRemoteAccountsTypes("overview_4shared1", "4shared", "4shared", "", null, R.drawable.icon_service_4shared, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("4shared1", "4shared", "4shared", "", viewRemoteaccountFourShared.class, R.drawable.icon_service_4shared, -1, "overview_4shared1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("webdav1_4shared1", "4shared WebDAV", "4shared WebDAV", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_4shared, -1, "overview_4shared1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		// Paid-plan notes use x_paid_plan_required with %storage_name% replaced; for this entry
		// the note shows "4shared" in place of the placeholder.
		tmp_data = new DataRemoteAccountsTypes("ftp1_4shared1", "4shared FTP", "4shared FTP", ctx.getString(R.string.x_paid_plan_required).replace("%storage_name%", "4shared"), viewRemoteaccountFTPSimple.class, R.drawable.icon_service_4shared, -1, "overview_4shared1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("sftp1_4shared1", "4shared SFTP", "4shared SFTP", ctx.getString(R.string.x_paid_plan_required).replace("%storage_name%", "4shared"), viewRemoteaccountSFTPSimple.class, R.drawable.icon_service_4shared, -1, "overview_4shared1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);


		// For aDrive the paid-plan note sits on the overview group itself and its members carry an
		// empty note. Other groups, such as 4shared or HiDrive, put the note on individual members
		// instead.
		tmp_data = new DataRemoteAccountsTypes("overview_adrive1", "aDrive", "aDrive", ctx.getString(R.string.x_paid_plan_required).replace("%storage_name%", "aDrive"), null, R.drawable.icon_service_adrive, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("ftp1_adrive1", "aDrive FTP", "aDrive FTP", "", viewRemoteaccountFTPSimple.class, R.drawable.icon_service_adrive, -1, "overview_adrive1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("sftp1_adrive1", "aDrive SFTP", "aDrive SFTP", "", viewRemoteaccountSFTPSimple.class, R.drawable.icon_service_adrive, -1, "overview_adrive1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("scp1_adrive1", "aDrive SCP", "aDrive SCP", "", viewRemoteaccountSCPSimple.class, R.drawable.icon_service_adrive, -1, "overview_adrive1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("webdav1_adrive1", "aDrive WebDAV", "aDrive WebDAV", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_adrive, -1, "overview_adrive1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);


		tmp_data = new DataRemoteAccountsTypes("webdav1_cubby1", "Cubby", "Cubby", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_cubby, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		
		
		// The two name strings differ here, SME and Storage Made Easy, while most entries repeat
		// one name. Code that reads one rather than the other will show different text.
		tmp_data = new DataRemoteAccountsTypes("overview_storagemadeeasy1", "SME", "Storage Made Easy", "", null, R.drawable.icon_service_storagemadeeasy, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("ftp1_storagemadeeasy1", "SME FTP", "SME FTP", ctx.getString(R.string.x_paid_plan_required).replace("%storage_name%", "SME"), viewRemoteaccountFTPSimple.class, R.drawable.icon_service_storagemadeeasy, -1, "overview_storagemadeeasy1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		// SME has two WebDAV members, US and EU, told apart only by key and names; both resolve to
		// WebDavHandler.
		tmp_data = new DataRemoteAccountsTypes("webdav1_storagemadeeasy1", "SME WebDAV - US", "SME WebDAV - US", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_storagemadeeasy, -1, "overview_storagemadeeasy1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("webdav1_storagemadeeasyeu1", "SME WebDAV - EU", "SME WebDAV - EU", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_storagemadeeasy, -1, "overview_storagemadeeasy1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		
		
		tmp_data = new DataRemoteAccountsTypes("overview_hidrive1", "HiDrive", "HiDrive", "", null, R.drawable.icon_service_hidrive, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("webdav1_hidrive1", "HiDrive WebDAV", "HiDrive WebDAV", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_hidrive, -1, "overview_hidrive1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("ftp1_hidrive1", "HiDrive FTP", "HiDrive FTP", ctx.getString(R.string.x_paid_plan_required).replace("%storage_name%", "HiDrive"), viewRemoteaccountFTPSimple.class, R.drawable.icon_service_hidrive, -1, "overview_hidrive1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("sftp1_hidrive1", "HiDrive SFTP", "HiDrive SFTP", ctx.getString(R.string.x_paid_plan_required).replace("%storage_name%", "HiDrive"), viewRemoteaccountSFTPSimple.class, R.drawable.icon_service_hidrive, -1, "overview_hidrive1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		// smb1_hidrive1 resolves to SmbHandler, and scp1_hidrive1 below resolves to ScpHandler.
		// HiDrive is the only group offering all five of WebDAV, FTP, SFTP, SMB and SCP, and the
		// only type here with an smb1_ prefix.
		tmp_data = new DataRemoteAccountsTypes("smb1_hidrive1", "HiDrive SMB", "HiDrive SMB", ctx.getString(R.string.x_paid_plan_required).replace("%storage_name%", "HiDrive"), viewRemoteaccountSMBSimple.class, R.drawable.icon_service_hidrive, -1, "overview_hidrive1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("scp1_hidrive1", "HiDrive SCP", "HiDrive SCP", ctx.getString(R.string.x_paid_plan_required).replace("%storage_name%", "HiDrive"), viewRemoteaccountSCPSimple.class, R.drawable.icon_service_hidrive, -1, "overview_hidrive1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("webdav1_netdocuments1", "NetDocuments", "NetDocuments", ctx.getString(R.string.x_paid_plan_required).replace("%storage_name%", "NetDocuments"), viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_netdocuments, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		
		
		tmp_data = new DataRemoteAccountsTypes("overview_onedrive1", "OneDrive", "OneDrive", "", null, R.drawable.icon_service_onedrive, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("onedrive1", "OneDrive", "OneDrive", "", viewRemoteaccountOneDrive.class, R.drawable.icon_service_onedrive, -1, "overview_onedrive1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		// This note is a literal English string rather than a string resource, so it is not
		// translated like the x_paid_plan_required notes.
		tmp_data = new DataRemoteAccountsTypes("webdav1_onedrive1", "OneDrive WebDAV", "OneDrive WebDAV", "Requires ID: have a look at the help files", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_onedrive, -1, "overview_onedrive1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		
		
		tmp_data = new DataRemoteAccountsTypes("overview_box1", "Box", "Box", "", null, R.drawable.icon_service_box, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("box1", "Box", "Box", "", viewRemoteaccountBox.class, R.drawable.icon_service_box, -1, "overview_box1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("webdav1_box1", "Box WebDAV", "Box WebDAV", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_box, -1, "overview_box1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("ftp1_box1", "Box FTP", "Box FTP", ctx.getString(R.string.x_paid_plan_required).replace("%storage_name%", "Box"), viewRemoteaccountFTPSimple.class, R.drawable.icon_service_box, -1, "overview_box1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		
		
		tmp_data = new DataRemoteAccountsTypes("overview_drivehq1", "DriveHQ", "DriveHQ", ctx.getString(R.string.x_paid_plan_required).replace("%storage_name%", "DriveHQ"), null, R.drawable.icon_service_drivehq, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("webdav1_drivehq1", "DriveHQ WebDAV", "DriveHQ WebDAV", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_drivehq, -1, "overview_drivehq1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("ftp1_drivehq1", "DriveHQ FTP", "DriveHQ FTP", "", viewRemoteaccountFTPSimple.class, R.drawable.icon_service_drivehq, -1, "overview_drivehq1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		


		tmp_data = new DataRemoteAccountsTypes("overview_storegate1", "Storegate", "Storegate", ctx.getString(R.string.x_paid_plan_required).replace("%storage_name%", "Storegate"), null, R.drawable.icon_service_storegate, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("webdav1_storegate1", "Storegate WebDAV", "Storegate WebDAV", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_storegate, -1, "overview_storegate1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("ftp1_storegate1", "Storegate FTP", "Storegate FTP", "", viewRemoteaccountFTPSimple.class, R.drawable.icon_service_storegate, -1, "overview_storegate1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		


		tmp_data = new DataRemoteAccountsTypes("webdav1_mykolab1", "Kolab Now", "Kolab Now", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_mykolab, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);



		tmp_data = new DataRemoteAccountsTypes("overview_filesanywhere1", "FilesAnywhere", "FilesAnywhere", "", null, R.drawable.icon_service_filesanywhere, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("webdav1_filesanywhere1", "FilesAnywhere WebDAV", "FilesAnywhere WebDAV", ctx.getString(R.string.x_paid_plan_required).replace("%storage_name%", "FilesAnywhere"), viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_filesanywhere, -1, "overview_filesanywhere1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("ftp1_filesanywhere1", "FilesAnywhere FTP", "FilesAnywhere FTP", ctx.getString(R.string.x_paid_plan_required).replace("%storage_name%", "FilesAnywhere"), viewRemoteaccountFTPSimple.class, R.drawable.icon_service_filesanywhere, -1, "overview_filesanywhere1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("sftp1_filesanywhere1", "FilesAnywhere SFTP", "FilesAnywhere SFTP", ctx.getString(R.string.x_paid_plan_required).replace("%storage_name%", "FilesAnywhere"), viewRemoteaccountSFTPSimple.class, R.drawable.icon_service_filesanywhere, -1, "overview_filesanywhere1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("filesanywhere1", "FilesAnywhere", "FilesAnywhere", "", viewRemoteaccountFilesAnywhere.class, R.drawable.icon_service_filesanywhere, -1, "overview_filesanywhere1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);



		tmp_data = new DataRemoteAccountsTypes("overview_egnyte1", "Egnyte", "Egnyte", ctx.getString(R.string.x_paid_plan_required).replace("%storage_name%", "Egnyte"), null, R.drawable.icon_service_egnyte, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("webdav1_egnyte1", "Egnyte WebDAV", "Egnyte WebDAV", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_egnyte, -1, "overview_egnyte1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("ftp1_egnyte1", "Egnyte FTP", "Egnyte FTP", "", viewRemoteaccountFTPSimple.class, R.drawable.icon_service_egnyte, -1, "overview_egnyte1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);


		
		tmp_data = new DataRemoteAccountsTypes("overview_livedrive1", "Livedrive", "Livedrive", ctx.getString(R.string.x_paid_plan_required).replace("%storage_name%", "Livedrive"), null, R.drawable.icon_service_livedrive, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("webdav1_livedrive1", "Livedrive WebDAV", "Livedrive WebDAV", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_livedrive, -1, "overview_livedrive1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("ftp1_livedrive1", "Livedrive FTP", "Livedrive FTP", "", viewRemoteaccountFTPSimple.class, R.drawable.icon_service_livedrive, -1, "overview_livedrive1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("sftp1_livedrive1", "Livedrive SFTP", "Livedrive SFTP", "", viewRemoteaccountSFTPSimple.class, R.drawable.icon_service_livedrive, -1, "overview_livedrive1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		
		
		tmp_data = new DataRemoteAccountsTypes("overview_iozetalivedrive1", "Iozeta Livedrive", "Iozeta Livedrive", ctx.getString(R.string.x_paid_plan_required).replace("%storage_name%", "Iozeta Livedrive"), null, R.drawable.icon_service_iozeta, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("ftp1_iozetalivedrive1", "Iozeta FTP", "Iozeta FTP", "", viewRemoteaccountFTPSimple.class, R.drawable.icon_service_iozeta, -1, "overview_iozetalivedrive1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("sftp1_iozetalivedrive1", "Iozeta SFTP", "Iozeta SFTP", "", viewRemoteaccountSFTPSimple.class, R.drawable.icon_service_iozeta, -1, "overview_iozetalivedrive1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("webdav1_iozetalivedrive1", "Iozeta WebDAV", "Iozeta WebDAV", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_iozeta, -1, "overview_iozetalivedrive1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);



		tmp_data = new DataRemoteAccountsTypes("overview_memstore1", "Memset Memstore", "Memset Memstore", "", null, R.drawable.icon_service_memset, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("ftp1_memstore1", "Memset Memstore FTP", "Memset Memstore FTP", "", viewRemoteaccountFTPSimple.class, R.drawable.icon_service_memset, -1, "overview_memstore1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("sftp1_memstore1", "Memset Memstore SFTP", "Memset Memstore SFTP", "", viewRemoteaccountSFTPSimple.class, R.drawable.icon_service_memset, -1, "overview_memstore1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		// Memset offers FTP, SFTP and Swift members; the openstackobjectstorageswift1_ prefix
		// sends the Swift member to OpenStackSwiftHandler.
		tmp_data = new DataRemoteAccountsTypes("openstackobjectstorageswift1_memstore1", "Memset Memstore Swift", "Memset Memstore Swift", "", viewRemoteaccountOpenStackSwiftSimple.class, R.drawable.icon_service_memset, -1, "overview_memstore1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		

		tmp_data = new DataRemoteAccountsTypes("overview_fastmail1", "FastMail", "FastMail", "", null, R.drawable.icon_service_fastmail, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("webdav1_fastmail1", "FastMail WebDAV", "FastMail WebDAV", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_fastmail, -1, "overview_fastmail1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("ftp1_fastmail1", "FastMail FTP", "FastMail FTP", "", viewRemoteaccountFTPSimple.class, R.drawable.icon_service_fastmail, -1, "overview_fastmail1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);



		tmp_data = new DataRemoteAccountsTypes("overview_ikeepincloud1", "iKeepinCloud", "iKeepinCloud", "", null, R.drawable.icon_service_ikeepincloud, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("webdav1_ikeepincloud1", "iKeepinCloud WebDAV", "iKeepinCloud WebDAV", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_ikeepincloud, -1, "overview_ikeepincloud1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("ftp1_ikeepincloud1", "iKeepinCloud FTP", "iKeepinCloud FTP", "", viewRemoteaccountFTPSimple.class, R.drawable.icon_service_ikeepincloud, -1, "overview_ikeepincloud1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("sftp1_ikeepincloud1", "iKeepinCloud SFTP", "iKeepinCloud SFTP", "", viewRemoteaccountSFTPSimple.class, R.drawable.icon_service_ikeepincloud, -1, "overview_ikeepincloud1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);



		tmp_data = new DataRemoteAccountsTypes("overview_evaultlts21", "EVault LTS2", "EVault LTS2", "", null, R.drawable.icon_service_evault, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		// EVault's two members use different protocol prefixes, s31_ and
		// openstackobjectstorageswift1_. The same provider is therefore served by S3Handler or by
		// OpenStackSwiftHandler, depending on which member the account was created with.
		tmp_data = new DataRemoteAccountsTypes("s31_evaultlts21", "EVault LTS2 S3", "EVault LTS2 S3", "", viewRemoteaccountS3Simple.class, R.drawable.icon_service_evault, -1, "overview_evaultlts21", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("openstackobjectstorageswift1_evaultlts21", "EVault LTS2 Swift", "EVault LTS2 Swift", "", viewRemoteaccountOpenStackSwiftSimple.class, R.drawable.icon_service_evault, -1, "overview_evaultlts21", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		

		tmp_data = new DataRemoteAccountsTypes("overview_pydio1", "Pydio", "Pydio", "", null, R.drawable.icon_service_pydio, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		// pydio1 goes to PydioHandler. webdav1_pydio1 below goes to WebDavHandler and uses the
		// full WebDAV view rather than the simple one.
		tmp_data = new DataRemoteAccountsTypes("pydio1", "Pydio", "Pydio", "", viewRemoteaccountPydio.class, R.drawable.icon_service_pydio, -1, "overview_pydio1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("webdav1_pydio1", "Pydio WebDAV", "Pydio WebDAV", "", viewRemoteaccountWebDAV.class, R.drawable.icon_service_pydio, -1, "overview_pydio1", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		
		
		tmp_data = new DataRemoteAccountsTypes("jottacloud1", "Jottacloud", "Jottacloud", "", viewRemoteaccountJottacloud.class, R.drawable.icon_service_jottacloud, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		

		// Email is registered under the protocol category, although it sits among the cloud
		// services here. The category comes from the last argument, not from where the entry
		// appears in this method.
		tmp_data = new DataRemoteAccountsTypes("email1", "Email IMAP/POP3", "Email IMAP/POP3", "", viewRemoteaccountEmail.class, R.drawable.icon_service_imap, -1, "", null, "protocol");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("flickr1", "Flickr", "Flickr", "", viewRemoteaccountFlickr.class, R.drawable.icon_service_flickr, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("mediafire1", "MediaFire", "MediaFire", "", viewRemoteaccountMediaFire.class, R.drawable.icon_service_mediafire, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("spideroak1", "SpiderOak", "SpiderOak", "", viewRemoteaccountSpiderOak.class, R.drawable.icon_service_spideroak, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("googledrive1", "Drive", "Google Drive", "", viewRemoteaccountGoogleDrive.class, R.drawable.icon_service_googledrive, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("meocloud1", "MEO Cloud", "MEO Cloud", "", viewRemoteaccountMEOCloud.class, R.drawable.icon_service_meocloud, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("idrive1", "IDrive", "IDrive", "", viewRemoteaccountIDrive.class, R.drawable.icon_service_idrive, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		// The Synology and QNAP file stations are also protocol-category types, each with its own
		// handler branch in createAccountHandler.
		tmp_data = new DataRemoteAccountsTypes("synologyfilestation1", "Synology File Station", "Synology File Station", "", viewRemoteaccountSynologyFileStation.class, R.drawable.icon_service_synology, -1, "", null, "protocol");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("qnapfilestation1", "QNAP File Station", "QNAP File Station", "", viewRemoteaccountQNAPFileStation.class, R.drawable.icon_service_qnap, -1, "", null, "protocol");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("hubic1", "HubiC", "HubiC", "", viewRemoteaccountHubic.class, R.drawable.icon_service_hubic, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("seafile1", "Seafile", "Seafile", "", viewRemoteaccountSeafile.class, R.drawable.icon_service_seafile, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);


		// Both MySQL types share viewRemoteaccountPHPScriptMySQL. In createAccountHandler,
		// phpscript1_mysql1 is tested before phpscript1, because it also starts with phpscript1
		// and would otherwise reach PhpScriptHandler. mysqlbackup1 matches no prefix there and
		// gets the fallback handler.
		tmp_data = new DataRemoteAccountsTypes("phpscript1_mysql1", "PHP Script MySQL", "PHP Script MySQL", "", viewRemoteaccountPHPScriptMySQL.class, R.drawable.icon_service_mysql, -1, "", null, "protocol");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("mysqlbackup1", "MySQL Backup", "MySQL Backup", "", viewRemoteaccountPHPScriptMySQL.class, R.drawable.icon_service_mysql, -1, "", null, "protocol");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("googlesites1", "Google Sites", "Google Sites", "", viewRemoteaccountGoogleSites.class, R.drawable.icon_service_googlesites, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("pcloud1", "pCloud", "pCloud", "", viewRemoteaccountpCloud.class, R.drawable.icon_service_pcloud, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("facebook1", "Facebook", "Facebook", "", viewRemoteaccountFacebook.class, R.drawable.icon_service_facebook, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("sugarsync1", "SugarSync", "SugarSync", "", viewRemoteaccountSugarSync.class, R.drawable.icon_service_sugarsync, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);
		
		tmp_data = new DataRemoteAccountsTypes("smugmug1", "SmugMug", "SmugMug", "", viewRemoteaccountSmugMug.class, R.drawable.icon_service_smugsmug, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		tmp_data = new DataRemoteAccountsTypes("webdav1_foliocloud1", "Folio Cloud", "Folio Cloud", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_foliocloud, -1, "", null, "cloud");
		remoteTypes.put(tmp_data._remoteaccount_type1, tmp_data);

		   
		// Returns the freshly built map. Nothing here caches it, so each caller pays the full
		// construction cost, including every getString call.
		return remoteTypes;
		
	}

	
	
	
	//candidate storage root paths
	public static ArrayList<String> getStoragePaths(Context ctx) {
	    // Candidate roots, each ending in a slash, because getFileIcon and getSystemPaths append
	    // names such as DCIM/ or Android/data/ directly. The first four come from Environment
	    // through StorageUtils.appendPath with an empty segment, and callers rely on that call to
	    // produce the same slash-terminated form. The list has 20 entries and is not deduplicated:
	    // getPath and getAbsolutePath can return the same string.
	    ArrayList<String> tmp_paths = new ArrayList<String>();
		tmp_paths.add(StorageUtils.appendPath(Environment.getExternalStorageDirectory().getPath(), ""));
		tmp_paths.add(StorageUtils.appendPath(Environment.getExternalStorageDirectory().getAbsolutePath(), ""));
		tmp_paths.add(StorageUtils.appendPath(Environment.getDataDirectory().getPath(), ""));
		tmp_paths.add(StorageUtils.appendPath(Environment.getDataDirectory().getAbsolutePath(), ""));
		// The hard-coded paths cover common mount points and are listed whether or not they exist
		// on the device. On a device without one, a comparison against it simply never matches.
		tmp_paths.add("/sdcard/");
		tmp_paths.add("/mnt/sdcard/");
		tmp_paths.add("/mnt/shell/emulated/0/");
		tmp_paths.add("/mnt/shell/emulated/1/");
		tmp_paths.add("/mnt/shell/emulated/2/");
		tmp_paths.add("/data/media/0/");
		tmp_paths.add("/data/media/1/");
		tmp_paths.add("/data/media/2/");
		tmp_paths.add("/data/media/legacy/");
		tmp_paths.add("/storage/sdcard0/");
		tmp_paths.add("/storage/sdcard1/");
		tmp_paths.add("/storage/sdcard2/");
		tmp_paths.add("/storage/emulated/0/");
		tmp_paths.add("/storage/emulated/1/");
		tmp_paths.add("/storage/emulated/2/");
		tmp_paths.add("/storage/emulated/legacy/");
		return tmp_paths;
	}
	
	
	//picks the handler by account type prefix; unknown types fall back to internal storage
	public static RemoteAccess createAccountHandler(Context ctx, StatusLogger StatusL, DataRemoteaccounts DataElementRemoteaccount) {

		// The type string is tested with startsWith in a fixed order, and the handler is built for
		// the first match; every constructor gets the same context, logger and account. The
		// account and its general_remoteaccounttype must be non-null, since startsWith is called
		// on the type.
		RemoteAccess FrameworkClass = null;

		// Because matching is by prefix, derived keys from getAccountTypes land on their protocol
		// handler: s31_cloudian1 reaches S3Handler, ftp1_box1 reaches FtpHandler and webdav1_box1
		// reaches WebDavHandler. Order matters only where one tested prefix begins with another,
		// so phpscript1_mysql1 must stay above phpscript1. Prefixes such as ftp1, sftp1 and tftp1
		// cannot shadow each other, because startsWith compares from the first character. A new
		// account type needs its own branch here, or it falls through to the final else.
		if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("amazonclouddrive1"))
			FrameworkClass = new AmazonCloudDriveHandler(ctx,StatusL,DataElementRemoteaccount);

		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("box1"))
			FrameworkClass = new BoxHandler(ctx,StatusL,DataElementRemoteaccount);

		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("dropbox1"))
			FrameworkClass = new DropboxHandler(ctx,StatusL,DataElementRemoteaccount);

		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("filesanywhere1"))
			FrameworkClass = new FilesAnywhereHandler(ctx,StatusL,DataElementRemoteaccount);

		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("4shared1"))
			FrameworkClass = new FourSharedHandler(ctx,StatusL,DataElementRemoteaccount);

		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("amazons31"))
			FrameworkClass = new S3Handler(ctx,StatusL,DataElementRemoteaccount);

		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("s31"))
			FrameworkClass = new S3Handler(ctx,StatusL,DataElementRemoteaccount);

		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("facebook1"))
			FrameworkClass = new FacebookHandler(ctx,StatusL,DataElementRemoteaccount);

		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("flickr1"))
			FrameworkClass = new FlickrHandler(ctx,StatusL,DataElementRemoteaccount);

		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("ftp1"))
			FrameworkClass = new FtpHandler(ctx,StatusL,DataElementRemoteaccount);

		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("googledrive1"))
			FrameworkClass = new GoogleDriveHandler(ctx,StatusL,DataElementRemoteaccount);

		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("googlesites1"))
			FrameworkClass = new GoogleSitesHandler(ctx,StatusL,DataElementRemoteaccount);

		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("gopher1"))
			FrameworkClass = new GopherHandler(ctx,StatusL,DataElementRemoteaccount);

		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("hubic1"))
			FrameworkClass = new HubicHandler(ctx,StatusL,DataElementRemoteaccount);

		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("idrive1"))
			FrameworkClass = new IDriveHandler(ctx,StatusL,DataElementRemoteaccount);

		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("email1"))
			FrameworkClass = new EmailHandler(ctx,StatusL,DataElementRemoteaccount);



		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("internal1"))
			FrameworkClass = new FileHashUtils(ctx,StatusL,DataElementRemoteaccount);

		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("internalapps1"))
			FrameworkClass = new AppInfoUtils(ctx,StatusL,DataElementRemoteaccount);

		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("internalprocesses1"))
			FrameworkClass = new ProcessRemoteAccess(ctx,StatusL,DataElementRemoteaccount);

		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("internalroot1"))
			FrameworkClass = new InternalRootHandler(ctx,StatusL,DataElementRemoteaccount);
			
		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("internalpermission1"))
			FrameworkClass = new SafRemoteAccount(ctx,StatusL,DataElementRemoteaccount);

		
		
		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("jottacloud1"))
			FrameworkClass = new JottacloudHandler(ctx,StatusL,DataElementRemoteaccount);

		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("mediafire1"))
			FrameworkClass = new MediaFireHandler(ctx,StatusL,DataElementRemoteaccount);

		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("mega1"))
			FrameworkClass = new MegaHandler(ctx,StatusL,DataElementRemoteaccount);

		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("megacustom1"))
			FrameworkClass = new MegaCustomHandler(ctx,StatusL,DataElementRemoteaccount);

		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("meocloud1"))
			FrameworkClass = new MeoCloudHandler(ctx,StatusL,DataElementRemoteaccount);

		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("nfs1"))
			FrameworkClass = new NfsHandler(ctx,StatusL,DataElementRemoteaccount);



		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("onedrive1"))
			FrameworkClass = new OneDriveHandler(ctx,StatusL,DataElementRemoteaccount);

		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("openstackobjectstorageswift1"))
			FrameworkClass = new OpenStackSwiftHandler(ctx,StatusL,DataElementRemoteaccount);

		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("pcloud1"))
			FrameworkClass = new PCloudHandler(ctx,StatusL,DataElementRemoteaccount);


		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("phpscript1_mysql1"))
			FrameworkClass = new PhpScriptMySqlHandler(ctx,StatusL,DataElementRemoteaccount);
		
		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("phpscript1"))
			FrameworkClass = new PhpScriptHandler(ctx,StatusL,DataElementRemoteaccount);
		


		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("pogoplug1"))
			FrameworkClass = new PogoplugHandler(ctx,StatusL,DataElementRemoteaccount);

		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("pydio1"))
			FrameworkClass = new PydioHandler(ctx,StatusL,DataElementRemoteaccount);

		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("qnapfilestation1"))
			FrameworkClass = new QnapFileStationHandler(ctx,StatusL,DataElementRemoteaccount);

		

		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("scp1"))
			FrameworkClass = new ScpHandler(ctx,StatusL,DataElementRemoteaccount);

		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("sftp1"))
			FrameworkClass = new SftpHandler(ctx,StatusL,DataElementRemoteaccount);

		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("spideroak1"))
			FrameworkClass = new SpiderOakHandler(ctx,StatusL,DataElementRemoteaccount);


		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("smb1"))
			FrameworkClass = new SmbHandler(ctx,StatusL,DataElementRemoteaccount);

		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("smugmug1"))
			FrameworkClass = new SmugMugHandler(ctx,StatusL,DataElementRemoteaccount);

		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("seafile1"))
			FrameworkClass = new SeafileHandler(ctx,StatusL,DataElementRemoteaccount);	
		
		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("styx1"))
			FrameworkClass = new StyxHandler(ctx,StatusL,DataElementRemoteaccount);	
	
		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("sugarsync1"))
			FrameworkClass = new SugarSyncHandler(ctx,StatusL,DataElementRemoteaccount);


		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("synologyfilestation1"))
			FrameworkClass = new SynologyFileStationHandler(ctx,StatusL,DataElementRemoteaccount);	
		
		
		
		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("tftp1"))
			FrameworkClass = new TftpHandler(ctx,StatusL,DataElementRemoteaccount);	
		
		else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("webdav1"))
			FrameworkClass = new WebDavHandler(ctx,StatusL,DataElementRemoteaccount);	

		
		else
			FrameworkClass = new FileHashUtils(ctx,StatusL,DataElementRemoteaccount);
	
		// Never null: the final else assigns FileHashUtils, the same class used for internal1.
		// Types with no branch, such as browser1, internalshell1, ssh1, mysqlbackup1 and every
		// overview_ key, therefore come back as that fallback rather than as an error.
		return FrameworkClass;
	}
	
	
	
	//built-in accounts; root only on rooted devices
	public static ArrayList<DataRemoteaccounts> getDefaultAccounts(Context ctx) {
		// The list always holds five or six accounts in this order: storage, apps, processes, root
		// (only when RootChecker reports a rooted device), then shell and browser. New objects are
		// created on every call.
		ArrayList<DataRemoteaccounts> Data_Remoteaccount = new ArrayList<DataRemoteaccounts>();
		
		// Only the name, type and unique id are set; every other field keeps whatever
		// DataRemoteaccounts gives it on construction. The name comes from resources, so it
		// follows the device language.
		DataRemoteaccounts data_remoteaccount = new DataRemoteaccounts();
		data_remoteaccount.general_name = ctx.getString(R.string.storage);
		data_remoteaccount.general_remoteaccounttype = "internal1";
		// Each id is the type key followed by _uniqueid_ and a fixed suffix. findByUniqueId
		// compares against these exact strings, so changing one means any caller passing the old
		// id no longer finds the account.
		data_remoteaccount.general_uniqueid = "internal1_uniqueid_4rfegr";
		Data_Remoteaccount.add(data_remoteaccount);

		data_remoteaccount = new DataRemoteaccounts();
		data_remoteaccount.general_name = ctx.getString(R.string.apps);
		data_remoteaccount.general_remoteaccounttype = "internalapps1";
		data_remoteaccount.general_uniqueid = "internalapps1_uniqueid_4rfegr";
		Data_Remoteaccount.add(data_remoteaccount);

		data_remoteaccount = new DataRemoteaccounts();
		data_remoteaccount.general_name = ctx.getString(R.string.processes);
		data_remoteaccount.general_remoteaccounttype = "internalprocesses1";
		data_remoteaccount.general_uniqueid = "internalprocesses1_uniqueid_4rfegr";
		Data_Remoteaccount.add(data_remoteaccount);
		
		// The root account is added only when the device is reported as rooted. findByUniqueId
		// therefore finds the root id only on rooted devices; elsewhere it returns null for that
		// id unless the caller's list holds it.
		if (RootChecker.isDeviceRooted(ctx)) {
			data_remoteaccount = new DataRemoteaccounts();
			data_remoteaccount.general_name = ctx.getString(R.string.root);
			data_remoteaccount.general_remoteaccounttype = "internalroot1";
			data_remoteaccount.general_uniqueid = "internalroot1_uniqueid_4rfegr";
			Data_Remoteaccount.add(data_remoteaccount);
		}
		
		// internalshell1 and browser1 have no branch in createAccountHandler, so building a
		// handler for either of these two accounts yields the FileHashUtils fallback.
		data_remoteaccount = new DataRemoteaccounts();
		data_remoteaccount.general_name = ctx.getString(R.string.shell);
		data_remoteaccount.general_remoteaccounttype = "internalshell1";
		data_remoteaccount.general_uniqueid = "internalshell1_uniqueid_4rfegr";
		Data_Remoteaccount.add(data_remoteaccount);
		
		data_remoteaccount = new DataRemoteaccounts();
		data_remoteaccount.general_name = ctx.getString(R.string.browser);
		data_remoteaccount.general_remoteaccounttype = "browser1";
		data_remoteaccount.general_uniqueid = "browser1_uniqueid_4rfegr";
		Data_Remoteaccount.add(data_remoteaccount);
		
		return Data_Remoteaccount;
	}
	
	
	
	
	//icon of an account type
	public static Drawable getTypeIcon(Context ctx, DataRemoteAccountsTypes type) {
		
		// Starts from the launcher icon that FlavorConfig returns for "current". That icon is kept
		// when type is null, which is the case for any key missing from getAccountTypes.
		int img = FlavorConfig.getLauncherIcon("current");
		if (type!=null) {
			// A known type replaces the fallback with its own drawable resource.
			img = type._remoteaccount_image1;
			//check if we have type parent with _ present
			if (!type._parent.equals("") && type._remoteaccount_type1.contains("_")) {
				// The badge source is found from the text before the first underscore:
				// webdav1_box1 splits to webdav1, and that entry's image is passed with the box
				// icon to GraphicsUtils.overlayDrawable at bottomleft. Keys without an underscore,
				// such as box1, and types with an empty _parent skip this. The lookup builds a
				// whole second type map.
				DataRemoteAccountsTypes parent = getAccountTypes(ctx).get(type._remoteaccount_type1.split("_")[0]);
				// If the prefix is not itself a key, the plain type icon is returned below
				// instead. For example, overview_mega1 would split to overview, which is not
				// registered.
				if (parent!=null)
					return GraphicsUtils.overlayDrawable(ctx, "bottomleft", ctx.getResources().getDrawable(img), ctx.getResources().getDrawable(parent._remoteaccount_image1));
			}
		}
		// Reached for a null type, for a type with no badge, and when the badge prefix is unknown.
		return ctx.getResources().getDrawable(img);
		
		
	}
	
	//icon of an account type by its key
	public static Drawable getTypeIconByKey(Context ctx, String Key) {

		// An unknown or null key gives a null type, so the result is the launcher icon rather than
		// an exception. Each call builds the type map, and getTypeIcon may build it a second time
		// for the badge.
		return getTypeIcon(ctx, getAccountTypes(ctx).get(Key));

	}
	
	
	//folder icon with overlays for well-known folders, links and hidden entries
	@SuppressLint("NewApi")
	public static Drawable getFileIcon(Context ctx, DataRemoteaccounts DataElementRemoteaccount, DataRemoteaccountsFiles fEntry, HashMap<String, Integer> levels_1, HashMap<String, Integer> levels_2, HashMap<String, Integer> levels_3, HashMap<String, Integer> levels_4, HashMap<String, Integer> levels_5) {
		
		// Builds a folder icon in layers: the plain folder, then one bottom-left badge chosen by
		// path, Mega sharing or Unix file type, then a top-left link badge, then reduced opacity
		// for hidden entries. Each levels_N map holds extra path-to-drawable pairs used at depth
		// N, but only after the fixed comparisons for that depth found nothing, so the fixed paths
		// take priority. Keys must be slash-terminated paths to ever match, and values must be
		// non-null because they unbox to int.
		Drawable drawable = ctx.getResources().getDrawable(R.drawable.folder);

		// spe holds the chosen badge and stays null when nothing matches. Later checks run only
		// while it is still null, so the first rule that matches wins.
		Drawable spe = null;

    	// Path-based badges apply only to types starting with internal, which takes in
    	// internalpermission1, internalroot1 and internalshell1 as well as internal1. Every other
    	// type goes straight to the Mega check and the file-type check.
    	if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("internal")) {
	    	// The path is passed through appendPath with an empty segment, the same way
	    	// getStoragePaths builds its roots, so it can compare equal to strings such as
	    	// /system/ or a storage root plus DCIM/.
	    	String filename = StorageUtils.appendPath(fEntry.getPath(), "");
	    	
	    	if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("internalpermission1")) {
	    		try {
	            	// For storage-permission accounts the entry carries a content URI, so the
	            	// filesystem path is recovered from it through
	            	// SafRemoteAccount.getPathFromUri. Any Exception or Error is swallowed and
	            	// filename keeps the value set above; the icon then just misses any
	            	// path-specific badge.
	            	Uri sdpermission = Uri.parse(fEntry.getUriString());
	            	filename = SafRemoteAccount.getPathFromUri(ctx, sdpermission, fEntry.isDirectory());
		    	} catch(Exception e) {
		    	} catch(Error e) {
		    	}    
			}
	        
	        //special folders
	        if (fEntry.getPathPartAmount()>=2 && (filename.endsWith("Alarms/") || filename.endsWith("DCIM/") || filename.endsWith("Download/") || filename.endsWith("Movies/") || filename.endsWith("Music/") || filename.endsWith("Notifications/") || filename.endsWith("Pictures/") || filename.endsWith("Podcasts/") || filename.endsWith("Ringtones/") || filename.endsWith("Documents/") || filename.endsWith("Android/"))) {
	        	// The endsWith tests above filter first; this loop then requires an exact match
	        	// with some storage root plus the folder name. /storage/emulated/0/DCIM/ equals
	        	// the root /storage/emulated/0/ plus DCIM/ and gets the camera badge.
	        	// /sdcard/backup/DCIM/ passes the endsWith test but equals no root plus DCIM/, so
	        	// spe stays null and the depth checks below still run.
	        	for (String tfilename:getStoragePaths(ctx)) {
		            if (filename.equals(tfilename+"Alarms/"))
		            	spe = ctx.getResources().getDrawable(R.drawable.icon_sound);
		            else if (filename.equals(tfilename+"DCIM/"))
		            	spe = ctx.getResources().getDrawable(R.drawable.icon_camera);
		            else if (filename.equals(tfilename+"Download/"))
		            	spe = ctx.getResources().getDrawable(R.drawable.icon_download);
		            else if (filename.equals(tfilename+"Movies/"))
		            	spe = ctx.getResources().getDrawable(R.drawable.icon_movies);
		            else if (filename.equals(tfilename+"Music/"))
		            	spe = ctx.getResources().getDrawable(R.drawable.icon_sound);
		            else if (filename.equals(tfilename+"Notifications/"))
		            	spe = ctx.getResources().getDrawable(R.drawable.icon_message);
		            else if (filename.equals(tfilename+"Pictures/"))
		            	spe = ctx.getResources().getDrawable(R.drawable.icon_images);
		            else if (filename.equals(tfilename+"Podcasts/"))
		            	spe = ctx.getResources().getDrawable(R.drawable.icon_podcasts);
		            else if (filename.equals(tfilename+"Ringtones/"))
		            	spe = ctx.getResources().getDrawable(R.drawable.icon_sound);
		            else if (filename.equals(tfilename+"Documents/"))
		            	spe = ctx.getResources().getDrawable(R.drawable._page);
		            else if (filename.equals(tfilename+"Android/"))
		            	spe = ctx.getResources().getDrawable(R.drawable.icon_android);
	    			
        			// Stops at the first storage root that produced a badge, so later roots cannot
        			// replace it.
        			if (spe!=null)
        				break;
	        	}
        	}
	        
	        // The depth check is chosen by getPathPartAmount and is skipped when a special-folder
	        // badge was already found. The fixed names compared at each depth show the unit: depth
	        // 1 holds top-level folders such as /cache/, depth 2 /system/fonts/, depth 3
	        // /storage/emulated/0/ and depth 4 /mnt/shell/emulated/0/.
	        if (spe==null && fEntry.getPathPartAmount()==1) {
	        	// Fixed top-level names are matched first; /storage/ and /sdcard/ share the drive
	        	// badge with /mnt/, and /data/ and /cache/ get the Android badge.
	        	if (filename.equals("/cache/")) { spe = ctx.getResources().getDrawable(R.drawable.icon_android);
				} else if (filename.equals("/config/")) { spe = ctx.getResources().getDrawable(R.drawable.icon_process);
				} else if (filename.equals("/data/")) {  spe = ctx.getResources().getDrawable(R.drawable.icon_android);
				} else if (filename.equals("/dev/")) {  spe = ctx.getResources().getDrawable(R.drawable.icon_transfer);
				} else if (filename.equals("/etc/")) { spe = ctx.getResources().getDrawable(R.drawable.icon_process);
				} else if (filename.equals("/mnt/")) {  spe = ctx.getResources().getDrawable(R.drawable.icon_hdd);
				} else if (filename.equals("/proc/")) {  spe = ctx.getResources().getDrawable(R.drawable.icon_monitor);
				} else if (filename.equals("/root/")) { spe = ctx.getResources().getDrawable(R.drawable.icon_warning);
				} else if (filename.equals("/sbin/")) { spe = ctx.getResources().getDrawable(R.drawable.icon_terminal);
				} else if (filename.equals("/sys/")) { spe = ctx.getResources().getDrawable(R.drawable.icon_monitor);
				} else if (filename.equals("/system/")) { spe = ctx.getResources().getDrawable(R.drawable.icon_process);
				} else if (filename.equals("/storage/")) { spe = ctx.getResources().getDrawable(R.drawable.icon_hdd);
				} else if (filename.equals("/sdcard/")) { spe = ctx.getResources().getDrawable(R.drawable.icon_hdd);
				}
	        	// levels_1 is searched only when none of the fixed top-level names matched. A
	        	// match takes its drawable resource id and ends the search. Keys are compared with
	        	// equals against the normalized filename, so a key without a trailing slash never
	        	// matches.
	        	if (spe==null) {
    				for (String tmpLevel:levels_1.keySet()) {
        				if (filename.equals(tmpLevel)) {
        					spe = ctx.getResources().getDrawable(levels_1.get(tmpLevel));
        					break;
        				}
        			}
	        	}
	        } else if (spe==null && fEntry.getPathPartAmount()==2) {
	        	// At depth 2 the fixed table is split by leading directory first, so each filename
	        	// is compared only with the names under its own prefix. /system/bin/ and
	        	// /system/xbin/ both get the terminal badge, and the app directories get the apps
	        	// badge.
	        	if (filename.startsWith("/system/")) {
                	if (filename.equals("/system/fonts/")) { spe = ctx.getResources().getDrawable(R.drawable.icon_fonts);
                	} else if (filename.equals("/system/bin/")) {  spe = ctx.getResources().getDrawable(R.drawable.icon_terminal);
                	} else if (filename.equals("/system/xbin/")) {  spe = ctx.getResources().getDrawable(R.drawable.icon_terminal);
                	} else if (filename.equals("/system/etc/")) { spe = ctx.getResources().getDrawable(R.drawable.icon_process);
                	} else if (filename.equals("/system/priv-app/")) { spe = ctx.getResources().getDrawable(R.drawable.icon_apps);
                	} else if (filename.equals("/system/app/")) { spe = ctx.getResources().getDrawable(R.drawable.icon_apps);
                	}
	        	} else if (filename.startsWith("/storage/")) {
                	if (filename.equals("/mnt/sdcard/")) {  spe = ctx.getResources().getDrawable(R.drawable.icon_hdd);
                	} else if (filename.equals("/storage/sdcard0/")) {  spe = ctx.getResources().getDrawable(R.drawable.icon_hdd);
                	} else if (filename.equals("/storage/sdcard1/")) {  spe = ctx.getResources().getDrawable(R.drawable.icon_hdd);
                	} else if (filename.equals("/storage/sdcard2/")) {  spe = ctx.getResources().getDrawable(R.drawable.icon_hdd);
                	}
	        	} else if (filename.startsWith("/data/")) {
                	// The app-related directories under /data/ all share the apps badge; the same
                	// paths appear in getSystemPaths.
                	if (filename.equals("/data/app/")) { spe = ctx.getResources().getDrawable(R.drawable.icon_apps);
	                } else if (filename.equals("/data/data/")) { spe = ctx.getResources().getDrawable(R.drawable.icon_apps);
	                } else if (filename.equals("/data/app-asec/")) { spe = ctx.getResources().getDrawable(R.drawable.icon_apps);
	                } else if (filename.equals("/data/app-lib/")) { spe = ctx.getResources().getDrawable(R.drawable.icon_apps);
	                } else if (filename.equals("/data/app-private/")) { spe = ctx.getResources().getDrawable(R.drawable.icon_apps);
	                } else if (filename.equals("/data/backup/")) { spe = ctx.getResources().getDrawable(R.drawable.icon_apps);
	                } else if (filename.equals("/data/dalvik-cache/")) { spe = ctx.getResources().getDrawable(R.drawable.icon_apps);
	                }
	        	} else if (filename.startsWith("/mnt/")) {
                	// /mnt/asec/ and /mnt/obb/ also take the apps badge, and both appear in
                	// getSystemPaths as well.
                	if (filename.equals("/mnt/asec/")) { spe = ctx.getResources().getDrawable(R.drawable.icon_apps);
                	} else if (filename.equals("/mnt/obb/")) { spe = ctx.getResources().getDrawable(R.drawable.icon_apps);
                	}
	        	}
				// Same lookup as for levels_1, applied to the depth-2 map, and only after the
				// fixed depth-2 names failed.
				if (spe==null) {
	            	for (String tmpLevel:levels_2.keySet()) {
	    				if (filename.equals(tmpLevel)) {
	    					spe = ctx.getResources().getDrawable(levels_2.get(tmpLevel));
	    					break;
	    				}
	    			}
				}
	        } else if (spe==null && fEntry.getPathPartAmount()==3) {
	        	// Depth 3 marks the per-user storage directories under /data/media/ and
	        	// /storage/emulated/ with the drive badge; /data/media/obb/ gets the apps badge
	        	// instead.
	        	if (filename.startsWith("/data/")) {
                	if (filename.equals("/data/media/legacy/")) { spe = ctx.getResources().getDrawable(R.drawable.icon_hdd);
                	} else if (filename.equals("/data/media/0/")) { spe = ctx.getResources().getDrawable(R.drawable.icon_hdd);
                	} else if (filename.equals("/data/media/1/")) { spe = ctx.getResources().getDrawable(R.drawable.icon_hdd);
                	} else if (filename.equals("/data/media/2/")) { spe = ctx.getResources().getDrawable(R.drawable.icon_hdd);
                	} else if (filename.equals("/data/media/obb/")) { spe = ctx.getResources().getDrawable(R.drawable.icon_apps);
                	}
	        	} else if (filename.startsWith("/storage/")) {
                	if (filename.equals("/storage/emulated/0/")) { spe = ctx.getResources().getDrawable(R.drawable.icon_hdd);
                	} else if (filename.equals("/storage/emulated/1/")) { spe = ctx.getResources().getDrawable(R.drawable.icon_hdd);
                	} else if (filename.equals("/storage/emulated/2/")) { spe = ctx.getResources().getDrawable(R.drawable.icon_hdd);
                	} else if (filename.equals("/storage/emulated/legacy/")) { spe = ctx.getResources().getDrawable(R.drawable.icon_hdd);
                	}
	        	}
				// Falls back to the depth-3 map when no fixed depth-3 path matched.
				if (spe==null) {
	            	for (String tmpLevel:levels_3.keySet()) {
	    				if (filename.equals(tmpLevel)) {
	    					spe = ctx.getResources().getDrawable(levels_3.get(tmpLevel));
	    					break;
	    				}
	    			}
				}
			} else if (spe==null && fEntry.getPathPartAmount()==4) {
				// At depth 4 only the /mnt/shell/emulated/ user directories have fixed badges;
				// every other depth-4 path relies on levels_4.
				if (filename.startsWith("/mnt/shell/")) {
	                if (filename.equals("/mnt/shell/emulated/0/")) { spe = ctx.getResources().getDrawable(R.drawable.icon_hdd);
	                } else if (filename.equals("/mnt/shell/emulated/1/")) { spe = ctx.getResources().getDrawable(R.drawable.icon_hdd);
	                } else if (filename.equals("/mnt/shell/emulated/2/")) { spe = ctx.getResources().getDrawable(R.drawable.icon_hdd);
	                }
				}
				// The levels_4 lookup runs only when the fixed depth-4 check left spe null.
				if (spe==null) {
	            	for (String tmpLevel:levels_4.keySet()) {
	    				if (filename.equals(tmpLevel)) {
	    					spe = ctx.getResources().getDrawable(levels_4.get(tmpLevel));
	    					break;
	    				}
	    			}
				}
	        } else if (spe==null && fEntry.getPathPartAmount()==5) {
	        	// Depth 5 has no fixed table, so levels_5 alone decides. Paths deeper than 5 get
	        	// no path badge and go on to the file-type check.
	        	if (spe==null) {
	            	for (String tmpLevel:levels_5.keySet()) {
	    				if (filename.equals(tmpLevel)) {
	    					spe = ctx.getResources().getDrawable(levels_5.get(tmpLevel));
	    					break;
	    				}
	    			}
				}
	        }
    		
    	}
	
    	else if (DataElementRemoteaccount.general_remoteaccounttype.startsWith("mega")) {
    		// The Mega test is startsWith mega, so it covers both mega1 and megacustom1. An entry
    		// whose icon name is exactly shared gets the group badge. getIconName must be
    		// non-null, since equals is called on it.
    		if (fEntry.getIconName().equals("shared"))
    			spe = ctx.getResources().getDrawable(R.drawable.icon_color_group);
    	}
    	
    	if (spe==null) {
    		
    		// When no earlier rule set a badge, the one-letter Unix file type decides, as in the
    		// first column of ls -l: b is a block device, c a character device, p a named pipe and
    		// s a socket. An empty string or any other letter, such as d, leaves spe null.
    		if (!fEntry.getLinuxFileType().equals("")) {
	    		if (fEntry.getLinuxFileType().equals("b")) spe = ctx.getResources().getDrawable(R.drawable.icon_hardware);
	    		else if (fEntry.getLinuxFileType().equals("c")) spe = ctx.getResources().getDrawable(R.drawable.icon_terminal);
	    		else if (fEntry.getLinuxFileType().equals("p")) spe = ctx.getResources().getDrawable(R.drawable.icon_transfer);
	    		else if (fEntry.getLinuxFileType().equals("s")) spe = ctx.getResources().getDrawable(R.drawable.icon_color_wifi);
    		}
    		
    	}
    	
    	// The chosen badge is passed for the bottom-left corner even when spe is null, so this
    	// call runs on every path. Whatever overlayDrawable returns becomes the base for the next
    	// layer.
    	drawable = GraphicsUtils.overlayDrawable(ctx, "bottomleft", drawable, spe);
    	
		// The link badge goes top left, apart from the bottom-left badge, so a symbolic link to a
		// special folder can show both.
		drawable = GraphicsUtils.overlayDrawable(ctx, "topleft", drawable, fEntry.isLink() ? ctx.getResources().getDrawable(R.drawable.icon_link) : null);



    	// Hidden entries are drawn at alpha 60 of 255, about 24 percent opacity. Setting 255 in
    	// the other case makes the opacity depend only on this entry, not on whatever alpha the
    	// drawable object held before.
    	if (fEntry.isHidden())
    		drawable.setAlpha(60);
    	else
    		drawable.setAlpha(255);
    	
		return drawable;
	}


	//file icon by extension with overlays for special file types, links and hidden entries
	public static Drawable getExtensionIcon(Context ctx, DataRemoteaccounts DataElementRemoteaccount, DataRemoteaccountsFiles fEntry) {

		// File icons start from the drawable that getIconResourceForName picks from the entry
		// name. They then get up to three badges in separate corners: Unix file type at bottom
		// left, link at top left and configuration-style extension at bottom right.
		Drawable drawable = ctx.getResources().getDrawable(RemoteAccountHelper.getIconResourceForName(fEntry.getName()));

		Drawable spe = null;
		// Same letter mapping as in getFileIcon, but applied without preconditions, because files
		// have no path-based badge competing for the bottom-left corner.
		if (!fEntry.getLinuxFileType().equals("")) {
    		if (fEntry.getLinuxFileType().equals("b")) spe = ctx.getResources().getDrawable(R.drawable.icon_hardware);
    		else if (fEntry.getLinuxFileType().equals("c")) spe = ctx.getResources().getDrawable(R.drawable.icon_terminal);
    		else if (fEntry.getLinuxFileType().equals("p")) spe = ctx.getResources().getDrawable(R.drawable.icon_transfer);
    		else if (fEntry.getLinuxFileType().equals("s")) spe = ctx.getResources().getDrawable(R.drawable.icon_color_wifi);
		}
		
		drawable = GraphicsUtils.overlayDrawable(ctx, "bottomleft", drawable, spe);
		
		drawable = GraphicsUtils.overlayDrawable(ctx, "topleft", drawable, fEntry.isLink() ? ctx.getResources().getDrawable(R.drawable.icon_link) : null);

		// spe is cleared before reuse, so the bottom-right layer does not draw the file-type badge
		// a second time when the extension matches nothing.
		spe = null;

		// getExtension is compared without a leading dot, whereas getIconResourceForName keeps the
		// dot. A file named init.rc gets the terminal badge here but the blank base icon there,
		// since .rc is not in that table.
		if (fEntry.getExtension().toLowerCase().equals("rc")) spe = ctx.getResources().getDrawable(R.drawable.icon_terminal);
		else if (fEntry.getExtension().toLowerCase().equals("prop")) spe = ctx.getResources().getDrawable(R.drawable.icon_process);
		else if (fEntry.getExtension().toLowerCase().equals("conf")) spe = ctx.getResources().getDrawable(R.drawable.icon_process);
		else if (fEntry.getExtension().toLowerCase().equals("config")) spe = ctx.getResources().getDrawable(R.drawable.icon_process);

		// Bottom right is used so this badge does not cover the file-type or link badges placed
		// earlier.
		drawable = GraphicsUtils.overlayDrawable(ctx, "bottomright", drawable, spe);


    	// Same opacity rule as for folders: 60 for hidden entries, 255 otherwise.
    	if (fEntry.isHidden())
    		drawable.setAlpha(60);
    	else
    		drawable.setAlpha(255);
		
		return drawable;
	}
	
	// Maps a file name to a drawable resource by its final extension, compared without regard to
	// case and with the dot included. The name must be non-null.
	public static int getIconResourceForName(String name) {
		// Only the exact name folder, with no extension, counts as a folder; a file called Folder
		// or folder.txt does not.
		if (name.equals("folder"))
			return R.drawable.folder;
		int pos = name.lastIndexOf('.');
		// pos > 0 rather than >= 0, so a leading dot does not start an extension: .bashrc yields
		// an empty filetype and the blank icon, while photo.JPG yields .JPG. Only the last dot
		// counts, so archive.tar.gz is looked up as .gz.
		String filetype = pos > 0 ? name.substring(pos) : "";
		// Lower-casing with the default locale lets .JPG, .Jpg and .jpg all reach the same entry.
		filetype = filetype.toLowerCase();
		// Checks run top to bottom and return on the first equal string. Several extensions share
		// one drawable: .bat and .apk use the exe icon, the Excel variants other than .xlsx use
		// the xls icon, and .ogg uses the generic audio icon.
		if (filetype.equals(".aac")) return R.drawable.aac;
		if (filetype.equals(".ai")) return R.drawable.ai;
		if (filetype.equals(".aiff")) return R.drawable.aiff;
		if (filetype.equals(".avi")) return R.drawable.avi;
		if (filetype.equals(".bat")) return R.drawable.exe;
		if (filetype.equals(".bmp")) return R.drawable.bmp;
		if (filetype.equals(".c")) return R.drawable.c;
		if (filetype.equals(".cpp")) return R.drawable.cpp;
		if (filetype.equals(".css")) return R.drawable.css;
		if (filetype.equals(".dat")) return R.drawable.dat;
		if (filetype.equals(".flv")) return R.drawable.flv;
		if (filetype.equals(".xls")) return R.drawable.xls;
		if (filetype.equals(".xlsx")) return R.drawable.xlsx;
		if (filetype.equals(".xlsm")) return R.drawable.xls;
		if (filetype.equals(".xltx")) return R.drawable.xls;
		if (filetype.equals(".xltm")) return R.drawable.xls;
		if (filetype.equals(".xlsb")) return R.drawable.xls;
		if (filetype.equals(".xlam")) return R.drawable.xls;	
		if (filetype.equals(".xll")) return R.drawable.xls;
		if (filetype.equals(".exe")) return R.drawable.exe;
		if (filetype.equals(".apk")) return R.drawable.exe;
		if (filetype.equals(".gif")) return R.drawable.gif;
		if (filetype.equals(".html")) return R.drawable.html;
		if (filetype.equals(".htm")) return R.drawable.html;
		if (filetype.equals(".jpg")) return R.drawable.jpg;
		if (filetype.equals(".jpeg")) return R.drawable.jpg;
		if (filetype.equals(".mp3")) return R.drawable.mp3;
		if (filetype.equals(".mp4")) return R.drawable.mp4;
		if (filetype.equals(".mpg")) return R.drawable.mpg;
		if (filetype.equals(".mpeg")) return R.drawable.mpg;
		if (filetype.equals(".ogg")) return R.drawable.audio;
		if (filetype.equals(".pdf")) return R.drawable.pdf;
		if (filetype.equals(".png")) return R.drawable.png;
		if (filetype.equals(".ppt")) return R.drawable.ppt;
		if (filetype.equals(".pptx")) return R.drawable.ppt;
		if (filetype.equals(".pptm")) return R.drawable.ppt;
		if (filetype.equals(".potx")) return R.drawable.ppt;
		if (filetype.equals(".potm")) return R.drawable.ppt;
		if (filetype.equals(".ppam")) return R.drawable.ppt;
		if (filetype.equals(".ppsx")) return R.drawable.ppt;
		if (filetype.equals(".ppsm")) return R.drawable.ppt;
		if (filetype.equals(".rtf")) return R.drawable.rtf;
		if (filetype.equals(".wav")) return R.drawable.wav;
		if (filetype.equals(".wave")) return R.drawable.wav;
		if (filetype.equals(".doc")) return R.drawable.doc;
		if (filetype.equals(".docx")) return R.drawable.doc;
		if (filetype.equals(".docm")) return R.drawable.doc;
		if (filetype.equals(".dotx")) return R.drawable.doc;
		if (filetype.equals(".dotm")) return R.drawable.doc;
		if (filetype.equals(".xml")) return R.drawable.xml;
		if (filetype.equals(".dmg")) return R.drawable.dmg;
		if (filetype.equals(".dwg")) return R.drawable.dwg;
		if (filetype.equals(".dxf")) return R.drawable.dxf;
		if (filetype.equals(".eps")) return R.drawable.eps;
		if (filetype.equals(".h")) return R.drawable.h;
		if (filetype.equals(".hpp")) return R.drawable.hpp;
		if (filetype.equals(".ics")) return R.drawable.ics;
		if (filetype.equals(".iso")) return R.drawable.iso;
		if (filetype.equals(".java")) return R.drawable.java;
		if (filetype.equals(".key")) return R.drawable.key;
		if (filetype.equals(".mid")) return R.drawable.mid;
		if (filetype.equals(".odf")) return R.drawable.odf;
		if (filetype.equals(".ods")) return R.drawable.ods;
		if (filetype.equals(".odt")) return R.drawable.odt;
		if (filetype.equals(".otp")) return R.drawable.otp;
		if (filetype.equals(".ots")) return R.drawable.ots;
		if (filetype.equals(".ott")) return R.drawable.ott;
		if (filetype.equals(".pdf")) return R.drawable.pdf;
		if (filetype.equals(".php")) return R.drawable.php;
		if (filetype.equals(".psd")) return R.drawable.psd;
		if (filetype.equals(".py")) return R.drawable.py;
		if (filetype.equals(".qt")) return R.drawable.qt;
		if (filetype.equals(".rar")) return R.drawable.rar;
		if (filetype.equals(".rb")) return R.drawable.rb;
		if (filetype.equals(".rtf")) return R.drawable.rtf;
		if (filetype.equals(".sql")) return R.drawable.sql;
		if (filetype.equals(".tga")) return R.drawable.tga;
		if (filetype.equals(".tgz")) return R.drawable.tgz;
		if (filetype.equals(".tiff")) return R.drawable.tiff;
		if (filetype.equals(".txt")) return R.drawable.txt;
		if (filetype.equals(".wav")) return R.drawable.wav;
		if (filetype.equals(".xml")) return R.drawable.xml;
		if (filetype.equals(".yml")) return R.drawable.yml;
		if (filetype.equals(".zip")) return R.drawable.zip;
		
		// Archive formats without a drawable of their own share the generic archive icon; .zip,
		// .rar and .tgz above have their own.
		if (filetype.equals(".7z")) return R.drawable.archive;
		if (filetype.equals(".bz2")) return R.drawable.archive;
		if (filetype.equals(".gz")) return R.drawable.archive;
		
		// Audio formats without a drawable of their own share the generic audio icon, as .ogg does
		// above.
		if (filetype.equals(".flac")) return R.drawable.audio;
		if (filetype.equals(".m4a")) return R.drawable.audio;
		if (filetype.equals(".opus")) return R.drawable.audio;
		if (filetype.equals(".wma")) return R.drawable.audio;
		
		// .swf maps explicitly to the blank icon, the same result an unlisted extension gets.
		if (filetype.equals(".swf")) return R.drawable._blank;
		
		// E-book formats share the generic document icon.
		if (filetype.equals(".azw")) return R.drawable.document;
		if (filetype.equals(".epub")) return R.drawable.document;
		if (filetype.equals(".fb2")) return R.drawable.document;
		if (filetype.equals(".lit")) return R.drawable.document;
		if (filetype.equals(".lrf")) return R.drawable.document;
		if (filetype.equals(".mobi")) return R.drawable.document;
		if (filetype.equals(".pdb")) return R.drawable.document;
		if (filetype.equals(".tcr")) return R.drawable.document;
		
		// Image formats without a drawable of their own share the generic image icon.
		if (filetype.equals(".exr")) return R.drawable.image;
		if (filetype.equals(".ico")) return R.drawable.image;
		if (filetype.equals(".svg")) return R.drawable.image;
		if (filetype.equals(".wbmp")) return R.drawable.image;
		if (filetype.equals(".webp")) return R.drawable.image;
		
		// Video formats without a drawable of their own share the generic video icon.
		if (filetype.equals(".3g2")) return R.drawable.video;
		if (filetype.equals(".3gp")) return R.drawable.video;
		if (filetype.equals(".mkv")) return R.drawable.video;
		if (filetype.equals(".mov")) return R.drawable.video;
		if (filetype.equals(".webm")) return R.drawable.video;
		if (filetype.equals(".wmv")) return R.drawable.video;
		if (filetype.equals(".dpg")) return R.drawable.video;

		// Any other extension, no extension at all, or a name whose only dot is the first
		// character ends here with the blank icon.
		return R.drawable._blank;
	}
	
	
	//app related system paths, plus Android/data and Android/obb on every storage path
	public static ArrayList<String> getSystemPaths(Context ctx) {
	    // Twelve fixed app-related directories come first, followed by Android/data/ and
	    // Android/obb/ under each of the 20 storage roots. That gives 52 entries, with possible
	    // repeats, since getStoragePaths may list the same root twice.
	    ArrayList<String> tmp_paths =new ArrayList<String>();
		tmp_paths.add("/data/app/");
		tmp_paths.add("/data/data/");
		tmp_paths.add("/data/app-asec/");
		tmp_paths.add("/data/app-lib/");
		tmp_paths.add("/data/app-private/");
		tmp_paths.add("/data/backup/");
		tmp_paths.add("/data/dalvik-cache/");
		tmp_paths.add("/data/media/obb/");
		tmp_paths.add("/system/priv-app/");
		tmp_paths.add("/system/app/");
		tmp_paths.add("/mnt/asec/");
		tmp_paths.add("/mnt/obb/");
		
		// Each root already ends in a slash, so plain concatenation yields paths such as
		// /sdcard/Android/data/; their order follows getStoragePaths.
		for (String tmpPath:getStoragePaths(ctx)) {
			tmp_paths.add(tmpPath+"Android/data/");
			tmp_paths.add(tmpPath+"Android/obb/");
		}
		return tmp_paths;
	}
	
	
	public static int getDefaultLevel() {
		return 10;
	}
	

}
