/*
 * Answers condition queries from an automation host by setting the broadcast result code to
 * satisfied, unsatisfied or unknown. onReceive checks for the QUERY_CONDITION action, fills the
 * fields bundle and pb, then branches on SETT_LOCALE_TYPE. A "condition" goes to checkCondition,
 * which judges the state saved in ActivityHelper under "locale1". An "event" goes to checkEvent,
 * which judges the data carried in pb. Both methods read the fields, so onReceive must set them
 * first, and a query that matches no branch ends as unknown.
 */
package com.seldetra.synchronizeultimate.receivers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.seldetra.synchronizeultimate.util.DialogHelper;
import com.seldetra.synchronizeultimate.util.ActivityHelper;

import java.util.ArrayList;

public class receiverLocaleCondition extends BroadcastReceiver {
    // Locale/Tasker plug-in result codes
    private static final int RESULT_CONDITION_SATISFIED = 16;
    private static final int RESULT_CONDITION_UNSATISFIED = 17;
    private static final int RESULT_CONDITION_UNKNOWN = 18;

    /**
     * bundle holds the plug-in's saved settings under SETT_* keys, and pb holds the pass-through
     * data of the triggering event. onReceive replaces either one with an empty Bundle when it is
     * missing.
     */
    Bundle bundle, pb;

