/*
 * Edits one S3-compatible remote account in a two-tab screen and hands the result back to the
 * caller. onCreate reads the account, its type string and the settings from the launch extras or
 * the saved state, and fills per-type defaults for a new account. It then sets the static protocol
 * and login-label strings and adds a General and an Advanced fragment to a ViewPager, giving both
 * the account in their arguments. Each fragment builds its form from the account it reads out of
 * its arguments, and offers a validate method, a change check and applyToAccount. The activity
 * finds both fragments by pager tag and position, validates General before Advanced, and on Save
 * or Test folds General and then Advanced fields into one account object.
 */
package com.seldetra.synchronizeultimate.views.services;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.classes.layout.ActionBarPagerAdapter;
import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.remote.S3Remote;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.FileUtils;
import com.seldetra.synchronizeultimate.util.SettingsStorage;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Owns the account being edited and the two tab fragments. The Save (id 1) and Test (id 2) menu
 * items, the back key and the up arrow all route through validateTabs, saveAndFinish,
 * testRemoteAccount and closeWithConfirmation.
 */
public class viewRemoteaccountS3Simple extends AppCompatActivity {

    /**
     * Type string that selects the defaults, login labels and endpoint lists. It starts as "s31"
     * and is replaced from the extras; if the extras lack the key it becomes null and is then set
     * to "", so the equals chains below are never called on null.
     */
    String serverType = "s31";
    /**
     * Account being edited. It stays null until it is read from the extras or the saved state, and
     * is built fresh with per-type defaults if still null. saveAndFinish replaces it with the
     * merged tab values before returning it.
     */
    DataRemoteaccounts remoteAccount = null;
    /**
     * Settings object passed unchanged to RemoteAccountTester when the user presses Test.
     */
    DataSaveSettings saveSettings = null;
    /**
     * Title used when the type string has no entry in the AccountIcons table.
     */
    String serverTitle = "S3 Client";
    /**
     * List read from the extras or saved state, saved again on recreation and put into both tabs'
     * arguments.
     */
    ArrayList<DataRemoteaccounts> remoteAccounts = null;

    /**
     * Static so the nested static fragments can read these values without a reference to the
     * activity. onCreate resets all three before its type chain, because statics outlive a single
     * activity instance. Protocols are kept as a list wrapped in semicolons, such as
     * ";http;https;", and are matched with ";http;" and ";https;", so "http" never matches inside
     * ";https;".
     */
    public static String allowedProtocols = "";
    /**
     * Label shown above the login key field on the General tab. The type chain in onCreate can
     * replace it.
     */
    public static String accessKeyLabel = "";
    /**
     * Label shown above the login secret field on the General tab.
     */
    public static String secretKeyLabel = "";

    /**
     * Pager that hosts both tab fragments. Its id is the one the fragment tag lookups depend on.
     */
    ViewPager pager;
    /**
     * Adapter that links action-bar tabs to pager pages. Tabs are added to it in position order.
     */
    ActionBarPagerAdapter pagerAdapter;

    /**
     * The back key asks before discarding edits instead of finishing straight away.
     */
    @Override
    public void onBackPressed() {
        closeWithConfirmation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before any content is set, so this call comes
        // before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // The theme is applied before super.onCreate so the activity's views are created with it.
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);

        try {
            // The launch extras are read first. A missing key or a failed cast ends the try
            // silently, and the fields read after it keep their defaults.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                serverType = extras.getString("_servertype");
                remoteAccount = (DataRemoteaccounts) getIntent().getExtras().getSerializable("_DataRemoteaccounts");
                remoteAccounts = (ArrayList<DataRemoteaccounts>) getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
                saveSettings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }


