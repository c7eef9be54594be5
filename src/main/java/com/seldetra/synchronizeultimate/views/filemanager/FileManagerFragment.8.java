package com.seldetra.synchronizeultimate.views.filemanager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ViewFlipper;
import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.adapters.FileListAdapter;
import com.seldetra.synchronizeultimate.sync.TransferUtils;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.ThumbnailLoader;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJob;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataWorkerThread;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * One file manager tab: reacts to the configured tab-click action and builds the split, wipe,
 * touch and truncate dialogs that start jobs on the files passed in.
 */
public class FileManagerFragment extends FileManagerTabFragment {

    ViewFlipper viewFlipper;
    ListView listView;
    GridView gridView;
    HorizontalScrollView breadcrumbScroll;


    ArrayList<DataRemoteaccountsFiles> currentFiles = new ArrayList<DataRemoteaccountsFiles>();
    ArrayList<DataRemoteaccountsFiles> selectedFiles = new ArrayList<DataRemoteaccountsFiles>();
    ArrayList<DataRemoteaccountsFiles> clipboardFiles = new ArrayList<DataRemoteaccountsFiles>();
    ArrayList<DataRemoteaccountsFiles> pendingFiles = null;


    DataRemoteaccountsFiles selectedFile = null;

    HashMap<String, Integer> scrollPositions = new HashMap<String, Integer>();

    boolean busy = false;


    FileListAdapter listAdapter = null;
    FileListAdapter gridAdapter = null;


    /**
     * Each field keeps the dialog last shown by its method so the button listeners can dismiss it;
     * it stays null until that method has run once.
     */
    AlertDialog touchDialog = null;
    AlertDialog wipeDialog = null;
    AlertDialog splitDialog = null;


    @Override
    public void onRefresh() throws Exception {
        // Dispatches on the stored tab-click setting; "nothing" is deliberately left empty.
        if (filemanager._DataFilemanagerSettings.settings_filemanager_selected_tab_click.equals("nothing")) {
            // do really nothing!

        } else if (filemanager._DataFilemanagerSettings.settings_filemanager_selected_tab_click.equals("optionslist")) {
            onLoad();

        } else if (filemanager._DataFilemanagerSettings.settings_filemanager_selected_tab_click.equals("folderup")) {
            getTitleText();

        } else if (filemanager._DataFilemanagerSettings.settings_filemanager_selected_tab_click.equals("togglehiddenfiles")) {
            if (filemanager._DataFilemanagerSettings.settings_filemanager_hiddenfiles.equals("hide")) {
                filemanager._DataFilemanagerSettings.settings_filemanager_hiddenfiles = "show";
                loadFiles(null, "nochangedir|noloadlist");
            } else {
                filemanager._DataFilemanagerSettings.settings_filemanager_hiddenfiles = "hide";
                loadFiles(null, "nochangedir|noloadlist");
            }

        } else if (filemanager._DataFilemanagerSettings.settings_filemanager_selected_tab_click.equals("togglegridlist")) {
            // Saved scroll positions are dropped on a layout switch, so none is restored into the
            // other view.
            scrollPositions.clear();
            // Below Honeycomb the toggle always lands on list, so grid can never be chosen there.
            if (filemanager._DataFilemanagerSettings.settings_filemanager_listgrid.equals("grid") || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                filemanager._DataFilemanagerSettings.settings_filemanager_listgrid = "list";
                // Child 0 of the flipper is the list and child 1 the grid; the layout must keep
                // that order.
                viewFlipper.setDisplayedChild(0);
                loadFiles(null, "nochangedir|noloadlist");
            } else {
                filemanager._DataFilemanagerSettings.settings_filemanager_listgrid = "grid";
                viewFlipper.setDisplayedChild(1);
                loadFiles(null, "nochangedir|noloadlist");
            }

        } else if (filemanager._DataFilemanagerSettings.settings_filemanager_selected_tab_click.equals("toggleselectmultiple")) {
            if (filemanager._DataFilemanagerSettings.settings_filemanager_multiselect.equals("single")) {
                filemanager._DataFilemanagerSettings.settings_filemanager_multiselect = "multiple";
                loadFiles(null, "nochangedir|noloadlist");
            } else {
                filemanager._DataFilemanagerSettings.settings_filemanager_multiselect = "single";
                loadFiles(null, "nochangedir|noloadlist");
            }

        } else if (filemanager._DataFilemanagerSettings.settings_filemanager_selected_tab_click.equals("manualchangepath")) {
            manualChangePath();


        } else if (filemanager._DataFilemanagerSettings.settings_filemanager_selected_tab_click.equals("sort")) {
            showSortDialog();
        } else if (filemanager._DataFilemanagerSettings.settings_filemanager_selected_tab_click.equals("serverstatus")) {
            showServerStatus();

        } else if (filemanager._DataFilemanagerSettings.settings_filemanager_selected_tab_click.equals("showinformation")) {

            showDetails(currentFiles);

        } else if (filemanager._DataFilemanagerSettings.settings_filemanager_selected_tab_click.equals("refresh")) {
            // Thumbnails and both adapters are dropped before reloading, so the views are rebuilt
            // instead of reusing the old adapters and cached images.
            ThumbnailLoader.INSTANCE.clearCache();
            gridAdapter = null;
            gridView.setAdapter(gridAdapter);
            listAdapter = null;
            listView.setAdapter(listAdapter);

            // Unlike the toggles above, this reload omits "noloadlist".
            loadFiles(null, "nochangedir");

        } else if (filemanager._DataFilemanagerSettings.settings_filemanager_selected_tab_click.equals("deletetab")) {
            // The tab is removed only when w() is a FileManagerTabsFragment; otherwise this action
            // does nothing.
            if (w() instanceof FileManagerTabsFragment) {
                ((FileManagerTabsFragment) w()).removeCurrentTab(true);
            }

        } else {
            // Any value not matched above falls back to onLoad(), as "optionslist" does.
            onLoad();

        }
    }

