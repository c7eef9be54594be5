/*
 * Lets the user create or edit one remote account of type "pydio1" on two tabbed pages and returns
 * the result to the calling activity. The activity takes the account, the account list and the
 * save settings from its intent extras or saved state. It hands them, with the display name and
 * type, to both tab fragments through one shared arguments bundle. Save and Test first validate
 * both tabs, then find the fragments by pager tag and copy the General fields and then the
 * Advanced fields onto an account object. Save returns that account with RESULT_OK, and Test
 * passes a newly built account to RemoteAccountTester. Back and home ask whether to save only when
 * a tab reports changes.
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
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.ThemeHelper;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.SortedMap;

/**
 * The activity keeps the account as it was loaded; the user's edits live in the fragment views
 * until save() copies them into remoteAccount just before finishing.
 */
public class viewRemoteaccountPydio extends androidx.appcompat.app.AppCompatActivity  {
	
	/**
	 * Shown in the title; onCreate replaces it with the registered type name when AccountIcons
	 * knows serverType.
	 */
	String serverFullName = "Pydio";
	/**
	 * Key for this account type: it looks up the type's name and icon, is stamped on new and test
	 * accounts, and goes back with the saved result.
	 */
	String serverType = "pydio1";
	DataRemoteaccounts remoteAccount = null;
	DataSaveSettings saveSettings = null;
	/**
	 * Only passed along to the General tab and into the saved state; this activity does not read
	 * it otherwise.
	 */
	ArrayList<DataRemoteaccounts> remoteAccounts = null;
	ViewPager pager;
	ActionBarPagerAdapter tabs;
	
	
    @Override
    public void onBackPressed() {
    	// Back goes through confirmClose, so unsaved edits bring up a prompt instead of being
    	// dropped silently.
    	confirmClose();
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Window features must be requested before content is set, so this comes before
    	// super.onCreate and setContentView; the spinner it enables is hidden again a few lines
    	// below.
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    	ThemeHelper.applyTheme(this);
    	super.onCreate(savedInstanceState);
    	
    	// A failure here, such as a wrong type in an extra, is swallowed and leaves the field
    	// null, so the defaults below take over.
    	try { if(getIntent().getExtras()!=null) { remoteAccount = (DataRemoteaccounts) getIntent().getExtras().getSerializable("_DataRemoteaccounts"); remoteAccounts = (ArrayList<DataRemoteaccounts>)getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array"); saveSettings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings"); } } catch(Exception e) {}
    	// Runs after the intent read, so on recreation the saved state wins over the intent
    	// values.
    	try { if(savedInstanceState!=null) { remoteAccounts = (ArrayList<DataRemoteaccounts>)savedInstanceState.getSerializable("_DataRemoteaccounts_Array"); remoteAccount = (DataRemoteaccounts) savedInstanceState.getSerializable("_DataRemoteaccounts"); saveSettings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings"); } } catch(Exception e) {}
    	// Null after both reads means nothing was passed; this line and the settings fallback give
    	// later code real objects to work with instead of null.
    	if(remoteAccounts==null) { remoteAccounts = new ArrayList<DataRemoteaccounts>(); }
    	// A new account starts on http, port 80, with SSL verification on. Port 80 is one of the
    	// two values the protocol spinner swaps with 443, so picking HTTPS on a new account moves
    	// the port automatically.
    	if(remoteAccount==null) { remoteAccount = new DataRemoteaccounts(); remoteAccount.general_remoteaccounttype = serverType; remoteAccount._connection_protocol1 = "http"; remoteAccount._dest_port1 = 80; remoteAccount._connection_enablesslverification1 = true; }
    	if(saveSettings==null) { saveSettings = new DataSaveSettings(); }
    	
    	// When the type is registered, its name and icon are used; otherwise the title stays
    	// "Pydio" and no icon is set.
    	if(AccountIcons.getAccountTypes(this).get(serverType)!=null) { DataRemoteAccountsTypes dra = AccountIcons.getAccountTypes(this).get(serverType); serverFullName = dra._remoteaccount_name1; getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this,dra._remoteaccount_type1)); }
    	
