/*
 * Provides an editing screen for one remote account of the type held in serverType, split into a
 * 'General' and an 'Advanced' tab hosted in a ViewPager. The activity takes the account, the
 * account list and the save settings from its intent extras or saved state, fills in defaults, and
 * hands all three to both tab fragments through one argument bundle. Each fragment builds its form
 * from the account it received and offers three operations that the activity calls after finding
 * the fragment by tag: copy the fields into an account, validate, and detect changes against the
 * loaded values. Save validates both tabs, writes the form into the account, stamps times and
 * returns it as the activity result. Test copies the form into a fresh account for
 * RemoteAccountTester, and closing asks for confirmation when something changed.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.classes.layout.ActionBarPagerAdapter;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;

import java.util.ArrayList;
import java.util.Date;

public class viewRemoteaccountMega extends AppCompatActivity {
	
	ViewPager pager;
	ActionBarPagerAdapter pagerAdapter;
	
	/**
	 * Default title, replaced in onCreate by the name registered for serverType when AccountIcons
	 * knows that type.
	 */
	String serverName = "Mega Client";
	/**
	 * Account type key: stamped on new accounts, used to look up the name and icon, and returned
	 * with the result so the caller knows which type was edited.
	 */
	String serverType = "mega1";
	
	DataRemoteaccounts remoteAccount = null;
	DataSaveSettings saveSettings = null;
	ArrayList<DataRemoteaccounts> remoteAccounts = null;

	/**
	 * Form for the account name and login; the three EditText fields are set in onCreateView and
	 * read by saveToAccount, validateGeneral and hasGeneralChanges, so those calls only work once
	 * the view has been created.
	 */
	public static class GeneralFragment extends Fragment {
		EditText nameField;
		EditText usernameField;
		EditText passwordField;
		ViewFactory layoutHelper = new ViewFactory();
		DataRemoteaccounts account = null;
		ArrayList<DataRemoteaccounts> remoteAccounts = null;
		DataSaveSettings saveSettings = null;

		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// An outer vertical layout holds a ScrollView, which holds the padded content layout
			// that every field is added to, so a long form scrolls.
			LinearLayout layout = layoutHelper.createVerticalLayout(getActivity());
			ScrollView scrollView = layoutHelper.createScrollView(getActivity());
			LinearLayout contentLayout = layoutHelper.createVerticalLayout(getActivity());
			scrollView.addView(contentLayout);
			layout.addView(scrollView);
			// 10 dp converted to pixels for the current density, applied on the left and right
			// only.
			contentLayout.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);
			
			contentLayout.addView(layoutHelper.createSeparatorTextView(getActivity(), "Name"));
			// Each field starts with the stored value, which is also the baseline
			// hasGeneralChanges compares against.
			nameField = layoutHelper.createEditText(getActivity(), account.general_name);
			contentLayout.addView(nameField);
			
			contentLayout.addView(layoutHelper.createSpacerTextView(getActivity()));
			contentLayout.addView(layoutHelper.createSeparatorTextView(getActivity(), "Login"));
			
			contentLayout.addView(layoutHelper.createSpacerTextView(getActivity()));
			contentLayout.addView(layoutHelper.createTextView(getActivity(), "Email"));
			usernameField = layoutHelper.createEditText(getActivity(), account._login_username);
			contentLayout.addView(usernameField);
			
			contentLayout.addView(layoutHelper.createSpacerTextView(getActivity()));
			contentLayout.addView(layoutHelper.createTextView(getActivity(), "Password"));
			passwordField = layoutHelper.createEditText(getActivity(), account._login_password);
			// Masks the typed characters; the value saved is still the plain text read from the
			// field.
			passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			contentLayout.addView(passwordField);
			

			/*General end */
			
			return layout;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			// Runs before onCreateView, so account is non-null by the time the form reads it:
			// arguments are used when present, and any missing object falls back to a new default
			// instance.
			super.onCreate(savedInstanceState);
			try {
				if (getArguments() != null) {
	                getArguments().getString("_serverfullname");
	                getArguments().getString("_servertype");
	                account = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
	            	remoteAccounts = (ArrayList<DataRemoteaccounts>) getArguments().getSerializable("_DataRemoteaccounts_Array");
	            	saveSettings = (DataSaveSettings) getArguments().getSerializable("_DataSaveSettings");
	            }
			} catch (Exception e) {}
			
			// These fallbacks cover a missing argument bundle, a missing key, and a cast that
			// threw inside the try above.
			if (account==null)
				account = new DataRemoteaccounts();
			if (saveSettings==null)
				saveSettings = new DataSaveSettings();
			if (remoteAccounts==null)
				remoteAccounts = new ArrayList<DataRemoteaccounts>();
		}
		
		/**
		 * Writes the trimmed text of the three fields into the given account and returns that same
		 * object, so the activity can chain it through both tabs. If the fields do not exist yet,
		 * the exception is caught and the account comes back with whatever it already held.
		 */
		public DataRemoteaccounts saveToAccount(DataRemoteaccounts remoteAccount) {
			try {
				remoteAccount.general_name = nameField.getText().toString().trim();
				remoteAccount._login_username = usernameField.getText().toString().trim();
				remoteAccount._login_password = passwordField.getText().toString().trim();
			} catch (Exception e) {
			}
			return remoteAccount;
		}
		
		/*
		 * Server validation (required fields and such)
		 */
		public boolean validateGeneral() {
			// Returns true when a problem was found, after already showing an alert for it, and
			// false when the tab is fine; callers treat true as 'stop'. Checks stop at the first
			// empty field, name before email before password, so one alert appears per attempt.
			// Text is trimmed first, so a field holding only spaces counts as empty.
			try {
				if (nameField.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
					return true;
				}
				if (usernameField.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid username on the 'General' tab.");
					return true;
				}
				if (passwordField.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid password on the 'General' tab.");
					return true;
				}
				return false;
			} catch (Exception e) {
				// An unexpected failure is also reported and counted as an error, so a form that
				// cannot be read blocks saving.
				AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: "+e.getMessage());
				return true;
			}
		}
		
		/**
		 * Has server modifications
		 */
		public boolean hasGeneralChanges() {
			// Returns true as soon as one trimmed field differs from the value loaded into
			// account. Because only the field text is trimmed, a stored name 'Docs ' compared with
			// the unchanged field gives 'Docs' against 'Docs ', which counts as a change. If
			// anything throws, the method reports no changes.
			try {
				if (!nameField.getText().toString().trim().equals(account.general_name))
					return true;
				if (!usernameField.getText().toString().trim().equals(account._login_username))
					return true;
				if (!passwordField.getText().toString().trim().equals(account._login_password))
					return true;
			} catch (Exception e) {}
			return false;
		}
		
	}
	
	/**
	 * 
	 * Advanced
	 *
	 */
	public static class AdvancedFragment extends Fragment {
		ViewFactory layoutHelper = new ViewFactory();
		DataRemoteaccounts account = null;
		
		/**
		 * passwordLayout sits inside authLayout, which sits inside proxyLayout, so hiding an outer
		 * layout also hides everything inside it and makes those fields report isShown() as false.
		 */
		LinearLayout authLayout, passwordLayout, proxyLayout;
		
		CheckBox deletePermanentlyCheck;
		EditText destUrlField;
		CheckBox sslCheck;
		EditText startFolderField;
		/**
		 * Each spinner has a parallel pair of arrays: the name at index i is shown and the value
		 * at index i is stored, so both arrays must keep the same length and order.
		 */
		Spinner folderStructureSpinner;String[] folderStructureNames;int[] folderStructureValues;
		Spinner proxyTypeSpinner;String[] proxyTypeNames;String[] proxyTypeValues;
		EditText proxyHostField, proxyUsernameField, proxyPasswordField;
		CheckBox anonymousCheck;
		
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			LinearLayout layout = layoutHelper.createVerticalLayout(getActivity());
			ScrollView scrollView = layoutHelper.createScrollView(getActivity());
			LinearLayout contentLayout = layoutHelper.createVerticalLayout(getActivity());
			scrollView.addView(contentLayout);
			layout.addView(scrollView);
			contentLayout.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);
			
			// Created up front because the listeners registered below change their visibility.
			authLayout = layoutHelper.createVerticalLayout(getActivity());
			passwordLayout = layoutHelper.createVerticalLayout(getActivity());
			proxyLayout = layoutHelper.createVerticalLayout(getActivity());
			

			contentLayout.addView(layoutHelper.createSeparatorTextView(getActivity(), "Files"));
			// Starts from the stored flag; a new account created by the activity has this flag set
			// to true.
			deletePermanentlyCheck = layoutHelper.createCheckBox(getActivity(), "Enable permanently delete files", account._delete_permanently);
			contentLayout.addView(deletePermanentlyCheck);
			contentLayout.addView(layoutHelper.createSpacerTextView(getActivity()));
			
			contentLayout.addView(layoutHelper.createSeparatorTextView(getActivity(), "Folder structure"));
			folderStructureSpinner = new Spinner(getActivity());
			folderStructureNames = new String[]{
					"All",
					"Cloud Drive",
					"Inbox",
					"Rubbish Bin",
					"Public folder",
			};
			// Stored codes for the names above, in the same order; 99 marks the entry that needs
			// the public URL field.
			folderStructureValues = new int[]{
					-1,
					2,
					3,
					4,
					99,
			};
			ArrayAdapter<String> adapterFS = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, folderStructureNames);
			adapterFS.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			folderStructureSpinner.setAdapter(adapterFS);
			// Selects the entry whose value matches the stored code, e.g. a stored 3 matches index
			// 2 and shows 'Inbox'. With no match no selection is made, the spinner shows its first
			// entry, 'All', and saveToAccount would store -1.
			for (int i=0;i<folderStructureValues.length;i++) {
				if (folderStructureValues[i]==account._folder_structure) {
					folderStructureSpinner.setSelection(i);
					break;
				}
			}
			contentLayout.addView(folderStructureSpinner);
			// The listener reads destUrlField, which is assigned a few lines below; this works
			// because it reads the field when the callback runs, not while the listener is being
			// registered.
			folderStructureSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,	long arg3) {
					try {
						int curVal = folderStructureValues[arg2];
						
						// Only the 99 entry shows the URL field; any other choice hides it, which
						// also takes it out of validation because validateAdvanced checks
						// isShown().
						if (curVal==99)
							destUrlField.setVisibility(View.VISIBLE);
						else
							destUrlField.setVisibility(View.GONE);
						
					} catch (Exception e) {}
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
			});

			destUrlField = layoutHelper.createEditText(getActivity(), account._dest_url);
			contentLayout.addView(destUrlField);
			// Initial visibility is set here as well, so the field matches the stored code before
			// the spinner callback has run.
			if (account._folder_structure!=99)
				destUrlField.setVisibility(View.GONE);
			
			
			
			contentLayout.addView(layoutHelper.createSpacerTextView(getActivity()));
			contentLayout.addView(layoutHelper.createSeparatorTextView(getActivity(), "Connection"));
			sslCheck = layoutHelper.createCheckBox(getActivity(), "Always use SSL", account._connection_alwaysusessl1);
			contentLayout.addView(sslCheck);
			
			contentLayout.addView(layoutHelper.createSpacerTextView(getActivity()));
			contentLayout.addView(layoutHelper.createTextView(getActivity(), "Start folder"));
			// The value must start and end with '/', which validateAdvanced enforces.
			startFolderField = layoutHelper.createEditText(getActivity(), account._dest_startfolder);
			contentLayout.addView(startFolderField);
			
			
			
			
			
			
			contentLayout.addView(layoutHelper.createSpacerTextView(getActivity()));
			contentLayout.addView(layoutHelper.createSeparatorTextView(getActivity(), "Proxy"));
			proxyTypeSpinner = new Spinner(getActivity());
			proxyTypeNames = new String[]{
					"None",
					"Automatic",
					"Custom",
			};
			// Stored proxy modes: the empty string stands for no proxy, and only 'custom' reveals
			// the host and login fields.
			proxyTypeValues = new String[]{
					"",
					"auto",
					"custom",
			};
			ArrayAdapter<String> adapterPT = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, proxyTypeNames);
			adapterPT.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			proxyTypeSpinner.setAdapter(adapterPT);
			// Picks the entry whose value equals the stored mode, e.g. 'auto' selects index 1;
			// with no match the first entry, 'None', stays selected.
			for (int i=0;i<proxyTypeValues.length;i++) {
				if (proxyTypeValues[i].equals(account._proxy_type)) {
					proxyTypeSpinner.setSelection(i);
					break;
				}
			}
			contentLayout.addView(proxyTypeSpinner);
			proxyTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,	long arg3) {
					try {
						String curVal = proxyTypeValues[arg2];
						
						// Both '' and 'auto' hide the custom proxy section, taking the host,
						// username and password out of validation.
						if (!curVal.equals("custom")) {
							proxyLayout.setVisibility(View.GONE);
						} else {
							proxyLayout.setVisibility(View.VISIBLE);
						}
						
					} catch (Exception e) {}
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
			});
			
			
			proxyLayout.addView(layoutHelper.createSpacerTextView(getActivity()));
			proxyLayout.addView(layoutHelper.createTextView(getActivity(), "URL"));
			proxyHostField = layoutHelper.createEditText(getActivity(), account._proxy_host);
			proxyLayout.addView(proxyHostField);
			
			anonymousCheck = layoutHelper.createCheckBox(getActivity(), "Enable anonymous login", account._proxy_login_anonymous);
			proxyLayout.addView(anonymousCheck);
			// Checking anonymous login hides the username and password block; unchecking it shows
			// the block again.
			anonymousCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					if (arg1)
						authLayout.setVisibility(View.GONE);
					else
						authLayout.setVisibility(View.VISIBLE);
				}
			});
			authLayout.addView(layoutHelper.createSpacerTextView(getActivity()));
			authLayout.addView(layoutHelper.createTextView(getActivity(), "Username"));
			
			proxyUsernameField = layoutHelper.createEditText(getActivity(), account._proxy_username);
			authLayout.addView(proxyUsernameField);
			
			
			passwordLayout.addView(layoutHelper.createSpacerTextView(getActivity()));
			passwordLayout.addView(layoutHelper.createTextView(getActivity(), "Password"));
			proxyPasswordField = layoutHelper.createEditText(getActivity(), account._proxy_password);
			proxyPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			passwordLayout.addView(proxyPasswordField);
			// The password block is nested in the auth block, so anonymous login hides both fields
			// at once.
			authLayout.addView(passwordLayout);
			
			
			// Visibility is decided from the stored values once the layouts are built: hidden by
			// default, then shown for a custom proxy; the auth block below follows the same
			// pattern.
			proxyLayout.setVisibility(View.GONE);
			contentLayout.addView(proxyLayout);
			if (account._proxy_type.equals("custom"))
				proxyLayout.setVisibility(View.VISIBLE);
			
			// Shown only when anonymous login is off, so with a custom proxy and anonymous off,
			// the host, username and password are all visible and required.
			authLayout.setVisibility(View.GONE);
			proxyLayout.addView(authLayout);
			if (!account._proxy_login_anonymous)
				authLayout.setVisibility(View.VISIBLE);
			
			return layout;
		}
		
		/**
		 * Only the account is read from the arguments; a missing or failed read leaves a new
		 * default account, so onCreateView always has values to show.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			try {
				if (getArguments() != null)
					account = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
			} catch (Exception e) {}
			
			if (account==null)
				account = new DataRemoteaccounts();
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
		}
		
		
		/**
		 * Copies every control into the given account and returns it. Spinner positions are turned
		 * back into stored values through the parallel arrays, and hidden fields are saved too, so
		 * a URL or proxy login kept while hidden is not lost. If a step throws, the fields after
		 * it keep the account's existing values.
		 */
		public DataRemoteaccounts saveToAccount(DataRemoteaccounts account) {
			try {
				account._delete_permanently = deletePermanentlyCheck.isChecked();
				account._folder_structure = folderStructureValues[folderStructureSpinner.getSelectedItemPosition()];
				account._dest_url = destUrlField.getText().toString().trim();
				account._connection_alwaysusessl1 = sslCheck.isChecked();
				account._dest_startfolder = startFolderField.getText().toString().trim();
				account._proxy_type = proxyTypeValues[proxyTypeSpinner.getSelectedItemPosition()];
				account._proxy_host = proxyHostField.getText().toString().trim();
				account._proxy_login_anonymous = anonymousCheck.isChecked();
				account._proxy_username = proxyUsernameField.getText().toString().trim();
				account._proxy_password = proxyPasswordField.getText().toString().trim();
			} catch (Exception e) {}
			return account;
		}
		
		/*
		 * Server validation (required fields and such)
		 */
		public boolean validateAdvanced() {
			// Same contract as validateGeneral: true means an alert was shown and the caller
			// should stop. Each isShown() check limits a field to the case where it is visible,
			// e.g. the public URL only when 'Public folder' is selected, and proxy credentials
			// only for a custom proxy without anonymous login.
			try {
				if (destUrlField.isShown() && destUrlField.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a public url on the 'Advanced' tab.");
					return true;
				}
				if (proxyHostField.isShown() && proxyHostField.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a proxy host on the 'Advanced' tab.");
					return true;
				}
				if (proxyUsernameField.isShown() && proxyUsernameField.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a proxy username on the 'Advanced' tab.");
					return true;
				}
				if (proxyPasswordField.isShown() && proxyPasswordField.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a proxy password on the 'Advanced' tab.");
					return true;
				}
				// The start folder is checked whatever the other options are: '/' and '/docs/'
				// pass, while '', 'docs/' and '/docs' fail.
				if (!startFolderField.getText().toString().trim().startsWith("/") || !startFolderField.getText().toString().trim().endsWith("/")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid start folder which starts and ends with a / on the 'Advanced' tab.");
					return true;
				}
				return false;
			} catch (Exception e) {
				AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Advanced' tab: "+e.getMessage());
				return true;
			}
		}
		
		/**
		 * Has server modifications
		 */
		public boolean hasAdvancedChanges() {
			// Compares each control with the loaded account in the same order saveToAccount writes
			// them; spinners are compared by stored value, not by position. The first difference
			// returns true, and any exception counts as no change.
			try {
				if (deletePermanentlyCheck.isChecked()!=account._delete_permanently)
					return true;
				if (folderStructureValues[folderStructureSpinner.getSelectedItemPosition()]!=account._folder_structure)
					return true;
				if (!destUrlField.getText().toString().trim().equals(account._dest_url))
					return true;
				if (sslCheck.isChecked()!=account._connection_alwaysusessl1)
					return true;
				if (!startFolderField.getText().toString().trim().equals(account._dest_startfolder))
					return true;
				if (!proxyTypeValues[proxyTypeSpinner.getSelectedItemPosition()].equals(account._proxy_type))
					return true;
				if (!proxyHostField.getText().toString().trim().equals(account._proxy_host))
					return true;
				if (anonymousCheck.isChecked()!=account._proxy_login_anonymous)
					return true;
				if (!proxyUsernameField.getText().toString().trim().equals(account._proxy_username))
					return true;
				if (!proxyPasswordField.getText().toString().trim().equals(account._proxy_password))
					return true;
			} catch (Exception e) {}
			return false;
		}
		
	}

	/**
	 * Back goes through the same confirmation as the Up button instead of closing directly.
	 */
	@Override
	public void onBackPressed() {
		confirmClose();
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before any content is added, so this call comes
		// before super.onCreate and setContentView; the theme is likewise applied before the views
		// exist.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
		
		try {
			if (getIntent().getExtras()!=null) {
                // Intent extras are read first; the saved state below overwrites them, so after a
                // recreation the saved copies win.
                remoteAccount = (DataRemoteaccounts) getIntent().getExtras().getSerializable("_DataRemoteaccounts");
            	remoteAccounts = (ArrayList<DataRemoteaccounts>) getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
            	saveSettings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
		} catch (Exception e) {}
		
		if (savedInstanceState!=null) {
			try {
				remoteAccounts = (ArrayList<DataRemoteaccounts>) savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
				remoteAccount = (DataRemoteaccounts) savedInstanceState.getSerializable("_DataRemoteaccounts");
				saveSettings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
			} catch (Exception e) {}
        }
		
		if (remoteAccounts==null)
			remoteAccounts = new ArrayList<DataRemoteaccounts>();
		// A new account gets the type key and has permanent delete turned on; an existing account
		// keeps its own values.
		if (remoteAccount==null) {
			remoteAccount = new DataRemoteaccounts();
			remoteAccount.general_remoteaccounttype = serverType;
			remoteAccount._delete_permanently = true;
		}
		if (saveSettings==null) {
			saveSettings = new DataSaveSettings();
		}
		// When the type is registered, its display name replaces the default title and its icon
		// appears in the action bar; otherwise the default name is kept and no icon is set.
		if (AccountIcons.getAccountTypes(this).get(serverType)!=null) {
			DataRemoteAccountsTypes tempDRA = AccountIcons.getAccountTypes(this).get(serverType);
			serverName = tempDRA._remoteaccount_name1;
			getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this, tempDRA._remoteaccount_type1));
		}
		
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this) + serverName);
		
		// tab navigation
		getSupportActionBar().setNavigationMode(2);
		// Hides the indeterminate progress indicator requested above.
		setSupportProgressBarIndeterminateVisibility(false);

		pager = new ViewPager(this);
		pager.setId(R.id.pager);
		// A limit far above the two tabs keeps both fragments and their views in place while the
		// other tab is shown, so validation and saving can read the fields of either tab.
		pager.setOffscreenPageLimit(20);
		setContentView(pager);
		
		pagerAdapter = new ActionBarPagerAdapter(this, pager);

		// Both tabs get the same bundle; GeneralFragment reads every entry, while AdvancedFragment
		// reads only the account.
		Bundle args = new Bundle();
		args.putSerializable("_serverfullname", serverName);
		args.putSerializable("_servertype", serverType);
		args.putSerializable("_DataRemoteaccounts", remoteAccount);
		args.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
		args.putSerializable("_DataSaveSettings", saveSettings);
		// Tab order fixes positions 0 and 1, which the tag lookups in the methods below rely on to
		// find each fragment.
		pagerAdapter.addTab(getSupportActionBar().newTab().setText("General"), GeneralFragment.class, args);
		pagerAdapter.addTab(getSupportActionBar().newTab().setText("Advanced"), AdvancedFragment.class, args);

		// Restores the tab that was selected before recreation, using the index stored in
		// onSaveInstanceState.
		if (savedInstanceState!=null) {
        	try {
                int currentTabIndex = savedInstanceState.getInt("tab");
                getSupportActionBar().setSelectedNavigationItem(currentTabIndex);
        	} catch (Exception e) {}
            
        }
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 and 2 are the values onOptionsItemSelected dispatches on.
		MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 1, Menu.NONE, "Save").setIcon(R.drawable.ic_action_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 2, Menu.NONE, "Test").setIcon(R.drawable.ic_action_about_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up, Save and Test are handled here and return true; any other item goes to the default
		// handling.
		if (item.getItemId()==android.R.id.home) {
			confirmClose();
		} else if (item.getItemId()==1) { // Save
			if (!hasValidationErrors())
				saveAndClose();
		} else if (item.getItemId()==2) { // Test
			if (!hasValidationErrors())
				testConnection();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the selected tab and the three objects under the same keys that onCreate reads
        // back. The stored account is the activity's copy, which only saveAndClose fills from the
        // form.
        try {
        	int currentTabIndex = getSupportActionBar().getSelectedNavigationIndex();
        	outState.putInt("tab", currentTabIndex);
        	
        	outState.putSerializable("_DataRemoteaccounts", remoteAccount);
        	outState.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
        	outState.putSerializable("_DataSaveSettings", saveSettings);
        } catch (Exception e) {}
        super.onSaveInstanceState(outState);
    }
	
	/**
	 * Validates General first, then Advanced, stopping at the first tab that reports a problem, so
	 * at most one alert appears. A missing fragment makes a call throw, which is reported and
	 * treated as an error.
	 */
	public boolean hasValidationErrors() {
		try {
			GeneralFragment tabGeneral = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedFragment tabAdvanced = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			
			if (tabGeneral.validateGeneral())
				return true;
			if (tabAdvanced.validateAdvanced())
				return true;
			
			return false;
		} catch (Exception e) {
			AppUtils.showAlert(this, "Error", "An error occured during the validation: "+e.getMessage());
			return true;
		}
	}
	
	/**
	 * True if either tab differs from its loaded values. A failed lookup is caught and reported as
	 * no changes, so closing then proceeds without asking.
	 */
	public boolean hasUnsavedChanges() {
		try {
			GeneralFragment tabGeneral = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedFragment tabAdvanced = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			
			if (tabGeneral.hasGeneralChanges())
				return true;
			if (tabAdvanced.hasAdvancedChanges())
				return true;
			
		} catch (Exception e) {}
		return false;
	}
	
	/**
	 * Runs the account through both tabs' saveToAccount, General then Advanced, and returns it to
	 * the caller under '_DataRemoteaccounts' with the type key, ending the activity with
	 * RESULT_OK. Callers run hasValidationErrors first, since this method does no checks of its
	 * own.
	 */
	public void saveAndClose() {
		try {
			GeneralFragment tabGeneral = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedFragment tabAdvanced = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			
			remoteAccount = tabGeneral.saveToAccount(remoteAccount);
			remoteAccount = tabAdvanced.saveToAccount(remoteAccount);
			
			// The creation time is set only while it is still below 1, e.g. 0 for a new account,
			// while the edit time is refreshed on every save; both are milliseconds since the
			// epoch.
			if (remoteAccount.statistics_created < 1)
				remoteAccount.statistics_created = new Date().getTime();
			remoteAccount.statistics_edited = new Date().getTime();
			
			Intent intent = new Intent();
			intent.putExtra("_DataRemoteaccounts", remoteAccount);
			intent.putExtra("_servertype", serverType);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} catch (Exception e) {
			// On failure the alert is shown and the activity stays open, so the user can try
			// again.
			AppUtils.showAlert(this, "Error", "An error occured during the saving: "+e.getMessage());
		}
	}
	
	/**
	 * Builds a separate account so testing never changes remoteAccount: it copies the type key and
	 * the existing unique id, then the form values from both tabs.
	 */
	public void testConnection() {
		DataRemoteaccounts _tempvars = new DataRemoteaccounts();
		try {
			_tempvars.general_remoteaccounttype = serverType;
			_tempvars.general_uniqueid = remoteAccount.general_uniqueid;
			
			GeneralFragment tabGeneral = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedFragment tabAdvanced = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			
			_tempvars = tabGeneral.saveToAccount(_tempvars);
			_tempvars = tabAdvanced.saveToAccount(_tempvars);
		} catch (Exception e) {}
		// The test runs even if copying threw, using whatever fields were filled in by then.
		RemoteAccountTester.testConnection(this, saveSettings, _tempvars);
	}
	
	/**
	 * With unsaved changes the user chooses: Save closes only when validation passes, otherwise
	 * the activity stays open with the alert shown; Disregard and the no-change path both close
	 * with RESULT_CANCELED and no data.
	 */
	public void confirmClose() {
		if (hasUnsavedChanges()) {
			new AlertDialog.Builder(this)
			.setTitle("Save")
			.setMessage("Do you want to save or disregard all the made changes and close?")
			.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				@Override
		        public void onClick(DialogInterface dialog, int which) {
					if (!hasValidationErrors())
						saveAndClose();
				}
			})
			.setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
				@Override
			    public void onClick(DialogInterface dialog, int which) {
			    	setResult(Activity.RESULT_CANCELED, null);
		    		finish();
			    }
			}).setCancelable(true).create().show();
		} else {
			setResult(Activity.RESULT_CANCELED, null);
			finish();
		}
	}
	
}
