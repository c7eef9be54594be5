/*
 * Edits one remote account of the type held in serverType in a two-tab screen and hands it back to
 * the calling activity. The activity takes the account, the account list and the app settings from
 * its start intent or, after recreation, from its saved state, fills in defaults for any that are
 * missing, and passes them in one argument bundle to the General and Advanced tab fragments. Each
 * fragment builds its form from that account and offers a validation check, a method that writes
 * its fields into a given account, and a change check against the account it received. The
 * activity finds both fragments by tag and calls these from the Save and Test menu items and from
 * the exit prompt. Save writes both tabs into its account, stamps the created and edited times and
 * returns it with RESULT_OK, while Test fills a temporary account and passes it to
 * RemoteAccountTester.
 */
package com.seldetra.synchronizeultimate.views.services;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.classes.layout.ActionBarPagerAdapter;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.ThemeHelper;

import java.util.ArrayList;
import java.util.Date;

public class viewRemoteaccountMegaCustom extends AppCompatActivity {
	String serverName = "Mega Client";	// Friendly name of server
	/**
	 * Key used to look up the type's display name and icon, stamped on new and test accounts, and
	 * returned with the saved result.
	 */
	String serverType = "megacustom1";		// General server name
	/**
	 * Null only until onCreate, which replaces a missing account with a new one, so the later
	 * methods can read it.
	 */
	DataRemoteaccounts remoteAccount = null;	// Remote account
	DataSaveSettings saveSettings = null;	//app settings
    ArrayList<DataRemoteaccounts> remoteAccountsList = null;	// List of remote accounts
	ActionBarPagerAdapter tabPagerAdapter;
    ViewPager viewPager;
	
