/*
 * Edits the settings of one IDrive remote account on a two-tab screen and returns the edited
 * record to the calling activity. The activity takes the account, the account list and the save
 * settings from its intent, or from saved state after a rotation. It hands one bundle to a General
 * fragment and an Advanced fragment, then asks both to validate, to detect changes and to copy
 * their fields into a DataRemoteaccounts. The General tab can run an OAuth 1.0a sign-in: a worker
 * thread fetches a request token, a web view opens, and on return the verifier is exchanged for an
 * access token that is written into the Advanced tab's token and secret fields. The fragments find
 * each other by pager tag, so both must have their views when they are read.
 */
package com.seldetra.synchronizeultimate.views.services;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

import com.github.scribejava.core.model.OAuth1AccessToken;
import com.github.scribejava.core.model.OAuth1RequestToken;
import com.github.scribejava.core.oauth.OAuth10aService;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.classes.layout.ActionBarPagerAdapter;
import com.seldetra.synchronizeultimate.classes.layout.ProgressDialogHelper;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.remote.IDriveStorage;
import com.seldetra.synchronizeultimate.remote.RemoteClient;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.SortedMap;

/**
 * Hosts both tabs and owns the account data while it is being edited; it alone returns a result to
 * the caller.
 */
public class viewRemoteaccountIDrive extends AppCompatActivity {

    /**
     * Title shown in the action bar; onCreate replaces it with the registered name when
     * AccountIcons knows serverType.
     */
    String serverName = "IDrive Client";
    /**
     * Type key used for the AccountIcons lookup, stored on new and tested accounts, and returned
     * alongside the saved account.
     */
    String serverType = "idrive1";
    /**
     * The account as it was received; saveAndClose overwrites it with the form values just before
     * returning it.
     */
    DataRemoteaccounts remoteAccount = null;
    DataSaveSettings saveSettings = null;
    /**
     * Passed on to the fragments and from there to the web view; nothing here reads its entries.
     */
    ArrayList<DataRemoteaccounts> remoteAccountsList = null;

    /**
     * Pager holding the two tab pages.
     */
    ViewPager pager;
    /**
     * Links the action bar tabs to the pager pages.
     */
    ActionBarPagerAdapter pagerAdapter;

    /**
     * Back goes through the same unsaved-changes prompt as the Up button.
     */
    @Override
    public void onBackPressed() {
        confirmClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is set, so this runs before
        // super.onCreate and setContentView.
        requestWindowFeature(getWindow().FEATURE_INDETERMINATE_PROGRESS);
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);

        // Failures while reading extras are ignored; the null checks further down then supply
        // defaults.
        try {
            if (getIntent().getExtras() != null) {
                // get data from previous window.
                remoteAccount = (DataRemoteaccounts) getIntent().getExtras().getSerializable("_DataRemoteaccounts");
                remoteAccountsList = (ArrayList<DataRemoteaccounts>) getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
                saveSettings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }


        // Saved state is read after the intent, so after a rotation its values replace those from
        // the intent.
        if (savedInstanceState != null) {
            // a rotation occured.
            try {
                remoteAccountsList = (ArrayList<DataRemoteaccounts>) savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
                remoteAccount = (DataRemoteaccounts) savedInstanceState.getSerializable("_DataRemoteaccounts");
                saveSettings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {
            }
        }


        // Fallback so the list is never null when it is put into the fragment arguments.
        if (remoteAccountsList == null)
            remoteAccountsList = new ArrayList<DataRemoteaccounts>();

        // A new account starts with SSL verification on and the username/password connection type,
        // so both tabs first show the login fields and hide the OAuth sections.
        if (remoteAccount == null) {
            // create one with the defaults.
            remoteAccount = new DataRemoteaccounts();
            remoteAccount.general_remoteaccounttype = serverType;
            remoteAccount._connection_enablesslverification1 = true;
            remoteAccount._connection_type = "usernamepassword1";
        }
        // Fallback so the fragments and the tester always get settings.
        if (saveSettings == null)
            saveSettings = new DataSaveSettings();

        // populate data
        if (AccountIcons.getAccountTypes(this).get(serverType) != null) {
            // When the type is not registered, the default serverName is kept and no icon is set.
            DataRemoteAccountsTypes tempType = AccountIcons.getAccountTypes(this).get(serverType);
            serverName = tempType._remoteaccount_name1;
            getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this, tempType._remoteaccount_type1));
        }

        // Set up the action bar to show tabs.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this) + serverName);
        // tabs navigation
        getSupportActionBar().setNavigationMode(2);
        // The indeterminate progress requested above starts hidden.
        setSupportProgressBarIndeterminateVisibility(false);

        // setup pages
        pager = new ViewPager(this);
        // The fragment tags from AppUtils.getFragmentTag are built from R.id.pager, so every
        // findFragmentByTag lookup in this class depends on this id.
        pager.setId(R.id.pager);
        // With only two pages, a limit of 20 keeps both fragments and their views alive while tabs
        // switch, which the cross-tab lookups in validate, hasUnsavedChanges, saveAndClose and the
        // fragments rely on.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);

