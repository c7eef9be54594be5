/*
 * Edits one remote account of the serverType type on a two-tab screen and returns it to the caller
 * as an activity result. The activity takes the account, the account list and the save settings
 * from the intent or restored state and fills in defaults. It hands all three, in one argument
 * bundle, to a General fragment (name and login) and an Advanced fragment (charset, connection,
 * start folder, API data). Save, Test, back and up all go through the activity, which finds both
 * fragments by their pager tags and asks each to validate, compare or copy its fields into an
 * account. It then finishes with RESULT_OK or RESULT_CANCELED, and both fragment views must exist
 * for these lookups, which is why the pager keeps every page alive.
 */
package com.seldetra.synchronizeultimate.views.services;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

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

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.SortedMap;

/**
 * Holds the account being edited for the whole screen; the fragments see it only through their
 * argument bundle, and the activity's copy is replaced by the collected result when saving.
 */
public class viewRemoteaccountMediaFire extends androidx.appcompat.app.AppCompatActivity {
	
	/**
	 * Default title, replaced in onCreate by the name registered for serverType when the
	 * account-type lookup has an entry for it.
	 */
	String serverName="MediaFire Client";
	/**
	 * Key used to look up the account-type name and icon, stamped on new and test accounts, and
	 * returned with the result so the caller can tell which type was edited.
	 */
	String serverType="mediafire1";
	/**
	 * Stays null until onCreate, which leaves it as either the passed-in account or a fresh one
	 * with SSL verification on.
	 */
	DataRemoteaccounts remoteAccount=null;
	DataSaveSettings saveSettings=null;
	ArrayList<DataRemoteaccounts> remoteAccountsList=null;

