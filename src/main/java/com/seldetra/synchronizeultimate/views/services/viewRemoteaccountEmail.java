/*
 * Edits a single email account (IMAP or POP3) on two tabs, General and Advanced, inside a
 * ViewPager, and hands the result back to the calling activity. The account, the account list and
 * the save settings arrive as serializable intent extras or from saved state, and one shared
 * argument bundle passes them to both tab fragments. Save, Test, Back and Up all find the two
 * fragments by tag under the pager id. They run validateInput, then fillAccount to copy field
 * values onto an account, and the close path calls hasChanges to decide whether to ask first.
 * Saving writes into the loaded account, stamps its timestamps and returns RESULT_OK; closing
 * without saving returns RESULT_CANCELED.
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

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.ActionBar;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.classes.layout.ActionBarPagerAdapter;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;

import java.util.ArrayList;
import java.util.Date;

public class viewRemoteaccountEmail extends androidx.appcompat.app.AppCompatActivity {

	/**
	 * Default heading, replaced by the registered account type's display name when AccountIcons
	 * knows remoteAccountType.
	 */
	String title = "Email IMAP/POP3 Client";
	/**
	 * Key used for the AccountIcons lookup, stamped on new and test accounts, and returned to the
	 * caller as "_servertype".
	 */
	String remoteAccountType = "email1";
	DataRemoteaccounts remoteAccount = null;
	DataSaveSettings saveSettings = null;
	
	ActionBarPagerAdapter tabsAdapter;
	ViewPager pager;
	
	/**
	 * Never edited here; it is only passed on to the fragments and kept across recreation.
	 */
	ArrayList<DataRemoteaccounts> remoteAccountsList = null;

	/**
	 * Back uses the same unsaved-changes check as the Up button, so edits are never dropped
	 * without asking.
	 */
	@Override
	public void onBackPressed() {
		closeWithConfirmation();
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {	
		// Window features must be requested before setContentView; the indicator is then hidden
		// further down.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		// Applied before super.onCreate so the theme is in place when the window is created.
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
		
        try {
        	// With no extras the three fields stay null and the defaults below fill them. A failed
        	// cast is swallowed, which can leave only some fields set.
        	if (getIntent().getExtras()==null) {

        	} else {
        		remoteAccount = (DataRemoteaccounts)getIntent().getExtras().getSerializable("_DataRemoteaccounts");
        		remoteAccountsList = (ArrayList<DataRemoteaccounts>)getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
        		saveSettings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
        	}
        } catch (Exception e) {}
		
		try {
			// Read after the extras, so a recreated activity keeps the objects it saved rather
			// than the original intent values.
			if (savedInstanceState!=null) {
				remoteAccountsList = (ArrayList<DataRemoteaccounts>)savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
				remoteAccount = (DataRemoteaccounts)savedInstanceState.getSerializable("_DataRemoteaccounts");
				saveSettings = (DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) {}
		if (remoteAccountsList==null)
			remoteAccountsList = new ArrayList<DataRemoteaccounts>();
		// A new account starts on imaps with port 993, which matches the default table in the
		// protocol listener, so a later protocol switch moves the port as well.
		if (remoteAccount == null) {
			remoteAccount = new DataRemoteaccounts();
			remoteAccount.general_remoteaccounttype = remoteAccountType;
			remoteAccount._connection_enablesslverification1 = true;
			remoteAccount._connection_protocol1 = "imaps";
			remoteAccount._dest_port1 = 993;
			remoteAccount._display_amount_string = "100";
		}
		if (saveSettings == null)
			saveSettings = new DataSaveSettings();
        
		if (AccountIcons.getAccountTypes(viewRemoteaccountEmail.this).get(remoteAccountType)!=null) {
			DataRemoteAccountsTypes dataRemoteAccountTypes = AccountIcons.getAccountTypes(viewRemoteaccountEmail.this).get(remoteAccountType);
			title = dataRemoteAccountTypes._remoteaccount_name1;
			getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(viewRemoteaccountEmail.this, dataRemoteAccountTypes._remoteaccount_type1));
		}
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(viewRemoteaccountEmail.this)+title);
		// tab navigation mode
		getSupportActionBar().setNavigationMode(2);
		setSupportProgressBarIndeterminateVisibility(false);
        
		pager = new ViewPager(this);
		pager.setId(R.id.pager);
		// Keeps both tab fragments created while the other tab is shown, so the lookups by tag can
		// find both.
		pager.setOffscreenPageLimit(20);
		setContentView(pager);
		tabsAdapter = new ActionBarPagerAdapter(this, pager);
		
		// One bundle goes to both tabs. Its keys must match what each fragment's onCreate reads.
		Bundle arg0 = new Bundle();
		arg0.putSerializable("_serverfullname", title);
		arg0.putSerializable("_servertype", remoteAccountType); 
		arg0.putSerializable("_DataRemoteaccounts", remoteAccount);
		arg0.putSerializable("_DataRemoteaccounts_Array", remoteAccountsList);
		arg0.putSerializable("_DataSaveSettings", saveSettings);
		
		ActionBar.Tab tab = getSupportActionBar().newTab();
		tab.setText("General");
		// Tab order fixes the pager positions: 0 is General and 1 is Advanced. Every
		// getFragmentTag lookup below relies on these positions.
		tabsAdapter.addTab(tab, GeneralTabFragment.class, arg0);
		tab = getSupportActionBar().newTab();
		tab.setText("Advanced");
		tabsAdapter.addTab(tab, AdvancedTabFragment.class, arg0);
        
		// select the correct tab
		if (savedInstanceState != null)
			try {
				// Restores the index saved under "tab" in onSaveInstanceState; on any failure the
				// first tab stays selected.
				getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
			} catch (Exception e) {}
    }
	
	
	
	@SuppressLint("NewApi")
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 (Save) and 2 (Test) are the ones onOptionsItemSelected dispatches on.
		MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save")
				.setIcon(R.drawable.ic_action_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Test")
				.setIcon(R.drawable.ic_action_about_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			closeWithConfirmation();
			return true;
		} else if (item.getItemId()==1) {
			// A true result means an alert has already been shown, so the item is consumed and
			// nothing else happens.
			if (hasValidationErrors()) return true;
			saveAndFinish();
			return true;
		} else if (item.getItemId()==2) {
			if (hasValidationErrors()) return true;
			testConnection();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle arg0) {
		try {
			// The keys mirror the ones onCreate reads from savedInstanceState.
			arg0.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			arg0.putSerializable("_DataRemoteaccounts", remoteAccount);
			arg0.putSerializable("_DataRemoteaccounts_Array", remoteAccountsList);
			arg0.putSerializable("_DataSaveSettings", saveSettings);
		} catch (Exception e) {}
		super.onSaveInstanceState(arg0);
	}
	
	/**
	 * Returns true when a tab reports a problem or validation cannot run at all. A missing
	 * fragment throws here and ends in the generic alert. General is checked first, so only its
	 * first problem is shown; Advanced is checked once General passes.
	 */
	public boolean hasValidationErrors() {
		try {
			GeneralTabFragment f1 = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedTabFragment f2 = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			if (f1.validateInput()) return true;
			if (f2.validateInput()) return true;
		}
		catch (Exception e) {
			AppUtils.showAlert(viewRemoteaccountEmail.this, "Error", "An error occured during the validation: "+e.getMessage());
			return true;
		}
		return false;
	}

	/**
	 * Any exception, such as a fragment not yet created, yields false, and the activity then
	 * closes without asking.
	 */
	public boolean hasUnsavedChanges() {
		try {
			GeneralTabFragment f1 = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedTabFragment f2 = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			
			if (f1.hasChanges()) return true;
			if (f2.hasChanges()) return true;
		} catch (Exception e) {}
		return false;
	}
	
	/**
	 * Fills the loaded account in place with General values, then Advanced values, so fields
	 * neither tab shows keep what the caller passed in.
	 */
	public void saveAndFinish() {
		try {
			GeneralTabFragment f1 = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedTabFragment f2 = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			remoteAccount = f1.fillAccount(remoteAccount);
			remoteAccount = f2.fillAccount(remoteAccount);
			
			// A new account has 0 here and is stamped with the current time; an existing account
			// keeps its creation time, and only the edit time moves.
			if (remoteAccount.statistics_created<1)
				remoteAccount.statistics_created = new Date().getTime();
			remoteAccount.statistics_edited = new Date().getTime();
			Intent returnIntent = new Intent();
			returnIntent.putExtra("_DataRemoteaccounts", remoteAccount);
			returnIntent.putExtra("_servertype", remoteAccountType);
			setResult(RESULT_OK, returnIntent);
			finish();
		}
		catch (Exception e) {
			AppUtils.showAlert(viewRemoteaccountEmail.this, "Error", "An error occured during the saving: "+e.getMessage());
		}
	}
	
	/**
	 * Tests a separate object so the edited account stays untouched. Only the type and unique id
	 * are copied; every other field comes from the forms or the DataRemoteaccounts defaults.
	 */
	public void testConnection() {
		DataRemoteaccounts remoteAccount2 = new DataRemoteaccounts();
		try {
			remoteAccount2.general_remoteaccounttype = remoteAccountType;
			remoteAccount2.general_uniqueid = remoteAccount.general_uniqueid;

			GeneralTabFragment f1 = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedTabFragment f2 = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			f1.fillAccount(remoteAccount2);
			f2.fillAccount(remoteAccount2);
			
		} catch (Exception e) {}
		
		// Runs even when filling failed partway, using whatever values were copied before the
		// failure.
		RemoteAccountTester.testConnection(viewRemoteaccountEmail.this, saveSettings, remoteAccount2);
	}

	/**
	 * No changes: closes cancelled at once. With changes, a dialog offers Save (validate, then
	 * save) or Disregard (close cancelled), and it can be dismissed to keep editing.
	 */
	public void closeWithConfirmation() {
		if (hasUnsavedChanges()) {
			new AlertDialog.Builder(viewRemoteaccountEmail.this)
			.setTitle("Save")
	        .setMessage("Do you want to save or disregard all the made changes and close?")
	        .setPositiveButton("Save", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) { 
	            	// On a validation error the dialog closes but the activity stays open with the
	            	// error alert showing.
	            	if (hasValidationErrors()) return;
	            	saveAndFinish();
	            }
	         })
	         .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
		            setResult(RESULT_CANCELED, null);
		            finish();
	            }
	        })
	        .setCancelable(true)
	        .create().show();
		} else {
			setResult(RESULT_CANCELED, null);
            finish();
		}
	}
	
	/**
	 * Connection form: name, protocol, host, port, username and password. It is built from the
	 * account passed in its arguments and read back through fillAccount, validateInput and
	 * hasChanges.
	 */
	public static class GeneralTabFragment extends Fragment {

		EditText nameField;
		Spinner protocolSpinner;
		String[] protocolLabels;
		String[] protocolValues;
		EditText hostField;
		EditText portField;
		EditText usernameField;
		EditText passwordField;
		
		/**
		 * Holds the account as loaded. It is the baseline for hasChanges and the fallback port in
		 * fillAccount and validateInput.
		 */
		ViewFactory formBuilder = new ViewFactory();
		// pull from arguments
		DataRemoteaccounts remoteAccount = null;
		ArrayList<DataRemoteaccounts> remoteAccountsList = null;
		DataSaveSettings saveSettings = null;
		
		@Override
		public void onDestroy() {
			super.onDestroy();
		}
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle arg2) {
			LinearLayout layout_base = formBuilder.createVerticalLayout(getActivity());
			ScrollView layout_scroll = formBuilder.createScrollView(getActivity());
			LinearLayout layout_inner = formBuilder.createVerticalLayout(getActivity());
			layout_scroll.addView(layout_inner);
			layout_base.addView(layout_scroll);
			layout_inner.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);
			
			layout_inner.addView(formBuilder.createSeparatorTextView(getActivity(), "Name"));
			// onCreate has already replaced a null account, so the fields can be read directly
			// here.
			nameField = formBuilder.createEditText(getActivity(),remoteAccount.general_name);
			layout_inner.addView(nameField);
			
			layout_inner.addView(formBuilder.createSpacerTextView(getActivity()));
			layout_inner.addView(formBuilder.createSeparatorTextView(getActivity(), "Connection"));
			layout_inner.addView(formBuilder.createSpacerTextView(getActivity()));
			
			layout_inner.addView(formBuilder.createTextView(getActivity(), "Protocol"));
			protocolSpinner = new Spinner(getActivity());
			protocolLabels = new String[]{"IMAPS (SSL)", "IMAP", "POP3S (SSL)", "POP3"};
			protocolValues = new String[]{"imaps", "imap", "pop3s", "pop3"};
			final ArrayAdapter<CharSequence> adapter2 = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_item, protocolLabels);
			adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			protocolSpinner.setAdapter(adapter2);
			// If the stored protocol matches none of the four values, the spinner keeps its first
			// entry, "IMAPS (SSL)", and hasChanges then reports a change.
			for (int i=0; i<protocolValues.length; i++)
				if (protocolValues[i].equals(remoteAccount._connection_protocol1)) {
					protocolSpinner.setSelection(i);
					break;
				}
			layout_inner.addView(protocolSpinner);
			
			// Seeded before the listener is attached, so the first callback compares against the
			// stored protocol.
			lastProtocol = remoteAccount._connection_protocol1;
			protocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			    @Override
			    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
			    	try {
						// The listener is attached before the port field exists, so an early
						// callback does nothing.
						if (portField==null) return;
						// lastProtocol is updated before any comparison. If the seeded value was
						// null, the equals call below throws and the exception is swallowed, but
						// the next selection then works normally.
						String currentProtocol = lastProtocol;
						lastProtocol = protocolValues[position]; 
						// only switch the port when it is still the default of the previous protocol
						if (currentProtocol.equals("imaps") && !portField.getText().toString().equals("993")) return;
						if (currentProtocol.equals("imap") && !portField.getText().toString().equals("143")) return;
						if (currentProtocol.equals("pop3s") && !portField.getText().toString().equals("995")) return;
						if (currentProtocol.equals("pop3") && !portField.getText().toString().equals("110")) return;
						
						// Example: previous imaps with port "993" and pop3 picked sets "110";
						// previous imaps with port "2993" leaves the port alone.
						if (protocolValues[position].equals("imaps"))
							portField.setText("993");
						else if (protocolValues[position].equals("imap"))
							portField.setText("143");
						else if (protocolValues[position].equals("pop3s"))
							portField.setText("995");
						else if (protocolValues[position].equals("pop3"))
							portField.setText("110");
			    	} catch (Exception e) {}
			    }
			    @Override
			    public void onNothingSelected(AdapterView<?> parentView) {}
			});
			
			layout_inner.addView(formBuilder.createSpacerTextView(getActivity()));
			layout_inner.addView(formBuilder.createTextView(getActivity(), "Host"));
			hostField = formBuilder.createEditText(getActivity(),remoteAccount._dest_host);
			layout_inner.addView(hostField);
			
			layout_inner.addView(formBuilder.createSpacerTextView(getActivity()));
			layout_inner.addView(formBuilder.createTextView(getActivity(), "Port"));
			portField = formBuilder.createIntEditText(getActivity(),remoteAccount._dest_port1, 1, 999999);
			layout_inner.addView(portField);

			layout_inner.addView(formBuilder.createSpacerTextView(getActivity()));
			layout_inner.addView(formBuilder.createSeparatorTextView(getActivity(), "Login"));
			layout_inner.addView(formBuilder.createSpacerTextView(getActivity()));
			
			layout_inner.addView(formBuilder.createTextView(getActivity(), "Username"));
			usernameField = formBuilder.createEditText(getActivity(),remoteAccount._login_username);
			layout_inner.addView(usernameField);

			layout_inner.addView(formBuilder.createSpacerTextView(getActivity()));
			layout_inner.addView(formBuilder.createTextView(getActivity(), "Password"));
			passwordField = formBuilder.createEditText(getActivity(),remoteAccount._login_password);
			// Masks the typed characters; the value is still trimmed when read back.
			passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			layout_inner.addView(passwordField);

			return layout_base;
		}
		
		/**
		 * Protocol value that was selected before the latest spinner callback. The listener reads
		 * it to see whether the port is still that protocol's default.
		 */
		String lastProtocol = "";
		
		
		/**
		 * Writes onto the given object and returns it. Text that is not a number keeps this tab's
		 * loaded port: "99x" with 993 loaded gives 993. An exception partway leaves the earlier
		 * fields already written.
		 */
		public DataRemoteaccounts fillAccount(DataRemoteaccounts remoteAccount2) {
			try {
				int portField1 = remoteAccount._dest_port1;
				try { portField1 = Integer.parseInt(portField.getText().toString().trim()); } catch (Exception e) {}

				remoteAccount2.general_name = nameField.getText().toString().trim();
				// The protocol value is taken by spinner position from protocolValues, which runs
				// parallel to protocolLabels.
				remoteAccount2._connection_protocol1 = protocolValues[protocolSpinner.getSelectedItemPosition()];
				remoteAccount2._dest_host = hostField.getText().toString().trim();
				remoteAccount2._dest_port1 = portField1;
				remoteAccount2._login_username = usernameField.getText().toString().trim();
				remoteAccount2._login_password = passwordField.getText().toString().trim();
			} catch (Exception e) {}
			return remoteAccount2;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Arguments are read here, before the view is built. The fallbacks let onCreateView() read fields
			// without null checks.
			try {
				if (getArguments()!=null) {
					String serverfullname = getArguments().getString("_serverfullname");
					String servertype = getArguments().getString("_servertype");
					remoteAccount = (DataRemoteaccounts)getArguments().getSerializable("_DataRemoteaccounts");
					remoteAccountsList = (ArrayList<DataRemoteaccounts>)getArguments().getSerializable("_DataRemoteaccounts_Array");
					saveSettings = (DataSaveSettings)getArguments().getSerializable("_DataSaveSettings");
				}
			} catch (Exception e) {}
			// Fallbacks let onCreateView and the checks run without a bundle.
			if (remoteAccount == null)
				remoteAccount = new DataRemoteaccounts();
			if (saveSettings == null)
				saveSettings = new DataSaveSettings();
			if (remoteAccountsList == null)
				remoteAccountsList = new ArrayList<DataRemoteaccounts>();
		}
		
		/**
		 * Returns true on the first problem found, after showing an alert that names it; false
		 * means every field passed. Checks run in form order.
		 */
		public boolean validateInput() {
			try {
				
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
				}
				// Text that is not a number falls back to the loaded port, so "abc" passes while
				// 993 is loaded. Only a parsed or fallback value of zero or less is rejected.
				int portField1 = remoteAccount._dest_port1;
				try { portField1 = Integer.parseInt(portField.getText().toString()); } catch (Exception e) {}
				if (portField1<=0) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid http port on the 'General' tab.");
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
			}
			catch (Exception e) {
				AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: "+e.getMessage());
				return true;
			}
		}
		
		/**
		 * Compares trimmed field text with the loaded account. The port is compared as a number,
		 * so "0993" equals 993. Any exception, such as views not yet built, reports no change.
		 */
		public boolean hasChanges() {
			try {
				int portField1 = remoteAccount._dest_port1;
				try { portField1 = Integer.parseInt(portField.getText().toString().trim()); } catch (Exception e) {}
				if (!nameField.getText().toString().trim().equals(remoteAccount.general_name)) return true;
				if (!protocolValues[protocolSpinner.getSelectedItemPosition()].equals(remoteAccount._connection_protocol1)) return true;
				if (!hostField.getText().toString().trim().equals(remoteAccount._dest_host)) return true;
				if (portField1!=remoteAccount._dest_port1) return true;
				if (!usernameField.getText().toString().trim().equals(remoteAccount._login_username)) return true;
				if (!passwordField.getText().toString().trim().equals(remoteAccount._login_password)) return true;
			}
			catch (Exception e) {
				
			}
			return false;
		}

	}
	
	
	/**
	 * Optional settings: display count, SSL verification, two timeouts and the start folder. They
	 * are loaded from the "_DataRemoteaccounts" argument and read back the same way as the General
	 * tab.
	 */
	public static class AdvancedTabFragment extends Fragment {

		ViewFactory formBuilder = new ViewFactory();
		DataRemoteaccounts remoteAccount = null;

		EditText displayAmountField;
		CheckBox sslVerificationBox;
		EditText connectTimeoutField;
		EditText socketTimeoutField;
		EditText startFolderField;
		
		@Override
		public void onDestroy() {
			super.onDestroy();
		}
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle arg2) {
			LinearLayout layout_base = formBuilder.createVerticalLayout(getActivity());
			ScrollView layout_scroll = formBuilder.createScrollView(getActivity());
			LinearLayout layout_inner = formBuilder.createVerticalLayout(getActivity());
			layout_scroll.addView(layout_inner);
			layout_base.addView(layout_scroll);
			layout_inner.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

			layout_inner.addView(formBuilder.createSeparatorTextView(getActivity(), "Only display last items"));
			// Loaded from a string field, so a blank stored value shows as blank.
			displayAmountField = formBuilder.createEditText(getActivity(),remoteAccount._display_amount_string);
			layout_inner.addView(displayAmountField);
			
			layout_inner.addView(formBuilder.createSpacerTextView(getActivity()));
			layout_inner.addView(formBuilder.createSeparatorTextView(getActivity(), "Connection"));
			sslVerificationBox = formBuilder.createCheckBox(getActivity(), "Enable SSL verification", remoteAccount._connection_enablesslverification1);
			layout_inner.addView(sslVerificationBox);
			
			layout_inner.addView(formBuilder.createSpacerTextView(getActivity()));
			layout_inner.addView(formBuilder.createTextView(getActivity(), "Connect timeout (ms)"));
			connectTimeoutField = formBuilder.createEditText(getActivity(),remoteAccount._connection_timeout1_string);
			layout_inner.addView(connectTimeoutField);

			layout_inner.addView(formBuilder.createSpacerTextView(getActivity()));
			layout_inner.addView(formBuilder.createTextView(getActivity(), "Timeout (ms)"));
			socketTimeoutField = formBuilder.createEditText(getActivity(),remoteAccount._connection_sockettimeout1_string);
			layout_inner.addView(socketTimeoutField);

			layout_inner.addView(formBuilder.createSpacerTextView(getActivity()));
			layout_inner.addView(formBuilder.createTextView(getActivity(), "Start folder"));
			startFolderField = formBuilder.createEditText(getActivity(),remoteAccount._dest_startfolder);
			layout_inner.addView(startFolderField);
			
			return layout_base;
		}
		
		/**
		 * Numeric fields are normalised through parseInt: "0050" is stored as "50". Text that is
		 * not a number keeps the loaded value, so "abc" with "100" loaded gives "100".
		 */
		public DataRemoteaccounts fillAccount(DataRemoteaccounts remoteAccount2) {
			try {
				String connectTimeoutField1 = remoteAccount._connection_timeout1_string;
				try { connectTimeoutField1 = ""+Integer.parseInt(connectTimeoutField.getText().toString().trim()); } catch (Exception e) {}
				String socketTimeoutField1 = remoteAccount._connection_sockettimeout1_string;
				try { socketTimeoutField1 = ""+Integer.parseInt(socketTimeoutField.getText().toString().trim()); } catch (Exception e) {}
				String displayAmountField1 = remoteAccount._display_amount_string;
				try { displayAmountField1 = ""+Integer.parseInt(displayAmountField.getText().toString().trim()); } catch (Exception e) {}
				// A blank field stores "" rather than the loaded fallback, so a setting can be
				// cleared.
				if (connectTimeoutField.getText().toString().trim().equals(""))
					connectTimeoutField1 = "";
				if (socketTimeoutField.getText().toString().trim().equals(""))
					socketTimeoutField1 = "";
				if (displayAmountField.getText().toString().trim().equals(""))
					displayAmountField1 = "";

				remoteAccount2._connection_enablesslverification1 = sslVerificationBox.isChecked();
				remoteAccount2._connection_timeout1_string = connectTimeoutField1;  
				remoteAccount2._connection_sockettimeout1_string = socketTimeoutField1;
				remoteAccount2._display_amount_string = displayAmountField1;
				remoteAccount2._dest_startfolder = startFolderField.getText().toString().trim();
			} catch (Exception e) {}
			return remoteAccount2;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			try {
				if (getArguments()!=null) {
					remoteAccount = (DataRemoteaccounts)getArguments().getSerializable("_DataRemoteaccounts");
				}
			} catch (Exception e) {}
			if (remoteAccount == null)
				remoteAccount = new DataRemoteaccounts();
		}
		
		public boolean validateInput() {
			try {
				// The trimmed start folder must both start and end with "/". "/" alone and
				// "/INBOX/" pass; "INBOX", "/INBOX" and an empty field fail.
				if (!startFolderField.getText().toString().trim().startsWith("/") || !startFolderField.getText().toString().trim().endsWith("/")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid start folder which starts and ends with a / on the 'Advanced' tab.");
					return true;
				}
				
				
				return false;
			}
			catch (Exception e) {
				AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Advanced' tab: "+e.getMessage());
				return true;
			}
		}
		
		/**
		 * Compares raw trimmed text, unlike fillAccount, so typing "0050" over a stored "50"
		 * counts as a change even though saving would store "50".
		 */
		public boolean hasChanges() {
			try {
				if (!displayAmountField.getText().toString().trim().equals(remoteAccount._display_amount_string)) return true;
				if (sslVerificationBox.isChecked() != remoteAccount._connection_enablesslverification1) return true;
				if (!connectTimeoutField.getText().toString().trim().equals(remoteAccount._connection_timeout1_string)) return true;
				if (!socketTimeoutField.getText().toString().trim().equals(remoteAccount._connection_sockettimeout1_string)) return true;
				if (!startFolderField.getText().toString().trim().equals(remoteAccount._dest_startfolder)) return true;
			}
			catch (Exception e) {
				
			}
			return false;
		}
		
	}
}
