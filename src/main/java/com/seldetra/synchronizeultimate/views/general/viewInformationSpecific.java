/*
 * Shows read-only details for a remote account or a sync profile passed in the intent extras,
 * building the whole layout in code as a scroll view of rows above a banner container. When both
 * are present the remote account wins in every branch. For a sync profile it also shows how many
 * items the SyncFilesDao holds for that profile and offers a button that deletes them. Counting
 * and deleting run on worker threads that post back to the UI thread, sharing itemStore,
 * syncProfile, databaseLayout and itemCount with onCreate. The options menu copies the shown
 * unique ID to the clipboard.
 */
package com.seldetra.synchronizeultimate.views.general;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AdManager;
import com.seldetra.synchronizeultimate.database.SyncFilesDao;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.util.DialogHelper;
import com.seldetra.synchronizeultimate.util.ThemeHelper;

public class viewInformationSpecific extends AppCompatActivity {
	
	/**
	 * Created in onCreate only when still null, then asked to load a banner into the bottom
	 * container.
	 */
	AdManager bannerAds;
	/**
	 * Opened in onCreate and then read by refreshItemCount and DeleteAllListener from worker
	 * threads.
	 */
	SyncFilesDao itemStore;
	ViewFactory viewFactory = new ViewFactory();

	/**
	 * Holds the single item-count row, which each refresh rebuilds; it is only attached to the
	 * screen for a sync profile.
	 */
	LinearLayout databaseLayout;

	DataSaveSettings settings = null;
	
	DataRemoteaccounts remoteAccount = null;
	DataSyncprofiles syncProfile = null;
	/**
	 * Written by the counting thread and read by the UI-thread runnable it posts.
	 */
	int itemCount = 0;

