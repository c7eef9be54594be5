/*
 * Heuristically reports whether the device appears rooted by running a chain of independent checks
 * and returning true at the first match. Each check sits in its own try block, so a check that
 * throws is skipped and the scan goes on. false means none of the checks matched, including when
 * every check failed.
 */
package com.seldetra.synchronizeultimate.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.Map;

public class RootChecker {
	  
	  @SuppressLint("SdCardPath")
	public static boolean isDeviceRooted(Context context) {
	    try{
	        String buildTags = Build.TAGS;
	        // Build tags containing test-keys mark a build signed with test keys.
	        if (buildTags != null && buildTags.contains("test-keys")) {
	            return true;
	        }
	    }catch(Exception e){}
	    try{
	        if ((new File("/system/app/Superuser.apk")).exists()) {
	            return true;
	        }
	    }catch(Exception e){}
	    try{
	        Map<String, String> env = System.getenv();
	        if(env!=null){
	            String path = env.get("PATH");
	            if(path!=null){
	                // Every PATH directory is probed for an su file, e.g. PATH /sbin:/system/bin
	                // checks /sbin/su and /system/bin/su.
	                String[] dirs = path.split("\\:");
	                for (String dir : dirs) {
	                    String su = dir+ "/su";
	                    if ((new File(su)).exists())
	                        return true;
	                }
	            }
	        }
	    }catch(Exception e){}
	    try{
	        String version = System.getProperty("os.version");
	        if (version.contains("cyanogenmod")) 
	        	return true;
	    }catch(Exception e){}
	    try{
	        if (context.getPackageManager().hasSystemFeature("com.cyanogenmod.android")) 
	        	return true;
	    }catch(Exception e){}
	    try{
	        // Fixed directories are probed as well, whether or not PATH lists them; each entry
	        // ends in a slash so su is appended directly.
	        String[] dirs = new String[8];
	        dirs[0]="/sbin/";
	        dirs[1]="/system/bin/";
	        dirs[2]="/system/xbin/";
	        dirs[3]="/data/local/xbin/";
	        dirs[4]="/data/local/bin/";
	        dirs[5]="/system/sd/xbin/";
	        dirs[6]="/system/bin/failsafe/";
	        dirs[7]="/data/local/";
	        for (String dir : dirs) {
	            String su = dir+ "su";
	            if ((new File(su)).exists())
	                return true;
	        }
	    }catch(Exception e){}
	    try{
	        String[] dirs = new String[4];
	        dirs[0]="/data/data/";
	        // Goes two levels above the app's files directory, e.g. /data/user/0/app/files gives
	        // /data/user/0/, so the listed package folders are sought beside this app's own data.
	        dirs[1]=context.getFilesDir().getParentFile().getParent() + "/";
	        dirs[2]=Environment.getExternalStorageDirectory() + "/data/";
	        dirs[3]=Environment.getExternalStorageDirectory() + "/data/data/";
	        for (String dir : dirs) {
		    	// The inner try lets one failing base directory not skip the remaining ones.
		    	try{
		            String suDir0 = dir+ "com.noshufou.android.su/";
		            String suDir1 = dir+ "com.noshufou.android.su.elite/";
		            String suDir2 = dir+ "com.noshufou.android.su.fixer/";
		            String suDir3 = dir+ "eu.chainfire.supersu/";
		            String suDir4 = dir+ "eu.chainfire.supersu.pro/";
		            if ((new File(suDir0)).exists())
		                return true;
		            if ((new File(suDir1)).exists())
		                return true;
		            if ((new File(suDir2)).exists())
		                return true;
		            if ((new File(suDir3)).exists())
		                return true;
			    	if ((new File(suDir4)).exists())
		                return true;
		    	}catch(Exception e){}
	        }
		}catch(Exception e){}
	
	    return false;
	}
}
