/*
 * Edits a single remote storage account record and hands it back to the calling activity as a
 * result. onCreate takes the account, the account list and the save settings from the launching
 * intent, then from saved state, and fills in defaults for anything missing. It passes them in one
 * bundle to two tab fragments that build the forms. The Save and Test menu items, the Up button
 * and Back all find those fragments by tag. From there they validate, detect changes, or copy form
 * values into an account, General tab first and Advanced tab second. Saving finishes with
 * RESULT_OK and the account; discarding or leaving unchanged finishes with RESULT_CANCELED.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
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

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.SortedMap;

public class viewRemoteaccountOpenStackSwift extends AppCompatActivity {

	/**
	 * The pager is created in code with the id R.id.pager, and that same id is passed to
	 * AppUtils.getFragmentTag whenever the tab fragments are looked up, so the two must stay in
	 * step.
	 */
	ViewPager viewPager;
	ActionBarPagerAdapter tabsAdapter;
	
	/**
	 * Shown in the title only when serverType is not found in AccountIcons' type map; otherwise
	 * onCreate replaces it with that type's name.
	 */
	String serverFullName = "OpenStack Swift Client";
	/**
	 * Overwritten from extras or saved state, and reset to this same value when those yield null.
	 */
	String serverType = "openstackobjectstorageswift1";
	
	/**
	 * The account being edited. It stays as loaded until saveAndFinish copies the form values into
	 * it, so it also serves as the baseline the tabs compare against.
	 */
	DataRemoteaccounts remoteAccount = null;
	DataSaveSettings saveSettings = null;
	ArrayList<DataRemoteaccounts> remoteAccountsList = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Window features have to be requested before content is set, so this comes ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		// Applied before super.onCreate so the theme is already set when the activity creates its
		// views.
		ThemeHelper.applyTheme(this);
		
		super.onCreate(savedInstanceState);
		
		// Intent extras are read first. Any exception, such as a failed cast, is swallowed and
		// leaves the field null, and the fallbacks below then fill it. A missing "_servertype" key
		// makes getString return null, which is handled the same way.
		try {
			if (getIntent().getExtras()!=null) {
				serverType = getIntent().getExtras().getString("_servertype");
				this.remoteAccount = (DataRemoteaccounts) getIntent().getExtras().getSerializable("_DataRemoteaccounts");
				this.remoteAccountsList = (ArrayList<DataRemoteaccounts>) getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
				this.saveSettings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) {}
		
		try {
			// Saved state is read after the extras, so on recreation it wins. It holds the account
			// as it was last stored in this activity, not the unsaved form edits.
			if (savedInstanceState!=null) {
				serverType = savedInstanceState.getString("_servertype");
				remoteAccountsList = (ArrayList<DataRemoteaccounts>) savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
				this.remoteAccount = (DataRemoteaccounts) savedInstanceState.getSerializable("_DataRemoteaccounts");
				this.saveSettings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) {}
		
		if (serverType==null)
			serverType = "openstackobjectstorageswift1";
		
		if (remoteAccountsList==null)
			remoteAccountsList = new ArrayList<DataRemoteaccounts>();
		// A brand-new account starts as HTTPS on port 443 with SSL verification on. GeneralTab
		// preselects its spinner and port field from these values, so they must agree with the
		// 80/443 swap in the protocol listener.
		if (remoteAccount==null) {
			remoteAccount = new DataRemoteaccounts();
			remoteAccount.general_remoteaccounttype = serverType;
			
			//set's the default values
			remoteAccount._connection_enablesslverification1 = true;
			remoteAccount._connection_protocol1 = "https";
			remoteAccount._dest_port1 = 443;
		}
		if (saveSettings==null)
			saveSettings = new DataSaveSettings();

		// If the type is unknown, the lookup returns null; the title then keeps serverFullName's
		// default and no icon is set.
		if (AccountIcons.getAccountTypes(this).get(serverType) != null) {
			DataRemoteAccountsTypes dataRemoteAccountsTypes = AccountIcons.getAccountTypes(this).get(serverType);
			serverFullName = dataRemoteAccountsTypes._remoteaccount_name1;
			getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this, dataRemoteAccountsTypes._remoteaccount_type1));
		}
		
		getSupportActionBar().setDisplayShowHomeEnabled(true);    
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		// The title is the padding string from ThemeHelper followed by the account type name.
		getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this) + serverFullName);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		// The indeterminate progress indicator requested above starts hidden.
		setSupportProgressBarIndeterminateVisibility(false);

        viewPager = new ViewPager(this);
        viewPager.setId(R.id.pager);
        // The limit is far above the two pages, so both tab fragments stay created. Every fragment
        // lookup in this activity relies on that, because a fragment that is not found comes back
        // null and its first method call throws.
        viewPager.setOffscreenPageLimit(20);
        setContentView(viewPager);
		
		tabsAdapter = new ActionBarPagerAdapter(this, viewPager);

		//add the tabs
		Bundle bunder = new Bundle();
		bunder.putSerializable("_serverfullname", serverFullName);
		bunder.putSerializable("_servertype", serverType);
		bunder.putSerializable("_DataRemoteaccounts", remoteAccount);
		bunder.putSerializable("_DataRemoteaccounts_Array", remoteAccountsList);
		bunder.putSerializable("_DataSaveSettings", saveSettings);
		ActionBar.Tab generalTabHeader = getSupportActionBar().newTab();
		generalTabHeader.setText("General");
		tabsAdapter.addTab(generalTabHeader, GeneralTab.class, bunder);    
		ActionBar.Tab advancedTabHeader = getSupportActionBar().newTab();
		advancedTabHeader.setText("Advanced");
		tabsAdapter.addTab(advancedTabHeader, AdvancedTab.class, bunder);
		
		//set the current tab
		if (savedInstanceState!=null) {
			// Restores the tab saved in onSaveInstanceState. An out-of-range index throws, which
			// is swallowed, and the first tab stays selected.
			try {
				getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
			} catch (Exception e) {}
		}

	}

	@Override
	@SuppressLint("NewApi")
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 (Save) and 2 (Test) are matched in onOptionsItemSelected. The flag 5 is
		// SHOW_AS_ACTION_IF_ROOM (1) combined with SHOW_AS_ACTION_WITH_TEXT (4).
		MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark), 5);
		MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Test").setIcon(R.drawable.ic_action_about_dark), 5);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button takes the same path as Back, so unsaved edits trigger the save-or-discard
        // prompt.
        if (item.getItemId() == android.R.id.home) {
            confirmClose();
            return true;
        } else if (item.getItemId() == 1) {
            // Save and Test run only when both tabs pass validation; the validating tab has
            // already shown an alert for the first problem it found.
            if (!hasValidationErrors())
                saveAndFinish();
            return true;
        } else if (item.getItemId() == 2) {
            if (!hasValidationErrors())
                testConnection();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onBackPressed() {
		// Back never simply pops the activity; confirmClose decides between prompting and
		// finishing.
		confirmClose();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			// Stores the selected tab and the four state objects under the same keys onCreate
			// reads back. A failure is swallowed and nothing further is put into the bundle.
			outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
				outState.putString("_servertype", serverType);
				outState.putSerializable("_DataRemoteaccounts", remoteAccount);
				outState.putSerializable("_DataRemoteaccounts_Array", remoteAccountsList);
				outState.putSerializable("_DataSaveSettings", saveSettings);
		} catch (Exception e) {}

		super.onSaveInstanceState(outState);
	}

	/**
	 * Returns true when something is wrong. General is checked before Advanced, and each stops at
	 * its first failing field, so the user sees one alert at a time. An exception, including a
	 * null fragment, also counts as an error, which blocks saving and testing.
	 */
	public boolean hasValidationErrors() {
		try {
			GeneralTab generalTab = (GeneralTab) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedTab advancedTab = (AdvancedTab) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

			if (generalTab.validateGeneral())
				return true;

			if (advancedTab.validateAdvanced()) 
				return true;

		} catch (Exception e) { 
			AppUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
			return true;
		}
        return false;
    }

	/**
	 * True when either tab's fields differ from the account as loaded. An exception makes it
	 * return false, so confirmClose then closes without asking.
	 */
	public boolean hasChanges() {
		try {
			
			//check to see if we need to save it
			GeneralTab generalTab = (GeneralTab) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedTab advancedTab = (AdvancedTab) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			
			if (generalTab.hasChangesGeneral()) 
				return true;
			if (advancedTab.hasChangesAdvanced()) 
				return true;
		} catch (Exception e) {}
        return false;
	}

	/**
	 * Both tabs write into the same account object, General first and then Advanced, and each sets
	 * only its own fields. A failure shows an alert and keeps the activity open with no result
	 * set.
	 */
	public void saveAndFinish() {
		try {
			
			GeneralTab generalTab = (GeneralTab) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedTab advancedTab = (AdvancedTab) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

			remoteAccount = generalTab.readFromForm(remoteAccount);
			remoteAccount = advancedTab.readFromForm(remoteAccount);
			
			// A creation time below 1, for example 0 on a new account, is stamped now. An existing
			// account keeps its time, while the edit time is refreshed on every save.
			if (remoteAccount.statistics_created < 1)
				remoteAccount.statistics_created = new Date().getTime();
			
			remoteAccount.statistics_edited = new Date().getTime();

			Intent returnIntent = new Intent();
			// The caller receives the account under the same key it was sent with, plus the type.
			returnIntent.putExtra("_DataRemoteaccounts", remoteAccount);
			returnIntent.putExtra("_servertype", serverType);
			
			setResult(RESULT_OK,returnIntent);     
			finish();
			

		} catch (Exception e) {
			AppUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
		}
	}
	
	public void testConnection() {
		// A separate object is filled so testing never changes remoteAccount; only the type and
		// unique id are taken from it. If reading the forms throws, the partly filled object is
		// still passed to the tester.
		DataRemoteaccounts testAccount = new DataRemoteaccounts();

		try {
			testAccount.general_remoteaccounttype = serverType;
			testAccount.general_uniqueid = remoteAccount.general_uniqueid;
			
			GeneralTab generalTab = (GeneralTab) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedTab advancedTab = (AdvancedTab) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			
			
			testAccount = generalTab.readFromForm(testAccount);
			testAccount = advancedTab.readFromForm(testAccount);
			
		} catch (Exception e) { }

		RemoteAccountTester.testConnection(this, saveSettings, testAccount);
	} 

	public void confirmClose() {
		// With changes, the user chooses Save or Disregard, and a cancelled dialog leaves the
		// screen open. Without changes the activity closes as cancelled right away.
		if (hasChanges()) {
			new AlertDialog.Builder(this)
	        	.setTitle("Save")
	        	.setMessage("Do you want to save or disregard all the made changes and close?")
	        	.setPositiveButton("Save", new DialogInterface.OnClickListener() {
	        		@Override
	        		public void onClick(DialogInterface dialog, int whichButton) {
	        			// If validation fails, the dialog is already dismissed and the activity
	        			// stays open behind the validation alert.
	        			if (!hasValidationErrors())
	        				saveAndFinish();
	        		}
	        	})
	        	.setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
	        		@Override
	        		public void onClick(DialogInterface dialog, int whichButton) {
	        			setResult(RESULT_CANCELED, null);
	    				finish();
	        		}
	        	}).setCancelable(true).create().show();
		} else {
			setResult(RESULT_CANCELED, null);
			finish();
		}
	}
	
	
	/**
	 * Static so the framework can re-create it from its class. Its remoteAccount, taken from the
	 * arguments in onCreate, sets the initial field values, acts as the change baseline and
	 * supplies the fallback port.
	 */
	public static class GeneralTab extends Fragment {
		ViewFactory formBuilder = new ViewFactory();

		DataRemoteaccounts remoteAccount = null;
		ArrayList<DataRemoteaccounts> remoteAccountsList = null;
		DataSaveSettings saveSettings = null;
		
		EditText nameField;
		
		Spinner protocolSpinner;
		/**
		 * protocolNames and protocolValues are parallel arrays: the spinner shows the name, and
		 * the same position gives the stored value.
		 */
		String[] protocolNames;
		String[] protocolValues;
		
		EditText hostField;
		EditText portField;
		
		EditText usernameField;
		EditText passwordField;
		
		@Override
		public void onDestroy() {
	        super.onDestroy();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			
			// The outer layout holds a ScrollView that holds the inner padded layout, and every
			// form row is added to the inner one.
			LinearLayout mainLayout = formBuilder.createLinearLayout(getActivity());

            ScrollView mainrLayout = formBuilder.createScrollView(getActivity());
			
			LinearLayout mainIntLayout = formBuilder.createLinearLayout(getActivity());
			mainrLayout.addView(mainIntLayout);
			mainLayout.addView(mainrLayout);
			
			mainIntLayout.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);
			

			mainIntLayout.addView(formBuilder.createSectionHeader(getActivity(), "Name"));

			nameField = formBuilder.createEditText(getActivity(), remoteAccount.general_name);
			mainIntLayout.addView(nameField);
			
			//divider
			mainIntLayout.addView(formBuilder.createDivider(getActivity()));

			mainIntLayout.addView(formBuilder.createSectionHeader(getActivity(), "Connection"));

			//divider
			mainIntLayout.addView(formBuilder.createDivider(getActivity()));
			
			mainIntLayout.addView(formBuilder.createLabel(getActivity(), "Protocol"));
			protocolSpinner = new Spinner(getActivity());
			protocolNames = new String[] {"HTTP","HTTPS"};
			protocolValues = new String[] {"http","https"};
			ArrayAdapter<String> spinnerArrayAdapter1 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, protocolNames);
			spinnerArrayAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			protocolSpinner.setAdapter(spinnerArrayAdapter1);
			
			// Selects the stored protocol. If the value matches neither entry, the spinner stays
			// on position 0 (HTTP), and hasChangesGeneral then reports a change because "http"
			// differs from the stored value.
			for(int i = 0; i < protocolValues.length; i++) {  
			   if (protocolValues[i].equals(remoteAccount._connection_protocol1)) {  
				   protocolSpinner.setSelection(i);
				   break;
			   }
			}
			
			mainIntLayout.addView(protocolSpinner);

			// Swaps only the default ports. With port 80, choosing HTTPS sets 443; with 443,
			// choosing HTTP sets 80; a custom port such as 8080 is left as it is. portField is
			// assigned further down this method, so the null check covers a callback that arrives
			// before it exists.
			protocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
					try {
						
						if (portField != null) {
							if (protocolValues[position].equals("https") && portField.getText().toString().equals("80")) {
								portField.setText("443");
							} else if (protocolValues[position].equals("http") && portField.getText().toString().equals("443")) {
								portField.setText("80");
							}
						}
					} catch (Exception e) {}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
			} });

			
			//divider
			mainIntLayout.addView(formBuilder.createDivider(getActivity()));
			
			mainIntLayout.addView(formBuilder.createLabel(getActivity(), "Host"));
			hostField = formBuilder.createEditText(getActivity(), remoteAccount._dest_host);
			mainIntLayout.addView(hostField);

			//divider
			mainIntLayout.addView(formBuilder.createDivider(getActivity()));

			mainIntLayout.addView(formBuilder.createLabel(getActivity(), "Port"));
			portField = formBuilder.createNumberEditText(getActivity(), remoteAccount._dest_port1, 1, 999999);
			mainIntLayout.addView(portField);

			
			
			//divider
			mainIntLayout.addView(formBuilder.createDivider(getActivity()));

			mainIntLayout.addView(formBuilder.createSectionHeader(getActivity(), "Login"));

			//divider
			mainIntLayout.addView(formBuilder.createDivider(getActivity()));
			
			mainIntLayout.addView(formBuilder.createLabel(getActivity(), "Email"));
			usernameField = formBuilder.createEditText(getActivity(), remoteAccount._login_username);
			mainIntLayout.addView(usernameField);

			//divider
			mainIntLayout.addView(formBuilder.createDivider(getActivity()));
			
			mainIntLayout.addView(formBuilder.createLabel(getActivity(), "Password"));
			passwordField = formBuilder.createEditText(getActivity(), remoteAccount._login_password);
			// The password variation masks the typed characters.
			passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			mainIntLayout.addView(passwordField);
			
			return mainLayout;
	    }    

		/**
		 * Writes into the given object and returns that same reference. Text is trimmed, including
		 * the password. Port text that does not parse, such as "abc", falls back to this tab's
		 * stored port, for example 443 on a new account. An exception partway through leaves the
		 * earlier fields written and the later ones unchanged.
		 */
		public DataRemoteaccounts readFromForm(DataRemoteaccounts mainDatas) {
			try {
				
				int portInt = remoteAccount._dest_port1;
				try {
					portInt = Integer.parseInt(portField.getText().toString().trim());
				} catch (Exception e) { }
				
				mainDatas.general_name = nameField.getText().toString().trim();
				// The spinner position indexes protocolValues, so the stored value is "http" or
				// "https" and never the display name.
				mainDatas._connection_protocol1 = protocolValues[protocolSpinner.getSelectedItemPosition()];
				mainDatas._dest_host = hostField.getText().toString().trim();
				mainDatas._dest_port1 = portInt;
				mainDatas._login_username = usernameField.getText().toString().trim();
				mainDatas._login_password = passwordField.getText().toString().trim();
			} catch (Exception e) { }
			
			return mainDatas;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        try {
				if (getArguments()!=null) {

	            	getArguments().getString("_serverfullname");
	            	getArguments().getString("_servertype");
	            	remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
	            	remoteAccountsList = (ArrayList<DataRemoteaccounts>) getArguments().getSerializable("_DataRemoteaccounts_Array");
	            	saveSettings = (DataSaveSettings) getArguments().getSerializable("_DataSaveSettings");
	            }
			} catch (Exception e) {}
	        
	        if (remoteAccount==null)
	        	remoteAccount = new DataRemoteaccounts();
	        if (saveSettings==null)
				saveSettings = new DataSaveSettings();
	        if (remoteAccountsList==null)
	        	remoteAccountsList = new ArrayList<DataRemoteaccounts>();

	    }
		
		/**
		 * Returns true and shows one alert for the first empty or invalid field, in form order:
		 * name, host, port, username, password.
		 */
		public boolean validateGeneral() {
			try {
				//check if all the required fields are entered correctly
				if (nameField.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
					return true;
				}
				if (hostField.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid host on the 'General' tab.");
					return true;
				}
				if (portField.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid http port on the 'General' tab.");
					return true;
				} else {
					// The port is parsed without trimming, so " 80" throws and falls back to the
					// stored port. A typed "0" or "-5" parses and is rejected by the check below.
					int portInt = remoteAccount._dest_port1;
					try {
						portInt = Integer.parseInt(portField.getText().toString());
					} catch (Exception e) {}
					if (portInt <= 0) {
						AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid http port on the 'General' tab.");
						return true;
					}
				}
				if (usernameField.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid username on the 'General' tab.");
					return true;
				}
				if (passwordField.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid password on the 'General' tab.");
					return true;
				}
				
	        } catch (Exception e) {
	        	AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: " + e.getMessage());
	            return true;
	        }
			
			return false;
		}

		/**
		 * Port text is parsed the same way readFromForm does it, so text that does not parse
		 * equals the stored port and counts as no change. Any other difference in a trimmed field,
		 * or in the protocol value, returns true.
		 */
		public boolean hasChangesGeneral() {
			try {
				
				int portInt = remoteAccount._dest_port1;
				try {
					portInt = Integer.parseInt(portField.getText().toString().trim());
				} catch (Exception e) { }
				
				if (
					!nameField.getText().toString().trim().equals(remoteAccount.general_name) ||
					!protocolValues[protocolSpinner.getSelectedItemPosition()].equals(remoteAccount._connection_protocol1) ||
					!hostField.getText().toString().trim().equals(remoteAccount._dest_host) ||
					portInt !=  remoteAccount._dest_port1 ||
					!usernameField.getText().toString().trim().equals(remoteAccount._login_username) ||
					!passwordField.getText().toString().trim().equals(remoteAccount._login_password)
				   ) {
					return true;
				}
				
			} catch (Exception e) {}
			
			return false;
		}
	    
	    
	}
	
	
	/**
	 * Static like GeneralTab. It reads only the account from its arguments and uses it both for
	 * the initial values and as the change baseline.
	 */
	public static class AdvancedTab extends Fragment {
		ViewFactory formBuilder = new ViewFactory();
		
		DataRemoteaccounts remoteAccount = null;
		
		EditText startFolderField;	
		EditText contextField;	
		
		
		Spinner charsetSpinner;
		String[] charsetNames;
		String[] charsetValues;
		
		CheckBox keepAliveCheckBox;
		CheckBox followRedirectsCheckBox;
		CheckBox sslVerifyCheckBox;
		
		EditText connectTimeoutField;
		EditText readTimeoutField;
		
		@Override
		public void onDestroy() {
	        super.onDestroy();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			
			LinearLayout mainLayout = formBuilder.createLinearLayout(getActivity());

			ScrollView mainrLayout = formBuilder.createScrollView(getActivity());
			
			LinearLayout mainIntLayout = formBuilder.createLinearLayout(getActivity());
			mainrLayout.addView(mainIntLayout);
			mainLayout.addView(mainrLayout);
			
			mainIntLayout.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);
			
			
			mainIntLayout.addView(formBuilder.createSectionHeader(getActivity(), "Context"));

			contextField = formBuilder.createEditText(getActivity(), remoteAccount._dest_context);
			mainIntLayout.addView(contextField);
			
			//divider
			mainIntLayout.addView(formBuilder.createDivider(getActivity()));
			
			mainIntLayout.addView(formBuilder.createSectionHeader(getActivity(), "Charset"));

			charsetSpinner = new Spinner(getActivity());
			ArrayList<String> arrayList = new ArrayList<String>();
			
			// availableCharsets returns a map sorted by canonical name, so the spinner lists the
			// names in that order after an empty entry at index 0.
			SortedMap<String,java.nio.charset.Charset> allcharsets = java.nio.charset.Charset.availableCharsets();
			
			arrayList.add("");
			for (String eElement : allcharsets.keySet()) {
				arrayList.add(eElement);
			}
			
			// Both arrays come from the same list, so their positions line up. Only slot 0
			// differs: it is shown as "Automatic" and stored as "", so an empty _charset_name
			// selects Automatic.
			charsetNames = arrayList.toArray(new String[arrayList.size()]);
			charsetValues = arrayList.toArray(new String[arrayList.size()]);
			charsetNames[0] = "Automatic";
			charsetValues[0] = "";
						
			ArrayAdapter<String> spinnerArrayAdapter1 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, charsetNames);
			spinnerArrayAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			charsetSpinner.setAdapter(spinnerArrayAdapter1);
			
			// A stored charset name that is not in the list leaves the spinner on position 0,
			// Automatic.
			for(int i = 0; i < charsetValues.length; i++) {  
			   if (charsetValues[i].equals(remoteAccount._charset_name)) {  
				   charsetSpinner.setSelection(i);
				   break;
			   }
			}
			
			mainIntLayout.addView(charsetSpinner);

			
			//divider
			mainIntLayout.addView(formBuilder.createDivider(getActivity()));
			
			
			mainIntLayout.addView(formBuilder.createSectionHeader(getActivity(), "Connection"));

			keepAliveCheckBox = formBuilder.createCheckBox(getActivity(), "Enable keep connections alive", remoteAccount._connection_keepalive1);
			mainIntLayout.addView(keepAliveCheckBox);
			
			followRedirectsCheckBox = formBuilder.createCheckBox(getActivity(), "Enable follow redirects", remoteAccount._connection_followredirects1);
			mainIntLayout.addView(followRedirectsCheckBox);

			sslVerifyCheckBox = formBuilder.createCheckBox(getActivity(), "Enable SSL verification", remoteAccount._connection_enablesslverification1);
			mainIntLayout.addView(sslVerifyCheckBox);
			
			
			//divider
			mainIntLayout.addView(formBuilder.createDivider(getActivity()));
			
			mainIntLayout.addView(formBuilder.createLabel(getActivity(), "Connect timeout (ms)"));
			// Both timeouts are kept as strings on the account, so the fields show them as stored
			// text.
			connectTimeoutField = formBuilder.createEditText(getActivity(), remoteAccount._connection_timeout1_string);
			mainIntLayout.addView(connectTimeoutField);
			

			//divider
			mainIntLayout.addView(formBuilder.createDivider(getActivity()));
			
			mainIntLayout.addView(formBuilder.createLabel(getActivity(), "Read timeout (ms)"));
			readTimeoutField = formBuilder.createEditText(getActivity(), remoteAccount._connection_readtimeout1_string);
			mainIntLayout.addView(readTimeoutField);
			
			
			
			
			//divider
			mainIntLayout.addView(formBuilder.createDivider(getActivity()));
			
			mainIntLayout.addView(formBuilder.createLabel(getActivity(), "Start folder"));
			startFolderField = formBuilder.createEditText(getActivity(), remoteAccount._dest_startfolder);
			mainIntLayout.addView(startFolderField);
			

			return mainLayout;
	    }    

		/**
		 * Each timeout is written as the text form of its parsed value, so " 5000 " becomes "5000"
		 * and "007" becomes "7". Text that does not parse, such as "abc", keeps this tab's stored
		 * string. Choosing Automatic stores "" as the charset.
		 */
		public DataRemoteaccounts readFromForm(DataRemoteaccounts mainDatas) {
			try {
				
				//these require a converstion, rest works
				String connectTimeout = remoteAccount._connection_timeout1_string;
				try {
					connectTimeout = "" + Integer.parseInt(connectTimeoutField.getText().toString().trim());
				} catch (Exception e) { }
				String readTimeout = remoteAccount._connection_readtimeout1_string;
				try {
					readTimeout = "" + Integer.parseInt(readTimeoutField.getText().toString().trim());
				} catch (Exception e) { }
				
				mainDatas._charset_name = charsetValues[charsetSpinner.getSelectedItemPosition()];
				
				// The checkbox states are copied directly into the three connection flags.
				mainDatas._connection_keepalive1 = keepAliveCheckBox.isChecked();
				mainDatas._connection_followredirects1 = followRedirectsCheckBox.isChecked();
				mainDatas._connection_enablesslverification1 = sslVerifyCheckBox.isChecked();
				
				mainDatas._connection_timeout1_string = connectTimeout;
				mainDatas._connection_readtimeout1_string = readTimeout;
				
				mainDatas._dest_startfolder = startFolderField.getText().toString().trim();
				mainDatas._dest_context = contextField.getText().toString().trim();
				
			} catch (Exception e) { }
			
			return mainDatas;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        try {
				// Only the account is read from the shared bundle; the other keys are ignored by
				// this tab.
				if (getArguments()!=null) {
	            	remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
	            }
			} catch (Exception e) {}
	        if (remoteAccount==null) {
	        	remoteAccount = new DataRemoteaccounts();
	        }
	        
	    }
		
		/**
		 * The trimmed start folder must begin and end with "/". So "/" and "/data/" pass, while
		 * "/data" and an empty field fail. Returns true when it fails.
		 */
		public boolean validateAdvanced() {
			try {
				//check if all the required fields are entered correctly
				
				if (!startFolderField.getText().toString().trim().startsWith("/") || !startFolderField.getText().toString().trim().endsWith("/")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid start folder which starts and ends with a / on the 'Advanced' tab.");
					return true;
				}
				
	        } catch (Exception e) {
	        	AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Advanced' tab: " + e.getMessage());
	            return true;
	        }
			
			return false;
		}

		/**
		 * The timeouts are compared as raw trimmed text, not through the parse done in
		 * readFromForm, so "07" against a stored "7" counts as a change. An exception returns
		 * false.
		 */
		public boolean hasChangesAdvanced() {
			try {
				if (
					!charsetValues[charsetSpinner.getSelectedItemPosition()].equals(remoteAccount._charset_name) ||
					
					keepAliveCheckBox.isChecked() != remoteAccount._connection_keepalive1 ||
					followRedirectsCheckBox.isChecked() != remoteAccount._connection_followredirects1 ||
					sslVerifyCheckBox.isChecked() != remoteAccount._connection_enablesslverification1 ||
					
					
					!connectTimeoutField.getText().toString().trim().equals(remoteAccount._connection_timeout1_string) ||
					!readTimeoutField.getText().toString().trim().equals(remoteAccount._connection_readtimeout1_string) ||
					!startFolderField.getText().toString().trim().equals(remoteAccount._dest_startfolder) ||
					!contextField.getText().toString().trim().equals(remoteAccount._dest_context)
				   ) {
					return true;
				}
			} catch (Exception e) {}
			
			return false;
		}
	    
	    
	}
	
	
	
}
