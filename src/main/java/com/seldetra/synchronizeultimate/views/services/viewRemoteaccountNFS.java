/*
 * Provides the editor screen for one NFS remote account. onCreate loads the account, the account
 * list and the save settings from intent extras or saved state, fills in defaults for a new
 * account, and builds a ViewPager with a General tab and an Advanced tab; both tabs get the same
 * argument bundle. Each tab fragment keeps its own copy of the account as a baseline and offers
 * hasErrors, hasChanges and applyTo. The activity finds the fragments by pager tag (positions 0
 * and 1) and calls these methods for Save, Test and closing. Save returns the merged account in a
 * RESULT_OK intent, while Test builds a separate account from the form values and passes it to
 * RemoteAccountTester.
 */
package com.seldetra.synchronizeultimate.views.services;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.classes.layout.ActionBarPagerAdapter;
import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.PreferenceStore;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;

import java.util.ArrayList;
import java.util.Date;

/**
 * Activity that hosts the two tab fragments and handles the Save, Test, up and back actions. It
 * holds the account objects that travel through extras, saved state and fragment arguments.
 */
public class viewRemoteaccountNFS extends AppCompatActivity {
    ViewPager pager;
    ActionBarPagerAdapter tabsAdapter;
    PreferenceStore settings;

    /**
     * Default action bar title, used only when AccountIcons has no entry for accountType.
     */
    String title = "NFS Client";
    /**
     * Fixed type key. It is written onto new accounts, used for the AccountIcons lookup, and
     * returned as the "_servertype" extra.
     */
    String accountType = "nfs1";
    /**
     * The account being edited. onCreate makes it non-null, and save replaces it with the object
     * that both fragments have written into.
     */
    DataRemoteaccounts remoteAccount = null;
    DataSaveSettings saveSettings = null;
    /**
     * Carried unchanged through intent extras, saved instance state and the fragment argument
     * bundle.
     */
    ArrayList<DataRemoteaccounts> remoteAccounts = null;

    /**
     * Shared helper for the first-run warning dialog; its dontShowAgainBox is read when the user
     * presses OK.
     */
    PickerDialogs dialogHelper = new PickerDialogs();

    /**
     * Back goes through confirmClose, so unsaved form changes prompt the user instead of being
     * lost.
     */
    @Override
    public void onBackPressed() {
        confirmClose();
        return;
    }