    @Override
    public void onBackPressed() {
    	// Back goes through the same unsaved-changes prompt as the Up button instead of closing
    	// straight away.
    	confirmExit();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Window features must be requested before any content is set, which is why this comes
    	// before setContentView further down; the indeterminate progress indicator it enables is
    	// switched off again below.
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    	ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        
        
        try {
	        // Extras are read first; a missing key or failed cast leaves a field null, and it is
	        // filled with a default below.
	        if (this.getIntent().getExtras()!=null) {
	            remoteAccount = (DataRemoteaccounts)getIntent().getExtras().getSerializable("_DataRemoteaccounts");
	            remoteAccountsList = (ArrayList<DataRemoteaccounts>)getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
	            saveSettings =(DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
	        }
	    } catch(Exception e) {}
	    
	    // Saved state is read after the extras, so after a recreation the objects stored in
	    // onSaveInstanceState replace the ones the activity was started with.
	    if (savedInstanceState!=null) {
	    	try {
	    		remoteAccountsList = (ArrayList<DataRemoteaccounts>)savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
	    		remoteAccount =(DataRemoteaccounts)savedInstanceState.getSerializable("_DataRemoteaccounts");
	            saveSettings =(DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
	    	} catch(Exception e) {}
	    }
	    
	    if (remoteAccountsList==null)
			remoteAccountsList = new ArrayList<DataRemoteaccounts>();
	    
		// A new account gets this screen's type and starts with SSL verification on, so the
		// Advanced tab shows that checkbox ticked.
		if (remoteAccount==null) {
			remoteAccount = new DataRemoteaccounts();
			remoteAccount.general_remoteaccounttype = serverType;;
			remoteAccount._connection_enablesslverification1 = true;
		}

		if (saveSettings==null)
			saveSettings = new DataSaveSettings();

        // When the account type registry has an entry for serverType, its display name replaces
        // the default "Mega Client" and its icon goes into the action bar; otherwise the default
        // name is kept and no icon is set.
        if (AccountIcons.getAccountTypes(this).get(serverType)!=null) {
			DataRemoteAccountsTypes temp = AccountIcons.getAccountTypes(this).get(serverType);
			serverName = temp._remoteaccount_name1;

			getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this, temp._remoteaccount_type1));
		}

		getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this)+serverName);
        getSupportActionBar().setNavigationMode(2);	// tab navigation
        setSupportProgressBarIndeterminateVisibility(false);

        viewPager = new ViewPager(this);
        // The fragment lookups in hasValidationErrors, hasUnsavedChanges, saveAndFinish and
        // testConnection pass R.id.pager with the tab position to build the tag they search for,
        // so the pager needs this id.
        viewPager.setId(R.id.pager);
        // With only two tabs, a limit of 20 keeps both fragments and their views in place, so the
        // tab not on screen still has the fields that validation, saving and the change checks
        // read.
        viewPager.setOffscreenPageLimit(20);
        setContentView(viewPager);
        
        String tabOverview = "General";
        String tabAdvanced = "Advanced";
        
        tabPagerAdapter = new ActionBarPagerAdapter(this, viewPager);
        
        Bundle b;
        // One bundle serves both tabs, so both fragments start from the same arguments; the
        // General tab reads all five entries and the Advanced tab only the account.
        b = new Bundle();
        b.putSerializable("_serverfullname", serverName);
        b.putSerializable("_servertype", serverType);
        b.putSerializable("_DataRemoteaccounts", remoteAccount);
        b.putSerializable("_DataRemoteaccounts_Array", remoteAccountsList);
        b.putSerializable("_DataSaveSettings", saveSettings);
        // The order of these two calls fixes positions 0 and 1 used by the fragment lookups:
        // General must stay first and Advanced second.
        tabPagerAdapter.addTab(getSupportActionBar().newTab().setText(tabOverview), GeneralTabFragment.class, b);
        tabPagerAdapter.addTab(getSupportActionBar().newTab().setText(tabAdvanced), AdvancedTabFragment.class, b);
        
        
        // Restores the tab selected before recreation; any failure is ignored and the default tab
        // stays selected.
        if (savedInstanceState!=null)
        	try { getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab")); } catch(Exception e) {}
        
    }
    
    @SuppressLint("NewApi")
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Item id 1 is Save and id 2 is Test; onOptionsItemSelected matches on these ids, so both
    	// places must change together.
    	MenuItemCompat.setShowAsAction(menu.add(0,1,0,"Save").setIcon(R.drawable.ic_action_save_dark),MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	MenuItemCompat.setShowAsAction(menu.add(0,2,0,"Test").setIcon(R.drawable.ic_action_about_dark),MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up runs the exit prompt and falls through to the final return true; Save and Test act
        // only when both tabs pass validation, otherwise the check's alert is shown and the
        // activity stays open.
        if (item.getItemId()==android.R.id.home) {
        	confirmExit();
        } else if (item.getItemId()==1) {
        	if (!hasValidationErrors())
        		saveAndFinish();
            return true;
        } else if (item.getItemId()==2) {
        	if (!hasValidationErrors())
        		testConnection();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	try {
    		// Stores the selected tab and the three data objects under the same keys onCreate
    		// reads; the account stored is the activity's field, which only saveAndFinish updates,
    		// so values typed into the tabs are not part of it.
    		outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
    		outState.putSerializable("_DataRemoteaccounts", remoteAccount);
    		outState.putSerializable("_DataRemoteaccounts_Array", remoteAccountsList);
    		outState.putSerializable("_DataSaveSettings", saveSettings);
    	} catch (Exception e) {}
    	super.onSaveInstanceState(outState);
    }
    
    
    
    
    /**
     * Form for the account name and login; the three edit fields are null until onCreateView runs,
     * and the methods below read them inside try blocks.
     */
    public static class GeneralTabFragment extends Fragment {
        ViewFactory viewBuilder = new ViewFactory();
        DataRemoteaccounts remoteAccount = null;
        ArrayList<DataRemoteaccounts> remoteAccountsList = null;
        DataSaveSettings saveSettings = null;
        
        EditText nameEdit, usernameEdit, passwordEdit;
        
		@Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        try {
		        // Missing arguments or a failed cast leave the fields null, and each is replaced
		        // with an empty default below so onCreateView can read the account.
		        if (getArguments()!=null) {
		        	String serverName = getArguments().getString("_serverfullname");
		        	String serverType = getArguments().getString("_servertype");
		            remoteAccount = (DataRemoteaccounts)getArguments().getSerializable("_DataRemoteaccounts");
		            remoteAccountsList = (ArrayList<DataRemoteaccounts>)getArguments().getSerializable("_DataRemoteaccounts_Array");
		            saveSettings = (DataSaveSettings)getArguments().getSerializable("_DataSaveSettings");
		        }
		    } catch(Exception e) {}
			
	    	if (remoteAccount==null)
				remoteAccount = new DataRemoteaccounts();

	    	if (saveSettings==null)
				saveSettings = new DataSaveSettings();
	    	
	    	if (remoteAccountsList==null)
				remoteAccountsList = new ArrayList<DataRemoteaccounts>();
	    	
	    	
		}
		
		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
			// The form sits in a scroll view inside an outer layout, with 10 dp of left and right
			// padding converted to pixels for the device.
			LinearLayout mainview = viewBuilder.createLinearLayout(getActivity());
			
	    	ScrollView scroll = viewBuilder.createScrollView(getActivity());
	    	LinearLayout file = viewBuilder.createLinearLayout(getActivity());
	    	scroll.addView(file);
	    	mainview.addView(scroll);
	    	
	    	file.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);
	    	
	    	file.addView(viewBuilder.createTitle(getActivity(), "Name"));
	    	nameEdit = viewBuilder.createEditText(getActivity(), remoteAccount.general_name);
			file.addView(nameEdit);
			
			file.addView(viewBuilder.createSpacerTextView(getActivity()));

			file.addView(viewBuilder.createTitle(getActivity(), "Login"));
	    file.addView(viewBuilder.createSpacerTextView(getActivity()));
	    file.addView(viewBuilder.createLabel(getActivity(), "Email"));
	    usernameEdit = viewBuilder.createEditText(getActivity(), remoteAccount._login_username);
	    file.addView(usernameEdit);
	    file.addView(viewBuilder.createSpacerTextView(getActivity()));
	    file.addView(viewBuilder.createLabel(getActivity(), "Password"));
	    passwordEdit = viewBuilder.createEditText(getActivity(), remoteAccount._login_password);
	    // The stored password is placed in the field and masked by the password input type.
	    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
	    file.addView(passwordEdit);
			
			return mainview;
		}
	    
	    // returns true when a field is invalid
	    public boolean isValid() {
	    	// Checks name, then email, then password, and stops at the first empty one, so only
	    	// one alert shows; a field holding only spaces counts as empty after trim. An
	    	// exception, such as a field still null before the view exists, is also reported as
	    	// invalid.
	    	try {
				if (nameEdit.getText().toString().trim().equals("")) {
				    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
					return true;
				}
				if (usernameEdit.getText().toString().trim().equals("")) {
				    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid username on the 'General' tab.");
					return true;
				}
				if (passwordEdit.getText().toString().trim().equals("")) {
				    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid password on the 'General' tab.");
					return true;
				}
		    } catch(Exception e) { 
		    	AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: " + e.getMessage()); 
		    	return true;
		    }
	    	return false;
	    }
	    
	    /**
	     * Writes the three trimmed field values into the given account and returns that same
	     * object, so the Advanced tab can be applied to the result. If reading a field throws,
	     * earlier writes stay: with a null usernameEdit the name is written while username and
	     * password keep their old values.
	     */
	    public DataRemoteaccounts applyValues(DataRemoteaccounts remoteAccount) {
	    	try {
		    	remoteAccount.general_name = nameEdit.getText().toString().trim();
		    	remoteAccount._login_username = usernameEdit.getText().toString().trim();
		    	remoteAccount._login_password = passwordEdit.getText().toString().trim();
		    	
	    	} catch(Exception e) {}
	    	return remoteAccount;
	    }
	    
	    public boolean hasChanges() {
	    	try {
		    	// Compares trimmed field text with the account this fragment received, not with
		    	// the activity's copy; a stored "Home" against a field "Home " is equal after
		    	// trim, so no change. A stored null never equals the text, so it reports a change,
		    	// and an exception returns false, meaning no changes.
		    	return !(nameEdit.getText().toString().trim().equals(remoteAccount.general_name) &&
		    			usernameEdit.getText().toString().trim().equals(remoteAccount._login_username) &&
		    			passwordEdit.getText().toString().trim().equals(remoteAccount._login_password)
						);
	    	} catch (Exception e) {}
	    	
	    	return false;
	    }
	    
	    @Override
	    public void onDestroy() {
	    	super.onDestroy();
	    }
	    
	}
	
	
	
	/**
	 * Form for the file, folder structure, connection and start folder options; unlike the General
	 * tab it reads only the account from its arguments.
	 */
	public static class AdvancedTabFragment extends Fragment {
        ViewFactory viewBuilder = new ViewFactory();
        DataRemoteaccounts remoteAccount = null;

        CheckBox cachingFileListCheckBox, macVerificationCheckBox, permanentDeleteCheckBox;
        EditText startFolderEdit;
        Spinner folderStructureSpinner;  // dropdown for the folder structure
        CheckBox keepAliveCheckBox, followRedirectsCheckBox, sslVerificationCheckBox;
        EditText connectTimeoutEdit, readTimeoutEdit;

        // labels and values for the folder structure
        String[] folderStructureLabels;
        int[] folderStructureValues;

		@Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        try {
		        if (getArguments()!=null) {
		            remoteAccount = (DataRemoteaccounts)getArguments().getSerializable("_DataRemoteaccounts");
		        }
		    } catch(Exception e) {}
			
	    	if (remoteAccount==null)
				remoteAccount = new DataRemoteaccounts();
		}
		
		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
			LinearLayout mainview = viewBuilder.createLinearLayout(getActivity());
			
	    	ScrollView scroll = viewBuilder.createScrollView(getActivity());
	    	LinearLayout file = viewBuilder.createLinearLayout(getActivity());
	    	scroll.addView(file);
	    	mainview.addView(scroll);
	    	
	    	file.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);
	    	
	    	// ------- Files Section -------
	    	file.addView(viewBuilder.createTitle(getActivity(), "Files"));
	    // Each checkbox starts in the state of the matching boolean on the account.
	    cachingFileListCheckBox = viewBuilder.createCheckBox(getActivity(), "Enable caching file list", remoteAccount._caching_filelist);
	    file.addView(cachingFileListCheckBox);
	    macVerificationCheckBox = viewBuilder.createCheckBox(getActivity(), "Enable file mac verification", remoteAccount._verification_mac);
	    file.addView(macVerificationCheckBox);
	    permanentDeleteCheckBox = viewBuilder.createCheckBox(getActivity(), "Enable permanently delete files", remoteAccount._delete_permanently);
	    file.addView(permanentDeleteCheckBox);
	    file.addView(viewBuilder.createSpacerTextView(getActivity()));
	    // Folder structure dropdown
	    file.addView(viewBuilder.createTitle(getActivity(), "Folder structure"));
	    folderStructureSpinner = new Spinner(getActivity());
        folderStructureLabels = new String[] {
            "All",
            "Cloud Drive",
            "Inbox",
            "Rubbish Bin",
            "Contacts"
        };
        // Values pair with labels by index, so values[i] belongs to labels[i]; applyValues and
        // hasChanges map the spinner position back through this array, so both arrays must keep
        // the same length and order.
        folderStructureValues = new int[] { -1, 2, 3, 4, 20 };
	    ArrayAdapter<String> folderAdapter =
            new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, folderStructureLabels);
	    folderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    folderStructureSpinner.setAdapter(folderAdapter);
	    // Selects the label whose value equals the stored one; for a stored 3 the loop stops at i
	    // = 2 and shows "Inbox". A value not in the array leaves the spinner at position 0, "All",
	    // so saving would store -1 and hasChanges would report a change with no edit.
	    for (int i = 0; i < folderStructureValues.length; i++) {
            if (folderStructureValues[i] == remoteAccount._folder_structure) {
                folderStructureSpinner.setSelection(i);
                break;
            }
        }
	    file.addView(folderStructureSpinner);

	    // ------- Connection Section -------
	    file.addView(viewBuilder.createSpacerTextView(getActivity()));
	    file.addView(viewBuilder.createTitle(getActivity(), "Connection"));
	    keepAliveCheckBox = viewBuilder.createCheckBox(getActivity(), "Enable keep connections alive", remoteAccount._connection_keepalive1);
	    file.addView(keepAliveCheckBox);
	    followRedirectsCheckBox = viewBuilder.createCheckBox(getActivity(), "Enable follow redirects", remoteAccount._connection_followredirects1);
	    file.addView(followRedirectsCheckBox);
	    sslVerificationCheckBox = viewBuilder.createCheckBox(getActivity(), "Enable SSL verification", remoteAccount._connection_enablesslverification1);
	    file.addView(sslVerificationCheckBox);

	    file.addView(viewBuilder.createSpacerTextView(getActivity()));
	    file.addView(viewBuilder.createLabel(getActivity(), "Connect timeout (ms)"));
	    // Timeouts are edited as text; applyValues turns them into whole numbers before storing.
	    connectTimeoutEdit = viewBuilder.createEditText(getActivity(), remoteAccount._connection_timeout1_string);
	    file.addView(connectTimeoutEdit);

	    file.addView(viewBuilder.createSpacerTextView(getActivity()));
	    file.addView(viewBuilder.createLabel(getActivity(), "Read timeout (ms)"));
	    readTimeoutEdit = viewBuilder.createEditText(getActivity(), remoteAccount._connection_readtimeout1_string);
	    file.addView(readTimeoutEdit);

	    // ------- Destination Section -------
	    file.addView(viewBuilder.createSpacerTextView(getActivity()));
	    file.addView(viewBuilder.createLabel(getActivity(), "Start folder"));
	    startFolderEdit = viewBuilder.createEditText(getActivity(), remoteAccount._dest_startfolder);
	    file.addView(startFolderEdit);
			
			return mainview;
		}
	    
	    // returns true when the start folder is invalid
	    public boolean isStartFolderValid() {
	    	try {
		        // The trimmed text must both start and end with a slash: "/" and "/Backup/" pass,
		        // while "Backup/", "/Backup" and an empty field fail and show the alert.
		        if (startFolderEdit.getText().toString().trim().startsWith("/") &&
                startFolderEdit.getText().toString().trim().endsWith("/")) {
                    return false;
                }
		        AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid start folder which starts and ends with a / on the 'Advanced' tab.");
		        return true;
		    } catch(Exception e) {
		    	AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Advanced' tab: " + e.getMessage());
		    	return true;
		    }
	    }
	    
	    /**
	     * Writes every option into the given account and returns that same object; an exception
	     * stops the writes at that point, keeps the earlier ones and is swallowed.
	     */
	    public DataRemoteaccounts applyValues(DataRemoteaccounts remoteAccount) {
	        try {
	            // Timeouts fall back to the strings this fragment's own account held, so text that
	            // is not an integer keeps the old value instead of failing the save. Parsing also
	            // normalises the text: "0500" is stored as "500" and " 30000 " as "30000".
	            String connect_timeout = this.remoteAccount._connection_timeout1_string;
	            try { connect_timeout = "" + Integer.parseInt(connectTimeoutEdit.getText().toString().trim()); } catch (Exception e) {}
	            String read_timeout = this.remoteAccount._connection_readtimeout1_string;
	            try { read_timeout = "" + Integer.parseInt(readTimeoutEdit.getText().toString().trim()); } catch (Exception e) {}

	            remoteAccount._caching_filelist = cachingFileListCheckBox.isChecked();
	            remoteAccount._verification_mac = macVerificationCheckBox.isChecked();
	            remoteAccount._delete_permanently = permanentDeleteCheckBox.isChecked();
				// Maps the spinner position back to its value; position 3 stores 4.
				remoteAccount._folder_structure = folderStructureValues[folderStructureSpinner.getSelectedItemPosition()];
	            remoteAccount._connection_keepalive1 = keepAliveCheckBox.isChecked();
	            remoteAccount._connection_followredirects1 = followRedirectsCheckBox.isChecked();
	            remoteAccount._connection_enablesslverification1 = sslVerificationCheckBox.isChecked();
	            remoteAccount._connection_timeout1_string = connect_timeout;
	            remoteAccount._connection_readtimeout1_string = read_timeout;
	            remoteAccount._dest_startfolder = startFolderEdit.getText().toString().trim();

			} catch(Exception e) {}
	        return remoteAccount;
	    }
			
	    public boolean hasChanges() {
	    	try {
				// Reports a change when any option differs from the account this fragment
				// received. Timeouts are compared as raw trimmed text, so a stored "500" against a
				// typed "0500" counts as a change even though applyValues would store "500". An
				// exception returns false, meaning no changes.
				return !(cachingFileListCheckBox.isChecked() == remoteAccount._caching_filelist &&
					 macVerificationCheckBox.isChecked() == remoteAccount._verification_mac &&
					 permanentDeleteCheckBox.isChecked() == remoteAccount._delete_permanently &&
					 folderStructureValues[folderStructureSpinner.getSelectedItemPosition()] == remoteAccount._folder_structure &&
					 keepAliveCheckBox.isChecked() == remoteAccount._connection_keepalive1 &&
					 followRedirectsCheckBox.isChecked() == remoteAccount._connection_followredirects1 &&
					 sslVerificationCheckBox.isChecked() == remoteAccount._connection_enablesslverification1 &&
					 connectTimeoutEdit.getText().toString().trim().equals(remoteAccount._connection_timeout1_string) &&
					 readTimeoutEdit.getText().toString().trim().equals(remoteAccount._connection_readtimeout1_string) &&
					 startFolderEdit.getText().toString().trim().equals(remoteAccount._dest_startfolder));
	    	} catch (Exception e) {}

	    	return false;
	    }
	    
	    @Override
	    public void onDestroy() {
	    	super.onDestroy();
	    }
	    
	}
	
	
	public boolean hasValidationErrors() {
		try {
			// Both tab fragments are looked up by the tag for positions 0 and 1, and the General
			// checks run before the start folder check, so at most one alert appears. A fragment
			// not found is null, the call on it throws, and the catch shows an alert and reports
			// an error, which blocks save and test.
			GeneralTabFragment fragment0 = ((GeneralTabFragment)this.getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0)));
			AdvancedTabFragment fragment1 = ((AdvancedTabFragment)this.getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1)));
			
			if (fragment0.isValid())
				return true;
			if (fragment1.isStartFolderValid())
				return true;
		} catch(Exception e) { 
			AppUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage()); 
			return true;
		}
		return false;
	}
	
	/**
	 * Asks the General tab first and consults the Advanced tab only when it has no changes. Any
	 * exception, such as a fragment not found, counts as no changes, so confirmExit then closes
	 * without asking.
	 */
	public boolean hasUnsavedChanges() {
		try {
			GeneralTabFragment fragment0 = ((GeneralTabFragment)this.getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0)));
			AdvancedTabFragment fragment1 = ((AdvancedTabFragment)this.getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1)));
			
			if (fragment0.hasChanges())
				return true;
			if (fragment1.hasChanges())
				return true;
				
		} catch(Exception e) { }
		return false;
	}
	
	public void saveAndFinish() {
		try {
			GeneralTabFragment fragment0 = ((GeneralTabFragment)this.getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0)));
			AdvancedTabFragment fragment1 = ((AdvancedTabFragment)this.getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1)));
			
			remoteAccount = fragment0.applyValues(remoteAccount);
			// The two tabs write disjoint fields of the same object, and both must run before the
			// timestamps and the result intent. Times are milliseconds since the epoch: a created
			// value below 1 on a new account is set once, while later saves keep it and only move
			// the edited time.
			remoteAccount = fragment1.applyValues(remoteAccount);
			
			// created - set when not set yet
			if (remoteAccount.statistics_created < 1)
				remoteAccount.statistics_created = new Date().getTime();
			
			// last edited
			remoteAccount.statistics_edited = new Date().getTime();
			
			// The caller receives the updated account and the type key under RESULT_OK; finish
			// runs only if nothing above threw, and a failure keeps the screen open with an alert.
			Intent intent = new Intent();
            intent.putExtra("_DataRemoteaccounts", remoteAccount);
            intent.putExtra("_servertype", serverType);
            setResult(RESULT_OK, intent);
			finish();
		} catch(Exception e) { 
			AppUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage()); 
		}
	}
	
	public void testConnection() {
		// A fresh account is filled instead of remoteAccount, so a test leaves untouched what Save
		// and the change checks see; only the type and unique id are copied from the edited
		// account, and fields not on the two tabs keep what a new DataRemoteaccounts holds.
		DataRemoteaccounts remoteAccountTEMP = new DataRemoteaccounts();
		
		try {
			remoteAccountTEMP.general_remoteaccounttype = serverType;
			remoteAccountTEMP.general_uniqueid = remoteAccount.general_uniqueid;
			
			// If a lookup or apply throws, the exception is swallowed and the test still runs with
			// whatever values were written before it.
			GeneralTabFragment fragment0 = ((GeneralTabFragment)this.getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0)));
			AdvancedTabFragment fragment1 = ((AdvancedTabFragment)this.getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1)));
			
			remoteAccountTEMP = fragment0.applyValues(remoteAccountTEMP);
			remoteAccountTEMP = fragment1.applyValues(remoteAccountTEMP);
		} catch (Exception e) {}
		
		// test the connection with the entered values
		RemoteAccountTester.testConnection(this, saveSettings, remoteAccountTEMP);
		
	}
	
	public void confirmExit() {
		// With unsaved changes the user picks Save, which validates again before saving, or
		// Disregard, which closes with RESULT_CANCELED; dismissing the dialog leaves the activity
		// open. With no changes the activity closes at once with RESULT_CANCELED and no data.
		if (hasUnsavedChanges()) {
	        new AlertDialog.Builder(this).setTitle("Save").setMessage("Do you want to save or disregard all the made changes and close?")
	        .setPositiveButton("Save", new DialogInterface.OnClickListener() {
	        	@Override
	        	public void onClick(DialogInterface dialog, int which) {
	        		// A validation failure closes the dialog and shows the check's alert, keeping
	        		// the activity open with the entered values.
	        		if (!hasValidationErrors())
	        			saveAndFinish();
	        	}
	        }
	        ).setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
	        	@Override
	        	public void onClick(DialogInterface dialog, int which) {
	        		viewRemoteaccountMegaCustom.this.setResult(RESULT_CANCELED, null);
	        		viewRemoteaccountMegaCustom.this.finish();
	        	}
	        }
	        ).setCancelable(true).create().show();
	    } else {
			viewRemoteaccountMegaCustom.this.setResult(RESULT_CANCELED, null);
			finish();
	    }
	}
}
