/*
 * Lets the user create or edit one remote storage account of type "hubic1" in an activity with two
 * tabs, General and Advanced, each a fragment that reads the same argument bundle and copies
 * account fields into its widgets. Save and Test first ask both fragments to validate, then have
 * each copy its widget values into an account object through fillAccount, General first and
 * Advanced second. Save returns the filled account to the caller, while Test hands a separate copy
 * to RemoteAccountTester. Connecting runs an OAuth 2.0 login: the General tab opens a web view
 * activity with the authorization URL, reads the returned code in onActivityResult, exchanges it
 * for tokens on a background thread and writes them into the Advanced tab and a PreferenceStore
 * keyed by the account's unique id. Both fragments are found by a tag built from the pager id and
 * tab position, so validate, hasChanges, save and test depend on both existing.
 */
package com.seldetra.synchronizeultimate.views.services;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.classes.layout.ActionBarPagerAdapter;
import com.seldetra.synchronizeultimate.classes.layout.ProgressDialogHelper;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.remote.HubicBackend;
import com.seldetra.synchronizeultimate.remote.RemoteClient;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.PreferenceStore;
import com.seldetra.synchronizeultimate.util.SettingsStorage;
import com.seldetra.synchronizeultimate.util.ThemeHelper;

import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.oauth.OAuth20Service;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.SortedMap;

/**
 * Keeps the account under edit, the list of existing accounts and the save settings, hands them to
 * both tabs and saves them across recreation in onSaveInstanceState; remoteType fixes the account
 * type.
 */
public class viewRemoteaccountHubic extends AppCompatActivity {
    /**
     * Default action bar title, replaced in onCreate by the display name AccountIcons registers
     * for remoteType when there is one; it also names the temporary connect account in the General
     * tab.
     */
    String title = "Hubic Client";
    String remoteType = "hubic1";
    /**
     * The account under edit; save replaces it with the version filled from both tabs before
     * returning it.
     */
    DataRemoteaccounts remoteAccount = null;
    DataSaveSettings saveSettings = null;
    /**
     * Existing accounts, used to give a new account a unique id that does not clash with them, and
     * passed on to the tabs and the login web view.
     */
    ArrayList<DataRemoteaccounts> remoteAccounts = null;

    ViewPager pager;
    ActionBarPagerAdapter pagerAdapter;

    /**
     * Back goes through the same unsaved-changes prompt as the Up button.
     */
    public void onBackPressed() {
        confirmClose();
    }

