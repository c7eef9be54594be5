/*
 * Presents the device's own file system through the RemoteClient interface, so listing, copying,
 * moving, deleting and creating directories happen directly on local paths. The inherited
 * initialized flag guards most operations: initialize sets it once the current directory exists,
 * and shutdown clears it. listFiles turns each child of currentFile into a DataRemoteaccountsFiles
 * and can attach MD5/SHA-1 digests and app ownership; owner names come from the userIds/userNames
 * lists that initialize loads. Copies, downloads and uploads all stream through transferFile,
 * which sends timing and progress to the base class. The static helpers build the detail rows for
 * a single entry, and getExtraInfo combines them.
 */
package com.seldetra.synchronizeultimate.remote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.Security;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

@SuppressLint({"DefaultLocale", "SdCardPath"})
public class FileHashes extends RemoteClient {

	// Parallel lists filled by initialize: listFiles finds a UID's position in userIds and reads
	// the name at the same position in userNames, so both must have the same order and length.
	// They stay null until initialize runs.
	ArrayList<String> userIds = null;
	ArrayList<String> userNames = null;
	
	// Does no file I/O; initialize must succeed before any method that checks isInitialized will
	// run.
	public FileHashes(Context context, EventLogger eventlogger, DataRemoteaccounts account){
		super(context, eventlogger, account);
	}
	