    public void showSplitDialog(final ArrayList<DataRemoteaccountsFiles> files) {
        AlertDialog.Builder builder = dialogBuilder.splitDialog();
        builder.setPositiveButton(a(R.string.set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    progressHelper.log("Split");
                    showProgress();

                    DataJob splitJob = TransferUtils.createJob(filemanager, files, "filemanager", "rootsplit");

                    String spliton = "sizebytes";
                    // Spinner positions 0, 1 and 2 map to "sizebytes", "lines" and "chunks", so
                    // this order must match the spinner entries; any other position keeps
                    // "sizebytes".
                    if (dialogBuilder.splitTypeSpinner.getSelectedItemPosition() == 0) {
                        spliton = "sizebytes";
                    } else if (dialogBuilder.splitTypeSpinner.getSelectedItemPosition() == 1) {
                        spliton = "lines";
                    } else if (dialogBuilder.splitTypeSpinner.getSelectedItemPosition() == 2) {
                        spliton = "chunks";
                    }

                    // The split settings are written only to the first job part.
                    splitJob._DataJobPart_array_1.get(0)._split_spliton = spliton;
                    // An empty or non-numeric amount makes parseFloat throw; the catch below only
                    // logs it, and the dialog is still dismissed.
                    splitJob._DataJobPart_array_1.get(0)._split_amount = Float.parseFloat(dialogBuilder.splitSizeEdit.getText().toString());

                    service.startJob(filemanager, filemanagerSettings, splitJob);

                } catch (Exception e) {
                    progressHelper.log("Split error 1: " + e.getMessage() + ".");
                }

                // The dialog is dismissed whether the job started or an exception was logged.
                if (splitDialog != null) {
                    splitDialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(a(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (splitDialog != null) {
                    splitDialog.dismiss();
                }
            }
        });

        splitDialog = builder.show();
    }

    public void showWipeDialog(final ArrayList<DataRemoteaccountsFiles> files) {
        AlertDialog.Builder builder = dialogBuilder.wipeDialog();
        builder.setPositiveButton(a(R.string.set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    progressHelper.log("Wipe");
                    showProgress();

                    DataJob wipeJob = TransferUtils.createJob(filemanager, files, "filemanager", "rootwipe");
                    // The wipe options are written only to the first job part, taken from the two
                    // check boxes.
                    wipeJob._DataJobPart_array_1.get(0)._wipe_recursive = dialogBuilder.wipeRecursiveCheck.isChecked();
                    wipeJob._DataJobPart_array_1.get(0)._wipe_quick = dialogBuilder.wipeQuickCheck.isChecked();

                    service.startJob(filemanager, filemanagerSettings, wipeJob);

                } catch (Exception e) {
                    progressHelper.log("Wipe error 1: " + e.getMessage() + ".");
                }

                if (wipeDialog != null) {
                    wipeDialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(a(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (wipeDialog != null) {
                    wipeDialog.dismiss();
                }
            }
        });

        wipeDialog = builder.show();
    }

    public void showTouchDialog(final ArrayList<DataRemoteaccountsFiles> files) {
        // The dialog gets a copy of the history list, so the remove and add calls in the listener
        // do not alter the list it was built from.
        ArrayList<String> LAO = (ArrayList<String>) filemanager.general_history_touch_time.clone();

        AlertDialog.Builder builder = dialogBuilder.touchDialog(LAO);
        builder.setPositiveButton(a(R.string.set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    progressHelper.log("Touch");

                    final String timer = dialogBuilder.touchTimeEdit.getText().toString();

                    showProgress();

                    DataJob touchJob = TransferUtils.createJob(filemanager, files, "filemanager", "touch");

                    try {
                        // A parse failure shows an alert and returns at once, so the history is
                        // not updated, no job starts and the explicit dismiss below is skipped.
                        Date dt = dialogBuilder.dateFormat.parse(timer);
                        touchJob._DataJobPart_array_1.get(0)._touch_time1 = dt.getTime();
                    } catch (Exception e) {
                        AppUtils.showAlert(f(), a(R.string.error), a(R.string.data_not_formatted_ok));
                        return;
                    }


                    // Removing and re-adding moves an already used time to the end, so the history
                    // holds no duplicates and the latest entry comes last.
                    if (filemanager.general_history_touch_time.contains(timer)) {
                        filemanager.general_history_touch_time.remove(timer);
                    }
                    filemanager.general_history_touch_time.add(timer);

                    touchJob._DataJobPart_array_1.get(0)._touch_accesstime = dialogBuilder.accessTimeCheck.isChecked();
                    touchJob._DataJobPart_array_1.get(0)._touch_modifiedtime = dialogBuilder.modificationTimeCheck.isChecked();
                    touchJob._DataJobPart_array_1.get(0)._touch_createdtime = dialogBuilder.createdTimeCheck.isChecked();
                    touchJob._DataJobPart_array_1.get(0)._touch_recursively = dialogBuilder.touchRecursiveCheck.isChecked();

                    service.startJob(filemanager, filemanagerSettings, touchJob);

                } catch (Exception e) {
                    progressHelper.log("Touch error 1: " + e.getMessage() + ".");
                }

                if (touchDialog != null) {
                    touchDialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(a(R.string.close), new DialogInterface.OnClickListener() {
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
        // Checks are by prefix in this order: "phpscript1" offers access time only, "sftp1" offers
        // no time option, "smb1" offers modified and created time, and every other type offers
        // modified and access time.
        if (filemanager._DataRemoteaccounts.general_remoteaccounttype.startsWith("phpscript1")) {
            dialogBuilder.accessTimeCheck.setVisibility(View.VISIBLE);
        } else if (filemanager._DataRemoteaccounts.general_remoteaccounttype.startsWith("sftp1")) {

        } else if (filemanager._DataRemoteaccounts.general_remoteaccounttype.startsWith("smb1")) {
            dialogBuilder.modificationTimeCheck.setVisibility(View.VISIBLE);
            dialogBuilder.createdTimeCheck.setVisibility(View.VISIBLE);
        } else {
            dialogBuilder.modificationTimeCheck.setVisibility(View.VISIBLE);
            dialogBuilder.accessTimeCheck.setVisibility(View.VISIBLE);
        }

        // The stored reference is what both button listeners dismiss.
        touchDialog = builder.show();
    }


    @Override
    public void hideProgress() {
        // keep the progress visible while a worker of this tab is still running
        for (DataWorkerThread worker : service.workerThreads) {
            // A worker holds the progress open only while its future is unfinished and its job
            // belongs to this tab; finished workers and workers of other tabs are ignored.
            if (!worker._futuredata.isDone() && filemanager.general_tab_uniqueid.equals(worker._ClassWorkerThreadFileManager.job._DataFilemanager_1.general_tab_uniqueid)) {
                return;
            }
        }
        super.hideProgress();
    }



    public void showTruncateDialog(final ArrayList<DataRemoteaccountsFiles> files) {
        new AlertDialog.Builder(f()).setTitle(a(R.string.truncate)).setMessage(R.string.are_you_sure).setPositiveButton(a(R.string.truncate),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            showProgress();
                            // Any exception while creating or starting the job is caught and
                            // dropped without a log entry.
                            service.startJob(filemanager, filemanagerSettings, TransferUtils.createJob(filemanager, files, "filemanager", "truncate"));
                        } catch (Exception e) {
                        }
                    }
                }).setNegativeButton(a(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create().show();
    }



}