        // The saved state is read after the extras, so after a recreation its values replace what
        // the launch intent carried.
        if (savedInstanceState != null) {
            try {
                serverType = savedInstanceState.getString("_servertype");
                remoteAccounts = (ArrayList<DataRemoteaccounts>) savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
                remoteAccount = (DataRemoteaccounts) savedInstanceState.getSerializable("_DataRemoteaccounts");
                saveSettings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {
            }
        }

        // Missing values are normalised here so every later equals call and every list access has
        // a non-null target.
        if (serverType == null)
            serverType = "";
        if (remoteAccounts == null)
            remoteAccounts = new ArrayList<DataRemoteaccounts>();
        // A new account gets key type "asym", with http on port 80 as the default. The chain below
        // then overrides the protocol, port and host for each known type. Any type not in the
        // chain keeps http on 80 and the host that DataRemoteaccounts starts with.
        if (remoteAccount == null) {
            remoteAccount = new DataRemoteaccounts();
            remoteAccount.general_remoteaccounttype = serverType;

            remoteAccount._amazons3_encryption_keytype = "asym";

            remoteAccount._connection_protocol1 = "http";
            remoteAccount._dest_port1 = 80;

            // The first type gets https on 443 with an empty host, and that empty host matches the
            // "Automatic" entry (value "") of its endpoint list on the General tab. Most listed
            // types use https on 443. Two of them use http on 80.
            if (serverType.equals("s31_amazon1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "";
            } else if (serverType.equals("s31_amazongov1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "s3-us-gov-west-1.amazonaws.com";
            } else if (serverType.equals("s31_arubacloud1")) {
                remoteAccount._connection_protocol1 = "http";
                remoteAccount._dest_port1 = 80;
                remoteAccount._dest_host = "r1-it.storage.cloud.it";
            } else if (serverType.equals("s31_dunkelcloudstorage1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "dcs.dunkel.de";
            } else if (serverType.equals("s31_hosteuropecloudstorage1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "cs.hosteurope.de";
            } else if (serverType.equals("s31_tiscalistorage1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "storage.tiscali.it";
            } else if (serverType.equals("s31_seewebstorage1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "seewebstorage.it";
            } else if (serverType.equals("s31_greenqloudstorageqloud1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "s.greenqloud.com";
            } else if (serverType.equals("s31_connectriacloudstorage1")) {
                remoteAccount._connection_protocol1 = "http";
                remoteAccount._dest_port1 = 80;
                remoteAccount._dest_host = "rs2.connectria.com";
            } else if (serverType.equals("s31_lunacloud1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "lcs.lunacloud.com";
            } else if (serverType.equals("s31_dreamobjects1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "objects.dreamhost.com";
            } else if (serverType.equals("s31_evaultlts21")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "s3.lts2.evault.com";
            } else if (serverType.equals("s31_hostingsolutionsit1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "rm1.cloudaccess.it";
            } else if (serverType.equals("s31_niftycloudstorage1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "ncss.nifty.com";
            } else if (serverType.equals("s31_constantcloudstorage1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "s3.constant.com";
            } else if (serverType.equals("s31_cloudwatt1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "storage.fr1.cloudwatt.com";
            } else if (serverType.equals("s31_googlecloudstorage1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "storage.googleapis.com";
            } else if (serverType.equals("s31_thinkon1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "objc01.thinkon.com";
            } else if (serverType.equals("s31_exoscale1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "sos.exo.io";
            }

        }
        // A missing settings object is replaced with a default one so the tester always receives
        // one.
        if (saveSettings == null)
            saveSettings = new DataSaveSettings();
        // The type table is fetched twice, once to test for the entry and once to read it. On a
        // hit, the entry's name becomes the title and its type id picks the action-bar icon.
        if (AccountIcons.getAccountTypes(viewRemoteaccountS3Simple.this).get(serverType) != null) {
            DataRemoteAccountsTypes accountTypeD = AccountIcons.getAccountTypes(viewRemoteaccountS3Simple.this).get(serverType);
            serverTitle = accountTypeD._remoteaccount_name1;
            getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(viewRemoteaccountS3Simple.this, accountTypeD._remoteaccount_type1));
        }

        // These are reset before the chain, so a type without its own branch gets no protocol
        // choice and the default key labels rather than the values an earlier account left behind.
        allowedProtocols = "";
        accessKeyLabel = "Access key";
        secretKeyLabel = "Secret key";
        // Most types allow both http and https, which makes the General tab show a protocol
        // spinner. Two branches only hold a comment and leave the list empty, so the General tab
        // hides the protocol and keeps the account's stored protocol. Two branches also rename the
        // login fields.
        if (serverType.equals("s31_amazon1")) {
            allowedProtocols = ";http;https;";
        } else if (serverType.equals("s31_amazongov1")) {
            allowedProtocols = ";http;https;";
        } else if (serverType.equals("s31_arubacloud1")) {
            allowedProtocols = ";http;https;";
            accessKeyLabel = "Account name";
            secretKeyLabel = "Password";
        } else if (serverType.equals("s31_dunkelcloudstorage1")) {
            allowedProtocols = ";http;https;";
        } else if (serverType.equals("s31_hosteuropecloudstorage1")) {
            allowedProtocols = ";http;https;";
        } else if (serverType.equals("s31_tiscalistorage1")) {
            allowedProtocols = ";http;https;";
        } else if (serverType.equals("s31_seewebstorage1")) {
            allowedProtocols = ";http;https;";
        } else if (serverType.equals("s31_greenqloudstorageqloud1")) {
            allowedProtocols = ";http;https;";
        } else if (serverType.equals("s31_connectriacloudstorage1")) {
            allowedProtocols = ";http;https;";
        } else if (serverType.equals("s31_lunacloud1")) {
            allowedProtocols = ";http;https;";
        } else if (serverType.equals("s31_dreamobjects1")) {
            allowedProtocols = ";http;https;";
        } else if (serverType.equals("s31_evaultlts21")) {
            // no protocol choice
        } else if (serverType.equals("s31_hostingsolutionsit1")) {
            allowedProtocols = ";http;https;";
        } else if (serverType.equals("s31_niftycloudstorage1")) {
            allowedProtocols = ";http;https;";
        } else if (serverType.equals("s31_constantcloudstorage1")) {
            allowedProtocols = ";http;https;";
        } else if (serverType.equals("s31_cloudwatt1")) {
            // no protocol choice
        } else if (serverType.equals("s31_googlecloudstorage1")) {
            allowedProtocols = ";http;https;";
        } else if (serverType.equals("s31_thinkon1")) {
            allowedProtocols = ";http;https;";
        } else if (serverType.equals("s31_exoscale1")) {
            allowedProtocols = ";http;https;";
            accessKeyLabel = "API key";
            secretKeyLabel = "Secret key";
        }

        // Create the action bar
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The up arrow reports android.R.id.home, which onOptionsItemSelected sends to
        // closeWithConfirmation.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // The title is prefixed with the padding string from ThemeHelper.
        getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this) + serverTitle);
        // tab navigation
        getSupportActionBar().setNavigationMode(2);
        // Hides the progress indicator that the window feature requested above enabled.
        setSupportProgressBarIndeterminateVisibility(false);

        // The pager is built in code and given R.id.pager. The fragment lookups build their tags
        // from R.id.pager and the tab position, so this id and the tab order must stay in step
        // with them.
        pager = new ViewPager(this);
        pager.setId(R.id.pager);
        // A limit far above the two tabs keeps both pages created while the other is showing.
        // validateTabs, hasUnsavedChanges, saveAndFinish and testRemoteAccount all need both
        // fragments and their views.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);

        // The adapter receives the pager it drives. Tabs added to it become pager positions 0 and
        // 1.
        pagerAdapter = new ActionBarPagerAdapter(viewRemoteaccountS3Simple.this, pager);

        // One argument bundle is shared by both tabs. Each fragment's onCreate reads only the
        // account from it.
        Bundle args = new Bundle();
        args.putSerializable("_DataRemoteaccounts", remoteAccount);
        args.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
        args.putSerializable("_DataSaveSettings", saveSettings);
        // General is added first and Advanced second, which gives positions 0 and 1, the indices
        // the tag lookups use.
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("General"), GeneralTabFragment.class, args);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Advanced"), AdvancedTabFragment.class, args);

        // After recreation the previously selected tab is reselected. A bad or missing index is
        // ignored, and the default tab stays selected.
        if (savedInstanceState != null) {
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 and 2 are the values onOptionsItemSelected checks for Save and Test.
        MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Test").setIcon(R.drawable.ic_action_about_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home asks before closing. Save and Test run only when validateTabs returns false,
        // meaning no check failed. Any other id goes to the superclass, and the handled cases
        // return true.
        if (item.getItemId() == android.R.id.home) {
            closeWithConfirmation();
        } else if (item.getItemId() == 1) {
            // validateTabs returns true when a check failed and has already shown an alert, so
            // only a false result continues.
            if (!validateTabs())
                saveAndFinish();
        } else if (item.getItemId() == 2) {
            if (!validateTabs())
                testRemoteAccount();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // Stores the selected tab, the server type and the three data objects so onCreate can
            // restore them after recreation.
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            // The type string is saved so onCreate can rebuild the same defaults, labels and title
            // after recreation.
            outState.putString("_servertype", serverType);

            outState.putSerializable("_DataRemoteaccounts", remoteAccount);
            outState.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
            outState.putSerializable("_DataSaveSettings", saveSettings);
        } catch (Exception e) {
        }
        // super is called outside the try so the base state is still saved even if one of the puts
        // throws.
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns true when a check failed, after that check has shown its own alert; false means both
     * tabs passed. General is checked first, and a failure there skips the Advanced checks. A
     * fragment that is not found causes an exception here, which shows an alert and also returns
     * true, so nothing is saved or tested.
     */
    public boolean validateTabs() {
        try {
            GeneralTabFragment generalFragment = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedTabFragment advancedFragment = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            if (generalFragment.validateGeneralTab())
                return true;
            if (advancedFragment.validateAdvancedTab())
                return true;
            return false;
        } catch (Exception e) {
            AppUtils.showAlert(viewRemoteaccountS3Simple.this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
    }

    /**
     * Returns true if either tab's form differs from the account it loaded. General is checked
     * first. Any exception, such as a fragment that is not found, returns false, and
     * closeWithConfirmation then closes without asking.
     */
    public boolean hasUnsavedChanges() {
        try {
            GeneralTabFragment generalFragment = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedTabFragment advancedFragment = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            if (generalFragment.hasGeneralChanges())
                return true;
            if (advancedFragment.hasAdvancedChanges())
                return true;
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Folds the General fields and then the Advanced fields into the activity's account. Fields
     * neither tab writes, such as the unique id and the statistics, keep the values they were
     * loaded with. The account is then returned as RESULT_OK.
     */
    public void saveAndFinish() {
        try {
            GeneralTabFragment generalFragment = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedTabFragment advancedFragment = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            remoteAccount = generalFragment.applyToAccount(remoteAccount);
            remoteAccount = advancedFragment.applyToAccount(remoteAccount);

            // A creation time below 1 is treated as not set. For example, 0 becomes the current
            // time in epoch milliseconds, while an existing time is kept. The edit time is stamped
            // on every save.
            if (remoteAccount.statistics_created < 1)
                remoteAccount.statistics_created = (new Date()).getTime();
            remoteAccount.statistics_edited = (new Date()).getTime();

            // The caller receives the merged account and the type string under the same keys this
            // activity reads at launch.
            Intent output = new Intent();
            output.putExtra("_DataRemoteaccounts", remoteAccount);
            output.putExtra("_servertype", serverType);
            setResult(RESULT_OK, output);
            finish();
        } catch (Exception e) {
            // On failure an alert is shown and the activity stays open, so no result is set.
            AppUtils.showAlert(viewRemoteaccountS3Simple.this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

    /**
     * Builds a scratch account from the form so that testing does not change remoteAccount. Only
     * the type and unique id are copied from the edited account; the two tabs fill in the rest. If
     * a lookup or an apply throws, the error is ignored and the tester still receives whatever was
     * filled in by then.
     */
    public void testRemoteAccount() {
        DataRemoteaccounts remoteAccountT = new DataRemoteaccounts();
        try {
            remoteAccountT.general_remoteaccounttype = serverType;
            remoteAccountT.general_uniqueid = remoteAccount.general_uniqueid;

            GeneralTabFragment generalFragment = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedTabFragment advancedFragment = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            remoteAccountT = generalFragment.applyToAccount(remoteAccountT);
            remoteAccountT = advancedFragment.applyToAccount(remoteAccountT);
        } catch (Exception e) {
        }
        // The connection test runs with the scratch account and the settings passed in at launch.
        RemoteAccountTester.testConnection(viewRemoteaccountS3Simple.this, saveSettings, remoteAccountT);
    }

    /**
     * Asks whether to save or discard only when a tab reports a change; with no changes it
     * finishes as cancelled at once.
     */
    public void closeWithConfirmation() {
        if (hasUnsavedChanges()) {
            // Save validates first. On a failed check the dialog has already closed and the screen
            // stays open with the alert. The dialog is cancelable, so the back key or a tap
            // outside only dismisses it and keeps editing.
            new AlertDialog.Builder(this).setTitle("Save").setMessage("Do you want to save or disregard all the made changes and close?").setPositiveButton("Save", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (!validateTabs())
                        saveAndFinish();
                }
            }).setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Disregard returns RESULT_CANCELED without data, so the caller keeps its own
                    // copy of the account.
                    setResult(RESULT_CANCELED, null);
                    finish();
                }
            }).setCancelable(true).create().show();
        } else {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }


    //AdvancedTabFragment
    public static class AdvancedTabFragment extends Fragment {

        /**
         * Builds the views and spinners of the Advanced tab: encryption, connection tuning and
         * proxy. Its remoteAccount is the baseline for hasAdvancedChanges and the fallback for
         * numbers that do not parse.
         */
        ViewFactory layoutFactory = new ViewFactory();
        /**
         * Used instead of the system document picker below SDK 21.
         */
        PickerDialogs fileBrowser = new PickerDialogs();
        /**
         * Account read from the fragment arguments in onCreate. It is replaced with an empty one
         * if absent.
         */
        DataRemoteaccounts remoteAccount = null;
        /**
         * The most recent file browser dialog. It is shared by all three browse listeners so that
         * a click on a file, or a cancel, can dismiss it.
         */
        AlertDialog fileDialog = null;

        /**
         * Its checked state decides whether symmetricLayout, which holds all key options, is
         * visible.
         */
        CheckBox encryptionEnabledCheck;

        Spinner keyTypeSpinner;
        EditText symmetricKeyInput;
        EditText publicKeyInput;
        EditText privateKeyInput;

        /**
         * Spinner arrays in this class are parallel: the label at a position is shown and the
         * value at the same position is stored.
         */
        String keyTypeLabels[];
        String keyTypeValues[];

        Spinner symmetricAlgoSpinner;
        Spinner asymmetricAlgoSpinner;
        Spinner symmetricKeySizeSpinner;
        Spinner asymmetricKeySizeSpinner;

        /**
         * Filled in onCreate from the installed providers. Labels and values come from the same
         * list, so both hold the same names.
         */
        String symmetricAlgoLabels[];
        String symmetricAlgoValues[];

        String asymmetricAlgoLabels[];
        String asymmetricAlgoValues[];

        /**
         * The labels are the text of the int values, position for position.
         */
        String symmetricKeySizeLabels[];
        int symmetricKeySizeValues[];

        /**
         * A shorter list than the symmetric one, with 4096 as the largest size.
         */
        String asymmetricKeySizeLabels[];
        int asymmetricKeySizeValues[];

        /**
         * Its checked state is stored in the account as the retrieve-extra-information flag.
         */
        CheckBox retrieveExtraInfoCheck;

        EditText timeoutInput;
        EditText maxConnectionsInput;
        EditText maxErrorRetryInput;
        EditText socketTimeoutInput;
        EditText userAgentInput;
        EditText startFolderInput;

        /**
         * proxyLayout holds every proxy field below the type spinner. proxyLoginLayout sits inside
         * it and holds the username and password.
         */
        LinearLayout proxyLayout;
        Spinner proxyTypeSpinner;
        String proxyTypeLabels[];
        String proxyTypeValues[];
        EditText proxyHostInput;
        EditText proxyPortInput;
        EditText proxyDomainInput;
        EditText proxyWorkstationInput;
        LinearLayout proxyLoginLayout;
        CheckBox anonymousLoginCheck;
        EditText proxyUsernameInput;
        EditText proxyPasswordInput;

        /**
         * symmetricLayout wraps the key-type spinner and both key layouts and is visible only
         * while encryption is checked. Inside it, asymmetricLayout holds the controls used when
         * the key type is "sym", and encryptionLayout holds those used for "asym".
         */
        LinearLayout symmetricLayout;
        LinearLayout asymmetricLayout;
        LinearLayout encryptionLayout;

        /**
         * Algorithm names collected in onCreate. They are cleared before filling so running
         * onCreate again does not add duplicates.
         */
        ArrayList<String> symmetricAlgorithmNames = new ArrayList<String>();
        ArrayList<String> asymmetricAlgorithmNames = new ArrayList<String>();


        /**
         * Request codes that tell onActivityResult which key field a picked document belongs to.
         * The three values must stay distinct.
         */
        int REQUEST_KEY_FILE = 12;
        int REQUEST_PUBLIC_KEY_FILE = 13;
        int REQUEST_PRIVATE_KEY_FILE = 14;

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The view tree is rl, then a ScrollView, then mainl. Everything is added to mainl,
            // and rl is returned.
            ScrollView holeScroll = layoutFactory.createScrollView(getActivity());
            LinearLayout mainl = layoutFactory.createLinearLayout(getActivity());
            holeScroll.addView(mainl);
            LinearLayout rl = layoutFactory.createLinearLayout(getActivity());
            rl.addView(holeScroll);

            mainl.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

            // The container layouts are created before any listener that toggles them is attached.
            proxyLoginLayout = layoutFactory.createLinearLayout(getActivity());
            proxyLayout = layoutFactory.createLinearLayout(getActivity());
            symmetricLayout = layoutFactory.createLinearLayout(getActivity());
            asymmetricLayout = layoutFactory.createLinearLayout(getActivity());
            encryptionLayout = layoutFactory.createLinearLayout(getActivity());

            /*  ENCRYPTION */
            mainl.addView(layoutFactory.createHeader(getActivity(), "Encryption"));

            // The box is created with the saved value before its listener is attached, so building
            // the form does not show the warning. The alert appears each time the user ticks the
            // box.
            encryptionEnabledCheck = layoutFactory.createCheckBox(getActivity(), "Enable server side encryption", remoteAccount._amazons3_encryption_enabled);
            mainl.addView(encryptionEnabledCheck);
            encryptionEnabledCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        symmetricLayout.setVisibility(View.VISIBLE);
                        AppUtils.showAlert(getActivity(), "Warning", "When you loose your key(s) you will not be able to access your uploaded Amazon S3 data.\n\nWhen enabled this will cause your data to be encrypted before it is uploaded to Amazon S3. All the data on your Amazon S3 account will be encrypted. Once you download the data it will be automatically decrypted.");
                    } else {
                        symmetricLayout.setVisibility(View.GONE);
                    }
                }
            });

            /*  KEY TYPE */
            symmetricLayout.addView(layoutFactory.createSpacer(getActivity()));
            symmetricLayout.addView(layoutFactory.createLabel(getActivity(), "Key type"));
            keyTypeSpinner = new Spinner(getActivity());
            //labels
            keyTypeLabels = new String[]{"Symmetric", "Asymmetric"};
            // The loop selects the saved key type. A value not in the list leaves the spinner at
            // position 0, "sym".
            keyTypeValues = new String[]{"sym", "asym"};
            ArrayAdapter<String> adapterKeyType = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, keyTypeLabels);
            adapterKeyType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            keyTypeSpinner.setAdapter(adapterKeyType);
            for (int i = 0; i < keyTypeValues.length; i++) {
                if (keyTypeValues[i].equals(remoteAccount._amazons3_encryption_keytype)) {
                    keyTypeSpinner.setSelection(i);
                    break;
                }
            }
            symmetricLayout.addView(keyTypeSpinner);
            // "sym" shows asymmetricLayout and hides encryptionLayout; any other value does the
            // reverse, so exactly one key layout is visible at a time.
            keyTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        String selectedValue = keyTypeValues[position];
                        //asym or sym
                        if (selectedValue.equals("sym")) {
                            asymmetricLayout.setVisibility(View.VISIBLE);
                            encryptionLayout.setVisibility(View.GONE);
                        } else {
                            encryptionLayout.setVisibility(View.VISIBLE);
                            asymmetricLayout.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            /* SYMMETRIC ALGORITHM */
            asymmetricLayout.addView(layoutFactory.createSpacer(getActivity()));
            asymmetricLayout.addView(layoutFactory.createLabel(getActivity(), "Algorithm"));
            symmetricAlgoSpinner = new Spinner(getActivity());
            //labels
            ArrayAdapter<String> adapterSymmetricAlgo = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, symmetricAlgoLabels);
            adapterSymmetricAlgo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            symmetricAlgoSpinner.setAdapter(adapterSymmetricAlgo);
            for (int i = 0; i < symmetricAlgoValues.length; i++) {
                if (symmetricAlgoValues[i].equals(remoteAccount._amazons3_encryption_symmetric_algoritme)) {
                    symmetricAlgoSpinner.setSelection(i);
                    break;
                }
            }
            asymmetricLayout.addView(symmetricAlgoSpinner);

            /* ASYMMETRIC ALGORITHM */
            encryptionLayout.addView(layoutFactory.createSpacer(getActivity()));
            encryptionLayout.addView(layoutFactory.createLabel(getActivity(), "Algorithm"));
            asymmetricAlgoSpinner = new Spinner(getActivity());
            //labels
            ArrayAdapter<String> adapterAsymmetricAlgo = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, asymmetricAlgoLabels);
            adapterAsymmetricAlgo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            asymmetricAlgoSpinner.setAdapter(adapterAsymmetricAlgo);
            for (int i = 0; i < asymmetricAlgoValues.length; i++) {
                if (asymmetricAlgoValues[i].equals(remoteAccount._amazons3_encryption_asymmetric_algoritme)) {
                    asymmetricAlgoSpinner.setSelection(i);
                    break;
                }
            }
            encryptionLayout.addView(asymmetricAlgoSpinner);

            /* SYMMETRIC KEY LENGTH */
            asymmetricLayout.addView(layoutFactory.createSpacer(getActivity()));
            asymmetricLayout.addView(layoutFactory.createLabel(getActivity(), "Key size (bits)"));
            symmetricKeySizeSpinner = new Spinner(getActivity());
            //labels
            symmetricKeySizeLabels = new String[]{"64", "128", "192", "256", "384", "512", "736", "768", "896", "1024", "1280", "1536", "1984", "2048", "4096", "8192"};
            symmetricKeySizeValues = new int[]{64, 128, 192, 256, 384, 512, 736, 768, 896, 1024, 1280, 1536, 1984, 2048, 4096, 8192};
            ArrayAdapter<String> adaptersymmetricKeySizeSpinner = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, symmetricKeySizeLabels);
            adaptersymmetricKeySizeSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            symmetricKeySizeSpinner.setAdapter(adaptersymmetricKeySizeSpinner);
            for (int i = 0; i < symmetricKeySizeValues.length; i++) {
                if (symmetricKeySizeValues[i] == remoteAccount._amazons3_encryption_symmetric_keysize) {
                    symmetricKeySizeSpinner.setSelection(i);
                    break;
                }
            }
            asymmetricLayout.addView(symmetricKeySizeSpinner);

            /* ASYMMETRIC KEY LENGTH */
            encryptionLayout.addView(layoutFactory.createSpacer(getActivity()));
            encryptionLayout.addView(layoutFactory.createLabel(getActivity(), "Key size (bits)"));
            asymmetricKeySizeSpinner = new Spinner(getActivity());
            //labels
            asymmetricKeySizeLabels = new String[]{"64", "128", "192", "256", "384", "512", "736", "768", "896", "1024", "2048", "4096"};
            asymmetricKeySizeValues = new int[]{64, 128, 192, 256, 384, 512, 736, 768, 896, 1024, 2048, 4096};
            ArrayAdapter<String> adapterasymmetricKeySizeSpinner = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, asymmetricKeySizeLabels);
            adapterasymmetricKeySizeSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            asymmetricKeySizeSpinner.setAdapter(adapterasymmetricKeySizeSpinner);
            for (int i = 0; i < asymmetricKeySizeValues.length; i++) {
                if (asymmetricKeySizeValues[i] == remoteAccount._amazons3_encryption_asymmetric_keysize) {
                    asymmetricKeySizeSpinner.setSelection(i);
                    break;
                }
            }
            encryptionLayout.addView(asymmetricKeySizeSpinner);

            /* SYMMETRIC KEY */
            asymmetricLayout.addView(layoutFactory.createSpacer(getActivity()));
            asymmetricLayout.addView(layoutFactory.createLabel(getActivity(), "Location key"));
            // The same two-control layout is inflated three times. Each findViewById runs on its
            // own root (v, v2, v3), so the shared ids EditText01 and Button01 resolve to separate
            // controls.
            View v = inflater.inflate(R.layout.part_edittextbutton1, container, false);
            symmetricKeyInput = (EditText) v.findViewById(R.id.EditText01);
            symmetricKeyInput.setText(remoteAccount._amazons3_encryption_symmetric_key);
            ((Button) v.findViewById(R.id.Button01)).setText("Browse");
            // Below SDK 21 the browse button opens the file browser dialog; otherwise it starts
            // the document picker, whose result lands in onActivityResult.
            v.findViewById(R.id.Button01).setOnClickListener(new KeyBrowseListener());
            asymmetricLayout.addView(v);
            //generate new key
            asymmetricLayout.addView(layoutFactory.createSpacer(getActivity()));
            asymmetricLayout.addView(layoutFactory.createLabel(getActivity(), "Generate new key"));
            Button acViews = layoutFactory.createButton(getActivity());
            acViews.setText("Generate");
            // Writes a new secret key file and puts its path into the key field.
            acViews.setOnClickListener(new GenerateKeyListener());
            asymmetricLayout.addView(acViews);

            /* ASYMMETRIC KEYS */
            encryptionLayout.addView(layoutFactory.createSpacer(getActivity()));
            encryptionLayout.addView(layoutFactory.createLabel(getActivity(), "Location public key"));
            View v2 = inflater.inflate(R.layout.part_edittextbutton1, container, false);
            publicKeyInput = (EditText) v2.findViewById(R.id.EditText01);
            publicKeyInput.setText(remoteAccount._amazons3_encryption_asymmetric_key_public);
            ((Button) v2.findViewById(R.id.Button01)).setText("Browse");
            v2.findViewById(R.id.Button01).setOnClickListener(new PublicKeyBrowseListener());
            encryptionLayout.addView(v2);

            encryptionLayout.addView(layoutFactory.createSpacer(getActivity()));
            encryptionLayout.addView(layoutFactory.createLabel(getActivity(), "Location private key"));
            View v3 = inflater.inflate(R.layout.part_edittextbutton1, container, false);
            privateKeyInput = (EditText) v3.findViewById(R.id.EditText01);
            privateKeyInput.setText(remoteAccount._amazons3_encryption_asymmetric_key_private);
            ((Button) v3.findViewById(R.id.Button01)).setText("Browse");
            v3.findViewById(R.id.Button01).setOnClickListener(new PrivateKeyBrowseListener());
            encryptionLayout.addView(v3);
            //generate new key
            encryptionLayout.addView(layoutFactory.createSpacer(getActivity()));
            encryptionLayout.addView(layoutFactory.createLabel(getActivity(), "Generate new keys"));
            Button acViews2 = layoutFactory.createButton(getActivity());
            acViews2.setText("Generate");
            // Writes a new public and private key file pair and puts both paths into their fields.
            acViews2.setOnClickListener(new GenerateKeyPairListener());
            encryptionLayout.addView(acViews2);

            // Both key layouts are hidden first. Then one is shown to match the saved key type, as
            // the key-type listener does.
            asymmetricLayout.setVisibility(View.GONE);
            encryptionLayout.setVisibility(View.GONE);

            symmetricLayout.addView(asymmetricLayout);
            symmetricLayout.addView(encryptionLayout);

            // The saved type "asym" shows encryptionLayout; any other value shows the "sym"
            // controls in asymmetricLayout.
            if (remoteAccount._amazons3_encryption_keytype.equals("asym"))
                encryptionLayout.setVisibility(View.VISIBLE);
            else
                asymmetricLayout.setVisibility(View.VISIBLE);

            // symmetricLayout is added hidden and shown only if the saved account has encryption
            // enabled.
            symmetricLayout.setVisibility(View.GONE);
            mainl.addView(symmetricLayout);

            if (remoteAccount._amazons3_encryption_enabled)
                symmetricLayout.setVisibility(View.VISIBLE);

            /*  CONNECTION */
            mainl.addView(layoutFactory.createSpacer(getActivity()));
            mainl.addView(layoutFactory.createHeader(getActivity(), "Connection"));

            // The connection numbers are shown as their stored strings. applyToAccount and
            // hasAdvancedChanges parse them back.
            retrieveExtraInfoCheck = layoutFactory.createCheckBox(getActivity(), "Retrieve extra information for files", remoteAccount._connection_retrieveextrainformationfiles1);
            mainl.addView(retrieveExtraInfoCheck);

            mainl.addView(layoutFactory.createSpacer(getActivity()));
            mainl.addView(layoutFactory.createLabel(getActivity(), "Timeout (ms)"));
            timeoutInput = layoutFactory.createEditText(getActivity(), remoteAccount._connection_timeout1_string);
            mainl.addView(timeoutInput);

            mainl.addView(layoutFactory.createSpacer(getActivity()));
            mainl.addView(layoutFactory.createLabel(getActivity(), "Maximum connections"));
            maxConnectionsInput = layoutFactory.createEditText(getActivity(), remoteAccount._connection_maxconnections1_string);
            mainl.addView(maxConnectionsInput);

            mainl.addView(layoutFactory.createSpacer(getActivity()));
            mainl.addView(layoutFactory.createLabel(getActivity(), "Maximum error retry"));
            maxErrorRetryInput = layoutFactory.createEditText(getActivity(), remoteAccount._connection_maxerrorretry1_string);
            mainl.addView(maxErrorRetryInput);

            mainl.addView(layoutFactory.createSpacer(getActivity()));
            mainl.addView(layoutFactory.createLabel(getActivity(), "Socket timeout (ms)"));
            socketTimeoutInput = layoutFactory.createEditText(getActivity(), remoteAccount._connection_sockettimeout1_string);
            mainl.addView(socketTimeoutInput);

            mainl.addView(layoutFactory.createSpacer(getActivity()));
            mainl.addView(layoutFactory.createLabel(getActivity(), "User agent"));
            userAgentInput = layoutFactory.createEditText(getActivity(), remoteAccount._connection_useragent1);
            mainl.addView(userAgentInput);

            mainl.addView(layoutFactory.createSpacer(getActivity()));
            mainl.addView(layoutFactory.createLabel(getActivity(), "Start folder"));
            startFolderInput = layoutFactory.createEditText(getActivity(), remoteAccount._dest_startfolder);
            mainl.addView(startFolderInput);

            /*  PROXY */
            mainl.addView(layoutFactory.createSpacer(getActivity()));
            mainl.addView(layoutFactory.createHeader(getActivity(), "Proxy"));

            proxyTypeSpinner = new Spinner(getActivity());
            //labels
            proxyTypeLabels = new String[]{"None", "Custom"};
            // The value "" means no proxy. It is the value both the listener and the visibility
            // check below compare against.
            proxyTypeValues = new String[]{"", "custom"};
            ArrayAdapter<String> adapterProxyType = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, proxyTypeLabels);
            adapterProxyType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            proxyTypeSpinner.setAdapter(adapterProxyType);
            for (int i = 0; i < proxyTypeValues.length; i++) {
                if (proxyTypeValues[i].equals(remoteAccount._proxy_type)) {
                    proxyTypeSpinner.setSelection(i);
                    break;
                }
            }
            mainl.addView(proxyTypeSpinner);
            // Any value other than "" shows the proxy fields. Since validateAdvancedTab tests
            // visibility, this also decides whether host and port are required.
            proxyTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        String selectedValue = proxyTypeValues[position];
                        if (selectedValue.equals("")) {
                            proxyLayout.setVisibility(View.GONE);
                        } else {
                            proxyLayout.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            proxyLayout.addView(layoutFactory.createSpacer(getActivity()));
            proxyLayout.addView(layoutFactory.createLabel(getActivity(), "Host"));
            proxyHostInput = layoutFactory.createEditText(getActivity(), remoteAccount._proxy_host);
            proxyLayout.addView(proxyHostInput);

            proxyLayout.addView(layoutFactory.createSpacer(getActivity()));
            proxyLayout.addView(layoutFactory.createLabel(getActivity(), "Port"));
            // The factory receives 0 and 999999 as the bounds for the port field.
            proxyPortInput = layoutFactory.createNumberEditText(getActivity(), remoteAccount._proxy_port, 0, 999999);
            proxyLayout.addView(proxyPortInput);

            proxyLayout.addView(layoutFactory.createSpacer(getActivity()));
            proxyLayout.addView(layoutFactory.createLabel(getActivity(), "Domain"));
            proxyDomainInput = layoutFactory.createEditText(getActivity(), remoteAccount._proxy_domain);
            proxyLayout.addView(proxyDomainInput);

            proxyLayout.addView(layoutFactory.createSpacer(getActivity()));
            proxyLayout.addView(layoutFactory.createLabel(getActivity(), "Workstation"));
            proxyWorkstationInput = layoutFactory.createEditText(getActivity(), remoteAccount._proxy_workstation);
            proxyLayout.addView(proxyWorkstationInput);

            anonymousLoginCheck = layoutFactory.createCheckBox(getActivity(), "Enable anonymous login", remoteAccount._proxy_login_anonymous);
            proxyLayout.addView(anonymousLoginCheck);
            // Ticking anonymous login hides the username and password, which also makes validation
            // skip them.
            anonymousLoginCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        proxyLoginLayout.setVisibility(View.GONE);
                    } else {
                        proxyLoginLayout.setVisibility(View.VISIBLE);
                    }
                }
            });

            proxyLoginLayout.addView(layoutFactory.createSpacer(getActivity()));
            proxyLoginLayout.addView(layoutFactory.createLabel(getActivity(), "Username"));
            proxyUsernameInput = layoutFactory.createEditText(getActivity(), remoteAccount._proxy_username);
            proxyLoginLayout.addView(proxyUsernameInput);

            proxyLoginLayout.addView(layoutFactory.createSpacer(getActivity()));
            proxyLoginLayout.addView(layoutFactory.createLabel(getActivity(), "Password"));
            proxyPasswordInput = layoutFactory.createEditText(getActivity(), remoteAccount._proxy_password);
            proxyPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            proxyLoginLayout.addView(proxyPasswordInput);

            // proxyLayout is added hidden and shown when the saved type is not empty.
            // proxyLoginLayout is added inside it afterwards, so the login fields come after the
            // anonymous checkbox.
            proxyLayout.setVisibility(View.GONE);
            mainl.addView(proxyLayout);

            if (!remoteAccount._proxy_type.equals(""))
                proxyLayout.setVisibility(View.VISIBLE);

            proxyLoginLayout.setVisibility(View.GONE);
            proxyLayout.addView(proxyLoginLayout);

            // The login fields are shown only when anonymous login is off, matching the checkbox
            // listener.
            if (!remoteAccount._proxy_login_anonymous)
                proxyLoginLayout.setVisibility(View.VISIBLE);

            return rl;
        }

        /**
         * Copies every Advanced field into remoteAccountT and returns it; the caller passes either
         * the activity's account or a scratch one. Numbers are parsed without trimming: "007" is
         * stored as "7", while empty text or anything that is not a plain integer, spaces
         * included, keeps this fragment's loaded value. If an exception occurs part way, later
         * fields keep their previous values and the object is still returned.
         */
        public DataRemoteaccounts applyToAccount(DataRemoteaccounts remoteAccountT) {
            try {
                String connection_timeout_temp = remoteAccount._connection_timeout1_string;
                try {
                    connection_timeout_temp = "" + Integer.parseInt(timeoutInput.getText().toString());
                } catch (Exception e) {
                }
                String connection_maxconnections_temp = remoteAccount._connection_maxconnections1_string;
                try {
                    connection_maxconnections_temp = "" + Integer.parseInt(maxConnectionsInput.getText().toString());
                } catch (Exception e) {
                }
                String connection_maxerrorretry_temp = remoteAccount._connection_maxerrorretry1_string;
                try {
                    connection_maxerrorretry_temp = "" + Integer.parseInt(maxErrorRetryInput.getText().toString());
                } catch (Exception e) {
                }
                String connection_sockettimeout_temp = remoteAccount._connection_sockettimeout1_string;
                try {
                    connection_sockettimeout_temp = "" + Integer.parseInt(socketTimeoutInput.getText().toString());
                } catch (Exception e) {
                }
                // An unparsable port keeps the loaded port instead of storing 0.
                int proxy_port_temp = remoteAccount._proxy_port;
                try {
                    proxy_port_temp = Integer.parseInt(proxyPortInput.getText().toString());
                } catch (Exception e) {
                }

                remoteAccountT._amazons3_encryption_enabled = (encryptionEnabledCheck.isChecked()) ? true : false;

                // Spinner positions index the parallel value arrays, so the stored strings are the
                // values such as "sym", never the labels.
                remoteAccountT._amazons3_encryption_keytype = keyTypeValues[keyTypeSpinner.getSelectedItemPosition()];

                remoteAccountT._amazons3_encryption_symmetric_algoritme = symmetricAlgoValues[symmetricAlgoSpinner.getSelectedItemPosition()];
                remoteAccountT._amazons3_encryption_asymmetric_algoritme = asymmetricAlgoValues[asymmetricAlgoSpinner.getSelectedItemPosition()];
                remoteAccountT._amazons3_encryption_symmetric_keysize = symmetricKeySizeValues[symmetricKeySizeSpinner.getSelectedItemPosition()];
                remoteAccountT._amazons3_encryption_asymmetric_keysize = asymmetricKeySizeValues[asymmetricKeySizeSpinner.getSelectedItemPosition()];
                // The key locations are whatever the fields hold, either a file path or a document
                // URI string, trimmed.
                remoteAccountT._amazons3_encryption_symmetric_key = symmetricKeyInput.getText().toString().trim();
                remoteAccountT._amazons3_encryption_asymmetric_key_public = publicKeyInput.getText().toString().trim();
                remoteAccountT._amazons3_encryption_asymmetric_key_private = privateKeyInput.getText().toString().trim();

                remoteAccountT._connection_retrieveextrainformationfiles1 = (retrieveExtraInfoCheck.isChecked()) ? true : false;

                remoteAccountT._connection_timeout1_string = connection_timeout_temp;
                remoteAccountT._connection_maxconnections1_string = connection_maxconnections_temp;
                remoteAccountT._connection_maxerrorretry1_string = connection_maxerrorretry_temp;
                remoteAccountT._connection_sockettimeout1_string = connection_sockettimeout_temp;
                remoteAccountT._connection_useragent1 = userAgentInput.getText().toString().trim();
                remoteAccountT._dest_startfolder = startFolderInput.getText().toString().trim();

                // The proxy fields are copied even when the proxy type is "", so hidden values are
                // still stored.
                remoteAccountT._proxy_type = proxyTypeValues[proxyTypeSpinner.getSelectedItemPosition()];
                remoteAccountT._proxy_host = proxyHostInput.getText().toString().trim();
                remoteAccountT._proxy_domain = proxyDomainInput.getText().toString().trim();
                remoteAccountT._proxy_workstation = proxyWorkstationInput.getText().toString().trim();
                remoteAccountT._proxy_port = proxy_port_temp;
                remoteAccountT._proxy_login_anonymous = (anonymousLoginCheck.isChecked()) ? true : false;
                remoteAccountT._proxy_username = proxyUsernameInput.getText().toString().trim();
                remoteAccountT._proxy_password = proxyPasswordInput.getText().toString().trim();
            } catch (Exception e) {
            }
            return remoteAccountT;
        }

        @Override
        @SuppressLint("NewApi")
        public void onActivityResult(int requestCode, int resultCode, Intent data) {

            /* KEY */
            if (requestCode == REQUEST_KEY_FILE) {
                if (resultCode == RESULT_CANCELED) return;
                try {
                    Uri uri = data.getData();
                    int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
                    // Read access to the URI is persisted so the key can be opened again later.
                    // This happens before the field is updated, so if the grant cannot be taken
                    // the error alert shows and the field keeps its old text.
                    getActivity().getContentResolver().takePersistableUriPermission(uri, takeFlags);
                    symmetricKeyInput.setText(uri.toString());
                    try {
                        // The key is loaded only to warn early. A load failure shows an alert but
                        // leaves the URI in the field.
                        S3Remote.loadSecretKey(getActivity(), uri.toString(), symmetricAlgoValues[symmetricAlgoSpinner.getSelectedItemPosition()]);
                    } catch (Exception e) {
                        AppUtils.showAlert(getActivity(), "Error", "We can't load the key using '" + symmetricAlgoLabels[symmetricAlgoSpinner.getSelectedItemPosition()] + "'. Error: " + e.getMessage());
                    }
                    String path = "data:" + uri.toString();
                } catch (Exception e) {
                    Log.e("onActivityResult", "err", e);
                    AppUtils.showAlert(getActivity(), "Error", "Error receiving data: " + e.getMessage());
                }
            }

            if (requestCode == REQUEST_PUBLIC_KEY_FILE) {
                if (resultCode == RESULT_CANCELED) return;
                try {
                    Uri uri = data.getData();
                    int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
                    getActivity().getContentResolver().takePersistableUriPermission(uri, takeFlags);
                    // As with the secret key, the URI is stored first and then test-loaded with
                    // the selected asymmetric algorithm.
                    publicKeyInput.setText(uri.toString());
                    try {
                        S3Remote.loadPublicKey(getActivity(), uri.toString(), asymmetricAlgoValues[asymmetricAlgoSpinner.getSelectedItemPosition()]);
                    } catch (Exception e) {
                        AppUtils.showAlert(getActivity(), "Error", "We can't load the public key using '" + asymmetricAlgoLabels[asymmetricAlgoSpinner.getSelectedItemPosition()] + "'. Error: " + e.getMessage());
                    }
                    String path = "data:" + uri.toString();
                } catch (Exception e) {
                    Log.e("onActivityResult", "err", e);
                    AppUtils.showAlert(getActivity(), "Error", "Error receiving data: " + e.getMessage());
                }
            }

            if (requestCode == REQUEST_PRIVATE_KEY_FILE) {
                if (resultCode == RESULT_CANCELED) return;
                try {
                    Uri uri = data.getData();
                    int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
                    getActivity().getContentResolver().takePersistableUriPermission(uri, takeFlags);
                    // The private key is test-loaded with the same asymmetric algorithm spinner
                    // that the public key uses.
                    privateKeyInput.setText(uri.toString());
                    try {
                        S3Remote.loadPrivateKey(getActivity(), uri.toString(), asymmetricAlgoValues[asymmetricAlgoSpinner.getSelectedItemPosition()]);
                    } catch (Exception e) {
                        AppUtils.showAlert(getActivity(), "Error", "We can't load the private key using '" + asymmetricAlgoLabels[asymmetricAlgoSpinner.getSelectedItemPosition()] + "'. Error: " + e.getMessage());
                    }
                    String path = "data:" + uri.toString();
                } catch (Exception e) {
                    Log.e("onActivityResult", "err", e);
                    AppUtils.showAlert(getActivity(), "Error", "Error receiving data: " + e.getMessage());
                }
            }

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            try {
                if (getArguments() != null)
                    remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
            } catch (Exception e) {
            }
            if (remoteAccount == null)
                remoteAccount = new DataRemoteaccounts();

            try {
                symmetricAlgorithmNames.clear();
                // Security.getAlgorithms returns the names of this service type offered by the
                // installed providers. The fallback name is used only if the call throws; an empty
                // result leaves the spinner with no entries.
                for (String algo : Security.getAlgorithms("KeyGenerator"))
                    symmetricAlgorithmNames.add(algo);
            } catch (Exception e) {
                symmetricAlgorithmNames.add("AES");
            }
            // One list is used for both labels and values, so a spinner position maps straight to
            // a provider name.
            symmetricAlgoLabels = symmetricAlgorithmNames.toArray(new String[0]);
            symmetricAlgoValues = symmetricAlgorithmNames.toArray(new String[0]);

            try {
                asymmetricAlgorithmNames.clear();
                // The same collection as above, for key pair generators, with "RSA" as the
                // fallback if the call throws.
                for (String algo : Security.getAlgorithms("KeyPairGenerator"))
                    asymmetricAlgorithmNames.add(algo);
            } catch (Exception e) {
                asymmetricAlgorithmNames.add("RSA");
            }
            asymmetricAlgoLabels = asymmetricAlgorithmNames.toArray(new String[0]);
            asymmetricAlgoValues = asymmetricAlgorithmNames.toArray(new String[0]);

        }

        /**
         * Returns true when a check failed, after showing an alert; false means the tab is valid.
         * With encryption on, the selected key files are actually loaded with the chosen
         * algorithm, not only checked for text. Checks run in order and the first failure stops
         * the rest. Any other exception alerts and returns true.
         */
        public boolean validateAdvancedTab() {
            try {

                if (encryptionEnabledCheck.isChecked()) {
                    if (keyTypeValues[keyTypeSpinner.getSelectedItemPosition()].equals("sym")) {
                        String decryptKeyLocation = symmetricKeyInput.getText().toString().trim();
                        try {
                            // The "sym" key type needs only the single key location to load.
                            S3Remote.loadSecretKey(getActivity(), decryptKeyLocation, symmetricAlgoValues[symmetricAlgoSpinner.getSelectedItemPosition()]);
                        } catch (Exception e) {
                            AppUtils.showAlert(getActivity(), "Error", "We can't load the key using '" + symmetricAlgoLabels[symmetricAlgoSpinner.getSelectedItemPosition()] + "' on the 'Advanced' tab. Maybe try another key, algorithm or key size. Error: " + e.getMessage());
                            return true;
                        }
                    } else {
                        String decryptPublicKeyLocation = publicKeyInput.getText().toString().trim();
                        String decryptPrivateKeyLocation = privateKeyInput.getText().toString().trim();
                        try {
                            // The other key type needs both locations, loaded together as a pair
                            // with the asymmetric algorithm.
                            S3Remote.loadKeyPair(getActivity(), decryptPublicKeyLocation, decryptPrivateKeyLocation, asymmetricAlgoValues[asymmetricAlgoSpinner.getSelectedItemPosition()]);
                        } catch (Exception e) {
                            AppUtils.showAlert(getActivity(), "Error", "We can't load the public and private key using '" + asymmetricAlgoLabels[asymmetricAlgoSpinner.getSelectedItemPosition()] + "' on the 'Advanced' tab. Maybe try another key, algorithm or key size. Error: " + e.getMessage());
                            return true;
                        }
                    }
                }

                // isShown is true only when the field and every ancestor are visible. With the
                // proxy type "None", proxyLayout is gone, so neither host nor port is required.
                if (proxyHostInput.isShown() && proxyHostInput.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a proxy host on the 'Advanced' tab.");
                    return true;
                }
                if (proxyPortInput.isShown() && proxyPortInput.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a proxy port on the 'Advanced' tab.");
                    return true;
                }

                // The username and password sit in proxyLoginLayout. They are required only when a
                // proxy is set and anonymous login is off.
                if (proxyUsernameInput.isShown() && proxyUsernameInput.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a proxy username on the 'Advanced' tab.");
                    return true;
                }
                if (proxyPasswordInput.isShown() && proxyPasswordInput.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a proxy password on the 'Advanced' tab.");
                    return true;
                }
                // This check always runs. For example, "/" and "/backup/" pass, while "backup/"
                // and "/backup" fail.
                if (!startFolderInput.getText().toString().trim().startsWith("/") || !startFolderInput.getText().toString().trim().endsWith("/")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid start folder which starts and ends with a / on the 'Advanced' tab.");
                    return true;
                }

                return false;
            } catch (Exception e) {
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Advanced' tab: " + e.getMessage());
                return true;
            }
        }

        /**
         * Compares the form with the loaded account and returns true at the first difference,
         * checking encryption, then connection, then proxy. Any exception returns false, which
         * closeWithConfirmation treats as no change.
         */
        public boolean hasAdvancedChanges() {
            try {

                String connection_timeout_temp = "";
                try {
                    // Here the text is trimmed before parsing, and unparsable text becomes "". For
                    // example, a stored "30000" against a field holding "30000 " is not a change,
                    // but a cleared field compares "" with "30000" and is a change.
                    connection_timeout_temp = "" + Integer.parseInt(timeoutInput.getText().toString().trim());
                } catch (Exception e) {
                }
                String connection_maxconnections_temp = "";
                try {
                    connection_maxconnections_temp = "" + Integer.parseInt(maxConnectionsInput.getText().toString().trim());
                } catch (Exception e) {
                }
                String connection_maxerrorretry_temp = "";
                try {
                    connection_maxerrorretry_temp = "" + Integer.parseInt(maxErrorRetryInput.getText().toString().trim());
                } catch (Exception e) {
                }
                String connection_sockettimeout_temp = "";
                try {
                    connection_sockettimeout_temp = "" + Integer.parseInt(socketTimeoutInput.getText().toString().trim());
                } catch (Exception e) {
                }
                // An unparsable proxy port falls back to the loaded port, so it counts as
                // unchanged.
                int proxy_port_temp = remoteAccount._proxy_port;
                try {
                    proxy_port_temp = Integer.parseInt(proxyPortInput.getText().toString());
                } catch (Exception e) {
                }

                //ENCRYPTION
                if (encryptionEnabledCheck.isChecked() != remoteAccount._amazons3_encryption_enabled ||
                        !keyTypeValues[keyTypeSpinner.getSelectedItemPosition()].equals(remoteAccount._amazons3_encryption_keytype) ||
                        !symmetricAlgoValues[symmetricAlgoSpinner.getSelectedItemPosition()].equals(remoteAccount._amazons3_encryption_symmetric_algoritme) ||
                        !asymmetricAlgoValues[asymmetricAlgoSpinner.getSelectedItemPosition()].equals(remoteAccount._amazons3_encryption_asymmetric_algoritme) ||
                        symmetricKeySizeValues[symmetricKeySizeSpinner.getSelectedItemPosition()] != remoteAccount._amazons3_encryption_symmetric_keysize ||
                        asymmetricKeySizeValues[asymmetricKeySizeSpinner.getSelectedItemPosition()] != remoteAccount._amazons3_encryption_asymmetric_keysize ||
                        !symmetricKeyInput.getText().toString().trim().equals(remoteAccount._amazons3_encryption_symmetric_key) ||
                        !publicKeyInput.getText().toString().trim().equals(remoteAccount._amazons3_encryption_asymmetric_key_public) ||
                        !privateKeyInput.getText().toString().trim().equals(remoteAccount._amazons3_encryption_asymmetric_key_private)) {
                    return true;
                }

                //CONNECTION
                if (retrieveExtraInfoCheck.isChecked() != remoteAccount._connection_retrieveextrainformationfiles1 ||
                        !connection_timeout_temp.equals(remoteAccount._connection_timeout1_string) ||
                        !connection_maxconnections_temp.equals(remoteAccount._connection_maxconnections1_string) ||
                        !connection_maxerrorretry_temp.equals(remoteAccount._connection_maxerrorretry1_string) ||
                        !connection_sockettimeout_temp.equals(remoteAccount._connection_sockettimeout1_string) ||
                        !userAgentInput.getText().toString().trim().equals(remoteAccount._connection_useragent1) ||
                        !startFolderInput.getText().toString().trim().equals(remoteAccount._dest_startfolder)) {
                    return true;
                }

                //PROXY
                if (!proxyTypeValues[proxyTypeSpinner.getSelectedItemPosition()].equals(remoteAccount._proxy_type) ||
                        !proxyHostInput.getText().toString().trim().equals(remoteAccount._proxy_host) ||
                        !proxyDomainInput.getText().toString().trim().equals(remoteAccount._proxy_domain) ||
                        !proxyWorkstationInput.getText().toString().trim().equals(remoteAccount._proxy_workstation) ||
                        proxy_port_temp != remoteAccount._proxy_port ||
                        anonymousLoginCheck.isChecked() != remoteAccount._proxy_login_anonymous ||
                        !proxyUsernameInput.getText().toString().trim().equals(remoteAccount._proxy_username) ||
                        !proxyPasswordInput.getText().toString().trim().equals(remoteAccount._proxy_password)) {
                    return true;
                }

                return false;
            } catch (Exception e) {
                return false;
            }
        }


        /**
         * At SDK 21 and above, this opens the system document picker for any MIME type and the
         * result returns under REQUEST_KEY_FILE. Below that, a file browser dialog lets the user
         * walk folders and pick a file.
         */
        final class KeyBrowseListener implements View.OnClickListener {
            public void onClick(View v) {

                if (Build.VERSION.SDK_INT >= 21) {
                    Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                    intent.addCategory("android.intent.category.OPENABLE");
                    intent.setType("*/*");
                    startActivityForResult(intent, REQUEST_KEY_FILE);
                } else {
                    AlertDialog.Builder builder = fileBrowser.createFileBrowserDialog(getActivity(), "Key location", null, "", null);
                    // A directory entry opens that directory inside the same dialog. A file entry
                    // fills the key field, dismisses the dialog and test-loads the key.
                    fileBrowser.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> acView, View itemView, int itm, long id) {
                            DataOther dataN = fileBrowser.fileItems.get(itm);
                            if (!dataN._filelist_file_isfile) {
                                try {
                                    // The item's own path is tried first. If that throws, the path
                                    // at the same index in folderPaths is used instead.
                                    fileBrowser.listDirectory(dataN._filelist_file_path);
                                } catch (Exception e) {
                                    fileBrowser.listDirectory(fileBrowser.folderPaths.get(itm));
                                }
                            } else {
                                // The picked file path is taken from folderPaths at the clicked
                                // index, so fileItems and folderPaths must stay parallel.
                                String selKey = fileBrowser.folderPaths.get(itm);
                                symmetricKeyInput.setText(selKey);
                                if (fileDialog != null)
                                    fileDialog.dismiss();

                                try {
                                    // The load only checks the key with the selected algorithm. A
                                    // failure alerts but keeps the path in the field.
                                    S3Remote.loadSecretKey(getActivity(), selKey, symmetricAlgoValues[symmetricAlgoSpinner.getSelectedItemPosition()]);
                                } catch (Exception e) {
                                    AppUtils.showAlert(getActivity(), "Error", "We can't load the key using '" + symmetricAlgoLabels[symmetricAlgoSpinner.getSelectedItemPosition()] + "'. Error: " + e.getMessage());
                                }
                            }
                        }
                    });
                    // Cancelling dismisses the stored dialog reference as well.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (fileDialog != null)
                                fileDialog.dismiss();
                        }
                    });
                    // The shown dialog is kept so the item click above can dismiss it.
                    fileDialog = builder.show();
                }
            }
        }

        /**
         * The same flow as the key browser, filling the public key field and using
         * REQUEST_PUBLIC_KEY_FILE with the asymmetric algorithm.
         */
        final class PublicKeyBrowseListener implements View.OnClickListener {
            public void onClick(View v) {

                if (Build.VERSION.SDK_INT >= 21) {
                    Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                    intent.addCategory("android.intent.category.OPENABLE");
                    intent.setType("*/*");
                    startActivityForResult(intent, REQUEST_PUBLIC_KEY_FILE);
                } else {
                    AlertDialog.Builder builder = fileBrowser.createFileBrowserDialog(getActivity(), "Public key location", null, "", null);
                    fileBrowser.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> acView, View itemView, int itm, long id) {
                            DataOther dataN = fileBrowser.fileItems.get(itm);
                            if (!dataN._filelist_file_isfile) {
                                try {
                                    fileBrowser.listDirectory(dataN._filelist_file_path);
                                } catch (Exception e) {
                                    fileBrowser.listDirectory(fileBrowser.folderPaths.get(itm));
                                }
                            } else {
                                String selKey = fileBrowser.folderPaths.get(itm);
                                publicKeyInput.setText(selKey);
                                if (fileDialog != null)
                                    fileDialog.dismiss();

                                try {
                                    S3Remote.loadPublicKey(getActivity(), selKey, asymmetricAlgoValues[asymmetricAlgoSpinner.getSelectedItemPosition()]);
                                } catch (Exception e) {
                                    AppUtils.showAlert(getActivity(), "Error", "We can't load the public key using '" + asymmetricAlgoLabels[asymmetricAlgoSpinner.getSelectedItemPosition()] + "'. Error: " + e.getMessage());
                                }
                            }
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (fileDialog != null)
                                fileDialog.dismiss();
                        }
                    });
                    fileDialog = builder.show();
                }
            }
        }

        /**
         * The same flow again, filling the private key field and using REQUEST_PRIVATE_KEY_FILE.
         */
        final class PrivateKeyBrowseListener implements View.OnClickListener {
            public void onClick(View v) {

                if (Build.VERSION.SDK_INT >= 21) {
                    Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                    intent.addCategory("android.intent.category.OPENABLE");
                    intent.setType("*/*");
                    startActivityForResult(intent, REQUEST_PRIVATE_KEY_FILE);
                } else {
                    AlertDialog.Builder builder = fileBrowser.createFileBrowserDialog(getActivity(), "Private key location", null, "", null);
                    fileBrowser.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> acView, View itemView, int itm, long id) {
                            DataOther dataN = fileBrowser.fileItems.get(itm);
                            if (!dataN._filelist_file_isfile) {
                                try {
                                    fileBrowser.listDirectory(dataN._filelist_file_path);
                                } catch (Exception e) {
                                    fileBrowser.listDirectory(fileBrowser.folderPaths.get(itm));
                                }
                            } else {
                                String selKey = fileBrowser.folderPaths.get(itm);
                                privateKeyInput.setText(selKey);
                                if (fileDialog != null)
                                    fileDialog.dismiss();

                                try {
                                    S3Remote.loadPrivateKey(getActivity(), selKey, asymmetricAlgoValues[asymmetricAlgoSpinner.getSelectedItemPosition()]);
                                } catch (Exception e) {
                                    AppUtils.showAlert(getActivity(), "Error", "We can't load the private key using '" + asymmetricAlgoLabels[asymmetricAlgoSpinner.getSelectedItemPosition()] + "'. Error: " + e.getMessage());
                                }
                            }
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (fileDialog != null)
                                fileDialog.dismiss();
                        }
                    });
                    fileDialog = builder.show();
                }
            }
        }

        /**
         * Generates a secret key with the selected algorithm and size and writes it to the first
         * free numbered file in the external settings directory. The field then shows the new
         * path. Any failure, including a size the algorithm rejects, shows one alert naming the
         * chosen algorithm and size.
         */
        final class GenerateKeyListener implements View.OnClickListener {
            public void onClick(View v) {
                try {
                    String keyLocation = SettingsStorage.getExternalSettingsDirPath(getActivity()) + "symmetric_1.key";
                    // find the first free numbered file name
                    while (FileUtils.exists2(keyLocation)) {
                        // Example: if symmetric_1.key exists, dropping the last four characters
                        // (".key") leaves ".../symmetric_1". The text after the last "_" is "1",
                        // so the next name tried is symmetric_2.key. If that suffix is not an
                        // integer, the loop breaks and keeps the current name.
                        String locationPart1 = keyLocation.substring(0, keyLocation.length() - 4);
                        String locationPart2 = locationPart1.substring(locationPart1.lastIndexOf("_") + 1, locationPart1.length());
                        try {
                            int locationPart3 = Integer.parseInt(locationPart2);
                            locationPart3++;
                            keyLocation = SettingsStorage.getExternalSettingsDirPath(getActivity()) + "symmetric_" + locationPart3 + ".key";
                        } catch (Exception e) {
                            break;
                        }
                    }

                    KeyGenerator keyGenerator;
                    keyGenerator = KeyGenerator.getInstance(symmetricAlgoValues[symmetricAlgoSpinner.getSelectedItemPosition()]);
                    // init takes the size in bits from the parallel int array. A size this
                    // algorithm does not accept throws into the alert below.
                    keyGenerator.init(symmetricKeySizeValues[symmetricKeySizeSpinner.getSelectedItemPosition()]);
                    SecretKey key = keyGenerator.generateKey();
                    S3Remote.saveSecretKey(keyLocation, key);
                    symmetricKeyInput.setText(keyLocation);
                } catch (Exception e) {
                    AppUtils.showAlert(getActivity(), "Error", "We can't generate the key using algorithm '" + symmetricAlgoLabels[symmetricAlgoSpinner.getSelectedItemPosition()] + "' and keysize '" + symmetricKeySizeLabels[symmetricKeySizeSpinner.getSelectedItemPosition()] + "'. Please try another algorithm and keysize. Error: " + e.getMessage());
                }
            }
        }

        /**
         * Generates a key pair with the selected algorithm and size and writes both halves to
         * numbered files in the external settings directory. The loop advances while either name
         * is taken and reads the number from the public name, so both files always share a number.
         * For example, if only asymmetric_private_1.key exists, both names move to 2.
         */
        final class GenerateKeyPairListener implements View.OnClickListener {
            public void onClick(View v) {
                try {

                    String publicKeyLocation = SettingsStorage.getExternalSettingsDirPath(getActivity()) + "asymmetric_public_1.key";
                    String privateKeyLocation = SettingsStorage.getExternalSettingsDirPath(getActivity()) + "asymmetric_private_1.key";
                    // find the first free numbered pair of file names
                    while (FileUtils.exists2(publicKeyLocation) || FileUtils.exists2(privateKeyLocation)) {
                        String locationPart1 = publicKeyLocation.substring(0, publicKeyLocation.length() - 4);
                        String locationPart2 = locationPart1.substring(locationPart1.lastIndexOf("_") + 1, locationPart1.length());
                        try {
                            int locationPart3 = Integer.parseInt(locationPart2);
                            locationPart3++;
                            publicKeyLocation = SettingsStorage.getExternalSettingsDirPath(getActivity()) + "asymmetric_public_" + locationPart3 + ".key";
                            privateKeyLocation = SettingsStorage.getExternalSettingsDirPath(getActivity()) + "asymmetric_private_" + locationPart3 + ".key";
                        } catch (Exception e) {
                            break;
                        }
                    }

                    KeyPairGenerator keyPairGenerator;
                    keyPairGenerator = KeyPairGenerator.getInstance(asymmetricAlgoValues[asymmetricAlgoSpinner.getSelectedItemPosition()]);
                    // The generator is initialised with the chosen size and a fresh SecureRandom.
                    keyPairGenerator.initialize(asymmetricKeySizeValues[asymmetricKeySizeSpinner.getSelectedItemPosition()], new SecureRandom());
                    KeyPair pair = keyPairGenerator.generateKeyPair();
                    S3Remote.saveKeyPair(publicKeyLocation, privateKeyLocation, pair);
                    publicKeyInput.setText(publicKeyLocation);
                    // The fields are filled only after saveKeyPair returns, so a failed save
                    // leaves the old locations in place.
                    privateKeyInput.setText(privateKeyLocation);

                } catch (Exception e) {
                    AppUtils.showAlert(getActivity(), "Error", "We can't generate the key pair using algorithm '" + asymmetricAlgoLabels[asymmetricAlgoSpinner.getSelectedItemPosition()] + "' and keysize '" + asymmetricKeySizeLabels[asymmetricKeySizeSpinner.getSelectedItemPosition()] + "'. Please try another algorithm and keysize. Error: " + e.getMessage());
                }
            }
        }


    }


    //GeneralTabFragment
    public static class GeneralTabFragment extends Fragment {

        /**
         * Builds the General tab: name, protocol, endpoint, a hidden port and login fields. Its
         * remoteAccount is the baseline for change detection and supplies the values kept when a
         * control is hidden.
         */
        ViewFactory layoutFactory = new ViewFactory();
        DataRemoteaccounts remoteAccount = null;

        EditText nameInput;

        /**
         * Built in onCreateView from the static allowedProtocols, so the list can be empty.
         */
        Spinner protocolSpinner;
        String protocolLabels[];
        String protocolValues[];
        /**
         * Filled only for the three account types that have fixed endpoint choices; for every
         * other type it stays empty.
         */
        Spinner endpointSpinner;
        String endpointLabels[];
        String endpointValues[];
        /**
         * Never placed in the layout. It carries the stored port, which the protocol listener
         * switches between 80 and 443.
         */
        EditText portInput;

        /**
         * Holds the two login fields and is visible only when the account is not anonymous.
         */
        LinearLayout loginLayout;
        EditText accessKeyInput;
        EditText secretKeyInput;


        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ScrollView holeScroll = layoutFactory.createScrollView(getActivity());
            LinearLayout mainl = layoutFactory.createLinearLayout(getActivity());
            holeScroll.addView(mainl);
            LinearLayout rl = layoutFactory.createLinearLayout(getActivity());
            rl.addView(holeScroll);

            mainl.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

            loginLayout = layoutFactory.createLinearLayout(getActivity());

            mainl.addView(layoutFactory.createHeader(getActivity(), "Name"));
            // The name field starts with the stored name and is required by validateGeneralTab.
            nameInput = layoutFactory.createEditText(getActivity(), remoteAccount.general_name);
            mainl.addView(nameInput);

            /* PROTOCOL */
            protocolSpinner = new Spinner(getActivity());

            // For example, ";http;https;" yields HTTP and HTTPS in that order, while "" yields no
            // entries and hides the protocol section.
            List<String> protocolLabels_temp = new ArrayList<String>();
            List<String> protocolValues_temp = new ArrayList<String>();
            if (allowedProtocols.contains(";http;")) {
                protocolLabels_temp.add("HTTP");
                protocolValues_temp.add("http");
            }
            if (allowedProtocols.contains(";https;")) {
                protocolLabels_temp.add("HTTPS");
                protocolValues_temp.add("https");
            }
            protocolLabels = protocolLabels_temp.toArray(new String[0]);
            protocolValues = protocolValues_temp.toArray(new String[0]);

            ArrayAdapter<String> adapterProtocol = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, protocolLabels);
            adapterProtocol.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            protocolSpinner.setAdapter(adapterProtocol);
            // A saved protocol that is not in the list leaves position 0 selected.
            for (int i = 0; i < protocolValues.length; i++) {
                if (protocolValues[i].equals(remoteAccount._connection_protocol1)) {
                    protocolSpinner.setSelection(i);
                    break;
                }
            }

            // Only the default ports are swapped. Choosing https while the port reads "80" sets
            // "443", and choosing http with "443" sets "80". A custom port such as "8080" is left
            // alone. portInput is assigned later in this method, hence the null check.
            protocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    //http:80, https:443
                    try {
                        if (portInput != null) {
                            if (protocolValues[position].equals("https") && portInput.getText().toString().equals("80"))
                                portInput.setText("443");
                            else if (protocolValues[position].equals("http") && portInput.getText().toString().equals("443"))
                                portInput.setText("80");
                        }
                    } catch (Exception e) {
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // The spinner is attached only when there is a real choice. Otherwise it never joins
            // the layout, isShown stays false, and applyToAccount keeps the loaded protocol.
            if (protocolLabels.length > 1) {
                mainl.addView(layoutFactory.createSpacer(getActivity()));
                mainl.addView(layoutFactory.createHeader(getActivity(), "Connection"));

                /* PROTOCOL */
                mainl.addView(layoutFactory.createSpacer(getActivity()));
                mainl.addView(layoutFactory.createLabel(getActivity(), "Protocol"));

                mainl.addView(protocolSpinner);
            }


            /* ENDPOINT */
            endpointSpinner = new Spinner(getActivity());

            List<String> endpointLabels_temp = new ArrayList<String>();
            List<String> endpointValues_temp = new ArrayList<String>();

            // Each entry pairs a label with a host name. The first type's "Automatic" entry has
            // the value "", which matches the empty host a new account of that type receives.
            if (remoteAccount.general_remoteaccounttype.equals("s31_amazon1")) {
                endpointLabels_temp.add("Automatic");
                endpointValues_temp.add("");
                endpointLabels_temp.add("US Standard (Northern Virginia or Pacific Northwest)");
                endpointValues_temp.add("s3.amazonaws.com");
                endpointLabels_temp.add("US Standard (Northern Virginia only)");
                endpointValues_temp.add("s3-external-1.amazonaws.com");
                endpointLabels_temp.add("US West (Oregon)");
                endpointValues_temp.add("s3-us-west-2.amazonaws.com");
                endpointLabels_temp.add("US West (Northern California)");
                endpointValues_temp.add("s3-us-west-1.amazonaws.com");
                endpointLabels_temp.add("US East (N. Virginia)");
                endpointValues_temp.add("s3-us-east-1.amazonaws.com");
                endpointLabels_temp.add("US East (Ohio)");
                endpointValues_temp.add("s3-us-east-2.amazonaws.com");
                endpointLabels_temp.add("EU (Ireland)");
                endpointValues_temp.add("s3-eu-west-1.amazonaws.com");
                endpointLabels_temp.add("EU (London)");
                endpointValues_temp.add("s3-eu-west-2.amazonaws.com");
                endpointLabels_temp.add("EU (Paris)");
                endpointValues_temp.add("s3-eu-west-3.amazonaws.com");
                endpointLabels_temp.add("EU (Frankfurt v1)");
                endpointValues_temp.add("s3.eu-central-1.amazonaws.com");
                endpointLabels_temp.add("EU (Frankfurt v2)");
                endpointValues_temp.add("s3-eu-central-1.amazonaws.com");
                endpointLabels_temp.add("EU (Stockholm)");
                endpointValues_temp.add("s3-eu-north-1.amazonaws.com");
                endpointLabels_temp.add("Canada (Central)");
                endpointValues_temp.add("s3-ca-central-1.amazonaws.com");
                endpointLabels_temp.add("China (Beijing)");
                endpointValues_temp.add("s3-cn-north-1.amazonaws.com");
                endpointLabels_temp.add("China (Ningxia)");
                endpointValues_temp.add("s3-cn-northwest-1.amazonaws.com");
                endpointLabels_temp.add("Asia Pacific (Singapore)");
                endpointValues_temp.add("s3-ap-southeast-1.amazonaws.com");
                endpointLabels_temp.add("Asia Pacific (Sydney)");
                endpointValues_temp.add("s3-ap-southeast-2.amazonaws.com");
                endpointLabels_temp.add("Asia Pacific (Tokyo)");
                endpointValues_temp.add("s3-ap-northeast-1.amazonaws.com");
                endpointLabels_temp.add("Asia Pacific (Seoul)");
                endpointValues_temp.add("s3-ap-northeast-2.amazonaws.com");
                endpointLabels_temp.add("Asia Pacific (Osaka-Local)");
                endpointValues_temp.add("s3-ap-northeast-3.amazonaws.com");
                endpointLabels_temp.add("Asia Pacific (Hong Kong)");
                endpointValues_temp.add("s3-ap-east-1.amazonaws.com");
                endpointLabels_temp.add("Asia Pacific (Mumbai)");
                endpointValues_temp.add("s3-ap-south-1.amazonaws.com");
                endpointLabels_temp.add("South America (Sao Paulo)");
                endpointValues_temp.add("s3-sa-east-1.amazonaws.com");
            } else if (remoteAccount.general_remoteaccounttype.equals("s31_amazongov1")) {
                endpointLabels_temp.add("GovCloud S3 - West");
                endpointValues_temp.add("s3-us-gov-west-1.amazonaws.com");
                endpointLabels_temp.add("GovCloud S3 - East");
                endpointValues_temp.add("s3-us-gov-east-1.amazonaws.com");
                endpointLabels_temp.add("GovCloud S3 FIPS 140-2");
                endpointValues_temp.add("s3-fips-us-gov-west-1.amazonaws.com");
                endpointLabels_temp.add("GovCloud S3 Website");
                endpointValues_temp.add("s3-website-us-gov-west-1.amazonaws.com");
            } else if (remoteAccount.general_remoteaccounttype.equals("s31_niftycloudstorage1")) {
                endpointLabels_temp.add("East");
                endpointValues_temp.add("ncss.nifty.com");
                endpointLabels_temp.add("West");
                endpointValues_temp.add("west-1-ncss.nifty.com");
            }

            endpointLabels = endpointLabels_temp.toArray(new String[0]);
            endpointValues = endpointValues_temp.toArray(new String[0]);

            ArrayAdapter<String> adapterEndpoint = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, endpointLabels);
            adapterEndpoint.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            endpointSpinner.setAdapter(adapterEndpoint);
            // The saved host selects its entry. A host not in the list leaves position 0 selected,
            // and saving would then store that entry's host.
            for (int i = 0; i < endpointValues.length; i++) {
                if (endpointValues[i].equals(remoteAccount._dest_host)) {
                    endpointSpinner.setSelection(i);
                    break;
                }
            }

            // The Connection header is added here only if the protocol block above did not add it,
            // so it appears at most once. With no endpoints the spinner stays detached, and the
            // loaded host is kept.
            if (endpointLabels_temp.size() > 0) {
                if (protocolLabels.length <= 1) {
                    mainl.addView(layoutFactory.createSpacer(getActivity()));
                    mainl.addView(layoutFactory.createHeader(getActivity(), "Connection"));
                }

                mainl.addView(layoutFactory.createSpacer(getActivity()));
                mainl.addView(layoutFactory.createLabel(getActivity(), "Endpoint"));
                mainl.addView(endpointSpinner);
            }


            /* PORT */
            // not added to the layout; kept in step with the protocol selection
            portInput = layoutFactory.createNumberEditText(getActivity(), remoteAccount._dest_port1, 1, 999999);

            /*  LOGIN */
            mainl.addView(layoutFactory.createSpacer(getActivity()));
            mainl.addView(layoutFactory.createHeader(getActivity(), "Login"));

            loginLayout.addView(layoutFactory.createSpacer(getActivity()));
            // The labels come from the statics set in the activity's onCreate, so some types show
            // other field names here.
            loginLayout.addView(layoutFactory.createLabel(getActivity(), accessKeyLabel));
            accessKeyInput = layoutFactory.createEditText(getActivity(), remoteAccount._login_key);
            loginLayout.addView(accessKeyInput);

            loginLayout.addView(layoutFactory.createSpacer(getActivity()));
            loginLayout.addView(layoutFactory.createLabel(getActivity(), secretKeyLabel));
            secretKeyInput = layoutFactory.createEditText(getActivity(), remoteAccount._login_secret);
            loginLayout.addView(secretKeyInput);

            // Added hidden and shown unless the account is anonymous. The form has no control that
            // changes the anonymous flag.
            loginLayout.setVisibility(View.GONE);
            mainl.addView(loginLayout);

            if (!remoteAccount._login_anonymous)
                loginLayout.setVisibility(View.VISIBLE);

            return rl;
        }

        /**
         * Copies the General fields into remoteAccountT and returns it. Protocol and host come
         * from their spinners only when those are shown; otherwise the loaded values are copied.
         * The port is trimmed and parsed, falling back to the loaded port. The anonymous flag is
         * copied unchanged, and on an exception the object is returned partly filled.
         */
        public DataRemoteaccounts applyToAccount(DataRemoteaccounts remoteAccountT) {
            try {
                int dest_port_temp = remoteAccount._dest_port1;
                try {
                    dest_port_temp = Integer.parseInt(portInput.getText().toString().trim());
                } catch (Exception e) {
                }

                remoteAccountT.general_name = nameInput.getText().toString().trim();

                if (protocolSpinner.isShown())
                    remoteAccountT._connection_protocol1 = protocolValues[protocolSpinner.getSelectedItemPosition()];
                else
                    remoteAccountT._connection_protocol1 = remoteAccount._connection_protocol1;

                if (endpointSpinner.isShown())
                    remoteAccountT._dest_host = endpointValues[endpointSpinner.getSelectedItemPosition()];
                else
                    remoteAccountT._dest_host = remoteAccount._dest_host;

                remoteAccountT._dest_port1 = dest_port_temp;

                remoteAccountT._login_anonymous = remoteAccount._login_anonymous;
                remoteAccountT._login_key = accessKeyInput.getText().toString().trim();
                remoteAccountT._login_secret = secretKeyInput.getText().toString().trim();
            } catch (Exception e) {
            }
            return remoteAccountT;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            try {
                if (getArguments() != null)
                    remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
            } catch (Exception e) {
            }

            if (remoteAccount == null)
                remoteAccount = new DataRemoteaccounts();

        }

        /**
         * Returns true when a check failed, after showing an alert; false means valid. Name,
         * access key and secret key are checked in that order and the first empty one stops the
         * rest. The access key and secret key are required even when the login layout is hidden.
         * An empty port fails; otherwise the untrimmed text is parsed, falling back to the loaded
         * port, and a result of 0 or less fails.
         */
        public boolean validateGeneralTab() {
            try {
                if (nameInput.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
                    return true;
                } else if (accessKeyInput.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid access key on the 'General' tab.");
                    return true;
                } else if (secretKeyInput.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid secret key on the 'General' tab.");
                    return true;
                }
                if (portInput.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid http port on the 'General' tab.");
                    return true;
                } else {
                    int dest_port_temp = remoteAccount._dest_port1;
                    try {
                        dest_port_temp = Integer.parseInt(portInput.getText().toString());
                    } catch (Exception e) {
                    }
                    // For example, a port of "0" parses to 0 and is rejected. Text that does not
                    // parse uses the loaded port, which passes if that port is positive.
                    if (dest_port_temp <= 0) {
                        AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid http port on the 'General' tab.");
                        return true;
                    }
                }
                return false;
            } catch (Exception ewq) {
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: " + ewq.getMessage());
                return true;
            }
        }

        /**
         * Returns true if the name, a shown protocol or endpoint, the port or either login value
         * differs from the loaded account. Unparsable port text falls back to the loaded port and
         * so counts as unchanged. Any exception returns false.
         */
        public boolean hasGeneralChanges() {
            try {

                int dest_port_temp = remoteAccount._dest_port1;
                try {
                    dest_port_temp = Integer.parseInt(portInput.getText().toString().trim());
                } catch (Exception e) {
                }

                if (!nameInput.getText().toString().trim().equals(remoteAccount.general_name) ||
                        (protocolSpinner.isShown() && !protocolValues[protocolSpinner.getSelectedItemPosition()].equals(remoteAccount._connection_protocol1)) ||
                        (endpointSpinner.isShown() && !endpointValues[endpointSpinner.getSelectedItemPosition()].equals(remoteAccount._dest_host)) ||
                        dest_port_temp != remoteAccount._dest_port1 ||
                        !accessKeyInput.getText().toString().trim().equals(remoteAccount._login_key) ||
                        !secretKeyInput.getText().toString().trim().equals(remoteAccount._login_secret)) {
                    return true;
                }

                return false;
            } catch (Exception e) {
                return false;
            }
        }

    }


}
