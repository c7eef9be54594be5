/*
 * Edits one Seafile-type remote account in a two-tab pager and returns the edited account to the
 * caller. The account, the account list and the save settings come from intent extras or saved
 * state and get defaults when absent. They are then handed in one shared Bundle to a General and
 * an Advanced fragment, which build their forms from that account. The activity never reads inputs
 * itself: it asks the fragment at page 0 and page 1 to validate, to report changes, or to copy
 * their form values into an account object. Saving, testing and closing all need both fragments to
 * have created their views first.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.ActionBar;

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

public class viewRemoteaccountSeafile extends AppCompatActivity {	
	
	/**
	 * Default title; replaced by the account-type name when AccountIcons knows serverType. It is
	 * also passed to the fragments as "_serverfullname".
	 */
	String serverName = "Seafile Client";
	/**
	 * Key for the account-type lookup; it is also written into new and test accounts and returned
	 * in the result intent.
	 */
	String serverType = "seafile1";
	/**
	 * The account being edited. Form values are copied into it only in saveAndFinish, so until
	 * then it holds the incoming values.
	 */
	DataRemoteaccounts remoteAccount = null;
	DataSaveSettings saveSettings = null;
	ArrayList<DataRemoteaccounts> remoteAccounts = null;
	
	/**
	 * Hosts both tab fragments; its id also feeds AppUtils.getFragmentTag when the fragments are
	 * looked up again.
	 */
	ViewPager pager;
	ActionBarPagerAdapter tabsAdapter;
	
	
	/**
	 * Back is routed to confirmClose and super is not called, so the activity only closes through
	 * the finish calls there.
	 */
	public void onBackPressed () {
	    confirmClose();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before any content view is set, so this runs ahead
		// of super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		// Applied before super.onCreate and before any view is built.
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
		
		// A bad cast or missing extras is swallowed, and the fields stay null for the defaults
		// below.
		try {
			if (getIntent().getExtras()!=null) {
				remoteAccount = (DataRemoteaccounts)getIntent().getExtras().getSerializable("_DataRemoteaccounts");
				remoteAccounts = (ArrayList<DataRemoteaccounts>)getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
				saveSettings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) {}
		// Saved state takes precedence over extras. Each getSerializable overwrites its field, so
		// a key missing from the bundle resets the field to null, and the defaults below then fill
		// it.
		if (savedInstanceState != null) {
			try {
				remoteAccounts = (ArrayList<DataRemoteaccounts>)savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
				remoteAccount = (DataRemoteaccounts)savedInstanceState.getSerializable("_DataRemoteaccounts");
				saveSettings = (DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
			} catch (Exception e) {}
		}
		if (remoteAccounts==null) remoteAccounts = new ArrayList<DataRemoteaccounts>();
		
		// A brand-new account starts as HTTPS on port 443 with SSL verification on. This matches
		// the protocol spinner's "https" value and the 80/443 swap in the General tab.
		if (remoteAccount==null) {
			remoteAccount = new DataRemoteaccounts();
			remoteAccount.general_remoteaccounttype = serverType;
			remoteAccount._connection_enablesslverification1 = true;
			remoteAccount._connection_protocol1 = "https";
			remoteAccount._dest_port1 = 443;
			remoteAccount._dest_host = "seafile.net";
		}
		if (saveSettings==null) saveSettings = new DataSaveSettings();
		
		// The type metadata is looked up twice, once to test and once to use. The icon comes from
		// the entry's _remoteaccount_type1.
		if (AccountIcons.getAccountTypes(this).get(serverType)!=null) {
			DataRemoteAccountsTypes RATR = AccountIcons.getAccountTypes(this).get(serverType);
			serverName = RATR._remoteaccount_name1;
			getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this,RATR._remoteaccount_type1));
		}
		
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this)+serverName);
		
		// tab navigation mode
		getSupportActionBar().setNavigationMode(2);
		setSupportProgressBarIndeterminateVisibility(false);
		
		// The pager is built in code, so it needs an explicit id. The same R.id.pager is later
		// given to AppUtils.getFragmentTag, so the two must stay the same.
		pager = new ViewPager(this);
		pager.setId(R.id.pager);
		// With only two pages, any limit of at least one keeps both fragments and their views
		// alive. That lets validation, change checks and saving read the tab that is not on
		// screen.
		pager.setOffscreenPageLimit(20);
		setContentView(pager);
		tabsAdapter = new ActionBarPagerAdapter(this,pager);
		// One Bundle serves both tabs. The General tab reads all of its entries, while the
		// Advanced tab reads only the account.
		Bundle TMPbd = new Bundle();
		TMPbd.putSerializable("_serverfullname", serverName);
		TMPbd.putSerializable("_servertype", serverType);
		TMPbd.putSerializable("_DataRemoteaccounts", remoteAccount);
		TMPbd.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
		TMPbd.putSerializable("_DataSaveSettings", saveSettings);
		
		ActionBar.Tab generalTab = getSupportActionBar().newTab();
		generalTab.setText("General");
		// Insertion order fixes General at page index 0 and Advanced at index 1, which every
		// getFragmentTag lookup below depends on.
		tabsAdapter.addTab(generalTab, GeneralTabFragment.class, TMPbd);
		ActionBar.Tab advancedTab = getSupportActionBar().newTab();
		advancedTab.setText("Advanced");
		tabsAdapter.addTab(advancedTab, AdvancedTabFragment.class, TMPbd);
		
		if (savedInstanceState != null) {
		    // An index that cannot be selected throws, and the exception is ignored, so the
		    // default tab stays selected.
		    try { getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab")); } catch (Exception e) {}
		}
	}	
	
	
	
	
	@Override @SuppressLint("NewApi")
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 (Save) and 2 (Test) are the values matched in onOptionsItemSelected.
		MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save")
			   .setIcon(R.drawable.ic_action_save_dark),
		       MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Test")
			   .setIcon(R.drawable.ic_action_about_dark),
		       MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up/home behaves exactly like the back key.
		if (item.getItemId()==android.R.id.home) {
			confirmClose();
	    } else if (item.getItemId()==1) {
	    	// hasValidationErrors shows its own alert, so on failure nothing more happens here and
	    	// the activity stays open.
	    	if (!hasValidationErrors()) {
	    		saveAndFinish();
	    	}
		} else if (item.getItemId()==2) {
			if (!hasValidationErrors()) {
				testConnection();
			}
		} else {
	        return super.onOptionsItemSelected(item);
	    }
		return true;
	}
	
	
	
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		try {
			// Only the selected tab and the three incoming objects are stored; the form contents
			// belong to the fragments.
			savedInstanceState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			savedInstanceState.putSerializable("_DataRemoteaccounts", remoteAccount);
			savedInstanceState.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
			savedInstanceState.putSerializable("_DataSaveSettings", saveSettings);
		} catch (Exception e) {}
		
	    super.onSaveInstanceState(savedInstanceState);
	}
	
	
	
	
	/**
	 * General is checked before Advanced, so at most one alert appears, and the Advanced checks
	 * run only once General passes. A lookup that fails, such as a fragment not yet created and
	 * throwing a NullPointerException, also counts as an error and shows an alert.
	 */
	public boolean hasValidationErrors() {
		try {
			GeneralTabFragment General = ((GeneralTabFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0)));
			AdvancedTabFragment Advanced = ((AdvancedTabFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1)));
			
			if (General.hasGeneralErrors()) return true;
			if (Advanced.hasAdvancedErrors()) return true;
		} catch (Exception e) {
			AppUtils.showAlert(this, "Error", "An error occured during the validation: "+e.getMessage());
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns true at the first tab that reports a change. Any exception, such as a fragment not
	 * being found, yields false, and confirmClose then closes without asking.
	 */
	public boolean hasUnsavedChanges() {
		try {
			GeneralTabFragment General = ((GeneralTabFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0)));
			AdvancedTabFragment Advanced = ((AdvancedTabFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1)));
			
			if (General.hasGeneralChanges()) return true;
			if (Advanced.hasAdvancedChanges()) return true;
		} catch (Exception e) {}
		
		return false;
	}
	
	/**
	 * Both tabs write into the activity's own remoteAccount, so fields neither form edits, such as
	 * general_uniqueid and statistics_created, keep their incoming values. Any exception shows an
	 * alert and leaves the activity open.
	 */
	public void saveAndFinish() {
		try {
			GeneralTabFragment General = ((GeneralTabFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0)));
			AdvancedTabFragment Advanced = ((AdvancedTabFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1)));
			remoteAccount = General.applyGeneralTo(remoteAccount);
			remoteAccount = Advanced.applyAdvancedTo(remoteAccount);
			
			// A new account has statistics_created below 1, e.g. 0, so both stamps get the current
			// time. On later edits only statistics_edited moves.
			if (remoteAccount.statistics_created<1) remoteAccount.statistics_created = new Date().getTime();
			remoteAccount.statistics_edited = new Date().getTime();
			
			// The caller receives RESULT_OK with the filled account and the server type.
			Intent intent2 = new Intent();
      		intent2.putExtra("_DataRemoteaccounts", remoteAccount);
      		intent2.putExtra("_servertype", serverType);
      		setResult(android.app.Activity.RESULT_OK,intent2);
			finish();
		} catch (Exception e) {
			AppUtils.showAlert(this, "Error", "An error occured during the saving: "+e.getMessage());
		}
	}
	
	/**
	 * Builds a fresh account, so only the type and the unique id are carried over from the edited
	 * one. Every other field not on the forms keeps the DataRemoteaccounts defaults. The stored
	 * account is left untouched, and if copying throws, the test still runs with whatever was
	 * filled so far.
	 */
	public void testConnection() {		
		DataRemoteaccounts remoteaccounts = new DataRemoteaccounts();
		try {
			remoteaccounts.general_remoteaccounttype = serverType;
			remoteaccounts.general_uniqueid = remoteAccount.general_uniqueid;
			
			GeneralTabFragment General = ((GeneralTabFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0)));
			AdvancedTabFragment Advanced = ((AdvancedTabFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1)));
			
			remoteaccounts = General.applyGeneralTo(remoteaccounts);
			remoteaccounts = Advanced.applyAdvancedTo(remoteaccounts);
		} catch (Exception e) {}
		RemoteAccountTester.testConnection(this, saveSettings, remoteaccounts);
	}
	
	
	/**
	 * With changes present, Save validates and then saves; a validation failure leaves the
	 * activity open with its alert showing. Disregard returns RESULT_CANCELED. Because the dialog
	 * is cancelable, dismissing it leaves everything as it was.
	 */
	public void confirmClose() {
		if (hasUnsavedChanges()) {
			new AlertDialog.Builder(this)
		    .setTitle("Save")
		    .setMessage("Do you want to save or disregard all the made changes and close?")
		    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) { 
		            if (!hasValidationErrors()) {
		        		saveAndFinish();
		        	}
		        }
		     })
		     .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) { 
	            	setResult(android.app.Activity.RESULT_CANCELED,null);
	            	finish();
		        }
			})
		     .setCancelable(true)
		    .create()
		    .show();
		} else {
			// Nothing changed, so the activity closes at once as cancelled, without a prompt.
			setResult(android.app.Activity.RESULT_CANCELED,null);
    		finish();
		}
	}
	
	
	
	/**
	 * Form for name, protocol, host, port, username and password. onCreate takes the account
	 * snapshot from the arguments and onCreateView builds inputs prefilled from it. The activity
	 * then calls hasGeneralErrors, hasGeneralChanges and applyGeneralTo, which read those inputs
	 * and compare against that same snapshot.
	 */
	public static class GeneralTabFragment extends Fragment {
		ViewFactory viewFactory = new ViewFactory();

		/**
		 * The snapshot from the arguments. It is the baseline for change detection and the
		 * fallback port when the port text does not parse.
		 */
		DataRemoteaccounts remoteAccount = null;
		ArrayList<DataRemoteaccounts> remoteAccounts = null;
		DataSaveSettings saveSettings = null;
		
		EditText nameInput;
		
		Spinner protocolSpinner;
		/**
		 * protocolNames and protocolValues are parallel: index i shows protocolNames[i] and stores
		 * protocolValues[i].
		 */
		String[] protocolNames;
		String[] protocolValues;
		
		EditText hostInput;
		EditText portInput;
		
		EditText usernameInput;
		EditText passwordInput;
		

		@Override
		public void onDestroy() {
			super.onDestroy();
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Nesting is innerlayout, then a ScrollView, then tmpll, which holds every field. The
			// ScrollView takes a single child, so tmpll gets the 10dp side padding.
			LinearLayout innerlayout = viewFactory.createLinearLayout(getActivity());
			ScrollView sv = viewFactory.createScrollView(getActivity());
			LinearLayout tmpll = viewFactory.createLinearLayout(getActivity());
			sv.addView(tmpll);
			innerlayout.addView(sv);
			tmpll.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);
			
			tmpll.addView(viewFactory.createHeader(getActivity(), "Name"));
			
			// remoteAccount is never null here because onCreate creates a blank one when the
			// arguments carry none.
			nameInput = viewFactory.createEditText(getActivity(), remoteAccount.general_name);
			tmpll.addView(nameInput);
			
			
			tmpll.addView(viewFactory.createSpacer(getActivity()));
			
			tmpll.addView(viewFactory.createHeader(getActivity(), "Connection"));
			
			tmpll.addView(viewFactory.createSpacer(getActivity()));
			
			tmpll.addView(viewFactory.createLabel(getActivity(), "Protocol"));
			
			protocolSpinner = new Spinner(getActivity());
			protocolNames = new String[2];
			protocolValues = new String[2];
    		protocolNames[0] = "HTTP";
    		protocolValues[0] = "http";
    		protocolNames[1] = "HTTPS";
    		protocolValues[1] = "https";
    		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, protocolNames);
    		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		protocolSpinner.setAdapter(adapter);
    		// When the stored protocol matches no value, the spinner keeps its first item, HTTP,
    		// and applyGeneralTo then writes "http".
    		for (int aa=0;aa<protocolValues.length;aa++) {
        		if (protocolValues[aa].equals(remoteAccount._connection_protocol1)) {
        			protocolSpinner.setSelection(aa);
        			break;
        		}
        	}
    		tmpll.addView(protocolSpinner);
    		
    		// switch between the default ports when the protocol changes
    		protocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				// Only the two default ports are swapped: choosing HTTPS turns "80" into "443" and
				// choosing HTTP turns "443" into "80", while e.g. "8080" is left alone. portInput
				// is assigned further down in onCreateView, hence the null check.
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
					try {
						if (portInput!=null) {
							if (protocolValues[position].equals("https") && portInput.getText().toString().equals("80")) portInput.setText("443");
							else if (protocolValues[position].equals("http") && portInput.getText().toString().equals("443")) portInput.setText("80");
						}
					} catch (Exception e) {}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
    		});
			
			tmpll.addView(viewFactory.createSpacer(getActivity()));
			
			tmpll.addView(viewFactory.createLabel(getActivity(), "Host"));
			
			hostInput = viewFactory.createEditText(getActivity(), remoteAccount._dest_host);
			tmpll.addView(hostInput);
			
			
			tmpll.addView(viewFactory.createSpacer(getActivity()));
			
			tmpll.addView(viewFactory.createLabel(getActivity(), "Port"));
			
			// The 1 and 999999 values are handed to ViewFactory with the stored port.
			portInput = viewFactory.createNumberEditText(getActivity(), remoteAccount._dest_port1, 1, 999999);
			tmpll.addView(portInput);
			
			tmpll.addView(viewFactory.createSpacer(getActivity()));
			
			tmpll.addView(viewFactory.createHeader(getActivity(), "Login"));
			
			tmpll.addView(viewFactory.createSpacer(getActivity()));
			
			tmpll.addView(viewFactory.createLabel(getActivity(), "Username"));
			
			usernameInput = viewFactory.createEditText(getActivity(), remoteAccount._login_username);
			tmpll.addView(usernameInput);
			
			tmpll.addView(viewFactory.createSpacer(getActivity()));
			
			tmpll.addView(viewFactory.createLabel(getActivity(), "Password"));
			
			passwordInput = viewFactory.createEditText(getActivity(), remoteAccount._login_password);
			// The password variation masks the typed text.
			passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
			tmpll.addView(passwordInput);
			
			
			return innerlayout;
		}
		
		
		/**
		 * Writes into the object it is given and returns that same object. The port falls back to
		 * the stored value when parsing fails: " 8080 " becomes 8080, but "abc" keeps e.g. 443. An
		 * exception partway through leaves the earlier fields written and the later ones
		 * unchanged.
		 */
		public DataRemoteaccounts applyGeneralTo(DataRemoteaccounts serverValues) {
			try {
				int dest_port = remoteAccount._dest_port1;
				
				try {
					String dest_port2 = portInput.getText().toString().trim();
					dest_port = Integer.parseInt(dest_port2);
				} catch (Exception e) {}
				
				serverValues.general_name = nameInput.getText().toString().trim();
				
				serverValues._connection_protocol1 = protocolValues[protocolSpinner.getSelectedItemPosition()];
				serverValues._dest_host = hostInput.getText().toString().trim();
				serverValues._dest_port1 = dest_port;
				
				serverValues._login_username = usernameInput.getText().toString().trim();
				serverValues._login_password = passwordInput.getText().toString().trim();
			} catch (Exception e) {}
			
			return serverValues;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Any bad cast is swallowed, and the null checks below supply blank defaults.
			try {
				if (getArguments()!=null) {
					getArguments().getString("_serverfullname");
					getArguments().getString("_servertype");
					remoteAccount = (DataRemoteaccounts)getArguments().getSerializable("_DataRemoteaccounts");
					remoteAccounts = (ArrayList<DataRemoteaccounts>)getArguments().getSerializable("_DataRemoteaccounts_Array");
					saveSettings = (DataSaveSettings)getArguments().getSerializable("_DataSaveSettings");
				}
			} catch (Exception e) {}
			if (remoteAccount==null) remoteAccount = new DataRemoteaccounts();
			if (saveSettings==null) saveSettings = new DataSaveSettings();
			if (remoteAccounts==null) remoteAccounts = new ArrayList<DataRemoteaccounts>();
		}
		
		
		/**
		 * Checks run in the order name, host, port, username, password, and the first failure
		 * alerts and returns true. The port must be non-empty; text that does not parse falls back
		 * to the stored port, so only a parsed value of zero or less, e.g. "0" or "-5", is
		 * rejected.
		 */
		public boolean hasGeneralErrors() {
			try {
				if (nameInput.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
					return true;
				} else if (hostInput.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid host on the 'General' tab.");
					return true;
				} else if (portInput.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid http port on the 'General' tab.");
					return true;
				} else {
					int dest_port_int = remoteAccount._dest_port1;
					try { dest_port_int = Integer.parseInt(portInput.getText().toString()); } catch (Exception e) {}
					if (dest_port_int<=0) {
						AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid http port on the 'General' tab.");
						return true;
					}
				}
				
				if (usernameInput.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid username on the 'General' tab.");
					return true;
				} else if (passwordInput.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid password on the 'General' tab.");
					return true;
				}
			} catch (Exception e) {
				AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: "+e.getMessage());
				return true;
			}
			
			return false;
		}
		
		/**
		 * Compares trimmed inputs with the snapshot, the port as a number, so "0443" against a
		 * stored 443 is no change. A null stored string never equals the input, so it counts as a
		 * change. Any exception reports no change.
		 */
		public boolean hasGeneralChanges() {
			try {
				int dest_port = remoteAccount._dest_port1;
				try {
					String dest_port2 = portInput.getText().toString().trim();
					dest_port = Integer.parseInt(dest_port2);
				} catch (Exception e) {}
				
				if (!nameInput.getText().toString().trim().equals(remoteAccount.general_name)) {
					return true;
				} else if (!protocolValues[protocolSpinner.getSelectedItemPosition()].equals(remoteAccount._connection_protocol1)) {
					return true;
				} else if (!hostInput.getText().toString().trim().equals(remoteAccount._dest_host)) {
					return true;
				} else if (dest_port!=remoteAccount._dest_port1) {
					return true;
				} else if (!usernameInput.getText().toString().trim().equals(remoteAccount._login_username)) {
					return true;
				} else if (!passwordInput.getText().toString().trim().equals(remoteAccount._login_password)) {
					return true;
				}
			} catch (Exception e) {}
			
			return false;
		}
		
	}
	
	
	
	/**
	 * Form for the default library ID, the default password and its checkbox, the charset, three
	 * connection flags, two timeouts and the start folder. It only needs the account from its
	 * arguments, and it exposes the same validate, compare and apply trio as the General tab.
	 */
	public static class AdvancedTabFragment extends Fragment {
		ViewFactory viewFactory = new ViewFactory();

		DataRemoteaccounts remoteAccount = null;
		
		EditText defaultIdInput;
		EditText defaultPasswordInput;
		CheckBox usePasswordCheck;
		
		Spinner charsetSpinner;
		/**
		 * charsetNames and charsetValues share indexes: index 0 is "Automatic" stored as "", and
		 * each later index holds an available charset name.
		 */
		String[] charsetNames;
		String[] charsetValues;
		
		
		CheckBox keepAliveCheck;
		CheckBox followRedirectsCheck;
		CheckBox sslVerifyCheck;
		EditText connectTimeoutInput;
		EditText readTimeoutInput;
		EditText startFolderInput;
		
		@Override
		public void onDestroy() {
			super.onDestroy();
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			LinearLayout innerlayout = viewFactory.createLinearLayout(getActivity());
			ScrollView sv = viewFactory.createScrollView(getActivity());
			LinearLayout tmpll = viewFactory.createLinearLayout(getActivity());
			sv.addView(tmpll);
			innerlayout.addView(sv);
			tmpll.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);
			
			tmpll.addView(viewFactory.createHeader(getActivity(), "Default library ID"));
			defaultIdInput = viewFactory.createEditText(getActivity(), remoteAccount._connection_default_id);
			tmpll.addView(defaultIdInput);
			tmpll.addView(viewFactory.createSpacer(getActivity()));
			
			tmpll.addView(viewFactory.createHeader(getActivity(), "Default password"));
			defaultPasswordInput = viewFactory.createEditText(getActivity(), remoteAccount._connection_encryption_key_private);
			defaultPasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
			tmpll.addView(defaultPasswordInput);
			
			usePasswordCheck = viewFactory.createCheckBox(getActivity(), "Use password for new libraries", remoteAccount._connection_encryption_key_private_enabled);
			tmpll.addView(usePasswordCheck);
			
			tmpll.addView(viewFactory.createSpacer(getActivity()));
			
			tmpll.addView(viewFactory.createHeader(getActivity(), "Charset"));
			charsetSpinner = new Spinner(getActivity());
			
			ArrayList<String> TMPman = new ArrayList<String>();
			// availableCharsets returns a map sorted by charset name, so the list after the
			// leading blank entry is alphabetical.
			SortedMap<String, Charset> charsets = Charset.availableCharsets();
    		TMPman.add("");
            for (String charsetName : charsets.keySet()) {
            	TMPman.add(charsetName);
            }
			// toArray builds a separate array each time, so renaming entry 0 of charsetNames
			// leaves charsetValues[0] as "".
			charsetNames = TMPman.toArray(new String[0]);
			charsetValues = TMPman.toArray(new String[0]);
			charsetNames[0] = "Automatic";
			charsetValues[0] = "";
    		
    		ArrayAdapter<String> adapter_charsets = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, charsetNames);
    		adapter_charsets.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		charsetSpinner.setAdapter(adapter_charsets);
    		// A stored charset that is null or unavailable matches nothing, so the spinner stays
    		// on "Automatic", and saving then writes "".
    		for (int aa=0;aa<charsetValues.length;aa++) {
        		if (charsetValues[aa].equals(remoteAccount._charset_name)) {
        			charsetSpinner.setSelection(aa);
        			break;
        		}
        	}
    		tmpll.addView(charsetSpinner);
			
    		
    		
			tmpll.addView(viewFactory.createSpacer(getActivity()));
			
			tmpll.addView(viewFactory.createHeader(getActivity(), "Connection"));
			
			keepAliveCheck = viewFactory.createCheckBox(getActivity(), "Enable keep connections alive", remoteAccount._connection_keepalive1);
			tmpll.addView(keepAliveCheck);
			
			followRedirectsCheck = viewFactory.createCheckBox(getActivity(), "Enable follow redirects", remoteAccount._connection_followredirects1);
			tmpll.addView(followRedirectsCheck);
			
			sslVerifyCheck = viewFactory.createCheckBox(getActivity(), "Enable SSL verification", remoteAccount._connection_enablesslverification1);
			tmpll.addView(sslVerifyCheck);
			
			tmpll.addView(viewFactory.createSpacer(getActivity()));
			tmpll.addView(viewFactory.createLabel(getActivity(), "Connect timeout (ms)"));
			// Timeouts live in the account as strings and are edited as plain text.
			connectTimeoutInput = viewFactory.createEditText(getActivity(), remoteAccount._connection_timeout1_string);
			tmpll.addView(connectTimeoutInput);
			
			tmpll.addView(viewFactory.createSpacer(getActivity()));
			tmpll.addView(viewFactory.createLabel(getActivity(), "Read timeout (ms)"));
			readTimeoutInput = viewFactory.createEditText(getActivity(), remoteAccount._connection_readtimeout1_string);
			tmpll.addView(readTimeoutInput);
			
			tmpll.addView(viewFactory.createSpacer(getActivity()));
			tmpll.addView(viewFactory.createLabel(getActivity(), "Start folder"));
			startFolderInput = viewFactory.createEditText(getActivity(), remoteAccount._dest_startfolder);
			tmpll.addView(startFolderInput);
			
			
			
			return innerlayout;
		}
		
		/**
		 * Each timeout is parsed and turned back into a string, so " 0500 " becomes "500", while
		 * "" or "abc" keeps the stored string. The other fields take trimmed text or checkbox
		 * states. As with applyGeneralTo, an exception stops the copying partway and the object is
		 * returned as it is.
		 */
		public DataRemoteaccounts applyAdvancedTo(DataRemoteaccounts serverValues) {
			try {
				String connect_timeout = remoteAccount._connection_timeout1_string;
				try {
					String connect_timeout2 = connectTimeoutInput.getText().toString().trim();
					connect_timeout = ""+Integer.parseInt(connect_timeout2);
				} catch (Exception e) {}
				
				String read_timeout = remoteAccount._connection_readtimeout1_string;
				try {
					String read_timeout2 = readTimeoutInput.getText().toString().trim();
					read_timeout = ""+Integer.parseInt(read_timeout2);
				} catch (Exception e) {}
				
				serverValues._connection_default_id = defaultIdInput.getText().toString().trim();
				serverValues._connection_encryption_key_private = defaultPasswordInput.getText().toString().trim();
				serverValues._connection_encryption_key_private_enabled = usePasswordCheck.isChecked();
				serverValues._charset_name = charsetValues[charsetSpinner.getSelectedItemPosition()];
				serverValues._connection_keepalive1 = keepAliveCheck.isChecked();
				serverValues._connection_followredirects1 = followRedirectsCheck.isChecked();
				serverValues._connection_enablesslverification1 = sslVerifyCheck.isChecked();
				serverValues._connection_timeout1_string = connect_timeout;
				serverValues._connection_readtimeout1_string = read_timeout;
				serverValues._dest_startfolder = startFolderInput.getText().toString().trim();
			} catch (Exception e) {}
			
			return serverValues;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Only the account is read; the other Bundle entries go unused by this tab.
			try { if (getArguments()!=null) remoteAccount = (DataRemoteaccounts)getArguments().getSerializable("_DataRemoteaccounts"); } catch (Exception e) {}
			if (remoteAccount==null) remoteAccount = new DataRemoteaccounts();
		}
		
		
		
		/**
		 * The trimmed start folder must both begin and end with "/": "/" and "/docs/" pass, while
		 * "/docs" and "docs/" fail. The timeouts are not validated here.
		 */
		public boolean hasAdvancedErrors() {
			try {
				if (!startFolderInput.getText().toString().trim().startsWith("/") || !startFolderInput.getText().toString().trim().endsWith("/")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid start folder which starts and ends with a / on the 'Advanced' tab.");
					return true;
				}
			} catch (Exception e) {
				AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Advanced' tab: "+e.getMessage());
				return true;
			}
			return false;
		}
		
		/**
		 * Timeouts are compared as raw trimmed text, unlike applyAdvancedTo which normalizes them,
		 * so "0500" against a stored "500" counts as a change. Any exception reports no change.
		 */
		public boolean hasAdvancedChanges() {
			try {
				if (!defaultIdInput.getText().toString().trim().equals(remoteAccount._connection_default_id)) {
					return true;
				} else if (!defaultPasswordInput.getText().toString().trim().equals(remoteAccount._connection_encryption_key_private)) {
					return true;
				} else if (usePasswordCheck.isChecked()!=remoteAccount._connection_encryption_key_private_enabled) {
					return true;
				} else if (!charsetValues[charsetSpinner.getSelectedItemPosition()].equals(remoteAccount._charset_name)) {
					return true;
				} else if (keepAliveCheck.isChecked()!=remoteAccount._connection_keepalive1) {
					return true;
				} else if (followRedirectsCheck.isChecked()!=remoteAccount._connection_followredirects1) {
					return true;
				} else if (sslVerifyCheck.isChecked()!=remoteAccount._connection_enablesslverification1) {
					return true;
				} else if (!connectTimeoutInput.getText().toString().trim().equals(remoteAccount._connection_timeout1_string)) {
					return true;
				} else if (!readTimeoutInput.getText().toString().trim().equals(remoteAccount._connection_readtimeout1_string)) {
					return true;
				} else if (!startFolderInput.getText().toString().trim().equals(remoteAccount._dest_startfolder)) {
					return true;
				}
			} catch (Exception e) { }
			
			return false;
		}
	}
	
	
}
