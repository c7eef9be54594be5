/*
 * Lets the user create or edit a Box remote account on a two-tab screen and hands the result back
 * to the caller. The activity reads the account, the list of existing accounts and the save
 * settings from its launch intent or saved state. It passes them to both tab fragments through one
 * shared Bundle, and later looks both fragments up by pager position to validate, compare, test or
 * save them. The General tab runs an OAuth 2 login: it opens a web view activity, takes the
 * returned authorization code, exchanges it for tokens on a worker thread, and writes those tokens
 * into the Advanced tab's fields and a per-account preference store. Saving copies both tabs into
 * the account, stamps the created and edited times, and finishes with RESULT_OK, while leaving
 * without saving finishes with RESULT_CANCELED.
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

import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.oauth.OAuth20Service;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.classes.layout.ActionBarPagerAdapter;
import com.seldetra.synchronizeultimate.classes.layout.ProgressDialogHelper;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.remote.BoxStorage;
import com.seldetra.synchronizeultimate.remote.RemoteClient;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.PreferenceStore;
import com.seldetra.synchronizeultimate.util.SettingsStorage;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.SortedMap;

/**
 * The host activity owns the account being edited. The tabs get it from their arguments, and only
 * each tab's writeToAccount copies edits back into this activity's remoteAccount, which happens in
 * saveAndFinish.
 */
public class viewRemoteaccountBox extends androidx.appcompat.app.AppCompatActivity {

    /**
     * The pager must keep the id R.id.pager, because every tab lookup in this file builds its
     * fragment tag from that id and the page position (0 for General, 1 for Advanced).
     */
    ActionBarPagerAdapter tabsAdapter; ViewPager pager;

    /**
     * serverType is the key into AccountIcons' account types and is stamped on new accounts.
     * serverFullName is only a fallback title, replaced by the registered type name when the key
     * is found.
     */
    String serverFullName = "Box Client";
    String serverType = "box1";
    /**
     * These three come from the launch intent or saved state. onCreate replaces any that are still
     * null with fresh objects, so the rest of the activity uses them without null checks.
     */
    DataRemoteaccounts remoteAccount = null;
    DataSaveSettings saveSettings = null;
    ArrayList<DataRemoteaccounts> remoteAccountsArray = null;

