/*
 * Edits one remote account of the "internal1" type on a two-tab screen and hands the result back
 * to the calling activity. onCreate takes the account, the account list and the settings from the
 * intent extras, lets saved instance state override them, and fills in defaults. It then passes
 * all three to both tab fragments through one shared argument bundle. The Save and Test menu items
 * and the close paths first find each tab fragment by its pager tag and ask it to validate or
 * report changes, then merge the fragments' fields into an account object with applyTo. Save
 * returns the merged account with RESULT_OK, and closing without saving returns RESULT_CANCELED.
 */
package com.seldetra.synchronizeultimate.views.services;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.classes.layout.ActionBarPagerAdapter;
import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.ThemeHelper;

import java.util.ArrayList;
import java.util.Date;

/**
 * Activity that hosts the General and Advanced tabs; it owns the account being edited and is where
 * the edited values are returned from.
 */
public class viewRemoteaccountInternal extends AppCompatActivity {

    ViewPager pager;
    ActionBarPagerAdapter tabs;

    /**
     * Fallback title, replaced in onCreate by the name registered for typeId when AccountIcons has
     * an entry for it.
     */
    String title="Internal Client";
    /**
     * Account type key: used to look up the name and icon, stamped on new accounts and on test
     * copies, and returned as "_servertype" on save.
     */
    String typeId="internal1";

    /**
     * Account being edited; filled from extras or saved state, or created fresh in onCreate, and
     * replaced by the merged copy in saveAccount.
     */
    DataRemoteaccounts remoteAccount=null;
    DataSaveSettings settings=null;
    ArrayList<DataRemoteaccounts> remoteAccountsList=null;

