/*
 * Runs one file-manager pane. It lists a folder of the tab's account through taskRunner and shows
 * it as a list or a grid under a breadcrumb row. It turns clicks, long clicks, drags and menu
 * choices into DataJob objects, which it hands to the bound service or adds to the activity's job
 * list. onCreate registers statusReceiver and binds the service; onServiceConnected, or onCreate
 * itself when service is already set, starts the first loadFiles, and onDestroy undoes both.
 * loadFiles lists, filters and sorts on a worker thread and posts every view change to the UI
 * thread, sharing selectedFiles, currentFiles, the two adapters, scrollPositions and the
 * breadcrumb list clipboardFiles through fields. When the service broadcasts a finished job,
 * statusReceiver uses the tab ids and folder to decide whether this pane reloads, opens the result
 * or starts watching edited files.
 */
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
import android.content.ClipData;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.seldetra.synchronizeultimate.sync.TransferUtils;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import java.util.Timer;
import java.util.TimerTask;
import android.content.res.Configuration;
import android.os.FileObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Toast;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJobPartFile;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import android.content.IntentFilter;
import com.seldetra.synchronizeultimate.callbacks.ChooserCallback;
import com.seldetra.synchronizeultimate.sync.FileListState;
import com.seldetra.synchronizeultimate.util.FileUtils;
import android.view.inputmethod.InputMethodManager;
import com.seldetra.synchronizeultimate.library.dataserializable.DataWorkerThread;
import java.util.Date;
import android.content.pm.PackageManager;
import android.net.Uri;
import com.seldetra.synchronizeultimate.util.RootChecker;
import com.seldetra.synchronizeultimate.accounts.StoreLauncher;
import java.io.File;
import android.widget.CheckBox;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanagerSettings;

