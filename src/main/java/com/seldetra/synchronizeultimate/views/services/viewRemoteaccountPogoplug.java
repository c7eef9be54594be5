/*
 * Edits one remote account of a fixed type in a two-tab screen and returns it to the caller as the
 * activity result. onCreate takes the account, an account list and save settings from the intent
 * or saved state, fills in defaults, and passes them to both tab fragments in one argument bundle.
 * The General tab holds the name, email and password, and the Advanced tab holds the charset,
 * connection flags, timeouts, start folder and user agent. Save and Test find both fragments by
 * their pager tags, validate them, and have them write their view values into an account object.
 * Back and Up ask for confirmation when a tab's views differ from the account.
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

public class viewRemoteaccountPogoplug extends androidx.appcompat.app.AppCompatActivity {
 
	/**
	 * Pager hosting the two tab fragments; its id is also what the fragment tag lookups are built
	 * from.
	 */
	ViewPager  mViewPager;
	ActionBarPagerAdapter mTabsAdapter;
    /**
     * serverName is the default title, replaced in onCreate when AccountIcons knows serverType;
     * serverType is the lookup key, is stamped on new accounts and is returned with the result.
     */
    String serverName, serverType;
	/**
	 * Account being edited; it is only changed in save(), right before the activity finishes.
	 */
	DataRemoteaccounts ra=null;
	DataSaveSettings ss=null;
    /**
     * The account list is only forwarded to the General tab, and the save settings are forwarded
     * to the tabs and the connection tester.
     */
    ArrayList<DataRemoteaccounts> raa=null;
	
	/**
	 * Back goes through the same change check as the Up button instead of finishing at once.
	 */
	@Override
	public void onBackPressed() {
		closeWithConfirmation();
	}

    /**
     * Defaults that onCreate may replace from the intent, saved state or the account type table.
     */
    public viewRemoteaccountPogoplug(){
        serverName = "Pogoplug Client";
        serverType = "pogoplug1";
        ra = null;
        ss = null;
        raa = null;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The window feature request and the theme come before super.onCreate so they apply when
		// the window and views are built.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	    ThemeHelper.applyTheme(this);
	    
		super.onCreate(savedInstanceState);
		
		// Reads the intent extras first; any read or cast failure is swallowed and leaves the
		// field null.
		try {
			if (this.getIntent().getExtras()!=null) {
				ra = (DataRemoteaccounts)this.getIntent().getExtras().getSerializable("_DataRemoteaccounts");
				raa = (ArrayList<DataRemoteaccounts>)this.getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
				ss = (DataSaveSettings)this.getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) { }
		// Values from a saved state replace those from the intent, so a recreated activity resumes
		// with what onSaveInstanceState stored.
		try {
			if (savedInstanceState!=null) {
				raa = (ArrayList<DataRemoteaccounts>)savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
				ra = (DataRemoteaccounts)savedInstanceState.getSerializable("_DataRemoteaccounts");
				ss = (DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) { }
		
		if (raa==null)
			raa = new ArrayList<DataRemoteaccounts>();
		// A brand-new account gets this screen's type, SSL verification on and a default user
		// agent, which the Advanced tab then shows.
		if (ra==null) {
			ra = new DataRemoteaccounts();
			ra.general_remoteaccounttype = serverType;
            ra._connection_enablesslverification1 = true;
            ra._connection_useragent1 = "seldetra";
		}
		if (ss==null) {
			ss = new DataSaveSettings();
		}
		
		// Only a type known to AccountIcons changes the title and icon; otherwise the
		// constructor's name stays and no icon is set.
		if (AccountIcons.getAccountTypes(this).get(serverType)!=null) {
			DataRemoteAccountsTypes dratl = AccountIcons.getAccountTypes(this).get(serverType);
			serverName = dratl._remoteaccount_name1;
			getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this, dratl._remoteaccount_type1));
		}
		
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);		
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		
		getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this)+serverName);        
		// Mode 2 is ActionBar tab navigation, which the tabs added through ActionBarPagerAdapter
		// need in order to show.
		getSupportActionBar().setNavigationMode(2);
		setSupportProgressBarIndeterminateVisibility(false);
		
		mViewPager = new ViewPager(this);
		mViewPager.setId(R.id.pager);
		// With a limit of 20, both pages stay created, so the tag lookups in validate, save, test
		// and hasChanges can find both fragments even if the Advanced tab was never opened.
		mViewPager.setOffscreenPageLimit(20);
		setContentView(mViewPager);
		
		mTabsAdapter = new ActionBarPagerAdapter(this, mViewPager);
		// Both tabs receive this same bundle, and each reads only the keys it uses.
		Bundle args = new Bundle();
		args.putSerializable("_serverfullname", serverName);
		args.putSerializable("_servertype", serverType);
		args.putSerializable("_DataRemoteaccounts", ra);
		args.putSerializable("_DataRemoteaccounts_Array", raa);
		args.putSerializable("_DataSaveSettings", ss);
		
		// The order here fixes General as page 0 and Advanced as page 1, which every
		// getFragmentTag(R.id.pager, n) lookup relies on.
		mTabsAdapter.addTab(getSupportActionBar().newTab().setText("General"), GeneralTab.class, args);
		mTabsAdapter.addTab(getSupportActionBar().newTab().setText("Advanced"), AdvancedTab.class, args);

		if (savedInstanceState!=null) {
			try {
				// Restores the tab that was selected; a stored index that cannot be selected is
				// ignored.
				getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
			} catch (Exception e) { }
		}
	}
	
	
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 and 2 are the ones onOptionsItemSelected dispatches to save() and test().
        MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Test").setIcon(R.drawable.ic_action_about_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == android.R.id.home) {
			closeWithConfirmation();
		} else if (item.getItemId() == 1) {
			// validateInputs returns true for invalid input and has already shown an alert, so the
			// empty branch just stops; the action runs only on false.
			if (validateInputs()) { }
			else
				save();
		} else if (item.getItemId() == 2) {
			if (validateInputs()) { }
			else
				test();
		} else {
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			// Stores the tab index and the three objects; ra still holds the last saved values,
			// not unsaved edits in the views.
			outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			outState.putSerializable("_DataRemoteaccounts", ra);
			outState.putSerializable("_DataRemoteaccounts_Array", raa);
			outState.putSerializable("_DataSaveSettings", ss);
		} catch (Exception e) { }
		super.onSaveInstanceState(outState);
	}
	
	// Returns true when one of the tabs holds invalid input.
	public boolean validateInputs() {
		try {
			// General is checked before Advanced, so only the first failing tab's alert appears. A
			// missing fragment (null from the lookup) throws on the call below, is reported as an
			// error and counts as invalid.
			GeneralTab fragmentGeneral = (GeneralTab)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager,0));
			AdvancedTab fragmentAdvanced = (AdvancedTab)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager,1));
			
			if (fragmentGeneral.validateGeneral()) { return true; }
			else if (fragmentAdvanced.validateAdvanced()) { return true; }
			else { return false; }
		} catch (Exception e) {
			AppUtils.showAlert(this, "Error", "An error occured during the validation: "+e.getMessage());
			return true;
		}
	}
	
	public boolean hasChanges() {
		// Any failure, such as a fragment not being found, counts as no changes, so closing then
		// proceeds without a prompt.
		try {
			GeneralTab fragmentGeneral = (GeneralTab)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager,0));
			AdvancedTab fragmentAdvanced = (AdvancedTab)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager,1));
			if (fragmentGeneral.hasChanges()) { return true; }
			if (fragmentAdvanced.hasChanges()) { return true; }
		} catch (Exception e) { }
		return false;
	}
	
	public void save() {
		try {
			GeneralTab fragmentGeneral = (GeneralTab)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager,0));
			AdvancedTab fragmentAdvanced = (AdvancedTab)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager,1));
			
			// Both tabs write into the same object in turn; General sets the name and login, and
			// Advanced sets the charset, connection and folder fields.
			ra = fragmentGeneral.saveGeneralSettings(ra);
			ra = fragmentAdvanced.saveAdvancedSettings(ra);
    		// The creation time is set only when it is still unset (below 1, e.g. 0 on a new
    		// account), while the edit time is refreshed on every save.
    		if (ra.statistics_created<1)
    			ra.statistics_created = new Date().getTime();
    		ra.statistics_edited = new Date().getTime();
    		
			// The caller gets the updated account and its type; if an exception occurs, an alert
			// is shown and the activity stays open.
			Intent data = new Intent();
			data.putExtra("_DataRemoteaccounts", ra);
			data.putExtra("_servertype", serverType);
			setResult(RESULT_OK, data);
			finish();
		} catch (Exception e) {
			AppUtils.showAlert(this, "Error", "An error occured during the saving: "+e.getMessage());
		}
	}
	
	public void test() {
		// Tests against a fresh object so that unsaved edits never reach ra; only the type and
		// unique id are copied from the stored account.
		DataRemoteaccounts dra = new DataRemoteaccounts();
		try {
			dra.general_remoteaccounttype = serverType;
			dra.general_uniqueid = ra.general_uniqueid;
			
			GeneralTab fragmentGeneral = (GeneralTab)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager,0));
			AdvancedTab fragmentAdvanced = (AdvancedTab)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager,1));
			
			dra = fragmentGeneral.saveGeneralSettings(dra);
			dra = fragmentAdvanced.saveAdvancedSettings(dra);
		} catch (Exception e) { }
		
		RemoteAccountTester.testConnection(this, ss, dra);
	}
	
	
	public void closeWithConfirmation() {
		if (hasChanges()) {
			(new AlertDialog.Builder(this)).setTitle("Save").setMessage("Do you want to save or disregard all the made changes and close?").setPositiveButton("Save", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	// Save from the dialog still validates; on invalid input an alert is shown and
			    	// the activity stays open for correction.
			    	if (validateInputs()) { }
					else
						save();
			    }
			}).setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	// Disregard drops all edits and reports cancellation without data.
			    	setResult(RESULT_CANCELED, null);
			    	finish();
			    }
			}).setCancelable(true).create().show();            				                	
		} else {
	    	// With nothing changed, the screen closes at once as cancelled.
	    	setResult(RESULT_CANCELED, null);
	    	finish();
		}
	}
	
	
	
	
	
	/**
	 * First tab: shows the account name and login fields, and writes them back on demand for save
	 * and test.
	 */
	public static class GeneralTab extends Fragment {
		
		EditText nameEdit;
		EditText usernameEdit;
		EditText passwordEdit;
		/**
		 * Builds the views, headers, labels and spacers this tab lays out in code.
		 */
		ViewFactory uiFactory = new ViewFactory();
		/**
		 * Set in onCreate from the arguments; it is the baseline that hasChanges compares against.
		 */
		DataRemoteaccounts ra=null;
		ArrayList<DataRemoteaccounts> raa=null;
		DataSaveSettings ss=null;
 	    
	    @Override
	    public void onDestroy() {
	        super.onDestroy();
	    }
	    
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			LinearLayout ll_a = uiFactory.createLinearLayout(getActivity());
			
			ScrollView scl = uiFactory.createScrollView(getActivity());
			LinearLayout ll = uiFactory.createLinearLayout(getActivity());
			
			scl.addView(ll);
			ll_a.addView(scl);
			
			// Horizontal padding of 10 dp is converted to pixels for the current screen density.
			ll.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);
			
			ll.addView(uiFactory.createHeader(getActivity(), "Name"));
			// The stored fields seed the views; hasChanges compares the trimmed view text against
			// these same fields.
			nameEdit = uiFactory.createEditText(getActivity(), ra.general_name);
			ll.addView(nameEdit);
			
			ll.addView(uiFactory.createSpacer(getActivity()));
			ll.addView(uiFactory.createHeader(getActivity(), "Login"));
			
			ll.addView(uiFactory.createSpacer(getActivity()));
			ll.addView(uiFactory.createLabel(getActivity(), "Email"));
			usernameEdit = uiFactory.createEditText(getActivity(), ra._login_username);
			ll.addView(usernameEdit);
			
			ll.addView(uiFactory.createSpacer(getActivity()));
			ll.addView(uiFactory.createLabel(getActivity(), "Password"));
			passwordEdit = uiFactory.createEditText(getActivity(), ra._login_password);
			// Masks the password while it is typed.
			passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			ll.addView(passwordEdit);
			
			return ll_a;
		}
		
		/**
		 * Writes trimmed view text into the given object and returns that same object. An
		 * exception part-way leaves the earlier fields written and the later ones as they were.
		 */
		public DataRemoteaccounts saveGeneralSettings(DataRemoteaccounts dra) {
			try {
				dra.general_name = nameEdit.getText().toString().trim();
				dra._login_username = usernameEdit.getText().toString().trim();
				dra._login_password = passwordEdit.getText().toString().trim();
			} catch (Exception e) { }
			return dra;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			try {
				if (getArguments()!=null) {
					getArguments().getString("_serverfullname");
					getArguments().getString("_servertype");
					ra = (DataRemoteaccounts)getArguments().getSerializable("_DataRemoteaccounts");
					raa = (ArrayList<DataRemoteaccounts>)getArguments().getSerializable("_DataRemoteaccounts_Array");
					ss = (DataSaveSettings)getArguments().getSerializable("_DataSaveSettings");
				}
			} catch (Exception e) { }
			// Defaults ensure onCreateView can read ra fields without a null check, even when the
			// arguments are absent or unreadable.
			if (ra==null)
				ra = new DataRemoteaccounts();
			if (ss==null)
				ss = new DataSaveSettings();
			if (raa==null)
				raa = new ArrayList<DataRemoteaccounts>();
		}
		
		/**
		 * Checks name, username and password in that order and alerts on the first one that is
		 * empty after trimming, e.g. "   " becomes "" and fails. Returns true when invalid.
		 */
		public boolean validateGeneral() {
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
				} else {
					return false;
				}
			} catch (Exception e) {
				AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: "+e.getMessage());
				return true;
			}
		}
		
		/**
		 * Any trimmed text that differs from the stored field counts as a change; a null stored
		 * field never equals the text, so it always counts as changed. Failures report no change.
		 */
		public boolean hasChanges() {
			try {
				if (!nameEdit.getText().toString().trim().equals(ra.general_name))
					return true;
				if (!usernameEdit.getText().toString().trim().equals(ra._login_username))
					return true;
				if (!passwordEdit.getText().toString().trim().equals(ra._login_password))
					return true;
				return false;
			} catch (Exception e) { }
			return false;
		}
		
	}
	
	
	/**
	 * Second tab: charset choice, connection flags, timeouts, start folder and user agent, written
	 * back on demand for save and test.
	 */
	public static class AdvancedTab extends Fragment {
		Spinner charsetSpinner;
		String charsetNames[], charsetValues[];
		CheckBox keepAliveCheck, followRedirectsCheck, sslVerifyCheck;
		EditText connectTimeoutEdit, readTimeoutEdit, userAgentEdit, startFolderEdit;
		ViewFactory uiFactory = new ViewFactory();
		/**
		 * Only the account is read from the arguments; it seeds the views and is the baseline for
		 * hasChanges and the timeout fallback.
		 */
		DataRemoteaccounts ra=null;
 	    
	    @Override
	    public void onDestroy() {
	        super.onDestroy();
	    }
	    
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			LinearLayout ll_a = uiFactory.createLinearLayout(getActivity());
			
			ScrollView scl = uiFactory.createScrollView(getActivity());
			LinearLayout ll = uiFactory.createLinearLayout(getActivity());
			
			scl.addView(ll);
			ll_a.addView(scl);
			
			ll.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);
			
			ll.addView(uiFactory.createHeader(getActivity(), "Charset"));
			charsetSpinner = new Spinner(getActivity());
			// Index 0 is an extra entry shown as "Automatic" with the value "", followed by every
			// available charset in sorted name order. Names and values are separate copies so they
			// line up by index, e.g. position 3 maps to the third charset name.
			ArrayList<String> arrayCharset = new ArrayList<String>();
			SortedMap<String, Charset> charsets = Charset.availableCharsets();
			arrayCharset.add("");
		    for (String charsetName : charsets.keySet())
		    	arrayCharset.add(charsetName);
		    charsetNames = arrayCharset.toArray(new String[0]);
		    charsetValues = arrayCharset.toArray(new String[0]);
			charsetNames[0] = "Automatic";
			charsetValues[0] = "";
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, charsetNames);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			charsetSpinner.setAdapter(adapter);
			// Selects the entry whose value equals the stored charset; with no match, for example
			// a null name, the spinner stays at position 0, "Automatic".
			for (int i=0;i<charsetValues.length;i++)
				if (charsetValues[i].equals(ra._charset_name)) {
					charsetSpinner.setSelection(i);
					break;
				}
			ll.addView(charsetSpinner);
				
			ll.addView(uiFactory.createSpacer(getActivity()));
			ll.addView(uiFactory.createHeader(getActivity(), "Connection"));
	
			// The checkboxes start from the stored booleans; hasChanges compares them directly.
			keepAliveCheck = uiFactory.createCheckBox(getActivity(), "Enable keep connections alive", ra._connection_keepalive1);
			ll.addView(keepAliveCheck);
			
			followRedirectsCheck = uiFactory.createCheckBox(getActivity(), "Enable follow redirects", ra._connection_followredirects1);
			ll.addView(followRedirectsCheck);
			
			sslVerifyCheck = uiFactory.createCheckBox(getActivity(), "Enable SSL verification", ra._connection_enablesslverification1);
			ll.addView(sslVerifyCheck);
			
			ll.addView(uiFactory.createSpacer(getActivity()));
			ll.addView(uiFactory.createLabel(getActivity(), "Connect timeout (ms)"));
			// The timeouts are kept as text; saveAdvancedSettings turns them into canonical
			// integers.
			connectTimeoutEdit = uiFactory.createEditText(getActivity(), ra._connection_timeout1_string);
			ll.addView(connectTimeoutEdit);
			
			ll.addView(uiFactory.createSpacer(getActivity()));
			ll.addView(uiFactory.createLabel(getActivity(), "Read timeout (ms)"));
			readTimeoutEdit = uiFactory.createEditText(getActivity(), ra._connection_readtimeout1_string);
			ll.addView(readTimeoutEdit);
			
			ll.addView(uiFactory.createSpacer(getActivity()));
			ll.addView(uiFactory.createLabel(getActivity(), "Start folder"));
			startFolderEdit = uiFactory.createEditText(getActivity(), ra._dest_startfolder);
			ll.addView(startFolderEdit);
			
			ll.addView(uiFactory.createSpacer(getActivity()));
			ll.addView(uiFactory.createLabel(getActivity(), "User agent"));
			userAgentEdit = uiFactory.createEditText(getActivity(), ra._connection_useragent1);
			ll.addView(userAgentEdit);
			
			return ll_a;
		}
		
		public DataRemoteaccounts saveAdvancedSettings(DataRemoteaccounts dra) {
			try {
				// Keep the previous values when the entered timeouts are not numbers.
				String timeout = ra._connection_timeout1_string;
				// Only text that parses as an int replaces the fallback, e.g. " 5000 " gives
				// "5000" and "007" gives "7", while "abc" or "" keeps the value this tab received
				// in its arguments.
				try { timeout = ""+Integer.parseInt(connectTimeoutEdit.getText().toString().trim()); } catch(Exception e) { }
				String readtimeout = ra._connection_readtimeout1_string;
				try { readtimeout = ""+Integer.parseInt(readTimeoutEdit.getText().toString().trim()); } catch(Exception e) { }

				// Maps the selected spinner position back to its value, so "Automatic" is stored
				// as "".
				dra._charset_name = charsetValues[charsetSpinner.getSelectedItemPosition()];
				
				dra._connection_keepalive1 = keepAliveCheck.isChecked();
				dra._connection_followredirects1 = followRedirectsCheck.isChecked();
				dra._connection_enablesslverification1 = sslVerifyCheck.isChecked();
				dra._connection_timeout1_string = timeout;
				dra._connection_readtimeout1_string = readtimeout;
				dra._dest_startfolder = startFolderEdit.getText().toString().trim();
				// An exception in this block leaves any fields not yet written as they were in
				// dra.
				dra._connection_useragent1 = userAgentEdit.getText().toString().trim();
			} catch (Exception e) { }
			return dra;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			try {
				// If the arguments are missing or the cast fails, the default below gives an empty
				// account instead.
				if (getArguments()!=null)
					ra = (DataRemoteaccounts)getArguments().getSerializable("_DataRemoteaccounts");
			} catch (Exception e) { }
			if (ra==null)
				ra = new DataRemoteaccounts();
		}
		
		/**
		 * The trimmed start folder must begin and end with "/": "/" and "/data/" pass, while
		 * "/data" and "" fail with an alert. Returns true when invalid.
		 */
		public boolean validateAdvanced() {
			try {
				if (startFolderEdit.getText().toString().trim().startsWith("/") && startFolderEdit.getText().toString().trim().endsWith("/")) {
					return false;
				} else {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid start folder which starts and ends with a / on the 'Advanced' tab.");
					return true;
				}
			} catch (Exception e) {
				AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Advanced' tab: "+e.getMessage());
				return true;
			}
		}
		
		public boolean hasChanges() {
			try {
				// Timeouts are compared as raw trimmed text, so typing "007" over a stored "7"
				// counts as a change even though saving would store "7" again.
				if (!charsetValues[charsetSpinner.getSelectedItemPosition()].equals(ra._charset_name))
					return true;
				if (keepAliveCheck.isChecked()!=ra._connection_keepalive1)
					return true;
				if (followRedirectsCheck.isChecked()!=ra._connection_followredirects1)
					return true;
				if (sslVerifyCheck.isChecked()!=ra._connection_enablesslverification1)
					return true;
				if (!connectTimeoutEdit.getText().toString().trim().equals(ra._connection_timeout1_string))
					return true;
				if (!readTimeoutEdit.getText().toString().trim().equals(ra._connection_readtimeout1_string))
					return true;
				if (!startFolderEdit.getText().toString().trim().equals(ra._dest_startfolder))
					return true;
				if (!userAgentEdit.getText().toString().trim().equals(ra._connection_useragent1))
					return true;
				return false;
			} catch (Exception e) { }
			return false;
		}
		
	}
	
	
	
}
