/*
 * Holds the state and shared behaviour of one tab inside a file manager cell. onCreate reads the
 * serialized tab model, cell position and save settings from the arguments, falls back to defaults
 * when they are absent, and then builds the dialog, preference, service and event helpers from
 * them. The hook methods (onLoad, onRefresh, onItemClick2, runJob, getTitleText, onTabDrop) are
 * empty here and are called by the parent FileManagerTabsFragment. The rename and delete menu
 * actions and the drop listener reach that parent and the hosting viewFileManager activity. The
 * menu and drop handlers use dialogBuilder and fileManager, so they depend on onCreate having run
 * first.
 */
package com.seldetra.synchronizeultimate.views.filemanager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.classes.layout.DialogBuilder;
import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanager;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanagerSettings;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJob;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.remote.RemoteClient;
import com.seldetra.synchronizeultimate.serviceAll;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.PreferenceStore;
import com.seldetra.synchronizeultimate.util.ServiceHelper;

import java.util.ArrayList;

public class FileManagerTabFragment extends Fragment {

    /**
     * Tab model shared with the parent's tab list. After onCreate it is never null, because a
     * default model is created when the arguments carry none.
     */
    public DataFilemanager fileManager = null;
    DataFilemanagerSettings filemanagerSettings = null;
    DataSaveSettings saveSettings = null;


    PickerDialogs layoutHelper = new PickerDialogs();
    ViewFactory layoutFactory = new ViewFactory();

    PreferenceStore uiHelper;
    ServiceHelper serviceHelper;
    EventLogger progressHelper;
    DialogBuilder dialogBuilder;
    ProgressBar progressBar;

    serviceAll service = null;

    /**
     * Set by no code shown here, so it stays null unless assigned elsewhere. A null runner makes
     * shutdown() throw, and the empty catch blocks in onDestroy and cancelTask absorb that.
     */
    RemoteClient taskRunner = null;

    boolean closing = false;


