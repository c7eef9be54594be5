/*
 * Starts serviceAll after the device boots, but only when the saved start-on-boot setting is on
 * and the service is not already running. Any exception, including from a null action, is caught
 * and dropped, so a failure never escapes the receiver.
 */
package com.seldetra.synchronizeultimate.views.general;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.seldetra.synchronizeultimate.util.DialogHelper;
import com.seldetra.synchronizeultimate.util.SettingsStorage;
import com.seldetra.synchronizeultimate.serviceAll;

public class viewBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	try {
    		String action = "";
    		try {
    			action = intent.getAction();
    		} catch (Exception e) {
    		}
    		
	        String tmpstring1 = "Start 2: " + action;
	        
	        boolean starttheservice = false;
    		// The standard boot action and QUICKBOOT_POWERON are handled alike; any other action
    		// leaves starttheservice false.
    		if(action.equals("android.intent.action.BOOT_COMPLETED"))
    			starttheservice = true;
    		if(action.equals("android.intent.action.QUICKBOOT_POWERON"))
    			starttheservice = true;
    
    		// With short-circuit evaluation, settings are loaded from storage only when a boot
    		// action arrived.
    		if(starttheservice && SettingsStorage.loadAllSettings(context)._data_settings.settings_startonboot) {
	        	try {
	        		if(!DialogHelper.isServiceRunning(context)) {
	    	        	Intent service1 = new Intent(context, serviceAll.class);
	    	        	service1.putExtra("type", "boot");
	    	            service1.putExtra("what", "startstop");
	    	            context.startService(service1);
	        		}
	    		} catch (Exception e) {
	    		    Log.e("viewBR boot", "Start 6", e);
	    		}
	        }
	        
    	} catch (Exception e) {
    		String tmpstring1 = "err:" + e.getMessage();
    	}
    	        
    }
}
