package com.seldetra.synchronizeultimate.views.filemanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ViewFlipper;
import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.callbacks.ChooserCallback;
import com.seldetra.synchronizeultimate.sync.TransferUtils;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.FileChangeObserver;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJob;
import com.seldetra.synchronizeultimate.library.dataserializable.DataList;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Fragment with the file manager's dialogs: the list of watched edits, manual path change, new
 * file and new folder. Every dialog handle is stored in a field so its own buttons can dismiss it.
 */
public class FileManagerFragment extends FileManagerTabFragment {

    ViewFlipper viewFlipper;

    /**
     * Observers listed by editList; entries are matched by their key, not by identity.
     */
    ArrayList<FileChangeObserver> activeEdits = new ArrayList<FileChangeObserver>();

    DataRemoteaccountsFiles selectedFile = null;

    HashMap<String, Integer> scrollPositions = new HashMap<String, Integer>();

    boolean busy = false;

    String longClickMode = "auto";

    ArrayList<DataList> displayItems = new ArrayList<DataList>();
    DataList selectedItem = null;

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
    public ArrayList<String> historyList = new ArrayList<String>();

    public void editList() {
        try {
            progressHelper.log("Edit list: clicked.");
            editListItems.clear();
            if (activeEdits.size() != 0) {
                for (FileChangeObserver fco : activeEdits) {
                    DataList tempDataList = new DataList();
                    // Each row gets a fresh 20-character id, so rows built for the same file on
                    // separate calls never share an id.
                    tempDataList.general_uniqueid = AppUtils.genUUID(20);
                    tempDataList._line1 = fco.fileEntry._DataRemoteaccountsFiles_file.getName();
                    // A lastUploaded of 0 shows "-" instead of a formatted time; any other value
                    // goes through readabletime.
                    if (fco.lastUploaded == 0)
                        tempDataList._line2 = a(R.string.last_uploaded_) + " -" + "\n" + fco.fileEntry._DataRemoteaccountsFiles_file.getPath();
                    else
                        tempDataList._line2 = a(R.string.last_uploaded_) + " " + AppUtils.readabletime(f(), fco.lastUploaded) + "\n" + fco.fileEntry._DataRemoteaccountsFiles_file.getPath();
                    tempDataList._object1 = fco;
                    editListItems.add(tempDataList);
                }

                AlertDialog.Builder alertDialogBuilder = layoutHelper.createListDialog(f(), "Edit list", editListItems, 1, 1, 1, 1);
                alertDialogBuilder.setPositiveButton(R.string.remove_from_list,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                progressHelper.log("Edit list: selected.");
                                // Only rows ticked in the list adapter are removed; unticked
                                // observers keep watching.
                                Iterator<DataList> list = layoutHelper.listAdapter.selectedItems.iterator();
                                while (list.hasNext()) {
                                    DataList tempdl = list.next();
                                    FileChangeObserver fco = (FileChangeObserver) tempdl._object1;

                                    // A failing stopWatching is swallowed so the observer is still
                                    // dropped from activeEdits and the loop goes on with the next
                                    // row.
                                    try {
                                        fco.stopWatching();
                                    } catch (Exception e) {
                                    }

                                    // Iterator.remove avoids a ConcurrentModificationException,
                                    // and matching on key drops every entry sharing that key,
                                    // duplicates included.
                                    Iterator<FileChangeObserver> it = activeEdits.iterator();
                                    while (it.hasNext()) {
                                        FileChangeObserver el = it.next();
                                        if (el.key.equals(fco.key)) {
                                            it.remove();
                                        }
                                    }
                                }
                                try {
                                    Toast.makeText(f(), a(R.string.removed), Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                }
                                if (editListDialog != null) {
                                    editListDialog.dismiss();
                                }
                            }
                        });
                alertDialogBuilder.setNeutralButton(R.string.clear_list,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                progressHelper.log("Edit list: cleared.");
                                // Every observer is stopped before the list is emptied. One that
                                // throws is skipped so the rest are still stopped.
                                Iterator<FileChangeObserver> it = activeEdits.iterator();
                                while (it.hasNext()) {
                                    FileChangeObserver el = it.next();
                                    try {
                                        el.stopWatching();
                                    } catch (Exception e) {
                                    }
                                }

                                activeEdits.clear();
                                if (editListDialog != null) {
                                    editListDialog.dismiss();
                                }
                            }
                        });
                alertDialogBuilder.setNegativeButton(a(R.string.close),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                if (editListDialog != null) {
                                    editListDialog.dismiss();
                                }
                            }
                        });

                layoutHelper.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                        selectedItem = displayItems.get(position);
                        // str holds the labels shown and str2 the keys handed back. The two arrays
                        // must stay in the same order, because onItemSelected compares against the
                        // keys.
                        String[] str = new String[]{a(R.string.remove), a(R.string.open), a(R.string.open_as)};
                        String[] str2 = new String[]{"remove", "open", "open_as"};
                        ChooserCallback cb = new ChooserCallback() {
                            @Override
                            public void onItemPosition(int position) {

                            }

                            @Override
                            public void onItemSelected(Object selected) {
                                try {
                                    String str = (String) selected;
                                    FileChangeObserver fco = (FileChangeObserver) selectedItem._object1;


                                    if (str.equals("remove")) {
                                        progressHelper.log("Edit list: removed from list.");
                                        // Walks the adapter's ticked rows and stops the observer
                                        // whose key matches the chosen entry, taking that row out
                                        // of the selection.
                                        Iterator<DataList> list = layoutHelper.listAdapter.selectedItems.iterator();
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
                                    } else if (str.equals("open")) {
                                        progressHelper.log("Edit list: open.");
                                        ArrayList<DataRemoteaccountsFiles> dratmp = new ArrayList<DataRemoteaccountsFiles>();
                                        dratmp.add((DataRemoteaccountsFiles) fco.fileEntry._DataRemoteaccountsFiles_file.clone());
                                        prepareForJob();
                                        service.startJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, dratmp, "filemanager", "open"));
                                    } else if (str.equals("open_as")) {
                                        progressHelper.log("Edit list: open as.");
                                        ArrayList<DataRemoteaccountsFiles> dratmp = new ArrayList<DataRemoteaccountsFiles>();
                                        dratmp.add((DataRemoteaccountsFiles) fco.fileEntry._DataRemoteaccountsFiles_file.clone());
                                        prepareForJob();
                                        service.startJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, dratmp, "filemanager", "openas"));
                                    }
                                } catch (Exception e) {
                                    progressHelper.log("Edit list error 2: " + e.getMessage() + ".");
                                }
                                // Both dialogs close after any action, including one that threw.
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
                        adb = layoutHelper.createChooserDialog(f(), a(mm), (y().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE), str, str2, cb);
                        adb.setNegativeButton(a(R.string.close),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (actionDialog2 != null) {
                                            actionDialog2.dismiss();
                                        }
                                    }
                                });
                        // Stored so the Close button and the action callback can dismiss this
                        // chooser.
                        actionDialog2 = adb.show();
                    }
                });

                // Assigned only after show() returns. Every handler reads the field at click time
                // and null-checks it.
                editListDialog = alertDialogBuilder.show();
            } else {
                // With no active edits no dialog is built; only a message is shown.
                AppUtils.showMessage(f(), a(R.string.error), a(R.string.list_is_empty));
                progressHelper.log("Edit list: clicked.");
            }
        } catch (Exception e) {
            progressHelper.logError("Edit list error: " + e.getMessage() + ".");
        }
    }

    public void manualChangePath() {
        try {
            progressHelper.log("Manual change path: clicked.");
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(f());
            alertDialogBuilder.setTitle(R.string.change_directory);

            LinearLayout ll = viewFactory.createVerticalLayout(f());


            // ll sits inside a ScrollView inside ll2, and ll2 is the dialog view, so a long
            // history plus the path field can scroll.
            LinearLayout ll2 = viewFactory.createVerticalLayout(f());

            ScrollView sc = viewFactory.createScrollView(f());

            sc.addView(ll);
            ll2.addView(sc);


            if (fileManager.general_history_paths_unique != null && fileManager.general_history_paths_unique.size() != 0) {
                ll.addView(viewFactory.createHeader(f(), a(R.string.history)));

                historySpinner = new Spinner(f());

                // Works on a clone so the placeholder and the reversal never reach fileManager's
                // own list.
                historyList = (ArrayList) fileManager.general_history_paths_unique.clone();
                historyList.add(a(R.string.select));
                // The placeholder is appended last, so the reversal moves it to index 0 and puts
                // the newest history first. Example: [a, b, c] becomes [a, b, c, Select] and then
                // [Select, c, b, a].
                Collections.reverse(historyList);
                historyArray = historyList.toArray(new String[0]);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(f(), android.R.layout.simple_spinner_item, historyArray);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                historySpinner.setAdapter(adapter);
                ll.addView(historySpinner);

                historySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        // position 0 is the "select" placeholder
                        if (arg2 != 0) {
                            try {
                                pathField.setText(historyList.get(arg2));
                            } catch (Exception e) {
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

                ll.addView(viewFactory.createSpacer(f()));
            }

            ll.addView(viewFactory.createHeader(f(), a(R.string.path)));

            // Prefilled with the current folder. The spinner listener writes into this field, so
            // it must exist before a selection is restored below.
            pathField = viewFactory.createEditText(f(), fileManager.general_currentfolder);
            ll.addView(pathField);


            // Same condition as the block above. historyArray and historySpinner are only built
            // inside that block, so this guard must match it.
            if (fileManager.general_history_paths_unique != null && fileManager.general_history_paths_unique.size() != 0) {
                for (int i = 0; i < historyArray.length; i++) {
                    // Restores the previously chosen history entry. With no match the spinner
                    // stays on the placeholder at 0.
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
                            // straight to openPath.
                            String temp = pathField.getText().toString();
                            progressHelper.log("Manual change path: " + temp + ".");
                            openPath(temp, "full");
                            if (changePathDialog != null) {
                                changePathDialog.dismiss();
                            }
                        }
                    });
            alertDialogBuilder.setNegativeButton(a(R.string.close),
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
     * Unlike the other dialogs, this one has no outer try, so an exception while building the
     * dialog reaches the caller.
     */
    public void newFile() {
        // Defaults for the first use: type "file.txt" and name "newfile.%ext%". Later calls get
        // whatever was last confirmed.
        AlertDialog.Builder adb = dialogBuilder.newFileDialog(uiHelper.getPref("general_temp_newfile_type", "file.txt"), uiHelper.getPref("general_temp_newfile_name", "newfile.%ext%"));
        adb.setPositiveButton(a(R.string.create),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // The selected spinner position indexes fileTypes, so that array and
                            // the spinner entries must have the same order and length.
                            String hier0 = dialogBuilder.fileTypeNames[dialogBuilder.fileTypeSpinner.getSelectedItemPosition()];
                            String hier1 = dialogBuilder.newFileNameEdit.getText().toString();
                            progressHelper.log("New file: " + hier0 + " / " + hier1);

                            // The choices are saved before the job is built, so they are kept even
                            // when starting the job fails.
                            uiHelper.setPref("general_temp_newfile_name", hier1);
                            uiHelper.setPref("general_temp_newfile_type", hier0);

                            // prepareForJob is called before every startJob in this class.
                            prepareForJob();

                            // The job starts with an empty file list. The name and type are set on
                            // its first part, so createJob must produce at least one part. With
                            // none, get(0) throws and the error is only logged.
                            DataJob dataJob = TransferUtils.createJob(fileManager, new ArrayList<DataRemoteaccountsFiles>(), "filemanager", "newfile");
                            dataJob._DataJobPart_array_1.get(0)._newfile_name = hier1;
                            dataJob._DataJobPart_array_1.get(0)._newfile_type = hier0;
                            service.startJob(fileManager, filemanagerSettings, dataJob);
                        } catch (Exception e) {
                            progressHelper.log("New file error 1: " + e.getMessage() + ".");
                        }
                        // The dialog closes whether or not the job started.
                        if (newFileDialog != null) {
                            newFileDialog.dismiss();
                        }
                    }
                });
        adb.setNegativeButton(a(R.string.close),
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

    public void newFolder() {
        try {
            progressHelper.log("New folder: clicked.");
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(f());
            alertDialogBuilder.setTitle(a(R.string.new_folder));


            LinearLayout ll = viewFactory.createVerticalLayout(f());
            LinearLayout ll2 = viewFactory.createVerticalLayout(f());

            ScrollView sc = viewFactory.createScrollView(f());

            sc.addView(ll);
            ll2.addView(sc);

            ll.addView(viewFactory.createHeader(f(), a(R.string.name)));

            LayoutInflater newtaskLayoutInflater = LayoutInflater.from(f());
            // Inflated against ll with attachToRoot false so it gets ll's layout params. It is
            // added explicitly further down.
            View newtaskView = newtaskLayoutInflater.inflate(R.layout.part_edittextbutton1, ll, false);
            newFolderNameField = (EditText) newtaskView.findViewById(R.id.EditText01);
            // The default name uses the date placeholders listed by the help button. The stored
            // value is whatever was last confirmed, placeholders unexpanded.
            newFolderNameField.setText(uiHelper.getPref("general_temp_newfolder_name", "%year%%month%%day%"));
            ((Button) newtaskView.findViewById(R.id.Button01)).setText(a(R.string.help));
            ((Button) newtaskView.findViewById(R.id.Button01)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AppUtils.showMessage(f(), a(R.string.information), a(R.string.following_vars_will_be_replaced) + "\n\n" +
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

            alertDialogBuilder.setPositiveButton(a(R.string.create),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                String temp = newFolderNameField.getText().toString();
                                progressHelper.log("New folder name: " + temp + ".");
                                // Saved before the job starts, so the next dialog is prefilled
                                // even if the job fails.
                                uiHelper.setPref("general_temp_newfolder_name", temp);

                                prepareForJob();

                                // As with newFile, the first job part must exist before the folder
                                // name is set on it.
                                DataJob dataJob = TransferUtils.createJob(fileManager, new ArrayList<DataRemoteaccountsFiles>(), "filemanager", "newfolder");
                                dataJob._DataJobPart_array_1.get(0)._newfolder_name = temp;
                                service.startJob(fileManager, filemanagerSettings, dataJob);
                            } catch (Exception e) {
                                progressHelper.log("New folder error 2: " + e.getMessage() + ".");
                            }
                            // Closes on success and on a logged failure alike.
                            if (newFolderDialog != null) {
                                newFolderDialog.dismiss();
                            }
                        }
                    });
            alertDialogBuilder.setNegativeButton(a(R.string.close),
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

}
