/*
 * Turns a scheduled alarm broadcast into a start/stop request for serviceAll. It copies the
 * profile's unique id and its start/stop instruction from the alarm's extras into a service intent
 * marked as coming from "alarmschedule1".
 */
package com.seldetra.synchronizeultimate.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldetra.synchronizeultimate.serviceAll;

public class receiverAlarm extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Extras are looked up by the dotted key names the scheduler stored them under. An absent
        // key gives null for the strings and 0 for the int.
        String general_uniqueid = intent.getExtras().getString("general_uniqueid");

        int general_data_startstop_general_uniqueint = intent.getExtras().getInt("general_data_startstop.general_uniqueint");
        String general_data_startstop_general_type = intent.getExtras().getString("general_data_startstop.general_type");
        String general_data_startstop_general_dostartstop = intent.getExtras().getString("general_data_startstop.general_dostartstop");


        Intent s_intent = new Intent(context, serviceAll.class);
        s_intent.putExtra("req_from", "alarmschedule1");

        s_intent.putExtra("what", "startstop");
        s_intent.putExtra("type", "alarmschedule1");

        s_intent.putExtra("uniqueid", general_uniqueid);
        s_intent.putExtra("dowhat", general_data_startstop_general_dostartstop);
        context.startService(s_intent);
    }
}
