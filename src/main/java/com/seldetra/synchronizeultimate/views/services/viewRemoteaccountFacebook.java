/*
 * Edits one remote account of the "facebook1" type on a two-tab screen and returns it to the
 * caller through setResult. The account, the list of existing accounts and the save settings
 * arrive as serializable extras and survive recreation through the saved-instance bundle. Both tab
 * fragments receive them through one shared argument bundle. Save, Test, Back and Up all go
 * through the activity, which finds the two fragments by pager tag and asks each in turn to
 * validate, report changes or copy its fields into an account. The General tab runs an OAuth 2
 * login in a web view and exchanges the returned code for a token on a worker thread. It writes
 * that token into the Advanced tab's access-token field and into a per-account preference store.
 */
package com.seldetra.synchronizeultimate.views.services;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.oauth.OAuth20Service;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.classes.layout.ActionBarPagerAdapter;
import com.seldetra.synchronizeultimate.classes.layout.ProgressDialogHelper;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.remote.FacebookAccount;
import com.seldetra.synchronizeultimate.remote.RemoteClient;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.PreferenceStore;
import com.seldetra.synchronizeultimate.util.SettingsStorage;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;

/**
 * Hosts the General and Advanced tabs; only saveAndFinish returns RESULT_OK, and every other exit
 * path in this class returns RESULT_CANCELED.
 */
public class viewRemoteaccountFacebook extends AppCompatActivity {
	
	/**
	 * Display name used in the title and passed to the tabs; onCreate replaces it with the name
	 * registered for serverType when one exists.
	 */
	String serverName = "Facebook Client";
	/**
	 * Key of this account type: looked up in AccountIcons.getAccountTypes, stamped on new accounts
	 * and returned to the caller with the account.
	 */
	String serverType = "facebook1";
	/**
	 * Account being edited; onCreate builds a new one when none is passed in, and saveAndFinish
	 * writes the tab values into this same object before returning it.
	 */
	DataRemoteaccounts remoteAccount = null;
	DataSaveSettings saveSettings = null; 
	/**
	 * Existing accounts, used here only to produce an id for a new account and forwarded to the
	 * tabs and to the login web view.
	 */
	ArrayList<DataRemoteaccounts> remoteAccountsList = null; 
	ViewPager viewPager;
	ActionBarPagerAdapter tabHelper;  

	@Override
	public void onBackPressed() {
		closeWithPrompt();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, so it stays ahead of the pager
		// being set as content below.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		ThemeHelper.applyTheme(this); 
		super.onCreate(savedInstanceState);
		
		// An extra that is missing or of the wrong type leaves its field null; the exception is
		// swallowed and the defaults below fill the gap.
		try {
			if(getIntent().getExtras()!=null) {
				remoteAccount = (DataRemoteaccounts)getIntent().getExtras().getSerializable("_DataRemoteaccounts");
				remoteAccountsList = (ArrayList<DataRemoteaccounts>)getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
				saveSettings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch(Exception e) {}
		// After recreation, the values written by onSaveInstanceState replace those read from the
		// launching intent.
		if(savedInstanceState!=null) {
			try {
				remoteAccountsList = (ArrayList<DataRemoteaccounts>)savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
				remoteAccount = (DataRemoteaccounts)savedInstanceState.getSerializable("_DataRemoteaccounts");
				saveSettings = (DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
			} catch(Exception e) {}
		}
		if(remoteAccountsList==null) {
			remoteAccountsList = new ArrayList<DataRemoteaccounts>();
		}
		// A new account gets this type and an id produced by generateUniqueIdForRemoteAccounts
		// from the existing list.
		if(remoteAccount==null) {
			remoteAccount = new DataRemoteaccounts();
			remoteAccount.general_remoteaccounttype = serverType;
			remoteAccount.general_uniqueid = SettingsStorage.generateUniqueIdForRemoteAccounts(remoteAccountsList);
		}
		if(saveSettings==null) {
			saveSettings = new DataSaveSettings();
		}
		// The display name and icon are replaced only when the type is registered; otherwise the
		// title uses the default serverName.
		if(AccountIcons.getAccountTypes(viewRemoteaccountFacebook.this).get(serverType)!=null) {
			DataRemoteAccountsTypes current_data = AccountIcons.getAccountTypes(viewRemoteaccountFacebook.this).get(serverType);
			
			serverName = current_data._remoteaccount_name1;
			getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(viewRemoteaccountFacebook.this, current_data._remoteaccount_type1));
		}
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(viewRemoteaccountFacebook.this) + serverName);
		// Tab mode makes the action bar show the tabs that ActionBarPagerAdapter adds below.
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		setSupportProgressBarIndeterminateVisibility(false);
		
		viewPager = new ViewPager(this);
        viewPager.setId(R.id.pager);
        // A limit well above the two pages keeps both tab fragments and their views alive. The
        // lookups in this class can then reach the Advanced tab's fields even while General is
        // shown.
        viewPager.setOffscreenPageLimit(20);
        // Every fragment lookup in this class passes this same R.id.pager to
        // AppUtils.getFragmentTag.
        setContentView(viewPager);
              
        tabHelper = new ActionBarPagerAdapter(this, viewPager);

        // One bundle serves as the arguments of both tabs; each fragment reads only the keys it
        // needs.
        Bundle args1 = new Bundle();
        args1.putSerializable("_serverfullname", serverName);
		args1.putSerializable("_servertype", serverType);
		args1.putSerializable("_DataRemoteaccounts", remoteAccount);
		args1.putSerializable("_DataRemoteaccounts_Array", remoteAccountsList);
		args1.putSerializable("_DataSaveSettings", saveSettings);
        tabHelper.addTab(getSupportActionBar().newTab().setText("General"), GeneralTabFragment.class, args1);
        tabHelper.addTab(getSupportActionBar().newTab().setText("Advanced"), AdvancedTabFragment.class, args1);

        // Restores the previously selected tab; an index that cannot be selected is ignored by the
        // catch.
        if(savedInstanceState!=null) {
        	try {getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));} catch(Exception e) {}
        }
		
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Ids 1 (Save) and 2 (Test) are the ones onOptionsItemSelected dispatches on.
		MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Test").setIcon(R.drawable.ic_action_about_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}
	
