/*
 * Edits one FTP-style remote account on a two-tab screen and hands the result back to the caller.
 * onCreate reads the server-type key, the account, the account list and the save settings from the
 * intent extras, or from saved state on recreation. It fills in per-type defaults and sets the
 * static label and protocol strings, then builds a ViewPager with a General and an Advanced
 * fragment that share one argument bundle. Save, Test and close all run through the activity,
 * which finds both fragments by pager tag and asks each one to validate, report changes or copy
 * its fields onto an account object. The static strings must be set before the General fragment
 * builds its view, because that view reads them.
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
import android.widget.CompoundButton;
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
import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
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

/**
 * Owns the account being edited and hosts the two tab fragments. The caller receives RESULT_OK
 * with the extras "_DataRemoteaccounts" and "_servertype" after a save, or RESULT_CANCELED with no
 * data after a close.
 */
public class viewRemoteaccountFTPSimple extends AppCompatActivity {

    ViewPager pager;
    /**
     * Pairs action bar tabs with pager pages. The activity later looks fragments up with
     * AppUtils.getFragmentTag(R.id.pager, index) and casts index 0 to GeneralTabFragment and index
     * 1 to AdvancedTabFragment, so the order of the addTab calls in onCreate must match those
     * casts.
     */
    ActionBarPagerAdapter tabHelper;

    String title = "FTP Client";
    /**
     * Key that picks per-type defaults, labels and protocol choices. This initial value survives
     * only when there are no extras. If extras exist but lack "_servertype", getString returns
     * null and onCreate turns that into "".
     */
    String serverType = "ftp1";
    /**
     * Stays null until onCreate, which creates a default account when none was passed in. Save
     * replaces it with the edited object just before finishing.
     */
    DataRemoteaccounts account = null;
    DataSaveSettings saveSettings = null;

    /**
     * Protocols offered in the General tab's type spinner, as a semicolon-wrapped list such as
     * ";ftp;ftps;". The fragment tests it with contains(";ftp;"), and the surrounding semicolons
     * keep "ftp" from matching inside "ftps". An empty string means no spinner entries. Because
     * the field is static, onCreate resets it every time.
     */
    public static String allowedTypes = "";
    /**
     * Label text shown above the username and password fields. Static, so the General fragment can
     * read it without a reference to the activity.
     */
    public static String usernameLabel = "";
    public static String passwordLabel = "";

    /**
     * Only forwarded to the fragments in the argument bundle and stored in saved state. No code
     * here reads its contents.
     */
    ArrayList<DataRemoteaccounts> accountsList = null;

	/**
	 * Back goes through the same unsaved-changes prompt as the Up button.
	 */
	@Override
	public void onBackPressed() {
		confirmClose();
	}

    @SuppressWarnings("unchecked")
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // requestWindowFeature must come before any content view is set. It sits ahead of
        // super.onCreate and setContentView so that setSupportProgressBarIndeterminateVisibility
        // below has a feature to control.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		// The theme is applied before super.onCreate and before any view exists, so every view
		// built later picks it up.
		ThemeHelper.applyTheme(this);

        super.onCreate(savedInstanceState);