    /**
     * The back key goes through the same unsaved-changes prompt as the Up button.
     */
    @Override
    public void onBackPressed() {
        confirmExit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and the theme are both set before super.onCreate and before any
        // content view exists, since the window feature cannot be requested once content has been
        // added.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        ThemeHelper.applyTheme(viewRemoteaccountBox.this);
        super.onCreate(savedInstanceState);

        // Launch extras are read first. A missing extra or a bad cast is swallowed and leaves the
        // field null, so the defaults below fill it in.
        try {
            if (getIntent().getExtras() != null) {
                remoteAccount = (DataRemoteaccounts)getIntent().getExtras().getSerializable("_DataRemoteaccounts");
                remoteAccountsArray = (ArrayList<DataRemoteaccounts>)getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
                saveSettings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {}

        //Restore the data saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            // Saved state is read after the extras, so after a recreation it overrides them with
            // what onSaveInstanceState stored.
            try {
                remoteAccountsArray = (ArrayList<DataRemoteaccounts>)savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
                remoteAccount = (DataRemoteaccounts)savedInstanceState.getSerializable("_DataRemoteaccounts");
                saveSettings = (DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {}
        }
        if (remoteAccountsArray == null)
            remoteAccountsArray = new ArrayList<DataRemoteaccounts>();

        // A new account gets the Box type, with SSL verification and both timestamp-preserve
        // options on. Its id is made unique against remoteAccountsArray, which is why the array is
        // defaulted just before this.
        if (remoteAccount == null) {
            remoteAccount = new DataRemoteaccounts();
            remoteAccount.general_remoteaccounttype = serverType;
            remoteAccount._connection_enablesslverification1 = true;
            remoteAccount._preserve_modifiedtimestamp = true;
            remoteAccount._preserve_createdtimestamp = true;
            remoteAccount.general_uniqueid = SettingsStorage.generateUniqueIdForRemoteAccounts(remoteAccountsArray);
        }
        if (saveSettings == null)
            saveSettings = new DataSaveSettings();

        // When the type is registered, the action bar shows its name and icon; otherwise the title
        // stays "Box Client" and no icon is set.
        if (AccountIcons.getAccountTypes(viewRemoteaccountBox.this).get(serverType) != null) {
            DataRemoteAccountsTypes dataRemoteAccountsTypes = AccountIcons.getAccountTypes(viewRemoteaccountBox.this).get(serverType);
            serverFullName = dataRemoteAccountsTypes._remoteaccount_name1;
            getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(viewRemoteaccountBox.this, dataRemoteAccountsTypes._remoteaccount_type1));
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(viewRemoteaccountBox.this) + serverFullName);

        // tabs navigation mode
        getSupportActionBar().setNavigationMode(2);
        setSupportProgressBarIndeterminateVisibility(false);

        pager = new ViewPager(this);
        pager.setId(R.id.pager);
        // The limit is far above the two pages, so neither tab's view is torn down while the other
        // is shown, and the lookups by tag find fragments whose form fields exist.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);

        tabsAdapter = new ActionBarPagerAdapter(this, pager);

        // Both tabs receive this same Bundle and read the account from it in their onCreate() method.
        final Bundle mArgs = new Bundle();
        mArgs.putSerializable("_serverfullname", serverFullName);
        mArgs.putSerializable("_servertype", serverType);
        mArgs.putSerializable("_DataRemoteaccounts", remoteAccount);
        mArgs.putSerializable("_DataRemoteaccounts_Array", remoteAccountsArray);
        mArgs.putSerializable("_DataSaveSettings", saveSettings);

        // The order of these two calls fixes the positions 0 and 1 that every getFragmentTag
        // lookup uses.
        tabsAdapter.addTab(getSupportActionBar().newTab().setText("General"), GeneralFragment.class,
                mArgs);
        tabsAdapter.addTab(getSupportActionBar().newTab().setText("Advanced"), AdvancedFragment.class,
                mArgs);

        if (savedInstanceState != null) {
            // Reopens the tab that was showing before the recreation; a missing or out-of-range
            // index is swallowed.
            try { getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab")); } catch (Exception e) {}
        }
    }

    /**
     * Shows the account name and the Connect button. It keeps its own copies of the arguments and
     * of the OAuth objects, which must survive the button click, the web view round trip and the
     * token thread.
     */
    public static class GeneralFragment extends androidx.fragment.app.Fragment {

        ViewFactory formBuilder = new ViewFactory();

        String serverFullName = "";
        String serverType = "";
        DataRemoteaccounts remoteAccount = null;
        ArrayList<DataRemoteaccounts> remoteAccountsArray = null;
        DataSaveSettings saveSettings = null;

        /**
         * Built in onCreateView and read by writeToAccount, validateGeneralTab and hasChanges.
         * Before the view exists each of these throws internally and falls back to its catch
         * branch.
         */
        EditText nameEdit;

        /**
         * Builds the form. remoteAccount must already be non-null here, and onCreate() makes it so.
         */
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout formLayout = formBuilder.createLinearLayout(getActivity());
            ScrollView scrollView = formBuilder.createScrollView(getActivity());
            LinearLayout baseLayout = formBuilder.createLinearLayout(getActivity());
            scrollView.addView(baseLayout);
            formLayout.addView(scrollView);
            baseLayout.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

            baseLayout.addView(formBuilder.createTitle(getActivity(), "Name"));
            nameEdit = formBuilder.createEditText(getActivity(), remoteAccount.general_name);
            baseLayout.addView(nameEdit);

            baseLayout.addView(formBuilder.createSpacer(getActivity()));
            baseLayout.addView(formBuilder.createTitle(getActivity(), "Connect"));

            Button connectBtn = formBuilder.createButton(getActivity());
            connectBtn.setText("Connect with your Box");
            connectBtn.setOnClickListener(new ConnectClickListener());
            baseLayout.addView(connectBtn);

            return formLayout;
        }

        /**
         * Matched in onActivityResult(int, int, Intent) to recognise the reply from viewRemoteaccountWebview.
         */
        int REQUEST_CODE = 5;

        /**
         * Starts the login: it builds a throwaway account from the current form, creates its OAuth
         * 2 service and opens the web view on that service's authorization URL.
         */
        final class ConnectClickListener implements View.OnClickListener {
            public void onClick (View view) {
                try {
                    // A separate object is used for the login, so the edited account stays
                    // unchanged until Save. Its random 24-character id keeps it apart from the
                    // stored accounts.
                    DataRemoteaccounts dataRemoteAccounts = new DataRemoteaccounts();
                    dataRemoteAccounts.general_name = serverFullName;
                    dataRemoteAccounts.general_remoteaccounttype = serverType;
                    dataRemoteAccounts.general_uniqueid = AppUtils.randomAlphanumeric(24);

                    // Both tabs are read so the login uses the current, unsaved form values,
                    // including any custom API key, secret, scope or callback from the Advanced
                    // tab.
                    GeneralFragment generalTab = ((GeneralFragment)getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0)));
                    AdvancedFragment advancedTab = ((AdvancedFragment)getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1)));

                    generalTab.writeToAccount(dataRemoteAccounts);
                    advancedTab.writeToAccount(dataRemoteAccounts);

                    // writeToAccount has just put the typed name on the login copy; this puts the
                    // type's display name back.
                    dataRemoteAccounts.general_name = serverFullName;
                    EventLogger eventLogger = new EventLogger(getActivity(), saveSettings, "viewRemoteaccount"+serverType, "", remoteAccount);
                    // The returned client's OAuth 2 service builds the authorization URL here and
                    // later trades the code for tokens. It is kept in a field so onActivityResult
                    // can reuse it.
                    authSession = AccountIcons.createRemoteAccount(getActivity(), eventLogger, dataRemoteAccounts);
                    oauthService = authSession.getOAuth2Service();
                    // The login copy is also stored in the arguments so that a recreated fragment
                    // can rebuild the service in onActivityResult.
                    getArguments().putSerializable("_connect_DataRemoteaccounts", dataRemoteAccounts);

                    Intent i = new Intent(getActivity(), viewRemoteaccountWebview.class);
                    i.putExtra("_DataRemoteaccounts", dataRemoteAccounts);
                    i.putExtra("_DataRemoteaccounts_Array", remoteAccountsArray);
                    i.putExtra("_DataSaveSettings", saveSettings);

                    // The web view receives the provider's authorization URL, the callback URL to
                    // watch for, and the client id and secret as a two-element array under
                    // "_invisible".
                    i.putExtra("_url_auth", oauthService.getAuthorizationUrl());
                    i.putExtra("_url_callback", BoxStorage.callbackUrl);
                    i.putExtra("_invisible", new String[]{BoxStorage.clientId, BoxStorage.clientSecret});

                    // Started from the fragment rather than the activity, so the reply reaches
                    // this fragment's onActivityResult with REQUEST_CODE.
                    startActivityForResult(i, REQUEST_CODE);
                } catch (Exception e) {
                    Log.e("ERROR SCRIBE 1", "AA", e);
                    AppUtils.showAlert(getActivity(), "Information", "Error preparing data: "+e.getMessage());
                }

            }
        }

        /**
         * These are shared across threads. authSession and oauthService are set on Connect, and
         * authCode is set on the UI thread before the worker starts. oauthToken and errorMessage
         * are set on the worker thread before it posts the runnables that read them.
         */
        RemoteClient authSession = null;
        OAuth20Service oauthService = null;
        OAuth2AccessToken oauthToken = null;
        String authCode = "";
        String errorMessage = "";

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == REQUEST_CODE) {
                if (resultCode == RESULT_CANCELED){
                    return;
                } else {

                    // The dialog is created here but shown only after the code check, so the
                    // empty-code return leaves no dialog on screen.
                    final ProgressDialogHelper progressDialog = new ProgressDialogHelper(getActivity(), true);
                    try { progressDialog.setMessage("Connecting..."); } catch (Exception | Error e) {}

                    try {
                        // The web view returns the full redirect URL, and the authorization code
                        // is its "code" query parameter; for example, a URL ending in "?code=XYZ"
                        // yields "XYZ". A missing or empty code stops here with an alert.
                        String verifyUrl =  data.getStringExtra("_rough_url");
                        Uri uri = Uri.parse(verifyUrl);
                        authCode = uri.getQueryParameter("code");
                        if (authCode == null || authCode.equals("")) {
                            AppUtils.showAlert(getActivity(), "Error", "The verification code seems empty. Please try again later.");
                            return;
                        }

                    } catch (Exception e) {
                        Log.e("onActivityResult", "err", e);
                        AppUtils.showAlert(getActivity(), "Error", "Error receiving data: "+e.getMessage());
                    }

                    try { progressDialog.showDialog(); } catch (Exception | Error e) {}

                    // The activity is captured before the thread starts, because getActivity() can
                    // turn null if the fragment detaches during the request, while hostActivity
                    // stays usable for runOnUiThread.
                    final Activity hostActivity = getActivity();
                    // getAccessToken makes a blocking network request, which Android does not
                    // allow on the main thread, so the exchange runs on a plain background thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A screen recreated during the login (e.g. rotated) has a new fragment without the service
                                // Connect built; it is built again from the copy Connect left in the arguments.
                                if (oauthService == null)
                                    oauthService = AccountIcons.createRemoteAccount(hostActivity, new EventLogger(hostActivity, saveSettings, "viewRemoteaccount"+serverType, "", remoteAccount), (DataRemoteaccounts) getArguments().getSerializable("_connect_DataRemoteaccounts")).getOAuth2Service();
                                // Trades the authorization code for an access token, a refresh
                                // token and an expiry; a failure jumps to the error path below.
                                oauthToken = oauthService.getAccessToken(authCode);

                                    hostActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // If the fragment was detached while the request ran,
                                            // the token result is dropped here.
                                            if (getActivity() == null) return;
                                            // The tokens are put into the Advanced tab's fields,
                                            // so the next Save or Test carries them through
                                            // AdvancedFragment.writeToAccount.
                                            AdvancedFragment advancedFragment = ((AdvancedFragment)getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1)));

                                            advancedFragment.accessTokenEdit.setText(oauthToken.getAccessToken());
                                            advancedFragment.refreshTokenEdit.setText(oauthToken.getRefreshToken());

                                            // The store is keyed by the edited account's id, not
                                            // by the login copy's random id, so the tokens belong
                                            // to the account being saved.
                                            PreferenceStore pStore = new PreferenceStore(getActivity(), remoteAccount.general_uniqueid);
                                            String dd = "OAuth2AccessToken: "+oauthToken.toString();
                                            pStore.putString("access_token", oauthToken.getAccessToken());
                                            pStore.putString("refresh_token", oauthToken.getRefreshToken());
                                            pStore.putInt("expires_in", oauthToken.getExpiresIn().intValue());
                                            // Expiry is the current time plus the expires-in
                                            // seconds converted to milliseconds. The long literal
                                            // keeps the product out of int range; for example,
                                            // 3600 seconds adds 3,600,000 ms.
                                            pStore.putLong("expiry", new Date().getTime()+(oauthToken.getExpiresIn().intValue()*1000L));
                                            pStore.putLong("date_time", new Date().getTime());
                                            pStore.putString("rawresponse", oauthToken.getRawResponse());

                                            AppUtils.showAlert(getActivity(), "Information", "You're now connected to your account.");
                                        }
                                    });
                            } catch (Exception e) {
                                Log.e("onActivityResult", "exception", e);

                                // The message is built on the worker thread and shown from the UI
                                // thread, unless the fragment has detached by then.
                                errorMessage = "An error occured while verifying:\n\n"+e.getMessage();
                                hostActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() == null) return;
                                        AppUtils.showAlert(getActivity(), "Error", errorMessage);
                                    }
                                });
                            }

                            // Runs after both the success and the failure path and posts the
                            // dialog cleanup to the UI thread. Each step swallows its own errors,
                            // so a failed hide still lets the dismiss run.
                            try {
                                hostActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try { progressDialog.hideDialog(); } catch (Exception | Error e) {}
                                        try { progressDialog.dismissDialog(); } catch (Exception | Error e) {}
                                    }
                                });
                            } catch (Exception | Error e) {}
                        }
                    }).start();
                }
            }
        }

        /**
         * Reads the shared tab arguments. Wrong types are swallowed, and the three objects fall
         * back to empty ones so onCreateView can read remoteAccount fields directly.
         * serverFullName and serverType become null when their keys are absent.
         */
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            try {
                if (getArguments() != null) {
                    serverFullName = getArguments().getString("_serverfullname");
                    serverType = getArguments().getString("_servertype");
                    remoteAccount = (DataRemoteaccounts)getArguments().getSerializable("_DataRemoteaccounts");
                    remoteAccountsArray = (ArrayList<DataRemoteaccounts>)getArguments().getSerializable("_DataRemoteaccounts_Array");
                    saveSettings = (DataSaveSettings)getArguments().getSerializable("_DataSaveSettings");
                }
            } catch (Exception e) {}

            if (remoteAccount == null) remoteAccount = new DataRemoteaccounts();
            if (saveSettings == null) saveSettings = new DataSaveSettings();
            if (remoteAccountsArray == null) remoteAccountsArray = new ArrayList<DataRemoteaccounts>();

        }

        public void onDestroy() {
            super.onDestroy();

        }

        /**
         * Copies the trimmed name into the given object and returns that same object. If the view
         * was never built, the name is left as it was.
         */
        public DataRemoteaccounts writeToAccount(DataRemoteaccounts dataRemoteAccounts2) {
            try {
                dataRemoteAccounts2.general_name = nameEdit.getText().toString().trim();
            } catch (Exception e) {}

            return dataRemoteAccounts2;
        }

        /**
         * Returns true when there is an error, after showing an alert; an empty or all-blank name
         * fails.
         */
        public boolean validateGeneralTab() {
            try {
                if (nameEdit.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
                    return true;
                }
            } catch (Exception e) {
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: "+e.getMessage());
                return true;
            }
            return false;
        }

        /**
         * Compares the trimmed name with the stored one. A null stored name never equals the text,
         * so it counts as a change, while an exception counts as no change.
         */
        public boolean hasChanges() {
            try {
                if (!nameEdit.getText().toString().trim().equals(remoteAccount.general_name)) return true;
            } catch (Exception e) {}
            return false;
        }

    }

    /**
     * Holds the charset, connection, folder, timeout, token and custom API fields. It reads only
     * the account from the shared arguments, and its token fields are filled both by the user and
     * by the General tab's token exchange.
     */
    public static class AdvancedFragment extends androidx.fragment.app.Fragment {

        ViewFactory formBuilder = new ViewFactory();

        DataRemoteaccounts remoteAccount = null;

        Spinner charsetSpinner;
        /**
         * charsetNames and charsetValues are parallel arrays: the same position gives the label
         * shown and the value stored.
         */
        String[] charsetNames;
        String[] charsetValues;
        CheckBox keepAliveCheck,followRedirectsCheck,sslVerifyCheck;

        EditText startFolderEdit, connectTimeoutEdit, readTimeoutEdit;
        CheckBox preserveModifiedCheck, preserveCreatedCheck;

        /**
         * loginLayout and apiLayout wrap the token fields and the custom API fields; each is
         * visible only while its checkbox is ticked.
         */
        LinearLayout loginLayout;
        CheckBox customLoginCheck;
        EditText accessTokenEdit, refreshTokenEdit;

        LinearLayout apiLayout;
        CheckBox customApiCheck;
        EditText apiKeyEdit, apiSecretEdit, apiScopeEdit, apiCallbackEdit;

        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout formLayout = formBuilder.createLinearLayout(getActivity());
            ScrollView scrollView = formBuilder.createScrollView(getActivity());
            LinearLayout baseLayout = formBuilder.createLinearLayout(getActivity());
            scrollView.addView(baseLayout);
            formLayout.addView(scrollView);
            baseLayout.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

            loginLayout = formBuilder.createLinearLayout(getActivity());
            apiLayout = formBuilder.createLinearLayout(getActivity());

            baseLayout.addView(formBuilder.createTitle(getActivity(),"Charset"));
            charsetSpinner = new Spinner(getActivity());
            ArrayList<String> charSetArray = new ArrayList<String>();
            SortedMap<String,Charset> charSetMap = Charset.availableCharsets();
            // Position 0 is reserved for automatic detection, shown as "Automatic" and stored as
            // an empty string. The JVM's charsets follow in the sorted key order of
            // availableCharsets.
            charSetArray.add("");
            for (String name : charSetMap.keySet())
                charSetArray.add(name);

            charsetNames = charSetArray.toArray(new String[0]);
            charsetValues = charSetArray.toArray(new String[0]);
            charsetNames[0] = "Automatic";
            charsetValues[0] = "";

            ArrayAdapter<String> charsetAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, charsetNames);
            charsetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            charsetSpinner.setAdapter(charsetAdapter);

            // Selects the stored charset by value. If the stored value is null or not available,
            // nothing matches, the spinner stays on "Automatic", and saving then stores an empty
            // string.
            for (int i = 0; i < charsetValues.length; i++) {
                if (charsetValues[i].equals(remoteAccount._charset_name)) {
                    charsetSpinner.setSelection(i);
                    break;
                }
            }

            baseLayout.addView(charsetSpinner);

            baseLayout.addView(formBuilder.createSpacer(getActivity()));
            baseLayout.addView(formBuilder.createTitle(getActivity(),"Connection"));
            keepAliveCheck = formBuilder.createCheckBox(getActivity(), "Enable keep connections alive", remoteAccount._connection_keepalive1);
            baseLayout.addView(keepAliveCheck);
            followRedirectsCheck = formBuilder.createCheckBox(getActivity(), "Enable follow redirects", remoteAccount._connection_followredirects1);
            baseLayout.addView(followRedirectsCheck);
            sslVerifyCheck = formBuilder.createCheckBox(getActivity(), "Enable SSL verification", remoteAccount._connection_enablesslverification1);
            baseLayout.addView(sslVerifyCheck);

            baseLayout.addView(formBuilder.createSpacer(getActivity()));
            baseLayout.addView(formBuilder.createLabel(getActivity(), "Start folder"));
            startFolderEdit = formBuilder.createEditText(getActivity(), remoteAccount._dest_startfolder);
            baseLayout.addView(startFolderEdit);
            preserveModifiedCheck = formBuilder.createCheckBox(getActivity(), "Preserve timestamp modified", remoteAccount._preserve_modifiedtimestamp);
            preserveCreatedCheck = formBuilder.createCheckBox(getActivity(), "Preserve timestamp created", remoteAccount._preserve_createdtimestamp);

            baseLayout.addView(formBuilder.createSpacer(getActivity()));
            baseLayout.addView(formBuilder.createLabel(getActivity(), "Connect timeout (ms)"));
            // Timeouts are kept and shown as strings in milliseconds; writeToAccount only accepts
            // text that parses as an int.
            connectTimeoutEdit = formBuilder.createEditText(getActivity(), remoteAccount._connection_timeout1_string);
            baseLayout.addView(connectTimeoutEdit);

            baseLayout.addView(formBuilder.createSpacer(getActivity()));
            baseLayout.addView(formBuilder.createLabel(getActivity(), "Read timeout (ms)"));
            readTimeoutEdit = formBuilder.createEditText(getActivity(), remoteAccount._connection_readtimeout1_string);
            baseLayout.addView(readTimeoutEdit);

            baseLayout.addView(formBuilder.createSpacer(getActivity()));
            baseLayout.addView(formBuilder.createTitle(getActivity(),"Connect data"));
            customLoginCheck = formBuilder.createCheckBox(getActivity(), "Set custom connect data", remoteAccount._login_custom);
            baseLayout.addView(customLoginCheck);

            // Ticking shows the token fields along with a warning. Unticking only hides them, and
            // their text is still saved.
            customLoginCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        loginLayout.setVisibility(View.GONE);
                    } else {
                        loginLayout.setVisibility(View.VISIBLE);
                        AppUtils.showAlert(getActivity(), "Information", "Set the custom connect data in case the automatic connecting doesn't work. Only use if you know what you are doing.");
                    }
                }
            });

            loginLayout.addView(formBuilder.createSpacer(getActivity()));
            loginLayout.addView(formBuilder.createLabel(getActivity(), "Access token"));
            accessTokenEdit = formBuilder.createEditText(getActivity(), remoteAccount._login_token);
            loginLayout.addView(accessTokenEdit);

            loginLayout.addView(formBuilder.createSpacer(getActivity()));
            loginLayout.addView(formBuilder.createLabel(getActivity(), "Refresh token"));
            refreshTokenEdit = formBuilder.createEditText(getActivity(), remoteAccount._login_refreshtoken);
            loginLayout.addView(refreshTokenEdit);

            // The checkbox received its stored state before this listener was attached, so opening
            // the form triggers no alert; the layout's starting visibility is set here from the
            // same flag.
            loginLayout.setVisibility(View.GONE);
            baseLayout.addView(loginLayout);
            if (remoteAccount._login_custom) loginLayout.setVisibility(View.VISIBLE);

            baseLayout.addView(formBuilder.createSpacer(getActivity()));
            baseLayout.addView(formBuilder.createTitle(getActivity(),"API data"));
            customApiCheck = formBuilder.createCheckBox(getActivity(), "Use custom backend API data", remoteAccount._api_custombackend1);
            baseLayout.addView(customApiCheck);
            customApiCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        apiLayout.setVisibility(View.GONE);
                    } else {
                        apiLayout.setVisibility(View.VISIBLE);
                        AppUtils.showAlert(getActivity(), "Information", "Create your own developer account and set the API information here. Only use if you know what you are doing.");
                    }
                }
            });

            apiLayout.addView(formBuilder.createSpacer(getActivity()));
            apiLayout.addView(formBuilder.createLabel(getActivity(), "Key"));
            apiKeyEdit = formBuilder.createEditText(getActivity(), remoteAccount._api_key);
            apiLayout.addView(apiKeyEdit);

            apiLayout.addView(formBuilder.createSpacer(getActivity()));
            apiLayout.addView(formBuilder.createLabel(getActivity(), "Secret"));
            apiSecretEdit = formBuilder.createEditText(getActivity(), remoteAccount._api_secret);
            apiLayout.addView(apiSecretEdit);

            apiLayout.addView(formBuilder.createSpacer(getActivity()));
            apiLayout.addView(formBuilder.createLabel(getActivity(), "Scope"));
            apiScopeEdit = formBuilder.createEditText(getActivity(), remoteAccount._api_scope1);
            apiLayout.addView(apiScopeEdit);

            apiLayout.addView(formBuilder.createSpacer(getActivity()));
            apiLayout.addView(formBuilder.createLabel(getActivity(), "Callback"));
            apiCallbackEdit = formBuilder.createEditText(getActivity(), remoteAccount._api_callback1);
            apiLayout.addView(apiCallbackEdit);

            // Same pattern as the login fields: hidden by default and shown at start only when the
            // stored custom-backend flag is set.
            apiLayout.setVisibility(View.GONE);
            baseLayout.addView(apiLayout);
            if (remoteAccount._api_custombackend1) apiLayout.setVisibility(View.VISIBLE);

            return formLayout;
        }

        /**
         * Only the account is needed here. A missing or bad argument falls back to an empty
         * account so onCreateView can read its fields.
         */
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            try {
                if (getArguments() != null) {
                    remoteAccount = (DataRemoteaccounts)getArguments().getSerializable("_DataRemoteaccounts");
                }
            } catch (Exception e) {}

            if (remoteAccount == null) remoteAccount = new DataRemoteaccounts();

        }

        public void onDestroy() {
            super.onDestroy();

        }

        /**
         * Copies every form field into the given object and returns it. The whole body sits in one
         * try, so an error part way through leaves the later fields unset on the returned object.
         */
        public DataRemoteaccounts writeToAccount(DataRemoteaccounts dataRemoteAccounts2) {
            try {
                PreferenceStore pStore = new PreferenceStore(getActivity(), remoteAccount.general_uniqueid);

                // Each timeout keeps the stored value unless the trimmed text parses as an int.
                // For example, " 5000 " becomes "5000", "007" becomes "7", and "abc" or an empty
                // field keeps the old value.
                String connectTimeout = remoteAccount._connection_timeout1_string;
                try {
                    int value = Integer.parseInt(connectTimeoutEdit.getText().toString().trim());
                    connectTimeout = ""+value;
                } catch (Exception e) {}

                String readTimeout = remoteAccount._connection_readtimeout1_string;
                try {
                    int value = Integer.parseInt(readTimeoutEdit.getText().toString().trim());
                    readTimeout = ""+value;
                } catch (Exception e) {}

                // The selected position maps to its stored value, so "Automatic" at position 0
                // saves as "".
                dataRemoteAccounts2._charset_name = charsetValues[charsetSpinner.getSelectedItemPosition()];
                dataRemoteAccounts2._connection_keepalive1 = keepAliveCheck.isChecked();
                dataRemoteAccounts2._connection_followredirects1 = followRedirectsCheck.isChecked();
                dataRemoteAccounts2._connection_enablesslverification1 = sslVerifyCheck.isChecked();

                dataRemoteAccounts2._dest_startfolder = startFolderEdit.getText().toString().trim();
                dataRemoteAccounts2._preserve_modifiedtimestamp = preserveModifiedCheck.isChecked();
                dataRemoteAccounts2._preserve_createdtimestamp = preserveCreatedCheck.isChecked();
                dataRemoteAccounts2._connection_timeout1_string = connectTimeout;
                dataRemoteAccounts2._connection_readtimeout1_string = readTimeout;

                dataRemoteAccounts2._login_custom = customLoginCheck.isChecked();
                // Each token is written to the preference store, keyed by this tab's account id,
                // only when it differs from the value already on the target object. An unchanged
                // token therefore does not rewrite the store.
                if (!accessTokenEdit.getText().toString().trim().equals(dataRemoteAccounts2._login_token)) {
                    pStore.putString("access_token", accessTokenEdit.getText().toString().trim());
                    dataRemoteAccounts2._login_token = accessTokenEdit.getText().toString().trim();
                }
                if (!refreshTokenEdit.getText().toString().trim().equals(dataRemoteAccounts2._login_refreshtoken)) {
                    pStore.putString("refresh_token", refreshTokenEdit.getText().toString().trim());
                    dataRemoteAccounts2._login_refreshtoken = refreshTokenEdit.getText().toString().trim();
                }

                // The API fields are copied even when the custom-backend box is off, so hidden
                // values are kept.
                dataRemoteAccounts2._api_custombackend1 = customApiCheck.isChecked();
                dataRemoteAccounts2._api_key = apiKeyEdit.getText().toString().trim();
                dataRemoteAccounts2._api_secret = apiSecretEdit.getText().toString().trim();
                dataRemoteAccounts2._api_scope1 = apiScopeEdit.getText().toString().trim();
                dataRemoteAccounts2._api_callback1 = apiCallbackEdit.getText().toString().trim();

            } catch (Exception e) {}

            return dataRemoteAccounts2;
        }

        /**
         * Returns true at the first error, after one alert. Both tokens must be present, which
         * normally means Connect has filled them, and the start folder must begin and end with
         * "/"; for example, "/" and "/Sync/" pass, while "/Sync" and "Sync/" fail.
         */
        public boolean validateAdvancedTab() {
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
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Advanced' tab: "+e.getMessage());
                return true;
            }
            return false;
        }

        /**
         * Returns true at the first form value that differs from the stored account, comparing
         * trimmed text and checkbox states. A null stored string counts as changed, and an
         * exception counts as unchanged.
         */
        public boolean hasChanges() {
            try {
                if (!charsetValues[charsetSpinner.getSelectedItemPosition()].equals(remoteAccount._charset_name)) return true;
                if (keepAliveCheck.isChecked() != remoteAccount._connection_keepalive1) return true;
                if (followRedirectsCheck.isChecked() != remoteAccount._connection_followredirects1) return true;
                if (sslVerifyCheck.isChecked() != remoteAccount._connection_enablesslverification1) return true;

                if (!startFolderEdit.getText().toString().trim().equals(remoteAccount._dest_startfolder)) return true;
                if (preserveModifiedCheck.isChecked() != remoteAccount._preserve_modifiedtimestamp) return true;
                if (preserveCreatedCheck.isChecked() != remoteAccount._preserve_createdtimestamp) return true;

                if (!connectTimeoutEdit.getText().toString().trim().equals(remoteAccount._connection_timeout1_string)) return true;
                if (!readTimeoutEdit.getText().toString().trim().equals(remoteAccount._connection_readtimeout1_string)) return true;

                if (customLoginCheck.isChecked() != remoteAccount._login_custom) return true;
                if (!accessTokenEdit.getText().toString().trim().equals(remoteAccount._login_token)) return true;
                if (!refreshTokenEdit.getText().toString().trim().equals(remoteAccount._login_refreshtoken)) return true;

                if (customApiCheck.isChecked() != remoteAccount._api_custombackend1) return true;
                if (!apiKeyEdit.getText().toString().trim().equals(remoteAccount._api_key)) return true;
                if (!apiSecretEdit.getText().toString().trim().equals(remoteAccount._api_secret)) return true;
                if (!apiScopeEdit.getText().toString().trim().equals(remoteAccount._api_scope1)) return true;
                if (!apiCallbackEdit.getText().toString().trim().equals(remoteAccount._api_callback1)) return true;
            } catch (Exception e) {}

            return false;
        }

    }

    /**
     * Adds Save with id 1 and Test with id 2, the ids onOptionsItemSelected dispatches on.
     */
    @SuppressLint("NewApi")
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuItemCompat.setShowAsAction(menu.add (0, 1, 0, "Save")
                .setIcon(R.drawable.ic_action_save_dark),
                MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        MenuItemCompat.setShowAsAction(menu.add (0, 2, 0, "Test")
                .setIcon(R.drawable.ic_action_about_dark),
                MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    /**
     * Checks General and then Advanced, stopping at the first failing tab so only one alert
     * appears. A tab fragment that cannot be found throws, and that is treated as an error.
     */
    public boolean hasValidationErrors() {
        try {
            GeneralFragment generalTab = ((GeneralFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0)));
            AdvancedFragment advancedTab = ((AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1)));

            if (generalTab.validateGeneralTab()) return true;
            if (advancedTab.validateAdvancedTab()) return true;

        } catch (Exception e) {
            AppUtils.showAlert(viewRemoteaccountBox.this, "Error", "An error occured during the validation: "+e.getMessage());
            return true;
        }

        return false;
    }

    /**
     * If a tab cannot be found, the exception is swallowed and the screen counts as unchanged, so
     * the user can leave without a prompt.
     */
    public boolean hasUnsavedChanges() {
        try {
            GeneralFragment generalTab = ((GeneralFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0)));
            AdvancedFragment advancedTab = ((AdvancedFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1)));

            if (generalTab.hasChanges()) return true;
            if (advancedTab.hasChanges()) return true;

        } catch (Exception e) {}

        return false;
    }

    /**
     * Writes both tabs into the activity's own remoteAccount, the object handed back to the
     * caller.
     */
    public void saveAndFinish() {
        try {
            GeneralFragment generalTab = ((GeneralFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0)));
            AdvancedFragment advancedTab = ((AdvancedFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1)));

            remoteAccount = generalTab.writeToAccount(remoteAccount);
            remoteAccount = advancedTab.writeToAccount(remoteAccount);

            // The created time is set only once, while it is still unset (below 1); the edited
            // time is refreshed on every save.
            if (remoteAccount.statistics_created < 1) {
                remoteAccount.statistics_created = new Date().getTime();
            }
            remoteAccount.statistics_edited = new Date().getTime();

            // The caller receives the account and the server type; remoteAccountsArray and
            // saveSettings are not returned.
            Intent returnIntent = new Intent();
            returnIntent.putExtra("_DataRemoteaccounts", remoteAccount);
            returnIntent.putExtra("_servertype", serverType);
            setResult(RESULT_OK, returnIntent);
            viewRemoteaccountBox.this.finish();
        } catch (Exception e) {
            // On failure the alert is shown and the activity stays open with its edits.
            AppUtils.showAlert(viewRemoteaccountBox.this, "Error", "An error occured during the saving: "+e.getMessage());
        }
    }

    /**
     * Tests against a fresh account that carries the edited account's type and id, so testing
     * never changes remoteAccount. Errors while reading the tabs are swallowed, and the test still
     * runs with whatever was copied.
     */
    public void testConnection() {
        DataRemoteaccounts dataRemoteAccounts = new DataRemoteaccounts();
        try {
            dataRemoteAccounts.general_remoteaccounttype = serverType;
            dataRemoteAccounts.general_uniqueid = remoteAccount.general_uniqueid;

            GeneralFragment generalTab = ((GeneralFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0)));
            AdvancedFragment advancedTab = ((AdvancedFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1)));

            generalTab.writeToAccount(dataRemoteAccounts);
            advancedTab.writeToAccount(dataRemoteAccounts);
        } catch (Exception e) {}

        RemoteAccountTester.testConnection(viewRemoteaccountBox.this, saveSettings, dataRemoteAccounts);
    }

    /**
     * Prompts only when a tab reports changes. Save runs validation first, so a failing field
     * closes the dialog but keeps the screen open with an alert. Disregard and the no-changes path
     * both finish with RESULT_CANCELED and no data.
     */
    public void confirmExit() {
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(viewRemoteaccountBox.this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save",new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {

                            if (!hasValidationErrors()) saveAndFinish();
                        }

                    })
                    .setNegativeButton("Disregard",new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            setResult(RESULT_CANCELED, null);
                            viewRemoteaccountBox.this.finish();
                        }

                    })
                    .setCancelable(true)
                    .create().show();

        } else {
            setResult(RESULT_CANCELED, null);
            viewRemoteaccountBox.this.finish();
        }
    }

    /**
     * Stores the open tab and the three objects that onCreate reads back. Form edits are not
     * copied into remoteAccount first, so the stored account is the one that was loaded.
     */
    protected void onSaveInstanceState(Bundle outState) {
        try {
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataRemoteaccounts", remoteAccount);
            outState.putSerializable("_DataRemoteaccounts_Array", remoteAccountsArray);
            outState.putSerializable("_DataSaveSettings", saveSettings);
        } catch (Exception e) {}
        super.onSaveInstanceState(outState);
    }

    /**
     * Save and Test both validate first; Up goes through confirmExit like the back key, and any
     * other item goes to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            confirmExit();

        } else if (item.getItemId() == 1) {
            if (!hasValidationErrors()) saveAndFinish();

        } else if (item.getItemId() == 2) {
            if (!hasValidationErrors()) testConnection();

        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

}
