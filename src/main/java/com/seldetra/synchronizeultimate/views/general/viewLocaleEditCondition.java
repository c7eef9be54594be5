/*
 * Lets the user pick one of six sync or service conditions and, for the two per-profile
 * conditions, which sync profiles it covers, then returns them as a settings bundle. onCreate
 * reads any incoming bundle from the launching intent, pre-selects the stored condition and
 * profile ids, and builds the screen. SelectProfilesClickListener builds a multi-choice dialog
 * from the saved sync profiles and writes the chosen ids back into selectedProfileIds. The Save
 * menu item packs the condition value and those ids into a new bundle with a short summary text
 * and finishes with RESULT_OK. Back, home and Cancel finish with RESULT_CANCELED.
 */
package com.seldetra.synchronizeultimate.views.general;

import android.annotation.SuppressLint;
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

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AppFlavor;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveAll;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.util.ActivityHelper;
import com.seldetra.synchronizeultimate.util.DialogHelper;
import com.seldetra.synchronizeultimate.util.SettingsStorage;
import com.seldetra.synchronizeultimate.util.ThemeHelper;

import androidx.core.view.MenuItemCompat;

import java.util.ArrayList;

public class viewLocaleEditCondition extends AppCompatActivity {
	/**
	 * Holds the incoming settings bundle, or an empty one when none arrived, so the reads in
	 * onCreate never see null.
	 */
	Bundle localeBundle = null;


    /**
     * Filled in onCreate and read later by the profile dialog, which lists every saved sync
     * profile from it.
     */
    DataSaveAll saveData;

