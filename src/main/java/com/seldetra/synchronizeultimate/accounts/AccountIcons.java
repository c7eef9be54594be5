/*
 * Resolves icons for files, folders and account types, builds fixed tables of built-in accounts,
 * storage roots, system paths and Android user ids, and turns a saved account's type string into a
 * RemoteClient. getAccountTypes is the central registry: the account-type icon methods read it,
 * and a variant id's base type, the part before its first underscore, can lend its icon as a
 * corner badge. File and folder icons start from one base drawable, pass through
 * ImageUtils.overlayDrawable once per corner, then take an alpha from the hidden flag. The class
 * has no fields, so every call rebuilds its lists and maps.
 */
package com.seldetra.synchronizeultimate.accounts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.remote.AmazonDriveAccount;
import com.seldetra.synchronizeultimate.remote.AppFileSystem;
import com.seldetra.synchronizeultimate.remote.BoxStorage;
import com.seldetra.synchronizeultimate.remote.DropboxStorage;
import com.seldetra.synchronizeultimate.remote.FacebookAccount;
import com.seldetra.synchronizeultimate.remote.FileHashes;
import com.seldetra.synchronizeultimate.remote.FidServerRemote;
import com.seldetra.synchronizeultimate.remote.FilesAnywhereRemote;
import com.seldetra.synchronizeultimate.remote.FlickrAccount;
import com.seldetra.synchronizeultimate.remote.FourSharedStorage;
import com.seldetra.synchronizeultimate.remote.FtpRemoteAccess;
import com.seldetra.synchronizeultimate.remote.GoogleDrive;
import com.seldetra.synchronizeultimate.remote.GoogleSitesStorage;
import com.seldetra.synchronizeultimate.remote.GopherBackend;
import com.seldetra.synchronizeultimate.remote.HubicBackend;
import com.seldetra.synchronizeultimate.remote.IDriveStorage;
import com.seldetra.synchronizeultimate.remote.ImapFileSystem;
import com.seldetra.synchronizeultimate.remote.InternalPermissionAccount;
import com.seldetra.synchronizeultimate.remote.JottacloudRemote;
import com.seldetra.synchronizeultimate.remote.MediaFireDriver;
import com.seldetra.synchronizeultimate.remote.MegaAccount;
import com.seldetra.synchronizeultimate.remote.MegaRemote;
import com.seldetra.synchronizeultimate.remote.MeoCloudRemote;
import com.seldetra.synchronizeultimate.remote.NfsStorage;
import com.seldetra.synchronizeultimate.remote.OneDriveStorage;
import com.seldetra.synchronizeultimate.remote.PCloud;
import com.seldetra.synchronizeultimate.remote.PhpAccount;
import com.seldetra.synchronizeultimate.remote.PhpRemoteAccount;
import com.seldetra.synchronizeultimate.remote.PogoplugProvider;
import com.seldetra.synchronizeultimate.remote.ProcessFiles;
import com.seldetra.synchronizeultimate.remote.ProtocolClientBackend;
import com.seldetra.synchronizeultimate.remote.PydioRemoteAccount;
import com.seldetra.synchronizeultimate.remote.RemoteClient;
import com.seldetra.synchronizeultimate.remote.RootShellFileSystem;
import com.seldetra.synchronizeultimate.remote.S3Remote;
import com.seldetra.synchronizeultimate.remote.SeafileConnection;
import com.seldetra.synchronizeultimate.remote.SftpRemoteAccess;
import com.seldetra.synchronizeultimate.remote.SftpScpAccess;
import com.seldetra.synchronizeultimate.remote.SmbStorage;
import com.seldetra.synchronizeultimate.remote.SmugMugDriver;
import com.seldetra.synchronizeultimate.remote.SpiderOakRemote;
import com.seldetra.synchronizeultimate.remote.SugarSyncProvider;
import com.seldetra.synchronizeultimate.remote.SwiftStorage;
import com.seldetra.synchronizeultimate.remote.SynologyFileStationDriver;
import com.seldetra.synchronizeultimate.remote.WebDavAccount;
import com.seldetra.synchronizeultimate.remote.WebFileManagerDriver;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.FileUtils;
import com.seldetra.synchronizeultimate.util.ImageUtils;
import com.seldetra.synchronizeultimate.util.RootChecker;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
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
 * Suppresses two lint checks that the code below triggers: DefaultLocale for the toLowerCase()
 * calls made without a Locale argument, and SdCardPath for the literal '/sdcard/' style paths in
 * the folder tables and getStorageRoots. The class is a static utility holder with no fields, so
 * every method works on its arguments and on lists or maps it builds during the call.
 */
@SuppressLint({ "DefaultLocale", "SdCardPath" }) public class AccountIcons {

	// Returns the constant 10 on every call; it takes no arguments and reads no state, so callers
	// get the same value whatever device or account is in use.
	public static int getIconSize() {
		return 10;
	}

	// Maps a file name or path to a drawable resource id purely by its text, never touching the
	// file itself. The literal 'folder' is the one non-extension key; everything else goes through
	// a single lower-cased extension compared against the table below, and any miss ends at the
	// blank icon, so every non-null input yields some drawable id.
	public static int getFileIconId(String fullPath) {
		// An exact, case-sensitive match on the whole string, tested before the extension is cut
		// or lower-cased: 'folder' returns the folder drawable, while 'Folder' or '/x/folder' fall
		// through to the extension lookup and end at the blank icon because they contain no dot.
		if (fullPath.equals("folder"))
			return R.drawable.folder;

		// lastIndexOf scans the whole string, so the last dot anywhere wins. 'photo.backup.JPG'
		// gives position 12 and the extension '.JPG'; 'dir.v2/readme' gives '.v2/readme', which
		// matches no branch and yields the blank icon.
		int dotPos = fullPath.lastIndexOf('.');
		String extension = "";
		// The test is greater than zero, not greater than -1, so an argument whose only dot is its
		// very first character, like a bare '.nomedia', keeps the empty extension and gets the
		// blank icon. This only applies when the dot sits at index 0 of the argument;
		// '/sdcard/.nomedia' puts it at index 8 and yields '.nomedia'.
		if (dotPos > 0) {
			// substring keeps the leading dot, which is why every branch below compares against
			// strings such as '.jpg' rather than 'jpg'.
			extension = fullPath.substring(dotPos);
		}
		// Lower-casing makes the table case-insensitive, so 'REPORT.PDF' and 'report.pdf' both hit
		// the '.pdf' branch. It uses the default locale, which is what the DefaultLocale
		// suppression on the class covers.
		extension = extension.toLowerCase();

		// Each branch is a plain equality test that returns at once, and no extension string maps
		// to two different resources, so the order of branches does not change the result and a
		// new extension can go anywhere before the final return. Several extensions share one
		// resource: '.bat', '.exe' and '.apk' all give the exe drawable, and the '.xlsm', '.xltx',
		// '.xltm', '.xlsb', '.xlam' and '.xll' variants reuse the xls drawable while '.xlsx' has
		// its own.
		if (extension.equals(".aac"))
            return R.drawable.aac;
        else if (extension.equals(".ai"))
            return R.drawable.ai;
        else if (extension.equals(".aiff"))
            return R.drawable.aiff;
        else if (extension.equals(".avi"))
            return R.drawable.avi;
        else if (extension.equals(".bat"))
            return R.drawable.exe;
        else if (extension.equals(".bmp"))
            return R.drawable.bmp;
        else if (extension.equals(".c"))
            return R.drawable.c;
        else if (extension.equals(".cpp"))
            return R.drawable.cpp;
        else if (extension.equals(".css"))
            return R.drawable.css;
        else if (extension.equals(".dat"))
            return R.drawable.dat;
        else if (extension.equals(".flv"))
            return R.drawable.flv;
        else if (extension.equals(".xls"))
            return R.drawable.xls;
        else if (extension.equals(".xlsx"))
            return R.drawable.xlsx;
        else if (extension.equals(".xlsm"))
            return R.drawable.xls;
        else if (extension.equals(".xltx"))
            return R.drawable.xls;
        else if (extension.equals(".xltm"))
            return R.drawable.xls;
        else if (extension.equals(".xlsb"))
            return R.drawable.xls;
        else if (extension.equals(".xlam"))
            return R.drawable.xls;
        else if (extension.equals(".xll"))
            return R.drawable.xls;
        else if (extension.equals(".exe"))
            return R.drawable.exe;
        else if (extension.equals(".apk"))
            return R.drawable.exe;
        else if (extension.equals(".gif"))
            return R.drawable.gif;
        else if (extension.equals(".html"))
            return R.drawable.html;
        else if (extension.equals(".htm"))
            return R.drawable.html;
        else if (extension.equals(".jpg"))
            return R.drawable.jpg;
        else if (extension.equals(".jpeg"))
            return R.drawable.jpg;
        else if (extension.equals(".mp3"))
            return R.drawable.mp3;
        else if (extension.equals(".mp4"))
            return R.drawable.mp4;
        else if (extension.equals(".mpg"))
            return R.drawable.mpg;
        else if (extension.equals(".mpeg"))
            return R.drawable.mpg;
        else if (extension.equals(".ogg"))
            return R.drawable.audio;
        else if (extension.equals(".pdf"))
            return R.drawable.pdf;
        else if (extension.equals(".png"))
            return R.drawable.png;
        else if (extension.equals(".ppt"))
            return R.drawable.ppt;
        else if (extension.equals(".pptx"))
            return R.drawable.ppt;
        else if (extension.equals(".pptm"))
            return R.drawable.ppt;
        else if (extension.equals(".potx"))
            return R.drawable.ppt;
        else if (extension.equals(".potm"))
            return R.drawable.ppt;
        else if (extension.equals(".ppam"))
            return R.drawable.ppt;
        else if (extension.equals(".ppsx"))
            return R.drawable.ppt;
        else if (extension.equals(".ppsm"))
            return R.drawable.ppt;
        else if (extension.equals(".rtf"))
            return R.drawable.rtf;
        else if (extension.equals(".wav"))
            return R.drawable.wav;
        else if (extension.equals(".wave"))
            return R.drawable.wav;
        else if (extension.equals(".doc"))
            return R.drawable.doc;
        else if (extension.equals(".docx"))
            return R.drawable.doc;
        else if (extension.equals(".docm"))
            return R.drawable.doc;
        else if (extension.equals(".dotx"))
            return R.drawable.doc;
        else if (extension.equals(".dotm"))
            return R.drawable.doc;
        else if (extension.equals(".xml"))
            return R.drawable.xml;
        else if (extension.equals(".dmg"))
            return R.drawable.dmg;
        else if (extension.equals(".dwg"))
            return R.drawable.dwg;
        else if (extension.equals(".dxf"))
            return R.drawable.dxf;
        else if (extension.equals(".eps"))
            return R.drawable.eps;
        else if (extension.equals(".h"))
            return R.drawable.h;
        else if (extension.equals(".hpp"))
            return R.drawable.hpp;
        else if (extension.equals(".ics"))
            return R.drawable.ics;
        else if (extension.equals(".iso"))
            return R.drawable.iso;
        else if (extension.equals(".java"))
            return R.drawable.java;
        else if (extension.equals(".key"))
            return R.drawable.key;
        else if (extension.equals(".mid"))
            return R.drawable.mid;
        else if (extension.equals(".odf"))
            return R.drawable.odf;
        else if (extension.equals(".ods"))
            return R.drawable.ods;
        else if (extension.equals(".odt"))
            return R.drawable.odt;
        else if (extension.equals(".otp"))
            return R.drawable.otp;
        else if (extension.equals(".ots"))
            return R.drawable.ots;
        else if (extension.equals(".ott"))
            return R.drawable.ott;
        else if (extension.equals(".pdf"))
            return R.drawable.pdf;
        else if (extension.equals(".php"))
            return R.drawable.php;
        else if (extension.equals(".psd"))
            return R.drawable.psd;
        else if (extension.equals(".py"))
            return R.drawable.py;
        else if (extension.equals(".qt"))
            return R.drawable.qt;
        else if (extension.equals(".rar"))
            return R.drawable.rar;
        else if (extension.equals(".rb"))
            return R.drawable.rb;
        else if (extension.equals(".rtf"))
            return R.drawable.rtf;
        else if (extension.equals(".sql"))
            return R.drawable.sql;
        else if (extension.equals(".tga"))
            return R.drawable.tga;
        else if (extension.equals(".tgz"))
            return R.drawable.tgz;
        else if (extension.equals(".tiff"))
            return R.drawable.tiff;
        else if (extension.equals(".txt"))
            return R.drawable.txt;
        else if (extension.equals(".wav"))
            return R.drawable.wav;
        else if (extension.equals(".xml"))
            return R.drawable.xml;
        else if (extension.equals(".yml"))
            return R.drawable.yml;
        else if (extension.equals(".zip"))
            return R.drawable.zip;
        else if (extension.equals(".7z"))
            return R.drawable.archive;
        else if (extension.equals(".bz2"))
            return R.drawable.archive;
        else if (extension.equals(".gz"))
            return R.drawable.archive;
        else if (extension.equals(".flac"))
            return R.drawable.audio;
        else if (extension.equals(".m4a"))
            return R.drawable.audio;
        else if (extension.equals(".opus"))
            return R.drawable.audio;
        else if (extension.equals(".wma"))
            return R.drawable.audio;
        else if (extension.equals(".swf"))
            return R.drawable._blank;
        else if (extension.equals(".azw"))
            return R.drawable.document;
        else if (extension.equals(".epub"))
            return R.drawable.document;
        else if (extension.equals(".fb2"))
            return R.drawable.document;
        else if (extension.equals(".lit"))
            return R.drawable.document;
        else if (extension.equals(".lrf"))
            return R.drawable.document;
        else if (extension.equals(".mobi"))
            return R.drawable.document;
        else if (extension.equals(".pdb"))
            return R.drawable.document;
        else if (extension.equals(".tcr"))
            return R.drawable.document;
        else if (extension.equals(".exr"))
            return R.drawable.image;
        else if (extension.equals(".ico"))
            return R.drawable.image;
        else if (extension.equals(".svg"))
            return R.drawable.image;
        else if (extension.equals(".wbmp"))
            return R.drawable.image;
        else if (extension.equals(".webp"))
            return R.drawable.image;
        else if (extension.equals(".3g2"))
            return R.drawable.video;
        else if (extension.equals(".3gp"))
            return R.drawable.video;
        else if (extension.equals(".mkv"))
            return R.drawable.video;
        else if (extension.equals(".mov"))
            return R.drawable.video;
        else if (extension.equals(".webm"))
            return R.drawable.video;
        else if (extension.equals(".wmv"))
            return R.drawable.video;
        else if (extension.equals(".dpg"))
            return R.drawable.video;

		// Reached by names without a usable extension and by every extension the chain does not
		// list; '.swf' is also mapped to this same blank drawable explicitly above.
		return R.drawable._blank;
	}

