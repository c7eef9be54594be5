/*
 * Runs a home-screen app widget that shows a name and a started or stopped state, rebuilding its
 * views from the "data_widgets" preference string. Records in that string are separated by "#XX#"
 * and fields by "#a#": field 0 is the widget id, field 1 the name and field 3 a "#b#"-separated
 * item list. refreshWidgets checks those items against a running list to set each widget's state,
 * onUpdate restores names with an unknown state, and onDeleted strips removed ids. A tap comes
 * back as a "startstop" broadcast, which onReceive forwards to serviceAll.
 */
package com.seldetra.synchronizeultimate.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.util.PreferenceStore;
import com.seldetra.synchronizeultimate.serviceAll;

public class providerWidget extends AppWidgetProvider {
	
	/**
	 * Holds the text last passed to updateWidget and is shared by all widget instances, so it
	 * reflects whichever id was drawn last.
	 */
	static String widgetText = "";

    
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String text, int started) {
    	try {
	    	widgetText = text;
	        
	        // Construct the RemoteViews object
	        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_large);
	        views.setTextViewText(R.id.widgettext, widgetText);
	        
	        // A value of 1 shows "Started" with the stop icon and 0 shows "Stopped" with the start
	        // icon; any other value, such as the -1 from onUpdate, leaves both views as the layout
	        // defines them.
	        if(started==1) {
	        	views.setTextViewText(R.id.widgettextstartstop, "Started");
	        	views.setImageViewResource(R.id.imageView, R.drawable.icon1_stop1_white);
	        } else if(started==0) {
	        	views.setTextViewText(R.id.widgettextstartstop, "Stopped");
	        	views.setImageViewResource(R.id.imageView, R.drawable.icon1_start1_white);
	        }
	        
	        Intent intent = new Intent(context, providerWidget.class);
	        intent.setAction("startstop");
	        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	        
	        // Using appWidgetId as the request code keeps one PendingIntent per widget; with a
	        // shared code, FLAG_CANCEL_CURRENT would replace another widget's click intent and its
	        // id extra.
	        views.setOnClickPendingIntent(R.id.LinearLayout01, PendingIntent.getBroadcast(context, appWidgetId, intent,
                PendingIntent.FLAG_CANCEL_CURRENT));
	
	        appWidgetManager.updateAppWidget(appWidgetId, views);
    	} catch (Exception e) {
		}
    }


	/**
	 * Entries in running are matched as "#XX#item#XX#" substrings, so every entry, the first and
	 * last included, must be wrapped in that separator. The type argument is a plain substring
	 * filter on the whole record.
	 */
	public static void refreshWidgets(Context context, String running, String type, boolean wifi) {
		
		try {
			PreferenceStore store = new PreferenceStore(context);
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			
			String strWidgets = store.getString("data_widgets", "");
			String ssWidgets[] = strWidgets.split("#XX#");
			
			for(int i=0;i<ssWidgets.length;i++) {
				if(ssWidgets[i].contains(type) && !ssWidgets[i].trim().equals("")) {
					String ssWidget[] = ssWidgets[i].split("#a#");
					int appWidgetId = -1;
					String _name = "Loading...";
					int _status = -1;
					// A record with fewer than four fields keeps id -1 and is skipped below.
					if(ssWidget.length>3) {
						try { appWidgetId = Integer.parseInt(ssWidget[0]); } catch (Exception e) { appWidgetId = -1; }
						int nr = 0;
						_name = ssWidget[1];
						String[] ssb = ssWidget[3].split("#b#");
						for(String sdb: ssb) {
							// An item of the form "x#rc#y" is matched by the part after "#rc#"
							// instead of the whole item.
							if(sdb.contains("#rc#")) {
								String[] ars = sdb.split("#rc#");
								if(!sdb.equals("") && running.contains("#XX#"+ars[1]+"#XX#")) {
									nr = nr + 1;
								}
							} else {
								if(!sdb.equals("") && running.contains("#XX#"+sdb+"#XX#")) {
									nr = nr + 1;
								}
							}
						}
						// The state is started only when every item counts as running. For
						// example, items "a#b#b" and running "#XX#a#XX#b#XX#" give nr 2 of 2, so
						// the status is 1.
						if(nr>=ssWidget[3].split("#b#").length) { _status = 1; } else { _status = 0; }
					}

					if(appWidgetId!=-1) {
						updateWidget(context, appWidgetManager, appWidgetId, _name, _status);
					}
				}
			}
		} catch (Exception e) {
			Log.e("Error 2", "Error 2", e);
            try {
                Toast.makeText(context, "Error 2: "+e.getMessage(), Toast.LENGTH_LONG).show();
            } catch (Exception e2) {
			}
		}
	}
    
    
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    	try {
	    	PreferenceStore store = new PreferenceStore(context);
			String strWidgets = store.getString("data_widgets", "");
			String ssWidgets[] = strWidgets.split("#XX#");
	    	
	    	// Each pass rebuilds the string from the previous pass's result, so removing several
	    	// ids accumulates. Blank records are dropped, and every kept record ends with "#XX#".
	    	for(int i=0;i<appWidgetIds.length;i++) {
				int appWidgetId = appWidgetIds[i];
	    		strWidgets = "";
	    		for(int b=0;b<ssWidgets.length;b++) {
	    			// Matching the id plus "#a#" as a prefix stops id 1 from removing the record
	    			// for id 12.
	    			if(!ssWidgets[b].startsWith(appWidgetId+"#a#") && !ssWidgets[b].trim().equals(""))
	    				strWidgets = strWidgets + ssWidgets[b] + "#XX#";
	    		}

	    		ssWidgets = strWidgets.split("#XX#");
	    	}

	    	// With an empty appWidgetIds, strWidgets still holds the original string, which is
	    	// written back unchanged.
	    	store.putString("data_widgets", strWidgets);
    	} catch (Exception e) {
            try {
                Toast.makeText(context, "Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
            } catch (Exception e2) {
			}
		}
    	super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
    	super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
    	super.onEnabled(context);
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // The super call first dispatches the standard widget actions to onUpdate and onDeleted,
        // and the custom actions are handled after it.
        super.onReceive(context, intent);
        try {
			// An intent with no action throws here, and the error is reported by the toast below.
			if (intent.getAction().equals("added")) {
				Bundle extras = intent.getExtras();
				int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
				boolean _started = extras.getBoolean("_started", false);
				String _name = extras.getString("_name");
				if(_name==null) { _name = "Loading..."; }
				int _status = -1;
				if(_started) { _status = 1; } else { _status = 0; }
				
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				updateWidget(context, appWidgetManager, appWidgetId, _name, _status);
			} else if (intent.getAction().equals("startstop")) {
				Bundle extras = intent.getExtras();
				int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
				Intent myIntent = new Intent(context, serviceAll.class);
				myIntent.putExtra("type", "widget");
				myIntent.putExtra("what", "startstop");
				myIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				// A tap does not redraw the widget here; its display changes only through a later
				// updateWidget call.
				context.startService(myIntent);
			}
        } catch (Exception e) {
            try {
                Toast.makeText(context, "Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
            } catch (Exception e2) {
			}
		}
    }
 
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		PreferenceStore store = new PreferenceStore(context);
		
		for(int i=0;i<appWidgetIds.length;i++) {
			try {
				int appWidgetId = appWidgetIds[i];
				
				String strWidgets = store.getString("data_widgets", "");
				String ssWidgets[] = strWidgets.split("#XX#");
				String _name = "Loading...";
				for(int b=0;b<ssWidgets.length;b++) {
					if(ssWidgets[b].startsWith(appWidgetId+"#a#")) {
						String ssWidget[] = ssWidgets[b].split("#a#");
						// More than two fields suffice here, unlike the four refreshWidgets needs,
						// and the last matching record wins.
						if(ssWidget.length>2)
							_name = ssWidget[1];
					}
				}
	
				// Without a running list, only the name and the click handler are restored; the
				// state shown changes only with a later updateWidget call passing 0 or 1.
				updateWidget(context, appWidgetManager, appWidgetId, _name, -1);
			} catch (Exception e) {
			}
		}
	}
    
}
