/*
 * Shows a file manager that splits the window into a grid of panes, each a tabbed container found
 * by the tag "x<column>y<row>", and restores or creates a session of open tabs. onCreate reads the
 * session from the launch intent or saved state and binds to a background service. Once the
 * service connects, loadFromService pulls saved sessions, remote accounts and settings,
 * buildLayout creates the grid and drawer, and a second later openInitialTabs fills the panes. The
 * public helpers look panes up by tag to forward jobs, move tabs, mark the selected pane or gather
 * tab data. Saving writes the session back into the service's list and persists it, and closing
 * compares live tabs with the session to decide whether to prompt.
 */
package com.seldetra.synchronizeultimate.views.filemanager;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import androidx.core.view.MenuItemCompat;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.callbacks.ChooserCallback;
import com.seldetra.synchronizeultimate.classes.layout.DialogBuilder;
import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.accounts.AppFlavor;
import com.seldetra.synchronizeultimate.accounts.PurchaseManager;
import com.seldetra.synchronizeultimate.adapters.NavDrawerAdapter;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.FileUtils;
import com.seldetra.synchronizeultimate.util.ImageUtils;
import com.seldetra.synchronizeultimate.util.PreferenceStore;
import com.seldetra.synchronizeultimate.util.SettingsStorage;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.util.ThumbnailLoader;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanager;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanagerSessions;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanagerSettings;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJob;
import com.seldetra.synchronizeultimate.library.dataserializable.DataNavDrawerItem;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.remote.RemoteClient;
import com.seldetra.synchronizeultimate.serviceAll;
import com.seldetra.synchronizeultimate.viewStart1;
import com.seldetra.synchronizeultimate.views.general.FileManagerSettingsFragment;
import com.seldetra.synchronizeultimate.views.general.viewListWorkers;
import com.seldetra.synchronizeultimate.views.general.viewSettingsFilemanager;
import com.seldetra.synchronizeultimate.views.general.viewStart2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * fragmentsNumberX and fragmentsNumberY bound every pane loop and tag lookup in this class, so
 * loadFromService has to set them before buildLayout creates panes with matching tags.
 */
public class viewFileManager extends AppCompatActivity {

    /**
     * Stays null until onServiceConnected runs. saveSession, openInitialTabs and
     * showAddRemoteAccountDialog read it directly, so they depend on the layout only being built
     * after the connection exists.
     */
    serviceAll service = null;
    PurchaseManager resultHandler;
    DialogBuilder dialogHelper;
    PreferenceStore prefs;
    /**
     * One shared instance: createPositionDialog builds the radio buttons, spinner and xyValues,
     * and the onChosen callback later reads that same state. A fresh instance in between would
     * lose the user's position choice.
     */
    PickerDialogs locationSelector = new PickerDialogs();


    /**
     * Filled by loadFromService with plain reference assignment, so when the service's lists are
     * non-null these fields are the service's own list objects, not copies.
     */
    ArrayList<DataFilemanagerSessions> sessionList = null;
    ArrayList<DataRemoteaccounts> remoteAccountList = null;
    DataSaveSettings saveSettings = null;
    /**
     * Holds either the session's own settings, when settings_filemanager_use_custom is set, or the
     * global ones from saveSettings. Each new tab receives a clone of whichever is active.
     */
    public DataFilemanagerSettings filemanagerSettings;

    DataFilemanagerSessions currentSession = null;
    /**
     * Request codes passed to startActivityForResult and matched against requestCode in
     * onActivityResult. The three values must stay distinct.
     */
    int settingsRequest = 4;
    int sessionRequest = 5;
    int remoteAccountRequest = 6;

    /**
     * Number of pane columns (X) and rows (Y). The starting value 1 means the pane loops visit
     * only x1y1 until loadFromService replaces it.
     */
    int fragmentsNumberX = 1;
    int fragmentsNumberY = 1;



    /**
     * The order inside onServiceConnected matters: loadFromService must fill the lists, settings
     * and grid size before buildLayout reads them. Otherwise the grid would be built as 1x1 with a
     * null saveSettings.
     */
    ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            service = ((com.seldetra.synchronizeultimate.LocalBinder) binder).getService();

            loadFromService();

