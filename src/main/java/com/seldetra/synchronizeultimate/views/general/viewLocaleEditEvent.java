/*
 * Edits a plug-in event condition: it reads a bundle from the launching intent, lets the user pick
 * one of twelve event types in a spinner and, for the eight sync-profile events, a set of profiles
 * from the saved settings, then returns a new bundle with a summary text. onCreate builds the
 * whole layout in code and restores the event and profile ids from the incoming bundle. The
 * spinner listener shows or hides the profiles section. SyncProfileDialogListener rebuilds the
 * profile list on each Select tap and writes selectedProfileIds on Apply, and the Save menu item
 * validates that array before packing the result.
 */
package com.seldetra.synchronizeultimate.views.general;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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
import com.seldetra.synchronizeultimate.util.ActivityHelper;
import com.seldetra.synchronizeultimate.util.DialogHelper;
import com.seldetra.synchronizeultimate.util.SettingsStorage;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveAll;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;

import java.util.ArrayList;
import java.util.List;

public class viewLocaleEditEvent extends AppCompatActivity {
	/**
	 * Incoming plug-in bundle; after onCreate it is never null, since it falls back to an empty
	 * Bundle when the intent has none.
	 */
	Bundle localeBundle;

	/**
	 * All saved settings, loaded once in onCreate; the profile dialog reads its list of profiles
	 * from here.
	 */
	DataSaveAll dataSaveAll;

	com.seldetra.synchronizeultimate.classes.layout.ViewFactory layoutBuilder = new com.seldetra.synchronizeultimate.classes.layout.ViewFactory();
	LinearLayout profilesSection;
	/**
	 * Parallel arrays: eventLabels[i] is shown in the spinner and eventValues[i] is the key stored
	 * under SETT_DOWHAT, so both must keep the same order and length.
	 */
	String[] eventLabels = new String[0];
	String[] eventValues = new String[0];

	Spinner eventSpinner;

	/**
	 * Counts spinner callbacks so that the first one can be skipped.
	 */
	int selectionEventCount = 0;

	/**
	 * Unique ids of the chosen profiles; this array, not the dialog state, is what Save writes to
	 * SETT_SYNC_WHAT.
	 */
	String[] selectedProfileIds = new String[0];