	/**
	 * Routes the hardware back key through the same unsaved-changes prompt as the up button
	 * instead of finishing at once.
	 */
	@Override
	public void onBackPressed() {
		confirmClose();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before any content is added, so this comes before
		// super.onCreate and setContentView; the progress spinner is hidden again further down.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
		try {
			if(getIntent().getExtras()!=null)
			{
				// Intent extras give the starting values; any lookup or cast failure is swallowed
				// and left to the null fallbacks below.
				remoteAccount = (DataRemoteaccounts)getIntent().getExtras().getSerializable("_DataRemoteaccounts");
				remoteAccountsList = (ArrayList<DataRemoteaccounts>)getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
				saveSettings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
        } catch (Exception e) { }
		// Restored state is read after the extras, so the objects written by onSaveInstanceState
		// replace the intent's values when the activity is recreated.
		try {
			if(savedInstanceState!=null)
			{
				remoteAccountsList = (ArrayList<DataRemoteaccounts>)savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
				remoteAccount = (DataRemoteaccounts)savedInstanceState.getSerializable("_DataRemoteaccounts");
				saveSettings = (DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
			}
        } catch (Exception e) { }
		if(remoteAccountsList==null)
			remoteAccountsList = new ArrayList<DataRemoteaccounts>();
		// A missing account means a new one: it gets this screen's type and starts with SSL
		// verification enabled, which the Advanced tab then shows as a checked box.
		if(remoteAccount==null)
		{
			remoteAccount=new DataRemoteaccounts();
			remoteAccount.general_remoteaccounttype=serverType;
			remoteAccount._connection_enablesslverification1=true;
		}
		if(saveSettings==null)
			saveSettings = new DataSaveSettings();
		// When no account type is registered under serverType, the default name stays and no icon
		// is set.
		if(AccountIcons.getAccountTypes(this).get(serverType)!=null)
		{
			DataRemoteAccountsTypes ds = AccountIcons.getAccountTypes(this).get(serverType);
			serverName=ds._remoteaccount_name1;

			getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this, ds._remoteaccount_type1));
		}
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this)+serverName);
		
		// tab navigation mode
		getSupportActionBar().setNavigationMode(2);
		
		setSupportProgressBarIndeterminateVisibility(false);
		
		// The pager is the whole content view; its id must be R.id.pager because the fragments are
		// later looked up by tags built from that id and the page index.
		pager = new ViewPager(this);
		pager.setId(R.id.pager);
		// With only two pages, any limit of at least one keeps both fragments' views alive, so
		// validation and collection can read the fields of the tab that is not showing.
		pager.setOffscreenPageLimit(20);
		setContentView(pager);
		
		tabHelper = new ActionBarPagerAdapter(this, pager);
		
		// One bundle serves both tabs, so each fragment starts from the same account, list and
		// settings.
		Bundle b = new Bundle();
		b.putSerializable("_serverfullname", serverName);
		b.putSerializable("_servertype", serverType);
		b.putSerializable("_DataRemoteaccounts", remoteAccount);
		b.putSerializable("_DataRemoteaccounts_Array", remoteAccountsList);
		b.putSerializable("_DataSaveSettings", saveSettings);
		
		// Tab order fixes the page indices, 0 for General and 1 for Advanced, that every fragment
		// lookup in this activity relies on.
		tabHelper.addTab(getSupportActionBar().newTab().setText("General"), GeneralFragment.class, b);
		tabHelper.addTab(getSupportActionBar().newTab().setText("Advanced"), AdvancedFragment.class, b);
	
		// The saved tab is selected only after both tabs exist; an index that can't be selected is
		// ignored by the catch.
		if (savedInstanceState != null) {
			try { getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab")); } catch (Exception e) { }
		}
	}
	
	ViewPager pager;
	ActionBarPagerAdapter tabHelper;
	
	@SuppressLint("NewApi")
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		
        // Item ids 1 and 2 are the values onOptionsItemSelected tests for Save and Test.
        MenuItem menuItem1 = menu.add(Menu.NONE, 1, Menu.NONE, "Save").setIcon(R.drawable.ic_action_save_dark);
        MenuItemCompat.setShowAsAction(menuItem1, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        MenuItem menuItem2 = menu.add(Menu.NONE, 2, Menu.NONE, "Test").setIcon(R.drawable.ic_action_about_dark);
        MenuItemCompat.setShowAsAction(menuItem2, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button behaves like back and may prompt before closing. validateTabs returns true
        // when it found and showed a problem, so save and test run only when it returns false.
        if (item.getItemId() == android.R.id.home) {
        	confirmClose();
    	} else if (item.getItemId() == 1) {
    		//save
    		if(!validateTabs())
    			saveAndClose();
    	} else if (item.getItemId() == 2) {
    		//test
    		if(!validateTabs())
    			testAccount();
    	} else {
    		// Other items go to the default handling and its result is returned; the branches
    		// handled here all return true.
    		return super.onOptionsItemSelected(item);
    	}
    	return true;
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			// Stores the selected tab and the current objects; remoteAccount is not updated from
			// the fields until a save, so it holds the values the screen started with.
			outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			outState.putSerializable("_DataRemoteaccounts", remoteAccount);
			outState.putSerializable("_DataRemoteaccounts_Array", remoteAccountsList);
			outState.putSerializable("_DataSaveSettings", saveSettings);
		} catch (Exception e) { }
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Returns true when a problem was found and already shown to the user, false when both tabs
	 * are valid. General is checked first and Advanced only if General passed, so at most one
	 * alert appears. A fragment that can't be found throws; that is reported and treated as
	 * invalid, which blocks save and test.
	 */
	public boolean validateTabs()
	{
		try {
			GeneralFragment general = ((GeneralFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0)));
			AdvancedFragment advanced = ((AdvancedFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1)));
			
			if(general.validateGeneralTab())
				return true;
			else if(advanced.validateAdvancedTab())
				return true;
				
			return false;
		} catch (Exception e)
		{
			AppUtils.showAlert(this, "Error", "An error occured during the validation: "+e.getMessage());
			return true;
		}
	}
	
	/**
	 * Returns true as soon as either tab differs from its stored account. Any failure, such as a
	 * fragment not being found, counts as no changes, so the screen then closes without asking.
	 */
	public boolean hasUnsavedChanges()
	{
		try {
			GeneralFragment general = ((GeneralFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0)));
			AdvancedFragment advanced = ((AdvancedFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1)));
			
			if(general.hasGeneralChanges())
				return true;
			else if(advanced.hasAdvancedChanges())
				return true;
				
			return false;
		} catch (Exception e) { }
		
		return false;
	}
	
	/**
	 * Both tabs write into the same account object, General first and then Advanced; they set
	 * disjoint fields, so the order does not change the result.
	 */
	public void saveAndClose()
	{
		try {
			GeneralFragment general = ((GeneralFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0)));
			AdvancedFragment advanced = ((AdvancedFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1)));
			
			//go and collect the settings
			remoteAccount = general.collectSettings(remoteAccount);
			remoteAccount = advanced.collectSettings(remoteAccount);
			//set the statistics
			if(remoteAccount.statistics_created<1)
				remoteAccount.statistics_created = new Date().getTime();
			remoteAccount.statistics_edited = new Date().getTime();
			
			// The caller gets the edited account and serverType; finish runs only if every step
			// above succeeded.
			Intent resultData = new Intent();
			resultData.putExtra("_DataRemoteaccounts", remoteAccount);
			resultData.putExtra("_servertype", serverType);
			setResult(Activity.RESULT_OK, resultData);
			finish();
		} catch (Exception e)
		{
			// On any failure the alert is shown and the activity stays open with no result set.
			AppUtils.showAlert(this, "Error", "An error occured during the saving: "+e.getMessage());
			return;
		}
	}
	
	/**
	 * Tests the current field values without touching remoteAccount: a fresh account gets this
	 * screen's type and the edited account's unique id, and then both tabs fill it.
	 */
	public void testAccount()
	{
		DataRemoteaccounts testAccount = new DataRemoteaccounts();
		
		try {
			testAccount.general_remoteaccounttype=serverType;
			testAccount.general_uniqueid=remoteAccount.general_uniqueid;
			
			GeneralFragment general = ((GeneralFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0)));
			AdvancedFragment advanced = ((AdvancedFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1)));
			
			testAccount=general.collectSettings(testAccount);
			testAccount=advanced.collectSettings(testAccount);
		} catch (Exception e) { }

		// Collection errors above are swallowed, so the test still runs with whatever fields were
		// copied before the failure.
		RemoteAccountTester.testConnection(this, saveSettings, testAccount);
	}
	
	/**
	 * Closes with RESULT_CANCELED when nothing changed, and otherwise asks whether to save or
	 * discard. Choosing Save runs validation again; if a tab is invalid, the error is shown and
	 * the screen stays open.
	 */
	public void confirmClose()
	{
		if(hasUnsavedChanges())
		{
			new AlertDialog.Builder(this)
		    .setTitle("Save")
		    .setMessage("Do you want to save or disregard all the made changes and close?")
		    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) { 
		        	if(!validateTabs())
		            	saveAndClose();
		        }
		     })
		     .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int which) {
		        	 // Discarding finishes with RESULT_CANCELED and no result data, so none of the
		        	 // edits are handed back.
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


	/**
	 * General tab: shows name, login email and password fields filled from its argument account,
	 * and answers the activity's validate, compare and collect calls.
	 */
	public static class GeneralFragment extends androidx.fragment.app.Fragment {
		
		ViewFactory viewFactory = new ViewFactory();
		
		/**
		 * Set in onCreate from the arguments; onCreateView reads it, which relies on the fragment
		 * lifecycle running onCreate first.
		 */
		DataRemoteaccounts remoteAccount=null;
		ArrayList<DataRemoteaccounts> remoteAccountsList=null;
		DataSaveSettings saveSettings = null;
		
		EditText nameEdit;
		EditText usernameEdit;
		EditText passwordEdit;
		
		@Override
		public void onDestroy() {
			super.onDestroy();
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// ll holds a ScrollView, which holds mainLayout; only ll is returned, and every field
			// goes into mainLayout with 10dp side padding.
			LinearLayout ll = viewFactory.createVerticalLayout(getActivity());
			ScrollView sv = viewFactory.createScrollView(getActivity());
			LinearLayout mainLayout = viewFactory.createVerticalLayout(getActivity());
			sv.addView(mainLayout);
			ll.addView(sv);
			mainLayout.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

			mainLayout.addView(viewFactory.createSeparatorTextView(getActivity(), "Name"));

			nameEdit = viewFactory.createEditText(getActivity(), remoteAccount.general_name);
			mainLayout.addView(nameEdit);

			mainLayout.addView(viewFactory.createSpacerTextView(getActivity()));
			mainLayout.addView(viewFactory.createSeparatorTextView(getActivity(), "Login"));

			mainLayout.addView(viewFactory.createSpacerTextView(getActivity()));
			mainLayout.addView(viewFactory.createTextView(getActivity(), "Email"));

			usernameEdit = viewFactory.createEditText(getActivity(), remoteAccount._login_username);
			mainLayout.addView(usernameEdit);

			mainLayout.addView(viewFactory.createSpacerTextView(getActivity()));
			mainLayout.addView(viewFactory.createTextView(getActivity(), "Password"));

			passwordEdit = viewFactory.createEditText(getActivity(), remoteAccount._login_password);
			// Combining the text class with the password variation masks the typed characters.
			passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
			mainLayout.addView(passwordEdit);
			
			return ll;
		}
		
		/**
		 * Copies the trimmed field values into the given account and returns that same object. If
		 * a field view does not exist yet, the exception is swallowed and the account comes back
		 * with only the fields set before the failure.
		 */
		public DataRemoteaccounts collectSettings(DataRemoteaccounts remoteAccount)
		{
			try
			{
				remoteAccount.general_name = nameEdit.getText().toString().trim();
				remoteAccount._login_username = usernameEdit.getText().toString().trim();
				remoteAccount._login_password = passwordEdit.getText().toString().trim();
			} catch(Exception e) { }
			
			return remoteAccount;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			try {
				if(getArguments()!=null) {
					getArguments().getString("_serverfullname");
					getArguments().getString("_servertype");
					remoteAccount = (DataRemoteaccounts)getArguments().getSerializable("_DataRemoteaccounts");
					remoteAccountsList = (ArrayList<DataRemoteaccounts>)getArguments().getSerializable("_DataRemoteaccounts_Array");
					saveSettings = (DataSaveSettings)getArguments().getSerializable("_DataSaveSettings");
				}
			} catch (Exception e) { }
				
			// These fallbacks keep onCreateView from dereferencing null when the fragment is
			// created without arguments.
			if(remoteAccount==null)
				remoteAccount=new DataRemoteaccounts();
			if(saveSettings==null)
				saveSettings = new DataSaveSettings();
			if(remoteAccountsList==null)
				remoteAccountsList=new ArrayList<DataRemoteaccounts>();
		}
		
		/**
		 * Follows the same convention as the activity's validateTabs, where true means a problem
		 * was shown. Fields are checked in the order name, email, password, and the first blank
		 * one stops the check; trimming makes an entry of only spaces count as blank.
		 */
		public boolean validateGeneralTab()
		{
			try {
				if (nameEdit.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
					return true;
				} else if (usernameEdit.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid username on the 'General' tab.");
					return true;
				} else if (passwordEdit.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid password on the 'General' tab.");
					return true;
				}
				return false;
			} catch (Exception e)
			{
				AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: "+e.getMessage());
				return true;
			}
		}
		
		/**
		 * Compares each trimmed field with its stored value; for example, a stored name "Work" and
		 * a field holding " Work " count as unchanged. A stored null never equals a string, so a
		 * null stored field always counts as changed.
		 */
		public boolean hasGeneralChanges()
		{
			try {
				if (!nameEdit.getText().toString().trim().equals(remoteAccount.general_name)) {
					return true;
				} else if (!usernameEdit.getText().toString().trim().equals(remoteAccount._login_username)) {
					return true;
				} else if (!passwordEdit.getText().toString().trim().equals(remoteAccount._login_password)) {
					return true;
				}
				return false;
			} catch (Exception e) { }
			
			return false;
		}
		
	}
	
	
	/**
	 * Advanced tab: charset choice, connection flags and timeouts, start folder and optional
	 * custom API data, following the same validate, compare and collect contract as the General
	 * tab.
	 */
	public static class AdvancedFragment extends androidx.fragment.app.Fragment {
		
		ViewFactory viewFactory = new ViewFactory();
		
		DataRemoteaccounts remoteAccount=null;
		
		Spinner charsetSpinner;
		/**
		 * charsetValues and charsetNames are parallel arrays indexed like the spinner: index 0
		 * shows "Automatic" with the value "", and every later entry carries the same charset name
		 * in both arrays.
		 */
		String[] charsetValues;
		String[] charsetNames;
		CheckBox keepAliveCheck;
		CheckBox followRedirectsCheck;
		CheckBox sslVerifyCheck;
		EditText connectTimeoutEdit;
		EditText readTimeoutEdit;
		EditText startFolderEdit;
		LinearLayout customApiLayout;
		CheckBox customBackendCheck;
		EditText apiKeyEdit;
		EditText apiScopeEdit;
		EditText appIdEdit;
		
		@Override
		public void onDestroy() {
			super.onDestroy();
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			LinearLayout ll = viewFactory.createVerticalLayout(getActivity());
			ScrollView sv = viewFactory.createScrollView(getActivity());
			LinearLayout mainLayout = viewFactory.createVerticalLayout(getActivity());
			
			sv.addView(mainLayout);
			ll.addView(sv);
			mainLayout.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);
			
			// Created up front so the checkbox listener below can toggle it; its fields are added
			// later, and it joins mainLayout after them.
			customApiLayout=viewFactory.createVerticalLayout(getActivity());
			
			
			mainLayout.addView(viewFactory.createSeparatorTextView(getActivity(), "Charset"));
			

			charsetSpinner = new Spinner(getActivity());
			
			ArrayList<String> tempList=new ArrayList<String>();
			// availableCharsets is sorted by canonical name, so the entries after the empty first
			// one appear in that order.
			SortedMap<String, Charset> charsets = Charset.availableCharsets();
			// first entry stands for automatic detection
			tempList.add("");
		    for (String name : charsets.keySet())
		    	tempList.add(name);
		    // Two separate arrays are built so that renaming entry 0 for display leaves its stored
		    // value "" unchanged.
		    charsetNames=tempList.toArray(new String[0]);
		    charsetValues=tempList.toArray(new String[0]);

			charsetNames[0]="Automatic";
			charsetValues[0]="";
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, charsetNames);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			charsetSpinner.setAdapter(adapter);
			
			// Selects the entry whose value equals the stored charset. If none matches, which
			// includes a null stored name, the spinner stays on index 0, Automatic; for example, a
			// stored "UTF-8" found at index k selects k.
			for(int i=0; i<charsetValues.length; i++)
			{
				if(charsetValues[i].equals(remoteAccount._charset_name))
				{
					charsetSpinner.setSelection(i);
					break;
				}
			}
			mainLayout.addView(charsetSpinner);
			
			mainLayout.addView(viewFactory.createSpacerTextView(getActivity()));
			mainLayout.addView(viewFactory.createSeparatorTextView(getActivity(), "Connection"));

			
			keepAliveCheck = viewFactory.createCheckBox(getActivity(), "Enable keep connections alive", remoteAccount._connection_keepalive1);
			mainLayout.addView(keepAliveCheck);
			
			followRedirectsCheck = viewFactory.createCheckBox(getActivity(), "Enable follow redirects", remoteAccount._connection_followredirects1);
			mainLayout.addView(followRedirectsCheck);
			
			sslVerifyCheck = viewFactory.createCheckBox(getActivity(), "Enable SSL verification", remoteAccount._connection_enablesslverification1);
			mainLayout.addView(sslVerifyCheck);
			
			mainLayout.addView(viewFactory.createSpacerTextView(getActivity()));
			mainLayout.addView(viewFactory.createTextView(getActivity(), "Connect timeout (ms)"));
			
			connectTimeoutEdit = viewFactory.createEditText(getActivity(), remoteAccount._connection_timeout1_string);
			mainLayout.addView(connectTimeoutEdit);
			
			mainLayout.addView(viewFactory.createSpacerTextView(getActivity()));
			mainLayout.addView(viewFactory.createTextView(getActivity(), "Read timeout (ms)"));
			
			readTimeoutEdit = viewFactory.createEditText(getActivity(), remoteAccount._connection_readtimeout1_string);
			mainLayout.addView(readTimeoutEdit);
			
			mainLayout.addView(viewFactory.createSpacerTextView(getActivity()));
			mainLayout.addView(viewFactory.createTextView(getActivity(), "Start folder"));
			
			startFolderEdit= viewFactory.createEditText(getActivity(), remoteAccount._dest_startfolder);
			mainLayout.addView(startFolderEdit);

			
			mainLayout.addView(viewFactory.createSpacerTextView(getActivity()));
			mainLayout.addView(viewFactory.createSeparatorTextView(getActivity(), "API data"));
			
			customBackendCheck = viewFactory.createCheckBox(getActivity(), "Use custom backend API data", remoteAccount._api_custombackend1);
			mainLayout.addView(customBackendCheck);
			// The listener is attached after the checkbox is created with its stored state, so
			// that initial state does not trigger it. After that, checking the box shows the API
			// fields with an information alert, and unchecking hides them.
			customBackendCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		        @Override
		        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		            if(!isChecked)
		            	customApiLayout.setVisibility(View.GONE);
		            else
		            {
		            	customApiLayout.setVisibility(View.VISIBLE);
		            	AppUtils.showAlert(getActivity(), "Information", "Create your own developer account and set the API information here. Only use if you know what you are doing.");
		            }
		        }
		    });
			
			
			customApiLayout.addView(viewFactory.createSpacerTextView(getActivity()));
			customApiLayout.addView(viewFactory.createTextView(getActivity(), "Access key ID"));
			
			apiKeyEdit= viewFactory.createEditText(getActivity(), remoteAccount._api_key);
			customApiLayout.addView(apiKeyEdit);
			
			customApiLayout.addView(viewFactory.createSpacerTextView(getActivity()));
			customApiLayout.addView(viewFactory.createTextView(getActivity(), "Scope"));
			
			apiScopeEdit= viewFactory.createEditText(getActivity(), remoteAccount._api_scope1);
			customApiLayout.addView(apiScopeEdit);
			
			customApiLayout.addView(viewFactory.createSpacerTextView(getActivity()));
			customApiLayout.addView(viewFactory.createTextView(getActivity(), "App ID"));

			appIdEdit= viewFactory.createEditText(getActivity(), remoteAccount._api_appid1);
			customApiLayout.addView(appIdEdit);
			
			//hide
			customApiLayout.setVisibility(View.GONE);
			
			mainLayout.addView(customApiLayout);
			// The API fields start hidden and are shown only for an account that already uses a
			// custom backend, matching the checkbox.
			if(remoteAccount._api_custombackend1)
				customApiLayout.setVisibility(View.VISIBLE);
			
			return ll;
		}
		
		/**
		 * The parameter shadows the field: results go into the passed account, while
		 * this.remoteAccount supplies the fallback timeouts.
		 */
		public DataRemoteaccounts collectSettings(DataRemoteaccounts remoteAccount)
		{
			try
			{
				// A timeout is kept only if the trimmed text parses as an int, and the parse
				// normalises it, so " 0030 " becomes "30". An empty entry, "abc", or a value past
				// Integer.MAX_VALUE keeps the value the tab started with.
				String timeout = this.remoteAccount._connection_timeout1_string;
				try { timeout=""+Integer.parseInt(connectTimeoutEdit.getText().toString().trim()); } catch (Exception e) { }
				String timeoutRead = this.remoteAccount._connection_readtimeout1_string;
				try { timeoutRead=""+Integer.parseInt(readTimeoutEdit.getText().toString().trim()); } catch (Exception e) { }
				// The spinner position indexes charsetValues, so choosing Automatic stores "".
				remoteAccount._charset_name=charsetValues[charsetSpinner.getSelectedItemPosition()];
				remoteAccount._connection_keepalive1 = keepAliveCheck.isChecked();
				remoteAccount._connection_followredirects1 = followRedirectsCheck.isChecked();
				remoteAccount._connection_enablesslverification1 = sslVerifyCheck.isChecked();
				remoteAccount._connection_timeout1_string = timeout;
				remoteAccount._connection_readtimeout1_string = timeoutRead;
				remoteAccount._dest_startfolder = startFolderEdit.getText().toString().trim();
				remoteAccount._api_custombackend1=customBackendCheck.isChecked();
				remoteAccount._api_key=apiKeyEdit.getText().toString().trim();
				remoteAccount._api_scope1=apiScopeEdit.getText().toString().trim();
				remoteAccount._api_appid1=appIdEdit.getText().toString().trim();
			} catch (Exception e) {
			}
			
			// As in the General tab, a failure part way through leaves the later fields unset in
			// the returned account.
			return remoteAccount;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// Only the account is read from the shared bundle; the list and settings it also
			// carries are not used by this tab.
			try { if(getArguments()!=null) {remoteAccount = (DataRemoteaccounts)getArguments().getSerializable("_DataRemoteaccounts"); } } catch (Exception e) { }
			
			if(remoteAccount==null)
				remoteAccount=new DataRemoteaccounts();
		}
		
		/**
		 * Returns true when an error was shown. The trimmed start folder must both begin and end
		 * with "/": "/" and "/docs/" pass, while an empty entry, "docs/" and "/docs" fail.
		 */
		public boolean validateAdvancedTab()
		{
			try {
				if(startFolderEdit.getText().toString().trim().startsWith("/") && startFolderEdit.getText().toString().trim().endsWith("/"))
				{ } else { AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid start folder which starts and ends with a / on the 'Advanced' tab."); return true; }
				
				return false;
			} catch (Exception e)
			{
				AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Advanced' tab: "+e.getMessage());
				return true;
			}
		}
		
		/**
		 * Compares every control with the stored account and returns true at the first difference;
		 * any failure counts as unchanged. Timeouts are compared as raw trimmed text, so "0030"
		 * against a stored "30" counts as a change even though saving would store "30".
		 */
		public boolean hasAdvancedChanges()
		{
			try {
				if(!charsetValues[charsetSpinner.getSelectedItemPosition()].equals(remoteAccount._charset_name)) return true;
				if(keepAliveCheck.isChecked()!=remoteAccount._connection_keepalive1) return true;
				if(followRedirectsCheck.isChecked()!=remoteAccount._connection_followredirects1) return true;
				if(sslVerifyCheck.isChecked()!=remoteAccount._connection_enablesslverification1) return true;
				if(!connectTimeoutEdit.getText().toString().trim().equals(remoteAccount._connection_timeout1_string)) return true;
				if(!readTimeoutEdit.getText().toString().trim().equals(remoteAccount._connection_readtimeout1_string)) return true;
				if(!startFolderEdit.getText().toString().trim().equals(remoteAccount._dest_startfolder)) return true;
				
				if(customBackendCheck.isChecked()!=remoteAccount._api_custombackend1) return true;
				if(!apiKeyEdit.getText().toString().trim().equals(remoteAccount._api_key)) return true;
				if(!apiScopeEdit.getText().toString().trim().equals(remoteAccount._api_scope1)) return true;
				if(!appIdEdit.getText().toString().trim().equals(remoteAccount._api_appid1)) return true;
				
				return false;
			} catch (Exception e) { }
			
			return false;
		}
		
	}

}
