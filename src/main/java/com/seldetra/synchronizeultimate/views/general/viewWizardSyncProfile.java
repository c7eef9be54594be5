/*
 * Runs a four-page wizard that builds one sync profile. The activity loads or creates the profile,
 * seeding default notification rules for a new one, and hands it to a single fragment. The
 * fragment binds to the app service and builds its pages only once that service connects, because
 * the account lists come from it. Back, next and finish buttons move a page counter after the
 * current page validates, while the apply methods copy widget values into the profile and the fill
 * methods copy a profile back into the widgets. Results from the account editor, file browser and
 * advanced editor arrive through onActivityResult, and finishing returns the profile to the caller
 * as the activity result.
 */
package com.seldetra.synchronizeultimate.views.general;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.callbacks.ChooserCallback;
import com.seldetra.synchronizeultimate.classes.layout.FloatingActionButton;
import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.accounts.PurchaseManager;
import com.seldetra.synchronizeultimate.adapters.RemoteAccountSpinnerAdapter;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.SettingsStorage;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofilesNotification;
import com.seldetra.synchronizeultimate.serviceAll;
import com.seldetra.synchronizeultimate.viewStart1;
import com.seldetra.synchronizeultimate.views.filemanager.viewFileManagerBrowse;
import com.seldetra.synchronizeultimate.views.syncprofile.viewSyncProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Activity shell around the wizard fragment; it owns the profile handed in by the caller and the
 * purchase helper whose quota check the fragment consults before letting the user add another
 * account.
 */
public class viewWizardSyncProfile extends AppCompatActivity {
    /**
     * Stays null until onCreate fills it from the intent, from saved state, or with a fresh
     * profile; by the time the fragment is created it is never null.
     */
    DataSyncprofiles profile = null;
    public PurchaseManager activityResultHelper;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The purchase helper gets the first look at every result and a true return means it
        // consumed it; only otherwise does super run, which is where results of requests started
        // by the fragment are passed on to it.
        if (activityResultHelper.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        activityResultHelper = new PurchaseManager(this, this);

        try {
            // Any failure here, such as a wrong type under the key, is swallowed and leaves
            // profile null so the new-profile branch below runs.
            if(getIntent().getExtras()!=null) profile = (DataSyncprofiles) getIntent().getExtras().getSerializable("_DataSyncprofiles");
        } catch (Exception e) {}
        // A profile found in saved state replaces the one from the intent, so a recreated activity
        // resumes that copy instead of the caller's original.
        if(savedInstanceState!=null){ try { DataSyncprofiles savedProfile = (DataSyncprofiles) savedInstanceState.getSerializable("_DataSyncprofiles"); if (savedProfile!=null) profile = savedProfile; } catch (Exception e) {} }

        if (profile==null) {
            // A brand-new profile gets five notification rules, all for the "stopped" event;
            // profiles passed in by the caller keep their own rules untouched.
            profile = new DataSyncprofiles();
            
                // First rule matches a run that was allowed, did work, and had neither a cancel
                // nor an error, and reports "Completed".
                DataSyncprofilesNotification mDatanotification = new DataSyncprofilesNotification();
                    mDatanotification.general_uniqueid = "notifas3278ry94r43";
                    mDatanotification.general_type = "stopped";
                    mDatanotification.general_syncprofile_did_cancelled = "no";
                    mDatanotification.general_syncprofile_did_error = "no";
                    mDatanotification.general_syncprofile_did_something = "yes";
                    mDatanotification.general_syncprofile_did_allowedtorun = "yes";
                    mDatanotification.general_rule = "notification";
                    mDatanotification.general_notif_line1 = "%syncprofile_name%";
                    mDatanotification.general_notif_line2 = "Completed";
                    profile.general_data_notifications.add(mDatanotification);
                // Second rule matches a cancelled run without error and reports "Cancelled";
                // fields not set here keep whatever default the notification class gives them.
                mDatanotification = new DataSyncprofilesNotification();
                    mDatanotification.general_uniqueid = "notifewhj9r23r7";
                    mDatanotification.general_type = "stopped";
                    mDatanotification.general_syncprofile_did_cancelled = "yes";
                    mDatanotification.general_syncprofile_did_error = "no";
                    mDatanotification.general_rule = "notification";
                    mDatanotification.general_notif_line1 = "%syncprofile_name%";
                    mDatanotification.general_notif_line2 = "Cancelled";
                    profile.general_data_notifications.add(mDatanotification);
                // Third rule matches a run with an error that was not cancelled and reports
                // "Error".
                mDatanotification = new DataSyncprofilesNotification();
                    mDatanotification.general_uniqueid = "notifewhj9r23r7";
                    mDatanotification.general_type = "stopped";
                    mDatanotification.general_syncprofile_did_error = "yes";
                    mDatanotification.general_syncprofile_did_cancelled = "no";
                    mDatanotification.general_rule = "notification";
                    mDatanotification.general_notif_line1 = "%syncprofile_name%";
                    mDatanotification.general_notif_line2 = "Error";
                    profile.general_data_notifications.add(mDatanotification);
                // Fourth rule matches an allowed run that did nothing, with no error and no
                // cancel, and reports "Did nothing".
                mDatanotification = new DataSyncprofilesNotification();
                    mDatanotification.general_uniqueid = "notifewhj657yjhu";
                    mDatanotification.general_type = "stopped";
                    mDatanotification.general_syncprofile_did_something = "no";
                    mDatanotification.general_syncprofile_did_error = "no";
                    mDatanotification.general_syncprofile_did_cancelled = "no";
                    mDatanotification.general_syncprofile_did_allowedtorun = "yes";
                    mDatanotification.general_rule = "notification";
                    mDatanotification.general_notif_line1 = "%syncprofile_name%";
                    mDatanotification.general_notif_line2 = "Did nothing";
                    profile.general_data_notifications.add(mDatanotification);
                // Fifth rule matches only on the run not being allowed and reports "Not allowed",
                // whatever the other outcome fields would be.
                mDatanotification = new DataSyncprofilesNotification();
                    mDatanotification.general_uniqueid = "notifew5yhgrt";
                    mDatanotification.general_type = "stopped";
                    mDatanotification.general_syncprofile_did_allowedtorun = "no";
                    mDatanotification.general_rule = "notification";
                    mDatanotification.general_notif_line1 = "%syncprofile_name%";
                    mDatanotification.general_notif_line2 = "Not allowed";
                    profile.general_data_notifications.add(mDatanotification);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // The title is prefixed with the padding string ThemeHelper returns for this activity.
        getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this) + "Wizard");
        
