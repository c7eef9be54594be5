/*
 * An Android activity edits one remote account of the type keyed "internalpermission1" using two
 * tab fragments, General and Advanced, shown in a ViewPager. It reads the account, the account
 * list and the save settings from the launching intent or, after recreation, from saved state,
 * fills in defaults, and passes all three to each tab as fragment arguments. The General tab edits
 * the name and opens the system folder-tree picker; the picked URI gets a persistent read/write
 * permission and is written into the Advanced tab's URI field. Save and Test first validate both
 * tabs, then copy the tab inputs into an account object; Save returns it as the activity result,
 * while Test hands a separate copy to RemoteAccountTester. Back and Up ask before discarding
 * edits.
 */
package com.seldetra.synchronizeultimate.views.services;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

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
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.ThemeHelper;

import java.util.ArrayList;
import java.util.Date;

public class viewRemoteaccountInternalPermission extends AppCompatActivity {
    /**
     * Default action bar title, replaced by the account type's name when AccountIcons knows
     * remoteAccountTypeKey.
     */
    String title = "Internal Permission Client";

    /**
     * Type key stamped onto new accounts, used to look up the type's name and icon, and returned
     * as the "_servertype" result extra.
     */
    String remoteAccountTypeKey = "internalpermission1";
    /**
     * Account being edited; it only receives the tab inputs in saveAndFinish, so until then it
     * still holds the values the tabs started from.
     */
    DataRemoteaccounts remoteAccount = null;
    DataSaveSettings saveSettings = null;
    ArrayList<DataRemoteaccounts> remoteAccounts = null;

    ViewPager pager;
    ActionBarPagerAdapter tabPagerHelper;

    @Override
    public void onBackPressed() {
        // Back goes through the same confirmation as the Up button, so edits are never dropped
        // without asking.
        confirmAndClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before setContentView, which happens further down
        // in this method.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);

        // Intent extras come first; a failed cast or read is swallowed and leaves the field null,
        // to be defaulted below.
        try {
            if (getIntent().getExtras() != null) {
                remoteAccount = (DataRemoteaccounts) getIntent().getExtras().getSerializable("_DataRemoteaccounts");
                remoteAccounts = (ArrayList<DataRemoteaccounts>) getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
                saveSettings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }

        // On recreation the saved state, written by onSaveInstanceState, takes precedence over the
        // intent values.
        if (savedInstanceState != null) {
            try {
                remoteAccounts = (ArrayList<DataRemoteaccounts>) savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
                remoteAccount = (DataRemoteaccounts) savedInstanceState.getSerializable("_DataRemoteaccounts");
                saveSettings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {
            }
        }

        // After this block none of the three fields is null; a new account already carries the
        // type key, so even an unsaved account is typed.
        if (remoteAccounts == null)
            remoteAccounts = new ArrayList<DataRemoteaccounts>();
        if (remoteAccount == null) {
            remoteAccount = new DataRemoteaccounts();
            remoteAccount.general_remoteaccounttype = remoteAccountTypeKey;
        }
        if (saveSettings == null)
            saveSettings = new DataSaveSettings();
        // Without a known type entry the default title is kept and no icon is set.
        if (AccountIcons.getAccountTypes(this).get(remoteAccountTypeKey) != null) {
            DataRemoteAccountsTypes dratSub = AccountIcons.getAccountTypes(this).get(remoteAccountTypeKey);
            title = dratSub._remoteaccount_name1;
            getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this, dratSub._remoteaccount_type1));
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this) + title);
        // The tabs added below are action bar tabs, which only appear in tab navigation mode.
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        setSupportProgressBarIndeterminateVisibility(false);

        pager = new ViewPager(this);
        // The fragment lookups elsewhere build tags from R.id.pager and the tab position, so the
        // pager has to carry this id for them to match.
        pager.setId(R.id.pager);
        // A limit of 20 is well above the two tabs, so both fragments and their views stay alive;
        // validation, saving and the folder picker read the other tab's widgets even when it isn't
        // shown.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);

        tabPagerHelper = new ActionBarPagerAdapter(this, pager);

        // One bundle is shared by both tabs; each tab reads only the "_DataRemoteaccounts" entry
        // from it.
        Bundle bundleToPass = new Bundle();
        bundleToPass.putSerializable("_DataRemoteaccounts", remoteAccount);
        bundleToPass.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
        bundleToPass.putSerializable("_DataSaveSettings", saveSettings);