	// Builds the drawable for one account type record. A null record yields the launcher icon from
	// AppFlavor; otherwise the record's own image is used, and for a type id containing an
	// underscore whose record has a non-empty parent field, the base type's image is composited
	// onto it as a badge.
	public static Drawable getAccountTypeIcon(Context ctx, DataRemoteAccountsTypes tmpObj) {
		// Default used only when tmpObj is null, which is what getAccountTypeIconById passes for
		// an id not present in the registry, for example 'internalpermission1' below API level 21,
		// where getAccountTypes leaves that key out.
		int _image = AppFlavor.getLauncherIcon("current");

		if (tmpObj!=null) {
			// From here on the record's own image resource replaces the launcher default for the
			// plain and the badged result alike.
			_image = tmpObj._remoteaccount_image1;
			// Both conditions must hold: the parent string must be non-empty and the type id must
			// contain an underscore. A record with an underscore but an empty parent, or a parent
			// but no underscore, falls through to the plain image. The parent value itself is not
			// used for the lookup; the base type is taken from the id instead.
			if (!tmpObj._parent.equals("") && tmpObj._remoteaccount_type1.contains("_")) {
				// parent
				HashMap<String, DataRemoteAccountsTypes> allObj = getAccountTypes(ctx);
				// The first split element is the base type: 'webdav1_abc1' splits into 'webdav1'
				// and 'abc1', and 'openstackobjectstorageswift1_xyz1' into
				// 'openstackobjectstorageswift1' and 'xyz1'. Only element 0 is used, so an id with
				// several underscores still picks the text before the first one.
				String[] _spl = tmpObj._remoteaccount_type1.split("_");
				// Null when the prefix is not a registry key, as for any 'overview_...' id whose
				// prefix 'overview' has no entry; in that case the method skips the overlay and
				// returns the plain image.
				DataRemoteAccountsTypes grabImage = allObj.get(_spl[0]);
				// The base type's icon goes into the bottom-left corner over this type's own icon,
				// so an 'ftp1_...' variant with a parent set shows its own image carrying the
				// 'ftp1' protocol icon as a badge.
				if (grabImage!=null)
					return ImageUtils.overlayDrawable(ctx, "bottomleft", ctx.getResources().getDrawable(_image),  ctx.getResources().getDrawable(grabImage._remoteaccount_image1));
			}
		}
		// Plain resource drawable: reached for null records, records without both a parent and an
		// underscore, and variants whose base type is not in the registry.
		return ctx.getResources().getDrawable(_image);
	}
	
