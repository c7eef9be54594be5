/*
 * Runs the editor screen for one FTP-type remote account, split into a General and an Advanced tab
 * that are hosted in a ViewPager. The activity takes the account, the account list and the save
 * settings from the intent extras, or from the saved instance state when it is recreated, and
 * hands them to both tab fragments as arguments. Each fragment builds its form from its own copy
 * of the account. The activity then polls both fragments to validate, detect changes and copy form
 * values back. Saving stamps the account and returns it as the activity result, and testing builds
 * a separate account and passes it to RemoteAccountTester.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.ActionBar;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.classes.layout.ActionBarPagerAdapter;
import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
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
 * Owns the shared editing state and the Save, Test and close flows. The two tab fragments only
 * hold form views. Every flow looks the fragments up again through the fragment manager rather
 * than keeping references to them.
 */
public class viewRemoteaccountFTP extends androidx.appcompat.app.AppCompatActivity {

	/**
	 * Pager that hosts both tab fragments. Its id R.id.pager is also the input
	 * AppUtils.getFragmentTag uses to find the fragments again.
	 */
	ViewPager pager;
	ActionBarPagerAdapter pagerAdapter;

	/**
	 * Title shown in the action bar. It is replaced by the account type's display name when
	 * AccountIcons knows the server type.
	 */
	String title = "FTP Client";
	/**
	 * Account type key. It is used to look up the title and icon, it is stamped onto new and test
	 * accounts, and it is sent back in the result intent.
	 */
	String serverType = "ftp1";
	/**
	 * Account being edited. Save fills it from both tabs, and it is also the object returned to
	 * the caller.
	 */
	DataRemoteaccounts account = null;
	DataSaveSettings saveSettings = null;
	/**
	 * List of accounts, passed through to both tabs and kept across recreation.
	 */
	ArrayList<DataRemoteaccounts> accounts = null;
	
	@Override
	public void onBackPressed() {
		confirmClose();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before any content is set, because window features cannot be requested after
		// that. The progress spinner is hidden again further down.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		// The theme is applied before super.onCreate so that the activity's views are created with
		// it.
		ThemeHelper.applyTheme(this);
		
		super.onCreate(savedInstanceState);
		
		// parse the values, first intent, then the instance (if it exists)
		try {
			// Intent extras are read first. A saved instance state, when present, overwrites all
			// four values below, so a recreated screen shows the edited state and not the original
			// input. Any failed cast is swallowed and leaves the field at its current value.
			if (getIntent().getExtras()!=null) {
				serverType = getIntent().getExtras().getString("_servertype");
				account = (DataRemoteaccounts) getIntent().getExtras().getSerializable("_DataRemoteaccounts");
				accounts = (ArrayList<DataRemoteaccounts>) getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
				saveSettings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) {
		}
		// Only non-null on recreation. Keys missing from the state come back as null and are then
		// covered by the defaults below.
		if (savedInstanceState!=null) {
			try {
				serverType = savedInstanceState.getString("_servertype");
				accounts = (ArrayList<DataRemoteaccounts>) savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
				account = (DataRemoteaccounts) savedInstanceState.getSerializable("_DataRemoteaccounts");
				saveSettings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
			} catch (Exception e) {
			}
		}
		// defaults
		if (serverType==null)
			serverType = "ftp1";
		if (accounts==null)
			accounts = new ArrayList<DataRemoteaccounts>();
		// A brand-new account gets the current server type and the standard FTP control port 21,
		// so the port field never starts empty.
		if (account==null) {
			account = new DataRemoteaccounts();
			account.general_remoteaccounttype = serverType;
			account._dest_port1 = 21;
		}
		if (saveSettings==null)
			saveSettings = new DataSaveSettings();
		
		// title and icon of the account type
		if (AccountIcons.getAccountTypes(this).get(serverType)!=null) {
			DataRemoteAccountsTypes remoteAccountTypeObject = AccountIcons.getAccountTypes(this).get(serverType);
			title = remoteAccountTypeObject._remoteaccount_name1;
			getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this, remoteAccountTypeObject._remoteaccount_type1));
		}