    	getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this) + serverFullName);
        // Tab navigation mode is what makes the two tabs added below appear in the action bar.
        getSupportActionBar().setNavigationMode(android.app.ActionBar.NAVIGATION_MODE_TABS);
        setSupportProgressBarIndeterminateVisibility(false);

        pager = new ViewPager(this);
        // The fixed id matters because the fragments get tags built from R.id.pager and the page
        // index, and hasErrors, hasChanges, save and runTest find them by those tags.
        pager.setId(R.id.pager);
        // A limit far above the two pages keeps both fragments and their views alive, so the
        // Advanced fields can be read and validated even when that tab was never shown.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);
        tabs = new ActionBarPagerAdapter(this, pager);

        // Setup action bar for tabs
        ActionBar.Tab tab = getSupportActionBar().newTab();
        tab.setText("General");
        
        // One bundle serves both tabs: GeneralTab takes the account, the list and the settings
        // from it, and AdvancedTab takes only the account.
        Bundle arguments = new Bundle();
        arguments.putSerializable("_serverfullname", serverFullName);
        arguments.putSerializable("_servertype", serverType);
        arguments.putSerializable("_DataRemoteaccounts", remoteAccount);
        arguments.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
        arguments.putSerializable("_DataSaveSettings", saveSettings);
        
        // Added first, so it is page 0 and Advanced is page 1; the index-based lookups depend on
        // this order.
        tabs.addTab(tab, GeneralTab.class, arguments);

        tab = getSupportActionBar().newTab();
        tab.setText("Advanced");
        tabs.addTab(tab, AdvancedTab.class, arguments);
        
        // Restores the tab that was selected before recreation; if this fails, the error is
        // ignored and the default selection stays.
        if(savedInstanceState!=null) {
        	try {
        		getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
        	} catch(Exception e) { }
        }
        
	    }
    
    @Override
    @SuppressLint("NewApi")
	public boolean onCreateOptionsMenu(Menu menu) {
        // Ids 1 (Save) and 2 (Test) are the values onOptionsItemSelected checks for.
        MenuItemCompat.setShowAsAction(
        		(menu.add(Menu.NONE, 1, Menu.NONE, "Save")
                .setIcon(R.drawable.ic_action_save_dark)), 
                MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        MenuItemCompat.setShowAsAction(
        		(menu.add(Menu.NONE, 2, Menu.NONE, "Test")
                .setIcon(R.drawable.ic_action_about_dark)), 
                MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The up button behaves exactly like back.
    	if (item.getItemId() == android.R.id.home) { 
    		confirmClose();
    	} else if(item.getItemId()==1) {
    		// Validation shows its own alert, so on errors the item is consumed and nothing else
    		// happens.
    		if(hasErrors())
        		return true;
    		save();
    	} else if(item.getItemId()==2) {
    		if(hasErrors())
        		return true;        	
    		runTest();
    	} else {
        	// Unknown items go to the superclass; the three handled cases all return true.
        	return super.onOptionsItemSelected(item);
    	}
		return true;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	try {
    		// remoteAccount is still the account as loaded, not the values on screen, because only
    		// save() copies the edits into it.
    		outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
    		outState.putSerializable("_DataRemoteaccounts", remoteAccount);
    		outState.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
            outState.putSerializable("_DataSaveSettings", saveSettings);
    	} catch(Exception e) { }
        super.onSaveInstanceState(outState);
    }
    
    
    /**
     * Checks General before Advanced and stops at the first tab with an error, so at most one
     * alert appears. If a fragment is not found, the call throws, the catch reports it, and true
     * is returned, which blocks save and test.
     */
    public boolean hasErrors() {
    	try {
    		GeneralTab _GeneralTab = (GeneralTab) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag( R.id.pager,0));
    		AdvancedTab _AdvancedTab = (AdvancedTab) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag( R.id.pager,1));
    		
    		if(_GeneralTab.hasGeneralErrors())
    			return true;
    		
    		if(_AdvancedTab.hasAdvancedErrors())
    			return true;
    	} catch(Exception e) { AppUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage()); return true; }
    	
    	return false;
    }
    
    /**
     * Returns true as soon as either tab differs from the loaded account. Any exception, such as a
     * fragment that is not found, gives false, and confirmClose then closes without asking.
     */
    public boolean hasChanges() {
    	try {
    		GeneralTab _GeneralTab = (GeneralTab) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag( R.id.pager,0));
    		AdvancedTab _AdvancedTab = (AdvancedTab) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag( R.id.pager,1));
    		
    		if(_GeneralTab.hasGeneralChanges())
    			return true;
    		
    		if(_AdvancedTab.hasAdvancedChanges())
    			return true;
    	} catch(Exception e) { }
    	
    	return false;
    }
    
    /**
     * Callers run hasErrors first. The two tabs write separate sets of fields onto the existing
     * remoteAccount, so fields that neither tab shows, such as general_uniqueid, keep their stored
     * values.
     */
    public void save() {
    	try {	
    		GeneralTab _GeneralTab = (GeneralTab) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag( R.id.pager,0));
    		AdvancedTab _AdvancedTab = (AdvancedTab) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag( R.id.pager,1));

    		remoteAccount = _GeneralTab.writeGeneralFields(remoteAccount);
    		remoteAccount = _AdvancedTab.writeAdvancedFields(remoteAccount);
    		
    		// The creation time is set only while it is still unset (below 1), so a re-edited
    		// account keeps its first timestamp; statistics_edited moves on every save. Both are
    		// milliseconds since the epoch.
    		if(remoteAccount.statistics_created<1)
    			remoteAccount.statistics_created = new Date().getTime();
    		remoteAccount.statistics_edited = new Date().getTime();
    		
    		// Only the account and serverType go back to the caller. If anything above throws, an
    		// alert is shown and the activity stays open.
    		Intent mIntent = new Intent();
    		mIntent.putExtra("_DataRemoteaccounts", remoteAccount);
    		mIntent.putExtra("_servertype", serverType);
    		setResult(RESULT_OK, mIntent);
    		finish();
    	} catch(Exception e) { AppUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage()); }
    }
    
    public void runTest() {
        // Uses a separate account instead of remoteAccount, so a test never changes what Save and
        // hasChanges work from. Only the type and the unique id are carried over; other fields
        // keep the defaults of a new DataRemoteaccounts.
        DataRemoteaccounts remoteAccountNew = new DataRemoteaccounts();
    	try {
    		remoteAccountNew.general_remoteaccounttype = serverType;
    		remoteAccountNew.general_uniqueid = remoteAccount.general_uniqueid;
    		
    		GeneralTab _GeneralTab = (GeneralTab) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag( R.id.pager,0));
    		AdvancedTab _AdvancedTab = (AdvancedTab) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag( R.id.pager,1));

    		remoteAccountNew = _GeneralTab.writeGeneralFields(remoteAccountNew);
    		remoteAccountNew = _AdvancedTab.writeAdvancedFields(remoteAccountNew);
    	} catch(Exception e) { }
    	
    	RemoteAccountTester.testConnection(viewRemoteaccountPydio.this, saveSettings, remoteAccountNew);
    }
    
    
    public void confirmClose() {    	
    	// With no changes, the activity closes at once with RESULT_CANCELED and no dialog.
    	if(hasChanges()==false)
    	{
    		setResult(Activity.RESULT_CANCELED, null);
    		finish();
    	} else {
    		// The dialog is cancelable, so dismissing it leaves the activity open with the edits
    		// intact.
    		new AlertDialog.Builder(this)
    	    .setTitle("Save")
    	    .setMessage("Do you want to save or disregard all the made changes and close?")
    	    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
    	        public void onClick(DialogInterface dialog, int which) { 
    	        	// Save validates again; on errors the alert is shown and the activity stays
    	        	// open.
    	        	if(hasErrors())
    	        		return;
    	        	save();
    	        }
    	     })
    	    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
    	        public void onClick(DialogInterface dialog, int which) { 
    	        	// Disregard drops the edits and returns the same cancelled result as the
    	        	// no-change path.
    	        	setResult(Activity.RESULT_CANCELED, null);
    	    		finish();
    	        }
    	     })
    	     .setCancelable(true)
    	     .create().show();
    	}
    }
    
    
    /******* General Tab **********/
    public static class GeneralTab extends Fragment {
    	
    	ViewFactory _view = new ViewFactory();
    	/**
    	 * The starting values: the views are filled from it, hasGeneralChanges compares against
    	 * it, and the port falls back to its value when the text does not parse.
    	 */
    	DataRemoteaccounts remoteAccount = null;
    	ArrayList<DataRemoteaccounts> remoteAccounts = null;
    	DataSaveSettings saveSettings = null;

		EditText nameEdit;
		
		Spinner protocolSpinner;
		/**
		 * Parallel to protocolValues: the spinner shows protocolLabels[i] and saves
		 * protocolValues[i], so both arrays must keep the same length and order.
		 */
		String[] protocolLabels;
		String[] protocolValues;
		
		EditText hostEdit;
		EditText portEdit;
    	
		/**
		 * Holds the username and password rows; it is added as one block under the Login title.
		 */
		LinearLayout loginLayout;
    	EditText usernameEdit;
    	EditText passwordEdit;
    	
    	@Override
    	public void onDestroy() {
    	    super.onDestroy();

    	}
    	
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        	// The root holds a scroll view so that long pages can scroll; the content gets 10 dp
        	// of padding on each side.
        	LinearLayout ll = _view.createLinearLayout(getActivity());
        	
        	ScrollView sv = _view.createScrollView(getActivity());
        	LinearLayout llContent = _view.createLinearLayout(getActivity());
        	sv.addView(llContent);
        	ll.addView(sv);
    		llContent.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);
        	
    		loginLayout = _view.createLinearLayout(getActivity());
    		int i=0;
        
    		// name
    		llContent.addView(_view.createTitle(getActivity(), "Name"));
    		nameEdit = _view.createEditText(getActivity(), remoteAccount.general_name);
    		llContent.addView(nameEdit);
    		llContent.addView(_view.createSpacer(getActivity()));
    		
    		// connection
    		llContent.addView(_view.createTitle(getActivity(), "Connection"));
    		llContent.addView(_view.createSpacer(getActivity()));
    		
    		//protocol
    		llContent.addView(_view.createLabel(getActivity(), "Protocol"));
    		protocolSpinner = new Spinner(getActivity());
    		protocolLabels = new String[]{"HTTP", "HTTPS"};
    		protocolValues = new String[]{"http", "https"};
    		ArrayAdapter<String> aa = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, protocolLabels); 
    	    aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
    	    protocolSpinner.setAdapter(aa);
    	    // Selects the entry whose value matches the stored protocol. If nothing matches, for
    	    // example a null protocol, the spinner stays on its first entry, HTTP.
    	    for(i=0;i<protocolValues.length;i++) {
    	    	if(protocolValues[i].equals(remoteAccount._connection_protocol1)) {
    	    		protocolSpinner.setSelection(i);
    	    		break;
    	    	}
    	    }
    		llContent.addView(protocolSpinner);
    		protocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    			// Only the default ports are swapped: port 80 with HTTPS becomes 443, and 443 with
    			// HTTP becomes 80; a custom port such as 8080 stays as typed. The null check
    			// covers a call made before portEdit exists, because portEdit is created after
    			// this listener is set.
    			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    				// switch between the default http and https ports
    				try {
    					if(portEdit!=null) {
    						if(protocolValues[pos].equals("https") && portEdit.getText().toString().equals("80"))
    							portEdit.setText("443");
    						else if(protocolValues[pos].equals("http") && portEdit.getText().toString().equals("443"))
    							portEdit.setText("80");
    					}
    				} catch(Exception e) { }
    			}
    			public void onNothingSelected(AdapterView<?> parent) {
    			}
    		});
    		llContent.addView(_view.createSpacer(getActivity()));
    		
    		// host
    		llContent.addView(_view.createLabel(getActivity(), "Host"));
    		hostEdit = _view.createEditText(getActivity(), remoteAccount._dest_host);
    		llContent.addView(hostEdit);
    		llContent.addView(_view.createSpacer(getActivity()));
    		
    		// port
    		llContent.addView(_view.createLabel(getActivity(), "Port"));
    		portEdit = _view.createNumberEditText(getActivity(), remoteAccount._dest_port1, 1, 999999);
    		llContent.addView(portEdit);
    		llContent.addView(_view.createSpacer(getActivity()));
    		
    		// login
    		llContent.addView(_view.createTitle(getActivity(), "Login"));
    		loginLayout.addView(_view.createSpacer(getActivity()));
    		
			loginLayout.addView(_view.createLabel(getActivity(), "Username"));
			usernameEdit = _view.createEditText(getActivity(), remoteAccount._login_username);
			loginLayout.addView(usernameEdit);
			loginLayout.addView(_view.createSpacer(getActivity()));
			
			loginLayout.addView(_view.createLabel(getActivity(), "Password"));
			passwordEdit = _view.createEditText(getActivity(), remoteAccount._login_password);
			// The text class combined with the password variation hides the typed characters.
			passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			loginLayout.addView(passwordEdit);
			
			llContent.addView(loginLayout);
    		return ll;
        }
        
        /**
         * Copies this page's inputs, trimmed, onto the given account and returns it, so the caller
         * can pass the same object on to writeAdvancedFields. Text that does not parse as a port
         * keeps the stored port: "abc" with a stored 80 writes 80. If a view is missing, the
         * exception stops the copy partway and the account comes back only partly filled.
         */
        public DataRemoteaccounts writeGeneralFields(DataRemoteaccounts _remoteAccountNew) {
        	try {
        		int _port = remoteAccount._dest_port1;
        		
        		try { _port = Integer.parseInt(portEdit.getText().toString().trim()); } catch(Exception e) { }
        		
        		_remoteAccountNew.general_name = nameEdit.getText().toString().trim();
        		_remoteAccountNew._connection_protocol1 = protocolValues[protocolSpinner.getSelectedItemPosition()];
        		_remoteAccountNew._dest_host = hostEdit.getText().toString().trim();
        		_remoteAccountNew._dest_port1 = _port;
        		_remoteAccountNew._login_username = usernameEdit.getText().toString().trim();
        		_remoteAccountNew._login_password = passwordEdit.getText().toString().trim();
        	} catch(Exception e) { }
        	return _remoteAccountNew;
        }
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
        	super.onCreate(savedInstanceState);
        	
        	// Reads the activity's shared bundle; a failed cast is swallowed and the fallbacks
        	// below fill the gaps.
        	try { if(getArguments()!=null) { getArguments().getString("_serverfullname"); getArguments().getString("_servertype"); remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts"); remoteAccounts = (ArrayList<DataRemoteaccounts>)getArguments().getSerializable("_DataRemoteaccounts_Array"); saveSettings = (DataSaveSettings) getArguments().getSerializable("_DataSaveSettings"); } } catch(Exception e) { }
        	
        	// These fallbacks mean onCreateView and the comparisons never get a null account,
        	// settings or list.
        	if(remoteAccount==null) { remoteAccount = new DataRemoteaccounts(); }
        	if(saveSettings==null) { saveSettings = new DataSaveSettings(); }
        	if(remoteAccounts==null) { remoteAccounts = new ArrayList<DataRemoteaccounts>(); }
            
        }
        
        /**
         * Checks the name, the host, the port text and then the port value, in that order; the
         * first failure shows its alert and returns true. A port of "0" parses to 0 and fails,
         * while text that does not parse is judged by the stored port instead.
         */
        public boolean hasGeneralErrors() {
        	try {
        		if(nameEdit.getText().toString().trim().equals(""))
        		{
        			AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
        	       return true;
        		}
        		else if(hostEdit.getText().toString().trim().equals(""))
        		{
        			AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid host on the 'General' tab.");
        	       return true;
        		}
        		else if(portEdit.getText().toString().trim().equals(""))
        		{
        			AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid http port on the 'General' tab.");
        	       return true;
        		}
        		else
        		{
        			int _port = remoteAccount._dest_port1;
        			try { _port = Integer.parseInt(portEdit.getText().toString()); } catch(Exception e) {}
        			if(_port<=0)
        			{
        				AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid http port on the 'General' tab.");
        		       return true;
        			}
        		}
        	} catch(Exception e) {
        		AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: " + e.getMessage());
        		return true;
        	}
        	return false;
        }
        
        /**
         * If a stored string is null, equals always fails, so that field counts as changed. Port
         * text that does not parse falls back to the stored port and so counts as unchanged. Any
         * exception gives false.
         */
        public boolean hasGeneralChanges() {
        	try {
        		int _port = remoteAccount._dest_port1;
        		try { _port = Integer.parseInt(portEdit.getText().toString().trim()); } catch(Exception e) {}
        		
	        	if(
	        		!nameEdit.getText().toString().trim().equals(remoteAccount.general_name) || 
	        		!protocolValues[protocolSpinner.getSelectedItemPosition()].equals(remoteAccount._connection_protocol1) || 
	        		!hostEdit.getText().toString().trim().equals(remoteAccount._dest_host) || 
	        		_port != remoteAccount._dest_port1 || 
	        		!usernameEdit.getText().toString().trim().equals(remoteAccount._login_username) ||
	        		!passwordEdit.getText().toString().trim().equals(remoteAccount._login_password)
	        		)
	        		return true;
        	} catch(Exception e) { }
        	
        	return false;
        }
    }
    
    
    

    

    
    /******* Advanced Tab **********/
    public static class AdvancedTab extends Fragment {
    	
    	ViewFactory _view = new ViewFactory();
    	/**
    	 * This is the only value taken from the arguments: it fills the views, is the baseline for
    	 * the change check, and is the fallback for the timeouts.
    	 */
    	DataRemoteaccounts remoteAccount = null;
    	
    	EditText repositoryEdit;
    	Spinner charsetSpinner;
    	/**
    	 * Parallel to charsetValues: index 0 is the "Automatic" entry with an empty value, and
    	 * every later entry uses the charset name as both label and value.
    	 */
    	String[] charsetLabels;
    	String[] charsetValues;
    	
    	CheckBox keepAliveBox;
    	CheckBox followRedirectsBox;
    	CheckBox sslVerifyBox;
    	EditText startFolderEdit;
    	EditText connectTimeoutEdit;
    	EditText readTimeoutEdit;
    	
    	@Override
    	public void onDestroy() {
    	    super.onDestroy();
    	}
    	
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        	LinearLayout ll = _view.createLinearLayout(getActivity());
        
        	ScrollView sv = _view.createScrollView(getActivity());
        	LinearLayout llContent = _view.createLinearLayout(getActivity());
        	sv.addView(llContent);
        	ll.addView(sv);
        	llContent.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

        	// other
        	llContent.addView(_view.createTitle(getActivity(), "Default repository"));
        	
        	llContent.addView(_view.createLabel(getActivity(), "Slug or ID"));
    		repositoryEdit = _view.createEditText(getActivity(), remoteAccount._other_repository);
    		llContent.addView(repositoryEdit);
        	llContent.addView(_view.createSpacer(getActivity()));
        	
        	// charset
        	int i=0;
        	llContent.addView(_view.createTitle(getActivity(), "Charset"));
    		charsetSpinner = new Spinner(getActivity());
    		ArrayList<String> charsetLabels2 = new ArrayList<String>();
    		
    		// availableCharsets is sorted by name, so the spinner lists the names in that order
    		// after the blank entry at index 0.
    		SortedMap<String,Charset> map = Charset.availableCharsets();
    		Iterator<String> iterator = map.keySet().iterator();
    		charsetLabels2.add("");
    		while(iterator.hasNext())
    			charsetLabels2.add(iterator.next());
    		
    		
    		// Two separate arrays are built, so renaming label 0 to "Automatic" leaves value 0 as
    		// the empty string.
    		charsetLabels = charsetLabels2.toArray(new String[]{});
    		charsetValues = charsetLabels2.toArray(new String[]{});
    		charsetLabels[0] = "Automatic";
    		charsetValues[0] = "";
    		
    		ArrayAdapter<String> aa = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, charsetLabels); 
    	    aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	    charsetSpinner.setAdapter(aa);
    	    // An empty stored name matches index 0. A null or unknown name matches nothing and
    	    // also leaves the first entry, Automatic, selected.
    	    for(i=0;i<charsetValues.length;i++) {
    	    	if(charsetValues[i].equals(remoteAccount._charset_name)) {
    	    		charsetSpinner.setSelection(i);
    	    		break;
    	    	}
    	    }
    	    llContent.addView(charsetSpinner);
    	    llContent.addView(_view.createSpacer(getActivity()));
        	
    	    // connection
        	llContent.addView(_view.createTitle(getActivity(), "Connection"));

    	    keepAliveBox = _view.createCheckBox(getActivity(), "Enable keep connections alive", remoteAccount._connection_keepalive1);
    	    llContent.addView(keepAliveBox);
    		
    	    followRedirectsBox = _view.createCheckBox(getActivity(), "Enable follow redirects", remoteAccount._connection_followredirects1);
    	    llContent.addView(followRedirectsBox);
    	    
    	    sslVerifyBox = _view.createCheckBox(getActivity(), "Enable SSL verification", remoteAccount._connection_enablesslverification1);
    	    llContent.addView(sslVerifyBox);
    	    llContent.addView(_view.createSpacer(getActivity()));
    	    
    	    // start folder
    	    llContent.addView(_view.createLabel(getActivity(), "Start folder"));
    	    startFolderEdit = _view.createEditText(getActivity(), remoteAccount._dest_startfolder);
    	    llContent.addView(startFolderEdit);
    	    llContent.addView(_view.createSpacer(getActivity()));
    	    
    	    // connect timeout
    	    llContent.addView(_view.createLabel(getActivity(), "Connect timeout (ms)"));
    	    // The timeouts are edited as plain text fields, not number fields; they are checked
    	    // only when saving.
    	    connectTimeoutEdit = _view.createEditText(getActivity(), remoteAccount._connection_timeout1_string);
    	    llContent.addView(connectTimeoutEdit);
    	    llContent.addView(_view.createSpacer(getActivity()));
    	    
    	    // read timeout
    	    llContent.addView(_view.createLabel(getActivity(), "Read timeout (ms)"));
    	    readTimeoutEdit = _view.createEditText(getActivity(), remoteAccount._connection_readtimeout1_string);
    	    llContent.addView(readTimeoutEdit);
    	    
    		return ll;
        }
        
        /**
         * Works like writeGeneralFields on the advanced fields. The timeouts pass through parseInt
         * and back, so " 0500 " is saved as "500", and text that does not parse keeps the stored
         * string.
         */
        public DataRemoteaccounts writeAdvancedFields(DataRemoteaccounts _remoteAccountNew) {
        	try {
        		String _connection_timeout1_string = remoteAccount._connection_timeout1_string;
        		String _connection_readtimeout1_string = remoteAccount._connection_readtimeout1_string;
        		
        		try { _connection_timeout1_string = ""+Integer.parseInt(connectTimeoutEdit.getText().toString().trim()); } catch(Exception e) {}
        		try { _connection_readtimeout1_string = ""+Integer.parseInt(readTimeoutEdit.getText().toString().trim()); } catch(Exception e) {}
	        	
        		_remoteAccountNew._other_repository = repositoryEdit.getText().toString().trim();
        		_remoteAccountNew._charset_name = charsetValues[charsetSpinner.getSelectedItemPosition()];
        		
        		_remoteAccountNew._connection_keepalive1 = keepAliveBox.isChecked();
        		_remoteAccountNew._connection_followredirects1 = followRedirectsBox.isChecked();
        		_remoteAccountNew._connection_enablesslverification1 = sslVerifyBox.isChecked();
        		_remoteAccountNew._dest_startfolder = startFolderEdit.getText().toString().trim();
        		_remoteAccountNew._connection_timeout1_string = _connection_timeout1_string;
        		_remoteAccountNew._connection_readtimeout1_string = _connection_readtimeout1_string;
        	} catch(Exception e) { }
        	return _remoteAccountNew;
        }
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
        	super.onCreate(savedInstanceState);
        	
        	try { if(getArguments()!=null) { remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts"); } } catch(Exception e) { }
        	
        	// Without arguments the page starts from a new, empty account.
        	if(remoteAccount==null) { remoteAccount = new DataRemoteaccounts(); }
            
        }
        
        /**
         * After trimming, the start folder must begin and end with '/': "/" and "/docs/" pass,
         * while "/docs" and an empty box fail.
         */
        public boolean hasAdvancedErrors() {
        	try {
        		if(!(startFolderEdit.getText().toString().trim().startsWith("/") && startFolderEdit.getText().toString().trim().endsWith("/")))
        		{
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
         * The checkboxes are compared by value, and the timeout boxes as trimmed raw text, so
         * "0500" against a stored "500" counts as a change. Any exception gives false.
         */
        public boolean hasAdvancedChanges() {
        	try {

	        	if(
		        		!repositoryEdit.getText().toString().trim().equals(remoteAccount._other_repository) ||
		        		!charsetValues[charsetSpinner.getSelectedItemPosition()].equals(remoteAccount._charset_name) ||
		        		!(keepAliveBox.isChecked()==remoteAccount._connection_keepalive1) || 
		        		!(followRedirectsBox.isChecked()==remoteAccount._connection_followredirects1) || 
		        		!(sslVerifyBox.isChecked()==remoteAccount._connection_enablesslverification1) || 
		        		!startFolderEdit.getText().toString().trim().equals(remoteAccount._dest_startfolder) ||
		        		!connectTimeoutEdit.getText().toString().trim().equals(remoteAccount._connection_timeout1_string) ||
		        		!readTimeoutEdit.getText().toString().trim().equals(remoteAccount._connection_readtimeout1_string)
		        		)
		        		return true;
        	} catch(Exception e) {}
            return false;
        }
    }
}