/**
 * Fields such as fileManager, taskRunner, service, progressHelper, layoutFactory, dialogBuilder,
 * uiHelper, layoutHelper, progressBar, closing, filemanagerSettings and saveSettings are used in
 * this class without being declared here, so they come from FileManagerTabFragment or a class
 * above it.
 */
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
	/**
	 * Holds two pages: child 0 wraps listView and child 1 wraps gridView. Every place that
	 * switches between list and grid must set the displayed child to match the adapter that
	 * loadFiles fills, or the filled view stays hidden.
	 */
	ViewFlipper viewFlipper;
    Spinner modeSpinner;
    ListView listView;
    String[] modeLabels;
    GridView gridView;
    String[] modeValues;
    /**
     * Placeholder section inside the details dialog. showDetails recreates it on each call, and
     * loadProperties replaces its "Loading..." text with the extra rows once they arrive.
     */
    LinearLayout loadingLayout;
    /**
     * Horizontal scroller around the breadcrumb row. Its measured height also sizes the progress
     * bar, and loadFiles scrolls it to the right end so the deepest folder stays in view.
     */
    HorizontalScrollView breadcrumbScroll;
    ArrayList<DataRemoteaccountsFiles> unfilteredFiles = new ArrayList<DataRemoteaccountsFiles>();
    ArrayList<DataRemoteaccountsFiles> markedFiles = new ArrayList<DataRemoteaccountsFiles>();
    /**
     * The item last long-clicked while the long-click mode is "drag". A drop target reads this
     * field on the source fragment in onTabDrop and openFromTab, so it must be set before the drag
     * starts.
     */
    DataRemoteaccountsFiles selectedFile = null;
    /**
     * Multi-select mode flag. While it is true, a tap only toggles the row's checkbox and never
     * opens a file or folder. It is set by the "enablemultiselect" option, cleared by
     * "disablemultiselect", and decides which of those two entries onLoad offers.
     */
    boolean busy = false;
    /**
     * Saved item long-click setting, restored when drag mode is turned off again. It starts as
     * "auto", and the "disabledrag" handler also falls back to "auto" whenever the saved value is
     * "drag" itself.
     */
    String longClickMode = "auto";
    /**
     * After a load, at most one of listAdapter and gridAdapter is non-null: the one for the
     * visible view. The other is set to null and detached. Several actions null both adapters so
     * that the next load builds fresh ones.
     */
    FileListAdapter listAdapter = null;
    FileListAdapter gridAdapter = null;
    ArrayList<String> selectedPaths = new ArrayList<String>();
    ArrayList<String> selectedNames = new ArrayList<String>();

    /**
     * Handles the service's completion broadcasts on the action that onCreate registers. Every
     * pane receives every broadcast, so the body first works out whether this pane started the job
     * (a tab id match) or shows the folder the job ran in, and only then reloads or acts on the
     * result.
     */
    BroadcastReceiver statusReceiver = (new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each extra is read in its own try, and a missing extra is turned into "" so that the
            // equals calls further down never receive null.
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

                // The finished job carries the source manager in _DataFilemanager_1 and its parts.
                // If the extra is missing, dataJob is null; the guarded blocks below swallow that,
                // and the first unguarded use throws into the outer catch.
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
                    // This block runs before the tab check, so every pane showing the apps or
                    // processes list reloads after a root freeze, unfreeze, install or uninstall,
                    // whichever tab started it. The thumbnail cache is cleared first so the icons
                    // are drawn again.
                    String completed_jobtype = dataJob._DataJobPart_array_1.get(0).general_jobtype;

                    if ((fileManager._DataRemoteaccounts.general_remoteaccounttype.equals("internalapps1") || fileManager._DataRemoteaccounts.general_remoteaccounttype.equals("internalprocesses1")) &&
                            (completed_jobtype.startsWith("rootappfreeze") || completed_jobtype.startsWith("rootappunfreeze") || completed_jobtype.startsWith("rootappuninstall") || completed_jobtype.startsWith("rootappinstall"))) {

                        ThumbnailLoader.INSTANCE.clearCache();
                        loadFiles(null, "nochangedir");

                    }
                } catch (Exception e) {
                }

                //uniqueid check
                try {
                    // show_tab means this pane is the job's first or second tab. Example: a copy
                    // started in tab A into tab B carries A's id as tab 1 and B's id as tab 2, so
                    // both panes match.
                    if (fileManager.general_tab_uniqueid.equals(tab1_unique) || fileManager.general_tab_uniqueid.equals(tab2_unique))
                        show_tab = true;
                } catch (Exception e) {
                }

                //directory check
                try {
                    // same_folder needs both the folder path and the account id to match the job's
                    // source, so two panes on different accounts that happen to share a path such
                    // as "/" do not count.
                    if (fileManager.general_currentfolder.equals(dataJob._DataFilemanager_1.general_currentfolder) && fileManager._DataRemoteaccounts.general_uniqueid.equals(dataJob._DataFilemanager_1._DataRemoteaccounts.general_uniqueid))
                        same_folder = true;
                } catch (Exception e) {
                }

                // Broadcasts that match neither test are ignored by this pane, except for the apps
                // reload above.
                if (show_tab || same_folder) {

                    // The overridden hideProgress keeps the spinner visible while another worker
                    // of this tab is still running, so calling it here only hides the spinner when
                    // this was the last job.
                    hideProgress(); //a broadcast means the job has finished

                    // An error broadcast still triggers a reload of the current folder, so the
                    // list shows whatever the failed job left behind. The job type is not looked
                    // at in this case.
                    if (data_type.equals("error")) {
                        progressHelper.logError("Broadcast had error message.");

                        hideProgress();
                        loadFiles(null, "nochangedir");
                        return;
                    }

                    String completed_jobtype = dataJob._DataJobPart_array_1.get(0).general_jobtype;
                    progressHelper.log("Broadcast status: " + completed_jobtype + ".");

                    // A copy reloads the target pane (this tab is tab 2), covers the case where
                    // both tab ids are the same, and also reloads a pane whose folder equals the
                    // source folder. A source pane in a different folder is left alone, because a
                    // copy does not change it.
                    if (completed_jobtype.equals("copy")) {
                        if (fileManager.general_tab_uniqueid.equals(tab2_unique) || tab1_unique.equals(tab2_unique))
                            loadFiles(null, "nochangedir");
                        else if (same_folder)
                            loadFiles(null, "nochangedir");
                    } else if (completed_jobtype.equals("cut")) {
                        // A cut changes both the source and the target, so every matched pane
                        // reloads without conditions.
                        loadFiles(null, "nochangedir");
                        // Only when getActivity() is a viewFileManager is it given the completed cut job.
                        if (getActivity() instanceof viewFileManager)
                            ((viewFileManager) getActivity()).removeJob(dataJob);
                    } else {
                        // These job types change the folder contents, so any matched pane reloads
                        // without changing directory.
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
                            serviceHelper.openWithIntent(getActivity(), dataJob._DataJobPart_array_1.get(0)._DataJobPartFile_array, "", Intent.ACTION_VIEW);
                        else if (show_tab && completed_jobtype.equals("openas"))
                            serviceHelper.openWithMimeType(getActivity(), fileManager.general_history_mimetype, dataJob._DataJobPart_array_1.get(0)._DataJobPartFile_array, Intent.ACTION_VIEW);
                        else if (show_tab && completed_jobtype.equals("edit")) {
                            // Open, edit, send, share and email launch an activity only when
                            // show_tab is true, so a pane matched only by folder does not start a
                            // second viewer. The file list passed on is the first job part's list.
                            serviceHelper.openWithIntent(getActivity(), dataJob._DataJobPart_array_1.get(0)._DataJobPartFile_array, "", Intent.ACTION_EDIT);
                            // After an edit is launched, each file of the job is watched by a
                            // FileChangeObserver in activeEdits. editList shows these observers
                            // and can stop them.
                            watchJobFiles(dataJob);
                        } else if (show_tab && completed_jobtype.equals("editas")) {
                            serviceHelper.openWithMimeType(getActivity(), fileManager.general_history_mimetype, dataJob._DataJobPart_array_1.get(0)._DataJobPartFile_array, Intent.ACTION_EDIT);
                            watchJobFiles(dataJob);
                        } else if (show_tab && completed_jobtype.equals("send"))
                            serviceHelper.openWithIntent(getActivity(), dataJob._DataJobPart_array_1.get(0)._DataJobPartFile_array, "", Intent.ACTION_SEND);
                        else if (show_tab && completed_jobtype.equals("share"))
                            serviceHelper.openWithIntent(getActivity(), dataJob._DataJobPart_array_1.get(0)._DataJobPartFile_array, "text/plain", Intent.ACTION_SEND);
                        else if (show_tab && completed_jobtype.equals("email"))
                            serviceHelper.openWithIntent(getActivity(), dataJob._DataJobPart_array_1.get(0)._DataJobPartFile_array, "message/rfc822", Intent.ACTION_SEND);
                        else if (show_tab && completed_jobtype.equals("fontpreview")) {
                            // The font preview reads the local copy of the first file of the first
                            // part, so the job must have produced that file before this broadcast.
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
                            ThumbnailLoader.INSTANCE.clearCache();
                            loadFiles(null, "nochangedir");
                        }

                    }
                }
            } catch (Exception e) {
                // Any failure, such as an empty part list when show_tab or same_folder is true, is
                // logged here and the broadcast is dropped.
                progressHelper.logError("Broadcast status error: " + e.getMessage() + ".");
                Log.e("broadcastRFS", "Error", e);
            }

        }
    });
	
	/**
	 * Connection to serviceAll. Binding starts in onCreate, and the first folder load waits for
	 * this callback because loadFiles and the job actions need service.
	 */
	ServiceConnection serviceConnection = (new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder serval) {

            // The binder is cast to the app's LocalBinder to get the running service object; every
            // job call in this class goes through this field.
            service = ((com.seldetra.synchronizeultimate.LocalBinder) serval).getService();

            // With no saved folder, "nochangedir" lists wherever the runner already is. Otherwise
            // "" (no flags) makes loadFiles change into the saved folder before listing.
            if (fileManager.general_currentfolder.equals("")) {
                pasteFromPath(fileManager.general_currentfolder, "nochangedir");
            } else {
                pasteFromPath(fileManager.general_currentfolder, "");
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // service becomes null on disconnect, so a job action taken after that throws inside
            // its own try, and hideProgress, which loops over service's threads, has no service to
            // read.
            service = null;
        }
    });

    /**
     * Holds only the most recently started load thread; earlier threads keep running and are not
     * joined or stopped.
     */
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

    /**
     * Factory that packs the settings, the manager and the pane's grid position and grid size into
     * the arguments Bundle. Android keeps that Bundle when it recreates the fragment, which a
     * constructor argument would not survive.
     */
    static FileManagerFragment newInstance(DataSaveSettings _DataSaveSettings, DataFilemanager temp1, int location_is_x, int location_is_y, int location_max_x, int location_max_y) {
        FileManagerFragment f = new FileManagerFragment();

        Bundle args = new Bundle();
        args.putSerializable("_DataSaveSettings", _DataSaveSettings);
        args.putSerializable("_DataFilemanager", temp1);
        args.putInt("_location_is_x", location_is_x);
        args.putInt("_location_is_y", location_is_y);
        args.putInt("_location_max_x", location_max_x);
        args.putInt("_location_max_y", location_max_y);
        f.setArguments(args);

        return f;
    }

    /**
     * Returns true as soon as one file's path begins with one of the storage roots from
     * AccountIcons. This is a plain string prefix test: with a root "/sdcard", the path
     * "/sdcard/DCIM/a.jpg" matches. The roots are fetched again for every file, and an empty list
     * returns false.
     */
    public static boolean isInStorageRoot(Context c, ArrayList<DataRemoteaccountsFiles> files) {
        for (DataRemoteaccountsFiles file : files)
            for (String storage_path : AccountIcons.getStorageRoots(c))
                if (file.getPath().startsWith(storage_path))
                    return true;

        return false;
    }

    /**
     * Decides whether an entry may be copied from one client to another. Within one account,
     * canMoveFile on the source is enough. Otherwise the source must pass canOverwriteFile and the
     * target's current folder must pass canCreateLink. An exception at either stage counts as "no"
     * for that stage only.
     */
    public static boolean canTransfer(RemoteClient ftpFrom, RemoteClient ftpTo, DataRemoteaccountsFiles entry) {
        // Unreadable entries are rejected before any client call.
        if (!entry.canRead())
            return false;

        //transfer within the same account
        boolean non_gdrive_transfer = false;
        try {
            // Both clients must belong to the same account, compared by unique id.
            if (ftpFrom.account.general_uniqueid.equals(ftpTo.account.general_uniqueid)) {
                if (ftpFrom.canMoveFile(entry, null)) {
                    non_gdrive_transfer = true;
                }
            }
        } catch (Exception e) {
        }

        // The same-account route is enough on its own, so the cross-account checks are skipped.
        if (non_gdrive_transfer)
            return true;

        //transfer into the target's current folder
        boolean gdrive_transfer = false;
        // The cross-account route checks the source entry and the target's currentFile, which is
        // the folder the target pane shows at the time of the check.
        try {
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
     * An entry can be opened only when it is a file, it is readable, and the client accepts it in
     * canOverwriteFile. A directory or an exception gives false. showOptionsMenu, handleItemClick
     * and handleItemLongClick use this check to offer open, edit and send.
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
     * The move counterpart of canTransfer. The entry must also be writable, the same-account route
     * uses canSetPermissions instead of canMoveFile, and the cross-account route also needs
     * canGetSize on the source entry.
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
        // Three conditions in a row: the source passes canOverwriteFile, the target folder passes
        // canCreateLink, and the source entry passes canGetSize. Any false or thrown step leaves
        // the result false.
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
     * True when at least one entry is a directory; an empty list gives false. It decides whether
     * "delete content", the media-scanner toggles and the total-size calculation are offered.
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
     * True if any entry is a link. An empty list returns false.
     */
    public static boolean containsLink(ArrayList<DataRemoteaccountsFiles> array) {
        for (DataRemoteaccountsFiles fichier : array) {
            if (fichier.isLink()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when every entry is a file whose extension is zip or apk (case ignored) or whose
     * content encoding contains "zip". For example, "Backup.ZIP" passes, and a folder fails at
     * once. An empty list returns true.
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
     * True when every entry is a directory; like allArchives, an empty list returns true.
     */
    public static boolean allDirectories(ArrayList<DataRemoteaccountsFiles> array) {
        for (DataRemoteaccountsFiles fichier : array) {
            if (!fichier.isDirectory()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clears the selection by building a new adapter over currentFiles and attaching it, instead
     * of changing the current adapter. The check marks shown after this come from the new
     * adapter's empty selection.
     */
    @SuppressLint("NewApi")
    public void deselectAll() {
        try {
            progressHelper.log("Deselect all: loading.");

            // Grid is used only when the setting says "grid" and the device is API 11 or higher.
            // loadFiles, getSelectedItems and isAllSelected test the same condition, so they
            // always reach the same adapter.
            if (fileManager._DataFilemanagerSettings.settings_filemanager_listgrid.equals("grid") && Build.VERSION.SDK_INT >= 11) {
                int custom_layout = R.layout.filemanager_grid_item1;

                // "single" uses the plain row layout; any other value uses the "_check" layout,
                // which has a checkbox in each item.
                if (fileManager._DataFilemanagerSettings.settings_filemanager_multiselect.equals("single")) {
                    custom_layout = R.layout.filemanager_grid_item1;
                } else {
                    custom_layout = R.layout.filemanager_grid_item1_check;
                }

                // The adapter takes currentFiles itself as its items, so positions in the view
                // line up with indexes in currentFiles. The click listeners rely on that.
                gridAdapter = new FileListAdapter(getActivity(), custom_layout, currentFiles, "viewFileManagerMainConnectionFrag", fileManager._DataRemoteaccounts, fileManager, filemanagerSettings);
                gridAdapter.clearSelection();
                gridView.setAdapter(gridAdapter);
                // The view stays in single choice mode even in multi-select; the adapter keeps its
                // own selectedItems list.
                gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
            } else {
                int custom_layout = R.layout.filemanager_list_item1;

                if (fileManager._DataFilemanagerSettings.settings_filemanager_multiselect.equals("single")) {
                    custom_layout = R.layout.filemanager_list_item1;
                } else {
                    custom_layout = R.layout.filemanager_list_item1_check;
                }

                listAdapter = new FileListAdapter(getActivity(), custom_layout, currentFiles, "viewFileManagerMainConnectionFrag", fileManager._DataRemoteaccounts, fileManager, filemanagerSettings);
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
     * Mirror of deselectAll: builds a new adapter over currentFiles, marks every item selected,
     * and attaches it to whichever view is active.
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

                gridAdapter = new FileListAdapter(getActivity(), custom_layout, currentFiles, "viewFileManagerMainConnectionFrag", fileManager._DataRemoteaccounts, fileManager, filemanagerSettings);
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

                listAdapter = new FileListAdapter(getActivity(), custom_layout, currentFiles, "viewFileManagerMainConnectionFrag", fileManager._DataRemoteaccounts, fileManager, filemanagerSettings);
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
     * Returns the active adapter's own selectedItems list, not a copy, so a caller that keeps it
     * sees later selection changes. If that adapter is null, for example right after a refresh set
     * it to null, the exception is caught and an empty list is returned.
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
     * Compares the counts of selected and shown items, so an empty folder with nothing selected
     * counts as all selected. A null adapter logs an error and gives false.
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
     * True when getSelectedItems is empty, which includes the case where no adapter is attached.
     */
    public boolean hasNoSelection() {
        return (getSelectedItems().size() == 0);
    }

    //unbinds the service and unregisters the status receiver before the fragment goes away
    @Override
    public void onDestroy() {
        // Each step has its own try, so a failed unbind does not skip unregistering, and super.onDestroy()
        // is always reached.
        try {
            getActivity().unbindService(serviceConnection);
        } catch (Exception e) {
        }
        try {
            getActivity().unregisterReceiver(statusReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }




    /**
     * Snapshot of the selection taken when a drag starts from this pane. The drop target reads it
     * from this fragment in onTabDrop and openFromTab for the "all selected" actions.
     */
    ArrayList<DataRemoteaccountsFiles> pendingFiles = null;



    /**
     * Builds the whole pane in code: a vertical root holding a divider, a header with the
     * breadcrumb scroller and the progress bar, another divider, and the flipper with the list and
     * grid pages. The breadcrumb content is filled in later by loadFiles.
     */
    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container,
                  Bundle savedInstanceState) {
        progressHelper.log("View: loading.");

        // The root fills its container, so the flipper, the last child, can take the remaining
        // height.
        LinearLayout rl = layoutFactory.createVerticalLayout(getActivity());
        rl.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The scroll bar is turned off because the row is scrolled from code to its right end
        // after each load.
        breadcrumbScroll = layoutFactory.createHorizontalScrollView(getActivity());
        breadcrumbScroll.setHorizontalScrollBarEnabled(false);

        FrameLayout fl = new FrameLayout(getActivity());
        // Weight 1 lets the breadcrumb frame take the spare width of the header. The 7-pixel side
        // margins are raw pixels, not dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(7, 0, 7, 0);
        fl.setLayoutParams(params);

        // footerLayout is the breadcrumb row. loadFiles empties it and rebuilds it with
        // addFileView for every folder in the current path.
        footerLayout = layoutFactory.createHorizontalLayout(getActivity());
        footerLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        // An empty text view with zero width. Only its top and bottom padding take effect, giving
        // the row a minimum height before any crumb is added.
        TextView textview = layoutFactory.createTextView(getActivity(), "");
        textview.setPadding(0, AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 5));
        textview.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT));
        footerLayout.addView(textview);

        fl.addView(footerLayout);
        breadcrumbScroll.addView(fl);

        // A 29dp square spinner aligned to the right of the header, hidden until showProgress. The
        // timer below resizes it to the header height.
        progressBar = new ProgressBar(getActivity());
        RelativeLayout.LayoutParams progressbarParams = new RelativeLayout.LayoutParams(AppUtils.dpToPx(getActivity(), 29), AppUtils.dpToPx(getActivity(), 29));
        progressbarParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        progressBar.setLayoutParams(progressbarParams);
        progressBar.setVisibility(View.GONE);

        // A RelativeLayout lets the progress bar sit over the right end of the breadcrumb scroller
        // instead of taking width from it.
        RelativeLayout headerLayout = layoutFactory.createRelativeLayout(getActivity());
        headerLayout.addView(breadcrumbScroll);
        headerLayout.addView(progressBar);

        // The list page. The click, long-click, drag and touch listeners set here match those on
        // the grid below, so both views behave the same.
        listView = new ListView(getActivity());
        ViewGroup.LayoutParams lp_listView = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(lp_listView);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setFastScrollEnabled(true);
        // Taps and long taps map positions back into currentFiles through FileClickListener and
        // FileLongClickListener.
        listView.setOnItemClickListener(new FileClickListener());
        listView.setOnItemLongClickListener(new FileLongClickListener());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // setOnDragListener exists only from Honeycomb (API 11), so older devices get no drop
            // target.
            listView.setOnDragListener(new TabListDragListener());
        }
        // On every touch-down this pane reports its grid position to the activity so the activity
        // can mark it active. Returning false leaves the event to the list, so scrolling and
        // clicks still work.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (getActivity() instanceof viewFileManager) {
                        ((viewFileManager) getActivity()).selectFragment(fileManager._location_is_x, fileManager._location_is_y);
                    }
                }
                return false;
            }
        });

        gridView = new GridView(getActivity());
        ViewGroup.LayoutParams lp_gridView = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        gridView.setLayoutParams(lp_gridView);
        gridView.setCacheColorHint(Color.TRANSPARENT);
        gridView.setNumColumns(GridView.AUTO_FIT);
        // Column width is 70dp converted to pixels, and AUTO_FIT fits as many columns as the width
        // allows. For example, a 360dp-wide pane gets 5 columns, since 360 / 70 is about 5.1.
        gridView.setColumnWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getResources().getDisplayMetrics()));
        gridView.setFastScrollEnabled(true);
        gridView.setOnItemClickListener(new FileClickListener());
        gridView.setOnItemLongClickListener(new FileLongClickListener());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            gridView.setOnDragListener(new TabListDragListener());
        }
        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (getActivity() instanceof viewFileManager) {
                        ((viewFileManager) getActivity()).selectFragment(fileManager._location_is_x, fileManager._location_is_y);
                    }
                }
                return false;
            }
        });

        // The flipper fades between list and grid when the displayed child changes.
        viewFlipper = new ViewFlipper(getActivity());
        ViewGroup.LayoutParams lp_viewFlipper = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        viewFlipper.setLayoutParams(lp_viewFlipper);
        viewFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
        viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));

        LinearLayout ll_listview = layoutFactory.createVerticalLayout(getActivity());
        ll_listview.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ll_listview.addView(listView);

        LinearLayout ll_gridview = layoutFactory.createVerticalLayout(getActivity());
        ll_gridview.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ll_gridview.addView(gridView);

        // The order matters: the list must be child 0 and the grid child 1, matching every
        // setDisplayedChild call in this class.
        viewFlipper.addView(ll_listview);
        viewFlipper.addView(ll_gridview);

        rl.addView(layoutFactory.createDivider(getActivity()));
        rl.addView(headerLayout);
        rl.addView(layoutFactory.createDivider(getActivity()));
        rl.addView(viewFlipper);

        // The starting page must follow the same grid test as loadFiles, so the first adapter is
        // attached to the visible view.
        if (fileManager._DataFilemanagerSettings.settings_filemanager_listgrid.equals("grid") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            viewFlipper.setDisplayedChild(1);
        else
            viewFlipper.setDisplayedChild(0);

        progressHelper.log("View: created.");

        // once the header is laid out, size the progress bar to the header height
        Timer myTimer = new Timer();
        // The task runs on the Timer's own thread one second after creation, long enough for the
        // header to be laid out; the layout change is then posted to the UI thread because views
        // may only be changed there.
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The progress bar is made square, with each side equal to the
                                // breadcrumb row height. If the row has no height yet, the bar
                                // gets 0×0. A detached fragment makes getActivity() throw, and that
                                // exception is swallowed.
                                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(breadcrumbScroll.getHeight(), breadcrumbScroll.getHeight());
                                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                progressBar.setLayoutParams(lp);
                            } catch (Exception e) {
                            }
                        }
                    });
                } catch (Exception e) {
                }
            }
        }, 1000);

        // The root built above is returned without a container attach; Android adds it to the
        // container itself.
        return rl;
    }

    /**
     * Scroll positions per folder and view type, with keys such as "list_/sdcard/_pos",
     * "list_/sdcard/_top" and "grid_/sdcard/_pos". loadFiles saves them when leaving a folder and
     * restores them when coming back. Switching between list and grid clears the map, because
     * positions from one view do not fit the other.
     */
    HashMap<String, Integer> scrollPositions = new HashMap<String, Integer>();


    /**
     * Builds a label/value row for the details, properties and server dialogs. The value view gets
     * weight 0.4 and is then handed to createRow, which puts the bold label first.
     */
    public LinearLayout createTextRow(Context context, String label, String value) {
        TextView textview = layoutFactory.createTextView(context, value);
        textview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.4f));
        return createRow(context, label, textview);
    }

    /**
     * Horizontal row with a bold label (weight 0.6) followed by the given value view. Callers can
     * pass their own TextView when they need a styled value.
     */
    public LinearLayout createRow(Context context, String label, TextView textview) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView textview2 = layoutFactory.createTextView(context, label);
        textview2.setTypeface(null, Typeface.BOLD);
        textview2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.6f));
        linearLayout.addView(textview2);

        linearLayout.addView(textview);

        return linearLayout;
    }


    /**
     * Starts a job in this pane using files taken from another pane, the drop source found by tab
     * id and tab index. With multiple set, it uses the source's pendingFiles; otherwise it wraps
     * the source's selectedFile in a one-item list. runJob then sets this pane as the target.
     * Outside viewFileManager nothing happens.
     */
    public void openFromTab(int tabsid, int currentTab, String actionmodus, boolean multiple) throws Exception {
        if (getActivity() instanceof viewFileManager) {
            if (multiple) {
                // The source pane's fileManager is the job's first side, so the copy or cut runs
                // from the source folder into this pane's folder.
                DataJob dj = TransferUtils.createJob(((viewFileManager) getActivity()).getFragment(tabsid, currentTab).fileManager, ((FileManagerFragment) ((viewFileManager) getActivity()).getFragment(tabsid, currentTab)).pendingFiles, "filemanager", actionmodus);
                this.runJob(dj);
            } else {
                // A one-item list is built because createJob takes a list even for a single
                // dragged item.
                ArrayList<DataRemoteaccountsFiles> tempa = new ArrayList<>();
                tempa.add(((FileManagerFragment) ((viewFileManager) getActivity()).getFragment(tabsid, currentTab)).selectedFile);
                DataJob dj = TransferUtils.createJob(((viewFileManager) getActivity()).getFragment(tabsid, currentTab).fileManager, tempa, "filemanager", actionmodus);
                this.runJob(dj);
            }
        }
    }


    /**
     * Handles a long press on the tab header according to settings_filemanager_tab_longclick. Any
     * value not listed, including the default, starts a drag of the tab itself.
     */
    @Override
    @SuppressLint("NewApi")
    public void onItemClick2(View view, int position) throws Exception {
        if (fileManager._DataFilemanagerSettings.settings_filemanager_tab_longclick.equals("nothing")) {
            return;
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_tab_longclick.equals("optionslist")) {
            // "optionslist" opens the current-folder menu, and "folderup" goes through
            // getTitleText, which moves to the parent folder.
            onLoad();
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_tab_longclick.equals("folderup")) {
            getTitleText();
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_tab_longclick.equals("togglehiddenfiles")) {
            if (fileManager._DataFilemanagerSettings.settings_filemanager_hiddenfiles.equals("hide")) {
                fileManager._DataFilemanagerSettings.settings_filemanager_hiddenfiles = "show";
                // "nochangedir|noloadlist" re-runs only the filter, the sort and the view build
                // over the last listing in selectedFiles, without changing folder or asking the
                // server again.
                loadFiles(null, "nochangedir|noloadlist");
            } else {
                fileManager._DataFilemanagerSettings.settings_filemanager_hiddenfiles = "hide";
                loadFiles(null, "nochangedir|noloadlist");
            }
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_tab_longclick.equals("togglegridlist")) {
            // Saved scroll positions are dropped because list and grid positions do not carry
            // over. Grid is chosen only on API 11 and up; otherwise the view falls back to list.
            scrollPositions.clear();
            if (!fileManager._DataFilemanagerSettings.settings_filemanager_listgrid.equals("grid") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                fileManager._DataFilemanagerSettings.settings_filemanager_listgrid = "grid";
                viewFlipper.setDisplayedChild(1);
                loadFiles(null, "nochangedir|noloadlist");
            } else {
                fileManager._DataFilemanagerSettings.settings_filemanager_listgrid = "list";
                viewFlipper.setDisplayedChild(0);
                loadFiles(null, "nochangedir|noloadlist");
            }
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_tab_longclick.equals("toggleselectmultiple")) {
            if (fileManager._DataFilemanagerSettings.settings_filemanager_multiselect.equals("single")) {
                fileManager._DataFilemanagerSettings.settings_filemanager_multiselect = "multiple";
                loadFiles(null, "nochangedir|noloadlist");
            } else {
                fileManager._DataFilemanagerSettings.settings_filemanager_multiselect = "single";
                loadFiles(null, "nochangedir|noloadlist");
            }
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_tab_longclick.equals("manualchangepath")) {
            manualChangePath();
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_tab_longclick.equals("sort")) {
            showSortDialog();
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_tab_longclick.equals("serverstatus")) {
            showServerStatus();
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_tab_longclick.equals("showinformation")) {
            showDetails(currentFiles);
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_tab_longclick.equals("refresh")) {
            // A full refresh: clears cached thumbnails, detaches and drops both adapters so
            // loadFiles builds new ones, then lists the current folder again from the server.
            ThumbnailLoader.INSTANCE.clearCache();
            gridAdapter = null;
            gridView.setAdapter(gridAdapter);

            listAdapter = null;
            listView.setAdapter(listAdapter);

            loadFiles(null, "nochangedir");
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_tab_longclick.equals("deletetab")) {
            // The tab is removed only when the parent fragment is a FileManagerTabsFragment; the
            // true argument is passed through as given.
            if (getParentFragment() instanceof FileManagerTabsFragment) {
                ((FileManagerTabsFragment) getParentFragment()).removeCurrentTab(true);
            }
        } else {
            // Drag and drop needs API 11, so on older devices the fallback does nothing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                return;

            // The clip text is "tab_<x>_<y>_<position>", for example "tab_1_2_0" for tab 0 of the
            // pane at column 1, row 2. onTabDrop ignores drops whose first part is not "listitem".
            ClipData data = ClipData.newPlainText("location", "tab_" + fileManager._location_is_x + "_" + fileManager._location_is_y + "_" + position);
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
            // The dragged view is passed as local state as well as the shadow source.
            view.startDrag(data, shadowBuilder, view, 0);
        }
    }

    /**
     * Turns a long press on a row into a one-item list and hands it to handleItemLongClick.
     */
    final class FileLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes currentFiles, the same list the active adapter shows.
            DataRemoteaccountsFiles temp_file = currentFiles.get(position);
            ArrayList<DataRemoteaccountsFiles> temp_files = new ArrayList<>();
            temp_files.add(temp_file);
            try {
                if (temp_file.isFile()) {
                    progressHelper.log("Handle file long click: '" + temp_file.getPath() + "'.");
                } else {
                    progressHelper.log("Handle folder long lick: '" + temp_file.getPath() + "'.");
                }
                // Errors are logged, including an IndexOutOfBounds from an empty list in the
                // "remove" and "drag" modes.
                handleItemLongClick(view, position, temp_files);
            } catch (Exception e) {
                progressHelper.logError("Handle file/folder click error: " + e.getMessage() + ".");
            }

            // Always returns true, which consumes the long press so the normal click listener does
            // not also fire.
            return true;
        }
    }

    /**
     * Dispatches on the item long-click setting, and any unknown value shows the options menu. The
     * open and edit variants act only on exactly one item that canOpenFile accepts. "remove"
     * checks only the first item, and "remove" and "drag" both need a non-empty list.
     */
    @SuppressLint("NewApi")
    public void handleItemLongClick(View v, int position, final ArrayList<DataRemoteaccountsFiles> longClickedFiles) throws Exception {
        String handleRes = ">" + fileManager._DataFilemanagerSettings.settings_filemanager_item_longclick + "<";
        if (fileManager._DataFilemanagerSettings.settings_filemanager_item_longclick.equals("nothing")) {
            return;
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_item_longclick.equals("open")) {
            // The open and edit variants start the job right away through service, with no dialog,
            // after showing the progress spinner. If the checks fail, the press is ignored.
            if (longClickedFiles.size() == 1 && canOpenFile(taskRunner, longClickedFiles.get(0))) {
                showProgress();
                service.startFileManagerJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, longClickedFiles, "filemanager", "open"));
                return;
            }
            return;
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_item_longclick.equals("openas")) {
            if (longClickedFiles.size() == 1 && canOpenFile(taskRunner, longClickedFiles.get(0))) {
                showProgress();
                service.startFileManagerJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, longClickedFiles, "filemanager", "openas"));
                return;
            }
            return;
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_item_longclick.equals("edit")) {
            if (longClickedFiles.size() == 1 && canOpenFile(taskRunner, longClickedFiles.get(0))) {
                showProgress();
                service.startFileManagerJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, longClickedFiles, "filemanager", "edit"));
                return;
            }
            return;
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_item_longclick.equals("editas")) {
            if (longClickedFiles.size() == 1 && canOpenFile(taskRunner, longClickedFiles.get(0))) {
                showProgress();
                service.startFileManagerJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, longClickedFiles, "filemanager", "editas"));
                return;
            }
            return;
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_item_longclick.equals("showinformation")) {
            showDetails(longClickedFiles);
            return;
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_item_longclick.equals("optionslist")) {
            showOptionsMenu(longClickedFiles);
            return;
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_item_longclick.equals("truncate")) {
            // "truncate" is offered through canDeleteFiles on the whole list before the
            // confirmation dialog appears.
            if (taskRunner.canDeleteFiles(longClickedFiles)) {
                showTruncateDialog(longClickedFiles);
                return;
            }
            return;
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_item_longclick.equals("remove")) {
            // "remove" checks only the first entry with canGetSize before asking for confirmation.
            if (taskRunner.canGetSize(longClickedFiles.get(0))) {
                confirmDelete(longClickedFiles);
                return;
            }
            return;
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_item_longclick.equals("drag")) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                return;

            // If the user already has a selection, it is stored in pendingFiles so the drop target
            // can offer the "all selected" actions.
            if (!hasNoSelection()) {
                pendingFiles = getSelectedItems();
            }
            // The pressed item is stored on this fragment; the target reads it through getFragment
            // in onTabDrop.
            selectedFile = longClickedFiles.get(0);
            // The clip text is "listitem_<x>_<y>_<tab index>". For example, pane (1,1) on tab 0
            // sends "listitem_1_1_0". The cast assumes the parent fragment is a
            // FileManagerTabsFragment; if it is not, the exception reaches the caller.
            ClipData data = ClipData.newPlainText("location", "listitem_" + fileManager._location_is_x + "_" + fileManager._location_is_y + "_" + ((FileManagerTabsFragment) getParentFragment()).getCurrentTabIndex());
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
            // startDrag is the pre-API-24 call; the view also goes along as local state.
            v.startDrag(data, shadowBuilder, v, 0);
            return;
        } else {
            showOptionsMenu(longClickedFiles);
            return;
        }
    }

    /**
     * Completes a job whose source side is already set (for example one made by openFromTab) by
     * making this pane its target, then starts it on the service.
     */
    @Override
    public void runJob(DataJob job) throws Exception {
        // Both target fields are filled from clone() of this pane's manager and account, taken at
        // the moment the job starts.
        job._DataFilemanager_2 = (DataFilemanager) fileManager.clone();
        job._DataRemoteaccounts_2 = (DataRemoteaccounts) fileManager._DataRemoteaccounts.clone();

        // Source and target are compared by account id and folder path. For example, dropping from
        // /sdcard/a into another pane also at /sdcard/a of the same account shows the "select
        // different folder" error, and no job is started.
        if (job._DataRemoteaccounts_1.general_uniqueid.equals(job._DataRemoteaccounts_2.general_uniqueid) && job._DataFilemanager_1.general_currentfolder.equals(job._DataFilemanager_2.general_currentfolder)) {
            AppUtils.showMessage(getActivity(), getString(R.string.error), getString(R.string.select_different_folder));
            return;
        }

        // Every job start in this class shows the spinner first; hideProgress runs when the
        // completion broadcast arrives.
        showProgress();
        service.startFileManagerJob(fileManager, filemanagerSettings, job);
    }

    /**
     * Kept so the Close button listener, which is created before the dialog exists, can dismiss it
     * later.
     */
    AlertDialog dialogF = null;

    /**
     * Shows the preview dialog from dialogBuilder for a file. The broadcast receiver uses it for a
     * finished "fontpreview" job.
     */
    public void showFileDialog(DataRemoteaccountsFiles temp_file) {
        AlertDialog.Builder adb = dialogBuilder.filePreviewDialog(temp_file);
        adb.setNegativeButton(getString(R.string.close), new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (dialogF != null)
                    dialogF.dismiss();
            }
        });
        // show() both builds and displays the dialog; the result is stored for the Close button
        // above.
        dialogF = adb.show();
    }

    /**
     * The root crumb icon. It is created once and added again on every breadcrumb rebuild. This
     * works only because loadFiles calls footerLayout.removeAllViews() first, since a view that
     * still has a parent cannot be added a second time.
     */
    ImageView folderIcon = null;

    /**
     * Appends one breadcrumb: a padding spacer, the crumb itself (the account icon for "/",
     * otherwise the folder name), and an ic_list_more separator frame. Tapping a crumb loads that
     * folder with "full", and a long press runs handlePathLongClick.
     */
    public void addFileView(final DataRemoteaccountsFiles folder, String folderName) throws Exception {
        // The spacer carries only vertical padding, so every crumb starts with the same height.
        TextView textview = layoutFactory.createTextView(getActivity(), "");
        textview.setPadding(0, AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 5));
        footerLayout.addView(textview);

        // The path is trimmed first, so "/ " also counts as the root and shows the icon instead of
        // text.
        if (folder.getPath().trim().equals("/")) {
            // The icon and its listeners are set up only on the first call; later calls reuse the
            // same view and the tag set the first time.
            if (folderIcon == null) {
                folderIcon = layoutFactory.createImageView(getActivity());
                folderIcon.setImageDrawable(AccountIcons.getAccountTypeIconById(getActivity(), fileManager._DataRemoteAccountsTypes._remoteaccount_type1));
                // The folder travels as the view's tag, so the click handler reads it from the
                // view it receives and not from a captured variable.
                folderIcon.setTag(folder);
                folderIcon.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        DataRemoteaccountsFiles temp_file = (DataRemoteaccountsFiles) v.getTag();
                        // "full" makes loadFiles change into the tagged folder before listing it.
                        loadFiles(temp_file, "full");
                    }
                });
                folderIcon.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        // Returning true after handlePathLongClick stops the long press from also
                        // counting as a tap.
                        handlePathLongClick();
                        return true;
                    }
                });
                folderIcon.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (getActivity() instanceof viewFileManager) {
                                ((viewFileManager) getActivity()).selectFragment(fileManager._location_is_x, fileManager._location_is_y);
                            }
                        }
                        return false;
                    }
                });
                // widen the icon by a small margin once its height is known
                Timer myTimer = new Timer();
                // Runs 100 ms later on the Timer thread, giving the icon time to be measured. It
                // then sets the width to the height plus 10dp. A height of 0 or 1 means not yet
                // laid out, and the change is skipped. Error is caught as well as Exception.
                myTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Example: a measured height of 48 pixels with 10dp equal
                                        // to 20 pixels gives a 68 × 48 icon.
                                        if (folderIcon.getHeight() > 1) {
                                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(folderIcon.getHeight() + AppUtils.dpToPx(getActivity(), 10), folderIcon.getHeight());
                                            folderIcon.setLayoutParams(lp);
                                        }
                                    } catch (Exception | Error e) {
                                    }
                                }
                            });
                        } catch (Exception | Error e) {
                        }
                    }
                }, 100);
            }
            // The same icon view is added each time; see folderIcon for why this needs an empty
            // row.
            footerLayout.addView(folderIcon);
        } else {
            // Non-root crumbs show folderName, which loadFiles passes in as the entry's getName().
            TextView tv = layoutFactory.createTextView(getActivity(), folderName);
            tv.setTag(folder);
            tv.setPadding(0, AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 5));
            tv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    DataRemoteaccountsFiles temp_file = (DataRemoteaccountsFiles) v.getTag();
                    loadFiles(temp_file, "full");
                }
            });
            tv.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    handlePathLongClick();
                    return true;
                }
            });
            tv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent ev) {
                    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                        if (getActivity() instanceof viewFileManager) {
                            ((viewFileManager) getActivity()).selectFragment(fileManager._location_is_x, fileManager._location_is_y);
                        }
                    }
                    return false;
                }
            });
            footerLayout.addView(tv);
        }

        // The trailing frame uses the ic_list_more drawable as its background and sits after every
        // crumb, the last one included.
        FrameLayout fl = new FrameLayout(getActivity());
        fl.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_list_more));
        fl.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        footerLayout.addView(fl);
    }

	String[] typeLabels;
	String[] typeValues;
	Spinner typeSpinner;
	ArrayList<String> historyNames;
	AlertDialog compressDialog = null;
	EditText compressNameInput = null;



	/**
	 * Loads a folder given only as a path. null reloads through loadFiles(null, template). Any
	 * other value, including "", becomes a directory entry that loadFiles may change into,
	 * depending on the template's flags.
	 */
	public void pasteFromPath(String file, String template) {
		// With a null folder, loadFiles changes no directory even when the template does not
		// contain "nochangedir".
		if (file == null) {
			loadFiles(null, template);
		} else {
			// A bare entry is built just for navigation: it is marked as a directory and not a
			// file, given the path, and then updateFromPath is called on it.
			DataRemoteaccountsFiles _i_file = new DataRemoteaccountsFiles();
			_i_file.setIsDir(true);
			_i_file.setIsFile(false);
			_i_file.setPath(file);
			_i_file.updateFromPath();
			loadFiles(_i_file, template);
		}
	}

	AlertDialog pasteDialog = null;
	ArrayList<DataList> displayItems = new ArrayList<DataList>();
	DataList selectedItem = null;


	/**
	 * Asks for a name and archive type, then starts one "compress" job for all the given files.
	 * The chosen type is saved as a setting, and the name is added to the end of the manager's
	 * compress-name history.
	 */
	public void showCompressDialog(final ArrayList<DataRemoteaccountsFiles> _files_array) {
		try {
			progressHelper.logInfo("Compress: clicked.");

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getString(R.string.compress));

			LinearLayout layout = layoutFactory.createLayout(getActivity());
			LinearLayout layout2 = layoutFactory.createLayout(getActivity());
			ScrollView scrollView = layoutFactory.createScrollView(getActivity());
			scrollView.addView(layout);
			layout2.addView(scrollView);

			layout.addView(layoutFactory.createLabel(getActivity(), getString(R.string.type)));

			typeSpinner = new Spinner(getActivity());
			// Only ZIP is offered; typeLabels and typeValues must keep the same order, because the
			// Compress button indexes typeValues by the spinner position.
			typeLabels = new String[] { "ZIP" };
			typeValues = new String[] { "zip" };
			ArrayAdapter<String> TypeArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, typeLabels);
			TypeArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			typeSpinner.setAdapter(TypeArrayAdapter);
			layout.addView(typeSpinner);
			// Preselects the type saved last time, defaulting to "zip"; if no value matches, the
			// spinner stays on its first entry.
			for (int i=0; i<typeValues.length; i++) {
				if (typeValues[i].equals(uiHelper.getSetting("general_temp_compressdecompress_type", "zip"))) {
					typeSpinner.setSelection(i);
					break;
				}
			}

			layout.addView(layoutFactory.createSeparator(getActivity()));
			layout.addView(layoutFactory.createLabel(getActivity(), getString(R.string.name)));

			// The history is cloned before it is changed, so reversing it and adding the header do
			// not touch the manager's own list.
			historyNames = (ArrayList<String>)fileManager.general_history_compress_name.clone();
			// New names are added at the end of the history, so reversing puts the most recent
			// first. Example: ["a","b"] becomes ["b","a"] and then, with the header,
			// ["History","b","a"].
			Collections.reverse(historyNames);
			// The header at index 0 also absorbs the spinner's automatic first selection, which
			// the listener below ignores.
			historyNames.add(0, getString(R.string.history));

			final Spinner historySpinner = new Spinner(getActivity());
			ArrayAdapter<String> HistoryArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, historyNames.toArray(new String[0]));
			HistoryArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			historySpinner.setAdapter(HistoryArrayAdapter);
			layout.addView(historySpinner); 
			historySpinner.setOnItemSelectedListener( 
				new AdapterView.OnItemSelectedListener() { 
					@Override public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
						// position 0 is the "history" header
						if (position>0) {
							try {
								compressNameInput.setText(historyNames.get(position));
							} catch (Exception e) {}
						}
					} 
					@Override public void onNothingSelected(AdapterView<?> parentView) {} 
				}); 

			View view = LayoutInflater.from(getActivity()).inflate(R.layout.part_edittextbutton1, layout, false);
			// The name field comes from the shared part_edittextbutton1 layout; its button is
			// turned into a help button.
			compressNameInput = (EditText)view.findViewById(R.id.EditText01);
			// The default name is the first file's name without its extension, even when several
			// files are selected.
			compressNameInput.setText(_files_array.get(0).getNameWithoutExtension());
			((Button)view.findViewById(R.id.Button01)).setText(getString(R.string.help));
			((Button)view.findViewById(R.id.Button01)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Lists the placeholders the name may contain; the help text says these are
					// replaced.
					AppUtils.showAlert(getActivity(),
						getString(R.string.information), 
						getString(R.string.following_vars_will_be_replaced) + "\n\n" +
							"%year%\n%month%\n%day%\n%hour%\n%minute%\n%second%\n%dayofyear%\n%millisecond%\n%weekofyear%\n%incrementalcounter%\n%android_id%\n%unique_id_user_generated%"
						);
				}
			});
			layout.addView(view);



			builder.setView(layout2);
			builder.setPositiveButton(getString(R.string.compress), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						// The name is read at click time, so a choice from the history spinner or
						// a typed edit both count.
						String name = compressNameInput.getText().toString();
						String typeV = typeValues[typeSpinner.getSelectedItemPosition()];
						// Removing the name before adding it keeps each name once, with the newest
						// at the end. For example, ["x","y"] after using "x" becomes ["y","x"].
						if (fileManager.general_history_compress_name.contains(name)) fileManager.general_history_compress_name.remove(name);
						fileManager.general_history_compress_name.add(name);
						// The type setting is shared with the decompress dialog under
						// general_temp_compressdecompress_type.
						uiHelper.putSetting("general_temp_compressdecompress_type", typeV);
						progressHelper.logInfo("Compress type: " + typeV + ".");
						
						showProgress();

						// The name and type go on the first job part only, because createJob puts
						// all files into that part.
						final DataJob _job = TransferUtils.createJob(fileManager, _files_array, "filemanager", "compress");
						_job._DataJobPart_array_1.get(0)._compress_name = name;
						_job._DataJobPart_array_1.get(0)._compress_type = typeV;
						
						service.startJob(fileManager, filemanagerSettings, _job);
					} catch (Exception e) {
						progressHelper.logInfo("Compress type error 2: " + e.getMessage() + ".");
					}
					// The dialog is dismissed whether or not the job started; a failure is only
					// logged.
					if (compressDialog!=null) compressDialog.dismiss();
				}
			});
			builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (compressDialog!=null) compressDialog.dismiss();
				}
			});
			compressDialog = builder.show();
		} catch (Exception e) {
			progressHelper.logError("Compress error: " + e.getMessage() + ".");
		}
	}




    /**
     * Starts one FileChangeObserver for each file of the job's first part and keeps it in
     * activeEdits. Called right after an edit or "edit as" activity is launched, so changes to the
     * files can be picked up while the observers run.
     */
    public void watchJobFiles(final DataJob job) {
        // Each observer gets the service, the manager, the settings, the job and its own file
        // entry.
        for(DataJobPartFile file : job._DataJobPart_array_1.get(0)._DataJobPartFile_array) {
            FileObserver observer = new FileChangeObserver(service, progressHelper, fileManager, filemanagerSettings, job, file);
            observer.startWatching();
            // activeEdits keeps the observers reachable; editList reads this list to stop them and
            // remove them.
            activeEdits.add((FileChangeObserver) observer);
        }

    }




    /**
     * Lets the user pick jobs from the activity's pending list (cut, copy and link) and run them
     * into this pane. The target is _file's folder when it is given, or this pane's current folder
     * when _file is null.
     */
    public void showPasteDialog(final DataRemoteaccountsFiles _file) {
        try {
            progressHelper.logInfo("Paste: clicked.");
            // displayItems is cleared before rebuilding; the row-click handler indexes into the
            // same list.
            displayItems.clear();

            // Paste works only inside viewFileManager and only when it holds at least one job;
            // otherwise the method returns silently with no dialog.
            if (!(getActivity() instanceof viewFileManager)) return;
            if ( ((viewFileManager)getActivity()).getJobs().size()==0) return;


            for (final DataJob _job : ((viewFileManager)getActivity()).getJobs()) {
                // links are only offered within the same account and when the first file passes the check
                if (
                        (_job.general_name.equals("hardlink") || _job.general_name.equals("softlink")) &&
                        !(fileManager._DataRemoteaccounts.general_uniqueid.equals(_job._DataRemoteaccounts_1.general_uniqueid) &&
                        taskRunner.canRenameFile(_job._DataJobPart_array_1.get(0)._DataJobPartFile_array.get(0)._DataRemoteaccountsFiles_file, null))
                        ) continue;


                // Each row gets a random 20-character id, and the job itself is stored in _object1
                // so the buttons can get it back.
                DataList _datalist = new DataList();
                _datalist.general_uniqueid = AppUtils.randomAlphanumeric(20);
                // Example first line: "Home - 3 selected (copy)", built from the source account
                // name, the file count in the first part, and the job name.
                _datalist._line1 = _job._DataRemoteaccounts_1.general_name + " - " + _job._DataJobPart_array_1.get(0)._DataJobPartFile_array.size() + " selected (" + _job.general_name + ")";
                // With one file the second line shows its full path; with several it shows the
                // parent of the first file.
                if (_job._DataJobPart_array_1.get(0)._DataJobPartFile_array.size()==1) {
                    _datalist._line2 = _job._DataJobPart_array_1.get(0)._DataJobPartFile_array.get(0)._DataRemoteaccountsFiles_file.getPath();
                } else {
                    _datalist._line2 = _job._DataJobPart_array_1.get(0)._DataJobPartFile_array.get(0)._DataRemoteaccountsFiles_file.getParent();
                }
                _datalist._object1 = _job;
                displayItems.add(_datalist);
            }

            // Builds a checkbox list over displayItems; the four 1 values are passed through to
            // layoutHelper as they are.
            AlertDialog.Builder tempdialog = layoutHelper.createMultiSelectDialog(getActivity(), getString(R.string.paste), displayItems, 1, 1, 1,1);

            tempdialog.setPositiveButton(getString(R.string.paste), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        progressHelper.logInfo("Paste: selected.");
                        // One job starts for each ticked row, in list order, each with its own
                        // spinner call.
                        for (DataList _list : layoutHelper.pickerAdapter.selectedItems) {
                            showProgress();
                            DataJob job = (DataJob) _list._object1;
                            // A non-null _file means paste into that folder. The clone keeps this
                            // pane's account and settings but replaces currentfolder with _file's
                            // path.
                            if (_file != null) {
                                DataFilemanager fm = (DataFilemanager)fileManager.clone();
                                fm.general_currentfolder = _file.getPath();
                                job._DataFilemanager_2 = fm;
                            } else {
                                job._DataFilemanager_2 = (DataFilemanager) fileManager.clone();
                            }
                            // The target account always comes from this pane, so pasting into
                            // another account's pane moves data across accounts.
                            job._DataRemoteaccounts_2 = (DataRemoteaccounts) fileManager._DataRemoteaccounts.clone();

                            service.startJob(fileManager, filemanagerSettings, job);
                        }
                        try {
                            Toast.makeText(getActivity(), getString(R.string.done), Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                        }
                    } catch (Exception e) {
                        progressHelper.logInfo("Paste error 1: " + e.getMessage() + ".");
                    }
                    if (pasteDialog != null) pasteDialog.dismiss();
                }
            });
            // "Clear" empties the activity's whole job list, not just the ticked rows.
            tempdialog.setNeutralButton(getString(R.string.clear), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    progressHelper.logInfo("Paste: cleared.");
                    ((viewFileManager) getActivity()).clearJobs();
                    if (pasteDialog != null) pasteDialog.dismiss();
                }
            });
            tempdialog.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (pasteDialog != null) pasteDialog.dismiss();
                }
            });
            // Tapping a row opens a second menu for that job. layoutHelper.listView is the list
            // that createMultiSelectDialog just built.
            layoutHelper.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // selectedItem stores the tapped row for the callback, which runs later after
                    // a choice.
                    selectedItem = displayItems.get(position);
                    String[] items = {
                            getString(R.string.remove), getString(R.string.list), getString(R.string.details)};
                    String[] values = {"remove", "list_files", "details"};

                    ChooserCallback command = new ChooserCallback() {
                        @Override
                        public void onChosen(int total) {
                        }

                        @Override
                        public void onResult(Object object) {
                            try {
                                String selected = (String) object;
                                final DataJob _job = (DataJob) selectedItem._object1;

                                // Removing a job closes both dialogs, so the paste list is not
                                // left showing a stale row.
                                if (selected.equals("remove")) {
                                    progressHelper.logInfo("Paste: removed from list.");

                                    if (getActivity() instanceof viewFileManager) ((viewFileManager)getActivity()).removeJob(_job);

                                    if (pasteDialog != null) pasteDialog.dismiss();
                                    if (actionDialog != null) actionDialog.dismiss();

                                } else if (selected.equals("list_files")) {
                                    progressHelper.logInfo("Paste: listed information.");

                                    // Builds one line per file of the first job part for the
                                    // information alert.
                                    String files = "";
                                    for(DataJobPartFile jobPartFile : _job._DataJobPart_array_1.get(0)._DataJobPartFile_array) {
                                        files += jobPartFile._DataRemoteaccountsFiles_file.getPath() + "\n";
                                    }

                                    AppUtils.showAlert(getActivity(), "Information",
                                            "Selected:\n\n" + files);

                                } else if (selected.equals("details")) {
                                    // Collects the job's file entries so the details dialog can
                                    // show them like a normal selection.
                                    progressHelper.logInfo("Paste: properties.");
                                    ArrayList<DataRemoteaccountsFiles> _i_dataRemoteaccountsFiles_array = new ArrayList<DataRemoteaccountsFiles>();
                                    for (DataJobPartFile _file : _job._DataJobPart_array_1.get(0)._DataJobPartFile_array) {
                                        _i_dataRemoteaccountsFiles_array.add(_file._DataRemoteaccountsFiles_file);
                                    }
                                    showDetails(_i_dataRemoteaccountsFiles_array);
                                }
                            } catch (Exception e1) {
                                progressHelper.logError("Select error 2: " + e1.getMessage() + ".");
                            }

                            if (actionDialog != null) actionDialog.dismiss();
                        }
                    };

                    AlertDialog.Builder builder = layoutHelper.createListDialog(getActivity(), getString(R.string.action), (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE), items, values, command);
                    builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (actionDialog != null) actionDialog.dismiss();
                        }
                    });
                    actionDialog = builder.show();
                }
            });
            pasteDialog = tempdialog.show();
        } catch (Exception e) {
            progressHelper.logError("Paste error: " + e.getMessage() + ".");
        }
    }


    /**
     * The list the adapters show. Each load replaces it on the UI thread with a clone of
     * selectedFiles, and item positions in both click listeners index into it.
     */
    ArrayList<DataRemoteaccountsFiles> currentFiles = new ArrayList<DataRemoteaccountsFiles>();
    /**
     * The worker's copy of the listing: filled from taskRunner.listFiles(), then filtered for
     * hidden files and sorted. It is kept between loads so a "noloadlist" reload can reuse it.
     */
    ArrayList<DataRemoteaccountsFiles> selectedFiles = new ArrayList<DataRemoteaccountsFiles>();
    /**
     * The breadcrumb chain from "/" down to the current folder. loadFiles keeps the entries that
     * are still ancestors of the new folder and appends the missing ones.
     */
    ArrayList<DataRemoteaccountsFiles> clipboardFiles = new ArrayList<DataRemoteaccountsFiles>();






    /**
     * The folder given to the latest loadFiles call; the worker thread and the breadcrumb rebuild
     * read it later. null means stay in the current folder.
     */
    DataRemoteaccountsFiles folderFiles = null;
    /**
     * Flag string for the latest load. The worker tests it with contains(), so
     * "nochangedir|noloadlist" sets both flags.
     */
    String loadOptions = "";

    /**
     * Loads a folder in the background and shows it. Optionally changes into folderFilestoLoad,
     * optionally lists it again, removes hidden entries if set, sorts, and builds the adapter. It
     * then updates the current folder and history, rebuilds the breadcrumbs, and restores the
     * folder's saved scroll position. Flags: "nochangedir" skips the directory change and
     * "noloadlist" reuses selectedFiles; "full" or "" set neither.
     */
    public void loadFiles(final DataRemoteaccountsFiles folderFilestoLoad, final String _lOptions) {
        try {
            // The load goes ahead only when requiresAuthentication returns true; false or an
            // exception returns before the spinner is shown.
            if (!taskRunner.requiresAuthentication()) {
                progressHelper.info("Folder files: not loading, not available.");
                return;
            }
        } catch (Exception e1) {
            return;
        }

        progressHelper.info("Folder files: loading.");
        // The spinner goes up before the thread starts and is taken down at the end of the worker
        // or in its error path.
        showProgress();
        // The arguments are copied to fields because the worker and the UI runnables read them
        // later.
        folderFiles = folderFilestoLoad;
        loadOptions = _lOptions;

        // All network and client work runs on this thread; every view change below is posted with
        // runOnUiThread.
        loadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    progressHelper.info("Folder files: connecting.");

                    // The folder being left is captured now, because the worker overwrites
                    // general_currentfolder later, possibly before the posted save has run.
                    final String currentFolder = fileManager.general_currentfolder;

                    //remember the scroll position of the folder we are leaving
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The grid stores only the first visible position. The list also
                                // stores the pixel top of its first child, so the restore can
                                // return to the exact offset. Example: first visible item 12 with
                                // its top at -30 gives _pos=12 and _top=-30.
                                if (fileManager._DataFilemanagerSettings.settings_filemanager_listgrid.equals("grid") && Build.VERSION.SDK_INT >= 11)
                                    scrollPositions.put("grid_" + currentFolder + "_pos", gridView.getFirstVisiblePosition());
                                else {
                                    // Keys combine the view type and the folder, so the same
                                    // folder keeps separate positions for list and grid.
                                    scrollPositions.put("list_" + currentFolder + "_pos", listView.getFirstVisiblePosition());
                                    if (listView.getChildAt(0) != null)
                                        scrollPositions.put("list_" + currentFolder + "_top", listView.getChildAt(0).getTop());
                                }
                            } catch (Exception e) {}
                        }
                    });

                    try {
                        // The client is initialized on demand. If isInitialized itself throws,
                        // initialize is still tried. A connect error is only shown as status, and
                        // the load goes on to the calls below.
                        if (!taskRunner.isInitialized())
                            try {
                                taskRunner.initialize();
                            } catch (Exception e) {
                                progressHelper.error("Folder files connect error: " + e.getMessage() + ".");
                            }
                    } catch (Exception e) {
                        try {
                            taskRunner.initialize();
                        } catch (Exception e1) {
                            progressHelper.error("Folder files connect error: " + e.getMessage() + ".");
                        }
                    }

                    progressHelper.info("Folder files: changing working dir.");

                    // The directory changes only when there is a target and "nochangedir" is
                    // absent, so "full" and "" both navigate.
                    if (!loadOptions.contains("nochangedir") && folderFiles != null && !folderFiles.equals("")) {
                        final String fullPath = ">" + folderFiles.getPath() + "<";
                        taskRunner.changeDirectory(folderFiles);
                    }

                    progressHelper.info("Folder files: list files.");

                    // The listing comes back as a map; only its values are kept, and their order
                    // is whatever the map gives until the sort below.
                    if (!loadOptions.contains("noloadlist")) {
                        HashMap<String, DataRemoteaccountsFiles> listOfFiles = taskRunner.listFiles();

                        //clear files
                        try {
                            selectedFiles.clear();
                        } catch (Exception e) {}
                        // A new list replaces the old one, so a clone already handed to the
                        // adapter is not changed by this worker.
                        selectedFiles = new ArrayList<DataRemoteaccountsFiles>(listOfFiles.values());
                    }

                    //remove hidden files if set
                    if (fileManager._DataFilemanagerSettings.settings_filemanager_hiddenfiles.equals("hide")) {
                        progressHelper.info("Folder files: hide hidden files.");
                        Iterator<DataRemoteaccountsFiles> i = selectedFiles.iterator();
                        while (i.hasNext()) {
                            if (i.next().isHidden())
                                i.remove();
                        }
                    }

                    progressHelper.info("Folder files: sorting.");

                    // Two-stage order. When exactly one of the two items is a folder,
                    // settings_filemanager_sort_folders decides: "first" and "auto" put folders
                    // first, and "last" puts them last. Any other value falls through to
                    // settings_filemanager_sort, as do pairs of the same kind. Example with
                    // "first" and "sizedesc": [file 10 B, folder, file 50 B] becomes [folder, file
                    // 50 B, file 10 B].
                    Collections.sort(selectedFiles, new Comparator<DataRemoteaccountsFiles>() {
                        @Override
                        public int compare(DataRemoteaccountsFiles item1, DataRemoteaccountsFiles item2) {
                            // This branch is entered only for a folder/file pair; pairs of the
                            // same kind skip straight to the sort key.
                            if (item1.isDirectory() != item2.isDirectory()) {

                                // Inside this branch the two kinds differ, so the result depends
                                // only on which of the two items is the folder.
                                if (fileManager._DataFilemanagerSettings.settings_filemanager_sort_folders.equals("first")) {
                                    if (item1.isDirectory() == item2.isDirectory()) {
                                        return 0;
                                    } else if (item1.isDirectory())
                                        return -1;
                                    else
                                        return 1;
                                } else if (fileManager._DataFilemanagerSettings.settings_filemanager_sort_folders.equals("last")) {
                                    if (item1.isDirectory() == item2.isDirectory()) {
                                        return 0;
                                    } else if (item1.isDirectory() && !item2.isDirectory())
                                        return 1;
                                    else
                                        return -1;
                                } else if (fileManager._DataFilemanagerSettings.settings_filemanager_sort_folders.equals("auto")) {
                                    if (item1.isDirectory() == item2.isDirectory()) {
                                        return 0;
                                    } else if (item1.isDirectory() && !item2.isDirectory())
                                        return -1;
                                    else
                                        return 1;
                                }

                            }

                            // Names compare case-insensitively, and String.valueOf turns a null
                            // name into "null" instead of throwing.
                            if (fileManager._DataFilemanagerSettings.settings_filemanager_sort.equals("nameasc"))
                                return String.valueOf(item1.getName()).compareToIgnoreCase(String.valueOf(item2.getName()));
                            else if (fileManager._DataFilemanagerSettings.settings_filemanager_sort.equals("namedesc"))
                                return String.valueOf(item2.getName()).compareToIgnoreCase(String.valueOf(item1.getName()));
                            else if (fileManager._DataFilemanagerSettings.settings_filemanager_sort.equals("editedasc")) {
                                if (item1.lastModified() > item2.lastModified()) return 1;
                                if (item1.lastModified() < item2.lastModified()) return -1;
                                return 0;
                            } else if (fileManager._DataFilemanagerSettings.settings_filemanager_sort.equals("editeddesc")) {
                                if (item2.lastModified() > item1.lastModified()) return 1;
                                if (item2.lastModified() < item1.lastModified()) return -1;
                                return 0;
                            } else if (fileManager._DataFilemanagerSettings.settings_filemanager_sort.equals("sizeasc")) {
                                if (item1.length() > item2.length()) return 1;
                                if (item1.length() < item2.length()) return -1;
                                return 0;
                            } else if (fileManager._DataFilemanagerSettings.settings_filemanager_sort.equals("sizedesc")) {
                                if (item2.length() > item1.length()) return 1;
                                if (item2.length() < item1.length()) return -1;
                                return 0;
                            } else if (fileManager._DataFilemanagerSettings.settings_filemanager_sort.equals("foldersasc")) {
                                if (item1.isDirectory() == item2.isDirectory()) {
                                    return 0;
                                } else if (item1.isDirectory())
                                    return -1;
                                else
                                    return 1;
                            } else if (fileManager._DataFilemanagerSettings.settings_filemanager_sort.equals("foldersdesc")) {
                                if (item1.isDirectory() == item2.isDirectory()) {
                                    return 0;
                                } else if (item1.isDirectory())
                                    return 1;
                                else
                                    return -1;
                            } else
                                return String.valueOf(item1.getName()).compareToIgnoreCase(String.valueOf(item2.getName()));
                        }
                    });

                    // The view is built on the UI thread, in list or grid form, following the same
                    // grid test used everywhere in this class.
                    if (fileManager._DataFilemanagerSettings.settings_filemanager_listgrid.equals("grid") && Build.VERSION.SDK_INT >= 11) {
                        getActivity().runOnUiThread(new Runnable() {
                            @SuppressLint("NewApi")
                            @Override
                            public void run() {
                                try {
                                    // currentFiles is switched to a copy of the sorted list.
                                    // ArrayList.clone is a shallow copy, so the adapter shares the
                                    // entry objects but not the list.
                                    currentFiles.clear();
                                } catch (Exception e) {}
                                try {
                                    currentFiles = (ArrayList<DataRemoteaccountsFiles>) selectedFiles.clone();
                                } catch (Exception e) {}
                                try {

                                    progressHelper.info("Folder files: view as grid.");

                                    int item_layout = R.layout.filemanager_grid_item1;
                                    if (fileManager._DataFilemanagerSettings.settings_filemanager_multiselect.equals("single"))
                                        item_layout = R.layout.filemanager_grid_item1;
                                    else
                                        item_layout = R.layout.filemanager_grid_item1_check;

                                    // The first load, or one after a refresh set the adapter to
                                    // null, builds and attaches a new adapter. Later loads push
                                    // the new list and layout into the existing one, which keeps
                                    // the view attached.
                                    if (gridAdapter == null) {
                                        gridAdapter = new FileListAdapter(getActivity(), item_layout, currentFiles, "viewFileManagerMainConnectionFrag", fileManager._DataRemoteaccounts, fileManager, filemanagerSettings);
                                        gridView.setAdapter(gridAdapter);
                                    } else {
                                        gridAdapter.setItems(item_layout, currentFiles);
                                        gridAdapter.refresh();
                                    }

                                    // The other view's adapter is dropped and detached, so only
                                    // the visible view holds the listing.
                                    gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
                                    listAdapter = null;
                                    listView.setAdapter(listAdapter);
                                } catch (Exception e) {
                                    progressHelper.error("Folder files grid error: " + e.getMessage() + ".");
                                }
                            }
                        });
                    } else {
                        // List form: the same steps as the grid branch, with the list layouts and
                        // listView.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    currentFiles.clear();
                                } catch (Exception e) {}
                                try {
                                    currentFiles = (ArrayList<DataRemoteaccountsFiles>) selectedFiles.clone();
                                } catch (Exception e) {}
                                try {

                                    progressHelper.info("Folder files: view as list.");

                                    int item_layout_list = R.layout.filemanager_list_item1;
                                    if (fileManager._DataFilemanagerSettings.settings_filemanager_multiselect.equals("single"))
                                        item_layout_list = R.layout.filemanager_list_item1;
                                    else
                                        item_layout_list = R.layout.filemanager_list_item1_check;

                                    if (listAdapter == null) {
                                        listAdapter = new FileListAdapter(getActivity(), item_layout_list, currentFiles, "viewFileManagerMainConnectionFrag", fileManager._DataRemoteaccounts, fileManager, filemanagerSettings);
                                        listView.setAdapter(listAdapter);
                                    } else {
                                        listAdapter.setItems(item_layout_list, currentFiles);
                                        listAdapter.refresh();
                                    }

                                    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                                    gridAdapter = null;
                                    gridView.setAdapter(gridAdapter);

                                } catch (Exception e) {
                                    progressHelper.error("Folder files list error: " + e.getMessage() + ".");
                                }
                            }
                        });
                    }

                    progressHelper.info("Folder files: getting working dir.");

                    // The current folder is read back from the client after the change, so the
                    // saved folder is whatever path the client reports, not the text that was
                    // asked for.
                    fileManager.general_currentfolder = taskRunner.getCurrentFile().getPath();
                    progressHelper.info("Working dir: '" + fileManager.general_currentfolder + "'.");

                    //update the history, so we can go back using the hardware button
                    if (fileManager.general_history_paths_unique.contains(fileManager.general_currentfolder))
                        fileManager.general_history_paths_unique.remove(fileManager.general_currentfolder);
                    // The unique history keeps each path once with the latest visit at the end,
                    // while the full history records every visit. Example: visiting /a, /b, /a
                    // leaves unique [/b, /a] and all [/a, /b, /a].
                    fileManager.general_history_paths_unique.add(fileManager.general_currentfolder);
                    fileManager.general_history_paths_all.add(fileManager.general_currentfolder);

                    progressHelper.info("Folder files: change top buttons.");

                    //add the folders
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {

                            try {
                                // The breadcrumb row is rebuilt from scratch on every load;
                                // removing all views also frees the shared root icon so it can be
                                // added again.
                                footerLayout.removeAllViews();

                                // The chain always starts with a "/" entry, which is created the
                                // first time.
                                if (clipboardFiles.size() == 0) {
                                    DataRemoteaccountsFiles dfd = new DataRemoteaccountsFiles();
                                    dfd.setIsDir(true);
                                    dfd.setIsFile(false);
                                    dfd.setPath("/");
                                    dfd.updateFromPath();
                                    clipboardFiles.add(dfd);
                                }

                                // Crumbs whose path is not a prefix of the new folder are dropped,
                                // and foundp ends on the deepest one kept. The test is a plain
                                // string prefix.
                                String foundp = "/";
                                Iterator<DataRemoteaccountsFiles> i = clipboardFiles.iterator();
                                while (i.hasNext()) {
                                    DataRemoteaccountsFiles item_d = i.next();
                                    if (!fileManager.general_currentfolder.startsWith(item_d.getPath()))
                                        i.remove();
                                    else
                                        foundp = item_d.getPath();
                                }
                                // The rest of the path after foundp is split into names. Example:
                                // crumbs "/", "/sdcard/", "/sdcard/DCIM/" and a new folder
                                // "/sdcard/Music": the DCIM crumb is dropped, foundp is
                                // "/sdcard/", and "Music" remains.
                                String[] newp = fileManager.general_currentfolder.substring(foundp.length()).split("/");

                                // Empty pieces from doubled or trailing slashes are skipped. Each
                                // new crumb path ends with "/", as in "/sdcard/Music/".
                                for (String item : newp) {
                                    if (!item.equals("")) {
                                        foundp = foundp + item + "/";
                                        // When the built path equals the folder that was asked
                                        // for, that entry object is reused, so its tag keeps the
                                        // values the caller passed.
                                        if (folderFiles != null && foundp.equals(folderFiles.getPath()))
                                            clipboardFiles.add(folderFiles);
                                        else {
                                            DataRemoteaccountsFiles dfd = new DataRemoteaccountsFiles();
                                            dfd.setIsDir(true);
                                            dfd.setIsFile(false);
                                            dfd.setPath(foundp);
                                            dfd.updateFromPath();
                                            clipboardFiles.add(dfd);
                                        }
                                    }
                                }


                                // Root entries ("" or "/") are labelled "START", but addFileView
                                // shows the account icon for "/" and does not use the label.
                                for (DataRemoteaccountsFiles item : clipboardFiles) {
                                    if (item.getPath().equals("") || item.getPath().equals("/"))
                                        addFileView(item, "START");
                                    else
                                        addFileView(item, item.getName());
                                }


                                // The scroll to the right end waits 100 ms so the new crumbs are
                                // measured first; otherwise fullScroll would see the old width.
                                breadcrumbScroll.postDelayed(new Runnable() {
                                    public void run() {
                                        try {
                                            breadcrumbScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                                        } catch (Exception e) {}
                                    }
                                }, 100L);

                            } catch (Exception e) {
                                Log.e("CHANGE TOP", "CHANGE TOP", e);
                                progressHelper.error("Folder files top error: " + e.getMessage() + ".");
                            }
                        }
                    });


                    //restore the saved scroll position of this folder
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            try {

                                // The saved position is looked up for the folder the client now
                                // reports.
                                if (fileManager._DataFilemanagerSettings.settings_filemanager_listgrid.equals("grid") && Build.VERSION.SDK_INT >= 11) {
                                    // A folder never saved returns null, and unboxing it into an
                                    // int throws. The catch below then scrolls to the top, which
                                    // is the normal path for a newly opened folder.
                                    int fromItem = scrollPositions.get("grid_" + fileManager.general_currentfolder + "_pos");
                                    gridView.setSelection(fromItem);
                                } else {
                                    int fromItem = scrollPositions.get("list_" + fileManager.general_currentfolder + "_pos");
                                    int itemTop = scrollPositions.get("list_" + fileManager.general_currentfolder + "_top");
                                    listView.setSelectionFromTop(fromItem, itemTop);
                                }

                            } catch (Exception e) {
                                // Fallback for a first visit or for any failure in the restore:
                                // the active view goes to its first item.
                                try {
                                    if (fileManager._DataFilemanagerSettings.settings_filemanager_listgrid.equals("grid") && Build.VERSION.SDK_INT >= 11)
                                        gridView.setSelection(0);
                                    else
                                        listView.setSelection(0);
                                } catch (Exception e1) {}
                            }
                        }
                    });

                    // Reached only when every step above worked; closing is cleared so onLoad
                    // offers the full menu again.
                    hideProgress();
                    // closing marks the last load as failed. onLoad then offers only "refresh" and
                    // the entries that addMenuItems adds.
                    closing = false;
                    progressHelper.info("Folder files: done.");

                } catch (Exception e) {

                    Log.e("loadServerFFL", "loadServerFolderFileList", e);
                    try {
                        progressHelper.error("Folder files general error: " + e.getMessage() + ".");

                        // A failed load sets closing, which hides most current-folder options
                        // until a load succeeds.
                        closing = true;
                        Log.e("loadServerFFL", "exception", e);

                        // The message is kept in a field so the posted runnable can show it after
                        // this thread has moved on.
                        lastError = e.getMessage();

                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {

                                hideProgress();

                                // An exception without a message gets a general "can't open this
                                // folder" text.
                                if (lastError == null || lastError.trim().equals(""))
                                    lastError = "It seems like we can't open this folder.";

                                try {
                                    Toast.makeText(getActivity(), getString(R.string.error_).replace("%message%", lastError), Toast.LENGTH_SHORT).show();
                                } catch (Exception e1) {}

                                // If a real folder other than "/" was asked for and nothing is
                                // listed, the pane falls back to "/" with a full load.
                                if (folderFiles != null && !folderFiles.getPath().equals("/") && selectedFiles.size() == 0)
                                    pasteFromPath("/", "full");
                            }
                        });

                    } catch (Exception e1) {}

                }
            }
        });
        loadThread.start();
    }


    //VARIABLES

    Spinner spinnerCompressType;
    String[] typeTypes;
    AlertDialog alertDrag = null;

    Spinner spinnerDecompressExtractType;
    String[] typeLabelsDecompressExtractType;
    String[] typeTypesDecompressExtractType;
    AlertDialog dialog_decompress = null;



    /**
     * Asks for the archive type and how to extract, saves both choices, then queues one
     * "decompress" job for all given files with service.addJob. The dialog is dismissed in every
     * case.
     */
    public void showDecompressDialog(final ArrayList<DataRemoteaccountsFiles> files){
        try {

            progressHelper.log("Decompress: clicked.");

            AlertDialog.Builder alert = null;
            String dialogTitle = getString(R.string.decompress);

            alert = new AlertDialog.Builder(getActivity());

            alert.setTitle(dialogTitle);
            LinearLayout linearLayoutMain = layoutFactory.createLinearLayout(getActivity());
            LinearLayout linearLayoutMain_help = layoutFactory.createLinearLayout(getActivity());
            ScrollView scrollView = layoutFactory.createScrollView(getActivity());
            scrollView.addView(linearLayoutMain);
            linearLayoutMain_help.addView(scrollView);

            linearLayoutMain.addView(layoutFactory.createTitle(getActivity(), getString(R.string.type)));
            spinnerCompressType = new Spinner(getActivity());
            // This sets the shared typeLabels field that the compress dialog also sets. Only ZIP
            // is offered, and typeTypes is indexed by the spinner position.
            typeLabels = new String[]{"ZIP"};
            typeTypes = new String[]{"zip"};
            // Application of the Array to the Spinner
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, typeLabels);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerCompressType.setAdapter(spinnerArrayAdapter);
            linearLayoutMain.addView(spinnerCompressType);

            // Preselects the saved archive type, which has the same key the compress dialog
            // writes.
            for (int inti=0; inti<typeTypes.length; inti++) {
                if (typeTypes[inti].equals(uiHelper.getString("general_temp_compressdecompress_type", "zip"))) {
                    spinnerCompressType.setSelection(inti);
                    break;
                }
            }

            linearLayoutMain.addView(layoutFactory.createDivider(getActivity()));
            linearLayoutMain.addView(layoutFactory.createTitle(getActivity(), getString(R.string.extract_type)));
            spinnerDecompressExtractType = new Spinner(getActivity());
            typeLabelsDecompressExtractType = new String[]{getString(R.string.extract_here), getString(R.string.extract_to_folder)};
            // The two values must stay in the same order as the two labels above, because they are
            // picked by spinner position.
            typeTypesDecompressExtractType = new String[]{"extracthere", "extracttofolder"};
            // Application of the Array to the Spinner
            ArrayAdapter<String> spinnerArrayAdapterDecompressExtractType = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, typeLabelsDecompressExtractType);
            spinnerArrayAdapterDecompressExtractType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerDecompressExtractType.setAdapter(spinnerArrayAdapterDecompressExtractType);
            linearLayoutMain.addView(spinnerDecompressExtractType);

            for (int inti=0; inti<typeTypesDecompressExtractType.length; inti++) {
                // The extract mode defaults to "extracttofolder" when nothing is saved.
                if (typeTypesDecompressExtractType[inti].equals(uiHelper.getString("general_temp_decompress_extracttype", "extracttofolder"))) {
                    spinnerDecompressExtractType.setSelection(inti);
                    break;
                }
            }


            alert.setView(linearLayoutMain_help);
            alert.setPositiveButton(getString(R.string.decompress), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    try {
                        // Both values are read by spinner position, so each label array and value
                        // array must have the same length and order.
                        String str_type = typeTypes[spinnerCompressType.getSelectedItemPosition()];
                        String str_decompress_extracttype = typeTypesDecompressExtractType[spinnerDecompressExtractType.getSelectedItemPosition()];
                        uiHelper.putString("general_temp_compressdecompress_type", str_type);
                        uiHelper.putString("general_temp_decompress_extracttype", str_decompress_extracttype);

                        progressHelper.log("Decompress type: "+str_type+".");

                        showProgress();
                        DataJob j = TransferUtils.createJob(fileManager, files, "filemanager", "decompress");
                        j._DataJobPart_array_1.get(0)._decompress_type = str_type;
                        j._DataJobPart_array_1.get(0)._decompress_extracttype = str_decompress_extracttype;
                        // Unlike compress, this uses addJob and not startJob; either way the
                        // spinner is shown first.
                        service.addJob(fileManager, filemanagerSettings, j);
                    } catch (Exception e) {
                        progressHelper.log("Decompress type error 2: "+e.getMessage()+".");
                    }

                    if (dialog_decompress!=null)
                        dialog_decompress.dismiss();
                }
            });
            alert.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (dialog_decompress!=null)
                        dialog_decompress.dismiss();
                }
            });
            dialog_decompress = alert.show();

        } catch (Exception e) {
            progressHelper.logError("Decompress error: "+e.getMessage()+".");
        }
        return;
    }



    /**
     * Creates the account client, registers the status receiver, and makes sure a first load
     * happens. fileManager must already be set when this runs, since its account is used right
     * away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // taskRunner is the client every listing, check and job in this class uses; it is built
        // once for the tab's account.
        taskRunner = AccountIcons.createRemoteAccount(getActivity(), progressHelper, fileManager._DataRemoteaccounts);

        // The action is the package name plus ".filemanager.status", and onDestroy unregisters it.
        // A registration failure is swallowed, and the pane then gets no completion broadcasts.
        try {getActivity().registerReceiver(statusReceiver, new IntentFilter(saveSettings.general_packagename + ".filemanager.status"));} catch (Exception e) {}
        //INIT SERVICE
        if (service==null) {
            try {
                // BIND_AUTO_CREATE starts the service if it is not running, and onServiceConnected
                // then does the first load.
                Intent intent = new Intent(getActivity(), serviceAll.class);
                getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {}
        } else {
            // With a service already present, the load starts here, using the same folder rules as
            // onServiceConnected.
            if (fileManager.general_currentfolder.equals(""))
                pasteFromPath(fileManager.general_currentfolder,"nochangedir");
            else
                pasteFromPath(fileManager.general_currentfolder,"");
        }
    }



    //DRAG
    ArrayList<String> ArrayList_str_list_selection_drag = new ArrayList<String>();
    /**
     * Values that line up one-to-one with the labels above: "cut", "copy", "cutselected" and
     * "copyselected". The chooser hands back one of them.
     */
    ArrayList<String> ArrayList_str_list_selection_values_drag = new ArrayList<String>();
    /**
     * Handles an item dragged from another pane and dropped here. It offers move or copy of the
     * dragged item, plus move or copy of the source's whole selection, each only when the transfer
     * checks allow it. If the dragged item passes neither check, a "not supported" toast is shown.
     */
    @Override
    public void onTabDrop(String droppedData) {
        // dropped data has the form listitem_<x>_<y> of the list it was dragged from
        final String[] parts;
        try {
            // Splitting "listitem_1_1_0" gives ["listitem","1","1","0"]; parts[1] and parts[2] are
            // the source pane's grid position.
            parts = droppedData.split("_");
            // is this the same list as dropped on?
            if (Integer.parseInt(parts[1]) == fileManager._location_is_x && Integer.parseInt(parts[2]) == fileManager._location_is_y)
                return;
            // Only item drags are handled here; tab drags, which start with "tab", are ignored.
            if (!parts[0].equals("listitem"))
                return;
            // The source pane is found through the activity by its grid position; its taskRunner,
            // selectedFile and pendingFiles describe the drag.
            final FileManagerFragment fileManagerFrom = (FileManagerFragment) ((viewFileManager) getActivity()).getFragment(Integer.parseInt(parts[1]),Integer.parseInt(parts[2]));

            // The menu appears only if the dragged item can be moved or copied into this pane's
            // current folder.
            if (canTransferWritable(fileManagerFrom.taskRunner, taskRunner, fileManagerFrom.selectedFile) ||  canTransfer(fileManagerFrom.taskRunner, taskRunner, fileManagerFrom.selectedFile)) {

                ArrayList_str_list_selection_drag.clear();
                ArrayList_str_list_selection_values_drag.clear();

                // "Move" needs the writable check and becomes a "cut" job.
                if (canTransferWritable(fileManagerFrom.taskRunner, taskRunner, fileManagerFrom.selectedFile) ) {
                    ArrayList_str_list_selection_drag.add(getString(R.string.move));
                    ArrayList_str_list_selection_values_drag.add("cut");
                }
                // "Copy" needs only the read-side check.
                if (canTransfer(fileManagerFrom.taskRunner, taskRunner, fileManagerFrom.selectedFile)) {
                    ArrayList_str_list_selection_drag.add(getString(R.string.copy));
                    ArrayList_str_list_selection_values_drag.add("copy");
                }

                // The "all selected" entries appear only when the source pane has a selection.
                // Only its first pending file is checked, and that result stands for all of them.
                if (getActivity() instanceof viewFileManager) {
                    // pendingFiles is set only when a drag starts with a selection, so a selection
                    // made after the drag started is not used.
                    if (!((FileManagerFragment) ((viewFileManager) getActivity()).getFragment(Integer.parseInt(parts[1]),Integer.parseInt(parts[2]))).hasNoSelection()) {
                        if (canTransferWritable(fileManagerFrom.taskRunner, taskRunner, fileManagerFrom.pendingFiles.get(0))) {
                            ArrayList_str_list_selection_drag.add(getString(R.string.move_all_selected));
                            ArrayList_str_list_selection_values_drag.add("cutselected");
                        }
                        if (canTransfer(fileManagerFrom.taskRunner, taskRunner, fileManagerFrom.pendingFiles.get(0))) {
                            ArrayList_str_list_selection_drag.add(getString(R.string.copy_all_selected));
                            ArrayList_str_list_selection_values_drag.add("copyselected");
                        }
                    }
                }

                // The chosen value maps to openFromTab. The cut or copy name passes through, and
                // the "selected" variants add multiple=true.
                final ChooserCallback optionsCallback_drag = new ChooserCallback() {
                    @Override
                    public void onChosen(int whichOption) { }

                    @Override
                    public void onResult(Object o) {
                        try {
                            String str_action = (String) o;

                            if (str_action.equals("cut")) {
                                openFromTab(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), "cut", false);
                            } else if (str_action.equals("copy")) {
                                openFromTab(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), "copy", false);
                            } else if (str_action.equals("cutselected")) {
                                openFromTab(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), "cut", true);
                            } else if (str_action.equals("copyselected")) {
                                openFromTab(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), "copy", true);
                            }
                        } catch (Exception e) {
                            progressHelper.logError("Drag error 2: "+e.getMessage()+".");
                        }

                        if (alertDrag!=null)
                            alertDrag.dismiss();
                    }
                };
                // layoutHelper builds the list dialog from the matching label and value lists;
                // landscape orientation is passed through.
                AlertDialog.Builder alert = layoutHelper.createListDialog(getActivity(), getString(R.string.action), (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) , ArrayList_str_list_selection_drag, ArrayList_str_list_selection_values_drag, optionsCallback_drag);
                alert.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (alertDrag!=null)
                            alertDrag.dismiss();
                    }});
                alertDrag = alert.show();
                return;

            }

        } catch (Exception e) {Log.e("listDrag", "err", e); return; }

        // Reached when neither transfer check passes for the dragged item.
        try {
            Toast.makeText(getActivity(), R.string.not_supported, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {}
    }



    /**
     * Asks for confirmation, then queues a single "delete" job for all given files. An exception
     * while queuing is swallowed, so no error is shown.
     */
    public void confirmDelete(final ArrayList<DataRemoteaccountsFiles> f) {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.delete))
                .setMessage(getString(R.string.are_you_sure))
                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
                    try {

                        showProgress();
                        // Uses addJob, like decompress, rather than startJob.
                        service.addJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, f, "filemanager", "delete"));

                    } catch (Exception e) { }

                }}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {}}).create().show();
    }



    /**
     * Like confirmDelete, but queues one "deletecontent" job per entry, so each folder is emptied
     * by its own job.
     */
    public void confirmDeleteContent(final ArrayList<DataRemoteaccountsFiles> f) {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.delete_content))
                .setMessage(getString(R.string.are_you_sure))
                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
                    try {
                        showProgress();
                        // Each entry gets its own one-item list because createJob puts its whole
                        // list into one job.
                        for (DataRemoteaccountsFiles h : f) {
                            ArrayList<DataRemoteaccountsFiles> i = new ArrayList<>();
                            i.add(h);
                            service.addJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, i, "filemanager", "deletecontent"));
                        }
                    } catch (Exception e) { }

                }}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {}}).create().show();
    }



	/**
	 * Starts the total-size scan for the details dialog. An older scan is cancelled first, so at
	 * most one FileListState runs at a time.
	 */
	final class CalculateClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Cancelling and clearing before starting keeps scanTask pointing at the scan whose
			// progress is being shown.
			if (scanTask != null) {
				scanTask.cancel();
				scanTask = null;
			}

			// The scan reports through ScanProgressListener, which rewrites calculateLayout; it
			// scans the files in scanFiles.
			scanTask = new FileListState(new ScanProgressListener(), service, saveSettings, fileManager, filemanagerSettings, scanFiles);
			scanTask.start();

			// The button is disabled at once, and the first progress update removes it from
			// calculateLayout altogether.
			v.setEnabled(false);
		}

	}
	/**
	 * Box in the details dialog that first holds the Calculate button and then the scan results.
	 */
	LinearLayout calculateLayout;

	/**
	 * The running scan, if any. The details dialog's Close button and dismiss listener cancel it
	 * and set it to null.
	 */
	FileListState scanTask;
	/**
	 * The files the next scan will walk; showDetails replaces this list on every call.
	 */
	ArrayList<DataRemoteaccountsFiles> scanFiles = new ArrayList<DataRemoteaccountsFiles>();
	AlertDialog detailsDialog = null;



	/**
	 * Shows a details dialog. For a single entry it lists its properties; for several it shows
	 * counts, size totals, date range, parents and extensions. Extra rows come from loadProperties
	 * when the client supports them, and a Calculate button appears when a folder is involved.
	 */
	@SuppressLint("NewApi")
	public void showDetails(final ArrayList<DataRemoteaccountsFiles> files) {
	    // The list is copied before the try, so a later scan walks this dialog's entries even if
	    // the caller's list changes.
	    scanFiles = (ArrayList<DataRemoteaccountsFiles>) files.clone();
		
		try {
		    progressHelper.info("Details: clicked.");
			AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
			adb.setTitle(getString(R.string.details));
								
		    // Both layouts are new on every call, replacing the fields that loadProperties and the
		    // scan listener write into.
		    loadingLayout = layoutFactory.createLinearLayout(getActivity());
		    // calculateLayout is a field because the scan listener rewrites it from its callback.
		    calculateLayout = layoutFactory.createLinearLayout(getActivity());

			LinearLayout mainLayout = layoutFactory.createLinearLayout(getActivity());
				
			LinearLayout outer = layoutFactory.createLinearLayout(getActivity());
			
			ScrollView sv = layoutFactory.createScrollView(getActivity());
			sv.addView(mainLayout);
			outer.addView(sv);
											
			mainLayout.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

			// placeholder shown while the extra properties load
		    loadingLayout.addView(layoutFactory.createDivider(getActivity()));
		    loadingLayout.addView(layoutFactory.createTextView(getActivity(), "Loading..."));
			
			// The multi branch is also taken for an empty list. There the average divides by zero,
			// and the ArithmeticException lands in the catch below, so no dialog appears.
			if (files.size()==1) {

			// add each line
		    mainLayout.addView(layoutFactory.createHeader(getActivity(), getString(R.string.general)));
	        mainLayout.addView(createTextRow(getActivity(), getString(R.string.name), files.get(0).getName()));
			// The extension row appears only for files with a non-empty extension.
			if (files.get(0).isFile() && !files.get(0).getExtension().equals(""))
		        mainLayout.addView(createTextRow(getActivity(), getString(R.string.extension), files.get(0).getExtension()));
			mainLayout.addView(createTextRow(getActivity(), getString(R.string.size), FileUtils.formatSize(files.get(0).length())));
		    mainLayout.addView(createTextRow(getActivity(), "Bytes", "" + files.get(0).length()));
	    	// A timestamp of 0 is treated as unknown, and its row is left out; the same applies to
	    	// the created and accessed times.
	    	if (files.get(0).lastModified()!=0)
	    		mainLayout.addView(createTextRow(getActivity(), getString(R.string.modified), AppUtils.formatDateTime(getActivity(), files.get(0).lastModified())));
	        if (files.get(0).createdTime() != 0)
	            mainLayout.addView(createTextRow(getActivity(), getString(R.string.created), AppUtils.formatDateTime(getActivity(), files.get(0).createdTime())));
	        if (files.get(0).accessedTime() != 0)
	            mainLayout.addView(createTextRow(getActivity(), getString(R.string.last_accessed), AppUtils.formatDateTime(getActivity(), files.get(0).accessedTime())));
	        if (!files.get(0).getVersionID().equals(""))
	            mainLayout.addView(createTextRow(getActivity(), getString(R.string.version_id), files.get(0).getVersionID()));
	        if (!files.get(0).getVersionName().equals(""))
	            mainLayout.addView(createTextRow(getActivity(), getString(R.string.version_name), files.get(0).getVersionName()));
	        if (!files.get(0).getPermissionsOctal().equals(""))
	            mainLayout.addView(createTextRow(getActivity(), getString(R.string.permissions), files.get(0).getPermissionsOctal() + ""));
	        if (!files.get(0).getPermissionsReadable().equals(""))
	            mainLayout.addView(createTextRow(getActivity(), getString(R.string.permissions), files.get(0).getPermissionsReadable() + ""));
	        if (!files.get(0).getLinuxFileType().equals(""))
	            mainLayout.addView(createTextRow(getActivity(), getString(R.string.linux_file_type), files.get(0).getLinuxFileType() + ""));
	        // The installed row appears only for app entries and says yes or no from
	        // isAppInstalled.
	        if (files.get(0).isApp()&&files.get(0).isAppInstalled())
	            mainLayout.addView(createTextRow(getActivity(), getString(R.string.app_installed), getString(R.string.yes)));
	        else if (files.get(0).isApp()&&!files.get(0).isAppInstalled())
	            mainLayout.addView(createTextRow(getActivity(), getString(R.string.app_installed), getString(R.string.no)));

	        // The calculate section appears only when containsDirectory allows it. The button goes
	        // inside calculateLayout, which is the same field the scan is given through the click
	        // listener's context.
	        if (containsDirectory(files)) {
				mainLayout.addView(layoutFactory.createDivider(getActivity()));
				mainLayout.addView(layoutFactory.createHeader(getActivity(), getString(R.string.total_size)));
				mainLayout.addView(calculateLayout);
				Button buttonCalculate = layoutFactory.createButton(getActivity());
				buttonCalculate.setText(R.string.calculate);
				buttonCalculate.setOnClickListener(new CalculateClickListener());
				calculateLayout.addView(buttonCalculate);
			}

	        mainLayout.addView(layoutFactory.createDivider(getActivity()));
	        mainLayout.addView(layoutFactory.createHeader(getActivity(), getString(R.string.path)));
	        mainLayout.addView(createTextRow(getActivity(), getString(R.string.path), files.get(0).getPath()));
	        // The link path row appears only when the entry has one.
	        if (!files.get(0).getPathLink().equals(""))
	            mainLayout.addView(createTextRow(getActivity(), getString(R.string.path_link), files.get(0).getPathLink()));
	        mainLayout.addView(createTextRow(getActivity(), getString(R.string.parent), files.get(0).getParent()));
	        
	        // Extra properties are loaded in the background only when the client says
	        // canHandleApps for these files. The placeholder is added first, so the results land
	        // in the right spot.
	        if (taskRunner.canHandleApps(files)) {
				mainLayout.addView(loadingLayout);
				loadProperties(files);
			}
			
			// The ownership section appears only if at least one of owner name, owner id, group
			// name or group id is non-empty.
			if (!files.get(0).getOwnerName().equals("")||!files.get(0).getOwnerID().equals("")||!files.get(0).getGroupName().equals("")||!files.get(0).getGroupID().equals("")) {
		        mainLayout.addView(layoutFactory.createDivider(getActivity()));
	            mainLayout.addView(layoutFactory.createHeader(getActivity(), getString(R.string.ownership)));
		        if (!files.get(0).getOwnerName().equals(""))
		            mainLayout.addView(createTextRow(getActivity(), getString(R.string.name), files.get(0).getOwnerName()));
		        if (!files.get(0).getOwnerID().equals(""))
		            mainLayout.addView(createTextRow(getActivity(), "ID", files.get(0).getOwnerID()));
		        if (!files.get(0).getGroupName().equals(""))
		            mainLayout.addView(createTextRow(getActivity(), getString(R.string.group_name), files.get(0).getGroupName()));
		        if (!files.get(0).getGroupID().equals(""))
		            mainLayout.addView(createTextRow(getActivity(), getString(R.string.group_id), files.get(0).getGroupID()));
			}

	        mainLayout.addView(layoutFactory.createDivider(getActivity()));
            mainLayout.addView(layoutFactory.createHeader(getActivity(), getString(R.string.advanced)));
            // A hard link count of 0 is treated as unknown and left out.
            if (files.get(0).getHardlinks()!=0)
                mainLayout.addView(createTextRow(getActivity(), getString(R.string.hard_links), files.get(0).getHardlinks() + ""));
            if (!files.get(0).getContentDisposition().equals(""))
                mainLayout.addView(createTextRow(getActivity(), getString(R.string.content_disposition), files.get(0).getContentDisposition()));
            if (!files.get(0).getContentEncoding().equals(""))
                mainLayout.addView(createTextRow(getActivity(), getString(R.string.content_encoding), files.get(0).getContentEncoding()));
            if (!files.get(0).getContentType().equals(""))
                mainLayout.addView(createTextRow(getActivity(), getString(R.string.content_type), files.get(0).getContentType()));
            if (files.get(0).getContentLength()!=0)
                mainLayout.addView(createTextRow(getActivity(), getString(R.string.content_length), FileUtils.formatSize(files.get(0).getContentLength())));
            if (!files.get(0).getContentDisposition().equals(""))
                mainLayout.addView(createTextRow(getActivity(), getString(R.string.content_disposition), files.get(0).getContentDisposition()));
            if (!files.get(0).getServersideEncryption().equals(""))
                mainLayout.addView(createTextRow(getActivity(), getString(R.string.server_side_encryption), files.get(0).getServersideEncryption()));
            if (!files.get(0).getIconName().equals(""))
                mainLayout.addView(createTextRow(getActivity(), getString(R.string.icon_name), files.get(0).getIconName()));
            if (!files.get(0).getHashMD5().equals(""))
                mainLayout.addView(createTextRow(getActivity(), "MD5", files.get(0).getHashMD5()));
            if (!files.get(0).getHashSHA1().equals(""))
                mainLayout.addView(createTextRow(getActivity(), "SHA1", files.get(0).getHashSHA1()));
            if (!files.get(0).getHash().equals(""))
                mainLayout.addView(createTextRow(getActivity(), getString(R.string.hash), files.get(0).getHash()));
            // The yes/no flags always appear, whatever their values.
            if (files.get(0).canRead()) 
                mainLayout.addView(createTextRow(getActivity(), getString(R.string.read), getString(R.string.yes)));
            else
                    mainLayout.addView(createTextRow(getActivity(), getString(R.string.read), getString(R.string.no)));
            if (files.get(0).canWrite()) 
                mainLayout.addView(createTextRow(getActivity(), getString(R.string.write), getString(R.string.yes)));
            else
                    mainLayout.addView(createTextRow(getActivity(), getString(R.string.write), getString(R.string.no)));
            if (files.get(0).canExecute()) 
                    mainLayout.addView(createTextRow(getActivity(), getString(R.string.execute), getString(R.string.yes)));
            else
                    mainLayout.addView(createTextRow(getActivity(), getString(R.string.execute), getString(R.string.no)));
            if (files.get(0).isHidden()) 
                    mainLayout.addView(createTextRow(getActivity(), getString(R.string.hidden), getString(R.string.yes)));
            else
                    mainLayout.addView(createTextRow(getActivity(), getString(R.string.hidden), getString(R.string.no)));
            if (files.get(0).isFile()) 
                    mainLayout.addView(createTextRow(getActivity(), getString(R.string.file), getString(R.string.yes)));
            else
                    mainLayout.addView(createTextRow(getActivity(), getString(R.string.file), getString(R.string.no)));
            if (files.get(0).isDirectory()) 
                    mainLayout.addView(createTextRow(getActivity(), getString(R.string.directory), getString(R.string.yes)));
            else
                    mainLayout.addView(createTextRow(getActivity(), getString(R.string.directory), getString(R.string.no)));
            if (files.get(0).isLink()) 
                    mainLayout.addView(createTextRow(getActivity(), getString(R.string.link), getString(R.string.yes)));
            else
                    mainLayout.addView(createTextRow(getActivity(), getString(R.string.link), getString(R.string.no)));
            if (files.get(0).isAbsolute()) 
                    mainLayout.addView(createTextRow(getActivity(), getString(R.string.absolute), getString(R.string.yes)));
            else
                    mainLayout.addView(createTextRow(getActivity(), getString(R.string.absolute), getString(R.string.no)));
            if (!files.get(0).getID().equals(""))
                    mainLayout.addView(createTextRow(getActivity(), "ID", files.get(0).getID() + ""));
			

			} else {
				
				// several files selected: show aggregated values
				ArrayList<String> parent = new ArrayList<String>();
				// Distinct extensions of files in first-seen order; blank extensions and folders
				// are left out.
				ArrayList<String> fileExt = new ArrayList<String>();
				// The newest time starts at 0, so any real time replaces it.
				long modifiedLast = 0;
				long modifiedFirst = 0;
				long size = 0;
				long sizeBiggest = 0;
				// The oldest time and the smallest size also start at 0. A value replaces them
				// when it is smaller, or whenever the stored value is still 0.
				long sizeSmallest = 0;
				
				int countReadable = 0;
				int countWritable = 0;
				int countExecutable = 0;
				int countHidden = 0;
				int countDirectory = 0;
				int countFiles = 0;
				int countSymlields = 0;
				
				// One pass over the entries collects every total and count shown below.
				Iterator<DataRemoteaccountsFiles> i = files.iterator();
			    while (i.hasNext()) {
			    	DataRemoteaccountsFiles clFileTemp = i.next();
			    	
			    	// Example: times 100, 300, 200 give newest 300 and oldest 100.
			    	if (clFileTemp.lastModified()>modifiedLast)
			    		modifiedLast=clFileTemp.lastModified();
			    	// 0 marks "not set yet", so the first time seen always sets the oldest value.
			    	if (clFileTemp.lastModified()<modifiedFirst||modifiedFirst==0)
			    		modifiedFirst=clFileTemp.lastModified();
			    	
			    	size=size+clFileTemp.length();

			    	if (clFileTemp.length()>sizeBiggest)
			    		sizeBiggest=clFileTemp.length();
			    	// The size minimum follows the same rule as the oldest time.
			    	if (clFileTemp.length()<sizeSmallest||sizeSmallest==0)
			    		sizeSmallest=clFileTemp.length();
			    	
			    	if (clFileTemp.canRead())
			    		countReadable++;
			    	if (clFileTemp.canWrite())
			    		countWritable++;
			    	if (clFileTemp.canExecute())
			    		countExecutable++;
			    	
			    	if (clFileTemp.isHidden())
			    		countHidden++;
			    	if (clFileTemp.isDirectory())
			    		countDirectory++;
			    	if (clFileTemp.isFile())
			    		countFiles++;
			    	if (clFileTemp.isLink())
			    		countSymlields++;
			    	
			    	// Parents are kept in first-seen order without repeats, using a List.contains
			    	// check.
			    	if (!parent.contains(clFileTemp.getParent()))
			    		parent.add(clFileTemp.getParent());

			    	// Extensions are compared exactly, so "JPG" and "jpg" are listed as two
			    	// entries.
			    	if (clFileTemp.isFile()&&
			    			!clFileTemp.getExtension().trim().equals("")&&
			    			!fileExt.contains(clFileTemp.getExtension()))
			    		fileExt.add(clFileTemp.getExtension());
				    
			    }
						
                mainLayout.addView(layoutFactory.createHeader(getActivity(), getString(R.string.general)));
                mainLayout.addView(createTextRow(getActivity(), getString(R.string.files), files.size() + ""));

				mainLayout.addView(layoutFactory.createDivider(getActivity()));
                mainLayout.addView(layoutFactory.createHeader(getActivity(), getString(R.string.size)));
			    mainLayout.addView(createTextRow(getActivity(), getString(R.string.total_size), FileUtils.formatSize(size)));
			    // Integer division: three files totalling 10 bytes show an average of 3 bytes.
			    mainLayout.addView(createTextRow(getActivity(), getString(R.string.average_size), FileUtils.formatSize(size/files.size())));
	        	mainLayout.addView(createTextRow(getActivity(), getString(R.string.smallest_size), FileUtils.formatSize(sizeSmallest)));
	        	mainLayout.addView(createTextRow(getActivity(), getString(R.string.biggest_size), FileUtils.formatSize(sizeBiggest)));

				// The Calculate button also appears for several entries when any of them is a
				// folder.
				if (containsDirectory(files)) {
					mainLayout.addView(layoutFactory.createDivider(getActivity()));
					mainLayout.addView(layoutFactory.createHeader(getActivity(), getString(R.string.total_size)));
					mainLayout.addView(calculateLayout);
					Button buttonCalculate = layoutFactory.createButton(getActivity());
					buttonCalculate.setText(getString(R.string.calculate));
					buttonCalculate.setOnClickListener(new CalculateClickListener());
					calculateLayout.addView(buttonCalculate);
				}

                mainLayout.addView(layoutFactory.createDivider(getActivity()));
                mainLayout.addView(layoutFactory.createHeader(getActivity(), getString(R.string.modified)));
	    	    // The first and last modified rows always appear; with no known time they show the
	    	    // formatted value of 0.
	    	    mainLayout.addView(createTextRow(getActivity(), getString(R.string.first), AppUtils.formatDateTime(getActivity(), modifiedFirst)));
	    	    mainLayout.addView(createTextRow(getActivity(), getString(R.string.last), AppUtils.formatDateTime(getActivity(), modifiedLast)));
				
	        	// Extra properties load for the whole selection when the client allows it.
	        	if (taskRunner.canHandleApps(files)) {
					mainLayout.addView(loadingLayout);
					loadProperties(files);
				}
				
				if (parent.size()!=0) {
                    mainLayout.addView(layoutFactory.createDivider(getActivity()));
                    mainLayout.addView(layoutFactory.createHeader(getActivity(), getString(R.string.parents)));
					Iterator<String> it = parent.iterator();
					while (it.hasNext()) {
	                    mainLayout.addView(layoutFactory.createTextView(getActivity(), it.next()));
					}
				}
				
				if (fileExt.size()!=0) {
                    mainLayout.addView(layoutFactory.createDivider(getActivity()));
                    mainLayout.addView(layoutFactory.createHeader(getActivity(), getString(R.string.extensions)));
					Iterator<String> it = fileExt.iterator();
					while (it.hasNext()) {
						String ext = it.next();
						// Empty strings are turned into "-", though the collection loop already
						// leaves blank extensions out.
						if (ext.equals(""))
							ext = "-";
	                    mainLayout.addView(layoutFactory.createTextView(getActivity(), ext));
					}
				}
				
                mainLayout.addView(layoutFactory.createDivider(getActivity()));
                mainLayout.addView(layoutFactory.createHeader(getActivity(), getString(R.string.advanced)));
	    	    mainLayout.addView(createTextRow(getActivity(), getString(R.string.read), countReadable + " / " + files.size()));
	    	    mainLayout.addView(createTextRow(getActivity(), getString(R.string.write), countWritable + " / " + files.size()));
	    	    mainLayout.addView(createTextRow(getActivity(), getString(R.string.execute), countExecutable + " / " + files.size()));
	    	    mainLayout.addView(createTextRow(getActivity(), getString(R.string.hidden), countHidden + " / " + files.size()));
	    	    mainLayout.addView(createTextRow(getActivity(), getString(R.string.directory), countDirectory + " / " + files.size()));
	    	    mainLayout.addView(createTextRow(getActivity(), getString(R.string.file), countFiles + " / " + files.size()));
	    	    mainLayout.addView(createTextRow(getActivity(), getString(R.string.link), countSymlields + " / " + files.size()));

			}

		    // The outer layout wraps the scroll view, so a long list of rows scrolls inside the
		    // dialog.
		    adb.setView(outer);
		    adb.setNegativeButton(getString(R.string.close), 
		    		new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (detailsDialog!=null)
								detailsDialog.dismiss();
							// Closing cancels a running scan so it stops updating a dialog that is
							// gone.
							if (scanTask!=null) {
								scanTask.cancel();
								scanTask = null;
							}

						    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								if (scanTask != null) {
									scanTask.cancel();
									scanTask = null;
								}
						    }
						}
		            });
		    
		    // A dismiss listener also cancels the scan when the dialog closes some other way, such
		    // as the back button or a tap outside.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    	adb.setOnDismissListener(new DialogInterface.OnDismissListener() {               
			        @Override
			        public void onDismiss(DialogInterface arg0) {
			            if (scanTask!=null) {
							scanTask.cancel();
							scanTask = null;
						}
			        }
			    });
		    }

			// The shown dialog is kept so the Close button can dismiss it.
			detailsDialog = adb.show();
			
		} catch(Exception e) {
		    Log.e("Properties", "err", e);
		    progressHelper.error("Details error: " + e.getMessage() + ".");
		}

	}

    /**
     * Holds the latest parent-folder thread started by getTitleText.
     */
    Thread folderUpThread = null;
    /**
     * The last error message, shared with posted UI runnables that show it after the worker thread
     * has moved on.
     */
    String lastError = "";

    AlertDialog installDialog = null;
    AlertDialog uninstallDialog = null;
    AlertDialog permissionsDialog = null;
    AlertDialog ownershipDialog = null;
    AlertDialog combineDialog = null;
    AlertDialog duplicateDialog = null;
    AlertDialog renameDialog = null;

    /**
     * Asks for a new name and starts one "duplicate" job per selected entry, each with the same
     * name and with _name_checkexists set.
     */
    public void showDuplicateDialog(final ArrayList<DataRemoteaccountsFiles> selectedFiles) {
        // With several entries the default name is a pattern built from the name, a counter and
        // the extension, so each copy can get its own name; with one entry the current name is
        // offered.
        String name_org = "%namewithoutext%_%incrementalcounter%.%ext%";
        if (selectedFiles.size() == 1)
            name_org = selectedFiles.get(0).getName();

        // The history passed to the dialog is a clone, so the dialog cannot change the manager's
        // list.
        AlertDialog.Builder builder = dialogBuilder.fileNameDialog(((ArrayList<String>) fileManager.general_history_duplicate_name.clone()), getString(R.string.duplicate), name_org);

        builder.setPositiveButton(getString(R.string.duplicate), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    String newName = dialogBuilder.fileNameEdit.getText().toString();
                    // As with compress, the name moves to the end of the history and appears only
                    // once.
                    if (fileManager.general_history_duplicate_name.contains(newName))
                        fileManager.general_history_duplicate_name.remove(newName);
                    fileManager.general_history_duplicate_name.add(newName);
                    progressHelper.showStatus("Duplicate: " + newName);
                    showProgress();
                    // One job per file, each holding a one-item list.
                    for (DataRemoteaccountsFiles temp1 : selectedFiles) {
                        ArrayList<DataRemoteaccountsFiles> tempDF = new ArrayList<DataRemoteaccountsFiles>();
                        tempDF.add(temp1);

                        DataJob tempJob = TransferUtils.createJob(fileManager, tempDF, "filemanager", "duplicate");
                        tempJob._DataJobPart_array_1.get(0)._name_newname = newName;
                        // _name_checkexists is set on every part, as rename and combine also do.
                        tempJob._DataJobPart_array_1.get(0)._name_checkexists = true;
                        service.startFileManagerJob(fileManager, filemanagerSettings, tempJob);
                    }
                } catch (Exception e) {
                    progressHelper.showStatus("Duplicate error 1: " + e.getMessage() + ".");
                }
                try {
                    // The keyboard is hidden using the name field's window token, so it does not
                    // stay open after the dialog closes.
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(dialogBuilder.fileNameEdit.getWindowToken(), 0);
                } catch (Exception e) {
                }
                if (duplicateDialog != null)
                    duplicateDialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(dialogBuilder.fileNameEdit.getWindowToken(), 0);
                } catch (Exception e) {
                }
                if (duplicateDialog != null)
                    duplicateDialog.dismiss();
            }
        });
        duplicateDialog = builder.show();
    }

    /**
     * Reacts to a tap on a file according to settings_filemanager_item_click. Folders never get
     * here, because FileClickListener loads them directly.
     */
    public void handleItemClick(ArrayList<DataRemoteaccountsFiles> temp1) throws Exception {
        if (fileManager._DataFilemanagerSettings.settings_filemanager_item_click.equals("nothing")) {
            return;
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_item_click.equals("open")) {
            // The open and edit variants need exactly one entry that canOpenFile accepts;
            // otherwise the tap does nothing.
            if (temp1.size() != 1 || !canOpenFile(taskRunner, temp1.get(0)))
                return;
            showProgress();
            DataJob tempJob = TransferUtils.createJob(fileManager, temp1, "filemanager", "open");
            service.startFileManagerJob(fileManager, filemanagerSettings, tempJob);

        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_item_click.equals("openas")) {
            if (temp1.size() != 1 || !canOpenFile(taskRunner, temp1.get(0)))
                return;
            showProgress();
            DataJob tempJob = TransferUtils.createJob(fileManager, temp1, "filemanager", "openas");
            service.startFileManagerJob(fileManager, filemanagerSettings, tempJob);

        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_item_click.equals("edit")) {
            if (temp1.size() != 1 || !canOpenFile(taskRunner, temp1.get(0)))
                return;
            showProgress();
            DataJob tempJob = TransferUtils.createJob(fileManager, temp1, "filemanager", "edit");
            service.startFileManagerJob(fileManager, filemanagerSettings, tempJob);

        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_item_click.equals("editas")) {
            if (temp1.size() != 1 || !canOpenFile(taskRunner, temp1.get(0)))
                return;
            showProgress();
            DataJob tempJob = TransferUtils.createJob(fileManager, temp1, "filemanager", "editas");
            service.startFileManagerJob(fileManager, filemanagerSettings, tempJob);

        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_item_click.equals("showinformation")) {
            showDetails(temp1);

        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_item_click.equals("optionslist")) {
            showOptionsMenu(temp1);

        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_item_click.equals("truncate")) {
            if (!taskRunner.canDeleteFiles(temp1))
                return;
            showTruncateDialog(temp1);

        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_item_click.equals("remove")) {
            // "remove" checks only the first entry; an empty list throws IndexOutOfBounds to the
            // caller.
            if (!taskRunner.canGetSize(temp1.get(0)))
                return;
            confirmDelete(temp1);

        } else {
            // Default: a single openable file opens directly, except in the apps and processes
            // lists, where the options menu is shown instead. Example: a readable .txt on storage
            // opens, while an app entry brings up the menu.
            if (temp1.size() == 1 && canOpenFile(taskRunner, temp1.get(0)) && (!fileManager._DataRemoteaccounts.general_remoteaccounttype.equals("internalapps1") && !fileManager._DataRemoteaccounts.general_remoteaccounttype.equals("internalprocesses1"))) {
                showProgress();
                DataJob tempJob = TransferUtils.createJob(fileManager, temp1, "filemanager", "open");
                service.startFileManagerJob(fileManager, filemanagerSettings, tempJob);
            } else {
                showOptionsMenu(temp1);
            }

        }
    }

    /**
     * Asks for owner and group, then starts one "ownership" job for all entries. The owner and
     * group names, the "only if" filters and the recursion flag all go into the first part.
     */
    public void showOwnershipDialog(final ArrayList<DataRemoteaccountsFiles> selectedFiles) {
        String ownerId = "";
        String groupId = "";

        // The fields are prefilled from the first entry, then cleared when more than one entry is
        // selected, so a mix is not shown as one owner.
        ownerId = selectedFiles.get(0).getOwnerID();
        groupId = selectedFiles.get(0).getGroupID();
        // Example: selecting two files owned by 1000 and 1001 leaves both fields empty.
        if (selectedFiles.size() > 1) {
            ownerId = "";
            groupId = "";
        }

        AlertDialog.Builder builder = dialogBuilder.ownershipDialog(ownerId, groupId);

        builder.setPositiveButton(getString(R.string.set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    progressHelper.showStatus("Ownership: " + dialogBuilder.ownerEdit.getText().toString() + " - " + dialogBuilder.groupEdit.getText().toString());
                    showProgress();
                    DataJob tempJob = TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "ownership");
                    tempJob._DataJobPart_array_1.get(0)._ownership_owner = dialogBuilder.ownerEdit.getText().toString();
                    tempJob._DataJobPart_array_1.get(0)._ownership_group = dialogBuilder.groupEdit.getText().toString();
                    tempJob._DataJobPart_array_1.get(0)._ownership_applyiffrom = dialogBuilder.applyOnlyIfEqualsCheck.isChecked();
                    // The "only if" values come from dialogBuilder.userIds by spinner position, so
                    // that list must follow the spinner's order.
                    tempJob._DataJobPart_array_1.get(0)._ownership_owner_from = dialogBuilder.userIds.get(dialogBuilder.ownerOnlyIfSpinner.getSelectedItemPosition());
                    tempJob._DataJobPart_array_1.get(0)._ownership_group_from = dialogBuilder.userIds.get(dialogBuilder.groupOnlyIfSpinner.getSelectedItemPosition());
                    tempJob._DataJobPart_array_1.get(0)._ownership_recursively = dialogBuilder.applyRecursivelyOwnerCheck.isChecked();
                    service.startFileManagerJob(fileManager, filemanagerSettings, tempJob);
                } catch (Exception e) {
                    progressHelper.showStatus("Ownership error 1: " + e.getMessage() + ".");
                }

                if (ownershipDialog != null)
                    ownershipDialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (ownershipDialog != null)
                    ownershipDialog.dismiss();
            }
        });
        // The "only if" rows are shown only for accounts whose type starts with "internal"; for
        // others they are hidden.
        if (fileManager._DataRemoteaccounts.general_remoteaccounttype.startsWith("internal")) {
            dialogBuilder.ownerOnlyIfRow.setVisibility(View.VISIBLE);
            dialogBuilder.groupOnlyIfRow.setVisibility(View.VISIBLE);
        } else {
            dialogBuilder.ownerOnlyIfRow.setVisibility(View.GONE);
            dialogBuilder.groupOnlyIfRow.setVisibility(View.GONE);
        }

        ownershipDialog = builder.show();
    }

    /**
     * Shows the permissions editor prefilled from the first entry's octal string, then starts one
     * "permissions" job for all entries.
     */
    public void showPermissionsDialog(final ArrayList<DataRemoteaccountsFiles> selectedFiles) {
        String permissions = selectedFiles.get(0).getPermissionsOctal();

        AlertDialog.Builder builder = dialogBuilder.permissionsDialog("" + permissions);

        builder.setPositiveButton(getString(R.string.set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    progressHelper.showStatus("Permissions: " + dialogBuilder.getPermissionCode() + ".");
                    showProgress();
                    DataJob tempJob = TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "permissions");
                    // The code comes from dialogBuilder when the button is pressed, not from the
                    // prefilled value.
                    tempJob._DataJobPart_array_1.get(0)._permissions_code = dialogBuilder.getPermissionCode();
                    tempJob._DataJobPart_array_1.get(0)._permissions_recursively = dialogBuilder.recursivePermissionsCheck.isChecked();
                    service.startFileManagerJob(fileManager, filemanagerSettings, tempJob);
                } catch (Exception e) {
                    progressHelper.showStatus("Permissions error 1: " + e.getMessage() + ".");
                }

                if (permissionsDialog != null)
                    permissionsDialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (permissionsDialog != null)
                    permissionsDialog.dismiss();
            }
        });
        permissionsDialog = builder.show();
    }

    /**
     * Asks for a name and starts one "rename" job holding all the entries, unlike duplicate, which
     * makes one job per entry.
     */
    public void showRenameDialog(final ArrayList<DataRemoteaccountsFiles> selectedFiles) {
        String name_org = "%namewithoutext%_%incrementalcounter%.%ext%";
        if (selectedFiles.size() == 1)
            name_org = selectedFiles.get(0).getName();

        AlertDialog.Builder builder = dialogBuilder.fileNameDialog(((ArrayList<String>) fileManager.general_history_rename_name.clone()), getString(R.string.rename), name_org);

        builder.setPositiveButton(getString(R.string.set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    String newName = dialogBuilder.fileNameEdit.getText().toString();
                    if (fileManager.general_history_rename_name.contains(newName))
                        fileManager.general_history_rename_name.remove(newName);
                    fileManager.general_history_rename_name.add(newName);
                    progressHelper.showStatus("Rename: " + newName);
                    showProgress();
                    // All entries share one job part, and the new name applies to the whole part.
                    DataJob tempJob = TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "rename");
                    tempJob._DataJobPart_array_1.get(0)._name_newname = newName;
                    tempJob._DataJobPart_array_1.get(0)._name_checkexists = true;
                    service.startFileManagerJob(fileManager, filemanagerSettings, tempJob);
                } catch (Exception e) {
                    progressHelper.showStatus("Rename error 1: " + e.getMessage() + ".");
                }
                try {
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(dialogBuilder.fileNameEdit.getWindowToken(), 0);
                } catch (Exception e) {
                }
                if (renameDialog != null)
                    renameDialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(dialogBuilder.fileNameEdit.getWindowToken(), 0);
                } catch (Exception e) {

                }
                if (renameDialog != null)
                    renameDialog.dismiss();
            }
        });
        renameDialog = builder.show();
    }

    /**
     * Shows the root install options, prefilled with the installer package name saved last time,
     * and starts one "rootappinstall" job for all entries.
     */
    public void showInstallDialog(final ArrayList<DataRemoteaccountsFiles> selectedFiles) {
        // The saved package name defaults to "".
        AlertDialog.Builder builder = dialogBuilder.installDialog(uiHelper.getSetting("rootappinstall_installerpackagename", ""));

        builder.setPositiveButton(getString(R.string.install), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    // The package name is saved before the job starts, so it is kept even if the
                    // job cannot be created.
                    uiHelper.putSetting("rootappinstall_installerpackagename", dialogBuilder.installerPackageEdit.getText().toString());

                    progressHelper.showStatus("Install.");
                    showProgress();
                    DataJob tempJob = TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "rootappinstall");
                    tempJob._DataJobPart_array_1.get(0)._root_app_install_forwardlock = dialogBuilder.forwardLockCheck.isChecked();
                    tempJob._DataJobPart_array_1.get(0)._root_app_install_reinstallexistingapp = dialogBuilder.reinstallKeepDataCheck.isChecked();
                    tempJob._DataJobPart_array_1.get(0)._root_app_install_allowtestapks = dialogBuilder.allowTestApksCheck.isChecked();
                    tempJob._DataJobPart_array_1.get(0)._root_app_install_allowversiondowngrade = dialogBuilder.allowDowngradeCheck.isChecked();
                    // locationValues is indexed by spinner position, so its order must
                    // match the spinner entries.
                    tempJob._DataJobPart_array_1.get(0)._root_app_install_location = dialogBuilder.locationValues[dialogBuilder.locationSpinner.getSelectedItemPosition()];
                    tempJob._DataJobPart_array_1.get(0)._root_app_install_custom_installerpackagename_enabled = dialogBuilder.installerPackageCheck.isChecked();
                    tempJob._DataJobPart_array_1.get(0)._root_app_install_custom_installerpackagename = dialogBuilder.installerPackageEdit.getText().toString();
                    service.startFileManagerJob(fileManager, filemanagerSettings, tempJob);
                } catch (Exception e) {
                    progressHelper.showStatus("Install error 1: " + e.getMessage() + ".");
                }

                if (installDialog != null)
                    installDialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (installDialog != null)
                    installDialog.dismiss();
            }
        });
        installDialog = builder.show();
    }

    /**
     * Confirms a root uninstall and passes on the keep-data choice in one "rootappuninstall" job.
     */
    public void showUninstallDialog(final ArrayList<DataRemoteaccountsFiles> selectedFiles) {
        AlertDialog.Builder builder = dialogBuilder.uninstallDialog();

        builder.setPositiveButton(getString(R.string.uninstall), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    progressHelper.showStatus("Uninstall.");
                    showProgress();
                    DataJob tempJob = TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "rootappuninstall");
                    tempJob._DataJobPart_array_1.get(0)._root_app_uninstall_keepdata = dialogBuilder.keepDataCheck.isChecked();
                    service.startFileManagerJob(fileManager, filemanagerSettings, tempJob);
                } catch (Exception e) {
                    progressHelper.showStatus("Uninstall error 1: " + e.getMessage() + ".");
                }

                if (uninstallDialog != null)
                    uninstallDialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (uninstallDialog != null)
                    uninstallDialog.dismiss();
            }
        });
        uninstallDialog = builder.show();
    }

    /**
     * Asks for a target name, starting from "name", and starts one "rootcombine" job per entry,
     * all with the same name and history handling as duplicate.
     */
    public void showCombineDialog(final ArrayList<DataRemoteaccountsFiles> selectedFiles) {
        String name_org = "name";

        AlertDialog.Builder builder = dialogBuilder.fileNameDialog(((ArrayList<String>) fileManager.general_history_combine_name.clone()), getString(R.string.combine), name_org);

        // This button takes the resource id directly, while the other buttons pass the text from
        // getString().
        builder.setPositiveButton(R.string.combine, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    String newName = dialogBuilder.fileNameEdit.getText().toString();
                    if (fileManager.general_history_combine_name.contains(newName))
                        fileManager.general_history_combine_name.remove(newName);
                    fileManager.general_history_combine_name.add(newName);
                    progressHelper.showStatus("Combine: " + newName);
                    showProgress();
                    // A job per entry means each file is combined on its own, each using the same
                    // name.
                    for (DataRemoteaccountsFiles temp1 : selectedFiles) {
                        ArrayList<DataRemoteaccountsFiles> tempDF = new ArrayList<DataRemoteaccountsFiles>();
                        tempDF.add(temp1);

                        DataJob tempJob = TransferUtils.createJob(fileManager, tempDF, "filemanager", "rootcombine");
                        tempJob._DataJobPart_array_1.get(0)._name_newname = newName;
                        tempJob._DataJobPart_array_1.get(0)._name_checkexists = true;
                        service.startFileManagerJob(fileManager, filemanagerSettings, tempJob);
                    }
                } catch (Exception e) {
                    progressHelper.showStatus("Combine error 1: " + e.getMessage() + ".");
                }
                try {
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(dialogBuilder.fileNameEdit.getWindowToken(), 0);
                } catch (Exception e) {
                }
                if (combineDialog != null)
                    combineDialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(dialogBuilder.fileNameEdit.getWindowToken(), 0);
                } catch (Exception e) {
                }
                if (combineDialog != null)
                    combineDialog.dismiss();
            }
        });
        combineDialog = builder.show();
    }

    // Moves one folder up in the background; returns the folder being left, or null when already at the root.
    @Override
    public String getTitleText() throws Exception {
        if (fileManager.general_currentfolder.equals("/") || fileManager.general_currentfolder.equals("")) {
            return null;
        } else {
            showProgress();
            // The move to the parent runs on a worker thread because goToParent talks to the
            // client.
            folderUpThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        progressHelper.showStatus("Folder up: loading.");
                        taskRunner.goToParent();
                        progressHelper.showStatus("Folder up: " + taskRunner.currentFile.getPath());
                        // "nochangedir" lists where goToParent left the client, without changing
                        // folder again; loadFiles starts yet another thread for that.
                        loadFiles(null, "nochangedir");
                        progressHelper.showStatus("Folder up: done.");
                    } catch (Exception e) {
                        progressHelper.showError("Error going folder up: " + e.getMessage() + ".");
                        Log.e("goFolderUp", "exception", e);
                        lastError = e.getMessage();
                        // On failure the spinner is hidden and an alert shows the message.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                AppUtils.showAlert(getActivity(), getString(R.string.error), lastError);
                            }
                        });
                    }
                }
            });
            folderUpThread.start();
            // The thread has only just started, so the field still holds the folder being left.
            return fileManager.general_currentfolder;
        }
    }












    AlertDialog touchDialog = null;
    AlertDialog wipeDialog = null;
    AlertDialog splitDialog = null;


    /**
     * Handles a tap on an already selected tab according to
     * settings_filemanager_selected_tab_click; unknown values open the current-folder menu.
     */
    @Override
    public void onRefresh() throws Exception {
        if (fileManager._DataFilemanagerSettings.settings_filemanager_selected_tab_click.equals("nothing")) {
            // do really nothing!

        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_selected_tab_click.equals("optionslist")) {
            onLoad();

        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_selected_tab_click.equals("folderup")) {
            getTitleText();

        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_selected_tab_click.equals("togglehiddenfiles")) {
            if (fileManager._DataFilemanagerSettings.settings_filemanager_hiddenfiles.equals("hide")) {
                fileManager._DataFilemanagerSettings.settings_filemanager_hiddenfiles = "show";
                loadFiles(null, "nochangedir|noloadlist");
            } else {
                fileManager._DataFilemanagerSettings.settings_filemanager_hiddenfiles = "hide";
                loadFiles(null, "nochangedir|noloadlist");
            }

        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_selected_tab_click.equals("togglegridlist")) {
            scrollPositions.clear();
            // Goes to list when the view is grid or the device is below API 11; otherwise to grid.
            if (fileManager._DataFilemanagerSettings.settings_filemanager_listgrid.equals("grid") || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                fileManager._DataFilemanagerSettings.settings_filemanager_listgrid = "list";
                viewFlipper.setDisplayedChild(0);
                loadFiles(null, "nochangedir|noloadlist");
            } else {
                fileManager._DataFilemanagerSettings.settings_filemanager_listgrid = "grid";
                viewFlipper.setDisplayedChild(1);
                loadFiles(null, "nochangedir|noloadlist");
            }

        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_selected_tab_click.equals("toggleselectmultiple")) {
            if (fileManager._DataFilemanagerSettings.settings_filemanager_multiselect.equals("single")) {
                fileManager._DataFilemanagerSettings.settings_filemanager_multiselect = "multiple";
                loadFiles(null, "nochangedir|noloadlist");
            } else {
                fileManager._DataFilemanagerSettings.settings_filemanager_multiselect = "single";
                loadFiles(null, "nochangedir|noloadlist");
            }

        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_selected_tab_click.equals("manualchangepath")) {
            manualChangePath();


        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_selected_tab_click.equals("sort")) {
            showSortDialog();
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_selected_tab_click.equals("serverstatus")) {
            showServerStatus();

        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_selected_tab_click.equals("showinformation")) {

            showDetails(currentFiles);

        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_selected_tab_click.equals("refresh")) {
            // Same full refresh as in onItemClick2: drop thumbnails and both adapters, then list
            // again.
            ThumbnailLoader.INSTANCE.clearCache();
            gridAdapter = null;
            gridView.setAdapter(gridAdapter);
            listAdapter = null;
            listView.setAdapter(listAdapter);

            loadFiles(null, "nochangedir");

        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_selected_tab_click.equals("deletetab")) {
            // The tab is removed only when getParentFragment() is a FileManagerTabsFragment; otherwise this action
            // does nothing.
            if (getParentFragment() instanceof FileManagerTabsFragment) {
                ((FileManagerTabsFragment) getParentFragment()).removeCurrentTab(true);
            }

        } else {
            // The fallback opens the options menu, the same as "optionslist".
            onLoad();

        }
    }

    /**
     * Asks how to split and by how much, then starts one "rootsplit" job for all entries.
     */
    public void showSplitDialog(final ArrayList<DataRemoteaccountsFiles> files) {
        AlertDialog.Builder builder = dialogBuilder.splitDialog();
        builder.setPositiveButton(getString(R.string.set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    progressHelper.log("Split");
                    showProgress();

                    DataJob splitJob = TransferUtils.createJob(fileManager, files, "filemanager", "rootsplit");

                    // Spinner positions 0, 1 and 2 map to "sizebytes", "lines" and "chunks"; any
                    // other position keeps "sizebytes".
                    String spliton = "sizebytes";
                    if (dialogBuilder.splitTypeSpinner.getSelectedItemPosition() == 0) {
                        spliton = "sizebytes";
                    } else if (dialogBuilder.splitTypeSpinner.getSelectedItemPosition() == 1) {
                        spliton = "lines";
                    } else if (dialogBuilder.splitTypeSpinner.getSelectedItemPosition() == 2) {
                        spliton = "chunks";
                    }

                    splitJob._DataJobPart_array_1.get(0)._split_spliton = spliton;
                    // The amount is parsed as a float. Text such as "abc" throws
                    // NumberFormatException, which is logged, and no job starts.
                    splitJob._DataJobPart_array_1.get(0)._split_amount = Float.parseFloat(dialogBuilder.splitSizeEdit.getText().toString());

                    // Split uses startJob, like wipe and touch.
                    service.startJob(fileManager, filemanagerSettings, splitJob);

                } catch (Exception e) {
                    progressHelper.log("Split error 1: " + e.getMessage() + ".");
                }

                if (splitDialog != null) {
                    splitDialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (splitDialog != null) {
                    splitDialog.dismiss();
                }
            }
        });

        splitDialog = builder.show();
    }

    /**
     * Confirms a root wipe and passes the recursive and quick flags on in one "rootwipe" job.
     */
    public void showWipeDialog(final ArrayList<DataRemoteaccountsFiles> files) {
        AlertDialog.Builder builder = dialogBuilder.wipeDialog();
        builder.setPositiveButton(getString(R.string.set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    progressHelper.log("Wipe");
                    showProgress();

                    DataJob wipeJob = TransferUtils.createJob(fileManager, files, "filemanager", "rootwipe");
                    wipeJob._DataJobPart_array_1.get(0)._wipe_recursive = dialogBuilder.wipeRecursiveCheck.isChecked();
                    wipeJob._DataJobPart_array_1.get(0)._wipe_quick = dialogBuilder.wipeQuickCheck.isChecked();

                    service.startJob(fileManager, filemanagerSettings, wipeJob);

                } catch (Exception e) {
                    progressHelper.log("Wipe error 1: " + e.getMessage() + ".");
                }

                if (wipeDialog != null) {
                    wipeDialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (wipeDialog != null) {
                    wipeDialog.dismiss();
                }
            }
        });

        wipeDialog = builder.show();
    }

    /**
     * Asks for a timestamp and which times to set, then starts one "touch" job for all entries.
     * The text is parsed with dialogBuilder.dateFormat, and the history gets only values that
     * parsed.
     */
    public void showTouchDialog(final ArrayList<DataRemoteaccountsFiles> files) {
        // The history given to the dialog is a clone of the manager's list.
        ArrayList<String> LAO = (ArrayList<String>) fileManager.general_history_touch_time.clone();

        AlertDialog.Builder builder = dialogBuilder.touchDialog(LAO);
        builder.setPositiveButton(getString(R.string.set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    progressHelper.log("Touch");

                    // The text is read once and used both for parsing and for the history.
                    final String timer = dialogBuilder.touchTimeEdit.getText().toString();

                    showProgress();

                    DataJob touchJob = TransferUtils.createJob(fileManager, files, "filemanager", "touch");

                    try {
                        // The parsed Date becomes epoch milliseconds in _touch_time1. Text that
                        // does not parse shows an alert and returns before the history update and
                        // the job.
                        Date dt = dialogBuilder.dateFormat.parse(timer);
                        touchJob._DataJobPart_array_1.get(0)._touch_time1 = dt.getTime();
                    } catch (Exception e) {
                        AppUtils.showAlert(getActivity(), getString(R.string.error), getString(R.string.data_not_formatted_ok));
                        return;
                    }


                    // A time that parsed moves to the end of the history and appears once.
                    if (fileManager.general_history_touch_time.contains(timer)) {
                        fileManager.general_history_touch_time.remove(timer);
                    }
                    fileManager.general_history_touch_time.add(timer);

                    touchJob._DataJobPart_array_1.get(0)._touch_accesstime = dialogBuilder.accessTimeCheck.isChecked();
                    touchJob._DataJobPart_array_1.get(0)._touch_modifiedtime = dialogBuilder.modificationTimeCheck.isChecked();
                    touchJob._DataJobPart_array_1.get(0)._touch_createdtime = dialogBuilder.createdTimeCheck.isChecked();
                    touchJob._DataJobPart_array_1.get(0)._touch_recursively = dialogBuilder.touchRecursiveCheck.isChecked();

                    service.startJob(fileManager, filemanagerSettings, touchJob);

                } catch (Exception e) {
                    progressHelper.log("Touch error 1: " + e.getMessage() + ".");
                }

                if (touchDialog != null) {
                    touchDialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (touchDialog != null) {
                    touchDialog.dismiss();
                }
            }
        });

        // only show the time options the account type supports
        dialogBuilder.modificationTimeCheck.setVisibility(View.GONE);
        dialogBuilder.accessTimeCheck.setVisibility(View.GONE);
        dialogBuilder.createdTimeCheck.setVisibility(View.GONE);
        // Only the time boxes for the account type are shown: "phpscript1" shows access time,
        // "sftp1" shows none, "smb1" shows modified and created, and every other type shows
        // modified and access.
        if (fileManager._DataRemoteaccounts.general_remoteaccounttype.startsWith("phpscript1")) {
            dialogBuilder.accessTimeCheck.setVisibility(View.VISIBLE);
        } else if (fileManager._DataRemoteaccounts.general_remoteaccounttype.startsWith("sftp1")) {

        } else if (fileManager._DataRemoteaccounts.general_remoteaccounttype.startsWith("smb1")) {
            dialogBuilder.modificationTimeCheck.setVisibility(View.VISIBLE);
            dialogBuilder.createdTimeCheck.setVisibility(View.VISIBLE);
        } else {
            dialogBuilder.modificationTimeCheck.setVisibility(View.VISIBLE);
            dialogBuilder.accessTimeCheck.setVisibility(View.VISIBLE);
        }

        touchDialog = builder.show();
    }


    /**
     * Keeps the spinner up while any job worker of this tab is still running, so the first of two
     * finishing jobs does not hide it.
     */
    @Override
    public void hideProgress() {
        // keep the progress visible while a worker of this tab is still running
        for (DataWorkerThread worker : service.fileManagerThreads) {
            // A worker belongs to this tab when its job's first manager has this tab's unique id;
            // the check looks at whether its future has finished.
            if (!worker._futuredata.isDone() && fileManager.general_tab_uniqueid.equals(worker._ClassWorkerThreadFileManager.job._DataFilemanager_1.general_tab_uniqueid)) {
                return;
            }
        }
        // Only when no worker of this tab is still running is the base class asked to hide the
        // spinner.
        super.hideProgress();
    }



    /**
     * Confirms and then starts one "truncate" job for all entries; an exception when starting is
     * swallowed.
     */
    public void showTruncateDialog(final ArrayList<DataRemoteaccountsFiles> files) {
        new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.truncate)).setMessage(R.string.are_you_sure).setPositiveButton(getString(R.string.truncate),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            showProgress();
                            service.startJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, files, "filemanager", "truncate"));
                        } catch (Exception e) {
                        }
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create().show();
    }



    /**
     * Extra property rows from getExtraInfo, written by the properties thread and read by the
     * runnable it posts.
     */
    ArrayList<DataOther> properties;
    LinearLayout pathBarLayout;
    HorizontalScrollView pathBarScrollView;
    ArrayList<DataRemoteaccountsFiles> cachedFiles = null;
    ArrayList<String> dragLabels = new ArrayList<String>();
    ArrayList<String> optionLabels=new ArrayList<String>();
    ArrayList<String> optionKeys=new ArrayList<String>();
    Thread propertiesThread=null;

    /**
     * Builds and shows the current-folder options menu. If the last load failed (closing is true),
     * it offers only "refresh" and whatever addMenuItems adds. Each entry's label and key are
     * added in pairs, and the chooser hands back the key.
     */
    @Override
    public void onLoad() throws Exception {
        try {
            progressHelper.info("Options current dir: clicked.");
            optionLabels.clear();
            optionKeys.clear();
            // The block below uses the client's current folder; after a failed load it is skipped
            // entirely.
            if(!closing) {
                // The folder entry is taken from the client rather than from the manager, since
                // the client did the last directory change.
                final DataRemoteaccountsFiles currentFile = taskRunner.currentFile;

                // "With selected" opens the file menu for the whole selection.
                if (!hasNoSelection()) {
                    optionLabels.add(getString(R.string.with_selected));
                    optionKeys.add("withsel");
                }

                //---paste---
                if ((getActivity() instanceof viewFileManager) && taskRunner.canCreateLink((DataRemoteaccountsFiles) currentFile.clone())) {
                    // Paste needs the folder to pass canCreateLink and the activity to hold at
                    // least one pending job.
                    if (((viewFileManager) getActivity()).getJobs().size() != 0) {
                        optionLabels.add(getString(R.string.paste));
                        optionKeys.add("paste");
                    }
                }

                //---new folder---
                DataRemoteaccountsFiles testFile = (DataRemoteaccountsFiles) currentFile.clone();
                // A child path "test/" under the current folder is built on a copy of the folder
                // entry, to ask the client whether a new folder could go there.
                testFile.updateFromPath(FileUtils.appendPath(currentFile.getPath(), "/test/"));
                // The new-folder entry depends on canSetTimes for that test entry.
                if (taskRunner.canSetTimes(testFile)) {
                    optionLabels.add(getString(R.string.new_folder));
                    optionKeys.add("newfolder");
                }

                //---new file---
                if (taskRunner.canCreateLink((DataRemoteaccountsFiles) currentFile.clone())) {
                    // New file is gated by the same canCreateLink check as paste.
                    optionLabels.add(getString(R.string.new_file));
                    optionKeys.add("newfile");
                }

                //---select all---
                if (!fileManager._DataFilemanagerSettings.settings_filemanager_multiselect.equals("single")) {
                    // Select-all and deselect-all appear only when multi-select is on, each only
                    // when it would change something.
                    if (!isAllSelected()) {
                        optionLabels.add(getString(R.string.select_all));
                        optionKeys.add("selectall");
                    }

                    // Deselect-all needs at least one selected item.
                    if (!hasNoSelection()) {
                        optionLabels.add(getString(R.string.deselect_all));
                        optionKeys.add("deselectall");
                    }
                }

                //---active edit list---
                if (activeEdits.size() != 0) {
                    // The active edit list appears only while at least one edit observer exists.
                    optionLabels.add(getString(R.string.active_edit_list));
                    optionKeys.add("activeeditlist");
                }

                //---manual change directory
                if (taskRunner.canEditFile((DataRemoteaccountsFiles) null)) {
                    // The manual path entry depends on canEditFile with a null file.
                    optionLabels.add(getString(R.string.manual_change_dir));
                    optionKeys.add("manualchangedir");
                }

                //---folder up
                if (!fileManager.general_currentfolder.equals("/") &&
                        !fileManager.general_currentfolder.equals("")) {
                    // Folder up is offered everywhere except at "/" or an empty path, the same
                    // cases where getTitleText returns null.
                    optionLabels.add(getString(R.string.folder_up));
                    optionKeys.add("folderup");
                }

                //---multi select---
                if (busy) {
                    // The label depends on the busy flag, not on the multiselect setting.
                    optionLabels.add(getString(R.string.disable_multi_select));
                    optionKeys.add("disablemultiselect");
                } else {
                    optionLabels.add(getString(R.string.enable_multi_select));
                    optionKeys.add("enablemultiselect");
                }

                //---drag---
                if (fileManager._DataFilemanagerSettings.settings_filemanager_item_longclick.equals("drag")) {
                    // Drag mode is on when the item long-click setting is "drag"; the label is the
                    // shared "enable/disable %item%" text.
                    optionLabels.add(getString(R.string.disable_x).replace("%item%", getString(R.string.drag)));
                    optionKeys.add("disabledrag");
                } else {
                    optionLabels.add(getString(R.string.enable_x).replace("%item%", getString(R.string.drag)));
                    optionKeys.add("enabledrag");
                }
            }

            //---refresh---
            optionLabels.add(getString(R.string.refresh));
            // Refresh is always offered, even after a failed load.
            optionKeys.add("refresh");

            if(!closing) {
                // The server information entry appears when isPaused returns true.
                if (taskRunner.isPaused()) {
                    optionLabels.add(getString(R.string.server_information));
                    optionKeys.add("serverstatus");
                }

                // Details for the whole folder needs at least one shown entry.
                if (currentFiles.size() != 0) {
                    optionLabels.add(getString(R.string.details));
                    optionKeys.add("details");
                }

                optionLabels.add(getString(R.string.settings));
                optionKeys.add("settings");
            }

            // The menu lists go through addMenuItems before the dialog is built from them.
            addMenuItems(optionLabels, optionKeys);

            ChooserCallback mChooserCallback = new ChooserCallback() {
                @Override
                public void onChosen(int position) {

                }

                @Override
                public void onResult(Object item) {
                    try {
                        String selected = (String)item;
                        progressHelper.info("Options current dir selected: " + selected + ".");

                        // options the base class does not handle itself
                        if (!onMenuItemSelected(selected)) {
                            // onMenuItemSelected gets the first chance; only keys it does not
                            // handle reach this chain.
                            if (selected.equals("withsel")) {
                                showOptionsMenu(getSelectedItems());
                            } else if (selected.equals("paste")) {
                                // A null target pastes into this pane's current folder.
                                showPasteDialog((DataRemoteaccountsFiles) null);
                            } else if (selected.equals("newfolder")) {
                                newFolder();
                            } else if (selected.equals("newfile")) {
                                newFile();
                            } else if (selected.equals("selectall")) {
                                selectAll();
                            } else if (selected.equals("deselectall")) {
                                deselectAll();
                            } else if (selected.equals("hidehidden")) {
                                fileManager._DataFilemanagerSettings.settings_filemanager_hiddenfiles = "hide";
                                loadFiles(null, "nochangedir|noloadlist");
                            } else if (selected.equals("showhidden")) {
                                fileManager._DataFilemanagerSettings.settings_filemanager_hiddenfiles = "show";
                                // Showing hidden files lists again with "full", because the cached
                                // listing already had the hidden entries removed.
                                loadFiles(null, "full");
                            } else if (selected.equals("changetolistview")) {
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
                                // Enabling sets busy, which makes taps toggle checkboxes. If the
                                // layout was "single", it also switches to checkbox layouts and
                                // rebuilds both adapters.
                                busy = true;
                                // With the setting already "multiple", only busy changes and no
                                // reload happens.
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
                                // Turning off only clears busy; the checkbox layouts stay until
                                // the multiselect setting changes.
                                busy = false;
                            } else if (selected.equals("enabledrag")) {
                                // The current long-click setting is saved so "disabledrag" can
                                // restore it. Example: "optionslist" is saved, the setting becomes
                                // "drag", and disabling restores "optionslist".
                                longClickMode = fileManager._DataFilemanagerSettings.settings_filemanager_item_longclick;
                                fileManager._DataFilemanagerSettings.settings_filemanager_item_longclick = "drag";
                            } else if (selected.equals("disabledrag")) {
                                // If the saved value is itself "drag", the restore uses "auto"
                                // instead, so turning off actually leaves drag mode.
                                if (longClickMode.equals("drag")) {
                                    longClickMode = "auto";
                                }
                                fileManager._DataFilemanagerSettings.settings_filemanager_item_longclick = longClickMode;
                            }
                        }

                        // The menu closes after any choice; the catch path closes it too.
                        if (optionsDialog != null)
                            optionsDialog.dismiss();
                    } catch (Exception ex) {
                        progressHelper.error("Options current dir: " + ex.getMessage() + ".");
                    }
                    if (optionsDialog != null)
                        optionsDialog.dismiss();
                }
            };
            AlertDialog.Builder builder =  layoutHelper.createListDialog(getActivity(), getString(R.string.options),
                    getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE,optionLabels,optionKeys, mChooserCallback);
            builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (optionsDialog != null)
                        optionsDialog.dismiss();
                }
            });
            optionsDialog = builder.show();
        } catch(Exception ex) {
            Log.e("errr", "errw2", ex);
            progressHelper.error("Options current dir error: " + ex.getMessage() + ".");
        }
    }

	/**
	 * Fetches extra rows for the given entries on a worker thread and writes them into
	 * loadingLayout in the details dialog. Title rows become section headers, rows with a key
	 * become label/value rows, and rows without a key become plain text.
	 */
	public void loadProperties(final ArrayList<DataRemoteaccountsFiles> files) {
        try {
            // The load stops when the client cannot handle these entries; if the check itself
            // throws, the load goes ahead.
            if (!taskRunner.canHandleApps(files))
                return;
        } catch (Exception ex) {
            // if the check fails, the properties are loaded anyway
        }
        try {
            progressHelper.info("Load properties .");
            // The field holds the latest properties thread; earlier ones are not stopped.
            propertiesThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        progressHelper.info("Properties thread: loading.");
                        // getExtraInfo runs off the UI thread; the rows are then handed to the UI
                        // thread.
                        properties = taskRunner.getExtraInfo(files);
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    // The "Loading..." placeholder is removed before the real rows
                                    // are added.
                                    loadingLayout.removeAllViews();
                                    // A leading separator appears only when there is at least one
                                    // row.
                                    if (properties.size() > 0) {
                                        loadingLayout.addView(layoutFactory.createSeparator(getActivity()));
                                    }

                                    boolean isfirst = true;
                                    for (DataOther cur : properties) {
                                        try {
                                            // Rows marked as not for display are skipped.
                                            if (!cur._generalinfo_isdisplay)
                                                continue;

                                            if (cur._generalinfo_key == null)
                                                cur._generalinfo_key = "";
                                            if (cur._generalinfo_value == null)
                                                cur._generalinfo_value = "";

                                            // The first title has no separator above it; every
                                            // later title gets one.
                                            if (cur._generalinfo_istitle) {
                                                if (!isfirst)
                                                    loadingLayout.addView(layoutFactory.createSeparator(getActivity()));
                                                isfirst = false;
                                                loadingLayout.addView(layoutFactory.createTitle(getActivity(), cur._generalinfo_key));
                                                continue;
                                            }

                                            // An empty key means the row shows only its value.
                                            if ((cur._generalinfo_key != null) && (!cur._generalinfo_key.equals("")))
                                                loadingLayout.addView(createTextRow(getActivity(), cur._generalinfo_key, cur._generalinfo_value));
                                            else
                                                loadingLayout.addView(layoutFactory.createTextView(getActivity(), cur._generalinfo_value));

                                            progressHelper.info("Load properties: done.");
                                        } catch (Exception ex) {
                                            // a broken entry is skipped
                                        }
                                    }
                                } catch (Exception ex) {
                                    progressHelper.error("Load properties thread error 2: " + ex.getMessage() + ".");
                                }
                            }
                        });
                    } catch (Exception ex) {
                        progressHelper.error("Load properties thread error 1: " + ex.getMessage() + ".");
                        // The message is kept in lastError so the posted alert can show it.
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
            progressHelper.error("Load properties error: " + ex.getMessage() + ".");
        }
    }
	


    /* 
     * Dialogs and menus
     */
    AlertDialog alertDialog = null;
    ArrayList<String> actionIds = new ArrayList<String>();

    /**
     * Builds the file options menu for the given entries. Most checks look only at the first
     * entry, and every entry is added with its label and its key in the same order. The callback
     * then maps the chosen key to a job, a dialog or a job added to the activity's list. An empty
     * list makes the first get(0) throw, and the outer catch logs it without a menu.
     */
    public void showOptionsMenu(ArrayList<DataRemoteaccountsFiles> _selectedFiles) {
        try {
            ArrayList<String> list = new ArrayList<String>();
            ArrayList<String> actId = new ArrayList<String>();
            // The callback below reads this captured local, so the folder listing field is left
            // as it is.
            final ArrayList<DataRemoteaccountsFiles> selectedFiles = _selectedFiles;

            // Only logging: single file, single folder, or count.
            if(selectedFiles.size()==1 && selectedFiles.get(0).isFile())
                progressHelper.log("Options file: '" + selectedFiles.get(0).getPath() + "'.");
            else if(selectedFiles.size()==1 && selectedFiles.get(0).isDirectory())
                progressHelper.log("Options folder: '" + selectedFiles.get(0).getPath() + "'.");
            else if(selectedFiles.size()>1)
                progressHelper.log("Options multiple: '" + selectedFiles.size() + "'.");

            // Both lists are new locals, so the clear calls run on lists that are already empty.
            list.clear();
            actId.clear();

            // With selected
            if(!hasNoSelection() && selectedFiles.size()==1) {
                list.add(getString(R.string.with_selected));
                actId.add("withsel");
            }

            // Paste
            if(getActivity() instanceof viewFileManager && selectedFiles.size()==1 && selectedFiles.get(0).isDirectory() && taskRunner.canCreateLink(selectedFiles.get(0)) && ((viewFileManager)getActivity()).getJobs().size()!=0 && selectedFiles.get(0).canWrite()) {
                // Paste into a folder needs exactly one writable folder that passes canCreateLink,
                // and at least one pending job in the activity.
                list.add(getString(R.string.paste));
                actId.add("paste");
            }


            // Open, open as, edit and edit as are offered together for one openable file.
            if(selectedFiles.size()==1 && canOpenFile(taskRunner, selectedFiles.get(0))) {
                // open/open as
                list.add(getString(R.string.open));
                actId.add("open");
                list.add(getString(R.string.open_as));
                actId.add("openas");
                // edit/edit as
                list.add(getString(R.string.edit));
                actId.add("edit");
                list.add(getString(R.string.edit_as));
                actId.add("editas");
            }

            // Cut & copy
            if(getActivity() instanceof viewFileManager && ((taskRunner.canMoveFile(selectedFiles.get(0), null) || taskRunner.canCompare(selectedFiles.get(0), null) || taskRunner.canOverwriteFile(selectedFiles.get(0), null)) && selectedFiles.get(0).canRead())) {
                // Cut
                if(taskRunner.canGetSize(selectedFiles.get(0)) && selectedFiles.get(0).canWrite()) {
                    // Cut needs the first entry to be writable and to pass canGetSize, on top of
                    // the read check the copy entries share.
                    list.add(getString(R.string.cut));
                    actId.add("cut");
                }
                // Copy
                list.add(getString(R.string.copy));
                // Copy is offered whenever the first entry is readable and passes canMoveFile,
                // canCompare or canOverwriteFile.
                actId.add("copy");
            }

            // Soft/hard links
            if(getActivity() instanceof viewFileManager && taskRunner.canLink(selectedFiles.get(0), null)) {
                // Soft link
                list.add(getString(R.string.copy_soft_link));
                // The soft link entry depends on canLink for the first entry.
                actId.add("softlink");
            }
            if(getActivity() instanceof viewFileManager && taskRunner.canReplaceFile(selectedFiles.get(0), null)) {
                // Hard link
                if(containsLink(selectedFiles)==false) {
                    // The hard link entry needs canReplaceFile and no link anywhere in the
                    // selection.
                    list.add(getString(R.string.copy_hard_link));
                    actId.add("hardlink");
                }
            }

            // Copy to right tab
            if(getActivity() instanceof viewFileManager) {
                // The transfer targets below need the activity to be viewFileManager.
                viewFileManager filemanager = ((viewFileManager)getActivity());
                // The cast assumes the parent is a FileManagerTabsFragment; otherwise it throws
                // and the outer catch drops the whole menu.
                FileManagerTabsFragment tabs = (FileManagerTabsFragment)getParentFragment();
                // Tab targets are relative: 1 is the tab to the right and -1 the tab to the left.
                // Move and copy each check the transfer rules against that tab's client.
                if(tabs.hasTab(1) && canTransferWritable(taskRunner, tabs.getTabTaskRunner(1), selectedFiles.get(0))) {
                    list.add(getString(R.string.move_to_x).replace("%item%", getString(R.string.right_tab)));
                    actId.add("tabmovetoright");
                }
                if(tabs.hasTab(1) && canTransfer(taskRunner, tabs.getTabTaskRunner(1), selectedFiles.get(0))) {
                    list.add(getString(R.string.copy_to_x).replace("%item%", getString(R.string.right_tab)));
                    actId.add("tabcopytoright");
                }

                // Copy to left tabs
                if(tabs.hasTab(-1) && canTransferWritable(taskRunner, tabs.getTabTaskRunner(-1), selectedFiles.get(0))) {
                    list.add(getString(R.string.move_to_x).replace("%item%", getString(R.string.left_tab)));
                    actId.add("tabmovetoleft");
                }
                if(tabs.hasTab(-1) && canTransfer(taskRunner, tabs.getTabTaskRunner(-1), selectedFiles.get(0))) {
                    list.add(getString(R.string.copy_to_x).replace("%item%", getString(R.string.left_tab)));
                    actId.add("tabcopytoleft");
                }

                // Copy to the right side
                if(filemanager.hasFragmentAt(fileManager._location_is_x+1, fileManager._location_is_y) && canTransferWritable(taskRunner, filemanager.getRemoteClient(fileManager._location_is_x+1, fileManager._location_is_y), selectedFiles.get(0))) {
                    // Side targets use the pane grid. x+1 is checked only through hasFragmentAt,
                    // with no upper bound.
                    list.add(getString(R.string.move_to_x).replace("%item%", getString(R.string.right_side)));
                    actId.add("sidemovetoright");
                }
                if(filemanager.hasFragmentAt(fileManager._location_is_x+1, fileManager._location_is_y) && canTransfer(taskRunner, filemanager.getRemoteClient(fileManager._location_is_x+1, fileManager._location_is_y), selectedFiles.get(0))) {
                    list.add(getString(R.string.copy_to_x).replace("%item%", getString(R.string.right_side)));
                    actId.add("sidecopytoright");
                }

                // Copy to the left side
                if(fileManager._location_is_x>1 && filemanager.hasFragmentAt(fileManager._location_is_x-1, fileManager._location_is_y) && canTransferWritable(taskRunner, filemanager.getRemoteClient(fileManager._location_is_x-1, fileManager._location_is_y), selectedFiles.get(0))) {
                    // Left and top need the position to be above 1, so grid positions start at 1.
                    // Example: the pane at (1,2) gets no left targets.
                    list.add(getString(R.string.move_to_x).replace("%item%", getString(R.string.left_side)));
                    actId.add("sidemovetoleft");
                }
                if(fileManager._location_is_x>1 && filemanager.hasFragmentAt(fileManager._location_is_x-1, fileManager._location_is_y) && canTransfer(taskRunner, filemanager.getRemoteClient(fileManager._location_is_x-1, fileManager._location_is_y), selectedFiles.get(0))) {
                    list.add(getString(R.string.copy_to_x).replace("%item%", getString(R.string.left_side)));
                    actId.add("sidecopytoleft");
                }

                // Copy to the bottom side
                if(fileManager._location_is_y<fileManager._location_max_y && filemanager.hasFragmentAt(fileManager._location_is_x, fileManager._location_is_y+1) && canTransferWritable(taskRunner, filemanager.getRemoteClient(fileManager._location_is_x, fileManager._location_is_y+1), selectedFiles.get(0))) {
                    // Bottom is offered only while y is below _location_max_y.
                    list.add(getString(R.string.move_to_x).replace("%item%", getString(R.string.bottom_side)));
                    actId.add("sidemovetobottom");
                }
                if(fileManager._location_is_y<fileManager._location_max_y && filemanager.hasFragmentAt(fileManager._location_is_x, fileManager._location_is_y+1) && canTransfer(taskRunner, filemanager.getRemoteClient(fileManager._location_is_x, fileManager._location_is_y+1), selectedFiles.get(0))) {
                    list.add(getString(R.string.copy_to_x).replace("%item%", getString(R.string.bottom_side)));
                    actId.add("sidecopytobottom");
                }

                // Copy to the top side
                if(fileManager._location_is_y>1 && filemanager.hasFragmentAt(fileManager._location_is_x, fileManager._location_is_y-1) && canTransferWritable(taskRunner, filemanager.getRemoteClient(fileManager._location_is_x, fileManager._location_is_y-1), selectedFiles.get(0))) {
                    // Top requires y greater than 1, like left.
                    list.add(getString(R.string.move_to_x).replace("%item%", getString(R.string.top_side)));
                    actId.add("sidemovetotop");
                }
                if(fileManager._location_is_y>1 && filemanager.hasFragmentAt(fileManager._location_is_x, fileManager._location_is_y-1) && canTransfer(taskRunner, filemanager.getRemoteClient(fileManager._location_is_x, fileManager._location_is_y-1), selectedFiles.get(0))) {
                    list.add(getString(R.string.copy_to_x).replace("%item%", getString(R.string.top_side)));
                    actId.add("sidecopytotop");
                }

            }

            // Duplicate
            if(canTransfer(taskRunner, taskRunner, selectedFiles.get(0)) && selectedFiles.get(0).canRead()) {
                // Duplicate uses canTransfer with the same client on both sides, so the
                // same-account route applies.
                list.add(getString(R.string.duplicate));
                actId.add("duplicate");
            }

            // Rename
            if(taskRunner.canSetPermissions(selectedFiles.get(0), null) && selectedFiles.get(0).canWrite()) {
                // The rename entry depends on canSetPermissions for the first entry and on it
                // being writable.
                list.add(getString(R.string.rename));
                actId.add("rename");
            }

            // delete
            if(taskRunner.canGetSize(selectedFiles.get(0)) && selectedFiles.get(0).canWrite()) {
                // Delete follows the same canGetSize and writability checks as cut.
                list.add(getString(R.string.delete));
                actId.add("delete");
                // delete content
                if(containsDirectory(selectedFiles)) {
                    // Delete content is added only under delete, and only when a folder is
                    // selected.
                    list.add(getString(R.string.delete_content));
                    actId.add("deletecontent");
                }

            }

            // send/share/email
            if(canOpenFile(taskRunner, selectedFiles.get(0))) {
                // send
                list.add(getString(R.string.send));
                // Send, share and email are offered when the first entry passes canOpenFile.
                actId.add("send");
                // share
                list.add(getString(R.string.share));
                actId.add("share");
                // email
                list.add(getString(R.string.email));
                actId.add("email");
            }

            // compress/decompress
            if(canOpenFile(taskRunner, selectedFiles.get(0)) && taskRunner.canCreateLink(selectedFiles.get(0))) {
                // compress
                list.add(getString(R.string.compress));
                // Compress needs the first entry to be openable and to pass canCreateLink;
                // decompress needs, on top of that, every entry to be an archive.
                actId.add("compress");
                // decompress
                if(allArchives(selectedFiles)) {
                    list.add(getString(R.string.decompress));
                    actId.add("decompress");
                }
            }

            // allow/disallow media scanner & scan with media scanner
            if((fileManager._DataRemoteaccounts.general_remoteaccounttype.equals("internalroot1")  || fileManager._DataRemoteaccounts.general_remoteaccounttype.equals("internal1")) && isInStorageRoot(getActivity(), selectedFiles)) {
                // The media-scanner entries apply only to the internal and internalroot accounts
                // and to selections with at least one path under a storage root. The
                // allow/disallow pair also needs a folder in the selection.
                if(containsDirectory(selectedFiles)) {
                    // Every selected entry is checked, files included. A ".nomedia" file inside
                    // the entry makes "allow" possible; its absence makes "disallow" possible.
                    // Both can appear together.
                    boolean okAllow = false;
                    boolean okDisallow = false;
                    for(DataRemoteaccountsFiles temp : selectedFiles) {
                        // This uses java.io.File, so it reads the local file system directly and
                        // not through the client.
                        if(new File(FileUtils.joinPath(temp.getPath(), ".nomedia")).exists()) {
                            okAllow = true;
                        } else {
                            okDisallow = true;
                        }
                    }

                    // allow
                    if(okAllow) {
                        list.add(getString(R.string.allow_media_scanner));
                        actId.add("allowmediascanner");
                    }
                    // disallow
                    if(okDisallow) {
                        list.add(getString(R.string.disallow_media_scanner));
                        actId.add("disallowmediascanner");
                    }
                }

                // scan now
                list.add(getString(R.string.scan_with_media_scanner));
                // Scan with media scanner appears for any internal selection under a storage root,
                // folder or not.
                actId.add("scanwithmediascanner");
            }

            // install/uninstall font
            boolean isInstalled = false;
            // Only files ending in .ttf count as fonts. A font counts as installed when a file
            // with the same name exists in /system/fonts.
            boolean containsFont = false;
            for(DataRemoteaccountsFiles temp : selectedFiles) {
                if(!temp.isFile() || !temp.getExtension().toLowerCase().equals("ttf"))
                    continue;

                // The check is by file name only; the contents are not compared.
                if(new File("/system/fonts/" + temp.getName()).exists()) {
                    isInstalled = true;
                }
                containsFont = true;
            }

            if(selectedFiles.size()==1 && selectedFiles.get(0).getExtension().toLowerCase().equals("ttf")) {
                // preview
                list.add(getString(R.string.font_preview));
                // Preview needs a single entry with a .ttf extension.
                actId.add("fontpreview");
            }

            // using root
            if(RootChecker.isDeviceRooted(getActivity())) {
                // install
                if(containsFont) {
                    // Install and uninstall font need a rooted device: install for any selected
                    // font, uninstall when one already exists in /system/fonts.
                    list.add(getString(R.string.font_install));
                    actId.add("fontinstall");
                }
                // uninstall
                if(isInstalled) {
                    list.add(getString(R.string.font_uninstall));
                    actId.add("fontuninstall");
                }
            }


            // app / process
            if(fileManager._DataRemoteaccounts.general_remoteaccounttype.startsWith("internal")) {

                // individual
                if(selectedFiles.size()==1 && selectedFiles.get(0).isApp() && !selectedFiles.get(0).getPackageName().equals("")) {
                    // Only for installed applications
                    if(selectedFiles.get(0).isAppInstalled()) {
                        // system info
                        list.add(getString(R.string.app_system_info));
                        // For one installed app with a package name: system info and uninstall.
                        // The store listing is offered even when the app is not installed.
                        actId.add("appsysteminfo");
                        // uninstall
                        list.add(getString(R.string.app_uninstall));
                        actId.add("appuninstall");
                    }
                    // view on market
                    list.add(getString(R.string.view_app_on_x).replace("%item%", StoreLauncher.getStoreName(getActivity())));
                    // The store name in the label comes from StoreLauncher.
                    actId.add("appviewonmarket");
                }

                // App
                boolean containsApp = false;
                // The flags gather the whole selection: installed apps, enabled and disabled apps,
                // and APK files.
                boolean containsInstalled = false;
                boolean containsApk = false;
                boolean FreezedPossible = false;
                boolean UnfreezedPossible = false;
                for(DataRemoteaccountsFiles temp : selectedFiles) {
                    if(!temp.isApp())
                        continue;

                    containsApp = true;

                    if(temp.isAppInstalled()) {
                        containsInstalled = true;
                    }

                    // An enabled app can be frozen and a disabled one can be unfrozen; a mixed
                    // selection offers both.
                    if(temp.isAppEnabled()) {
                        FreezedPossible = true;
                    } else {
                        UnfreezedPossible = true;
                    }

                    if(temp.getExtension().toLowerCase().equals("apk")) {
                        containsApk = true;
                    }
                }

                // App entries get run and kill when any of them is installed, and root install
                // when any is an APK.
                if(containsApp) {
                    // Run app
                    if(containsInstalled) {
                        // run
                        list.add(getString(R.string.app_run));
                        // Run launches every installed app in the selection, one after another.
                        actId.add("apprun");

                        // using root
                        if(fileManager._DataRemoteaccounts.general_remoteaccounttype.equals("internalroot1") || (fileManager._DataRemoteaccounts.general_remoteaccounttype.equals("internal1") || fileManager._DataRemoteaccounts.general_remoteaccounttype.equals("internalprocesses1") || fileManager._DataRemoteaccounts.general_remoteaccounttype.equals("internalapps1")) && RootChecker.isDeviceRooted(getActivity())) {
                            // uninstall
                            list.add(getString(R.string.root_x).replace("%item%", getString(R.string.app_uninstall)));
                            // && binds tighter than ||, so the condition reads internalroot1 OR
                            // (internal1, internalprocesses1 or internalapps1 AND rooted).
                            // internalroot1 therefore skips the root check.
                            actId.add("rootappuninstall");
                            // clear data
                            list.add(getString(R.string.root_x).replace("%item%", getString(R.string.app_clear_data)));
                            actId.add("rootappcleardata");
                            // freeze/unfreeze
                            if(FreezedPossible) {
                                // freeze
                                list.add(getString(R.string.root_x).replace("%item%", getString(R.string.app_freeze)));
                                actId.add("rootappfreeze");
                            }
                            if(UnfreezedPossible) {
                                // unfreeze
                                list.add(getString(R.string.root_x).replace("%item%", getString(R.string.app_unfreeze)));
                                actId.add("rootappunfreeze");
                            }
                            // kill
                            if(selectedFiles.get(0).getPID()>0) {
                                // The root kill entry also needs the first entry to have a PID
                                // greater than 0.
                                list.add(getString(R.string.root_x).replace("%item%", getString(R.string.kill_process)));
                                actId.add("rootkillprocess");
                            }
                        }

                        // Kill
                        list.add(getString(R.string.kill_process));
                        // The plain kill entry appears for any installed app in the selection.
                        actId.add("killprocess");
                    }

                    // Install APK
                    if(containsApk) {

                        // using root
                        if(fileManager._DataRemoteaccounts.general_remoteaccounttype.equals("internalroot1") || fileManager._DataRemoteaccounts.general_remoteaccounttype.equals("internal1") && RootChecker.isDeviceRooted(getActivity())) {
                            // install
                            list.add(getString(R.string.root_x).replace("%item%", getString(R.string.app_install)));
                            // By precedence this reads internalroot1 OR (internal1 AND rooted), so
                            // other internal types never get root install.
                            actId.add("rootappinstall");
                        }

                    }
                } else {
                    // kill process
                    if(fileManager._DataRemoteaccounts.general_remoteaccounttype.equals("internalprocesses1")) {
                        // Using root:
                        if(fileManager._DataRemoteaccounts.general_remoteaccounttype.equals("internalroot1") || (fileManager._DataRemoteaccounts.general_remoteaccounttype.equals("internal1") || fileManager._DataRemoteaccounts.general_remoteaccounttype.equals("internalprocesses1") || fileManager._DataRemoteaccounts.general_remoteaccounttype.equals("internalapps1")) && RootChecker.isDeviceRooted(getActivity())) {
                            // kill
                            if(selectedFiles.get(0).getPID()>0) {
                                // With no apps selected in the processes list, the rooted
                                // condition applies (this type is in the inner group), plus a PID
                                // greater than 0 on the first entry.
                                list.add(getString(R.string.root_x).replace("%item%", getString(R.string.kill)));
                                actId.add("rootkillprocess");
                            }
                        }

                        // as normal user/shared:
                        list.add(getString(R.string.kill));
                        // The plain kill entry is always offered in the processes list when no app
                        // is selected.
                        actId.add("killprocess");
                    }
                }

            }

            // truncate
            if(getActivity() instanceof viewFileManager && taskRunner.canDeleteFiles(selectedFiles) && containsLink(selectedFiles)==false) {
                // Truncate needs canDeleteFiles on the whole selection and no links in it.
                list.add(getString(R.string.truncate));
                actId.add("truncate");
            }

            if(getActivity() instanceof viewFileManager && taskRunner.canSyncPart(selectedFiles, null)) {
                // permissions
                list.add(getString(R.string.permissions));
                // The permissions entry is gated by canSyncPart on the whole selection.
                actId.add("permissions");
            }

            if(getActivity() instanceof viewFileManager && taskRunner.deleteFiles(selectedFiles, null)) {
                // ownership
                list.add(getString(R.string.ownership));
                // The ownership entry is shown when taskRunner.deleteFiles(selectedFiles, null)
                // returns true.
                actId.add("ownership");
            }

            if(getActivity() instanceof viewFileManager && taskRunner.canUploadFiles(selectedFiles, null)) {
                // touch
                list.add(getString(R.string.touch));
                // The touch entry is gated by canUploadFiles on the whole selection.
                actId.add("touch");
            }

            // folder link
            if(selectedFiles.size()==1 && selectedFiles.get(0).isDirectory() && selectedFiles.get(0).isLink() && !selectedFiles.get(0).getPathLink().equals("")) {
                // Follow link needs a single folder link with a non-empty link path; the callback
                // checks the same conditions again.
                list.add(getString(R.string.follow_link));
                actId.add("followlink");
            }

            // Details
            list.add(getString(R.string.details));
            // Details is always the last entry.
            actId.add("details");

            // Create a dialog to show
            ChooserCallback d = new ChooserCallback() {

                // Choices arrive as id strings through onResult(Object); this index-based variant
                // is left empty.
                @Override
                public void onChosen(int which) {
                }

                @Override
                public void onResult(Object _choose) {
                    try {
                        // The chooser hands back the key string from actId, not the label.
                        String choose = (String)_choose;

                        if(selectedFiles.size()==1 && selectedFiles.get(0).isFile())
                            progressHelper.log("Options file selected: '" + choose + "'.");
                        else if(selectedFiles.size()==1 && selectedFiles.get(0).isDirectory())
                            progressHelper.log("Options folder selected: '" + choose + "'.");
                        else if(selectedFiles.size()>1)
                            progressHelper.log("Options multiple selected: '" + choose + "'.");

                        if(choose.equals("withsel")) {
                            if(optionsDialog2!=null) { optionsDialog2.dismiss(); }
                            showOptionsMenu(getSelectedItems());
                            // The return is needed here and not just a style choice. The
                            // showOptionsMenu call above stores the new dialog in optionsDialog2.
                            // Falling through to the dismiss at the end of onResult would close
                            // that new menu right after it opened.
                            return;
                        }
                        // The open family goes through service.runJob with the spinner, and the
                        // receiver then launches the viewer.
                        if(choose.equals("open")) {
                            showProgress();
                            service.runJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "open"));
                        } else if(choose.equals("openas")) {
                            showProgress();
                            service.runJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "openas"));
                        } else if(choose.equals("edit")) {
                            showProgress();
                            service.runJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "edit"));
                        } else if(choose.equals("editas")) {
                            showProgress();
                            service.runJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "editas"));
                        } else if(choose.equals("rename")) {
                            showRenameDialog(selectedFiles);
                        } else if(choose.equals("duplicate")) {
                            showDuplicateDialog(selectedFiles);
                        } else if(choose.equals("cut")) {
                            // Cut, copy and the link actions only add a job to the activity's
                            // list; nothing runs until it is pasted somewhere.
                            if(getActivity() instanceof viewFileManager) {((viewFileManager)getActivity()).addJob(TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "cut")); }
                        } else if(choose.equals("copy")) {
                            if(getActivity() instanceof viewFileManager) {((viewFileManager)getActivity()).addJob(TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "copy")); }
                        } else if(choose.equals("softlink")) {
                            if(getActivity() instanceof viewFileManager) {((viewFileManager)getActivity()).addJob(TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "softlink")); }
                        } else if(choose.equals("hardlink")) {
                            if(getActivity() instanceof viewFileManager) {((viewFileManager)getActivity()).addJob(TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "hardlink")); }
                        } else if(choose.startsWith("tabmoveto") || choose.startsWith("tabcopyto")) {
                            // Tab moves and copies are sent to the neighbouring tab through
                            // runJobOnTab as cut or copy jobs.
                            int tabz = 0;
                            if(choose.equals("tabmovetoleft") || choose.equals("tabcopytoleft")) {
                                tabz = -1;
                            } else if(choose.equals("tabmovetoright") || choose.equals("tabcopytoright")) {
                                tabz = 1;
                            } else { return; }
                            if(getActivity() instanceof viewFileManager) {
                                showProgress();
                                // The parent cast is the same as the one used to build the menu.
                                FileManagerTabsFragment tabsFragment = (FileManagerTabsFragment)getParentFragment();
                                if(choose.startsWith("tabmoveto"))
                                    tabsFragment.runJobOnTab(tabz, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "cut"));
                                else if(choose.startsWith("tabcopyto"))
                                    tabsFragment.runJobOnTab(tabz, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "copy"));
                            }
                        } else if(choose.startsWith("sidemoveto") || choose.startsWith("sidecopyto")) {
                            // The job is sent from this pane's position to the neighbour worked
                            // out from the chosen direction. Example: "sidecopytobottom" from
                            // (1,1) sends to (1,2).
                            int fromX = fileManager._location_is_x;
                            int fromY = fileManager._location_is_y;
                            // x and y start at this pane's position and move one step in the
                            // chosen direction.
                            int x = fileManager._location_is_x;
                            int y = fileManager._location_is_y;
                            if(choose.equals("sidemovetoleft") || choose.equals("sidecopytoleft")) {
                                x--;
                            } else if(choose.equals("sidemovetoright") || choose.equals("sidecopytoright")) {
                                x++;
                            } else if(choose.equals("sidemovetobottom") || choose.equals("sidecopytobottom")) {
                                y++;
                            } else if(choose.equals("sidemovetotop") || choose.equals("sidecopytotop")) {
                                y--;
                            } else { return; }
                            if(getActivity() instanceof viewFileManager) {
                                showProgress();
                                // sendJobToFragment receives both positions and the cut or copy
                                // job.
                                viewFileManager filemanager = (viewFileManager)getActivity();
                                if(choose.startsWith("sidemoveto"))
                                    filemanager.sendJobToFragment(fromX, fromY, x, y, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "cut"));
                                else if(choose.startsWith("sidecopyto"))
                                    filemanager.sendJobToFragment(fromX, fromY, x, y, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "copy"));
                            }
                        } else if(choose.equals("truncate")) {
                            showTruncateDialog(selectedFiles);
                        } else if(choose.equals("delete")) {
                            confirmDelete(selectedFiles);
                        } else if(choose.equals("details")) {
                            showDetails(selectedFiles);
                        } else if(choose.equals("send")) {
                            showProgress();
                            service.runJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "send"));
                        } else if(choose.equals("share")) {
                            showProgress();
                            service.runJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "share"));
                        } else if(choose.equals("email")) {
                            showProgress();
                            service.runJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "email"));
                        } else if(choose.equals("compress")) {
                            showCompressDialog(selectedFiles);
                        } else if(choose.equals("decompress")) {
                            showDecompressDialog(selectedFiles);
                        } else if(choose.equals("appsysteminfo")) {
                            DataRemoteaccountsFiles temp = selectedFiles.get(0);
                            Intent intent;
                            try {
                                // The branch runs in this order because
                                // ACTION_APPLICATION_DETAILS_SETTINGS exists from API 9.
                                final int apiLevel = android.os.Build.VERSION.SDK_INT;

                                // API 8 and above opens the system app-details screen for the
                                // package through a "package:" URI.
                                if(android.os.Build.VERSION.SDK_INT >= 8) {
                                    getActivity().startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + temp.getPackageName())));
                                } else {
                                    final String appPkgName = (apiLevel == 8 ? "pkg" : "com.android.settings.ApplicationPkgName");
                                    intent = new Intent();
                                    intent.setAction(android.content.Intent.ACTION_VIEW);
                                    intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                                    intent.putExtra(appPkgName, temp.getPackageName());
                                    getActivity().startActivity(intent);
                                }
                            } catch(Exception ex) {}
                        } else if(choose.equals("appuninstall")) {
                            DataRemoteaccountsFiles temp = selectedFiles.get(0);
                            try {
                                Uri uri = Uri.parse("package:" + temp.getPackageName());
                                // ACTION_UNINSTALL_PACKAGE exists from API 14; older devices use
                                // ACTION_DELETE with the same URI.
                                if(Build.VERSION.SDK_INT >= 14) {
                                    Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, uri);
                                    getActivity().startActivity(intent);
                                } else {
                                    Intent intent = new Intent(Intent.ACTION_DELETE, uri);
                                    getActivity().startActivity(intent);
                                }
                            } catch(Exception ex) {}
                        } else if(choose.equals("apprun")) {
                            // Each installed app in the selection is started in turn; entries that
                            // are not installed apps are skipped.
                            PackageManager pm = getActivity().getPackageManager();
                            for(DataRemoteaccountsFiles _selectedFile : selectedFiles) {
                                try {
                                    if(!_selectedFile.isApp() || !_selectedFile.isAppInstalled())
                                        continue;

                                    // A package without a launch intent throws
                                    // NameNotFoundException, which is swallowed, and the loop
                                    // moves on to the next app.
                                    Intent intent = pm.getLaunchIntentForPackage(_selectedFile.getPackageName());
                                    if (null != intent) {
                                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                        startActivity(intent);
                                    } else {
                                        // Throwing here just leaves the try; the catch ignores the
                                        // exception.
                                        throw new PackageManager.NameNotFoundException();
                                    }
                                } catch(Exception ex) {}
                            }
                        } else if(choose.equals("appviewonmarket")) {
                            DataRemoteaccountsFiles temp = selectedFiles.get(0);
                            StoreLauncher.openStoreListing(getActivity(), temp.getPackageName());
                        } else if(choose.equals("permissions")) {
                            showPermissionsDialog(selectedFiles);
                        } else if(choose.equals("ownership")) {
                            showOwnershipDialog(selectedFiles);
                        } else if(choose.equals("touch")) {
                            showTouchDialog(selectedFiles);
                        } else if(choose.equals("killprocess")) {
                            showProgress();
                            service.runJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "killprocess"));
                        } else if(choose.equals("rootkillprocess")) {
                            showProgress();
                            service.runJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "rootkillprocess"));
                        } else if(choose.equals("followlink")) {
                            // Following the link loads its target with "full" through
                            // pasteFromPath.
                            if(selectedFiles.size()==1 && selectedFiles.get(0).isDirectory() && selectedFiles.get(0).isLink() && !selectedFiles.get(0).getPathLink().equals("")) {
                                pasteFromPath(selectedFiles.get(0).getPathLink(), "full");
                            }
                        } else if(choose.equals("rootappcleardata")) {
                            showProgress();
                            service.runJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "rootappcleardata"));
                        } else if(choose.equals("rootappfreeze")) {
                            showProgress();
                            service.runJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "rootappfreeze"));
                        } else if(choose.equals("rootappunfreeze")) {
                            showProgress();
                            service.runJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "rootappunfreeze"));
                        } else if(choose.equals("rootappuninstall")) {
                            showUninstallDialog(selectedFiles);
                        } else if(choose.equals("rootappinstall")) {
                            showInstallDialog(selectedFiles);
                        } else if(choose.equals("fontpreview")) {
                            showProgress();
                            service.runJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "fontpreview"));
                        } else if(choose.equals("allowmediascanner")) {
                            showProgress();
                            service.runJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "allowmediascanner"));
                        } else if(choose.equals("disallowmediascanner")) {
                            showProgress();
                            service.runJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "disallowmediascanner"));
                        } else if(choose.equals("scanwithmediascanner")) {
                            showProgress();
                            service.runJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "scanwithmediascanner"));
                        } else if(choose.equals("deletecontent")) {
                            confirmDeleteContent(selectedFiles);
                        } else if(choose.equals("paste")) {
                            showPasteDialog(selectedFiles.get(0));
                        } else if(choose.equals("fontinstall")) {
                            showProgress();
                            service.runJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "fontinstall"));
                        } else if(choose.equals("fontuninstall")) {
                            showProgress();
                            service.runJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "fontuninstall"));
                        } else if(choose.equals("rootwipe")) {
                            showWipeDialog(selectedFiles);
                        } else if(choose.equals("rootsplit")) {
                            showSplitDialog(selectedFiles);
                        } else if(choose.equals("rootcombine")) {
                            showCombineDialog(selectedFiles);
                        }

                    } catch(Exception ex) {
                        progressHelper.logError("File/folder long click error 2: " + ex.getMessage() + "."); }
                    // The menu is closed after every choice except "withsel", which returns early
                    // to keep its new menu open.
                    if(optionsDialog2!=null) { optionsDialog2.dismiss(); }
                }
            };

            // The keys and labels must stay in matching order, because the dialog pairs them by
            // index.
            AlertDialog.Builder alert = layoutHelper.createListDialog(getActivity(), getString(R.string.options), (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE), list, actId, d);
            alert.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if(optionsDialog2!=null) { optionsDialog2.dismiss(); }
                }
            });
            // The shown menu is kept so the callback and the Close button can dismiss it.
            optionsDialog2 = alert.show();

        } catch(Exception ex) {
            Log.e("onItemLongClick", "6", ex);
            progressHelper.logError("File/folder long click error 1: " + ex.getMessage() + ".");
        }
    }

    /**
     * The file options menu from showOptionsMenu; "withsel" replaces it with a new one.
     */
    AlertDialog optionsDialog2 = null;



    /**
     * Live edit observers from watchJobFiles; editList stops them and removes them by key.
     */
    ArrayList<FileChangeObserver> activeEdits = new ArrayList<FileChangeObserver>();






    AlertDialog editListDialog = null;
    AlertDialog actionDialog2 = null;
    ArrayList<DataList> editListItems = new ArrayList<DataList>();

    AlertDialog newFolderDialog = null;
    EditText newFolderNameField = null;

    AlertDialog newFileDialog = null;

    AlertDialog changePathDialog = null;
    EditText pathField = null;
    Spinner historySpinner;
    String[] historyArray;
    /**
     * The history shown in the manual-path spinner, reversed and with a placeholder at index 0.
     */
    public ArrayList<String> historyList = new ArrayList<String>();

    /**
     * Lists the running edit observers with their last upload time. The positive button stops and
     * removes the ticked ones, the neutral button stops and clears all, and tapping a row offers
     * remove, open or open as for that file. With no observers, an error message is shown instead.
     */
    public void editList() {
        try {
            progressHelper.log("Edit list: clicked.");
            editListItems.clear();
            // The empty case goes to the "list is empty" message.
            if (activeEdits.size() != 0) {
                for (FileChangeObserver fco : activeEdits) {
                    DataList tempDataList = new DataList();
                    // Each row gets a fresh 20-character id.
                    tempDataList.general_uniqueid = AppUtils.genUUID(20);
                    tempDataList._line1 = fco.fileEntry._DataRemoteaccountsFiles_file.getName();
                    // A lastUploaded of 0 means nothing uploaded yet and shows "-"; otherwise the
                    // time is formatted, and the file path goes on the next line.
                    if (fco.lastUploaded == 0)
                        tempDataList._line2 = getString(R.string.last_uploaded_) + " -" + "\n" + fco.fileEntry._DataRemoteaccountsFiles_file.getPath();
                    else
                        tempDataList._line2 = getString(R.string.last_uploaded_) + " " + AppUtils.readabletime(getActivity(), fco.lastUploaded) + "\n" + fco.fileEntry._DataRemoteaccountsFiles_file.getPath();
                    tempDataList._object1 = fco;
                    editListItems.add(tempDataList);
                }

                // Builds a checkbox list over editListItems.
                AlertDialog.Builder alertDialogBuilder = layoutHelper.createMultiSelectDialog(getActivity(), "Edit list", editListItems, 1, 1, 1, 1);
                alertDialogBuilder.setPositiveButton(R.string.remove_from_list,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                progressHelper.log("Edit list: selected.");
                                // Ticked observers are stopped, then every entry in activeEdits
                                // with the same key is removed.
                                Iterator<DataList> list = layoutHelper.pickerAdapter.selectedItems.iterator();
                                while (list.hasNext()) {
                                    DataList tempdl = list.next();
                                    FileChangeObserver fco = (FileChangeObserver) tempdl._object1;

                                    try {
                                        fco.stopWatching();
                                    } catch (Exception e) {
                                    }

                                    // Matching is by key, so duplicate entries for the same key
                                    // are all removed.
                                    Iterator<FileChangeObserver> it = activeEdits.iterator();
                                    while (it.hasNext()) {
                                        FileChangeObserver el = it.next();
                                        if (el.key.equals(fco.key)) {
                                            it.remove();
                                        }
                                    }
                                }
                                try {
                                    Toast.makeText(getActivity(), getString(R.string.removed), Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                }
                                if (editListDialog != null) {
                                    editListDialog.dismiss();
                                }
                            }
                        });
                // Clearing stops every observer before emptying the list, so none keeps running
                // after it is dropped.
                alertDialogBuilder.setNeutralButton(R.string.clear_list,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                progressHelper.log("Edit list: cleared.");
                                Iterator<FileChangeObserver> it = activeEdits.iterator();
                                while (it.hasNext()) {
                                    FileChangeObserver el = it.next();
                                    try {
                                        el.stopWatching();
                                    } catch (Exception e) {
                                    }
                                }

                                // After the clear, onLoad stops offering the active edit list.
                                activeEdits.clear();
                                if (editListDialog != null) {
                                    editListDialog.dismiss();
                                }
                            }
                        });
                alertDialogBuilder.setNegativeButton(getString(R.string.close),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                if (editListDialog != null) {
                                    editListDialog.dismiss();
                                }
                            }
                        });

                // layoutHelper.listView is the list just built by createMultiSelectDialog; row
                // taps open the action menu.
                layoutHelper.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                        // The tapped row is stored so the callback can read its observer later.
                        selectedItem = editListItems.get(position);
                        // str holds the labels shown and str2 the keys handed back. The two arrays
                        // must stay in the same order, because onResult compares against the
                        // keys.
                        String[] str = new String[]{getString(R.string.remove), getString(R.string.open), getString(R.string.open_as)};
                        String[] str2 = new String[]{"remove", "open", "open_as"};
                        ChooserCallback cb = new ChooserCallback() {
                            @Override
                            public void onChosen(int position) {

                            }

                            @Override
                            public void onResult(Object selected) {
                                try {
                                    String str = (String) selected;
                                    // The observer comes from the stored row, not from the ticked
                                    // items.
                                    FileChangeObserver fco = (FileChangeObserver) selectedItem._object1;


                                    if (str.equals("remove")) {
                                        progressHelper.log("Edit list: removed from list.");
                                        // Ticked rows with the same key are also removed from the
                                        // picker's selection after their observer is stopped.
                                        Iterator<DataList> list = layoutHelper.pickerAdapter.selectedItems.iterator();
                                        while (list.hasNext()) {
                                            DataList tempdl = list.next();
                                            FileChangeObserver el1 = (FileChangeObserver) tempdl._object1;
                                            if (el1.key.equals(fco.key)) {
                                                try {
                                                    fco.stopWatching();
                                                } catch (Exception e) {
                                                }
                                                list.remove();
                                            }

                                        }
                                        // The chosen observer is stopped and dropped from
                                        // activeEdits whether or not its row was ticked.
                                        try {
                                            fco.stopWatching();
                                        } catch (Exception e) {
                                        }
                                        Iterator<FileChangeObserver> it = activeEdits.iterator();
                                        while (it.hasNext()) {
                                            if (it.next().key.equals(fco.key)) {
                                                it.remove();
                                            }
                                        }
                                    } else if (str.equals("open")) {
                                        progressHelper.log("Edit list: open.");
                                        ArrayList<DataRemoteaccountsFiles> dratmp = new ArrayList<DataRemoteaccountsFiles>();
                                        // A copy of the watched file entry is wrapped in a new
                                        // list for the open job.
                                        dratmp.add((DataRemoteaccountsFiles) fco.fileEntry._DataRemoteaccountsFiles_file.clone());
                                        showProgress();
                                        service.startJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, dratmp, "filemanager", "open"));
                                    } else if (str.equals("open_as")) {
                                        progressHelper.log("Edit list: open as.");
                                        ArrayList<DataRemoteaccountsFiles> dratmp = new ArrayList<DataRemoteaccountsFiles>();
                                        dratmp.add((DataRemoteaccountsFiles) fco.fileEntry._DataRemoteaccountsFiles_file.clone());
                                        showProgress();
                                        service.startJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, dratmp, "filemanager", "openas"));
                                    }
                                } catch (Exception e) {
                                    progressHelper.log("Edit list error 2: " + e.getMessage() + ".");
                                }
                                // Both the edit list and the action menu close after any choice.
                                if (editListDialog != null) {
                                    editListDialog.dismiss();
                                }
                                if (actionDialog2 != null) {
                                    actionDialog2.dismiss();
                                }
                            }
                        };
                        int mm = R.string.action;
                        AlertDialog.Builder adb;
                        adb = layoutHelper.createListDialog(getActivity(), getString(mm), (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE), str, str2, cb);
                        adb.setNegativeButton(getString(R.string.close),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (actionDialog2 != null) {
                                            actionDialog2.dismiss();
                                        }
                                    }
                                });
                        actionDialog2 = adb.show();
                    }
                });

                editListDialog = alertDialogBuilder.show();
            } else {
                // Shown when there is nothing to list.
                AppUtils.showMessage(getActivity(), getString(R.string.error), getString(R.string.list_is_empty));
                progressHelper.log("Edit list: clicked.");
            }
        } catch (Exception e) {
            progressHelper.logError("Edit list error: " + e.getMessage() + ".");
        }
    }

    /**
     * Asks for a path, with the unique history offered as a spinner, and loads it with "full".
     */
    public void manualChangePath() {
        try {
            progressHelper.log("Manual change path: clicked.");
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle(R.string.change_directory);

            LinearLayout ll = layoutFactory.createVerticalLayout(getActivity());


            LinearLayout ll2 = layoutFactory.createVerticalLayout(getActivity());

            ScrollView sc = layoutFactory.createScrollView(getActivity());

            sc.addView(ll);
            ll2.addView(sc);


            // The history section is built only when there is history.
            if (fileManager.general_history_paths_unique != null && fileManager.general_history_paths_unique.size() != 0) {
                ll.addView(layoutFactory.createHeader(getActivity(), getString(R.string.history)));

                historySpinner = new Spinner(getActivity());

                // A clone is used so the placeholder and the reversal do not touch the manager's
                // list.
                historyList = (ArrayList) fileManager.general_history_paths_unique.clone();
                // The placeholder is added at the end, and the reversal moves it to index 0.
                // Example: ["/a","/b"] becomes ["Select","/b","/a"], newest first.
                historyList.add(getString(R.string.select));
                // After reversing, index 0 is the placeholder, which the listener ignores.
                Collections.reverse(historyList);
                historyArray = historyList.toArray(new String[0]);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, historyArray);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                historySpinner.setAdapter(adapter);
                ll.addView(historySpinner);

                historySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        // position 0 is the "select" placeholder
                        if (arg2 != 0) {
                            try {
                                // A history choice overwrites the path field; the user can still
                                // edit it before pressing Change.
                                pathField.setText(historyList.get(arg2));
                            } catch (Exception e) {
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

                ll.addView(layoutFactory.createSpacer(getActivity()));
            }

            ll.addView(layoutFactory.createHeader(getActivity(), getString(R.string.path)));

            // pathField must exist before the selection below, because selecting fires the
            // listener, which writes into it.
            pathField = layoutFactory.createEditText(getActivity(), fileManager.general_currentfolder);
            ll.addView(pathField);


            // Preselects the entry saved in general_temp_manualpath_historysel when it is in the
            // list; otherwise the placeholder stays.
            if (fileManager.general_history_paths_unique != null && fileManager.general_history_paths_unique.size() != 0) {
                for (int i = 0; i < historyArray.length; i++) {
                    // Exact string match; the placeholder only matches if the saved value equals
                    // its text.
                    if (historyArray[i].equals(fileManager.general_temp_manualpath_historysel)) {
                        historySpinner.setSelection(i);
                        break;
                    }
                }
            }

            alertDialogBuilder.setView(ll2);

            alertDialogBuilder.setPositiveButton(R.string.change,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The field text is passed unchanged, so an empty or edited path goes
                            // straight to pasteFromPath.
                            String temp = pathField.getText().toString();
                            progressHelper.log("Manual change path: " + temp + ".");
                            pasteFromPath(temp, "full");
                            if (changePathDialog != null) {
                                changePathDialog.dismiss();
                            }
                        }
                    });
            alertDialogBuilder.setNegativeButton(getString(R.string.close),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (changePathDialog != null) {
                                changePathDialog.dismiss();
                            }
                        }
                    });

            changePathDialog = alertDialogBuilder.show();
        } catch (Exception e) {
            progressHelper.logError("Manual change path error: " + e.getMessage() + ".");
        }
    }

    /**
     * Asks for a file type and a name, both prefilled from the last use, then starts a "newfile"
     * job in the current folder.
     */
    public void newFile() {
        // The defaults are type "file.txt" and name "newfile.%ext%".
        AlertDialog.Builder adb = dialogBuilder.newFileDialog(uiHelper.getPref("general_temp_newfile_type", "file.txt"), uiHelper.getPref("general_temp_newfile_name", "newfile.%ext%"));
        adb.setPositiveButton(getString(R.string.create),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // The selected spinner position indexes fileTypeNames, so that array and
                            // the spinner entries must have the same order and length.
                            String hier0 = dialogBuilder.fileTypeNames[dialogBuilder.fileTypeSpinner.getSelectedItemPosition()];
                            // The name text is saved and sent as typed, placeholders included.
                            String hier1 = dialogBuilder.newFileNameEdit.getText().toString();
                            progressHelper.log("New file: " + hier0 + " / " + hier1);

                            // Both choices are saved before the job starts, so they are kept even
                            // if starting fails.
                            uiHelper.setPref("general_temp_newfile_name", hier1);
                            uiHelper.setPref("general_temp_newfile_type", hier0);

                            // showProgress is called before every startJob in this class.
                            showProgress();

                            // The file list is empty because the job only needs the current folder
                            // from fileManager plus the name and type.
                            DataJob dataJob = TransferUtils.createJob(fileManager, new ArrayList<DataRemoteaccountsFiles>(), "filemanager", "newfile");
                            dataJob._DataJobPart_array_1.get(0)._newfile_name = hier1;
                            dataJob._DataJobPart_array_1.get(0)._newfile_type = hier0;
                            service.startJob(fileManager, filemanagerSettings, dataJob);
                        } catch (Exception e) {
                            progressHelper.log("New file error 1: " + e.getMessage() + ".");
                        }
                        if (newFileDialog != null) {
                            newFileDialog.dismiss();
                        }
                    }
                });
        adb.setNegativeButton(getString(R.string.close),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (newFileDialog != null) {
                            newFileDialog.dismiss();
                        }
                    }
                });
        newFileDialog = adb.show();

    }

    /**
     * Asks for a folder name and starts a "newfolder" job in the current folder. The default
     * "%year%%month%%day%" is replaced by the last name used.
     */
    public void newFolder() {
        try {
            progressHelper.log("New folder: clicked.");
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle(getString(R.string.new_folder));


            LinearLayout ll = layoutFactory.createVerticalLayout(getActivity());
            LinearLayout ll2 = layoutFactory.createVerticalLayout(getActivity());

            ScrollView sc = layoutFactory.createScrollView(getActivity());

            sc.addView(ll);
            ll2.addView(sc);

            ll.addView(layoutFactory.createHeader(getActivity(), getString(R.string.name)));

            LayoutInflater newtaskLayoutInflater = LayoutInflater.from(getActivity());
            View newtaskView = newtaskLayoutInflater.inflate(R.layout.part_edittextbutton1, ll, false);
            newFolderNameField = (EditText) newtaskView.findViewById(R.id.EditText01);
            // The last name used is kept as a preference and prefilled next time.
            newFolderNameField.setText(uiHelper.getPref("general_temp_newfolder_name", "%year%%month%%day%"));
            ((Button) newtaskView.findViewById(R.id.Button01)).setText(getString(R.string.help));
            ((Button) newtaskView.findViewById(R.id.Button01)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AppUtils.showMessage(getActivity(), getString(R.string.information), getString(R.string.following_vars_will_be_replaced) + "\n\n" +
                            "%year%" + "\n" +
                            "%month%" + "\n" +
                            "%day%" + "\n" +

                            "%hour%" + "\n" +
                            "%minute%" + "\n" +
                            "%second%" + "\n" +

                            "%dayofyear%" + "\n" +

                            "%millisecond%" + "\n" +

                            "%weekofyear%" + "\n" +

                            "%incrementalcounter%" + "\n" +

                            "%android_id%" + "\n" +
                            "%unique_id_user_generated%");

                }
            });
            ll.addView(newtaskView);

            alertDialogBuilder.setView(ll2);

            alertDialogBuilder.setPositiveButton(getString(R.string.create),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                String temp = newFolderNameField.getText().toString();
                                progressHelper.log("New folder name: " + temp + ".");
                                // The name is saved before the job is created.
                                uiHelper.setPref("general_temp_newfolder_name", temp);

                                showProgress();

                                // Like newFile, the job carries no files, only the folder name on
                                // its first part.
                                DataJob dataJob = TransferUtils.createJob(fileManager, new ArrayList<DataRemoteaccountsFiles>(), "filemanager", "newfolder");
                                dataJob._DataJobPart_array_1.get(0)._newfolder_name = temp;
                                service.startJob(fileManager, filemanagerSettings, dataJob);
                            } catch (Exception e) {
                                progressHelper.log("New folder error 2: " + e.getMessage() + ".");
                            }
                            if (newFolderDialog != null) {
                                newFolderDialog.dismiss();
                            }
                        }
                    });
            alertDialogBuilder.setNegativeButton(getString(R.string.close),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (newFolderDialog != null) {
                                newFolderDialog.dismiss();
                            }
                        }
                    });

            newFolderDialog = alertDialogBuilder.show();
        } catch (Exception e) {
            progressHelper.logError("New folder error: " + e.getMessage() + ".");
        }
    }




	
	AlertDialog sortDialog = null;
	ArrayList<String> sortLabels = new ArrayList<String>();
	ArrayList<String> sortValues = new ArrayList<String>();
	AlertDialog settingsDialog = null;
	
	/**
	 * Handles a long press on a breadcrumb according to settings_filemanager_path_longclick. Any
	 * value not listed does a full refresh.
	 */
	public void handlePathLongClick(){
		if(fileManager._DataFilemanagerSettings.settings_filemanager_path_longclick.equals("nothing")){
			
		}else if(fileManager._DataFilemanagerSettings.settings_filemanager_path_longclick.equals("optionslist")){
    		// Exceptions from the menu and from folder up are swallowed here, since the click
    		// listener cannot throw.
    		try {onLoad();} catch (Exception e) {}
    		
		}else if(fileManager._DataFilemanagerSettings.settings_filemanager_path_longclick.equals("folderup")){
			try {getTitleText();} catch (Exception e) {}

		}else if(fileManager._DataFilemanagerSettings.settings_filemanager_path_longclick.equals("togglehiddenfiles")){
			if(fileManager._DataFilemanagerSettings.settings_filemanager_hiddenfiles.equals("hide")){
				fileManager._DataFilemanagerSettings.settings_filemanager_hiddenfiles = "show";
				loadFiles(null, "nochangedir|noloadlist");
			}else{
				fileManager._DataFilemanagerSettings.settings_filemanager_hiddenfiles = "hide";
				loadFiles(null, "nochangedir|noloadlist");
			}

		}else if(fileManager._DataFilemanagerSettings.settings_filemanager_path_longclick.equals("togglegridlist")){
			scrollPositions.clear();
			// Same list/grid rule as onRefresh: list when the view is grid or the device is below
			// API 11.
			if(fileManager._DataFilemanagerSettings.settings_filemanager_listgrid.equals("grid") || Build.VERSION.SDK_INT < 11){
				fileManager._DataFilemanagerSettings.settings_filemanager_listgrid = "list";
				viewFlipper.setDisplayedChild(0);
				loadFiles(null, "nochangedir|noloadlist");
			}else{
				fileManager._DataFilemanagerSettings.settings_filemanager_listgrid = "grid";
				viewFlipper.setDisplayedChild(1);
				loadFiles(null, "nochangedir|noloadlist");
			}
			
		}else if(fileManager._DataFilemanagerSettings.settings_filemanager_path_longclick.equals("toggleselectmultiple")){
			if(fileManager._DataFilemanagerSettings.settings_filemanager_multiselect.equals("single")){
				fileManager._DataFilemanagerSettings.settings_filemanager_multiselect = "multiple";
				loadFiles(null, "nochangedir|noloadlist");
			}else{
				fileManager._DataFilemanagerSettings.settings_filemanager_multiselect = "single";
				loadFiles(null, "nochangedir|noloadlist");
			}
			
		}else if(fileManager._DataFilemanagerSettings.settings_filemanager_path_longclick.equals("manualchangepath")){
			manualChangePath();
			
		}else if(fileManager._DataFilemanagerSettings.settings_filemanager_path_longclick.equals("sort")){
			showSortDialog();
			
		}else if(fileManager._DataFilemanagerSettings.settings_filemanager_path_longclick.equals("serverstatus")){
			showServerStatus();
			
		}else if(fileManager._DataFilemanagerSettings.settings_filemanager_path_longclick.equals("showinformation")){
			showDetails(currentFiles);
			
		}else if(fileManager._DataFilemanagerSettings.settings_filemanager_path_longclick.equals("refresh")){
			ThumbnailLoader.INSTANCE.clearCache();
			gridAdapter = null;
			gridView.setAdapter(gridAdapter);
			listAdapter = null;
			listView.setAdapter(listAdapter);
			loadFiles(null, "nochangedir");
			
		}else if(fileManager._DataFilemanagerSettings.settings_filemanager_path_longclick.equals("deletetab")){
			if(getParentFragment() instanceof FileManagerTabsFragment)
				((FileManagerTabsFragment)getParentFragment()).removeCurrentTab(true);
		}else{
			// The fallback is the same full refresh as "refresh".
			ThumbnailLoader.INSTANCE.clearCache();
			gridAdapter = null;
			gridView.setAdapter(gridAdapter);
			listAdapter = null;
			listView.setAdapter(listAdapter);
			loadFiles(null, "nochangedir");
		}
	}
	
	Thread serverStatusThread = null;
	ArrayList<DataOther> serverInfoItems;
	LinearLayout serverInfoLayout;
	AlertDialog serverStatusDialog = null;
	/**
	 * Shows a server information dialog with a loading text, then fills it from a worker thread.
	 * Four rows (a general title, the tab name, the account type, the current folder) are put
	 * before the client's getInfoList rows.
	 */
	public void showServerStatus(){
		// check if connected to server
		try{if(!taskRunner.isInitialized())return;}catch(Exception e){}
		// Nothing is shown when the client is not initialized; if that check throws, the dialog is
		// shown anyway.
		try{
			progressHelper.log("Server status: clicked.");
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()); 
			builder.setTitle(getString(R.string.server_information)); 
			
			serverInfoLayout = layoutFactory.createLinearLayout(getActivity());
			LinearLayout lmain = layoutFactory.createLinearLayout(getActivity());
			
			ScrollView s = layoutFactory.createScrollView(getActivity());
			s.addView(serverInfoLayout);

			lmain.addView(s);

			// The dialog opens at once with a loading line that the posted runnable replaces.
			serverInfoLayout.addView(layoutFactory.createTextView(getActivity(),getString(R.string.loading)+"..."));
			
			builder.setView(lmain);
			builder.setNegativeButton(getString(R.string.close), 
				new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int whichButton) {
						if(serverStatusDialog!=null)
							serverStatusDialog.dismiss();
					} 
				} 
			); 
			// The dialog is shown before the thread starts, so the user sees it even while the
			// client is slow.
			serverStatusDialog = builder.show();
			progressHelper.log("Server status: done.");

			// The field holds the latest status thread.
			serverStatusThread = new Thread(new Runnable() {
				public void run() {
					try{
						progressHelper.log("Server status thread: loading.");
						progressHelper.log("Server status thread: getting information.");
						// The client's list is extended in place with the header rows below.
						serverInfoItems = taskRunner.getInfoList();

						// Inserting at indexes 0 to 3 puts the general title and the three rows
						// ahead of the client's own rows.
						DataOther item = new DataOther();
						item._generalinfo_istitle = true;
						item._generalinfo_key = getString(R.string.general);
						item._generalinfo_value = "";
						serverInfoItems.add(0, item);

						item = new DataOther();
						item._generalinfo_istitle = false;
						item._generalinfo_key = getString(R.string.name);
						item._generalinfo_value = fileManager.general_tab_name;
						serverInfoItems.add(1, item);
						
						item = new DataOther();
						item._generalinfo_istitle = false;
						item._generalinfo_key = getString(R.string.type);
						item._generalinfo_value = fileManager._DataRemoteaccounts.general_remoteaccounttype;
						serverInfoItems.add(2, item);

						item = new DataOther();
						item._generalinfo_istitle = false;
						item._generalinfo_key = getString(R.string.current_directory);
						item._generalinfo_value = fileManager.general_currentfolder;
						serverInfoItems.add(3, item);
					
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								try{
									serverInfoLayout.removeAllViews();
									boolean first = true;
									// Rendering matches loadProperties, but uses dividers instead
									// of separators between titles.
									for (DataOther item : serverInfoItems) {
										try{
											if(!item._generalinfo_isdisplay)
												continue;
											if(item._generalinfo_key == null) item._generalinfo_key = "";
											if(item._generalinfo_value == null) item._generalinfo_value = "";
											// Every title after the first gets a divider above it.
											if(item._generalinfo_istitle){
												if(!first){
													serverInfoLayout.addView(layoutFactory.createDivider(getActivity()));
												}
												first = false;
												serverInfoLayout.addView(layoutFactory.createTitle(getActivity(),item._generalinfo_key));
												continue;
											}else{
												// An empty key gives a plain text line; otherwise a
												// label/value row.
												if(item._generalinfo_key == null || item._generalinfo_key.equals(""))
													serverInfoLayout.addView(layoutFactory.createTextView(getActivity(),item._generalinfo_value));
												else
													serverInfoLayout.addView(createTextRow(getActivity(),item._generalinfo_key,item._generalinfo_value));
											}
											progressHelper.log("Server status thread: done.");
										}catch(Exception er){
										}
									}
								}catch(Exception e1){
									progressHelper.logError("Server status thread error 2: "+e1.getMessage()+".");
								}
							}
						});
					}catch(Exception e2){
						Log.e("getServerInformation", "getServerInformation1", e2);

						progressHelper.logError("Server status thread error 1: "+e2.getMessage()+".");
						
						lastError = e2.getMessage();
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								AppUtils.showAlert(getActivity(), "Error", lastError);
							}
						});
					}
				}
			});
			serverStatusThread.start();
		}catch(Exception e){
			Log.e("didServerStatusClick", "err", e);
			progressHelper.logError("Server status error: "+e.getMessage()+".");
		}
	}
	
	/**
	 * Shows the pane settings editor. Save decides whether a reload is needed by comparing the
	 * edited values with the current ones, then applies them to the current settings object.
	 */
	public void showSettingsDialog (){
		AlertDialog.Builder aa = dialogBuilder.filemanagerSettingsDialog(fileManager._DataFilemanagerSettings);
		aa.setPositiveButton(getString(R.string.save), 
			new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int whichButton) {
					// A throwaway object is filled from the dialog only for comparing, before the
					// real settings change.
					DataFilemanagerSettings _DataFilemanagerSettings = new DataFilemanagerSettings();
					// applyFilemanagerSettings copies the dialog's values into the given object;
					// here it fills the comparison copy.
					dialogBuilder.applyFilemanagerSettings(_DataFilemanagerSettings);
					
					boolean reloaddata = false;
					// A list/grid change flips the view at once and drops the saved scroll
					// positions.
					if(!fileManager._DataFilemanagerSettings.settings_filemanager_listgrid.equals(_DataFilemanagerSettings.settings_filemanager_listgrid)){
						if(_DataFilemanagerSettings.settings_filemanager_listgrid.equals("grid") && Build.VERSION.SDK_INT >= 11){
							viewFlipper.setDisplayedChild(1);
						}else
							viewFlipper.setDisplayedChild(0);

						// A new view type makes old positions useless, so they are cleared.
						scrollPositions.clear();
						reloaddata = true;
					}
					if(!fileManager._DataFilemanagerSettings.settings_filemanager_hiddenfiles.equals(_DataFilemanagerSettings.settings_filemanager_hiddenfiles))
						reloaddata = true;
					if(!fileManager._DataFilemanagerSettings.settings_filemanager_multiselect.equals(_DataFilemanagerSettings.settings_filemanager_multiselect))
						reloaddata = true;
					if(!fileManager._DataFilemanagerSettings.settings_filemanager_sort.equals(_DataFilemanagerSettings.settings_filemanager_sort))
						reloaddata = true;
					if(!fileManager._DataFilemanagerSettings.settings_filemanager_sort_folders.equals(_DataFilemanagerSettings.settings_filemanager_sort_folders))
						reloaddata = true;

					if(!fileManager._DataFilemanagerSettings.settings_filemanager_listdata_type.equals(_DataFilemanagerSettings.settings_filemanager_listdata_type))
						reloaddata = true;
					// A "custom" list data type always reloads, even when it did not change.
					if(_DataFilemanagerSettings.settings_filemanager_listdata_type.equals("custom"))
						reloaddata = true;
					
					
					// assign
					DataFilemanagerSettings currentSettings = fileManager._DataFilemanagerSettings;
					// The dialog's values are then written into the object fileManager already
					// holds.
					dialogBuilder.applyFilemanagerSettings(currentSettings);
					fileManager._DataFilemanagerSettings = currentSettings;
					
					// A reload drops thumbnails and both adapters, then rebuilds from the cached
					// listing without listing again.
					if(reloaddata){
						ThumbnailLoader.INSTANCE.clearCache();
						gridAdapter = null;
						gridView.setAdapter(gridAdapter);
						listAdapter = null;
						listView.setAdapter(listAdapter);
						loadFiles(null, "nochangedir|noloadlist");
					}
					if(settingsDialog!=null)
						settingsDialog.dismiss();
				} 
			} 
		); 
		aa.setNegativeButton(getString(R.string.close), 
			new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int whichButton) {
					if(settingsDialog!=null)
						settingsDialog.dismiss();
				} 
			} 
		); 
		settingsDialog  = aa.show();
	}
	
	
	// ************************************************************
	// ************************* SORT *****************************
	// ************************************************************
	public void showSortDialog(){
		// The eight sort keys must match the strings the loadFiles comparator tests; labels and
		// keys are added in pairs.
		try{
			progressHelper.log("Sort clicked.");
			sortLabels.clear();
			sortValues.clear();
			
			// Each label fills "%item%" in the shared "ascending %item%" or "descending %item%"
			// text.
			sortLabels.add(getString(R.string.asc_x).replace("%item%", getString(R.string.name)));
			sortValues.add("nameasc");
			sortLabels.add(getString(R.string.desc_x).replace("%item%", getString(R.string.name)));
			sortValues.add("namedesc");
			sortLabels.add(getString(R.string.asc_x).replace("%item%", getString(R.string.edited)));
			sortValues.add("editedasc");
			sortLabels.add(getString(R.string.desc_x).replace("%item%", getString(R.string.edited)));
			sortValues.add("editeddesc");
			sortLabels.add(getString(R.string.asc_x).replace("%item%", getString(R.string.size)));
			sortValues.add("sizeasc");
			sortLabels.add(getString(R.string.desc_x).replace("%item%", getString(R.string.size)));
			sortValues.add("sizedesc");
			sortLabels.add(getString(R.string.asc_x).replace("%item%", getString(R.string.folders)));
			sortValues.add("foldersasc");
			sortLabels.add(getString(R.string.desc_x).replace("%item%", getString(R.string.folders)));
			sortValues.add("foldersdesc");
 
			ChooserCallback s = new ChooserCallback(){
				@Override
				public void onChosen(int index) {}
				@Override
				public void onResult(Object value) {
					try{
						String selected = (String)value;
						
						progressHelper.log("Sort clicked selected: '"+selected+"'.");
						// The chosen key is stored as is, and the cached listing is sorted again
						// without listing from the server.
						fileManager._DataFilemanagerSettings.settings_filemanager_sort = selected;
						loadFiles(null, "nochangedir|noloadlist");
					}catch(Exception e){
						progressHelper.logError("Sort error 2: "+e.getMessage()+".");
					}
					if(sortDialog!=null)
						sortDialog.dismiss();
				}
			};
			
			AlertDialog.Builder aa = layoutHelper.createListDialog(getActivity(), getString(R.string.sort), getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE, sortLabels, sortValues, s);
			aa.setNegativeButton(getString(R.string.close), 
				new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int whichButton) {
						if(sortDialog!=null)
							sortDialog.dismiss();
					} 
				} 
			); 
			sortDialog = aa.show();
		}catch(Exception e){
			progressHelper.logError("Sort click error: "+e.getMessage()+".");
		}
	}
	
	
	/**
	 * Handles a tap on a row, using the same currentFiles position as the adapter.
	 */
	final class FileClickListener implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> c, View view, int position, long l) {
			// The position indexes currentFiles, which the active adapter shows.
			DataRemoteaccountsFiles file = currentFiles.get(position);
			ArrayList<DataRemoteaccountsFiles> tFiles = new ArrayList<DataRemoteaccountsFiles>();
			tFiles.add(file);

			try{
				if(file.isFile())
					progressHelper.log("Handle file click: '"+file.getPath()+"'.");
				else
					progressHelper.log("Handle folder click: '"+file.getPath()+"'.");
				
				// In multi-select mode the tap only toggles the row's checkbox; it neither opens
				// nor loads.
				if(busy){
					// The checkbox exists only in the "_check" layouts; rows without one ignore
					// the tap.
					CheckBox cb = (CheckBox)view.findViewById(R.id.selectboxitem);
					if(cb != null)
						cb.setChecked(!cb.isChecked());
				}else if(file.isDirectory()) {
					// The spinner is shown here, and loadFiles shows it again.
					showProgress();
					// Folders load with "full", so the client changes into them.
					loadFiles(file, "full");
	            } else if(file.isFile()) {
	            	// Files go to handleItemClick according to the item-click setting; entries
	            	// that are neither file nor folder get no action.
	            	handleItemClick(tFiles);
	            }
			}catch(Exception e){
				progressHelper.logError("Handle file/folder click error: "+e.getMessage()+".");
			}
		}
		
	}

	
	
	
	/**
	 * Receives scan progress from FileListState and shows it in calculateLayout.
	 */
	class ScanProgressListener implements FileListState.ProgressListener {
		@Override
		public void onProgress(final boolean scanning, final int files, final int folders, final long size) {
			// The UI is updated on the UI thread, whatever thread the scan calls from.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Each update replaces the box's content, so the Calculate button disappears
					// with the first report, followed by the scanning flag, the file and folder
					// counts, and the size.
					calculateLayout.removeAllViews();
					if (scanning) {
						calculateLayout.addView(createTextRow(getActivity(), getString(R.string.scanning), getString(R.string.yes)));
					} else {
						calculateLayout.addView(createTextRow(getActivity(), getString(R.string.scanning), getString(R.string.no)));
					}
					calculateLayout.addView(createTextRow(getActivity(), getString(R.string.files), files + ""));
					calculateLayout.addView(createTextRow(getActivity(), getString(R.string.folders), folders + ""));
					calculateLayout.addView(createTextRow(getActivity(), getString(R.string.size), FileUtils.formatSize(size) + ""));
				}
			});
		}
	}
	


}
