package com.seldetra.synchronizeultimate.views.filemanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.util.Log;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ViewFlipper;
import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.callbacks.ChooserCallback;
import com.seldetra.synchronizeultimate.adapters.FileListAdapter;
import com.seldetra.synchronizeultimate.core.util.ActiveEditItem;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.FileUtils;
import com.seldetra.synchronizeultimate.util.ThumbnailLoader;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Tab fragment for browsing one remote folder: it builds the options menu for the current folder
 * and loads file properties on a background thread.
 */
public class FileManagerFragment extends FileManagerTabFragment {
    LinearLayout loadingLayout;
    ArrayList<DataOther> properties;
    ViewFlipper viewFlipper;
    ListView listView;
    GridView gridView;
    LinearLayout pathBarLayout;
    HorizontalScrollView pathBarScrollView;
    ArrayList<DataRemoteaccountsFiles> currentFiles = new ArrayList<DataRemoteaccountsFiles>();
    ArrayList<ActiveEditItem> activeEdits = new ArrayList<ActiveEditItem>();
    ArrayList<DataRemoteaccountsFiles> cachedFiles = null;
    HashMap<String, Integer> scrollPositions = new HashMap<String, Integer>();
    boolean busy = false;
    String longClickMode = "auto";
    FileListAdapter listAdapter = null;
    FileListAdapter gridAdapter = null;
    AlertDialog actionDialog = null;
    ArrayList<String> dragLabels = new ArrayList<String>();
    ArrayList<String> actionIds = new ArrayList<String>();
    String lastError="";
    AlertDialog optionsDialog=null;
    ArrayList<String> optionLabels=new ArrayList<String>();
    ArrayList<String> optionKeys=new ArrayList<String>();
    AlertDialog compressDialog=null;
    Thread propertiesThread=null;

