/*
 * Hosts the editor for one sync profile as an activity with eight swipeable tabs, each a fragment
 * that gets the profile and settings through its argument bundle. The profile comes from an intent
 * extra, from the saved-instance copy after recreation, or is built fresh with default
 * notification rules. Saving can start from the menu or from the close prompt, and either way runs
 * validateAndWarn first. That method asks every tab to check itself, then checks the two chosen
 * accounts against each other and against the sync direction. Only if it passes does saveProfile
 * gather each tab's values into the profile and return it as the activity result. All cross-tab
 * access finds fragments by a tag built from the pager id and tab position, so the tab order set
 * up in onCreate must match positions 0 to 7 used everywhere else.
 */
package com.seldetra.synchronizeultimate.views.syncprofile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.accounts.PurchaseManager;
import com.seldetra.synchronizeultimate.classes.layout.ActionBarPagerAdapter;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofilesNotification;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofilesStartStop;
import com.seldetra.synchronizeultimate.remote.RemoteClient;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.ThemeHelper;

import java.util.Date;
import java.util.Iterator;

public class viewSyncProfile extends AppCompatActivity {
    /**
     * The profile being edited. It is set from the intent or saved state in onCreate and is never
     * null after onCreate; saveProfile writes into it before returning it to the caller.
     */
    DataSyncprofiles syncProfile;
    /**
     * Settings passed in with the profile, forwarded to every tab and to the event loggers built
     * during validation; a new DataSaveSettings is used when none arrives.
     */
    DataSaveSettings settings;

    ViewPager pager;
    ActionBarPagerAdapter tabAdapter;

    /**
     * Created in onCreate and given first refusal on every result that reaches onActivityResult,
     * which would fail if a result arrived before onCreate set it.
     */
    public PurchaseManager activityResultHandler;

    public viewSyncProfile() {
        syncProfile = null;
        settings = null;
    }