	@Override  
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up behaves like Back and prompts when there are unsaved changes. Save and Test run only
		// when both tabs pass validation; otherwise the failing tab shows its own alert.
		if (item.getItemId()==android.R.id.home) {
			closeWithPrompt();
		} else if (item.getItemId() == 1) {
			if(!hasValidationErrors()) {
				saveAndFinish();
			}
		} else if (item.getItemId() == 2) {
			if(!hasValidationErrors()) {
				testConnection();
			}
		} else {
	        return super.onOptionsItemSelected(item);
	    }
		return true;
	}
	
	@Override  
	protected void onSaveInstanceState(Bundle outState) {
		// Only the selected tab and the three data objects are saved, under the same keys onCreate
		// reads back.
		try {
			outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			outState.putSerializable("_DataRemoteaccounts", remoteAccount);
			outState.putSerializable("_DataRemoteaccounts_Array", remoteAccountsList);
			outState.putSerializable("_DataSaveSettings", saveSettings);
        } catch(Exception e) {}
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Returns true at the first tab that reports an error, General before Advanced, so only one
	 * alert appears at a time. A missing fragment throws, which also counts as an error and blocks
	 * saving or testing.
	 */
	public boolean hasValidationErrors() {
		GeneralTabFragment tabFragment = null;
		AdvancedTabFragment tabFragment2 = null;
		try {
			tabFragment = (GeneralTabFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			tabFragment2 = (AdvancedTabFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			if(tabFragment.hasValidationErrors()) {
				return true;
			} else if(tabFragment2.hasValidationErrors()) {
				return true;
			}
		} catch(Exception e) {
			AppUtils.showAlert(viewRemoteaccountFacebook.this, "Error", "An error occured during the validation: " + e.getMessage());
			return true;
		}
		return false;
	}
	
	/**
	 * True if either tab differs from the account it was opened with. Any failure, such as a
	 * missing fragment, is swallowed and reads as no changes, so closing then goes ahead without a
	 * prompt.
	 */
	public boolean hasUnsavedChanges() {
    	GeneralTabFragment tabFragment = null;
		AdvancedTabFragment tabFragment2 = null;
		try {
			tabFragment = (GeneralTabFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			tabFragment2 = (AdvancedTabFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			if(tabFragment.hasUnsavedChanges()) {
				return true;
			} else if(tabFragment2.hasUnsavedChanges()) {
				return true;
			}
		} catch(Exception e) {}
		return false;
    }
    
    /**
     * Both tabs write into the same account object, General first and Advanced second.
     */
    public void saveAndFinish() {
		try {
	    	GeneralTabFragment tabFragment = null;
			AdvancedTabFragment tabFragment2 = null;
			tabFragment = (GeneralTabFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			tabFragment2 = (AdvancedTabFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			DataRemoteaccounts new_data = remoteAccount;
			new_data = tabFragment.fillRemoteAccount(new_data);
			remoteAccount = new_data;
			new_data = tabFragment2.fillRemoteAccount(new_data);
			remoteAccount = new_data;
	    	// A new account has statistics_created below 1 and gets the save time once. Later
	    	// saves keep that first value and only move statistics_edited; both are epoch
	    	// milliseconds from Date.getTime.
	    	if(remoteAccount.statistics_created<1)
	    		remoteAccount.statistics_created = (new Date()).getTime();
	    	remoteAccount.statistics_edited = (new Date()).getTime();
	    	// The caller receives the filled account and serverType.
	    	Intent returnIntent = new Intent();
	    	returnIntent.putExtra("_DataRemoteaccounts", remoteAccount);
			returnIntent.putExtra("_servertype", serverType);
	    	setResult(Activity.RESULT_OK,returnIntent);
			finish();
		} catch(Exception e) {
			AppUtils.showAlert(viewRemoteaccountFacebook.this, "Error", "An error occured during the saving: " + e.getMessage());
		}
    }
    
    /**
     * Tests a throwaway account built from the current form values, so testing never writes into
     * remoteAccount. Only the type and unique id come from the edited account; the rest comes from
     * the tabs.
     */
    public void testConnection() {
    	DataRemoteaccounts remoteAccount2 = new DataRemoteaccounts();
    	try {
	    	remoteAccount2.general_remoteaccounttype = serverType;
	    	remoteAccount2.general_uniqueid = remoteAccount.general_uniqueid;
	    	
	    	GeneralTabFragment tabFragment = null;
			AdvancedTabFragment tabFragment2 = null;
			tabFragment = (GeneralTabFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			tabFragment2 = (AdvancedTabFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			remoteAccount2 = tabFragment.fillRemoteAccount(remoteAccount2);
			remoteAccount2 = tabFragment2.fillRemoteAccount(remoteAccount2);
    	} catch(Exception e) {}
    	RemoteAccountTester.testConnection(viewRemoteaccountFacebook.this, saveSettings, remoteAccount2); 
    }
    
    /**
     * Without changes the screen closes at once with RESULT_CANCELED. With changes, Save validates
     * first; on an error the dialog closes but the screen stays open. Disregard closes with
     * RESULT_CANCELED.
     */
    public void closeWithPrompt() {
    	if(hasUnsavedChanges()) {
    		
    		AlertDialog.Builder builder = new AlertDialog.Builder(viewRemoteaccountFacebook.this);
            builder.setTitle("Save");  
            builder.setMessage("Do you want to save or disregard all the made changes and close?").setPositiveButton("Save", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	if(!hasValidationErrors()) {
        				saveAndFinish();
        			}
                }  
            }).setNegativeButton("Disregard", new DialogInterface.OnClickListener() {  
                public void onClick(DialogInterface dialog, int id) { 
                	setResult(Activity.RESULT_CANCELED,null);
					finish();
                }
            }).setCancelable(true).create().show();
    		
		} else {
			setResult(Activity.RESULT_CANCELED,null);
			finish();
		}
    }
	
	/* > ADVANCEDTAB */
	public static class AdvancedTabFragment extends Fragment {

		ViewFactory layoutBuilder = new ViewFactory();
		/**
		 * Baseline account read from the arguments in onCreate; the controls start from it and
		 * hasUnsavedChanges compares against it.
		 */
		DataRemoteaccounts remoteAccount = null; 
		Spinner charsetSpinner;
		/**
		 * Parallel to charsetNames and indexed by spinner position. Entry 0 is labelled Automatic
		 * with the value ""; every other entry holds the same charset name in both arrays.
		 */
		String[] charsetNames;
		String[] charsetValues;
		
		CheckBox keepAliveCheck; 
		CheckBox followRedirectsCheck; 
		CheckBox sslVerifyCheck; 
		EditText startFolderEdit; 
	    EditText connectTimeoutEdit; 
	    EditText readTimeoutEdit; 
	    
	    CheckBox customLoginCheck;
	    EditText accessTokenEdit; 
	    LinearLayout customConnectLayout; 
	    
	    CheckBox customApiCheck; 
	    EditText apiKeyEdit; 
	    EditText apiSecretEdit; 
	    EditText apiScopeEdit; 
	    EditText apiCallbackEdit;
	    LinearLayout customApiLayout; 
	    
		@Override
		public void onDestroy() {
			super.onDestroy();
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The scroll view wraps one vertical layout that holds every control, padded 10 dp on
			// each side.
			LinearLayout finalView = layoutBuilder.createLinearLayout(getActivity());
	    	ScrollView view = layoutBuilder.createScrollView(getActivity());
	    	LinearLayout view2 = layoutBuilder.createLinearLayout(getActivity());
	    	view.addView(view2);
	    	finalView.addView(view);
	    	view2.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);
	    	
	    	// These two sub-layouts are created before their checkboxes so the listeners can show
	    	// and hide them.
	    	customConnectLayout = layoutBuilder.createLinearLayout(getActivity());
		    customApiLayout = layoutBuilder.createLinearLayout(getActivity());
	    	
	    	view2.addView(layoutBuilder.createTitle(getActivity(), "Charset"));
	    	charsetSpinner = new Spinner(getActivity()); 
		 	List<String> list = new ArrayList<String>();
		 	// availableCharsets is a SortedMap, so the names follow its key order after the
		 	// leading empty entry.
		 	SortedMap<String, java.nio.charset.Charset> availableCharsets = java.nio.charset.Charset.availableCharsets();
		 	list.add(""); 
		 	for (String charsetName : availableCharsets.keySet()) {
		 	    list.add(charsetName);
		 	}
		 	// Both arrays come from the same list, so a position maps to the same charset in each;
		 	// only the label at 0 differs. For a list "", "A", "B", position 2 shows and stores
		 	// "B", and position 0 shows Automatic and stores "".
		 	charsetNames = list.toArray(new String[0]);
		 	charsetValues = list.toArray(new String[0]);
		 	charsetNames[0] = "Automatic";
		 	charsetValues[0] = "";
		 	ArrayAdapter<String> charsetArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, charsetNames);
			charsetArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			charsetSpinner.setAdapter(charsetArrayAdapter);
			
			// Selects the stored charset. When _charset_name is null or not in the list, nothing
			// matches and the spinner stays on position 0, Automatic.
			for(int i=0; i<charsetValues.length; i++) {
				if(charsetValues[i].equals(remoteAccount._charset_name)) {
					charsetSpinner.setSelection(i);
					break;
				}
		    }
			
			view2.addView(charsetSpinner);
			view2.addView(layoutBuilder.createSpacer(getActivity()));
	    	
	    	view2.addView(layoutBuilder.createTitle(getActivity(), "Connection"));
	    	keepAliveCheck = layoutBuilder.createCheckBox(getActivity(), "Enable keep connections alive", remoteAccount._connection_keepalive1);
	    	view2.addView(keepAliveCheck);
	    	followRedirectsCheck = layoutBuilder.createCheckBox(getActivity(), "Enable follow redirects", remoteAccount._connection_followredirects1);
	    	view2.addView(followRedirectsCheck);
	    	sslVerifyCheck = layoutBuilder.createCheckBox(getActivity(), "Enable SSL verification", remoteAccount._connection_enablesslverification1); 
	    	view2.addView(sslVerifyCheck);
	    	view2.addView(layoutBuilder.createSpacer(getActivity())); 
	    	
	    	view2.addView(layoutBuilder.createLabel(getActivity(), "Start folder"));
	    	startFolderEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._dest_startfolder);
	    	view2.addView(startFolderEdit);
	    	view2.addView(layoutBuilder.createSpacer(getActivity()));
	    	
	    	view2.addView(layoutBuilder.createLabel(getActivity(), "Connect timeout (ms)"));
	    	// Timeouts are kept as strings on the account; fillRemoteAccount only replaces them
	    	// with values that parse as int.
	    	connectTimeoutEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._connection_timeout1_string); 
	    	view2.addView(connectTimeoutEdit);
	    	view2.addView(layoutBuilder.createSpacer(getActivity()));
	    	
	    	view2.addView(layoutBuilder.createLabel(getActivity(), "Read timeout (ms)"));
	    	readTimeoutEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._connection_readtimeout1_string);
	    	view2.addView(readTimeoutEdit);
	    	view2.addView(layoutBuilder.createSpacer(getActivity()));
	    	
	    	view2.addView(layoutBuilder.createTitle(getActivity(), "Connect data"));
	    	customLoginCheck = layoutBuilder.createCheckBox(getActivity(), "Set custom connect data", remoteAccount._login_custom);
	    	view2.addView(customLoginCheck);
	    	// The listener is attached after the box received its stored state, so opening the tab
	    	// raises no information alert; only a later change by the user does.
	    	customLoginCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
	    	    @Override
	    	    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    	        if(isChecked==false) { 
	    	        	customConnectLayout.setVisibility(View.GONE);
	    	        } else {
	    	        	customConnectLayout.setVisibility(View.VISIBLE);
	    	        	AppUtils.showAlert(getActivity(), "Information", "Set the custom connect data in case the automatic connecting doesn't work. Only use if you know what you are doing.");
	    	        }
	    	    }
	    	});
		    customConnectLayout.addView(layoutBuilder.createSpacer(getActivity()));
	    	
	    	customConnectLayout.addView(layoutBuilder.createLabel(getActivity(), "Access token"));
	    	// The General tab's login also writes its token into this field, and Advanced
	    	// validation requires it to be non-empty.
	    	accessTokenEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._login_token);
	    	customConnectLayout.addView(accessTokenEdit);
	    	// Hidden by default and shown at once when the stored account already uses custom
	    	// connect data, matching the checkbox without going through its listener.
	    	customConnectLayout.setVisibility(View.GONE);
	    	view2.addView(customConnectLayout);
	    	if(remoteAccount._login_custom==true) {  
	    		customConnectLayout.setVisibility(View.VISIBLE);
	        }
	    	view2.addView(layoutBuilder.createSpacer(getActivity()));
	    	
	    	view2.addView(layoutBuilder.createTitle(getActivity(), "API data"));
	    	customApiCheck = layoutBuilder.createCheckBox(getActivity(), "Use custom backend API data", remoteAccount._api_custombackend1);
	    	view2.addView(customApiCheck);
	    	customApiCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
	    	    @Override
	    	    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    	        if(isChecked==false) { 
	    	        	customApiLayout.setVisibility(View.GONE);
	    	        } else {
	    	        	customApiLayout.setVisibility(View.VISIBLE);
	    	        	AppUtils.showAlert(getActivity(), "Information", "Create your own developer account and set the API information here. Only use if you know what you are doing.");
	    	        }
	    	    }
	    	});
		    customApiLayout.addView(layoutBuilder.createSpacer(getActivity()));
	    	
	    	customApiLayout.addView(layoutBuilder.createLabel(getActivity(), "Key"));
	    	apiKeyEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._api_key);
	    	customApiLayout.addView(apiKeyEdit);
	    	customApiLayout.addView(layoutBuilder.createSpacer(getActivity()));
	    	
	    	customApiLayout.addView(layoutBuilder.createLabel(getActivity(), "Secret"));
	    	apiSecretEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._api_secret);
	    	customApiLayout.addView(apiSecretEdit);
	    	customApiLayout.addView(layoutBuilder.createSpacer(getActivity()));
	    	
	    	customApiLayout.addView(layoutBuilder.createLabel(getActivity(), "Scope"));
	    	apiScopeEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._api_scope1);
	    	customApiLayout.addView(apiScopeEdit);
	    	customApiLayout.addView(layoutBuilder.createSpacer(getActivity()));
	    	
	    	customApiLayout.addView(layoutBuilder.createLabel(getActivity(), "Callback"));
	    	apiCallbackEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._api_callback1);
	    	customApiLayout.addView(apiCallbackEdit);
	    	
	    	// Same pattern as the connect data: hidden unless the stored account already uses a
	    	// custom backend.
	    	customApiLayout.setVisibility(View.GONE);
	    	view2.addView(customApiLayout);
	    	if(remoteAccount._api_custombackend1==true) { 
	    		customApiLayout.setVisibility(View.VISIBLE);
	        }
	    	
			return finalView;
		}
		
		/**
		 * Copies every control into new_data and returns that same object. A timeout that does not
		 * parse as int keeps the baseline's string: " 3000 " becomes "3000", while "abc" keeps the
		 * old value. If a view does not exist yet, the first null access ends the copy and the
		 * remaining fields stay untouched.
		 */
		public DataRemoteaccounts fillRemoteAccount(DataRemoteaccounts new_data) {
	    	try {
	    		String locConnect = remoteAccount._connection_timeout1_string;
	    		try {
	                locConnect = ""+Integer.parseInt(connectTimeoutEdit.getText().toString().trim());
	            } catch (Exception e) {}
	            String locRead = remoteAccount._connection_readtimeout1_string;
	            try {
	            	locRead = ""+Integer.parseInt(readTimeoutEdit.getText().toString().trim());
	            } catch (Exception e) {}
	            
	            // Position 0 stores "", the Automatic choice.
	            new_data._charset_name = charsetValues[charsetSpinner.getSelectedItemPosition()];
	            new_data._connection_keepalive1 = keepAliveCheck.isChecked();
	        	new_data._connection_followredirects1 = followRedirectsCheck.isChecked();
	            new_data._connection_enablesslverification1 = sslVerifyCheck.isChecked();
	            new_data._dest_startfolder = startFolderEdit.getText().toString().trim();  
	            new_data._connection_timeout1_string = locConnect;
	            new_data._connection_readtimeout1_string = locRead;
	            
	            new_data._login_custom = customLoginCheck.isChecked();
	            new_data._login_token = accessTokenEdit.getText().toString().trim();
	            
	            new_data._api_custombackend1 = customApiCheck.isChecked();
	            new_data._api_key = apiKeyEdit.getText().toString().trim();
	            new_data._api_secret = apiSecretEdit.getText().toString().trim();
	            new_data._api_scope1 = apiScopeEdit.getText().toString().trim();
	            new_data._api_callback1 = apiCallbackEdit.getText().toString().trim();

	        } catch (Exception e) {}
	    	
	    	return new_data;
	    }
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
	    	try {
	            if (getArguments() != null) {
	            	remoteAccount = (DataRemoteaccounts)getArguments().getSerializable("_DataRemoteaccounts");
	            }
	        } catch (Exception e) {}
	        // Guarantees a baseline, so onCreateView can read its fields without null checks.
	        if(remoteAccount == null) {
	        	remoteAccount = new DataRemoteaccounts();
	        }
	    }
		
		/**
		 * The access token is checked first, and its message points to the General tab because the
		 * login there fills it. The start folder must begin and end with a slash: "/" and
		 * "/backup/" pass, while "/backup" and "backup/" fail. Any exception counts as an error.
		 */
		public boolean hasValidationErrors() {
			try {
	    		if(accessTokenEdit.getText().toString().trim().equals("")) {
	    			AppUtils.showAlert(getActivity(), "Error", "You need to connect to your account on the 'General'.");
	    			return true;
	    		} else if(!startFolderEdit.getText().toString().trim().startsWith("/") || !startFolderEdit.getText().toString().trim().endsWith("/")) {
	    			AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid start folder which starts and ends with a / on the 'Advanced' tab.");
	    			return true;
	    		}
			} catch(Exception e) {
				AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Advanced' tab: " + e.getMessage());
				return true;
			}
			return false;
		}
		
		/**
		 * Compares each control with the baseline in a fixed order and stops at the first
		 * difference. Text is trimmed before comparing, so added spaces alone are no change. Any
		 * exception reads as no change.
		 */
		public boolean hasUnsavedChanges() {
			try {
				if(!charsetValues[charsetSpinner.getSelectedItemPosition()].equals(remoteAccount._charset_name)) {
					return true;
				} if(keepAliveCheck.isChecked()!=remoteAccount._connection_keepalive1) {
					return true;
				} else if(followRedirectsCheck.isChecked()!=remoteAccount._connection_followredirects1) {
					return true;
				} else if(sslVerifyCheck.isChecked()!=remoteAccount._connection_enablesslverification1) {
					return true;
				} else if(!startFolderEdit.getText().toString().trim().equals(remoteAccount._dest_startfolder)) {
					return true;
				} else if(!connectTimeoutEdit.getText().toString().trim().equals(remoteAccount._connection_timeout1_string)) {
					return true;
				} else if(!readTimeoutEdit.getText().toString().trim().equals(remoteAccount._connection_readtimeout1_string)) {
					return true;
				} else if(customLoginCheck.isChecked()!=remoteAccount._login_custom) {
					return true;
				} else if(!accessTokenEdit.getText().toString().trim().equals(remoteAccount._login_token)) { 
					return true;
				} else if(customApiCheck.isChecked()!=remoteAccount._api_custombackend1) {
					return true;
				} else if(!apiKeyEdit.getText().toString().trim().equals(remoteAccount._api_key)) { 
					return true;
				} else if(!apiSecretEdit.getText().toString().trim().equals(remoteAccount._api_secret)) {
					return true;
				} else if(!apiScopeEdit.getText().toString().trim().equals(remoteAccount._api_scope1)) {
					return true;
				} else if(!apiCallbackEdit.getText().toString().trim().equals(remoteAccount._api_callback1)) {
					return true;
				}
			} catch(Exception e) {}
			return false;
		}
	    
	}
	/* < ADVANCEDTAB */
	
	/* > GENERALTAB */
	public static class GeneralTabFragment extends Fragment { 
		
		ViewFactory layoutBuilder = new ViewFactory();
		DataRemoteaccounts remoteAccount = null;
		ArrayList<DataRemoteaccounts> remoteAccountsList = null;
		DataSaveSettings saveSettings = null;
		EditText generalNameEdit;
		/**
		 * Ties the web view's result to onActivityResult, which ignores other request codes.
		 */
		int requestCode = 5;
		/**
		 * accountName and accountType come from the "_serverfullname" and "_servertype" arguments
		 * in onCreate.
		 */
		String accountName = "";
		String accountType = "";
		/**
		 * token and authCode are set during onActivityResult; token is read back in the UI
		 * runnable posted after the exchange.
		 */
		OAuth2AccessToken token = null;
		/**
		 * Built by the Connect listener and used to exchange the code; it is null in a recreated
		 * fragment until onActivityResult rebuilds it.
		 */
		OAuth20Service authFlow = null;
		String authCode = "";
		/**
		 * Set on the worker thread just before the error alert that reads it is posted.
		 */
		String errorMessage = "";
		RemoteClient authController = null;
		
		/**
		 * Starts the login: builds a temporary account from the current form, creates its client
		 * and OAuth service, then opens the web view at the authorization URL and waits for its
		 * result.
		 */
		final class ConnectClickListener implements View.OnClickListener
	    {
	        public void onClick(View v)
	        {
	        	try {
		        	// The temporary account gets a fresh random 24-character id, keeping it apart
		        	// from the account being edited.
		        	DataRemoteaccounts new_data = new DataRemoteaccounts();
		        	new_data.general_name = accountName;
		        	new_data.general_remoteaccounttype = accountType;
		        	new_data.general_uniqueid = AppUtils.randomAlphanumeric(24);
		        	GeneralTabFragment tabFragment = null;
		    		AdvancedTabFragment tabFragment2 = null;
		    		tabFragment = (GeneralTabFragment)getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
		    		tabFragment2 = (AdvancedTabFragment)getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
		    		new_data = tabFragment.fillRemoteAccount(new_data);
		    		new_data = tabFragment2.fillRemoteAccount(new_data); 
		    		 
		    		// Set again because the General tab's fill replaces general_name with the
		    		// typed name; the temporary account carries the service display name instead.
		    		new_data.general_name = accountName;
		    		EventLogger el = new EventLogger(getActivity(), saveSettings, "viewRemoteaccount" + accountType, "", remoteAccount);
		    		authController = AccountIcons.createRemoteAccount(getActivity(), el, new_data);
		    		authFlow = authController.getOAuth2Service();
		    		// Kept in the arguments so a recreated fragment can rebuild authFlow from it.
		    		getArguments().putSerializable("_connect_DataRemoteaccounts", new_data);
		    		
	        		Intent intent = new Intent(getActivity(), viewRemoteaccountWebview.class);
					intent.putExtra("_DataRemoteaccounts", new_data);
					intent.putExtra("_DataRemoteaccounts_Array", remoteAccountsList);
					intent.putExtra("_DataSaveSettings", saveSettings);
					intent.putExtra("_url_auth", authFlow.getAuthorizationUrl()); 
					intent.putExtra("_url_callback", FacebookAccount.callbackUrl);
					intent.putExtra("_invisible", new String[] {FacebookAccount.appId, FacebookAccount.appSecret});
            		// Started from the fragment, so the result arrives in this fragment's
            		// onActivityResult with requestCode 5.
            		startActivityForResult(intent, requestCode);
            		
	        	} catch(Exception e) {
	        		Log.e("ERROR SCRIBE 1", "AA", e);
	        	    AppUtils.showAlert(getActivity(), "Information", "Error preparing data: " + e.getMessage());
            	}
	        }
	    }
		
		@Override
		public void onDestroy() {
			super.onDestroy();
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			LinearLayout finalView = layoutBuilder.createLinearLayout(getActivity());
	    	ScrollView view = layoutBuilder.createScrollView(getActivity());
	    	LinearLayout view2 = layoutBuilder.createLinearLayout(getActivity());
	    	view.addView(view2);
	    	finalView.addView(view);
	    	view2.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);
    	
	    	view2.addView(layoutBuilder.createTitle(getActivity(), "Name")); 
	    	generalNameEdit = layoutBuilder.createEditText(getActivity(), remoteAccount.general_name);
	    	view2.addView(generalNameEdit);
	    	view2.addView(layoutBuilder.createSpacer(getActivity())); 
	    	
	    	view2.addView(layoutBuilder.createTitle(getActivity(), "Connect")); 
	    	Button buttonConnect = layoutBuilder.createButton(getActivity()); 
	    	buttonConnect.setText("Connect with your Facebook");
	    	// Each press builds a new temporary account and service, replacing authController and
	    	// authFlow.
	    	buttonConnect.setOnClickListener(new GeneralTabFragment.ConnectClickListener());
		    view2.addView(buttonConnect);
	    	
	    	return finalView;
		}   
		
		/**
		 * Only the name belongs to this tab; on failure new_data is returned unchanged.
		 */
		public DataRemoteaccounts fillRemoteAccount(DataRemoteaccounts new_data) {
	    	try {
	    		new_data.general_name = generalNameEdit.getText().toString().trim();
	    	} catch (Exception e) {}
	    	return new_data;
	    }
	   
		@Override  
		public void onActivityResult(int requestCode, int resultCode, Intent data) {  
			// Only the login web view's request is handled, and a RESULT_CANCELED return ends the
			// method before any dialog appears.
			if (requestCode == this.requestCode) {  
				if(resultCode == RESULT_CANCELED) { //cancelled
					return;
				}
				
				// The dialog is created before the checks but shown only once a code has been
				// found.
				final ProgressDialogHelper pd = new ProgressDialogHelper(getActivity(), true); 
				try {
					pd.setMessage("Connecting...");
        		} catch(Exception e) {} catch(Error e) {}
				try {
					// The web view returns the URL it stopped at, and the code is its "code" query
					// parameter. A URL ending in "?code=abc123&state=x" gives authCode "abc123".
					// Without the parameter, getQueryParameter returns null, which is treated like
					// an empty code.
					String roughUrl = data.getStringExtra("_rough_url");
			    	Uri uriUrl = Uri.parse(roughUrl); 
			    	authCode = uriUrl.getQueryParameter("code");
			    	if(authCode==null || authCode.equals("")) {
			    		AppUtils.showAlert(getActivity(), "Error", "The verification code seems empty. Please try again later.");
			    		return;
			    	}
			    } catch(Exception e) {
			    	Log.e("onActivityResult", "err", e);
			    	AppUtils.showAlert(getActivity(), "Error", "Error receiving data: " + e.getMessage());
			    } 
				try {
					pd.showDialog();
        		} catch(Exception e) {} catch(Error e) {}
				// authFlow.getAccessToken runs off the main thread. Everything that touches views is posted
				// back with runOnUiThread, because views may only be changed on the UI thread.
				new Thread(
					new Runnable() {
						public void run() {
							try {
						    	// A screen recreated during the login (e.g. rotated) has a new fragment without the service
						    	// Connect built; it is built again from the copy Connect left in the arguments.
						    	if (authFlow == null)
						    		authFlow = AccountIcons.createRemoteAccount(getActivity(), new EventLogger(getActivity(), saveSettings, "viewRemoteaccount"+accountType, "", remoteAccount), (DataRemoteaccounts) getArguments().getSerializable("_connect_DataRemoteaccounts")).getOAuth2Service();
						    	// Network exchange; blocks this worker thread until the service
						    	// answers or throws.
						    	token = authFlow.getAccessToken(authCode);
						    	
						    	getActivity().runOnUiThread(new Runnable() {
					            	@Override
					            	public void run() {
					            		// Do something on the main thread
					            		AdvancedTabFragment tabFragment2 = (AdvancedTabFragment)getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
								    	tabFragment2.accessTokenEdit.setText(token.getAccessToken());
								    	
								    	// Stored under the edited account's unique id, not the
								    	// random id of the temporary account.
								    	PreferenceStore ps = new PreferenceStore(getActivity(), remoteAccount.general_uniqueid);  
										String rawResponse = "OAuth2AccessToken: " + token.toString();
										ps.putString("access_token", token.getAccessToken());
										ps.putString("refresh_token", token.getRefreshToken());
										ps.putInt("expires_in", token.getExpiresIn());
										// Expiry in epoch ms is now plus expires_in seconds times
										// 1000. The long literal keeps the product from
										// overflowing int: a 5,184,000 s lifetime gives
										// 5,184,000,000 ms, above the int maximum.
										ps.putLong("expiry", (new Date()).getTime() + (token.getExpiresIn() * 1000L));
										ps.putLong("date_time", (new Date()).getTime());
										ps.putString("rawresponse", token.getRawResponse());
								    	
								    	AppUtils.showAlert(getActivity(), "Information", "You're now connected to your account.");
					            	}
					        	}); 
							} catch(Exception e) {
								Log.e("onActivityResult", "exception", e); 
								// Only the exception message reaches the user; the full stack
								// trace goes to the log above.
								errorMessage = "An error occured while verifying:\n\n" + e.getMessage();
							
								final Activity activity = getActivity();
								if(activity != null) activity.runOnUiThread(new Runnable() {
					            	@Override
					            	public void run() {
					            		// Do something on the main thread
					            		AppUtils.showAlert(getActivity(), "Error", errorMessage);
					            	}
					        	}); 
							} 
							// Runs after both the success and the failure path to close the
							// dialog. A failure here, such as a fragment no longer attached to an
							// activity, is swallowed.
							try { 
								getActivity().runOnUiThread(new Runnable() {
					            	@Override
					            	public void run() {
					            		try {
								    		pd.hideDialog();
					            		} catch(Exception e) {} catch(Error e) {}
					            		try {
								    		pd.dismissDialog();
					            		} catch(Exception e) {} catch(Error e) {}
					            	}
					        	});
							} catch(Exception e) {} catch(Error e) {}
						}
					}
				).start();
				
			}
		}
	    
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
	    	try {
	            if (getArguments() != null) {
	            	// These values come from the bundle the activity built, which the Advanced tab
	            	// also receives.
	            	accountName = getArguments().getString("_serverfullname");
	            	accountType = getArguments().getString("_servertype");
	            	remoteAccount = (DataRemoteaccounts)getArguments().getSerializable("_DataRemoteaccounts");
	            	remoteAccountsList = (ArrayList<DataRemoteaccounts>)getArguments().getSerializable("_DataRemoteaccounts_Array");
	    			saveSettings = (DataSaveSettings)getArguments().getSerializable("_DataSaveSettings");
	            }
	        } catch (Exception e) {}
	        // Defaults keep the rest of the fragment free of null checks for these three objects.
	        if(remoteAccount == null) {
	        	remoteAccount = new DataRemoteaccounts();
	        }
	        if(saveSettings == null) {
	        	saveSettings = new DataSaveSettings();
	        }
	        if(remoteAccountsList == null) {
	        	remoteAccountsList = new ArrayList<DataRemoteaccounts>();
	        } 
	    }

		/**
		 * The name must be non-empty after trimming, so a name of only spaces fails.
		 */
		public boolean hasValidationErrors() {
			try {
				if(generalNameEdit.getText().toString().trim().equals("")) {
	    			AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
	    			return true;
	    		}
	    	} catch(Exception e) {
	    		AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: " + e.getMessage());
	    		return true;
			}
			return false;
		}
		
		/**
		 * Only the trimmed name is compared with the stored one; the login result is not counted
		 * as a change here.
		 */
		public boolean hasUnsavedChanges() {
			try {
				if(!generalNameEdit.getText().toString().trim().equals(remoteAccount.general_name)) {
					return true;
				}
			} catch(Exception e) {}
			return false;
		}
		
	}
	/* < GENERALTAB */
	
}
