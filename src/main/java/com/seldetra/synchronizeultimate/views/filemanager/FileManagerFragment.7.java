package com.seldetra.synchronizeultimate.views.filemanager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.sync.TransferUtils;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJob;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import java.util.ArrayList;

public class FileManagerFragment extends FileManagerTabFragment {

    ArrayList<DataRemoteaccountsFiles> currentFiles = new ArrayList<DataRemoteaccountsFiles>();
    ArrayList<DataRemoteaccountsFiles> clipboardFiles = new ArrayList<DataRemoteaccountsFiles>();
    DataRemoteaccountsFiles selectedFile = null;
    /**
     * Holds the most recently started folder-up thread.
     */
    Thread folderUpThread = null;
    /**
     * Carries the last folder-up error message from the worker thread to the UI runnable.
     */
    String lastError = "";

    /**
     * Each dialog is kept so its own button handlers can dismiss it. The field is null until the
     * first show.
     */
    AlertDialog installDialog = null;
    AlertDialog uninstallDialog = null;
    AlertDialog permissionsDialog = null;
    AlertDialog ownershipDialog = null;
    AlertDialog combineDialog = null;
    AlertDialog duplicateDialog = null;
    AlertDialog renameDialog = null;

    public void showDuplicateDialog(final ArrayList<DataRemoteaccountsFiles> selectedFiles) {
        // With several files, the name field starts as a placeholder pattern rather than a real
        // name.
        String name_org = "%namewithoutext%_%incrementalcounter%.%ext%";
        if (selectedFiles.size() == 1)
            name_org = selectedFiles.get(0).getName();

        // The history is passed as a clone, so the dialog gets a snapshot that is not affected by
        // the add/remove done in the click handler.
        AlertDialog.Builder builder = dialogBuilder.fileNameDialog(((ArrayList<String>) fileManager.general_history_duplicate_name.clone()), a(R.string.duplicate), name_org);

        builder.setPositiveButton(a(R.string.duplicate), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    String newName = dialogBuilder.fileNameEdit.getText().toString();
                    // Removing and then re-adding moves a reused name to the end of the history,
                    // so each name is kept once and the latest is last.
                    if (fileManager.general_history_duplicate_name.contains(newName))
                        fileManager.general_history_duplicate_name.remove(newName);
                    fileManager.general_history_duplicate_name.add(newName);
                    progressHelper.showStatus("Duplicate: " + newName);
                    showProgress();
                    // An exception part-way through this loop stops the remaining files, but jobs
                    // already started keep running. The error is then shown as status.
                    for (DataRemoteaccountsFiles temp1 : selectedFiles) {
                        ArrayList<DataRemoteaccountsFiles> tempDF = new ArrayList<DataRemoteaccountsFiles>();
                        tempDF.add(temp1);

                        // Each file gets its own one-file job because the new name and the
                        // exists-check are set only on part 0. One job for the whole selection
                        // would give the name settings to the first part alone.
                        DataJob tempJob = TransferUtils.createJob(fileManager, tempDF, "filemanager", "duplicate");
                        tempJob._DataJobPart_array_1.get(0)._name_newname = newName;
                        tempJob._DataJobPart_array_1.get(0)._name_checkexists = true;
                        service.startFileManagerJob(fileManager, filemanagerSettings, tempJob);
                    }
                } catch (Exception e) {
                    progressHelper.showStatus("Duplicate error 1: " + e.getMessage() + ".");
                }
                // Hiding the keyboard is best-effort. Any failure is swallowed so the dismiss
                // below still runs.
                try {
                    InputMethodManager inputManager = (InputMethodManager) f().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(dialogBuilder.fileNameEdit.getWindowToken(), 0);
                } catch (Exception e) {
                }
                // The field is assigned from builder.show() only after the handlers are
                // registered, so it is checked before use.
                if (duplicateDialog != null)
                    duplicateDialog.dismiss();
            }
        });
        builder.setNegativeButton(a(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    InputMethodManager inputManager = (InputMethodManager) f().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(dialogBuilder.fileNameEdit.getWindowToken(), 0);
                } catch (Exception e) {
                }
                if (duplicateDialog != null)
                    duplicateDialog.dismiss();
            }
        });
        // The dialog is kept in a field so the button handlers can dismiss it.
        duplicateDialog = builder.show();
    }

    /**
     * Dispatches a click on the selected items according to the item-click setting. An unknown
     * value falls through to the default branch at the end.
     */
    public void handleItemClick(ArrayList<DataRemoteaccountsFiles> temp1) throws Exception {
        if (fileManager._DataFilemanagerSettings.settings_filemanager_item_click.equals("nothing")) {
            return;
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_item_click.equals("open")) {
            // The size check comes first, so get(0) is only reached with exactly one item. An
            // empty list or a multi-selection does nothing.
            if (temp1.size() != 1 || !canEditFile(taskRunner, temp1.get(0)))
                return;
            showProgress();
            DataJob tempJob = TransferUtils.createJob(fileManager, temp1, "filemanager", "open");
            service.startFileManagerJob(fileManager, filemanagerSettings, tempJob);

        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_item_click.equals("openas")) {
            if (temp1.size() != 1 || !canEditFile(taskRunner, temp1.get(0)))
                return;
            showProgress();
            DataJob tempJob = TransferUtils.createJob(fileManager, temp1, "filemanager", "openas");
            service.startFileManagerJob(fileManager, filemanagerSettings, tempJob);

        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_item_click.equals("edit")) {
            if (temp1.size() != 1 || !canEditFile(taskRunner, temp1.get(0)))
                return;
            showProgress();
            DataJob tempJob = TransferUtils.createJob(fileManager, temp1, "filemanager", "edit");
            service.startFileManagerJob(fileManager, filemanagerSettings, tempJob);

        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_item_click.equals("editas")) {
            if (temp1.size() != 1 || !canEditFile(taskRunner, temp1.get(0)))
                return;
            showProgress();
            DataJob tempJob = TransferUtils.createJob(fileManager, temp1, "filemanager", "editas");
            service.startFileManagerJob(fileManager, filemanagerSettings, tempJob);

        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_item_click.equals("showinformation")) {
            showDetails(temp1);

        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_item_click.equals("optionslist")) {
            showOptionsMenu(temp1);

        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_item_click.equals("truncate")) {
            // Truncate is checked against the whole list, while remove below is checked against
            // the first item only.
            if (!taskRunner.canTruncate(temp1))
                return;
            showTruncateDialog(temp1);

        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_item_click.equals("remove")) {
            // This branch reads temp1.get(0) without a size check, so it expects at least one
            // item.
            if (!taskRunner.canRemove(temp1.get(0)))
                return;
            confirmDelete(temp1);

        } else {
            // By default a single editable file is opened directly, except on the internalapps1
            // and internalprocesses1 account types. Everything else, including several items,
            // shows the options menu.
            if (temp1.size() == 1 && canEditFile(taskRunner, temp1.get(0)) && (!fileManager._DataRemoteaccounts.general_remoteaccounttype.equals("internalapps1") && !fileManager._DataRemoteaccounts.general_remoteaccounttype.equals("internalprocesses1"))) {
                showProgress();
                DataJob tempJob = TransferUtils.createJob(fileManager, temp1, "filemanager", "open");
                service.startFileManagerJob(fileManager, filemanagerSettings, tempJob);
            } else {
                showOptionsMenu(temp1);
            }

        }
    }

    public void showOwnershipDialog(final ArrayList<DataRemoteaccountsFiles> selectedFiles) {
        String ownerId = "";
        String groupId = "";

        // This reads the first item unconditionally, so the selection must not be empty.
        ownerId = selectedFiles.get(0).getOwnerID();
        groupId = selectedFiles.get(0).getGroupID();
        // With several files, owner and group start empty instead of showing the first file's
        // values.
        if (selectedFiles.size() > 1) {
            ownerId = "";
            groupId = "";
        }

        AlertDialog.Builder builder = dialogBuilder.ownershipDialog(ownerId, groupId);

        builder.setPositiveButton(a(R.string.set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    progressHelper.showStatus("Ownership: " + dialogBuilder.ownerEdit.getText().toString() + " - " + dialogBuilder.groupEdit.getText().toString());
                    showProgress();
                    // The whole selection goes into one job, and the ownership options are written
                    // to part 0 only.
                    DataJob tempJob = TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "ownership");
                    tempJob._DataJobPart_array_1.get(0)._ownership_owner = dialogBuilder.ownerEdit.getText().toString();
                    tempJob._DataJobPart_array_1.get(0)._ownership_group = dialogBuilder.groupEdit.getText().toString();
                    tempJob._DataJobPart_array_1.get(0)._ownership_applyiffrom = dialogBuilder.applyOnlyIfEqualsCheck.isChecked();
                    // The "from" values are read from the spinners even when their rows are hidden
                    // for non-internal account types.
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
        builder.setNegativeButton(a(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (ownershipDialog != null)
                    ownershipDialog.dismiss();
            }
        });
        // Visibility is set before show(), so the dialog opens with the "from" rows present only
        // for account types starting with "internal".
        if (fileManager._DataRemoteaccounts.general_remoteaccounttype.startsWith("internal")) {
            dialogBuilder.ownerOnlyIfRow.setVisibility(View.VISIBLE);
            dialogBuilder.groupOnlyIfRow.setVisibility(View.VISIBLE);
        } else {
            dialogBuilder.ownerOnlyIfRow.setVisibility(View.GONE);
            dialogBuilder.groupOnlyIfRow.setVisibility(View.GONE);
        }

        ownershipDialog = builder.show();
    }

    public void showPermissionsDialog(final ArrayList<DataRemoteaccountsFiles> selectedFiles) {
        // The field is prefilled from the first file even when several are selected. The selection
        // must not be empty.
        String permissions = selectedFiles.get(0).getPermissionsOctal();

        // Concatenating with "" always yields a String. A null octal value becomes the text
        // "null".
        AlertDialog.Builder builder = dialogBuilder.permissionsDialog("" + permissions);

        builder.setPositiveButton(a(R.string.set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    progressHelper.showStatus("Permissions: " + dialogBuilder.getPermissionCode() + ".");
                    showProgress();
                    // One job for the whole selection. The code and the recursive flag go on part
                    // 0 only.
                    DataJob tempJob = TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "permissions");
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
        builder.setNegativeButton(a(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (permissionsDialog != null)
                    permissionsDialog.dismiss();
            }
        });
        permissionsDialog = builder.show();
    }

    /**
     * With several files, the name field starts as a placeholder pattern rather than a real name.
     */
    public void showRenameDialog(final ArrayList<DataRemoteaccountsFiles> selectedFiles) {
        String name_org = "%namewithoutext%_%incrementalcounter%.%ext%";
        if (selectedFiles.size() == 1)
            name_org = selectedFiles.get(0).getName();

        AlertDialog.Builder builder = dialogBuilder.fileNameDialog(((ArrayList<String>) fileManager.general_history_rename_name.clone()), a(R.string.rename), name_org);

        builder.setPositiveButton(a(R.string.set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    String newName = dialogBuilder.fileNameEdit.getText().toString();
                    // Removing and then re-adding keeps each name once in the history, with the
                    // latest at the end.
                    if (fileManager.general_history_rename_name.contains(newName))
                        fileManager.general_history_rename_name.remove(newName);
                    fileManager.general_history_rename_name.add(newName);
                    progressHelper.showStatus("Rename: " + newName);
                    showProgress();
                    // Unlike duplicate, rename puts the whole selection into a single job, and the
                    // new name is set on part 0 only.
                    DataJob tempJob = TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "rename");
                    tempJob._DataJobPart_array_1.get(0)._name_newname = newName;
                    tempJob._DataJobPart_array_1.get(0)._name_checkexists = true;
                    service.startFileManagerJob(fileManager, filemanagerSettings, tempJob);
                } catch (Exception e) {
                    progressHelper.showStatus("Rename error 1: " + e.getMessage() + ".");
                }
                // Hiding the keyboard is best-effort. Failures are ignored so the dialog still
                // gets dismissed.
                try {
                    InputMethodManager inputManager = (InputMethodManager) f().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(dialogBuilder.fileNameEdit.getWindowToken(), 0);
                } catch (Exception e) {
                }
                if (renameDialog != null)
                    renameDialog.dismiss();
            }
        });
        builder.setNegativeButton(a(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    InputMethodManager inputManager = (InputMethodManager) f().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(dialogBuilder.fileNameEdit.getWindowToken(), 0);
                } catch (Exception e) {

                }
                if (renameDialog != null)
                    renameDialog.dismiss();
            }
        });
        renameDialog = builder.show();
    }

    public void showInstallDialog(final ArrayList<DataRemoteaccountsFiles> selectedFiles) {
        // The installer package name is prefilled from the stored setting, or empty when none is
        // stored.
        AlertDialog.Builder builder = dialogBuilder.installDialog(uiHelper.getSetting("rootappinstall_installerpackagename", ""));

        builder.setPositiveButton(a(R.string.install), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    // The package name is stored before the job is built, so it is kept for next
                    // time even if building the job throws.
                    uiHelper.putSetting("rootappinstall_installerpackagename", dialogBuilder.installerPackageEdit.getText().toString());

                    progressHelper.showStatus("Install.");
                    showProgress();
                    DataJob tempJob = TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "rootappinstall");
                    tempJob._DataJobPart_array_1.get(0)._root_app_install_forwardlock = dialogBuilder.forwardLockCheck.isChecked();
                    tempJob._DataJobPart_array_1.get(0)._root_app_install_reinstallexistingapp = dialogBuilder.reinstallKeepDataCheck.isChecked();
                    tempJob._DataJobPart_array_1.get(0)._root_app_install_allowtestapks = dialogBuilder.allowTestApksCheck.isChecked();
                    tempJob._DataJobPart_array_1.get(0)._root_app_install_allowversiondowngrade = dialogBuilder.allowDowngradeCheck.isChecked();
                    // installLocationValues is indexed by spinner position, so its order must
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
        builder.setNegativeButton(a(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (installDialog != null)
                    installDialog.dismiss();
            }
        });
        installDialog = builder.show();
    }

    public void showUninstallDialog(final ArrayList<DataRemoteaccountsFiles> selectedFiles) {
        AlertDialog.Builder builder = dialogBuilder.uninstallDialog();

        builder.setPositiveButton(a(R.string.uninstall), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    progressHelper.showStatus("Uninstall.");
                    showProgress();
                    // One job for the whole selection. The keep-data option goes on part 0 only.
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
        builder.setNegativeButton(a(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (uninstallDialog != null)
                    uninstallDialog.dismiss();
            }
        });
        uninstallDialog = builder.show();
    }

    public void showCombineDialog(final ArrayList<DataRemoteaccountsFiles> selectedFiles) {
        // Combine always starts from the fixed name "name", whatever the selection.
        String name_org = "name";

        AlertDialog.Builder builder = dialogBuilder.fileNameDialog(((ArrayList<String>) fileManager.general_history_combine_name.clone()), a(R.string.combine), name_org);

        // This button takes the resource id directly, while the other buttons pass the text from
        // a().
        builder.setPositiveButton(R.string.combine, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    String newName = dialogBuilder.fileNameEdit.getText().toString();
                    // Same history rule as duplicate and rename: no repeats, most recent last.
                    if (fileManager.general_history_combine_name.contains(newName))
                        fileManager.general_history_combine_name.remove(newName);
                    fileManager.general_history_combine_name.add(newName);
                    progressHelper.showStatus("Combine: " + newName);
                    showProgress();
                    for (DataRemoteaccountsFiles temp1 : selectedFiles) {
                        ArrayList<DataRemoteaccountsFiles> tempDF = new ArrayList<DataRemoteaccountsFiles>();
                        tempDF.add(temp1);

                        // Like duplicate, combine starts one job per selected file, each carrying
                        // the same new name on its only part.
                        DataJob tempJob = TransferUtils.createJob(fileManager, tempDF, "filemanager", "rootcombine");
                        tempJob._DataJobPart_array_1.get(0)._name_newname = newName;
                        tempJob._DataJobPart_array_1.get(0)._name_checkexists = true;
                        service.startFileManagerJob(fileManager, filemanagerSettings, tempJob);
                    }
                } catch (Exception e) {
                    progressHelper.showStatus("Combine error 1: " + e.getMessage() + ".");
                }
                try {
                    InputMethodManager inputManager = (InputMethodManager) f().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(dialogBuilder.fileNameEdit.getWindowToken(), 0);
                } catch (Exception e) {
                }
                if (combineDialog != null)
                    combineDialog.dismiss();
            }
        });
        builder.setNegativeButton(a(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    InputMethodManager inputManager = (InputMethodManager) f().getSystemService(Context.INPUT_METHOD_SERVICE);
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
        // Both "/" and an empty path count as the root, where there is no parent to move to.
        if (fileManager.general_currentfolder.equals("/") || fileManager.general_currentfolder.equals("")) {
            return null;
        } else {
            showProgress();
            // The move and the reload run off the UI thread. Only the error handling below is
            // posted back to it.
            folderUpThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        progressHelper.showStatus("Folder up: loading.");
                        taskRunner.moveToParentFolder();
                        progressHelper.showStatus("Folder up: " + taskRunner.currentFolder.getPath());
                        // "nochangedir" reloads the listing for the folder the task runner has
                        // just moved to.
                        loadFiles(null, "nochangedir");
                        progressHelper.showStatus("Folder up: done.");
                    } catch (Exception e) {
                        progressHelper.showError("Error going folder up: " + e.getMessage() + ".");
                        Log.e("goFolderUp", "exception", e);
                        // The message goes through a field so the posted runnable can read it. A
                        // later failure can overwrite it before that runnable runs.
                        lastError = e.getMessage();
                        f().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only the error path hides the progress indicator here.
                                hideProgress();
                                AppUtils.showAlert(f(), a(R.string.error), lastError);
                            }
                        });
                    }
                }
            });
            // The thread is kept in a field. Each call replaces it with the newest one.
            folderUpThread.start();
            // The value returned is general_currentfolder as read right after the thread starts.
            return fileManager.general_currentfolder;
        }
    }

}
