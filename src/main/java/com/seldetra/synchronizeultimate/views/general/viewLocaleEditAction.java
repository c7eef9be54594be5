/*
 * Lets the user configure one action and returns that choice through an intent. onCreate reads
 * earlier values from a bundle passed as an intent extra, builds a scrolling form with an action
 * spinner and three option panels (sync profiles, file manager session, view), and shows only the
 * panel that fits the chosen action. Profiles are picked in a multi-choice dialog whose Apply
 * writes their unique ids into selected_, which Save later reads. Save checks the choice the
 * action needs, packs every field into a new bundle with a short summary text and finishes with
 * RESULT_OK; back, home and Cancel finish with RESULT_CANCELED.
 */
package com.seldetra.synchronizeultimate.views.general;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import androidx.core.view.MenuItemCompat;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AppFlavor;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanagerSessions;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveAll;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.util.ActivityHelper;
import com.seldetra.synchronizeultimate.util.DialogHelper;
import com.seldetra.synchronizeultimate.util.SettingsStorage;
import com.seldetra.synchronizeultimate.util.ThemeHelper;

import java.util.ArrayList;

public class viewLocaleEditAction extends AppCompatActivity{

	
	/**
	 * Incoming settings bundle, or an empty one when the extra is absent or unreadable; it is only
	 * read for initial values, since Save builds a fresh bundle.
	 */
	Bundle bundle;
	/**
	 * Loaded once in onCreate; the session spinner and the profile dialog both list entries from
	 * it, so later changes to stored settings are not seen while this screen is open.
	 */
	DataSaveAll settings;
	
	ViewFactory layoutFactory = new ViewFactory();
	
	LinearLayout layoutFactoryAll;
	
	//variables
	Spinner actionSpinner;
	/**
	 * Parallel arrays: the label at index i belongs to the action key at the same index, and the
	 * action spinner's position indexes both.
	 */
	String[] actionNamesS = new String[0];
	String[] actionTypeS = new String[0];

	// the first selection event comes from the initial layout and is skipped
	int spinner1Skip = 0;

	LinearLayout syncprofilesLayout;
	TextView selectedTextView;
	
	/**
	 * Indices into syncProfilesAdapter of the rows currently checked in the dialog, kept in the
	 * order they were checked.
	 */
	ArrayList<Integer> tosync = new ArrayList<Integer>();
	boolean[] tosynchecked;
	String[] tosyncnames;
	/**
	 * Rebuilt on every dialog open, one row per sync profile in settings, in settings order.
	 */
	ArrayList<ProfileSelector1> syncProfilesAdapter = new ArrayList<ProfileSelector1>();
	
	/**
	 * Unique ids of the chosen sync profiles; filled from the bundle in onCreate and replaced only
	 * by the dialog's Apply button.
	 */
	String[] selected_ = new String[0];
	
	LinearLayout fmsessionsLayout;
	Spinner fmsessionsSpinner;
	/**
	 * Labels and session ids in parallel; index 0 is a placeholder whose id is the empty string.
	 */
	String[] fmsessionsSpinner1S = new String[0];
	String[] fmsessionsSpinner2S = new String[0];
	
	LinearLayout showviewLayout;
	Spinner showviewSpinner;
	/**
	 * Labels and view keys in parallel, indexed by the view spinner's position.
	 */
	String[] showviewSpinner1S = new String[0];
	String[] showviewSpinner2S = new String[0];
	
	@Override
	public void onBackPressed() {
		// Canceling tells the caller to keep whatever configuration it already had.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		new ActivityHelper(this);		
	    ThemeHelper.applyTheme(this);
	    if (Build.VERSION.SDK_INT >= 14) this.getWindow().setUiOptions(1);
		
		// Must come before the panels are built, because the file manager session spinner is
		// filled from these settings below.
		settings = SettingsStorage.loadAllSettings(this);
		
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);	
		getSupportActionBar().setTitle(AppFlavor.getAppName(this, "current"));
		getSupportActionBar().setNavigationMode(0);
		
		
		if (getIntent().getExtras() != null) {
			try{
				// Any failure here is swallowed and leaves bundle null, which the next check
				// replaces with an empty bundle.
				bundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
			} catch (Exception ex){
			}
		}
		if (bundle == null)
			bundle = new Bundle();
		