	// used in dialogs
	String[] profileNames;
	/**
	 * profileNames and profileChecked are rebuilt on each Select tap and share their indexes with
	 * profileItems.
	 */
	boolean[] profileChecked;
	ArrayList<ProfileItem> profileItems = new ArrayList<ProfileItem>();
	/**
	 * Indexes into profileItems of the boxes ticked in the open dialog, kept in the order they
	 * were ticked.
	 */
	ArrayList<Integer> selectedProfileIndices;
	TextView selectedCountText;

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);	// for Locale
		super.onBackPressed();
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        new ActivityHelper(this);
		ThemeHelper.applyTheme(this);

		// The split action bar is requested only on API 14 and up, where this UI option exists.
		if (Build.VERSION.SDK_INT >= 14) {
			getWindow().setUiOptions(ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW);
		}

		// Settings are loaded before the layout is built, so the profile dialog can read
		// dataSaveAll later.
		dataSaveAll = SettingsStorage.loadAllSettings(this);

	    super.onCreate(savedInstanceState);
	    
	    getSupportActionBar().setDisplayShowHomeEnabled(true);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(AppFlavor.getAppName(this, "current"));
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		// Any failure reading the bundle extra is swallowed, which leaves localeBundle null and so
		// empty below.
		if (getIntent().getExtras()!=null) {
			try {
				localeBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
			}catch (Exception e) {}
		}
		if (localeBundle==null) localeBundle = new Bundle();
        
         
        //load a big layout
        LinearLayout layRoot = layoutBuilder.createLinearLayout(this);

        ScrollView layOuter = layoutBuilder.createScrollView(this);
        LinearLayout layAll = layoutBuilder.createLinearLayout(this); layOuter.addView(layAll); layRoot.addView(layOuter);
        layAll.setPadding(DialogHelper.dpToPx(this, 10), 0, DialogHelper.dpToPx(this, 10), 0);

		profilesSection = layoutBuilder.createLinearLayout(this);
		
		// A missing SETT_DOWHAT defaults to syncstarted, the first spinner entry.
		String TempValue = localeBundle.getString("SETT_DOWHAT"); if(TempValue == null) TempValue = "syncstarted";
		
		ArrayList<String> tempLabels = new ArrayList<String>();
		ArrayList<String> tempValues = new ArrayList<String>();

		// Labels and values are added in pairs. The first eight are per-profile events that show
		// the profiles section; the last four cover all profiles or the service.
		try {
			tempLabels.add("Sync profile(s) started");		tempValues.add("syncstarted");
			tempLabels.add("Sync profile(s) stopped");		tempValues.add("syncstopped");

			tempLabels.add("Sync profile stopped: ok");		tempValues.add("syncstopped_ok");
			tempLabels.add("Sync profile stopped: error");		tempValues.add("syncstopped_error");
			tempLabels.add("Sync profile stopped: cancelled");		tempValues.add("syncstopped_cancel");
			tempLabels.add("Sync profile stopped: did something");		tempValues.add("syncstopped_didsomething");
			tempLabels.add("Sync profile stopped: did nothing");		tempValues.add("syncstopped_didnothing");
			tempLabels.add("Sync profile not allowed to run");		tempValues.add("notallowedtorun");

			tempLabels.add("All sync profiles started");		tempValues.add("allsyncstarted");
			tempLabels.add("All sync profiles stopped");		tempValues.add("allsyncstopped");

			tempLabels.add("Service started");		tempValues.add("servicestarted");
			tempLabels.add("Service stopped");		tempValues.add("servicestopped");
		} catch (Exception e) {}
		
		eventLabels = tempLabels.toArray(new String[0]);
		eventValues = tempValues.toArray(new String[0]);
    	layAll.addView(layoutBuilder.createHeader(this, "Event"));
    	eventSpinner = layoutBuilder.createSpinner(this, eventLabels);
    	layAll.addView(eventSpinner);
    	eventSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View selectedItemView, int position, long id) {
				// ignore the first call
				try {
					// onCreate already sets the section's visibility from the stored value, so
					// skipping the first callback keeps that state.
					if (selectionEventCount==0) {selectionEventCount++;return;}
				}catch (Exception e) {}

				try {
					// The section is hidden first and shown again only for the eight profile
					// events, so switching to servicestarted, for example, hides it.
					profilesSection.setVisibility(View.GONE);

					if (eventValues[position].equals("syncstarted") ||
							eventValues[position].equals("syncstopped") ||
							eventValues[position].equals("syncstopped_ok") ||
							eventValues[position].equals("syncstopped_error") ||
							eventValues[position].equals("syncstopped_cancel") ||
							eventValues[position].equals("syncstopped_didsomething") ||
							eventValues[position].equals("syncstopped_didnothing") ||
							eventValues[position].equals("notallowedtorun"))
						profilesSection.setVisibility(View.VISIBLE);
				}catch (Exception e) {}
            }
            public void onNothingSelected(AdapterView<?> arg0) {}
        });
		try {
			// Restores the stored event; an unknown value leaves the spinner at its first
			// position.
			for (int i=0;i<eventValues.length;i++)  {
				if (eventValues[i].equals(TempValue)) {
					eventSpinner.setSelection(i);
					break;
				}
			}
		} catch (Exception e) {}

    	// A missing SETT_SYNC_WHAT gives an empty array, so the row reads "Selected: 0".
    	selectedProfileIds = localeBundle.getStringArray("SETT_SYNC_WHAT"); if(selectedProfileIds == null) selectedProfileIds = new String[0];
		profilesSection.addView(layoutBuilder.createSpacer(this));
		profilesSection.addView(layoutBuilder.createHeader(this, "Profiles"));
        // The row is inflated with profilesSection as its parent for layout params but is not
        // attached; it is added explicitly once the button is wired.
        LayoutInflater inflaterDatafeeds = LayoutInflater.from(this); View pathRow1 = inflaterDatafeeds.inflate(R.layout.part_textviewbutton1, profilesSection, false);
        selectedCountText = (TextView)pathRow1.findViewById(R.id.TextView01);
        selectedCountText.setText("Selected: " + selectedProfileIds.length);
        Button AButton = (Button)pathRow1.findViewById(R.id.Button01);
        AButton.setText("Select");
  	  	AButton.setOnClickListener(new SyncProfileDialogListener());
		profilesSection.addView(pathRow1);

		layAll.addView(profilesSection);
		// The initial visibility applies the same rule as the spinner listener, using the stored
		// value, because that listener skips its first call.
		profilesSection.setVisibility(View.GONE);
	  	if (TempValue.equals("syncstarted") ||
				TempValue.equals("syncstopped") ||
				TempValue.equals("syncstopped_ok") ||
				TempValue.equals("syncstopped_error") ||
				TempValue.equals("syncstopped_cancel") ||
				TempValue.equals("syncstopped_didsomething") ||
				TempValue.equals("syncstopped_didnothing") ||
				TempValue.equals("notallowedtorun"))
			profilesSection.setVisibility(View.VISIBLE);
	    
        
        // set the built layout as our view
	  	setContentView(layRoot);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	try {
    		// Items 1 and 2 are removed before they are added, because onPrepareOptionsMenu calls
    		// this again and would otherwise stack duplicate Save and Cancel items. The value 5 is
    		// show-if-room combined with with-text.
    		menu.removeItem(1);
    		menu.removeItem(2);

			MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save")
                    .setIcon(R.drawable.ic_action_accept_dark), 5);

			MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Cancel")
                    .setIcon(R.drawable.ic_action_cancel_dark), 5);

    	} catch (Exception e) { }
        return true;
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
    /**
     * Home and Cancel both return RESULT_CANCELED. Save (id 1) builds a fresh bundle, validates it
     * and returns RESULT_OK.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	try {
    		switch (item.getItemId()) {
		    	case android.R.id.home:
		    		setResult(RESULT_CANCELED);

		    		finish();
					return true;
		    	case 1:
		    		Bundle localeBundle;
		    		localeBundle = new Bundle();
		    		// The local localeBundle hides the field, so the result starts empty rather
		    		// than from the incoming bundle. CUSTOM_VERSION and SETT_LOCALE_TYPE mark it
		    		// as an event bundle.
		    		localeBundle.putInt("CUSTOM_VERSION", 1);
		    		localeBundle.putString("SETT_LOCALE_TYPE", "event");
		    		localeBundle.putString("SETT_DOWHAT", eventValues[eventSpinner.getSelectedItemPosition()]);
		    		localeBundle.putStringArray("SETT_SYNC_WHAT", selectedProfileIds);
		    		
		    		Intent resultIntent  = new Intent();
		    		resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", localeBundle);
		    		
		    		// Events without profiles finish at once, with just the label as the summary
		    		// text.
		    		if (!(eventValues[eventSpinner.getSelectedItemPosition()].equals("syncstarted") ||
								  eventValues[eventSpinner.getSelectedItemPosition()].equals("syncstopped") ||
								  eventValues[eventSpinner.getSelectedItemPosition()].equals("syncstopped_ok") ||
								  eventValues[eventSpinner.getSelectedItemPosition()].equals("syncstopped_error") ||
								  eventValues[eventSpinner.getSelectedItemPosition()].equals("syncstopped_cancel") ||
								  eventValues[eventSpinner.getSelectedItemPosition()].equals("syncstopped_didsomething") ||
								  eventValues[eventSpinner.getSelectedItemPosition()].equals("syncstopped_didnothing") ||
								  eventValues[eventSpinner.getSelectedItemPosition()].equals("notallowedtorun")))
						resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", eventLabels[eventSpinner.getSelectedItemPosition()]);
		    		else {
						// Profile events need at least one profile. Returning true here keeps the
						// screen open without a result.
						if (selectedProfileIds.length==0) {
							DialogHelper.showMessage(this,"Information","You need to select at least one synchronization profile.");
							return true;
						} else {
							// The six single-profile events, which are every profile event except
							// syncstarted and syncstopped, reject more than one id. For example,
							// syncstopped_ok with two profiles shows a message and returns
							// nothing.
							if ((eventValues[eventSpinner.getSelectedItemPosition()].equals("syncstopped_ok") ||
									eventValues[eventSpinner.getSelectedItemPosition()].equals("syncstopped_error") ||
									eventValues[eventSpinner.getSelectedItemPosition()].equals("syncstopped_cancel") ||
									eventValues[eventSpinner.getSelectedItemPosition()].equals("syncstopped_didsomething") ||
									eventValues[eventSpinner.getSelectedItemPosition()].equals("syncstopped_didnothing") ||
									eventValues[eventSpinner.getSelectedItemPosition()].equals("notallowedtorun"))
									&& selectedProfileIds.length>1) {
								DialogHelper.showMessage(this,"Information","You can only select one synchronization profile for this event.");
								return true;
							}
						}
		    			// Summary text, for example "Sync profile(s) started\nSelected: 2" for two
		    			// ids.
		    			resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", eventLabels[eventSpinner.getSelectedItemPosition()] + "\nSelected: " + selectedProfileIds.length);
		    		}

					setResult(RESULT_OK,resultIntent);

					finish();
					return true;
		    	case 2:
		    		setResult(RESULT_CANCELED);

		    		finish();
					return true;
			}
		} catch (Exception e) { }
    	
    	// Unhandled items, and any case that throws while being handled, fall through to the
    	// default handling.
    	return super.onOptionsItemSelected(item);
    }
    
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Rebuilds the menu on every prepare; this relies on onCreateOptionsMenu removing its items
	 * first.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	return onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * One dialog row: the display name, the unique id to store, and whether that id was in
	 * selectedProfileIds when the dialog opened.
	 */
	public class ProfileItem {
		String name = "";
		String uniqueId = "";
		boolean selected = false;

		public ProfileItem(String name, String uniqueId, boolean selected) {
			this.name = name;
			this.uniqueId = uniqueId;
			this.selected = selected;
		}
	}

	/**
	 * Rebuilds the dialog data from dataSaveAll on every click. Stored ids with no matching
	 * profile are never shown, so they drop out of selectedProfileIds once Apply is pressed.
	 */
	final class SyncProfileDialogListener implements View.OnClickListener {
		@Override
		public void onClick(View child) {
			profileItems.clear();

			for (DataSyncprofiles dataSyncprofiles : dataSaveAll._data_syncprofiles) {
				boolean selected = false;

				// Linear scan per profile: a profile is pre-checked when its id appears anywhere
				// in the stored array.
				for (String selectedProfileId : selectedProfileIds) {
					if (selectedProfileId.equals(dataSyncprofiles.general_uniqueid)) {
						selected = true;
						break;
					}
				}

				profileItems.add(new ProfileItem(dataSyncprofiles.general_name, dataSyncprofiles.general_uniqueid, selected));
			}

			selectedProfileIndices = new ArrayList<Integer>();
			profileChecked = new boolean[profileItems.size()];
			List<String> profileNamesList = new ArrayList<String>();
			int i = 0;

			for (ProfileItem p_ : profileItems) {
				profileChecked[i] = p_.selected;
				profileNamesList.add(p_.name);
				i++;
			}

			// Seeds selectedProfileIndices with the pre-checked indexes in ascending order; for
			// example, checked [false, true, true] gives [1, 2].
			for(i = 0; i < profileChecked.length; i++) {
				if (selectedProfileIndices.contains(i)) {
					selectedProfileIndices.remove(Integer.valueOf(i));
				}

				if (profileChecked[i]) {
					selectedProfileIndices.add(i);
				}
			}

			profileNames = profileNamesList.toArray(new String[0]);

			AlertDialog.Builder fileBuilder = new AlertDialog.Builder(viewLocaleEditEvent.this);
			fileBuilder.setTitle("Sync profile")
					.setMultiChoiceItems(profileNames, profileChecked, new DialogInterface.OnMultiChoiceClickListener() {
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							if (selectedProfileIndices.contains(which)) {
								selectedProfileIndices.remove(Integer.valueOf(which));
							}

							if (isChecked) {
								selectedProfileIndices.add(which);
							}
						}
					})
					.setPositiveButton("Apply", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							int i = 0;

							// Ids are written in list order, so newly ticked profiles come after
							// the pre-checked ones.
							selectedProfileIds = new String[selectedProfileIndices.size()];

							for (Integer selectedIndex : selectedProfileIndices) {
								int index = selectedIndex.intValue();
								selectedProfileIds[i] = profileItems.get(index).uniqueId;
								i++;
							}

							selectedCountText.setText("Selected: " + selectedProfileIds.length);
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						// Cancel leaves selectedProfileIds and the count text unchanged.
						public void onClick(DialogInterface dialog, int id) {
							// Nothing
						}
					});
			fileBuilder.create();
			try {
				// An exception from show() is swallowed, so the tap then does nothing.
				fileBuilder.show();
			}catch (Exception e) {}
		}
	}
}