	/**
	 * Index 0 is the only choice; the dialog handler maps it to the unique ID.
	 */
	String[] copyChoices = new String[]{"Unique ID"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
		
		if (bannerAds==null)
			bannerAds = new AdManager(this);
		
		itemStore = new SyncFilesDao(this);
		// A failed open is swallowed, so later count or delete calls fail inside their own catch
		// blocks and the screen keeps its placeholder.
		try {
			itemStore.open();
		} catch (Exception e) {
		}

		// A missing key yields null, leaving that object unset; a failed cast is swallowed the
		// same way.
		try {
			if (getIntent().getExtras()!=null) {
				settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");

				remoteAccount = (DataRemoteaccounts) getIntent().getExtras().getSerializable("_DataRemoteaccounts");
				syncProfile = (DataSyncprofiles) getIntent().getExtras().getSerializable("_DataSyncprofiles");
			}
		} catch (Exception e) {
		}

		// Falls back to default settings so the field is never null after this point.
		if (settings==null)
			settings = new DataSaveSettings();
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this) + this.getString(R.string.information));

		if (remoteAccount!=null)
			getSupportActionBar().setSubtitle(ThemeHelper.getActivityPadding(this) + remoteAccount.general_name);
		else if (syncProfile!=null)
			getSupportActionBar().setSubtitle(ThemeHelper.getActivityPadding(this) + syncProfile.general_name);

		setSupportProgressBarIndeterminateVisibility(false);

		databaseLayout = viewFactory.createVerticalLayout(this);

		LinearLayout ll_all = viewFactory.createVerticalLayout(this);
		ll_all.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		ScrollView sv_main = viewFactory.createScrollView(this);
		// A height of 0 with weight 1 lets the scroll view take all leftover height, leaving the
		// banner below it at its wrapped height.
		sv_main.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		LinearLayout ll_main = viewFactory.createVerticalLayout(this);
		ll_main.setPadding(DialogHelper.dpToPx(this, 10),0,DialogHelper.dpToPx(this, 10),0);
		sv_main.addView(ll_main);
		ll_all.addView(sv_main);

		LinearLayout ll_banner = new LinearLayout(this);
		ll_banner.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// The banner is loaded only when no view with id fragment_right is found, and any failure
		// just leaves the container empty.
		try {if (this.findViewById(R.id.fragment_right)==null) {bannerAds.loadBanner(this, ll_banner, "banner_top_informationspecific"); bannerAds.refreshBanner();}} catch (Exception e) {}
		ll_all.addView(ll_banner);
		
		if (remoteAccount!=null) {
			ll_main.addView(viewFactory.createSectionHeader(this, getString(R.string.statistics)));

			ll_main.addView(viewFactory.createLabeledTextRow(this, getString(R.string.created), DialogHelper.formatDateTime(this,remoteAccount.statistics_created)));
			ll_main.addView(viewFactory.createLabeledTextRow(this, getString(R.string.edited), DialogHelper.formatDateTime(this,remoteAccount.statistics_edited)));
			ll_main.addView(viewFactory.createLabeledTextRow(this, getString(R.string._id), remoteAccount.general_uniqueid));
			
		} else if (syncProfile!=null) {
			ll_main.addView(viewFactory.createSectionHeader(this, getString(R.string.statistics)));
			
			ll_main.addView(viewFactory.createLabeledTextRow(this, getString(R.string.created), DialogHelper.formatDateTime(this,syncProfile.statistics_created)));
			ll_main.addView(viewFactory.createLabeledTextRow(this, getString(R.string.edited), DialogHelper.formatDateTime(this,syncProfile.statistics_edited)));

			// Values of 0 or 1 are treated as never set, so their rows are left out.
			if (syncProfile.statistics_finishedlast>1)
				ll_main.addView(viewFactory.createLabeledTextRow(this, getString(R.string.finished_last), DialogHelper.formatDateTime(this,syncProfile.statistics_finishedlast)));
			if (syncProfile.statistics_startedlast>1)
				ll_main.addView(viewFactory.createLabeledTextRow(this, getString(R.string.started_last), DialogHelper.formatDateTime(this,syncProfile.statistics_startedlast)));

			if (syncProfile.statistics_runningtime>1)
				ll_main.addView(viewFactory.createLabeledTextRow(this, getString(R.string.running_time_last), DialogHelper.formatDuration(this, syncProfile.statistics_runningtime)));
			if (syncProfile.statistics_runningtime_total>1)
				ll_main.addView(viewFactory.createLabeledTextRow(this, getString(R.string.total_running_time), DialogHelper.formatDuration(this, syncProfile.statistics_runningtime_total)));

			// The start count is shown with a suffix, for example 5 becomes "5x".
			ll_main.addView(viewFactory.createLabeledTextRow(this, getString(R.string.started), syncProfile.statistics_startedtimes+"x"));
			ll_main.addView(viewFactory.createLabeledTextRow(this, getString(R.string._id), syncProfile.general_uniqueid));

			ll_main.addView(viewFactory.createSpacer(this));

			ll_main.addView(viewFactory.createSectionHeader(this, getString(R.string.database)));
			ll_main.addView(databaseLayout);
			// This placeholder stays until refreshItemCount replaces it with the count.
			databaseLayout.addView(viewFactory.createTextView(this, getString(R.string.loading)));
			
			Button bDel = viewFactory.inflateButton(this);
			bDel.setText("Delete all");
			bDel.setOnClickListener(new DeleteAllListener());
			ll_main.addView(bDel);

			refreshItemCount();
		}

		setContentView(ll_all);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 is the id that onOptionsItemSelected matches to open the copy dialog.
		MenuItem mi_select_action = menu.add(0, 1, 0, getString(R.string.copy)).setIcon(R.drawable.ic_action_copy_dark);
		MenuItemCompat.setShowAsAction(mi_select_action, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}
	
	@Override
	@SuppressLint("NewApi")
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(viewInformationSpecific.this);
            builder.setItems(copyChoices, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int which) {
            		// Stays empty when neither object was passed, so an empty string is copied.
            		String datac = "";
            		if (which==0) {
            			if (remoteAccount!=null)
            				datac = remoteAccount.general_uniqueid;
            			else if (syncProfile!=null)
            				datac = syncProfile.general_uniqueid;
            		}
            		
            		// Below API 11 only the older text clipboard exists; newer versions store a
            		// plain-text ClipData.
            		if (Build.VERSION.SDK_INT < 11) {
    					android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    					clipboard.setText(datac);
    				} else {
    					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    					android.content.ClipData clip = android.content.ClipData.newPlainText("Copied data",datac);
    					clipboard.setPrimaryClip(clip);
    				}
    				
    				try{Toast.makeText(viewInformationSpecific.this, getString(R.string.copied)+": '"+datac+"'!", Toast.LENGTH_SHORT).show(); } catch (Exception er) {}
    				
                }
            }).setTitle(getString(R.string.copy));
			builder.create().show();
			return true;
		} else if (item.getItemId() == android.R.id.home ) {
			// The Up button behaves like Back.
			this.onBackPressed();
			return true;

		} else
			return super.onOptionsItemSelected(item);
	}

	/**
	 * Counts the profile's items on a new thread and posts a UI update; it needs syncProfile and
	 * an open itemStore, and any failure is swallowed, leaving the previous text in place.
	 */
	public void refreshItemCount() {
		(new Thread(new Runnable() {
			public void run() {
				try {
					itemCount = itemStore.countByProfile(syncProfile.general_uniqueid);

					runOnUiThread(new Runnable() {
						public void run() {
							try {
								// Clears the placeholder or the previous count so only one row is
								// ever shown.
								databaseLayout.removeAllViews();
								databaseLayout.addView(viewFactory.createLabeledTextRow(viewInformationSpecific.this, getString(R.string.items), itemCount + ""));
							} catch (Exception e) {
							}
						}
					});
				} catch (Exception e) {
				}
			}
		})).start();
	}

	/**
	 * Deletes every item stored for the profile on a worker thread, then refreshes the count from
	 * the UI thread, which starts a second worker thread.
	 */
	final class DeleteAllListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            try {
            	(new Thread(new Runnable() {public void run() {
            		try {
            			// If the delete throws, the refresh below is skipped and the old count
            			// stays on screen.
            			itemStore.deleteByProfile(syncProfile.general_uniqueid);

						runOnUiThread(new Runnable() {
							public void run() {
								try {
									refreshItemCount();
								} catch (Exception e) {
								}
							}
						});

            		} catch (Exception | Error e) {
					}
            	}})).start();
            } catch (Exception e) {
            }
        }
    }
	
}