		layoutFactoryAll = layoutFactory.createVerticalLayout(this);
		ScrollView layoutFactoryScrollView01 = layoutFactory.createScrollView(this);
		LinearLayout layoutFactoryTemp001 = layoutFactory.createVerticalLayout(this);
		layoutFactoryScrollView01.addView(layoutFactoryTemp001);
		layoutFactoryAll.addView(layoutFactoryScrollView01);
		
		
		layoutFactoryTemp001.setPadding(DialogHelper.dpToPx(this, 10), 0, DialogHelper.dpToPx(this, 10), 0);
		
		syncprofilesLayout = layoutFactory.createVerticalLayout(this);
		fmsessionsLayout = layoutFactory.createVerticalLayout(this);
		showviewLayout = layoutFactory.createVerticalLayout(this);
		
		
		// A missing key defaults to "startsync", so a new configuration opens on the start-sync
		// action with the profile panel shown.
		String DOWHAT = bundle.getString("SETT_DOWHAT");
		if (DOWHAT==null)
			DOWHAT = "startsync";
		
		ArrayList<String> lname = new ArrayList<String>();
		ArrayList<String> lvalue = new ArrayList<String>();
		// Each label is added right before its key, so the two lists keep matching indices; for
		// example index 1 holds the start label and the key "startsync".
		try{
			//initialize some arrays/data etc. here
			lname.add(getString(R.string.item_sync).replace("%item%", getString(R.string.switch_)));
			lvalue.add("switchsync");
			lname.add(getString(R.string.item_sync).replace("%item%", getString(R.string.start)));
			lvalue.add("startsync");
			lname.add(getString(R.string.item_sync).replace("%item%", getString(R.string.stop)));
			lvalue.add("stopsync");
			lname.add(getString(R.string.item_sync).replace("%item%", getString(R.string.switch_all)));
			lvalue.add("switchallsync");
			lname.add(getString(R.string.item_sync).replace("%item%", getString(R.string.start_all)));
			lvalue.add("startallsync");
			lname.add(getString(R.string.item_sync).replace("%item%", getString(R.string.stop_all)));
			lvalue.add("stopallsync");
			lname.add(getString(R.string.show_view));
			lvalue.add("showview");
			lname.add(getString(R.string.show_filemanager_session));
			lvalue.add("showfilemanagersession");
			lname.add(getString(R.string.item_service).replace("%item%", getString(R.string.switch_)));
			lvalue.add("switchservice");
			lname.add(getString(R.string.item_service).replace("%item%", getString(R.string.start)));
			lvalue.add("startservice");
			lname.add(getString(R.string.item_service).replace("%item%", getString(R.string.stop)));
			lvalue.add("stopservice");
		} catch (Exception ex){
		}
		actionNamesS = lname.toArray(new String[0]);
		actionTypeS = lvalue.toArray(new String[0]);		

		
		