    /**
     * Judges saved state rather than an event. type and type_sub name the last thing reported, and
     * the running and not-running profile lists are stored as ';'-separated strings. The service
     * checks return before those lists are parsed. The "all" checks first trust type and then fall
     * back to the lists. The per-profile checks compare the SETT_SYNC_WHAT ids against the lists.
     */
    @SuppressLint("NewApi")
    public void checkCondition(Context context)
    {
    	String doWhat, type, type_sub, sync_uniqueid, syncprofiles_running, syncprofiles_notrunning_1, doWhatLine, typeLine, typeSubLine;

    	boolean is_running = false;

    	doWhat = bundle.getString("SETT_DOWHAT");
	    if (doWhat==null)
	    {
	    	setResultCode(RESULT_CONDITION_UNKNOWN);
	    	return;
	    }

	    doWhatLine = ">_SETT_DOWHAT:" + doWhat + "<";

	    ActivityHelper ah = new ActivityHelper(context, "locale1");

        type = ah.getString("_type", "");
		type_sub = ah.getString("_type_sub", "");

		typeLine = ">_type:" + type + "<";
		typeSubLine = ">_type_sub:" + type_sub + "<";

    	if (doWhat.equals("servicerunning"))
		{
    		// A saved service/stopped report is taken as final. Otherwise the live state from
    		// DialogHelper decides, so a saved type of "allsyncprofiles" with the service up gives
    		// satisfied.
    		if (type.equals("service") && type_sub.equals("stopped"))
    		{
    			//not running
    			setResultCode(RESULT_CONDITION_UNSATISFIED);
    		}
    		else
    		{
	    		is_running = DialogHelper.isServiceRunning(context);
	    		if (is_running)
	    		{
	    			//running
	        			setResultCode(RESULT_CONDITION_SATISFIED);
	    		}
	    		else
	    		{
	    			//not running
	    			setResultCode(RESULT_CONDITION_UNSATISFIED);
	    		}
    		}
    		return;
		}
		else if (doWhat.equals("servicenotrunning"))
		{
			if (type.equals("service") && type_sub.equals("stopped"))
			{
    			setResultCode(RESULT_CONDITION_SATISFIED);
			}
			else
			{
	    		is_running = DialogHelper.isServiceRunning(context);
	    		if (!is_running)
	    		{
	        			setResultCode(RESULT_CONDITION_SATISFIED);
	    		}
	    		else
	    		{
	    			setResultCode(RESULT_CONDITION_UNSATISFIED);
	    		}
			}
    		return;
		}

		sync_uniqueid = ah.getString("_sync_uniqueid", "");

		syncprofiles_running = ah.getString("_syncprofiles_running", "");
		final ArrayList<String> syncprofiles_running_1 = new ArrayList<String>();
		// split keeps empty pieces between separators, so blank pieces are skipped. For example,
		// "a;;b;" yields [a, b] and an empty string yields an empty list. Kept pieces are not
		// trimmed, so " a" is stored with its space.
		for (final String this1 : syncprofiles_running.split(";"))
		{
			if (this1.trim().equals("")) continue;
			syncprofiles_running_1.add(this1);
		}

		syncprofiles_notrunning_1 = ah.getString("_syncprofiles_notrunning", "");
		final ArrayList<String> syncprofiles_notrunning = new ArrayList<String>();
		for (final String this1 : syncprofiles_notrunning_1.split(";"))
		{
			if (this1.trim().equals("")) continue;
			syncprofiles_notrunning.add(this1);
		}
		
		if (doWhat.equals("allsyncrunning"))
		{
			// A saved all-started report answers at once. Otherwise every profile counts as
			// running exactly when the not-running list is empty.
			if (type.equals("allsyncprofiles") && type_sub.equals("started"))
			{
				//running
    			setResultCode(RESULT_CONDITION_SATISFIED);
			}
			else
			{
				//als er geen not_running syncs zijn
				if (syncprofiles_notrunning.size()==0)
				{
					//running
	    			setResultCode(RESULT_CONDITION_SATISFIED);
				}
				else
				{
					//not running
					setResultCode(RESULT_CONDITION_UNSATISFIED);
				}
			}
			return;
		}
		else if (doWhat.equals("allsyncnotrunning"))
		{
			// This mirrors allsyncrunning: a saved all-stopped report, or an empty running list,
			// is enough.
			if (type.equals("allsyncprofiles") && type_sub.equals("stopped"))
			{
				//not running
    			setResultCode(RESULT_CONDITION_SATISFIED);
			}
			else
			{
				//als er geen running syncs zijn
				if (syncprofiles_running_1.size()==0)
				{
					//not running
	    			setResultCode(RESULT_CONDITION_SATISFIED);
				}
				else
				{
					//running
					setResultCode(RESULT_CONDITION_UNSATISFIED);
				}
			}
			return;
		}

		if (doWhat.equals("syncrunning"))
		{
			// With an empty running list, this fails even when SETT_SYNC_WHAT is empty. A saved
			// all-started report then succeeds before the id list is read.
			if (syncprofiles_running_1.size()==0)
			{
				//not running
				setResultCode(RESULT_CONDITION_UNSATISFIED);
				return;
			}
			else if (type.equals("allsyncprofiles") && type_sub.equals("started"))
			{
				//running
    			setResultCode(RESULT_CONDITION_SATISFIED);
    			return;
			}

			//loop threw elke profile en kijk of die in syncprofiles_running_1 zitten
			String sync[] = bundle.getStringArray("SETT_SYNC_WHAT");
			if (sync==null)
				sync = new String[0];
 
			// For a single-profile setting, a last report of that very profile starting counts as
			// running, whether or not the running list includes it.
			if (sync.length==1 && type.equals("syncprofile") && type_sub.equals("started"))
			{
				if (sync[0].equals(sync_uniqueid))
				{
					setResultCode(RESULT_CONDITION_SATISFIED);
					return;
				}
			}

			// Every requested id must be in the running list. For example, SETT_SYNC_WHAT [a, b]
			// with running list [a] fails at b. An empty SETT_SYNC_WHAT passes the loop and is
			// satisfied.
			for (final String sync1 : sync)
			{
				if (!syncprofiles_running_1.contains(sync1))
				{
					//not running
					setResultCode(RESULT_CONDITION_UNSATISFIED);
					return;
				}
			}
			
			//running
    		setResultCode(RESULT_CONDITION_SATISFIED);
			return;
		}
		else if (doWhat.equals("syncnotrunning"))
		{
			// This mirrors syncrunning but uses the not-running list and stopped reports; an empty
			// not-running list always gives unsatisfied.
			if (syncprofiles_notrunning.size()==0)
			{
				//running
				setResultCode(RESULT_CONDITION_UNSATISFIED);
				return;
			}
			else if (type.equals("allsyncprofiles") && type_sub.equals("stopped"))
			{
				//not running
    			setResultCode(RESULT_CONDITION_SATISFIED);
    			return;
			}
			//loop threw elke profile en kijk of die in syncprofiles_notrunning zitten
			String sync[] = bundle.getStringArray("SETT_SYNC_WHAT");
			if (sync==null)
				sync = new String[0];

			if (sync.length==1 && type.equals("syncprofile") && type_sub.equals("stopped"))
			{
				if (sync[0].equals(sync_uniqueid))
				{
					setResultCode(RESULT_CONDITION_SATISFIED);
					return;
				}
			}
			
			for (final String sync1 : sync)
			{
				if (!syncprofiles_notrunning.contains(sync1))
				{
					setResultCode(RESULT_CONDITION_UNSATISFIED);
					return;
				}
			}
			
			//not running
    		setResultCode(RESULT_CONDITION_SATISFIED);
			return;
		}
		
		//als we hier zijn dan is er geen match gevonden, set result code to unknown
		setResultCode(RESULT_CONDITION_UNKNOWN);
    }
    