    protected void onCreate(Bundle savedInstanceState) {
        // The window feature is requested and the theme applied before super.onCreate, since
        // window features must be requested before any content is added.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);

        //Handling the bundle info from previous screen
        try {
            // Extras from the launching screen; a failed read or cast is swallowed and leaves the
            // fields null, to be given defaults below.
            if (getIntent().getExtras() != null) {
                remoteAccount = (DataRemoteaccounts) getIntent().getExtras().getSerializable("_DataRemoteaccounts");
                remoteAccounts = (ArrayList<DataRemoteaccounts>) getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
                saveSettings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }

        //Handling the bundle info from previous state (e.g. rotate) save data
        if (savedInstanceState != null) {
            try {
                // Saved state is read after the extras, so after a rotation the values stored by
                // onSaveInstanceState win over the original extras.
                remoteAccounts = (ArrayList<DataRemoteaccounts>) savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
                remoteAccount = (DataRemoteaccounts) savedInstanceState.getSerializable("_DataRemoteaccounts");
                saveSettings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {
            }
        }

        // Each field gets a fallback so the tabs never receive a null; a new account gets type
        // remoteType and an id chosen by SettingsStorage against the existing list.
        if (remoteAccounts == null)
            remoteAccounts = new ArrayList<DataRemoteaccounts>();
        if (remoteAccount == null) {
            remoteAccount = new DataRemoteaccounts();
            remoteAccount.general_remoteaccounttype = remoteType;
            // Only a new account gets a generated id; an edited account keeps its own, which also
            // keys the PreferenceStore the tabs write tokens to.
            remoteAccount.general_uniqueid = SettingsStorage.generateUniqueIdForRemoteAccounts(remoteAccounts);
        }
        if (saveSettings == null)
            saveSettings = new DataSaveSettings();

        //Retrieving serverFullName and set icon
        if (AccountIcons.getAccountTypes(this).get(remoteType) != null) {
            DataRemoteAccountsTypes dar = AccountIcons.getAccountTypes(this).get(remoteType);
            title = dar._remoteaccount_name1;
            getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this, dar._remoteaccount_type1));
        }
        //set the activty title + subtitle
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this) + title);

        //Set some tab settings
        getSupportActionBar().setNavigationMode(2); // tabs navigation mode
        // The progress indicator enabled by the window feature starts hidden.
        setSupportProgressBarIndeterminateVisibility(false);

        pager = new ViewPager(this);
        pager.setId(R.id.pager);
        pager.setOffscreenPageLimit(20); // keep all tab fragments alive
        // The pager is the whole content view; its id R.id.pager is the one
        // AppUtils.getFragmentTag combines with the tab position to find the fragments later.
        setContentView(pager);
        pagerAdapter = new ActionBarPagerAdapter(this, pager);

        // Both tabs receive the same argument bundle and read the keys they need in onCreate(Bundle).
        Bundle args = new Bundle();
        // The General tab reads this as serverFullName and uses it as the name of the temporary
        // account it connects with.
        args.putSerializable("_serverfullname", title);
        args.putSerializable("_servertype", remoteType);
        args.putSerializable("_DataRemoteaccounts", remoteAccount);
        args.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
        args.putSerializable("_DataSaveSettings", saveSettings);

        //create the tabs
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("General"), GeneralFragment.class, args);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Advanced"), AdvancedFragment.class, args);

        if (savedInstanceState != null) {
            // Restores the tab index saved under "tab"; any failure leaves the default selection.
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {
            }
        }

    }

    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Ids 1 for Save and 2 for Test are the ids onOptionsItemSelected dispatches on.
        MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark), 5);
        MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Test").setIcon(R.drawable.ic_action_about_dark), 5);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            confirmClose();
        } else if (item.getItemId() == 1) {
            // validate returns true when a problem was found and already shown, so save and test
            // run only when it returns false.
            if (!validate())
                save();
        } else if (item.getItemId() == 2) {
            if (!validate())
                test();
        } else {
            // Any other item is left to the base class, which then decides the return value.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Runs before the activity may be destroyed; the tab index and the three data objects saved
     * here are what onCreate reads back from savedInstanceState.
     */
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        try {
            savedInstanceState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            savedInstanceState.putSerializable("_DataRemoteaccounts", remoteAccount);
            savedInstanceState.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
            savedInstanceState.putSerializable("_DataSaveSettings", saveSettings);
        } catch (Exception e) {
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Checks General first, then Advanced, and stops at the first tab reporting a problem, so only
     * that tab's alert appears; a failed lookup or cast, such as a fragment not found by its tag,
     * shows an error and also counts as invalid.
     */
    public boolean validate() {
        try {
            // A null result from either lookup makes the validate call below throw, which the
            // catch turns into an alert.
            GeneralFragment fragment1 = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedFragment fragment2 = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            if (fragment1.validate()) return true;
            if (fragment2.validate()) return true;
        } catch (Exception e) {
            AppUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
        return false;
    }

    /**
     * True if either tab differs from the account it was built from; any exception, such as a
     * missing fragment, is swallowed and reported as no changes, which lets confirmClose close
     * without asking.
     */
    public boolean hasChanges() {
        try {
            GeneralFragment fragment1 = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedFragment fragment2 = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            if (fragment1.hasChanges()) return true;
            if (fragment2.hasChanges()) return true;
        } catch (Exception e) {
        }
        return false;
    }

    public void save() {
        try {
            GeneralFragment fragment1 = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedFragment fragment2 = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            // Both tabs write into the same object in turn, so a field set by both would end with
            // Advanced's value.
            remoteAccount = fragment1.fillAccount(remoteAccount);
            remoteAccount = fragment2.fillAccount(remoteAccount);
            // statistics_created is set only while still below 1, so a new account gets the
            // current time once and later edits keep it; statistics_edited is refreshed on every
            // save.
            if (remoteAccount.statistics_created < 1)
                remoteAccount.statistics_created = new Date().getTime();
            remoteAccount.statistics_edited = new Date().getTime();

            // The caller receives the filled account and its type with RESULT_OK; if filling
            // throws, the alert is shown and the screen stays open.
            Intent returnIntent = new Intent();
            returnIntent.putExtra("_DataRemoteaccounts", remoteAccount);
            returnIntent.putExtra("_servertype", remoteType);
            setResult(RESULT_OK, returnIntent);
            finish();
        } catch (Exception e) {
            AppUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

    public void test() {
        // Test fills a fresh object instead of remoteAccount, copying only type and unique id, so
        // the account save would return stays untouched; Advanced's fillAccount can still write
        // tokens to the preference store.
        DataRemoteaccounts dataRemoteaccounts = new DataRemoteaccounts();
        try {
            dataRemoteaccounts.general_remoteaccounttype = remoteType;
            dataRemoteaccounts.general_uniqueid = remoteAccount.general_uniqueid;

            GeneralFragment fragment1 = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedFragment fragment2 = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            dataRemoteaccounts = fragment1.fillAccount(dataRemoteaccounts);
            dataRemoteaccounts = fragment2.fillAccount(dataRemoteaccounts);
        } catch (Exception e) {
        }
        RemoteAccountTester.testConnection(this, saveSettings, dataRemoteaccounts);
    }

    public void confirmClose() {
        // Without unsaved edits the screen closes at once with RESULT_CANCELED and no dialog.
        if (hasChanges()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Save").setMessage("Do you want to save or disregard all the made changes and close?");
            alertDialogBuilder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // An invalid tab leaves the screen open after its alert; a valid one saves and
                    // finishes.
                    if (!validate())
                        save();
                }
            });
            alertDialogBuilder.setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    setResult(RESULT_CANCELED, null);
                    finish();
                }
            });
            // Cancelling the dialog only dismisses it, keeping the screen and its edits.
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.create().show();
        } else {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }


    /**
     * General tab: holds the account name field and the Connect button that drives the OAuth
     * login; all its data fields are read from the arguments in onCreate.
     */
    public static class GeneralFragment extends Fragment {
        ViewFactory layoutBuilder = new ViewFactory();
        DataRemoteaccounts remoteAccount = null;
        ArrayList<DataRemoteaccounts> remoteAccounts = null;
        DataSaveSettings saveSettings = null;
        /**
         * Request code for the authorization screen. It must match the check in onActivityResult(int, int,
         * Intent).
         */
        int connectRequestCode = 5;
        /**
         * serverFullName and remoteType come from the arguments and name and type the temporary
         * connect account.
         */
        String serverFullName = "";
        String remoteType = "";
        /**
         * Token returned by the exchange in onActivityResult, read afterwards by the UI runnable
         * that fills the Advanced tab and the preferences.
         */
        OAuth2AccessToken oauthToken = null;
        /**
         * Set by the Connect click and used by the worker in onActivityResult to exchange the
         * code; null in a fragment recreated meanwhile, which the worker handles by rebuilding it.
         */
        OAuth20Service oauthService = null;
        /**
         * Authorization code parsed from the returned URL; empty until a login returns.
         */
        String authCode = "";
        /**
         * Carries the exception text from the worker thread to the UI runnable that shows it.
         */
        String errorMessage = "";
        /**
         * Client built for the temporary connect account; only its OAuth service is used here.
         */
        RemoteClient connector = null;
        /**
         * Created in onCreateView; validate, hasChanges and fillAccount read it inside try blocks,
         * so a view not built yet ends in their catch paths.
         */
        EditText nameEdit;

        public void onDestroy() {
            super.onDestroy();
        }

        /**
         * Builds the tab from remoteAccount, which onCreate(Bundle) guarantees is non-null.
         */
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // An outer vertical layout holds a scroll view around the padded content layout, the
            // same structure the Advanced tab builds.
            LinearLayout superLayout = layoutBuilder.createVerticalLayout(getActivity());
            ScrollView scrollView = layoutBuilder.createScrollView(getActivity());
            LinearLayout myLayout = layoutBuilder.createVerticalLayout(getActivity());
            scrollView.addView(myLayout);
            superLayout.addView(scrollView);

            // 10 dp of horizontal padding, converted to pixels for the screen density.
            myLayout.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0); // set padding

            myLayout.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Name"));
            // Prefilled with the stored name, the value hasChanges compares edits against.
            nameEdit = layoutBuilder.createEditText(getActivity(), remoteAccount.general_name);
            myLayout.addView(nameEdit);

            myLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));

            myLayout.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Connect"));
            Button btnConnect = layoutBuilder.inflateButton(getActivity());
            btnConnect.setText("Connect with your " + "Hubic");
            // The click builds the OAuth service and opens the login web view; the outcome returns
            // to onActivityResult through connectRequestCode.
            btnConnect.setOnClickListener(new ConnectClickListener());
            myLayout.addView(btnConnect);

            return superLayout;
        }

        /**
         * Any failure while building the client, the service or the intent is logged and shown,
         * and then no login screen opens.
         */
        final class ConnectClickListener implements View.OnClickListener {
            public void onClick(View v) {
                try {
                    //we need to fill the account code, to get the oauthService URL manually
                    final DataRemoteaccounts _remoteAccount = new DataRemoteaccounts();
                    // The temporary account gets the service's display name and a random
                    // 24-character id, not the edited account's id.
                    _remoteAccount.general_name = serverFullName;
                    _remoteAccount.general_remoteaccounttype = remoteType;
                    _remoteAccount.general_uniqueid = AppUtils.randomAlphanumeric(24);

                    GeneralFragment fragment1 = (GeneralFragment) getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
                    AdvancedFragment fragment2 = (AdvancedFragment) getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
                    // fillAccount changes the passed object in place, so the returned values can
                    // be dropped; Advanced's values, such as the custom API fields, end up in the
                    // account the client is built from.
                    fragment1.fillAccount(_remoteAccount);
                    fragment2.fillAccount(_remoteAccount);
                    // General's fillAccount overwrote the name with the typed text, so it is set
                    // back to the service name here.
                    _remoteAccount.general_name = serverFullName;

                    // The logger refers to the edited account, while the client is built from the
                    // temporary one.
                    EventLogger logger = new EventLogger(getActivity(), saveSettings, "viewRemoteaccount" + remoteType, "", remoteAccount);
                    connector = AccountIcons.createRemoteAccount(getActivity(), logger, _remoteAccount);
                    oauthService = connector.getOAuth2Service();
                    // Stored in the fragment's arguments under "_connect_DataRemoteaccounts", the
                    // key the rebuild in onActivityResult reads.
                    getArguments().putSerializable("_connect_DataRemoteaccounts", _remoteAccount);

                    //prepare the next intent
                    Intent i = new Intent(getActivity(), viewRemoteaccountWebview.class);
                    i.putExtra("_DataRemoteaccounts", _remoteAccount);
                    i.putExtra("_DataRemoteaccounts_Array", remoteAccounts);
                    i.putExtra("_DataSaveSettings", saveSettings);
                    // The authorization URL comes from the service just built; the result that
                    // comes back is read in onActivityResult as a URL under "_rough_url".
                    i.putExtra("_url_auth", oauthService.getAuthorizationUrl());
                    i.putExtra("_url_callback", HubicBackend.callbackUrl);
                    i.putExtra("_invisible", new String[]{HubicBackend.apiKey, HubicBackend.apiSecret});
                    // The request code sent here is the one onActivityResult(int, int, Intent) filters on.
                    startActivityForResult(i, connectRequestCode);
                } catch (Exception e) {
                    Log.e("ERROR SCRIBE 1", "AA", e);
                    AppUtils.showAlert(getActivity(), "Information", "Error preparing data: " + e.getMessage());
                }
            }
        }

        /**
         * Copies the trimmed name into the passed account and returns that same object; if the
         * view is not built yet, the account comes back unchanged.
         */
        public DataRemoteaccounts fillAccount(DataRemoteaccounts _remoteAccount) {
            try {
                _remoteAccount.general_name = nameEdit.getText().toString().trim();
            } catch (Exception e) {
            }
            return _remoteAccount;
        }

        @Override
        public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
            // Only results for connectRequestCode are handled, and a cancelled login does nothing.
            if (requestCode == connectRequestCode) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    //nothing
                } else {
                    // The progress dialog is created here but only shown further down, after the
                    // code check.
                    final ProgressDialogHelper dialog = new ProgressDialogHelper(getActivity(), true);
                    try {
                        dialog.setMessage("Connecting...");
                    } catch (Exception e) {
                    } catch (Error e) {
                    }
                    try {
                        // Example: a returned URL ending in "?code=abc123&state=x" gives authCode
                        // "abc123"; a URL with no code parameter gives null and the alert below.
                        final String rough_url = data.getStringExtra("_rough_url");
                        Uri uri = Uri.parse(rough_url);

                        authCode = uri.getQueryParameter("code");
                        // Returning here skips the worker thread, so no token request is made and
                        // the dialog never appears.
                        if (authCode == null || authCode.equals("")) {
                            AppUtils.showAlert(getActivity(), "Error", "The verification code seems empty. Please try again later.");
                            return;
                        }

                    } catch (Exception e) {
                        Log.e("onActivityResult", "err", e);
                        AppUtils.showAlert(getActivity(), "Error", "Error receiving data: " + e.getMessage());
                    }

                    try {
                        dialog.showDialog();
                    } catch (Exception e) {
                    } catch (Error e) {
                    }
                    (new Thread(new Runnable() {
                        // The token exchange is a network call, so it runs off the UI thread;
                        // widgets and alerts are touched only inside runOnUiThread.
                        public void run() {

                            try {
                                // A screen recreated during the login (e.g. rotated) has a new fragment without the service
                                // Connect built; it is built again from the copy Connect left in the arguments.
                                if (oauthService == null)
                                    oauthService = AccountIcons.createRemoteAccount(getActivity(), new EventLogger(getActivity(), saveSettings, "viewRemoteaccount"+remoteType, "", remoteAccount), (DataRemoteaccounts) getArguments().getSerializable("_connect_DataRemoteaccounts")).getOAuth2Service();
                                // Exchanges the code for an access and a refresh token; any
                                // failure here or in the rebuild above lands in the catch below.
                                oauthToken = oauthService.getAccessToken(authCode);
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        // The tokens go into the Advanced tab's fields, so the
                                        // next save copies them into the account through
                                        // fillAccount and validate finds them non-empty.
                                        AdvancedFragment fragment2 = (AdvancedFragment) getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
                                        fragment2.accessTokenEdit.setText(oauthToken.getAccessToken());
                                        fragment2.refreshTokenEdit.setText(oauthToken.getRefreshToken());

                                        // The store is keyed by the edited account's unique id,
                                        // not the random id of the connect account.
                                        PreferenceStore store = new PreferenceStore(getActivity(), remoteAccount.general_uniqueid);
                                        String p = "OAuth2AccessToken: " + oauthToken.toString();
                                        store.putString("access_token", oauthToken.getAccessToken());
                                        store.putString("refresh_token", oauthToken.getRefreshToken());
                                        store.putInt("expires_in", oauthToken.getExpiresIn().intValue());
                                        // Expiry is an absolute time in ms. If getExpiresIn() yields 3600,
                                        // expiry is now plus 3,600,000.
                                        store.putLong("expiry", new Date().getTime() + oauthToken.getExpiresIn().intValue() * 1000L);
                                        store.putLong("date_time", new Date().getTime());
                                        store.putString("rawresponse", oauthToken.getRawResponse());

                                        AppUtils.showAlert(getActivity(), "Information", "You're now connected to your account.");
                                    }
                                });
                            } catch (Exception e) {
                                Log.e("onActivityResult", "exception", e);
                                // Kept in a field so the UI runnable can read it; a failure to
                                // post the alert, for example when the activity is gone, is
                                // ignored.
                                errorMessage = "An error occured while verifying:\n\n" + e.getMessage();
                                try { getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        AppUtils.showAlert(getActivity(), "Error", errorMessage);
                                    }
                                }); } catch (Exception | Error e2) {}
                            }

                            try {
                                // Posted after the success or error runnable, so the dialog is
                                // hidden after that message is queued; hideDialog and
                                // dismissDialog each sit in their own try so one failing does not
                                // skip the other.
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            dialog.hideDialog();
                                        } catch (Exception e) {
                                        } catch (Error e) {
                                        }
                                        try {
                                            dialog.dismissDialog();
                                        } catch (Exception e) {
                                        } catch (Error e) {
                                        }
                                    }
                                });
                            } catch (Exception e) {
                            } catch (Error e) {
                            }
                        }
                    })).start();
                }

            }
        }

        /**
         * Reads the bundle the activity built; missing or unreadable arguments leave an empty
         * account, empty settings and an empty list.
         */
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Read the arguments
            try {
                if (getArguments() != null) {
                    serverFullName = getArguments().getString("_serverfullname");
                    remoteType = getArguments().getString("_servertype");
                    remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
                    remoteAccounts = (ArrayList<DataRemoteaccounts>) getArguments().getSerializable("_DataRemoteaccounts_Array");
                    saveSettings = (DataSaveSettings) getArguments().getSerializable("_DataSaveSettings");
                }
            } catch (Exception e) {
            }

            if (remoteAccount == null)
                remoteAccount = new DataRemoteaccounts();
            if (saveSettings == null)
                saveSettings = new DataSaveSettings();
            if (remoteAccounts == null)
                remoteAccounts = new ArrayList<DataRemoteaccounts>();
        }

        /**
         * Returns true, after an alert, when the name is blank after trimming; for example "  "
         * fails and " Work " passes.
         */
        public boolean validate() {
            try {
                if (nameEdit.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
                    return true;
                }
            } catch (Exception e) {
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: " + e.getMessage());
                return true;
            }
            return false;
        }

        /**
         * A change is a trimmed name that differs from the stored one, so stored "Work" and typed
         * "Work " count as unchanged; exceptions count as no change.
         */
        public boolean hasChanges() {
            try {
                if (nameEdit.getText().toString().trim().equals(remoteAccount.general_name)) {
                } else return true;
            } catch (Exception e) {
            }
            return false;
        }

    }

    /**
     * Advanced tab: each widget is prefilled from remoteAccount, copied out by fillAccount and
     * compared with remoteAccount in hasChanges.
     */
    public static class AdvancedFragment extends Fragment {
        ViewFactory layoutBuilder = new ViewFactory();
        DataRemoteaccounts remoteAccount = null;

        // Character set
        String[] charsetNames;
        String[] charsetValues;
        Spinner charsetSpinner;

        // Connection
        CheckBox keepAliveCheck;
        CheckBox followRedirectsCheck;
        CheckBox sslVerifyCheck;
        // Connect timeouts
        EditText connectTimeoutEdit;
        EditText readTimeoutEdit;

        // Start folder
        EditText startFolderEdit;

        // Preserve
        CheckBox preserveModifiedCheck;
        CheckBox preserveCreatedCheck;

        // Custom connecter data
        LinearLayout customLoginLayout;
        /**
         * The checkbox only shows or hides the token fields; fillAccount reads and stores the
         * tokens whatever its state.
         */
        CheckBox customLoginCheck;
        /**
         * Filled by the General tab after a successful login, or typed by hand.
         */
        EditText accessTokenEdit;
        EditText refreshTokenEdit;

        // Custom API data
        LinearLayout customApiLayout;
        CheckBox customApiCheck;
        EditText apiKeyEdit;
        EditText apiSecretEdit;
        EditText apiScopeEdit;
        EditText apiCallbackEdit;

        public void onDestroy() {
            super.onDestroy();
        }

        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            LinearLayout superLayout = layoutBuilder.createVerticalLayout(getActivity());
            ScrollView scrollView = layoutBuilder.createScrollView(getActivity());
            LinearLayout myLayout = layoutBuilder.createVerticalLayout(getActivity());
            scrollView.addView(myLayout);
            superLayout.addView(scrollView);

            myLayout.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0); // set padding


            // Both collapsible sections are created before their checkboxes so the listeners below
            // can toggle them.
            customLoginLayout = layoutBuilder.createVerticalLayout(getActivity());
            customApiLayout = layoutBuilder.createVerticalLayout(getActivity());

            // =============================================================
            myLayout.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Charset"));
            charsetSpinner = new Spinner(getActivity());
            ArrayList<String> charsetNames1 = new ArrayList<String>();
            // availableCharsets is sorted by name, so the list after the leading empty entry is
            // alphabetical.
            SortedMap<String, Charset> chrts = Charset.availableCharsets();
            charsetNames1.add("");
            for (String key : chrts.keySet())
                charsetNames1.add(key);
            charsetNames = charsetNames1.toArray(new String[0]);
            charsetValues = charsetNames1.toArray(new String[0]);
            charsetNames[0] = "Automatic";
            charsetValues[0] = "";

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, charsetNames);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            charsetSpinner.setAdapter(dataAdapter);

            // Selects the entry whose stored value equals _charset_name; an empty name matches
            // index 0, "Automatic", and a name not in the list leaves the spinner at its first
            // entry.
            for (int i = 0; i < charsetValues.length; i++) {
                if (charsetValues[i].equals(remoteAccount._charset_name)) {
                    charsetSpinner.setSelection(i);
                    break;
                }
            }
            myLayout.addView(charsetSpinner);

            // =============================================================
            myLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
            myLayout.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Connection"));
            keepAliveCheck = layoutBuilder.createCheckBox(getActivity(), "Enable keep connections alive", remoteAccount._connection_keepalive1);
            myLayout.addView(keepAliveCheck);
            followRedirectsCheck = layoutBuilder.createCheckBox(getActivity(), "Enable follow redirects", remoteAccount._connection_followredirects1);
            myLayout.addView(followRedirectsCheck);
            sslVerifyCheck = layoutBuilder.createCheckBox(getActivity(), "Enable SSL verification", remoteAccount._connection_enablesslverification1);
            myLayout.addView(sslVerifyCheck);

            // =============================================================
            myLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
            myLayout.addView(layoutBuilder.createTextView(getActivity(), "Start folder"));
            startFolderEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._dest_startfolder);
            myLayout.addView(startFolderEdit);

            // =============================================================
            myLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
            myLayout.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Preserve"));
            preserveModifiedCheck = layoutBuilder.createCheckBox(getActivity(), "Preserve timestamp modified", remoteAccount._preserve_modifiedtimestamp);
            myLayout.addView(preserveModifiedCheck);
            preserveCreatedCheck = layoutBuilder.createCheckBox(getActivity(), "Preserve timestamp created", remoteAccount._preserve_createdtimestamp);
            myLayout.addView(preserveCreatedCheck);

            // =============================================================
            myLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
            myLayout.addView(layoutBuilder.createTextView(getActivity(), "Connect timeout (ms)"));
            // Timeouts are edited as text and turned into whole numbers by fillAccount.
            connectTimeoutEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._connection_timeout1_string);
            myLayout.addView(connectTimeoutEdit);

            myLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
            myLayout.addView(layoutBuilder.createTextView(getActivity(), "Read timeout (ms)"));
            readTimeoutEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._connection_readtimeout1_string);
            myLayout.addView(readTimeoutEdit);

            // =============================================================
            myLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
            myLayout.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Connect data"));
            customLoginCheck = layoutBuilder.createCheckBox(getActivity(), "Set custom connect data", remoteAccount._login_custom);
            myLayout.addView(customLoginCheck);
            // The listener is attached after the box got its initial state, so building the view
            // shows no alert; only the user's change does.
            customLoginCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                    if (!arg1)
                        customLoginLayout.setVisibility(LinearLayout.GONE);
                    else {
                        customLoginLayout.setVisibility(LinearLayout.VISIBLE);
                        AppUtils.showAlert(getActivity(), "Information", "Set the custom connect data in case the automatic connecting doesn't work. Only use if you know what you are doing.");
                    }
                }
            });

            customLoginLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
            customLoginLayout.addView(layoutBuilder.createTextView(getActivity(), "Access token"));
            accessTokenEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._login_token);
            customLoginLayout.addView(accessTokenEdit);

            customLoginLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
            customLoginLayout.addView(layoutBuilder.createTextView(getActivity(), "Refresh token"));
            refreshTokenEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._login_refreshtoken);
            customLoginLayout.addView(refreshTokenEdit);

            // Hidden by default and shown only when _login_custom is set, so the section matches
            // the checkbox.
            customLoginLayout.setVisibility(LinearLayout.GONE);
            myLayout.addView(customLoginLayout);
            if (remoteAccount._login_custom)
                customLoginLayout.setVisibility(LinearLayout.VISIBLE);

            // =============================================================
            myLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
            myLayout.addView(layoutBuilder.createSeparatorTextView(getActivity(), "API data"));
            customApiCheck = layoutBuilder.createCheckBox(getActivity(), "Use custom backend API data", remoteAccount._api_custombackend1);
            myLayout.addView(customApiCheck);
            customApiCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                    if (!arg1)
                        customApiLayout.setVisibility(LinearLayout.GONE);
                    else {
                        customApiLayout.setVisibility(LinearLayout.VISIBLE);
                        AppUtils.showAlert(getActivity(), "Information", "Create your own developer account and set the API information here. Only use if you know what you are doing.");
                    }
                }
            });

            customApiLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
            customApiLayout.addView(layoutBuilder.createTextView(getActivity(), "Key"));
            apiKeyEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._api_key);
            customApiLayout.addView(apiKeyEdit);

            customApiLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
            customApiLayout.addView(layoutBuilder.createTextView(getActivity(), "Secret"));
            apiSecretEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._api_secret);
            customApiLayout.addView(apiSecretEdit);

            customApiLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
            customApiLayout.addView(layoutBuilder.createTextView(getActivity(), "Scope"));
            apiScopeEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._api_scope1);
            customApiLayout.addView(apiScopeEdit);


            customApiLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
            customApiLayout.addView(layoutBuilder.createTextView(getActivity(), "Callback"));
            apiCallbackEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._api_callback1);
            customApiLayout.addView(apiCallbackEdit);

            customApiLayout.setVisibility(LinearLayout.GONE);
            myLayout.addView(customApiLayout);
            if (remoteAccount._api_custombackend1)
                customApiLayout.setVisibility(LinearLayout.VISIBLE);


            return superLayout;
        }

        public DataRemoteaccounts fillAccount(DataRemoteaccounts _remoteAccount) {
            try {
                // The store is keyed by this tab's account id, that of the account under edit,
                // even when filling another object such as the connect or test account.
                PreferenceStore store = new PreferenceStore(getActivity(), remoteAccount.general_uniqueid);
                String _connection_timeout1 = remoteAccount._connection_timeout1_string;
                try {
                    // Example: "0012" becomes "12"; "abc" or empty makes Integer.parseInt throw,
                    // keeping the stored value.
                    _connection_timeout1 = Integer.parseInt(connectTimeoutEdit.getText().toString().trim()) + "";
                } catch (Exception e) {
                }
                String _connection_readtimeout1 = remoteAccount._connection_readtimeout1_string;
                try {
                    _connection_readtimeout1 = Integer.parseInt(readTimeoutEdit.getText().toString().trim()) + "";
                } catch (Exception e) {
                }

                // The stored value, not the display name, so "Automatic" saves as "".
                _remoteAccount._charset_name = charsetValues[charsetSpinner.getSelectedItemPosition()];

                _remoteAccount._connection_keepalive1 = keepAliveCheck.isChecked();
                _remoteAccount._connection_followredirects1 = followRedirectsCheck.isChecked();
                _remoteAccount._connection_enablesslverification1 = sslVerifyCheck.isChecked();
                _remoteAccount._dest_startfolder = startFolderEdit.getText().toString().trim();
                _remoteAccount._preserve_modifiedtimestamp = preserveModifiedCheck.isChecked();
                _remoteAccount._preserve_createdtimestamp = preserveCreatedCheck.isChecked();
                _remoteAccount._connection_timeout1_string = _connection_timeout1;
                _remoteAccount._connection_readtimeout1_string = _connection_readtimeout1;

                _remoteAccount._login_custom = customLoginCheck.isChecked();
                // The preference store is written only when the field differs from the token the
                // target account already holds, and the target's token is then updated to match.
                if (!accessTokenEdit.getText().toString().trim().equals(_remoteAccount._login_token)) {
                    store.putString("access_token", accessTokenEdit.getText().toString().trim());
                    _remoteAccount._login_token = accessTokenEdit.getText().toString().trim();
                }
                if (!refreshTokenEdit.getText().toString().trim().equals(_remoteAccount._login_refreshtoken)) {
                    store.putString("refresh_token", refreshTokenEdit.getText().toString().trim());
                    _remoteAccount._login_refreshtoken = refreshTokenEdit.getText().toString().trim();
                }

                _remoteAccount._api_custombackend1 = customApiCheck.isChecked();
                _remoteAccount._api_key = apiKeyEdit.getText().toString().trim();
                _remoteAccount._api_secret = apiSecretEdit.getText().toString().trim();
                _remoteAccount._api_scope1 = apiScopeEdit.getText().toString().trim();
                _remoteAccount._api_callback1 = apiCallbackEdit.getText().toString().trim();


            } catch (Exception e) {
            }
            return _remoteAccount;
        }

        /**
         * Only the account is read from the arguments; missing or unreadable input gives an empty
         * account.
         */
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Read the arguments
            try {
                if (getArguments() != null) {
                    remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
                }
            } catch (Exception e) {
            }
            if (remoteAccount == null)
                remoteAccount = new DataRemoteaccounts();
        }

        /**
         * Returns true, after an alert, at the first failed check: access token, refresh token,
         * then start folder; "/backup/" and "/" pass, "/backup" and "backup/" fail.
         */
        public boolean validate() {
            try {
                if (accessTokenEdit.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to connect to your account on the 'General'.");
                    return true;
                }
                if (refreshTokenEdit.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to connect to your account on the 'General'.");
                    return true;
                }
                if (!startFolderEdit.getText().toString().trim().startsWith("/") || !startFolderEdit.getText().toString().trim().endsWith("/")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid start folder which starts and ends with a / on the 'Advanced' tab.");
                    return true;
                }
            } catch (Exception e) {
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Advanced' tab: " + e.getMessage());
                return true;
            }
            return false;
        }

        /**
         * Returns true at the first widget that differs from the stored account, comparing trimmed
         * text; exceptions, such as views not built yet, give false.
         */
        public boolean hasChanges() {
            try {
                String _charset_name = charsetValues[charsetSpinner.getSelectedItemPosition()];
                if (!_charset_name.equals(remoteAccount._charset_name)) {
                    return true;
                }

                if (
                        keepAliveCheck.isChecked() != remoteAccount._connection_keepalive1 ||
                                followRedirectsCheck.isChecked() != remoteAccount._connection_followredirects1 ||
                                sslVerifyCheck.isChecked() != remoteAccount._connection_enablesslverification1 ||
                                !startFolderEdit.getText().toString().trim().equals(remoteAccount._dest_startfolder) ||

                                preserveModifiedCheck.isChecked() != remoteAccount._preserve_modifiedtimestamp ||
                                preserveCreatedCheck.isChecked() != remoteAccount._preserve_createdtimestamp ||

                                !connectTimeoutEdit.getText().toString().trim().equals(remoteAccount._connection_timeout1_string) ||
                                !readTimeoutEdit.getText().toString().trim().equals(remoteAccount._connection_readtimeout1_string)
                        ) {
                    return true;
                }

                // The token fields are compared with the stored tokens, so a fresh login from the
                // General tab counts as a change and triggers the save prompt.
                if (
                        customLoginCheck.isChecked() != remoteAccount._login_custom ||
                                !accessTokenEdit.getText().toString().trim().equals(remoteAccount._login_token) ||
                                !refreshTokenEdit.getText().toString().trim().equals(remoteAccount._login_refreshtoken)
                        ) {
                    return true;
                }
                if (
                        customApiCheck.isChecked() != remoteAccount._api_custombackend1 ||
                                !apiKeyEdit.getText().toString().trim().equals(remoteAccount._api_key) ||
                                !apiSecretEdit.getText().toString().trim().equals(remoteAccount._api_secret) ||
                                !apiScopeEdit.getText().toString().trim().equals(remoteAccount._api_scope1) ||
                                !apiCallbackEdit.getText().toString().trim().equals(remoteAccount._api_callback1)
                        ) {
                    return true;
                }
            } catch (Exception e) {
            }
            return false;
        }
    }

}
