/*
 * Decides when to ask the user for a store rating and shows that request as an alert dialog,
 * keeping launch counts and timestamps in the "apprater1" preference store. shouldShowRate counts
 * each start and applies a timing gate. initAndShow resets that gate and opens the dialog, whose
 * buttons record a rate click, stop future prompts, or just close. The store, context and dialog
 * are instance fields shared by these calls and the button listeners.
 */
package com.seldetra.synchronizeultimate.accounts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.util.PreferenceStore;

public class AppRater {
	/**
	 * Set from show(); each button listener dismisses the dialog through it.
	 */
	Dialog dialog;
	
	PreferenceStore prefs = null;
	Context context = null;
		
	public AppRater() {
		new ViewFactory();
	}

	/**
	 * Stamping lastshown and zeroing startedinbetween restarts the 48-hour, four-start wait. If
	 * any step fails, it turns off future prompts and retries once, ignoring a second failure.
	 */
	public void initAndShow(Context context) {
		try {
			this.context = context;
			prefs = new PreferenceStore(context, "apprater1");
			prefs.putLong("lastshown", System.currentTimeMillis());
			prefs.putInt("startedinbetween", 0);
			showRateDialog(true);
		
		} catch (Exception e) {
			try {
				prefs.putBoolean("showagain", false);
				prefs.putLong("lastshown", System.currentTimeMillis());
				prefs.putInt("startedinbetween", 0);
				showRateDialog(true);
			} catch (Exception e2) { }
		}
	}

	/**
	 * Needs prefs and context set first by initAndShow or shouldShowRate; otherwise the exception
	 * is swallowed and no dialog appears. True gives rate, remind me and no thanks buttons; false
	 * gives only rate and close.
	 */
	public void showRateDialog(final boolean nostarsbutton) {
		try {
			prefs.putLong("lastshown", System.currentTimeMillis());
			prefs.putInt("startedinbetween", 0);
			
			AlertDialog.Builder alertDialogBuilder_rate = new AlertDialog.Builder(context);
			alertDialogBuilder_rate.setTitle(R.string.rate_5_stars);
			alertDialogBuilder_rate.setMessage(context.getString(R.string.rate_5_stars_to_improve) + " " + context.getString(R.string.thank_you_for_support) + " " + context.getString(R.string.questions_always_contact_us));
							
			if (nostarsbutton) {
				alertDialogBuilder_rate.setPositiveButton(R.string.rate_5_stars, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							prefs.putBoolean("didclickrate", true);
						} catch (Exception e) { }
						
						try {
							StoreLauncher.openStoreListing(context, AppFlavor.getPackageName(context, "current"));
						} catch (Exception e) { }
						
						try {
							AppRater.this.dialog.dismiss();
						} catch (Exception e) { }
					}
				});	
				alertDialogBuilder_rate.setNegativeButton(R.string.remind_me, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							AppRater.this.dialog.dismiss();
						} catch (Exception e) { }
					}
				});	
				alertDialogBuilder_rate.setNeutralButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							// With showagain false, shouldShowRate returns false on every later
							// call.
							prefs.putBoolean("showagain", false);
						} catch (Exception e) { }
						
						try {
							AppRater.this.dialog.dismiss();
						} catch (Exception e) { }
					}
				});	
			} else {
				alertDialogBuilder_rate.setPositiveButton(R.string.rate_5_stars, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							prefs.putBoolean("didclickrate", true);
						} catch (Exception e) { }
						
						try {
							StoreLauncher.openStoreListing(context, AppFlavor.getPackageName(context, "current"));
						} catch (Exception e) { }
						
						try {
							AppRater.this.dialog.dismiss();
						} catch (Exception e) { }
					}
				});	
				alertDialogBuilder_rate.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							AppRater.this.dialog.dismiss();
						} catch (Exception e) { }
					}
				});	
			}
			
			// create alert dialog
			dialog = alertDialogBuilder_rate.show();
		
		} catch (Exception e) {
			
		}
	}

	/**
	 * Example: the first call records firsttimeappstarted and returns false with started at 1. The
	 * first prompt comes on a call at least 48 hours later, once started has reached 4.
	 */
	public boolean shouldShowRate(Context context) {
		try {
			this.context = context;
			prefs = new PreferenceStore(context, "apprater1");
			
			if (!prefs.getBoolean("showagain", true))
				return false;

			prefs.putInt("started", prefs.getInt("started", 0) + 1);
			prefs.putInt("startedinbetween", prefs.getInt("startedinbetween", 0) + 1);
			
			// Zero means the timestamp was never written.
			if (prefs.getLong("firsttimeappstarted", 0)<1) {
				prefs.putLong("firsttimeappstarted", System.currentTimeMillis());
				return false;
			}

			
			if (prefs.getLong("lastshown", 0)<1) {
				// 1000*3600*48 is 172,800,000 ms, which fits in int.
				if (prefs.getLong("firsttimeappstarted", 0)<(System.currentTimeMillis()-(1000*3600*48)) && prefs.getInt("started", 1)>3) {
					// show the dialog
					return true;
				}
			} else {
				if (prefs.getLong("lastshown", 0)<(System.currentTimeMillis()-(1000*3600*48)) && prefs.getInt("startedinbetween", 1)>3) {
					// show the dialog
					return true;
				}
			}
			return false;
		
		} catch (Exception e) {
			// Any failure answers true, so the caller shows the prompt.
			return true;
		}
	}
	
}