    /**
     * Judges the event that triggered the query, taken from pb rather than saved state. A
     * MESSAGE_ID of zero, which is also what an absent key gives, yields unknown. Each branch
     * matches only when doWhat and the event's type fit together, so an event of another kind
     * falls through to unknown rather than unsatisfied.
     */
    public void checkEvent(Context context)
    {
    	String doWhat, type, type_sub, sync_uniqueid;

    	boolean did_error, did_cancel, did_something, allowedtorun;
    	ArrayList<String> running;
    	ArrayList<String> notrunning;

    	doWhat = bundle.getString("SETT_DOWHAT");
	    if (doWhat==null)
	    {
	    	setResultCode(RESULT_CONDITION_UNKNOWN);
	    	return;
	    }

	    int msid = pb.getInt("net.dinglisch.android.tasker.MESSAGE_ID");
	    if (msid==0)
	    {
	    	setResultCode(RESULT_CONDITION_UNKNOWN);
	    	return;
	    }

	    // Absent keys give null here, or false for the booleans. Precondition: once MESSAGE_ID is
	    // set, pb must carry _type and _type_sub, and the branches that read the lists must also
	    // find _syncprofiles_running and _syncprofiles_notrunning.
	    type = pb.getString("_type");
		type_sub = pb.getString("_type_sub");
		sync_uniqueid = pb.getString("_sync_uniqueid");
		did_error = pb.getBoolean("_did_error");
		did_cancel = pb.getBoolean("_did_cancel");
		did_something = pb.getBoolean("_did_something");
		allowedtorun = pb.getBoolean("_allowedtorun");

		running = pb.getStringArrayList("_syncprofiles_running");
		notrunning = pb.getStringArrayList("_syncprofiles_notrunning");

		if (doWhat.equals("servicestarted") && type.equals("service"))
		{
			//started (service)
			if (type_sub.equals("started"))
			{
				//started
				setResultCode(RESULT_CONDITION_SATISFIED);
				return;
			}
			else
			{
				//not started
				setResultCode(RESULT_CONDITION_UNSATISFIED);
				return;
			}
		}
		else if (doWhat.equals("servicestopped") && type.equals("service"))
		{
			//stopped (service)
			if (type_sub.equals("stopped"))
			{
				//stopped
				setResultCode(RESULT_CONDITION_SATISFIED);
				return;
			}
			else
			{
				//not stopped
				setResultCode(RESULT_CONDITION_UNSATISFIED);
				return;
			}
		}
		else if (doWhat.equals("allsyncstarted") && ((
				type.equals("allsyncprofiles") && type_sub.equals("started"))
				|| (type.equals("syncprofile") && type_sub.equals("started")
				)))
		{
			//all started
			if (type.equals("allsyncprofiles") && type_sub.equals("started"))
			{
				//all started
				setResultCode(RESULT_CONDITION_SATISFIED);
				return;
			}
			else if (notrunning.size()==0)
			{
				//all started
				setResultCode(RESULT_CONDITION_SATISFIED);
				return;
			}
			else
			{
				//not all started
				setResultCode(RESULT_CONDITION_UNSATISFIED);
				return;
			}
		}
		else if (doWhat.equals("allsyncstopped") && ((
				type.equals("allsyncprofiles") && type_sub.equals("stopped"))
				|| (type.equals("syncprofile") && type_sub.equals("stopped")
				)))
		{
			//all stopped
			if (type.equals("allsyncprofiles") && type_sub.equals("stopped"))
			{
				//all stopped
				setResultCode(RESULT_CONDITION_SATISFIED);
				return;
			}
			else if (running.size()==0)
			{
				//all stopped
				setResultCode(RESULT_CONDITION_SATISFIED);
				return;
			}
			else
			{
				//not all stopped
				setResultCode(RESULT_CONDITION_UNSATISFIED);
				return;
			}
		}
		else if (doWhat.equals("syncstarted") && ((
				type.equals("syncprofile") && type_sub.equals("started"))
				|| (type.equals("allsyncprofiles") && type_sub.equals("started")
				)))
		{
			//some started
			if (running.size()==0)
			{
				//not all started
				setResultCode(RESULT_CONDITION_UNSATISFIED);
				return;
			}
			else if (type.equals("allsyncprofiles") && type_sub.equals("started"))
			{
				//some started
				setResultCode(RESULT_CONDITION_SATISFIED);
				return;
			}

			String sync[] = bundle.getStringArray("SETT_SYNC_WHAT");
			if (sync==null)
				sync = new String[0];

			if (sync.length==1 && type.equals("syncprofile") && type_sub.equals("started"))
			{
				if (sync[0].equals(sync_uniqueid))
				{
					//some started
					setResultCode(RESULT_CONDITION_SATISFIED);
					return;
				}
			}

			for (final String sync1 : sync)
			{
				if (!running.contains(sync1))
				{
					//not all started
					setResultCode(RESULT_CONDITION_UNSATISFIED);
					return;
				}
			}

			//some started
			setResultCode(RESULT_CONDITION_SATISFIED);
			return;
		}
		else if (doWhat.equals("syncstopped") && ((
				type.equals("syncprofile") && type_sub.equals("stopped"))
				|| (type.equals("allsyncprofiles") && type_sub.equals("stopped")
				)))
		{
			//some stopped
			if (notrunning.size()==0)
			{
				//not all stopped
				setResultCode(RESULT_CONDITION_UNSATISFIED);
				return;
			}
			else if (type.equals("allsyncprofiles") && type_sub.equals("stopped"))
			{
				//some stopped
				setResultCode(RESULT_CONDITION_SATISFIED);
				return;
			}

			String sync[] = bundle.getStringArray("SETT_SYNC_WHAT");
			if (sync==null)
				sync = new String[0];

			if (sync.length==1 && type.equals("syncprofile") && type_sub.equals("stopped"))
			{
				if (sync[0].equals(sync_uniqueid))
				{
					//some stopped
					setResultCode(RESULT_CONDITION_SATISFIED);
					return;
				}
			}

			for (final String sync1 : sync)
			{
				if (!notrunning.contains(sync1))
				{
					//not all stopped
					setResultCode(RESULT_CONDITION_UNSATISFIED);
					return;
				}
			}

			//some stopped
			setResultCode(RESULT_CONDITION_SATISFIED);
			return;
		}
		else if (doWhat.equals("syncstopped_ok"))
		{
			//some stopped without errors or cancel
			String sync[] = bundle.getStringArray("SETT_SYNC_WHAT");
			if (sync==null)
				sync = new String[0];

			// The syncstopped_* outcomes apply only to a single-profile setting whose profile is
			// the one that just stopped. A multi-profile setting, or any other event, gives
			// unsatisfied rather than unknown.
			if (sync.length==1 && type.equals("syncprofile") && type_sub.equals("stopped"))
			{
				// "ok" requires no error, no cancel and allowedtorun. The error variant differs
				// only in requiring did_error, while the cancel and didsomething variants test
				// their single flag alone.
				if (sync[0].equals(sync_uniqueid) && !did_error && !did_cancel && allowedtorun)
				{
					//some stopped
					setResultCode(RESULT_CONDITION_SATISFIED);
					return;
				}
			}

			setResultCode(RESULT_CONDITION_UNSATISFIED);
			return;
		}
		else if (doWhat.equals("syncstopped_error"))
		{
			//some stopped with errors
			String sync[] = bundle.getStringArray("SETT_SYNC_WHAT");
			if (sync==null)
				sync = new String[0];

			if (sync.length==1 && type.equals("syncprofile") && type_sub.equals("stopped"))
			{
				if (sync[0].equals(sync_uniqueid) && did_error && !did_cancel && allowedtorun)
				{
					//some stopped
					setResultCode(RESULT_CONDITION_SATISFIED);
					return;
				}
			}

			setResultCode(RESULT_CONDITION_UNSATISFIED);
			return;
		}
		else if (doWhat.equals("syncstopped_cancel"))
		{
			//some stopped with cancel
			String sync[] = bundle.getStringArray("SETT_SYNC_WHAT");
			if (sync==null)
				sync = new String[0];

			if (sync.length==1 && type.equals("syncprofile") && type_sub.equals("stopped"))
			{
				if (sync[0].equals(sync_uniqueid) && did_cancel)
				{
					//some stopped
					setResultCode(RESULT_CONDITION_SATISFIED);
					return;
				}
			}

			setResultCode(RESULT_CONDITION_UNSATISFIED);
			return;
		}
		else if (doWhat.equals("syncstopped_didsomething"))
		{
			//some stopped and didsomething
			String sync[] = bundle.getStringArray("SETT_SYNC_WHAT");
			if (sync==null)
				sync = new String[0];

			if (sync.length==1 && type.equals("syncprofile") && type_sub.equals("stopped"))
			{
				if (sync[0].equals(sync_uniqueid) && did_something)
				{
					//some stopped
					setResultCode(RESULT_CONDITION_SATISFIED);
					return;
				}
			}

			setResultCode(RESULT_CONDITION_UNSATISFIED);
			return;
		}
		else if (doWhat.equals("notallowedtorun"))
		{
			String sync[] = bundle.getStringArray("SETT_SYNC_WHAT");
			if (sync==null)
				sync = new String[0];

			if (sync.length==1 && type.equals("syncprofile") && type_sub.equals("stopped"))
			{
				// Satisfied when the stop event of the selected profile reports allowedtorun as
				// false.
				if (sync[0].equals(sync_uniqueid) && !allowedtorun)
				{
					setResultCode(RESULT_CONDITION_SATISFIED);
					return;
				}
			}

			setResultCode(RESULT_CONDITION_UNSATISFIED);
			return;
		}

		//als we hier zijn dan is er geen match gevonden, set result code to unknown
		setResultCode(RESULT_CONDITION_UNKNOWN);
    }
    
