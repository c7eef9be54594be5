/*
 * Edits the settings of one Flickr remote account and hands the edited account back to the calling
 * activity. The account, the list of all accounts and the save settings arrive as serializable
 * intent extras or saved state, get defaults when missing, and go in one shared Bundle to a
 * General tab and an Advanced tab hosted in a ViewPager. The activity finds each tab's fragment by
 * its pager tag (index 0 General, index 1 Advanced) to validate it, check it for changes and copy
 * its values into an account. The General tab runs the Scribe OAuth 1.0a flow: on worker threads
 * it gets a request token, opens a web view for sign-in, exchanges the returned verifier for an
 * access token and writes that token into the Advanced tab's fields. Saving stamps the edit times
 * and returns the account with RESULT_OK.
 */
package com.seldetra.synchronizeultimate.views.services;

import android.annotation.SuppressLint;
import android.app.ActionBar;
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
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.remote.FlickrAccount;
import com.seldetra.synchronizeultimate.remote.RemoteClient;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.ThemeHelper;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;

/**
 * Holds the edited account and its context and builds the tabbed UI; each action on the whole form
 * first looks up the two tab fragments, so both must be attached for save, test and change checks
 * to work.
 */
public class viewRemoteaccountFlickr extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Display name used in the title and passed to the tabs; onCreate replaces it with the
     * registered account type's name when AccountIcons knows serverType.
     */
    String serverName = "Flickr Client";
    /**
     * Account type key: used to look up the type's name and icon, set on new and test accounts,
     * passed to the tabs and returned with the saved result.
     */
    String serverType = "flickr1";
    /**
     * The account being edited; saveAndFinish writes both tabs' values into it before returning
     * it.
     */
    DataRemoteaccounts remoteAccount = null;
    /**
     * Save settings, passed on to the tabs and to the connection tester.
     */
    DataSaveSettings saveSettings = null;
    /**
     * All accounts, passed through to the tabs and the web view activity.
     */
    ArrayList<DataRemoteaccounts> remoteAccounts = null;

    // Pager support for tabs
    ViewPager pager;
    /**
     * Binds the action bar tabs to the pager pages; the order of addTab calls fixes the page index
     * each fragment lookup uses.
     */
    ActionBarPagerAdapter tabHelper;

    /**
     * Routes the back key through confirmClose so unsaved edits trigger the save-or-disregard
     * prompt instead of closing silently.
     */
    @Override
    public void onBackPressed() {
        confirmClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes first, and
        // the theme is applied before super.onCreate so it is in place when the window is set up.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);

        // Get parameters
        try {
            // Any cast or read failure is swallowed here and leaves the field null, which the
            // default handling below then covers.
            if (getIntent().getExtras()!=null) {
                remoteAccount = (DataRemoteaccounts)getIntent().getExtras().getSerializable("_DataRemoteaccounts");
                remoteAccounts = (ArrayList<DataRemoteaccounts>)getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
                saveSettings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception ex) {}
        // When the activity is recreated, the saved copies take precedence over the intent extras.
        if (savedInstanceState!=null) {
            try {
                remoteAccounts = (ArrayList<DataRemoteaccounts>) savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
                remoteAccount = (DataRemoteaccounts) savedInstanceState.getSerializable("_DataRemoteaccounts");
                saveSettings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception ex) {}
        }

        // A missing account list becomes an empty one, so later code can pass it on without null
        // checks.
        if (remoteAccounts==null)
            remoteAccounts = new ArrayList<DataRemoteaccounts>();
        // A brand-new account gets the Flickr type, SSL verification on, and photo and video sizes
        // matching the first entries of the Advanced tab spinners, so those spinners open on
        // "Original" and "Video Original".
        if (remoteAccount==null) {
            remoteAccount = new DataRemoteaccounts();
            remoteAccount.general_remoteaccounttype = serverType;
            remoteAccount._connection_enablesslverification1 = true;
            remoteAccount._download_size_type_photo = "Original";
            remoteAccount._download_size_type_video = "Video Original";
        }
        if (saveSettings==null)
            saveSettings = new DataSaveSettings();



        // If the type is unknown, the title keeps "Flickr Client" and no icon is set.
        if (AccountIcons.getAccountTypes(this).get(serverType)!=null) {
            DataRemoteAccountsTypes t = AccountIcons.getAccountTypes(this).get(serverType);
            serverName = t._remoteaccount_name1;
            getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this, t._remoteaccount_type1));
        }

        // Up icon
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // The title is prefixed with the theme helper's padding string.
        getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this) + serverName);
        // Tab navigation is what makes the tabs added below appear in the action bar.
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Hides the indeterminate progress indicator that was enabled by the window feature
        // request.
        this.setSupportProgressBarIndeterminateVisibility(false);


        // Initilization
        pager = new ViewPager(this);
        // The fixed id matters: every fragment lookup builds its tag from R.id.pager through
        // AppUtils.getFragmentTag.
        pager.setId(R.id.pager);
        // With only two pages, this limit keeps both fragments and their views alive, so the fill
        // and check methods can reach the tab that is not showing.
        pager.setOffscreenPageLimit(20);
        // The pager is the whole content view; each tab builds its own layout in code.
        setContentView(pager);


        tabHelper = new ActionBarPagerAdapter(this, pager);
        // One Bundle serves both tabs; the Advanced tab reads only the account from it.
        Bundle args = new Bundle();

        // Arguments shared by both tab fragments
        args.putSerializable("_serverfullname", serverName);
        args.putSerializable("_servertype", serverType);
        args.putSerializable("_DataRemoteaccounts", remoteAccount);
        args.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
        args.putSerializable("_DataSaveSettings", saveSettings);

        // General is added first and so gets page index 0; Advanced gets index 1, matching the
        // indexes in all fragment lookups.
        androidx.appcompat.app.ActionBar.Tab generalTab = getSupportActionBar().newTab();
        generalTab.setText("General");
        tabHelper.addTab(generalTab, GeneralTabFragment.class, args);
        androidx.appcompat.app.ActionBar.Tab advancedTab = getSupportActionBar().newTab();
        advancedTab.setText("Advanced");
        tabHelper.addTab(advancedTab, AdvancedTabFragment.class, args);


        // Restores the tab selected before recreation; getInt yields 0 when the key is absent,
        // which selects General.
        if (savedInstanceState!=null) {
            try {
                int tab = savedInstanceState.getInt("tab");
                getSupportActionBar().setSelectedNavigationItem(tab);
            } catch (Exception ex) {}
        }
    }



    /**
     * Item id 1 is Save and id 2 is Test; onOptionsItemSelected dispatches on these ids.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Test").setIcon(R.drawable.ic_action_about_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        // Returning true makes the menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            confirmClose();
        } else if (item.getItemId() == 1) {
            // The validation methods show their own alert, so when errors are found nothing else
            // happens and the activity stays open.
            if (!hasValidationErrors()) // We have no errors, save and finish
                saveAndFinish();

        } else if (item.getItemId() == 2) {
            // Test runs only on a form that passes validation, so it never tries to connect
            // without a token or with an invalid start folder.
            if (!hasValidationErrors()) // We have no errors, run the test
                startTest();

        } else {
            // Items this screen does not handle go to the default handling; the handled branches
            // fall through to return true to mark the event consumed.
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the selected tab and the model objects; widget text is not written here.
        try {
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataRemoteaccounts", remoteAccount);
            outState.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
            outState.putSerializable("_DataSaveSettings", saveSettings);
        } catch (Exception ex) {}
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns true when the form has errors. General is checked before Advanced, so the user sees
     * at most one error alert per attempt. If a fragment is not found, the cast or call throws and
     * the catch reports it as a validation error, which also blocks saving.
     */
    public boolean hasValidationErrors() {
        try {
            // Tags come from the pager id and page index, the same scheme used by every lookup
            // here.
            GeneralTabFragment f1 = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedTabFragment f2 = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            if (f1.validateGeneralTab())
                return true;
            if (f2.validateAdvancedTab())
                return true;
        } catch (Exception ex) {
            AppUtils.showAlert(this, "Error", "An error occured during the validation: " + ex.getMessage());
            return true;
        }
        return false;
    }

    /**
     * Returns true when either tab differs from the stored account. Any exception, such as a
     * fragment not being found, yields false, so closing then proceeds without a prompt.
     */
    public boolean hasUnsavedChanges() {
        try {
            GeneralTabFragment f1 = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedTabFragment f2 = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            if (f1.hasGeneralChanges())
                return true;
            if (f2.hasAdvancedChanges())
                return true;
        } catch (Exception ex) {}
        return false;
    }

    /**
     * Copies both tabs into remoteAccount itself (temp_settings is the same reference), stamps
     * times and returns it with RESULT_OK. statistics_created is set only while below 1, so a new
     * account with 0 gets the current epoch milliseconds once and keeps them on later edits, while
     * statistics_edited is refreshed on every save.
     */
    public void saveAndFinish() {
        try {
            DataRemoteaccounts temp_settings;

            GeneralTabFragment f1 = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedTabFragment f2 = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            temp_settings = remoteAccount;
            f1.fillGeneralSettings(temp_settings);
            f2.fillAdvancedSettings(temp_settings);
            if (temp_settings.statistics_created<1)
                temp_settings.statistics_created = new Date().getTime();
            temp_settings.statistics_edited = new Date().getTime();

            remoteAccount = temp_settings;

            // The caller receives the edited account and the type key.
            Intent returnIntent = new Intent();
            returnIntent.putExtra("_DataRemoteaccounts", remoteAccount);
            returnIntent.putExtra("_servertype", serverType);
            setResult(RESULT_OK, returnIntent);
            finish();
        } catch (Exception ex) {
            AppUtils.showAlert(this, "Error", "An error occured during the saving: " + ex.getMessage());
        }
    }
    /**
     * Tests against a fresh account built from the current form, so a test never changes the
     * account being edited; only the unique id is carried over from it.
     */
    public void startTest() {
        DataRemoteaccounts newRemoteAccount = new DataRemoteaccounts();
        try {
            newRemoteAccount.general_remoteaccounttype = serverType;
            newRemoteAccount.general_uniqueid = remoteAccount.general_uniqueid;

            GeneralTabFragment f1 = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedTabFragment f2 = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            f1.fillGeneralSettings(newRemoteAccount);
            f2.fillAdvancedSettings(newRemoteAccount);
        } catch (Exception ex) {}

        // Hands the account to the tester together with the save settings.
        RemoteAccountTester.testConnection(this, saveSettings, newRemoteAccount);
    }



    /**
     * Prompts only when there are unsaved changes. Save still validates, and on errors the
     * activity stays open once the dialog closes. Disregard returns RESULT_CANCELED. The dialog is
     * cancelable, so dismissing it keeps the activity open.
     */
    public void confirmClose() {
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (!hasValidationErrors())
                                // We have no errors, save and finish
                                saveAndFinish();
                        }})
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            setResult(RESULT_CANCELED, null);
                            finish();
                        }})
                    .setCancelable(true)
                    .create().show();
        } else {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }



    /**
     * General Tab
     */
    public static class GeneralTabFragment extends Fragment {
        /**
         * Builds the views of this tab in code.
         */
        ViewFactory layoutBuilder = new ViewFactory();

        /**
         * The account name field; it stays null until onCreateView runs, which is why the methods
         * that read it wrap the access in try.
         */
        EditText nameEdit;

        // Data to configure (ie)
        DataRemoteaccounts remoteAccount = null;
        /**
         * Both come from the fragment arguments and are passed on to the web view activity.
         */
        ArrayList<DataRemoteaccounts> remoteAccounts = null;
        DataSaveSettings saveSettings = null;
        /**
         * Request code for the web view launch; onActivityResult handles only results that carry
         * this code.
         */
        int requestCode = 5;

        // Server specific data
        String serverName = "";
        /**
         * Filled from the arguments; the OAuth flow uses them as the temporary account's name and
         * type.
         */
        String serverType = "";

        // Scribe "stuff"
        OAuth1AccessToken accessToken = null;
        OAuth1RequestToken requestToken = null;
        OAuth10aService oauthService = null;
        /**
         * Query values parsed from the callback URL; only the verifier is used in the exchange.
         */
        String oauthToken = "";
        String oauthVerifier = "";
        /**
         * Written on a worker thread and read by the UI-thread Runnable that shows it, so it is
         * kept as a field.
         */
        String errorMessage = "";

        /**
         * Remote client created for the temporary account; it supplies the OAuth service.
         */
        RemoteClient oauthManager = null;

        /**
         * Temporary account used only for sign-in; it is sent to the web view and never saved.
         */
        DataRemoteaccounts newRemoteAccount = null;

        /**
         * Authorization URL from the request token, kept in a field so the UI-thread Runnable can
         * read it.
         */
        String authUrl = "";

        /**
         * Only delegates to the superclass; the worker threads are not stopped here.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        /**
         * Builds a scroll view holding a name field and the connect button; reading remoteAccount
         * here relies on onCreate having filled it, which the fragment lifecycle guarantees.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
            LinearLayout rootLayout = layoutBuilder.createVerticalLayout(getActivity());
            ScrollView mScrollView = layoutBuilder.createScrollView(getActivity());
            LinearLayout mLinearLayout = layoutBuilder.createVerticalLayout(getActivity());
            mScrollView.addView(mLinearLayout);
            rootLayout.addView(mScrollView);

            // Settings done programatically
            mLinearLayout.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);


            mLinearLayout.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Name"));

            // Prefilled with the stored name, the same value hasGeneralChanges compares against.
            nameEdit = layoutBuilder.createEditText(getActivity(), remoteAccount.general_name);
            mLinearLayout.addView(nameEdit);

            mLinearLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));


            mLinearLayout.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Connect"));

            Button testButton = layoutBuilder.inflateButton(getActivity());
            testButton.setText("Connect with your Flickr");
            // The button starts the OAuth sign-in flow in TestButtonListener.
            testButton.setOnClickListener(new TestButtonListener());
            mLinearLayout.addView(testButton);



            return rootLayout;
        }


        // Copies the values of this tab into the given account
        public DataRemoteaccounts fillGeneralSettings(DataRemoteaccounts serverClass) {
            // If the view is not built yet, the exception is swallowed and the account keeps its
            // name; the same object is returned so calls can be chained.
            try {
                serverClass.general_name = nameEdit.getText().toString().trim();
            } catch (Exception ex) {}
            return serverClass;
        }


        /**
         * The requestCode parameter shadows the field, so the comparison uses this.requestCode. A
         * cancelled web view returns before any dialog is created.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // this.requestCode holds the intent request code
            if(requestCode == this.requestCode) {
                if(resultCode == Activity.RESULT_CANCELED) {
                    return;
                }

                // The progress dialog is created here but shown only after the verifier has been
                // parsed.
                final ProgressDialogHelper pDialog = new ProgressDialogHelper(getActivity(), true);
                try { pDialog.setMessage("Connecting..."); } catch (Exception ex) {} catch (Error er) {}


                try {
                    // The web view returns the final redirected URL; the tokens are its query
                    // parameters. For example, a callback URL ending in
                    // "?oauth_token=T&oauth_verifier=V" gives oauthToken "T" and oauthVerifier
                    // "V".
                    String rough_url = data.getStringExtra("_rough_url");
                    String v = "rough url: >" + rough_url + "<";

                    Uri roughUri = Uri.parse(rough_url);

                    // result is the final url containing the verifier tokens
                    oauthToken = roughUri.getQueryParameter("oauth_token");
                    oauthVerifier = roughUri.getQueryParameter("oauth_verifier");
                    // A missing or empty verifier stops here with an alert, before the dialog is
                    // shown or any network call starts.
                    if(oauthVerifier == null || oauthVerifier.equals("")) {
                        AppUtils.showAlert(getActivity(), "Error", "The verification code seems empty. Please try again later.");
                        return;
                    }

                } catch (Exception ex) {
                    Log.e("onActivityResult" , "err" , ex);
                    AppUtils.showAlert(getActivity(), "Error", "Error receiving data: " + ex.getMessage());
                }

                // The exchange is a network call, so it runs on a worker thread while the dialog
                // shows; Android rejects network calls on the main thread.
                try { pDialog.showDialog(); } catch (Exception ex) {} catch (Error er) {}
                new Thread(
                        new Runnable() {
                            public void run() {
                                try {
                                    // Exchanges the request token from the sign-in step and the
                                    // verifier for the access token.
                                    accessToken = oauthService.getAccessToken(requestToken, oauthVerifier);
                                    getActivity().runOnUiThread(
                                            new Runnable() {
                                                public void run() {
                                                    // When you have the access token fill the advanced settings
                                                    AdvancedTabFragment f2 = (AdvancedTabFragment) getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
                                                    f2.tokenEdit.setText(accessToken.getToken());
                                                    f2.secretEdit.setText(accessToken.getTokenSecret());


                                                    String v4 = "OAuth1AccessToken: " + accessToken.toString();
                                                    // Tells the user the connection succeeded.
                                                    AppUtils.showAlert(getActivity(), "Information", "You're now connected to your account.");

                                                }
                                            }
                                    );
                                } catch (Exception e) {
                                    // Any failure in the exchange or the UI update ends up here
                                    // and is shown as an alert on the UI thread.
                                    Log.e("onActivityResult", "exception", e);
                                    errorMessage = "An error occured while verifying:\n\n" + e.getMessage();

                                    try { getActivity().runOnUiThread(
                                            new Runnable() {
                                                public void run() {
                                                    AppUtils.showAlert(getActivity(), "Error", errorMessage);
                                                }
                                            }); } catch (Exception | Error e2) {}
                                }
                                // Runs after both the success and the failure path, so the dialog
                                // is always taken down if the activity still exists.
                                try {
                                    getActivity().runOnUiThread(
                                            new Runnable() {
                                                public void run() {
                                                    // Hides and then dismisses the dialog, each guarded
                                                    // on its own so one failure does not skip the other.
                                                    try { pDialog.hideDialog(); } catch (Exception ex) {} catch (Error er) {}
                                                    try { pDialog.dismissDialog(); } catch (Exception ex) {} catch (Error er) {}
                                                }
                                            });
                                } catch (Exception ex) {} catch (Error er) {}
                            }
                        }).start();
            }
        }


        /**
         * Reads the shared arguments and replaces any missing object with an empty default, so
         * onCreateView and the OAuth flow never see null.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            try {
                if (getArguments()!=null) {
                    serverName = getArguments().getString("_serverfullname");
                    serverType = getArguments().getString("_servertype");
                    remoteAccount = (DataRemoteaccounts)getArguments().getSerializable("_DataRemoteaccounts");
                    remoteAccounts = (ArrayList<DataRemoteaccounts>)getArguments().getSerializable("_DataRemoteaccounts_Array");
                    saveSettings = (DataSaveSettings)getArguments().getSerializable("_DataSaveSettings");
                }
            } catch (Exception ex) {}
            if (remoteAccount==null)
                remoteAccount = new DataRemoteaccounts();
            if (saveSettings==null)
                saveSettings = new DataSaveSettings();
            if (remoteAccounts==null)
                remoteAccounts = new ArrayList<DataRemoteaccounts>();

        }



        /**
         * Returns true on error: a name that is empty after trimming, such as "   ", is rejected
         * with an alert.
         */
        public boolean validateGeneralTab() {
            try {
                if (nameEdit.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
                    return true;
                }
            } catch (Exception ex) {
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: " + ex.getMessage());
                return true;
            }

            return false;
        }

        /**
         * Compares the trimmed text to the stored name; a null stored name always counts as
         * changed, because equals(null) is false. An exception is treated as no change.
         */
        public boolean hasGeneralChanges() {
            try {
                if (!nameEdit.getText().toString().trim().equals(remoteAccount.general_name)) return true;
            } catch (Exception ex) {}

            return false;
        }


        /**
         * Runs the first half of the OAuth flow on a worker thread, because requesting the token
         * is a network call.
         */
        final class TestButtonListener implements View.OnClickListener {
            public void onClick(View v) {
                try {
                    new Thread(
                            new Runnable() {
                                public void run() {
                                    try {
                                        // create temp DataRemoteaccounts instance
                                        newRemoteAccount = new DataRemoteaccounts();
                                        newRemoteAccount.general_name = serverName;
                                        newRemoteAccount.general_remoteaccounttype = serverType;
                                        newRemoteAccount.general_uniqueid = AppUtils.randomAlphanumeric(24);

                                        GeneralTabFragment f1 = (GeneralTabFragment) getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
                                        AdvancedTabFragment f2 = (AdvancedTabFragment) getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

                                        // Copies both tabs so values entered on the Advanced tab,
                                        // including the API fields, are on the account given to
                                        // createRemoteAccount.
                                        newRemoteAccount = f1.fillGeneralSettings(newRemoteAccount);
                                        newRemoteAccount = f2.fillAdvancedSettings(newRemoteAccount);

                                        // Filling copied the typed name over the earlier one, so
                                        // the server name is set again here.
                                        newRemoteAccount.general_name = serverName;

                                        // create the remote account class
                                        EventLogger eventLogger = new EventLogger(getActivity(), saveSettings, "viewRemoteaccount" + serverType, "", remoteAccount);
                                        // Creates the remote client for the temporary account and
                                        // takes its OAuth 1.0a service.
                                        oauthManager = AccountIcons.createRemoteAccount(getActivity(), eventLogger, newRemoteAccount);
                                        oauthService = oauthManager.getOAuth1Service();
                                        // Gets the request token and the URL where the user
                                        // authorizes it; the token stays in the field for the
                                        // exchange in onActivityResult.
                                        requestToken = oauthService.getRequestToken();

                                        authUrl = oauthService.getAuthorizationUrl(requestToken);

                                        // Starting an activity is UI work, so it goes back to the
                                        // UI thread.
                                        getActivity().runOnUiThread(
                                                new Runnable() {
                                                    public void run() {
                                                        // We can now show the webinterface for the user to login into his account
                                                        Intent intent = new Intent(getActivity(), viewRemoteaccountWebview.class);
                                                        // The web view gets the temporary account, the auth
                                                        // and callback URLs, and FlickrAccount's two default
                                                        // API values under "_invisible".
                                                        intent.putExtra("_DataRemoteaccounts", newRemoteAccount);
                                                        intent.putExtra("_DataRemoteaccounts_Array", remoteAccounts);
                                                        intent.putExtra("_DataSaveSettings", saveSettings);
                                                        intent.putExtra("_url_auth", authUrl);
                                                        intent.putExtra("_url_callback", FlickrAccount.appUrl);
                                                        intent.putExtra("_invisible", new String[] {FlickrAccount.defaultApiKey, FlickrAccount.defaultApiSecret});

                                                        // Launched from the fragment, so the result comes
                                                        // back to this fragment's onActivityResult with the
                                                        // same code.
                                                        startActivityForResult(intent, requestCode);
                                                    }
                                                });


                                    } catch (Exception e) {
                                        // Network or setup failures are reported on the UI thread;
                                        // a detached fragment skips the alert.
                                        Log.e("doTest", "exception", e);
                                        errorMessage = "An error occured while verifying:\n\n" + e.getMessage();

                                        try { getActivity().runOnUiThread(
                                                new Runnable() {
                                                    public void run() {
                                                        AppUtils.showAlert(getActivity(), "Error", errorMessage);
                                                    }
                                                }); } catch (Exception | Error e2) {}
                                    }
                                }
                            }).start();
                } catch (Exception ex) {
                    // Only failures creating or starting the thread reach here; errors inside the
                    // thread are handled there.
                    Log.e("ERROR SCRIBE 1" , "AA" , ex);
                    AppUtils.showAlert(getActivity(), "Information", "Error preparing data: " + ex.getMessage());
                    return;
                }

            }
        }



    }



    /**
     * Advanced Tab
     */
    public static class AdvancedTabFragment extends Fragment {
        /**
         * Builds the views of this tab in code.
         */
        ViewFactory layoutBuilder = new ViewFactory();

        /**
         * The data to configure.
         */
        DataRemoteaccounts remoteAccount = null;


        /**
         * Text fields for the connection, folder, login and API values; the token and secret
         * fields are also filled by the General tab's OAuth flow.
         */
        EditText connectTimeoutEdit, readTimeoutEdit, startFolderEdit, tokenEdit, secretEdit,
            apiKeyEdit, apiSecretEdit, apiScopeEdit, apiCallbackEdit;
        /**
         * Checkboxes mirror the boolean account fields; two of them show or hide a section of the
         * form.
         */
        CheckBox sslVerifyCheck, followRedirectsCheck, keepAliveCheck, deleteOnlyFromSetCheck,
            customLoginCheck, customApiCheck;
        /**
         * Each spinner's position indexes the matching values array below.
         */
        Spinner photoSizeSpinner, videoSizeSpinner, displayTypeSpinner, charsetSpinner;
        /**
         * Stored values, parallel to the labels: position i shows labels[i] and saves values[i].
         * For display type, position 1 shows "Collections" and saves "collections".
         */
        String[] photoSizeValues, videoSizeValues, displayTypeValues, charsetValues;
        String[] photoSizeLabels, videoSizeLabels, displayTypeLabels, charsetLabels;
        /**
         * Sections that the custom login and custom API checkboxes show or hide.
         */
        LinearLayout apiLayout, customLoginLayout;



        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
            // Builds the scroll view and adds each section in display order; every widget is
            // prefilled from remoteAccount.
            LinearLayout rootLayout = layoutBuilder.createVerticalLayout(getActivity());
            ScrollView mScrollView = layoutBuilder.createScrollView(getActivity());
            LinearLayout mLinearLayout = layoutBuilder.createVerticalLayout(getActivity());
            mScrollView.addView(mLinearLayout);
            rootLayout.addView(mScrollView);

            // Settings done programatically
            mLinearLayout.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);



            // Both sections are created before their checkboxes so the listeners can toggle them.
            customLoginLayout = layoutBuilder.createVerticalLayout(getActivity());
            apiLayout = layoutBuilder.createVerticalLayout(getActivity());



            /*
             * Download size
             */
            mLinearLayout.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Download size"));
            mLinearLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));

            // Photo:
            mLinearLayout.addView(layoutBuilder.createTextView(getActivity(), "Photo"));

            // Photo sizes use the same text as label and value.
            photoSizeSpinner = new Spinner(getActivity());
            List<String> photoSizeIn1 = new ArrayList<String>();
            List<String> photoSizeIn2 = new ArrayList<String>();
            photoSizeIn1.add("Original"); photoSizeIn2.add("Original");
            photoSizeIn1.add("Square"); photoSizeIn2.add("Square");
            photoSizeIn1.add("Large Square"); photoSizeIn2.add("Large Square");
            photoSizeIn1.add("Thumbnail"); photoSizeIn2.add("Thumbnail");
            photoSizeIn1.add("Small"); photoSizeIn2.add("Small");
            photoSizeIn1.add("Small 320"); photoSizeIn2.add("Small 320");
            photoSizeIn1.add("Medium"); photoSizeIn2.add("Medium");
            photoSizeIn1.add("Medium 640"); photoSizeIn2.add("Medium 640");
            photoSizeIn1.add("Medium 800"); photoSizeIn2.add("Medium 800");
            photoSizeIn1.add("Large"); photoSizeIn2.add("Large");

            photoSizeLabels = photoSizeIn1.toArray(new String[0]);
            photoSizeValues = photoSizeIn2.toArray(new String[0]);

            ArrayAdapter<String> liBuilderDtype = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, photoSizeLabels);
            liBuilderDtype.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            photoSizeSpinner.setAdapter(liBuilderDtype);
            // Selects the entry equal to the stored value; with no match, such as a null value,
            // the spinner stays on position 0, "Original".
            for (int i = 0; i < photoSizeValues.length; i++) {
                if (photoSizeValues[i].equals(remoteAccount._download_size_type_photo)) {
                    photoSizeSpinner.setSelection(i);
                    break;
                }
            }
            mLinearLayout.addView(photoSizeSpinner);
            mLinearLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));


            // Video:
            mLinearLayout.addView(layoutBuilder.createTextView(getActivity(), "Video"));

            // Video sizes work the same way, defaulting to position 0, "Video Original".
            videoSizeSpinner = new Spinner(getActivity());
            List<String> videoSizeIn1 = new ArrayList<String>();
            List<String> videoSizeIn2 = new ArrayList<String>();
            videoSizeIn1.add("Video Original"); videoSizeIn2.add("Video Original");
            videoSizeIn1.add("Site MP4"); videoSizeIn2.add("Site MP4");
            videoSizeIn1.add("Mobile MP4"); videoSizeIn2.add("Mobile MP4");
            videoSizeIn1.add("HD MP4"); videoSizeIn2.add("HD MP4");

            videoSizeLabels = videoSizeIn1.toArray(new String[0]);
            videoSizeValues = videoSizeIn2.toArray(new String[0]);

            ArrayAdapter<String> liBuilderDtype2 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, videoSizeLabels);
            liBuilderDtype2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            videoSizeSpinner.setAdapter(liBuilderDtype2);
            for (int i = 0; i < videoSizeValues.length; i++) {
                if (videoSizeValues[i].equals(remoteAccount._download_size_type_video)) {
                    videoSizeSpinner.setSelection(i);
                    break;
                }
            }
            mLinearLayout.addView(videoSizeSpinner);
            mLinearLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));






            /*
             * Display type
             */
            mLinearLayout.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Display type"));

            // Labels are capitalized and values are lowercase; an unset _flickr_type leaves
            // position 0 selected, "photosets".
            displayTypeSpinner = new Spinner(getActivity());
            List<String> displayTypeIn1 = new ArrayList<String>();
            List<String> displayTypeIn2 = new ArrayList<String>();
            displayTypeIn1.add("Photosets"); displayTypeIn2.add("photosets");
            displayTypeIn1.add("Collections"); displayTypeIn2.add("collections");
            displayTypeIn1.add("Favorites"); displayTypeIn2.add("favorites");
            displayTypeIn1.add("Galleries"); displayTypeIn2.add("galleries");
            displayTypeIn1.add("Interestingness"); displayTypeIn2.add("interestingness");
            displayTypeIn1.add("Pandas"); displayTypeIn2.add("pandas");

            displayTypeLabels = displayTypeIn1.toArray(new String[0]);
            displayTypeValues = displayTypeIn2.toArray(new String[0]);

            ArrayAdapter<String> liBuilderDtype3 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, displayTypeLabels);
            liBuilderDtype3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            displayTypeSpinner.setAdapter(liBuilderDtype3);
            for (int i = 0; i < displayTypeValues.length; i++) {
                if (displayTypeValues[i].equals(remoteAccount._flickr_type)) {
                    displayTypeSpinner.setSelection(i);
                    break;
                }
            }
            mLinearLayout.addView(displayTypeSpinner);

            mLinearLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));





            /**
             * Files
             */
            mLinearLayout.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Files"));
            // Prefilled from _flickr_delete_onlyfromcurrent.
            deleteOnlyFromSetCheck = layoutBuilder.createCheckBox(getActivity(), "Delete files only from set", remoteAccount._flickr_delete_onlyfromcurrent);
            mLinearLayout.addView(deleteOnlyFromSetCheck);

            mLinearLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));





            /**
             * Charset
             */
            mLinearLayout.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Charset"));
            // Lists every charset the runtime offers, in name order, after an extra first entry.
            charsetSpinner = new Spinner(getActivity());

            List<String> charsetIn1 = new ArrayList<String>();
            SortedMap<String, Charset> charsets = Charset.availableCharsets();
            charsetIn1.add("");
            for (String cs : charsets.keySet()) {
                charsetIn1.add(cs);
            }

            charsetLabels = charsetIn1.toArray(new String[0]);
            // Both arrays come from the same list, so index i maps the same way; entry 0 is then
            // relabeled "Automatic" with the empty value. A stored "" selects Automatic, a stored
            // name selects its entry, and an unknown name stays at position 0 and is saved as "".
            charsetValues = charsetIn1.toArray(new String[0]);

            charsetLabels[0] = "Automatic";
            charsetValues[0] = "";

            ArrayAdapter<String> liBuilderDtype5 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, charsetLabels);
            liBuilderDtype5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            charsetSpinner.setAdapter(liBuilderDtype5);
            for (int i = 0; i < charsetValues.length; i++) {
                if (charsetValues[i].equals(remoteAccount._charset_name)) {
                    charsetSpinner.setSelection(i);
                    break;
                }
            }
            mLinearLayout.addView(charsetSpinner);

            mLinearLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));






            /**
             * Connection
             */
            mLinearLayout.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Connection"));

            // The three connection checkboxes map straight onto the boolean connection fields.
            keepAliveCheck = layoutBuilder.createCheckBox(getActivity(), "Enable keep connections alive", remoteAccount._connection_keepalive1);
            mLinearLayout.addView(keepAliveCheck);
            followRedirectsCheck = layoutBuilder.createCheckBox(getActivity(), "Enable follow redirects", remoteAccount._connection_followredirects1);
            mLinearLayout.addView(followRedirectsCheck);
            sslVerifyCheck = layoutBuilder.createCheckBox(getActivity(), "Enable SSL verification", remoteAccount._connection_enablesslverification1);
            mLinearLayout.addView(sslVerifyCheck);
            mLinearLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));

            mLinearLayout.addView(layoutBuilder.createTextView(getActivity(), "Connect timeout (ms)"));
            // Timeouts are edited as text, in milliseconds; fillAdvancedSettings parses them.
            connectTimeoutEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._connection_timeout1_string);
            mLinearLayout.addView(connectTimeoutEdit);
            mLinearLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));

            mLinearLayout.addView(layoutBuilder.createTextView(getActivity(), "Read timeout (ms)"));
            readTimeoutEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._connection_readtimeout1_string);
            mLinearLayout.addView(readTimeoutEdit);
            mLinearLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));

            mLinearLayout.addView(layoutBuilder.createTextView(getActivity(), "Start folder"));
            // Start folder; validateAdvancedTab requires a leading and trailing "/".
            startFolderEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._dest_startfolder );
            mLinearLayout.addView(startFolderEdit);
            mLinearLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));


            /**
             * Connect
             */
            mLinearLayout.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Connect data"));

            // The listener is attached after the checkbox is created with its stored state, so
            // building the view does not fire the alert; only a user change does.
            customLoginCheck = layoutBuilder.createCheckBox(getActivity(), "Set custom connect data", remoteAccount._login_custom);
            mLinearLayout.addView(customLoginCheck);
            customLoginCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean newstate) {
                    if (newstate == false)
                        customLoginLayout.setVisibility(View.GONE);
                    else {
                        customLoginLayout.setVisibility(View.VISIBLE);
                        AppUtils.showAlert(getActivity(), "Information", "Set the custom connect data in case the automatic connecting doesn't work. Only use if you know what you are doing.");
                    }
                }
            });


            customLoginLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
            customLoginLayout.addView(layoutBuilder.createTextView(getActivity(), "Token"));
            // Token and secret sit inside the hidden section but are filled by the OAuth flow and
            // still validated and saved while hidden.
            tokenEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._login_token );
            customLoginLayout.addView(tokenEdit);
            customLoginLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));

            customLoginLayout.addView(layoutBuilder.createTextView(getActivity(), "Secret"));
            secretEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._login_secret );
            customLoginLayout.addView(secretEdit);

            // Hidden by default and shown again only if the account already uses custom login
            // data.
            customLoginLayout.setVisibility(View.GONE);
            mLinearLayout.addView(customLoginLayout);
            if (remoteAccount._login_custom)
                customLoginLayout.setVisibility(View.VISIBLE);
            mLinearLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));


            /**
             * API
             */
            mLinearLayout.addView(layoutBuilder.createSeparatorTextView(getActivity(), "API data"));

            // Same pattern as custom login: the listener is attached after the initial state, and
            // checking the box shows the section with an alert.
            customApiCheck = layoutBuilder.createCheckBox(getActivity(), "Use custom backend API data", remoteAccount._api_custombackend1);
            mLinearLayout.addView(customApiCheck);
            customApiCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean newstate) {
                    if (newstate == false)
                        apiLayout.setVisibility(View.GONE);
                    else {
                        apiLayout.setVisibility(View.VISIBLE);
                        AppUtils.showAlert(getActivity(), "Information", "Create your own developer account and set the API information here. Only use if you know what you are doing.");
                    }
                }
            });


            apiLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
            apiLayout.addView(layoutBuilder.createTextView(getActivity(), "Key"));
            // Custom API key, secret, scope and callback, saved whether or not the section is
            // visible.
            apiKeyEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._api_key );
            apiLayout.addView(apiKeyEdit);
            apiLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));

            apiLayout.addView(layoutBuilder.createTextView(getActivity(), "Secret"));
            apiSecretEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._api_secret );
            apiLayout.addView(apiSecretEdit);
            apiLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));

            apiLayout.addView(layoutBuilder.createTextView(getActivity(), "Scope"));
            apiScopeEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._api_scope1 );
            apiLayout.addView(apiScopeEdit);
            apiLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));

            apiLayout.addView(layoutBuilder.createTextView(getActivity(), "Callback"));
            apiCallbackEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._api_callback1 );
            apiLayout.addView(apiCallbackEdit);

            // Hidden unless the account already uses a custom backend.
            apiLayout.setVisibility(View.GONE);
            mLinearLayout.addView(apiLayout);

            if (remoteAccount._api_custombackend1)
                apiLayout.setVisibility(View.VISIBLE);



            return rootLayout;
        }


        /**
         * Copies every widget value into serverClass and returns it. A timeout that parses as an
         * integer is normalized, so " 3000 " gives "3000" and "0030" gives "30"; text that does
         * not parse keeps the stored value. Any exception stops copying, leaving the fields set
         * before it with their new values.
         */
        public DataRemoteaccounts fillAdvancedSettings(DataRemoteaccounts serverClass) {
            try {
                String _connection_timeout1_string = remoteAccount._connection_timeout1_string;
                try { _connection_timeout1_string = "" + Integer.parseInt(connectTimeoutEdit.getText().toString().trim()); } catch (Exception ex) {}
                String _connection_readtimeout1_string = remoteAccount._connection_readtimeout1_string;
                try { _connection_readtimeout1_string = "" + Integer.parseInt(readTimeoutEdit.getText().toString().trim()); } catch (Exception ex) {}

                // Maps spinner positions back to stored values through the parallel arrays.
                serverClass._download_size_type_photo = photoSizeValues[photoSizeSpinner.getSelectedItemPosition()];
                serverClass._download_size_type_video = videoSizeValues[videoSizeSpinner.getSelectedItemPosition()];

                serverClass._flickr_type = displayTypeValues[displayTypeSpinner.getSelectedItemPosition()];

                serverClass._flickr_delete_onlyfromcurrent = deleteOnlyFromSetCheck.isChecked();

                serverClass._charset_name = charsetValues[charsetSpinner.getSelectedItemPosition()];

                serverClass._connection_keepalive1 = keepAliveCheck.isChecked();
                serverClass._connection_followredirects1 = followRedirectsCheck.isChecked();
                serverClass._connection_enablesslverification1 = sslVerifyCheck.isChecked();
                serverClass._connection_timeout1_string = _connection_timeout1_string;
                serverClass._connection_readtimeout1_string = _connection_readtimeout1_string;

                serverClass._dest_startfolder = startFolderEdit.getText().toString().trim();

                serverClass._login_custom = customLoginCheck.isChecked();
                serverClass._login_token = tokenEdit.getText().toString().trim();
                serverClass._login_secret = secretEdit.getText().toString().trim();


                serverClass._api_custombackend1 = customApiCheck.isChecked();
                serverClass._api_key = apiKeyEdit.getText().toString().trim();
                serverClass._api_secret = apiSecretEdit.getText().toString().trim();
                serverClass._api_scope1 = apiScopeEdit.getText().toString().trim();
                serverClass._api_callback1 = apiCallbackEdit.getText().toString().trim();
            } catch (Exception ex) {}
            return serverClass;
        }

        /**
         * Only delegates to the superclass.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
        }


        /**
         * This tab needs only the account from the shared arguments; a missing one becomes an
         * empty default.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            try {
                if (getArguments()!=null) {
                    remoteAccount = (DataRemoteaccounts)getArguments().getSerializable("_DataRemoteaccounts");
                }
            } catch (Exception ex) {}
            if (remoteAccount==null)
                remoteAccount = new DataRemoteaccounts();

        }


        /**
         * Returns true on error. The token check fails only when both token and secret are empty.
         * A start folder must start and end with "/": "/" and "/Photos/" pass, "Photos/" fails.
         */
        public boolean validateAdvancedTab() {
            try {
                if ( tokenEdit.getText().toString().trim().equals("") && secretEdit.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to connect to your account on the 'General'.");
                    return true;
                }
                if ( !startFolderEdit.getText().toString().trim().startsWith("/") || !startFolderEdit.getText().toString().trim().endsWith("/")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid start folder which starts and ends with a / on the 'Advanced' tab.");
                    return true;
                }
            } catch (Exception ex) {
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Advanced' tab: " + ex.getMessage());
                return true;
            }

            return false;
        }

        /**
         * Returns true if any widget differs from the stored account. Timeouts are compared as
         * trimmed raw text, so "03000" against a stored "3000" counts as a change. An exception,
         * such as views not yet built, yields false.
         */
        public boolean hasAdvancedChanges() {
            try {
                if (
                        !photoSizeValues[photoSizeSpinner.getSelectedItemPosition()].equals(remoteAccount._download_size_type_photo) ||
                        !videoSizeValues[videoSizeSpinner.getSelectedItemPosition()].equals(remoteAccount._download_size_type_video) ||

                        !displayTypeValues[displayTypeSpinner.getSelectedItemPosition()].equals(remoteAccount._flickr_type) ||

                        deleteOnlyFromSetCheck.isChecked() != remoteAccount._flickr_delete_onlyfromcurrent ||
                        !charsetValues[charsetSpinner.getSelectedItemPosition()].equals(remoteAccount._charset_name) ||
                        keepAliveCheck.isChecked() != remoteAccount._connection_keepalive1 ||
                        followRedirectsCheck.isChecked() != remoteAccount._connection_followredirects1 ||
                        sslVerifyCheck.isChecked() != remoteAccount._connection_enablesslverification1 ||
                        !startFolderEdit.getText().toString().trim().equals(remoteAccount._dest_startfolder) ||
                        !connectTimeoutEdit.getText().toString().trim().equals(remoteAccount._connection_timeout1_string) ||
                        !readTimeoutEdit.getText().toString().trim().equals(remoteAccount._connection_readtimeout1_string) ||

                        customLoginCheck.isChecked() != remoteAccount._login_custom ||
                        !tokenEdit.getText().toString().trim().equals(remoteAccount._login_token) ||
                        !secretEdit.getText().toString().trim().equals(remoteAccount._login_secret) ||

                        customApiCheck.isChecked() != remoteAccount._api_custombackend1 ||
                        !apiKeyEdit.getText().toString().trim().equals(remoteAccount._api_key) ||
                        !apiSecretEdit.getText().toString().trim().equals(remoteAccount._api_secret) ||
                        !apiScopeEdit.getText().toString().trim().equals(remoteAccount._api_scope1) ||
                        !apiCallbackEdit.getText().toString().trim().equals(remoteAccount._api_callback1)
                ) return true;
            } catch (Exception ex) {}

            return false;
        }



    }


}