    /**
     * Announces closing, then shuts the runner down. A null runner or a failing shutdown is
     * ignored so super.onDestroy() still runs.
     */
    @Override
    public void onDestroy() {
        progressHelper.broadcastUpdate(getString(R.string.closing));

        try {
            taskRunner.shutdown();
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    public void onLoad() throws Exception {
    }

    public void onRefresh() throws Exception {
    }

    public void onItemClick2(View view, int position) throws Exception {
    }

    /**
     * The two lists are parallel: labels and ids are appended in the same order, so the label at
     * index i belongs to the id at index i. onMenuItemSelected matches on these exact id strings.
     */
    public void addMenuItems(ArrayList<String> menulist, final ArrayList<String> menuitemsq_id) throws Exception {
        menulist.add(getString(R.string.rename_tab));
        menuitemsq_id.add("renametab");
        menulist.add(getString(R.string.delete_tab));
        menuitemsq_id.add("deletetab");
    }

    public void runJob(DataJob job) throws Exception {
    }

    public String getTitleText() throws Exception {
        return null;
    }

    /**
     * Returns true when the id is one of the two handled here and false otherwise, so a caller can
     * try other handlers. The rename dialog is prefilled with the current tab name.
     */
    public boolean onMenuItemSelected(String menuitemsq_id_is) throws Exception {
        if (menuitemsq_id_is.equals("renametab")) {
            final AlertDialog.Builder alert = dialogBuilder.historyTextDialog(null,
                    getString(R.string.name), fileManager.general_tab_name);
            alert.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        String rename = dialogBuilder.historyTextEdit.getText().toString();
                        // Blank or whitespace-only names are refused. Returning here also skips
                        // the keyboard-hiding block below, so the keyboard stays open behind the
                        // alert.
                        if (rename.trim().equals("")) {
                            AppUtils.showAlert(getActivity(), getString(R.string.error), getString(R.string.fill_in_something));
                            return;
                        }

                        // The new name is stored on this fragment's model and then mirrored into
                        // three places in the parent: the title TextView, the FileTabInfo model
                        // and the TabSpec indicator. All three are addressed by the parent's
                        // current tab index, not by this fragment's own position.
                        fileManager.general_tab_name = rename;
                        if (getParentFragment() instanceof FileManagerTabsFragment) {
                            FileManagerTabsFragment tabs = ((FileManagerTabsFragment) getParentFragment());

                            ((TextView) tabs.tabHost.getTabWidget().getChildAt(tabs.getCurrentTabIndex()).findViewById(android.R.id.title)).setText(fileManager.general_tab_name);
                            tabs.tabManager.tabInfos.get(tabs.getCurrentTabIndex()).filemanager.general_tab_name = rename;
                            tabs.tabManager.tabInfos.get(tabs.getCurrentTabIndex()).tabSpec.setIndicator(fileManager.general_tab_name);
                        }

                    } catch (Exception e) {
                    }

                    // Hides the soft keyboard using the edit field's window token. The negative
                    // button repeats this so the keyboard closes whichever button is pressed.
                    try {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(dialogBuilder.historyTextEdit.getWindowToken(), 0);
                    } catch (Exception e) {
                    }
                }
            });
            alert.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(dialogBuilder.historyTextEdit.getWindowToken(), 0);
                    } catch (Exception e) {
                    }
                }
            });
            alert.show();
            return true;
        } else if (menuitemsq_id_is.equals("deletetab")) {
            // Deletion goes through the parent's removeCurrentTab(true). That method cancels a
            // running task and acts on the parent's selectedTab, which is set when a tab is
            // clicked or long-pressed.
            if (getParentFragment() instanceof FileManagerTabsFragment) {
                FileManagerTabsFragment app = ((FileManagerTabsFragment) getParentFragment());
                app.removeCurrentTab(true);
            }
            return true;
        }
        return false;
    }

    /**
     * Stops whatever the runner is doing without removing the tab. The parent calls this before
     * closing or removing a tab when asked to cancel first.
     */
    public void cancelTask() {
        try {
            taskRunner.shutdown();
        } catch (Exception e) {
        }
    }

    /**
     * Posts the change to the UI thread, so it can be called from worker threads. If the fragment
     * is detached, getActivity() returns null and the outer catch absorbs the failure.
     */
    public void hideProgress() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        progressBar.setVisibility(View.GONE);
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    public void showProgress() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        progressBar.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * The argument keys match those that FileManagerTabsFragment.showFilemanager puts in its
     * Bundle. The four location ints are copied onto the model so drop handling can compare
     * against them later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            if (getArguments() != null) {
                fileManager = (DataFilemanager) getArguments().getSerializable("_DataFilemanager");
                fileManager._location_is_x = getArguments().getInt("_location_is_x");
                fileManager._location_is_y = getArguments().getInt("_location_is_y");
                fileManager._location_max_x = getArguments().getInt("_location_max_x");
                fileManager._location_max_y = getArguments().getInt("_location_max_y");

                saveSettings = (DataSaveSettings) getArguments().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {

        }
        if (fileManager == null) {
            fileManager = new DataFilemanager();
            // The default model is given the first internal account, so _DataRemoteaccounts is set
            // before progressHelper is built below.
            fileManager._DataRemoteaccounts = AccountIcons.getInternalAccounts(getActivity()).get(0);
        }
        if (saveSettings == null)
            saveSettings = new DataSaveSettings();
        // Inside a viewFileManager, this takes the activity's settings object by reference, so
        // every tab reads the same instance. Otherwise each tab gets its own defaults.
        if (getActivity() instanceof viewFileManager) {
            viewFileManager app = (viewFileManager) getActivity();
            filemanagerSettings = app.filemanagerSettings;
        } else {
            filemanagerSettings = new DataFilemanagerSettings();
        }
        dialogBuilder = new DialogBuilder(getActivity());
        uiHelper = new PreferenceStore(getActivity());
        serviceHelper = new ServiceHelper(getActivity());
        // Must come after the fallbacks above, because it is given saveSettings and the tab's
        // account.
        progressHelper = new EventLogger(getActivity(), saveSettings, "viewFileManagerMainConnectionFrag",
                "", fileManager._DataRemoteaccounts);
    }

    /**
     * Returns true for every event, which keeps the view subscribed for the whole drag so that
     * ACTION_DROP is delivered. Only the drop case does any work.
     */
    @SuppressLint("NewApi")
    final class TabListDragListener implements View.OnDragListener {
        @SuppressLint("NewApi")
        @Override
        public boolean onDrag(View v, DragEvent event) {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:

                    break;
                case DragEvent.ACTION_DRAG_EXITED:

                    break;
                case DragEvent.ACTION_DROP: {
                    try {
                        ClipData.Item item = event.getClipData().getItemAt(0);
                        String draggedData = item.getText().toString();
                        if (!(getParentFragment() instanceof FileManagerTabsFragment))
                            return true;
                        if (!(getActivity() instanceof viewFileManager))
                            return true;

                        // Tab payloads end with "_x_y_index". For example, a tab from cell 1,2 at
                        // parent index 3 ends in "_1_2_3", which matches here and is ignored. Any
                        // other tab is passed to moveTab with position -1.
                        if (draggedData.startsWith("tab_")) {
                            // dropping a tab onto its own list does nothing
                            if (draggedData.endsWith("_" + fileManager._location_is_x + "_" + fileManager._location_is_y + "_" + ((FileManagerTabsFragment) getParentFragment()).getCurrentTabIndex()))
                                return true;

                            ((viewFileManager) getActivity()).moveTab(draggedData, fileManager._location_is_x, fileManager._location_is_y, -1);
                        } else {
                            // Payloads that are not tabs go to the onTabDrop hook, which does
                            // nothing in this class.
                            onTabDrop(draggedData);
                        }
                    } catch (Exception e) {
                        Log.e("listDrag", "err", e);
                    }
                    break;
                }
            }
            return true;
        }
    }

    public void onTabDrop(String draggedData) {
    }

}