            buildLayout();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the reference is cleared here. sessionList and remoteAccountList keep pointing
            // at the lists already taken from the service.
            service = null;
        }
    };

    /**
     * Hides the selection marker of all fragments and shows it on the first
     * fragment that has an open tab.
     */
    public void highlightFragment(int xLocation, int yLocation) {
        // A single-pane grid shows no selection marker, so there is nothing to hide or show.
        if (fragmentsNumberX == 1 && fragmentsNumberY == 1)
            return;
        // First pass hides every marker. The per-pane try skips panes that are not found or whose
        // selectedContainer is not ready.
        for (int yi = 1; yi <= fragmentsNumberY; yi++) {
            for (int xi = 1; xi <= fragmentsNumberX; xi++) {
                try {
                    FileManagerTabsFragment fragment4 = (FileManagerTabsFragment) getSupportFragmentManager().findFragmentByTag("x" + xi + "y" + yi);
                    fragment4.selectedContainer.setVisibility(View.GONE);
                } catch (Exception e) {
                }
            }
        }

        FileManagerTabsFragment fragmentFound = null;
        // Second pass scans row by row (y outer, x inner), so in a 2x2 grid x2y1 is checked before
        // x1y2. The inner break leaves only the row, and the check below leaves the outer loop.
        // Unlike the first pass, this one assumes every pane inside the grid exists.
        for (int yi = 1; yi <= fragmentsNumberY; yi++) {
            for (int xi = 1; xi <= fragmentsNumberX; xi++) {
                FileManagerTabsFragment fragment4 = (FileManagerTabsFragment) getSupportFragmentManager().findFragmentByTag("x" + xi + "y" + yi);
                if (fragment4.getCurrentTabFragment() != null) {
                    fragmentFound = fragment4;
                    break;
                }
            }
            if (fragmentFound != null)
                break;
        }

        if (fragmentFound != null)
            fragmentFound.selectedContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Only the target coordinates are used to find the pane, and the job runs on that pane's
     * currently shown tab. A missing pane or a pane with no open tab ends in the catch and shows
     * the write-access alert.
     */
    public void sendJobToFragment(int FromX, int FromY, int ToX, int ToY, DataJob dataJob) {
        try {
            FileManagerTabsFragment f = (FileManagerTabsFragment) getSupportFragmentManager().findFragmentByTag("x" + ToX + "y" + ToY);
            f.getCurrentTabFragment().runJob(dataJob);
        } catch (Exception e) {
            AppUtils.showAlert(viewFileManager.this, getString(R.string.error), getString(R.string.make_sure_write_access));
        }
    }

    /**
     * Grid size and the hide-tabbar flag are fixed when buildLayout creates the panes, so a change
     * to any of them forces a full restart. Other settings are just swapped in. The comparison has
     * to run before the session is overwritten just below.
     */
    public void applySettings(DataFilemanagerSettings DataFilemanagerSettings) {
        boolean needRedraw = false;
        if (currentSession.general_fragments_number_x != DataFilemanagerSettings.settings_filemanager_fragments_number_x || currentSession.general_fragments_number_y != DataFilemanagerSettings.settings_filemanager_fragments_number_y || currentSession._DataFilemanagerSettings.settings_filemanager_tabbar_hidetabbar != DataFilemanagerSettings.settings_filemanager_tabbar_hidetabbar)
            needRedraw = true;

        currentSession._DataFilemanagerSettings = DataFilemanagerSettings;
        currentSession.general_fragments_number_x = DataFilemanagerSettings.settings_filemanager_fragments_number_x;
        currentSession.general_fragments_number_y = DataFilemanagerSettings.settings_filemanager_fragments_number_y;
        currentSession.general_name = DataFilemanagerSettings.settings_filemanager_session_name;

        // Same choice as in loadFromService: custom session settings win, otherwise the global
        // settings apply.
        if (currentSession._DataFilemanagerSettings.settings_filemanager_use_custom == true)
            this.filemanagerSettings = currentSession._DataFilemanagerSettings;
        else
            this.filemanagerSettings = saveSettings._DataFilemanagerSettings;

        //redraw
        if (needRedraw == true) {
            // An empty name would give a nameless session in the drawer and shortcuts, so the
            // auto-save label is used instead.
            if (currentSession.general_name.equals(""))
                currentSession.general_name = getString(R.string.auto_save);

            // Capture the live tabs into the session before restarting, so the new instance
            // reopens them in the new grid.
            updateSessionData();

            // The launching intent is reused with the updated session and shared lists. After
            // finish and startActivity, the new instance's onCreate reads the session from these
            // extras and builds the grid at the new size.
            Intent intent = getIntent();
            intent.putExtra("_DataFilemanagerSessions", currentSession);
            intent.putExtra("_DataFilemanagerSessions_Array", sessionList);
            intent.putExtra("_DataRemoteaccounts_Array", remoteAccountList);
            intent.putExtra("_DataSaveSettings", saveSettings);
            finish();

            startActivity(intent);
        }
    }


    /**
     * Job list shared with the tab fragments. addJob appends without a duplicate check, removeJob
     * deletes by general_uniqueid, and getJobs hands out this live list itself.
     */
    ArrayList<DataJob> jobs = new ArrayList<DataJob>();

    public void addJob(DataJob dataJob) {
        jobs.add(dataJob);
    }

    public void removeJob(DataJob dataJob) {
        // Removing through the iterator avoids ConcurrentModificationException. Every entry with
        // the same id is removed, not just the first.
        for (Iterator<DataJob> jobsIte = jobs.iterator(); jobsIte.hasNext(); ) {
            if (jobsIte.next().general_uniqueid.equals(dataJob.general_uniqueid)) {
                jobsIte.remove();
            }
        }
    }

    public ArrayList<DataJob> getJobs() {
        return jobs;
    }

    public void clearJobs() {
        jobs.clear();
    }

    /**
     * Rebuilds the session's tab list from the panes, row by row and then tab by tab. For a 2x1
     * grid with tabs A and B in x1y1 and C in x2y1, the result is [A, B, C]. hasUnsavedChanges
     * depends on this same order when it compares positions.
     */
    public void updateSessionData() {
        try {
            ArrayList<DataFilemanager> general_data_filemanager = new ArrayList<DataFilemanager>();

            for (int yi = 1; yi <= fragmentsNumberY; yi++) {
                for (int xi = 1; xi <= fragmentsNumberX; xi++) {
                    FileManagerTabsFragment fragment4 = (FileManagerTabsFragment) getSupportFragmentManager().findFragmentByTag("x" + xi + "y" + yi);
                    // A pane that is missing or has no current tab adds nothing.
                    if (fragment4 != null && fragment4.getCurrentTabFragment() != null) {
                        for (int xyi = 0; xyi < fragment4.getTabCount(); xyi++) {
                            DataFilemanager DataFilemanager = fragment4.getTabFragment(xyi).fileManager;
                            general_data_filemanager.add(DataFilemanager);
                        }
                    }
                }
            }

            // The list holds the tabs' own fileManager objects, not clones, so later changes made
            // through those objects show up in the session too.
            currentSession.general_data_filemanager = general_data_filemanager;
            // statistics_created is set only while it is still below 1, so it keeps the first save
            // time. statistics_edited is refreshed on every call. Both are milliseconds since the
            // epoch.
            if (currentSession.statistics_created < 1)
                currentSession.statistics_created = new Date().getTime();
            currentSession.statistics_edited = new Date().getTime();
        } catch (Exception e) {
            // On failure the session keeps its previous tab list, and the exception message fills
            // the %message% placeholder in the alert.
            AppUtils.showAlert(viewFileManager.this, getString(R.string.error), getString(R.string.error_).replace("%message%", e.getMessage()));
            return;
        }
    }

    /**
     * Inverted result: true means saving must not go ahead (no pane has an open tab, or an error
     * occurred, and an alert is already shown). false means saving may go ahead. This is why
     * callers write if (!checkCanSave()) saveSession().
     */
    public boolean checkCanSave() {
        boolean doContinue = false;
        try {
            // Stops at the first pane that shows a tab, since one is enough to allow saving.
            for (int yi = 1; yi <= this.fragmentsNumberY; yi++) {
                for (int xi = 1; xi <= this.fragmentsNumberX; xi++) {
                    FileManagerTabsFragment ft = (FileManagerTabsFragment) getSupportFragmentManager().findFragmentByTag("x" + xi + "y" + yi);
                    if (ft != null && ft.getCurrentTabFragment() != null) {
                        doContinue = true;
                        break;
                    }
                }
                if (doContinue)
                    break;
            }
            if (!doContinue) {
                AppUtils.showAlert(viewFileManager.this, getString(R.string.error), getString(R.string.before_save_add_something));
                return true;
            }
            return false;
        } catch (Exception e) {
            Log.e("checkHasErrors", "err", e);
            AppUtils.showAlert(viewFileManager.this, getString(R.string.error), getString(R.string.error_).replace("%message%", e.getMessage()));
            return true;
        }
    }

    /**
     * true only when the pane exists and shows a tab. A failed cast or any other exception gives
     * false.
     */
    public boolean hasFragmentAt(int xLocation, int yLocation) {
        try {
            FileManagerTabsFragment ft = (FileManagerTabsFragment) getSupportFragmentManager().findFragmentByTag("x" + xLocation + "y" + yLocation);
            if (ft != null && ft.getCurrentTabFragment() != null) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the taskRunner of the pane's shown tab. A missing pane throws inside the try and
     * ends as null, the same as a pane with no tab.
     */
    public RemoteClient getRemoteClient(int xLocation, int yLocation) {
        try {
            FileManagerTabFragment fr = ((FileManagerTabsFragment) getSupportFragmentManager().findFragmentByTag("x" + xLocation + "y" + yLocation)).getCurrentTabFragment();
            if (fr != null) {
                return fr.taskRunner;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Same lookup as hasFragmentAt, but it returns the shown tab itself, or null.
     */
    public FileManagerTabFragment getFragment(int xLocation, int yLocation) {
        try {
            FileManagerTabsFragment ft = (FileManagerTabsFragment) getSupportFragmentManager().findFragmentByTag("x" + xLocation + "y" + yLocation);
            if (ft != null && ft.getCurrentTabFragment() != null) {
                return ft.getCurrentTabFragment();
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Unlike highlightFragment, this marks exactly the requested pane. The visibility check runs
     * before anything is hidden, so a missing target pane is only logged and all markers stay as
     * they were.
     */
    public void selectFragment(int xLocation, int yLocation) {
        if (fragmentsNumberX == 1 && fragmentsNumberY == 1)
            return;

        try {
            // check if we need a change
            FileManagerTabsFragment fragmentCheck4 = (FileManagerTabsFragment) getSupportFragmentManager().findFragmentByTag("x" + xLocation + "y" + yLocation);
            if (fragmentCheck4.selectedContainer.getVisibility() == View.VISIBLE)
                return;

            for (int yi = 1; yi <= fragmentsNumberY; yi++) {
                for (int xi = 1; xi <= fragmentsNumberX; xi++) {
                    try {
                        FileManagerTabsFragment fragment4 = (FileManagerTabsFragment) getSupportFragmentManager().findFragmentByTag("x" + xi + "y" + yi);
                        fragment4.selectedContainer.setVisibility(View.GONE);
                    } catch (Exception e) {
                    }
                }
            }

            FileManagerTabsFragment fragmentFound = (FileManagerTabsFragment) getSupportFragmentManager().findFragmentByTag("x" + xLocation + "y" + yLocation);
            fragmentFound.selectedContainer.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.e("didFragmentSelect", "error", e);
        }
    }

    /**
     * Parses the tab key by splitting on "_" and reading parts 1 to 3, which assumes one leading
     * segment before x, y and position. For "tab_1_1_2" moved to (2, 1, 0): the endsWith and
     * contains checks both fail, so tab 2 closes in x1y1 and the copy is shown in x2y1 at position
     * 0. For "tab_1_1_2" moved to (1, 1, 0), the same cell matches and the tab is reordered from
     * position 2 to 0.
     */
    public void moveTab(String selectedTab, int new_location_is_x, int new_location_is_y, int new_position) throws Exception {
        // selectedTab ends with _<x>_<y>_<position>

        if (selectedTab.endsWith("_" + new_location_is_x + "_" + new_location_is_y + "_" + new_position))
            return;

        String[] split = selectedTab.split("_");
        int old_location_is_x = Integer.parseInt(split[1]);
        int old_location_is_y = Integer.parseInt(split[2]);
        int old_position = Integer.parseInt(split[3]);

        FileManagerTabsFragment oldTabHeader = (FileManagerTabsFragment) getSupportFragmentManager().findFragmentByTag("x" + old_location_is_x + "y" + old_location_is_y);
        // The tab's data is cloned before the source tab may be closed below, so the moved tab
        // does not rely on the closed tab's object.
        DataFilemanager fileManager = (DataFilemanager) oldTabHeader.getTabFragment(old_position).fileManager.clone();

        // Only a move to a different cell closes the source tab. old_position = -1 then tells
        // showFilemanager that the tab has no earlier slot in the target. Within the same cell the old
        // position is passed on so the tab can be reordered.
        if (!selectedTab.contains("_" + new_location_is_x + "_" + new_location_is_y + "_")) {
            // moved to another fragment, remove it from the old one
            oldTabHeader.closeTab(true, old_position);
            old_position = -1;
        }

        // The copy records its new cell, so the target pane and later saves place it there.
        fileManager._location_is_x = new_location_is_x;
        fileManager._location_is_y = new_location_is_y;

        FileManagerTabsFragment newTabHeader = (FileManagerTabsFragment) getSupportFragmentManager().findFragmentByTag("x" + new_location_is_x + "y" + new_location_is_y);
        newTabHeader.showFilemanager(fileManager, old_position, new_position);
    }

    // Navigation drawer
    DrawerLayout drawerLayout;
    /**
     * Created in buildLayout, so these stay null until the service has connected. onBackPressed
     * checks drawerLayout for null for that reason.
     */
    ListView drawerList;
    ArrayList<DataNavDrawerItem> navItems;
    ActionBarDrawerToggle drawerToggle;

    @Override
    public void onBackPressed() {

        // An open drawer takes the back press first, and the file-manager action does not run.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(drawerList)) {
            drawerLayout.closeDrawer(drawerList);
            return;
        }

        // settings_filemanager_backpress chooses the action: "nothing", "folderup", "save",
        // "close" or "optionslist". Any other value behaves like "folderup".
        if (filemanagerSettings.settings_filemanager_backpress.equals("nothing")) {
            return;
        } else if (filemanagerSettings.settings_filemanager_backpress.equals("folderup")) {
            // Finds the active tab. A single pane always uses x1y1. Otherwise the scan covers a
            // fixed 10x10 range and picks the first pane whose selection marker is visible. Tags
            // outside the grid are not found and are skipped.
            FileManagerTabFragment fr = null;
            if (fragmentsNumberX == 1 && fragmentsNumberY == 1) {
                fr = ((FileManagerTabsFragment) getSupportFragmentManager().findFragmentByTag("x" + 1 + "y" + 1)).getCurrentTabFragment();
            } else {
                for (int yi = 1; yi <= 10; yi++) {
                    for (int xi = 1; xi <= 10; xi++) {
                        FileManagerTabsFragment ft = (FileManagerTabsFragment) getSupportFragmentManager().findFragmentByTag("x" + xi + "y" + yi);
                        if (ft != null && ft.selectedContainer != null && ft.selectedContainer.getVisibility() == View.VISIBLE) {
                            fr = ft.getCurrentTabFragment();
                            if (fr != null)
                                break;
                        }
                    }
                    if (fr != null)
                        break;
                }
            }
            if (fr != null) {
                try {
                    // A press counts toward closing only when getTitleText returns null. Two such
                    // presses within 2000 ms close the screen: first press at t=0 shows the toast,
                    // a second at t=1500 closes, and one at t=2500 shows the toast again and
                    // restarts the window.
                    if (fr.getTitleText() == null) {
                        if (new Date().getTime() - lastBackPress < 2000)
                            closeWithPrompt();
                        else {
                            lastBackPress = new Date().getTime();
                            Toast.makeText(viewFileManager.this, R.string.press_back_again_close, Toast.LENGTH_SHORT).show();
                        }

                    }
                } catch (Exception e) {
                }
            } else {
                // No active tab was found (no open tabs, or no pane marked), so the screen closes
                // with the save prompt directly.
                closeWithPrompt();
            }
        } else if (filemanagerSettings.settings_filemanager_backpress.equals("save")) {
            // Saves in place and keeps the activity open, and only when checkCanSave reports no
            // problem.
            if (!checkCanSave()) {
                saveSession();
            }
        } else if (filemanagerSettings.settings_filemanager_backpress.equals("close")) {
            closeWithPrompt();
        } else if (filemanagerSettings.settings_filemanager_backpress.equals("optionslist")) {
            FileManagerTabFragment fr = null;
            if (fragmentsNumberX == 1 && fragmentsNumberY == 1) {
                fr = ((FileManagerTabsFragment) getSupportFragmentManager().findFragmentByTag("x" + 1 + "y" + 1)).getCurrentTabFragment();
            } else {
                for (int yi = 1; yi <= 10; yi++) {
                    for (int xi = 1; xi <= 10; xi++) {
                        FileManagerTabsFragment ft = (FileManagerTabsFragment) getSupportFragmentManager().findFragmentByTag("x" + xi + "y" + yi);
                        if (ft != null && ft.selectedContainer != null && ft.selectedContainer.getVisibility() == View.VISIBLE) {
                            fr = ft.getCurrentTabFragment();
                            if (fr != null)
                                break;
                        }
                    }
                    if (fr != null)
                        break;
                }
            }
            if (fr != null) {
                try {
                    // Opens the options of the active tab through onLoad, as the menu's options
                    // item does.
                    fr.onLoad();
                } catch (Exception e) {
                }
            }
        } else {
            // default: same as folderup
            FileManagerTabFragment fr = null;
            // Default branch: same active-tab search and double-press rule as the "folderup"
            // branch.
            if (fragmentsNumberX == 1 && fragmentsNumberY == 1) {
                fr = ((FileManagerTabsFragment) getSupportFragmentManager().findFragmentByTag("x" + 1 + "y" + 1)).getCurrentTabFragment();
            } else {
                for (int yi = 1; yi <= 10; yi++) {
                    for (int xi = 1; xi <= 10; xi++) {
                        FileManagerTabsFragment ft = (FileManagerTabsFragment) getSupportFragmentManager().findFragmentByTag("x" + xi + "y" + yi);
                        if (ft != null && ft.selectedContainer != null && ft.selectedContainer.getVisibility() == View.VISIBLE) {
                            fr = ft.getCurrentTabFragment();
                            if (fr != null)
                                break;
                        }
                    }
                    if (fr != null)
                        break;
                }
            }
            if (fr != null) {
                try {
                    if (fr.getTitleText() == null) {
                        if (new Date().getTime() - lastBackPress < 2000)
                            closeWithPrompt();
                        else {
                            lastBackPress = new Date().getTime();
                            Toast.makeText(viewFileManager.this, R.string.press_back_again_close, Toast.LENGTH_SHORT).show();
                        }

                    }
                } catch (Exception e) {
                }
            } else {
                closeWithPrompt();
            }
        }
    }

    /**
     * Time in milliseconds of the last back press that showed the toast. Starting at 0 makes the
     * first press always show the toast, because the gap is far above 2000.
     */
    long lastBackPress = 0;

    /**
     * Ids 1 and 3 are the items added in onCreateOptionsMenu (close and the selected pane's
     * options). onOptionsItemSelected handles the home id itself to toggle the drawer, so the home
     * branch here only applies to direct callers. Returns true when the id was handled, false for
     * other ids or after an exception.
     */
    public boolean handleMenuItem(int id) {
        try {
            if (id == android.R.id.home) {
                closeWithPrompt();
                return true;
            } else if (id == 1) {
                closeWithPrompt();
                return true;
            } else if (id == 3) {
                // settings

                FileManagerTabFragment fr = null;
                // Same active-pane search as in onBackPressed: x1y1 for a single pane, otherwise
                // the first pane with a visible marker in a 10x10 scan.
                if (fragmentsNumberX == 1 && fragmentsNumberY == 1) {
                    fr = ((FileManagerTabsFragment) getSupportFragmentManager().findFragmentByTag("x" + 1 + "y" + 1)).getCurrentTabFragment();
                } else {
                    for (int yi = 1; yi <= 10; yi++) {
                        for (int xi = 1; xi <= 10; xi++) {
                            FileManagerTabsFragment ft = (FileManagerTabsFragment) getSupportFragmentManager().findFragmentByTag("x" + xi + "y" + yi);
                            if (ft != null && ft.selectedContainer != null && ft.selectedContainer.getVisibility() == View.VISIBLE) {
                                fr = ft.getCurrentTabFragment();
                                if (fr != null)
                                    break;
                            }
                        }
                        if (fr != null)
                            break;
                    }
                }
                if (fr != null) {
                    fr.onLoad();
                }
                return true;
            }

        } catch (Exception e) {
            Log.e("doHandleClickMenu", "err", e);
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The toggle exists only after buildLayout, hence the null check.
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        if (drawerToggle != null)
            drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The helpers are built before the theme is applied, and the theme before super.onCreate.
        // requestWindowFeature must run before any content is set, which here happens only later
        // in buildLayout.
        prefs = new PreferenceStore(this);
        resultHandler = new PurchaseManager(this, this);
        dialogHelper = new DialogBuilder(this);


        ThemeHelper.applyTheme(this);

        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        try {
            // Intent extras are read first and saved instance state second, so a restored state
            // overrides the session passed by the launcher. Failed reads are ignored and leave the
            // previous value.
            if (getIntent().getExtras() != null)
                currentSession = (DataFilemanagerSessions) getIntent().getExtras().getSerializable("_DataFilemanagerSessions");
        } catch (Exception e) {
        }
        if (savedInstanceState != null) {
            try {
                currentSession = (DataFilemanagerSessions) savedInstanceState.getSerializable("_DataFilemanagerSessions");
            } catch (Exception e) {
            }
        }

        // create new session
        if (currentSession == null) {
            // Neither source gave a session, so a blank one is created. Any failure while cloning
            // the global settings is ignored, and the session keeps whatever settings its
            // constructor gave it.
            currentSession = new DataFilemanagerSessions();
            try {
                currentSession._DataFilemanagerSettings = (DataFilemanagerSettings) saveSettings._DataFilemanagerSettings.clone();
            } catch (Exception e) {
            }
        }

        // setup action bar
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Turns on the home-as-up button that onOptionsItemSelected uses to open and close the
        // drawer.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(R.string.file_manager);
        setSupportProgressBarIndeterminateVisibility(false);


        // On a fresh instance service is still null. BIND_AUTO_CREATE starts the service if
        // needed, and the screen gets its content only later, in onServiceConnected.
        if (service == null) {
            try {
                Intent iService = new Intent(this, serviceAll.class);
                this.bindService(iService, mConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
            }
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem menuItem;

        // Item ids 1 and 3 must match the branches in handleMenuItem.
        menuItem = menu.add(0, 1, 0, R.string.close);
        menuItem.setIcon(R.drawable.ic_action_back_dark);
        MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);

        menuItem = menu.add(0, 3, 0, R.string.selected_file_manager_options);
        menuItem.setIcon(R.drawable.ic_action_settings_dark);
        MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_WITH_TEXT);


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button only toggles the drawer. drawerLayout is set in buildLayout, so this
        // path expects the service to have connected already.
        if (item.getItemId() == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(drawerList))
                drawerLayout.closeDrawer(drawerList);
            else
                drawerLayout.openDrawer(drawerList);

            return true;
        } else if (handleMenuItem(item.getItemId())) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (drawerToggle != null)
            drawerToggle.syncState();
    }

    /**
     * Dispatches on the clicked item's _type string, so these values must match those given in
     * buildNavDrawer. Group titles and items with an empty type do nothing.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            DataNavDrawerItem clicked = navItems.get(position);
            if (clicked._grouptitle || clicked._type.equals(""))
                return;

            // The drawer closes before any action starts, so it is not left open over a new screen
            // or dialog.
            drawerLayout.closeDrawer(drawerList);

            // start the selected
            if (clicked._type.equals("general_settings")) {
                Intent startIntent = new Intent(viewFileManager.this, viewStart2.class);
                startIntent.putExtra("_start_what", "settings");
                startActivity(startIntent);
                return;
            }
            if (clicked._type.equals("general_log")) {
                Intent startIntent = new Intent(viewFileManager.this, viewStart2.class);
                startIntent.putExtra("_start_what", "log");
                startActivity(startIntent);
                return;
            }
            if (clicked._type.equals("general_workers")) {
                Intent startIntent = new Intent(viewFileManager.this, viewListWorkers.class);
                startActivity(startIntent);
                return;
            }
            if (clicked._type.equals("general_close")) {
                closeWithPrompt();
                return;
            }

            // session_
            if (clicked._type.equals("session_settings")) {
                // Copies the live grid size and name into the settings object, so the editor
                // starts from the current values that applySettings later compares against.
                currentSession._DataFilemanagerSettings.settings_filemanager_fragments_number_x = currentSession.general_fragments_number_x;
                currentSession._DataFilemanagerSettings.settings_filemanager_fragments_number_y = currentSession.general_fragments_number_y;
                currentSession._DataFilemanagerSettings.settings_filemanager_session_name = currentSession.general_name;

                // Orientation 2 is landscape: the editor opens as a dialog fragment there, and in
                // portrait as a separate activity whose result comes back with settingsRequest. An
                // already shown "settingsdialog" is removed first, so two dialogs never stack.
                if (getResources().getConfiguration().orientation == 2) {
                    // landscape mode

                    Fragment prev = getSupportFragmentManager().findFragmentByTag("settingsdialog");
                    if (prev != null && prev.isAdded()) {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.remove(prev);
                        ft.commit(); // Apply the changes
                    }

                    FileManagerSettingsFragment newFragment = FileManagerSettingsFragment.newInstance("filemanagersession", saveSettings, currentSession._DataFilemanagerSettings);
                    newFragment.show(getSupportFragmentManager(), "settingsdialog");
                } else {
                    Intent intent1 = new Intent(viewFileManager.this, viewSettingsFilemanager.class);
                    intent1.putExtra("_from", "filemanagersession");
                    intent1.putExtra("_DataSaveSettings", saveSettings);
                    intent1.putExtra("_DataFilemanagerSettings", currentSession._DataFilemanagerSettings);
                    startActivityForResult(intent1, settingsRequest);
                }
                return;
            }
            if (clicked._type.equals("session_addtohomescreen")) {
                try {
                    // The shortcut relaunches the entry screen with the session id, so that exact
                    // session can be opened from the home screen. It is sent as a launcher
                    // install-shortcut broadcast. The toast follows the send and does not confirm
                    // that a shortcut was created. Any failure is ignored silently.
                    Intent shortcutIntent2 = new Intent(viewFileManager.this, viewStart1.class);
                    shortcutIntent2.setAction(Intent.ACTION_MAIN);
                    shortcutIntent2.putExtra("_startup_viewwhat", "filemanager_session");
                    shortcutIntent2.putExtra("_startup_filemanager_session", currentSession.general_uniqueid);
                    shortcutIntent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    Intent addIntent = new Intent();
                    addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent2);
                    addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, currentSession.general_name);
                    addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                            Intent.ShortcutIconResource.fromContext(viewFileManager.this, AppFlavor.getLauncherIcon("current")));
                    addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                    sendBroadcast(addIntent);

                    Toast.makeText(viewFileManager.this, R.string.created, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                }
                return;
            }
            if (clicked._type.equals("session_addremoteaccount")) {
                // Passing -1, -1 makes the dialog fall back to the last position stored in
                // preferences.
                showAddRemoteAccountDialog(-1, -1);
                return;
            }
            if (clicked._type.equals("session_save")) {
                if (!checkCanSave()) {
                    saveSession();
                }
                return;
            }

            // sessions
            if (clicked._type.equals("sessions")) {
                // Finds the session by general_uniqueid. An id not in the list is ignored, and the
                // session already open only shows an information alert.
                DataFilemanagerSessions selectedSession = null;
                for (DataFilemanagerSessions DataFilemanagerSessions : sessionList) {
                    if (DataFilemanagerSessions.general_uniqueid.equals(clicked._uniqueid)) {
                        selectedSession = DataFilemanagerSessions;
                        break;
                    }
                }
                if (selectedSession == null)
                    return;

                if (selectedSession.general_uniqueid.equals(currentSession.general_uniqueid)) {
                    // same session

                    AppUtils.showAlert(viewFileManager.this, getString(R.string.information), getString(R.string.session_already_open));
                    return;
                }

                try {
                    // close current
                    // open new

                    Intent intent1 = new Intent(viewFileManager.this, viewFileManager.class);
                    intent1.putExtra("_DataFilemanagerSessions", selectedSession);
                    intent1.putExtra("_DataFilemanagerSessions_Array", sessionList);
                    intent1.putExtra("_DataRemoteaccounts_Array", remoteAccountList);
                    intent1.putExtra("_DataSaveSettings", saveSettings);
                    finish();
                    viewFileManager.this.startActivityForResult(intent1, sessionRequest);
                } catch (Exception e) {
                }
                return;
            }

            // remote accounts
            if (clicked._type.equals("remoteaccounts")) {
                // Internal accounts are searched first, then the user's accounts. Because the
                // second loop assigns after the first, an id present in both ends up as the
                // remoteAccountList entry.
                DataRemoteaccounts DataRemoteaccounts1 = null;
                for (DataRemoteaccounts _DataRemoteaccounts1 : AccountIcons.getInternalAccounts(viewFileManager.this)) {
                    if (_DataRemoteaccounts1.general_uniqueid.equals(clicked._uniqueid)) {
                        DataRemoteaccounts1 = _DataRemoteaccounts1;
                        break;
                    }
                }

                for (DataRemoteaccounts _DataRemoteaccounts1 : remoteAccountList) {
                    if (_DataRemoteaccounts1.general_uniqueid.equals(clicked._uniqueid)) {
                        DataRemoteaccounts1 = _DataRemoteaccounts1;
                        break;
                    }
                }

                if (DataRemoteaccounts1 == null)
                    return;

                String NewTabName = DataRemoteaccounts1.general_name;
                try {
                    DataRemoteaccounts DataRemoteaccounts = (DataRemoteaccounts) DataRemoteaccounts1.clone();

                    int xi = 1;
                    int yi = 1;
                    // Finds the selected pane in a 10x10 scan. A hit breaks the inner loop with xi
                    // at most 10, which the check below uses to leave the outer loop. With no hit,
                    // the loops end with xi and yi at 11, and the pane falls back to x1y1.
                    // Example: marker on x2y1 gives xi=2 and yi=1.
                    for (yi = 1; yi <= 10; yi++) {
                        for (xi = 1; xi <= 10; xi++) {
                            FileManagerTabsFragment f = (FileManagerTabsFragment) getSupportFragmentManager().findFragmentByTag("x" + xi + "y" + yi);
                            if (f != null && f.selectedContainer != null && f.selectedContainer.getVisibility() == View.VISIBLE) {
                                break;
                            }
                        }
                        if (xi <= 10)
                            break;
                    }
                    // nothing selected: use the first fragment
                    if (yi > 10) {
                        xi = 1;
                        yi = 1;
                    }
                    // The new tab gets a random 18-character id, a clone of the account, the
                    // account type looked up by its type string, and a clone of the active
                    // settings. Accounts of type "internal1" start in the external storage root.
                    DataFilemanager fileManager = new DataFilemanager();
                    fileManager._DataRemoteaccounts = DataRemoteaccounts;
                    fileManager._DataRemoteaccounts_uniqueid = DataRemoteaccounts.general_uniqueid;
                    fileManager._DataRemoteAccountsTypes = AccountIcons.getAccountTypes(viewFileManager.this).get(DataRemoteaccounts.general_remoteaccounttype);
                    fileManager.general_uniqueid = AppUtils.randomAlphanumeric(18);
                    fileManager.general_tab_name = NewTabName;
                    try {
                        if (DataRemoteaccounts.general_remoteaccounttype.equals("internal1")) {
                            fileManager.general_currentfolder = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
                        }
                    } catch (Exception e) {
                    }
                    try {
                        fileManager._DataFilemanagerSettings = (DataFilemanagerSettings) filemanagerSettings.clone();
                    } catch (Exception e) {
                    }


                    // If no pane carries that tag, the call throws and the outer catch only logs
                    // it.
                    FileManagerTabsFragment fragmentKeeper = (FileManagerTabsFragment) getSupportFragmentManager().findFragmentByTag("x" + xi + "y" + yi);
                    fragmentKeeper.showFilemanager(fileManager, -1, -1);
                } catch (Exception e) {
                    Log.e("Error name", "err", e);
                }


                return;
            }

        }
    }

    /**
     * Copies the service's data into the fields. Null lists and settings are replaced locally with
     * empty ones, and these replacements are not written back to the service.
     */
    public void loadFromService() {
        sessionList = service.fileManagerSessions;
        remoteAccountList = service.remoteAccounts;
        saveSettings = service.settings;

        if (saveSettings == null)
            saveSettings = new DataSaveSettings();

        if (sessionList == null)
            sessionList = new ArrayList<DataFilemanagerSessions>();
        if (remoteAccountList == null)
            remoteAccountList = new ArrayList<DataRemoteaccounts>();


        // Reads currentSession, so onCreate must have set it before the service connects.
        if (currentSession._DataFilemanagerSettings.settings_filemanager_use_custom == true)
            this.filemanagerSettings = currentSession._DataFilemanagerSettings;
        else
            this.filemanagerSettings = saveSettings._DataFilemanagerSettings;

        // Grid size comes from the session. A stored 0 means automatic: two columns when the
        // screen is wider than tall, otherwise one, and one row. For example, 1920x1080 gives 2x1
        // and 1080x1920 gives 1x1.
        fragmentsNumberX = currentSession.general_fragments_number_x;
        fragmentsNumberY = currentSession.general_fragments_number_y;

        if (fragmentsNumberX == 0) {
            int[] screenSize = ImageUtils.getScreenSize(this);
            int width = screenSize[0];
            int height = screenSize[1];
            if (width > height)
                fragmentsNumberX = 2;
            else
                fragmentsNumberX = 1;

        }

        if (fragmentsNumberY == 0)
            fragmentsNumberY = 1;
    }

    /**
     * In both loops xi counts rows and yi counts columns, the reverse of the tag names, so a tag
     * is "x"+column+"y"+row. View ids start at 1001 and go up in that row-by-row order: in a 2x2
     * grid, x1y1=1001, x2y1=1002, x1y2=1003 and x2y2=1004.
     */
    public void buildLayout() {
        String sharedThemeType = (new PreferenceStore(this)).getString("settings_themetype", "light");
        boolean darkTheme = sharedThemeType.equals("dark");

        // create a layout for each window
        LinearLayoutCompat layout1 = null;
        // A single pane needs no dividers, so only multi-pane grids get a divider drawable that
        // matches the theme.
        if (fragmentsNumberX == 1 && fragmentsNumberY == 1) {
            layout1 = new LinearLayoutCompat(this);
        } else {
            layout1 = new LinearLayoutCompat(this, null);
            layout1.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            if (darkTheme) {
                layout1.setDividerDrawable(getResources().getDrawable(R.drawable.list_divider_holo_dark));
            } else {
                layout1.setDividerDrawable(getResources().getDrawable(R.drawable.list_divider_holo_light));
            }
        }


        FrameLayout.LayoutParams mainparams = new FrameLayout.LayoutParams
                (FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
        layout1.setLayoutParams(mainparams);
        layout1.setOrientation(LinearLayout.VERTICAL);


        int idi = 1001;
        for (int xi = 1; xi <= fragmentsNumberY; xi++) {
            LinearLayoutCompat tableLayout = null;

            if (fragmentsNumberX == 1 && fragmentsNumberY == 1) {
                tableLayout = new LinearLayoutCompat(this);
            } else {
                tableLayout = new LinearLayoutCompat(this, null);
                tableLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
                if (darkTheme) {
                    tableLayout.setDividerDrawable(getResources().getDrawable(R.drawable.list_divider_holo_dark));
                } else {
                    tableLayout.setDividerDrawable(getResources().getDrawable(R.drawable.list_divider_holo_light));
                }
            }
            // Rows use weight 1 to share the height equally. Each pane below uses width 0 with
            // weight 1 to share its row's width equally.
            LinearLayoutCompat.LayoutParams tableParams = new LinearLayoutCompat.LayoutParams
                    (LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT, 1);


            tableLayout.setLayoutParams(tableParams);
            tableLayout.setOrientation(LinearLayout.HORIZONTAL);


            for (int yi = 1; yi <= fragmentsNumberX; yi++) {
                FrameLayout windowLayout = new FrameLayout(this);
                LinearLayoutCompat.LayoutParams windowParams = new LinearLayoutCompat.LayoutParams
                        (0,
                                LinearLayout.LayoutParams.MATCH_PARENT, 1);
                windowLayout.setLayoutParams(windowParams);

                // The id is what FragmentTransaction.replace targets later. The tag matches the
                // fragment tag used for every lookup.
                windowLayout.setId(idi);
                windowLayout.setTag("x" + yi + "y" + xi);

                idi++;

                tableLayout.addView(windowLayout);
            }


            layout1.addView(tableLayout);
        }


        // prepare to swipe
        drawerLayout = new DrawerLayout(this);

        drawerList = new ListView(this);

        // Gravity.START is used from Ice Cream Sandwich on, and LEFT on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            DrawerLayout.LayoutParams lp12 = new DrawerLayout.LayoutParams(AppUtils.dpToPx(this, 280), DrawerLayout.LayoutParams.MATCH_PARENT);
            lp12.gravity = Gravity.START;
            drawerList.setLayoutParams(lp12);
        } else {
            DrawerLayout.LayoutParams lp12 = new DrawerLayout.LayoutParams(AppUtils.dpToPx(this, 280), DrawerLayout.LayoutParams.MATCH_PARENT);
            lp12.gravity = Gravity.LEFT;
            drawerList.setLayoutParams(lp12);
        }


        if (darkTheme) {
            drawerList.setBackgroundColor(0xff3a3a3c);
        } else {
            drawerList.setBackgroundColor(0xfff3f3f4);
        }

        drawerList.setDivider(null);
        drawerList.setDividerHeight(0);
        drawerList.setChoiceMode(ListView.CHOICE_MODE_NONE);
        drawerList.setOnItemClickListener(new DrawerItemClickListener());
        // The grid's earlier FrameLayout params are replaced, because it is now the DrawerLayout's
        // content child.
        layout1.setLayoutParams(new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT, DrawerLayout.LayoutParams.MATCH_PARENT));

        drawerLayout.addView(layout1);
        drawerLayout.addView(drawerList);

        int app_name_string = R.string.app_name;
        if (AppFlavor.isPaid())
            app_name_string = R.string.app_name_paid;

        // Opening or closing the drawer invalidates the options menu, so the menu is rebuilt each
        // time.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_navigation_drawer, app_name_string) {
            @Override
            public void onDrawerClosed(View view) {
                getSupportActionBar().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View view) {
                getSupportActionBar().invalidateOptionsMenu();
            }


        };
        drawerLayout.setDrawerListener(drawerToggle);

        if (drawerToggle != null)
            drawerToggle.syncState();


        buildNavDrawer();


        // The content view must be attached before the transactions below run, so that containers
        // 1001 and up exist when each replace executes.
        setContentView(drawerLayout);


        // Restarts at 1001 and walks the grid in the same order as the container loop, so each
        // fragment lands in the container with its own tag. newInstance receives column, row,
        // column count and row count.
        idi = 1001;
        for (int xi = 1; xi <= fragmentsNumberY; xi++) {
            for (int yi = 1; yi <= fragmentsNumberX; yi++) {
                FileManagerTabsFragment fragmentKeeper = FileManagerTabsFragment.newInstance(saveSettings, yi, xi, fragmentsNumberX, fragmentsNumberY);

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                ft.replace(idi, fragmentKeeper, "x" + yi + "y" + xi);
                // commit is asynchronous, so a pane cannot be found by tag right away. Opening
                // tabs is therefore delayed.
                ft.commit();
                idi++;
            }
        }


        // start loading
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                // The Timer fires on a background thread, so openInitialTabs is posted to the UI
                // thread, where fragment and view work must run.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openInitialTabs();
                    }
                });
            }
        }, 1000);
    }

    /**
     * First run, with no saved sessions and no tabs in this session: opens one internal-storage
     * tab in x1y1. Otherwise reopens each saved tab. If saved sessions exist but this session has
     * no tabs, neither path opens anything.
     */
    public void openInitialTabs() {
        if (sessionList.size() == 0 && currentSession.general_data_filemanager.size() == 0) {
            String NewTabName = "";
            DataRemoteaccounts selectedAccount = null;
            // An account of type "internalpermission1" from the service is preferred. Otherwise
            // the first built-in internal account is used.
            for (DataRemoteaccounts _DataRemoteaccounts1 : service.remoteAccounts) {
                if (_DataRemoteaccounts1.general_remoteaccounttype.equals("internalpermission1")) {
                    selectedAccount = _DataRemoteaccounts1;
                    NewTabName = getString(R.string.internal);
                    break;
                }
            }
            if (selectedAccount == null) {
                selectedAccount = AccountIcons.getInternalAccounts(viewFileManager.this).get(0);
                NewTabName = getString(R.string.internal);
            }

            DataFilemanager fileManager = new DataFilemanager();
            fileManager._DataRemoteaccounts = selectedAccount;
            fileManager._DataRemoteaccounts_uniqueid = selectedAccount.general_uniqueid;
            fileManager._DataRemoteAccountsTypes = AccountIcons.getAccountTypes(viewFileManager.this).get(selectedAccount.general_remoteaccounttype);
            // The starting tab is pinned to x1y1 and told the current grid size.
            fileManager._location_max_x = fragmentsNumberX;
            fileManager._location_max_y = fragmentsNumberY;
            fileManager._location_is_x = 1;
            fileManager._location_is_y = 1;
            fileManager.general_uniqueid = AppUtils.randomAlphanumeric(18);
            fileManager.general_tab_name = NewTabName;
            try {
                if (selectedAccount.general_remoteaccounttype.equals("internal1")) {
                    fileManager.general_currentfolder = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
                }
            } catch (Exception e) {
            }
            try {
                fileManager._DataFilemanagerSettings = (DataFilemanagerSettings) filemanagerSettings.clone();
            } catch (Exception e) {
            }

            FileManagerTabsFragment fragmentKeeper = (FileManagerTabsFragment) getSupportFragmentManager().findFragmentByTag("x" + fileManager._location_is_x + "y" + fileManager._location_is_y);
            fragmentKeeper.showFilemanager(fileManager, -1, -1);
            // ask storage permission
            try {
                // Storage permission is requested only for "internal1" accounts, after the tab is
                // already shown. Errors as well as exceptions are swallowed.
                if (selectedAccount.general_remoteaccounttype.equals("internal1"))
                    locationSelector.requestStoragePermission("internal1", viewFileManager.this);
            } catch (Error | Exception e) {
            }


            return;
        }

        // Each saved tab gets the current grid size and, when an account with the same id still
        // exists, a fresh clone of it, so edits made since saving take effect. Otherwise the
        // stored account is kept. A tab whose saved pane no longer exists falls back to x1y1: a
        // tab saved at x2y1 and reopened in a 1x1 grid lands in x1y1.
        for (DataFilemanager fileManager : currentSession.general_data_filemanager) {
            fileManager._location_max_x = fragmentsNumberX;
            fileManager._location_max_y = fragmentsNumberY;

            for (DataRemoteaccounts _DataRemoteaccounts1 : remoteAccountList) {
                if (!fileManager._DataRemoteaccounts_uniqueid.equals(_DataRemoteaccounts1.general_uniqueid))
                    continue;
                try {
                    fileManager._DataRemoteaccounts = (DataRemoteaccounts) _DataRemoteaccounts1.clone();
                } catch (Exception e) {
                }
                break;
            }

            FileManagerTabsFragment fragmentKeeper = (FileManagerTabsFragment) getSupportFragmentManager().findFragmentByTag("x" + fileManager._location_is_x + "y" + fileManager._location_is_y);
            if (fragmentKeeper == null) {
                fileManager._location_is_x = 1;
                fileManager._location_is_y = 1;
                fragmentKeeper = (FileManagerTabsFragment) getSupportFragmentManager().findFragmentByTag("x" + fileManager._location_is_x + "y" + fileManager._location_is_y);
            }
            fragmentKeeper.showFilemanager(fileManager, -1, -1);
        }
    }

    /**
     * The list is rebuilt from scratch on each call and gets a new adapter. Entries with the
     * group-title flag set and an empty type are headings that the click listener ignores.
     */
    public void buildNavDrawer() {
        navItems = new ArrayList<DataNavDrawerItem>();


        int colorDrawable = ThemeHelper.getThemeColor(this);


        navItems.add(new DataNavDrawerItem("", "", true, getString(R.string.general), "", "", 0, 0, 0, 0, 0, 0));
        navItems.add(new DataNavDrawerItem("", "general_workers", false, getString(R.string.workers), "", "", R.drawable.icon1_cloud_up_white, 0, 0, colorDrawable, 0, 0));
        navItems.add(new DataNavDrawerItem("", "general_log", false, getString(R.string.log), "", "", R.drawable.icon1_menu1_white, 0, 0, colorDrawable, 0, 0));

        navItems.add(new DataNavDrawerItem("", "", true, getString(R.string.session), "", "", 0, 0, 0, 0, 0, 0));
        navItems.add(new DataNavDrawerItem("", "session_addremoteaccount", false, getString(R.string.add__remote__account), "", "", R.drawable.icon1_add_white, 0, 0, colorDrawable, 0, 0));
        navItems.add(new DataNavDrawerItem("", "session_addtohomescreen", false, getString(R.string.add_to_homescreen), "", "", R.drawable.icon1_pin_white, 0, 0, colorDrawable, 0, 0));
        navItems.add(new DataNavDrawerItem("", "session_settings", false, getString(R.string.settings), "", "", R.drawable.icon1_settings_white, 0, 0, colorDrawable, 0, 0));
        navItems.add(new DataNavDrawerItem("", "session_save", false, getString(R.string.save), "", "", R.drawable.icon1_save_white, 0, 0, colorDrawable, 0, 0));

        NavDrawerAdapter adapter = new NavDrawerAdapter(getApplicationContext(), navItems);
        drawerList.setAdapter(adapter);
    }


    /**
     * Kept so the extra add button and the close button can dismiss the dialog from their own
     * handlers.
     */
    AlertDialog addAccountDialog = null;

    public void showAddRemoteAccountDialog(int xLocation, int yLocation) {
        // Non-positive coordinates mean "use the last choice", read from preferences with a
        // default of 1. The result is then capped at the grid size: a stored x3y2 in a 2x1 grid
        // becomes x2y1.
        if (xLocation <= 0 || yLocation <= 0) {
            xLocation = prefs.getInt("_add_default_x", 1);
            yLocation = prefs.getInt("_add_default_y", 1);
        }

        int maxX = fragmentsNumberX;
        int currentX = xLocation;
        if (currentX > maxX)
            currentX = maxX;

        int maxY = fragmentsNumberY;
        int currentY = yLocation;
        if (currentY > maxY)
            currentY = maxY;

        // accountChoices and dialogItems are parallel lists, with internal accounts first and then
        // remote accounts. The position the dialog reports in onChosen indexes accountChoices, so
        // both lists are cleared and filled together.
        accountChoices.clear();
        dialogItems.clear();

        for (DataRemoteaccounts dataRemoteaccounts : AccountIcons.getInternalAccounts(this)) {
            accountChoices.add(dataRemoteaccounts);
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("line1", dataRemoteaccounts.general_name);
            map.put("img", AccountIcons.getAccountTypeIconById(this, dataRemoteaccounts.general_remoteaccounttype));
            dialogItems.add(map);
        }

        // sortedRAL is the service's own list, so this sort reorders service.remoteAccounts in
        // place. String.compareTo is case-sensitive.
        ArrayList<DataRemoteaccounts> sortedRAL = service.remoteAccounts;
        Collections.sort(sortedRAL, new Comparator<DataRemoteaccounts>() {
            @Override
            public int compare(DataRemoteaccounts d1, DataRemoteaccounts d2) {
                return d1.general_name.compareTo(d2.general_name);
            }
        });

        for (DataRemoteaccounts dataRemoteaccounts : sortedRAL) {
            accountChoices.add(dataRemoteaccounts);
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("line1", dataRemoteaccounts.general_name);

            // Builds a second line by account type: host:port plus the user or "Anonymous",
            // host:port only, the user, the URL, or nothing. An empty result adds no "line2".
            String stringShow = "";
            if (dataRemoteaccounts.general_remoteaccounttype.equals("amazons31") || dataRemoteaccounts.general_remoteaccounttype.startsWith("s31")) {
                if (dataRemoteaccounts._login_anonymous)
                    stringShow = "Anonymous";
                else
                    stringShow = "";
            } else if (dataRemoteaccounts.general_remoteaccounttype.equals("ftp1") || dataRemoteaccounts.general_remoteaccounttype.equals("nfs1") || dataRemoteaccounts.general_remoteaccounttype.equals("scp1") || dataRemoteaccounts.general_remoteaccounttype.equals("sftp1") || dataRemoteaccounts.general_remoteaccounttype.equals("smb1") || dataRemoteaccounts.general_remoteaccounttype.equals("styx1") || dataRemoteaccounts.general_remoteaccounttype.equals("webdav1") || dataRemoteaccounts.general_remoteaccounttype.equals("ssh1")) {
                stringShow = dataRemoteaccounts._dest_host + ":" + dataRemoteaccounts._dest_port1 + " - ";
                if (!dataRemoteaccounts._login_anonymous)
                    stringShow += dataRemoteaccounts._login_username;
                else
                    stringShow += "Anonymous";
            } else if (dataRemoteaccounts.general_remoteaccounttype.equals("gopher1") || dataRemoteaccounts.general_remoteaccounttype.equals("tftp1")) {
                stringShow = dataRemoteaccounts._dest_host + ":" + dataRemoteaccounts._dest_port1;
            } else if (dataRemoteaccounts.general_remoteaccounttype.equals("ubuntuone1")) {
                if (!dataRemoteaccounts._login_anonymous)
                    stringShow = dataRemoteaccounts._login_username;
                else
                    stringShow = "Anonymous";
            } else if (dataRemoteaccounts.general_remoteaccounttype.equals("phpscript1")) {
                stringShow = dataRemoteaccounts._dest_url;
            } else {
                stringShow = "";
            }
            if (!stringShow.equals("")) {
                // Keeps the second line at 40 characters at most: a 45-character value becomes its
                // first 37 characters plus "...", 40 in total.
                if (stringShow.length() > 40)
                    stringShow = stringShow.substring(0, 37) + "...";
                map.put("line2", stringShow);
            }


            map.put("img", AccountIcons.getAccountTypeIconById(this, dataRemoteaccounts.general_remoteaccounttype));
            dialogItems.add(map);
        }

        ChooserCallback listener = new ChooserCallback() {
            @Override
            public void onChosen(int pos) {
                // pos indexes accountChoices, which was filled in the same order as the dialog
                // items.
                selectedAccountIndex = pos;


                int locationAddFragmentX = 0;
                int locationAddFragmentY = 0;


                // A single row with up to six columns uses radio buttons, checked in order and
                // each guarded by the column count, with column 1 when none matches. For example,
                // three columns with radioButton3 checked gives x=3. Other grids use the spinner.
                if (fragmentsNumberY == 1 && fragmentsNumberX <= 6) {
                    locationAddFragmentX = 1;
                    locationAddFragmentY = 1;
                    if (fragmentsNumberX > 1 && locationSelector.radioButton1.isChecked())
                        locationAddFragmentX = 1;
                    else if (fragmentsNumberX > 1 && locationSelector.radioButton2.isChecked())
                        locationAddFragmentX = 2;
                    else if (fragmentsNumberX > 2 && locationSelector.radioButton3.isChecked())
                        locationAddFragmentX = 3;
                    else if (fragmentsNumberX > 3 && locationSelector.radioButton4.isChecked())
                        locationAddFragmentX = 4;
                    else if (fragmentsNumberX > 4 && locationSelector.radioButton5.isChecked())
                        locationAddFragmentX = 5;
                    else if (fragmentsNumberX > 5 && locationSelector.radioButton6.isChecked())
                        locationAddFragmentX = 6;
                    else
                        locationAddFragmentX = 1;
                } else {
                    try {
                        // The spinner value has the form "x<col>y<row>". For "x2y3", split("y")
                        // gives ["x2","3"], so y=3, and splitting "x2" on "x" gives ["","2"], so
                        // x=2. Each failed parse falls back to 1.
                        String toXYS = locationSelector.xyValues[locationSelector.positionSpinner.getSelectedItemPosition()];

                        String toYS = toXYS.split("y")[1];
                        String toXS = toXYS.split("y")[0].split("x")[1];

                        try {
                            locationAddFragmentX = Integer.parseInt(toXS);
                        } catch (Exception r) {
                            locationAddFragmentX = 1;
                        }

                        try {
                            locationAddFragmentY = Integer.parseInt(toYS);
                        } catch (Exception r) {
                            locationAddFragmentY = 1;
                        }
                    } catch (Exception e) {
                        locationAddFragmentX = 1;
                        locationAddFragmentY = 1;
                    }
                }
                FileManagerTabsFragment fragmentKeeper = (FileManagerTabsFragment) getSupportFragmentManager().findFragmentByTag("x" + locationAddFragmentX + "y" + locationAddFragmentY);

                // save it in the settings
                prefs.putInt("_add_default_x", locationAddFragmentX);
                prefs.putInt("_add_default_y", locationAddFragmentY);

                // ----------------- add the account ----------------
                String NewTabName = accountChoices.get(selectedAccountIndex).general_name;
                DataRemoteaccounts selectedAccount = null;
                try {
                    selectedAccount = (DataRemoteaccounts) accountChoices.get(selectedAccountIndex).clone();

                    DataFilemanager fileManager = new DataFilemanager();
                    fileManager._DataRemoteaccounts = selectedAccount;
                    fileManager._DataRemoteaccounts_uniqueid = selectedAccount.general_uniqueid;
                    fileManager._DataRemoteAccountsTypes = AccountIcons.getAccountTypes(viewFileManager.this).get(selectedAccount.general_remoteaccounttype);
                    fileManager.general_uniqueid = AppUtils.randomAlphanumeric(18);
                    fileManager.general_tab_name = NewTabName;

                    try {
                        if (selectedAccount.general_remoteaccounttype.equals("internal1")) {
                            fileManager.general_currentfolder = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
                        }
                    } catch (Exception e) {
                    }

                    try {
                        fileManager._DataFilemanagerSettings = (DataFilemanagerSettings) filemanagerSettings.clone();
                    } catch (Exception e) {
                    }

                    // A null fragmentKeeper (no pane with that tag) throws here and is only logged
                    // by the catch.
                    fragmentKeeper.showFilemanager(fileManager, -1, -1);

                } catch (Exception e) {
                    Log.e("Error name", "err", e);
                }
            }

            @Override
            public void onResult(Object paramObject) {
            }
        };

        View addOnView;

        // When the list holds only the built-in internal accounts, the user has no remote
        // accounts. An extra view with a button then opens the account screen and closes this
        // dialog.
        if (dialogItems.size() == AccountIcons.getInternalAccounts(this).size()) {
            // only internal storage
            addOnView = LayoutInflater.from(this).inflate(R.layout.part_textviewbutton1, null, false);
            ((TextView) addOnView.findViewById(R.id.TextView01)).setText(R.string.add_more_on_rem_view);
            ((Button) addOnView.findViewById(R.id.Button01)).setText(R.string.add);
            ((Button) addOnView.findViewById(R.id.Button01)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(viewFileManager.this, viewStart2.class);
                    intent.putExtra("_start_what", "remoteaccounts");
                    intent.putExtra("_startup_viewwhat", "");
                    intent.putExtra("_startup_filemanager_session", "");
                    intent.putExtra("_startup", false);
                    startActivity(intent);

                    if (addAccountDialog != null)
                        addAccountDialog.dismiss();
                }
            });
        } else {
            addOnView = null;
        }

        // Orientation 2 is passed as the landscape flag. The current and maximum coordinates
        // preset and limit the position choice.
        AlertDialog.Builder dialog = locationSelector.createPositionDialog(this, getString(R.string.add), addOnView,
                getResources().getConfiguration().orientation == 2, dialogItems,
                currentX, currentY, maxX, maxY, listener);

        dialog.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (addAccountDialog != null)
                    addAccountDialog.dismiss();
            }
        });

        this.addAccountDialog = dialog.show();

        // itemWidth is read after show. When it is non-zero, the dialog is widened to 2.4 times
        // it: an item width of 300 px gives 720 px. Zero keeps the default width.
        int realwidth = locationSelector.itemWidth;
        if (realwidth != 0) {
            WindowManager.LayoutParams lp2 = new WindowManager.LayoutParams();
            lp2.copyFrom(addAccountDialog.getWindow().getAttributes());
            lp2.width = (int) ((double) realwidth * 1.2 * 2);
            addAccountDialog.getWindow().setAttributes(lp2);
        }
    }

    ArrayList<Map<String, Object>> dialogItems = new ArrayList<Map<String, Object>>();
    ArrayList<DataRemoteaccounts> accountChoices = new ArrayList<DataRemoteaccounts>();
    int selectedAccountIndex = 0;

    /**
     * The purchase manager sees every result first. Settings results go to applySettings, and
     * account results are merged into the service. Any other code, or any exception along the way,
     * falls through to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (resultHandler.onActivityResult(requestCode, resultCode, data)) {
                return;
            } else if (requestCode == settingsRequest) {
                // RESULT_CANCELED means the user backed out, and nothing changes.
                if (resultCode == RESULT_CANCELED) {
                    // back key
                    return;
                }
                DataFilemanagerSettings DataFilemanagerSettings2 = (DataFilemanagerSettings) data.getSerializableExtra("_DataFilemanagerSettings");

                applySettings(DataFilemanagerSettings2);
            } else if (requestCode == remoteAccountRequest) {
                if (resultCode == RESULT_CANCELED) {
                    // back key
                    return;
                } else {
                    DataRemoteaccounts DataRemoteaccounts = (DataRemoteaccounts) data.getSerializableExtra("_DataRemoteaccounts");

                    if (DataRemoteaccounts == null)
                        return;

                    // remove existing
                    for (Iterator<DataRemoteaccounts> remoteAccountsIte = service.remoteAccounts.iterator(); remoteAccountsIte.hasNext(); ) {
                        DataRemoteaccounts listItem = remoteAccountsIte.next();
                        if (listItem.general_uniqueid.equals(DataRemoteaccounts.general_uniqueid)) {
                            remoteAccountsIte.remove();
                        }
                    }
                    if (DataRemoteaccounts.general_uniqueid.trim().length() < 3)
                        DataRemoteaccounts.general_uniqueid = SettingsStorage.generateUniqueIdForRemoteAccounts(service.remoteAccounts);
                    service.remoteAccounts.add(DataRemoteaccounts);

                    // Persists, then reloads the fields and rebuilds the drawer, so lookups by id
                    // see the new account.
                    service.saveData();
                    loadFromService();
                    buildNavDrawer();
                }
                return;
            }
        } catch (Exception e) {
        }

        try {
            super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
        } catch (java.lang.Error e) {
        }
    }

    @Override
    public void onDestroy() {
        // unbindService throws if the binding never happened, so the call is wrapped.
        try {
            unbindService(mConnection);
        } catch (Exception e) {
        }

        try {
            ThumbnailLoader.INSTANCE.clearCache();
        } catch (Exception e) {
        }

        // Deleting the temp folder runs on a new thread so a deep tree does not hold up the UI
        // thread while the activity is destroyed.
        if (filemanagerSettings.settings_filemanager_cleanuptemponcomplete) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FileUtils.deleteRecursively(new File(filemanagerSettings.settings_filemanager_tempfolder), true);
                }
            }).start();
        }

        super.onDestroy();
    }

    /**
     * Without changes the screen closes at once with result code 0. Otherwise Save and Disregard
     * are offered. Save first runs checkCanSave: if nothing is open, the alert shows and the
     * screen stays. A session still using the default session name is asked for a name first. Both
     * rename and cancel then save and close, and blank input keeps the old name.
     */
    public void closeWithPrompt() {
        boolean hasSaveProbably = hasUnsavedChanges();
        if (hasSaveProbably == false) {
            setResult(0, null);
            finish();
            return;

        } else {
            new AlertDialog.Builder(viewFileManager.this)
                    .setTitle(R.string.save)
                    .setMessage(R.string.save_made_changes)
                    .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (!checkCanSave()) {
                                if (currentSession._DataFilemanagerSettings.settings_filemanager_session_name.equals(getString(R.string.session))) {
                                    final AlertDialog.Builder builder = dialogHelper.sessionNameDialog(currentSession._DataFilemanagerSettings.settings_filemanager_session_name);
                                    builder.setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                                            try {
                                                if (!dialogHelper.sessionNameEdit.getText().toString().trim().equals("")) {
                                                    currentSession._DataFilemanagerSettings.settings_filemanager_session_name = dialogHelper.sessionNameEdit.getText().toString();
                                                    currentSession.general_name = currentSession._DataFilemanagerSettings.settings_filemanager_session_name;
                                                }
                                            } catch (Exception e) {
                                            }
                                            if (renameDialog != null)
                                                renameDialog.dismiss();
                                            saveSession();
                                            setResult(0, null);
                                            finish();
                                        }
                                    });

                                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (renameDialog != null)
                                                renameDialog.dismiss();
                                            saveSession();
                                            setResult(0, null);
                                            finish();
                                        }
                                    });

                                    renameDialog = builder.show();
                                } else {
                                    saveSession();
                                    setResult(0, null);
                                    finish();
                                }
                            }
                        }
                    })
                    .setNegativeButton(R.string.disregard, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            setResult(0, null);
                            finish();
                        }
                    })

                    .setCancelable(true)
                    .create().show();
        }
    }

    /**
     * Kept so the rename dialog's own buttons can dismiss it.
     */
    AlertDialog renameDialog = null;

    /**
     * Refreshes the session from the panes, then replaces any stored entry with the same id by
     * this session object itself, not a copy. An id shorter than three characters gets one from
     * generateUniqueIdForProfiles with service.syncProfiles. Finally it persists, reloads the
     * fields and rebuilds the drawer.
     */
    public void saveSession() {
        updateSessionData();

        // remove existing
        for (Iterator<DataFilemanagerSessions> itemsIte = service.fileManagerSessions.iterator(); itemsIte.hasNext(); ) {
            DataFilemanagerSessions listItem = itemsIte.next();
            if (listItem.general_uniqueid.equals(currentSession.general_uniqueid)) {
                itemsIte.remove();
            }
        }
        if (currentSession.general_uniqueid.trim().length() < 3)
            currentSession.general_uniqueid = SettingsStorage.generateUniqueIdForProfiles(service.syncProfiles);
        service.fileManagerSessions.add(currentSession);

        service.saveData();
        loadFromService();
        buildNavDrawer();
    }

    /**
     * Compares live tabs with the saved list by position, row by row and tab by tab, in the same
     * order updateSessionData uses. Any difference in tab id or name at an index means a change:
     * saved [A, B] and live [B, A] differ at index 0. Errors while reading the session or panes
     * return false, so no prompt appears.
     */
    public boolean hasUnsavedChanges() {
        try {
            // check if the datas at that point are present in the session
            int foundCount1 = 0;
            // Starts with every saved tab id. Ids still left after the scan belong to saved tabs
            // that no live tab matched.
            ArrayList<String> availableIds = new ArrayList<String>();
            for (DataFilemanager dataFilemanager : currentSession.general_data_filemanager) {
                availableIds.add("" + dataFilemanager.general_tab_uniqueid);
            }

            for (int yi = 1; yi <= fragmentsNumberY; yi++) {
                for (int xi = 1; xi <= fragmentsNumberX; xi++) {
                    FileManagerTabsFragment fragmentKeeper = (FileManagerTabsFragment) getSupportFragmentManager().findFragmentByTag("x" + xi + "y" + yi);
                    // A pane without a tabHost has no tabs to compare and is skipped.
                    if (fragmentKeeper.tabHost == null)
                        continue;

                    for (int xyi = 0; xyi < fragmentKeeper.getTabCount(); xyi++) {
                        DataFilemanager fileManager = fragmentKeeper.getTabFragment(xyi).fileManager;

                        try {
                            // remove(Object) drops the first equal id and does nothing when the id
                            // is absent.
                            availableIds.remove(fileManager.general_tab_uniqueid);
                        } catch (Exception e) {
                        }

                        try {
                            // A live tab beyond the end of the saved list makes get throw, and the
                            // catch turns that into true.
                            DataFilemanager DataFilemanagerHave2 = currentSession.general_data_filemanager.get(foundCount1);
                            if (!DataFilemanagerHave2.general_tab_uniqueid.equals(fileManager.general_tab_uniqueid))
                                return true;

                            if (!DataFilemanagerHave2.general_tab_name.equals(fileManager.general_tab_name))
                                return true;
                        } catch (Exception e) {
                            return true;
                        }


                        foundCount1++;
                    }
                }
            }

            // Fewer live tabs than saved ones, or saved ids that no live tab matched, also mean a
            // change. Only an exact positional match returns false.
            if ((currentSession.general_data_filemanager.size() != foundCount1)) {
                return true;
            } else if (availableIds.size() > 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            Log.e("checkNeedSave", "checkNeedSave", e);
            return false;
        }
    }

}
