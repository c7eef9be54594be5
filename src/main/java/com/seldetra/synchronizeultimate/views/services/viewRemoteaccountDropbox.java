/*
 * Android screen that edits one Dropbox remote account across two tabs hosted in a ViewPager: a
 * General tab for the name and the sign-in buttons, and an Advanced tab for the start folder,
 * access token and custom API settings. The activity receives the account, the account list and
 * the save settings as intent extras, and passes them to both tab fragments in one argument
 * bundle. It later looks up the fragments by pager position to validate them, compare them and
 * copy their fields back. Sign-in either opens a web view login that returns an authorization
 * code, which is exchanged for a token on a background thread, or uses the Dropbox SDK sign-in,
 * whose token is picked up in onResume. Saving returns the edited account to the caller with
 * RESULT_OK; closing without saving returns RESULT_CANCELED.
 */
package com.seldetra.synchronizeultimate.views.services;

import android.annotation.SuppressLint;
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
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.ActionBar;

import com.dropbox.core.android.Auth;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.oauth.OAuth20Service;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.classes.layout.ActionBarPagerAdapter;
import com.seldetra.synchronizeultimate.classes.layout.ProgressDialogHelper;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.util.PreferenceStore;
import com.seldetra.synchronizeultimate.remote.DropboxStorage;
import com.seldetra.synchronizeultimate.remote.RemoteClient;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;

import java.util.ArrayList;
import java.util.Date;

/**
 * Each tab fragment is found through getSupportFragmentManager by a tag built from the pager id
 * and position, so any code that reaches across tabs depends on both pages existing, which the
 * offscreen page limit set in onCreate provides.
 */