        //open fragment
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The fragment replaces the whole content area and receives the profile through its
        // arguments; the tag lets it be found again in the fragment manager.
        ft.replace(android.R.id.content, SimpleWizardFragment.newInstance(profile), "simplewizard");
        ft.commit();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up navigation behaves like back and never calls setResult, so the caller gets the
            // default cancelled result and no profile.
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Holds the wizard pages and all their widgets. It stays inert until the service connects: the
     * widget fields it reads in validate, apply and fill stay null until buildPage1 to buildPage4
     * run, and those methods swallow the resulting exceptions.
     */
    public static class SimpleWizardFragment extends Fragment {
        ViewFactory layoutHelper = new ViewFactory();
        PickerDialogs dialogHelper = new PickerDialogs();
        /**
         * Set in onServiceConnected and cleared on disconnect; loadAccountItems, the account
         * picker and the result handlers all read its account list and settings.
         */
        serviceAll service = null;
        DataSyncprofiles profile = null;
        FloatingActionButton finishButton = null;
        /**
         * Ranges from 1 to 4; the back button is hidden on page 1 and the next button on page 4,
         * so the counter cannot leave that range through the buttons.
         */
        int currentPage = 1;
        
        ProgressBar progressBar;
        LinearLayout page1Layout, page2Layout, page3Layout, page4Layout;
        
        // Page 1 - Profile name
        EditText nameEdit;
        
        // Page 2 - Left account
        Spinner leftAccountSpinner;
        EditText leftFolderEdit;
        /**
         * Shared by both account spinners' adapters; index 0 is always the "--Select--"
         * placeholder with a null account, which the validators and listeners rely on.
         */
        ArrayList<RemoteAccountSpinnerAdapter.RemoteAccountSpinnerItem> accountItems = new ArrayList<RemoteAccountSpinnerAdapter.RemoteAccountSpinnerItem>();
        
        // Page 3 - Right account
        Spinner rightAccountSpinner;
        EditText rightFolderEdit;
        
        // Page 4 - Simple options
        public Spinner syncTypeSpinner;
        public String[] syncTypeLabels, syncTypeValues;
        
        // Navigation buttons
        FloatingActionButton backButton = null;
        FloatingActionButton nextButton = null;

        /**
         * Records which side, "left" or "right", an add-account or browse result belongs to; it is
         * reset to "" once that result has been applied.
         */
        String pendingSide = "";
        /**
         * Counts onItemSelected callbacks of the left spinner so the first one, from the selection
         * made while the page is built, can be ignored.
         */
        public int leftSelectCount = 0;

        /**
         * Request codes for the account editor and the file browser; together with requestAdvanced
         * they must stay distinct because onActivityResult routes on them.
         */
        int requestAddAccount = 6;
        int requestBrowse = 343;

        /**
         * Passes the profile through the fragment arguments, where onActivityCreated reads it
         * back.
         */
        static SimpleWizardFragment newInstance(DataSyncprofiles c) {
            SimpleWizardFragment f = new SimpleWizardFragment();
            Bundle args = new Bundle();
            args.putSerializable("_DataSyncprofiles", c);
            f.setArguments(args);
            return f;
        }

        ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // Runs once per binding; every page-building step below depends on service being
                // set first.
                com.seldetra.synchronizeultimate.LocalBinder b = (com.seldetra.synchronizeultimate.LocalBinder) binder;
                service = b.getService();