    /**
     * Forwards a sync type to the Advanced tab at position 7. Any failure, such as the tag lookup
     * yielding null for that tab, is swallowed, so the call then does nothing.
     */
    public void filterAdvanced(final String caltype) {
        try {
            GeneralSettingsFragment frag1 = (GeneralSettingsFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            SyncProfileConnectionFragment frag2 = (SyncProfileConnectionFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            SyncProfileConnectionFragment frag3 = (SyncProfileConnectionFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 2));
            IncludeExcludeFragment frag4 = (IncludeExcludeFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 3));
            StartStopRulesFragment frag5 = (StartStopRulesFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 4));
            RunConditionsFragment frag6 = (RunConditionsFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 5));
            SyncProfileNotificationsFragment frag7 = (SyncProfileNotificationsFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 6));
            AdvancedTab frag8 = (AdvancedTab) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 7));
            frag8.setSyncType(caltype);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A true return means the purchase handler consumed this result, so the default handling
        // is skipped.
        if (activityResultHandler.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Sends the back button through the same unsaved-changes prompt as the home button.
        closeScreen();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);

        activityResultHandler = new PurchaseManager(this, this);

        try {
            // Intent extras are read first and the saved state below replaces them, so after
            // recreation the stored copy wins over the one originally passed in.
            if (getIntent().getExtras() != null) {
                syncProfile = (DataSyncprofiles) getIntent().getExtras().getSerializable("_DataSyncprofiles");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }

        if (savedInstanceState != null) {
            try {
                syncProfile = (DataSyncprofiles) savedInstanceState.getSerializable("_DataSyncprofiles");
                settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception ex) {
            }
        }

        // Missing or unreadable extras leave these null, so both are replaced with new objects and
        // the tabs always receive non-null values.
        if (settings == null)
            settings = new DataSaveSettings();

        // With no profile supplied, a new one is seeded with five notification rules of type
        // stopped, for the completed, cancelled, error, did-nothing and not-allowed outcomes. The
        // rules differ in which did_* flags they set to yes or no; flags a rule does not set stay
        // as a new DataSyncprofilesNotification holds them.
        if (syncProfile == null) {
            syncProfile = new DataSyncprofiles();

            DataSyncprofilesNotification tmpnot = new DataSyncprofilesNotification();
            tmpnot.general_uniqueid = "notifas3278ry94r43";
            tmpnot.general_type = "stopped";
            tmpnot.general_syncprofile_did_cancelled = "no";
            tmpnot.general_syncprofile_did_error = "no";
            tmpnot.general_syncprofile_did_something = "yes";
            tmpnot.general_syncprofile_did_allowedtorun = "yes";
            tmpnot.general_rule = "notification";
            tmpnot.general_notif_line1 = "%syncprofile_name%";
            tmpnot.general_notif_line2 = "Completed";
            syncProfile.general_data_notifications.add(tmpnot);

            // Each later rule reuses the variable but gets a new object, so the list holds five
            // distinct entries.
            tmpnot = new DataSyncprofilesNotification();
            tmpnot.general_uniqueid = "notifewhj9r23r7";
            tmpnot.general_type = "stopped";
            tmpnot.general_syncprofile_did_cancelled = "yes";
            tmpnot.general_syncprofile_did_error = "no";
            tmpnot.general_rule = "notification";
            tmpnot.general_notif_line1 = "%syncprofile_name%";
            tmpnot.general_notif_line2 = "Cancelled";
            syncProfile.general_data_notifications.add(tmpnot);

            // The error rule sets only the error and cancelled flags, so its match does not depend
            // on the something or allowed-to-run flags.
            tmpnot = new DataSyncprofilesNotification();
            tmpnot.general_uniqueid = "notifewhj9r23r7";
            tmpnot.general_type = "stopped";
            tmpnot.general_syncprofile_did_error = "yes";
            tmpnot.general_syncprofile_did_cancelled = "no";
            tmpnot.general_rule = "notification";
            tmpnot.general_notif_line1 = "%syncprofile_name%";
            tmpnot.general_notif_line2 = "Error";
            syncProfile.general_data_notifications.add(tmpnot);

            tmpnot = new DataSyncprofilesNotification();
            tmpnot.general_uniqueid = "notifewhj657yjhu";
            tmpnot.general_type = "stopped";
            tmpnot.general_syncprofile_did_something = "no";
            tmpnot.general_syncprofile_did_error = "no";
            tmpnot.general_syncprofile_did_cancelled = "no";
            tmpnot.general_syncprofile_did_allowedtorun = "yes";
            tmpnot.general_rule = "notification";
            tmpnot.general_notif_line1 = "%syncprofile_name%";
            tmpnot.general_notif_line2 = "Did nothing";
            syncProfile.general_data_notifications.add(tmpnot);

            // The not-allowed rule sets only the allowed-to-run flag, to no.
            tmpnot = new DataSyncprofilesNotification();
            tmpnot.general_uniqueid = "notifew5yhgrt";
            tmpnot.general_type = "stopped";
            tmpnot.general_syncprofile_did_allowedtorun = "no";
            tmpnot.general_rule = "notification";
            tmpnot.general_notif_line1 = "%syncprofile_name%";
            tmpnot.general_notif_line2 = "Not allowed";
            syncProfile.general_data_notifications.add(tmpnot);
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this) + "Sync Profile");
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        pager = new ViewPager(this);
        pager.setId(R.id.pager);
        // With eight tabs, a limit of 20 exceeds the seven pages that can sit beside the current
        // one, so the pager keeps every tab populated. The tag lookups in validateAndWarn,
        // hasChanges and saveProfile rely on each tab's fragment existing.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);

        tabAdapter = new ActionBarPagerAdapter(this, pager);

        // The shared arguments hold the same profile and settings objects under the keys the tabs
        // read.
        Bundle bundle1 = new Bundle();
        bundle1.putSerializable("_DataSyncprofiles", syncProfile);
        bundle1.putSerializable("_DataSaveSettings", settings);

        // The clones carry both entries plus a side marker, so the two connection tabs share one
        // class but know which side they edit. Cloning before putString keeps the marker out of
        // bundle1.
        Bundle bundle2 = (Bundle) bundle1.clone();
        bundle2.putString("_leftorright", "left");

        Bundle bundle3 = (Bundle) bundle1.clone();
        bundle3.putString("_leftorright", "right");

        // Tabs are added in the order 0 to 7 that the fragment-tag lookups rely on. Inserting or
        // reordering a tab shifts every later position and makes the casts in the lookups fail.
        ActionBar.Tab generalTab = getSupportActionBar().newTab();
        generalTab.setText("General");
        tabAdapter.addTab(generalTab, GeneralSettingsFragment.class, bundle1);
        ActionBar.Tab leftTab = getSupportActionBar().newTab();
        leftTab.setText("Left side");
        tabAdapter.addTab(leftTab, SyncProfileConnectionFragment.class, bundle2);
        ActionBar.Tab rightTab = getSupportActionBar().newTab();
        rightTab.setText("Right side");
        tabAdapter.addTab(rightTab, SyncProfileConnectionFragment.class, bundle3);
        ActionBar.Tab inclExclTab = getSupportActionBar().newTab();
        inclExclTab.setText("Include/Exclude");
        tabAdapter.addTab(inclExclTab, IncludeExcludeFragment.class, bundle1);
        ActionBar.Tab startStopTab = getSupportActionBar().newTab();
        startStopTab.setText("Start/Stop");
        tabAdapter.addTab(startStopTab, StartStopRulesFragment.class, bundle1);
        ActionBar.Tab conditionsTab = getSupportActionBar().newTab();
        conditionsTab.setText("Conditions");
        tabAdapter.addTab(conditionsTab, RunConditionsFragment.class, bundle1);
        ActionBar.Tab notificationsTab = getSupportActionBar().newTab();
        notificationsTab.setText("Notifications");
        tabAdapter.addTab(notificationsTab, SyncProfileNotificationsFragment.class, bundle1);
        ActionBar.Tab advancedTab = getSupportActionBar().newTab();
        advancedTab.setText("Advanced");
        tabAdapter.addTab(advancedTab, AdvancedTab.class, bundle1);

        // Restoring the selected tab must follow the addTab calls, since the saved index only
        // refers to an existing tab once all are added. An out-of-range index is swallowed.
        if (savedInstanceState != null) {
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Item id 51 is the Save action matched in onOptionsItemSelected.
        MenuItemCompat.setShowAsAction(menu.add(0, 51, 0, "Save").setIcon(R.drawable.ic_action_save_dark), 5);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // validateAndWarn returns true when it found and already showed a problem, so saving
        // proceeds only on false.
        if (item.getItemId() == 51) {
            if (!validateAndWarn()) {
                saveProfile();
            }
        } else if (item.getItemId() == android.R.id.home) {
            closeScreen();
        } else {
            // Unknown items go to the default handling; handled ones return true.
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        try {
            // Stores the tab index and both objects under the keys onCreate reads back.
            savedInstanceState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            savedInstanceState.putSerializable("_DataSyncprofiles", syncProfile);
            savedInstanceState.putSerializable("_DataSaveSettings", settings);
        } catch (Exception ex) {
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Returns true when saving must be blocked and false when the profile may be saved. It runs
     * each tab's own check, then the account checks: instant-sync placement, identical locations,
     * and the capabilities each side needs for the chosen direction. Every failure shows an alert
     * before returning true.
     */
    public boolean validateAndWarn() {
        try {
            GeneralSettingsFragment frag1 = (GeneralSettingsFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            SyncProfileConnectionFragment frag2 = (SyncProfileConnectionFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            SyncProfileConnectionFragment frag3 = (SyncProfileConnectionFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 2));
            IncludeExcludeFragment frag4 = (IncludeExcludeFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 3));
            StartStopRulesFragment frag5 = (StartStopRulesFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 4));
            RunConditionsFragment frag6 = (RunConditionsFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 5));
            SyncProfileNotificationsFragment frag7 = (SyncProfileNotificationsFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 6));
            AdvancedTab frag8 = (AdvancedTab) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 7));

            // Each tab's check returns true on a problem; the first true ends validation and
            // blocks saving.
            boolean frag1b = frag1.validateInput();
            if (frag1b)
                return true;
            if (frag2.validate())
                return true;
            if (frag3.validate())
                return true;
            if (frag4.canReorder())
                return true;
            if (frag5.isLocked())
                return true;
            if (frag6.canReorder())
                return true;
            if (frag7.isSaveDisabled())
                return true;
            if (frag8.validateSettings())
                return true;

            // accounts
            DataRemoteaccounts tmp0 = frag2.spinnerItems.get(frag2.accountSpinner.getSelectedItemPosition()).account;
            // The left tab's selected account (tmp0) and the right tab's (tmp1) drive all later
            // checks. If either spinner entry has no account, validation passes at once and none
            // of the later checks run.
            DataRemoteaccounts tmp1 = frag3.spinnerItems.get(frag3.accountSpinner.getSelectedItemPosition()).account;

            if (tmp0 == null || tmp1 == null) {
                return false;
            }

            // This notice appears only when neither account type starts with internal, and it does
            // not block saving.
            if (!tmp0.general_remoteaccounttype.startsWith("internal") && !tmp1.general_remoteaccounttype.startsWith("internal"))
                try {
                    Toast.makeText(this, "Synchronization between two remote accounts will go through your device, keep that in mind.", Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                }

            // *** CHECK IF ANY IS INSTANT SYNC RULE, INTERNAL STORAGE NEEDS TO BE SELECTED!
            boolean tmp2b = false;
            // Sets tmp2b if any start/stop rule in the Start/Stop tab's profile has type
            // instant_sync.
            for (DataSyncprofilesStartStop t : frag5.syncProfiles.general_data_startstop)
                if (t.general_type.equals("instant_sync")) {
                    tmp2b = true;
                    break;
                }
            // This branch runs only when an instant_sync rule exists and neither side's type
            // equals internal1. Inside it, twoways, toleft and toright each reach an error alert;
            // any other sync type passes. For example, toleft with two remote accounts fails with
            // the correct-side message.
            if (tmp2b && !tmp0.general_remoteaccounttype.equals("internal1") && !tmp1.general_remoteaccounttype.equals("internal1")) {
                if (frag1.syncTypeValues[frag1.syncTypeSpinner.getSelectedItemPosition()].equals("twoways") && !tmp0.general_remoteaccounttype.equals("internal1") && !tmp1.general_remoteaccounttype.equals("internal1")) {
                    AppUtils.showAlert(this, "Error", "In order for the instant sync rule to work at least one side must point to the internal storage.");
                    return true;
                } else if ((frag1.syncTypeValues[frag1.syncTypeSpinner.getSelectedItemPosition()].equals("toleft") && !tmp1.general_remoteaccounttype.equals("internal1")) || (frag1.syncTypeValues[frag1.syncTypeSpinner.getSelectedItemPosition()].equals("toright") && !tmp0.general_remoteaccounttype.equals("internal1"))) {
                    AppUtils.showAlert(this, "Error", "In order for the instant sync rule to work the correct side must point to the internal storage.");
                    return true;
                }
            }

            // The same account on both sides is rejected only when the folder texts match after
            // trimming. For example, "/Sync " and "/Sync" both become "/Sync" and fail, while
            // "/Sync/a" and "/Sync/b" pass.
            if (tmp0.general_uniqueid.equals(tmp1.general_uniqueid) && frag2.folderEdit.getText().toString().trim().equals(frag3.folderEdit.getText().toString().trim())) {
                AppUtils.showAlert(this, "Error", "You need to set different locations for the left or right side.");
                return true;
            }

            // ok, check/get info
            EventLogger clientLogger = new EventLogger(this, settings, "viewRemoteaccount" + tmp0.general_remoteaccounttype, "", tmp0);
            EventLogger clientLogger2 = new EventLogger(this, settings, "viewRemoteaccount" + tmp1.general_remoteaccounttype, "", tmp1);
            // Here the clients are used only for their can* queries on null arguments; nothing is
            // transferred.
            RemoteClient syncclient0 = AccountIcons.createRemoteAccount(this, clientLogger, tmp0);
            RemoteClient syncclient1 = AccountIcons.createRemoteAccount(this, clientLogger2, tmp1);

            // string1 collects problems for the left side and string2 for the right. Each message
            // ends with a newline.
            String string1 = "";
            String string2 = "";
            // For toleft, a false canOverwriteFile on the right client adds "Download not
            // available." to the right side. A false canCreateLink on the left client adds "Upload
            // not available." to the left side.
            if (frag1.syncTypeValues[frag1.syncTypeSpinner.getSelectedItemPosition()].equals("toleft")) {
                if (!syncclient1.canOverwriteFile((DataRemoteaccountsFiles) null, (DataRemoteaccountsFiles) null)) {
                    string2 += "Download not available.\n";
                }
                if (!syncclient0.canCreateLink(null)) {
                    string1 += "Upload not available.\n";
                }

                // When both sides use the same account and canMoveFile is true, every message
                // gathered so far is cleared. The deletion checks below run afterwards and can
                // still add messages.
                if (syncclient0.account.general_uniqueid.equals(syncclient1.account.general_uniqueid)) {
                    if (syncclient1.canMoveFile((DataRemoteaccountsFiles) null, (DataRemoteaccountsFiles) null)) {
                        string1 = "";
                        string2 = "";
                    }
                }
                // With the deletions box checked, the left client's canGetSize is checked. With
                // the delete-source box checked, the right client's is checked.
                if (frag1.syncDeletionsBox.isChecked() && !syncclient0.canGetSize(null)) {
                    string1 += "Delete not available.\n";
                }
                if (frag1.deleteSourceFilesBox.isChecked() && !syncclient1.canGetSize(null)) {
                    string2 += "Delete not available.\n";
                }
            } else if (frag1.syncTypeValues[frag1.syncTypeSpinner.getSelectedItemPosition()].equals("toright")) {
                // toright mirrors toleft with the sides swapped, including which client answers
                // canMoveFile and which box checks which side.
                if (!syncclient0.canOverwriteFile((DataRemoteaccountsFiles) null, (DataRemoteaccountsFiles) null)) {
                    string1 += "Download not available.\n";
                }
                if (!syncclient1.canCreateLink(null)) {
                    string2 += "Upload not available.\n";
                }

                if (syncclient0.account.general_uniqueid.equals(syncclient1.account.general_uniqueid)) {
                    if (syncclient0.canMoveFile((DataRemoteaccountsFiles) null, (DataRemoteaccountsFiles) null)) {
                        string1 = "";
                        string2 = "";
                    }
                }
                if (frag1.syncDeletionsBox.isChecked() && !syncclient1.canGetSize(null)) {
                    string2 += "Delete not available.\n";
                }
                if (frag1.deleteSourceFilesBox.isChecked() && !syncclient0.canGetSize(null)) {
                    string1 += "Delete not available.\n";
                }
            } else if (frag1.syncTypeValues[frag1.syncTypeSpinner.getSelectedItemPosition()].equals("twoways")) {
                // twoways checks both capabilities on both sides. With the deletions box it checks
                // canGetSize on both sides; the delete-source box is not consulted for this type.
                if (!syncclient0.canOverwriteFile((DataRemoteaccountsFiles) null, (DataRemoteaccountsFiles) null)) {
                    string1 += "Download not available.\n";
                }
                if (!syncclient0.canCreateLink(null)) {
                    string1 += "Upload not available.\n";
                }
                if (!syncclient1.canCreateLink(null)) {
                    string2 += "Upload not available.\n";
                }
                if (!syncclient1.canOverwriteFile((DataRemoteaccountsFiles) null, (DataRemoteaccountsFiles) null)) {
                    string2 += "Download not available.\n";
                }
                if (syncclient0.account.general_uniqueid.equals(syncclient1.account.general_uniqueid)) {
                    if (syncclient0.canMoveFile((DataRemoteaccountsFiles) null, (DataRemoteaccountsFiles) null)) {
                        string1 = "";
                        string2 = "";
                    }
                }
                if (frag1.syncDeletionsBox.isChecked()) {
                    if (!syncclient1.canGetSize(null)) {
                        string2 += "Delete not available.\n";
                    }
                    if (!syncclient0.canGetSize(null)) {
                        string1 += "Delete not available.\n";
                    }
                }
            }

            // The alert labels each non-empty side. For example, only string1 = "Upload not
            // available.\n" gives "Left side:\nUpload not available.\n". When both sides are set,
            // a blank line separates the two blocks.
            if (!string1.equals("") || !string2.equals("")) {
                String string3 = "";
                if (!string1.equals("") && !string2.equals("")) {
                    string3 += "Left side:\n" + string1 + "\n";
                    string3 += "Right side:\n" + string2;
                } else if (!string1.equals("") && string2.equals("")) {
                    string3 += "Left side:\n" + string1;
                } else if (string1.equals("") && !string2.equals("")) {
                    string3 += "Right side:\n" + string2;
                }

                // One of the three branches above always matches here, so string3 is never empty
                // at this point and the alert always shows.
                if (!string3.equals("")) {
                    AppUtils.showAlert(this, "Error", string3);
                    return true;
                }
            }

            return false;
        } catch (Exception ex) {
            // Any exception, such as a tab not found or an empty spinner giving position -1, is
            // logged, shown and treated as a failed validation.
            Log.e("error", "err", ex);
            AppUtils.showAlert(this, "Error", "An error occured during the validation: " + ex.getMessage());
            return true;
        }
    }

    /**
     * Asks each tab in order whether it changed, and the first true ends the scan. If any lookup
     * or call throws, the result is false, so closeScreen closes without asking.
     */
    public boolean hasChanges() {
        try {
            GeneralSettingsFragment frag1 = (GeneralSettingsFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            SyncProfileConnectionFragment frag2 = (SyncProfileConnectionFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            SyncProfileConnectionFragment frag3 = (SyncProfileConnectionFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 2));
            IncludeExcludeFragment frag4 = (IncludeExcludeFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 3));
            StartStopRulesFragment frag5 = (StartStopRulesFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 4));
            RunConditionsFragment frag6 = (RunConditionsFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 5));
            SyncProfileNotificationsFragment frag7 = (SyncProfileNotificationsFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 6));
            AdvancedTab frag8 = (AdvancedTab) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 7));

            if (frag1.isModified()) {
                return true;
            }
            if (frag2.hasChanges())
                return true;
            if (frag3.hasChanges())
                return true;
            if (frag4.hasChanges())
                return true;
            if (frag5.hasChanges())
                return true;
            if (frag6.hasChanges())
                return true;
            if (frag7.hasChanges())
                return true;
            if (frag8.hasSettingsChanged()) {
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Works only after validateAndWarn passed: each tab writes its values into the held profile,
     * timestamps are updated, and the profile goes back to the caller with RESULT_OK.
     */
    public void saveProfile() {
        try {
            GeneralSettingsFragment frag1 = (GeneralSettingsFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            SyncProfileConnectionFragment frag2 = (SyncProfileConnectionFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            SyncProfileConnectionFragment frag3 = (SyncProfileConnectionFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 2));
            IncludeExcludeFragment frag4 = (IncludeExcludeFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 3));
            StartStopRulesFragment frag5 = (StartStopRulesFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 4));
            RunConditionsFragment frag6 = (RunConditionsFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 5));
            SyncProfileNotificationsFragment frag7 = (SyncProfileNotificationsFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 6));
            AdvancedTab frag8 = (AdvancedTab) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 7));

            // Every tab writes its part into the same profile object, in tab order 0 to 7.
            DataSyncprofiles tmpp = syncProfile;
            frag1.saveToProfile(tmpp);
            frag2.applyConnection(tmpp);
            frag3.applyConnection(tmpp);
            frag4.copyInclexclInto(tmpp);
            frag5.attachStartStopRules(tmpp);
            frag6.copyConditionsInto(tmpp);
            frag7.copyNotifications(tmpp);
            frag8.collectSettings(tmpp);
            syncProfile = tmpp;

            // modify dates
            if (syncProfile.statistics_created < 1)
                syncProfile.statistics_created = new Date().getTime();
            // The edit time is refreshed on every save, in milliseconds since the epoch. The
            // creation time above is set only while it is still below 1, so a stored profile keeps
            // its first value.
            syncProfile.statistics_edited = new Date().getTime();

            // The caller receives the profile under the same key it was passed in. If any tab
            // throws first, the alert shows and the screen stays open with the profile partly
            // written.
            Intent data2 = new Intent();
            data2.putExtra("_DataSyncprofiles", syncProfile);
            setResult(RESULT_OK, data2);
            finish();
        } catch (Exception e) {
            AppUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

    /**
     * Closes at once with RESULT_CANCELED when hasChanges reports nothing. Otherwise it asks
     * whether to save or disregard, and dismissing the prompt leaves the screen open.
     */
    public void closeScreen() {

        if (hasChanges()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Save");
            builder.setMessage("Do you want to save or disregard all the made changes and close?");
            builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    // Save takes the same path as the menu item. A failed validation shows its own
                    // alert and keeps the screen open for corrections.
                    if (!validateAndWarn()) {
                        saveProfile();
                    }
                }
            });
            builder.setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Disregard returns no data, so the caller keeps its own copy of the profile.
                    setResult(RESULT_CANCELED, null);
                    finish();
                }
            });
            builder.setCancelable(true);
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }

    /**
     * Reloads both connection tabs at positions 1 and 2 while keeping their selections. A failure
     * in either lookup or reload is swallowed, and when the left tab fails the right one is not
     * reloaded.
     */
    public void refreshSideTabs() {
        try {
            SyncProfileConnectionFragment frag2 = (SyncProfileConnectionFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            SyncProfileConnectionFragment frag3 = (SyncProfileConnectionFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 2));
            frag2.reloadKeepingSelection();
            frag3.reloadKeepingSelection();
        } catch (Exception ex) {
        }
    }
}