		// start building the gui
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this) + title);
        // 2 is ActionBar.NAVIGATION_MODE_TABS, which makes the action bar show the tabs added
        // below.
        getSupportActionBar().setNavigationMode(2);
        setSupportProgressBarIndeterminateVisibility(false);
        
        pager = new ViewPager(this);
        pager.setId(R.id.pager);
        // The limit is far above the two tabs, so neither fragment's view is ever destroyed.
        // Validation, change checks and collection read the widgets of both tabs directly,
        // whichever tab is showing.
        pager.setOffscreenPageLimit(20);
		setContentView(pager);

		// The adapter wires the pager to the action bar tabs. It receives one Bundle per tab, and
		// both tabs are given the same Bundle.
		pagerAdapter = new ActionBarPagerAdapter(this, pager);
		
		// create the arguments
		Bundle bundle = new Bundle();
		// Both fragments read "_DataRemoteaccounts" from these arguments as the baseline for
		// building their form and for change detection.
		bundle.putSerializable("_DataRemoteaccounts", account);
		bundle.putSerializable("_DataRemoteaccounts_Array", accounts);
		bundle.putSerializable("_DataSaveSettings", saveSettings);

		// tabs
		ActionBar.Tab generalTab = getSupportActionBar().newTab();
		generalTab.setText("General");
        // General is added first and Advanced second. The activity relies on this order, because
        // it finds them by positions 0 and 1.
        pagerAdapter.addTab(generalTab, GeneralTabFragment.class, bundle);
		ActionBar.Tab advancedTab = getSupportActionBar().newTab();
		advancedTab.setText("Advanced");
        pagerAdapter.addTab(advancedTab, AdvancedTabFragment.class, bundle);

        // if there's a saved state, select the tab again.
		if (savedInstanceState!=null) {
			try {
				// Restores the tab index saved in onSaveInstanceState. An invalid index is
				// ignored.
				getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
			} catch (Exception e) {
			}
		}
		
	}
	
    @SuppressLint("NewApi")
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// 5 combines SHOW_AS_ACTION_IF_ROOM and SHOW_AS_ACTION_WITH_TEXT. Item ids 1 and 2 are the
		// values that onOptionsItemSelected dispatches on.
		MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark), 5);
		MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Test").setIcon(R.drawable.ic_action_about_dark), 5);
		return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Home (Up) asks for confirmation like Back. Save and Test run only when both tabs pass
		// validation. Handled items return true, and anything else goes to the superclass.
		if (item.getItemId() == android.R.id.home) {
			confirmClose();
		} else if (item.getItemId() == 1) {
			if (!hasValidationErrors())
				saveAndClose();
		} else if (item.getItemId() == 2) {
			if (!hasValidationErrors())
				testConnection();
		} else 
			return super.onOptionsItemSelected(item);
		return true;
    }
    
	@Override
    protected void onSaveInstanceState(Bundle outState) {
    	// Stores the current field values, not the form contents. Edits still sitting in the
    	// widgets are not written into account here. The failure of any put is ignored, so the
    	// superclass call still runs.
    	try {
    		// save the current selected tab
    		outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
    		// save the account and options
    		outState.putString("_servertype", serverType);
        	outState.putSerializable("_DataRemoteaccounts", account);
        	outState.putSerializable("_DataRemoteaccounts_Array", accounts);
        	outState.putSerializable("_DataSaveSettings", saveSettings);			        		
    	} catch (Exception e) {
    		
    	}
        super.onSaveInstanceState(outState);
    }

	/**
	 * Returns true when there is something to fix, so callers proceed only on false. The General
	 * tab is checked first, and the Advanced tab only if General passed, so at most one alert
	 * appears per attempt.
	 */
	public boolean hasValidationErrors() {
		try {
			// If either fragment is missing, the cast or the call throws. The catch then shows an
			// alert and the method reports an error, which blocks Save and Test.
			GeneralTabFragment tabs1 = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedTabFragment tabs2 = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			
			if (tabs1.validateGeneral())
				return true;
			if (tabs2.validateAdvanced())
				return true;
			
			return false;

		} catch (Exception e) {
			AppUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
		}

		// Reached only after an exception, so a failed check always counts as invalid.
		return true;
	}

	/**
	 * Any difference on either tab counts as unsaved. If the fragments cannot be found or read,
	 * the method answers false, and closing then happens without a prompt.
	 */
	public boolean hasUnsavedChanges() {
		try {
			GeneralTabFragment tabs1 = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedTabFragment tabs2 = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			
			if (tabs1.hasGeneralChanges())
				return true;
			if (tabs2.hasAdvancedChanges())
				return true;
			
			return false;

		} catch (Exception e) {
		}
		
		return false;
	}

	/**
	 * Callers run hasValidationErrors first. This method itself only copies the forms, stamps the
	 * account and finishes. An exception shows an alert and keeps the screen open.
	 */
	public void saveAndClose() {
		try {
			GeneralTabFragment tabs1 = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedTabFragment tabs2 = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

			// The forms are written into the same account object, General first and Advanced
			// second. Each collector fills the fields it owns and returns the object it was given.
			account = tabs1.collectGeneral(account);
			account = tabs2.collectAdvanced(account);
			
			// set stats
			if (account.statistics_created<1)
				account.statistics_created = new Date().getTime();
			// The check above sets the creation time only when it is unset, for example 0 on a new
			// account. The edit time is refreshed on every save. Both are epoch milliseconds.
			account.statistics_edited = new Date().getTime();
			
			// return
	       	Intent output = new Intent();
        	// The caller receives the updated account and its server type under the same keys the
        	// intent used for input.
        	output.putExtra("_DataRemoteaccounts", account);
        	output.putExtra("_servertype", serverType);
	       	setResult(RESULT_OK, output);
	       	finish();
			
		} catch (Exception e) {
			AppUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
		}
	}
	
	/**
	 * Builds a separate account from the current form contents so that testing never changes the
	 * account being edited. Failures while collecting are swallowed, so the tester may get an
	 * account with only the type and id set.
	 */
	public void testConnection() {
		DataRemoteaccounts tester = new DataRemoteaccounts();
		
		try {
			tester.general_remoteaccounttype = serverType;
			// The unique id is copied so that the test account is linked to the account being
			// edited.
			tester.general_uniqueid = account.general_uniqueid;
			
			GeneralTabFragment tabs1 = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedTabFragment tabs2 = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

			tester = tabs1.collectGeneral(tester);
			tester = tabs2.collectAdvanced(tester);
		} catch (Exception e) {
		}

		// Runs outside the try block, so the test is started even when collecting the forms
		// failed.
		RemoteAccountTester.testConnection(this, saveSettings, tester);
	}
	
	/**
	 * With changes pending, a dialog offers Save (validate, then save and close) or Disregard
	 * (cancel and close). Dismissing the dialog leaves the screen open. With no changes the
	 * activity closes as cancelled at once.
	 */
	public void confirmClose() {
		if (hasUnsavedChanges()) {
			// I have changes, confirm.
			new AlertDialog.Builder(this).setTitle("Save").setMessage("Do you want to save or disregard all the made changes and close?").
				setPositiveButton("Save", new DialogInterface.OnClickListener() {
					@Override
		            public void onClick(DialogInterface dialog, int whichButton) {
						if (!hasValidationErrors())
							saveAndClose();
		            }
		        }).setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
					@Override
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	// RESULT_CANCELED with no data tells the caller to keep its stored account
		            	// as it was.
		            	setResult(RESULT_CANCELED, null);
		            	finish();
		            }
		        }).
		    
				setCancelable(true).create().show();			
		} else {
			// no changes
        	setResult(RESULT_CANCELED, null);
        	finish();
		}
	}

	
	/**
	 * General tab form: name, protocol variant, host with network search, port and login. The
	 * activity reads it through validateGeneral, hasGeneralChanges and collectGeneral, and all
	 * three need onCreateView to have run, because they read the widget fields.
	 */
	public static class GeneralTabFragment extends Fragment {
		
		ViewFactory viewFactory = new ViewFactory();
		PickerDialogs dialogHelper = new PickerDialogs();
		/**
		 * Baseline account from the fragment arguments. It is used to fill the form, as the
		 * fallback for an unparsable port and as the reference for change detection.
		 */
		DataRemoteaccounts account = null;
		/**
		 * The currently shown search dialog, kept so that the list click and the buttons can
		 * dismiss it.
		 */
		AlertDialog searchDialog = null;
		
		EditText nameInput;
		Spinner typeSpinner;
		/**
		 * Labels and values are index-aligned. The spinner position selects both, so both arrays
		 * must keep the same order and length.
		 */
		String[] typeLabels, typeValues;
		EditText hostInput, portInput;
		LinearLayout loginLayout;
		CheckBox anonymousLogin;
		/**
		 * The username and password fields live inside loginLayout so they can be hidden together
		 * for anonymous login.
		 */
		EditText usernameInput, passwordInput;
		
		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The form sits in a vertical layout inside a ScrollView so that the whole tab can
			// scroll.
			LinearLayout main = viewFactory.createVerticalLayout(getActivity());
			
			ScrollView ts1 =viewFactory.createScrollView(getActivity());
			LinearLayout tab = viewFactory.createVerticalLayout(getActivity());
			ts1.addView(tab);		
			main.addView(ts1);
			
			tab.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

			// Created before the login widgets that go into it, because the anonymous-login
			// listener below refers to it.
			loginLayout = viewFactory.createVerticalLayout(getActivity());

			tab.addView(viewFactory.createSeparatorTextView(getActivity(), "Name"));
			nameInput = viewFactory.createEditText(getActivity(), account.general_name);
			tab.addView(nameInput);
			
			tab.addView(viewFactory.createSpacerTextView(getActivity()));
			tab.addView(viewFactory.createSeparatorTextView(getActivity(), "Connection"));
			
			tab.addView(viewFactory.createSpacerTextView(getActivity()));
			tab.addView(viewFactory.createTextView(getActivity(), "Type"));
			typeSpinner = new Spinner(getActivity());
			typeLabels = new String[] {
					"FTP",
					"FTPS (SSL/TLS implicit)",
					"FTPES (SSL/TLS explicit)"
					};
			typeValues = new String[] {
					"ftp",
					"ftps",
					"ftpes"
					};
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(),	android.R.layout.simple_spinner_item, typeLabels);
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			typeSpinner.setAdapter(spinnerArrayAdapter);
			// Selects the stored protocol value. If it matches no entry, for example when it is
			// null or unknown, the spinner keeps its default first position, "ftp".
			for (int a=0; a<typeValues.length; a++)
				if (typeValues[a].equals(account._ftp_type)) {
					typeSpinner.setSelection(a);
					break;
				}
			tab.addView(typeSpinner);
			// portInput is only assigned further down in this method, hence the null check inside
			// the listener.
			typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					try {
						// switch between the default ports of plain/explicit and implicit FTPS
						if (portInput!=null) {
							// Only the standard ports are swapped. For example, choosing FTPS
							// while the port reads "21" changes it to "990", and going back to FTP
							// or FTPES from "990" changes it to "21". A custom port such as 2121
							// is left alone.
							if ((typeValues[arg2].equals("ftp") || typeValues[arg2].equals("ftpes")) && portInput.getText().toString().equals("990")) {
								portInput.setText("21");
							} else if ((typeValues[arg2].equals("ftps")) && portInput.getText().toString().equals("21")) {
								portInput.setText("990");
							}
						}
					} catch (Exception e) { }
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) { }
			});
	
			tab.addView(viewFactory.createSpacerTextView(getActivity()));
			tab.addView(viewFactory.createTextView(getActivity(), "Host"));
			// The inflated row supplies a host text field and a button. The button is relabelled
			// to start a network search for FTP servers.
			View v = inflater.inflate(R.layout.part_edittextbutton1, container, false);
			hostInput = (EditText)v.findViewById(R.id.EditText01);
			hostInput.setText(account._dest_host);
			((Button)v.findViewById(R.id.Button01)).setText("Search");
			((Button)v.findViewById(R.id.Button01)).setOnClickListener(new SearchClickListener());
			tab.addView(v);
			
			tab.addView(viewFactory.createSpacerTextView(getActivity()));
			tab.addView(viewFactory.createTextView(getActivity(), "Port"));
			// The bounds 1 and 999999 are handed to ViewFactory along with the stored port.
			portInput = viewFactory.createIntEditText(getActivity(), account._dest_port1, 1, 999999);
			tab.addView(portInput);
	
			tab.addView(viewFactory.createSpacerTextView(getActivity()));
			tab.addView(viewFactory.createSeparatorTextView(getActivity(), "Login"));			
			anonymousLogin = viewFactory.createCheckBox(getActivity(), "Enable anonymous login", account._login_anonymous);
			tab.addView(anonymousLogin);
			// Checking anonymous login hides the username and password, and unchecking shows them
			// again.
			anonymousLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
		        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
						loginLayout.setVisibility(View.GONE);
					else
						loginLayout.setVisibility(View.VISIBLE);
		        }
		    });
			
			loginLayout.addView(viewFactory.createSpacerTextView(getActivity()));
			loginLayout.addView(viewFactory.createTextView(getActivity(), "Username"));
			usernameInput = viewFactory.createEditText(getActivity(), account._login_username);
			loginLayout.addView(usernameInput);
			
			loginLayout.addView(viewFactory.createSpacerTextView(getActivity()));
			loginLayout.addView(viewFactory.createTextView(getActivity(), "Password"));
			passwordInput = viewFactory.createEditText(getActivity(), account._login_password);
			passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			loginLayout.addView(passwordInput);
			// The login section starts hidden and is shown below only when the stored account does
			// not use anonymous login, so the first screen matches the checkbox.
			loginLayout.setVisibility(View.GONE);
			tab.addView(loginLayout);
			
			if (!account._login_anonymous)
				loginLayout.setVisibility(View.VISIBLE);
			
			return main;
		}
		
		/**
		 * Copies the form into rci and returns the same object. If a widget throws midway, the
		 * remaining fields keep their earlier values and rci is still returned.
		 */
		public DataRemoteaccounts collectGeneral(DataRemoteaccounts rci) {
			try {
				int port1 = account._dest_port1;
				// If the port text does not parse, the stored port is kept. For example, "abc"
				// yields the baseline port, 21 for a new account.
				try { port1 = Integer.parseInt(portInput.getText().toString().trim()); } catch (Exception e) { }
				
				rci.general_name = nameInput.getText().toString().trim();
				rci._ftp_type = typeValues[typeSpinner.getSelectedItemPosition()];
				rci._dest_host = hostInput.getText().toString().trim();
				rci._dest_port1 = port1;
				rci._login_anonymous = anonymousLogin.isChecked();
				rci._login_username = usernameInput.getText().toString().trim();
				rci._login_password = passwordInput.getText().toString().trim();
				
			} catch (Exception e) {
			}
			
			return rci;
		}
		
		/**
		 * Runs before onCreateView and supplies the account the form is built from. Missing or
		 * unreadable arguments give an empty account instead of null.
		 */
		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			try {
				if (getArguments()!=null)
					account = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
			} catch (Exception e) {
			}

			if (account==null)
				account = new DataRemoteaccounts();
		}
	
		/**
		 * Returns true and shows an alert for the first problem found: an empty name, an empty
		 * host or one containing "/", or an empty or non-positive port. Any exception also counts
		 * as an error.
		 */
		public boolean validateGeneral() {
			try {
				if (nameInput.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
					return true;
				}
				if (hostInput.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid host on the 'General' tab.");
					return true;
				} else if (hostInput.getText().toString().trim().contains("/")) {
					AppUtils.showAlert(getActivity(), "Error", "The host can not contain '/' on the 'General' tab.");
					return true;
				}
				
				if (portInput.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid port on the 'General' tab.");
					return true;
				} else {
					// Text that does not parse falls back to the stored port, so only parsed
					// values like "0" or "-5" reach the error below. The text is not trimmed
					// before parsing here.
					int port = account._dest_port1;
					try { port = Integer.parseInt(portInput.getText().toString()); } catch (Exception e) { }
					if (port<=0) {
						AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid port on the 'General' tab.");
						return true;
					}
				}
			} catch (Exception e) {
				AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: " + e.getMessage());
				return true;
			}	
			return false;
		}
	
		/**
		 * Compares each widget, normalised the same way collectGeneral normalises it, with the
		 * baseline account, and returns at the first difference. An exception means no change is
		 * reported.
		 */
		public boolean hasGeneralChanges() {
			try {
				int port1 = account._dest_port1;
				try { port1 = Integer.parseInt(portInput.getText().toString().trim()); } catch (Exception e) { }

				// A null stored value never equals the field text, so a null name or login already
				// counts as changed.
				if (nameInput.getText().toString().trim().equals(account.general_name) == false)
					return true;
				else if (typeValues[typeSpinner.getSelectedItemPosition()].equals(account._ftp_type) == false)
					return true;
				else if (hostInput.getText().toString().trim().equals(account._dest_host) == false)
					return true;
				else if (port1!=account._dest_port1)
					return true;
				else if (anonymousLogin.isChecked()!=account._login_anonymous)
					return true;
				else if (usernameInput.getText().toString().trim().equals(account._login_username) == false)
					return true;
				else if (passwordInput.getText().toString().trim().equals(account._login_password) == false)
					return true;

			} catch (Exception e) {
			}

			return false;
		}

		/**
		 * Opens the server search when the Search button next to the host field is pressed.
		 */
		final class SearchClickListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				showServerSearch();
			}
		}
	
		/**
		 * Shows a network service discovery list for the DNS-SD type "_ftp._tcp.local.".
		 * dialogHelper keeps the list view and the discovered items as fields that this method
		 * reads.
		 */
		public void showServerSearch() {
			AlertDialog.Builder ab = dialogHelper.createBonjourDialog(getActivity(), "FTP Servers", "_ftp._tcp.local.");
			// The click position indexes bonjourItems directly, so the list and the items must
			// stay in the same order.
			dialogHelper.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					if (searchDialog!=null)
						try { searchDialog.dismiss(); } catch (Exception e) {}
	
					try {
						DataOther data = dialogHelper.bonjourItems.get(arg2);
						// A picked server fills the name only when it is still empty. It sets the
						// host only when the address is non-empty and the port only when it is
						// non-zero, so a partial result keeps the user's other values.
						if (nameInput.getText().toString().trim().equals(""))
							nameInput.setText(data._bonjourlist_name);
						if (!data._bonjourlist_hostaddress.equals(""))
							hostInput.setText(data._bonjourlist_hostaddress);
						if (data._bonjourlist_port!=0)
							portInput.setText(data._bonjourlist_port+"");						
					} catch (Exception e) { }
					
				}
			});			
			// Refresh stops the current discovery, then calls this method again, which builds and
			// shows a new dialog and overwrites searchDialog.
			ab.setPositiveButton("Refresh", new DialogInterface.OnClickListener() {
				@Override
	            public void onClick(DialogInterface dialog, int whichButton) {
					if (searchDialog!=null)
						try { searchDialog.dismiss(); } catch (Exception e) {}
					
					dialogHelper.stopDiscovery();
					showServerSearch();
	            }
	        });
			// Close and cancel both stop discovery.
			ab.setNegativeButton("Close", new DialogInterface.OnClickListener() {
				@Override
	            public void onClick(DialogInterface dialog, int whichButton) {
					if (searchDialog!=null)
						try { searchDialog.dismiss(); } catch (Exception e) {}
					
					dialogHelper.stopDiscovery();
	            }
	        });
			ab.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					dialogHelper.stopDiscovery();
				}
			});

			// The shown dialog is kept so that the list click handler above can dismiss it.
			try { searchDialog = ab.show(); } catch (Exception e) {}
		}
		
	}

	
	/**
	 * Advanced tab form: active mode, connection flags, start folder, preserve options, transfer
	 * type, charset, MLSD use, timeouts and proxy. The activity uses it through validateAdvanced,
	 * hasAdvancedChanges and collectAdvanced, which read the widgets and so need onCreateView to
	 * have run first.
	 */
	public static class AdvancedTabFragment extends Fragment {
		
		ViewFactory viewFactory = new ViewFactory();
		/**
		 * Baseline account from the fragment arguments. It fills the form, provides the fallbacks
		 * when numbers do not parse, and is the reference for change detection.
		 */
		DataRemoteaccounts account = null;

		CheckBox activeCheck;
		LinearLayout activeLayout;
		EditText activeHost, portRangeStart, portRangeEnd, acceptTimeout;
		CheckBox sslVerify, compression, fxpEnabled, suggestedAddress;
		EditText startFolder;
		CheckBox preserveModified, preservePermissions;
		Spinner transferTypeSpinner;
		/**
		 * Every label/value pair below is index-aligned, and spinner positions select both arrays.
		 */
		String[] transferTypeLabels, transferTypeValues;
		Spinner charsetSpinner;
		String[] charsetLabels, charsetValues;
		Spinner mlsdSpinner;
		String[] mlsdLabels, mlsdValues;
		EditText noopTimeout, readTimeout, closeTimeout, connectTimeout;
		LinearLayout proxyLayout;
		Spinner proxyTypeSpinner;
		String[] proxyTypeLabels, proxyTypeValues;
		EditText proxyHost, proxyPort;
		LinearLayout proxyLoginLayout;
		/**
		 * The proxy's anonymous checkbox, separate from the General tab's login checkbox.
		 */
		CheckBox anonymousLogin;
		EditText proxyUsername, proxyPassword;
		/**
		 * Holds only the proxy password. It sits inside proxyLoginLayout so it can also be hidden
		 * on its own for Socks v4.
		 */
		LinearLayout proxyPasswordLayout;
		
		@Override
	    public void onDestroy() {
			super.onDestroy();
	    }
	    
		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			LinearLayout main = viewFactory.createVerticalLayout(getActivity());
			
			ScrollView ts1 =viewFactory.createScrollView(getActivity());
			LinearLayout tab = viewFactory.createVerticalLayout(getActivity());
			ts1.addView(tab);		
			main.addView(ts1);
			
			tab.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);
			
			// All four containers exist before any listener is attached, because the listeners
			// toggle them directly.
			activeLayout = viewFactory.createVerticalLayout(getActivity());
			proxyLoginLayout = viewFactory.createVerticalLayout(getActivity());
			proxyPasswordLayout = viewFactory.createVerticalLayout(getActivity());
			proxyLayout = viewFactory.createVerticalLayout(getActivity());
			
			// active connection
			tab.addView(viewFactory.createSeparatorTextView(getActivity(), "Active connection"));
			// The active-mode settings appear only while this box is checked, and the listener
			// keeps that in sync.
			activeCheck = viewFactory.createCheckBox(getActivity(), "Use active connection", account._ftp_activepassive_useactive);
			tab.addView(activeCheck);
			activeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
		        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!isChecked)
						activeLayout.setVisibility(View.GONE);
					else
						activeLayout.setVisibility(View.VISIBLE);
		        }
		    });
			
			activeLayout.addView(viewFactory.createSpacerTextView(getActivity()));
			activeLayout.addView(viewFactory.createTextView(getActivity(), "Host"));
			activeHost = viewFactory.createEditText(getActivity(), account._ftp_active_hostaddress);
			activeLayout.addView(activeHost);
			
			activeLayout.addView(viewFactory.createSpacerTextView(getActivity()));
			activeLayout.addView(viewFactory.createTextView(getActivity(), "Portrange start"));
			portRangeStart = viewFactory.createIntEditText(getActivity(), account._ftp_active_portrange_start, 0, 999999);
			activeLayout.addView(portRangeStart);
			
			activeLayout.addView(viewFactory.createSpacerTextView(getActivity()));
			activeLayout.addView(viewFactory.createTextView(getActivity(), "Portrange end"));
			portRangeEnd = viewFactory.createIntEditText(getActivity(), account._ftp_active_portrange_end, 0, 999999);
			activeLayout.addView(portRangeEnd);

			activeLayout.addView(viewFactory.createSpacerTextView(getActivity()));
			activeLayout.addView(viewFactory.createTextView(getActivity(), "Accept timeout (ms)"));
			acceptTimeout = viewFactory.createEditText(getActivity(), account._ftp_active_accepttimeout_string);
			activeLayout.addView(acceptTimeout);
			// Starts hidden and is shown only if the stored account uses active mode.
			activeLayout.setVisibility(View.GONE);
			tab.addView(activeLayout);
			
			if (account._ftp_activepassive_useactive)
				activeLayout.setVisibility(View.VISIBLE);
			
			// connection
			tab.addView(viewFactory.createSpacerTextView(getActivity()));
			tab.addView(viewFactory.createSeparatorTextView(getActivity(), "Connection"));
			
			sslVerify = viewFactory.createCheckBox(getActivity(), "Enable SSL/TLS verification", account._connection_enablesslverification1);
			tab.addView(sslVerify);
			
			compression = viewFactory.createCheckBox(getActivity(), "Enable compression", account._compression_enabled);
			tab.addView(compression);
			
			fxpEnabled = viewFactory.createCheckBox(getActivity(), "Enable server to server (FXP)", account._connection_enableserver2server1);
			tab.addView(fxpEnabled);
			// Only checking the box writes to readTimeout. Unchecking leaves the timeout as it is.
			// readTimeout is assigned further down, before any user toggle can reach this
			// listener.
			fxpEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
		        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// server to server needs the read timeout switched off
					if (isChecked)
						readTimeout.setText("0");
		        }
		    });
			
			suggestedAddress = viewFactory.createCheckBox(getActivity(), "Enable use suggested address for data connection", account._connection_enableusesuggestedaddressfordataconnection1);
			tab.addView(suggestedAddress);

			tab.addView(viewFactory.createSpacerTextView(getActivity()));
			tab.addView(viewFactory.createTextView(getActivity(), "Start folder"));
			startFolder = viewFactory.createEditText(getActivity(), account._dest_startfolder);
			tab.addView(startFolder);
			
			// preserve
			tab.addView(viewFactory.createSpacerTextView(getActivity()));
			tab.addView(viewFactory.createSeparatorTextView(getActivity(), "Preserve"));
			
			preserveModified = viewFactory.createCheckBox(getActivity(), "Force preserve modified timestamp", account._preserve_modifiedtimestamp);
			tab.addView(preserveModified);
			
			preservePermissions = viewFactory.createCheckBox(getActivity(), "Preserve permissions", account._preserve_permissions);
			tab.addView(preservePermissions);
			
			// transfer type
			tab.addView(viewFactory.createSpacerTextView(getActivity()));
			tab.addView(viewFactory.createSeparatorTextView(getActivity(), "Transfer type"));

			// Stored values that are unknown leave the spinner at "Automatic", which is position
			// 0.
			transferTypeSpinner = new Spinner(getActivity());
			transferTypeLabels = new String[] {
					"Automatic",
					"Binary",
					"Textual"
					};
			transferTypeValues = new String[] {
					"auto",
					"binary",
					"textual"
					};
			ArrayAdapter<String> spinnerArrayAdapter1 = new ArrayAdapter<String>(getActivity(),	android.R.layout.simple_spinner_item, transferTypeLabels);
			spinnerArrayAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			transferTypeSpinner.setAdapter(spinnerArrayAdapter1);
			for (int a=0; a<transferTypeValues.length; a++)
				if (transferTypeValues[a].equals(account._ftp_filetransfer_type)) {
					transferTypeSpinner.setSelection(a);
					break;
				}
			tab.addView(transferTypeSpinner);

			// charset
			tab.addView(viewFactory.createSpacerTextView(getActivity()));
			tab.addView(viewFactory.createSeparatorTextView(getActivity(), "Charset"));
			
			// The charset list is built from the JVM's available charsets, whose map iterates in
			// name order, plus an empty entry in front.
			charsetSpinner = new Spinner(getActivity());
			ArrayList<String> charsetNames = new ArrayList<String>();
			SortedMap<String, Charset> charsets = Charset.availableCharsets();
			charsetNames.add("");
			for (String name : charsets.keySet())
				charsetNames.add(name);
			// Two separate arrays are built so that relabelling entry 0 does not change the stored
			// value. For example, "UTF-8" keeps the same text in both arrays, while entry 0 shows
			// "Automatic" and stores "".
			charsetLabels = charsetNames.toArray(new String[0]);
			charsetValues = charsetNames.toArray(new String[0]);
			// the empty value is shown as "Automatic"
			charsetLabels[0] = "Automatic";
			charsetValues[0] = "";
			ArrayAdapter<String> spinnerArrayAdapter2 = new ArrayAdapter<String>(getActivity(),	android.R.layout.simple_spinner_item, charsetLabels);
			spinnerArrayAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			charsetSpinner.setAdapter(spinnerArrayAdapter2);
			// A stored empty name selects "Automatic". A name that is not available on the device
			// leaves position 0 selected.
			for (int a=0; a<charsetValues.length; a++)
				if (charsetValues[a].equals(account._charset_name)) {
					charsetSpinner.setSelection(a);
					break;
				}
			tab.addView(charsetSpinner);
			
			// MLSD
			tab.addView(viewFactory.createSpacerTextView(getActivity()));
			tab.addView(viewFactory.createSeparatorTextView(getActivity(), "Use MLSD"));
			
			mlsdSpinner = new Spinner(getActivity());
			mlsdLabels = new String[] {
					"Automatic",
					"Always",
					"Never"
					};
			mlsdValues = new String[] {
					"auto",
					"always",
					"never"
					};
			ArrayAdapter<String> spinnerArrayAdapter3 = new ArrayAdapter<String>(getActivity(),	android.R.layout.simple_spinner_item, mlsdLabels);
			spinnerArrayAdapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mlsdSpinner.setAdapter(spinnerArrayAdapter3);
			for (int a=0; a<mlsdValues.length; a++)
				if (mlsdValues[a].equals(account._ftp_mlsd_use)) {
					mlsdSpinner.setSelection(a);
					break;
				}
			tab.addView(mlsdSpinner);

			// timeouts
			tab.addView(viewFactory.createSpacerTextView(getActivity()));
			tab.addView(viewFactory.createSeparatorTextView(getActivity(), "Timeout"));
			
			tab.addView(viewFactory.createSpacerTextView(getActivity()));
			tab.addView(viewFactory.createTextView(getActivity(), "Noop timeout (ms)"));
			// All timeouts are edited as free text and stored as strings. Collection and change
			// detection normalise them through parseInt.
			noopTimeout = viewFactory.createEditText(getActivity(), account._ftp_connection_nooptimeout_string);
			tab.addView(noopTimeout);

			tab.addView(viewFactory.createSpacerTextView(getActivity()));
			tab.addView(viewFactory.createTextView(getActivity(), "Read timeout (s)"));
			readTimeout = viewFactory.createEditText(getActivity(), account._connection_readtimeout1_string);
			tab.addView(readTimeout);
			
			tab.addView(viewFactory.createSpacerTextView(getActivity()));
			tab.addView(viewFactory.createTextView(getActivity(), "Close timeout (s)"));
			closeTimeout = viewFactory.createEditText(getActivity(), account._connection_closetimeout1_string);
			tab.addView(closeTimeout);

			tab.addView(viewFactory.createSpacerTextView(getActivity()));
			tab.addView(viewFactory.createTextView(getActivity(), "Connection timeout (s)"));
			connectTimeout = viewFactory.createEditText(getActivity(), account._connection_timeout1_string);
			tab.addView(connectTimeout);

			// proxy
			tab.addView(viewFactory.createSpacerTextView(getActivity()));
			tab.addView(viewFactory.createSeparatorTextView(getActivity(), "Proxy"));
			
			proxyTypeSpinner = new Spinner(getActivity());
			proxyTypeLabels = new String[] {
					"None",
					"HTTP Tunnel",
					"FTP Proxy",
					"Socks v4",
					"Socks v5"
					};
			// The empty value stands for "None". It hides the whole proxy section, both here and
			// in the listener below.
			proxyTypeValues = new String[] {
					"",
					"httptunnel",
					"ftpproxy",
					"socks4",
					"socks5"
					};
			ArrayAdapter<String> spinnerArrayAdapter4 = new ArrayAdapter<String>(getActivity(),	android.R.layout.simple_spinner_item, proxyTypeLabels);
			spinnerArrayAdapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			proxyTypeSpinner.setAdapter(spinnerArrayAdapter4);
			for (int a=0; a<proxyTypeValues.length; a++)
				if (proxyTypeValues[a].equals(account._proxy_type)) {
					proxyTypeSpinner.setSelection(a);
					break;
				}
			tab.addView(proxyTypeSpinner);
			// When the user changes the proxy type, the proxy section is shown only for a real
			// type, and the password is hidden for Socks v4.
			proxyTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					try {
						if (proxyTypeValues[arg2].equals("")) {
							proxyLayout.setVisibility(View.GONE);
						} else {
							proxyLayout.setVisibility(View.VISIBLE);
							// no password field for socks4
							if (proxyTypeValues[arg2].equals("socks4"))
								proxyPasswordLayout.setVisibility(View.GONE);
							else
								proxyPasswordLayout.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) { }
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) { }
			});
			
			proxyLayout.addView(viewFactory.createSpacerTextView(getActivity()));
			proxyLayout.addView(viewFactory.createTextView(getActivity(), "Host"));
			proxyHost = viewFactory.createEditText(getActivity(), account._proxy_host);
			proxyLayout.addView(proxyHost);
			
			proxyLayout.addView(viewFactory.createSpacerTextView(getActivity()));
			proxyLayout.addView(viewFactory.createTextView(getActivity(), "Port"));
			proxyPort = viewFactory.createIntEditText(getActivity(), account._proxy_port, 0, 999999);
			proxyLayout.addView(proxyPort);
			
			// Checking proxy anonymous login hides the proxy username and password together,
			// because the password container is nested in proxyLoginLayout.
			anonymousLogin = viewFactory.createCheckBox(getActivity(), "Enable anonymous login", account._proxy_login_anonymous);
			proxyLayout.addView(anonymousLogin);
			anonymousLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
		        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
						proxyLoginLayout.setVisibility(View.GONE);
					else
						proxyLoginLayout.setVisibility(View.VISIBLE);
		        }
		    });
			
			proxyLoginLayout.addView(viewFactory.createSpacerTextView(getActivity()));
			proxyLoginLayout.addView(viewFactory.createTextView(getActivity(), "Username"));
			proxyUsername = viewFactory.createEditText(getActivity(), account._proxy_username);
			proxyLoginLayout.addView(proxyUsername);
			
			proxyPasswordLayout.addView(viewFactory.createSpacerTextView(getActivity()));
			proxyPasswordLayout.addView(viewFactory.createTextView(getActivity(), "Password"));
			proxyPassword = viewFactory.createEditText(getActivity(), account._proxy_password);
			proxyPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			proxyPasswordLayout.addView(proxyPassword);
			// The password container goes inside the login container, so an anonymous proxy hides
			// it as well.
			proxyLoginLayout.addView(proxyPasswordLayout);
			
			// The initial visibility follows the stored account: the section hides for no proxy,
			// the password hides for socks4, and the login hides for anonymous.
			if (account._proxy_type.equals("socks4"))
				proxyPasswordLayout.setVisibility(View.GONE);
			proxyLayout.setVisibility(View.GONE);
			tab.addView(proxyLayout);
			
			if (!account._proxy_type.equals(""))
				proxyLayout.setVisibility(View.VISIBLE);
			// proxyLoginLayout is added last, so in the proxy section it comes after the anonymous
			// checkbox.
			proxyLoginLayout.setVisibility(View.GONE);
			proxyLayout.addView(proxyLoginLayout);
			
			if (!account._proxy_login_anonymous)
				proxyLoginLayout.setVisibility(View.VISIBLE);
			
			return main;
		}
		
		/**
		 * Copies every advanced widget into rci and returns the same object. If a widget throws
		 * midway, the remaining fields keep their earlier values and rci is still returned.
		 */
		public DataRemoteaccounts collectAdvanced(DataRemoteaccounts rci) {
			try {
				// Numbers that do not parse fall back to the baseline account's value instead of
				// failing.
				int portRangeStart2 = account._ftp_active_portrange_start;
				try { portRangeStart2 = Integer.parseInt(portRangeStart.getText().toString().trim()); } catch (Exception e) { }

				int portRangeEnd2 = account._ftp_active_portrange_end;
				try { portRangeEnd2 = Integer.parseInt(portRangeEnd.getText().toString().trim()); } catch (Exception e) { }

				String acceptTimeout2 = account._ftp_active_accepttimeout_string;
				// Timeout strings are normalised through parseInt. For example, " 030 " becomes
				// "30", and text that does not parse, such as "abc", keeps the stored string.
				try { acceptTimeout2 = "" + Integer.parseInt(acceptTimeout.getText().toString().trim()); } catch (Exception e) { }

				int proxyPort2 = account._proxy_port;
				try { proxyPort2 = Integer.parseInt(proxyPort.getText().toString().trim()); } catch (Exception e) { }

				String noopTimeout2 = account._ftp_connection_nooptimeout_string;
				try { noopTimeout2 = "" + Integer.parseInt(noopTimeout.getText().toString().trim()); } catch (Exception e) { }

				String readTimeout2 = account._connection_readtimeout1_string;
				try { readTimeout2 = "" + Integer.parseInt(readTimeout.getText().toString().trim()); } catch (Exception e) { }

				String closeTimeout2 = account._connection_closetimeout1_string;
				try { closeTimeout2 = "" + Integer.parseInt(closeTimeout.getText().toString().trim()); } catch (Exception e) { }

				String connectTimeout2 = account._connection_timeout1_string;
				try { connectTimeout2 = "" + Integer.parseInt(connectTimeout.getText().toString().trim()); } catch (Exception e) { }
				
				rci._ftp_activepassive_useactive = activeCheck.isChecked();
				rci._ftp_active_hostaddress = activeHost.getText().toString().trim();
				rci._ftp_active_portrange_start = portRangeStart2;
				rci._ftp_active_portrange_end = portRangeEnd2;
				rci._ftp_active_accepttimeout_string = acceptTimeout2;
				
				rci._connection_enablesslverification1 = sslVerify.isChecked();
				rci._compression_enabled = compression.isChecked();
				rci._connection_enableserver2server1 = fxpEnabled.isChecked();
				rci._connection_enableusesuggestedaddressfordataconnection1 = suggestedAddress.isChecked();
				
				rci._dest_startfolder = startFolder.getText().toString().trim();
				rci._preserve_modifiedtimestamp = preserveModified.isChecked();
				rci._preserve_permissions = preservePermissions.isChecked();
				// The spinner positions map back to stored keys such as "binary", "" for the
				// automatic charset, or "never".
				rci._ftp_filetransfer_type = transferTypeValues[transferTypeSpinner.getSelectedItemPosition()];
				rci._charset_name = charsetValues[charsetSpinner.getSelectedItemPosition()];
				rci._ftp_mlsd_use = mlsdValues[mlsdSpinner.getSelectedItemPosition()];
				
				rci._ftp_connection_nooptimeout_string = noopTimeout2;
				rci._connection_readtimeout1_string = readTimeout2;
				rci._connection_closetimeout1_string = closeTimeout2;
				rci._connection_timeout1_string = connectTimeout2;
				
				// The proxy fields are copied even when the type is None or the section is hidden,
				// so values typed earlier are kept.
				rci._proxy_type = proxyTypeValues[proxyTypeSpinner.getSelectedItemPosition()];
				rci._proxy_host = proxyHost.getText().toString().trim();
				rci._proxy_port = proxyPort2;
				rci._proxy_login_anonymous = anonymousLogin.isChecked();
				rci._proxy_username = proxyUsername.getText().toString().trim();
				rci._proxy_password = proxyPassword.getText().toString().trim();
				
			} catch (Exception e) {
			}
			
			return rci;
		}
		
		/**
		 * Runs before onCreateView and supplies the account the form is built from. Missing
		 * arguments give an empty account.
		 */
		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			try {
				if (getArguments()!=null)
					account = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
			} catch (Exception e) {
			}

			if (account==null)
				account = new DataRemoteaccounts();
		}

		/**
		 * Returns true and shows one alert for the first problem found. The only path that returns
		 * false is a start folder that begins and ends with "/", so that check must stay last.
		 */
		public boolean validateAdvanced() {
			try {
				// Empty or non-numeric range fields fall back to the stored ports. That is why the
				// range is compared before the emptiness checks below.
				int portRangeStart2 = account._ftp_active_portrange_start;
				try { portRangeStart2 = Integer.parseInt(portRangeStart.getText().toString()); } catch (Exception e) { }
				
				int portRangeEnd2 = account._ftp_active_portrange_end;
				try { portRangeEnd2 = Integer.parseInt(portRangeEnd.getText().toString()); } catch (Exception e) { }
				
				if (activeCheck.isChecked()) {
					// The range only matters in active mode. For example, a start of 5000 and an
					// end of 4000 is rejected, while 0 and 0 passes.
					if (portRangeStart2>portRangeEnd2) {
						AppUtils.showAlert(getActivity(), "Error", "You need to enter a passive ports range where the start port is lowed than the end port on the 'Advanced' tab.");
						return true;	
					} else if (portRangeStart.getText().toString().trim().equals("")) {
						AppUtils.showAlert(getActivity(), "Error", "You need to enter a start port for the port range (or 0 for start and end to disable) on the 'Advanced' tab.");
						return true;
					} else if (portRangeEnd.getText().toString().trim().equals("")) {
						AppUtils.showAlert(getActivity(), "Error", "You need to enter a start port for the end port range (or 0 for start and end to disable) on the 'Advanced' tab.");
						return true;
					}
				}
				// isShown is true only when the field and all its parents are visible. Proxy
				// fields in hidden sections (no proxy, anonymous login, or the Socks v4 password)
				// are therefore skipped.
				if (proxyHost.isShown() && proxyHost.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a proxy host on the 'Advanced' tab.");
					return true;
				} else if (proxyPort.isShown() && proxyPort.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a proxy port on the 'Advanced' tab.");
					return true;
				}
				if (proxyUsername.isShown() && proxyUsername.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a proxy username on the 'Advanced' tab.");
					return true;
				} else if (proxyPassword.isShown() && proxyPassword.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a proxy password on the 'Advanced' tab.");
					return true;
				}

				// "/" and "/pub/" pass, while "pub/", "/pub" and an empty field fail.
				if (startFolder.getText().toString().trim().startsWith("/") && startFolder.getText().toString().trim().endsWith("/"))
					return false;
				else {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid start folder which starts and ends with a / on the 'Advanced' tab.");
					return true;
				}
				
			} catch (Exception e) {
				// Any exception during the checks is shown and treated as invalid, which blocks
				// Save and Test.
				AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Advanced' tab: " + e.getMessage());
				return true;
			}
		}
		
		/**
		 * Uses the same parsing and fallbacks as collectAdvanced, so a value that would be saved
		 * unchanged is not reported as a change. It returns at the first field that differs, and
		 * an exception means no change.
		 */
		public boolean hasAdvancedChanges() {
			try {
				int portRangeStart2 = account._ftp_active_portrange_start;
				try { portRangeStart2 = Integer.parseInt(portRangeStart.getText().toString().trim()); } catch (Exception e) { }

				int portRangeEnd2 = account._ftp_active_portrange_end;
				try { portRangeEnd2 = Integer.parseInt(portRangeEnd.getText().toString().trim()); } catch (Exception e) { }

				// Because of the normalisation, "030" typed over a stored "30" produces "30" and
				// is not counted as a change.
				String acceptTimeout2 = account._ftp_active_accepttimeout_string;
				try { acceptTimeout2 = "" + Integer.parseInt(acceptTimeout.getText().toString().trim()); } catch (Exception e) { }

				int proxyPort2 = account._proxy_port;
				try { proxyPort2 = Integer.parseInt(proxyPort.getText().toString().trim()); } catch (Exception e) { }

				String noopTimeout2 = account._ftp_connection_nooptimeout_string;
				try { noopTimeout2 = "" + Integer.parseInt(noopTimeout.getText().toString().trim()); } catch (Exception e) { }

				String readTimeout2 = account._connection_readtimeout1_string;
				try { readTimeout2 = "" + Integer.parseInt(readTimeout.getText().toString().trim()); } catch (Exception e) { }

				String closeTimeout2 = account._connection_closetimeout1_string;
				try { closeTimeout2 = "" + Integer.parseInt(closeTimeout.getText().toString().trim()); } catch (Exception e) { }

				String connectTimeout2 = account._connection_timeout1_string;
				try { connectTimeout2 = "" + Integer.parseInt(connectTimeout.getText().toString().trim()); } catch (Exception e) { }

				// The fields are compared in form order: active mode, connection flags, start
				// folder, preserve options, the three spinners, timeouts, then proxy.
				if (activeCheck.isChecked() != account._ftp_activepassive_useactive)
					return true;
				else if (activeHost.getText().toString().trim().equals(account._ftp_active_hostaddress) == false)
					return true;
				else if (portRangeStart2 != account._ftp_active_portrange_start)
					return true;
				else if (portRangeEnd2 != account._ftp_active_portrange_end)
					return true;
				else if (acceptTimeout2.equals(account._ftp_active_accepttimeout_string) == false)
					return true;
				else if (sslVerify.isChecked() != account._connection_enablesslverification1)
					return true;
				else if (compression.isChecked() != account._compression_enabled)
					return true;
				else if (fxpEnabled.isChecked() != account._connection_enableserver2server1)
					return true;
				else if (suggestedAddress.isChecked() != account._connection_enableusesuggestedaddressfordataconnection1)
					return true;
				else if (startFolder.getText().toString().trim().equals(account._dest_startfolder) == false)
					return true;
				else if (preserveModified.isChecked() != account._preserve_modifiedtimestamp)
					return true;
				else if (preservePermissions.isChecked() != account._preserve_permissions)
					return true;
				else if (transferTypeValues[transferTypeSpinner.getSelectedItemPosition()].equals(account._ftp_filetransfer_type) == false)
					return true;
				else if (charsetValues[charsetSpinner.getSelectedItemPosition()].equals(account._charset_name) == false)
					return true;
				else if (mlsdValues[mlsdSpinner.getSelectedItemPosition()].equals(account._ftp_mlsd_use) == false)
					return true;
				else if (noopTimeout2.equals(account._ftp_connection_nooptimeout_string) == false)
					return true;
				else if (readTimeout2.equals(account._connection_readtimeout1_string) == false)
					return true;
				else if (closeTimeout2.equals(account._connection_closetimeout1_string) == false)
					return true;
				else if (connectTimeout2.equals(account._connection_timeout1_string) == false)
					return true;
				else if (proxyTypeValues[proxyTypeSpinner.getSelectedItemPosition()].equals(account._proxy_type) == false)
					return true;
				else if (proxyHost.getText().toString().trim().equals(account._proxy_host) == false)
					return true;
				else if (proxyPort2 != account._proxy_port)
					return true;
				else if (anonymousLogin.isChecked() != account._proxy_login_anonymous)
					return true;
				else if (proxyUsername.getText().toString().trim().equals(account._proxy_username) == false)
					return true;
				else if (proxyPassword.getText().toString().trim().equals(account._proxy_password) == false)
					return true;

			} catch (Exception e) {
			}

			// Reached when every field matches or when a widget threw.
			return false;
		}
		
	}
	
}
