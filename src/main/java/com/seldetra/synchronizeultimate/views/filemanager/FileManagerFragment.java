package com.seldetra.synchronizeultimate.views.filemanager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ViewFlipper;
import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.adapters.FileListAdapter;
import com.seldetra.synchronizeultimate.util.ThumbnailLoader;
import com.seldetra.synchronizeultimate.core.thumbnails.ThumbnailTask;
import com.seldetra.synchronizeultimate.util.FileChangeObserver;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanager;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJob;
import com.seldetra.synchronizeultimate.library.dataserializable.DataList;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.remote.RemoteClient;
import com.seldetra.synchronizeultimate.serviceAll;
import java.util.ArrayList;
import java.util.HashMap;

public class FileManagerFragment extends FileManagerTabFragment {

    Spinner searchSpinner;
    String[] searchSpinnerValues;
    LinearLayout searchOptionsLayout;
    LinearLayout searchResultsLayout;
    ArrayList<DataOther> otherEntries;
    LinearLayout footerLayout;
    ArrayList<DataOther> otherEntriesAll;
    FileChangeObserver fileObserver;
    Spinner inputSpinner;
    String[] inputSpinnerLabels;
    String[] inputSpinnerValues;
    ArrayList<String> inputSpinnerItems;
    Spinner optionsSpinner;
    String[] optionsLabels;
    String[] optionsValues;
	ViewFlipper viewFlipper;
    Spinner modeSpinner;
    ListView listView;
    String[] modeLabels;
    GridView gridView;
    String[] modeValues;
    LinearLayout loadingLayout;
    HorizontalScrollView breadcrumbScroll;
    ArrayList<DataRemoteaccountsFiles> currentFiles = new ArrayList<DataRemoteaccountsFiles>();
    ArrayList<DataRemoteaccountsFiles> unfilteredFiles = new ArrayList<DataRemoteaccountsFiles>();
    ArrayList<ThumbnailTask> thumbnailTasks = new ArrayList<ThumbnailTask>();
    ArrayList<DataRemoteaccountsFiles> markedFiles = new ArrayList<DataRemoteaccountsFiles>();
    ArrayList<DataRemoteaccountsFiles> pendingFiles = null;
    DataRemoteaccountsFiles selectedFile = null;
    HashMap<String, Integer> scrollPositions = new HashMap<String, Integer>();
    boolean busy = false;
    String longClickMode = "auto";
    FileListAdapter listAdapter = null;
    FileListAdapter gridAdapter = null;
    AlertDialog alertDialog = null;
    ArrayList<String> selectedPaths = new ArrayList<String>();
    ArrayList<String> selectedNames = new ArrayList<String>();