	// Builds Exif rows for a single readable .jpg or .jpeg entry and otherwise returns an empty
	// list. Each tag that ExifInterface reports becomes a name/value row, in the order the checks
	// appear. A few numeric tags are dropped when their value is "0". Any exception while reading
	// is swallowed, so the caller gets the rows collected up to that point. An "Exif" title row
	// goes in front only when at least one tag was found.
	@SuppressLint("InlinedApi")
	public static ArrayList<DataOther> getExifInfo(Context context, ArrayList<DataRemoteaccountsFiles> lista) throws Exception
	{
		ArrayList<DataOther> extrainfoA = new ArrayList<DataOther>(); 

		// The empty then-branch means any count other than exactly one, including an empty list,
		// returns the empty list.
		if(lista.size()==1){
		} else {
			return extrainfoA;
		}
	
		DataRemoteaccountsFiles file  = lista.get(0);
	
		if(file.canRead()==false){
			return extrainfoA;
		}
		
		// The extension is lower-cased before comparing, so "IMG.JPG" passes and "photo.png"
		// returns an empty list.
		if(!file.getExtension().toLowerCase().equals("jpg") && !file.getExtension().toLowerCase().equals("jpeg")){
			return extrainfoA;
		}
		
		// The list is still empty here, so before is 0. Comparing against it at the end tells
		// whether any tag row was added.
		int before = extrainfoA.size();
	
		// Constructing ExifInterface or reading a tag can throw on a damaged or unreadable image.
		// The empty catch keeps the rows added so far instead of failing the whole detail view.
		try {
	        ExifInterface exif = new ExifInterface(file.getPath());
	        if(exif.getAttribute(ExifInterface.TAG_DATETIME)!=null)
	        	extrainfoA.add(createInfo("TAG_DATETIME",exif.getAttribute(ExifInterface.TAG_DATETIME)));
	        // Flash, image length, image width, orientation and white balance are skipped when the
	        // value is exactly "0". The other tags need only a non-null value.
	        if(exif.getAttribute(ExifInterface.TAG_FLASH)!=null &&  !exif.getAttribute(ExifInterface.TAG_FLASH).equals("0"))
	        	extrainfoA.add(createInfo("TAG_FLASH",exif.getAttribute(ExifInterface.TAG_FLASH)));
	        if(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE)!=null)
	        	extrainfoA.add(createInfo("TAG_GPS_LATITUDE",exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE)));
	        if(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF)!=null)
	        	extrainfoA.add(createInfo("TAG_GPS_LATITUDE_REF",exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF)));
	        if(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE)!=null)
	        	extrainfoA.add(createInfo("TAG_GPS_LONGITUDE",exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE)));
	        if(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF)!=null)
	        	extrainfoA.add(createInfo("TAG_GPS_LONGITUDE_REF",exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF)));
	        if(exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH)!=null && !exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH).equals("0"))
	        	extrainfoA.add(createInfo("TAG_IMAGE_LENGTH",exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH)));
	        if(exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH)!=null && !exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH).equals("0"))
	        	extrainfoA.add(createInfo("TAG_IMAGE_WIDTH",exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH)));
	        if(exif.getAttribute(ExifInterface.TAG_MAKE)!=null)
	        	extrainfoA.add(createInfo("TAG_MAKE",exif.getAttribute(ExifInterface.TAG_MAKE)));
	        if(exif.getAttribute(ExifInterface.TAG_MODEL)!=null)
	        	extrainfoA.add(createInfo("TAG_MODEL",exif.getAttribute(ExifInterface.TAG_MODEL)));
	        if(exif.getAttribute(ExifInterface.TAG_ORIENTATION)!=null && !exif.getAttribute(ExifInterface.TAG_ORIENTATION).equals("0"))
	        	extrainfoA.add(createInfo("TAG_ORIENTATION",exif.getAttribute(ExifInterface.TAG_ORIENTATION)));
	        if(exif.getAttribute(ExifInterface.TAG_WHITE_BALANCE)!=null && !exif.getAttribute(ExifInterface.TAG_WHITE_BALANCE).equals("0"))
	        	extrainfoA.add(createInfo("TAG_WHITE_BALANCE",exif.getAttribute(ExifInterface.TAG_WHITE_BALANCE)));
	        
            // Each group of tags is read only on the API level checked here (11, 8 and 9). On an
            // older device those rows are missing, and the rest of the list is unchanged.
            if(Build.VERSION.SDK_INT>=11) {
    	        if(exif.getAttribute(ExifInterface.TAG_APERTURE)!=null)
    	        	extrainfoA.add(createInfo("TAG_APERTURE",exif.getAttribute(ExifInterface.TAG_APERTURE)));
    	        if(exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME)!=null)
    	        	extrainfoA.add(createInfo("TAG_EXPOSURE_TIME",exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME)));
    	        if(exif.getAttribute(ExifInterface.TAG_ISO)!=null)
    	        	extrainfoA.add(createInfo("TAG_ISO",exif.getAttribute(ExifInterface.TAG_ISO)));
            }
            if(Build.VERSION.SDK_INT>=8) {
    	        if(exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH)!=null)
    	        	extrainfoA.add(createInfo("TAG_FOCAL_LENGTH",exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH)));
    	        if(exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP)!=null)
    	        	extrainfoA.add(createInfo("TAG_GPS_DATESTAMP",exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP)));
    	        if(exif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD)!=null)
    	        	extrainfoA.add(createInfo("TAG_GPS_PROCESSING_METHOD",exif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD)));
    	        if(exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP)!=null)
    	        	extrainfoA.add(createInfo("TAG_GPS_TIMESTAMP",exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP)));
            }
            if(Build.VERSION.SDK_INT>=9) {
    	        if(exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE)!=null)
    	        	extrainfoA.add(createInfo("TAG_GPS_ALTITUDE",exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE)));
    	        if(exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF)!=null)
    	        	extrainfoA.add(createInfo("TAG_GPS_ALTITUDE_REF",exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF)));
            }            
		} catch (Exception ex) {}

		// Example: three tags found gives ["Exif" title, three rows]. No tags gives an empty list
		// with no title.
		if(before!=extrainfoA.size()){
			extrainfoA.add(0,createTitleInfo("Exif"));
		}
		
		return extrainfoA;
	}
	
	// Hashes every byte of the stream with the named MessageDigest algorithm and returns the raw
	// digest. The caller hands over the stream, and the finally block closes it whether reading
	// succeeds or throws. MessageDigest.getInstance throws for a name no installed provider
	// offers.
	public static byte[] computeDigest(InputStream inputstream, String digesttype) throws Throwable{
		MessageDigest digester = MessageDigest.getInstance(digesttype);
		try {			
			// DigestInputStream updates the digester with every byte it reads, so just reading to
			// the end is enough to hash the content.
			DigestInputStream dinputstream = new DigestInputStream(inputstream, digester);
			byte[] bytes = new byte[2048];
            // The loop body is empty on purpose: each read call feeds up to 2048 bytes into the
            // digest as a side effect, and -1 marks end of stream.
            while (dinputstream.read(bytes) != -1){
            }
            dinputstream.close();
		} finally {
			inputstream.close();
		}
		// digest() finishes the hash over everything read. Its length depends on the algorithm,
		// for example 16 bytes for MD5 and 20 for SHA-1.
		return digester.digest();
	}
	
	// Returns the digest from computeDigest as lowercase hex, two characters per byte. An MD5
	// result is therefore 32 characters and a SHA-1 result 40.
	public static String computeDigestHex(InputStream inputstream, String digesttype) throws Throwable{
		byte[] digest = computeDigest(inputstream, digesttype);
		StringBuilder hexString = new StringBuilder();
		for (int i = 0; i < digest.length; i++) {
			// Each byte is appended with %02x, two lowercase hex digits as an unsigned value.
			// Example: byte -1 becomes "ff", byte 7 becomes "07".
			hexString.append(String.format("%02x", digest[i]));
		}
		return hexString.toString();
	}
	
	// Describes well-known system and storage paths for a single non-app entry. Matching runs in
	// stages, and each later stage runs only while explanation is still empty: fixed literal
	// paths, then public directories for the API level, then names under each storage root, then
	// the storage roots themselves, then system path prefixes. Every comparison is an exact string
	// match. A match yields ["Explanation" title, text row]; no match yields an empty list.
	@SuppressLint("NewApi")
	public static ArrayList<DataOther> getExplanationInfo(Context context, ArrayList<DataRemoteaccountsFiles> lista) throws Exception
	{
		ArrayList<DataOther> extrainfoA = new ArrayList<DataOther>(); 
		
		if(lista.size()==1){
		} else {
			return extrainfoA;
		}
	
		DataRemoteaccountsFiles file  = lista.get(0);
		// App entries get no explanation; getExtraInfo adds app rows for them through
		// AppFileSystem instead.
		if(file.isApp()){
			return extrainfoA;
		}
		
		String explanation = "";
		// Directory literals below include a trailing slash, so "/data/" matches but "/data" does
		// not. File literals such as "/init" or "/proc/cpuinfo" have none.
		String file_path = file.getPath();
		
		// In this else-if chain the first equal literal wins; for example "/mnt/obb/" only reaches
		// its own branch because "/mnt/" is a different string.
		if(file_path.equals("/acct/")){
			explanation = "This directory is the mount point for the acct cgroup (control group), which provides for user accounting.";
		} else if(file_path.equals("/boot/")){
			explanation = "This is the partition that enables the phone to boot, as the name suggests. It includes the kernel and the ramdisk. Without this partition, the device will simply not be able to boot. Wiping this partition from recovery should only be done if absolutely required and once done, the device must NOT be rebooted before installing a new one, which can be done by installing a ROM that includes a /boot partition. The /boot directory contains the files needed to boot the system \ufffd for example, the GRUB boot loader\ufffds files and your Linux kernels are stored here. The boot loader\ufffds configuration files aren\ufffdt located here, though \ufffd they\ufffdre in /etc with the other configuration files.";
		} else if(file_path.equals("/cache/")){
			explanation = "The mount point for the /dev/block/mtdblock2 partition (the partition name may vary). The size of the cache is limited to the size of this partition. This is the partition where Android stores frequently accessed data and app components. Wiping the cache doesn\ufffdt effect your personal data but simply gets rid of the existing data there, which gets automatically rebuilt as you continue using the device.";
		} else if(file_path.equals("/cdrom/")){
			explanation = "The /cdrom directory isn\ufffdt part of the FHS standard, but you\ufffdll still find it on Ubuntu and other operating systems. It\ufffds a temporary location for CD-ROMs inserted in the system. However, the standard location for temporary media is inside the /media directory.";
		} else if(file_path.equals("/config/")){
			// Paths mapped to an empty string, such as this one, "/firmware/" or "/storage/",
			// count as unmatched. The later stages still try them, so a storage root can still
			// describe them.
			explanation = "";
		} else if(file_path.equals("/d/")){
			explanation = "A symbolic link to /sys/kernel/debug.";
		} else if(file_path.equals("/data/")){
			explanation = "The mount point for the /dev/block/mtdblock1 partition. Also called userdata, the data partition contains the user\ufffds data \ufffd this is where your contacts, messages, settings and apps that you have installed go. Wiping this partition essentially performs a factory reset on your device, restoring it to the way it was when you first booted it, or the way it was after the last official or custom ROM installation. When you perform a wipe data/factory reset from recovery, it is this partition that you are wiping.";
		} else if(file_path.equals("/data/anr/")){
			explanation = "Traces from app crashes (App Not Responding).";
		} else if(file_path.equals("/data/app/")){
			explanation = ".apk files of apps installed by the user.";
		} else if(file_path.equals("/data/app-asec/")){
			explanation = "Encrypted apps. This directory is part of Android security.";
		} else if(file_path.equals("/data/backup/")){
			explanation = "Googles Cloud-Backup.";
		} else if(file_path.equals("/data/dalvik-cache/")){
			explanation = "Optimized versions of installed apps. Dalvik is the process virtual machine (VM) in Google's Android operating system. It is the software that runs the apps on Android devices. For optimization, the apps Java Bytecode is compiled to Dalvik-compatible .dex (Dalvik Executable) files before installation on a device.";
			
		} else if(file_path.equals("/data/data/")){
			explanation = "App data. Each app gets its own data directory assigned here, using the app's package name. There might be a similar directory on your SDCard, mostly used by apps with larger amounts of data.";
		} else if(file_path.equals("/data/local/")){
			explanation = "Temporary files from e.g. Google Play. Usually, files are stored here temporarily to be installed/executed. Google Play e.g. downloads .apk files to this directory, before installing the downloaded app on your device.";
		} else if(file_path.equals("/data/misc/")){
			explanation = "System configuration (WiFi, VPN, etc.)";
		} else if(file_path.equals("/data/system/")){
			explanation = "System related (certs, battstat).";
		} else if(file_path.equals("/data/tombstones/")){
			explanation = "Crash data (core dumps).";
			
		} else if(file_path.equals("/dev/")){
			explanation = "The mount point for a tmpfs file system, which defines the devices available to applications. The /dev/cpuctl directory is the mount point for cpuctl control group, using the cgroup pseudo file system. Linux exposes devices as files, and the /dev directory contains a number of special files that represent devices. These are not actual files as we know them, but they appear as files \ufffd for example, /dev/sda represents the first SATA drive in the system. If you wanted to partition it, you could start a partition editor and tell it to edit /dev/sda. This directory also contains pseudo-devices, which are virtual devices that don\ufffdt actually correspond to hardware. For example, /dev/random produces random numbers. /dev/null is a special device that produces no output and automatically discards all input \ufffd when you pipe the output of a command to /dev/null, you discard it.";
		} else if(file_path.equals("/etc/")){
			explanation = "A symbolic link to /system/etc. The /etc directory contains configuration files, which can generally be edited by hand in a text editor. Note that the /etc/ directory contains system-wide configuration files \ufffd user-specific configuration files are located in each user\ufffds home directory.";
			
		} else if(file_path.equals("/firmware/")){
			explanation = "";
		} else if(file_path.equals("/home/")){
			explanation = "The /home directory contains a home folder for each user. For example, if your user name is bob, you have a home folder located at /home/bob. This home folder contains the user\ufffds data files and user-specific configuration files. Each user only has write access to their own home folder and must obtain elevated permissions (become the root user) to modify other files on the system.";
			
		} else if(file_path.equals("/lib/")){
			explanation = "The /lib directory contains libraries needed by the essential binaries in the /bin and /sbin folder. Libraries needed by the binaries in the /usr/bin folder are located in /usr/lib.";
		} else if(file_path.equals("/lost+found/")){
			explanation = "Each Linux file system has a lost+found directory. If the file system crashes, a file system check will be performed at next boot. Any corrupted files found will be placed in the lost+found directory, so you can attempt to recover as much data as possible.";
			
		} else if(file_path.equals("/media/")){
			explanation = "The /media directory contains subdirectories where removable media devices inserted into the computer are mounted. For example, when you insert a CD into your Linux system, a directory will automatically be created inside the /media directory. You can access the contents of the CD inside this directory.";
		} else if(file_path.equals("/misc/")){
			explanation = "This partition contains miscellaneous system settings in form of on/off switches. These settings may include CID (Carrier or Region ID), USB configuration and certain hardware settings etc. This is an important partition and if it is corrupt or missing, several of the device\ufffds features will will not function normally.";
		} else if(file_path.equals("/mnt/")){
			explanation = "Besides the mounts for the internal and external SD cards, these directory serves as a mount point for other file systems. The /mnt/asec directory is a mount point for a tmpfs file system, and is part of Android security. The /mnt/obb directory is a mount point for the tmpfs file system, and stores expansion files for applications whose files exceed 50MB. The /mnt/secure directory is another component of Android security. You may also see mount points for one, or more, USB devices. Historically speaking, the /mnt directory is where system administrators mounted temporary file systems while using them. For example, if you\ufffdre mounting a Windows partition to perform some file recovery operations, you might mount it at /mnt/windows. However, you can mount other file systems anywhere on the system.";
		} else if(file_path.equals("/mnt/obb/")){
			explanation = "The /mnt/obb directory is a mount point for the tmpfs file system, and stores expansion files for applications whose files exceed 50MB.";
		} else if(file_path.equals("/mnt/asec/")){
			explanation = "Encrypted apps (App2SD). The /mnt/asec directory is a mount point for a tmpfs file system, and is part of Android security.";
		} else if(file_path.equals("/mnt/emmc/")){
			explanation = "SDCard (normally internal)";
		} else if(file_path.equals("/mnt/secure/")){
			explanation = "The /mnt/secure directory is another component of Android security.";
		
		} else if(file_path.equals("/opt/")){
			explanation = "The /opt directory contains subdirectories for optional software packages. It\ufffds commonly used by proprietary software that doesn\ufffdt obey the standard file system hierarchy \ufffd for example, a proprietary program might dump its files in /opt/application when you install it.";
		} else if(file_path.equals("/persist/")){
			explanation = "";
		} else if(file_path.equals("/proc/")){
			explanation = "Mount point for the procfs file system, which provides access to kernel data structures. Programs, such as ps, lsof, and vmstat, use the /proc as the source for their information. The /proc directory similar to the /dev directory because it doesn\ufffdt contain standard files. It contains special files that represent system and process information.";

		} else if(file_path.equals("/recovery/")){
			explanation = "The recovery partition can be considered as an alternative boot partition that lets you boot the device into a recovery console for performing advanced recovery and maintenance operations on it.";
		} else if(file_path.equals("/res/")){
			explanation = "";
			
		} else if(file_path.equals("/root/")){
			explanation = "The home directory for the root account. The /root directory is the home directory of the root user. Instead of being located at /home/root, it\ufffds located at /root. This is distinct from /, which is the system root directory.";
		} else if(file_path.equals("/run/")){
			explanation = "The /run directory is fairly new, and gives applications a standard place to store transient files they require like sockets and process IDs. These files can\ufffdt be stored in /tmp because files in /tmp may be deleted.";

		} else if(file_path.equals("/sbin/")){
			explanation = "While much smaller than the /sbin directory in a standard Linux distributions, it does contain the binaries for several important daemons. The /sbin directory is similar to the /bin directory. It contains essential binaries that are generally intended to be run by the root user for system administration.";
		} else if(file_path.equals("/sd-ext/")){
			explanation = "This is not a standard Android partition, but has become popular in the custom ROM scene. It is basically an additional partition on your SD card that acts as the /data partition when used with certain ROMs that have special features called APP2SD+ or data2ext enabled. It is especially useful on devices with little internal memory allotted to the /data partition. Thus, users who want to install more programs than the internal memory allows can make this partition and use it with a custom ROM that supports this feature, to get additional storage for installing their apps. Wiping this partition is essentially the same as wiping the /data partition \ufffd you lose your contacts, SMS, market apps and settings.";
		} else if(file_path.equals("/sdcard/")){
			explanation = "A symbolic link to /mt/sdcard. This is not a partition on the internal memory of the device but rather the SD card. In terms of usage, this is your storage space to use as you see fit, to store your media, documents, ROMs etc. on it. Wiping it is perfectly safe as long as you backup all the data you require from it, to your computer first. Though several user-installed apps save their data and settings on the SD card and wiping this partition will make you lose all that data.";
		} else if(file_path.equals(FileUtils.appendPath(Environment.getDataDirectory().getPath(), ""))){
			// This branch comes after the literal cases, so a path already equal to one of them,
			// such as "/data/", never reaches it.
			explanation = "User data directory.";
		} else if(file_path.equals("/selinux/")){
			explanation = "If your Linux distribution uses SELinux for security (Fedora and Red Hat, for example), the /selinux directory contains special files used by SELinux. It\ufffds similar to /proc. Ubuntu doesn\ufffdt use SELinux, so the presence of this folder on Ubuntu appears to be a bug.";
		} else if(file_path.equals("/srv/")){
			explanation = "The /srv directory contains \ufffddata for services provided by the system.\ufffd If you were using the Apache HTTP server to serve a website, you\ufffdd likely store your website\ufffds files in a directory inside the /srv directory.";
		} else if(file_path.equals(FileUtils.appendPath(Environment.getDownloadCacheDirectory().getPath(), ""))){
			explanation = "The cache directory for downloaded files.";
		} else if(file_path.equals("/storage/")){
			explanation = "";
		} else if(file_path.equals("/sys/")){
			explanation = "The mount point for the sysfs pseudo file system, which is a reflection of the kernel's device object structure. There is a lot of information in this directory, but it does require understanding of the kernel device model. In a nutshell, the directories represent kernel objects, and files are attributes of those objects.";
			
		} else if(file_path.equals("/system/")){
			explanation = "This directory is the mount point for the /dev/block/mtdblock0. Under this directory are the directories that you normally see under the root directory of a standard Linux distribution. These directories include bin, etc, lib, usr, and xbin. This partition basically contains the entire operating system, other than the kernel and the ramdisk. This includes the Android user interface as well as all the system applications that come pre-installed on the device. Wiping this partition will remove Android from the device without rendering it unbootable, and you will still be able to put the phone into recovery or bootloader mode to install a new ROM.";

		} else if(file_path.equals("/tmp/")){
			explanation = "Applications store temporary files in the /tmp directory. These files are generally deleted whenever your system is restarted and may be deleted at any time by utilities such as tmpwatch.";
		} else if(file_path.equals("/tmp-mksh/")){
			explanation = "";
			
		} else if(file_path.equals("/tombstones/")){
			explanation = "Crash data (core dumps).";
			
		} else if(file_path.equals("/usr/")){
			explanation = "The /usr directory contains applications and files used by users, as opposed to applications and files used by the system. For example, non-essential applications are located inside the /usr/bin directory instead of the /bin directory and non-essential system administration binaries are located in the /usr/sbin directory instead of the /sbin directory. Libraries for each are located inside the /usr/lib directory. The /usr directory also contains other directories \ufffd for example, architecture-independent files like graphics are located in /usr/share. The /usr/local directory is where locally compiled applications install to by default \ufffd this prevents them from mucking up the rest of the system.";
		} else if(file_path.equals("/var/")){
			explanation = "The /var directory is the writable counterpart to the /usr directory, which must be read-only in normal operation. Log files and everything else that would normally be written to /usr during normal operation are written to the /var directory. For example, you\ufffdll find log files in /var/log.";
		} else if(file_path.equals("/vendor/")){
			explanation = "A symbolic link to /system/vendor.";
			
		} else if(file_path.equals("/charger")){
			explanation = "The charger file defines the CPU scaling and governor.";
		} else if(file_path.equals("/default.prop")){
			explanation = "This file defines various default properties.";
		} else if(file_path.equals("/file_contexts")){
			explanation = "The file_contexts file contains security contexts which are applied to files on the system when a security policy installed. This file is read by the setfiles program and uses the information to label files.";
		} else if(file_path.equals("/fstab.flo")){
			explanation = "Directives how a partition should be mounted.";
		} else if(file_path.equals("/init")){
			// The exact "/init" test comes before the pattern below. "/init" has no ".rc" suffix,
			// so only this branch can describe it.
			explanation = "A binary program that processes the init.rc file. The init.rc file imports the other init.*.rc files. When booting Android, the kernel executes the init program at the end of its boot process. It is worth reading the init.rc file, as it tells the story of the configuration for the Android device. Since Android does not support /etc/sysctl.conf, the updates to the /proc/sys/kernel parameters are part of the init.rc file. Unless you have a good understanding of the internal workings of the Linux kernel, you should not modify these parameters. The same is true of the /dev/cpuctl parameters.";
		} else if(file_path.equals("/init.rc") || (file_path.startsWith("/init.") && file_path.endsWith(".rc"))){
			// Matches "/init.rc" and any "/init.<something>.rc". For example "/init.usb.rc" starts
			// with "/init." and ends with ".rc".
			explanation = "The 'init.rc' file is intended to provide the generic initialization instructions, while the 'init.<machine_name>.rc' file is intended to provide the machine-specific initialization instructions. ";
		} else if(file_path.equals("/property_contexts")){
			explanation = "";
		} else if(file_path.equals("/seapp_contexts")){
			explanation = "This file is loaded and sorted into memory automatically on first use of one of the following SE for Android libselinux functions that are called by the SE for Android enabled services.";
		} else if(file_path.equals("/sepolicy")){
			explanation = "SELinux kernel security policy and cover the upstream Android operating system.";
		} else if(file_path.startsWith("/ueventd.") && file_path.endsWith(".rc")){
			// The prefix/suffix test also accepts "/ueventd.rc", since that path starts with
			// "/ueventd." and ends with ".rc". The exact branch below is never reached, and both
			// give the same text.
			explanation = "This file defines the configuration rules for the /dev directory.";
		} else if(file_path.equals("/ueventd.rc")){
			explanation = "This file defines the configuration rules for the /dev directory.";
	
		} else if(file_path.equals("/proc/cmdline")){
			explanation = "The command line issued when starting the kernel. ";
		} else if(file_path.equals("/proc/cpuinfo")){
			explanation = "Information about the Central Processing Unit, who made it, known bugs, flags etcetera.";
		} else if(file_path.equals("/proc/dma")){
			explanation = "Contains information about all DMA channels available, and which driver is using it. ";
		} else if(file_path.equals("/proc/filesystems")){
			explanation = "Contains short information about every single filesystem that the kernel supports. ";
		} else if(file_path.equals("/proc/interrupts")){
			explanation = "Gives you a brief listing of all IRQ channels, how many interrupts they have seen and what driver is actually using it. ";
		} else if(file_path.equals("/proc/iomem")){
			explanation = "A brief file containing all IO memory mappings used by different drivers. ";
		} else if(file_path.equals("/proc/ioports")){
			explanation = "Contains a brief listing of all IO ports used by different drivers. ";
		} else if(file_path.equals("/proc/kcore")){
			explanation = "Contains a complete memory dump. Do not cat or anything like that, you may freeze your system. Mainly used to debug the system. ";
		} else if(file_path.equals("/proc/kmsg")){
			explanation = "Contains messages sent by kernel, is not and should not be readable by users since it may contain vital information. Main usage is to debug the system. ";
		} else if(file_path.equals("/proc/ksyms")){
			explanation = "This contains the kernel symbol table, which is mainly used to debug the kernel. ";
		} else if(file_path.equals("/proc/loadavg")){
			explanation = "Gives the load average of the system during the last 1, 5 and 15 minutes. ";
		} else if(file_path.equals("/proc/meminfo")){
			explanation = "Contains information about memory usage on the system. ";
		} else if(file_path.equals("/proc/modules")){
			explanation = "Contains information about all currently loaded modules in the kernel. ";
		} else if(file_path.equals("/proc/mounts")){
			explanation = "Symlink to another file in the /proc filesystem which contains information about all mounted filesystems. ";
		} else if(file_path.equals("/proc/partitions")){
			explanation = "Contains information about all partitions found on all drives in the system. ";
		} else if(file_path.equals("/proc/pci")){
			explanation = "Gives tons of hardware information about all PCI devices on the system, also includes AGP devices and built in devices which are connected to the PCI bus. ";
		} else if(file_path.equals("/proc/swaps")){
			explanation = "Contains information about all swap partitions mounted. ";
		} else if(file_path.equals("/proc/uptime")){
			explanation = "Gives you the uptime of the computer since it was last rebooted in seconds. ";
		} else if(file_path.equals("/proc/version")){
			explanation = "Gives the exact version string of the kernel currently running, including build date and gcc versions etcetera. ";
		} else if(file_path.equals("/proc/bus/")){
			explanation = "Contains information about all the buses, hardware-wise, such as USB, PCI and ISA buses.";
		} else if(file_path.equals("/proc/ide/")){
			explanation = "Contains information about all of the IDE buses on systems that has IDE buses. ";
		} else if(file_path.equals("/proc/net/")){
			explanation = "Some basic information and statistics about the different network systems compiled into the system. ";
		} else if(file_path.equals("/proc/scsi/")){
			explanation = "This directory contains information about SCSI buses on SCSI systems. ";
		} else if(file_path.equals("/proc/sys/")){
			explanation = "Contains lots of variables that may be changed, including the /proc/sys/net/ipv4 which will be deeply discussed in this document. ";
		}
		
		// Environment.getExternalStoragePublicDirectory and these DIRECTORY_ constants need Froyo
		// or newer. On older devices this stage is skipped and the storage-root stage below can
		// still match.
		if(explanation.equals("") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
			if(file_path.equals(FileUtils.appendPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS).getPath(), ""))){
				explanation = "Standard directory in which to place any audio files that should be in the list of alarms that the user can select (not as regular music).";
			} else if(file_path.equals(FileUtils.appendPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath(), ""))){
				explanation = "The traditional location for pictures and videos when mounting the device as a camera. Note that this is primarily a convention for the top-level public directory, as this convention makes no sense elsewhere.";
			} else if(file_path.equals(FileUtils.appendPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath(), ""))){
				explanation = "Standard directory in which to place files that have been downloaded by the user. Note that this is primarily a convention for the top-level public directory, you are free to download files anywhere in your own private directories. ";
			} else if(file_path.equals(FileUtils.appendPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath(), ""))){
				explanation = "Standard directory in which to place movies that are available to the user. Note that this is primarily a convention for the top-level public directory, as the media scanner will find and collect movies in any directory.";
			} else if(file_path.equals(FileUtils.appendPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath(), ""))){
				explanation = "Standard directory in which to place any audio files that should be in the regular list of music for the user.";
			} else if(file_path.equals(FileUtils.appendPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS).getPath(), ""))){
				explanation = "Standard directory in which to place any audio files that should be in the list of notifications that the user can select (not as regular music).";
			} else if(file_path.equals(FileUtils.appendPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(), ""))){
				explanation = "Standard directory in which to place pictures that are available to the user. Note that this is primarily a convention for the top-level public directory, as the media scanner will find and collect pictures in any directory. ";
			} else if(file_path.equals(FileUtils.appendPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getPath(), ""))){
				explanation = "Standard directory in which to place any audio files that should be in the list of podcasts that the user can select (not as regular music).";
			} else if(file_path.equals(FileUtils.appendPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getPath(), ""))){
				explanation = "Standard directory in which to place any audio files that should be in the list of ringtones that the user can select (not as regular music).";
			}
		}
		
		// DIRECTORY_DOCUMENTS needs KitKat, so it gets its own guard instead of joining the Froyo
		// block.
		if(explanation.equals("") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			if(file_path.equals(FileUtils.appendPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath(), ""))){
				explanation = "Standard directory in which to place documents that have been created by the user.";
			}
		}
		
		if(explanation.equals("")){
			// Each root is joined directly with a folder name, so a root like "/storage/sdcard1/"
			// produces "/storage/sdcard1/DCIM/". The loop does not break, and a later root that
			// matches overwrites the text with the same wording.
			for(String root : AccountIcons.getStorageRoots(context)) {
				if(file_path.equals(root+"Alarms/")){
					explanation = "Standard directory in which to place any audio files that should be in the list of alarms that the user can select (not as regular music).";
				} else if(file_path.equals(root+"DCIM/")){
					explanation = "The traditional location for pictures and videos when mounting the device as a camera. Note that this is primarily a convention for the top-level public directory, as this convention makes no sense elsewhere.";
				} else if(file_path.equals(root+"Download/")){
					explanation = "Standard directory in which to place files that have been downloaded by the user. Note that this is primarily a convention for the top-level public directory, you are free to download files anywhere in your own private directories. ";
				} else if(file_path.equals(root+"Movies/")){
					explanation = "Standard directory in which to place movies that are available to the user. Note that this is primarily a convention for the top-level public directory, as the media scanner will find and collect movies in any directory.";
				} else if(file_path.equals(root+"Music/")){
					explanation = "Standard directory in which to place any audio files that should be in the regular list of music for the user.";
				} else if(file_path.equals(root+"Notifications/")){
					explanation = "Standard directory in which to place any audio files that should be in the list of notifications that the user can select (not as regular music).";
				} else if(file_path.equals(root+"Pictures/")){
					explanation = "Standard directory in which to place pictures that are available to the user. Note that this is primarily a convention for the top-level public directory, as the media scanner will find and collect pictures in any directory. ";
				} else if(file_path.equals(root+"Podcasts/")){
					explanation = "Standard directory in which to place any audio files that should be in the list of podcasts that the user can select (not as regular music).";
				} else if(file_path.equals(root+"Ringtones/")){
					explanation = "Standard directory in which to place any audio files that should be in the list of ringtones that the user can select (not as regular music).";
				} else if(file_path.equals(root+"Documents/")){
					explanation = "Standard directory in which to place documents that have been created by the user.";
				} else if(file_path.equals(root+"Android/")){
					explanation = "Android data.";
				} else if(file_path.equals(root+"Android/data/")){
					explanation = "App data. Each app gets its own data directory assigned here, using the app's package name. There might be a similar directory on your SDCard, mostly used by apps with larger amounts of data.";
				} else if(file_path.equals(root+"Android/obb/")){
					explanation = "This directory stores expansion files for applications whose files exceed 50MB.";
				}
			}
		}

		// Bare storage roots are tried only after the named subfolders, so "<root>DCIM/" keeps its
		// more specific text.
		if(explanation.equals("")){
			for(String root : AccountIcons.getStorageRoots(context)) {
				if(file_path.equals(root)){
					explanation = "This is not a partition on the internal memory of the device but rather the SD card. In terms of usage, this is your storage space to use as you see fit, to store your media, documents, ROMs etc. on it. Wiping it is perfectly safe as long as you backup all the data you require from it, to your computer first. Though several user-installed apps save their data and settings on the SD card and wiping this partition will make you lose all that data.";
				}
			}
		}
		
		// The last stage: an exact match against any system path prefix from AccountIcons gives
		// the generic application-data text.
		if(explanation.equals("")){
			for(String root : AccountIcons.getSystemPathPrefixes(context)) {
				if(file_path.equals(root)){
					explanation = "This directory contains application data.";
				}
			}
		}

		// The title is inserted at index 0, ahead of the text row that follows, so the caller
		// always sees [title, text] or nothing.
		if(!explanation.equals("")){
			extrainfoA.add(0,createTitleInfo("Explanation"));
			extrainfoA.add(createValueInfo(explanation));
		}
		
		return extrainfoA;
	}

	// Decides whether the last name component of file is a symbolic link. It canonicalizes only
	// the parent, so links in parent directories are resolved first, then compares the rebuilt
	// file's canonical and absolute forms. A null file throws NullPointerException, and
	// IOException from canonicalization propagates.
	public static boolean isSymlink(File file) throws Exception {
		if (file == null)
	        throw new NullPointerException("File must not be null");
	    File canon;
	    // A file with no parent, such as new File("a.txt") or the root, is compared as given
	    // because there is no parent to resolve.
	    if (file.getParent() == null) {
	        canon = file;
	    } else {
	        File canonDir = file.getParentFile().getCanonicalFile();
	        canon = new File(canonDir, file.getName());
	    }
	    // Example: if /sdcard links to /mnt/sdcard, then for /sdcard/x the parent resolves and
	    // canon is /mnt/sdcard/x. A regular x gives equal forms and false. If x itself links to
	    // /data/y, the canonical form /data/y differs and the result is true.
	    return !canon.getCanonicalFile().equals(canon.getAbsoluteFile());
	}
	
	// Computes every MessageDigest algorithm the installed security providers offer for a single
	// readable entry whose length is at most 20971520. Each algorithm opens and reads the whole
	// file again, so N algorithms mean N full reads. Algorithms that fail are skipped silently. A
	// "Hash / Checksum" title goes first only when at least one digest succeeded.
	public static ArrayList<DataOther> getHashInfo(Context context, ArrayList<DataRemoteaccountsFiles> lista) throws Exception {
		ArrayList<DataOther> extrainfoA = new ArrayList<DataOther>();
		
		if(lista.size()==1){
		} else {
			return extrainfoA;
		}
	
		DataRemoteaccountsFiles file  = lista.get(0);
		
		// Example: length 20971520 is still hashed, while 20971521 returns an empty list before
		// any file is opened.
		if(file.length()>20971520){
			return extrainfoA;
		}
		
		if(file.canRead()==false){
			return extrainfoA;
		}

		try {
			// Security.getAlgorithms returns a Set, so the order of digest rows follows that set's
			// iteration order and is not guaranteed.
			Set<String> algos = Security.getAlgorithms("MessageDigest");
			if(algos.size()<=0){
				return extrainfoA;
			}
			// Counts successful digests so the title is added only when at least one row exists.
			int found = 0;
			
			File thefile = new File(file.getPath());
			for (final String name : algos) {
				try {
					// A fresh FileInputStream is needed for each algorithm because computeDigest
					// reads the stream to the end and closes it.
					String output = FileHashes.computeDigestHex(new FileInputStream(thefile), name);
					extrainfoA.add(createInfo(name,output));
					found++;
				} catch (Throwable ex) {
				}
			}
			
			if(found>0){
				extrainfoA.add(0,createTitleInfo("Hash / Checksum"));	
			}
		} catch(Exception e){
		}
		
		return extrainfoA;
	}
	
	// Builds the detail rows for a single selected entry in a fixed order: explanation, then app
	// rows for apps, then Exif for .jpg/.jpeg files, then digests for files. Each helper checks
	// for exactly one entry again and returns an empty list when it has nothing to add. The result
	// here is empty for any other list size.
	@Override
	public ArrayList<DataOther> getExtraInfo(ArrayList<DataRemoteaccountsFiles> lista) throws Exception
	{
		ArrayList<DataOther> extrainfoA = new ArrayList<DataOther>(); 
		
		if(lista.size()==1){
		} else {
			return extrainfoA;
		}
	
		DataRemoteaccountsFiles file  = lista.get(0);
		
		extrainfoA.addAll(getExplanationInfo(context, lista));

		if(file.isApp()){
			// AppFileSystem.buildAppInfoList gets this instance's account along with the list; it
			// is the only helper here that needs instance state.
			extrainfoA.addAll(AppFileSystem.buildAppInfoList(context, account, lista));
		}
		
		// Only plain files with a jpg or jpeg extension in any letter case reach getExifInfo.
		// Directories named "x.jpg" are excluded here.
		if(file.isFile() && (file.getExtension().toLowerCase().equals("jpg") || file.getExtension().toLowerCase().equals("jpeg"))){
			extrainfoA.addAll(getExifInfo(context, lista));
		}
		
		if(file.isFile()){
			extrainfoA.addAll(getHashInfo(context, lista));
		}
		
		return extrainfoA;
	}
	
	// Copies from into to in 1024-byte chunks; FileOutputStream creates or truncates the target.
	// The type string picks the base-class timing calls: "download" calls reportFinishTime then
	// reportElapsed, "upload" calls reportStartTime then reportEnd, and any other value such as
	// "copy" calls neither. The loop also stops when isInitialized turns false, so shutdown halts
	// a copy between chunks.
	public void transferFile(File from, File to, String type) throws Exception{	
		InputStream from_file = new FileInputStream(from);
		OutputStream to_file = new FileOutputStream(to);
		byte[] buf=new byte[1024];

		// With a listener attached, bytes are counted and progress is sent at most about every 2
		// seconds. Without one, only the timing calls are made.
		if(hasListener()==true){
			int len=0;
			if(type.equals("download")) reportFinishTime();
			else if(type.equals("upload")) reportStartTime();
			
			long bytesCopied = 0;
			long bytesExpected = from.length();
			long since = new Date().getTime();
			
			// The condition is checked once per chunk. A read returning 0 or -1, or a shutdown,
			// ends the copy.
			while((len=from_file.read(buf))>0 && isInitialized()){
			   to_file.write(buf,0,len);
			   bytesCopied += len;
			   
			   // Throttle example: if since is 10000 ms, a chunk finishing at 11500 sends nothing
			   // and one at 12001 sends progress and resets since to 12001.
			   if(new Date().getTime() - 2000 > since)
			   {
			       reportProgress(bytesCopied, bytesExpected);
			       since = new Date().getTime(); 
			   }			   
			}
			// The end reports receive from.length() measured before copying, not the running
			// bytesCopied count.
			if(type.equals("download")) reportElapsed(bytesExpected);
			else if(type.equals("upload")) reportEnd(bytesExpected);
			// A final full-progress report goes out regardless of when the last throttled update
			// was sent, so the listener always ends at bytesExpected of bytesExpected.
			reportProgress(bytesExpected, bytesExpected);			
		} else {
			int len=0;
			if(type.equals("download")) reportFinishTime();
			else if(type.equals("upload")) reportStartTime();
			// Same chunked copy with the same shutdown check, without counting bytes.
			while((len=from_file.read(buf))>0 && isInitialized()){
			   to_file.write(buf,0,len);
			}
			// from.length() is read again here, after the copy.
			if(type.equals("download")) reportElapsed(from.length());
			else if(type.equals("upload")) reportEnd(from.length());
		}
		
		from_file.close();
		to_file.close();
	}
	
	@Override
	public boolean isAvailable() throws Exception
	{
		return true;
	}
	
	// Copies a local file to a local path using the "copy" type, so no timing reports are made.
	// The source's modification time is then applied when it is greater than 1 and the target
	// exists; a failed setLastModified is ignored. Exceptions from transferFile propagate to the
	// caller.
	@Override
	public boolean copyFile(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception
	{
		if(isInitialized()==false)
			throw new Exception("Not connected.");
		
		if(from.isFile()==false)
			throw new Exception("Copy error: Not a file.");
				
		File f1 = new File(from.getPath());
		File f2 = new File(to.getPath());
		
		transferFile(f1, f2, "copy");

		if(from.lastModified()>1){
			if(new File(to.getPath()).exists()){
				try { 
					new File(to.getPath()).setLastModified(from.lastModified());
				} catch(Exception e){}
			}	
		}

		return true;
	}
	
	// Deletes a file, or a directory together with its contents (exclude is false).
	public boolean deleteFile(File file) throws Exception
	{
		return deleteFile(file, false);
	}
	
	// Deletes recursively: a directory is emptied child by child, then removed unless exclude is
	// true. Children are deleted through the one-argument overload, so exclude affects only the
	// top directory. Example: exclude true on /a with /a/b.txt removes b.txt and keeps /a. Returns
	// true for a non-directory and false for a directory or null. Exceptions from File.delete are
	// swallowed.
	public boolean deleteFile(File file, boolean exclude) throws Exception
	{
		if(isInitialized()==false){
			throw new Exception("Not connected.");
		}

		if(file != null && file.isDirectory()){
			String[] children = file.list();
			for (int i = 0; i < children.length; i++){
				String cName = children[i];
				if(cName != ".." && cName != "."){
					deleteFile(new File(file, cName));
				}
			}
			if(!exclude){
				try { 
					file.delete();
				} catch (Exception ex) {
				}
			}
		} else if(file != null && !file.isDirectory()){
			try {
				file.delete();
			} catch (Exception ex) {
			}
			return true;
		}		
		return false;
	}
	
	// Requires a connection and a directory entry; the result is whether that path exists on disk.
	@Override
	public boolean canRead(DataRemoteaccountsFiles from) throws Exception
	{
		if(isInitialized()==false)
			throw new Exception("Not connected.");
		
		if(from.isDirectory()==false)
			throw new Exception("Check error: Not a directory.");
		
		return new File(from.getPath()).exists();
	}
	
	// Copies from to to using the "download" reporting type, then applies from's modification time
	// when it is greater than 1 and the target exists. Returns true unless an exception is thrown
	// first.
	@Override
	public boolean canCopyFile(DataRemoteaccountsFiles from,DataRemoteaccountsFiles to) throws Exception
	{
		if(isInitialized()==false)
			throw new Exception("Not connected.");
		
		if(from.isFile()==false)
			throw new Exception("Download error: Not a file.");

		File f1 = new File(from.getPath());
		File f2 = new File(to.getPath());
		
		transferFile(f1, f2, "download");

		if(from.lastModified()>1 && f2.exists()){
			try { 
				f2.setLastModified(from.lastModified());
			} catch(Exception e){}
		}
		
		return true;
	}

	// True only for a selection of exactly one entry; an empty list or several entries give false.
	@Override
	public boolean canHandleApps(ArrayList<DataRemoteaccountsFiles> lista) throws Exception
	{
		if(lista.size()==1){
		} else {
			return false;
		}
		return true;
	}
	
	@Override
	public boolean initialize() throws Exception
	{
		// The id and name lists are loaded before the existence check, so they are filled even
		// when initialize then throws.
		userIds = AccountIcons.getAndroidIdNames("id");
		userNames = AccountIcons.getAndroidIdNames("name");

		// currentFile comes from the base class. A missing directory throws and leaves initialized
		// unchanged, so later calls still report "Not connected."
		if(new File(currentFile.getPath()).exists()==false){
			throw new Exception("Couldn't connect, dir doesn't exist.");
		}

		// Setting the flag is what allows the operations that call isInitialized; shutdown clears
		// it again.
		this.initialized = true;

		return isInitialized();
	}
	
	// Creates the directory named by to, including any missing parents. The result of mkdirs is
	// not checked, so true is returned even when nothing was created.
	@Override
	public boolean canWrite2(DataRemoteaccountsFiles to) throws Exception
	{
		if(isInitialized()==false)
			throw new Exception("Not connected.");
		
		if(to.isDirectory()==false)
			throw new Exception("Create directory error: Not a directory.");
		
		new File(to.getPath()).mkdirs();
		return true;
	}
	
	@Override
	public boolean canMoveFile(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception
	{
		return true;
	}

	// Clearing the flag makes checked operations throw "Not connected." and stops a running
	// transferFile loop before its next chunk.
	@Override
	public boolean shutdown() throws Exception
	{
		this.initialized = false;
		
		return true;
	}

	// Directory entries go to deleteFolder, which handles links specially. Other entries go to
	// canCreateFile, which deletes the path.
	@Override
	public boolean canDeleteFile(DataRemoteaccountsFiles entry) throws Exception
	{
		if(isInitialized()==false)
			throw new Exception("Not connected.");
		
		if(entry.isDirectory()==true)
			return deleteFolder(entry);
		else
			return canCreateFile(entry);
	}

	@Override
	public boolean canRenameFile(DataRemoteaccountsFiles from,
			DataRemoteaccountsFiles to) throws Exception
	{
		return true;
	}
	
	// Deletes whatever is at entry's path through deleteFile, so a directory path would be removed
	// recursively. Returns true whether or not anything was deleted.
	@Override
	public boolean canCreateFile(DataRemoteaccountsFiles entry) throws Exception
	{
		if(isInitialized()==false)
			throw new Exception("Not connected.");
		
		deleteFile(new File(entry.getPath()));

		return true;
	}
	
	@Override
	public boolean canOverwriteFile(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception
	{
		return true;
	}

	@Override
	public boolean canEditFile(DataRemoteaccountsFiles entry) throws Exception
	{
		return true;
	}

	// Lists the children of currentFile as entries keyed by absolute path. A directory that no
	// longer exists gives an empty map. An entry that throws while being built is skipped, and the
	// outer catch turns any other failure into the entries gathered so far. Optional extras depend
	// on account settings: digests when _other_parse_hash is set, app data when _other_parse_apps
	// is set.
	@Override
	@SuppressLint("NewApi")
	public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception
	{
		if(isInitialized()==false)
			throw new Exception("Not connected.");
		
		HashMap<String, DataRemoteaccountsFiles> fileListD = new HashMap<String, DataRemoteaccountsFiles>();
		try {
			File dirname = new File(currentFile.getPath());
			if(dirname.exists()==false)
				return fileListD;
			
			// File.listFiles returns null when the path cannot be listed, as opposed to an empty
			// array for an empty directory.
			File[] filesD = dirname.listFiles();
			if (filesD == null)
				   throw new Exception("Returned empty list. Does the directory exist and can it be accessed? Path: "+dirname.getPath());
			
			for (File entry : filesD) {
				try {
					DataRemoteaccountsFiles file = new DataRemoteaccountsFiles();
					file.setName(entry.getName());
					file.setIsFile(entry.isFile());
					file.setIsDir(entry.isDirectory());
					file.setReadable(entry.canRead());
					file.setWritable(entry.canWrite());
					
					// canExecute is read only on API levels above 9; on older levels the flag
					// stays at whatever DataRemoteaccountsFiles defaults to.
					if (Build.VERSION.SDK_INT > 9){
						file.setExecutable(entry.canExecute());
					}
					
					file.setHidden(entry.isHidden());
					file.setLastModified(entry.lastModified());
					file.setLength(entry.length());
					// An entry that is neither a regular file nor a directory, such as a device
					// node or a link whose target is gone, is treated as a file so callers handle
					// it like one.
					if(file.isFile()==false && file.isDirectory()==false){
						file.setIsFile(true);
					}

					// resolve link
					if(isSymlink(entry)){
						// isSymlink can throw IOException; the per-entry catch then drops this
						// entry from the map. The canonical path stored here is the link's
						// resolved target.
						file.setIsLink(true);
						file.setPathLink(entry.getCanonicalPath());
					}
	
					// The absolute path is both the entry's identity and its map key below, and
					// the digest code reopens the file from it.
					file.setPath(entry.getAbsolutePath());
					
					//parse hash
					if(account._other_parse_hash==true && (account._other_maxsize1==0L || entry.length()<account._other_maxsize1)){
						// Digests run only when parsing is enabled and either _other_maxsize1 is
						// 0, meaning no limit, or the length is strictly below it. With a limit of
						// 1000, a 999-byte file is hashed and a 1000-byte file is not. Empty files
						// are skipped, each digest reads the file separately, and a failure leaves
						// that hash unset.
						if(entry.length()>0){
							File thefile = new File(file.getPath());
					  		try {
					  			file.setHashMD5(FileHashes.computeDigestHex(new FileInputStream(thefile), "MD5"));
					  		} catch (Throwable e){}
					  		try {
					  			file.setHashSHA1(FileHashes.computeDigestHex(new FileInputStream(thefile), "SHA-1"));
					  		} catch (Throwable e){}
						}
					}
					
					//parse apps
					if(account._other_parse_apps==true){
						// Element 0 is used as a PackageInfo and element 1 as an ApplicationInfo;
						// both must be non-null before any app data is filled in.
						Object[] array = AppFileSystem.findPackageForFile(context, file);
						if(array[0]!=null && array[1]!=null){
							try {
								PackageInfo pfi = (PackageInfo) array[0];
								ApplicationInfo appi = (ApplicationInfo) array[1];
								AppFileSystem.fillAppFileInfo(context, account, file, appi.packageName, pfi, appi);
								
								//resolve the ownername
								if(file.getUID()!=0){
									// UID 0 is skipped. Otherwise the UID is looked up as its
									// decimal string, for example 10057 becomes "10057", and the
									// name at the same index is used. An unknown UID leaves the
									// owner name unset.
									int id = userIds.indexOf(""+file.getUID());
									if(id>=0)
										file.setOwnerName(userNames.get(id));
								}
							} catch(Exception e2){}
						}
					}
					
					// Children of one directory have distinct names, so their absolute paths never
					// collide as keys.
					fileListD.put(file.getPath(), file);
				} catch(Exception ex16){
				}
			}
		} catch(Exception ex){
		}

		return fileListD;
	}
	
	@Override
	public boolean canChangePermissions(DataRemoteaccountsFiles from)
			throws Exception {
		return true;
	}

	@Override
	public boolean canSetTimes(DataRemoteaccountsFiles from) throws Exception {
		return true;
	}
	
	@Override
	public boolean canSetPermissions(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception
	{
		return true;
	}
	
	@Override
	public boolean canGetSize(DataRemoteaccountsFiles from) throws Exception {
		return true;
	}
	
	@Override
	public boolean canCompare(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception {
		return true;
	}

// Returns a "Server data" title followed by external storage rows. It reports whether storage is
// mounted and, if so, used and total size from StatFs on the external storage directory. If StatFs
// or a getter fails, the affected value stays 0.
@SuppressLint("NewApi")
	@Override
	public ArrayList<DataOther> getInfoList() throws Exception {
		if(isInitialized()==false)
			throw new Exception("Not connected.");
		
		ArrayList<DataOther> infoList = new ArrayList<DataOther>();
		infoList.add(createTitleInfo("Server data"));
	
		if (FileUtils.isExternalStorageMounted()) {
	    	infoList.add(createInfo("SDcard","Yes"));

	    	StatFs stat = null;
    		try {
				stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
	    	} catch(Exception e){
	    	}

	    	long total = 0L;
	    	long free = 0L;
	    	
	        // The long getters exist from API 18. Older levels use the int getters, cast to long
	        // before multiplying so that, for example, 1,000,000 blocks of 4096 bytes
	        // (4,096,000,000) does not overflow int.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
	    		if(stat==null){
	    		} else {
		    		try {
			        	total = stat.getBlockCountLong() * stat.getBlockSizeLong();
		    		} catch(Exception e){
		    		}
		    		try {
		    	    	free = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
		    		} catch(Exception e){
		    		}
	    		}
	    		
	        } else {
	    		if(stat==null){
	    		} else {
		    		try { 
	    				total = (long) stat.getBlockCount() * (long) stat.getBlockSize();
		    		} catch(Exception e){
		    		}
		    		try { 
		    	    	free = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
		    		} catch(Exception e){
		    		}
	    		}
	        }
	    	// The text is total minus available over total. For example, total 8000 and free 3000
	    	// give formatSize(5000) + " / " + formatSize(8000).
	    	infoList.add(createInfo("SDcard free space",FileUtils.formatSize(total-free)+" / "+FileUtils.formatSize(total)));
	    } else {
	    	infoList.add(createInfo("SDcard","No"));
	    }
		
		return infoList; 
	}

	@Override
	public boolean canCreateLink(DataRemoteaccountsFiles from) throws Exception
	{
		return true;
	}

	// Renames the entry: directories go through renameFolder and files through canSyncFiles, both
	// of which call File.renameTo.
	@Override
	public boolean canVerify(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception
	{
		if(isInitialized()==false)
			throw new Exception("Not connected.");
		
		if(from.isDirectory()==true)
			return renameFolder(from, to);
		else
			return canSyncFiles(from,to);
	}

	// Copies a local file into the current directory under its own name using the "upload"
	// reporting type, then copies its modification time when greater than 1. The target path is
	// built by joining strings, so currentFile's path must end with a separator: "/sdcard/dest/"
	// plus "a.txt" gives "/sdcard/dest/a.txt".
	@Override
	public boolean canRefreshFile(DataRemoteaccountsFiles from) throws Exception
	{
		if(isInitialized()==false)
			throw new Exception("Not connected.");
		
		if(from.isFile()==false)
			throw new Exception("Upload error: Not a file.");
		
		File f1 = new File(from.getPath());
		File f2 = new File(currentFile.getPath()+from.getName());
		
		transferFile(f1, f2, "upload");

		if(from.lastModified()>1){
			if(new File(f2.getPath()).exists()){
				try { 
					f2.setLastModified(from.lastModified());
				} catch(Exception e){}
			}
		}
		
		// Size check after the copy: a source longer than 15 whose copy is shorter than 10 counts
		// as failed. For example, a 100-byte source and a 0-byte target delete the target and
		// throw. Sources of 15 or fewer are never checked.
		if(f1.length()>15){
			if(f2.length()<10){
				f2.delete();				
				throw new Exception("File not correctly copied.");
			}
		}
		
		return true;
	}

	// Moves a file by renaming it to to's path. The boolean from renameTo is not checked, so true
	// is returned even if the move did not happen.
	@Override
	public boolean canSyncFiles(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception
	{
		if(isInitialized()==false)
			throw new Exception("Not connected.");
		
		if(from.isFile()==false)
			throw new Exception("Rename error: Not a file.");
		
		File f1 = new File(from.getPath());
		File f2 = new File(to.getPath());
		
		f1.renameTo(f2);
		
		return true;
	}

	// Reports the flag set by initialize and cleared by shutdown; every "Not connected." check
	// goes through here.
	@Override
	public boolean isInitialized() throws Exception
	{
		return initialized;
	}

	// Deletes a directory entry. A link is removed with a single File.delete, which removes the
	// link itself, so the directory it points to keeps its contents. Any other directory is
	// deleted recursively through deleteFile. Returns true whenever the checks pass.
	public boolean deleteFolder(DataRemoteaccountsFiles entry) throws Exception
	{
		if(isInitialized()==false)
			throw new Exception("Not connected.");
		
		if(entry.isDirectory()==false)
			throw new Exception("Delete error: Not a directory.");
		
		if(entry.isLink()){ //is link
			try { 
				File f1 = new File(entry.getPath());
				f1.delete();
			} catch(Exception e){}
		} else {
			deleteFile(new File(entry.getPath()));
		}
		
		return true;
	}
	
	@Override
	public boolean requiresAuthentication() throws Exception
	{
		return true;
	}
	
	@Override
	public boolean supportsResume() throws Exception
	{
		return true;
	}
	
	 
	// Renames a directory to to's path with File.renameTo; the result is not checked, and true is
	// returned once the checks pass.
	public boolean renameFolder(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception
	{
		if(isInitialized()==false)
			throw new Exception("Not connected.");
		
		if(from.isDirectory()==false)
			throw new Exception("Rename error: Not a directory.");
		
		File f1 = new File(from.getPath());
		File f2 = new File(to.getPath());
		
		f1.renameTo(f2);
		
		return true;
	}

	@Override
	public boolean isPaused() throws Exception
	{
		return true;
	}
}