public class viewRemoteaccountDropbox extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Display name used for the action bar title and passed to the tabs; onCreate replaces it with
     * the registered name when the account type table has an entry for serverType.
     */
    String serverName = "Dropbox";
    /**
     * Key into the account type table; it is also written into a new account's
     * general_remoteaccounttype and into each account built for testing, and it is returned with
     * the saved result as "_servertype".
     */
    String serverType = "dropbox1";
    ViewPager pager;
    /**
     * Account being edited; it is filled from the intent extras, replaced by the saved copy after
     * recreation, and created empty, stamped with serverType, when neither source provides one.
     */
    DataRemoteaccounts remoteAccount = null;
    DataSaveSettings saveSettings = null;
    /**
     * This activity only stores the list, passes it to the tabs and saves it in the instance
     * state; the General tab forwards it to the web view login screen.
     */
    ArrayList<DataRemoteaccounts> remoteAccountsList = null;

    /**
     * Binds action bar tabs to pager pages; tabs are added in order, so General is position 0 and
     * Advanced is position 1, the positions used in every fragment lookup.
     */
    ActionBarPagerAdapter tabsManager;

    // 0
    public static class GeneralTabFragment extends Fragment {
        /**
         * General tab: the factory builds its views, and the fragment keeps the name field as a
         * member because saveTo, validate and hasChanges read it directly.
         */
        ViewFactory layoutFactory = new ViewFactory();
        /**
         * Null until onCreateView runs; in that case saveTo returns the account untouched and
         * hasChanges reports no change through their catch blocks, while validate reports an
         * error.
         */
        EditText nameField;

        DataRemoteaccounts remoteAccount = null;
        ArrayList<DataRemoteaccounts> remoteAccountsList = null;
        DataSaveSettings saveSettings = null;
        /**
         * Request code for the web view login started by Connect; onActivityResult ignores results
         * that carry any other code.
         */
        int requestCode = 5;

        String serverFullName = "";
        String serverType = "";
        /**
         * The Connect worker thread assigns authSession and oauthFlow before it starts the login
         * screen, so when onActivityResult runs in the same fragment instance they hold the
         * service that produced the authorization URL.
         */
        RemoteClient authSession = null;
        OAuth20Service oauthFlow = null;
        /**
         * Authorization code taken from the "code" query parameter of the URL that the login
         * screen reports back; the token exchange thread reads it.
         */
        String authCode = "";
        /**
         * A worker thread writes this field and a posted runnable reads it, so the alert shows
         * whatever the field holds when the UI thread runs.
         */
        String errorMessage = "";
        OAuth2AccessToken oauthToken = null;
        /**
         * Account that Connect assembles from both tabs; it is kept as a member so the UI runnable
         * can put it into the login intent and into this fragment's arguments.
         */
        DataRemoteaccounts tempRemoteAccount = null;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Builds a scrolling column that holds the name field and a row with the two connect
            // buttons, one pinned to the left and one to the right of a relative layout.
            LinearLayout mainLayout = layoutFactory.createLinearLayout(getActivity());
            ScrollView scrollView1 = layoutFactory.createScrollView(getActivity());
            LinearLayout contentLayout = layoutFactory.createLinearLayout(getActivity());
            scrollView1.addView(contentLayout);
            mainLayout.addView(scrollView1);
            contentLayout.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

            contentLayout.addView(layoutFactory.createHeader(getActivity(), "Name"));
            // remoteAccount is not null here, because onCreate runs before onCreateView and
            // replaces a missing account with an empty one.
            nameField = layoutFactory.createEditText(getActivity(), remoteAccount.general_name);
            contentLayout.addView(nameField);

            contentLayout.addView(layoutFactory.createSpacer(getActivity()));
            contentLayout.addView(layoutFactory.createHeader(getActivity(), "Connect"));
            RelativeLayout rl1 = layoutFactory.createRelativeLayout(getActivity());
            Button connectServer = layoutFactory.createRelativeButton(getActivity());
            connectServer.setText("Connect");
            // Plain Connect opens the in-app web view login; the second button starts the Dropbox
            // SDK's own sign-in instead.
            connectServer.setOnClickListener(new ConnectClickListener());
            RelativeLayout.LayoutParams connectServerlp = (RelativeLayout.LayoutParams) connectServer.getLayoutParams();
            connectServerlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            connectServer.setLayoutParams(connectServerlp);

            Button connectServer2 = layoutFactory.createRelativeButton(getActivity());
            connectServer2.setText("Connect using Dropbox app");
            connectServer2.setOnClickListener(new DropboxAppAuthClickListener());
            RelativeLayout.LayoutParams connectServer2lp = (RelativeLayout.LayoutParams) connectServer2.getLayoutParams();
            connectServer2lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            connectServer2.setLayoutParams(connectServer2lp);

            rl1.addView(connectServer);
            rl1.addView(connectServer2);
            contentLayout.addView(rl1);

            return mainLayout;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                // Reads the values the activity put in the shared argument bundle; a missing key
                // or a failed cast is swallowed, and the member keeps its default.
                if (getArguments() != null) {
                    serverFullName = getArguments().getString("_serverfullname");
                    serverType = getArguments().getString("_servertype");
                    remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
                    remoteAccountsList = (ArrayList<DataRemoteaccounts>) getArguments().getSerializable("_DataRemoteaccounts_Array");
                    saveSettings = (DataSaveSettings) getArguments().getSerializable("_DataSaveSettings");
                }
            } catch (Exception e) {
            }
            // Ensures the account is not null, so onCreateView and hasChanges can read its fields
            // without checks.
            if (remoteAccount==null) { remoteAccount = new DataRemoteaccounts(); }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        /**
         * Writes the trimmed name into the given account and returns the same object, so callers
         * can chain it with the Advanced tab's saveTo; before the view exists the account comes
         * back unchanged.
         */
        public DataRemoteaccounts saveTo(DataRemoteaccounts remoteAccount) {
            try {
                remoteAccount.general_name = nameField.getText().toString().trim();

            } catch (Exception e) {
            }
            return remoteAccount;
        }

        /**
         * Returns true when there is a problem and shows the alert itself; a name made only of
         * spaces counts as empty because it is trimmed before the check.
         */
        public boolean validate() {
            try {
                if (nameField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name.");
                    return true;
                }
            } catch (Exception e) {
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + e.getMessage());
                return true;
            }
            return false;
        }

        /**
         * Compares the trimmed field with the loaded name, so adding spaces around an unchanged
         * name is not reported as a change.
         */
        public boolean hasChanges() {
            try {
                if (!nameField.getText().toString().trim().equals(remoteAccount.general_name)) {
                    return true;
                }

            } catch (Exception e) {
            }
            return false;
        }

        /**
         * Starts sign-in through the Dropbox SDK; this listener does not receive the resulting
         * token, which onResume reads when the screen comes back to the front.
         */
        final class DropboxAppAuthClickListener implements View.OnClickListener {

            @Override
            public void onClick(View view) {
                try {

                    DataRemoteaccounts remoteaccounts = new DataRemoteaccounts();
                    remoteaccounts.general_name = serverFullName;
                    remoteaccounts.general_remoteaccounttype = serverType;
                    remoteaccounts.general_uniqueid = AppUtils.randomAlphanumeric(24);
                    // Both tabs are looked up through the activity by pager position, so the copy
                    // uses whatever fragments are registered at positions 0 and 1.
                    GeneralTabFragment tf1Frag = (GeneralTabFragment) getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
                    AdvancedTabFragment tf2Frag = (AdvancedTabFragment) getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
                    remoteaccounts = tf1Frag.saveTo(remoteaccounts);
                    remoteaccounts = tf2Frag.saveTo(remoteaccounts);
                    // The name copied from the field is replaced by the server's full name.
                    remoteaccounts.general_name = serverFullName;

                    String key = "YOUR_DROPBOX_APP_KEY";
                    // A custom app key is used only when the loaded account has the custom backend
                    // flag set and a non-empty key; both values come from remoteAccount, not from
                    // the Advanced tab's current fields.
                    if (remoteAccount._api_custombackend1 && !remoteAccount._api_key.equals(""))
                        key = remoteAccount._api_key;
                    Auth.startOAuth2Authentication(getActivity(), key);

                } catch (Exception e) {
                    Log.e("ERROR AUTH 1", "AA", e);
                    AppUtils.showAlert(getActivity(), "Information", "Error preparing data: " + e.getMessage());
                }
            }
        }

        /**
         * Web view login: a worker thread builds an account from both tabs, creates the remote
         * client from it and takes its OAuth 2 service, then the UI thread opens the login screen
         * with that service's authorization URL.
         */
        final class ConnectClickListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {
                try {
                    // getActivity() is called from the worker thread; if the fragment is detached
                    // by then, the exception lands in the catch below, where a failure to post the
                    // alert is ignored as well.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                tempRemoteAccount = new DataRemoteaccounts();
                                tempRemoteAccount.general_name = serverFullName;
                                tempRemoteAccount.general_remoteaccounttype = serverType;
                                // A new random 24-character id is generated for this temporary
                                // account; the edited account's id is not reused.
                                tempRemoteAccount.general_uniqueid = AppUtils.randomAlphanumeric(24);
                                GeneralTabFragment tf1Frag = (GeneralTabFragment) getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
                                AdvancedTabFragment tf2Frag = (AdvancedTabFragment) getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
                                tempRemoteAccount = tf1Frag.saveTo(tempRemoteAccount);
                                tempRemoteAccount = tf2Frag.saveTo(tempRemoteAccount);
                                // As in the Dropbox app path, the display name becomes the
                                // server's full name and replaces what saveTo copied from the name
                                // field.
                                tempRemoteAccount.general_name = serverFullName;

                                // The logger is tied to the edited remoteAccount, while the client
                                // is created from the temporary copy.
                                EventLogger elInst = new EventLogger(getActivity(), saveSettings, "viewRemoteaccount" + serverType, "", remoteAccount);
                                authSession = AccountIcons.createRemoteAccount(getActivity(), elInst, tempRemoteAccount);
                                oauthFlow = authSession.getOAuth2Service();

                                // The new activity is started and the arguments are changed on the
                                // UI thread; the results of the background work reach this
                                // runnable through members.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent i = new Intent(getActivity(), viewRemoteaccountWebview.class);
                                        // onActivityResult reads this entry back when oauthFlow is
                                        // null.
                                        getArguments().putSerializable("_connect_DataRemoteaccounts", tempRemoteAccount);
                                        i.putExtra("_DataRemoteaccounts", tempRemoteAccount);
                                        i.putExtra("_DataRemoteaccounts_Array", remoteAccountsList);
                                        i.putExtra("_DataSaveSettings", saveSettings);
                                        // The login screen receives the service's authorization
                                        // URL and the default callback from DropboxStorage; its
                                        // result comes back to onActivityResult under requestCode.
                                        i.putExtra("_url_auth", oauthFlow.getAuthorizationUrl());
                                        i.putExtra("_url_callback", DropboxStorage.defaultCallback);
                                        i.putExtra("_invisible", new String[]{"YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET"});
                                        startActivityForResult(i, requestCode);
                                    }
                                });

                            } catch (Exception e) {
                                Log.e("doTest", "exception", e);
                                // The message is stored in the shared member before posting,
                                // because the posted runnable reads errorMessage, not the
                                // exception.
                                errorMessage = "An error occured while verifying:\n\n" + e.getMessage();
                                try { getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppUtils.showAlert(getActivity(), "Error", errorMessage);
                                    }
                                }); } catch (Exception | Error e2) {}
                            }

                        }
                    });
                    thread.start();

                } catch (Exception e) {
                    Log.e("ERROR SCRIBE 1", "AA", e);
                    AppUtils.showAlert(getActivity(), "Information", "Error preparing data: " + e.getMessage());
                }
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, final Intent data) {
            // Results with other request codes are ignored; a cancelled login returns here before
            // any dialog is created.
            if (requestCode == this.requestCode) {
                if (resultCode == RESULT_CANCELED) return;
                // The progress dialog is created now but shown only after the code has been read,
                // so an empty code ends without ever displaying it.
                ProgressDialogHelper pdh1 = new ProgressDialogHelper(getActivity(), true);
                try {
                    pdh1.setMessage("Connecting...");
                } catch (Exception | Error e) {
                }

                try {
                    // The login screen returns the full URL it stopped at under "_rough_url", and
                    // the code is that URL's "code" query parameter; for example, a URL ending in
                    // ?code=abc&state=x gives authCode "abc".
                    String rough_url = data.getStringExtra("_rough_url");
                    String message = "rough url: >" + rough_url + "<";
                    Uri uri = Uri.parse(rough_url);
                    this.authCode = uri.getQueryParameter("code");
                    // getQueryParameter returns null when the parameter is absent, so both a
                    // missing code and an empty code are rejected before any token request.
                    if (this.authCode == null || this.authCode.equals("")) {
                        AppUtils.showAlert(getActivity(), "Error", "The verification code seems empty. Please try again later.");
                        return;
                    }
                    message = "code: >" + this.authCode + "<";
                } catch (Exception e) {
                    // An exception here is reported but does not return; the dialog and the token
                    // exchange below still run with the current authCode.
                    Log.e("onActivityResult", "err", e);
                    AppUtils.showAlert(getActivity(), "Error", "Error receiving data: " + e.getMessage());
                }
                try {
                    pdh1.showDialog();
                } catch (Exception | Error e) {
                }

                // A final copy, so that the anonymous runnables can reach the dialog.
                final ProgressDialogHelper pdhFinal = pdh1;
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A screen recreated during the login (e.g. rotated) has a new fragment without the service
                            // Connect built; it is built again from the copy Connect left in the arguments.
                            if (oauthFlow == null)
                                oauthFlow = AccountIcons.createRemoteAccount(getActivity(), new EventLogger(getActivity(), saveSettings, "viewRemoteaccount" + serverType, "", remoteAccount), (DataRemoteaccounts) getArguments().getSerializable("_connect_DataRemoteaccounts")).getOAuth2Service();
                            // Exchanges the authorization code for an access token; scribejava
                            // makes this request synchronously, which is why the whole block runs
                            // on its own thread.
                            oauthToken = oauthFlow.getAccessToken(authCode);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The token goes into the Advanced tab's access token field,
                                    // which saveTo and validate read later; connecting alone does
                                    // not save the account.
                                    AdvancedTabFragment tf2Frag = (AdvancedTabFragment) getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
                                    tf2Frag.accessTokenField.setText(oauthToken.getAccessToken());
                                    // The token is also stored in preferences keyed by the edited
                                    // account's unique id, together with the time it was stored in
                                    // milliseconds since the epoch and the raw token response.
                                    PreferenceStore sett = new PreferenceStore(getActivity(), remoteAccount.general_uniqueid);
                                    String message = "OAuth2AccessToken: " + oauthToken.toString();
                                    sett.putString("access_token", oauthToken.getAccessToken());
                                    sett.putLong("date_time", (new Date()).getTime());
                                    sett.putString("rawresponse", oauthToken.getRawResponse());
                                    AppUtils.showAlert(getActivity(), "Information", "You're now connected to your account.");
                                }
                            });
                        } catch (Exception e) {
                            Log.e("onActivityResult", "exception", e);
                            errorMessage = "An error occured while verifying:\n\n" + e.getMessage();
                            try { getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppUtils.showAlert(getActivity(), "Error", errorMessage);
                                }
                            }); } catch (Exception | Error e2) {}
                        }
                        // This runs after both success and failure because it follows the
                        // try/catch, so the progress dialog is closed either way; hide and dismiss
                        // are tried separately so that a failure in one does not skip the other.
                        try {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        pdhFinal.hideDialog();
                                    } catch (Exception | Error e) {
                                    }
                                    try {
                                        pdhFinal.dismissDialog();
                                    } catch (Exception | Error e) {
                                    }
                                }
                            });
                        } catch (Exception | Error e) {
                        }
                    }
                });
                thread.start();
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // The Dropbox SDK returns the token from its sign-in when this screen resumes; when no
            // token is returned, nothing happens.
            String t = Auth.getOAuth2Token();
            if (t != null) {
                try {
                    AdvancedTabFragment tf2Frag = (AdvancedTabFragment) getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
                    // The confirmation appears only when the token field was empty; otherwise the
                    // field is overwritten without an alert.
                    if (tf2Frag.accessTokenField == null || tf2Frag.accessTokenField.getText().toString().equals("")) {
                        AppUtils.showAlert(getActivity(), "Information", "You're now connected to your account.");
                    }

                    tf2Frag.accessTokenField.setText(t);

                } catch (Exception e) {
                    AppUtils.showAlert(getActivity(), "Information", "Error receiving data: " + e.getMessage());
                }
            }
        }

    }

    /**
     * Advanced tab: it holds the start folder, the access token behind the custom connect
     * checkbox, and the custom API key, secret, scope, callback and access type. Like the General
     * tab, it reads its account from the arguments and gives the activity saveTo, validate and
     * hasChanges.
     */
    public static class AdvancedTabFragment extends Fragment {
        ViewFactory layoutFactory = new ViewFactory();

        /**
         * Supplies the initial field values and is the baseline for hasChanges; its unique id also
         * names the preference store that saveTo writes.
         */
        DataRemoteaccounts remoteAccount = null;

        /**
         * Container shown only while customConnectCheck is checked.
         */
        LinearLayout customConnectLayout;
        CheckBox customConnectCheck;
        EditText startFolderField;
        /**
         * The General tab also writes this field after a web view or app sign-in; the field exists
         * even while its section is hidden, so the token is saved and validated whatever the
         * checkbox says.
         */
        EditText accessTokenField;

        LinearLayout customApiLayout;
        CheckBox customApiCheck;
        EditText apiKeyField;
        EditText apiSecretField;
        EditText apiScopeField;
        EditText apiCallbackField;
        Spinner accessTypeSpinner;
        /**
         * Parallel arrays: the spinner shows accessTypeLabels, and the account stores the
         * accessTypeValues entry at the same index, where the empty string is the default.
         */
        String[] accessTypeLabels;
        String[] accessTypeValues;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            LinearLayout mainLayout = layoutFactory.createLinearLayout(getActivity());
            ScrollView scrollView1 = layoutFactory.createScrollView(getActivity());
            LinearLayout contentLayout = layoutFactory.createLinearLayout(getActivity());
            scrollView1.addView(contentLayout);
            mainLayout.addView(scrollView1);
            contentLayout.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

            customConnectLayout = layoutFactory.createLinearLayout(getActivity());
            customApiLayout = layoutFactory.createLinearLayout(getActivity());

            contentLayout.addView(layoutFactory.createHeader(getActivity(), "Connection"));

            // start folder
            contentLayout.addView(layoutFactory.createSpacer(getActivity()));
            contentLayout.addView(layoutFactory.createLabel(getActivity(), "Start folder"));
            startFolderField = layoutFactory.createEditText(getActivity(), remoteAccount._dest_startfolder);
            contentLayout.addView(startFolderField);

            contentLayout.addView(layoutFactory.createSpacer(getActivity()));
            contentLayout.addView(layoutFactory.createHeader(getActivity(), "Connect data"));
            // The checkbox starts with the stored flag; checking it by hand reveals the token
            // section and shows a warning, and unchecking it hides the section.
            customConnectCheck = layoutFactory.createCheckBox(getActivity(), "Set custom connect data", remoteAccount._login_custom);
            contentLayout.addView(customConnectCheck);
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

            customConnectLayout.addView(layoutFactory.createSpacer(getActivity()));
            customConnectLayout.addView(layoutFactory.createLabel(getActivity(), "Access token"));
            accessTokenField = layoutFactory.createEditText(getActivity(), remoteAccount._login_token);
            customConnectLayout.addView(accessTokenField);

            // The change listener does not fire for the initial state, so the section's first
            // visibility is set here from the stored flag.
            customConnectLayout.setVisibility(View.GONE);
            contentLayout.addView(customConnectLayout);
            if (remoteAccount._login_custom) customConnectLayout.setVisibility(View.VISIBLE);

            contentLayout.addView(layoutFactory.createSpacer(getActivity()));
            contentLayout.addView(layoutFactory.createHeader(getActivity(), "API data"));
            // Same pattern as the connect data section: the stored flag is the initial state,
            // checking shows a warning, and the section is hidden while unchecked.
            customApiCheck = layoutFactory.createCheckBox(getActivity(), "Use custom backend API data", remoteAccount._api_custombackend1);
            contentLayout.addView(customApiCheck);
            customApiCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        customApiLayout.setVisibility(View.GONE);
                    } else {
                        customApiLayout.setVisibility(View.VISIBLE);
                        AppUtils.showAlert(getActivity(), "Information", "Create your own developer account and set the API information here. Only use if you know what you are doing.");
                    }
                }
            });
            customApiLayout.addView(layoutFactory.createSpacer(getActivity()));
            customApiLayout.addView(layoutFactory.createLabel(getActivity(), "Key"));
            apiKeyField = layoutFactory.createEditText(getActivity(), remoteAccount._api_key);
            customApiLayout.addView(apiKeyField);
            customApiLayout.addView(layoutFactory.createSpacer(getActivity()));
            customApiLayout.addView(layoutFactory.createLabel(getActivity(), "Secret"));
            apiSecretField = layoutFactory.createEditText(getActivity(), remoteAccount._api_secret);
            customApiLayout.addView(apiSecretField);
            customApiLayout.addView(layoutFactory.createSpacer(getActivity()));
            customApiLayout.addView(layoutFactory.createLabel(getActivity(), "Scope"));
            apiScopeField = layoutFactory.createEditText(getActivity(), remoteAccount._api_scope1);
            customApiLayout.addView(apiScopeField);
            customApiLayout.addView(layoutFactory.createSpacer(getActivity()));
            customApiLayout.addView(layoutFactory.createLabel(getActivity(), "Callback"));
            apiCallbackField = layoutFactory.createEditText(getActivity(), remoteAccount._api_callback1);
            customApiLayout.addView(apiCallbackField);
            customApiLayout.addView(layoutFactory.createSpacer(getActivity()));
            customApiLayout.addView(layoutFactory.createLabel(getActivity(), "Access type"));
            accessTypeSpinner = new Spinner(getActivity());
            accessTypeLabels = new String[]{"Default", "Dropbox", "App folder"};
            accessTypeValues = new String[]{"", "dropbox", "appfolder"};
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, accessTypeLabels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            accessTypeSpinner.setAdapter(adapter);
            // Selects the spinner entry whose value matches the stored access type; with no match
            // the spinner stays on its first entry, "Default". For example, a stored "appfolder"
            // matches index 2 and selects "App folder".
            for (int t1 = 0; t1 < accessTypeValues.length; t1++) {
                if (accessTypeValues[t1].equals(remoteAccount._api_accesstype1)) {
                    accessTypeSpinner.setSelection(t1);
                    break;
                }
            }
            customApiLayout.addView(accessTypeSpinner);
            // As with the connect section, the listener does not run for the initial state, so the
            // stored flag sets the first visibility two lines below.
            customApiLayout.setVisibility(View.GONE);
            contentLayout.addView(customApiLayout);
            if (remoteAccount._api_custombackend1) customApiLayout.setVisibility(View.VISIBLE);

            return mainLayout;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                if (getArguments() != null) {
                    // Only the account is read; the General tab uses the other bundle entries.
                    remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
                }
            } catch (Exception e) {
            }
            if (remoteAccount==null) { remoteAccount = new DataRemoteaccounts(); }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        /**
         * Copies every Advanced field into the given account and returns it; exceptions are
         * swallowed, so a failure partway through keeps the fields already written and leaves the
         * rest unchanged.
         */
        public DataRemoteaccounts saveTo(DataRemoteaccounts remoteAccount) {
            try {
                // The store is keyed by this fragment's loaded account id, not by the id of the
                // account passed in, so saving into a temporary account still writes under the
                // loaded account's id.
                PreferenceStore prefs = new PreferenceStore(getActivity(), this.remoteAccount.general_uniqueid);
                remoteAccount._dest_startfolder = startFolderField.getText().toString().trim();
                remoteAccount._login_custom = customConnectCheck.isChecked();
                // The token is written to preferences and copied only when the trimmed field
                // differs from the passed account's token; an equal token leaves both untouched.
                if (!accessTokenField.getText().toString().trim().equals(remoteAccount._login_token)) {
                    prefs.putString("access_token", accessTokenField.getText().toString().trim());
                    remoteAccount._login_token = accessTokenField.getText().toString().trim();
                }
                remoteAccount._api_custombackend1 = customApiCheck.isChecked();
                remoteAccount._api_key = apiKeyField.getText().toString().trim();
                remoteAccount._api_secret = apiSecretField.getText().toString().trim();
                remoteAccount._api_scope1 = apiScopeField.getText().toString().trim();
                remoteAccount._api_callback1 = apiCallbackField.getText().toString().trim();
                // Maps the spinner position back through accessTypeValues; position 0 stores the
                // empty default value.
                remoteAccount._api_accesstype1 = accessTypeValues[accessTypeSpinner.getSelectedItemPosition()];

            } catch (Exception e) {
            }
            return remoteAccount;
        }

        /**
         * Returns true and shows an alert for the first problem found, and a missing access token
         * is checked before the start folder. The folder must begin and end with a slash: "/" and
         * "/Photos/" pass, while "Photos/" and "/Photos" fail.
         */
        public boolean validate() {
            try {
                if (accessTokenField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to connect to your account on the 'General'.");
                    return true;
                } else if (!startFolderField.getText().toString().trim().startsWith("/") || !startFolderField.getText().toString().trim().endsWith("/")) {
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
         * Checks the fields in order and stops at the first one that differs from the loaded
         * account, comparing trimmed text and the mapped access type value; any exception counts
         * as no change.
         */
        public boolean hasChanges() {
            try {
                if (!startFolderField.getText().toString().trim().equals(remoteAccount._dest_startfolder)) {
                    return true;
                } else if (customConnectCheck.isChecked() != remoteAccount._login_custom) {
                    return true;
                } else if (!accessTokenField.getText().toString().trim().equals(remoteAccount._login_token)) {
                    return true;
                } else if (customApiCheck.isChecked() != remoteAccount._api_custombackend1) {
                    return true;
                } else if (!apiKeyField.getText().toString().trim().equals(remoteAccount._api_key)) {
                    return true;
                } else if (!apiSecretField.getText().toString().trim().equals(remoteAccount._api_secret)) {
                    return true;
                } else if (!apiScopeField.getText().toString().trim().equals(remoteAccount._api_scope1)) {
                    return true;
                } else if (!apiCallbackField.getText().toString().trim().equals(remoteAccount._api_callback1)) {
                    return true;
                } else if (!accessTypeValues[accessTypeSpinner.getSelectedItemPosition()].equals(remoteAccount._api_accesstype1)) {
                    return true;
                }
            } catch (Exception e) {
            }
            return false;
        }
    }

    /**
     * Back goes through the same unsaved-changes check as the up button instead of closing
     * directly.
     */
    @Override
    public void onBackPressed() {
        confirmClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, which happens further
        // down with setContentView(pager).
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);

        try {
            // The intent extras supply the initial data; a failed cast is ignored, and the
            // defaults below apply.
            if (getIntent().getExtras() != null) {
                remoteAccount = (DataRemoteaccounts) getIntent().getExtras().getSerializable("_DataRemoteaccounts");
                remoteAccountsList = (ArrayList<DataRemoteaccounts>) getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
                saveSettings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }

        if (savedInstanceState != null) {
            // restore stuff
            try {
                // After recreation, the copies saved in onSaveInstanceState take precedence over
                // the intent extras.
                remoteAccountsList = (ArrayList<DataRemoteaccounts>) savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
                remoteAccount = (DataRemoteaccounts) savedInstanceState.getSerializable("_DataRemoteaccounts");
                saveSettings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {
            }
        }

        if (remoteAccountsList == null) {
            remoteAccountsList = new ArrayList<DataRemoteaccounts>();
        }
        // A new account is stamped with serverType.
        if (remoteAccount == null) {
            remoteAccount = new DataRemoteaccounts();
            remoteAccount.general_remoteaccounttype = serverType;
        }
        if (saveSettings == null) {
            saveSettings = new DataSaveSettings();
        }

        // When serverType has no entry in the account type table, the default name stays and no
        // icon is set.
        if (AccountIcons.getAccountTypes(this).get(serverType) != null) {
            DataRemoteAccountsTypes artType = AccountIcons.getAccountTypes(this).get(serverType);
            serverName = artType._remoteaccount_name1;
            getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this, artType._remoteaccount_type1));
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this) + serverName);
        // Mode 2 is the action bar's tab navigation mode, which the tabs added below need in order
        // to appear and which the saved "tab" index refers to.
        getSupportActionBar().setNavigationMode(2);
        setSupportProgressBarIndeterminateVisibility(false);

        pager = new ViewPager(this);
        pager.setId(R.id.pager);
        // With only two pages, a limit of 20 keeps both fragments created and attached, so lookups
        // by position find them even when a tab has not been viewed.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);
        tabsManager = new ActionBarPagerAdapter(this, pager);

        // One bundle carries the same data to both tabs; the General tab later adds
        // "_connect_DataRemoteaccounts" to its own arguments.
        Bundle message = new Bundle();
        message.putSerializable("_serverfullname", serverName);
        message.putSerializable("_servertype", serverType);
        message.putSerializable("_DataRemoteaccounts", remoteAccount);
        message.putSerializable("_DataRemoteaccounts_Array", remoteAccountsList);
        message.putSerializable("_DataSaveSettings", saveSettings);

        ActionBar.Tab tab;

        // 1) General
        tab = getSupportActionBar().newTab();
        tab.setText("General");
        // General is added first and Advanced second, which fixes them at pager positions 0 and 1.
        tabsManager.addTab(tab, GeneralTabFragment.class, message);

        // 2) Advanced
        tab = getSupportActionBar().newTab();
        tab.setText("Advanced");
        tabsManager.addTab(tab, AdvancedTabFragment.class, message);

        if (savedInstanceState != null) {
            // restore stuff
            try {
                // Restores the selected tab; if that fails, the default selection stays.
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 (Save) and 2 (Test) are the ids that onOptionsItemSelected dispatches on.
        MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Test").setIcon(R.drawable.ic_action_about_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save and Test run only when validateTabs reports no problem; other items go to the
        // superclass, and handled items return true.
        if (item.getItemId() == android.R.id.home) {
            confirmClose();
        } else if (item.getItemId() == 1) {
            if (!validateTabs()) saveAccount();
        } else if (item.getItemId() == 2) {
            if (!validateTabs()) testAccount();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // Saves the selected tab index and the current data objects, which onCreate reads back
            // under the same keys.
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataRemoteaccounts", remoteAccount);
            outState.putSerializable("_DataRemoteaccounts_Array", remoteAccountsList);
            outState.putSerializable("_DataSaveSettings", saveSettings);
        } catch (Exception e) {
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns true when a tab is invalid, checking General first and stopping there, so each call
     * shows at most one alert; a missing fragment or any other exception also counts as invalid.
     */
    public boolean validateTabs() {
        try {
            boolean t1 = false;
            GeneralTabFragment tf1Frag = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedTabFragment tf2Frag = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            t1 = tf1Frag.validate();
            if (t1) return true;
            t1 = tf2Frag.validate();
            if (t1) return true;
        } catch (Exception e) {
            AppUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
        return false;
    }

    /**
     * True when either tab reports a change; if the lookup throws, the answer is false and the
     * screen closes without asking.
     */
    public boolean hasUnsavedChanges() {
        try {
            GeneralTabFragment tf1Frag = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedTabFragment tf2Frag = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            if (tf1Frag.hasChanges()) return true;
            if (tf2Frag.hasChanges()) return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Copies both tabs into remoteAccount and returns it with the server type to the caller with
     * RESULT_OK.
     */
    public void saveAccount() {
        try {
            GeneralTabFragment tf1Frag = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedTabFragment tf2Frag = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            remoteAccount = tf1Frag.saveTo(remoteAccount);
            remoteAccount = tf2Frag.saveTo(remoteAccount);
            // The creation time is set only when it is not set yet (below 1); the edit time is set
            // on every save, and both are in milliseconds since the epoch.
            if (remoteAccount.statistics_created < 1)
                remoteAccount.statistics_created = (new Date()).getTime();
            remoteAccount.statistics_edited = (new Date()).getTime();

            Intent output = new Intent();
            output.putExtra("_DataRemoteaccounts", remoteAccount);
            output.putExtra("_servertype", serverType);
            setResult(RESULT_OK, output);
            finish();

        } catch (Exception e) {
            AppUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

    /**
     * Tests a separate account built from the current fields, with the edited account's type and
     * unique id, so remoteAccount is not changed; copy failures are ignored and the test runs with
     * whatever was copied.
     */
    public void testAccount() {
        DataRemoteaccounts ra1 = new DataRemoteaccounts();
        try {
            ra1.general_remoteaccounttype = serverType;
            ra1.general_uniqueid = remoteAccount.general_uniqueid;

            GeneralTabFragment tf1Frag = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedTabFragment tf2Frag = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            ra1 = tf1Frag.saveTo(ra1);
            // The Advanced tab's saveTo can write the access token to preferences here when the
            // field differs from the new account's token.
            ra1 = tf2Frag.saveTo(ra1);
        } catch (Exception e) {

        }
        RemoteAccountTester.testConnection(this, saveSettings, ra1);
    }

    /**
     * Asks only when a tab reports changes; Save validates first and saves, so an invalid form
     * keeps the screen open with the alert, while Disregard and the no-change case finish with
     * RESULT_CANCELED.
     */
    public void confirmClose() {
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (!validateTabs()) saveAccount();
                        }
                    }
                    )
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // cancelled
                            setResult(RESULT_CANCELED, null);
                            finish();
                        }
                    }
                    )
                    .setCancelable(true)
                    .create()
                    .show();
        } else {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }

}