    /**
     * Every exit sets a result code. A wrong action, or a missing or unrecognised
     * SETT_LOCALE_TYPE, answers unknown.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    	String query0;

		query0 = ">1:" + intent.getAction() + "<";
		
        if (!"com.twofortyfouram.locale.intent.action.QUERY_CONDITION".equals(intent.getAction()))
        { setResultCode(RESULT_CONDITION_UNKNOWN); return; }
        
	    if (intent.getExtras()!=null) {
	    	try {
	    		bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
			} catch (Exception e) { }
	    }
	    if (bundle==null) {
	    	bundle = new Bundle();
	    }

	    if (intent.getExtras()!=null) {
	    	pb = intent.getBundleExtra("net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA");
	    }
	    // Unlike bundle, pb is read without a try. When it is absent it becomes an empty Bundle,
	    // whose zero MESSAGE_ID makes checkEvent answer unknown.
	    if (pb==null) {
	    	pb = new Bundle();
	    }
	    
	    String sett_type = bundle.getString("SETT_LOCALE_TYPE");
	    if (sett_type==null) { setResultCode(RESULT_CONDITION_UNKNOWN); return; }
	    
	    if (sett_type.equals("condition")) {
        	 checkCondition(context);
	    } else if (sett_type.equals("event")) {
        	 checkEvent(context);
	    } else {
			 setResultCode(RESULT_CONDITION_UNKNOWN);
		}
	}
}