    BroadcastReceiver statusReceiver = (new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both tab ids fall back to "" when the extra is absent or unreadable, so the equals
            // checks below never see null.
            String tab1_unique = "";
            try {
                tab1_unique = intent.getStringExtra("_uniqueid_tab_1");
            } catch (Exception e) {
            }
            if (tab1_unique == null)
                tab1_unique = "";

            String tab2_unique = "";
            try {
                tab2_unique = intent.getStringExtra("_uniqueid_tab_2");
            } catch (Exception e) {
            }

            try {
                if (tab2_unique == null)
                    tab2_unique = "";

                // If the extra is missing, dataJob is null. Each later dereference then throws
                // into its surrounding catch instead of crashing the receiver.
                DataJob dataJob = (DataJob) intent.getSerializableExtra("_DataJob_completed");
                String data_type = "";
                try {
                    data_type = intent.getStringExtra("data_type");
                } catch (Exception e) {
                }

                boolean show_tab = false;
                boolean same_folder = false;

                //update by list
                try {
                    String completed_jobtype = dataJob._DataJobPart_array_1.get(0).general_jobtype;

                    // For the internalapps1 and internalprocesses1 account types, a root app job
                    // reloads the list even when neither the tab nor the folder matches. The
                    // thumbnail cache is cleared first so changed app icons are fetched again. A
                    // missing job or an empty part array throws here and is swallowed, which skips
                    // only this refresh.
                    if ((fileManager._DataRemoteaccounts.general_remoteaccounttype.equals("internalapps1") || fileManager._DataRemoteaccounts.general_remoteaccounttype.equals("internalprocesses1")) &&
                            (completed_jobtype.startsWith("rootappfreeze") || completed_jobtype.startsWith("rootappunfreeze") || completed_jobtype.startsWith("rootappuninstall") || completed_jobtype.startsWith("rootappinstall"))) {

                        ThumbnailLoader.INSTANCE.clearCache();
                        loadFiles(null, "nochangedir");

                    }
                } catch (Exception e) {
                }

                //uniqueid check
                try {
                    // This tab is addressed if its id matches either tab id carried by the
                    // broadcast.
                    if (fileManager.general_tab_uniqueid.equals(tab1_unique) || fileManager.general_tab_uniqueid.equals(tab2_unique))
                        show_tab = true;
                } catch (Exception e) {
                }

                //directory check
                try {
                    // Both the folder path and the account uniqueid must match, so the same path
                    // on another account does not count as the same folder.
                    if (fileManager.general_currentfolder.equals(dataJob._DataFilemanager_1.general_currentfolder) && fileManager._DataRemoteaccounts.general_uniqueid.equals(dataJob._DataFilemanager_1._DataRemoteaccounts.general_uniqueid))
                        same_folder = true;
                } catch (Exception e) {
                }

                // Broadcasts for other tabs showing other folders are ignored entirely.
                if (show_tab || same_folder) {

                    hideProgress(); //a broadcast means the job has finished

                    // On an error broadcast the current folder is reloaded in place and no
                    // job-specific handling runs.
                    if (data_type.equals("error")) {
                        progressHelper.logError("Broadcast had error message.");

                        hideProgress();
                        loadFiles(null, "nochangedir");
                        return;
                    }

                    // Only the first job part decides the reaction. A null job or an empty part
                    // array ends up in the outer catch and is logged.
                    String completed_jobtype = dataJob._DataJobPart_array_1.get(0).general_jobtype;
                    progressHelper.log("Broadcast status: " + completed_jobtype + ".");

                    // A copy reloads when this tab is the destination, when source and destination
                    // tabs are the same, or when this tab shows the job's folder. A tab matched
                    // only as the source is left as it is.
                    if (completed_jobtype.equals("copy")) {
                        if (fileManager.general_tab_uniqueid.equals(tab2_unique) || tab1_unique.equals(tab2_unique))
                            loadFiles(null, "nochangedir");
                        else if (same_folder)
                            loadFiles(null, "nochangedir");
                    } else if (completed_jobtype.equals("cut")) {
                        // A cut reloads in every case, because files leave the source as well as
                        // arrive at the target.
                        loadFiles(null, "nochangedir");
                        // Only when f() is a viewFileManager is it given the completed cut job.
                        if (f() instanceof viewFileManager)
                            ((viewFileManager) f()).onCutCompleted(dataJob);
                    } else {
                        if (completed_jobtype.equals("duplicate") ||//duplicate,delete,compress,decompress,rename,newfolder,newfile,upload
                                completed_jobtype.equals("delete") ||
                                completed_jobtype.equals("compress") ||
                                completed_jobtype.equals("decompress") ||
                                completed_jobtype.equals("rename") ||
                                completed_jobtype.equals("newfolder") ||
                                completed_jobtype.equals("newfile") ||
                                completed_jobtype.equals("upload"))
                            loadFiles(null, "nochangedir");
                        else if (show_tab && completed_jobtype.equals("open"))
                            serviceHelper.openWithIntent(f(), dataJob._DataJobPart_array_1.get(0)._DataJobPartFile_array, "", Intent.ACTION_VIEW);
                        else if (show_tab && completed_jobtype.equals("openas"))
                            serviceHelper.openWithMimeType(f(), fileManager.general_history_mimetype, dataJob._DataJobPart_array_1.get(0)._DataJobPartFile_array, Intent.ACTION_VIEW);
                        else if (show_tab && completed_jobtype.equals("edit")) {
                            serviceHelper.openWithIntent(f(), dataJob._DataJobPart_array_1.get(0)._DataJobPartFile_array, "", Intent.ACTION_EDIT);
                            // The job's files go to watchJobFiles after the editor is launched.
                            watchJobFiles(dataJob);
                        } else if (show_tab && completed_jobtype.equals("editas")) {
                            serviceHelper.openWithMimeType(f(), fileManager.general_history_mimetype, dataJob._DataJobPart_array_1.get(0)._DataJobPartFile_array, Intent.ACTION_EDIT);
                            watchJobFiles(dataJob);
                        } else if (show_tab && completed_jobtype.equals("send"))
                            serviceHelper.openWithIntent(f(), dataJob._DataJobPart_array_1.get(0)._DataJobPartFile_array, "", Intent.ACTION_SEND);
                        else if (show_tab && completed_jobtype.equals("share"))
                            serviceHelper.openWithIntent(f(), dataJob._DataJobPart_array_1.get(0)._DataJobPartFile_array, "text/plain", Intent.ACTION_SEND);
                        else if (show_tab && completed_jobtype.equals("email"))
                            serviceHelper.openWithIntent(f(), dataJob._DataJobPart_array_1.get(0)._DataJobPartFile_array, "message/rfc822", Intent.ACTION_SEND);
                        else if (show_tab && completed_jobtype.equals("fontpreview")) {
                            // The preview uses the local copy of the first file only.
                            showFileDialog(dataJob._DataJobPart_array_1.get(0)._DataJobPartFile_array.get(0)._DataRemoteaccountsFiles_file_local);
                        } else if (completed_jobtype.equals("softlink") ||//softlink,hardlink,truncate,ownership,permissions,killprocess,rootkillprocess,touch,rootwipe,rootsplit,rootcombine
                                completed_jobtype.equals("hardlink") ||
                                completed_jobtype.equals("truncate") ||
                                completed_jobtype.startsWith("ownership") ||
                                completed_jobtype.startsWith("permissions") ||
                                completed_jobtype.startsWith("killprocess") ||
                                completed_jobtype.startsWith("rootkillprocess") ||
                                completed_jobtype.startsWith("touch") ||
                                completed_jobtype.startsWith("rootwipe") ||
                                completed_jobtype.startsWith("rootsplit") ||
                                completed_jobtype.startsWith("rootcombine"))
                            loadFiles(null, "nochangedir");
                        else if (completed_jobtype.startsWith("rootappfreeze") || completed_jobtype.startsWith("rootappunfreeze") || completed_jobtype.startsWith("rootappuninstall") || completed_jobtype.startsWith("rootappinstall")) {
                            // The thumbnail cache is cleared before reloading so app icons are
                            // rebuilt.
                            ThumbnailLoader.INSTANCE.clearCache();
                            loadFiles(null, "nochangedir");
                        }

                    }
                }
            } catch (Exception e) {
                // Any failure while handling the broadcast is only logged, and the receiver keeps
                // running.
                progressHelper.logError("Broadcast status error: " + e.getMessage() + ".");
                Log.e("broadcastRFS", "Error", e);
            }

        }
    });
	
	ServiceConnection serviceConnection = (new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder serval) {

            // The service reference is kept for later calls. It is reset to null on disconnect.
            service = ((com.seldetra.synchronizeultimate.LocalBinder) serval).getService();

            // An empty current folder is passed with "nochangedir"; any other folder is passed
            // with an empty mode string.
            if (fileManager.general_currentfolder.equals("")) {
                pasteFromPath(fileManager.general_currentfolder, "nochangedir");
            } else {
                pasteFromPath(fileManager.general_currentfolder, "");
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so code using the service can see that the connection is gone.
            service = null;
        }
    });

    Thread loadThread = null;
    Thread previewThread = null;
    String previewPath = "";
    DataRemoteaccountsFiles previewFile = null;
    String previewName = "";
    ImageView previewImage = null;
    AlertDialog previewDialog = null;
    ArrayList<String> choiceLabels = new ArrayList<String>();
    ArrayList<String> choiceValues = new ArrayList<String>();
    AlertDialog choiceDialog = null;
    AlertDialog choiceConfirmDialog = null;
    ArrayList<String> actionLabels = new ArrayList<String>();
    ArrayList<String> actionValues = new ArrayList<String>();
    AlertDialog actionDialog = null;
    AlertDialog actionConfirmDialog = null;
    ArrayList<DataList> dataLists = new ArrayList<DataList>();
    DataList selectedDataList = null;
    AlertDialog listDialog = null;
    AlertDialog listEditDialog = null;
    AlertDialog listDeleteDialog = null;
    ArrayList<DataList> otherDataLists = new ArrayList<DataList>();
    AlertDialog menuDialog = null;
    AlertDialog contextMenuDialog = null;
    AlertDialog messageDialog = null;
    AlertDialog questionDialog = null;
    AlertDialog warningDialog = null;
    AlertDialog detailsDialog = null;
    AlertDialog propertiesDialog = null;
    AlertDialog selectionDialog = null;
    AlertDialog confirmDialog = null;
    AlertDialog inputDialog = null;
    EditText inputEditText = null;
    AlertDialog optionsDialog = null;
    AlertDialog textDialog = null;
    EditText textEditText = null;
    AlertDialog chooserDialog = null;
    AlertDialog pickerDialog = null;
    AlertDialog progressDialog = null;
    AlertDialog searchDialog = null;
    EditText searchEditText = null;
    public ArrayList<String> searchHistory = new ArrayList<String>();
    ArrayList<DataRemoteaccountsFiles> searchResults = new ArrayList<DataRemoteaccountsFiles>();
    AlertDialog searchResultsDialog = null;
    Thread searchThread = null;
    Thread otherLoadThread = null;
    AlertDialog otherDialog = null;

    static FileManagerFragment newInstance(DataSaveSettings _DataSaveSettings, DataFilemanager temp1, int location_is_x, int location_is_y, int location_max_x, int location_max_y) {
        FileManagerFragment f = new FileManagerFragment();

        // DataSaveSettings and DataFilemanager must be Serializable to be stored with
        // putSerializable.
        Bundle args = new Bundle();
        args.putSerializable("_DataSaveSettings", _DataSaveSettings);
        args.putSerializable("_DataFilemanager", temp1);
        args.putInt("_location_is_x", location_is_x);
        args.putInt("_location_is_y", location_is_y);
        args.putInt("_location_max_x", location_max_x);
        args.putInt("_location_max_y", location_max_y);
        f.m(args);

        return f;
    }

    /**
     * Returns true if any file's path starts with any storage root. An empty list returns false.
     * This is a plain text prefix test, so a path that only shares the root's leading characters
     * also counts.
     */
    public static boolean isInStorageRoot(Context c, ArrayList<DataRemoteaccountsFiles> files) {
        for (DataRemoteaccountsFiles file : files)
            for (String storage_path : AccountIcons.getStorageRoots(c))
                if (file.getPath().startsWith(storage_path))
                    return true;

        return false;
    }

    /**
     * Unreadable entries are never transferable. Otherwise two routes are tried: a move within the
     * same account, then an overwrite into the target's currentFile. An exception in either route
     * counts as that route being unavailable.
     */
    public static boolean canTransfer(RemoteClient ftpFrom, RemoteClient ftpTo, DataRemoteaccountsFiles entry) {
        if (!entry.canRead())
            return false;

        //transfer within the same account
        boolean non_gdrive_transfer = false;
        try {
            // The same-account route needs matching account uniqueids and canMoveFile on the
            // source.
            if (ftpFrom.account.general_uniqueid.equals(ftpTo.account.general_uniqueid)) {
                if (ftpFrom.canMoveFile(entry, null)) {
                    non_gdrive_transfer = true;
                }
            }
        } catch (Exception e) {
        }

        if (non_gdrive_transfer)
            return true;

        //transfer into the target's current folder
        boolean gdrive_transfer = false;
        try {
            // The fallback needs canOverwriteFile on the source and canCreateLink on the target's
            // currentFile.
            if (ftpFrom.canOverwriteFile(entry, null)) {
                if (ftpTo.canCreateLink(ftpTo.currentFile)) {
                    gdrive_transfer = true;
                }
            }
        } catch (Exception e) {
        }

        return gdrive_transfer;
    }

    /**
     * Only readable files whose source allows canOverwriteFile qualify. Directories always return
     * false, and so does any exception.
     */
    public static boolean canOpenFile(RemoteClient ftpFrom, DataRemoteaccountsFiles entry) {
        if (!entry.canRead())
            return false;

        boolean can_open = false;
        try {
            if (entry.isFile() && entry.canRead() && ftpFrom.canOverwriteFile(entry, null))
                can_open = true;
        } catch (Exception e) {
        }

        return can_open;
    }

    /**
     * Like canTransfer, but the entry must also be writable. The same-account route tests
     * canSetPermissions instead of canMoveFile, and the fallback additionally needs canGetSize.
     */
    public static boolean canTransferWritable(RemoteClient ftpFrom, RemoteClient ftpTo, DataRemoteaccountsFiles entry) {
        if (!entry.canRead() || !entry.canWrite())
            return false;

        //transfer within the same account
        boolean non_gdrive_transfer = false;
        try {
            if (ftpFrom.account.general_uniqueid.equals(ftpTo.account.general_uniqueid)) {
                if (ftpFrom.canSetPermissions(entry, null)) {
                    non_gdrive_transfer = true;
                }
            }
        } catch (Exception e) {
        }

        if (non_gdrive_transfer)
            return true;

        //transfer into the target's current folder
        boolean gdrive_transfer = false;
        try {
            if (ftpFrom.canOverwriteFile(entry, null)) {
                if (ftpTo.canCreateLink(ftpTo.currentFile)) {
                    if (ftpFrom.canGetSize(entry)) {
                        gdrive_transfer = true;
                    }
                }
            }
        } catch (Exception e) {
        }

        return gdrive_transfer;
    }

    /**
     * An empty list returns false.
     */
    public static boolean containsDirectory(ArrayList<DataRemoteaccountsFiles> array) {
        for (DataRemoteaccountsFiles fichier : array) {
            if (fichier.isDirectory()) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty list returns true. Any non-file returns false. The extension check for zip and apk
     * ignores case. The content encoding check is a case-sensitive "zip" substring.
     */
    public static boolean allArchives(ArrayList<DataRemoteaccountsFiles> array) {
        for (DataRemoteaccountsFiles fichier : array) {
            if (!fichier.isFile()) {
                return false;
            }
            if (!fichier.getExtension().toLowerCase().equals("zip") &&
                    !fichier.getExtension().toLowerCase().equals("apk") &&
                    !fichier.getContentEncoding().contains("zip")) {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty list returns true.
     */
    public static boolean allDirectories(ArrayList<DataRemoteaccountsFiles> array) {
        for (DataRemoteaccountsFiles fichier : array) {
            if (!fichier.isDirectory()) {
                return false;
            }
        }
        return true;
    }

    @SuppressLint("NewApi")
    public void deselectAll() {
        try {
            progressHelper.log("Deselect all: loading.");

            // The grid is used only when the setting is "grid" and the SDK is 11 or newer.
            // Otherwise the list is used even when the setting says grid.
            if (fileManager._DataFilemanagerSettings.settings_filemanager_listgrid.equals("grid") && Build.VERSION.SDK_INT >= 11) {
                int custom_layout = R.layout.filemanager_grid_item1;

                // "single" picks the plain item layout. Any other value picks the layout with a
                // checkbox.
                if (fileManager._DataFilemanagerSettings.settings_filemanager_multiselect.equals("single")) {
                    custom_layout = R.layout.filemanager_grid_item1;
                } else {
                    custom_layout = R.layout.filemanager_grid_item1_check;
                }

                // A new adapter over currentFiles replaces the old one, which discards its
                // selection. The selection is cleared before the adapter is attached.
                gridAdapter = new FileListAdapter(f(), custom_layout, currentFiles, "viewFileManagerMainConnectionFrag", fileManager._DataRemoteaccounts, fileManager, filemanagerSettings);
                gridAdapter.clearSelection();
                gridView.setAdapter(gridAdapter);
                // The view stays in single choice mode. The selection is read from the adapter's
                // selectedItems, not from the view.
                gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
            } else {
                int custom_layout = R.layout.filemanager_list_item1;

                if (fileManager._DataFilemanagerSettings.settings_filemanager_multiselect.equals("single")) {
                    custom_layout = R.layout.filemanager_list_item1;
                } else {
                    custom_layout = R.layout.filemanager_list_item1_check;
                }

                listAdapter = new FileListAdapter(f(), custom_layout, currentFiles, "viewFileManagerMainConnectionFrag", fileManager._DataRemoteaccounts, fileManager, filemanagerSettings);
                listAdapter.clearSelection();
                listView.setAdapter(listAdapter);
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            }

            progressHelper.log("Deselect all: done.");
        } catch (Exception e) {
            progressHelper.logError("Deselect all error: " + e.getMessage() + ".");
        }
    }

    /**
     * Same adapter rebuild as deselectAll, but every item is marked before the adapter is
     * attached.
     */
    @SuppressLint("NewApi")
    public void selectAll() {
        try {
            progressHelper.log("Select all: loading.");

            if (fileManager._DataFilemanagerSettings.settings_filemanager_listgrid.equals("grid") && Build.VERSION.SDK_INT >= 11) {
                int custom_layout = R.layout.filemanager_grid_item1;

                if (fileManager._DataFilemanagerSettings.settings_filemanager_multiselect.equals("single")) {
                    custom_layout = R.layout.filemanager_grid_item1;
                } else {
                    custom_layout = R.layout.filemanager_grid_item1_check;
                }

                gridAdapter = new FileListAdapter(f(), custom_layout, currentFiles, "viewFileManagerMainConnectionFrag", fileManager._DataRemoteaccounts, fileManager, filemanagerSettings);
                gridAdapter.selectAll();
                gridView.setAdapter(gridAdapter);
                gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
            } else {
                int custom_layout = R.layout.filemanager_list_item1;

                if (fileManager._DataFilemanagerSettings.settings_filemanager_multiselect.equals("single")) {
                    custom_layout = R.layout.filemanager_list_item1;
                } else {
                    custom_layout = R.layout.filemanager_list_item1_check;
                }

                listAdapter = new FileListAdapter(f(), custom_layout, currentFiles, "viewFileManagerMainConnectionFrag", fileManager._DataRemoteaccounts, fileManager, filemanagerSettings);
                listAdapter.selectAll();
                listView.setAdapter(listAdapter);
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            }

            progressHelper.log("Select all: done.");
        } catch (Exception e) {
            progressHelper.logError("Select all error: " + e.getMessage() + ".");
        }
    }

    /**
     * Returns the adapter's own selectedItems list, so changing it changes the adapter's
     * selection. If the adapter is not there yet, or anything else fails, a new empty list is
     * returned.
     */
    public ArrayList<DataRemoteaccountsFiles> getSelectedItems() {
        try {
            if (fileManager._DataFilemanagerSettings.settings_filemanager_listgrid.equals("grid") && Build.VERSION.SDK_INT >= 11) {
                return gridAdapter.selectedItems;
            } else {
                return listAdapter.selectedItems;
            }
        } catch (Exception e) {
            progressHelper.logError("Get selected items error: " + e.getMessage() + ".");
            return new ArrayList<DataRemoteaccountsFiles>();
        }
    }

    /**
     * Only the sizes are compared, so an empty folder with nothing selected counts as all
     * selected. Any exception returns false.
     */
    public boolean isAllSelected() {
        try {
            if (fileManager._DataFilemanagerSettings.settings_filemanager_listgrid.equals("grid") && Build.VERSION.SDK_INT >= 11) {
                if (gridAdapter.selectedItems.size() == gridAdapter.items.size())
                    return true;
            } else {
                if (listAdapter.selectedItems.size() == listAdapter.items.size())
                    return true;
            }
            return false;
        } catch (Exception e) {
            progressHelper.logError("Is all selected error: " + e.getMessage() + ".");
            return false;
        }
    }

    /**
     * This is also true when getSelectedItems failed, because the fallback is an empty list.
     */
    public boolean hasNoSelection() {
        return (getSelectedItems().size() == 0);
    }

    //unbinds the service and unregisters the status receiver before the fragment goes away
    @Override
    public void P() {
        // Each step has its own try, so a failed unbind does not skip unregistering, and super.P()
        // is always reached.
        try {
            f().unbindService(serviceConnection);
        } catch (Exception e) {
        }
        try {
            f().unregisterReceiver(statusReceiver);
        } catch (Exception e) {
        }
        super.P();
    }

}
