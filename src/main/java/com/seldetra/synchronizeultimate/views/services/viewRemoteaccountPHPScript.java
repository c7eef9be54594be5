/*
 * Hosts an editor for one remote account of the PHP script type, split over three swipeable tabs.
 * The activity takes the account, the account list and the save settings from its saved state or
 * launch intent, and fills in defaults for a new account. It hands all three to every tab through
 * one shared argument bundle. The General and Advanced fragments each build a form from that
 * account. The activity later finds both fragments by pager tag to validate them, detect changes,
 * and copy their fields into an account, either to return it to the caller or to test a connection
 * with it. The Script tab shows where to get the server script.
 */
package com.seldetra.synchronizeultimate.views.services;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.accounts.AppFlavor;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.classes.layout.ActionBarPagerAdapter;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.SortedMap;

/**
 * The edited account and its companions live in fields so onSaveInstanceState can store them. Each
 * tab fragment keeps its own reference, taken from its argument bundle, as the baseline for change
 * checks.
 */
public class viewRemoteaccountPHPScript extends AppCompatActivity {

	ViewPager pager;
	ActionBarPagerAdapter tabAdapter;
	
	/**
	 * Display name for the title; replaced by the registered name when AccountIcons knows
	 * _servertype.
	 */
	String _serverfullname = "PHP Script";
	/**
	 * Type key: it selects the icon and name, is stamped on new and test accounts, and goes back
	 * to the caller with the saved account.
	 */
	String _servertype = "phpscript1";
    DataRemoteaccounts _DataRemoteaccounts = null;
    DataSaveSettings _DataSaveSettings = null;
    ArrayList<DataRemoteaccounts> _DataRemoteaccounts_Array = null;
	