                // accountItems must be loaded before pages 2 and 3 are built, because those pages
                // attach adapters to it and preselect the profile's accounts by scanning it;
                // updatePageVisibility comes last so page 1 shows only after all pages exist.
                loadAccountItems();
                buildPage1();
                buildPage2();
                buildPage3();
                buildPage4();
                updatePageVisibility();
            }
            @Override
            public void onServiceDisconnected(ComponentName className) {
                service = null;
            }
        };

        @Override
        public void onDestroyView(){
            try {
                // Unbinding throws if the bind never succeeded; that case is swallowed so teardown
                // continues.
                getActivity().unbindService(serviceConnection);
            } catch (Exception e) {}
            
            try {
                // The three floating buttons are removed from the activity's content view rather
                // than from the fragment's own layout, so they are cleared here explicitly when
                // the view is destroyed.
                ViewGroup layout = (ViewGroup) getActivity().findViewById(android.R.id.content);
                layout.removeView(backButton);
                layout.removeView(nextButton);
                layout.removeView(finishButton);
            } catch (Exception e) {}

            super.onDestroyView();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // A scrolling column holds the progress bar followed by the four page containers; only
            // one page is visible at a time.
            LinearLayout layout = layoutHelper.createVerticalLayout(getActivity());

            ScrollView scrollView = layoutHelper.createScrollView(getActivity());
            LinearLayout scrollLayout = layoutHelper.createVerticalLayout(getActivity());
            scrollView.addView(scrollLayout);
            layout.addView(scrollView);
            scrollLayout.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);
            
            // Progress bar at top
            View progressView = inflater.inflate(R.layout.part_progressbar1, scrollLayout, false);
            progressBar = (ProgressBar) progressView.findViewById(R.id.progress1);
                // The bar runs from 0 to 100 and updatePageVisibility sets it according to the
                // current page.
                progressBar.setMax(100);
                progressBar.setProgress(0);
                progressBar.setPadding(0, AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10));
            scrollLayout.addView(progressView);
            
            // Create page layouts
            page1Layout = layoutHelper.createVerticalLayout(getActivity());
            page2Layout = layoutHelper.createVerticalLayout(getActivity());
            page3Layout = layoutHelper.createVerticalLayout(getActivity());
            page4Layout = layoutHelper.createVerticalLayout(getActivity());

            // All pages start hidden and stay empty until the service connects and the build
            // methods fill them.
            page1Layout.setVisibility(View.GONE);
            scrollLayout.addView(page1Layout);
            page2Layout.setVisibility(View.GONE);
            scrollLayout.addView(page2Layout);
            page3Layout.setVisibility(View.GONE);
            scrollLayout.addView(page3Layout);
            page4Layout.setVisibility(View.GONE);
            scrollLayout.addView(page4Layout);
            
            // Used as the button color when the theme's primary color attribute cannot be
            // resolved; Error is caught as well as Exception.
            int colorPrimary = Color.parseColor("#008AD5");
            try {
                TypedValue typedValue = new TypedValue();
                Resources.Theme theme = getActivity().getTheme();
                theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
                colorPrimary = typedValue.data;
            } catch (Exception | Error e) { }

            // Back button
            FloatingActionButton.Builder fabBuilderBack = new FloatingActionButton.Builder(getActivity());
                fabBuilderBack.setIcon(getResources().getDrawable(R.drawable.icon1_arrowleft_white));
                fabBuilderBack.setColor(colorPrimary);
                fabBuilderBack.setGravity(Gravity.LEFT | Gravity.BOTTOM);
                fabBuilderBack.setMargins(16, 0, 0, 16);
                backButton = fabBuilderBack.build();
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Going back also requires the current page to pass validation; a true result
                    // means invalid and leaves the page where it is.
                    if(validateCurrentPage()) return;
                    currentPage--;
                    updatePageVisibility();
                }
            });
            
            // Finish button
            FloatingActionButton.Builder fabBuilderFinish = new FloatingActionButton.Builder(getActivity());
                fabBuilderFinish.setIcon(getResources().getDrawable(R.drawable.icon1_ok2_white));
                fabBuilderFinish.setColor(colorPrimary);
                fabBuilderFinish.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
                fabBuilderFinish.setMargins(0, 0, 16, 16);
                finishButton = fabBuilderFinish.build();
            finishButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Finish validates only the page being shown, which is page 4 when this button
                    // is visible, before writing and returning the profile.
                    if(validateCurrentPage()) return;
                    finishWizard();
                }
            });

            // Next button
            FloatingActionButton.Builder fabBuilderNext = new FloatingActionButton.Builder(getActivity());
                fabBuilderNext.setIcon(getResources().getDrawable(R.drawable.icon1_arrowright_white));
                fabBuilderNext.setColor(colorPrimary);
                fabBuilderNext.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
                // The next and finish buttons share the bottom-right corner; updatePageVisibility
                // shows at most one of them at a time.
                fabBuilderNext.setMargins(0, 0, 16, 16);
                nextButton = fabBuilderNext.build();
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(validateCurrentPage()) return;
                    // Advances only after validation; for example, on page 2 with the placeholder
                    // account selected, validatePage2 returns true and the counter stays at 2.
                    currentPage++;
                    updatePageVisibility();
                }
            });

            return layout;
        }

        /**
         * Writes the trimmed name, so "  Photos " becomes "Photos"; if nameEdit is not built yet
         * the exception is swallowed and the profile keeps its old name.
         */
        public DataSyncprofiles applyName(DataSyncprofiles profileToWrite) {
            try {
                profileToWrite.general_name = nameEdit.getText().toString().trim();
            } catch (Exception ex) { }
            return profileToWrite;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only OK results are handled; cancelled or other codes leave widgets and accounts as
            // they are.
            if (resultCode != Activity.RESULT_OK) { return;}
            if (resultCode == RESULT_CANCELED) { return;}

            if (requestCode == requestAddAccount) {
                // New account added
                try {
                    // The account editor returns the new or edited account under this key; a
                    // missing account ends handling here.
                    DataRemoteaccounts data_account2 = (DataRemoteaccounts) data.getSerializableExtra("_DataRemoteaccounts");
                    if (data_account2 == null) return;

                    // Removing every stored account with the same id first makes an edit replace
                    // the old entry instead of adding a duplicate.
                    Iterator<DataRemoteaccounts> itr = service.remoteAccounts.iterator();
                    while (itr.hasNext()) {
                        DataRemoteaccounts u = itr.next();
                        if (u.general_uniqueid.equals(data_account2.general_uniqueid)){
                            itr.remove();
                        }
                    }
                    // An id that is shorter than 3 characters after trimming, such as "" or "ab",
                    // is replaced by one generated against the current account list.
                    if (data_account2.general_uniqueid.trim().length() < 3) {
                        data_account2.general_uniqueid = SettingsStorage.generateUniqueIdForRemoteAccounts(service.remoteAccounts);
                    }
                    service.remoteAccounts.add(data_account2);
                    // The account list is persisted before the spinners are refreshed, and the new
                    // account is appended last, which refreshAccountSpinners relies on when it
                    // picks the last spinner item.
                    service.saveData();
                    refreshAccountSpinners();
                } catch (Exception ex) { }
            } else if (requestCode == requestBrowse) {
                // File browsed
                String newPath = "";
                try {
                    // Any failure to read the extra leaves the path empty, and an empty path
                    // changes nothing below.
                    newPath = data.getExtras().getString("_newpath");
                } catch (Exception e) {}
                if (newPath == null) newPath = "";
                
                if (!newPath.equals("")) {
                    // The browsed path goes into the folder field of the side recorded when Browse
                    // was pressed; pendingSide is cleared only when a non-empty path came back.
                    if (pendingSide.equals("left")) {
                        leftFolderEdit.setText(newPath);
                    } else if (pendingSide.equals("right")) {
                        rightFolderEdit.setText(newPath);
                    }
                    pendingSide = "";
                }
            } else if (requestCode == requestAdvanced) {
                // Advanced edit done, copy back values
                DataSyncprofiles returnedProfile = (DataSyncprofiles) data.getSerializableExtra("_DataSyncprofiles");
                if (returnedProfile == null) return;
                profile = returnedProfile;
                fillFromProfile(profile);
            }
        }

        /**
         * Launches the folder browser for one account, starting at the given path, and the chosen
         * path comes back under requestBrowse.
         */
        public void openFileBrowser(DataRemoteaccounts browse_account, String browse_path) {
            try {
                if (browse_account.general_remoteaccounttype.equals("internal1")) {
                // For the internal storage account, an empty or nonexistent start path falls back
                // to the external storage root; any exception here, such as a null account, is
                // swallowed and the path stays as passed.
                if (browse_path.equals("") || !new File(browse_path).exists()) browse_path = Environment.getExternalStorageDirectory().getAbsolutePath();
                }
            } catch (Exception e) { }
            
            if (!browse_path.equals("")){
                // A non-empty path is made absolute, so "Music" becomes "/Music"; an empty path
                // stays empty.
                if (!browse_path.startsWith("/")) {
                browse_path = "/" + browse_path;
                }
            }
            
            Intent myIntent2 = new Intent(getActivity(), viewFileManagerBrowse.class);
            myIntent2.putExtra("_DataSaveSettings", service.settings);
            myIntent2.putExtra("_DataRemoteaccounts", browse_account);
            myIntent2.putExtra("_general_currentfolder", browse_path);
            startActivityForResult(myIntent2, requestBrowse);
        }

        /**
         * Browse button on page 3; pendingSide is set before launching so the returned path lands
         * in the right folder field.
         */
        final class BrowseRightListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                pendingSide = "right";
                // The placeholder at index 0 has a null account, which leads to the "select an
                // account" alert instead of a browse.
                DataRemoteaccounts _DataRemoteaccounts = accountItems.get(rightAccountSpinner.getSelectedItemPosition()).account;

                if (_DataRemoteaccounts != null && !_DataRemoteaccounts.general_uniqueid.equals("")) {
                    // The account is looked up again by id among the stored and internal accounts
                    // rather than used straight from the spinner item.
                    DataRemoteaccounts browse_account = findAccountById(_DataRemoteaccounts.general_uniqueid);
                    openFileBrowser(browse_account, rightFolderEdit.getText().toString());
                } else {
                    AppUtils.showAlert(getActivity(), "Error", "You need to select an account.");
                }
            }
        }

        /**
         * Add button on page 3; marking the side lets refreshAccountSpinners select the new
         * account in the right spinner.
         */
        final class AddRightListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                pendingSide = "right";
                showAccountTypePicker("");
            }
        }

        final class BrowseLeftListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                pendingSide = "left";
                DataRemoteaccounts _DataRemoteaccounts = accountItems.get(leftAccountSpinner.getSelectedItemPosition()).account;

                if (_DataRemoteaccounts != null && !_DataRemoteaccounts.general_uniqueid.equals("")) {
                    DataRemoteaccounts browse_account = findAccountById(_DataRemoteaccounts.general_uniqueid);
                    openFileBrowser(browse_account, leftFolderEdit.getText().toString());
                } else {
                    AppUtils.showAlert(getActivity(), "Error", "You need to select an account.");
                }
            }
        }

        /**
         * Add button on page 2; same as the right-hand version but for the left spinner.
         */
        final class AddLeftListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                pendingSide = "left";
                showAccountTypePicker("");
            }
        }
        
        /**
         * Holds the type picked in the chooser; it is reassigned on each pick and read right after
         * within onChosen.
         */
        DataRemoteAccountsTypes selectedAccountType = null;
        public int rightSelectCount = 0;
        int requestAdvanced = 14;
        
        /**
         * Shows the account type chooser. An empty parent lists top-level types; a non-empty
         * parent lists only the child types of that group. Picking a group reopens the chooser on
         * it, and picking a concrete type launches its editor under requestAddAccount.
         */
        public void showAccountTypePicker(String parent){
            // The quota check goes through whichever known activity hosts the fragment; a true
            // result stops before the chooser opens, and an unknown host skips the check.
            if (getActivity() instanceof viewStart1) {
                if (((viewStart1) getActivity()).activityHelper.hasItemQuota(service.remoteAccounts.size())) return;
            } else if (getActivity() instanceof viewStart2) {
                if (((viewStart2) getActivity()).activityHelper.hasItemQuota(service.remoteAccounts.size())) return;
            } else if (getActivity() instanceof viewSyncProfile) {
                if (((viewSyncProfile) getActivity()).activityResultHandler.hasItemQuota(service.remoteAccounts.size())) return;
            } else if (getActivity() instanceof viewWizardSyncProfile) {
                if (((viewWizardSyncProfile) getActivity()).activityResultHelper.hasItemQuota(service.remoteAccounts.size())) return;
            }

            try {
                // The list is rebuilt on every call, so reopening for a group replaces the
                // top-level entries with that group's children.
                accountList.clear();
                for (Map.Entry<String, DataRemoteAccountsTypes> entry : AccountIcons.getAccountTypes(getActivity()).entrySet()) {
                    if (!entry.getValue()._remoteaccount_type1.equals("browser1")) {
                        // With parent "" only types whose own parent is empty pass; with parent
                        // "X" the first test always passes and the second keeps only types whose
                        // parent is "X".
                        if (entry.getValue()._parent.equals("") || !parent.equals("")) {
                        if (parent.equals("") || entry.getValue()._parent.equals(parent)) {
                        HashMap<String, Object> hm = new HashMap<String, Object>();
                            hm.put("type", entry.getValue()._remoteaccount_type1);
                            hm.put("line1", entry.getValue()._remoteaccount_name1);
                            if (!entry.getValue()._remoteaccount_extra1.equals("")) {
                            hm.put("line2", entry.getValue()._remoteaccount_extra1);
                            }
                            hm.put("img", AccountIcons.getAccountTypeIconById(getActivity(), entry.getValue()._remoteaccount_type1));
                        accountList.add(hm);
                        }} 
                    }
                }

                // Entries are ordered by display name, ignoring case, so "box" sorts before
                // "Dropbox".
                Collections.sort(accountList, new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(final Map<String, Object> object1, final Map<String, Object> object2) {
                        final String line1_1 = (String) object1.get("line1");
                        final String line1_2 = (String) object2.get("line1");
                        return line1_1.toLowerCase().compareTo(line1_2.toLowerCase());
                    }
                });

                ChooserCallback chooserCallback = new ChooserCallback() {
                    @Override
                    public void onResult(Object object) {
                    }

                    @Override
                    public void onChosen(int position) {
                        // The chosen row is mapped back to its type by the "type" key stored in
                        // the row map.
                        for (Map.Entry<String, DataRemoteAccountsTypes> entry : AccountIcons.getAccountTypes(getActivity()).entrySet()) {
                            if (entry.getValue()._remoteaccount_type1.equals(accountList.get(position).get("type"))) {
                                selectedAccountType = entry.getValue();
                            }
                        }

                        if (selectedAccountType ==null) {
                            AppUtils.showAlert(getActivity(), "Error", "Error, we could not start the view, do you have the latest version installed? Otherwise contact us.");
                            return;
                        }

                        // A type without a class to launch is a group; the current dialog is
                        // dismissed and the chooser reopens listing that group's children.
                        if (selectedAccountType._remoteaccount_class1 ==null) {
                            if (accountDialog !=null) accountDialog.dismiss();
                            showAccountTypePicker(selectedAccountType._remoteaccount_type1);
                            return;
                        }

                        try {
                            // Types needing a newer Android API than the device has are refused
                            // with a message naming both levels; e.g. a type with minimum 26 on a
                            // device at 23 stops here.
                            if (Build.VERSION.SDK_INT < selectedAccountType._min_api){
                                AppUtils.showAlert(getActivity(), "Information", "The minimum required API to add this remote account is API " + selectedAccountType._min_api + " while your device has API " + Build.VERSION.SDK_INT + ", so please try again when you have updated your Android version.");
                                return;
                            }
                        } catch (Exception e) { }

                        //open dialog/activity
                        Intent myIntent1 = new Intent(getActivity(), selectedAccountType._remoteaccount_class1);
                        // The editor receives the current account list, the settings, the type key
                        // and, when the type defines one, a preset account to start from.
                        myIntent1.putExtra("_DataRemoteaccounts_Array", service.remoteAccounts);
                        myIntent1.putExtra("_DataSaveSettings", service.settings);
                        myIntent1.putExtra("_servertype", selectedAccountType._remoteaccount_type1);
                        DataRemoteaccounts _DataRemoteaccounts = selectedAccountType._DataRemoteaccounts;
                        if (_DataRemoteaccounts !=null) {
                            myIntent1.putExtra("_DataRemoteaccounts", _DataRemoteaccounts);
                        }

                        startActivityForResult(myIntent1, requestAddAccount);
                        if (accountDialog !=null) accountDialog.dismiss();
                    }
                };

                // The dialog is created with the orientation flag and the row list; its width is
                // adjusted below only after it is shown.
                accountDialog = dialogHelper.createPositionDialog(getActivity(), "", null, (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE), accountList, 1, 1, 1, 1, chooserCallback).show();
                // Widen the dialog relative to the item width
                if (dialogHelper.itemWidth == 0) return;
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(accountDialog.getWindow().getAttributes());
                double width = 1.1 * dialogHelper.itemWidth;
                int newWidth = (int) (width * 2);
                lp.width = newWidth;
                accountDialog.getWindow().setAttributes(lp);
            } catch (Exception e) {
            }
        }
        
        //account
        public DataRemoteaccounts findAccountById(String uniqueid){
            // Searches the stored accounts first and the internal accounts only when none matched;
            // within a list the last match wins, and null is returned when no account has the id.
            DataRemoteaccounts browse_account = null;
            for (DataRemoteaccounts entry1 : service.remoteAccounts) {
                if (entry1.general_uniqueid.equals(uniqueid)){
                    browse_account = entry1;
                }
            }
            
            if (browse_account==null){
                for (DataRemoteaccounts entry1 : AccountIcons.getInternalAccounts(getActivity())) {
                    if (entry1.general_uniqueid.equals(uniqueid)){
                        browse_account = entry1;
                    }
                }
            }

            return browse_account;
        }

        AlertDialog accountDialog = null;
        ArrayList<Map<String, Object>> accountList = new ArrayList<Map<String, Object>>();


        /**
         * Copies the left spinner's account id and type and the trimmed folder into the profile.
         * With the placeholder selected its account is null, the lookup throws, and the catch
         * leaves all three connection fields unchanged.
         */
        public DataSyncprofiles applyLeftConnection(DataSyncprofiles profileToWrite) {
            try {
                String _connection1_uniqueid = "";
                String _connection1_type = "";
                if (accountItems.get(leftAccountSpinner.getSelectedItemPosition()) != null) {
                    _connection1_uniqueid = accountItems.get(leftAccountSpinner.getSelectedItemPosition()).account.general_uniqueid;
                    _connection1_type = accountItems.get(leftAccountSpinner.getSelectedItemPosition()).account.general_remoteaccounttype;
                }

                profileToWrite._connection1_uniqueid = _connection1_uniqueid;
                profileToWrite._connection1_startfolder = leftFolderEdit.getText().toString().trim();
                profileToWrite._connection1_type = _connection1_type;
            } catch (Exception ex) { }
            return profileToWrite;
        }

        /**
         * Right-hand version of applyLeftConnection, writing the second connection's id, type and
         * trimmed folder.
         */
        public DataSyncprofiles applyRightConnection(DataSyncprofiles profileToWrite) {
            try {
                String _connection2_uniqueid = "";
                String _connection2_type = "";
                if (accountItems.get(rightAccountSpinner.getSelectedItemPosition()) != null) {
                    _connection2_uniqueid = accountItems.get(rightAccountSpinner.getSelectedItemPosition()).account.general_uniqueid;
                    _connection2_type = accountItems.get(rightAccountSpinner.getSelectedItemPosition()).account.general_remoteaccounttype;
                }

                profileToWrite._connection2_uniqueid = _connection2_uniqueid;
                profileToWrite._connection2_startfolder = rightFolderEdit.getText().toString().trim();
                profileToWrite._connection2_type = _connection2_type;
            } catch (Exception ex) { }
            return profileToWrite;
        }

        public DataSyncprofiles applySyncType(DataSyncprofiles profileToWrite) {
            try {
                // syncTypeValues is parallel to the spinner's labels, so position 1 stores
                // "toright".
                profileToWrite._synctype = syncTypeValues[syncTypeSpinner.getSelectedItemPosition()];
            } catch (Exception ex) { }
            return profileToWrite;
        }

        /**
         * Each apply step has its own try, so a failure in one does not stop the rest; the same
         * profile object is changed in place and returned.
         */
        public DataSyncprofiles applyAll(DataSyncprofiles profileToWrite) {
            applyName(profileToWrite);
            applyLeftConnection(profileToWrite);
            applyRightConnection(profileToWrite);
            applySyncType(profileToWrite);
            return profileToWrite;
        }

        /**
         * Inverse of applyAll: pushes a profile's name, both connections and sync type into the
         * already built widgets.
         */
        public void fillFromProfile(DataSyncprofiles profileToRead) {
            fillName(profileToRead);
            fillLeftConnection(profileToRead);
            fillRightConnection(profileToRead);
            fillSyncType(profileToRead);
        }

        public void fillName(DataSyncprofiles profileToRead) {
            try {
                nameEdit.setText(profileToRead.general_name);
            } catch (Exception ex) { }
        }

        public void fillLeftConnection(DataSyncprofiles profileToRead) {
            try {
                for (int i = 0; i < accountItems.size(); i++) {
                    // The spinner moves only when an account with the stored id is listed;
                    // otherwise it keeps its current selection, though the folder field is still
                    // overwritten.
                    if (accountItems.get(i).account != null && accountItems.get(i).account.general_uniqueid.equals(profileToRead._connection1_uniqueid)) {
                        leftAccountSpinner.setSelection(i);
                        break;
                    }
                }
                leftFolderEdit.setText(profileToRead._connection1_startfolder);
            } catch (Exception ex) { }
        }

        public void fillRightConnection(DataSyncprofiles profileToRead) {
            try {
                for (int i = 0; i < accountItems.size(); i++) {
                    if (accountItems.get(i).account != null && accountItems.get(i).account.general_uniqueid.equals(profileToRead._connection2_uniqueid)) {
                        rightAccountSpinner.setSelection(i);
                        break;
                    }
                }
                rightFolderEdit.setText(profileToRead._connection2_startfolder);
            } catch (Exception ex) { }
        }

        public void fillSyncType(DataSyncprofiles profileToRead) {
            try {
                // A sync type not among the three values leaves the spinner's selection as it is.
                for (int i = 0; i < syncTypeValues.length; i++) {
                    if (syncTypeValues[i].equals(profileToRead._synctype)) {
                        syncTypeSpinner.setSelection(i);
                        break;
                    }
                }
            } catch (Exception ex) { }
        }

        /**
         * Returns true when the shown page is invalid, and each validator shows its own alert; a
         * page number outside 1 to 4 counts as valid.
         */
        public boolean validateCurrentPage() {
            if (currentPage == 1) {
                if (validatePage1()) return true;
            } else if (currentPage == 2) {
                if (validatePage2()) return true;
            } else if (currentPage == 3) {
                if (validatePage3()) return true;
            } else if (currentPage == 4) {
                if (validatePage4()) return true;
            }
            return false;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            try {
                // The fragment reads its profile from the arguments, falling back to an empty
                // profile so the build methods always have one to read.
                if(getArguments()!=null) profile = (DataSyncprofiles) getArguments().getSerializable("_DataSyncprofiles");
            } catch (Exception e) {}
            if(profile==null) profile = new DataSyncprofiles();

            // Binding happens only while no service is held; BIND_AUTO_CREATE starts the service
            // if needed, and onServiceConnected then builds the pages.
            if(service==null){ try { getActivity().bindService(new Intent(getActivity(), serviceAll.class), serviceConnection, Context.BIND_AUTO_CREATE); } catch (Exception e) {} }
        }

        //default true = not valid
        public boolean validatePage1() {
            // A name that is empty after trimming is invalid; any exception, such as nameEdit not
            // yet built, also counts as invalid and its message is shown.
            try {
                String name = nameEdit.getText().toString().trim();
                if (name.equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on this page.");
                    return true;
                }
            } catch (Exception ex) {
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation on the first page: " + ex.getMessage());
                return true;
            }
            return false;
        }
        
        public boolean validatePage2() {
            try {
                // The page is invalid when the placeholder or an account with an empty id is
                // selected, or when the folder is blank after trimming; the account is checked
                // first.
                if (accountItems.get(leftAccountSpinner.getSelectedItemPosition()).account ==null || accountItems.get(leftAccountSpinner.getSelectedItemPosition()).account.general_uniqueid.equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid account type on this page.");
                    return true;
                } else if (leftFolderEdit.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid synchronize folder on this page.");
                    return true;
                }
            } catch (Exception ex) {
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation on this page: " + ex.getMessage());
                return true;
            }
            return false;
        }
        
        public boolean validatePage3() {
            try {
                // Same checks as validatePage2, applied to the right spinner and folder.
                if (accountItems.get(rightAccountSpinner.getSelectedItemPosition()).account ==null || accountItems.get(rightAccountSpinner.getSelectedItemPosition()).account.general_uniqueid.equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid account type on this page.");
                    return true;
                } else if (rightFolderEdit.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid synchronize folder on this page.");
                    return true;
                }
            } catch (Exception ex) {
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation on this page: " + ex.getMessage());
                return true;
            }
            return false;
        }
        
        public boolean validatePage4() {
            // The sync type spinner always has a selection, so page 4 is always valid.
            return false;
        }

        public void finishWizard() {
            try {
                // The widget values are written into the profile before the timestamps so one
                // object carries everything back.
                applyAll(profile);
                
                // The creation time is set only when it is still below 1, so editing an existing
                // profile keeps its original time; the edit time is always refreshed.
                if (profile.statistics_created < 1)
                    profile.statistics_created = (new Date()).getTime();
                profile.statistics_edited = (new Date()).getTime();
                
                //send everything back
                Intent returnData = new Intent();
                returnData.putExtra("_DataSyncprofiles", profile);
                // The caller receives RESULT_OK with the profile under "_DataSyncprofiles"; any
                // exception before this shows an alert and keeps the wizard open.
                getActivity().setResult(Activity.RESULT_OK, returnData);
                getActivity().finish();
            } catch (Exception ex) {
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the saving: " + ex.getMessage());
            }
        }

        public void refreshAccountSpinners() {
            // Positions are read before the list is reloaded so the side that did not add an
            // account can get its previous position back.
            int stLeft = leftAccountSpinner.getSelectedItemPosition();
            int stRight = rightAccountSpinner.getSelectedItemPosition();
            loadAccountItems();
            
            // Fresh adapters are attached so both spinners show the reloaded items, including the
            // newly added account.
            leftAccountSpinner.setAdapter(new RemoteAccountSpinnerAdapter(getActivity(), R.layout.list_item1_spinner, accountItems));
            rightAccountSpinner.setAdapter(new RemoteAccountSpinnerAdapter(getActivity(), R.layout.list_item1_spinner, accountItems));
            
            if (pendingSide.equals("left")) {
                // The last index is the account just appended by onActivityResult, because
                // loadAccountItems lists stored accounts after the internal ones; with 3 items the
                // new one is at index 2.
                leftAccountSpinner.setSelection(accountItems.size() - 1);
                rightAccountSpinner.setSelection(stRight);
            } else if (pendingSide.equals("right")) {
                rightAccountSpinner.setSelection(accountItems.size() - 1);
                leftAccountSpinner.setSelection(stLeft);
            }
            // With pendingSide already "" neither branch runs and both spinners keep whatever
            // position the new adapters give them.
            pendingSide = "";
        }

        public void loadAccountItems() {
            // Clearing and refilling keeps the same list object that the spinner adapters were
            // built on.
            accountItems.clear();
            accountItems.add(new RemoteAccountSpinnerAdapter.RemoteAccountSpinnerItem("--Select--", -1, null, null));
            for (DataRemoteaccounts u : AccountIcons.getInternalAccounts(getActivity())) {
                // Process, shell, browser and ssh accounts are left out of both lists, so they can
                // never be chosen as a sync side.
                if (!u.general_remoteaccounttype.equals("internalprocesses1")
                    && !u.general_remoteaccounttype.equals("internalshell1") 
                    && !u.general_remoteaccounttype.equals("browser1") 
                    && !u.general_remoteaccounttype.equals("ssh1")) {
                    accountItems.add(new RemoteAccountSpinnerAdapter.RemoteAccountSpinnerItem(u.general_name, -1, AccountIcons.getAccountTypeIconById(getActivity(), u.general_remoteaccounttype), u));
                }
            }
            for (DataRemoteaccounts u : service.remoteAccounts) {
                if (!u.general_remoteaccounttype.equals("internalprocesses1")
                    && !u.general_remoteaccounttype.equals("internalshell1") 
                    && !u.general_remoteaccounttype.equals("browser1") 
                    && !u.general_remoteaccounttype.equals("ssh1")) {
                    accountItems.add(new RemoteAccountSpinnerAdapter.RemoteAccountSpinnerItem(u.general_name, -1, AccountIcons.getAccountTypeIconById(getActivity(), u.general_remoteaccounttype), u));
                }
            }
        }

        /**
         * Shows only the current page and sets the progress to (page − 1) × 33, so pages 1 to 3
         * show 0, 33 and 66, and page 4 is raised from 99 to a full 100 below.
         */
        public void updatePageVisibility() {
            // Hide all pages
            page1Layout.setVisibility(View.GONE);
            page2Layout.setVisibility(View.GONE);
            page3Layout.setVisibility(View.GONE);
            page4Layout.setVisibility(View.GONE);

            // Update progress bar
            progressBar.setProgress((currentPage -1) * 33);
            
            // Show current page
            if (currentPage == 1) {
                page1Layout.setVisibility(View.VISIBLE);
            } else if (currentPage == 2) {
                page2Layout.setVisibility(View.VISIBLE);
            } else if (currentPage == 3) {
                page3Layout.setVisibility(View.VISIBLE);
            } else if (currentPage == 4) {
                page4Layout.setVisibility(View.VISIBLE);
            }

            // On the fourth page there is no next button, and we hide back on the first page, no finish unless on the fourth page
            backButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            // All three buttons are hidden first so each branch only has to turn on the ones it
            // needs.
            finishButton.setVisibility(View.GONE);
            if (currentPage ==1) {
                backButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.VISIBLE);
            } else if (currentPage ==4) {
                backButton.setVisibility(View.VISIBLE);
                finishButton.setVisibility(View.VISIBLE);
                progressBar.setProgress(100);
            } else {
                backButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
            }
        }
        
        /**
         * The name field is prefilled from the profile, so an edited profile shows its current
         * name.
         */
        public void buildPage1() {// Welcome message on page 1
            page1Layout.addView(layoutHelper.createTextView(getActivity(), "Use this wizard to add a new synchronization profile easily."));
            page1Layout.addView(layoutHelper.createSpacerTextView(getActivity()));
            page1Layout.addView(layoutHelper.createSeparatorTextView(getActivity(), "Profile name"));
            nameEdit = layoutHelper.createEditText(getActivity(), profile.general_name);
            page1Layout.addView(nameEdit);
        }

        public void buildPage2() {// Left account selection
            page2Layout.addView(layoutHelper.createSeparatorTextView(getActivity(), "Account left"));
            // The inflated row pairs the account spinner with an Add button wired to
            // AddLeftListener.
            View spinnerView = getActivity().getLayoutInflater().inflate(R.layout.part_spinnerbutton1, page2Layout, false);
                ((Button) spinnerView.findViewById(R.id.Button01)).setText("Add");
                ((Button) spinnerView.findViewById(R.id.Button01)).setOnClickListener(new AddLeftListener());
                leftAccountSpinner = (Spinner) spinnerView.findViewById(R.id.Spinner01);
                leftAccountSpinner.setAdapter(new RemoteAccountSpinnerAdapter(getActivity(), R.layout.list_item1_spinner, accountItems));
                leftAccountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            // The first callback is ignored, so building the page does not trigger
                            // a permission request; later picks of index 0, the placeholder, are
                            // ignored too.
                            leftSelectCount += 1;
                            if (leftSelectCount <= 1) return;
                            if (position == 0) return;

                            if (accountItems.get(position).account != null) {
                                if (accountItems.get(position).account.general_remoteaccounttype.equals("internal1")) {
                                    // Choosing the internal storage account asks for storage
                                    // permission through the dialog helper.
                                    dialogHelper.requestStoragePermission("internal1", getActivity());
                                }
                            }
                        } catch (Exception ex) {
                            Log.e("onItemSelected left 2", "onItemSelected", ex);
                        } catch (Error ex1) {
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                // Preselects the profile's left account by id; with no match the spinner stays on
                // the placeholder at index 0.
                for (int i = 0; i < accountItems.size(); i++) {
                    if (accountItems.get(i).account != null && accountItems.get(i).account.general_uniqueid.equals(profile._connection1_uniqueid)) {
                        leftAccountSpinner.setSelection(i);
                        break;
                    }
                }
            page2Layout.addView(spinnerView);
            page2Layout.addView(layoutHelper.createSpacerTextView(getActivity()));
            page2Layout.addView(layoutHelper.createSeparatorTextView(getActivity(), "Folder"));
            View browseEditTextView = getActivity().getLayoutInflater().inflate(R.layout.part_edittextbutton1, page2Layout, false);
                leftFolderEdit = (EditText) browseEditTextView.findViewById(R.id.EditText01);
                // The folder field starts with the profile's first-connection start folder, and
                // its Browse button opens the browser for the left account.
                leftFolderEdit.setText(profile._connection1_startfolder);
                ((Button) browseEditTextView.findViewById(R.id.Button01)).setText("Browse");
                ((Button) browseEditTextView.findViewById(R.id.Button01)).setOnClickListener(new BrowseLeftListener());
            page2Layout.addView(browseEditTextView);
        }

        /**
         * Mirror of buildPage2 for the right side, using the second connection's fields, the
         * right-side listeners and rightSelectCount.
         */
        public void buildPage3() {// Right account selection
            page3Layout.addView(layoutHelper.createSeparatorTextView(getActivity(), "Account right"));
            View spinnerView = getActivity().getLayoutInflater().inflate(R.layout.part_spinnerbutton1, page3Layout, false);
                ((Button) spinnerView.findViewById(R.id.Button01)).setText("Add");
                ((Button) spinnerView.findViewById(R.id.Button01)).setOnClickListener(new AddRightListener());
                rightAccountSpinner = (Spinner) spinnerView.findViewById(R.id.Spinner01);
                rightAccountSpinner.setAdapter(new RemoteAccountSpinnerAdapter(getActivity(), R.layout.list_item1_spinner, accountItems));
                rightAccountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            rightSelectCount += 1;
                            if (rightSelectCount <= 1) return;
                            if (position == 0) return;

                            if (accountItems.get(position).account != null) {
                                if (accountItems.get(position).account.general_remoteaccounttype.equals("internal1")) {
                                    dialogHelper.requestStoragePermission("internal1", getActivity());
                                }
                            }
                        } catch (Exception ex) {
                            Log.e("onItemSelected right 2", "onItemSelected", ex);
                        } catch (Error ex1) {
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                for (int i = 0; i < accountItems.size(); i++) {
                    if (accountItems.get(i).account != null && accountItems.get(i).account.general_uniqueid.equals(profile._connection2_uniqueid)) {
                        rightAccountSpinner.setSelection(i);
                        break;
                    }
                }
            page3Layout.addView(spinnerView);
            page3Layout.addView(layoutHelper.createSpacerTextView(getActivity()));
            page3Layout.addView(layoutHelper.createSeparatorTextView(getActivity(), "Folder"));
            View browseEditTextView = getActivity().getLayoutInflater().inflate(R.layout.part_edittextbutton1, page3Layout, false);
                rightFolderEdit = (EditText) browseEditTextView.findViewById(R.id.EditText01);
                rightFolderEdit.setText(profile._connection2_startfolder);
                ((Button) browseEditTextView.findViewById(R.id.Button01)).setText("Browse");
                ((Button) browseEditTextView.findViewById(R.id.Button01)).setOnClickListener(new BrowseRightListener());
            page3Layout.addView(browseEditTextView);
        }
        
        public void buildPage4() {// Simple options page
            // Labels and values are parallel arrays: index 0 is "toleft", 1 "toright", 2
            // "twoways"; applySyncType and fillSyncType depend on that order.
            syncTypeLabels = new String[]{"From right to the left side", "From left to the right side", "Two-ways"};
            syncTypeValues = new String[]{"toleft", "toright", "twoways"};
            
            page4Layout.addView(layoutHelper.createSeparatorTextView(getActivity(), "Sync type"));
            syncTypeSpinner = new Spinner(getActivity());
            ArrayAdapter<String> syncTypeAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, syncTypeLabels);
            syncTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            syncTypeSpinner.setAdapter(syncTypeAdapter);
            
            // Set previous selection
            for (int i = 0; i < syncTypeValues.length; i++) {
                // A sync type not among the three values leaves the spinner on its first entry.
                if (syncTypeValues[i].equals(profile._synctype)) {
                    syncTypeSpinner.setSelection(i);
                    break;
                }
            }
            
            page4Layout.addView(syncTypeSpinner);
            
            page4Layout.addView(layoutHelper.createSpacerTextView(getActivity()));
            page4Layout.addView(layoutHelper.createSeparatorTextView(getActivity(), "Advanced"));
            // The row is inflated with no parent and then added to page 4 below.
            View tempLayout = getActivity().getLayoutInflater().inflate(R.layout.part_textviewbutton1, null, false);
                ((TextView) tempLayout.findViewById(R.id.TextView01)).setText("Use the advanced button to edit even more options for the synchronization profile.");
                ((Button) tempLayout.findViewById(R.id.Button01)).setText("Advanced");
                ((Button) tempLayout.findViewById(R.id.Button01)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // The widget values are written into the profile first, so the
                            // advanced editor opens with what the user entered in the wizard.
                            DataSyncprofiles localProfile = profile;
                            applyAll(localProfile);
                            profile = localProfile;
                            Intent myIntent1 = new Intent(getActivity(), viewSyncProfile.class);
                            myIntent1.putExtra("_DataSyncprofiles", profile);
                            // The advanced editor also receives the service's accounts, profiles
                            // and settings, and its result returns under requestAdvanced, where
                            // fillFromProfile refreshes the pages.
                            myIntent1.putExtra("_DataRemoteaccounts_Array", service.remoteAccounts);
                            myIntent1.putExtra("_DataSyncprofiles_Array", service.syncProfiles);
                            myIntent1.putExtra("_DataSaveSettings", service.settings);
                            startActivityForResult(myIntent1, requestAdvanced);
                        } catch (Exception ex) {
                        }
                    }
                });
            
            page4Layout.addView(tempLayout);
        }

    }
}