		layoutFactoryTemp001.addView(layoutFactory.createTextView(this,getString(R.string.action)));		
		
		
		actionSpinner = layoutFactory.createSpinner(this,actionNamesS);
		layoutFactoryTemp001.addView(actionSpinner);
		// The listener is attached before the saved action is selected below, so that programmatic
		// selection arrives as its first event, which spinner1Skip discards.
		actionSpinner.setOnItemSelectedListener(
			new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(final AdapterView<?> adapterView, final View v, final int i, final long l) {	
					try{
						if(spinner1Skip==0){
							spinner1Skip++;
							return;
						}
					}catch(Exception e){}
					
					try{
						// Hide all three panels, then show at most one; the three "all" actions
						// and the service actions need no extra choice and show none.
						syncprofilesLayout.setVisibility(View.GONE);
						fmsessionsLayout.setVisibility(View.GONE);
						showviewLayout.setVisibility(View.GONE);
						
						if(actionTypeS[i].equals("switchsync") || actionTypeS[i].equals("startsync") || actionTypeS[i].equals("stopsync")){
							syncprofilesLayout.setVisibility(View.VISIBLE);
						} else if(actionTypeS[i].equals("showfilemanagersession")){
							fmsessionsLayout.setVisibility(View.VISIBLE);
						} else if(actionTypeS[i].equals("showview")){
							showviewLayout.setVisibility(View.VISIBLE);
						}
					}catch(Exception e){}
				}	
				public void onNothingSelected(final AdapterView<?> adapterView) {
					return;
				}
			}
		);
		
		try{
			// If the saved key matches no entry, the spinner stays at index 0.
			for (int q=0;q<actionTypeS.length;q++){
				if(actionTypeS[q].equals(DOWHAT)){
					actionSpinner.setSelection(q);
					break;
				}
			}
		}catch(Exception e){}
		
		
		

		selected_ = bundle.getStringArray("SETT_SYNC_WHAT");
		if (selected_ == null)
			selected_ = new String[0];
		
		syncprofilesLayout.addView(layoutFactory.createSpacer(this));
		syncprofilesLayout.addView(layoutFactory.createTextView(this,getString(R.string.profiles)));
		
		
		LayoutInflater inflater = LayoutInflater.from(this);
		// Inflated without attaching to the parent; it is added explicitly a few lines below.
		View convertView001 = inflater.inflate(R.layout.part_textviewbutton1, syncprofilesLayout, false);
		selectedTextView = (TextView) convertView001.findViewById(R.id.TextView01);
		selectedTextView.setText(getString(R.string.selected)+": "+selected_.length);
		((Button) convertView001.findViewById(R.id.Button01)).setText(getString(R.string.select));
		OnClickListenerLayout onClickListenerLayout = new OnClickListenerLayout();
		((Button) convertView001.findViewById(R.id.Button01)).setOnClickListener(onClickListenerLayout);
		syncprofilesLayout.addView(convertView001);
		
		layoutFactoryTemp001.addView(syncprofilesLayout);
		
		// Starts hidden; the block at the end of onCreate reveals the panel that fits the saved
		// action.
		syncprofilesLayout.setVisibility(View.GONE);
		
		
		String FILEMANAGERSESSION_WHAT = bundle.getString("SETT_FILEMANAGERSESSION_WHAT");
		if (FILEMANAGERSESSION_WHAT==null)
			FILEMANAGERSESSION_WHAT = "";
		
		fmsessionsLayout.addView(layoutFactory.createSpacer(this));
		fmsessionsLayout.addView(layoutFactory.createTextView(this,getString(R.string.file_manager_session)));
		
		ArrayList<String> lname21 = new ArrayList<String>();
		ArrayList<String> lvalue21 = new ArrayList<String>();
		// Placeholder at index 0 with an empty id; Save refuses the file manager session action
		// while this entry is chosen.
		lname21.add("--"+getString(R.string.select)+"--");
		lvalue21.add("");
		for(DataFilemanagerSessions idtemp : settings._data_filemanagersessions){
			lname21.add(idtemp.general_name);
			lvalue21.add(idtemp.general_uniqueid);
		}
		fmsessionsSpinner1S = lname21.toArray(new String[0]);		
		fmsessionsSpinner2S = lvalue21.toArray(new String[0]);		
		
		fmsessionsSpinner = layoutFactory.createSpinner(this,fmsessionsSpinner1S);
		fmsessionsLayout.addView(fmsessionsSpinner);
		
		try{
			// An empty or unknown saved id matches only the placeholder or nothing, leaving the
			// spinner on index 0.
			for (int q=0;q<fmsessionsSpinner2S.length;q++){
				if(fmsessionsSpinner2S[q].equals(FILEMANAGERSESSION_WHAT)){
					fmsessionsSpinner.setSelection(q);
					break;
				}
			}
		}catch(Exception e){}
		
		layoutFactoryTemp001.addView(fmsessionsLayout);
		
		fmsessionsLayout.setVisibility(View.GONE);
		
		String SHOWVIEW_WHAT = bundle.getString("SETT_SHOWVIEW_WHAT");
		if (SHOWVIEW_WHAT==null)
			SHOWVIEW_WHAT = "";
		
		showviewLayout.addView(layoutFactory.createSpacer(this));
		showviewLayout.addView(layoutFactory.createTextView(this,getString(R.string.view)));
		
		
		
		
		ArrayList<String> lname41 = new ArrayList<String>();
		ArrayList<String> lvalue41 = new ArrayList<String>();
		try{
			// Index 0 ("Normal") maps to the empty key, which Save treats as no choice when the
			// action is showview.
			lname41.add("Normal");
			lvalue41.add("");
			lname41.add("Overview");
			lvalue41.add("overview");
			lname41.add("Sync profiles");
			lvalue41.add("syncprofiles");
			lname41.add("Remote accounts");
			lvalue41.add("remoteaccounts");
			lname41.add("File manager sessions");
			lvalue41.add("filemanager");
			lname41.add("File manager first session");
			lvalue41.add("filemanager_firstsession");
			lname41.add("File manager new session");
			lvalue41.add("filemanager_newsession");
		} catch (Exception ex){
		}
		showviewSpinner1S = lname41.toArray(new String[0]);		
		showviewSpinner2S = lvalue41.toArray(new String[0]);
		
		showviewSpinner = layoutFactory.createSpinner(this,showviewSpinner1S);
		showviewLayout.addView(showviewSpinner);
		
		try{
			for (int q=0;q<showviewSpinner2S.length;q++){
				if(showviewSpinner2S[q].equals(SHOWVIEW_WHAT)){
					showviewSpinner.setSelection(q);
					break;
				}
			}
		}catch(Exception e){}
		
		layoutFactoryTemp001.addView(showviewLayout);
		
		showviewLayout.setVisibility(View.GONE);
		
		
		
		// Initial panel visibility is set here from the saved key because the spinner's first
		// selection event is skipped; it follows the same rule as the listener.
		if(DOWHAT.equals("switchsync") || DOWHAT.equals("startsync") || DOWHAT.equals("stopsync")){
			syncprofilesLayout.setVisibility(View.VISIBLE);
		} else if(DOWHAT.equals("showfilemanagersession")){
			fmsessionsLayout.setVisibility(View.VISIBLE);
		} else if(DOWHAT.equals("showview")){
			showviewLayout.setVisibility(View.VISIBLE);
		}
		
		setContentView(layoutFactoryAll);
	}
	
	/**
	 * Opens the profile picker: builds one row per stored profile with its checked state from
	 * selected_, shows a multi-choice dialog, and on Apply writes the checked rows' ids back into
	 * selected_ and refreshes the count label.
	 */
	final class OnClickListenerLayout implements View.OnClickListener {
        public void onClick(View v) {
        	
        	// Rebuilt from settings on each open, with check marks taken from selected_, so the
        	// dialog reflects the last Apply.
        	syncProfilesAdapter.clear();
			for(DataSyncprofiles idtemp : settings._data_syncprofiles){
			    boolean checked =false;
				// Linear match on unique id; ids in selected_ with no matching profile produce no
				// row, so they drop out at the next Apply.
				for (String selected0short : selected_){
					if(selected0short.equals(idtemp.general_uniqueid)){
						checked =true;
						break;
					}
				}
				syncProfilesAdapter.add(new ProfileSelector1(idtemp.general_name,idtemp.general_uniqueid,checked));
			}
			tosync = new ArrayList<Integer>();
			tosynchecked = new boolean[syncProfilesAdapter.size()];
			ArrayList<String> tosyncnames2 = new ArrayList<String>();
			for (int s = 0; s < tosynchecked.length; s++){ 
				tosynchecked[s] = syncProfilesAdapter.get(s).checked;
				tosyncnames2.add(syncProfilesAdapter.get(s).name);
			}
			// tosync is empty at this point, so this loop just collects checked indices in
			// ascending order; checked states [true, false, true] give [0, 2].
			for (int s = 0; s < tosynchecked.length; s++){
				if(tosynchecked[s] && !tosync.contains(s))
					tosync.add(s);
				if(!tosynchecked[s] && tosync.contains(s))
					tosync.remove((Object)s);
			}
			tosyncnames = tosyncnames2.toArray(new String[0]);
			
        	// dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(viewLocaleEditAction.this);
			// tosynchecked supplies the initial check marks; tosyncnames and tosynchecked share
			// indices with syncProfilesAdapter.
			builder.setTitle("Sync profile").setMultiChoiceItems(tosyncnames, tosynchecked, new DialogInterface.OnMultiChoiceClickListener() {
			    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			    	// The Object cast selects List.remove(Object), removing the value rather than
			    	// the element at that position; removing then re-adding keeps each index at
			    	// most once and moves a re-checked index to the end.
			    	if(tosync.contains(which) && true) tosync.remove((Object)which);
			    	if(isChecked && true) tosync.add(which);
			    }
			})
			.setPositiveButton("Apply", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			    	
			    	// Indices become ids in tosync order; with tosync [2, 0], selected_ holds the
			    	// id of row 2 then row 0, and an empty tosync yields an empty array.
			    	selected_ = new String[tosync.size()];
			    	int i=0;
			    	for (int q:tosync){
						selected_[i] = syncProfilesAdapter.get(q).uniqueid;
						i++;
			    	}
					
					selectedTextView.setText("Selected: "+selected_.length);
					
			    }
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			    // Cancel leaves selected_ and the count label untouched.
			    public void onClick(DialogInterface dialog, int id) {
			    }
			});
			
			AlertDialog alertDialog = builder.create();
			// A failure to show the dialog is swallowed, leaving the selection unchanged.
			try{
				alertDialog.show();
			}catch(Exception e){}
        }
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	public boolean onCreateOptionsMenu(Menu menu){
		try{
			// onPrepareOptionsMenu calls this method each time the menu is prepared, so existing
			// items are removed first to avoid duplicates; ids 1 and 2 are the ones
			// onOptionsItemSelected checks.
			menu.removeItem(1);
			MenuItemCompat.setShowAsAction(
				menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_accept_dark), 
				MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT
			);
			menu.removeItem(2);
			MenuItemCompat.setShowAsAction(
				menu.add(0, 2, 0, "Cancel").setIcon(R.drawable.ic_action_cancel_dark), 
				MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT
			);
		}catch(Exception e){}
        return true;
    }
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(menu);
    } 
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		try{
			final int itemid = item.getItemId();
			if (itemid == android.R.id.home) {
				setResult(RESULT_CANCELED);
				finish();
				return true;
			} else if (itemid == 1) {

		        // Every field is stored whatever action is chosen, so the profile, session and
		        // view choices survive switching actions and reopening.
		        Bundle bundle = new Bundle();
				bundle.putInt("CUSTOM_VERSION", 1);
				bundle.putString("SETT_LOCALE_TYPE", "action");
				bundle.putString("SETT_DOWHAT", actionTypeS[actionSpinner.getSelectedItemPosition()]);
				bundle.putStringArray("SETT_SYNC_WHAT", selected_);
				bundle.putString("SETT_FILEMANAGERSESSION_WHAT", fmsessionsSpinner2S[fmsessionsSpinner.getSelectedItemPosition()]);
				bundle.putString("SETT_SHOWVIEW_WHAT", showviewSpinner2S[showviewSpinner.getSelectedItemPosition()]);

		    	final Intent intent = new Intent();
		    	intent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);

				
				// Each action that needs a choice is validated first; returning true without
				// finishing shows the message and keeps the form open.
				if(actionTypeS[actionSpinner.getSelectedItemPosition()].equals("switchsync") || actionTypeS[actionSpinner.getSelectedItemPosition()].equals("startsync") || actionTypeS[actionSpinner.getSelectedItemPosition()].equals("stopsync")){
					
					if(selected_.length==0){
						DialogHelper.showInfoDialog(this, "Information", "You need to select at least one synchronization profile.");
						return true;
					} else {
						// Summary text is the action label plus the count, e.g. the label followed
						// by "\nSelected: 3" for three profiles.
						intent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", actionNamesS[actionSpinner.getSelectedItemPosition()]+"\nSelected: "+selected_.length);
					}
					
				} else if(actionTypeS[actionSpinner.getSelectedItemPosition()].equals("showview")){
					
					if(showviewSpinner2S[showviewSpinner.getSelectedItemPosition()].equals("")){
						DialogHelper.showInfoDialog(this, "Information", "You need to select at least one item.");
						return true;
					} else {
						intent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", actionNamesS[actionSpinner.getSelectedItemPosition()]+"\n"+showviewSpinner1S[showviewSpinner.getSelectedItemPosition()]);
					}
					
				} else if(actionTypeS[actionSpinner.getSelectedItemPosition()].equals("showfilemanagersession")){
					
					if(fmsessionsSpinner2S[fmsessionsSpinner.getSelectedItemPosition()].equals("")){
						DialogHelper.showInfoDialog(this, "Information", "You need to select at least one item.");
						return true;
					} else {
						intent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", actionNamesS[actionSpinner.getSelectedItemPosition()]+"\n"+fmsessionsSpinner1S[fmsessionsSpinner.getSelectedItemPosition()]);
					}
					
				} else{
					
					// Remaining actions need no extra choice, so the summary is just the action
					// label.
					intent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", actionNamesS[actionSpinner.getSelectedItemPosition()]);
					
				}
				// Only reached after validation passes; the intent carries the new bundle and the
				// summary text.
				setResult(RESULT_OK, intent);
				finish();
				
				return true;
			} else if (itemid == 2) {
				setResult(RESULT_CANCELED);
				finish();
				return true;
			}
		}catch(Exception ex){
		}
		
        // Reached for unhandled menu ids, and also after any exception in the branches above,
        // which is swallowed.
        return super.onOptionsItemSelected(item);
	}

	/**
	 * One row of the profile dialog: display name, unique id and the checked state at the moment
	 * the dialog was opened.
	 */
	public class ProfileSelector1 {
		String name = "";
		String uniqueid = "";
		boolean checked = false;
		
		public ProfileSelector1(String name, String uniqueid, boolean checked){
			this.name = name;
			this.uniqueid = uniqueid;
			this.checked = checked;
		}
	}


}
