/*
 * Edits one remote account of the styx type on two tabs, General and Advanced, and returns it to
 * the caller. onCreate takes the account, the account list and the save settings from the intent
 * extras and then from saved state, which wins when present, and fills in defaults for any that
 * are missing. It hands all three in one bundle to both tab fragments, and each fragment prefills
 * its fields from the account in its arguments. The activity finds the fragments by tags built
 * from the pager id and tab position, and calls their validate, hasChanges and fillAccount
 * methods, General first and then Advanced. Save writes the fields into the held account and
 * returns it with RESULT_OK, Test builds a temporary account for RemoteAccountTester, and back and
 * home go through confirmClose.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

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

public class viewRemoteaccountStyx extends androidx.appcompat.app.AppCompatActivity {
	
	/**
	 * Created in onCreate; its id R.id.pager is the same id passed to AppUtils.getFragmentTag when
	 * the tab fragments are looked up.
	 */
	ViewPager pager;
	ActionBarPagerAdapter tabManager;
	
	/**
	 * Default title, replaced in onCreate by the type's name when AccountIcons has an entry for
	 * typeKey.
	 */
	String title = "Styx Client";
	/**
	 * Stamped on new and test accounts, returned as "_servertype" on save, and used to look up the
	 * type's name and icon.
	 */
	String typeKey = "styx1";
	
	/**
	 * Advanced tab, holding the max message size and the start folder.
	 */
	public static class AdvancedTabFragment extends Fragment {
		
		ViewFactory layoutBuilder = new ViewFactory();
		/**
		 * Set in onCreate from the arguments; it is both the source of the prefilled values and
		 * the baseline that hasChanges compares against.
		 */
		DataRemoteaccounts remoteAccount = null;
		
		/**
		 * Both fields exist only after onCreateView; before that, the methods that read them fail
		 * inside their own catch blocks.
		 */
		EditText maxMessageSizeField;
		EditText startFolderField;
		
		@Override
		public void onDestroy() {
			super.onDestroy();
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
			// An outer column holds a scroll view, which holds the content column, so a long form
			// scrolls inside the page.
			LinearLayout mainScroll = layoutBuilder.createLinearLayout(getActivity());
				ScrollView mainScrollScroller = layoutBuilder.createScrollView(getActivity());
				LinearLayout mainLayout = layoutBuilder.createLinearLayout(getActivity());
				mainScrollScroller.addView(mainLayout);
				mainScroll.addView(mainScrollScroller);
			
			mainLayout.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);
			
			mainLayout.addView(layoutBuilder.createHeader(getActivity(), "Max message size (bytes)"));
			maxMessageSizeField = layoutBuilder.createEditText(getActivity(), remoteAccount._other_maxmessagesize1_string);
			mainLayout.addView(maxMessageSizeField);
			
			mainLayout.addView(layoutBuilder.createSpacer(getActivity()));
			mainLayout.addView(layoutBuilder.createHeader(getActivity(), "Connection"));
			mainLayout.addView(layoutBuilder.createSpacer(getActivity()));
			
			mainLayout.addView(layoutBuilder.createLabel(getActivity(), "Start folder"));
			startFolderField = layoutBuilder.createEditText(getActivity(), remoteAccount._dest_startfolder);
			mainLayout.addView(startFolderField);
			
			return mainScroll;
		}
		
		/**
		 * Writes this tab's fields into the given account and returns the same object. Max message
		 * size is trimmed and parsed, so " 2048 " becomes "2048" and "007" becomes "7", while a
		 * value that won't parse, such as "abc", keeps the baseline string. Any exception is
		 * swallowed, so fields written before it stay written.
		 */
		public DataRemoteaccounts fillAccount(DataRemoteaccounts server) {
			try {
				String maxmessagesize = remoteAccount._other_maxmessagesize1_string;
				try {maxmessagesize = "" + Integer.parseInt(maxMessageSizeField.getText().toString().trim());} catch (Exception e) {}
				server._other_maxmessagesize1_string = maxmessagesize;

				server._dest_startfolder = startFolderField.getText().toString().trim();
			} catch (Exception e) {}
			return server;
		}
		
		@Override
		public void onCreate(Bundle bundle) {
			super.onCreate(bundle);
			// Missing or unreadable arguments fall through to an empty account, so onCreateView
			// never reads fields of a null account.
			try {
				if (getArguments() != null)
					remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
			} catch (Exception e) {}
			if (remoteAccount==null)
				remoteAccount = new DataRemoteaccounts();
		}
		
		/**
		 * Returns true when there is an error, after showing an alert, and false when the input is
		 * valid. The start folder must begin and end with a slash: "/" alone passes, and "/data"
		 * fails.
		 */
		public boolean validate() {
			try {
				if (startFolderField.getText().toString().trim().startsWith("/") && startFolderField.getText().toString().trim().endsWith("/"))
				{}
				else
				{
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid start folder which starts and ends with a / on the 'Advanced' tab.");
					return true;
				}
				
				return false;	
			} catch (Exception e) {AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Advanced' tab: " + e.getMessage());return true;}
		}
		
		/**
		 * An entry that doesn't parse counts as the baseline value, so a blank size against a
		 * blank baseline is not a change. A read that fails reports no change.
		 */
		public boolean hasChanges() {
			try {
				String maxmessagesize = remoteAccount._other_maxmessagesize1_string;
				try {maxmessagesize = "" + Integer.parseInt(maxMessageSizeField.getText().toString());} catch (Exception e) {}
				
				if (
					!maxmessagesize.equals(remoteAccount._other_maxmessagesize1_string) ||
					!startFolderField.getText().toString().trim().equals(remoteAccount._dest_startfolder)
					) return true;
			} catch (Exception e) {}
			return false;
		}
		
	}
	
	/**
	 * General tab, holding the name, host, port, the anonymous flag and the credentials.
	 */
	public static class GeneralTabFragment extends Fragment {		
		
		ViewFactory layoutBuilder = new ViewFactory();
		DataRemoteaccounts remoteAccount = null;
		
		/**
		 * Groups the username and password rows so one visibility switch hides or shows both.
		 */
		LinearLayout loginContainer;
		
		EditText nameField;
		EditText hostField;
		EditText portField;
		CheckBox anonymousCheck;
		EditText usernameField;
		EditText passwordField;
			
		@Override
		public void onDestroy() {
			super.onDestroy();
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
			LinearLayout mainScroll = layoutBuilder.createLinearLayout(getActivity());
				ScrollView mainScrollScroller = layoutBuilder.createScrollView(getActivity());
				LinearLayout mainLayout = layoutBuilder.createLinearLayout(getActivity());
				mainScrollScroller.addView(mainLayout);
				mainScroll.addView(mainScrollScroller);
				
			mainLayout.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);
			
			// Created before the checkbox listener, which refers to it.
			loginContainer = layoutBuilder.createLinearLayout(getActivity());
			
				mainLayout.addView(layoutBuilder.createHeader(getActivity(), "Name"));
				nameField = layoutBuilder.createEditText(getActivity(), remoteAccount.general_name);
				mainLayout.addView(nameField);
			
				mainLayout.addView(layoutBuilder.createSpacer(getActivity()));
				mainLayout.addView(layoutBuilder.createHeader(getActivity(), "Connection"));
				mainLayout.addView(layoutBuilder.createSpacer(getActivity()));
				
				mainLayout.addView(layoutBuilder.createLabel(getActivity(), "Host"));
				hostField = layoutBuilder.createEditText(getActivity(), remoteAccount._dest_host);
				mainLayout.addView(hostField);
					
				mainLayout.addView(layoutBuilder.createSpacer(getActivity()));
			
				mainLayout.addView(layoutBuilder.createLabel(getActivity(), "Port"));
				portField = layoutBuilder.createNumberEditText(getActivity(), remoteAccount._dest_port1,1,999999);
				mainLayout.addView(portField);
					
				mainLayout.addView(layoutBuilder.createSpacer(getActivity()));
				mainLayout.addView(layoutBuilder.createHeader(getActivity(), "Login"));
				
				// The listener reacts only to later toggles; the visibility that matches the
				// stored flag is set once at the end of onCreateView.
				anonymousCheck = layoutBuilder.createCheckBox(getActivity(), "Enable anonymous login", remoteAccount._login_anonymous);
				mainLayout.addView(anonymousCheck);
				// Anonymous login hides the username and password fields
				anonymousCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				    @Override
				    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked)
							loginContainer.setVisibility(View.GONE);
						else
							loginContainer.setVisibility(View.VISIBLE);
				    }
				});
				
				loginContainer.addView(layoutBuilder.createSpacer(getActivity()));
				loginContainer.addView(layoutBuilder.createLabel(getActivity(), "Username"));
				usernameField = layoutBuilder.createEditText(getActivity(), remoteAccount._login_username);
				loginContainer.addView(usernameField);
				loginContainer.addView(layoutBuilder.createSpacer(getActivity()));
				loginContainer.addView(layoutBuilder.createLabel(getActivity(), "Password"));
				passwordField = layoutBuilder.createEditText(getActivity(), remoteAccount._login_password);
				passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				loginContainer.addView(passwordField);
				
				// Starts hidden and is shown only when the stored account is not anonymous, giving
				// the same state the listener would.
				loginContainer.setVisibility(View.GONE);
				mainLayout.addView(loginContainer);
				if (!remoteAccount._login_anonymous)
					loginContainer.setVisibility(View.VISIBLE);
				
			return mainScroll;
		}
		
		/**
		 * Port falls back to the stored port when the text won't parse, so "21" gives 21 and ""
		 * keeps the old value. Username and password are copied even when anonymous login is
		 * checked.
		 */
		public DataRemoteaccounts fillAccount(DataRemoteaccounts server) {
			try {
				int port = remoteAccount._dest_port1;
				try {port = Integer.parseInt(portField.getText().toString().trim());} catch (Exception e) {}
				server.general_name = nameField.getText().toString().trim();
				server._dest_host = hostField.getText().toString().trim();
				server._dest_port1 = port;
				
				server._login_anonymous = anonymousCheck.isChecked();
				server._login_username = usernameField.getText().toString().trim();
				server._login_password = passwordField.getText().toString().trim();
			} catch (Exception e) {}
			return server;
		}
		
		@Override
		public void onCreate(Bundle bundle) {
			super.onCreate(bundle);
			try {
				if (getArguments() != null)
					remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
			} catch (Exception e) {}
			if (remoteAccount==null)
				remoteAccount = new DataRemoteaccounts();
		}
		
		/**
		 * Checks run in order and stop at the first failure: a non-empty name, a non-empty host, a
		 * host without "/" (so "example.com/x" is rejected), a non-blank port, and then a port
		 * above zero. Returns true on error, as on the Advanced tab.
		 */
		public boolean validate() {
			try {
				if (nameField.getText().toString().trim().equals(""))
				{AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");return true;}
				if (hostField.getText().toString().trim().equals(""))
				{AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid host on the 'General' tab.");return true;}
				if (hostField.getText().toString().trim().contains("/"))
				{AppUtils.showAlert(getActivity(), "Error", "The host can not contain '/' on the 'General' tab.");return true;}
				
				if (portField.getText().toString().trim().equals(""))
				{AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid port on the 'General' tab.");return true;}
				// A port that doesn't parse keeps the stored port, so the check below applies to
				// that value.
				int port = remoteAccount._dest_port1;
				try {port = Integer.parseInt(portField.getText().toString());} catch (Exception e) {}
				if (port<=0)
				{AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid port on the 'General' tab.");return true;}
				
				return false;	
			} catch (Exception e) {AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: " + e.getMessage());return true;}
		}
		
		/**
		 * Any one differing field reports a change. The port is compared after the same
		 * parse-with-fallback that fillAccount uses.
		 */
		public boolean hasChanges() {
			try {
				int port = remoteAccount._dest_port1;
				try {port = Integer.parseInt(portField.getText().toString().trim());} catch (Exception e) {}
				
				if (!nameField.getText().toString().trim().equals(remoteAccount.general_name)) return true;
				if (!hostField.getText().toString().trim().equals(remoteAccount._dest_host)) return true;
				if (port!=remoteAccount._dest_port1) return true;
				
				if (anonymousCheck.isChecked()!=remoteAccount._login_anonymous) return true;
				if (!usernameField.getText().toString().trim().equals(remoteAccount._login_username)) return true;
				if (!passwordField.getText().toString().trim().equals(remoteAccount._login_password)) return true;
			} catch (Exception e) {}
			return false;
		}
		
	}
	
	/**
	 * The account being edited; only save replaces it, with the filled-in version.
	 */
	DataRemoteaccounts remoteAccount = null;
	/**
	 * Passed to the tabs, kept across recreation and handed to the connection tester.
	 */
	DataSaveSettings saveSettings = null;
	/**
	 * In this activity it is only passed to the tabs and kept across recreation.
	 */
	ArrayList<DataRemoteaccounts> remoteAccounts = null;		
	
	/**
	 * Back goes through the same unsaved-changes check as the home button.
	 */
	@Override
	public void onBackPressed() {
		confirmClose();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before setContentView, and the theme is applied
		// before super.onCreate.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
		try {
			if (getIntent().getExtras()!=null) {
				remoteAccount = (DataRemoteaccounts)getIntent().getExtras().getSerializable("_DataRemoteaccounts");
				
				remoteAccounts = (ArrayList<DataRemoteaccounts>)getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");

				saveSettings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) {}
		// Read after the extras, so after recreation the saved copies take the place of those from
		// the intent.
		try {
			if (savedInstanceState!=null) {
				remoteAccounts = (ArrayList<DataRemoteaccounts>)savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
				remoteAccount = (DataRemoteaccounts)savedInstanceState.getSerializable("_DataRemoteaccounts");
				saveSettings = (DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) {}
		if (remoteAccounts==null)
			remoteAccounts = new ArrayList<DataRemoteaccounts>();

		// A new account gets the styx type key, port 9876 and an empty max message size.
		if (remoteAccount==null) {
			remoteAccount = new DataRemoteaccounts();
			
			remoteAccount.general_remoteaccounttype = typeKey;
			remoteAccount._dest_port1 = 9876;
			remoteAccount._other_maxmessagesize1_string = "";
		}
		if (saveSettings==null)
			saveSettings = new DataSaveSettings();
		
		// Without an entry for typeKey, the title stays "Styx Client" and no icon is set.
		if (AccountIcons.getAccountTypes(viewRemoteaccountStyx.this).get(typeKey)!=null) {
			DataRemoteAccountsTypes accountTypes = AccountIcons.getAccountTypes(viewRemoteaccountStyx.this).get(typeKey);
			title = accountTypes._remoteaccount_name1;
			getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(viewRemoteaccountStyx.this, accountTypes._remoteaccount_type1));
		}
		
		//Get the actionbar
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this)+title);
		getSupportActionBar().setNavigationMode(2);

		setSupportProgressBarIndeterminateVisibility(false);
		//Create a new ViewPager
		pager = new ViewPager(this);
		pager.setId(R.id.pager);
		// A limit of 20 is above the two tabs, so both fragments stay attached and their fields
		// remain readable when the other tab is shown.
		pager.setOffscreenPageLimit(20);
		setContentView(pager);
		tabManager = new ActionBarPagerAdapter(this, pager);
		
		//Add tabs
		Bundle b;
		// Both tabs get the same bundle, holding the account, the list and the settings; the
		// fragments read only the account from it.
		b = new Bundle();
		b.putSerializable("_DataRemoteaccounts", remoteAccount);
		b.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
		b.putSerializable("_DataSaveSettings", saveSettings);
		tabManager.addTab(getSupportActionBar().newTab().setText("General"), GeneralTabFragment.class, b);
		
		tabManager.addTab(getSupportActionBar().newTab().setText("Advanced"), AdvancedTabFragment.class, b);
		
		// Restores the tab that was selected before recreation, ignoring any failure.
		if (savedInstanceState!=null) {
			try {getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));} catch (Exception e) {}
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 and 2 are the ones onOptionsItemSelected dispatches on.
		MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark), 5);
		MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Test").setIcon(R.drawable.ic_action_about_dark), 5);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
        // Save and Test run only when validate returns false; home goes to confirmClose; other
        // items go to the superclass.
        if (item.getItemId()==android.R.id.home)
            confirmClose();
        else if (item.getItemId()==1) {
        	if (!validate())
        		save();
        } else if (item.getItemId()==2) {
        	if (!validate())
        		test();
        } else return super.onOptionsItemSelected(item);
        return true;
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			// Keeps the selected tab and the three objects so onCreate can restore them after
			// recreation.
			outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			outState.putSerializable("_DataRemoteaccounts", remoteAccount);
			outState.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
			outState.putSerializable("_DataSaveSettings", saveSettings);
		} catch (Exception e) {}
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Returns true on any error. General is checked first, so only the first failing tab's alert
	 * is shown. If a fragment can't be found, the call on it throws, the catch shows an alert and
	 * the method returns true.
	 */
	public boolean validate() {
		try {
			GeneralTabFragment f = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedTabFragment f1 = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			
			if (f.validate())
				return true;

			if (f1.validate())
				return true;

			return false;	
		} catch (Exception e) {AppUtils.showAlert(viewRemoteaccountStyx.this, "Error", "An error occured during the validation: " + e.getMessage());return true;}
	}
	
	/**
	 * A fragment that can't be found makes this report no changes, so the activity closes without
	 * asking.
	 */
	public boolean hasChanges() {
		try {
			GeneralTabFragment f = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedTabFragment f1 = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			
			if (f.hasChanges()) return true;
			if (f1.hasChanges()) return true;
		} catch (Exception e) {}
		return false;
	}
	
	/**
	 * Fills the held account from General and then Advanced. The creation time is set only when it
	 * is below 1, that is, not set yet, while the edit time is set on every save. The caller
	 * receives the account and the type key with RESULT_OK.
	 */
	public void save() {
		try {
			GeneralTabFragment f = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedTabFragment f1 = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			
			remoteAccount = f.fillAccount(remoteAccount);
			remoteAccount = f1.fillAccount(remoteAccount);
			
			if (remoteAccount.statistics_created<1)
				remoteAccount.statistics_created = new Date().getTime();
			remoteAccount.statistics_edited = new Date().getTime();
			
		    Intent intent = new Intent();
		    intent.putExtra("_DataRemoteaccounts", remoteAccount);
		    intent.putExtra("_servertype", typeKey);
		    setResult(Activity.RESULT_OK, intent);
		    finish();
		} catch (Exception e) {AppUtils.showAlert(viewRemoteaccountStyx.this, "Error", "An error occured during the saving: " + e.getMessage());}
	}
	
	/**
	 * Builds a fresh account with the type key and the held account's unique id, then fills it
	 * from both tabs, so the held account is never changed by a test. Errors while filling are
	 * swallowed, and the tester still runs with whatever was filled.
	 */
	public void test() {
		DataRemoteaccounts tmpRemoteAccount = new DataRemoteaccounts();
		
		try {
			tmpRemoteAccount.general_remoteaccounttype = typeKey;
			tmpRemoteAccount.general_uniqueid = remoteAccount.general_uniqueid;
			
			GeneralTabFragment f = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedTabFragment f1 = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			
			tmpRemoteAccount = f.fillAccount(tmpRemoteAccount);
			tmpRemoteAccount = f1.fillAccount(tmpRemoteAccount);
		} catch (Exception e) {}
		RemoteAccountTester.testConnection(viewRemoteaccountStyx.this, saveSettings, tmpRemoteAccount);
	}
	
	/**
	 * Without changes the activity closes at once with RESULT_CANCELED. With changes, Save runs
	 * validate and then save, so a failed validation keeps the screen open. Disregard cancels and
	 * closes, and dismissing the dialog keeps editing.
	 */
	public void confirmClose() {
	    if (this.hasChanges()) {
	    	new AlertDialog.Builder(viewRemoteaccountStyx.this)
		    .setTitle("Save")
		    .setMessage("Do you want to save or disregard all the made changes and close?")
		    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		    		if (!validate())
		    			save();
		        }
		    })
		    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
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
	
}