    /**
     * Back goes through the same unsaved-changes check as the Up button instead of closing at
     * once.
     */
    @Override
    public void onBackPressed() {
        confirmClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Requested before any content is set, as window features must be; the spinner it enables
        // is hidden again further down.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        ThemeHelper.applyTheme(viewRemoteaccountInternal.this);

        super.onCreate(savedInstanceState);

        try {
            if (getIntent().getExtras()!=null) {
                // A missing or wrongly typed extra throws into the empty catch, leaving any field
                // not yet assigned null so the defaults below apply.
                remoteAccount = (DataRemoteaccounts)getIntent().getExtras().getSerializable("_DataRemoteaccounts");
                remoteAccountsList = (ArrayList<DataRemoteaccounts>)getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
                settings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {    }

        // Read after the extras so a recreated activity keeps its edited state; a key missing from
        // the saved bundle yields null here, which the defaults below then replace.
        if (savedInstanceState!=null) {
            try {
                remoteAccountsList = (ArrayList<DataRemoteaccounts>)savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
                remoteAccount = (DataRemoteaccounts)savedInstanceState.getSerializable("_DataRemoteaccounts");
                settings = (DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {    }
        }

        if (remoteAccountsList==null) { remoteAccountsList = new ArrayList<DataRemoteaccounts>(); }
        // A new account gets the type id and empty command and list method types.
        if (remoteAccount==null) {
            remoteAccount = new DataRemoteaccounts();
            remoteAccount.general_remoteaccounttype = typeId;
            remoteAccount._root_executecommands_type = "";
            remoteAccount._root_listmethod_type = "";
        }

        if (settings==null) { settings = new DataSaveSettings(); }

        // Without an entry for typeId the title stays at its default and no icon is set.
        if (AccountIcons.getAccountTypes(this).get(typeId)!=null) {
            DataRemoteAccountsTypes sat = AccountIcons.getAccountTypes(this).get(typeId);
            title = sat._remoteaccount_name1;
            getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this, sat._remoteaccount_type1));
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(viewRemoteaccountInternal.this)+title);
        // Tab navigation mode lets the tabs that the adapter adds appear in the action bar.
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        setSupportProgressBarIndeterminateVisibility(false);

        // Setup the ViewPager
        pager = new ViewPager(this);
        // The id must be R.id.pager because the fragment tags looked up in hasValidationErrors,
        // hasUnsavedChanges, saveAccount and testAccount are built from this id and the page
        // index.
        pager.setId(R.id.pager);
        // A limit well above the two pages keeps both tab fragments and their views alive, so the
        // methods that read both tabs find their fields even when a tab is off screen.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);

        // Instantiate the tab adapter
        tabs = new ActionBarPagerAdapter(this, pager);    
        
        // Both tabs receive the same bundle; each fragment reads only the account from it.
        Bundle bundle = new Bundle();
        bundle.putSerializable("_DataRemoteaccounts", remoteAccount);
        bundle.putSerializable("_DataRemoteaccounts_Array", remoteAccountsList);
        bundle.putSerializable("_DataSaveSettings", settings);
                
        // The order of addTab sets the page indexes: General is 0 and Advanced is 1, matching the
        // indexes used in the fragment lookups.
        tabs.addTab(getSupportActionBar().newTab().setText("General"), GeneralTabFragment.class, bundle);           
        tabs.addTab(getSupportActionBar().newTab().setText("Advanced"), AdvancedTabFragment.class, bundle);        


        // Restore the previously selected tab
        if (savedInstanceState != null) {
            try {
                // If selecting the stored index throws, the empty catch leaves the default tab
                // selected.
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {  }
        }    

    }

    
    @SuppressLint("NewApi")
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {

    	// Item ids 1 (Save) and 2 (Test) are the ids that onOptionsItemSelected switches on.
    	MenuItem mi1 = menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark);
        MenuItemCompat.setShowAsAction(mi1, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

    	MenuItem mi2 = menu.add(0, 2, 0, "Test").setIcon(R.drawable.ic_action_about_dark);
        MenuItemCompat.setShowAsAction(mi2, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Up, Save and Test are consumed here and return true; any other item goes to the
    	// superclass.
    	if (item.getItemId() == android.R.id.home) {
            confirmClose();
    	} else if (item.getItemId() == 1) {
            // Save and Test run only when no tab reports an error; the failing tab has already
            // shown its alert.
            if (!hasValidationErrors()) saveAccount();
    	} else if (item.getItemId() == 2) {
            if (!hasValidationErrors()) testAccount();
        } else {
    		return super.onOptionsItemSelected(item);
    	}
        return true;
    }

    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // The selected tab is stored so onCreate can reselect it after recreation.
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataRemoteaccounts", remoteAccount);
            outState.putSerializable("_DataRemoteaccounts_Array", remoteAccountsList);
            outState.putSerializable("_DataSaveSettings", settings);
        } catch (Exception e) {   }
        super.onSaveInstanceState(outState);
    }


	/*** GENERAL FUNCTIONS --- START ***/


    public boolean hasValidationErrors() {
        // Returns true when any tab is invalid. General is checked first, so if both tabs are
        // invalid only its alert is shown. A tab fragment that is not found yields null, whose
        // dereference lands in the catch, shows an alert and also counts as an error, so nothing
        // is saved or tested.
        try {
            GeneralTabFragment generalTab = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.makeFragmentName(R.id.pager, 0));
            AdvancedTabFragment advancedTab = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.makeFragmentName(R.id.pager, 1));
            if (generalTab.validate()) {
                return true;
            }
            if (advancedTab.validate()) {
                return true;
            }
        } catch (Exception e) {
            AppUtils.showAlert(this, "Error", "An error occured during the validation: "+e.getMessage());
            return true;
        }		
		return false;
	}

	
	/**
	 * Returns true if either tab differs from the account it was opened with; any exception, such
	 * as a missing fragment, counts as no changes, so confirmClose then closes without asking.
	 */
	public boolean hasUnsavedChanges() {
        try {
            GeneralTabFragment generalTab = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.makeFragmentName(R.id.pager, 0));
            AdvancedTabFragment advancedTab = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.makeFragmentName(R.id.pager, 1));
            if (generalTab.hasChanges()) {
                return true;
            }
            if (advancedTab.hasChanges()) {
                return true;
            }
        } catch (Exception e) {
    	}
    	return false;
	}


	/**
	 * Applies General and then Advanced onto the current account, stamps the times, returns the
	 * account through the result intent and finishes. An exception shows an alert and keeps the
	 * screen open. Only the account and the type id go back; the list and the settings are not
	 * returned.
	 */
	public void saveAccount() {
        try {
            GeneralTabFragment generalTab = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.makeFragmentName(R.id.pager, 0));
            AdvancedTabFragment advancedTab = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.makeFragmentName(R.id.pager, 1));

            //new data
            remoteAccount = generalTab.applyTo(remoteAccount);
            remoteAccount = advancedTab.applyTo(remoteAccount);

            // A created time below 1 marks an account never saved, so the creation time is set
            // once, while the edit time is refreshed on every save.
            if (remoteAccount.statistics_created<1) {
                remoteAccount.statistics_created = new Date().getTime();
            }
            remoteAccount.statistics_edited = new Date().getTime();

            Intent returnIntent = new Intent();
            returnIntent.putExtra("_DataRemoteaccounts", remoteAccount);
            returnIntent.putExtra("_servertype", typeId);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        } catch (Exception e) {
            AppUtils.showAlert(this, "Error", "An error occured during the saving: "+e.getMessage());
        }
	}


	/**
	 * Builds a separate account from the current fields so a test leaves the account being edited
	 * unchanged; the copy carries the type and the unique id of the edited account. If a fragment
	 * lookup or applyTo fails, the copy is tested with whatever fields were set before the
	 * failure.
	 */
	public void testAccount()  {
        DataRemoteaccounts tmp_da = new DataRemoteaccounts();
        try {
            tmp_da.general_remoteaccounttype = typeId;
            tmp_da.general_uniqueid = remoteAccount.general_uniqueid;
            GeneralTabFragment generalTab = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.makeFragmentName(R.id.pager, 0));
            AdvancedTabFragment advancedTab = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.makeFragmentName(R.id.pager, 1));
            tmp_da = generalTab.applyTo(tmp_da);
            tmp_da = advancedTab.applyTo(tmp_da);
        } catch (Exception e) {  }

        RemoteAccountTester.testConnection(viewRemoteaccountInternal.this, settings, tmp_da);
	}


    /**
     * Asks only when a tab has changes. Save in the dialog validates first; if validation fails
     * the dialog closes and the activity stays open for corrections. Disregard and the no-change
     * path return RESULT_CANCELED with no data. Because the dialog is cancelable, dismissing it
     * also leaves the activity open.
     */
    public void confirmClose() {
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(viewRemoteaccountInternal.this)
            .setTitle("Save")
            .setMessage("Do you want to save or disregard all the made changes and close?")
            .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (!hasValidationErrors()) saveAccount();
                }
            })
            .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    setResult(Activity.RESULT_CANCELED, null);
                    finish();
                }
            })
            .setCancelable(true)
            .create().show();
        } else {
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        }
    }


	/*** GENERAL FUNCTIONS --- END ***/


	public static class GeneralTabFragment extends Fragment {

		ViewFactory layoutBuilder = new ViewFactory();
        PickerDialogs MyPickerDialogs = new PickerDialogs();
        /**
         * Account from the arguments, used to fill the name field and as the baseline for
         * hasChanges.
         */
        DataRemoteaccounts remoteAccount=null;

        EditText nameEdit;


        /*** DEFAULT FUNCTIONS ***/

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // get the configuration
            try {
                // A failed read is swallowed and the empty fallback below takes over.
                if (getArguments()!=null) {
                    remoteAccount = (DataRemoteaccounts)getArguments().getSerializable("_DataRemoteaccounts");
                }
            } catch (Exception e) {  }
            // Falls back to an empty account so onCreateView can read its fields.
            if (remoteAccount==null) { remoteAccount = new DataRemoteaccounts(); }

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {
            // The outer layout holds a scroll view around the padded vertical layout that receives
            // the fields.
            LinearLayout linlayout = layoutBuilder.createVerticalLayout(getActivity());
            ScrollView scrollView = layoutBuilder.createScrollView(getActivity());
            LinearLayout mainLayout = layoutBuilder.createVerticalLayout(getActivity());
            scrollView.addView(mainLayout);
            linlayout.addView(scrollView);

            mainLayout.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

            // NAME
            mainLayout.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Name"));
            // Filled from the stored name; hasChanges compares against the same value.
            nameEdit = layoutBuilder.createEditText(getActivity(), remoteAccount.general_name);
            mainLayout.addView(nameEdit);

            return linlayout;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }




        /*** CUSTOM FUNCTIONS ***/

        public DataRemoteaccounts applyTo(DataRemoteaccounts data) {
            // Writes the trimmed name onto the given object and returns that same object, so the
            // activity can chain both tabs' applyTo calls on one account. If the view has not been
            // created, the exception is swallowed and data comes back unchanged.
            try {
                data.general_name = nameEdit.getText().toString().trim();
            } catch (Exception e) {  }
            return data;
        }

        /**
         * Returns true when the tab is invalid, the reverse of a usual isValid: a name that is
         * empty after trimming, e.g. "   ", shows an alert and returns true.
         */
        public boolean validate() {
            try {
                if (nameEdit.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
                    return true;
                }
                return false;
            } catch (Exception e) {
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: "+e.getMessage());
                return true;
            }
        }

        public boolean hasChanges() {
            try {
                // Trimmed text is compared with the stored name, so " Home " against "Home" is no
                // change; a null stored name never equals the text and so counts as a change.
                if (!nameEdit.getText().toString().trim().equals(remoteAccount.general_name)) {
                    return true;
                }
            } catch (Exception e) {   }
            return false;
        }

    }

	
	/**
	 * Tab for the app parsing and file hash switches, the maximum file size used with hashes, and
	 * the start folder.
	 */
	public static class AdvancedTabFragment extends Fragment {

        ViewFactory layoutBuilder = new ViewFactory();
        DataRemoteaccounts remoteAccount=null;

        /**
         * Views created in onCreateView; applyTo, validate and hasChanges read them and fall into
         * their catch blocks if the view does not exist yet.
         */
        EditText maxSizeEdit, startFolderEdit;
        CheckBox hashCheckBox, parseAppsCheckBox;
        /**
         * Wraps the max size label and field so the hash check box can show or hide them together.
         */
        LinearLayout maxSizeLayout;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                if (getArguments()!=null) {
                    remoteAccount = (DataRemoteaccounts)getArguments().getSerializable("_DataRemoteaccounts");
                }
            } catch (Exception e) {  }
            if (remoteAccount==null) { remoteAccount = new DataRemoteaccounts(); }

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            LinearLayout linlayout = layoutBuilder.createVerticalLayout(getActivity());
            ScrollView scrollView = layoutBuilder.createScrollView(getActivity());
            LinearLayout mainLayout = layoutBuilder.createVerticalLayout(getActivity());
            scrollView.addView(mainLayout);
            linlayout.addView(scrollView);

            mainLayout.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);


            // Created before the hash check box's listener is attached, since the listener changes
            // its visibility.
            maxSizeLayout = layoutBuilder.createVerticalLayout(getActivity());


            //DETAILS
            mainLayout.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Details"));

            parseAppsCheckBox = layoutBuilder.createCheckBox(getActivity(), "Enable apps parsing", remoteAccount._other_parse_apps);
            mainLayout.addView(parseAppsCheckBox);

            hashCheckBox = layoutBuilder.createCheckBox(getActivity(), "Enable file hashes", remoteAccount._other_parse_hash);
            hashCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unchecking hides the size field but keeps its text, so applyTo still saves
                    // whatever value it holds.
                    if (!isChecked) {
                        maxSizeLayout.setVisibility(View.GONE);
                    } else {
                        maxSizeLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
            mainLayout.addView(hashCheckBox);

            maxSizeLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));

            maxSizeLayout.addView(layoutBuilder.createTextView(getActivity(), "Maximum file size (bytes)"));
            // The field accepts 0 through 999999999999999999, which fits in a long (its maximum is
            // about 9.22 × 10^18).
            maxSizeEdit = layoutBuilder.createLongEditText(getActivity(), remoteAccount._other_maxsize1, 0, 999999999999999999l);
            maxSizeLayout.addView(maxSizeEdit);

            // Starts hidden and is shown only if hashes are already enabled, matching what the
            // listener does on later changes.
            maxSizeLayout.setVisibility(View.GONE);
            mainLayout.addView(maxSizeLayout);
            if (remoteAccount._other_parse_hash) {
                maxSizeLayout.setVisibility(View.VISIBLE);
            }


            //CONNECTION
            mainLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
            mainLayout.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Connection"));
            mainLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));

            mainLayout.addView(layoutBuilder.createTextView(getActivity(), "Start folder"));
            startFolderEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._dest_startfolder);
            mainLayout.addView(startFolderEdit);


            return linlayout;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }



        /*** GENERAL FUNCTIONS --- START ***/

        public DataRemoteaccounts applyTo(DataRemoteaccounts data) {
            try {
                // The stored size is the fallback: parseLong throws on empty or untrimmed text, so
                // a field of "" or " 5" keeps, for example, a stored 1048576.
                long maxsize = remoteAccount._other_maxsize1;
                try { maxsize = Long.parseLong(maxSizeEdit.getText().toString()); } catch (Exception e) {   }

                // All four fields are written onto data; an exception partway leaves earlier
                // fields written and later ones untouched.
                data._other_parse_apps = parseAppsCheckBox.isChecked();
                data._other_parse_hash = hashCheckBox.isChecked();
                data._other_maxsize1 = maxsize;

                //CONNECTION
                data._dest_startfolder = startFolderEdit.getText().toString().trim();

            } catch (Exception e) {
            }
            return data;
        }

        /**
         * Returns true when invalid. A size is required only when hashes are on.
         */
        public boolean validate() {
            try {
                if (
                        (hashCheckBox.isChecked()) &&
                        (maxSizeEdit.getText().toString().trim().equals(""))
                ) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a max size on the 'Advanced' tab.");
                    return true;
                }
                // The trimmed start folder must both start and end with "/": "/data/" and "/"
                // pass, "/data" and "" fail.
                if (
                        (!startFolderEdit.getText().toString().trim().startsWith("/")) ||
                        (!startFolderEdit.getText().toString().trim().endsWith("/"))
                ) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid start folder which starts and ends with a / on the 'Advanced' tab.");
                    return true;
                }
                return false;
            } catch (Exception e) {
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Advanced' tab: "+e.getMessage());
                return true;
            }
        }

        public boolean hasChanges() {
            try {
                // The size is parsed the same way as in applyTo, so an empty or unparsable field
                // counts as unchanged against the stored size.
                long maxsize = remoteAccount._other_maxsize1;
                try { maxsize = Long.parseLong(maxSizeEdit.getText().toString()); } catch (Exception e) {   }

                // Any of the four fields differing from the opened account counts as a change; the
                // folder text is trimmed before the comparison.
                if (
                    (parseAppsCheckBox.isChecked()!=remoteAccount._other_parse_apps) ||
                    (hashCheckBox.isChecked()!=remoteAccount._other_parse_hash) ||
                    (maxsize!=remoteAccount._other_maxsize1) ||

                    (!startFolderEdit.getText().toString().trim().equals(remoteAccount._dest_startfolder))
                ) {
                    return true;
                }
            } catch (Exception e) {   }
            return false;
        }


        /*** GENERAL FUNCTIONS --- END ***/
	}

}