	// Icon for one entry in a remote listing. The base image comes from getFileIconId, then up to
	// three badges are layered in a fixed order: a device-type badge bottom-left, a link badge
	// top-left and a config-file badge bottom-right; finally the alpha is set from the hidden
	// flag.
	public static Drawable getFileIcon(Context ctx, DataRemoteaccounts accdata, DataRemoteaccountsFiles tmpObj) {
		// The entry's getName() value is what the extension table sees; directories are not
		// special-cased here, so they get the folder drawable only if that value is exactly
		// 'folder'.
		Drawable _image = ctx.getResources().getDrawable(getFileIconId(tmpObj.getName()));

		// Stays null for any type code other than the four handled letters, including the empty
		// string. The letters are those ls -l uses for block devices, character devices, named
		// pipes and sockets, and each gets its own badge.
		Drawable _image_linuxtype = null;
		if (!tmpObj.getLinuxFileType().equals("")) {
			// Each test is an exact string comparison, so upper-case or multi-character codes get
			// no badge; only one letter can match because the branches are chained with else.
			if (tmpObj.getLinuxFileType().equals("b")) 
				_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_hardware);
			else if (tmpObj.getLinuxFileType().equals("c"))
				_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_terminal);
			else if (tmpObj.getLinuxFileType().equals("p"))
				_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_transfer);
			else if (tmpObj.getLinuxFileType().equals("s"))
				_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_color_wifi);
		}
		
		// Top-left link badge, set only when the entry reports itself as a link; otherwise null is
		// passed in the top-left overlay slot.
		Drawable _image_topleft = null;
		if (tmpObj.isLink())
			_image_topleft = ctx.getResources().getDrawable(R.drawable.icon_link);

		// Overlays are applied one after another, each call taking the composite from the previous
		// one, so the bottom-left badge is drawn first, then the top-left, then the bottom-right.
		// null goes into the overlay slot whenever a badge does not apply.
		_image = ImageUtils.overlayDrawable(ctx, "bottomleft", _image, _image_linuxtype);
		_image = ImageUtils.overlayDrawable(ctx, "topleft", _image, _image_topleft);

		Drawable _image_bottomright = null;
		// The extension is compared as a bare lower-case word with no leading dot, unlike the
		// '.ext' strings in getFileIconId. An entry whose getExtension() is 'rc' takes the
		// terminal badge, and 'prop', 'conf' or 'config' the process badge; since none of '.rc',
		// '.prop', '.conf' or '.config' appear in getFileIconId, the base image under these badges
		// is the blank one.
		if (tmpObj.getExtension().toLowerCase().equals("rc"))
			_image_bottomright = ctx.getResources().getDrawable(R.drawable.icon_terminal);
		else if (tmpObj.getExtension().toLowerCase().equals("prop"))
			_image_bottomright = ctx.getResources().getDrawable(R.drawable.icon_process);
		else if (tmpObj.getExtension().toLowerCase().equals("conf"))
			_image_bottomright = ctx.getResources().getDrawable(R.drawable.icon_process);
		else if (tmpObj.getExtension().toLowerCase().equals("config"))
			_image_bottomright = ctx.getResources().getDrawable(R.drawable.icon_process);
		
		// The bottom-right badge is applied last, after the device-type and link badges, and is
		// the one corner getInternalFileIcon never fills.
		_image = ImageUtils.overlayDrawable(ctx, "bottomright", _image, _image_bottomright);

		
		// Alpha runs from 0 to 255 on a Drawable, so hidden entries are drawn at 60/255, roughly
		// 24 percent opacity. The visible branch sets 255 explicitly rather than leaving whatever
		// alpha the drawable object already has.
		if (tmpObj.isHidden())
			_image.setAlpha(60);
		else
			_image.setAlpha(255);

		return _image;
	}

	// Folder icon for internal-storage style accounts. Every entry gets the folder drawable as
	// base; only the bottom-left badge is chosen, in stages that each run only if the earlier ones
	// found nothing: media folders under a storage root, built-in tables by path depth, the
	// caller's depth maps, a 'shared' marker for one account family, then the device-type letter.
	// isRoot, isFirst, isSecond, isThird and isFourth map a full path with trailing slash to a
	// drawable id and serve depths 1 to 5 in that order.
	@SuppressLint("NewApi")
	public static Drawable getInternalFileIcon(Context ctx, DataRemoteaccounts accdata, DataRemoteaccountsFiles tmpObj, 
			HashMap<String, Integer> isRoot, HashMap<String, Integer> isFirst, HashMap<String, Integer> isSecond, 
			HashMap<String, Integer> isThird, HashMap<String, Integer> isFourth) {
		// Unlike getFileIcon, the base is fixed and does not depend on the entry's name or
		// extension.
		Drawable _image = ctx.getResources().getDrawable(R.drawable.folder);

		// Collects the single bottom-left badge; once a stage sets it, later stages see it
		// non-null and leave it alone.
		Drawable _image_linuxtype = null;
		
		// Accounts whose type does not start with 'internal' skip every path table and can only
		// get the later badges. The prefix covers 'internal1', 'internalapps1',
		// 'internalprocesses1', 'internalroot1', 'internalshell1' and 'internalpermission1'.
		if (!accdata.general_remoteaccounttype.startsWith("internal")) {
			// ignore
		} else {
			// Every comparison below uses a path ending in a slash, such as '/system/bin/', so a
			// match requires fullPath to be in that form.
			String fullPath = FileUtils.appendPath(tmpObj.getPath(),"");
			
			// Entries of the permission-based type carry a content Uri, and the file system path
			// is recovered from it. Any Exception or Error during that conversion is swallowed and
			// fullPath keeps the value built from getPath, so a failed conversion only costs the
			// special badge and does not stop the icon from being drawn.
			if (accdata.general_remoteaccounttype.startsWith("internalpermission1"))
				try { fullPath = InternalPermissionAccount.getPathFromUri(ctx, Uri.parse(tmpObj.getUriString()), tmpObj.isDirectory()); } catch(Exception e) { } catch(Error e) { }
			
			// The branches below pair each count with paths of that many segments: 1 with '/etc/',
			// 2 with '/system/bin/', 3 with '/storage/emulated/0/', 4 with
			// '/mnt/shell/emulated/0/'. A path whose count does not fit the table entry it would
			// need simply matches nothing.
			int pathparts = tmpObj.getPathPartAmount();
			// The suffix test is a cheap filter: only paths ending in one of the eleven listed
			// folder names fetch the storage roots and enter the loop. Depth 1 is excluded, so a
			// top-level '/DCIM/' gets no media badge from this step.
			if (pathparts>=2 && (fullPath.endsWith("Alarms/") || fullPath.endsWith("DCIM/") || fullPath.endsWith("Download/") || fullPath.endsWith("Movies/") || fullPath.endsWith("Music/") || fullPath.endsWith("Notifications/") || fullPath.endsWith("Pictures/") || fullPath.endsWith("Podcasts/") || fullPath.endsWith("Ringtones/") || fullPath.endsWith("Documents/") || fullPath.endsWith("Android/"))) {
				// Roots come from getStorageRoots and end in a slash, so root plus folder name
				// forms the exact path to compare against.
				ArrayList<String> storageroots = getStorageRoots(ctx);
				for (String cur : storageroots) {
					// Trace: with root '/storage/emulated/0/', a fullPath of
					// '/storage/emulated/0/DCIM/' equals cur+'DCIM/' and takes the camera badge. A
					// path like '/tmp/x/DCIM/' passes the suffix filter but equals no root plus
					// name, so the loop ends with the badge still null and the depth tables get
					// their turn.
					if (fullPath.equals(cur+"Alarms/"))
						_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_sound);
					else if (fullPath.equals(cur+"DCIM/"))
						_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_camera);
					else if (fullPath.equals(cur+"Download/"))
						_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_download);
					else if (fullPath.equals(cur+"Movies/"))
						_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_movies);
					else if (fullPath.equals(cur+"Music/"))
						_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_sound);
					else if (fullPath.equals(cur+"Notifications/"))
						_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_message);
					else if (fullPath.equals(cur+"Pictures/"))
						_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_images);
					else if (fullPath.equals(cur+"Podcasts/"))
						_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_podcasts);
					else if (fullPath.equals(cur+"Ringtones/"))
						_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_sound);
					else if (fullPath.equals(cur+"Documents/"))
						_image_linuxtype = ctx.getResources().getDrawable(R.drawable._page);
					else if (fullPath.equals(cur+"Android/"))
						_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_android);
					
					// Stops at the first root that produced a badge, skipping the remaining roots.
					if (_image_linuxtype!=null)
						break;
				}
			}
			
			// Reached when the entry is not a media folder under a storage root; the depth decides
			// which built-in table is tried before the caller's map for that depth.
			if (_image_linuxtype==null) {
				// Top-level directories, each mapped to a fixed badge: for example '/etc/',
				// '/config/' and '/system/' get the process badge, '/mnt/', '/storage/' and
				// '/sdcard/' the disk badge, and '/proc/' and '/sys/' the monitor badge.
				if  (pathparts==1) {
					if (fullPath.equals("/cache/"))
						_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_android);
					else if (fullPath.equals("/config/"))
						_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_process);
					else if (fullPath.equals("/data/"))
						_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_android);
					else if (fullPath.equals("/dev/"))
						_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_transfer);
					else if (fullPath.equals("/etc/"))
						_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_process);
					else if (fullPath.equals("/mnt/"))
						_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_hdd);
					else if (fullPath.equals("/proc/"))
						_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_monitor);
					else if (fullPath.equals("/root/"))
						_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_warning);
					else if (fullPath.equals("/sbin/"))
						_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_terminal);
					else if (fullPath.equals("/sys/"))
						_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_monitor);
					else if (fullPath.equals("/system/"))
						_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_process);
					else if (fullPath.equals("/storage/"))
						_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_hdd);
					else if (fullPath.equals("/sdcard/"))
						_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_hdd);
					
					// Built-in names take priority; the caller's isRoot map is read only when none
					// matched. The scan stops at the first key equal to fullPath, and since map
					// keys are unique at most one can match, so the outcome is the same as looking
					// fullPath up in the map directly.
					if (_image_linuxtype==null) {
						for (String key : isRoot.keySet()) {
							if (fullPath.equals(key)) {
								_image_linuxtype = ctx.getResources().getDrawable(isRoot.get(key));
								break;
							}
						}
					}
				} else if (pathparts==2) {
					// Second-level entries are grouped by their first segment before the exact
					// comparison; '/system/bin/' and '/system/xbin/' share the terminal badge, and
					// both app directories under /system/ the apps badge.
					if (fullPath.startsWith("/system/")) {
						if (fullPath.equals("/system/fonts/"))
							_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_fonts);
						else if (fullPath.equals("/system/bin/"))
							_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_terminal);
						else if (fullPath.equals("/system/xbin/"))
							_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_terminal);
						else if (fullPath.equals("/system/etc/"))
							_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_process);
						else if (fullPath.equals("/system/priv-app/"))
							_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_apps);
						else if (fullPath.equals("/system/app/"))
							_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_apps);
					} else if (fullPath.startsWith("/storage/")) {
						if (fullPath.equals("/mnt/sdcard/"))
							_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_hdd);
						else if (fullPath.equals("/storage/sdcard0/"))
							_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_hdd);
						else if (fullPath.equals("/storage/sdcard1/"))
							_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_hdd);
						else if (fullPath.equals("/storage/sdcard2/"))
							_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_hdd);
					} else if (fullPath.startsWith("/data/")) {
						// Under /data/ every listed subdirectory, from '/data/app/' to
						// '/data/dalvik-cache/', gets the same apps badge; these are the same
						// seven /data/ entries that getSystemPathPrefixes returns.
						if (fullPath.equals("/data/app/"))
							_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_apps);
						else if (fullPath.equals("/data/data/"))
							_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_apps);
						else if (fullPath.equals("/data/app-asec/"))
							_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_apps);
						else if (fullPath.equals("/data/app-lib/"))
							_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_apps);
						else if (fullPath.equals("/data/app-private/"))
							_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_apps);
						else if (fullPath.equals("/data/backup/"))
							_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_apps);
						else if (fullPath.equals("/data/dalvik-cache/"))
							_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_apps);
					} else if (fullPath.startsWith("/mnt/")) {
						// '/mnt/asec/' and '/mnt/obb/' also appear in getSystemPathPrefixes and
						// take the apps badge here.
						if (fullPath.equals("/mnt/asec/"))
							_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_apps);
						else if (fullPath.equals("/mnt/obb/"))
							_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_apps);
					}
					// Depth-2 fallback to the caller's isFirst map, read only when the built-in
					// table above left the badge null.
					if (_image_linuxtype==null) {
						for (String key : isFirst.keySet()) {
							if (fullPath.equals(key)) {
								_image_linuxtype = ctx.getResources().getDrawable(isFirst.get(key));
								break;
							}
						}
					}
				} else if (pathparts==3) {
					// Third-level paths under /data/media/: the numbered and 'legacy' entries,
					// which getStorageRoots also lists as roots, get the disk badge, and
					// '/data/media/obb/' the apps badge.
					if (fullPath.startsWith("/data/")) {
						if (fullPath.equals("/data/media/legacy/"))
							_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_hdd);
						else if (fullPath.equals("/data/media/0/"))
							_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_hdd);
						else if (fullPath.equals("/data/media/1/"))
							_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_hdd);
						else if (fullPath.equals("/data/media/2/"))
							_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_hdd);
						else if (fullPath.equals("/data/media/obb/"))
							_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_apps);
					} else if (fullPath.startsWith("/storage/")) {
						// Emulated storage roots at depth 3, all also present in getStorageRoots,
						// take the disk badge.
						if (fullPath.equals("/storage/emulated/0/"))
							_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_hdd);
						else if (fullPath.equals("/storage/emulated/1/"))
							_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_hdd);
						else if (fullPath.equals("/storage/emulated/2/"))
							_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_hdd);
						else if (fullPath.equals("/storage/emulated/legacy/"))
							_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_hdd);							
					}
					// Depth-3 fallback to the caller's isSecond map, with the same first-equal-key
					// scan as the other depths.
					if (_image_linuxtype==null) {
						for (String key : isSecond.keySet()) {
							if (fullPath.equals(key)) {
								_image_linuxtype = ctx.getResources().getDrawable(isSecond.get(key));
								break;
							}
						}
					}						
				} else if (pathparts==4) {
					// At depth 4 only the three '/mnt/shell/emulated/N/' roots have built-in
					// badges.
					if (fullPath.startsWith("/mnt/shell/")) {
						if (fullPath.equals("/mnt/shell/emulated/0/"))
							_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_hdd);
						else if (fullPath.equals("/mnt/shell/emulated/1/"))
							_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_hdd);
						else if (fullPath.equals("/mnt/shell/emulated/2/"))
							_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_hdd);
					}
					// Depth-4 fallback to the caller's isThird map.
					if (_image_linuxtype==null) {
						for (String key : isThird.keySet()) {
							if (fullPath.equals(key)) {
								_image_linuxtype = ctx.getResources().getDrawable(isThird.get(key));
								break;
							}
						}
					}										
				} else if (pathparts==5) {
					// Depth 5 has no built-in table, so isFourth is the only source; paths deeper
					// than five segments get no path badge at all.
					if (_image_linuxtype==null) {
						for (String key : isFourth.keySet()) {
							if (fullPath.equals(key)) {
								_image_linuxtype = ctx.getResources().getDrawable(isFourth.get(key));
								break;
							}
						}
					}					
				}
			}
		} 

		// Applies to every account type, not only internal ones: an entry whose type id starts
		// with the checked prefix and whose icon name is 'shared' gets the group badge, provided
		// no path badge was found. In getAccountTypes this prefix begins two registry ids, and
		// both are covered by the one startsWith test.
		if (_image_linuxtype==null && accdata.general_remoteaccounttype.startsWith("mega") && tmpObj.getIconName().equals("shared")) {
			_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_color_group);
		}

		// use linuxfiletype
		if (_image_linuxtype==null && !tmpObj.getLinuxFileType().equals("")) {
			if (tmpObj.getLinuxFileType().equals("b")) 
				_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_hardware);
			else if (tmpObj.getLinuxFileType().equals("c"))
				_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_terminal);
			else if (tmpObj.getLinuxFileType().equals("p"))
				_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_transfer);
			else if (tmpObj.getLinuxFileType().equals("s"))
				_image_linuxtype = ctx.getResources().getDrawable(R.drawable.icon_color_wifi);
		}

		// Link badge in the top-left corner, chosen independently of the bottom-left one.
		Drawable _image_topleft = null;
		if (tmpObj.isLink())
			_image_topleft = ctx.getResources().getDrawable(R.drawable.icon_link);

		// Two overlay passes here, bottom-left then top-left; this method has no bottom-right
		// stage.
		_image = ImageUtils.overlayDrawable(ctx, "bottomleft", _image, _image_linuxtype);
		_image = ImageUtils.overlayDrawable(ctx, "topleft", _image, _image_topleft);

		// Same alpha rule as getFileIcon: 60 of 255 for hidden entries, full opacity otherwise.
		if (tmpObj.isHidden())
			_image.setAlpha(60);
		else
			_image.setAlpha(255);

		return _image;
	}
	
	// Looks up the id in a freshly built registry and delegates to getAccountTypeIcon. An id
	// missing from the map gives null, which getAccountTypeIcon turns into the launcher icon.
	public static Drawable getAccountTypeIconById(Context ctx, String id) {
		HashMap<String, DataRemoteAccountsTypes> allObj = getAccountTypes(ctx);
		return getAccountTypeIcon(ctx, allObj.get(id));
	}
	
	
	// Picks the client class from the account's type id by prefix, testing each in turn and
	// returning the first match. Because the tests use startsWith, variant ids built on a base
	// type, such as 'webdav1_...', 'ftp1_...', 's31_...' or 'openstackobjectstorageswift1_...',
	// get the base type's client. Ids that match nothing, e.g. 'browser1', 'internalshell1',
	// 'ssh1' or 'mysqlbackup1', fall to the final else and get the same class as 'internal1'.
	public static RemoteClient createRemoteAccount(Context ctx, EventLogger errorlogger, DataRemoteaccounts accdata) {
		// Order matters where one id is a prefix of another: 'phpscript1_mysql1' is tested before
		// 'phpscript1', or the shorter prefix would catch it first. Other near neighbours are
		// independent of order, because 'sftp1' does not start with 'ftp1' and 'internalapps1'
		// does not start with 'internal1'.
		if (accdata.general_remoteaccounttype.startsWith("amazonclouddrive1"))
			return new AmazonDriveAccount(ctx, errorlogger, accdata);
		else if (accdata.general_remoteaccounttype.startsWith("box1"))
			return new BoxStorage(ctx, errorlogger, accdata);
		else if (accdata.general_remoteaccounttype.startsWith("dropbox1"))
			return new DropboxStorage(ctx, errorlogger, accdata);
		else if (accdata.general_remoteaccounttype.startsWith("filesanywhere1"))
			return new FilesAnywhereRemote(ctx, errorlogger, accdata);
		else if (accdata.general_remoteaccounttype.startsWith("4shared1"))
			return new FourSharedStorage(ctx, errorlogger, accdata);
		else if (accdata.general_remoteaccounttype.startsWith("amazons31"))
			return new S3Remote(ctx, errorlogger, accdata); 
		else if (accdata.general_remoteaccounttype.startsWith("s31"))
			return new S3Remote(ctx, errorlogger, accdata); 
		else if (accdata.general_remoteaccounttype.startsWith("facebook1"))
			return new FacebookAccount(ctx, errorlogger, accdata); 
		else if (accdata.general_remoteaccounttype.startsWith("flickr1"))
			return new FlickrAccount(ctx, errorlogger, accdata);
		else if (accdata.general_remoteaccounttype.startsWith("ftp1"))
			return new FtpRemoteAccess(ctx, errorlogger, accdata);
		else if (accdata.general_remoteaccounttype.startsWith("googledrive1"))
			return new GoogleDrive(ctx, errorlogger, accdata);
		else if (accdata.general_remoteaccounttype.startsWith("googlesites1"))
			return new GoogleSitesStorage(ctx, errorlogger, accdata);
		else if (accdata.general_remoteaccounttype.startsWith("gopher1"))
			return new GopherBackend(ctx, errorlogger, accdata);
		else if (accdata.general_remoteaccounttype.startsWith("hubic1"))
			return new HubicBackend(ctx, errorlogger, accdata);
		else if (accdata.general_remoteaccounttype.startsWith("idrive1"))
			return new IDriveStorage(ctx, errorlogger, accdata);
		else if (accdata.general_remoteaccounttype.startsWith("email1"))
			return new ImapFileSystem(ctx, errorlogger, accdata);				
		else if (accdata.general_remoteaccounttype.startsWith("internal1"))
			return new FileHashes(ctx, errorlogger, accdata);	
		else if (accdata.general_remoteaccounttype.startsWith("internalapps1"))
			return new AppFileSystem(ctx, errorlogger, accdata);	
		else if (accdata.general_remoteaccounttype.startsWith("internalprocesses1"))
			return new ProcessFiles(ctx, errorlogger, accdata);				
		else if (accdata.general_remoteaccounttype.startsWith("internalroot1"))
			return new RootShellFileSystem(ctx, errorlogger, accdata);	
		else if (accdata.general_remoteaccounttype.startsWith("internalpermission1"))
			return new InternalPermissionAccount(ctx, errorlogger, accdata);	
		else if (accdata.general_remoteaccounttype.startsWith("jottacloud1"))
			return new JottacloudRemote(ctx, errorlogger, accdata);	
		else if (accdata.general_remoteaccounttype.startsWith("mediafire1"))
			return new MediaFireDriver(ctx, errorlogger, accdata);
		else if (accdata.general_remoteaccounttype.startsWith("mega1"))
			return new MegaRemote(ctx, errorlogger, accdata);
		else if (accdata.general_remoteaccounttype.startsWith("megacustom1"))
			return new MegaAccount(ctx, errorlogger, accdata);
		else if (accdata.general_remoteaccounttype.startsWith("meocloud1"))
			return new MeoCloudRemote(ctx, errorlogger, accdata);
		else if (accdata.general_remoteaccounttype.startsWith("nfs1"))
			return new NfsStorage(ctx, errorlogger, accdata);
		else if (accdata.general_remoteaccounttype.startsWith("onedrive1"))
			return new OneDriveStorage(ctx, errorlogger, accdata);
		else if (accdata.general_remoteaccounttype.startsWith("openstackobjectstorageswift1"))
			return new SwiftStorage(ctx, errorlogger, accdata);
		else if (accdata.general_remoteaccounttype.startsWith("pcloud1"))
			return new PCloud(ctx, errorlogger, accdata);
		else if (accdata.general_remoteaccounttype.startsWith("phpscript1_mysql1"))
			return new PhpRemoteAccount(ctx, errorlogger, accdata);
		else if (accdata.general_remoteaccounttype.startsWith("phpscript1"))
			return new PhpAccount(ctx, errorlogger, accdata);
		else if (accdata.general_remoteaccounttype.startsWith("pogoplug1"))
			return new PogoplugProvider(ctx, errorlogger, accdata);
		else if (accdata.general_remoteaccounttype.startsWith("pydio1"))
			return new PydioRemoteAccount(ctx, errorlogger, accdata);
		else if (accdata.general_remoteaccounttype.startsWith("qnapfilestation1"))
			return new WebFileManagerDriver(ctx, errorlogger, accdata);
		else if (accdata.general_remoteaccounttype.startsWith("scp1"))
			return new SftpScpAccess(ctx, errorlogger, accdata);	
		else if (accdata.general_remoteaccounttype.startsWith("sftp1"))
			return new SftpRemoteAccess(ctx, errorlogger, accdata);
		else if (accdata.general_remoteaccounttype.startsWith("spideroak1"))
			return new SpiderOakRemote(ctx, errorlogger, accdata);
		else if (accdata.general_remoteaccounttype.startsWith("smb1"))
			return new SmbStorage(ctx, errorlogger, accdata);
		else if (accdata.general_remoteaccounttype.startsWith("smugmug1"))
			return new SmugMugDriver(ctx, errorlogger, accdata);
		else if (accdata.general_remoteaccounttype.startsWith("seafile1"))
			return new SeafileConnection(ctx, errorlogger, accdata);		
		else if (accdata.general_remoteaccounttype.startsWith("styx1"))
			return new FidServerRemote(ctx, errorlogger, accdata);
		else if (accdata.general_remoteaccounttype.startsWith("sugarsync1"))
			return new SugarSyncProvider(ctx, errorlogger, accdata);
		else if (accdata.general_remoteaccounttype.startsWith("synologyfilestation1"))
			return new SynologyFileStationDriver(ctx, errorlogger, accdata);
		else if (accdata.general_remoteaccounttype.startsWith("tftp1"))
			return new ProtocolClientBackend(ctx, errorlogger, accdata);
		else if (accdata.general_remoteaccounttype.startsWith("webdav1"))
			return new WebDavAccount(ctx, errorlogger, accdata);
		else
			return new FileHashes(ctx, errorlogger, accdata);			
	}
	
	//////////////////////////// MAIN LISTS ////////////////////////////////////////
	public static DataRemoteaccounts findRemoteAccount(Context ctx, ArrayList<DataRemoteaccounts> files, String uniqueid) {
		// Built-in accounts are placed before the caller's list, so if a supplied account shared a
		// unique id with a built-in one, the built-in entry is returned. getInternalAccounts runs
		// its root check again on every call.
		ArrayList<DataRemoteaccounts> tmpItems = new ArrayList<DataRemoteaccounts>();
		tmpItems.addAll(getInternalAccounts(ctx));
		tmpItems.addAll(files);

		// Linear search comparing uniqueid against each general_uniqueid; the first equal one
		// wins.
		for (DataRemoteaccounts cur : tmpItems) {
			if (uniqueid.equals(cur.general_uniqueid))
				return cur;
		}
		
		// null when neither the built-in nor the supplied accounts carry the id, so callers must
		// handle a missing account.
		return null;
	}
	
	// Path prefixes for app-related system locations: twelve fixed directories plus
	// 'Android/data/' and 'Android/obb/' under each storage root. With the twenty entries
	// getStorageRoots returns, the list holds 12 + 2*20 = 52 strings, in that order, and repeated
	// roots give repeated prefixes.
	public static ArrayList<String> getSystemPathPrefixes(Context ctx) {
		ArrayList<String> paths = new ArrayList<String>();
		paths.add("/data/app/");
		paths.add("/data/data/");
		paths.add("/data/app-asec/");
		paths.add("/data/app-lib/");
		paths.add("/data/app-private/");
		paths.add("/data/backup/");
		paths.add("/data/dalvik-cache/");
		paths.add("/data/media/obb/");
		paths.add("/system/priv-app/");
		paths.add("/system/app/");
		paths.add("/mnt/asec/");
		paths.add("/mnt/obb/");
		
		ArrayList<String> storageroots = getStorageRoots(ctx);
		for (String curSR : storageroots) {
			// Storage roots end in a slash, so appending 'Android/data/' yields e.g.
			// '/storage/emulated/0/Android/data/'.
			paths.add(curSR+"Android/data/");
			paths.add(curSR+"Android/obb/");
		}

		return paths;
	}
	
	// Lists the built-in pseudo-accounts in a fixed order: storage, apps, processes, root (only on
	// a device RootChecker reports as rooted), shell and browser, giving five or six entries. Each
	// call creates new objects, so changes a caller makes to them do not carry into later calls.
	public static ArrayList<DataRemoteaccounts> getInternalAccounts(Context ctx) {
		ArrayList<DataRemoteaccounts> allOptions = new ArrayList<DataRemoteaccounts>();	
		
		DataRemoteaccounts tmpObj = new DataRemoteaccounts();
		// Display names come from string resources and follow the device language; the type ids
		// and unique ids are fixed literals, and those are what findRemoteAccount and
		// createRemoteAccount match on.
		tmpObj.general_name = ctx.getString(R.string.storage);
		tmpObj.general_remoteaccounttype = "internal1";
		// The unique id is the type id plus a constant suffix; findRemoteAccount compares these
		// exact strings, so changing one stops that account being found under its old id.
		tmpObj.general_uniqueid = "internal1_uniqueid_4rfegr";
		allOptions.add(tmpObj);
		
		tmpObj = new DataRemoteaccounts();
		tmpObj.general_name = ctx.getString(R.string.apps);
		tmpObj.general_remoteaccounttype = "internalapps1";
		tmpObj.general_uniqueid = "internalapps1_uniqueid_4rfegr";
		allOptions.add(tmpObj);
		
		tmpObj = new DataRemoteaccounts();
		tmpObj.general_name = ctx.getString(R.string.processes);
		tmpObj.general_remoteaccounttype = "internalprocesses1";
		tmpObj.general_uniqueid = "internalprocesses1_uniqueid_4rfegr";
		allOptions.add(tmpObj);
		
		// The root account is left out entirely on unrooted devices, so findRemoteAccount returns
		// null for 'internalroot1_uniqueid_4rfegr' there unless the caller's own list contains it.
		if (RootChecker.isDeviceRooted(ctx)) {
			tmpObj = new DataRemoteaccounts();
			tmpObj.general_name = ctx.getString(R.string.root);
			tmpObj.general_remoteaccounttype = "internalroot1";
			tmpObj.general_uniqueid = "internalroot1_uniqueid_4rfegr";
			allOptions.add(tmpObj);
		}
		
		tmpObj = new DataRemoteaccounts();
		tmpObj.general_name = ctx.getString(R.string.shell);
		tmpObj.general_remoteaccounttype = "internalshell1";
		tmpObj.general_uniqueid = "internalshell1_uniqueid_4rfegr";
		allOptions.add(tmpObj);
		
		tmpObj = new DataRemoteaccounts();
		tmpObj.general_name = ctx.getString(R.string.browser);
		// 'browser1' has a registry entry with a null view class and no branch of its own in
		// createRemoteAccount, so a client for it comes from that method's final fallback.
		tmpObj.general_remoteaccounttype = "browser1";
		tmpObj.general_uniqueid = "browser1_uniqueid_4rfegr";
		allOptions.add(tmpObj);
		
		return allOptions;
	}
		
	// returns the Android uid list for "id", else the matching names
	public static ArrayList<String> getAndroidIdNames(String returnwant) {
		// Two parallel lists built in lockstep: index i of ids and index i of names describe the
		// same uid, so a caller that fetches both can pair them by position.
		ArrayList<String> ids = new ArrayList<String>();
		ArrayList<String> names = new ArrayList<String>();
		ids.add("0"); names.add("root");
		ids.add("1000"); names.add("system");
		ids.add("1001"); names.add("radio");
		ids.add("1002"); names.add("bluetooth");
		ids.add("1003"); names.add("graphics");
		ids.add("1004"); names.add("input");
		ids.add("1005"); names.add("audio");
		ids.add("1006"); names.add("camera");
		ids.add("1007"); names.add("log");
		ids.add("1008"); names.add("compass");
		ids.add("1009"); names.add("mount");
		ids.add("1010"); names.add("wifi");
		ids.add("1011"); names.add("adb");
		ids.add("1012"); names.add("install");
		ids.add("1013"); names.add("media");
		ids.add("1014"); names.add("dhcp");
		ids.add("1015"); names.add("sdcard_rw");
		ids.add("1016"); names.add("vpn");
		ids.add("1017"); names.add("keystore");
		ids.add("1018"); names.add("usb");
		ids.add("1019"); names.add("drm");
		ids.add("1020"); names.add("mdnsr");
		ids.add("1021"); names.add("gps");
		ids.add("1022"); names.add("unused1");
		ids.add("1023"); names.add("media_rw");
		ids.add("1024"); names.add("mtp");
		ids.add("1025"); names.add("unused2");
		ids.add("1026"); names.add("drmrpc");
		ids.add("1027"); names.add("nfc");
		ids.add("1028"); names.add("sdcard_r");
		ids.add("1029"); names.add("clat");
		ids.add("1030"); names.add("loop_radio");
		ids.add("1031"); names.add("media_drm");
		ids.add("1032"); names.add("package_info");
		ids.add("1033"); names.add("sdcard_pics");
		ids.add("1034"); names.add("sdcard_av");
		ids.add("1035"); names.add("sdcard_all");
		ids.add("2000"); names.add("shell");
		ids.add("2001"); names.add("cache");
		ids.add("2002"); names.add("diag");
		ids.add("3001"); names.add("net_bt_admin");
		ids.add("3002"); names.add("net_bt");
		ids.add("3003"); names.add("inet");
		ids.add("3004"); names.add("net_raw");
		ids.add("3005"); names.add("net_admin");
		ids.add("3006"); names.add("net_bw_stats");
		ids.add("3007"); names.add("net_bw_acct");
		ids.add("3008"); names.add("net_bw_stack");
		ids.add("9998"); names.add("misc");
		ids.add("9999"); names.add("nobody");
		
		// Generates 200 app entries: x = 0 gives '10000' and 'app_0', x = 199 gives '10199' and
		// 'app_199'. The parentheses make the addition happen before string concatenation, so x =
		// 5 gives '10005' rather than '100005'.
		for (int x=0; x<200; x++) {
			ids.add((x+10000)+""); names.add("app_"+x);
		}
		
		// After the generated block come three fixed groups of four; each list holds 50 + 200 + 12
		// = 262 entries in all.
		ids.add("50000"); names.add("shared_gid_1");
		ids.add("50001"); names.add("shared_gid_2");		
		ids.add("50002"); names.add("shared_gid_3");		
		ids.add("50003"); names.add("shared_gid_4");		
		ids.add("99000"); names.add("isolated_1");		
		ids.add("99001"); names.add("isolated_2");	
		ids.add("99002"); names.add("isolated_3");		
		ids.add("99003"); names.add("isolated_4");
		ids.add("100000"); names.add("user_1");		
		ids.add("100001"); names.add("user_2");
		ids.add("100002"); names.add("user_3");		
		ids.add("100003"); names.add("user_4");	
	
		
		// Exact, case-sensitive match: only 'id' returns the numbers; any other string, including
		// 'ID', returns the names.
		if (returnwant.equals("id"))
			return ids;
		return names;
	}
	
	///////////// ICONS ////////////////////
	public static HashMap<String, DataRemoteAccountsTypes> getAccountTypes(Context ctx) {
		// Builds the full registry of account types keyed by keyName; the map is new on every
		// call, and a put with a key already present replaces the earlier entry. Each constructor
		// call carries, in order, an id, two labels, a note, a view class or null, the icon
		// resource, the constant -1, an 'overview_' key or '', null, and one of the group names
		// 'other', 'android', 'protocol' or 'cloud'.
		HashMap<String, DataRemoteAccountsTypes> allObj = new HashMap<String, DataRemoteAccountsTypes>();
		// keyName and tmpObj are reused for every entry; each line assigns both before its put, so
		// no value carries from one entry into the next.
		String keyName = "";
		DataRemoteAccountsTypes tmpObj = null;

		// general
        keyName = "browser1"; tmpObj = new DataRemoteAccountsTypes("browser1", ctx.getString(R.string.browser),ctx.getString(R.string.browser), "", null, R.drawable.icon_browser, -1, "", null, "other"); allObj.put(keyName, tmpObj);
        // internalshell1 and ssh1 share the terminal icon but point at different view classes;
        // neither has a branch of its own in createRemoteAccount.
        keyName = "internalshell1"; tmpObj = new DataRemoteAccountsTypes("internalshell1", ctx.getString(R.string.shell),ctx.getString(R.string.shell), "", viewRemoteaccountInternalShell.class, R.drawable.icon_terminal, -1, "", null, "other"); allObj.put(keyName, tmpObj);
        keyName = "ssh1"; tmpObj = new DataRemoteAccountsTypes("ssh1", "SSH","SSH", "", viewRemoteaccountShell.class, R.drawable.icon_terminal, -1, "", null, "other"); allObj.put(keyName, tmpObj);
        
		// The 'android' group: storage, apps, processes and root, with labels from string
		// resources, matching the ids of the built-in accounts from getInternalAccounts.
		keyName = "internal1"; tmpObj = new DataRemoteAccountsTypes("internal1", ctx.getString(R.string.storage),ctx.getString(R.string.storage), "", viewRemoteaccountInternal.class, R.drawable.icon_internal, -1, "", null, "android"); allObj.put(keyName, tmpObj);
		keyName = "internalapps1"; tmpObj = new DataRemoteAccountsTypes("internalapps1", ctx.getString(R.string.apps),ctx.getString(R.string.apps), "", viewRemoteaccountInternalApps.class, R.drawable.icon_internal_apps, -1, "", null, "android"); allObj.put(keyName, tmpObj);
		keyName = "internalprocesses1"; tmpObj = new DataRemoteAccountsTypes("internalprocesses1", ctx.getString(R.string.processes),ctx.getString(R.string.processes), "", viewRemoteaccountInternalProcesses.class, R.drawable.icon_internal_processes, -1, "", null, "android"); allObj.put(keyName, tmpObj);
		keyName = "internalroot1"; tmpObj = new DataRemoteAccountsTypes("internalroot1", ctx.getString(R.string.root),ctx.getString(R.string.root), "", viewRemoteaccountInternalRoot.class, R.drawable.icon_internal_root, -1, "", null, "android"); allObj.put(keyName, tmpObj);
		// The permission-based storage type is registered only on API level 21 or higher; on older
		// devices lookups for 'internalpermission1' get null, and getAccountTypeIconById falls
		// back to the launcher icon.
		if (Build.VERSION.SDK_INT>=21) {
			keyName = "internalpermission1"; tmpObj = new DataRemoteAccountsTypes("internalpermission1", ctx.getString(R.string.storage_permission),ctx.getString(R.string.storage_permission), "", viewRemoteaccountInternalPermission.class, R.drawable.icon_internal, -1, "", null, "android"); allObj.put(keyName, tmpObj);
		}
        
        // Generic protocol types. Their ids are the base types that later variant ids extend with
        // '_name1', and the text before the first underscore is what createRemoteAccount and
        // getAccountTypeIcon read.
        keyName = "s31"; tmpObj = new DataRemoteAccountsTypes("s31", "S3", "S3", "", viewRemoteaccountS3.class, R.drawable.icon_service_s3, -1, "", null, "protocol"); allObj.put(keyName, tmpObj);
        keyName = "phpscript1"; tmpObj = new DataRemoteAccountsTypes("phpscript1", "PHP Script","PHP Script", "", viewRemoteaccountPHPScript.class, R.drawable.icon_phpscript, -1, "", null, "protocol"); allObj.put(keyName, tmpObj);
        keyName = "ftp1"; tmpObj = new DataRemoteAccountsTypes("ftp1", "FTP","FTP Server", "", viewRemoteaccountFTP.class, R.drawable.icon_protocol_ftp, -1, "", null, "protocol"); allObj.put(keyName, tmpObj);
        keyName = "sftp1"; tmpObj = new DataRemoteAccountsTypes("sftp1", "SFTP","SFTP Server", "", viewRemoteaccountSFTP.class, R.drawable.icon_protocol_sftp, -1, "", null, "protocol"); allObj.put(keyName, tmpObj);
        keyName = "smb1"; tmpObj = new DataRemoteAccountsTypes("smb1", "SMB","SMB Server", "", viewRemoteaccountSMB.class, R.drawable.icon_protocol_smb, -1, "", null, "protocol"); allObj.put(keyName, tmpObj);
        keyName = "webdav1"; tmpObj = new DataRemoteAccountsTypes("webdav1", "WebDAV","WebDAV Server", "", viewRemoteaccountWebDAV.class, R.drawable.icon_protocol_webdav, -1, "", null, "protocol"); allObj.put(keyName, tmpObj);
        keyName = "openstackobjectstorageswift1"; tmpObj = new DataRemoteAccountsTypes("openstackobjectstorageswift1", "OpenStack Swift","OpenStack Swift", "", viewRemoteaccountOpenStackSwift.class, R.drawable.icon_service_openstack, -1, "", null, "protocol"); allObj.put(keyName, tmpObj);
        keyName = "styx1"; tmpObj = new DataRemoteAccountsTypes("styx1", "Styx","Styx Server", "", viewRemoteaccountStyx.class, R.drawable.icon_protocol_styx, -1, "", null, "protocol"); allObj.put(keyName, tmpObj);
        keyName = "tftp1"; tmpObj = new DataRemoteAccountsTypes("tftp1", "TFTP","TFTP Server", "", viewRemoteaccountTFTP.class, R.drawable.icon_protocol_tftp, -1, "", null, "protocol"); allObj.put(keyName, tmpObj);
        keyName = "scp1"; tmpObj = new DataRemoteAccountsTypes("scp1", "SCP","SCP Server", "", viewRemoteaccountSCP.class, R.drawable.icon_protocol_scp, -1, "", null, "protocol"); allObj.put(keyName, tmpObj);
        keyName = "gopher1"; tmpObj = new DataRemoteAccountsTypes("gopher1", "Gopher","Gopher Server", "", viewRemoteaccountGopher.class, R.drawable.icon_protocol_gopher, -1, "", null, "protocol"); allObj.put(keyName, tmpObj);
        keyName = "nfs1"; tmpObj = new DataRemoteAccountsTypes("nfs1", "NFS","NFS Server", "", viewRemoteaccountNFS.class, R.drawable.icon_protocol_nfs, -1, "", null, "protocol"); allObj.put(keyName, tmpObj);

        
		// 's31_' variants, all reaching the same client through the 's31' prefix in
		// createRemoteAccount. Most use the simpler S3 view class, while a few, such as the next
		// entry, use the full one.
		keyName = "s31_amazon1"; tmpObj = new DataRemoteAccountsTypes("s31_amazon1", "Amazon S3","Amazon S3", "", viewRemoteaccountS3Simple.class, R.drawable.icon_service_amazons3, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
        keyName = "s31_amazongov1"; tmpObj = new DataRemoteAccountsTypes("s31_amazongov1", "Amazon S3 GovCloud","Amazon S3 GovCloud", "", viewRemoteaccountS3Simple.class, R.drawable.icon_service_amazons3, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "s31_eucalyptuswalrus1"; tmpObj = new DataRemoteAccountsTypes("s31_eucalyptuswalrus1", "Eucalyptus Walrus","Eucalyptus Walrus", "", viewRemoteaccountS3.class, R.drawable.icon_service_eucalyptus, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "s31_arubacloud1"; tmpObj = new DataRemoteAccountsTypes("s31_arubacloud1", "Aruba Cloud","Aruba Cloud", "", viewRemoteaccountS3Simple.class, R.drawable.icon_service_arubacloud, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "s31_dunkelcloudstorage1"; tmpObj = new DataRemoteAccountsTypes("s31_dunkelcloudstorage1", "Dunkel Cloud Storage","Dunkel Cloud Storage", "", viewRemoteaccountS3Simple.class, R.drawable.icon_service_dunkel, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "s31_hosteuropecloudstorage1"; tmpObj = new DataRemoteAccountsTypes("s31_hosteuropecloudstorage1", "Host Europe Cloud Storage","Host Europe Storage", "", viewRemoteaccountS3Simple.class, R.drawable.icon_service_hosteurope, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "s31_tiscalistorage1"; tmpObj = new DataRemoteAccountsTypes("s31_tiscalistorage1", "Tiscali Storage","Tiscali Storage", "", viewRemoteaccountS3Simple.class, R.drawable.icon_service_tiscali, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);		
		keyName = "s31_seewebstorage1"; tmpObj = new DataRemoteAccountsTypes("s31_seewebstorage1", "Seeweb Storage","Seeweb Storage", "", viewRemoteaccountS3Simple.class, R.drawable.icon_service_seeweb, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
        keyName = "s31_greenqloudstorageqloud1"; tmpObj = new DataRemoteAccountsTypes("s31_greenqloudstorageqloud1", "GreenQloud Storage Qloud","GreenQloud Storage Qloud", "", viewRemoteaccountS3Simple.class, R.drawable.icon_service_greenqloud, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "s31_connectriacloudstorage1"; tmpObj = new DataRemoteAccountsTypes("s31_connectriacloudstorage1", "Connectria Cloud Storage","Connectria Cloud Storage", "", viewRemoteaccountS3Simple.class, R.drawable.icon_service_connectria, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "s31_lunacloud1"; tmpObj = new DataRemoteAccountsTypes("s31_lunacloud1", "Lunacloud","Lunacloud", "", viewRemoteaccountS3Simple.class, R.drawable.icon_service_lunacloud, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "s31_dreamobjects1"; tmpObj = new DataRemoteAccountsTypes("s31_dreamobjects1", "DreamObjects","DreamObjects", "", viewRemoteaccountS3Simple.class, R.drawable.icon_service_dreamhost, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "s31_cloudian1"; tmpObj = new DataRemoteAccountsTypes("s31_cloudian1", "Cloudian","Cloudian", "", viewRemoteaccountS3.class, R.drawable.icon_service_cloudian, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "s31_hostingsolutionsit1"; tmpObj = new DataRemoteAccountsTypes("s31_hostingsolutionsit1", "Hostingsolutions.it","Hostingsolutions.it", "", viewRemoteaccountS3Simple.class, R.drawable.icon_service_hostingsolutionsit, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "s31_niftycloudstorage1"; tmpObj = new DataRemoteAccountsTypes("s31_niftycloudstorage1", "Nifty","Nifty", "", viewRemoteaccountS3Simple.class, R.drawable.icon_service_niftycloud, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "s31_constantcloudstorage1"; tmpObj = new DataRemoteAccountsTypes("s31_constantcloudstorage1", "Constant Cloud","Constant Cloud", "", viewRemoteaccountS3Simple.class, R.drawable.icon_service_constanthosting, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "s31_cloudwatt1"; tmpObj = new DataRemoteAccountsTypes("s31_cloudwatt1", "Cloudwatt","Cloudwatt", "", viewRemoteaccountS3Simple.class, R.drawable.icon_service_cloudwatt, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "s31_googlecloudstorage1"; tmpObj = new DataRemoteAccountsTypes("s31_googlecloudstorage1", "Google Cloud Storage","Google Cloud Storage", "", viewRemoteaccountS3Simple.class, R.drawable.icon_service_googlecloudstorage, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "s31_hitachicontentplatform1"; tmpObj = new DataRemoteAccountsTypes("s31_hitachicontentplatform1", "Hitachi Content Platform","Hitachi Content Platform", "", viewRemoteaccountS3.class, R.drawable.icon_service_hitachi, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "s31_emcatmos1"; tmpObj = new DataRemoteAccountsTypes("s31_emcatmos1", "EMC Atmos","EMC Atmos", "", viewRemoteaccountS3.class, R.drawable.icon_service_atmos, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "s31_amplidata1"; tmpObj = new DataRemoteAccountsTypes("s31_amplidata1", "Amplidata","Amplidata", "", viewRemoteaccountS3.class, R.drawable.icon_service_amplidata, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "s31_scality1"; tmpObj = new DataRemoteAccountsTypes("s31_scality1", "Scality","Scality", "", viewRemoteaccountS3.class, R.drawable.icon_service_scality, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "s31_thinkon1"; tmpObj = new DataRemoteAccountsTypes("s31_thinkon1", "ThinkOn","ThinkOn", "", viewRemoteaccountS3Simple.class, R.drawable.icon_service_thinkon, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "s31_exoscale1"; tmpObj = new DataRemoteAccountsTypes("s31_exoscale1", "Exoscale","Exoscale", "", viewRemoteaccountS3Simple.class, R.drawable.icon_service_exoscale, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
        
        // 'webdav1_' variants share the WebDAV client; each picks either the simple or the full
        // WebDAV view class.
        keyName = "webdav1_cloudsafe1"; tmpObj = new DataRemoteAccountsTypes("webdav1_cloudsafe1", "CloudSafe", "CloudSafe", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_cloudsafe, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "webdav1_otixo1"; tmpObj = new DataRemoteAccountsTypes("webdav1_otixo1", "Otixo", "Otixo", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_otixo, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "webdav1_godaddy1"; tmpObj = new DataRemoteAccountsTypes("webdav1_godaddy1", "GoDaddy", "GoDaddy", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_godaddy, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "webdav1_jungledisk1"; tmpObj = new DataRemoteAccountsTypes("webdav1_jungledisk1", "Jungle Disk", "Jungle Disk", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_jungledisk, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);		
        keyName = "webdav1_nomadesk1"; tmpObj = new DataRemoteAccountsTypes("webdav1_nomadesk1", "Nomadesk", "Nomadesk", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_nomadesk, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "webdav1_mydrive1"; tmpObj = new DataRemoteAccountsTypes("webdav1_mydrive1", "MyDrive", "MyDrive", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_mydrive, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "webdav1_webde1"; tmpObj = new DataRemoteAccountsTypes("webdav1_webde1", "web.de", "Web.de", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_webde, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "webdav1_yandexdisk1"; tmpObj = new DataRemoteAccountsTypes("webdav1_yandexdisk1", "Yandex Disk", "Yandex Disk", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_yandexdisk, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);				
		keyName = "webdav1_filecloud1"; tmpObj = new DataRemoteAccountsTypes("webdav1_filecloud1", "FileCloud", "FileCloud", "", viewRemoteaccountWebDAV.class, R.drawable.icon_service_getfilecloud, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		// The note argument is filled from a localized template by replacing the '%storage_name%'
		// placeholder, the same pattern the paid-plan notes further down use.
		keyName = "webdav1_alfrescocloud1"; tmpObj = new DataRemoteAccountsTypes("webdav1_alfrescocloud1", "Alfresco in the Cloud", "Alfresco in the Cloud", ctx.getString(R.string.x_required).replace("%storage_name%", "Alfresco Enterprise Edition"), viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_alfresco, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "webdav1_1and1officedrive1"; tmpObj = new DataRemoteAccountsTypes("webdav1_1and1officedrive1", "1&1 OfficeDrive", "1&1 OfficeDrive", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_1and1, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
        keyName = "webdav1_sharepointonline1"; tmpObj = new DataRemoteAccountsTypes("webdav1_sharepointonline1", "SharePoint Online", "SharePoint Online", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_sharepoint, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
        keyName = "webdav1_office3651"; tmpObj = new DataRemoteAccountsTypes("webdav1_sharepointonline1", "Office 365", "Office 365", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_office365, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);        
        keyName = "webdav1_existdb1"; tmpObj = new DataRemoteAccountsTypes("webdav1_existdb1", "eXist-db", "eXist-db", "", viewRemoteaccountWebDAV.class, R.drawable.icon_service_existdb, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);    
        keyName = "webdav1_tonido1"; tmpObj = new DataRemoteAccountsTypes("webdav1_tonido1", "Tonido", "Tonido", "", viewRemoteaccountWebDAV.class, R.drawable.icon_service_tonido, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);    
        keyName = "webdav1_gmxmc1"; tmpObj = new DataRemoteAccountsTypes("webdav1_gmxmc1", "GMX Mediacenter", "GMX Mediacenter", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_gmx, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);    
        keyName = "webdav1_wikispaces1"; tmpObj = new DataRemoteAccountsTypes("webdav1_wikispaces1", "Wikispaces", "Wikispaces", "", viewRemoteaccountWebDAV.class, R.drawable.icon_service_wikispaces, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);    
        keyName = "webdav1_bigcommerce1"; tmpObj = new DataRemoteAccountsTypes("webdav1_bigcommerce1", "Bigcommerce", "Bigcommerce", "", viewRemoteaccountWebDAV.class, R.drawable.icon_service_bigcommerce, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);    
		keyName = "webdav1_tappin1"; tmpObj = new DataRemoteAccountsTypes("webdav1_tappin1", "TappIn", "TappIn", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_tappin, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);    
		keyName = "webdav1_safecopybackup1"; tmpObj = new DataRemoteAccountsTypes("webdav1_safecopybackup1", "SafeCopy", "SafeCopy", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_safecopybackup, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);    
		keyName = "webdav1_idrivesync1"; tmpObj = new DataRemoteAccountsTypes("webdav1_idrivesync1", "IDriveSync", "IDriveSync", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_idrivesync, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);    
		keyName = "webdav1_powerfolder1"; tmpObj = new DataRemoteAccountsTypes("webdav1_powerfolder1", "PowerFolder", "PowerFolder", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_powerfolder, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);    
		keyName = "webdav1_oxygencloud1"; tmpObj = new DataRemoteAccountsTypes("webdav1_oxygencloud1", "Oxygen Cloud", "Oxygen Cloud", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_oxygencloud, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);    
		keyName = "webdav1_memopal1"; tmpObj = new DataRemoteAccountsTypes("webdav1_memopal1", "Memopal", "Memopal", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_memopal, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);    
		keyName = "webdav1_driveonweb1"; tmpObj = new DataRemoteAccountsTypes("webdav1_driveonweb1", "DriveOnWeb", "DriveOnWeb", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_driveonweb, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);    
		keyName = "webdav1_opendrive1"; tmpObj = new DataRemoteAccountsTypes("webdav1_opendrive1", "OpenDrive", "OpenDrive", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_opendrive, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);    
		keyName = "webdav1_trendmicrosafesync1"; tmpObj = new DataRemoteAccountsTypes("webdav1_trendmicrosafesync1", "Trend Micro SafeSync", "Trend Micro SafeSync", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_trendmicrosafesync, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);    
		keyName = "webdav1_zimbrabriefcase1"; tmpObj = new DataRemoteAccountsTypes("webdav1_zimbrabriefcase1", "Zimbra Briefcase", "Zimbra Briefcase", "", viewRemoteaccountWebDAV.class, R.drawable.icon_service_zimbra, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);    
		keyName = "webdav1_swissdisk1"; tmpObj = new DataRemoteAccountsTypes("webdav1_swissdisk1", "SwissDisk", "SwissDisk", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_swissdisk, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);    
		keyName = "webdav1_mediencenter1"; tmpObj = new DataRemoteAccountsTypes("webdav1_mediencenter1", "Mediencenter", "Mediencenter", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_mediencenter, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);    
		keyName = "webdav1_owncloud1"; tmpObj = new DataRemoteAccountsTypes("webdav1_owncloud1", "OwnCloud", "OwnCloud", "", viewRemoteaccountWebDAV.class, R.drawable.icon_service_owncloud, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);    
		keyName = "webdav1_nextcloud1"; tmpObj = new DataRemoteAccountsTypes("webdav1_nextcloud1", "Nextcloud", "Nextcloud", "", viewRemoteaccountWebDAV.class, R.drawable.icon_service_nextcloud, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);      
		keyName = "webdav1_stackstorage1"; tmpObj = new DataRemoteAccountsTypes("webdav1_stackstorage1", "Stack", "Stack", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_stackstorage, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);        
		keyName = "webdav1_koofr1"; tmpObj = new DataRemoteAccountsTypes("webdav1_koofr1", "Koofr", "Koofr", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_koofr, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);        
        
        
        // Single FTP and SFTP variants that differ from their base type only in view class and
        // icon.
        keyName = "ftp1_filegenie1"; tmpObj = new DataRemoteAccountsTypes("ftp1_filegenie1", "FileGenie", "FileGenie", "", viewRemoteaccountFTPSimple.class, R.drawable.icon_service_filegenie, -1, "", null, "cloud"); allObj.put(keyName, tmpObj); 
        
        keyName = "sftp1_strongspace1"; tmpObj = new DataRemoteAccountsTypes("sftp1_strongspace1", "Strongspace", "Strongspace", "", viewRemoteaccountSFTPSimple.class, R.drawable.icon_service_strongspace, -1, "", null, "cloud"); allObj.put(keyName, tmpObj); 
        
        
        // 'openstackobjectstorageswift1_' variants reach the Swift client through the prefix test
        // in createRemoteAccount.
        keyName = "openstackobjectstorageswift1_rackspacecloudfiles1"; tmpObj = new DataRemoteAccountsTypes("openstackobjectstorageswift1_rackspacecloudfiles1", "Rackspace Cloud Files", "Rackspace Cloud Files", "", viewRemoteaccountOpenStackSwiftSimple.class, R.drawable.icon_service_rackspacecloudfiles, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
        keyName = "openstackobjectstorageswift1_internapagilefiles1"; tmpObj = new DataRemoteAccountsTypes("openstackobjectstorageswift1_internapagilefiles1", "Internap AgileFiles", "Internap AgileFiles", "", viewRemoteaccountOpenStackSwiftSimple.class, R.drawable.icon_service_internapaigfiles, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
        keyName = "openstackobjectstorageswift1_cloudcaobjectstorage1"; tmpObj = new DataRemoteAccountsTypes("openstackobjectstorageswift1_cloudcaobjectstorage1", "Cloud.ca Object Storage", "Cloud.ca Object Storage", "", viewRemoteaccountOpenStackSwiftSimple.class, R.drawable.icon_service_cloudca, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
        keyName = "openstackobjectstorageswift1_softlayerobjectstorage1"; tmpObj = new DataRemoteAccountsTypes("openstackobjectstorageswift1_softlayerobjectstorage1", "Softlayer Object Storage", "Softlayer Object Storage", "", viewRemoteaccountOpenStackSwiftSimple.class, R.drawable.icon_service_softlayer, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
        keyName = "openstackobjectstorageswift1_entercloudsuite1"; tmpObj = new DataRemoteAccountsTypes("openstackobjectstorageswift1_entercloudsuite1", "Enter Cloud Suite", "Enter Cloud Suite", "", viewRemoteaccountOpenStackSwiftSimple.class, R.drawable.icon_service_entercloudsuite, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
        keyName = "openstackobjectstorageswift1_oraclestoragecloudservice1"; tmpObj = new DataRemoteAccountsTypes("openstackobjectstorageswift1_oraclestoragecloudservice1", "Oracle Storage Cloud Service", "Oracle Storage Cloud Service", "", viewRemoteaccountOpenStackSwiftSimple.class, R.drawable.icon_service_oraclecloudstorage, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
        keyName = "openstackobjectstorageswift1_oktawavecloudstorage1"; tmpObj = new DataRemoteAccountsTypes("openstackobjectstorageswift1_oktawavecloudstorage1", "Oktawave Cloud Storage", "Oktawave Cloud Storage", "", viewRemoteaccountOpenStackSwiftSimple.class, R.drawable.icon_service_oktawave, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
        keyName = "openstackobjectstorageswift1_clodoru1"; tmpObj = new DataRemoteAccountsTypes("openstackobjectstorageswift1_clodoru1", "Clodo", "Clodo", "", viewRemoteaccountOpenStackSwiftSimple.class, R.drawable.icon_service_clodo, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
        keyName = "openstackobjectstorageswift1_greench1"; tmpObj = new DataRemoteAccountsTypes("openstackobjectstorageswift1_greench1", "Green.ch", "Green.ch", "", viewRemoteaccountOpenStackSwiftSimple.class, R.drawable.icon_service_greench, -1, "", null, "cloud"); allObj.put(keyName, tmpObj); 
        keyName = "openstackobjectstorageswift1_internapagilecloud1"; tmpObj = new DataRemoteAccountsTypes("openstackobjectstorageswift1_internapagilecloud1", "Internap", "Internap", "", viewRemoteaccountOpenStackSwiftSimple.class, R.drawable.icon_service_internap, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);        
        keyName = "openstackobjectstorageswift1_swiftstack1"; tmpObj = new DataRemoteAccountsTypes("openstackobjectstorageswift1_swiftstack1", "SwiftStack", "SwiftStack", "", viewRemoteaccountOpenStackSwift.class, R.drawable.icon_service_swiftstack, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);        
		
        // An 'overview_' entry has a null view class and is the key that related variants pass as
        // their eighth argument; its id has no base type in the registry, so getAccountTypeIcon
        // shows its own icon unbadged.
        keyName = "overview_mega1"; tmpObj = new DataRemoteAccountsTypes("overview_mega1", "Mega","Mega", "", null, R.drawable.icon_service_mega, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		// These two ids carry an overview key but contain no underscore, so getAccountTypeIcon
		// never badges them.
		keyName = "megacustom1"; tmpObj = new DataRemoteAccountsTypes("megacustom1", "Mega custom","Mega Custom (Beta)", "", viewRemoteaccountMegaCustom.class, R.drawable.icon_service_mega, -1, "overview_mega1", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "mega1"; tmpObj = new DataRemoteAccountsTypes("mega1", "Mega","Mega", "", viewRemoteaccountMega.class, R.drawable.icon_service_mega, -1, "overview_mega1", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "amazonclouddrive1"; tmpObj = new DataRemoteAccountsTypes("amazonclouddrive1", "Amazon Cloud Drive","Amazon Cloud Drive", "", viewRemoteaccountAmazonCloudDrive.class, R.drawable.icon_service_amazonclouddrive, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "dropbox1"; tmpObj = new DataRemoteAccountsTypes("dropbox1", "Dropbox","Dropbox", "", viewRemoteaccountDropbox.class, R.drawable.icon_service_dropbox, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "webdav1_cloudme1"; tmpObj = new DataRemoteAccountsTypes("webdav1_cloudme1", "CloudMe","CloudMe", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_cloudme, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		


		
		// From here on, services mostly appear as an 'overview_' entry followed by per-protocol
		// variants sharing its icon; variant ids like 'ftp1_...' combine the protocol base and the
		// service part.
		keyName = "overview_4shared1"; tmpObj = new DataRemoteAccountsTypes("overview_4shared1", "4shared","4shared", "", null, R.drawable.icon_service_4shared, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "4shared1"; tmpObj = new DataRemoteAccountsTypes("4shared1", "4shared","4shared", "", viewRemoteaccountFourShared.class, R.drawable.icon_service_4shared, -1, "overview_4shared1", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "webdav1_4shared1"; tmpObj = new DataRemoteAccountsTypes("webdav1_4shared1", "4shared WebDAV","4shared WebDAV", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_4shared, -1, "overview_4shared1", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "ftp1_4shared1"; tmpObj = new DataRemoteAccountsTypes("ftp1_4shared1", "4shared FTP","4shared FTP", ctx.getString(R.string.x_paid_plan_required).replace("%storage_name%", "4shared"),viewRemoteaccountFTPSimple.class, R.drawable.icon_service_4shared, -1, "overview_4shared1", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "sftp1_4shared1"; tmpObj = new DataRemoteAccountsTypes("sftp1_4shared1", "4shared SFTP","4shared SFTP", ctx.getString(R.string.x_paid_plan_required).replace("%storage_name%", "4shared"),viewRemoteaccountSFTPSimple.class, R.drawable.icon_service_4shared, -1, "overview_4shared1", null, "cloud"); allObj.put(keyName, tmpObj);
		
		// Here the paid-plan note sits on the overview entry instead of the variants, so the
		// variants below carry an empty note.
		keyName = "overview_adrive1"; tmpObj = new DataRemoteAccountsTypes("overview_adrive1", "aDrive","aDrive", ctx.getString(R.string.x_paid_plan_required).replace("%storage_name%", "aDrive"), null, R.drawable.icon_service_adrive, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "ftp1_adrive1"; tmpObj = new DataRemoteAccountsTypes("ftp1_adrive1", "aDrive FTP","aDrive FTP", "", viewRemoteaccountFTPSimple.class, R.drawable.icon_service_adrive, -1, "overview_adrive1", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "sftp1_adrive1"; tmpObj = new DataRemoteAccountsTypes("sftp1_adrive1", "aDrive SFTP","aDrive SFTP", "", viewRemoteaccountSFTPSimple.class, R.drawable.icon_service_adrive, -1, "overview_adrive1", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "scp1_adrive1"; tmpObj = new DataRemoteAccountsTypes("scp1_adrive1", "aDrive SCP","aDrive SCP", "", viewRemoteaccountSCPSimple.class, R.drawable.icon_service_adrive, -1, "overview_adrive1", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "webdav1_adrive1"; tmpObj = new DataRemoteAccountsTypes("webdav1_adrive1", "aDrive WebDAV","aDrive WebDAV", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_adrive, -1, "overview_adrive1", null, "cloud"); allObj.put(keyName, tmpObj);
		
		keyName = "webdav1_cubby1"; tmpObj = new DataRemoteAccountsTypes("webdav1_cubby1", "Cubby", "Cubby", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_cubby, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		
		keyName = "overview_storagemadeeasy1"; tmpObj = new DataRemoteAccountsTypes("overview_storagemadeeasy1", "SME","Storage Made Easy", "", null, R.drawable.icon_service_storagemadeeasy, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "ftp1_storagemadeeasy1"; tmpObj = new DataRemoteAccountsTypes("ftp1_storagemadeeasy1", "SME FTP","SME FTP", ctx.getString(R.string.x_paid_plan_required).replace("%storage_name%", "SME"), viewRemoteaccountFTPSimple.class, R.drawable.icon_service_storagemadeeasy, -1, "overview_storagemadeeasy1", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "webdav1_storagemadeeasy1"; tmpObj = new DataRemoteAccountsTypes("webdav1_storagemadeeasy1", "SME WebDAV - US","SME WebDAV - US", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_storagemadeeasy, -1, "overview_storagemadeeasy1", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "webdav1_storagemadeeasyeu1"; tmpObj = new DataRemoteAccountsTypes("webdav1_storagemadeeasyeu1", "SME WebDAV - EU","SME WebDAV - EU", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_storagemadeeasy, -1, "overview_storagemadeeasy1", null, "cloud"); allObj.put(keyName, tmpObj);
		
		keyName = "overview_hidrive1"; tmpObj = new DataRemoteAccountsTypes("overview_hidrive1", "HiDrive","HiDrive", "", null, R.drawable.icon_service_hidrive, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "webdav1_hidrive1"; tmpObj = new DataRemoteAccountsTypes("webdav1_hidrive1", "HiDrive WebDAV","HiDrive WebDAV", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_hidrive, -1, "overview_hidrive1", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "ftp1_hidrive1"; tmpObj = new DataRemoteAccountsTypes("ftp1_hidrive1", "HiDrive FTP","HiDrive FTP", ctx.getString(R.string.x_paid_plan_required).replace("%storage_name%", "HiDrive"), viewRemoteaccountFTPSimple.class, R.drawable.icon_service_hidrive, -1, "overview_hidrive1", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "sftp1_hidrive1"; tmpObj = new DataRemoteAccountsTypes("sftp1_hidrive1", "HiDrive SFTP","HiDrive SFTP", ctx.getString(R.string.x_paid_plan_required).replace("%storage_name%", "HiDrive"), viewRemoteaccountSFTPSimple.class, R.drawable.icon_service_hidrive, -1, "overview_hidrive1", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "smb1_hidrive1"; tmpObj = new DataRemoteAccountsTypes("smb1_hidrive1", "HiDrive SMB","HiDrive SMB", ctx.getString(R.string.x_paid_plan_required).replace("%storage_name%", "HiDrive"), viewRemoteaccountSMBSimple.class, R.drawable.icon_service_hidrive, -1, "overview_hidrive1", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "scp1_hidrive1"; tmpObj = new DataRemoteAccountsTypes("scp1_hidrive1", "HiDrive SCP","HiDrive SCP", ctx.getString(R.string.x_paid_plan_required).replace("%storage_name%", "HiDrive"), viewRemoteaccountSCPSimple.class, R.drawable.icon_service_hidrive, -1, "overview_hidrive1", null, "cloud"); allObj.put(keyName, tmpObj);
		
		keyName = "webdav1_netdocuments1"; tmpObj = new DataRemoteAccountsTypes("webdav1_netdocuments1", "NetDocuments","NetDocuments", ctx.getString(R.string.x_paid_plan_required).replace("%storage_name%", "NetDocuments"), viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_netdocuments, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		
		keyName = "overview_onedrive1"; tmpObj = new DataRemoteAccountsTypes("overview_onedrive1", "OneDrive","OneDrive", "", null, R.drawable.icon_service_onedrive, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "onedrive1"; tmpObj = new DataRemoteAccountsTypes("onedrive1", "OneDrive","OneDrive", "", viewRemoteaccountOneDrive.class, R.drawable.icon_service_onedrive, -1, "overview_onedrive1", null, "cloud"); allObj.put(keyName, tmpObj);
		// This note is a fixed English string rather than a localized resource.
		keyName = "webdav1_onedrive1"; tmpObj = new DataRemoteAccountsTypes("webdav1_onedrive1", "OneDrive WebDAV","OneDrive WebDAV", "Requires ID: have a look at the help files", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_onedrive, -1, "overview_onedrive1", null, "cloud"); allObj.put(keyName, tmpObj);
		
		keyName = "overview_box1"; tmpObj = new DataRemoteAccountsTypes("overview_box1", "Box","Box", "", null, R.drawable.icon_service_box, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "box1"; tmpObj = new DataRemoteAccountsTypes("box1", "Box","Box", "", viewRemoteaccountBox.class, R.drawable.icon_service_box, -1, "overview_box1", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "webdav1_box1"; tmpObj = new DataRemoteAccountsTypes("webdav1_box1", "Box WebDAV","Box WebDAV", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_box, -1, "overview_box1", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "ftp1_box1"; tmpObj = new DataRemoteAccountsTypes("ftp1_box1", "Box FTP","Box FTP", ctx.getString(R.string.x_paid_plan_required).replace("%storage_name%", "Box"), viewRemoteaccountFTPSimple.class, R.drawable.icon_service_box, -1, "overview_box1", null, "cloud"); allObj.put(keyName, tmpObj);		
		
		keyName = "overview_drivehq1"; tmpObj = new DataRemoteAccountsTypes("overview_drivehq1", "DriveHQ","DriveHQ", ctx.getString(R.string.x_paid_plan_required).replace("%storage_name%", "DriveHQ"), null, R.drawable.icon_service_drivehq, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);		
		keyName = "webdav1_drivehq1"; tmpObj = new DataRemoteAccountsTypes("webdav1_drivehq1", "DriveHQ WebDAV","DriveHQ WebDAV", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_drivehq, -1, "overview_drivehq1", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "ftp1_drivehq1"; tmpObj = new DataRemoteAccountsTypes("ftp1_drivehq1", "DriveHQ FTP","DriveHQ FTP", "", viewRemoteaccountFTPSimple.class, R.drawable.icon_service_drivehq, -1, "overview_drivehq1", null, "cloud"); allObj.put(keyName, tmpObj);	

		keyName = "overview_storegate1"; tmpObj = new DataRemoteAccountsTypes("overview_storegate1", "Storegate","Storegate", ctx.getString(R.string.x_paid_plan_required).replace("%storage_name%", "Storegate"), null, R.drawable.icon_service_storegate, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);		
		keyName = "webdav1_storegate1"; tmpObj = new DataRemoteAccountsTypes("webdav1_storegate1", "Storegate WebDAV","Storegate WebDAV", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_storegate, -1, "overview_storegate1", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "ftp1_storegate1"; tmpObj = new DataRemoteAccountsTypes("ftp1_storegate1", "Storegate FTP","Storegate FTP", "", viewRemoteaccountFTPSimple.class, R.drawable.icon_service_storegate, -1, "overview_storegate1", null, "cloud"); allObj.put(keyName, tmpObj);	
		
		keyName = "webdav1_mykolab1"; tmpObj = new DataRemoteAccountsTypes("webdav1_mykolab1", "Kolab Now","Kolab Now", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_mykolab, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		
		keyName = "overview_filesanywhere1"; tmpObj = new DataRemoteAccountsTypes("overview_filesanywhere1", "FilesAnywhere","FilesAnywhere", "", null, R.drawable.icon_service_filesanywhere, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);		
		keyName = "webdav1_filesanywhere1"; tmpObj = new DataRemoteAccountsTypes("webdav1_filesanywhere1", "FilesAnywhere WebDAV","FilesAnywhere WebDAV", ctx.getString(R.string.x_paid_plan_required).replace("%storage_name%", "FilesAnywhere"), viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_filesanywhere, -1, "overview_filesanywhere1", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "ftp1_filesanywhere1"; tmpObj = new DataRemoteAccountsTypes("ftp1_filesanywhere1", "FilesAnywhere FTP","FilesAnywhere FTP", ctx.getString(R.string.x_paid_plan_required).replace("%storage_name%", "FilesAnywhere"), viewRemoteaccountFTPSimple.class, R.drawable.icon_service_filesanywhere, -1, "overview_filesanywhere1", null, "cloud"); allObj.put(keyName, tmpObj);	
		keyName = "sftp1_filesanywhere1"; tmpObj = new DataRemoteAccountsTypes("sftp1_filesanywhere1", "FilesAnywhere SFTP","FilesAnywhere SFTP", ctx.getString(R.string.x_paid_plan_required).replace("%storage_name%", "FilesAnywhere"), viewRemoteaccountSFTPSimple.class, R.drawable.icon_service_filesanywhere, -1, "overview_filesanywhere1", null, "cloud"); allObj.put(keyName, tmpObj);	
		keyName = "filesanywhere1"; tmpObj = new DataRemoteAccountsTypes("filesanywhere1", "FilesAnywhere","FilesAnywhere", "", viewRemoteaccountFilesAnywhere.class, R.drawable.icon_service_filesanywhere, -1, "overview_filesanywhere1", null, "cloud"); allObj.put(keyName, tmpObj);
		
		keyName = "overview_egnyte1"; tmpObj = new DataRemoteAccountsTypes("overview_egnyte1", "Egnyte","Egnyte", ctx.getString(R.string.x_paid_plan_required).replace("%storage_name%", "Egnyte"), null, R.drawable.icon_service_egnyte, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);		
		keyName = "webdav1_egnyte1"; tmpObj = new DataRemoteAccountsTypes("webdav1_egnyte1", "Egnyte WebDAV","Egnyte WebDAV", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_egnyte, -1, "overview_egnyte1", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "ftp1_egnyte1"; tmpObj = new DataRemoteAccountsTypes("ftp1_egnyte1", "Egnyte FTP","Egnyte FTP", "", viewRemoteaccountFTPSimple.class, R.drawable.icon_service_egnyte, -1, "overview_egnyte1", null, "cloud"); allObj.put(keyName, tmpObj);		
		
		keyName = "overview_livedrive1"; tmpObj = new DataRemoteAccountsTypes("overview_livedrive1", "Livedrive","Livedrive", ctx.getString(R.string.x_paid_plan_required).replace("%storage_name%", "Livedrive"), null, R.drawable.icon_service_livedrive, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "webdav1_livedrive1"; tmpObj = new DataRemoteAccountsTypes("webdav1_livedrive1", "Livedrive WebDAV","Livedrive WebDAV", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_livedrive, -1, "overview_livedrive1", null, "cloud"); allObj.put(keyName, tmpObj);		
		keyName = "ftp1_livedrive1"; tmpObj = new DataRemoteAccountsTypes("ftp1_livedrive1", "Livedrive FTP","Livedrive FTP", "", viewRemoteaccountFTPSimple.class, R.drawable.icon_service_livedrive, -1, "overview_livedrive1", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "sftp1_livedrive1"; tmpObj = new DataRemoteAccountsTypes("sftp1_livedrive1", "Livedrive SFTP","Livedrive SFTP", "", viewRemoteaccountSFTPSimple.class, R.drawable.icon_service_livedrive, -1, "overview_livedrive1", null, "cloud"); allObj.put(keyName, tmpObj);
		
		keyName = "overview_iozetalivedrive1"; tmpObj = new DataRemoteAccountsTypes("overview_iozetalivedrive1", "Iozeta Livedrive","Iozeta Livedrive", ctx.getString(R.string.x_paid_plan_required).replace("%storage_name%", "Iozeta Livedrive"), null, R.drawable.icon_service_iozeta, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "ftp1_iozetalivedrive1"; tmpObj = new DataRemoteAccountsTypes("ftp1_iozetalivedrive1", "Iozeta FTP","Iozeta FTP", "", viewRemoteaccountFTPSimple.class, R.drawable.icon_service_iozeta, -1, "overview_iozetalivedrive1", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "sftp1_iozetalivedrive1"; tmpObj = new DataRemoteAccountsTypes("sftp1_iozetalivedrive1", "Iozeta SFTP","Iozeta SFTP", "", viewRemoteaccountSFTPSimple.class, R.drawable.icon_service_iozeta, -1, "overview_iozetalivedrive1", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "webdav1_iozetalivedrive1"; tmpObj = new DataRemoteAccountsTypes("webdav1_iozetalivedrive1", "Iozeta WebDAV","Iozeta WebDAV", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_iozeta, -1, "overview_iozetalivedrive1", null, "cloud"); allObj.put(keyName, tmpObj);
		
		keyName = "overview_memstore1"; tmpObj = new DataRemoteAccountsTypes("overview_memstore1", "Memset Memstore","Memset Memstore", "", null, R.drawable.icon_service_memset, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "ftp1_memstore1"; tmpObj = new DataRemoteAccountsTypes("ftp1_memstore1", "Memset Memstore FTP","Memset Memstore FTP", "", viewRemoteaccountFTPSimple.class, R.drawable.icon_service_memset, -1, "overview_memstore1", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "sftp1_memstore1"; tmpObj = new DataRemoteAccountsTypes("sftp1_memstore1", "Memset Memstore SFTP","Memset Memstore SFTP", "", viewRemoteaccountSFTPSimple.class, R.drawable.icon_service_memset, -1, "overview_memstore1", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "openstackobjectstorageswift1_memstore1"; tmpObj = new DataRemoteAccountsTypes("openstackobjectstorageswift1_memstore1", "Memset Memstore Swift","Memset Memstore Swift", "", viewRemoteaccountOpenStackSwiftSimple.class, R.drawable.icon_service_memset, -1, "overview_memstore1", null, "cloud"); allObj.put(keyName, tmpObj);
		
		keyName = "overview_fastmail1"; tmpObj = new DataRemoteAccountsTypes("overview_fastmail1", "FastMail","FastMail", "", null, R.drawable.icon_service_fastmail, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "webdav1_fastmail1"; tmpObj = new DataRemoteAccountsTypes("webdav1_fastmail1", "FastMail WebDAV","FastMail WebDAV", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_fastmail, -1, "overview_fastmail1", null, "cloud"); allObj.put(keyName, tmpObj);	
		keyName = "ftp1_fastmail1"; tmpObj = new DataRemoteAccountsTypes("ftp1_fastmail1", "FastMail FTP","FastMail FTP", "", viewRemoteaccountFTPSimple.class, R.drawable.icon_service_fastmail, -1, "overview_fastmail1", null, "cloud"); allObj.put(keyName, tmpObj);	
		
		keyName = "overview_ikeepincloud1"; tmpObj = new DataRemoteAccountsTypes("overview_ikeepincloud1", "iKeepinCloud","iKeepinCloud", "", null, R.drawable.icon_service_ikeepincloud, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);		
		keyName = "webdav1_ikeepincloud1"; tmpObj = new DataRemoteAccountsTypes("webdav1_ikeepincloud1", "iKeepinCloud WebDAV","iKeepinCloud WebDAV", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_ikeepincloud, -1, "overview_ikeepincloud1", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "ftp1_ikeepincloud1"; tmpObj = new DataRemoteAccountsTypes("ftp1_ikeepincloud1", "iKeepinCloud FTP","iKeepinCloud FTP", "", viewRemoteaccountFTPSimple.class, R.drawable.icon_service_ikeepincloud, -1, "overview_ikeepincloud1", null, "cloud"); allObj.put(keyName, tmpObj);	
		keyName = "sftp1_ikeepincloud1"; tmpObj = new DataRemoteAccountsTypes("sftp1_ikeepincloud1", "iKeepinCloud SFTP","iKeepinCloud SFTP", "", viewRemoteaccountSFTPSimple.class, R.drawable.icon_service_ikeepincloud, -1, "overview_ikeepincloud1", null, "cloud"); allObj.put(keyName, tmpObj);	
		
		keyName = "overview_evaultlts21"; tmpObj = new DataRemoteAccountsTypes("overview_evaultlts21", "EVault LTS2","EVault LTS2", "", null, R.drawable.icon_service_evault, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "s31_evaultlts21"; tmpObj = new DataRemoteAccountsTypes("s31_evaultlts21", "EVault LTS2 S3","EVault LTS2 S3", "", viewRemoteaccountS3Simple.class, R.drawable.icon_service_evault, -1, "overview_evaultlts21", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "openstackobjectstorageswift1_evaultlts21"; tmpObj = new DataRemoteAccountsTypes("openstackobjectstorageswift1_evaultlts21", "EVault LTS2 Swift","EVault LTS2 Swift", "", viewRemoteaccountOpenStackSwiftSimple.class, R.drawable.icon_service_evault, -1, "overview_evaultlts21", null, "cloud"); allObj.put(keyName, tmpObj);

		keyName = "overview_pydio1"; tmpObj = new DataRemoteAccountsTypes("overview_pydio1", "Pydio","Pydio", "", null, R.drawable.icon_service_pydio, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "pydio1"; tmpObj = new DataRemoteAccountsTypes("pydio1", "Pydio","Pydio", "", viewRemoteaccountPydio.class, R.drawable.icon_service_pydio, -1, "overview_pydio1", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "webdav1_pydio1"; tmpObj = new DataRemoteAccountsTypes("webdav1_pydio1", "Pydio WebDAV","Pydio WebDAV", "", viewRemoteaccountWebDAV.class, R.drawable.icon_service_pydio, -1, "overview_pydio1", null, "cloud"); allObj.put(keyName, tmpObj);
		
		keyName = "jottacloud1"; tmpObj = new DataRemoteAccountsTypes("jottacloud1", "Jottacloud","Jottacloud", "", viewRemoteaccountJottacloud.class, R.drawable.icon_service_jottacloud, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		
		
		// The email type is placed in the 'protocol' group; createRemoteAccount maps 'email1' to
		// the IMAP client.
		keyName = "email1"; tmpObj = new DataRemoteAccountsTypes("email1", "Email IMAP/POP3","Email IMAP/POP3", "", viewRemoteaccountEmail.class, R.drawable.icon_service_imap, -1, "", null, "protocol"); allObj.put(keyName, tmpObj);
		keyName = "flickr1"; tmpObj = new DataRemoteAccountsTypes("flickr1", "Flickr","Flickr", "", viewRemoteaccountFlickr.class, R.drawable.icon_service_flickr, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "mediafire1"; tmpObj = new DataRemoteAccountsTypes("mediafire1", "MediaFire","MediaFire", "", viewRemoteaccountMediaFire.class, R.drawable.icon_service_mediafire, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "spideroak1"; tmpObj = new DataRemoteAccountsTypes("spideroak1", "SpiderOak","SpiderOak", "", viewRemoteaccountSpiderOak.class, R.drawable.icon_service_spideroak, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "googledrive1"; tmpObj = new DataRemoteAccountsTypes("googledrive1", "Drive","Google Drive", "", viewRemoteaccountGoogleDrive.class, R.drawable.icon_service_googledrive, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "meocloud1"; tmpObj = new DataRemoteAccountsTypes("meocloud1", "MEO Cloud","MEO Cloud", "", viewRemoteaccountMEOCloud.class, R.drawable.icon_service_meocloud, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "idrive1"; tmpObj = new DataRemoteAccountsTypes("idrive1", "IDrive","IDrive", "", viewRemoteaccountIDrive.class, R.drawable.icon_service_idrive, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "synologyfilestation1"; tmpObj = new DataRemoteAccountsTypes("synologyfilestation1", "Synology File Station","Synology File Station", "", viewRemoteaccountSynologyFileStation.class, R.drawable.icon_service_synology, -1, "", null, "protocol"); allObj.put(keyName, tmpObj);
		keyName = "qnapfilestation1"; tmpObj = new DataRemoteAccountsTypes("qnapfilestation1", "QNAP File Station","QNAP File Station", "", viewRemoteaccountQNAPFileStation.class, R.drawable.icon_service_qnap, -1, "", null, "protocol"); allObj.put(keyName, tmpObj);
		keyName = "hubic1"; tmpObj = new DataRemoteAccountsTypes("hubic1", "HubiC","HubiC", "", viewRemoteaccountHubic.class, R.drawable.icon_service_hubic, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "seafile1"; tmpObj = new DataRemoteAccountsTypes("seafile1", "Seafile","Seafile", "", viewRemoteaccountSeafile.class, R.drawable.icon_service_seafile, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		
		// 'phpscript1_mysql1' and 'mysqlbackup1' share one view class and icon; only the former
		// has a branch in createRemoteAccount, while the latter falls through to that method's
		// default client.
		keyName = "phpscript1_mysql1"; tmpObj = new DataRemoteAccountsTypes("phpscript1_mysql1", "PHP Script MySQL","PHP Script MySQL", "", viewRemoteaccountPHPScriptMySQL.class, R.drawable.icon_service_mysql, -1, "", null, "protocol"); allObj.put(keyName, tmpObj);
		keyName = "mysqlbackup1"; tmpObj = new DataRemoteAccountsTypes("mysqlbackup1", "MySQL Backup","MySQL Backup", "", viewRemoteaccountPHPScriptMySQL.class, R.drawable.icon_service_mysql, -1, "", null, "protocol"); allObj.put(keyName, tmpObj);
		
		keyName = "googlesites1"; tmpObj = new DataRemoteAccountsTypes("googlesites1", "Google Sites","Google Sites", "", viewRemoteaccountGoogleSites.class, R.drawable.icon_service_googlesites, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "pcloud1"; tmpObj = new DataRemoteAccountsTypes("pcloud1", "pCloud","pCloud", "", viewRemoteaccountpCloud.class, R.drawable.icon_service_pcloud, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "facebook1"; tmpObj = new DataRemoteAccountsTypes("facebook1", "Facebook","Facebook", "", viewRemoteaccountFacebook.class, R.drawable.icon_service_facebook, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "sugarsync1"; tmpObj = new DataRemoteAccountsTypes("sugarsync1", "SugarSync","SugarSync", "", viewRemoteaccountSugarSync.class, R.drawable.icon_service_sugarsync, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		keyName = "smugmug1"; tmpObj = new DataRemoteAccountsTypes("smugmug1", "SmugMug","SmugMug", "", viewRemoteaccountSmugMug.class, R.drawable.icon_service_smugsmug, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);

		keyName = "webdav1_foliocloud1"; tmpObj = new DataRemoteAccountsTypes("webdav1_foliocloud1", "Folio Cloud","Folio Cloud", "", viewRemoteaccountWebDAVSimple.class, R.drawable.icon_service_foliocloud, -1, "", null, "cloud"); allObj.put(keyName, tmpObj);
		
		// The map is returned without being stored anywhere, so each caller owns its own copy.
		return allObj;
	}
		
	// Candidate storage root directories. The first four come from Environment at call time, the
	// external storage and data directories each via getPath and getAbsolutePath and each passed
	// through FileUtils.appendPath with an empty segment; the remaining sixteen are fixed literals
	// ending in a slash, for twenty entries in all, duplicates kept.
	public static ArrayList<String> getStorageRoots(Context ctx) {
		ArrayList<String> storageroots = new ArrayList<String>();

		// getPath and getAbsolutePath of the same directory can yield the same string, in which
		// case the list holds that root twice and callers looping over the roots test it twice.
		storageroots.add(FileUtils.appendPath(Environment.getExternalStorageDirectory().getPath(),""));
		storageroots.add(FileUtils.appendPath(Environment.getExternalStorageDirectory().getAbsolutePath(),""));
		storageroots.add(FileUtils.appendPath(Environment.getDataDirectory().getPath(),""));
		storageroots.add(FileUtils.appendPath(Environment.getDataDirectory().getAbsolutePath(),""));
		
		// Fixed legacy and emulated mount points, listed whether or not they exist on this device;
		// nothing here checks the file system.
		storageroots.add("/sdcard/");
		storageroots.add("/mnt/sdcard/");
		storageroots.add("/mnt/shell/emulated/0/");
		storageroots.add("/mnt/shell/emulated/1/");
		storageroots.add("/mnt/shell/emulated/2/");
		// The '/data/media/N/' and legacy roots are also in the depth-3 table of
		// getInternalFileIcon, where they get the disk badge.
		storageroots.add("/data/media/0/");
		storageroots.add("/data/media/1/");
		storageroots.add("/data/media/2/");
		storageroots.add("/data/media/legacy/");
		storageroots.add("/storage/sdcard0/");
		storageroots.add("/storage/sdcard1/");
		storageroots.add("/storage/sdcard2/");
		// The '/storage/emulated/' roots are likewise badged at depth 3 in getInternalFileIcon.
		storageroots.add("/storage/emulated/0/");
		storageroots.add("/storage/emulated/1/");
		storageroots.add("/storage/emulated/2/");
		storageroots.add("/storage/emulated/legacy/");

		return storageroots;
	}
	
}