	/**
	 * Back follows the same path as the up button, so a back press with unsaved edits goes through
	 * confirmExit.
	 */
	@Override
	public void onBackPressed() {
		confirmExit();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before any content is set, so this call comes ahead
		// of setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
		
		// Extras are read first, and any saved state read below overrides them, so after a
		// rotation the values stored by onSaveInstanceState win. A missing key or failed cast is
		// ignored here, and the null checks that follow fill the gap.
		try {
			if (getIntent().getExtras()!=null){
				_DataRemoteaccounts = (DataRemoteaccounts) getIntent().getExtras().getSerializable("_DataRemoteaccounts");
				_DataRemoteaccounts_Array = (ArrayList<DataRemoteaccounts>) getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
				_DataSaveSettings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) {}
		try {
			if (savedInstanceState!=null){
				_DataRemoteaccounts_Array = (ArrayList<DataRemoteaccounts>) savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
				_DataRemoteaccounts = (DataRemoteaccounts) savedInstanceState.getSerializable("_DataRemoteaccounts");
				_DataSaveSettings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
			}			
		} catch (Exception e) {}
		
		// Any field still null after both sources gets a fresh instance, so the code below can use
		// it without checks.
		if (_DataRemoteaccounts_Array==null)
		{_DataRemoteaccounts_Array = new ArrayList<DataRemoteaccounts>();}
		// A missing account means a new one. It gets this type, a URL holding only the scheme
		// prefix and a placeholder token. SSL verification, server to server and timestamp
		// preservation start switched on, so the Advanced tab shows them checked.
		if (_DataRemoteaccounts==null)
		{_DataRemoteaccounts = new DataRemoteaccounts(); _DataRemoteaccounts.general_remoteaccounttype=_servertype; _DataRemoteaccounts._connection_enablesslverification1=true; _DataRemoteaccounts._dest_url="http://"; _DataRemoteaccounts._login_token="YOUR_TOKEN"; _DataRemoteaccounts._connection_enableserver2server1=true; _DataRemoteaccounts._preserve_timestamp=true;}
		if (_DataSaveSettings==null)
		{_DataSaveSettings = new DataSaveSettings();}

		// When the type is registered, its name replaces the default title and its icon is set;
		// otherwise the default name stays and no icon is set.
		if (AccountIcons.getAccountTypes(this).get(_servertype)!=null) {
			DataRemoteAccountsTypes temptemptype = AccountIcons.getAccountTypes(this).get(_servertype);
			_serverfullname = temptemptype._remoteaccount_name1;
			getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this,temptemptype._remoteaccount_type1));
		}
		
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this) + _serverfullname);
		// Tab navigation mode lets the pager adapter drive the action bar tabs.
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		setSupportProgressBarIndeterminateVisibility(false);
		// The pager is built in code, so it gets an id here; the same R.id.pager value is passed
		// to AppUtils.getFragmentTag whenever the tab fragments are looked up.
		pager = new ViewPager(this);
		pager.setId(R.id.pager);
		// With three tabs and a limit of 20, every tab fragment stays alive, so validate, save and
		// the change check can find the General and Advanced fragments even when their tab isn't
		// on screen.
		pager.setOffscreenPageLimit(20);
		setContentView(pager);
		tabAdapter = new ActionBarPagerAdapter(this, pager);
		
		// One bundle serves as the arguments of all three tabs; each fragment reads the keys it
		// needs in its own onCreate.
		Bundle tmpBunBundle = new Bundle();
		tmpBunBundle.putSerializable("_serverfullname", _serverfullname);
		tmpBunBundle.putSerializable("_servertype", _servertype);
		tmpBunBundle.putSerializable("_DataRemoteaccounts", _DataRemoteaccounts);
		tmpBunBundle.putSerializable("_DataRemoteaccounts_Array", _DataRemoteaccounts_Array);
		tmpBunBundle.putSerializable("_DataSaveSettings", _DataSaveSettings);
		// Tab order fixes positions 0 and 1, which the lookups use for General and Advanced;
		// putting another tab before them would make those casts fail.
		tabAdapter.addTab(getSupportActionBar().newTab().setText("General"), GeneralSettingsFragment.class, tmpBunBundle);
		tabAdapter.addTab(getSupportActionBar().newTab().setText("Advanced"), AdvancedSettingsFragment.class, tmpBunBundle);
		tabAdapter.addTab(getSupportActionBar().newTab().setText("Script"), PhpScriptInfoFragment.class, tmpBunBundle);

		// Restores the tab index saved under "tab". On first launch savedInstanceState is null,
		// the exception is ignored and the first tab stays selected.
		try {getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));} catch (Exception e) {}
		
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 and 2 are the ones onOptionsItemSelected checks for Save and Test.
		MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Test").setIcon(R.drawable.ic_action_about_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// validate returns true when it found a problem, so Save and Test run only when it returns
		// false; the alert it has shown explains the failure.
		if (item.getItemId()==android.R.id.home){
			confirmExit();
		} else if (item.getItemId()==1){
			if (!validate()) { save(); }
		} else if (item.getItemId()==2){
			if (!validate()) { runTest(); }
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			// onCreate reads back the selected tab index, and restores the three data fields in
			// preference to the intent extras.
			outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			outState.putSerializable("_DataRemoteaccounts", _DataRemoteaccounts);
			outState.putSerializable("_DataRemoteaccounts_Array", _DataRemoteaccounts_Array);
			outState.putSerializable("_DataSaveSettings", _DataSaveSettings);
		} catch (Exception e) {}
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Checks General first and stops at its first problem, then Advanced, and returns true on any
	 * error. Each fragment shows its own alert. An exception, including a fragment not found by
	 * its tag, becomes a generic alert and also counts as an error.
	 */
	public boolean validate(){
		try {
			GeneralSettingsFragment tmpGeneralSettingsFragment = (GeneralSettingsFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedSettingsFragment tmpAdvancedSettingsFragme = (AdvancedSettingsFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			if (tmpGeneralSettingsFragment.validateGeneral()) {return true;}
			if (tmpAdvancedSettingsFragme.validateAdvanced()) {return true;}
		} catch (Exception e) {
			AppUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage()); return true;
		}
		return false;
	}
	
	/**
	 * True if either form differs from the account it was built from. An exception here is
	 * swallowed and counts as no change, and confirmExit then closes without asking.
	 */
	public boolean hasUnsavedChanges(){
		try {
			GeneralSettingsFragment tmpGeneralSettingsFragment = (GeneralSettingsFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedSettingsFragment tmpAdvancedSettingsFragme = (AdvancedSettingsFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			if (tmpGeneralSettingsFragment.hasGeneralChanges()) {return true;}
			if (tmpAdvancedSettingsFragme.hasAdvancedChanges()) {return true;}
		} catch (Exception e) {}
		return false;
	}
	
	/**
	 * Both fragments write into the same account in turn, General first and then Advanced; each
	 * returns the object it was given.
	 */
	public void save(){
		try {
			GeneralSettingsFragment tmpGeneralSettingsFragment = (GeneralSettingsFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedSettingsFragment tmpAdvancedSettingsFragme = (AdvancedSettingsFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			
			_DataRemoteaccounts = tmpGeneralSettingsFragment.fillRemoteAccount(_DataRemoteaccounts);
			_DataRemoteaccounts = tmpAdvancedSettingsFragme.fillRemoteAccount(_DataRemoteaccounts);

			// Creation time is stamped only while it is still below 1, so an edited account keeps
			// its first value. The edit time moves to now, in milliseconds since the epoch.
			if (_DataRemoteaccounts.statistics_created < 1) {_DataRemoteaccounts.statistics_created = new Date().getTime();}
			_DataRemoteaccounts.statistics_edited = new Date().getTime();
			
			Intent intent=new Intent();
			intent.putExtra("_DataRemoteaccounts", _DataRemoteaccounts);
			intent.putExtra("_servertype", _servertype);
			// Result code -1 carries the filled account and type back to the caller, then the
			// activity closes. If anything above throws, an alert is shown and the activity stays
			// open.
			setResult(-1, intent);
			finish();
		} catch (Exception e) {
			AppUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
		}
	}
	
	/**
	 * Builds a fresh account from the current form contents, so a test leaves _DataRemoteaccounts
	 * and the change baselines untouched. Only the type and unique id come over from the edited
	 * account. If the forms can't be read, the test still runs with whatever was filled before the
	 * exception.
	 */
	public void runTest(){
		DataRemoteaccounts tmpacc = new DataRemoteaccounts();
		try {
			tmpacc.general_remoteaccounttype = _servertype;
			tmpacc.general_uniqueid = _DataRemoteaccounts.general_uniqueid;
			GeneralSettingsFragment tmpGeneralSettingsFragment = (GeneralSettingsFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedSettingsFragment tmpAdvancedSettingsFragme = (AdvancedSettingsFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			tmpacc = tmpGeneralSettingsFragment.fillRemoteAccount(tmpacc);
			tmpacc = tmpAdvancedSettingsFragme.fillRemoteAccount(tmpacc);
		} catch (Exception e) {}
		// RemoteAccountTester gets the save settings together with the temporary account.
		RemoteAccountTester.testConnection(this, _DataSaveSettings, tmpacc);
	}
	
	/**
	 * Without changes the activity closes at once with result 0 and no data. With changes, a
	 * dialog offers Save, which validates and then saves, or Disregard, which closes as in the
	 * unchanged case. If validation fails, the dialog closes and the editor stays open. Cancelling
	 * the dialog keeps the editor open.
	 */
	public void confirmExit(){
		if (hasUnsavedChanges()) {
			new AlertDialog.Builder(this)
		    .setTitle("Save")
		    .setMessage("Do you want to save or disregard all the made changes and close?")
		    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) { if (!validate()) {save();} } })
		    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) { setResult(0, null); finish(); } })
		    .setCancelable(true).create().show();
		}else {setResult(0, null); finish();}					
	}
	
	
	/**
	 * Builds the General form (name, URL, script login and optional .htaccess login) from its
	 * argument account. It also answers the activity's validation, change-check and fill calls.
	 */
	public static class GeneralSettingsFragment extends Fragment {
		
		ViewFactory layoutBuilder = new ViewFactory();
		
		/**
		 * Baseline account: the form is prefilled from it, and hasGeneralChanges compares against
		 * it.
		 */
		DataRemoteaccounts _DataRemoteaccounts = null;
	    ArrayList<DataRemoteaccounts> _DataRemoteaccounts_Array = null;
	    DataSaveSettings _DataSaveSettings = null;
		
		EditText urlInput,nameInput;
		
		/**
		 * Holds the username and password fields; hidden while anonymous login is checked.
		 */
		LinearLayout ftpLoginLayout;
		CheckBox ftpAnonymousCheck, ftpMd5Check;
		EditText ftpUsernameInput, ftpPasswordInput;
		
		/**
		 * Holds the .htaccess credentials; shown only while .htaccess login is checked.
		 */
		LinearLayout htaccessLoginLayout;
		CheckBox htaccessLoginCheck;
		EditText htaccessUsernameInput,htaccessPasswordInput;
		
		@Override
		public void onDestroy() {
			super.onDestroy();
		}
		
		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        LinearLayout basetable = layoutBuilder.createLinearLayout(getActivity());
			ScrollView scrollView = layoutBuilder.createScrollView(getActivity());
			LinearLayout rootLayout = layoutBuilder.createLinearLayout(getActivity());
			scrollView.addView(rootLayout);
			basetable.addView(scrollView);
			int padding = AppUtils.dpToPx(getActivity(), 10);
			rootLayout.setPadding(padding, 0, padding, 0);
			
			// Both sub-layouts are created up front so the checkbox listeners below can toggle
			// them.
			ftpLoginLayout = layoutBuilder.createLinearLayout(getActivity());
			htaccessLoginLayout = layoutBuilder.createLinearLayout(getActivity());
			
			rootLayout.addView(layoutBuilder.createHeader(getActivity(), "Name"));
			nameInput = layoutBuilder.createEditText(getActivity(), _DataRemoteaccounts.general_name);
			rootLayout.addView(nameInput);
			
			rootLayout.addView(layoutBuilder.createSpacer(getActivity()));
			rootLayout.addView(layoutBuilder.createHeader(getActivity(), "URL"));
			urlInput = layoutBuilder.createEditText(getActivity(), _DataRemoteaccounts._dest_url);
			rootLayout.addView(urlInput);
			
			rootLayout.addView(layoutBuilder.createSpacer(getActivity()));
			rootLayout.addView(layoutBuilder.createHeader(getActivity(), "Login"));
			
			ftpMd5Check = layoutBuilder.createCheckBox(getActivity(), "Enable MD5 encryption", _DataRemoteaccounts._login_md5_use);
			rootLayout.addView(ftpMd5Check);
			
			ftpAnonymousCheck = layoutBuilder.createCheckBox(getActivity(), "Enable anonymous login", _DataRemoteaccounts._login_anonymous);
			rootLayout.addView(ftpAnonymousCheck);
			// Checking anonymous login hides the credential fields, and unchecking shows them
			// again. The fields keep their text either way, and fillRemoteAccount still copies it.
			ftpAnonymousCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					if (arg1==true){ ftpLoginLayout.setVisibility(View.GONE); } else { ftpLoginLayout.setVisibility(View.VISIBLE); }
				}
			});
			ftpLoginLayout.addView(layoutBuilder.createSpacer(getActivity()));
			ftpLoginLayout.addView(layoutBuilder.createLabel(getActivity(), "Username"));
			ftpUsernameInput = layoutBuilder.createEditText(getActivity(), _DataRemoteaccounts._login_username);
			ftpLoginLayout.addView(ftpUsernameInput);
			ftpLoginLayout.addView(layoutBuilder.createSpacer(getActivity()));
			ftpLoginLayout.addView(layoutBuilder.createLabel(getActivity(), "Password"));
			ftpPasswordInput = layoutBuilder.createEditText(getActivity(), _DataRemoteaccounts._login_password);
			ftpPasswordInput.setInputType(129);
			ftpLoginLayout.addView(ftpPasswordInput);
			rootLayout.addView(ftpLoginLayout);
			// The listener reacts only to later clicks, so the starting visibility is set from the
			// stored flag here.
			if (_DataRemoteaccounts._login_anonymous==true){ ftpLoginLayout.setVisibility(View.GONE); }
			
			rootLayout.addView(layoutBuilder.createSpacer(getActivity()));
			rootLayout.addView(layoutBuilder.createHeader(getActivity(), "Login .htaccess"));
			
			htaccessLoginCheck = layoutBuilder.createCheckBox(getActivity(), "Enable .htaccess login", _DataRemoteaccounts._login_htaccess_enabled);
			rootLayout.addView(htaccessLoginCheck);
			// The reverse of the anonymous rule: the credentials are visible while this box is
			// checked.
			htaccessLoginCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					if (arg1==true){ htaccessLoginLayout.setVisibility(View.VISIBLE); } else { htaccessLoginLayout.setVisibility(View.GONE); }
				}
			});
			htaccessLoginLayout.addView(layoutBuilder.createSpacer(getActivity()));
			htaccessLoginLayout.addView(layoutBuilder.createLabel(getActivity(), "Username"));
			htaccessUsernameInput = layoutBuilder.createEditText(getActivity(), _DataRemoteaccounts._login_htaccess_username);
			htaccessLoginLayout.addView(htaccessUsernameInput);
			htaccessLoginLayout.addView(layoutBuilder.createSpacer(getActivity()));
			htaccessLoginLayout.addView(layoutBuilder.createLabel(getActivity(), "Password"));
			htaccessPasswordInput = layoutBuilder.createEditText(getActivity(), _DataRemoteaccounts._login_htaccess_password);
			htaccessPasswordInput.setInputType(129);
			htaccessLoginLayout.addView(htaccessPasswordInput);
			rootLayout.addView(htaccessLoginLayout);
			// Sets the starting visibility from the stored flag, since the listener only reacts to
			// later changes.
			if (_DataRemoteaccounts._login_htaccess_enabled==false){ htaccessLoginLayout.setVisibility(View.GONE); }

			return basetable;
	    }
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Reads the account, list and settings from the shared bundle. A missing bundle or bad
			// cast leaves them null, and they are replaced below, so onCreateView can read
			// _DataRemoteaccounts without a null check.
			try {
				if (getArguments()!=null){
					getArguments().getString("_serverfullname");
					getArguments().getString("_servertype");
					_DataRemoteaccounts = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
					_DataRemoteaccounts_Array = (ArrayList<DataRemoteaccounts>) getArguments().getSerializable("_DataRemoteaccounts_Array");
					_DataSaveSettings = (DataSaveSettings) getArguments().getSerializable("_DataSaveSettings");
				}
			} catch (Exception e) {}
			if (_DataRemoteaccounts==null)
			{_DataRemoteaccounts = new DataRemoteaccounts();}
			if (_DataSaveSettings==null)
			{_DataSaveSettings = new DataSaveSettings();}
			if (_DataRemoteaccounts_Array==null)
			{_DataRemoteaccounts_Array = new ArrayList<DataRemoteaccounts>();}
		}
		
		//special functions
		public DataRemoteaccounts fillRemoteAccount(DataRemoteaccounts tmpaccount){
			// Copies each General field into the given account, trimming text, and returns the
			// same object. If a view is still null, the exception stops copying at that point and
			// the account keeps what was set so far.
			try {
				tmpaccount.general_name = nameInput.getText().toString().trim();
				tmpaccount._dest_url = urlInput.getText().toString().trim();
				tmpaccount._login_anonymous = ftpAnonymousCheck.isChecked();
				tmpaccount._login_md5_use = ftpMd5Check.isChecked();
				tmpaccount._login_username = ftpUsernameInput.getText().toString().trim();
				tmpaccount._login_password = ftpPasswordInput.getText().toString().trim();
				tmpaccount._login_htaccess_enabled = htaccessLoginCheck.isChecked();
				tmpaccount._login_htaccess_username = htaccessUsernameInput.getText().toString().trim();
				tmpaccount._login_htaccess_password = htaccessPasswordInput.getText().toString().trim();
			} catch (Exception e) {}
			return tmpaccount;
		}
		
	    /**
	     * Returns true after an alert on the first problem: a blank name, then a blank URL. The
	     * URL is only checked for being non-empty, so the prefilled scheme prefix alone passes.
	     */
	    public boolean validateGeneral(){
	    	boolean ftplocalerror = false;
	    	try{
				if (nameInput.getText().toString().trim().equals("")) {ftplocalerror = true; AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab."); return ftplocalerror;}
				if (urlInput.getText().toString().trim().equals("")) {ftplocalerror = true; AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid URL on the 'General' tab."); return ftplocalerror;}
			} catch (Exception e) {
				ftplocalerror=true;
				AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: " + e.getMessage());
			}
	    	return ftplocalerror;
	    }
	    
	    /**
	     * Compares each trimmed field with the baseline, and the first difference returns true.
	     * Because of trimming, adding only spaces is not a change. A null stored text counts as
	     * changed, since equals(null) is false.
	     */
	    public boolean hasGeneralChanges(){
	    	try {
				if (!nameInput.getText().toString().trim().equals(_DataRemoteaccounts.general_name)) {return true;}
				if (!urlInput.getText().toString().trim().equals(_DataRemoteaccounts._dest_url)) {return true;}
				
				if (ftpAnonymousCheck.isChecked()!=_DataRemoteaccounts._login_anonymous) {return true;}
				if (ftpMd5Check.isChecked()!=_DataRemoteaccounts._login_md5_use) {return true;}
				if (!ftpUsernameInput.getText().toString().trim().equals(_DataRemoteaccounts._login_username)) {return true;}
				if (!ftpPasswordInput.getText().toString().trim().equals(_DataRemoteaccounts._login_password)) {return true;}
			
				if (htaccessLoginCheck.isChecked()!=_DataRemoteaccounts._login_htaccess_enabled) {return true;}
				if (!htaccessUsernameInput.getText().toString().trim().equals(_DataRemoteaccounts._login_htaccess_username)) {return true;}
				if (!htaccessPasswordInput.getText().toString().trim().equals(_DataRemoteaccounts._login_htaccess_password)) {return true;}
				return false;
			} catch (Exception e) {}
	    	return false;
	    }
	    
	}
	
	
	/**
	 * Builds the Advanced form: charset, preservation flags, connection switches, timeouts, start
	 * folder and token, all prefilled from its argument account.
	 */
	public static class AdvancedSettingsFragment extends Fragment {
		
		ViewFactory layoutBuilder = new ViewFactory();
		
		/**
		 * Baseline for hasAdvancedChanges, and the fallback for timeouts that don't parse.
		 */
		DataRemoteaccounts _DataRemoteaccounts = null;
	    
	    Spinner charsetSpinner;

	    EditText connectTimeoutInput,readTimeoutInput,startFolderInput;
	    CheckBox keepAliveCheck, followRedirectsCheck, sslVerificationCheck, jniCheck, serverToServerCheck, preserveTimestampCheck, preservePermissionsCheck, preserveOwnerCheck, preserveGroupCheck;
	    EditText tokenInput;
	    
	    /**
	     * Parallel arrays sharing indexes: spinner labels, and the values written to the account.
	     */
	    String[] charsetDisplayNames,charsetValues;
	    
		@Override
		public void onDestroy() {
			super.onDestroy();
		}
		
		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        LinearLayout basetable = layoutBuilder.createLinearLayout(getActivity());
			ScrollView scrollView = layoutBuilder.createScrollView(getActivity());
			LinearLayout rootLayout = layoutBuilder.createLinearLayout(getActivity());
			scrollView.addView(rootLayout);
			basetable.addView(scrollView);
			int padding = AppUtils.dpToPx(getActivity(), 10);
			rootLayout.setPadding(padding, 0, padding, 0);
			
			charsetSpinner = new Spinner(getActivity());;
			
			// the first entry stands for automatic charset detection
			ArrayList<String> tmpcharsetDisplayNames = new ArrayList<String>();
			// Names come from a sorted map, so after the blank first slot the spinner rows follow
			// that map's order.
			SortedMap<String, Charset> charsets = Charset.availableCharsets();
			tmpcharsetDisplayNames.add("");
	        for (String charsetName : charsets.keySet()) {
	        	tmpcharsetDisplayNames.add(charsetName);
	        }
	        // Both arrays start from the same list. Only slot 0 differs afterwards: it is labelled
	        // Automatic for display and kept blank as the stored value.
	        charsetDisplayNames = tmpcharsetDisplayNames.toArray(new String[0]);
	        charsetValues = tmpcharsetDisplayNames.toArray(new String[0]);
	        charsetDisplayNames[0] = "Automatic";
	        charsetValues[0] = "";
	        
	        ArrayAdapter<String> charsetSpinnerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, charsetDisplayNames);
	        charsetSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        charsetSpinner.setAdapter(charsetSpinnerAdapter);
	        // Selects the stored charset by value; a name found at index 5 of charsetValues
	        // selects row 5. With no match the spinner stays on row 0, Automatic, so an unknown
	        // name is written back blank on the next save.
	        for (int p=0;p<charsetValues.length;p++){
	        	if (charsetValues[p].equals(_DataRemoteaccounts._charset_name)){
	        		charsetSpinner.setSelection(p);
	        		break;
	        	}
	        }

	        rootLayout.addView(layoutBuilder.createHeader(getActivity(), "Preserve"));
			preserveTimestampCheck = layoutBuilder.createCheckBox(getActivity(), "Preserve timestamp", _DataRemoteaccounts._preserve_timestamp);
			rootLayout.addView(preserveTimestampCheck);
			preservePermissionsCheck = layoutBuilder.createCheckBox(getActivity(), "Preserve permissions", _DataRemoteaccounts._preserve_permissions);
			rootLayout.addView(preservePermissionsCheck);
			preserveOwnerCheck = layoutBuilder.createCheckBox(getActivity(), "Preserve owner", _DataRemoteaccounts._preserve_owner);
			rootLayout.addView(preserveOwnerCheck);
			preserveGroupCheck = layoutBuilder.createCheckBox(getActivity(), "Preserve group", _DataRemoteaccounts._preserve_group);
			rootLayout.addView(preserveGroupCheck);
			
			rootLayout.addView(layoutBuilder.createSpacer(getActivity()));
			rootLayout.addView(layoutBuilder.createHeader(getActivity(), "Connection"));
			keepAliveCheck = layoutBuilder.createCheckBox(getActivity(), "Enable keep connections alive", _DataRemoteaccounts._connection_keepalive1);
			rootLayout.addView(keepAliveCheck);
			followRedirectsCheck = layoutBuilder.createCheckBox(getActivity(), "Enable follow redirects", _DataRemoteaccounts._connection_followredirects1);
			rootLayout.addView(followRedirectsCheck);
			sslVerificationCheck = layoutBuilder.createCheckBox(getActivity(), "Enable SSL verification", _DataRemoteaccounts._connection_enablesslverification1);
			rootLayout.addView(sslVerificationCheck);
			serverToServerCheck = layoutBuilder.createCheckBox(getActivity(), "Enable server to server", _DataRemoteaccounts._connection_enableserver2server1);
			rootLayout.addView(serverToServerCheck);
			jniCheck = layoutBuilder.createCheckBox(getActivity(), "Enable JNI", _DataRemoteaccounts._connection_enablejni1);
			// The JNI box is added to the layout only on API 17 and above, but it is always
			// created. fillRemoteAccount and hasAdvancedChanges can therefore read it on older
			// versions, where it keeps the stored value.
			if (android.os.Build.VERSION.SDK_INT>=17) {rootLayout.addView(jniCheck);}
			
			rootLayout.addView(layoutBuilder.createSpacer(getActivity()));
			rootLayout.addView(layoutBuilder.createLabel(getActivity(), "Connect timeout (ms)"));
			connectTimeoutInput = layoutBuilder.createEditText(getActivity(), _DataRemoteaccounts._connection_timeout1_string);
			rootLayout.addView(connectTimeoutInput);
			
			rootLayout.addView(layoutBuilder.createSpacer(getActivity()));
			rootLayout.addView(layoutBuilder.createLabel(getActivity(), "Read timeout (ms)"));
			readTimeoutInput = layoutBuilder.createEditText(getActivity(), _DataRemoteaccounts._connection_readtimeout1_string);
			rootLayout.addView(readTimeoutInput);
			
			rootLayout.addView(layoutBuilder.createSpacer(getActivity()));
			rootLayout.addView(layoutBuilder.createLabel(getActivity(), "Start folder"));
			startFolderInput = layoutBuilder.createEditText(getActivity(), _DataRemoteaccounts._dest_startfolder);
			rootLayout.addView(startFolderInput);
			
			rootLayout.addView(layoutBuilder.createSpacer(getActivity()));
			rootLayout.addView(layoutBuilder.createHeader(getActivity(), "Token"));
			tokenInput = layoutBuilder.createEditText(getActivity(), _DataRemoteaccounts._login_token);
			rootLayout.addView(tokenInput);
			
			return basetable;
	    }
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Only the account is read here; if it is missing, a blank account becomes the
			// baseline.
			try {
				if (getArguments()!=null){
					_DataRemoteaccounts = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
				}
			} catch (Exception e) {}
			if (_DataRemoteaccounts==null)
			{_DataRemoteaccounts = new DataRemoteaccounts();}
		}
		
		//special functions
	    public DataRemoteaccounts fillRemoteAccount(DataRemoteaccounts tmpaccount){
	    	try {
				// A timeout that fails to parse falls back to the stored string. For example,
				// "2500 " trims and parses to 2500 and is stored as "2500", "abc" keeps the
				// previous value, and "0100" becomes "100".
				String tmpTimeout = _DataRemoteaccounts._connection_timeout1_string;
				try { tmpTimeout = Integer.parseInt(connectTimeoutInput.getText().toString().trim())+""; } catch (Exception e) {}
				String tmpReadTimeout = _DataRemoteaccounts._connection_readtimeout1_string;
				try { tmpReadTimeout = Integer.parseInt(readTimeoutInput.getText().toString().trim())+""; } catch (Exception e) {}
				
				// The spinner row indexes charsetValues, so row 0 stores the blank value for
				// automatic detection.
				tmpaccount._charset_name = charsetValues[charsetSpinner.getSelectedItemPosition()];
				tmpaccount._connection_keepalive1 = keepAliveCheck.isChecked();
				tmpaccount._connection_followredirects1 = followRedirectsCheck.isChecked();
				tmpaccount._connection_enablesslverification1 = sslVerificationCheck.isChecked();
				tmpaccount._connection_enablejni1 = jniCheck.isChecked();
				tmpaccount._connection_enableserver2server1 = serverToServerCheck.isChecked();
				tmpaccount._preserve_timestamp = preserveTimestampCheck.isChecked();
				tmpaccount._preserve_permissions = preservePermissionsCheck.isChecked();
				tmpaccount._preserve_owner = preserveOwnerCheck.isChecked();
				tmpaccount._preserve_group = preserveGroupCheck.isChecked();
				tmpaccount._connection_timeout1_string = tmpTimeout;
				tmpaccount._connection_readtimeout1_string = tmpReadTimeout;
				tmpaccount._dest_startfolder = startFolderInput.getText().toString().trim();
				tmpaccount._login_token = tokenInput.getText().toString().trim();
			} catch (Exception e) {}
			return tmpaccount;
		}
		
	    /**
	     * Returns true after an alert on the first problem: an empty token, then a start folder
	     * that doesn't both begin and end with a slash. "/" and "/data/" pass, while "/data",
	     * "data/" and an empty folder fail. The prefilled placeholder token is non-empty and
	     * passes.
	     */
	    public boolean validateAdvanced(){
	    	boolean ftplocalerror = false;
	    	try{
				if (tokenInput.getText().toString().trim().equals("")) {ftplocalerror = true; AppUtils.showAlert(getActivity(), "Error", "You need to add a valid token on the 'Advanced'."); return ftplocalerror;}
				if (!startFolderInput.getText().toString().trim().startsWith("/") || !startFolderInput.getText().toString().trim().endsWith("/")) {ftplocalerror = true; AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid start folder which starts and ends with a / on the 'Advanced' tab."); return ftplocalerror;}
			} catch (Exception e) {
				ftplocalerror=true;
				AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Advanced' tab: " + e.getMessage());
			}
	    	return ftplocalerror;
	    }
	    
	    public boolean hasAdvancedChanges(){
	    	try {
				// Raw trimmed timeout text is compared, so typing "0100" against a stored "100"
				// counts as a change even though saving would store the same number. An exception,
				// such as a view not yet built, ends in false.
				if (!charsetValues[charsetSpinner.getSelectedItemPosition()].equals(_DataRemoteaccounts._charset_name)) {return true;}
				if (keepAliveCheck.isChecked()!=_DataRemoteaccounts._connection_keepalive1) {return true;}
				if (followRedirectsCheck.isChecked()!=_DataRemoteaccounts._connection_followredirects1) {return true;}
				if (sslVerificationCheck.isChecked()!=_DataRemoteaccounts._connection_enablesslverification1) {return true;}
				if (jniCheck.isChecked()!=_DataRemoteaccounts._connection_enablejni1) {return true;}
				if (serverToServerCheck.isChecked()!=_DataRemoteaccounts._connection_enableserver2server1) {return true;}
				if (preserveTimestampCheck.isChecked()!=_DataRemoteaccounts._preserve_timestamp) {return true;}
				if (preservePermissionsCheck.isChecked()!=_DataRemoteaccounts._preserve_permissions) {return true;}
				if (preserveOwnerCheck.isChecked()!=_DataRemoteaccounts._preserve_owner) {return true;}
				if (preserveGroupCheck.isChecked()!=_DataRemoteaccounts._preserve_group) {return true;}
				if (!connectTimeoutInput.getText().toString().trim().equals(_DataRemoteaccounts._connection_timeout1_string)) {return true;}
				if (!readTimeoutInput.getText().toString().trim().equals(_DataRemoteaccounts._connection_readtimeout1_string)) {return true;}
				if (!startFolderInput.getText().toString().trim().equals(_DataRemoteaccounts._dest_startfolder)) {return true;}
				if (!tokenInput.getText().toString().trim().equals(_DataRemoteaccounts._login_token)) {return true;}
	    	} catch (Exception e) {}
	    	return false;
	    }
	    
	}
	
	
	/**
	 * Shows a download link for the server script and a button that sends the link by email;
	 * nothing here feeds saving or validation.
	 */
	public static class PhpScriptInfoFragment extends Fragment {
		
		ViewFactory layoutBuilder = new ViewFactory();
		
		DataRemoteaccounts _DataRemoteaccounts = null;
		
		@Override
		public void onDestroy() {
			super.onDestroy();
		}
		
		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    	LinearLayout basetable = layoutBuilder.createLinearLayout(getActivity());
			ScrollView scrollView = layoutBuilder.createScrollView(getActivity());
			LinearLayout rootLayout = layoutBuilder.createLinearLayout(getActivity());
			scrollView.addView(rootLayout);
			basetable.addView(scrollView);
			rootLayout.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);
			
			rootLayout.addView(layoutBuilder.createHeader(getActivity(), "PHP Script"));
			rootLayout.addView(layoutBuilder.createLabel(getActivity(), "You can download the PHP Script from our servers on the below mentioned URL. You can also email the URL to yourself."));

			rootLayout.addView(layoutBuilder.createSpacer(getActivity()));
			// The row is inflated with rootLayout as parent for its layout params but not
			// attached; it is added at the end, once both listeners are set.
			View tempview = inflater.inflate(R.layout.part_textviewbutton1, rootLayout, false);
			TextView tmpTextView = (TextView) tempview.findViewById(R.id.TextView01);
			tmpTextView.setText("https://www.vendor.example/files/synchronizeultimate/synchronizeultimate_phpscript.zip");
			// Tapping the text opens the link with ACTION_VIEW; any failure, such as no app to
			// handle it, is ignored.
			tmpTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/files/synchronizeultimate/synchronizeultimate_phpscript.zip"));
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getActivity().startActivity(i);
					} catch (Exception e) {}		
				}
			});
			((Button)tempview.findViewById(R.id.Button01)).setText("Email");
			((Button)tempview.findViewById(R.id.Button01)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						// Shares the link with a send intent through a chooser, with the app name
						// from AppFlavor in the subject.
						Intent i = new Intent(Intent.ACTION_SEND);
						i.putExtra(Intent.EXTRA_EMAIL, new String[] {""});
						i.putExtra(Intent.EXTRA_SUBJECT, AppFlavor.getAppName(getActivity(), "current") + " - PHP Script");
						i.putExtra(Intent.EXTRA_TEXT, "https://www.vendor.example/files/synchronizeultimate/synchronizeultimate_phpscript.zip");
						i.setType("text/html");
						startActivity(Intent.createChooser(i, "How to send"));
					} catch (Exception e) {}
				}
			});
			rootLayout.addView(tempview);
			
			return basetable;
	    }
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			try {
				// Only the account is read; if it is missing, a blank account is used.
				if (getArguments()!=null){
					_DataRemoteaccounts = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
				}
			} catch (Exception e) {}
			if (_DataRemoteaccounts==null)
			{_DataRemoteaccounts = new DataRemoteaccounts();}
		}
		
	}
	
}