    /**
     * Builds the options list for the current folder and shows it as a dialog. optionLabels and
     * optionKeys are filled in step, so index i of one always matches index i of the other. Every
     * label add must be paired with its key add.
     */
    @Override
    public void onLoad() throws Exception {
        try {
            appLog.info("Options current dir: clicked.");
            optionLabels.clear();
            optionKeys.clear();
            // While closing, only "refresh" and whatever addMenuItems appends are offered.
            if(!closing) {
                final DataRemoteaccountsFiles currentFile = remoteClient.currentFile;

                if (!isNoneSelected()) {
                    optionLabels.add(getString(R.string.with_selected));
                    optionKeys.add("withsel");
                }

                //---paste---
                if ((getActivity() instanceof viewFileManager) && remoteClient.canCreateLink((DataRemoteaccountsFiles) currentFile.clone())) {
                    // Paste is offered only when the hosting activity has queued jobs and the
                    // current folder passes the link check.
                    if (((viewFileManager) getActivity()).getJobs().size() != 0) {
                        optionLabels.add(getString(R.string.paste));
                        optionKeys.add("paste");
                    }
                }

                //---new folder---
                DataRemoteaccountsFiles testFile = (DataRemoteaccountsFiles) currentFile.clone();
                // A probe entry one level below the current folder is tested, so the option
                // reflects creating inside the folder rather than changing the folder itself.
                testFile.updateFromPath(FileUtils.appendPath(currentFile.getPath(), "/test/"));
                if (remoteClient.canSetTimes(testFile)) {
                    optionLabels.add(getString(R.string.new_folder));
                    optionKeys.add("newfolder");
                }

                //---new file---
                if (remoteClient.canCreateLink((DataRemoteaccountsFiles) currentFile.clone())) {
                    optionLabels.add(getString(R.string.new_file));
                    optionKeys.add("newfile");
                }

                //---select all---
                if (!fileManager._DataFilemanagerSettings.settings_filemanager_multiselect.equals("single")) {
                    if (!isAllSelected()) {
                        optionLabels.add(getString(R.string.select_all));
                        optionKeys.add("selectall");
                    }

                    if (!isNoneSelected()) {
                        optionLabels.add(getString(R.string.deselect_all));
                        optionKeys.add("deselectall");
                    }
                }

                //---active edit list---
                if (activeEdits.size() != 0) {
                    optionLabels.add(getString(R.string.active_edit_list));
                    optionKeys.add("activeeditlist");
                }

                //---manual change directory
                if (remoteClient.canEditFile((DataRemoteaccountsFiles) null)) {
                    optionLabels.add(getString(R.string.manual_change_dir));
                    optionKeys.add("manualchangedir");
                }

                //---folder up
                if (!fileManager.general_currentfolder.equals("/") &&
                        !fileManager.general_currentfolder.equals("")) {
                    optionLabels.add(getString(R.string.folder_up));
                    optionKeys.add("folderup");
                }

                //---multi select---
                if (busy) {
                    optionLabels.add(getString(R.string.disable_multi_select));
                    optionKeys.add("disablemultiselect");
                } else {
                    optionLabels.add(getString(R.string.enable_multi_select));
                    optionKeys.add("enablemultiselect");
                }

                //---drag---
                if (fileManager._DataFilemanagerSettings.settings_filemanager_item_longclick.equals("drag")) {
                    optionLabels.add(getString(R.string.disable_x).replace("%item%", getString(R.string.drag)));
                    optionKeys.add("disabledrag");
                } else {
                    optionLabels.add(getString(R.string.enable_x).replace("%item%", getString(R.string.drag)));
                    optionKeys.add("enabledrag");
                }
            }

            //---refresh---
            optionLabels.add(getString(R.string.refresh));
            optionKeys.add("refresh");

            if(!closing) {
                if (remoteClient.isPaused()) {
                    optionLabels.add(getString(R.string.server_information));
                    optionKeys.add("serverstatus");
                }

                if (currentFiles.size() != 0) {
                    optionLabels.add(getString(R.string.details));
                    optionKeys.add("details");
                }

                optionLabels.add(getString(R.string.settings));
                optionKeys.add("settings");
            }

            // This runs after all entries of this class are added, so anything it appends lands
            // after them in both lists.
            addMenuItems(optionLabels, optionKeys);

            ChooserCallback mChooserCallback = new ChooserCallback() {
                @Override
                public void onPositionSelected(int position) {

                }

                @Override
                public void onItemSelected(Object item) {
                    try {
                        String selected = (String)item;
                        appLog.info("Options current dir selected: " + selected + ".");

                        // options the base class does not handle itself
                        if (!onMenuItemSelected(selected)) {
                            if (selected.equals("withsel")) {
                                showOptionsMenu(getSelectedFiles());
                            } else if (selected.equals("paste")) {
                                showPasteDialog((DataRemoteaccountsFiles) null);
                            } else if (selected.equals("newfolder")) {
                                newFolder();
                            } else if (selected.equals("newfile")) {
                                newFile();
                            } else if (selected.equals("selectall")) {
                                selectAll();
                            } else if (selected.equals("deselectall")) {
                                clearSelection();
                            } else if (selected.equals("hidehidden")) {
                                fileManager._DataFilemanagerSettings.settings_filemanager_hiddenfiles = "hide";
                                loadFiles(null, "nochangedir|noloadlist");
                            } else if (selected.equals("showhidden")) {
                                fileManager._DataFilemanagerSettings.settings_filemanager_hiddenfiles = "show";
                                loadFiles(null, "full");
                            } else if (selected.equals("changetolistview")) {
                                // Saved scroll positions belong to the view being left, so they
                                // are dropped before switching. Child 0 of the flipper is the list
                                // and child 1 is the grid.
                                scrollPositions.clear();
                                fileManager._DataFilemanagerSettings.settings_filemanager_listgrid = "list";
                                viewFlipper.setDisplayedChild(0);
                                loadFiles(null, "nochangedir|noloadlist");
                            } else if (selected.equals("changetogridview")) {
                                scrollPositions.clear();
                                fileManager._DataFilemanagerSettings.settings_filemanager_listgrid = "grid";
                                viewFlipper.setDisplayedChild(1);
                                loadFiles(null, "nochangedir|noloadlist");
                            } else if (selected.equals("enableselectmultiple")) {
                                fileManager._DataFilemanagerSettings.settings_filemanager_multiselect = "multiple";
                                loadFiles(null, "nochangedir|noloadlist");
                            } else if (selected.equals("disableselectmultiple")) {
                                fileManager._DataFilemanagerSettings.settings_filemanager_multiselect = "single";
                                loadFiles(null, "nochangedir|noloadlist");
                            } else if (selected.equals("sort")) {
                                showSortDialog();
                            } else if (selected.equals("refresh")) {
                                // Clearing the thumbnail cache and detaching both adapters forces
                                // the next load to rebuild the views from scratch.
                                ThumbnailLoader.INSTANCE.clearCache();
                                gridAdapter = null;
                                gridView.setAdapter(gridAdapter);
                                listAdapter = null;
                                listView.setAdapter(listAdapter);
                                loadFiles(null, "nochangedir");
                            } else if (selected.equals("serverstatus")) {
                                showServerStatus();
                            } else if (selected.equals("manualchangedir")) {
                                manualChangePath();
                            } else if (selected.equals("activeeditlist")) {
                                editList();
                            } else if (selected.equals("details")) {
                                showDetails(currentFiles);
                            } else if (selected.equals("settings")) {
                                showSettingsDialog();
                            } else if (selected.equals("folderup")) {
                                getTitleText();
                            } else if (selected.equals("enablemultiselect")) {
                                // Besides setting busy, this turns the setting from "single" to
                                // "multiple" and rebuilds the adapters. Disabling later only
                                // clears busy and leaves the setting as "multiple".
                                busy = true;
                                if (fileManager._DataFilemanagerSettings.settings_filemanager_multiselect.equals("single")) {
                                    fileManager._DataFilemanagerSettings.settings_filemanager_multiselect = "multiple";
                                    ThumbnailLoader.INSTANCE.clearCache();
                                    gridAdapter = null;
                                    gridView.setAdapter(gridAdapter);
                                    listAdapter = null;
                                    listView.setAdapter(listAdapter);
                                    loadFiles(null, "nochangedir|noloadlist");
                                }
                            } else if (selected.equals("disablemultiselect")) {
                                busy = false;
                            } else if (selected.equals("enabledrag")) {
                                // The mode in use before drag is kept so that disabling drag can
                                // restore it.
                                longClickMode = fileManager._DataFilemanagerSettings.settings_filemanager_item_longclick;
                                fileManager._DataFilemanagerSettings.settings_filemanager_item_longclick = "drag";
                            } else if (selected.equals("disabledrag")) {
                                // If the saved mode was itself "drag", restoring it would leave
                                // drag on, so it falls back to "auto". For example, enabling twice
                                // saves "drag" on the second call, and disabling then yields
                                // "auto".
                                if (longClickMode.equals("drag")) {
                                    longClickMode = "auto";
                                }
                                fileManager._DataFilemanagerSettings.settings_filemanager_item_longclick = longClickMode;
                            }
                        }

                        if (optionsDialog != null)
                            optionsDialog.dismiss();
                    } catch (Exception ex) {
                        appLog.error("Options current dir: " + ex.getMessage() + ".");
                    }
                    // Repeated after the catch so the dialog closes even when handling a choice
                    // throws.
                    if (optionsDialog != null)
                        optionsDialog.dismiss();
                }
            };
            // The landscape flag lets the dialog lay out its list for the current orientation.
            AlertDialog.Builder builder =  dialogHelper.createListDialog(getActivity(), getString(R.string.options),
                    getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE,optionLabels,optionKeys, mChooserCallback);
            builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (optionsDialog != null)
                        optionsDialog.dismiss();
                }
            });
            // Kept in a field so the chooser callback and the close button can dismiss the shown
            // dialog.
            optionsDialog = builder.show();
        } catch(Exception ex) {
            Log.e("errr", "errw2", ex);
            appLog.error("Options current dir error: " + ex.getMessage() + ".");
        }
    }

	/**
	 * Fetches extra info for the given files off the UI thread, then fills loadingLayout on the UI
	 * thread. If canHandleApps returns false, nothing is loaded. If that check throws, loading
	 * goes ahead.
	 */
	public void loadProperties(final ArrayList<DataRemoteaccountsFiles> files) {
        try {
            if (!remoteClient.canHandleApps(files))
                return;
        } catch (Exception ex) {
            // if the check fails, the properties are loaded anyway
        }
        try {
            appLog.info("Load properties .");
            propertiesThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        appLog.info("Properties thread: loading.");
                        // The fetch runs on the worker thread. The result goes to a field that the
                        // UI runnable below reads.
                        properties = remoteClient.getExtraInfo(files);
                        // Views may only be changed on the UI thread, so building the rows is
                        // posted there.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    loadingLayout.removeAllViews();
                                    // A leading separator is added only when there is at least one
                                    // entry, even if none of them is displayed.
                                    if (properties.size() > 0) {
                                        loadingLayout.addView(layoutFactory.createSeparator(getActivity()));
                                    }

                                    // Each title gets a separator above it except the first one,
                                    // which already follows the leading separator. Only titles
                                    // clear this flag.
                                    boolean isfirst = true;
                                    for (DataOther cur : properties) {
                                        try {
                                            if (!cur._generalinfo_isdisplay)
                                                continue;

                                            // Null key or value is replaced by an empty string, so
                                            // the checks and rows below never see null.
                                            if (cur._generalinfo_key == null)
                                                cur._generalinfo_key = "";
                                            if (cur._generalinfo_value == null)
                                                cur._generalinfo_value = "";

                                            if (cur._generalinfo_istitle) {
                                                if (!isfirst)
                                                    loadingLayout.addView(layoutFactory.createSeparator(getActivity()));
                                                isfirst = false;
                                                loadingLayout.addView(layoutFactory.createTitleRow(getActivity(), cur._generalinfo_key));
                                                continue;
                                            }

                                            // A non-empty key gives a key/value row. An empty key
                                            // gives a row with the value alone.
                                            if ((cur._generalinfo_key != null) && (!cur._generalinfo_key.equals("")))
                                                loadingLayout.addView(createTextRow(getActivity(), cur._generalinfo_key, cur._generalinfo_value));
                                            else
                                                loadingLayout.addView(layoutFactory.createValueRow(getActivity(), cur._generalinfo_value));

                                            // Logged once for every non-title row added, not once
                                            // per load.
                                            appLog.info("Load properties: done.");
                                        } catch (Exception ex) {
                                            // a broken entry is skipped
                                        }
                                    }
                                } catch (Exception ex) {
                                    appLog.error("Load properties thread error 2: " + ex.getMessage() + ".");
                                }
                            }
                        });
                    } catch (Exception ex) {
                        appLog.error("Load properties thread error 1: " + ex.getMessage() + ".");
                        // The message is stored in a field so the UI runnable can read it when
                        // showing the alert.
                        lastError = ex.getMessage();
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                AppUtils.showAlert(getActivity(), "Error", lastError);
                            }
                        });
                    }
                }
            });
            propertiesThread.start();
        } catch(Exception ex) {
            Log.e("loadPropertiesData", "err", ex);
            appLog.error("Load properties error: " + ex.getMessage() + ".");
        }
    }
	
}