        // Intent extras are the first source. A failed cast or lookup is swallowed, and the
        // affected field keeps its default until the null fallbacks below.
        try {
            if (getIntent().getExtras() != null) {
                serverType = getIntent().getExtras().getString("_servertype");
                account = (DataRemoteaccounts)getIntent().getExtras().getSerializable("_DataRemoteaccounts");
                accountsList = (ArrayList<DataRemoteaccounts>)getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
                saveSettings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception err1) {}
        // Saved state is read after the extras and overwrites them on recreation. A key missing
        // from the bundle yields null, which the fallbacks below then replace.
        try {
            if (savedInstanceState != null) {
                serverType = savedInstanceState.getString("_servertype");
                accountsList = (ArrayList<DataRemoteaccounts>)savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
                account = (DataRemoteaccounts)savedInstanceState.getSerializable("_DataRemoteaccounts");
                saveSettings = (DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
            }
        } catch (Exception err1) {}

        // From here on serverType is non-null, so the many serverType.equals calls cannot throw.
        if (serverType==null)
            serverType = "";
        if (accountsList==null)
            accountsList = new ArrayList<DataRemoteaccounts>();
        // A new account is built only when none was supplied. It gets the type key and port 21,
        // then a host, port and protocol from the matching branch. A key that matches no branch
        // keeps port 21 and whatever host and _ftp_type DataRemoteaccounts starts with.
        if (account==null) {
            account = new DataRemoteaccounts();
            account.general_remoteaccounttype = serverType;
            account._dest_port1 = 21;
            if (serverType.equals("ftp1_adrive1")) {
                account._dest_port1 = 21;
                account._dest_host = "ftp.adrive.com";
            } else if (serverType.equals("ftp1_storagemadeeasy1")) {
                // 990 is the standard port for implicit FTPS, which pairs with the "ftps" type set
                // two lines below.
                account._dest_port1 = 990;
                account._dest_host = "storagemadeeasy.com";
                account._ftp_type = "ftps";
            } else if (serverType.equals("ftp1_4shared1")) {
                account._dest_port1 = 21;
                account._dest_host = "ftp.4shared.com";
                account._ftp_type = "ftp";
            } else if (serverType.equals("ftp1_hidrive1")) {
                account._dest_port1 = 21;
                account._dest_host = "ftp.hidrive.strato.com";
                account._ftp_type = "ftp";
            } else if (serverType.equals("ftp1_livedrive1")) {
                account._dest_port1 = 21;
                account._dest_host = "ftp.livedrive.com";
                account._ftp_type = "ftp";
            } else if (serverType.equals("ftp1_box1")) {
                account._dest_port1 = 990;
                account._dest_host = "ftp.box.com";
                account._ftp_type = "ftps";
            } else if (serverType.equals("ftp1_drivehq1")) {
                account._dest_port1 = 21;
                account._dest_host = "ftp.drivehq.com";
                account._ftp_type = "ftp";
            } else if (serverType.equals("ftp1_filesanywhere1")) {
                account._dest_port1 = 21;
                account._dest_host = "ftp.filesanywhere.com";
                account._ftp_type = "ftp";
            } else if (serverType.equals("ftp1_egnyte1")) {
                account._dest_port1 = 21;
                // The host is stored with a literal %domain% placeholder. Nothing in this file
                // substitutes it; the General tab only collects the domain into _dest_domain.
                account._dest_host = "ftp-%domain%.egnyte.com";
                account._ftp_type = "ftps";
            } else if (serverType.equals("ftp1_drivepop1")) {
                account._dest_port1 = 21;
                account._dest_host = "ftp.livedrive.com";
                account._ftp_type = "ftp";
            } else if (serverType.equals("ftp1_varsitycloud1")) {
                account._dest_port1 = 21;
                account._dest_host = "ftp.varsitycloud.co";
                account._ftp_type = "ftp";
            } else if (serverType.equals("ftp1_mevvo1")) {
                account._dest_port1 = 21;
                account._dest_host = "ftp.mevvo.com";
                account._ftp_type = "ftp";
            } else if (serverType.equals("ftp1_filegenie1")) {
                account._dest_port1 = 21;
                account._dest_host = "ftp.filegenie.com";
                account._ftp_type = "ftp";
            } else if (serverType.equals("ftp1_billionuploads1")) {
                account._dest_port1 = 21;
                account._dest_host = "ftp.billionuploads.com";
                account._ftp_type = "ftp";
            } else if (serverType.equals("ftp1_memstore1")) {
                account._dest_port1 = 21;
                account._dest_host = "ftp.storage.memset.com";
                account._ftp_type = "ftp";
            } else if (serverType.equals("ftp1_fastmail1")) {
                account._dest_port1 = 21;
                account._dest_host = "ftp.messagingengine.com";
                account._ftp_type = "ftp";
            } else if (serverType.equals("ftp1_ikeepincloud1")) {
                account._dest_port1 = 21;
                // The host is stored with a literal %username% placeholder, which this file never
                // replaces.
                account._dest_host = "%username%.ikeepincloud.com";
                account._ftp_type = "ftp";
            } else if (serverType.equals("ftp1_iozetalivedrive1")) {
                account._dest_port1 = 21;
                account._dest_host = "ftp.iozeta.com";
                account._ftp_type = "ftp";
            } else if (serverType.equals("ftp1_4links1")) {
                account._dest_port1 = 21;
                account._dest_host = "ftp.home.4-links.net";
                account._ftp_type = "ftp";
            } else if (serverType.equals("ftp1_storegate1")) {
                account._dest_port1 = 21;
                account._dest_host = "ftp1.storegate.com";
                account._ftp_type = "ftp";
            }
        }
        if (saveSettings==null)
            saveSettings = new DataSaveSettings();

        // When the key is registered in AccountIcons, its display name and icon replace the
        // default title "FTP Client". Otherwise the title stays as it is and no icon is set.
        if (AccountIcons.getAccountTypes(this).get(serverType)!=null) {
            DataRemoteAccountsTypes accounttype_data = AccountIcons.getAccountTypes(this).get(serverType);
            title 			= accounttype_data._remoteaccount_name1;
            getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this, accounttype_data._remoteaccount_type1));
        }

        // The static strings are reset on every create so a previous screen's values cannot leak
        // in. Branches that leave allowedTypes empty give the General tab no type spinner, so the
        // stored _ftp_type is kept unchanged on save. Each branch that sets allowedTypes lists at
        // least two protocols, which is what makes the spinner appear.
        allowedTypes = "";
        usernameLabel = "Username";
        passwordLabel = "Password";
        if (serverType.equals("ftp1_adrive1")) {
            usernameLabel = "Email";
            passwordLabel = "Password";
        } else if (serverType.equals("ftp1_storagemadeeasy1")) {

        } else if (serverType.equals("ftp1_4shared1")) {
            usernameLabel = "Login";
            passwordLabel = "Password";
        } else if (serverType.equals("ftp1_hidrive1")) {
            allowedTypes = ";ftp;ftps;";
        } else if (serverType.equals("ftp1_livedrive1")) {
            usernameLabel = "Email";
            passwordLabel = "Password";
        } else if (serverType.equals("ftp1_box1")) {
            usernameLabel = "Email";
            passwordLabel = "Password";
            // With three entries the type spinner offers FTP, FTPS and FTPES, in the order the
            // fragment checks them, not the order written here.
            allowedTypes = ";ftp;ftps;ftpes;";
        } else if (serverType.equals("ftp1_drivehq1")) {
            usernameLabel = "Username / Email";
            passwordLabel = "Password";
        } else if (serverType.equals("ftp1_filesanywhere1")) {

        } else if (serverType.equals("ftp1_egnyte1")) {
            usernameLabel = "Username / Email";
            passwordLabel = "Password";
            allowedTypes = ";ftps;ftpes;";
        } else if (serverType.equals("ftp1_drivepop1")) {
            usernameLabel = "Personal web-address";
            passwordLabel = "Password";
        } else if (serverType.equals("ftp1_varsitycloud1")) {
            usernameLabel = "Email";
            passwordLabel = "Password";
        } else if (serverType.equals("ftp1_mevvo1")) {
            usernameLabel = "Email address or personal web-address";
            passwordLabel = "Password";
        } else if (serverType.equals("ftp1_filegenie1")) {
            usernameLabel = "Login";
            passwordLabel = "Password";
        } else if (serverType.equals("ftp1_billionuploads1")) {

        } else if (serverType.equals("ftp1_memstore1")) {
            // This label also carries the expected username format, because the hint is shown only
            // as text above the field.
            usernameLabel = "Username followed by a full-stop and the container username (example: msexampleab1.admin)";
            passwordLabel = "Password";
        } else if (serverType.equals("ftp1_fastmail1")) {
            usernameLabel = "Email";
            passwordLabel = "Password";
        } else if (serverType.equals("ftp1_ikeepincloud1")) {
            usernameLabel = "Login";
            passwordLabel = "Password";
            allowedTypes = ";ftp;ftpes;";
        } else if (serverType.equals("ftp1_iozetalivedrive1")) {
            usernameLabel = "Email";
            passwordLabel = "Password";
        } else if (serverType.equals("ftp1_4links1")) {
            usernameLabel = "Login";
            passwordLabel = "Password";
        } else if (serverType.equals("ftp1_storegate1")) {

        }

