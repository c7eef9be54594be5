/*
 * Decides when to invite the user to follow the publisher's social channels, and shows a dialog
 * listing them; its counters live in the "socialmedia1" preference store. shouldShowSocialPrompt
 * counts starts and applies its own time and launch gates. showSocialPrompt resets those gates and
 * calls showSocialDialog, which builds a three-row list and opens the tapped channel in an app or
 * browser. The store, context, row list and dialog are instance fields shared by these calls and
 * the listeners, so showSocialDialog needs context, and prefs for its no-thanks button, set by one
 * of the other two first.
 */
package com.seldetra.synchronizeultimate.accounts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SocialMediaPrompt {
	/**
	 * Set from show(); the button listeners dismiss the dialog through it.
	 */
	Dialog dialog;
	ViewFactory layoutHelper = new ViewFactory();
	
	PreferenceStore prefs = null;
	
	//List
    ArrayList<Map<String, Object>> entries = new ArrayList<Map<String, Object>>();
    
	Context context = null;
	
	public SocialMediaPrompt() {
		
	}
	
	/**
	 * Stamps lastshown and zeroes startedinbetween here, since showSocialDialog writes neither.
	 * The catch covers failed preference writes: it turns off future prompts and retries once,
	 * ignoring a second failure.
	 */
	public void showSocialPrompt(Context context) {
		try {
			this.context = context;
			prefs = new PreferenceStore(context, "socialmedia1");
			prefs.putLong("lastshown", System.currentTimeMillis());
			prefs.putInt("startedinbetween", 0);
			showSocialDialog(true);
		
		} catch (Exception e) {
			try {
				prefs.putBoolean("showagain", false);
				prefs.putLong("lastshown", System.currentTimeMillis());
				prefs.putInt("startedinbetween", 0);
				showSocialDialog(true);
			} catch (Exception e2) { }
		}
	}

	/**
	 * True adds the invitation message, 10dp of top padding on the list, and remind me and no
	 * thanks buttons; false leaves only a close button. Any exception while building is swallowed
	 * and no dialog is shown.
	 */
	public void showSocialDialog(final boolean nostarsbutton) {
		try {
			AlertDialog.Builder mediaAlert = new AlertDialog.Builder(context);
			mediaAlert.setTitle(R.string.ice_cold_apps);
			if (nostarsbutton)
				mediaAlert.setMessage(R.string.if_enjoy_like_us);
						
			LinearLayout mediaView = layoutHelper.createVerticalLayout(context);
			mediaView.setGravity(Gravity.CENTER);
			
	        // Cleared first because the list is a field reused by every call, so repeated calls
	        // would otherwise add duplicate rows. Each row maps id for the click handler, line1
	        // and line2 for the two text lines, and img to a drawable resource.
	        entries.clear();  
	        final HashMap<String,Object> listi = new HashMap<String,Object>();
	        listi.put("id", "facebook");
	        listi.put("line1", context.getString(R.string.facebook));
	        listi.put("line2", "facebook.com/SampleStudio");
	        listi.put("img", R.drawable.icon_facebook);
	        entries.add(listi);
	        
	        final HashMap<String,Object> listi2 = new HashMap<String,Object>();
	        listi2.put("id", "twitter");
	        listi2.put("line1", context.getString(R.string.twitter));
	        listi2.put("line2", "twitter.com/SampleStudio");
	        listi2.put("img", R.drawable.icon_twitter);
	        entries.add(listi2);
	        
	        final HashMap<String,Object> listi3 = new HashMap<String,Object>();
	        listi3.put("id", "website");
	        listi3.put("line1", context.getString(R.string.website));
	        listi3.put("line2", "samplestudio.example");
	        listi3.put("img", R.drawable.icon_browser);
	        entries.add(listi3);
	        
	        // Registered as the list's empty view, so it is seen only while the adapter has no
	        // rows.
	        TextView loading = layoutHelper.createTextView(context, context.getString(R.string.loading));
			mediaView.addView(loading);
			
			ListView mediaList = new ListView(context);
			if (nostarsbutton)
				mediaList.setPadding(0, AppUtils.dpToPx(context,10), 0, 0);
			// A zero cache colour hint is transparent, so scrolling does not paint a solid
			// background.
			mediaList.setCacheColorHint(0);
			mediaList.setEmptyView(loading);
	        
	        
			//choose the item layout by theme
			SimpleAdapter mSchedule = null;
			// Reads the default preference store rather than "socialmedia1". Any theme value other
			// than "dark", including an unset one, picks the popup row layout.
			if (!new PreferenceStore(context).getString("settings_themetype", "light").equals("dark")) {
				mSchedule = new SimpleAdapter(context, entries, R.layout.list_item1_popup, new String[] {"line1", "line2", "img"}, new int[] {R.id.text1, R.id.text2, R.id.image1}) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						// The base adapter has already bound line1, line2 and img. These blocks
						// then hide a text view whose value is null or empty and make it visible
						// otherwise, because a recycled row view may still carry another row's
						// visibility. Exceptions and errors are caught per field so one bad value
						// does not stop the row rendering.
						View v = super.getView(position, convertView, parent);
				        
						try {
							String val = (String) entries.get(position).get("line1");
				        	if (val==null || val.equals("")) {
				        		if (v.findViewById(R.id.text1)!=null) {
			        				v.findViewById(R.id.text1).setVisibility(View.GONE);
									((TextView)v.findViewById(R.id.text1)).setText("");
								}
							} else {
								if (v.findViewById(R.id.text1)!=null) {
			        				v.findViewById(R.id.text1).setVisibility(View.VISIBLE);
									((TextView)v.findViewById(R.id.text1)).setText(val);
								}
							}
						} catch (Exception e) {
						} catch (Error e) { }
						
						try {
							String val = (String) entries.get(position).get("line2");
							if (val==null || val.equals("")) {
								if (v.findViewById(R.id.text2)!=null) {
			        				v.findViewById(R.id.text2).setVisibility(View.GONE);
									((TextView)v.findViewById(R.id.text2)).setText("");
								}
							} else {
								if (v.findViewById(R.id.text2)!=null) {
									v.findViewById(R.id.text2).setVisibility(View.VISIBLE);
									((TextView)v.findViewById(R.id.text2)).setText(val);
								}
							}
						} catch (Exception e) {
						} catch (Error e) { }
						
						return v;
					}
				};
			} else {
				mSchedule = new SimpleAdapter(context, entries, R.layout.list_item1, new String[] {"line1", "line2", "img"}, new int[] {R.id.text1, R.id.text2, R.id.image1}) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						// Same per-field hiding as the light-theme adapter; only the row layout
						// differs.
						View v = super.getView(position, convertView, parent);
				        
						try {
							String val = (String) entries.get(position).get("line1");
				        	if (val==null || val.equals("")) {
				        		if (v.findViewById(R.id.text1)!=null) {
			        				v.findViewById(R.id.text1).setVisibility(View.GONE);
									((TextView)v.findViewById(R.id.text1)).setText("");
								}
							} else {
								if (v.findViewById(R.id.text1)!=null) {
			        				v.findViewById(R.id.text1).setVisibility(View.VISIBLE);
									((TextView)v.findViewById(R.id.text1)).setText(val);
								}
							}
						} catch (Exception e) {
						} catch (Error e) { }
						
						try {
							String val = (String) entries.get(position).get("line2");
							if (val==null || val.equals("")) {
								if (v.findViewById(R.id.text2)!=null) {
			        				v.findViewById(R.id.text2).setVisibility(View.GONE);
									((TextView)v.findViewById(R.id.text2)).setText("");
								}
							} else {
								if (v.findViewById(R.id.text2)!=null) {
									v.findViewById(R.id.text2).setVisibility(View.VISIBLE);
									((TextView)v.findViewById(R.id.text2)).setText(val);
								}
							}
						} catch (Exception e) {
						} catch (Error e) { }
						
						return v;
					}
				};
			}
			mediaList.setAdapter(mSchedule);
			
			
			mediaList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			mediaView.addView(mediaList);
			mediaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
					try {
						// The id stays empty when it is missing or not a String, so no branch
						// below matches and the tap does nothing.
						String id = "";
						@SuppressWarnings("unchecked")
						Map<String, Object> item = entries.get(position);
						try {
							id = (String) item.get("id");
						} catch (Exception e) { }
						if (id==null)
							id = "";
						if (id.equals("review")) {
		        			StoreLauncher.openStoreListing(context, AppFlavor.getPackageName(context, "current"));
		        		} else if (id.equals("facebook")) {
		        			try {
		        				// getPackageInfo throws when the app is not installed, which drops
		        				// to the web address below; the app URI is used only when the app
		        				// is present.
		        				context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
		        				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/SampleStudio"));
		        				// NEW_TASK lets startActivity work when context is not an
		        				// Activity.
		        				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        				context.startActivity(intent);
		        			} catch (Exception e) {
		        				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/SampleStudio"));
		        				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        				context.startActivity(i);
		        			}
		        		} else if (id.equals("twitter")) {
		        			try {
		        				// There is no install check here: if nothing handles this scheme,
		        				// startActivity throws and the web address is opened instead.
		        				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + "SampleStudio"));
		        				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        				context.startActivity(intent);
		        			} catch (Exception e) {
		        				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.twitter.com/SampleStudio"));
		        				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        				context.startActivity(intent);
		        			}
		        		} else if (id.equals("googleplus")) {
		        			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/100000000000000000000/posts"));
		        			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        			context.startActivity(intent);
		        		} else if (id.equals("website")) {
		        			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.samplestudio.example/"));
		        			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        			context.startActivity(i);
		        		} else if (id.equals("linkedin")) {
		        			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.linkedin.com/company/Sample-Studio"));
		        			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        			context.startActivity(i);
		        		} else if (id.equals("youtube")) {
		        			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/user/samplestudiomobile"));
		        			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        			context.startActivity(i);
		        		} else if (id.equals("foursquare")) {
		        			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.foursquare.com/"));
		        			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        			context.startActivity(i);
		        		}
					} catch (Exception ex) {
					}
				}
			});
			
    		// Gives 10dp on the left, top and right and 5dp at the bottom around the list.
    		final int paddingTopBottom = AppUtils.dpToPx(context,10);
    		final int paddingTopBottom2 = AppUtils.dpToPx(context,5);
    		final int paddingRight = AppUtils.dpToPx(context,10);
    		mediaView.setPadding(paddingRight, paddingTopBottom, paddingRight, paddingTopBottom2);
			
			
			mediaAlert.setView(mediaView);
			
			if (nostarsbutton) {
				// Remind me only closes the dialog; when it was opened through showSocialPrompt
				// the counters were already reset, so the 48-hour gate applies again.
				mediaAlert.setPositiveButton(R.string.remind_me, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							SocialMediaPrompt.this.dialog.dismiss();
						} catch (Exception e) { }
					}
				});	
				mediaAlert.setNeutralButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							// With showagain false, shouldShowSocialPrompt returns false on every
							// later call.
							prefs.putBoolean("showagain", false);
						} catch (Exception e) { }
						
						try {
							SocialMediaPrompt.this.dialog.dismiss();
						} catch (Exception e) { }
					}
				});	
			} else {
				mediaAlert.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							SocialMediaPrompt.this.dialog.dismiss();
						} catch (Exception e) { }
					}
				});	
			}
			
			dialog = mediaAlert.show();
		
		} catch (Exception ex) {
		}
	}

	/**
	 * Called once per start; each call that passes the showagain check increments both started and
	 * startedinbetween.
	 */
	public boolean shouldShowSocialPrompt(Context context) {
		try {
			this.context = context;
			prefs = new PreferenceStore(context, "socialmedia1");
			
			if (!prefs.getBoolean("showagain", true))
				return false;

			prefs.putInt("started", prefs.getInt("started", 0) + 1);
			prefs.putInt("startedinbetween", prefs.getInt("startedinbetween", 0) + 1);
			
			// Zero means the first start was never recorded.
			if (prefs.getLong("firsttimeappstarted", 0)<1) {
				//record the first start 4 hours ahead
				prefs.putLong("firsttimeappstarted", System.currentTimeMillis()+(1000*3600*4));
				return false;
			}
			
			// A zero lastshown means no prompt has been shown yet, so the stricter first-time gate
			// applies.
			if (prefs.getLong("lastshown", 0)<1) {
				// Example: a first call at time T stores T+4h with started at 1, so the first
				// prompt needs a call after T+76h with started at least 7. 1000*3600*72 is
				// 259,200,000 ms, within int range.
				if (prefs.getLong("firsttimeappstarted", 0)<(System.currentTimeMillis()-(1000*3600*72)) && prefs.getInt("started", 1)>6) {
					//show the dialog
					return true;
				}
			} else {
				//2 days, more than 4 launches
				if (prefs.getLong("lastshown", 0)<(System.currentTimeMillis()-(1000*3600*48)) && prefs.getInt("startedinbetween", 1)>4) {
					//show the dialog
					return true;
				}
			}

			return false;
		
		} catch (Exception e) {
			// Any failure answers true, so the caller still shows the prompt.
			return true;
		}
	}
	
}