	/**
	 * Leaving with the back key reports a cancel, so the caller keeps its previous settings.
	 */
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
	
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
    }

    protected void onPause() {
        super.onPause();

    }

    protected void onResume() {
        super.onResume();

    }

    protected void onDestroy() {
        super.onDestroy();

    }
    
    ViewFactory layoutBuilder = new ViewFactory();
    Spinner conditionSpinner;
    /**
     * Parallel arrays: the label at a spinner position and the stored value at the same index
     * describe the same condition.
     */
    String[] conditionLabels = new String[]{};
    String[] conditionValues = new String[]{};

    /**
     * Counts spinner selection events so the listener can ignore the first one.
     */
    int spinnerEventCount = 0;
    TextView selectedCountText;

    /**
     * Ids of the chosen profiles. Apply replaces it; Cancel leaves it as it was.
     */
    String[] selectedProfileIds = new String[]{};

    /**
     * One row of the profile dialog, pairing a display name with its id and its pre-checked state.
     */
    public class ProfileItem {
    	String profileName = "";			// Profile	String.
        String profileId = "";			// Profile	intern ID.
        boolean selected = false;			// geselecteerd.

        public ProfileItem(String _profileName, String _profileId, boolean _profileSelected) {
    		profileName = _profileName;
    		profileId = _profileId;
            selected = _profileSelected;
    	}
    }
    /**
     * Rebuilt on every dialog open, in the order of the saved profiles, so dialog position i maps
     * to profileItems.get(i).
     */
    ArrayList<ProfileItem> profileItems = new ArrayList<ProfileItem>();
    /**
     * Positions in profileItems that are checked, in the order they were checked; Apply turns
     * these into ids.
     */
    ArrayList<Integer> selectedIndices;						// Elements represent selected profile list entries.
    /**
     * Backing array passed to the dialog as its initial checked states, one entry per profile
     * item.
     */
    boolean checkedStates[];
    String[] profileNames;


    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityHelper ah = new ActivityHelper(this);
        ThemeHelper.applyTheme(this);
        // setUiOptions exists only from API level 14, so older devices skip the split action bar
        // request.
        if (Build.VERSION.SDK_INT >= 14)
            getWindow().setUiOptions(ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW);
								
		// Settings are loaded before super.onCreate. They are only read later, when the profile
		// dialog opens.
		saveData=SettingsStorage.loadAllSettings(this);

        super.onCreate(savedInstanceState);

        // action bar setup
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        getSupportActionBar().setTitle(AppFlavor.getAppName(this, "current"));
        getSupportActionBar().setNavigationMode(0);


		// A failure while reading the extra is swallowed, so the screen then starts from an empty
		// bundle.
		if (getIntent().getExtras()!=null) {
			try {
				localeBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
			} catch (Exception ex) {}
		}

		if (localeBundle==null) {			
			localeBundle=new Bundle();
		}
				
		LinearLayout ll_main=layoutBuilder.createLinearLayout(this);
		ScrollView sv_log=layoutBuilder.createScrollView(this);
		LinearLayout ll_log=layoutBuilder.createLinearLayout(this);
		sv_log.addView(ll_log);
		ll_main.addView(sv_log);

		ll_log.setPadding(DialogHelper.dpToPx(this, 10), 0, DialogHelper.dpToPx(this, 10), 0);


        // Created here because the spinner listener toggles it. It is filled and attached further
        // down.
        profilesLayout=layoutBuilder.createLinearLayout(this);

		// A missing condition falls back to the first option, so the profiles section starts
		// visible.
		String SETT_DOWHAT = localeBundle.getString("SETT_DOWHAT");
		if (SETT_DOWHAT==null)
			SETT_DOWHAT="syncrunning";
		
		ArrayList<String> conditionLabelsTemp=new ArrayList<String>();
		ArrayList<String> conditionValuesTemp=new ArrayList<String>();
		try {
			conditionLabelsTemp.add("Sync profile(s) running"); conditionValuesTemp.add("syncrunning");
			conditionLabelsTemp.add("Sync profile(s) not running"); conditionValuesTemp.add("syncnotrunning");
			conditionLabelsTemp.add("All sync profiles running"); conditionValuesTemp.add("allsyncrunning");
			conditionLabelsTemp.add("All sync profiles not running"); conditionValuesTemp.add("allsyncnotrunning");
			conditionLabelsTemp.add("Service running"); conditionValuesTemp.add("servicerunning");
			conditionLabelsTemp.add("Service not running"); conditionValuesTemp.add("servicenotrunning");
		} catch (Exception ex) {}
		// The array order sets the spinner positions. Save later indexes both arrays with the same
		// selected position.
		conditionLabels=conditionLabelsTemp.toArray(new String[0]);		
		conditionValues=conditionValuesTemp.toArray(new String[0]);
		
		ll_log.addView(layoutBuilder.createHeader(this, "Condition"));
		conditionSpinner=layoutBuilder.createSpinner(this, conditionLabels);
		ll_log.addView(conditionSpinner);
		conditionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// the first selection event comes from the initial setup and is skipped
				try { if (spinnerEventCount==0) { spinnerEventCount++; return; } } catch (Exception ex) {}
				try {
					// sync profiles, show selected layout
					profilesLayout.setVisibility(View.GONE);
					// Only the two per-profile conditions need a profile choice. Every other value
					// hides the section set to GONE just above.
					if (conditionValues[arg2].equals("syncrunning") || conditionValues[arg2].equals("syncnotrunning")) {
						profilesLayout.setVisibility(View.VISIBLE);
					} 
				} catch (Exception ex) {}	
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// Selects the stored condition by matching its value. An unknown value leaves the spinner
		// on its default position.
		try {
			for (int i=0; i<conditionValues.length; i++) {
				if (conditionValues[i].equals(SETT_DOWHAT)) {
					conditionSpinner.setSelection(i);
					break;
				}
			}
		} catch (Exception ex) {}
		
		
		
		// Stored ids are kept as they are, so the count shown below reflects the bundle even if
		// some ids no longer match a saved profile.
		selectedProfileIds = localeBundle.getStringArray("SETT_SYNC_WHAT");			
		if (selectedProfileIds==null) {
			selectedProfileIds = new String[]{};			
		}
		
		profilesLayout.addView(layoutBuilder.createSpacer(this));		
		profilesLayout.addView(layoutBuilder.createHeader(this, "Profiles"));
		
		View fp_view = LayoutInflater.from(this).inflate(R.layout.part_textviewbutton1, profilesLayout, false);
		selectedCountText = (TextView) fp_view.findViewById(R.id.TextView01);
		selectedCountText.setText("Selected: "+selectedProfileIds.length);
		((Button)fp_view.findViewById(R.id.Button01)).setText("Select");
		((Button)fp_view.findViewById(R.id.Button01)).setOnClickListener(new SelectProfilesClickListener());
		profilesLayout.addView(fp_view);
		
		ll_log.addView(profilesLayout);
		// The initial visibility is set here from the stored value, because the listener skips the
		// first selection event.
		profilesLayout.setVisibility(View.GONE);
		if (SETT_DOWHAT.equals("syncrunning") || SETT_DOWHAT.equals("syncnotrunning")) {
			profilesLayout.setVisibility(View.VISIBLE);
		}
														
		setContentView(ll_main);
    }
    
    
    
    /**
     * Each click rebuilds the profile rows and opens a fresh dialog, so the list follows the
     * current settings and selection.
     */
    final class SelectProfilesClickListener implements View.OnClickListener {
		
    	public void onClick(View view) {
            profileItems.clear();

    		// A profile starts checked when its unique id appears in selectedProfileIds. Ids
    		// matching no saved profile get no row, so Apply drops them.
    		for (DataSyncprofiles sp : saveData._data_syncprofiles) {
    			boolean pfsel = false;
    			for (String fp:selectedProfileIds) {
    				if (fp.equals(sp.general_uniqueid)) {
    					pfsel=true;
    					break;
    				}
    			}
    			profileItems.add(new ProfileItem(sp.general_name, sp.general_uniqueid, pfsel));
    		}
        	
        	
        	
        	
        	selectedIndices = new ArrayList<Integer>();
    		checkedStates = new boolean[profileItems.size()];
    		ArrayList<String> roots = new ArrayList<String>();

    		int counter = 0;
    		for (ProfileItem pri : profileItems) {
    			checkedStates[counter] = pri.selected;
    			roots.add(pri.profileName);
    			counter++;
    		}

    		// Seeds selectedIndices with the pre-checked positions in ascending order, removing
    		// any earlier entry first so none appears twice.
    		for (int i = 0; i < checkedStates.length; i++) {
    			if (selectedIndices.contains(i)) {
    				selectedIndices.remove((Integer) i);
    			}
    			if (checkedStates[i]) {
    				selectedIndices.add(i);
    			}
    		}
    		profileNames = roots.toArray(new String[0]);

    		AlertDialog.Builder builder = new AlertDialog.Builder(
    				viewLocaleEditCondition.this);
    		// The dialog updates checkedStates itself. The listener mirrors each change into
    		// selectedIndices, which Apply reads.
    		builder.setTitle("Sync profile")
    				.setMultiChoiceItems(profileNames, checkedStates,
    						new DialogInterface.OnMultiChoiceClickListener() {

    							@Override
    							public void onClick(
    									DialogInterface dialog,
    									int which, boolean isChecked) {
    								// The cast makes remove match by value rather than by
    								// position. Re-checking a box therefore moves it to the end
    								// instead of adding it twice.
    								if (selectedIndices.contains(which)) {
    									selectedIndices
    											.remove((Integer) which);
    								}
    								if (isChecked) {
    									selectedIndices.add(which);
    								}
    							}
    						})
    				.setPositiveButton("Apply",
    						new DialogInterface.OnClickListener() {

    							@Override
    							public void onClick(
    									DialogInterface dialog,
    									int which) {

                					// Ids keep check order: with rows 1 and 2 pre-checked,
                					// unchecking 1 and then checking 0 gives selectedIndices [2,
                					// 0], so the array holds ids of rows 2 and 0.
                					int countr=0;
                					selectedProfileIds  = new String[selectedIndices.size()];
                					for(int selected : selectedIndices) {
                						selectedProfileIds [countr] = profileItems.get(selected).profileId;
                						countr++;
                					}
                					selectedCountText.setText("Selected: "+selectedProfileIds.length);
    							}
    						})
    				.setNegativeButton("Cancel",
    						new DialogInterface.OnClickListener() {

    							@Override
    							public void onClick(
    									DialogInterface dialog,
    									int which) {
    								// Canceled
    							}
    						});
    		builder.create();
    		try {
    			builder.show();
    		} catch (Exception e) {
    		}
        	
        	
        	
        	
        	
    	
    }

	}

    LinearLayout profilesLayout;

    /**
     * The menu is rebuilt from onCreateOptionsMenu each time it is prepared, so the two items are
     * removed before being added again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {

            // Removing by id first keeps Save and Cancel from being added twice when the menu is
            // prepared again.
            menu.removeItem(1);
            MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_accept_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            menu.removeItem(2);
            MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Cancel").setIcon(R.drawable.ic_action_cancel_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        } catch (Exception ex) {}

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item id 1 is Save and 2 is Cancel, matching the ids given in onCreateOptionsMenu. The
        // home button cancels like back.
        int id = -1;
        try {
            id = item.getItemId();
        } catch (Exception ex) {
        }

        try {
            if (id == android.R.id.home) {
                setResult(RESULT_CANCELED);
                finish();
                return true;
            }
        } catch (Exception ex) {
        }

        try {
            if (id == 1) {
                	
                	// A new bundle is built on each save, so only these four keys are returned and
                	// other keys from the incoming bundle are left out.
                	Bundle localeBundle = new Bundle();					
                	localeBundle.putInt("CUSTOM_VERSION", 1);
                	localeBundle.putString("SETT_LOCALE_TYPE", "condition");				
                	localeBundle.putString("SETT_DOWHAT", conditionValues[conditionSpinner.getSelectedItemPosition()]);
                	localeBundle.putStringArray("SETT_SYNC_WHAT", selectedProfileIds);
   
						// blurb
						Intent resultIntent = new Intent();
						resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", localeBundle);
						
						
						// For the per-profile conditions, an empty selection shows an info dialog
						// and returns early. The activity stays open with no result set.
						if (conditionValues[conditionSpinner.getSelectedItemPosition()].equals("syncrunning") || conditionValues[conditionSpinner.getSelectedItemPosition()].equals("syncnotrunning")) {
							if (selectedProfileIds.length==0) {
								DialogHelper.showInfoDialog(this, "Information", "You need to select at least one synchronization profile.");
								return true;
							}				        					
							// The summary joins the label and the profile count, e.g. two profiles
							// under the first condition give "Sync profile(s) running\nSelected:
							// 2".
							resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", conditionLabels[conditionSpinner.getSelectedItemPosition()]+"\nSelected: "+selectedProfileIds.length);
						} else {				        					
							resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", conditionLabels[conditionSpinner.getSelectedItemPosition()]);
						}
						
						
						
						
						setResult(RESULT_OK, resultIntent);
						finish();								
						return true;
            }
        } catch (Exception ex) {
        }

        try {
            // Cancel ends the screen like back and home, with RESULT_CANCELED and no result data.
            if (id == 2) {
                setResult(RESULT_CANCELED);
                finish();
                return true;
            }
        } catch (Exception ex) {
        }

        // Any other item id goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    
}