        // Tab navigation mode has to be active before the tabs below are added through
        // getSupportActionBar().newTab().
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this) + title);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // The progress indicator enabled by the window feature at the top starts hidden.
        setSupportProgressBarIndeterminateVisibility(false);

        // Create view pager
        pager = new ViewPager(this);
        // A fixed id is required: the fragment lookups in hasValidationError, hasUnsavedChanges,
        // saveAndClose and testConnection all build their tags from R.id.pager.
        pager.setId(R.id.pager);
        // There are only two pages, so a limit of 20 keeps both fragments and their views alive
        // together. Save and Test read the Advanced tab's widgets even if the user never swiped to
        // it.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);

        // Add + setup an ActionBarPagerAdapter
        tabHelper = new ActionBarPagerAdapter(this, pager);

        // Prepare action bar & adapter arguments
        Bundle args = new Bundle();
        // Both tabs get the same bundle and each reads "_DataRemoteaccounts" as its baseline
        // snapshot. Edits stay in the widgets, and the snapshot is used for fallbacks and change
        // detection.
        args.putSerializable("_DataRemoteaccounts", account);
        args.putSerializable("_DataRemoteaccounts_Array", accountsList);
        args.putSerializable("_DataSaveSettings", saveSettings);

        ActionBarPagerAdapter mAdapter = tabHelper;
        ActionBar.Tab wt = getSupportActionBar().newTab();
        wt.setText("General");
        // Added first, so this becomes pager index 0, the position the lookups cast to
        // GeneralTabFragment.
        mAdapter.addTab(wt, GeneralTabFragment.class, args);

        mAdapter = tabHelper;
        wt = getSupportActionBar().newTab();
        wt.setText("Advanced");
        // Added second, so this becomes pager index 1, the position the lookups cast to
        // AdvancedTabFragment.
        mAdapter.addTab(wt, AdvancedTabFragment.class, args);

        // Restores the tab saved under "tab" in onSaveInstanceState. An out-of-range index or
        // other failure is ignored and the first tab stays selected.
        if (savedInstanceState!=null) {
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception err2) {}
        }
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Item id 1 is Save and id 2 is Test; onOptionsItemSelected dispatches on these same
        // numbers.
        MenuItem mi = menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark);
        MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        mi = menu.add(0, 2, 0, "Test").setIcon(R.drawable.ic_action_about_dark);
        MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up asks about unsaved changes. Save and Test run only when hasValidationError returns
        // false. Any other id goes to the superclass, and handled ids return true.
        if (item.getItemId()==android.R.id.home) {
			confirmClose();
		} else if (item.getItemId()==1) {
			if (!hasValidationError()) {
				saveAndClose();
			}
		} else if (item.getItemId()==2) {
            if (!hasValidationError()) {
                testConnection();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
	}

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // The account stored here is the activity's field, which only changes inside saveAndClose.
        // Edits in progress live in the fragment widgets and are not part of this bundle. The try
        // swallows failures so the superclass call below always runs.
        try {
            // Save the current tab position.
            savedInstanceState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            savedInstanceState.putString("_servertype", serverType);
            savedInstanceState.putSerializable("_DataRemoteaccounts", account);
            savedInstanceState.putSerializable("_DataRemoteaccounts_Array", accountsList);
            savedInstanceState.putSerializable("_DataSaveSettings", saveSettings);
        } catch (Exception err1) {}
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Returns true when there is an error, not when input is valid. General is checked first, and
     * the method stops at the first tab that fails, so the user sees one alert at a time. A
     * missing fragment or a failed cast throws here, shows a generic alert and also counts as an
     * error.
     */
    public boolean hasValidationError() {
        try {
            GeneralTabFragment fragment0 = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedTabFragment fragment1 = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            if (fragment0.validateGeneral())
                return true;
            if (fragment1.validateAdvanced())
                return true;
        }
        catch(Exception e) {
            AppUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }

        return false;
    }

    /**
     * True if either tab differs from its snapshot. Any exception, such as a fragment that is not
     * found, makes this return false, so confirmClose then closes without asking.
     */
    public boolean hasUnsavedChanges() {
        try {
            GeneralTabFragment fragment0 = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedTabFragment fragment1 = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            if (fragment0.hasGeneralChanges())
                return true;
            if (fragment1.hasAdvancedChanges())
                return true;
        }
        catch(Exception e) {}

        return false;
    }

    /**
     * Both tabs write onto the same account object in turn. Each applyTo assigns only its own
     * tab's fields, so their order does not matter. statistics_created is stamped only while it is
     * below 1: a new account with 0 gets the current time in milliseconds, while an edited account
     * keeps its original value. statistics_edited is refreshed on every save.
     */
    public void saveAndClose() {
        try {
            GeneralTabFragment fragment0 = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedTabFragment fragment1 = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            account = fragment0.applyTo(account);
            account = fragment1.applyTo(account);

            if (account.statistics_created<1)
                account.statistics_created = new Date().getTime();
            account.statistics_edited = new Date().getTime();

            // The result carries the edited account and the type key. If anything above throws,
            // the alert is shown and the screen stays open without a result.
            Intent i = new Intent();
            i.putExtra("_DataRemoteaccounts", account);
            i.putExtra("_servertype", serverType);
            setResult(RESULT_OK, i);
            finish();
        }
        catch(Exception e) {
            AppUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

    /**
     * The test uses a fresh object rather than the account field, so testing never changes what
     * Save would return. It copies the type and unique id, then both tabs' fields. Fields that
     * neither tab writes keep the DataRemoteaccounts defaults. A lookup failure is swallowed, and
     * the test still runs with whatever was filled in so far.
     */
    public void testConnection() {
        DataRemoteaccounts newremoteaccount = new DataRemoteaccounts();
        try {
            newremoteaccount.general_remoteaccounttype = serverType;
            newremoteaccount.general_uniqueid = account.general_uniqueid;
            GeneralTabFragment fragment0 = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedTabFragment fragment1 = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            newremoteaccount = fragment0.applyTo(newremoteaccount);
            newremoteaccount = fragment1.applyTo(newremoteaccount);
        } catch (Exception err) {}

        RemoteAccountTester.testConnection(viewRemoteaccountFTPSimple.this, saveSettings, newremoteaccount);
    }

    //********************************
    //Confirm close
    //********************************
    public void confirmClose() {
        // The dialog appears only when hasUnsavedChanges returns true. Its Save button
        // revalidates, and a failed validation shows its alert while the screen stays open.
        // Disregard closes with RESULT_CANCELED, as does the no-changes branch.
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(viewRemoteaccountFTPSimple.this)
                .setTitle("Save")
                .setMessage("Do you want to save or disregard all the made changes and close?")
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (!hasValidationError()) {
                            saveAndClose();
                        }
                    }
                }
            ).setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_CANCELED, null);
                        finish();
                    }
                }
            ).setCancelable(true).create().show();
        } else {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }

    /**
     * First tab: name, protocol type, an optional host choice, an optional domain, the port and
     * the login. Every widget starts from the snapshot account, and the activity reads the widgets
     * back through applyTo, hasGeneralChanges and validateGeneral.
     */
    public static class GeneralTabFragment extends Fragment {

        ViewFactory layoutFactory = new ViewFactory();
        /**
         * Baseline read from the arguments. It fills the widgets, supplies fallbacks when parsing
         * fails and is the reference for change detection. It is never written back.
         */
        DataRemoteaccounts account = null;

        EditText nameField;
        Spinner typeSpinner;
        /**
         * Parallel arrays: the spinner shows typeLabels[i] and the code stores typeValues[i], so
         * the two must always have the same length and order.
         */
        String[] typeLabels;
        String[] typeValues;

        Spinner hostSpinner;
        String[] hostLabels;
        String[] hostValues;
        EditText domainField;
        EditText portField;
        EditText usernameField;
        EditText passwordField;

        public GeneralTabFragment() {
            new PickerDialogs();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A missing or mistyped argument leaves account null, and the fallback below then
            // gives the view a non-null object to read.
            try {
                if (getArguments()!=null)
                    account = (DataRemoteaccounts)getArguments().getSerializable("_DataRemoteaccounts");
            } catch (Exception err1) {}
            if (account==null)
                account = new DataRemoteaccounts();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // An outer layout holds a scroll view, which holds the vertical layout that all fields
            // are added to, with 10 dp of padding on each side.
            LinearLayout ll = layoutFactory.createLinearLayout(getActivity());
            ScrollView sl = layoutFactory.createScrollView(getActivity());
            LinearLayout layout = layoutFactory.createLinearLayout(getActivity());

            sl.addView(layout);
            ll.addView(sl);
            layout.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

            layout.addView(layoutFactory.createSectionTitle(getActivity(), "Name"));
            nameField = layoutFactory.createEditText(getActivity(), account.general_name);
            layout.addView(nameField);

            // Entries are built only from allowedTypes. For example, ";ftp;ftpes;" gives the
            // labels "FTP" and "FTPES (SSL/TLS explicit)" with the values "ftp" and "ftpes". An
            // empty allowedTypes gives an empty spinner.
            typeSpinner = new Spinner(getActivity());
            ArrayList<String> labels = new ArrayList<String>();
            ArrayList<String> values = new ArrayList<String>();
            if (allowedTypes.contains(";ftp;")) {
                labels.add("FTP"); values.add("ftp");
            }
            if (allowedTypes.contains(";ftps;")) {
                labels.add("FTPS (SSL/TLS implicit)"); values.add("ftps");
            }
            if (allowedTypes.contains(";ftpes;")) {
                labels.add("FTPES (SSL/TLS explicit)"); values.add("ftpes");
            }
            typeLabels = labels.toArray(new String[0]);
            typeValues = values.toArray(new String[0]);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, typeLabels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            typeSpinner.setAdapter(adapter);
            // Preselects the stored protocol. If it is not among the values, the spinner stays at
            // its first entry.
            for(int i = 0; i < typeValues.length; i++) {
                if (typeValues[i].equals(account._ftp_type)) {
                    typeSpinner.setSelection(i);
                    break;
                }
            }
            // Choosing a protocol overwrites the port with that protocol's default: 21 for ftp and
            // ftpes, 990 for ftps, and 989 for ftps on one specific account type. portField is
            // assigned further down this method, which is why the null check is there.
            typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    try {
                        if (portField!=null) {
                            if (typeValues[position].equals("ftp") || typeValues[position].equals("ftpes")) {
                                portField.setText("21");
                            } else if (typeValues[position].equals("ftps")) {
                                if (account.general_remoteaccounttype.equals("ftp1_hidrive1"))
                                    portField.setText("989");
                                else
                                    portField.setText("990");
                            }
                        }
                    } catch (Exception err1) {}
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {}
            });

            // Records whether the "Connection" header has been added, so the type, domain and host
            // blocks share one header. For example, the domain-only account type gets the header
            // from the domain block.
            boolean status_2_done = false;
            // The spinner is added only when there is a real choice. When it is not attached to
            // the layout, isShown() is false, and applyTo and hasGeneralChanges fall back to the
            // snapshot's _ftp_type.
            if (typeLabels.length>1) {
                status_2_done = true;
                layout.addView(layoutFactory.createSpacer(getActivity()));
                layout.addView(layoutFactory.createSectionTitle(getActivity(), "Connection"));
                layout.addView(layoutFactory.createSpacer(getActivity()));
                layout.addView(layoutFactory.createLabel(getActivity(), "Type"));
                layout.addView(typeSpinner);
            }

            // The port field is never added to the layout, so it cannot be edited directly. Its
            // text starts from the stored port, is rewritten by the type spinner listener, and is
            // read back by applyTo.
            portField = layoutFactory.createNumberEditText(getActivity(), account._dest_port1, 1, 999999);
            domainField = layoutFactory.createEditText(getActivity(), account._dest_domain);

            // Egnyte accounts need a domain
            if (account.general_remoteaccounttype.equals("ftp1_egnyte1")) {
                // The header is added here only when no type spinner added it already.
                if (!status_2_done) {
                    status_2_done = true;
                    layout.addView(layoutFactory.createSpacer(getActivity()));
                    layout.addView(layoutFactory.createSectionTitle(getActivity(), "Connection"));
                }
                layout.addView(layoutFactory.createSpacer(getActivity()));
                layout.addView(layoutFactory.createLabel(getActivity(), "Domain"));
                layout.addView(domainField);
            }

            // Only one account type supplies host choices: two plans mapped to two hosts. For
            // every other type both arrays are empty, the spinner is never attached, and the
            // stored _dest_host is kept.
            hostSpinner = new Spinner(getActivity());
            ArrayList<String> hostLabelsA = new ArrayList<String>();
            ArrayList<String> hostValuesA = new ArrayList<String>();
            String hostLabels2 = "Service type";
            if (account.general_remoteaccounttype.equals("ftp1_4links1")) {
                hostLabels2 = "Plan type";
                hostLabelsA.add("Basic plan");
                hostValuesA.add("ftp.home.4-links.net");
                hostLabelsA.add("Other plans");
                hostValuesA.add("ftp.4-links.net");
            }
            hostLabels = hostLabelsA.toArray(new String[0]);
            hostValues = hostValuesA.toArray(new String[0]);
            ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, hostLabelsA);
            adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            hostSpinner.setAdapter(adapter2);
            // Selects the entry whose host equals the stored one. A new account of that plan type
            // gets the first value as its default host in the activity, so index 0 is selected.
            for(int i = 0; i < hostValues.length; i++) {
                if (hostValues[i].equals(account._dest_host)) {
                    hostSpinner.setSelection(i);
                    break;
                }
            }
            // The listener does nothing; applyTo reads the selected position directly.
            hostSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {}

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {}
            });
            // Needs at least two entries, which only the plan type provides, and then uses its
            // "Plan type" label in place of "Service type".
            if (hostLabels.length>1) {
                if (!status_2_done) {
                    status_2_done = true;
                    layout.addView(layoutFactory.createSpacer(getActivity()));
                    layout.addView(layoutFactory.createSectionTitle(getActivity(), "Connection"));
                }
                layout.addView(layoutFactory.createSpacer(getActivity()));
                layout.addView(layoutFactory.createLabel(getActivity(), hostLabels2));
                layout.addView(hostSpinner);
            }

            // The login section is always shown, with its labels taken from the static strings set
            // in the activity's onCreate.
            layout.addView(layoutFactory.createSpacer(getActivity()));
            layout.addView(layoutFactory.createSectionTitle(getActivity(), "Login"));
            layout.addView(layoutFactory.createSpacer(getActivity()));
            layout.addView(layoutFactory.createLabel(getActivity(), usernameLabel));
            usernameField = layoutFactory.createEditText(getActivity(), account._login_username);
            layout.addView(usernameField);
            layout.addView(layoutFactory.createSpacer(getActivity()));
            layout.addView(layoutFactory.createLabel(getActivity(), passwordLabel));
            passwordField = layoutFactory.createEditText(getActivity(), account._login_password);
            // Masks the typed password. The value itself is stored and compared as plain trimmed
            // text.
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            layout.addView(passwordField);

            return ll;
        }

        /**
         * Writes this tab's fields into the given object and returns that same object. Non-numeric
         * port text falls back to the snapshot port, so "abc" keeps the old value. Type and host
         * come from a spinner only while it is shown; otherwise the snapshot values are copied.
         * _login_anonymous has no control and is copied through. All text is trimmed. An exception
         * stops the copying part-way, and the partly filled object is still returned.
         */
        public DataRemoteaccounts applyTo(DataRemoteaccounts copy) {
            try {
                int portInt = account._dest_port1;
                try {
                    portInt = Integer.parseInt(portField.getText().toString().trim());
                } catch (Exception err1) {}
                copy.general_name = nameField.getText().toString().trim();
                if (typeSpinner.isShown())
                    copy._ftp_type = typeValues[ typeSpinner.getSelectedItemPosition() ];
                else
                    copy._ftp_type = account._ftp_type;
                if (hostSpinner.isShown())
                    copy._dest_host = hostValues[ hostSpinner.getSelectedItemPosition() ];
                else
                    copy._dest_host = account._dest_host;
                copy._dest_port1 = portInt;
                copy._dest_domain = domainField.getText().toString().trim();
                copy._login_anonymous = account._login_anonymous;
                copy._login_username = usernameField.getText().toString().trim();
                copy._login_password = passwordField.getText().toString().trim();
            } catch (Exception err1) {}

            return copy;
        }

        /**
         * Applies the same rules as applyTo and returns true on the first difference. Because text
         * is trimmed, adding trailing spaces alone is not a change. Unparseable port text falls
         * back to the stored port, so it is not counted as a change. Any exception yields false.
         */
        public boolean hasGeneralChanges() {
            try {
                int portInt = account._dest_port1;
                try {
                    portInt = Integer.parseInt(portField.getText().toString().trim());
                } catch (Exception err1) {}
                if (!nameField.getText().toString().trim().equals(account.general_name) ||
                    (typeSpinner.isShown() && !typeValues[ typeSpinner.getSelectedItemPosition() ].equals(account._ftp_type) ) ||
                    (hostSpinner.isShown() && !hostValues[ hostSpinner.getSelectedItemPosition() ].equals(account._dest_host) ) ||
                    portInt != account._dest_port1 ||
                    !domainField.getText().toString().trim().equals(account._dest_domain) ||
                    !usernameField.getText().toString().trim().equals(account._login_username) ||
                    !passwordField.getText().toString().trim().equals(account._login_password)
                ) {
                    return true;
                }
            } catch (Exception err1) {}

            return false;
        }

        /**
         * Returns true when there is an error, after showing one alert. The name is always
         * required and the domain only for the domain-only type. The username is checked only
         * while the field is shown, which requires this page's view to be attached and visible.
         */
        public boolean validateGeneral() {
            try {
                if (nameField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
                    return true;
                }
                if (account.general_remoteaccounttype.equals("ftp1_egnyte1") && domainField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid domain on the 'General' tab.");
                    return true;
                }
                if (usernameField.isShown() && usernameField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid username on the 'General' tab.");
                    return true;
                }
                return false;
            }
            catch(Exception e) {
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: " + e.getMessage());
                return true;
            }
        }

    }

    /**
     * Second tab: active-mode ports, SSL verification, compression, start folder, charset and
     * proxy. Some groups of widgets sit in nested layouts whose visibility follows the checkboxes
     * and the proxy type, and validation skips fields that are not shown.
     */
    public static class AdvancedTabFragment extends Fragment {

        ViewFactory layoutFactory = new ViewFactory();
        DataRemoteaccounts account = null;

        CheckBox activeCheck;
        /**
         * Holds the active-mode host, port range and timeout. It is visible only while the active
         * checkbox is checked.
         */
        LinearLayout activeLayout;
        EditText activeHostField;
        EditText portRangeStartField;
        EditText portRangeEndField;
        EditText acceptTimeoutField;
        CheckBox sslVerifyCheck;
        CheckBox compressionCheck;
        EditText startFolderField;
        Spinner charsetSpinner;
        String[] charsetLabels;
        String[] charsetValues;

        /**
         * Nesting: proxyLayout holds the host, the port, the anonymous checkbox and
         * proxyAuthLayout; proxyAuthLayout holds the username and proxyPasswordLayout. Hiding an
         * outer layout therefore hides everything inside it.
         */
        LinearLayout proxyLayout;
        Spinner proxyTypeSpinner;
        String[] proxyTypeLabels;
        String[] proxyTypeValues;
        EditText proxyHostField;
        EditText proxyPortField;
        LinearLayout proxyAuthLayout;
        CheckBox anonymousLoginCheck;
        EditText proxyUsernameField;
        LinearLayout proxyPasswordLayout;
        EditText proxyPasswordField;

        public AdvancedTabFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                if (getArguments()!=null)
                    account = (DataRemoteaccounts)getArguments().getSerializable("_DataRemoteaccounts");
            } catch (Exception err1) {}
            if (account==null)
                account = new DataRemoteaccounts();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            LinearLayout ll = layoutFactory.createLinearLayout(getActivity());
            ScrollView sl = layoutFactory.createScrollView(getActivity());
            LinearLayout layout = layoutFactory.createLinearLayout(getActivity());

            sl.addView(layout);
            ll.addView(sl);
            layout.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

            // The containers are created before any listener is attached, so the listeners can
            // refer to them.
            activeLayout = layoutFactory.createLinearLayout(getActivity());
            proxyAuthLayout = layoutFactory.createLinearLayout(getActivity());
            proxyPasswordLayout = layoutFactory.createLinearLayout(getActivity());
            proxyLayout = layoutFactory.createLinearLayout(getActivity());

            layout.addView(layoutFactory.createSectionTitle(getActivity(), "Active connection"));
            activeCheck = layoutFactory.createCheckBox(getActivity(), "Use active connection", account._ftp_activepassive_useactive);
            layout.addView(activeCheck);
            // Toggles the active-mode block. The listener fires only on later changes; the initial
            // state is set after the block is filled.
            activeCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        activeLayout.setVisibility(View.GONE);
                    } else {
                        activeLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
            activeLayout.addView(layoutFactory.createSpacer(getActivity()));
            activeLayout.addView(layoutFactory.createLabel(getActivity(), "Host"));
            activeHostField = layoutFactory.createEditText(getActivity(), account._ftp_active_hostaddress);
            activeLayout.addView(activeHostField);

            activeLayout.addView(layoutFactory.createSpacer(getActivity()));
            activeLayout.addView(layoutFactory.createLabel(getActivity(), "Portrange start"));
            portRangeStartField = layoutFactory.createNumberEditText(getActivity(), account._ftp_active_portrange_start, 0, 999999);
            activeLayout.addView(portRangeStartField);
            activeLayout.addView(layoutFactory.createSpacer(getActivity()));
            activeLayout.addView(layoutFactory.createLabel(getActivity(), "Portrange end"));
            portRangeEndField = layoutFactory.createNumberEditText(getActivity(), account._ftp_active_portrange_end, 0, 999999);
            activeLayout.addView(portRangeEndField);

            activeLayout.addView(layoutFactory.createSpacer(getActivity()));
            activeLayout.addView(layoutFactory.createLabel(getActivity(), "Accept timeout (ms)"));
            // The timeout is entered as free text. applyTo keeps only an integer: "  5000 "
            // becomes "5000", while "5s" keeps the old string.
            acceptTimeoutField = layoutFactory.createEditText(getActivity(), account._ftp_active_accepttimeout_string);
            activeLayout.addView(acceptTimeoutField);

            // The block starts hidden and is then shown if the stored flag is set, which matches
            // the checkbox's initial state since its listener has not fired.
            activeLayout.setVisibility(View.GONE);
            layout.addView(activeLayout);
            if (account._ftp_activepassive_useactive) {
                activeLayout.setVisibility(View.VISIBLE);
            }

            layout.addView(layoutFactory.createSpacer(getActivity()));
            layout.addView(layoutFactory.createSectionTitle(getActivity(), "Connection"));
            sslVerifyCheck = layoutFactory.createCheckBox(getActivity(), "Enable SSL/TLS verification", account._connection_enablesslverification1);
            layout.addView(sslVerifyCheck);
            compressionCheck = layoutFactory.createCheckBox(getActivity(), "Enable compression", account._compression_enabled);
            layout.addView(compressionCheck);
            layout.addView(layoutFactory.createSpacer(getActivity()));
            layout.addView(layoutFactory.createLabel(getActivity(), "Start folder"));
            startFolderField = layoutFactory.createEditText(getActivity(), account._dest_startfolder);
            layout.addView(startFolderField);

            layout.addView(layoutFactory.createSpacer(getActivity()));
            layout.addView(layoutFactory.createSectionTitle(getActivity(), "Charset"));
            charsetSpinner = new Spinner(getActivity());
            ArrayList<String> charsetsA = new ArrayList<String>();

            // Index 0 is "" shown as "Automatic". Every available charset name follows in sorted
            // order and serves as both label and value. A stored name not found on this device
            // leaves the first entry selected, and saving then writes "".
            SortedMap<String, Charset> charsets = Charset.availableCharsets();
            charsetsA.add("");
            for (String key : charsets.keySet())
                charsetsA.add(key);
            charsetLabels = charsetsA.toArray(new String[0]);
            charsetValues = charsetsA.toArray(new String[0]);
            charsetLabels[0] = "Automatic"; charsetValues[0] = "";
            ArrayAdapter<String> adapterC = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, charsetLabels);
            adapterC.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            charsetSpinner.setAdapter(adapterC);
            for(int i = 0; i < charsetValues.length; i++) {
                if (charsetValues[i].equals(account._charset_name)) {
                    charsetSpinner.setSelection(i);
                    break;
                }
            }
            layout.addView(charsetSpinner);


            layout.addView(layoutFactory.createSpacer(getActivity()));
            layout.addView(layoutFactory.createSectionTitle(getActivity(), "Proxy"));
            proxyTypeSpinner = new Spinner(getActivity());
            // Parallel arrays in which "" means no proxy. A stored type that is not listed leaves
            // "None" selected.
            proxyTypeLabels = new String[] {"None", "HTTP Tunnel", "FTP Proxy", "Socks v4", "Socks v5"};
            proxyTypeValues = new String[] {"", "httptunnel", "ftpproxy", "socks4", "socks5"};
            ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, proxyTypeLabels);
            adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            proxyTypeSpinner.setAdapter(adapter2);
            for(int i = 0; i < proxyTypeValues.length; i++) {
                if (proxyTypeValues[i].equals(account._proxy_type)) {
                    proxyTypeSpinner.setSelection(i);
                    break;
                }
            }
            layout.addView(proxyTypeSpinner);
            // "None" hides the whole proxy block. "socks4" hides only the password block, since
            // SOCKS4 has no password authentication. Every other type shows both.
            proxyTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    try {
                        if (proxyTypeValues[position].equals("")) {
                            proxyLayout.setVisibility(View.GONE);
                        } else {
                            proxyLayout.setVisibility(View.VISIBLE);
                            if (proxyTypeValues[position].equals("socks4")) {
                                proxyPasswordLayout.setVisibility(View.GONE);
                            } else {
                                proxyPasswordLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception err1) {}
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {}
            });

            proxyLayout.addView(layoutFactory.createSpacer(getActivity()));
            proxyLayout.addView(layoutFactory.createLabel(getActivity(), "Host"));
            proxyHostField = layoutFactory.createEditText(getActivity(), account._proxy_host);
            proxyLayout.addView(proxyHostField);
            proxyLayout.addView(layoutFactory.createSpacer(getActivity()));
            proxyLayout.addView(layoutFactory.createLabel(getActivity(), "Port"));
            proxyPortField = layoutFactory.createNumberEditText(getActivity(), account._proxy_port, 0, 999999);
            proxyLayout.addView(proxyPortField);

            // Checking anonymous login hides the username and password block; unchecking shows it
            // again.
            anonymousLoginCheck = layoutFactory.createCheckBox(getActivity(), "Enable anonymous login", account._proxy_login_anonymous);
            proxyLayout.addView(anonymousLoginCheck);
            anonymousLoginCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        proxyAuthLayout.setVisibility(View.GONE);
                    } else {
                        proxyAuthLayout.setVisibility(View.VISIBLE);
                    }
                }
            });

            proxyAuthLayout.addView(layoutFactory.createSpacer(getActivity()));
            proxyAuthLayout.addView(layoutFactory.createLabel(getActivity(), "Username"));
            proxyUsernameField = layoutFactory.createEditText(getActivity(), account._proxy_username);
            proxyAuthLayout.addView(proxyUsernameField);

            proxyPasswordLayout.addView(layoutFactory.createSpacer(getActivity()));
            proxyPasswordLayout.addView(layoutFactory.createLabel(getActivity(), "Password"));
            proxyPasswordField = layoutFactory.createEditText(getActivity(), account._proxy_password);
            proxyPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            proxyPasswordLayout.addView(proxyPasswordField);
            // The password block is nested inside the auth block, so anonymous login hides it too.
            proxyAuthLayout.addView(proxyPasswordLayout);

            // The initial visibility mirrors the spinner listener for the stored proxy type.
            if (account._proxy_type.equals("socks4")) {
                proxyPasswordLayout.setVisibility(View.GONE);
            }

            proxyLayout.setVisibility(View.GONE);
            layout.addView(proxyLayout);
            if (!account._proxy_type.equals("")) {
                proxyLayout.setVisibility(View.VISIBLE);
            }

            // The auth block is added after the anonymous checkbox so it appears below it. It
            // starts hidden and is shown unless anonymous login is stored.
            proxyAuthLayout.setVisibility(View.GONE);
            proxyLayout.addView(proxyAuthLayout);
            if (!account._proxy_login_anonymous) {
                proxyAuthLayout.setVisibility(View.VISIBLE);
            }

            return ll;
        }

        /**
         * Writes every field of this tab, visible or not, so hidden proxy or active-mode values
         * are saved as they stand. Numbers that fail to parse fall back to the snapshot.
         * _ftp_filetransfer_type, _ftp_mlsd_use and the NOOP timeout have no controls and are
         * copied through from the snapshot.
         */
        public DataRemoteaccounts applyTo(DataRemoteaccounts copy) {
            try {
                int portStart = account._ftp_active_portrange_start;
                try {
                    portStart = Integer.parseInt(portRangeStartField.getText().toString().trim());
                } catch (Exception err1) {}
                int portEnd = account._ftp_active_portrange_end;
                try {
                    portEnd = Integer.parseInt(portRangeEndField.getText().toString().trim());
                } catch (Exception err1) {}
                String acceptTimeout = account._ftp_active_accepttimeout_string;
                try {
                    acceptTimeout = "" + Integer.parseInt(acceptTimeoutField.getText().toString().trim());
                } catch (Exception err1) {}
                int proxyPortInt = account._proxy_port;
                try {
                    proxyPortInt = Integer.parseInt(proxyPortField.getText().toString().trim());
                } catch (Exception err1) {}
                copy._ftp_activepassive_useactive = activeCheck.isChecked();
                copy._ftp_active_hostaddress = activeHostField.getText().toString().trim();
                copy._ftp_active_portrange_start = portStart;
                copy._ftp_active_portrange_end = portEnd;
                copy._ftp_active_accepttimeout_string = acceptTimeout;
                copy._connection_enablesslverification1 = sslVerifyCheck.isChecked();
                copy._compression_enabled = compressionCheck.isChecked();
                copy._dest_startfolder = startFolderField.getText().toString().trim();
                copy._ftp_filetransfer_type = account._ftp_filetransfer_type;
                copy._charset_name = charsetValues[ charsetSpinner.getSelectedItemPosition() ];
                copy._ftp_mlsd_use = account._ftp_mlsd_use;
                copy._ftp_connection_nooptimeout_string = account._ftp_connection_nooptimeout_string;
                copy._proxy_type = proxyTypeValues[proxyTypeSpinner.getSelectedItemPosition()];
                copy._proxy_host = proxyHostField.getText().toString().trim();
                copy._proxy_port = proxyPortInt;
                copy._proxy_login_anonymous = anonymousLoginCheck.isChecked();
                copy._proxy_username = proxyUsernameField.getText().toString().trim();
                copy._proxy_password = proxyPasswordField.getText().toString().trim();
            } catch (Exception err1) {}

            return copy;
        }

        /**
         * Parses and compares the same values as applyTo, returning true on the first difference.
         * An exception, such as an out-of-range spinner position, yields false.
         */
        public boolean hasAdvancedChanges() {
            try {
                int portStart = account._ftp_active_portrange_start;
                try {
                    portStart = Integer.parseInt(portRangeStartField.getText().toString().trim());
                } catch (Exception err1) {}
                int portEnd = account._ftp_active_portrange_end;
                try {
                    portEnd = Integer.parseInt(portRangeEndField.getText().toString().trim());
                } catch (Exception err1) {}
                String acceptTimeout = account._ftp_active_accepttimeout_string;
                try {
                    acceptTimeout = "" + Integer.parseInt(acceptTimeoutField.getText().toString().trim());
                } catch (Exception err1) {}
                int proxyPortInt = account._proxy_port;
                try {
                    proxyPortInt = Integer.parseInt(proxyPortField.getText().toString().trim());
                } catch (Exception err1) {}
                if (
                    activeCheck.isChecked()!=account._ftp_activepassive_useactive ||
                    !activeHostField.getText().toString().trim().equals(account._ftp_active_hostaddress) ||
                    portStart != account._ftp_active_portrange_start ||
                    portEnd != account._ftp_active_portrange_end ||
                    !acceptTimeout.equals(account._ftp_active_accepttimeout_string) ||
                    sslVerifyCheck.isChecked()!=account._connection_enablesslverification1 ||
                    compressionCheck.isChecked()!=account._compression_enabled ||
                    !startFolderField.getText().toString().trim().equals(account._dest_startfolder) ||
                    !charsetValues[ charsetSpinner.getSelectedItemPosition() ].equals(account._charset_name) ||
                    !proxyTypeValues[ proxyTypeSpinner.getSelectedItemPosition() ].equals(account._proxy_type) ||
                    !proxyHostField.getText().toString().trim().equals(account._proxy_host) ||
                    proxyPortInt != account._proxy_port ||
                    anonymousLoginCheck.isChecked()!=account._proxy_login_anonymous ||
                    !proxyUsernameField.getText().toString().trim().equals(account._proxy_username) ||
                    !proxyPasswordField.getText().toString().trim().equals(account._proxy_password)
                ) {
                    return true;
                }
            } catch (Exception err1) {}

            return false;
        }

        /**
         * Returns true when there is an error, after showing one alert. These parses do not trim,
         * so " 10" fails and falls back to the stored value. The port checks apply only in active
         * mode. For example, start 5000 and end 4000 fail the ordering check. Because of the
         * fallback, empty fields are tested only after the ordering check.
         */
        public boolean validateAdvanced() {
            try {
                int portStart = account._ftp_active_portrange_start;
                try { portStart = Integer.parseInt(portRangeStartField.getText().toString()); } catch (Exception err1) {}
                int portEnd = account._ftp_active_portrange_end;
                try { portEnd = Integer.parseInt(portRangeEndField.getText().toString()); } catch (Exception err1) {}

                if (activeCheck.isChecked()) {
                    if (portStart>portEnd) {
                        AppUtils.showAlert(getActivity(), "Error", "You need to enter a passive ports range where the start port is lowed than the end port on the 'Advanced' tab.");
                        return true;
                    }

                    if (portRangeStartField.getText().toString().trim().equals("")) {
                        AppUtils.showAlert(getActivity(), "Error", "You need to enter a start port for the port range (or 0 for start and end to disable) on the 'Advanced' tab.");
                        return true;
                    }

                    if (portRangeEndField.getText().toString().trim().equals("")) {
                        AppUtils.showAlert(getActivity(), "Error", "You need to enter a start port for the end port range (or 0 for start and end to disable) on the 'Advanced' tab.");
                        return true;
                    }
                }

                // Check proxy
                if (proxyHostField.isShown() && proxyHostField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a proxy host on the 'Advanced' tab.");
                    return true;
                }
                if (proxyPortField.isShown() && proxyPortField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a proxy port on the 'Advanced' tab.");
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

                // Check start folder
                if (!(startFolderField.getText().toString().trim().startsWith("/") && startFolderField.getText().toString().trim().endsWith("/"))) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid start folder which starts and ends with a / on the 'Advanced' tab.");
                    return true;
                }

                return false;
            }
            catch(Exception e) {
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Advanced' tab: " + e.getMessage());
                return true;
            }
        }

    }

}