    /**
     * Window setup runs before super.onCreate and setContentView because window features must be
     * requested before content is added. Data loading follows, then the action bar, then the
     * pager.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // indeterminate progress feature
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        settings = new PreferenceStore(this);

        // Extras are read first. Any failure, such as a cast error, is swallowed and leaves the
        // fields null for the defaults below to fill.
        try {
            if (getIntent().getExtras() != null) {
                remoteAccount = (DataRemoteaccounts) getIntent().getExtras().getSerializable("_DataRemoteaccounts");
                remoteAccounts = (ArrayList) getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
                saveSettings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }

        // On recreation, the values stored by onSaveInstanceState replace those from the intent.
        if (savedInstanceState != null) {
            try {
                remoteAccounts = (ArrayList) savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
                remoteAccount = (DataRemoteaccounts) savedInstanceState.getSerializable("_DataRemoteaccounts");
                saveSettings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception ee) {
            }
        }

        if (remoteAccounts == null)
            remoteAccounts = new ArrayList<DataRemoteaccounts>();

        // Only a brand-new account gets these defaults. Because the same object is handed to the
        // fragments, port 111 and buffer 128000 also become their baseline for hasChanges.
        if (remoteAccount == null) {
            remoteAccount = new DataRemoteaccounts();
            remoteAccount.general_remoteaccounttype = accountType;
            remoteAccount._dest_port1 = 111;
            remoteAccount._other_buffer1 = 128000;
            // The warning is skipped once the preference holds true. The OK handler stores the
            // checkbox state, so leaving it unticked writes false and the warning shows again next
            // time.
            if (!settings.getBoolean("nfswarning_fe24t3d", false)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Both Exception and Error are caught, so a failure to build or show
                            // the dialog does not stop onCreate.
                            AlertDialog.Builder builder = dialogHelper.createMessageDialog(viewRemoteaccountNFS.this, "Warning", "The implementation of the NFS protocol is still in beta, so it might not work as expected. Apologies.");
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog2, int which2) {
                                    // The checkbox belongs to the dialog just built by
                                    // createMessageDialog, so its state is read at click time
                                    // rather than when the dialog is built.
                                    boolean temp_checked = dialogHelper.dontShowAgainBox.isChecked();
                                    try {
                                        settings.putBoolean("nfswarning_fe24t3d", temp_checked);
                                    } catch (Exception eee) {
                                    }
                                }
                            });
                            builder.show();
                        } catch (Exception | Error e) {
                        }
                    }
                });
            }
        }

        if (saveSettings == null)
            saveSettings = new DataSaveSettings();

        // When the type is known, its display name becomes the title and its icon is set on the
        // action bar; otherwise the default title stays and no icon is set.
        if (AccountIcons.getAccountTypes(viewRemoteaccountNFS.this).get(accountType) != null) {
            DataRemoteAccountsTypes dataRemoteAccountsTypes = AccountIcons.getAccountTypes(viewRemoteaccountNFS.this).get(accountType);
            title = dataRemoteAccountsTypes._remoteaccount_name1;
            getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(viewRemoteaccountNFS.this, dataRemoteAccountsTypes._remoteaccount_type1));
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // The title is prefixed with a padding string supplied by ThemeHelper.
        getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this) + title);
        // tab navigation mode
        getSupportActionBar().setNavigationMode(2);
        setSupportProgressBarIndeterminateVisibility(false);

        // The pager is created in code, so it needs the R.id.pager id. AppUtils.getFragmentTag
        // builds the fragment tags from this id and the page position, and hasErrors, hasChanges,
        // save and test depend on those tags.
        pager = new ViewPager(this);
        pager.setId(R.id.pager);
        // With only two pages, a limit of 20 keeps both fragments and their views alive, so the
        // hidden tab can still be validated and read.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);

        tabsAdapter = new ActionBarPagerAdapter(this, pager);

        // One bundle serves both tabs. Each fragment reads "_DataRemoteaccounts" from it in
        // onCreate as its baseline account.
        Bundle saveData = new Bundle();
        saveData.putSerializable("_DataRemoteaccounts", remoteAccount);
        saveData.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
        saveData.putSerializable("_DataSaveSettings", saveSettings);
        ActionBar.Tab generalTab = getSupportActionBar().newTab();
        generalTab.setText("General");
        tabsAdapter.addTab(generalTab, GeneralFragment.class, saveData);
        ActionBar.Tab advancedTab = getSupportActionBar().newTab();
        advancedTab.setText("Advanced");
        tabsAdapter.addTab(advancedTab, AdvancedFragment.class, saveData);

        // Restores the tab saved under "tab". A bad or missing index is ignored, leaving the
        // default tab selected.
        if (savedInstanceState != null) {
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Item ids 1 (Save) and 2 (Test) are the values matched in onOptionsItemSelected.
     */
    @Override
    @SuppressLint("NewApi")
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark),
                MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Test").setIcon(R.drawable.ic_action_about_dark),
                MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    /**
     * Up behaves like back. Save and Test run only when hasErrors is false; hasErrors shows its
     * own alert when it returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            confirmClose();
        } else if (item.getItemId() == 1) {
            if (!hasErrors()) {
                save();
            }
        } else if (item.getItemId() == 2) {
            if (!hasErrors()) {
                test();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Stores the tab index and the three objects as the activity holds them. The form contents
     * belong to the fragments, not to these fields.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataRemoteaccounts", remoteAccount);
            outState.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
            outState.putSerializable("_DataSaveSettings", saveSettings);
        } catch (Exception e) {
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Checks General before Advanced and returns at the first failure, so at most one fragment
     * alert appears. If a fragment cannot be found, the resulting exception is reported as a
     * validation error and true is returned, which blocks save and test.
     */
    public boolean hasErrors() {
        try {
            GeneralFragment fragment0 = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedFragment fragment1 = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            if (fragment0.hasErrors())
                return true;
            if (fragment1.hasErrors())
                return true;
            return false;
        } catch (Exception e) {
            AppUtils.showAlert(viewRemoteaccountNFS.this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
    }

    /**
     * Same lookup as hasErrors, but any exception returns false. In that case confirmClose closes
     * the screen without asking.
     */
    public boolean hasChanges() {
        try {
            GeneralFragment fragment0 = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedFragment fragment1 = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            if (fragment0.hasChanges())
                return true;
            if (fragment1.hasChanges())
                return true;
            return false;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Both fragments write into the same object, General first and then Advanced, and each sets
     * its own fields. For a new account statistics_created is 0, so it becomes the current time in
     * milliseconds; statistics_edited is updated on every save. The result intent carries the
     * merged account plus the type key, and the activity finishes.
     */
    public void save() {
        try {
            GeneralFragment fragment0 = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedFragment fragment1 = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            remoteAccount = fragment0.applyTo(remoteAccount);
            remoteAccount = fragment1.applyTo(remoteAccount);

            if (remoteAccount.statistics_created < 1)
                remoteAccount.statistics_created = new Date().getTime();
            remoteAccount.statistics_edited = new Date().getTime();
            Intent resultIntent = new Intent();
            resultIntent.putExtra("_DataRemoteaccounts", remoteAccount);
            resultIntent.putExtra("_servertype", accountType);
            setResult(RESULT_OK, resultIntent);
            finish();
        } catch (Exception e) {
            AppUtils.showAlert(viewRemoteaccountNFS.this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

    /**
     * Builds a fresh account rather than modifying remoteAccount, so testing never alters the
     * object that save will return. Only the type and unique id are copied; everything else comes
     * from the two forms.
     */
    public void test() {
        DataRemoteaccounts remoteaccounts = new DataRemoteaccounts();
        try {
            remoteaccounts.general_remoteaccounttype = accountType;
            remoteaccounts.general_uniqueid = remoteAccount.general_uniqueid;
            GeneralFragment fragment0 = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedFragment fragment1 = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            remoteaccounts = fragment0.applyTo(remoteaccounts);
            remoteaccounts = fragment1.applyTo(remoteaccounts);
        } catch (Exception ee) {
        }

        RemoteAccountTester.testConnection(viewRemoteaccountNFS.this, saveSettings, remoteaccounts);
    }

    /**
     * With unsaved changes, the user picks Save, which validates first, or Disregard, which
     * cancels. Without changes, the activity finishes with RESULT_CANCELED right away.
     */
    public void confirmClose() {
        if (hasChanges()) {
            new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // If validation fails, the dialog closes and the activity stays open,
                            // with the alert from hasErrors showing.
                            if (!hasErrors()) {
                                save();
                            }
                            return;
                        }
                    })
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            setResult(RESULT_CANCELED, null);
                            finish();
                        }
                    })
                    .setCancelable(true)
                    .create().show();
        } else {
            setResult(RESULT_CANCELED, null);
            finish();
        }
        return;
    }


    /**
     * General tab: name, host with network discovery, port, and login. remoteAccount is the
     * baseline copy from the fragment arguments; applyTo writes into whatever account the caller
     * passes in.
     */
    public static class GeneralFragment extends Fragment {
        ViewFactory layoutHelper = new ViewFactory();
        PickerDialogs dialogHelper = new PickerDialogs();
        DataRemoteaccounts remoteAccount = null;

        EditText nameEdit;
        EditText hostEdit;
        EditText portEdit;
        CheckBox anonymousCheck;
        /**
         * Holds the username and password fields and is hidden while anonymous login is checked.
         */
        LinearLayout loginLayout;
        EditText usernameEdit;
        EditText passwordEdit;

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        /**
         * Builds an outer LinearLayout, then a ScrollView, then a padded inner LinearLayout.
         * loginLayout is created early so the checkbox listener can refer to it, but it is added
         * after the checkbox so it appears below it.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout viewgroup0 = layoutHelper.createLinearLayout(getActivity());

            ScrollView viewgroup01 = layoutHelper.createScrollView(getActivity());
            LinearLayout viewgroup = layoutHelper.createLinearLayout(getActivity());
            viewgroup01.addView(viewgroup);
            viewgroup0.addView(viewgroup01);

            viewgroup.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);
            loginLayout = layoutHelper.createLinearLayout(getActivity());

            viewgroup.addView(layoutHelper.createHeader(getActivity(), "Name"));
            nameEdit = layoutHelper.createEditText(getActivity(), remoteAccount.general_name);
            viewgroup.addView(nameEdit);

            viewgroup.addView(layoutHelper.createSpacer(getActivity()));

            viewgroup.addView(layoutHelper.createHeader(getActivity(), "Connection"));
            viewgroup.addView(layoutHelper.createSpacer(getActivity()));

            viewgroup.addView(layoutHelper.createLabel(getActivity(), "Host"));

            // The host row is inflated from a layout that pairs an EditText with a button; the
            // button opens the discovery dialog.
            View returnCustom = (inflater.inflate(R.layout.part_edittextbutton1, container, false));
            hostEdit = (EditText) returnCustom.findViewById(R.id.EditText01);
            hostEdit.setText(remoteAccount._dest_host);
            ((Button) returnCustom.findViewById(R.id.Button01)).setText("Search");
            ((Button) returnCustom.findViewById(R.id.Button01)).setOnClickListener(new DiscoverClickListener());
            viewgroup.addView(returnCustom);

            viewgroup.addView(layoutHelper.createSpacer(getActivity()));

            viewgroup.addView(layoutHelper.createLabel(getActivity(), "Port"));
            // The bounds 1 and 999999 are passed to createNumberEditText; hasErrors separately
            // rejects ports of 0 or below.
            portEdit = layoutHelper.createNumberEditText(getActivity(), remoteAccount._dest_port1, 1, 999999);
            viewgroup.addView(portEdit);

            viewgroup.addView(layoutHelper.createSpacer(getActivity()));

            viewgroup.addView(layoutHelper.createHeader(getActivity(), "Login"));
            anonymousCheck = layoutHelper.createCheckBox(getActivity(), "Enable anonymous login", remoteAccount._login_anonymous);
            viewgroup.addView(anonymousCheck);
            // Checking anonymous hides the credential fields, and unchecking shows them again. The
            // stored values are kept either way and are still copied by applyTo.
            anonymousCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                    if (arg1) {
                        loginLayout.setVisibility(View.GONE);
                    } else {
                        loginLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
            loginLayout.addView(layoutHelper.createSpacer(getActivity()));

            loginLayout.addView(layoutHelper.createLabel(getActivity(), "Username"));
            usernameEdit = layoutHelper.createEditText(getActivity(), remoteAccount._login_username);
            loginLayout.addView(usernameEdit);

            loginLayout.addView(layoutHelper.createSpacer(getActivity()));

            loginLayout.addView(layoutHelper.createLabel(getActivity(), "Password"));
            passwordEdit = layoutHelper.createEditText(getActivity(), remoteAccount._login_password);
            passwordEdit.setInputType(129);
            loginLayout.addView(passwordEdit);

            // The listener fires only on later changes, so the initial visibility is set here from
            // the stored anonymous flag.
            loginLayout.setVisibility(View.GONE);
            viewgroup.addView(loginLayout);
            if (!remoteAccount._login_anonymous)
                loginLayout.setVisibility(View.VISIBLE);

            return viewgroup0;
        }

        /**
         * Copies every General field onto the given account and returns that same object. A port
         * that does not parse falls back to the baseline port; for example, an empty field on a
         * new account gives 111. If an exception occurs, the fields copied before it stay set.
         */
        public DataRemoteaccounts applyTo(DataRemoteaccounts remoteaccounts) {
            try {

                int temp_port = remoteAccount._dest_port1;
                try {
                    temp_port = Integer.parseInt(portEdit.getText().toString().trim());
                } catch (Exception eeee) {
                }

                remoteaccounts.general_name = nameEdit.getText().toString().trim();
                remoteaccounts._dest_host = hostEdit.getText().toString().trim();
                remoteaccounts._dest_port1 = temp_port;
                remoteaccounts._login_anonymous = anonymousCheck.isChecked();
                remoteaccounts._login_username = usernameEdit.getText().toString().trim();
                remoteaccounts._login_password = passwordEdit.getText().toString().trim();
            } catch (Exception e) {
            }
            return remoteaccounts;
        }

        /**
         * Runs before onCreateView, so remoteAccount is never null when the views read it. Without
         * arguments, it is an empty account.
         */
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
         * Checks in order: name not empty, host not empty, host without '/', port not empty, port
         * above 0. For example, a port of "0" parses to 0 and fails the last check. Only the first
         * failing rule is reported, and any exception counts as an error.
         */
        public boolean hasErrors() {
            try {
                if (nameEdit.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
                    return true;
                } else if (hostEdit.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid host on the 'General' tab.");
                    return true;
                } else if (hostEdit.getText().toString().trim().contains("/")) {
                    AppUtils.showAlert(getActivity(), "Error", "The host can not contain '/' on the 'General' tab.");
                    return true;
                } else if (portEdit.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid port on the 'General' tab.");
                    return true;
                } else {
                    int temp_port = remoteAccount._dest_port1;
                    try {
                        temp_port = Integer.parseInt(portEdit.getText().toString());
                    } catch (Exception eeee) {
                    }
                    if (temp_port <= 0) {
                        AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid port on the 'General' tab.");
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
         * Compares the trimmed form values with the baseline account field by field and returns at
         * the first difference. The port is parsed the same way as in applyTo. An exception
         * returns false.
         */
        public boolean hasChanges() {
            try {

                int temp_port = remoteAccount._dest_port1;
                try {
                    temp_port = Integer.parseInt(portEdit.getText().toString().trim());
                } catch (Exception eeee) {
                }

                if (!nameEdit.getText().toString().trim().equals(remoteAccount.general_name))
                    return true;
                if (!hostEdit.getText().toString().trim().equals(remoteAccount._dest_host))
                    return true;
                if (temp_port != remoteAccount._dest_port1)
                    return true;
                if (anonymousCheck.isChecked() != remoteAccount._login_anonymous)
                    return true;
                if (!usernameEdit.getText().toString().trim().equals(remoteAccount._login_username))
                    return true;
                if (!passwordEdit.getText().toString().trim().equals(remoteAccount._login_password))
                    return true;

                return false;
            } catch (Exception e) {
            }
            return false;
        }

        /**
         * Holds the currently shown discovery dialog so the item click and button handlers can
         * dismiss it. It is replaced each time showDiscoverDialog runs.
         */
        AlertDialog discoverDialog = null;

        /**
         * Button handler on the host row; it only opens the discovery dialog.
         */
        final class DiscoverClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                showDiscoverDialog();
            }
        }

        /**
         * Opens a Bonjour browse dialog for the "_nfs._tcp.local." service type through
         * dialogHelper, which also exposes the list view and the found items.
         */
        public void showDiscoverDialog() {
            AlertDialog.Builder builder = dialogHelper.createBonjourDialog(getActivity(), "NFS Servers", "_nfs._tcp.local.");
            // Set after createBonjourDialog, so it targets the list of the dialog just built.
            dialogHelper.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> a, View v, int pos, long id) {
                    if (discoverDialog != null) {
                        try {
                            discoverDialog.dismiss();
                        } catch (Exception ee) {
                        }
                    }

                    try {
                        // The clicked row position is used as the index into bonjourItems. The
                        // name is filled only when the field is empty, the host only when the
                        // entry has one, and the port only when it is not 0, so existing values
                        // are kept otherwise.
                        DataOther ds = dialogHelper.bonjourItems.get(pos);
                        if (nameEdit.getText().toString().trim().equals(""))
                            nameEdit.setText(ds._bonjourlist_name);
                        if (!ds._bonjourlist_hostaddress.equals(""))
                            hostEdit.setText(ds._bonjourlist_hostaddress);
                        if (ds._bonjourlist_port != 0)
                            portEdit.setText("" + ds._bonjourlist_port);
                    } catch (Exception e) {
                    }

                }
            });

            // Refresh dismisses the current dialog, stops discovery, and then calls this method
            // again to build a new dialog that starts a new search.
            builder.setPositiveButton("Refresh", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog2, int which2) {
                    if (discoverDialog != null) {
                        try {
                            discoverDialog.dismiss();
                        } catch (Exception ee) {
                        }
                    }

                    dialogHelper.stopDiscovery();
                    showDiscoverDialog();
                }
            });
            // Close and cancel also stop discovery, so the search does not keep running after the
            // dialog is gone.
            builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog2, int which2) {
                    if (discoverDialog != null) {
                        try {
                            discoverDialog.dismiss();
                        } catch (Exception ee) {
                        }
                    }

                    dialogHelper.stopDiscovery();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog2) {
                    dialogHelper.stopDiscovery();
                }
            });
            // builder.show returns the dialog, which is stored for the handlers above. If showing
            // fails, the previous reference remains.
            try {
                discoverDialog = builder.show();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Advanced tab: buffer size, NFS version, transport, force-mount flag and start folder. It
     * follows the same baseline and applyTo pattern as the General tab.
     */
    public static class AdvancedFragment extends Fragment {
        ViewFactory layoutHelper = new ViewFactory();
        DataRemoteaccounts remoteAccount = null;

        EditText bufferEdit;
        Spinner protocolSpinner;
        /**
         * Parallel arrays: the label at index i is shown in the spinner, and the value at the same
         * index is what gets stored.
         */
        String[] protocolLabels;
        String[] protocolValues;
        Spinner udpTcpSpinner;
        String[] udpTcpLabels;
        /**
         * The empty string is the stored value for "Auto".
         */
        String[] udpTcpValues;
        CheckBox forceMountCheck;

        EditText startFolderEdit;

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout viewgroup0 = layoutHelper.createLinearLayout(getActivity());

            ScrollView viewgroup01 = layoutHelper.createScrollView(getActivity());
            LinearLayout viewgroup = layoutHelper.createLinearLayout(getActivity());
            viewgroup01.addView(viewgroup);
            viewgroup0.addView(viewgroup01);

            viewgroup.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

            viewgroup.addView(layoutHelper.createHeader(getActivity(), "Buffer (bytes)"));
            // The bounds 0 and 999999 are passed to createNumberEditText; hasErrors only checks
            // that the field is not empty.
            bufferEdit = layoutHelper.createNumberEditText(getActivity(), remoteAccount._other_buffer1, 0, 999999);
            viewgroup.addView(bufferEdit);
            viewgroup.addView(layoutHelper.createSpacer(getActivity()));

            viewgroup.addView(layoutHelper.createHeader(getActivity(), "Protocol"));
            protocolSpinner = new Spinner(getActivity());
            protocolLabels = new String[]{"V2", "V3"};
            protocolValues = new String[]{"v2", "v3"};
            ArrayAdapter<String> protocolSpinnerArrayAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, protocolLabels);
            protocolSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            protocolSpinner.setAdapter(protocolSpinnerArrayAdapter);
            // Selects the entry whose value matches the stored protocol. If none matches, the
            // spinner keeps its default position 0, which is "V2".
            for (int i = 0; i < protocolValues.length; i++) {
                if (protocolValues[i].equals(remoteAccount._nfs_protocol)) {
                    protocolSpinner.setSelection(i);
                    break;
                }
            }
            viewgroup.addView(protocolSpinner);

            viewgroup.addView(layoutHelper.createSpacer(getActivity()));

            viewgroup.addView(layoutHelper.createHeader(getActivity(), "UDP or TCP"));
            udpTcpSpinner = new Spinner(getActivity());
            udpTcpLabels = new String[]{"Auto", "TCP", "UDP"};
            udpTcpValues = new String[]{"", "tcp", "udp"};
            ArrayAdapter<String> udpTcpSpinnerArrayAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, udpTcpLabels);
            udpTcpSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            udpTcpSpinner.setAdapter(udpTcpSpinnerArrayAdapter);
            // Same matching for the transport. With no match, position 0 ("Auto", value "") stays
            // selected.
            for (int i = 0; i < udpTcpValues.length; i++) {
                if (udpTcpValues[i].equals(remoteAccount._nfs_udptcp)) {
                    udpTcpSpinner.setSelection(i);
                    break;
                }
            }
            viewgroup.addView(udpTcpSpinner);

            viewgroup.addView(layoutHelper.createSpacer(getActivity()));

            viewgroup.addView(layoutHelper.createHeader(getActivity(), "Mount protocol"));
            forceMountCheck = layoutHelper.createCheckBox(getActivity(), "Force mount protocol", remoteAccount._nfs_forcemountprotocol);
            viewgroup.addView(forceMountCheck);
            viewgroup.addView(layoutHelper.createSpacer(getActivity()));

            viewgroup.addView(layoutHelper.createHeader(getActivity(), "Connection"));
            viewgroup.addView(layoutHelper.createSpacer(getActivity()));

            viewgroup.addView(layoutHelper.createLabel(getActivity(), "Start folder"));
            startFolderEdit = layoutHelper.createEditText(getActivity(), remoteAccount._dest_startfolder);
            viewgroup.addView(startFolderEdit);

            return viewgroup0;
        }

        /**
         * Maps each spinner position back through its value array, so position 1 of the protocol
         * spinner stores "v3". The buffer falls back to the baseline when it does not parse; for
         * example, "abc" on a new account gives 128000.
         */
        public DataRemoteaccounts applyTo(DataRemoteaccounts remoteaccounts) {
            try {
                int temp_buffer = remoteAccount._other_buffer1;
                try {
                    temp_buffer = Integer.parseInt(bufferEdit.getText().toString().trim());
                } catch (Exception eeee) {
                }
                remoteaccounts._other_buffer1 = temp_buffer;
                remoteaccounts._nfs_protocol = protocolValues[protocolSpinner.getSelectedItemPosition()];
                remoteaccounts._nfs_udptcp = udpTcpValues[udpTcpSpinner.getSelectedItemPosition()];
                remoteaccounts._nfs_forcemountprotocol = forceMountCheck.isChecked();
                remoteaccounts._dest_startfolder = startFolderEdit.getText().toString().trim();
            } catch (Exception e) {
            }
            return remoteaccounts;
        }

        /**
         * Runs before onCreateView, so remoteAccount is non-null when the spinners look up the
         * stored values.
         */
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
         * Requires a non-empty buffer and a trimmed start folder that begins and ends with "/".
         * For example, "/" and "/data/" pass, while "/data" and "" fail. Any exception is reported
         * and counts as an error.
         */
        public boolean hasErrors() {
            try {
                if (bufferEdit.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a buffer on the 'Advanced' tab.");
                    return true;
                } else {
                    if (startFolderEdit.getText().toString().trim().startsWith("/") && startFolderEdit.getText().toString().trim().endsWith("/")) {
                        return false;
                    } else {
                        AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid start folder which starts and ends with a / on the 'Advanced' tab.");
                        return true;
                    }
                }
            } catch (Exception e) {
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Advanced' tab: " + e.getMessage());
                return true;
            }
        }

        /**
         * Compares the buffer, both spinner values, the checkbox and the start folder with the
         * baseline, returning true at the first difference. An exception returns false.
         */
        public boolean hasChanges() {
            try {
                int temp_buffer = remoteAccount._other_buffer1;
                try {
                    temp_buffer = Integer.parseInt(bufferEdit.getText().toString());
                } catch (Exception eeee) {
                }

                if (temp_buffer != remoteAccount._other_buffer1)
                    return true;
                if (!protocolValues[protocolSpinner.getSelectedItemPosition()].equals(remoteAccount._nfs_protocol))
                    return true;
                if (!udpTcpValues[udpTcpSpinner.getSelectedItemPosition()].equals(remoteAccount._nfs_udptcp))
                    return true;
                if (forceMountCheck.isChecked() != remoteAccount._nfs_forcemountprotocol)
                    return true;
                if (!startFolderEdit.getText().toString().trim().equals(remoteAccount._dest_startfolder))
                    return true;

                return false;
            } catch (Exception e) {
            }
            return false;
        }
    }


}