        // Tab order fixes the positions used by every lookup: General is position 0, Advanced is
        // position 1.
        tabPagerHelper.addTab(getSupportActionBar().newTab().setText("General"), GeneralTabFragment.class, bundleToPass);
        tabPagerHelper.addTab(getSupportActionBar().newTab().setText("Advanced"), AdvancedTabFragment.class, bundleToPass);

        // Restores the tab that was selected; a missing or invalid index is swallowed and the
        // default tab stays.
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
        // Item ids 1 (Save) and 2 (Test) are the values checked in onOptionsItemSelected.
        MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark),
                MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Test").setIcon(R.drawable.ic_action_about_dark),
                MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow behaves like Back.
        if (item.getItemId() == android.R.id.home) {
            confirmAndClose();
            return true;
        } else if (item.getItemId() == 1) {
            // On a validation failure the validator has already shown an alert, so the activity
            // simply stays open.
            if (!hasValidationErrors())
                saveAndFinish();
            return true;
        } else if (item.getItemId() == 2) {
            if (!hasValidationErrors())
                runTest();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // Only the activity's copy of the account is stored; the values typed into the tabs
            // live in their views.
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataRemoteaccounts", remoteAccount);
            outState.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
            outState.putSerializable("_DataSaveSettings", saveSettings);
        } catch (Exception e) {
        }
        super.onSaveInstanceState(outState);
    }

    // Returns true when one of the tabs reports an invalid input (an alert has been shown).
    public boolean hasValidationErrors() {
        // General is checked before Advanced and the check stops at the first failing tab, so at
        // most one validation alert appears; a missing fragment throws here and is reported as an
        // error.
        try {
            GeneralTabFragment f1 = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedTabFragment f2 = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            if (f1.validateGeneralTab())
                return true;
            if (f2.validateAdvancedTab())
                return true;
        } catch (Exception e) {
            AppUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
        return false;
    }

    public boolean hasUnsavedChanges() {
        // Any exception, for example a fragment that doesn't exist yet, counts as no changes, so
        // closing proceeds without a prompt.
        try {
            GeneralTabFragment f1 = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedTabFragment f2 = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            if (f1.hasGeneralChanges())
                return true;
            if (f2.hasAdvancedChanges())
                return true;
        } catch (Exception e) {
        }
        return false;
    }

    public void saveAndFinish() {
        // General is collected before Advanced into the same object; each tab only writes its own
        // fields.
        try {
            GeneralTabFragment f1 = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedTabFragment f2 = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            remoteAccount = f1.collectInto(remoteAccount);
            remoteAccount = f2.collectInto(remoteAccount);

            // The created time is set only while it is still below 1, which is the case for a new
            // account; the edited time is refreshed on every save, both in milliseconds.
            if (remoteAccount.statistics_created < 1)
                remoteAccount.statistics_created = new Date().getTime();
            remoteAccount.statistics_edited = new Date().getTime();

            // The caller receives the updated account and the type key; if anything above throws,
            // an alert is shown and the activity stays open.
            Intent resultIntent = new Intent();
            resultIntent.putExtra("_DataRemoteaccounts", remoteAccount);
            resultIntent.putExtra("_servertype", remoteAccountTypeKey);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        } catch (Exception e) {
            AppUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }

    }

    public void runTest() {
        // A fresh object is filled, so testing never changes the account that Save would return;
        // only the type key and the unique id come from the edited account.
        DataRemoteaccounts remoteAccount_test = new DataRemoteaccounts();
        try {
            remoteAccount_test.general_remoteaccounttype = remoteAccountTypeKey;
            remoteAccount_test.general_uniqueid = remoteAccount.general_uniqueid;

            GeneralTabFragment f1 = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedTabFragment f2 = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            // If collection throws, the test still runs with whatever fields were filled before
            // the failure.
            remoteAccount_test = f1.collectInto(remoteAccount_test);
            remoteAccount_test = f2.collectInto(remoteAccount_test);
        } catch (Exception e) {
        }

        RemoteAccountTester.testConnection(this, saveSettings, remoteAccount_test);
    }

    public void confirmAndClose() {
        // The dialog offers Save, which validates first and leaves the activity open if that
        // fails, or Disregard, which closes with RESULT_CANCELED; dismissing the dialog keeps the
        // user editing.
        if (hasUnsavedChanges()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (!hasValidationErrors())
                                saveAndFinish();
                        }
                    })
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            setResult(Activity.RESULT_CANCELED, null);
                            finish();
                        }
                    })
                    .setCancelable(true)
                    .create().show();
        } else {
            // With no changes the activity closes at once with RESULT_CANCELED and no result data.
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        }
    }

    /**
     * First tab: edits the account name and starts the folder-tree picker; remoteAccount holds the
     * values the tab started from, for change detection.
     */
    public static class GeneralTabFragment extends Fragment {
        ViewFactory uiBuilder = new ViewFactory();
        DataRemoteaccounts remoteAccount = null;
        /**
         * Request code that identifies the folder picker result in onActivityResult.
         */
        int requestCode = 5;

        // ui
        EditText nameEdit;

        public GeneralTabFragment() {
            new PickerDialogs();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The tab content sits in a vertical layout inside a ScrollView, with 10dp padding on
            // the left and right.
            LinearLayout mainLayout = uiBuilder.createVerticalLayout(getActivity());
            ScrollView scrollView = uiBuilder.createScrollView(getActivity());
            LinearLayout ll1 = uiBuilder.createVerticalLayout(getActivity());
            scrollView.addView(ll1);
            mainLayout.addView(scrollView);
            ll1.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

            ll1.addView(uiBuilder.createSeparatorTextView(getActivity(), "Name"));
            // The name field is seeded from the account passed in the arguments.
            nameEdit = uiBuilder.createEditText(getActivity(), remoteAccount.general_name);
            ll1.addView(nameEdit);

            ll1.addView(uiBuilder.createSpacerTextView(getActivity()));
            ll1.addView(uiBuilder.createSeparatorTextView(getActivity(), "Permission"));
            Button openFolder = uiBuilder.inflateButton(getActivity());
            openFolder.setText("Select folder");
            openFolder.setOnClickListener(new SelectFolderClickListener());
            ll1.addView(openFolder);

            return mainLayout;
        }

        /**
         * Writes the trimmed name into the given object and returns that same object; if the view
         * isn't built yet the exception is swallowed and the object comes back unchanged.
         */
        public DataRemoteaccounts collectInto(DataRemoteaccounts remoteAccount) {
            try {
                remoteAccount.general_name = nameEdit.getText().toString().trim();
            } catch (Exception e) {
            }
            return remoteAccount;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Reads the account from the arguments, falling back to an empty account so
            // onCreateView never sees null.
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
         * Starts the system folder-tree picker; ACTION_OPEN_DOCUMENT_TREE exists only from API
         * level 21, hence the version check.
         */
        final class SelectFolderClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                try {

                    if (Build.VERSION.SDK_INT < 21) {
                        AppUtils.showAlert(GeneralTabFragment.this.getActivity(), "Information", "Error, you need a newer Android version");
                        return;
                    }

                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    // Started from the fragment, so the result is delivered to this fragment's
                    // onActivityResult.
                    startActivityForResult(intent, requestCode);
                } catch (Exception e) {
                    Log.e("ERROR 1", "AA", e);
                    AppUtils.showAlert(GeneralTabFragment.this.getActivity(), "Information", "Error preparing data: " + e.getMessage());
                }
            }
        }

        // Keeps a persistent permission on the chosen tree URI and puts it into the 'Advanced' tab.
        @Override
        @SuppressLint("NewApi")
        public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
            // Only this fragment's request code is handled; any result other than RESULT_CANCELED
            // is treated as a pick, and missing data throws and is reported in the catch.
            if (requestCode == this.requestCode) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    return;
                } else {
                    try {
                        Uri path = resultIntent.getData();
                        // The persistable permission keeps read and write access to the tree after
                        // the app restarts, not only for this session.
                        getActivity().getContentResolver().takePersistableUriPermission(path, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        // The Advanced tab at position 1 is found by tag; its view is still alive
                        // because of the pager's offscreen limit.
                        AdvancedTabFragment ft1 = (AdvancedTabFragment) getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
                        ft1.uriEdit.setText(path.toString());
                        AppUtils.showAlert(getActivity(), "Information", "You're now connected to the folder.");

                        String gggg = "data:" + path.toString();
                    } catch (Exception e) {
                        Log.e("onActivityResult", "err", e);
                        AppUtils.showAlert(getActivity(), "Error", "Error receiving data: " + e.getMessage());
                    }
                }
            }
        }

        /**
         * Returns true when there is an error, after alerting; a name that is empty or only
         * whitespace fails.
         */
        public boolean validateGeneralTab() {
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
         * Typed text is trimmed before it is compared with the stored name, so surrounding spaces
         * alone aren't reported as a change when the stored name is already trimmed.
         */
        public boolean hasGeneralChanges() {
            try {
                if (!nameEdit.getText().toString().trim().equals(remoteAccount.general_name))
                    return true;
            } catch (Exception e) {
            }
            return false;
        }
    }

    /**
     * Second tab: edits parsing options, maximum file size, start folder and the folder URI;
     * remoteAccount holds the starting values for fallbacks and change detection.
     */
    public static class AdvancedTabFragment extends Fragment {
        ViewFactory uiBuilder = new ViewFactory();
        DataRemoteaccounts remoteAccount = null;

        // ui
        LinearLayout uriLayout;
        /**
         * Both sub-layouts are shown or hidden by a checkbox: maxSizeLayout by the file-hash box,
         * uriLayout by the custom-URI box.
         */
        LinearLayout maxSizeLayout;

        CheckBox parseAppsCheckBox;
        CheckBox parseHashCheckBox;

        EditText maxSizeEdit;
        EditText startFolderEdit;
        CheckBox customUriCheckBox;
        EditText uriEdit;

        @Override
        public void onDestroyView() {
            super.onDestroyView();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout mainLayout = uiBuilder.createVerticalLayout(getActivity());
            ScrollView scrollView = uiBuilder.createScrollView(getActivity());
            LinearLayout ll1 = uiBuilder.createVerticalLayout(getActivity());
            scrollView.addView(ll1);
            mainLayout.addView(scrollView);
            ll1.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

            uriLayout = uiBuilder.createVerticalLayout(getActivity());
            maxSizeLayout = uiBuilder.createVerticalLayout(getActivity());

            ll1.addView(uiBuilder.createSeparatorTextView(getActivity(), "Details"));

            parseAppsCheckBox = uiBuilder.createCheckBox(getActivity(), "Enable apps parsing", remoteAccount._other_parse_apps);
            ll1.addView(parseAppsCheckBox);

            parseHashCheckBox = uiBuilder.createCheckBox(getActivity(), "Enable file hashes", remoteAccount._other_parse_hash);
            // The listener is attached after the checkbox is created with its stored value, so it
            // doesn't fire for that initial state; the visibility is set explicitly further down.
            parseHashCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked)
                        maxSizeLayout.setVisibility(View.GONE);
                    else
                        maxSizeLayout.setVisibility(View.VISIBLE);
                }
            });
            ll1.addView(parseHashCheckBox);

            maxSizeLayout.addView(uiBuilder.createSpacerTextView(getActivity()));
            maxSizeLayout.addView(uiBuilder.createTextView(getActivity(), "Maximum file size (bytes)"));

            // The field is limited to values from 0 to 999999999999999999, which fits in a long.
            maxSizeEdit = uiBuilder.createLongEditText(getActivity(), remoteAccount._other_maxsize1, (long) 0, 999999999999999999L);
            maxSizeLayout.addView(maxSizeEdit);
            // Hidden by default, then shown if the stored account has file hashes enabled,
            // matching the checkbox's initial state.
            maxSizeLayout.setVisibility(View.GONE);
            ll1.addView(maxSizeLayout);
            if (remoteAccount._other_parse_hash)
                maxSizeLayout.setVisibility(View.VISIBLE);

            ll1.addView(uiBuilder.createSpacerTextView(getActivity()));
            ll1.addView(uiBuilder.createSeparatorTextView(getActivity(), "Connection"));
            ll1.addView(uiBuilder.createSpacerTextView(getActivity()));
            ll1.addView(uiBuilder.createTextView(getActivity(), "Start folder"));
            // The validation below requires this path to start and end with "/".
            startFolderEdit = uiBuilder.createEditText(getActivity(), remoteAccount._dest_startfolder);
            ll1.addView(startFolderEdit);

            ll1.addView(uiBuilder.createSpacerTextView(getActivity()));
            ll1.addView(uiBuilder.createSeparatorTextView(getActivity(), "URI"));

            customUriCheckBox = uiBuilder.createCheckBox(getActivity(), "Use custom URI data", remoteAccount._dest_uri_custom);
            ll1.addView(customUriCheckBox);
            customUriCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked)
                        uriLayout.setVisibility(View.GONE);
                    else
                        uriLayout.setVisibility(View.VISIBLE);
                }
            });

            uriLayout.addView(uiBuilder.createSpacerTextView(getActivity()));
            uriLayout.addView(uiBuilder.createTextView(getActivity(), "Uri"));

            // Besides typing, this field is filled by the General tab's folder picker with the
            // chosen tree URI.
            uriEdit = uiBuilder.createEditText(getActivity(), remoteAccount._dest_uri_string);
            uriLayout.addView(uriEdit);
            // Hidden by default, then shown if the stored account uses a custom URI.
            uriLayout.setVisibility(View.GONE);
            ll1.addView(uriLayout);
            if (remoteAccount._dest_uri_custom)
                uriLayout.setVisibility(View.VISIBLE);

            return mainLayout;
        }

        /**
         * The parameter shadows the field: values are written into the given object, while
         * this.remoteAccount only supplies the fallback size.
         */
        public DataRemoteaccounts collectInto(DataRemoteaccounts remoteAccount) {
            try {
                // If the text isn't a valid long, the loaded value is kept: with a stored 1024,
                // "2048" gives 2048, while "" or "12a" keep 1024.
                long _other_maxsize1 = this.remoteAccount._other_maxsize1;
                try {
                    _other_maxsize1 = Long.parseLong(maxSizeEdit.getText().toString());
                } catch (Exception e) {
                }

                remoteAccount._other_parse_apps = parseAppsCheckBox.isChecked();
                remoteAccount._other_parse_hash = parseHashCheckBox.isChecked();

                remoteAccount._other_maxsize1 = _other_maxsize1;

                remoteAccount._dest_startfolder = startFolderEdit.getText().toString().trim();
                remoteAccount._dest_uri_custom = customUriCheckBox.isChecked();
                remoteAccount._dest_uri_string = uriEdit.getText().toString().trim();
            } catch (Exception e) {
            }
            return remoteAccount;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Reads the account from the arguments, falling back to an empty account so
            // onCreateView never sees null.
            try {
                if (getArguments() != null)
                    remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
            } catch (Exception e) {
            }
            if (remoteAccount == null)
                remoteAccount = new DataRemoteaccounts();

        }

        /**
         * Returns true on the first failing check, after alerting; the max size is only required
         * while file hashes are enabled.
         */
        public boolean validateAdvancedTab() {
            try {
                if (parseHashCheckBox.isChecked()) {
                    if (maxSizeEdit.getText().toString().trim().equals("")) {
                        AppUtils.showAlert(getActivity(), "Error", "You need to enter a max size on the 'Advanced' tab.");
                        return true;
                    }
                }

                // The trimmed text has to both start and end with "/": "/" and "/sync/" pass,
                // "/sync" and "sync/" fail.
                if (!startFolderEdit.getText().toString().trim().startsWith("/") || !startFolderEdit.getText().toString().trim().endsWith("/")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid start folder which starts and ends with a / on the 'Advanced' tab.");
                    return true;
                }

                // The URI is normally set by the folder picker, so the alert points the user to
                // the General tab.
                if (uriEdit.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to select a folder on the 'General' tab.");
                    return true;
                }
            } catch (Exception e) {
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Advanced' tab: " + e.getMessage());
                return true;
            }
            return false;
        }

        public boolean hasAdvancedChanges() {
            try {

                // The same fallback as in collectInto, so text that won't parse is not reported as
                // a size change.
                long _other_maxsize1 = remoteAccount._other_maxsize1;
                try {
                    _other_maxsize1 = Long.parseLong(maxSizeEdit.getText().toString());
                } catch (Exception e) {
                }

                // Each widget is compared with the value the tab started from; the first
                // difference returns true.
                if (parseAppsCheckBox.isChecked() != remoteAccount._other_parse_apps)
                    return true;
                if (parseHashCheckBox.isChecked() != remoteAccount._other_parse_hash)
                    return true;
                if (_other_maxsize1 != remoteAccount._other_maxsize1)
                    return true;

                if (!startFolderEdit.getText().toString().trim().equals(remoteAccount._dest_startfolder))
                    return true;
                if (customUriCheckBox.isChecked() != remoteAccount._dest_uri_custom)
                    return true;
                if (!uriEdit.getText().toString().trim().equals(remoteAccount._dest_uri_string))
                    return true;

            } catch (Exception e) {
            }
            return false;
        }


    }
}
