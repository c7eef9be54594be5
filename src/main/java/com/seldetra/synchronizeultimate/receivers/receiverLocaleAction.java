/*
 * Carries out a plug-in action fired by an automation host, and ignores any broadcast other than
 * FIRE_SETTING. It reads the stored setting bundle and acts on its SETT_DOWHAT value. The fixed
 * values start, stop or toggle serviceAll, or open viewStart1 on a given view. Any other value is
 * forwarded to serviceAll as a start/stop command for the listed sync profiles.
 */
package com.seldetra.synchronizeultimate.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.seldetra.synchronizeultimate.util.DialogHelper;
import com.seldetra.synchronizeultimate.serviceAll;
import com.seldetra.synchronizeultimate.viewStart1;

public class receiverLocaleAction extends BroadcastReceiver {
    Bundle bundle;

    @Override
    public void onReceive(Context context, Intent intent) {
	    String doWhat;

	    if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction()))
	        return;

	    if (intent.getExtras()!=null) {
	    	// Any exception while reading the extra is swallowed. The empty Bundle below then
	    	// takes over, so SETT_DOWHAT reads as null and the method returns without acting.
	    	try {
	    		bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
	    	} catch (Exception e) { }
	    }
	    
	    if (bundle==null)
	    	bundle = new Bundle();
	    
	    doWhat = bundle.getString("SETT_DOWHAT");
	    if (doWhat==null)
	    	return;
	    	
	    if (doWhat.equals("startservice"))
	    {
	    	try
	    	{
	    		context.startService(new Intent(context, serviceAll.class));
			}
			catch (Exception e)
			{
			}
	    }
	    else if (doWhat.equals("stopservice"))
	    {
	    	try
	    	{
	    		context.stopService(new Intent(context, serviceAll.class));
			}
			catch (Exception e)
			{
			}
	    }
	    else if (doWhat.equals("switchservice"))
	    {
	    	// The current running state reported by DialogHelper decides the direction of the
	    	// toggle: a running service is stopped and a stopped one is started.
	    	boolean runn = DialogHelper.isServiceRunning(context);
	    	try
	    	{
	    		if (runn)
	    			context.stopService(new Intent(context, serviceAll.class));
	    		else
	    			context.startService(new Intent(context, serviceAll.class));
			}
			catch (Exception e)
			{
			}
	    }
	    else if (doWhat.equals("showview"))
	    {
	    	String view = bundle.getString("SETT_SHOWVIEW_WHAT");
			if (view==null)
				view = "";
			
			Intent i1 = new Intent(context, viewStart1.class);
			i1.putExtra("_startup_viewwhat", view);
			// FLAG_ACTIVITY_NEW_TASK is needed because the receiver's context is not an activity.
			i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i1);
	    }
	    else if (doWhat.equals("showfilemanagersession"))
	    {
	    	// The view extra is fixed to filemanager_session, and the session name travels in its
	    	// own extra. A missing name becomes an empty string.
	    	String view = bundle.getString("SETT_FILEMANAGERSESSION_WHAT");
			if (view==null)
				view = "";

			Intent i1 = new Intent(context, viewStart1.class);
			i1.putExtra("_startup_viewwhat", "filemanager_session");
			i1.putExtra("_startup_filemanager_session", view);
			i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i1);
	    }
	    else
	    {
			// For any other value, doWhat itself becomes the service's dowhat, so values are not
			// checked here but left to serviceAll. The profile ids come with it, as an empty array
			// when SETT_SYNC_WHAT is absent.
			String sync[] = bundle.getStringArray("SETT_SYNC_WHAT");
			if (sync==null)
				sync = new String[0];
			
			Intent s_intent = new Intent(context, serviceAll.class);
			s_intent.putExtra("req_from", "locale");

			s_intent.putExtra("what", "startstop");
			s_intent.putExtra("type", "locale");

			s_intent.putExtra("uniqueids", sync);
			s_intent.putExtra("dowhat", doWhat);
			context.startService(s_intent);
	    }

        return;
    }
}