        // Both tabs get the same bundle; General is added first as index 0 and Advanced as index
        // 1, matching the indexes used in every tag lookup.
        pagerAdapter = new ActionBarPagerAdapter(this, pager);
        Bundle GeneralArgs = new Bundle();
        GeneralArgs.putSerializable("_serverfullname", serverName);
        GeneralArgs.putSerializable("_servertype", serverType);
        GeneralArgs.putSerializable("_DataRemoteaccounts", remoteAccount);
        GeneralArgs.putSerializable("_DataRemoteaccounts_Array", remoteAccountsList);
        GeneralArgs.putSerializable("_DataSaveSettings", saveSettings);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("General"), GeneralFragment.class, GeneralArgs);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Advanced"), AdvancedFragment.class, GeneralArgs);


        // The selected tab is restored only after both tabs exist, so the saved index points at a
        // real tab.
        if (savedInstanceState != null) {
            // a rotation occured.
            try {
                int savedTab = savedInstanceState.getInt("tab");
                getSupportActionBar().setSelectedNavigationItem(savedTab);
            } catch (Exception e) {
            }
        }
    }

    @SuppressLint({"NewApi"})
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is Save and id 2 is Test; onOptionsItemSelected matches on these ids.
        MenuItem item1 = menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark);
        MenuItemCompat.setShowAsAction(item1, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        MenuItem item2 = menu.add(0, 2, 0, "Test").setIcon(R.drawable.ic_action_about_dark);
        MenuItemCompat.setShowAsAction(item2, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves like Back and may prompt to save.
        if (item.getItemId() == android.R.id.home) {
            confirmClose();
        } else if (item.getItemId() == 1) {
            // Save
            if (!validate()) {
                saveAndClose();
            }
        } else if (item.getItemId() == 2) {
            // Test
            if (!validate()) {
                testConnection();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The tab index and the three data objects saved here are what onCreate reads back after a
        // rotation.
        try {
            // save tab
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());

            outState.putSerializable("_DataRemoteaccounts", remoteAccount);
            outState.putSerializable("_DataRemoteaccounts_Array", remoteAccountsList);
            outState.putSerializable("_DataSaveSettings", saveSettings);
        } catch (Exception e) {
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Checks General before Advanced and stops at the first tab that reports a problem; true means
     * an alert was shown and the action must not go on. If a fragment cannot be found or has no
     * views, the call throws, the error is shown, and true is returned as well.
     */
    public boolean validate() {
        try {
            GeneralFragment mGeneral = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedFragment mAdvanced = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            if (mGeneral.validate())
                return true;
            if (mAdvanced.validate())
                return true;
        } catch (Exception e) {
            AppUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }

        return false;
    }

    /**
     * Returns true as soon as either tab differs from the account it received. Any exception
     * counts as no changes, so in that case confirmClose closes without asking.
     */
    public boolean hasUnsavedChanges() {
        try {
            GeneralFragment mGeneral = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedFragment mAdvanced = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            if (mGeneral.hasChanges())
                return true;
            if (mAdvanced.hasChanges())
                return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * General and Advanced write separate fields, so applying both to the same object gives the
     * full account. A failure in either step shows an alert and keeps the screen open.
     */
    public void saveAndClose() {
        try {
            GeneralFragment mGeneral = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedFragment mAdvanced = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            remoteAccount = mGeneral.readFromForm(remoteAccount);
            remoteAccount = mAdvanced.readFromForm(remoteAccount);

            // statistics_created is set only on the first save, while it is still below 1;
            // statistics_edited is refreshed on every save. Both hold milliseconds since the
            // epoch.
            if (remoteAccount.statistics_created < 1)
                // we save the epoch date. Can always be converted.
                remoteAccount.statistics_created = new Date().getTime();
            remoteAccount.statistics_edited = new Date().getTime();

            // The caller gets the edited account and its type together with RESULT_OK.
            Intent iData = new Intent();
            iData.putExtra("_DataRemoteaccounts", remoteAccount);
            iData.putExtra("_servertype", serverType);
            setResult(this.RESULT_OK, iData);
            finish();
        } catch (Exception e) {
            AppUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }


    /**
     * A separate account object is filled so that testing never changes remoteAccount. Only the
     * type and unique id come from the current account; everything else is read from both tabs.
     */
    public void testConnection() {
        DataRemoteaccounts qA = new DataRemoteaccounts();
        try {
            qA.general_remoteaccounttype = serverType;
            qA.general_uniqueid = remoteAccount.general_uniqueid;

            GeneralFragment mGeneral = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedFragment mAdvanced = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            // Read errors are ignored, so the tester receives whatever fields were filled before
            // the failure.
            qA = mGeneral.readFromForm(qA);
            qA = mAdvanced.readFromForm(qA);
        } catch (Exception e) {
        }

        RemoteAccountTester.testConnection(this, saveSettings, qA);
    }

    /**
     * With no changes the screen closes at once with result code 0, which is RESULT_CANCELED and
     * carries no data. With changes the user picks Save or Disregard, and cancelling the dialog
     * leaves the screen open.
     */
    public void confirmClose() {
        if (hasUnsavedChanges()) {

            new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // save called.
                            if (!validate())
                                saveAndClose();
                        }
                    })
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            setResult(0, null);
                            finish();
                        }
                    })
                    .setCancelable(true)
                    .create()
                    .show();
        } else {
            setResult(0, null);
            finish();
        }
    }


    /**
     * Name and login fields plus the OAuth connect flow. The OAuth fields below are set by the
     * connect thread and read in onActivityResult, so a sign-in must start and finish in the same
     * fragment instance.
     */
    public static class GeneralFragment extends Fragment {
        ViewFactory m = new ViewFactory();
        DataRemoteaccounts remoteAccount = null;

        public GeneralFragment() {
        }

        EditText nameInput;
        LinearLayout connectLayout;
        LinearLayout loginLayout;
        EditText usernameInput;
        EditText passwordInput;
        ArrayList<DataRemoteaccounts> remoteAccountsList = null;
        DataSaveSettings saveSettings = null;
        /**
         * Request code for the web view, checked in onActivityResult.
         */
        int requestCode = 5;
        String serverName = "";
        String serverType = "";

        // oauth
        OAuth1AccessToken accessToken = null;
        /**
         * Request token from the connect step; the verifier is later exchanged against it.
         */
        OAuth1RequestToken requestToken = null;
        /**
         * Service created in the connect step and reused for the token exchange.
         */
        OAuth10aService service = null;
        String oauth_verifier = "";
        String oauth_token = "";
        /**
         * Message built on a worker thread and then shown from the UI thread.
         */
        String error = "";
        RemoteClient io = null;
        DataRemoteaccounts remoteaccounts = null;
        String authUrl = "";


        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
            // Outer layout holding a scrolling column with the form.
            LinearLayout mainLayout = m.createLinearLayout(getActivity());

            ScrollView scrollView = m.createScrollView(getActivity());
            LinearLayout ll = m.createLinearLayout(getActivity());
            scrollView.addView(ll);
            mainLayout.addView(scrollView);
            // 10 dp padding on the left and right of the form.
            ll.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);


            ll.addView(m.createHeader(getActivity(), "Name"));
            nameInput = m.createEditText(getActivity(), remoteAccount.general_name);
            ll.addView(nameInput);

            // The connect and login sections are both built, then one is shown according to the
            // connection type; the Advanced tab's spinner switches them later.
            connectLayout = m.createLinearLayout(getActivity());
            loginLayout = m.createLinearLayout(getActivity());

            connectLayout.addView(m.createSpacer(getActivity()));
            connectLayout.addView(m.createHeader(getActivity(), "Connect"));
            Button authBtn = m.createButton(getActivity());
            authBtn.setText("Connect with your IDrive");
            authBtn.setOnClickListener(new ConnectClickListener());
            connectLayout.addView(authBtn);


            loginLayout.addView(m.createSpacer(getActivity()));
            loginLayout.addView(m.createHeader(getActivity(), "Login"));

            loginLayout.addView(m.createSpacer(getActivity()));
            loginLayout.addView(m.createLabel(getActivity(), "Email"));
            usernameInput = m.createEditText(getActivity(), remoteAccount._login_username);
            loginLayout.addView(usernameInput);

            loginLayout.addView(m.createSpacer(getActivity()));
            loginLayout.addView(m.createLabel(getActivity(), "Password"));
            passwordInput = m.createEditText(getActivity(), remoteAccount._login_password);
            // The password field's input type is set here, after its creation with the stored
            // value.
            passwordInput.setInputType(129);
            loginLayout.addView(passwordInput);


            connectLayout.setVisibility(View.GONE);
            loginLayout.setVisibility(View.GONE);

            ll.addView(connectLayout);
            ll.addView(loginLayout);

            // Any type other than "usernamepassword1", such as "oauth1", shows the connect button
            // instead of the login fields.
            if (remoteAccount._connection_type.equals("usernamepassword1")) {
                loginLayout.setVisibility(View.VISIBLE);
            } else {
                connectLayout.setVisibility(View.VISIBLE);
            }

            return mainLayout;
        }

        /**
         * Copies only the trimmed name, username and password into qA and returns that same
         * object. If a view is missing, the fields already copied stay set and the rest keep their
         * old values.
         */
        public DataRemoteaccounts readFromForm(DataRemoteaccounts qA) {
            try {
                qA.general_name = nameInput.getText().toString().trim();

                qA._login_username = usernameInput.getText().toString().trim();
                qA._login_password = passwordInput.getText().toString().trim();
            } catch (Exception e) {
            }

            return qA;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only results for this fragment's request code are handled; a cancelled web view
            // changes nothing.
            if (requestCode == this.requestCode) {
                // Auth finished
                if (resultCode == RESULT_CANCELED) {
                    // user pressed back
                    return;
                } else {
                    // verify
                    final ProgressDialogHelper fDialog = new ProgressDialogHelper(getActivity(), true);
                    try {
                        fDialog.setMessage("Connecting...");
                    } catch (Exception e) {
                    } catch (Error e) {
                    }
                    try {
                        // The web view returns its final URL under "_rough_url"; the verifier is
                        // that URL's oauth_verifier query parameter. For example, a URL ending
                        // "?oauth_token=a&oauth_verifier=b" gives "b".
                        String rough_url = data.getStringExtra("_rough_url");
                        String dataLog = "rough url: >" + rough_url + "<";
                        Uri uri = Uri.parse(rough_url);
                        oauth_verifier = uri.getQueryParameter("oauth_verifier");
                        String dataLog2 = "data:" + rough_url;

                        // A missing or empty verifier stops here, before the dialog is shown.
                        if (oauth_verifier == null || oauth_verifier.equals("")) {
                            AppUtils.showAlert(getActivity(), "Error", "The verification code seems empty. Please try again later.");
                            return;
                        }
                    } catch (Exception e) {
                        android.util.Log.e("onActivityResult", "err", e);
                        AppUtils.showAlert(getActivity(), "Error", "Error receiving data: " + e.getMessage());
                    }

                    try {
                        fDialog.showDialog();
                    } catch (Exception e) {
                    } catch (Error e) {
                    }

                    // The token exchange is a network call, so it runs off the UI thread, using
                    // the service and requestToken left by ConnectClickListener.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {


                                accessToken = service.getAccessToken(requestToken, oauth_verifier);

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // token is set first
                                        AdvancedFragment advF = (AdvancedFragment) getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
                                        advF.tokenInput.setText(accessToken.getToken());
                                        advF.secretInput.setText(accessToken.getTokenSecret());

                                        String dataLog1 = "OAuth1AccessToken: " + accessToken.toString();


                                        AppUtils.showAlert(getActivity(), "Information", "You're now connected to your account.");
                                    }
                                });
                            } catch (Exception e) {
                                android.util.Log.e("onActivityResult", "exception", e);
                                error = "An error occured while verifying:\n\n" + e.getMessage();

                                // Posting the alert is wrapped because the fragment may no longer
                                // be attached to an activity.
                                try { getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppUtils.showAlert(getActivity(), "Error", error);
                                    }
                                }); } catch (Exception | Error e2) {}
                            }

                            // The progress dialog is closed after both success and failure.
                            try {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        try {
                                            fDialog.hideDialog();
                                        } catch (Exception e) {
                                        } catch (Error e) {
                                        }
                                        try {
                                            fDialog.dismissDialog();
                                        } catch (Exception e) {
                                        } catch (Error e) {
                                        }

                                    }
                                });
                            } catch (Exception e) {
                            } catch (Error e) {
                            }
                        }
                    }).start();
                }

            }
        }


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // initialise fragment
            try {
                if (getArguments() != null) {
                    serverName = getArguments().getString("_serverfullname");
                    serverType = getArguments().getString("_servertype");
                    remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
                    remoteAccountsList = (ArrayList<DataRemoteaccounts>) getArguments().getSerializable("_DataRemoteaccounts_Array");
                    saveSettings = (DataSaveSettings) getArguments().getSerializable("_DataSaveSettings");
                }
            } catch (Exception e) {
            }
            if (remoteAccount == null)
                remoteAccount = new DataRemoteaccounts();
            if (saveSettings == null)
                saveSettings = new DataSaveSettings();
            if (remoteAccountsList == null)
                remoteAccountsList = new ArrayList<DataRemoteaccounts>();
        }


        /**
         * Same convention as the activity: true means a problem was shown. Username and password
         * are required only when the Advanced spinner is on username/password; the spinner
         * decides, not the stored account.
         */
        public boolean validate() {
            try {
                if (nameInput.getText().toString().trim().equals("") == true) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
                    return true;
                }

                AdvancedFragment af = (AdvancedFragment) getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

                if (af.authTypeValues[af.authTypeSpinner.getSelectedItemPosition()].equals("usernamepassword1") == true) {
                    if (usernameInput.getText().toString().trim().equals("") == true) {
                        AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid username on the 'General' tab.");
                        return true;
                    }
                    if (passwordInput.getText().toString().trim().equals("") == true) {
                        AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid password on the 'General' tab.");
                        return true;
                    }
                }

                return false;
            } catch (Exception e) {
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: " + e.getMessage());
                return true;
            }
        }

        /**
         * Compares the trimmed inputs with the stored values; a stored value with surrounding
         * spaces, or a null one, counts as a change.
         */
        public boolean hasChanges() {
            try {
                if (nameInput.getText().toString().trim().equals(remoteAccount.general_name) == false) {
                    return true;
                }
                if (usernameInput.getText().toString().trim().equals(remoteAccount._login_username) == false) {
                    return true;
                }
                if (passwordInput.getText().toString().trim().equals(remoteAccount._login_password) == false) {
                    return true;
                }
            } catch (Exception e) {
            }
            return false;
        }

        /**
         * Starts the OAuth sign-in; all network steps run on a new thread, and the web view is
         * opened from the UI thread.
         */
        final class ConnectClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                try {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {


                                // create the remote account from the form data
                                remoteaccounts = new DataRemoteaccounts();
                                remoteaccounts.general_name = serverName;
                                remoteaccounts.general_remoteaccounttype = serverType;
                                remoteaccounts.general_uniqueid = AppUtils.randomAlphanumeric(24);

                                // import data.
                                GeneralFragment gF = (GeneralFragment) getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
                                AdvancedFragment avF = (AdvancedFragment) getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
                                remoteaccounts = gF.readFromForm(remoteaccounts);
                                remoteaccounts = avF.readFromForm(remoteaccounts);
                                remoteaccounts.general_name = serverName;

                                EventLogger mEL = new EventLogger(getActivity(), saveSettings, "viewRemoteaccount" + serverType, "", remoteAccount);
                                // AccountIcons creates the client for this type; its OAuth1
                                // service then fetches the request token and builds the
                                // authorization URL, both kept in fields for onActivityResult.
                                io = AccountIcons.createRemoteAccount(getActivity(), mEL, remoteaccounts);
                                service = io.getOAuth1Service();
                                requestToken = service.getRequestToken();
                                authUrl = service.getAuthorizationUrl(requestToken);

                                // The web view gets the authorization URL and IDriveStorage's
                                // callback URL, and its result returns through onActivityResult
                                // with requestCode.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent iData = new Intent(getActivity(), viewRemoteaccountWebview.class);

                                        iData.putExtra("_DataRemoteaccounts", remoteaccounts);
                                        iData.putExtra("_DataRemoteaccounts_Array", remoteAccountsList);
                                        iData.putExtra("_DataSaveSettings", saveSettings);
                                        iData.putExtra("_url_auth", authUrl);
                                        iData.putExtra("_url_callback", IDriveStorage.localServerUrl);

                                        // IDriveStorage's default key and secret are passed under
                                        // "_invisible".
                                        iData.putExtra("_invisible", new String[]{IDriveStorage.defaultApiKey, IDriveStorage.defaultApiSecret});

                                        startActivityForResult(iData, requestCode);
                                    }
                                });
                            } catch (Exception e) {
                                android.util.Log.e("doTest", "exception", e);
                                error = "An error occured while verifying:\n\n" + e.getMessage();

                                try { getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppUtils.showAlert(getActivity(), "Error", error);
                                    }
                                }); } catch (Exception | Error e2) {}
                            }
                        }
                    }).start();
                } catch (Exception e) {
                    android.util.Log.e("ERROR SCRIBE 1", "AA", e);
                    AppUtils.showAlert(getActivity(), "Information", "Error preparing data: " + e.getMessage());
                }
            }
        }


    }

    /**
     * Connection options, charset, private key, start folder, and the optional token/secret and
     * API overrides for OAuth. Its connection type spinner also decides which General section is
     * visible.
     */
    public static class AdvancedFragment extends Fragment {
        ViewFactory m = new ViewFactory();
        DataRemoteaccounts remoteAccount = null;

        public AdvancedFragment() {
        }

        Spinner authTypeSpinner;
        Spinner charsetSpinner;
        CheckBox keepAliveCheck;
        CheckBox followRedirectsCheck;
        CheckBox sslVerifyCheck;
        EditText connectTimeoutInput;
        EditText readTimeoutInput;
        EditText privateKeyInput;
        EditText startFolderInput;

        LinearLayout connectDataLayout;
        LinearLayout customConnectLayout;
        CheckBox customConnectCheck;
        EditText tokenInput;
        EditText secretInput;

        LinearLayout apiLayout;
        LinearLayout customApiLayout;
        CheckBox customApiCheck;
        EditText apiKeyInput;
        EditText apiSecretInput;
        EditText apiScopeInput;
        EditText apiCallbackInput;

        /**
         * Parallel arrays: the spinner position indexes both the label and the stored value.
         */
        String[] authTypeLabels;
        String[] authTypeValues;

        String[] charsetLabels;
        String[] charsetValues;


        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        /**
         * Counts spinner callbacks so that the first one, from the initial selection, can be
         * ignored.
         */
        int changeCount = 0;

        @Override
        public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
            LinearLayout mainLayout = m.createLinearLayout(getActivity());

            ScrollView scrollView = m.createScrollView(getActivity());
            LinearLayout ll = m.createLinearLayout(getActivity());
            scrollView.addView(ll);
            mainLayout.addView(scrollView);
            ll.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

            connectDataLayout = m.createLinearLayout(getActivity());
            apiLayout = m.createLinearLayout(getActivity());
            customConnectLayout = m.createLinearLayout(getActivity());
            customApiLayout = m.createLinearLayout(getActivity());

            authTypeSpinner = new Spinner(getActivity());
            ArrayList<String> tempStringLabel = new ArrayList<String>();
            ArrayList<String> tempStringValue = new ArrayList<String>();
            tempStringLabel.add("Username / Password (default)");
            tempStringValue.add("usernamepassword1");
            tempStringLabel.add("Oauth");
            tempStringValue.add("oauth1");
            authTypeLabels = tempStringLabel.toArray(new String[0]);
            authTypeValues = tempStringValue.toArray(new String[0]);
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, authTypeLabels);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            authTypeSpinner.setAdapter(dataAdapter);
            authTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    // skip the first call, made for the initial selection
                    try {
                        // The first callback only repeats the stored type, whose visibility
                        // onCreateView already set; skipping it leaves both tabs as they were
                        // built.
                        if (changeCount == 0) {
                            changeCount++;
                            return;
                        }
                    } catch (Exception e) {
                    }

                    try {
                        // first disable general
                        GeneralFragment gF = (GeneralFragment) getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
                        gF.connectLayout.setVisibility(View.GONE);
                        gF.loginLayout.setVisibility(View.GONE);
                        // change advanced
                        if (authTypeValues[position].equals("usernamepassword1")) {
                            gF.loginLayout.setVisibility(View.VISIBLE);
                            connectDataLayout.setVisibility(View.GONE);
                            apiLayout.setVisibility(View.GONE);
                        } else {
                            gF.connectLayout.setVisibility(View.VISIBLE);
                            connectDataLayout.setVisibility(View.VISIBLE);
                            apiLayout.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
            // Selects the entry whose value matches the stored connection type; with no match the
            // first entry, username/password, stays selected.
            for (int i = 0; i < authTypeValues.length; i++) {
                if (authTypeValues[i].equals(remoteAccount._connection_type) == true) {
                    authTypeSpinner.setSelection(i);
                    break;
                }
            }
            ll.addView(m.createHeader(getActivity(), "Private key"));
            privateKeyInput = m.createEditText(getActivity(), remoteAccount._connection_encryption_key_private);
            ll.addView(privateKeyInput);
            ll.addView(m.createSpacer(getActivity()));


            ll.addView(m.createHeader(getActivity(), "Charset"));
            charsetSpinner = new Spinner(getActivity());
            tempStringLabel = new ArrayList<String>();
            // availableCharsets gives names in sorted order; an empty first entry is added so that
            // position 0 can stand for automatic detection.
            SortedMap<String, Charset> charsetsSortedMap = Charset.availableCharsets();
            tempStringLabel.add("");
            for (String key : charsetsSortedMap.keySet()) {
                tempStringLabel.add(key);
            }
            // toArray creates two separate arrays, so renaming label 0 to "Automatic" leaves value
            // 0 as "". A stored empty name selects position 0, and any other name selects its
            // place in the sorted list plus one.
            charsetLabels = tempStringLabel.toArray(new String[0]);
            charsetValues = tempStringLabel.toArray(new String[0]);
            charsetLabels[0] = "Automatic";
            charsetValues[0] = "";
            dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, charsetLabels);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            charsetSpinner.setAdapter(dataAdapter);
            // A stored name that is not available leaves the spinner at position 0, Automatic.
            for (int i = 0; i < charsetValues.length; i++) {
                if (charsetValues[i].equals(remoteAccount._charset_name) == true) {
                    charsetSpinner.setSelection(i);
                    break;
                }
            }
            ll.addView(charsetSpinner);
            ll.addView(m.createSpacer(getActivity()));


            ll.addView(m.createHeader(getActivity(), "Connection"));
            keepAliveCheck = m.createCheckBox(getActivity(), "Enable keep connections alive", remoteAccount._connection_keepalive1);
            ll.addView(keepAliveCheck);
            followRedirectsCheck = m.createCheckBox(getActivity(), "Enable follow redirects", remoteAccount._connection_followredirects1);
            ll.addView(followRedirectsCheck);
            sslVerifyCheck = m.createCheckBox(getActivity(), "Enable SSL verification", remoteAccount._connection_enablesslverification1);
            ll.addView(sslVerifyCheck);
            ll.addView(m.createSpacer(getActivity()));


            ll.addView(m.createLabel(getActivity(), "Connect timeout (ms)"));
            connectTimeoutInput = m.createEditText(getActivity(), remoteAccount._connection_timeout1_string);
            ll.addView(connectTimeoutInput);

            ll.addView(m.createSpacer(getActivity()));
            ll.addView(m.createLabel(getActivity(), "Read timeout (ms)"));
            readTimeoutInput = m.createEditText(getActivity(), remoteAccount._connection_readtimeout1_string);
            ll.addView(readTimeoutInput);

            ll.addView(m.createSpacer(getActivity()));
            ll.addView(m.createLabel(getActivity(), "Start folder"));
            startFolderInput = m.createEditText(getActivity(), remoteAccount._dest_startfolder);
            ll.addView(startFolderInput);



            /* connect data */

            connectDataLayout.addView(m.createSpacer(getActivity()));
            connectDataLayout.addView(m.createHeader(getActivity(), "Connect data"));
            // Token and secret stay hidden unless custom connect data is checked; checking it
            // shows them along with a warning.
            customConnectCheck = m.createCheckBox(getActivity(), "Set custom connect data", remoteAccount._login_custom);
            connectDataLayout.addView(customConnectCheck);
            customConnectCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        customConnectLayout.setVisibility(View.GONE);
                    } else {
                        customConnectLayout.setVisibility(View.VISIBLE);
                        AppUtils.showAlert(getActivity(), "Information", "Set the custom connect data in case the automatic connecting doesn't work. Only use if you know what you are doing.");
                    }
                }
            });
            customConnectLayout.addView(m.createSpacer(getActivity()));
            customConnectLayout.addView(m.createLabel(getActivity(), "Token"));
            tokenInput = m.createEditText(getActivity(), remoteAccount._login_token);
            customConnectLayout.addView(tokenInput);
            customConnectLayout.addView(m.createSpacer(getActivity()));
            customConnectLayout.addView(m.createLabel(getActivity(), "Secret"));
            secretInput = m.createEditText(getActivity(), remoteAccount._login_secret);
            customConnectLayout.addView(secretInput);
            customConnectLayout.setVisibility(View.GONE);
            connectDataLayout.addView(customConnectLayout);
            ll.addView(connectDataLayout);
            // The listener was attached after the box got its stored state, so the initial
            // visibility is set here.
            if (remoteAccount._login_custom == true) {
                customConnectLayout.setVisibility(View.VISIBLE);
            }


            /* api data */

            apiLayout.addView(m.createSpacer(getActivity()));
            apiLayout.addView(m.createHeader(getActivity(), "API data"));
            // Same pattern for the API key, secret, scope and callback.
            customApiCheck = m.createCheckBox(getActivity(), "Use custom backend API data", remoteAccount._api_custombackend1);
            apiLayout.addView(customApiCheck);
            customApiCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked == false) {
                        customApiLayout.setVisibility(View.GONE);
                    } else {
                        customApiLayout.setVisibility(View.VISIBLE);
                        AppUtils.showAlert(getActivity(), "Information", "Create your own developer account and set the API information here. Only use if you know what you are doing.");
                    }
                }
            });
            customApiLayout.addView(m.createSpacer(getActivity()));
            customApiLayout.addView(m.createLabel(getActivity(), "Key"));
            apiKeyInput = m.createEditText(getActivity(), remoteAccount._api_key);
            customApiLayout.addView(apiKeyInput);
            customApiLayout.addView(m.createSpacer(getActivity()));
            customApiLayout.addView(m.createLabel(getActivity(), "Secret"));
            apiSecretInput = m.createEditText(getActivity(), remoteAccount._api_secret);
            customApiLayout.addView(apiSecretInput);
            customApiLayout.addView(m.createSpacer(getActivity()));
            customApiLayout.addView(m.createLabel(getActivity(), "Scope"));
            apiScopeInput = m.createEditText(getActivity(), remoteAccount._api_scope1);
            customApiLayout.addView(apiScopeInput);
            customApiLayout.addView(m.createSpacer(getActivity()));
            customApiLayout.addView(m.createLabel(getActivity(), "Callback"));
            apiCallbackInput = m.createEditText(getActivity(), remoteAccount._api_callback1);
            customApiLayout.addView(apiCallbackInput);
            customApiLayout.setVisibility(View.GONE);
            apiLayout.addView(customApiLayout);
            ll.addView(apiLayout);
            // Initial visibility follows the stored flag, because the listener does not fire for
            // the state the box was created with.
            if (remoteAccount._api_custombackend1 == true) {
                customApiLayout.setVisibility(View.VISIBLE);
            }

            // Initial visibility of the OAuth-only sections follows the stored type; the spinner
            // listener updates it afterwards.
            if (remoteAccount._connection_type.equals("usernamepassword1")) {
                connectDataLayout.setVisibility(View.GONE);
                apiLayout.setVisibility(View.GONE);
            } else {
                connectDataLayout.setVisibility(View.VISIBLE);
                apiLayout.setVisibility(View.VISIBLE);
            }

            return mainLayout;
        }

        /**
         * A timeout is taken from the form only when its trimmed text parses as an int, and the
         * parse normalises it: " 0300 " becomes "300". Text such as "abc" or an empty field keeps
         * the received account's value.
         */
        public DataRemoteaccounts readFromForm(DataRemoteaccounts qA) {
            try {
                String newConnectionTimeout = remoteAccount._connection_timeout1_string;
                try {
                    int connTimeout = Integer.parseInt(connectTimeoutInput.getText().toString().trim());
                    newConnectionTimeout = connTimeout + "";
                } catch (Exception e) {
                }

                String newReadTimeout = remoteAccount._connection_readtimeout1_string;
                try {
                    int connTimeout = Integer.parseInt(readTimeoutInput.getText().toString().trim());
                    newReadTimeout = connTimeout + "";
                } catch (Exception e) {
                }

                // The spinner positions index the parallel value arrays, so the saved value is
                // "usernamepassword1" or "oauth1", and "" for an automatic charset.
                qA._connection_type = authTypeValues[authTypeSpinner.getSelectedItemPosition()];
                qA._connection_encryption_key_private = privateKeyInput.getText().toString().trim();
                qA._charset_name = charsetValues[charsetSpinner.getSelectedItemPosition()];
                qA._connection_keepalive1 = keepAliveCheck.isChecked();
                qA._connection_followredirects1 = followRedirectsCheck.isChecked();
                qA._connection_enablesslverification1 = sslVerifyCheck.isChecked();
                qA._dest_startfolder = startFolderInput.getText().toString().trim();
                qA._connection_timeout1_string = newConnectionTimeout;
                qA._connection_readtimeout1_string = newReadTimeout;

                // Token and secret are saved even when custom connect data is unchecked, since the
                // OAuth sign-in fills them.
                qA._login_custom = customConnectCheck.isChecked();
                qA._login_token = tokenInput.getText().toString().trim();
                qA._login_secret = secretInput.getText().toString().trim();

                qA._api_custombackend1 = customApiCheck.isChecked();
                qA._api_key = apiKeyInput.getText().toString().trim();
                qA._api_secret = apiSecretInput.getText().toString().trim();
                qA._api_scope1 = apiScopeInput.getText().toString().trim();
                qA._api_callback1 = apiCallbackInput.getText().toString().trim();

            } catch (Exception e) {
            }
            return qA;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // initialise fragment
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
         * True means a problem was shown. For any type other than username/password, token or
         * secret must be non-empty. The start folder must begin and end with "/": "/" and
         * "/backup/" pass, while "backup/" and "/backup" fail.
         */
        public boolean validate() {
            try {
                if (authTypeValues[authTypeSpinner.getSelectedItemPosition()].equals("usernamepassword1") == false) {
                    // oauth has been selected.
                    // check if we have the tokens
                    if (tokenInput.getText().toString().trim().equals("") == true && secretInput.getText().toString().trim().equals("") == true) {
                        AppUtils.showAlert(getActivity(), "Error", "You need to connect to your account on the 'General'.");
                        return true;
                    }
                }

                if (startFolderInput.getText().toString().trim().startsWith("/") == false || startFolderInput.getText().toString().trim().endsWith("/") == false) {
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
         * Compares each trimmed input or check state with the received account and returns true at
         * the first difference; an exception counts as no changes.
         */
        public boolean hasChanges() {
            try {
                if (authTypeValues[authTypeSpinner.getSelectedItemPosition()].equals(remoteAccount._connection_type) == false) {
                    return true;
                }
                if (privateKeyInput.getText().toString().trim().equals(remoteAccount._connection_encryption_key_private) == false) {
                    return true;
                }
                if (charsetValues[charsetSpinner.getSelectedItemPosition()].equals(remoteAccount._charset_name) == false) {
                    return true;
                }
                if (keepAliveCheck.isChecked() != remoteAccount._connection_keepalive1) {
                    return true;
                }
                if (followRedirectsCheck.isChecked() != remoteAccount._connection_followredirects1) {
                    return true;
                }
                if (sslVerifyCheck.isChecked() != remoteAccount._connection_enablesslverification1) {
                    return true;
                }
                if (!startFolderInput.getText().toString().trim().equals(remoteAccount._dest_startfolder)) {
                    return true;
                }
                // Raw trimmed text is compared, so "0300" against a stored "300" counts as a
                // change, even though readFromForm would save "300".
                if (connectTimeoutInput.getText().toString().trim().equals(remoteAccount._connection_timeout1_string) == false) {
                    return true;
                }
                if (readTimeoutInput.getText().toString().trim().equals(remoteAccount._connection_readtimeout1_string) == false) {
                    return true;
                }
                if (customConnectCheck.isChecked() != remoteAccount._login_custom) {
                    return true;
                }
                if (tokenInput.getText().toString().trim().equals(remoteAccount._login_token) == false) {
                    return true;
                }
                if (secretInput.getText().toString().trim().equals(remoteAccount._login_secret) == false) {
                    return true;
                }
                if (customApiCheck.isChecked() != remoteAccount._api_custombackend1) {
                    return true;
                }
                if (apiKeyInput.getText().toString().trim().equals(remoteAccount._api_key) == false) {
                    return true;
                }
                if (apiSecretInput.getText().toString().trim().equals(remoteAccount._api_secret) == false) {
                    return true;
                }
                if (apiScopeInput.getText().toString().trim().equals(remoteAccount._api_scope1) == false) {
                    return true;
                }
                if (apiCallbackInput.getText().toString().trim().equals(remoteAccount._api_callback1) == false) {
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
            return false;
        }
    }

}
