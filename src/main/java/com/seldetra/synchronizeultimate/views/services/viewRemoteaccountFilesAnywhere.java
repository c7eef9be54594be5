/*
 * Edits one remote account, of the type held in serverType, on a screen with two tabs and returns
 * the result to the caller. onCreate takes the account, the account list and the save settings
 * from the intent extras or the saved state and fills in defaults. It then hands all three in one
 * bundle to a General tab and an Advanced tab hosted in a ViewPager. Save, Test and close each
 * find both tab fragments by their pager tag, then validate, compare or collect the widget values
 * into a DataRemoteaccounts object, General first and Advanced second. Save returns the merged
 * account with RESULT_OK; closing without saving returns RESULT_CANCELED, and asks first when
 * either tab reports changes.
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

public class viewRemoteaccountFilesAnywhere extends androidx.appcompat.app.AppCompatActivity
{
    
    /**
     * Adds the action-bar tabs and their fragments to the pager in onCreate; tab positions 0 and 1
     * are the General and Advanced tabs that the lookup methods below depend on.
     */
    ActionBarPagerAdapter tabHelper;
    /**
     * Default title, replaced in onCreate by the registered name for serverType when AccountIcons
     * has an entry for that type.
     */
    String serverTitle = "FilesAnywhere Client";
    /**
     * Key into the account-type table, and the value given to new and tested accounts and to the
     * result intent.
     */
    String serverType = "filesanywhere1";

    /**
     * The account being edited; created with defaults in onCreate when none is passed, and
     * replaced by the collected result in saveAccount.
     */
    DataRemoteaccounts remoteAccount = null;
    DataSaveSettings saveSettings = null;
    /**
     * Passed through to the tabs' arguments and to the saved state; nothing in this activity reads
     * its entries.
     */
    ArrayList<DataRemoteaccounts> remoteAccounts = null;

    ViewPager pager;

	@Override
	public void onBackPressed() {
		// Back goes through the same unsaved-changes prompt as the home button instead of closing
		// at once.
		closeWithConfirmation();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before any content is added, so this comes before
        // super.onCreate and setContentView; the indicator is switched off again further down.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        ThemeHelper.applyTheme(this);

        super.onCreate(savedInstanceState);

        // Extras are read first and saved state second, so after a recreation the saved values win
        // over the launch intent. A missing key or a failed cast leaves the field null, which the
        // defaults below cover.
        try {
            if (getIntent().getExtras()!=null){
                remoteAccount = (DataRemoteaccounts)getIntent().getExtras().getSerializable("_DataRemoteaccounts");
                remoteAccounts = (ArrayList<DataRemoteaccounts>)getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
                saveSettings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e){ }

        if (savedInstanceState!=null){
            try {
                remoteAccounts = (ArrayList<DataRemoteaccounts>)savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
                remoteAccount = (DataRemoteaccounts)savedInstanceState.getSerializable("_DataRemoteaccounts");
                saveSettings = (DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e){ }
        }

        // Each object gets a default when neither source supplied it, so the code below and the
        // tabs can dereference all three.
        if (remoteAccounts==null)
            remoteAccounts = new ArrayList<DataRemoteaccounts>();

        // A new account gets the server type and has SSL verification on, which the Advanced tab
        // shows as its initial checkbox state.
        if (remoteAccount==null){
            remoteAccount = new DataRemoteaccounts();
            remoteAccount.general_remoteaccounttype = serverType;
            remoteAccount._connection_enablesslverification1 = true;
        }

        if (saveSettings==null)
            saveSettings = new DataSaveSettings();

        // Title and icon come from the account-type table only when it has an entry for
        // serverType; otherwise the default title stays and no icon is set.
        if (AccountIcons.getAccountTypes(this).get(serverType)!=null){
            DataRemoteAccountsTypes tmpTypes = AccountIcons.getAccountTypes(this).get(serverType);
            serverTitle = tmpTypes._remoteaccount_name1;
            getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this, tmpTypes._remoteaccount_type1));
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this)+serverTitle);
        // Mode 2 is ActionBar.NAVIGATION_MODE_TABS, which the General and Advanced tabs need in
        // order to show in the action bar.
        getSupportActionBar().setNavigationMode(2);

        setSupportProgressBarIndeterminateVisibility(false);

        // The pager id is fixed because the fragment lookups below build their tags from
        // R.id.pager and the tab position.
        pager = new ViewPager(this);
        pager.setId(R.id.pager);
        // A limit this high keeps both tab fragments and their views alive while the other tab is
        // shown, so collecting, validating and comparing can read every widget.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);
        this.tabHelper = new ActionBarPagerAdapter(this, pager);

        // Both tabs get this same argument bundle; the General tab reads all three objects, the
        // Advanced tab only the account.
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putSerializable("_serverfullname", serverTitle);
        bundle.putSerializable("_servertype", serverType);
        bundle.putSerializable("_DataRemoteaccounts", remoteAccount);
        bundle.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
        bundle.putSerializable("_DataSaveSettings", saveSettings);

        ActionBar.Tab generalTab = getSupportActionBar().newTab();
        generalTab.setText("General");
        tabHelper.addTab(generalTab, GeneralTabFragment.class, bundle);
        ActionBar.Tab advancedTab = getSupportActionBar().newTab();
        advancedTab.setText("Advanced");
        tabHelper.addTab(advancedTab, AdvancedTabFragment.class, bundle);

        // Reselects the tab that was open before recreation; the tabs must already be added for
        // the stored index to be valid.
        if (savedInstanceState!=null){
            try {
                int savedTab = savedInstanceState.getInt("tab");
                getSupportActionBar().setSelectedNavigationItem(savedTab);
            } catch (Exception e){ }
        }


    }
    
    @Override
    @SuppressLint("NewApi") 
    public boolean onCreateOptionsMenu(Menu menu) {

        // Item ids 1 and 2 are the ids onOptionsItemSelected tests for. Flag 5 combines
        // SHOW_AS_ACTION_IF_ROOM (1) and SHOW_AS_ACTION_WITH_TEXT (4).
        MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark), 5);
		
        MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Test").setIcon(R.drawable.ic_action_about_dark), 5);
        
        return true;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
			// The up arrow takes the same path as the back button.
			closeWithConfirmation();
		}
        else if (item.getItemId() == 1)
        {
			// hasInvalidTabs returns true when a tab failed validation, so saving and testing only
			// run when it returns false.
			if (!hasInvalidTabs()){
				saveAccount();
			}
		}
        else if (item.getItemId() == 2)
        {
			if (!hasInvalidTabs()){
				testAccount();
			}
		}
        else
        {
            // Ids other than home, 1 and 2 go to the default handling; the ones handled here
            // report true.
            return super.onOptionsItemSelected(item);
        }
		return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        try {
            // Only the tab index and the three objects are stored. Field edits are not collected
            // here, so the stored account is the one this activity holds, as loaded or defaulted.
            savedInstanceState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            savedInstanceState.putSerializable("_DataRemoteaccounts", remoteAccount);
            savedInstanceState.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
            savedInstanceState.putSerializable("_DataSaveSettings", saveSettings);
        } catch (Exception e){ }

        super.onSaveInstanceState(savedInstanceState);
    }
    
    // UTILS

	public boolean hasInvalidTabs(){
        // Returns true when input is invalid. The General tab is checked first and the Advanced
        // tab only if it passes, so at most one validation alert appears per call. A missing
        // fragment makes the cast or the call throw, which is shown in an alert and also counts as
        // invalid.
        AdvancedTabFragment tmpTab3 = null;
	    try {
            GeneralTabFragment tmpTab2 = (GeneralTabFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            tmpTab3 = (AdvancedTabFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            if (tmpTab2.validateInput())
                return true;

            if (tmpTab3.validateInput())
			    return true;
		} catch (Exception e){
            AppUtils.showAlert(this, "Error", "An error occured during the validation: "+e.getMessage());
            return true;
        }

		return false;
	}

    public boolean hasUnsavedChanges(){
        // Returns true as soon as one tab differs from the values it was opened with. If a lookup
        // or comparison throws, the exception is swallowed and the result is false, so closing
        // goes ahead without a prompt.
        AdvancedTabFragment tmpTab3 = null;
        try {
            GeneralTabFragment tmpTab2 = (GeneralTabFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            tmpTab3 = (AdvancedTabFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            if (tmpTab2.hasChanges())
                return true;

            if (tmpTab3.hasChanges())
                return true;
        } catch (Exception e){ }

        return false;
    }

    public void saveAccount(){
        // Collects the General tab and then the Advanced tab into the held account, so fields
        // shown on neither tab keep their earlier values.
        AdvancedTabFragment tmpTab3 = null;
        try {
            GeneralTabFragment tmpTab2 = (GeneralTabFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            tmpTab3 = (AdvancedTabFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            remoteAccount = tmpTab2.collectInto(remoteAccount);
            remoteAccount = tmpTab3.collectInto(remoteAccount);
            // A created time below 1 marks an account that was never saved, so it is stamped once;
            // the edited time is set on every save. Both are epoch milliseconds from Date.getTime.
            if (remoteAccount.statistics_created<1)
                remoteAccount.statistics_created = new Date().getTime();
            remoteAccount.statistics_edited = new Date().getTime();

            // The caller receives the merged account and the server type with RESULT_OK; if
            // anything above throws, an alert is shown and the activity stays open.
            Intent i = new Intent();
            i.putExtra("_DataRemoteaccounts", remoteAccount);
            i.putExtra("_servertype", serverType);
            setResult(Activity.RESULT_OK, i);
            finish();
        } catch (Exception e){
            AppUtils.showAlert(this, "Error", "An error occured during the saving: "+e.getMessage());
        }
    }

    public void testAccount(){
        // Builds a separate account for the test, so testing never changes the held account. Only
        // the type and unique id are copied before the tabs collect into it; every other field
        // keeps the defaults of a new DataRemoteaccounts.
        DataRemoteaccounts tmpAccount = new DataRemoteaccounts();
        AdvancedTabFragment tmpTab3 = null;
        try {
            tmpAccount.general_remoteaccounttype = serverType;
            tmpAccount.general_uniqueid = remoteAccount.general_uniqueid;

            GeneralTabFragment tmpTab2 = (GeneralTabFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            tmpTab3 = (AdvancedTabFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            tmpAccount = tmpTab2.collectInto(tmpAccount);
            tmpAccount = tmpTab3.collectInto(tmpAccount);
        } catch (Exception e){  }
        // A failure while collecting is ignored, and the test still runs with whatever was filled
        // in by then.
        RemoteAccountTester.testConnection(this, saveSettings, tmpAccount);
    }

    public void closeWithConfirmation(){
        // With no changes, the activity closes as cancelled without asking.
        if (hasUnsavedChanges()){
            new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Save validates first; if a tab is invalid, the dialog closes, the
                            // alert shows and the activity stays open for correction.
                            if (!hasInvalidTabs())
                                saveAccount();
                        }
                    })
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Disregard drops all edits and returns RESULT_CANCELED with no data.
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
    
    // FRAGMENTEN
    
    public static class GeneralTabFragment extends Fragment
    {
        /**
         * Builds the form views for this tab; the three EditText fields below are the only widgets
         * the other methods read.
         */
        ViewFactory layoutBuilder = new ViewFactory();
        /**
         * Account from the arguments, used to fill the fields and as the baseline for hasChanges;
         * replaced by a new empty account in onCreate when missing.
         */
        DataRemoteaccounts remoteAccount = null;
        ArrayList<DataRemoteaccounts> remoteAccounts = null;
        DataSaveSettings saveSettings = null;

        EditText nameText;
        EditText usernameText;
        EditText passwordText;

	    @Override
	    public void onDestroy()
	    {
		    super.onDestroy();
	    }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // The fields sit in a padded column inside a scroll view, so the form can scroll when
            // it does not fit the screen.
            LinearLayout base_layout = layoutBuilder.createLinearLayout(getActivity());
            ScrollView scrollView = layoutBuilder.createScrollView(getActivity());
            final LinearLayout generalLayout = layoutBuilder.createLinearLayout(getActivity());
            scrollView.addView(generalLayout);
            base_layout.addView(scrollView);

            generalLayout.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

            generalLayout.addView(layoutBuilder.createTitle(getActivity(), "Name"));
            // Each field starts from the matching account value, which hasChanges later compares
            // against.
            nameText = layoutBuilder.createEditText(getActivity(), remoteAccount.general_name);
            generalLayout.addView(nameText);

			generalLayout.addView(layoutBuilder.createSpacer(getActivity()));
            generalLayout.addView(layoutBuilder.createTitle(getActivity(), "Login"));

            generalLayout.addView(layoutBuilder.createSpacer(getActivity()));
            generalLayout.addView(layoutBuilder.createLabel(getActivity(), "Username"));
            usernameText = layoutBuilder.createEditText(getActivity(),remoteAccount._login_username);
            generalLayout.addView(usernameText);

            generalLayout.addView(layoutBuilder.createSpacer(getActivity()));
            generalLayout.addView(layoutBuilder.createLabel(getActivity(), "Password"));
            passwordText = layoutBuilder.createEditText(getActivity(), remoteAccount._login_password);
            // The password variation masks the text on screen; the value is collected and compared
            // like the other fields.
            passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            generalLayout.addView(passwordText);

            
            return base_layout;
        }
        
        /**
         * Writes the trimmed text of the three fields into the given account and returns that same
         * object. If a view is missing, the exception stops the copy at that point and the account
         * is returned partly filled.
         */
        public DataRemoteaccounts collectInto(DataRemoteaccounts remoteAccount){
            try {
                remoteAccount.general_name = nameText.getText().toString().trim();

                remoteAccount._login_username = usernameText.getText().toString().trim();
                remoteAccount._login_password = passwordText.getText().toString().trim();
            } catch (Exception e){ }
            return remoteAccount;
        }
    
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            try {
                // Runs before onCreateView, so the account is set before the fields are filled
                // from it.
                if (getArguments()!=null) {
                    getArguments().getString("_serverfullname");
                    getArguments().getString("_servertype");
                    remoteAccount = (DataRemoteaccounts)getArguments().getSerializable("_DataRemoteaccounts");
                    remoteAccounts = (ArrayList<DataRemoteaccounts>)getArguments().getSerializable("_DataRemoteaccounts_Array");
                    saveSettings = (DataSaveSettings)getArguments().getSerializable("_DataSaveSettings");
                }
            } catch (Exception e){ }

            if (remoteAccount==null)
                remoteAccount = new DataRemoteaccounts();

            if (saveSettings==null)
                saveSettings = new DataSaveSettings();

            if (remoteAccounts==null)
                remoteAccounts = new ArrayList<DataRemoteaccounts>();

        }

        /**
         * Returns true when the tab is invalid. Fields are checked in the order name, username,
         * password; the first blank one, where whitespace alone counts as blank, shows its alert
         * and ends the check. For example, a name of three spaces fails at the first test.
         */
        public boolean validateInput(){
            try {
                if (nameText.getText().toString().trim().equals("")){
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
                    return true;
                }

                if (usernameText.getText().toString().trim().equals("")){
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid username on the 'General' tab.");
                    return true;
                }

                if (passwordText.getText().toString().trim().equals("")){
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid password on the 'General' tab.");
                    return true;
                }
            } catch (Exception e){
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: "+e.getMessage());
                return true;
            }

            return false;
        }

        /**
         * Returns true at the first field whose trimmed text differs from the value the tab was
         * opened with; if a view is missing, the exception is swallowed and false is returned.
         */
        public boolean hasChanges(){
            try {
                if (!nameText.getText().toString().trim().equals(remoteAccount.general_name))
                    return true;

                if (!usernameText.getText().toString().trim().equals(remoteAccount._login_username))
                    return true;

                if (!passwordText.getText().toString().trim().equals(remoteAccount._login_password))
                    return true;
            } catch (Exception e) { }

            return false;
        }

    }
    
    /**
     * Holds the charset, connection, start folder and API settings; unlike the General tab, it
     * takes only the account from its arguments.
     */
    public static class AdvancedTabFragment extends Fragment
    {
		ViewFactory layoutBuilder = new ViewFactory();
        DataRemoteaccounts remoteAccount = null;
        /**
         * Parallel arrays: index 0 is the automatic entry, whose value is the empty string, and
         * each later index holds one charset name. The spinner position indexes both arrays.
         */
        String[] charsetNames;
        String[] charsetValues;
        CheckBox keepAliveCheck, followRedirectsCheck, sslVerifyCheck;
        EditText connectTimeoutText, readTimeoutText, startFolderText;
        CheckBox customBackendCheck;
        EditText apiKeyText;
        Spinner charsetSpinner;
		LinearLayout customApiLayout;

	    @Override
	    public void onDestroy()
	    {
		    super.onDestroy();
	    }
		
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            LinearLayout base_layout = layoutBuilder.createLinearLayout(getActivity());
            ScrollView scrollView = layoutBuilder.createScrollView(getActivity());
            final LinearLayout generalLayout = layoutBuilder.createLinearLayout(getActivity());
            scrollView.addView(generalLayout);
            base_layout.addView(scrollView);

            generalLayout.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

            // Created before the checkbox so its listener can show and hide this layout; it is
            // added to the form after the checkbox.
            customApiLayout = layoutBuilder.createLinearLayout(getActivity());

            generalLayout.addView(layoutBuilder.createTitle(getActivity(), "Charset"));
            charsetSpinner = new Spinner(getActivity());
            ArrayList<String> allValues = new ArrayList<String>();

            // availableCharsets returns its names in sorted order, so the list after the automatic
            // entry is sorted as well.
            SortedMap<String,Charset> charsets_2 = Charset.availableCharsets();
            allValues.add("");
            for (String tmpCur : charsets_2.keySet())
                allValues.add(tmpCur);
            // toArray gives two separate arrays, so relabelling names[0] as Automatic leaves
            // values[0] empty. For example, choosing position 0 stores "" as the charset, while
            // choosing position 1 stores the first charset name.
            charsetNames = allValues.toArray(new String[]{});
            charsetValues = allValues.toArray(new String[]{});

            charsetNames[0] = "Automatic";
            charsetValues[0] = "";

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, charsetNames);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            charsetSpinner.setAdapter(spinnerArrayAdapter);

            // Selects the entry whose value equals the stored charset; a stored name that is not
            // in the list, or a null one, leaves the spinner on position 0.
            for (int i=0;i<charsetValues.length;i++) {
                if (charsetValues[i].equals(remoteAccount._charset_name)) {
                    charsetSpinner.setSelection(i);
                    break;
                }
            }

            generalLayout.addView(charsetSpinner);

			generalLayout.addView(layoutBuilder.createSpacer(getActivity()));
            generalLayout.addView(layoutBuilder.createTitle(getActivity(), "Connection"));
            // Each checkbox starts from its stored flag and is compared with that same flag in
            // hasChanges.
            keepAliveCheck = layoutBuilder.createCheckBox(getActivity(), "Enable keep connections alive", remoteAccount._connection_keepalive1);
            generalLayout.addView(keepAliveCheck);
            followRedirectsCheck = layoutBuilder.createCheckBox(getActivity(), "Enable follow redirects", remoteAccount._connection_followredirects1);
            generalLayout.addView(followRedirectsCheck);
            sslVerifyCheck = layoutBuilder.createCheckBox(getActivity(), "Enable SSL verification", remoteAccount._connection_enablesslverification1);
            generalLayout.addView(sslVerifyCheck);

			generalLayout.addView(layoutBuilder.createSpacer(getActivity()));
            generalLayout.addView(layoutBuilder.createLabel(getActivity(), "Connect timeout (ms)"));
            // Timeouts are edited as text and kept as strings; collectInto rewrites them through
            // Integer.parseInt.
            connectTimeoutText = layoutBuilder.createEditText(getActivity(), remoteAccount._connection_timeout1_string);
            generalLayout.addView(connectTimeoutText);

			generalLayout.addView(layoutBuilder.createSpacer(getActivity()));
            generalLayout.addView(layoutBuilder.createLabel(getActivity(), "Read timeout (ms)"));
            readTimeoutText = layoutBuilder.createEditText(getActivity(), remoteAccount._connection_readtimeout1_string);
            generalLayout.addView(readTimeoutText);

			generalLayout.addView(layoutBuilder.createSpacer(getActivity()));
			generalLayout.addView(layoutBuilder.createLabel(getActivity(), "Start folder"));
            startFolderText = layoutBuilder.createEditText(getActivity(), remoteAccount._dest_startfolder);
            generalLayout.addView(startFolderText);

			generalLayout.addView(layoutBuilder.createSpacer(getActivity()));
            generalLayout.addView(layoutBuilder.createTitle(getActivity(), "API data"));
            customBackendCheck = layoutBuilder.createCheckBox(getActivity(), "Use custom backend API data", remoteAccount._api_custombackend1);
            generalLayout.addView(customBackendCheck);
            // The listener is attached after the box has its initial state, so loading a checked
            // account does not show the alert; it only fires when the user toggles the box.
            customBackendCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked)
                        customApiLayout.setVisibility(View.GONE);
                    else {
                        customApiLayout.setVisibility(View.VISIBLE);
                        AppUtils.showAlert(getActivity(), "Information", "Create your own developer account and set the API information here. Only use if you know what you are doing.");
                    }
                }
            });

            customApiLayout.addView(layoutBuilder.createSpacer(getActivity()));
            customApiLayout.addView(layoutBuilder.createLabel(getActivity(), "Access key ID"));
            apiKeyText = layoutBuilder.createEditText(getActivity(), remoteAccount._api_key);
            customApiLayout.addView(apiKeyText);
            // Hidden by default and shown below only when the stored flag is set, which matches
            // what the listener does for a checked box.
            customApiLayout.setVisibility(View.GONE);

            generalLayout.addView(customApiLayout);

            if (remoteAccount._api_custombackend1)
                customApiLayout.setVisibility(View.VISIBLE);

            return base_layout;
        }
        
        /**
         * Fills the given account from the widgets and returns it. A timeout that parses is stored
         * in its plain integer form, for example " 0300 " becomes "300". If a widget is missing,
         * the assignments after it are skipped.
         */
        public DataRemoteaccounts collectInto(DataRemoteaccounts remoteAccount){
            try {
                // Unparsable timeouts fall back to the values this tab was opened with
                String connect_timeout = this.remoteAccount._connection_timeout1_string;
                try { connect_timeout = Integer.parseInt(connectTimeoutText.getText().toString().trim())+""; } catch (Exception e){}
                String read_timeout = this.remoteAccount._connection_readtimeout1_string;
                try { read_timeout = Integer.parseInt(readTimeoutText.getText().toString().trim())+""; } catch (Exception e){}

                // The spinner position indexes the value array, so position 0 stores the empty
                // automatic value.
                remoteAccount._charset_name = charsetValues[charsetSpinner.getSelectedItemPosition()];
                remoteAccount._connection_keepalive1 = keepAliveCheck.isChecked();
                remoteAccount._connection_followredirects1 = followRedirectsCheck.isChecked();
                remoteAccount._connection_enablesslverification1 = sslVerifyCheck.isChecked();
                remoteAccount._connection_timeout1_string = connect_timeout;
                remoteAccount._connection_readtimeout1_string = read_timeout;
                remoteAccount._dest_startfolder = startFolderText.getText().toString().trim();

                remoteAccount._api_custombackend1 = customBackendCheck.isChecked();
                remoteAccount._api_key = apiKeyText.getText().toString().trim();
            } catch (Exception e){ }
            return remoteAccount;
        }
    
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            
            try {
                // Only the account is read from the arguments; this tab ignores the other bundle
                // entries.
                if (getArguments()!=null)
                    remoteAccount = (DataRemoteaccounts)getArguments().getSerializable("_DataRemoteaccounts");
            } catch (Exception e){ }

            if (remoteAccount==null)
                remoteAccount = new DataRemoteaccounts();

        }

        /**
         * Returns true when invalid. The trimmed start folder must both start and end with a
         * slash: "/" and "/docs/" pass, while "docs/", "/docs" and an empty field fail and show
         * the alert.
         */
        public boolean validateInput(){
            try {
                if ((startFolderText.getText().toString().trim().startsWith("/")) && (startFolderText.getText().toString().trim().endsWith("/")))
                    return false;

                AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid start folder which starts and ends with a / on the 'Advanced' tab.");
                return true;
            } catch (Exception e){
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Advanced' tab: "+e.getMessage());
                return true;
            }
        }

        /**
         * Checks every widget against the values the tab was opened with and returns true at the
         * first difference. Timeouts are compared as typed text, so retyping "300" as "0300"
         * counts as a change even though collectInto would store "300".
         */
        public boolean hasChanges() {
            try {
                if (!charsetValues[charsetSpinner.getSelectedItemPosition()].equals(remoteAccount._charset_name))
                    return true;
                if (keepAliveCheck.isChecked()!=remoteAccount._connection_keepalive1)
                    return true;
                if (followRedirectsCheck.isChecked()!=remoteAccount._connection_followredirects1)
                    return true;
                if (sslVerifyCheck.isChecked()!=remoteAccount._connection_enablesslverification1)
                    return true;
                if (!connectTimeoutText.getText().toString().trim().equals(remoteAccount._connection_timeout1_string))
                    return true;
                if (!readTimeoutText.getText().toString().trim().equals(remoteAccount._connection_readtimeout1_string))
                    return true;
                if (!startFolderText.getText().toString().trim().equals(remoteAccount._dest_startfolder))
                    return true;
                if (customBackendCheck.isChecked()!=remoteAccount._api_custombackend1)
                    return true;
                if (!apiKeyText.getText().toString().trim().equals(remoteAccount._api_key))
                    return true;
            } catch (Exception e) { }

            return false;
        }

    }


}
