/*
 * Provides path-string helpers plus file and storage utilities. getStoragePath and isStorageUsable
 * probe Android storage. isStorageUsable draws on getStorageDirectories, which builds a set of
 * storage roots from environment variables, and on isDirectoryWritable, which tests a folder by
 * creating a temporary file named with joinPath. The string helpers split on '/' and mostly return
 * folder paths ending in a slash. Most file helpers turn exceptions into false, null or an empty
 * result, while readTextFile, writeTextFile and copyFile let them propagate.
 */
package com.seldetra.synchronizeultimate.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class StorageUtils {

	@SuppressLint("NewApi")
	public static String getStoragePath(Context c){
		// Tries the shared external storage root, then the app's external files folder, then its
		// internal files folder, and takes the first that reports writable. If none does, or an
		// exception is thrown, the empty string becomes "/" once the trailing slash is added.
		String return_ = "";
		
		try {
			String externalStorageState = Environment.getExternalStorageState();
			if(Environment.MEDIA_MOUNTED.equals(externalStorageState)){
				if(Environment.getExternalStorageDirectory().canWrite()) {
					return_ = Environment.getExternalStorageDirectory().getAbsolutePath();
				}
			}
			
			
			if(android.os.Build.VERSION.SDK_INT >= 8){
				if(return_.equals("")) {
					File externalFilesDir = c.getExternalFilesDir(null);
					if(externalFilesDir != null && externalFilesDir.canWrite()) {
						return_ = externalFilesDir.getAbsolutePath();
					}
				}
			}
			
			if(return_.equals("")){
				if(c.getFilesDir().canWrite()) {
					return_ = c.getFilesDir().getAbsolutePath();
				}
			}

		} catch (Exception e){
		}
		
		if(!return_.endsWith("/"))
			return_ += "/";
		
		return return_;
	}


	
	
	
	/**
	 * Splits the external storage path into folders when getStorageDirectories looks for a numeric
	 * user id.
	 */
	private static final Pattern DIR_SEPORATOR = Pattern.compile("/");

	
	// Below Lollipop always usable; otherwise every non-empty storage root must be writable
	public static boolean isStorageUsable() {
		boolean return_ =  true;
		
		try {
			if (android.os.Build.VERSION.SDK_INT < 21){
				return true;
			}
			
			if(!StorageUtils.isExternalStorageWritable())
				return false;

			// A root fails the check only if it lists at least one entry and the temp-file write
			// test fails, so an empty root is skipped. Any exception or Error, such as list()
			// returning null, ends the loop and the method reports true.
			for (String path : StorageUtils.getStorageDirectories()) {

				if(path==null || path.equals(""))
					continue;
				
				if (new File(path).list().length > 0 && !StorageUtils.isDirectoryWritable(path)){
					if (new File(path).list().length > 0){
						return false;
					}
				}
	        }
			
		} catch (Exception e) {
			return_ =  true;
			
		} catch (Error e) {
			return_ =  true;
			
		}
	    
    return return_;	
}



	
	public static String[] getStorageDirectories() throws Exception {
	    // Uses a set, so a path named by more than one variable is returned once; the order of the
	    // returned array is not defined.
	    final Set<String> rv = new HashSet<String>();

	    final String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
	    final String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
	    final String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");

	    // Primary physical SD-CARD (not emulated)
	    final String rawExternalStorageString = rawExternalStorage;

	    // Primary emulated SD-CARD
	    final String rawEmulatedStoragePath = rawEmulatedStorageTarget;

	    if(TextUtils.isEmpty(rawEmulatedStoragePath)) {
	        // Device has physical external storage; use plain paths.
	        if(TextUtils.isEmpty(rawExternalStorageString)) {
	            // EXTERNAL_STORAGE undefined; falling back to default.
	            rv.add("/storage/sdcard0");
	        } else {
	            rv.add(rawExternalStorageString);
	        }
	    } else {
	        // Device has emulated storage; external storage paths should have
	        // userId burned into them.
	    	final String rawUserId;
	        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
	            rawUserId = "";
	        } else {
	            // On emulated storage from API 17 up, a numeric last folder of the external path
	            // is taken as the user id. /storage/emulated/0 gives "0", so
	            // EMULATED_STORAGE_TARGET + "/0" is added. A non-numeric last folder adds the
	            // target alone.
	            final String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		        final String[] folders = DIR_SEPORATOR.split(path);
		        String lastFolder = folders[folders.length - 1];
		        boolean isDigit = false;
		        try {
		            Integer.valueOf(lastFolder);
		            isDigit = true;
		        } catch(NumberFormatException ignored) {
		        }
		        rawUserId = isDigit ? lastFolder : "";
	        }
	        // /storage/emulated/0[1,2,...]
	        if(TextUtils.isEmpty(rawUserId)) {
	            rv.add(rawEmulatedStoragePath);
	        } else {
	            rv.add(rawEmulatedStoragePath + File.separator + rawUserId);
	        }
	    }

	    // Add all secondary storages
	    if(!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
	        // All Secondary SD-CARDs split into array
	        final String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
	        // SECONDARY_STORAGE holds several roots joined by File.pathSeparator, and each one is
	        // added as its own entry.
	        Collections.addAll(rv, rawSecondaryStorages);
		}

	    return rv.toArray(new String[rv.size()]);
	}

	
	
	
	
	
	
	public static boolean isExternalStorageMounted() {
		String externalStorageState = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(externalStorageState)){
			return true;
		}
		return false;
	}
	
	public static boolean isExternalStorageWritable() {
		try {		
			return StorageUtils.isDirectoryWritable(Environment.getExternalStorageDirectory().getAbsolutePath());
			
		} catch (Exception e) {
			return false;
			
		} catch (Error e) {
			return false;
			
		}
	}
	
	public static boolean isDirectoryWritable(String path) {
		try {
			
			// A missing folder counts as writable. Otherwise the folder passes if creating
			// sync.temp inside it throws nothing, even when createNewFile returns false because
			// the file already exists; the file is then deleted.
			if(!new File(path).exists())
				return true;
			
			path = joinPath(path, "sync.temp");
			File f = new File(path);

			f.createNewFile();
			
			try {
				f.delete();
		
			} catch (Exception e) {
				
			} catch (Error e) {
				
			}
			
			return true;
		
			
		} catch (Exception e) {
			return false;
			
		} catch (Error e) {
			return false;
			
		}
	}
	
	public static boolean isPathWritable(String path) {
		try {
			// Unlike isDirectoryWritable, this only asks the file system for write permission and
			// creates nothing.
			return new File(path).canWrite();
		
		} catch (SecurityException e) {
			return false;
			
		}
	}
	
	// return last path segment
	public static String getLastPathSegment(String path) {
		if(path != null){
			// The leading slash of the last segment is kept, so "/a/b/" and "/a/b" both give "/b".
			// A path with no slash, such as "abc", is returned whole because lastIndexOf gives -1.
			if(path.endsWith("/")){
				path = path.substring(0, path.length()-1);

			}
			path = path.substring(Math.max(path.lastIndexOf('/'), 0));
			return path;
			
		}else{
			return "";
			
		}
	}

	public static String getParentPath(String path) {
		if(path.equals("/"))
			return "";
		
		// Cuts after the last slash, first dropping one trailing slash for folder paths. "/a/b"
		// and "/a/b/" both give "/a/". "b" with no slash gives "", which then becomes "/".
		if(!path.endsWith("/")){
			path = path.substring(0, path.lastIndexOf("/") + 1);

		}else{
			if(path.endsWith("/")){
				path = path.substring(0, path.length()-1);
			}
			path = path.substring(0, path.lastIndexOf("/") + 1);
				
		}

		if(!path.endsWith("/"))
			path = path + "/";
		
		if(path.equals("/"))
			return "/";
		
		return path;
	}
	
	public static int getPathDepth(String a){
		if(a.startsWith("/"))
			a = a.substring(1, a.length());
		if(a.endsWith("/"))
			a = a.substring(0, a.length()-1);
		
		if(a.equals(""))
			return 0;
		
		// Counts segments after trimming one slash from each end: "/a/b/" gives 2, and "/" gives
		// 0.
		return a.split(java.util.regex.Pattern.quote("/")).length;
	}

	public static String getPathPrefix(String path, int depth){
		// This flag is set when the input had no trailing slash, so that a prefix covering every
		// segment gets that slash removed again.
		boolean isfolder = false;
		if(path.endsWith("/")){
			
		}else{
			path=path+"/";
			isfolder = true;
		}
			
		if(depth > getPathDepth(path))
			return "";
		
		int startfrom = 0;
		if(path.startsWith("/"))
			startfrom = 1;
		
		// Each pass moves past the next slash. For "/a/b/c/" and depth 2, startfrom goes 1, 3, 5
		// and the prefix is "/a/b/". Depth 3 gives "/a/b/c/", trimmed to "/a/b/c" when the input
		// was "/a/b/c". A depth beyond the path's depth returns "".
		for (int x = 1; x<=depth; x++) {
			startfrom = path.indexOf("/",startfrom)+1;
		}
		
		String return_ = path.substring(0, startfrom);
		if(isfolder){
			if(getPathDepth(path) == depth){
				if(return_.endsWith("/")){
					return_ = return_.substring(0, return_.length()-1);
				}
			}
		}
		
		return return_;
		
	}

	public static String normalizeDirPath(String dirpath) {
		if(!dirpath.endsWith("/")){
			dirpath = dirpath + "/";
		}
		if(!dirpath.startsWith("/")){
			dirpath = "/" + dirpath;
		}
		return  dirpath;
	}

	public static String getPathSegment(String path, int pos){
		if(path.startsWith("/"))
			path = path.substring(1, path.length());
		if(path.endsWith("/"))
			path = path.substring(0, path.length()-1);
		
		if(path.equals(""))
			return "";
		
		String[] r = path.split(java.util.regex.Pattern.quote("/"));
		// pos is 1-based: "/a/b/" with pos 2 gives "b", and with pos 3 gives "".
		if(pos <= r.length){
			return r[pos-1];
		}
		return "";
	}


	public static String appendPath(String a, String b) {
		
		// Paths starting with http, nfs, webdav, smb or a backslash keep their start, and all
		// others get a leading slash. The result always ends in a slash: appendPath("x", "/y")
		// gives "/x/y/".
		if(!a.startsWith("/") && !a.startsWith("http") && !a.startsWith("\\") && !a.startsWith("nfs") && !a.startsWith("webdav") && !a.startsWith("smb"))
			a = "/" + a;
		
		if(!a.endsWith("/"))
			a = a + "/";
		
		if(b.equals("") || b.equals("/"))
			return a;
		
		if(b.startsWith("/"))
			b = b.substring(1, b.length());
		if(!b.endsWith("/"))
			b = b + "/";
		return a+b;
		
	}

    public static boolean changePermissions(String path, String parm) throws Exception {
    	Process process = null;
    	try {
    		process = Runtime.getRuntime().exec("chmod " + parm + " " + path);
    	} catch (Exception e) {
		}
    	
    	try {
    		// Waits 100 ms and then destroys the chmod process whether or not it has finished.
    		// Every failure is caught, so the method returns true in every case.
    		Thread.sleep(100);
    	} catch (Exception e) {
		}
    	
    	try {
    		process.destroy();
    	} catch (Exception e) {
		}
    	
    	return true;
    	
    }

	public static String joinPath(String a, String b) {
		// Follows the same rules as appendPath, except that b gets no trailing slash.
		// joinPath("/x", "y") gives "/x/y", and an empty b or "/" returns a with its trailing
		// slash.
		if(!a.startsWith("/") && !a.startsWith("http") && !a.startsWith("\\") && !a.startsWith("nfs") && !a.startsWith("webdav") && !a.startsWith("smb"))
			a = "/" + a;
		if(!a.endsWith("/"))
			a = a + "/";
		
		if(b.equals("") || b.equals("/"))
			return a;
		
		if(b.startsWith("/"))
			b = b.substring(1, b.length());
		return a+b;
	}
	
	public static boolean fileExists(String path) {
		try {
			if (new File(path).exists())
				return true;

		} catch (Exception e) {

		}

		return false;
	}

	public static String readTextFile(String path) throws Exception {
	    File f = new File(path);
	    FileReader fr = new FileReader(f);
	    BufferedReader reader = new BufferedReader(fr);
	    String line = "";

	    String return_ = "";
	    while ((line = reader.readLine()) != null) {
	    	// Every line, the last one included, gets "\r\n", whatever line ending the file used.
	    	return_ = return_ + line + "\r\n";
	    }
	    reader.close();
	    
	    return return_;

	}
	
	public static void writeTextFile(String path, String data) throws Exception {
		FileWriter fw=new FileWriter(path);
    	fw.write(data );
    	fw.close();
	}


    public static boolean deleteRecursively(File base) {
    	return deleteTree(base, false);
    }
	
	public static boolean deleteTree(java.io.File f, boolean delfolder) {

		boolean result = false;
		// Children are removed through deleteRecursively, which passes false, so nested folders
		// are deleted too. With delfolder true, only the contents of f are removed and f itself
		// stays. The result is true only when f is not a directory; a folder gives false even
		// after it is removed.
		if ((f != null) && f.isDirectory()) {
			String as[] = f.list();
			if (as != null) {
				for (int i = 0; i < as.length; i++){
					if(!as[i].equals("..") && !as[i].equals(".")){
						deleteRecursively(new File(f, as[i]));
					}
				}
			}

			if (!delfolder)
				try {
					f.delete();
				} catch (Exception e) {
				}
		} else if ((f != null) && !f.isDirectory()) {
			try {
				f.delete();
			} catch (Exception e) {
			}
			result = true;
		}

		return result;
	}
    
    public static byte[] readFileBytes(File file) {
    	try {
    		InputStream is = new FileInputStream(file);
    	    // The buffer is sized to the file length cast to int. A read that ends short of that
    	    // length returns null, as does any exception.
    	    byte[] bytes = new byte[(int)file.length()];
    	    int offset = 0;
    	    int numRead = 0;
    	    while (offset < bytes.length && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
    	        offset += numRead;
    	    }
    	    if (offset < bytes.length) {
    	        is.close();
    	        return null;
    	    }
    	    is.close();
    	    return bytes;
    	    
		} catch (Exception e) {
			return null;
		}
	}

	// unit is picked from the number of decimal digits, value is rounded up to two decimals
	public static String formatFileSize(long size) {
		String hrSize = "";
		int length=0;
		try {			
			length=String.valueOf(size).length();
		} catch (Exception e1) {
			length = 0;
		}
		
		double value = 0.0;
		
		// A zero or negative size leaves value at 0.0 with no unit, giving "0.0 ". Otherwise the
		// digit count picks the unit. 1500 has 4 digits, so 1500/1024 = 1.4648..., times 100
		// rounds up to 147, giving "1.47 KB". 1000 gives "0.98 KB" because the unit changes at
		// four digits, not at 1024.
		if(size > 0){
			if(length<4){
				value = Math.abs((double) size);
				hrSize = "Byte(s)";
			}else if(length >= 4 && length <=6){
				value = Math.abs(size / 1024.0);
				hrSize = "KB";
			}else if(length >= 7 && length <=9){
				value = Math.abs(size / 1048576.0);
				hrSize = "MB";
			}else if(length >= 10 && length <=12){
				value = Math.abs(size / 1073741824.0);
				hrSize = "GB";
			}else if(length >= 13 && length <=15){
				value = Math.abs(size / Math.pow(1024, 4));
				hrSize = "TB";
			}else if(length >= 16 && length <=18){
				value = Math.abs(size / Math.pow(1024, 5));
				hrSize = "PB";
			}else if(length >= 19 && length <=21){
				value = Math.abs(size / Math.pow(1024, 6));
				hrSize = "EB";
			}else if(length >= 22 && length <=24){
				value = Math.abs(size / Math.pow(1024, 7));
				hrSize = "ZB";
			}else if(length >= 25 && length <=27){
				value = Math.abs(size / Math.pow(1024, 8));
				hrSize = "YB";
			}else if(length >= 28 && length <=30){
				value = Math.abs(size / Math.pow(1024, 9));
				hrSize = "BB";
			}else if(length >= 31){
				value = Math.abs(size / Math.pow(1024, 10));
				hrSize = "GB";
			}
		}
		
		double d = value * 100;
		try {
			d = Math.ceil(d);
		} catch (Exception e) {
		
		}
		
		return d/100 + " " + hrSize;
	}


	public static boolean writeBytesToFile(File file, byte[] bytes) {
		try {
	
		    // Failures are logged and reported as false rather than thrown.
		    FileOutputStream out = new FileOutputStream(file);
		    out.write(bytes);
		    out.flush();
		    out.close();
		    
		    return true;
		    
		} catch (Exception e) {
			Log.e("setBytesToFile", "setBytesToFile", e);
			
		}
		
		return false;
	}
	
	public static void copyFile(File src, File dst) throws IOException {
	    InputStream in = new FileInputStream(src);
	    OutputStream out = new FileOutputStream(dst);

	    // Transfer bytes from in to out
	    byte[] buf = new byte[1024];
	    int len;
	    // Copies in 1 KB chunks until read reports no more bytes.
	    while ((len = in.read(buf)) > 0) {
	        out.write(buf, 0, len);
	    }
	    in.close();
	    out.close();
	}
}
