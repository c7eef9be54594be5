package com.seldetra.synchronizeultimate.views.filemanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;
import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.callbacks.ChooserCallback;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.sync.TransferUtils;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJob;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.serviceAll;
import java.util.ArrayList;

public class FileManagerFragment extends FileManagerTabFragment {

    //VARIABLES
    ArrayList<DataRemoteaccountsFiles> pendingFiles = null;
    DataRemoteaccountsFiles selectedFile = null;

    Spinner spinnerCompressType;
    String[] typeLabels;
    String[] typeTypes;
    AlertDialog alertDrag = null;

    Spinner spinnerDecompressExtractType;
    String[] typeLabelsDecompressExtractType;
    String[] typeTypesDecompressExtractType;
    AlertDialog dialog_decompress = null;



    public void showDecompressDialog(final ArrayList<DataRemoteaccountsFiles> files){
        try {

            progressHelper.log("Decompress: clicked.");

            AlertDialog.Builder alert = null;
            String dialogTitle = a(R.string.decompress);

            alert = new AlertDialog.Builder(f());

            alert.setTitle(dialogTitle);
            LinearLayout linearLayoutMain = ViewFactory.createLinearLayout(f());
            LinearLayout linearLayoutMain_help = ViewFactory.createLinearLayout(f());
            ScrollView scrollView = ViewFactory.createScrollView(f());
            scrollView.addView(linearLayoutMain);
            linearLayoutMain_help.addView(scrollView);

            linearLayoutMain.addView(ViewFactory.createTitle(f(), a(R.string.type)));
            spinnerCompressType = new Spinner(f());
            // These fields are replaced on each call; the positive button reads them by the
            // spinner position.
            typeLabels = new String[]{"ZIP"};
            typeTypes = new String[]{"zip"};
            // Application of the Array to the Spinner
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(f(), android.R.layout.simple_spinner_item, typeLabels);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerCompressType.setAdapter(spinnerArrayAdapter);
            linearLayoutMain.addView(spinnerCompressType);

            // If the saved code matches no entry, the spinner keeps its first item.
            for (int inti=0; inti<typeTypes.length; inti++) {
                if (typeTypes[inti].equals(uiHelper.getString("general_temp_compressdecompress_type", "zip"))) {
                    spinnerCompressType.setSelection(inti);
                    break;
                }
            }

            linearLayoutMain.addView(ViewFactory.createDivider(f()));
            linearLayoutMain.addView(ViewFactory.createTitle(f(), a(R.string.extract_type)));
            spinnerDecompressExtractType = new Spinner(f());
            typeLabelsDecompressExtractType = new String[]{a(R.string.extract_here), a(R.string.extract_to_folder)};
            typeTypesDecompressExtractType = new String[]{"extracthere", "extracttofolder"};
            // Application of the Array to the Spinner
            ArrayAdapter<String> spinnerArrayAdapterDecompressExtractType = new ArrayAdapter<String>(f(), android.R.layout.simple_spinner_item, typeLabelsDecompressExtractType);
            spinnerArrayAdapterDecompressExtractType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerDecompressExtractType.setAdapter(spinnerArrayAdapterDecompressExtractType);
            linearLayoutMain.addView(spinnerDecompressExtractType);

            for (int inti=0; inti<typeTypesDecompressExtractType.length; inti++) {
                if (typeTypesDecompressExtractType[inti].equals(uiHelper.getString("general_temp_decompress_extracttype", "extracttofolder"))) {
                    spinnerDecompressExtractType.setSelection(inti);
                    break;
                }
            }


            alert.setView(linearLayoutMain_help);
            alert.setPositiveButton(a(R.string.decompress), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    try {
                        // The chosen codes are saved under the same keys the selection loops read.
                        // The next dialog then opens with the last choice preselected.
                        String str_type = typeTypes[spinnerCompressType.getSelectedItemPosition()];
                        String str_decompress_extracttype = typeTypesDecompressExtractType[spinnerDecompressExtractType.getSelectedItemPosition()];
                        uiHelper.putString("general_temp_compressdecompress_type", str_type);
                        uiHelper.putString("general_temp_decompress_extracttype", str_decompress_extracttype);

                        progressHelper.log("Decompress type: "+str_type+".");

                        showProgress();
                        DataJob j = TransferUtils.createJob(fileManager, files, "filemanager", "decompress");
                        // The decompress settings are written only onto the first part of the job.
                        j._DataJobPart_array_1.get(0)._decompress_type = str_type;
                        j._DataJobPart_array_1.get(0)._decompress_extracttype = str_decompress_extracttype;
                        service.addJob(fileManager, filemanagerSettings, j);
                    } catch (Exception e) {
                        progressHelper.log("Decompress type error 2: "+e.getMessage()+".");
                    }

                    // This dismiss runs even when building or queuing the job failed, so the
                    // dialog always closes.
                    if (dialog_decompress!=null)
                        dialog_decompress.dismiss();
                }
            });
            alert.setNegativeButton(a(R.string.close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (dialog_decompress!=null)
                        dialog_decompress.dismiss();
                }
            });
            // The shown dialog is kept in a field so the button listeners can dismiss it. The
            // field still holds it after dismissal.
            dialog_decompress = alert.show();

        } catch (Exception e) {
            progressHelper.logError("Decompress error: "+e.getMessage()+".");
        }
        return;
    }



    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);

        taskRunner = AccountIcons.createRemoteAccount(f(), progressHelper, fileManager._DataRemoteaccounts);

        // The broadcast action is the package name plus ".filemanager.status". A failed
        // registration is ignored.
        try {f().registerReceiver(statusReceiver, new IntentFilter(saveSettings.general_packagename + ".filemanager.status"));} catch (Exception e) {}
        //INIT SERVICE
        if (service==null) {
            try {
                Intent intent = new Intent(f(), serviceAll.class);
                f().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {}
        } else {
            // An empty current folder is loaded with "nochangedir"; any other folder with no
            // option.
            if (fileManager.general_currentfolder.equals(""))
                loadFolder(fileManager.general_currentfolder,"nochangedir");
            else
                loadFolder(fileManager.general_currentfolder,"");
        }
    }



    //DRAG
    ArrayList<String> ArrayList_str_list_selection_drag = new ArrayList<String>();
    ArrayList<String> ArrayList_str_list_selection_values_drag = new ArrayList<String>();
    @Override
    public void onTabDrop(String droppedData) {
        // dropped data has the form listitem_<x>_<y> of the list it was dragged from
        final String[] parts;
        try {
            // The dropped text is split on "_": parts[0] is the prefix, parts[1] and parts[2] are
            // the x and y of the source list. Fewer than three parts throws and is caught below.
            parts = droppedData.split("_");
            // is this the same list as dropped on?
            if (Integer.parseInt(parts[1]) == fileManager._location_is_x && Integer.parseInt(parts[2]) == fileManager._location_is_y)
                return;
            if (!parts[0].equals("listitem"))
                return;
            final FileManagerFragment fileManagerFrom = (FileManagerFragment) ((viewFileManager) f()).getFragment(Integer.parseInt(parts[1]),Integer.parseInt(parts[2]));

            // If neither move nor copy is allowed, control falls through to the "not supported"
            // toast.
            if (canMove(fileManagerFrom.taskRunner, taskRunner, fileManagerFrom.selectedFile) ||  canCopy(fileManagerFrom.taskRunner, taskRunner, fileManagerFrom.selectedFile)) {

                // These are fields reused on every drop, so they must be emptied first. Labels and
                // action values are kept parallel by index, so each add to one list needs a
                // matching add to the other.
                ArrayList_str_list_selection_drag.clear();
                ArrayList_str_list_selection_values_drag.clear();

                if (canMove(fileManagerFrom.taskRunner, taskRunner, fileManagerFrom.selectedFile) ) {
                    ArrayList_str_list_selection_drag.add(a(R.string.move));
                    ArrayList_str_list_selection_values_drag.add("cut");
                }
                if (canCopy(fileManagerFrom.taskRunner, taskRunner, fileManagerFrom.selectedFile)) {
                    ArrayList_str_list_selection_drag.add(a(R.string.copy));
                    ArrayList_str_list_selection_values_drag.add("copy");
                }

                if (f() instanceof viewFileManager) {
                    // The "all selected" options are offered only when the source list's selection
                    // is enabled. They are checked against the first pending file alone. A null or
                    // empty pendingFiles throws here, so no chooser is shown.
                    if (!((FileManagerFragment) ((viewFileManager) f()).getFragment(Integer.parseInt(parts[1]),Integer.parseInt(parts[2]))).isSelectionDisabled()) {
                        if (canMove(fileManagerFrom.taskRunner, taskRunner, fileManagerFrom.pendingFiles.get(0))) {
                            ArrayList_str_list_selection_drag.add(a(R.string.move_all_selected));
                            ArrayList_str_list_selection_values_drag.add("cutselected");
                        }
                        if (canCopy(fileManagerFrom.taskRunner, taskRunner, fileManagerFrom.pendingFiles.get(0))) {
                            ArrayList_str_list_selection_drag.add(a(R.string.copy_all_selected));
                            ArrayList_str_list_selection_values_drag.add("copyselected");
                        }
                    }
                }

                // parts is final so this callback can read the source coordinates after onTabDrop
                // has returned.
                final ChooserCallback optionsCallback_drag = new ChooserCallback() {
                    @Override
                    public void onOptionClicked(int whichOption) { }

                    @Override
                    public void onOptionClicked(Object o) {
                        try {
                            String str_action = (String) o;

                            if (str_action.equals("cut")) {
                                transferFromList(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), "cut", false);
                            } else if (str_action.equals("copy")) {
                                transferFromList(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), "copy", false);
                            } else if (str_action.equals("cutselected")) {
                                transferFromList(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), "cut", true);
                            } else if (str_action.equals("copyselected")) {
                                transferFromList(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), "copy", true);
                            }
                        } catch (Exception e) {
                            progressHelper.logError("Drag error 2: "+e.getMessage()+".");
                        }

                        if (alertDrag!=null)
                            alertDrag.dismiss();
                    }
                };
                // The landscape flag is passed to the chooser so it can lay out for the current
                // orientation.
                AlertDialog.Builder alert = dialogFactory.createChooserDialog(f(), a(R.string.action), (y().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) , ArrayList_str_list_selection_drag, ArrayList_str_list_selection_values_drag, optionsCallback_drag);
                alert.setNegativeButton(a(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (alertDrag!=null)
                            alertDrag.dismiss();
                    }});
                alertDrag = alert.show();
                // Returning here skips the toast, which is reached only when no action was
                // allowed.
                return;

            }

        } catch (Exception e) {Log.e("listDrag", "err", e); return; }

        try {
            Toast.makeText(f(), R.string.not_supported, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {}
    }



    public void confirmDelete(final ArrayList<DataRemoteaccountsFiles> f) {
        new AlertDialog.Builder(f())
                .setTitle(a(R.string.delete))
                .setMessage(a(R.string.are_you_sure))
                .setPositiveButton(a(R.string.delete), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
                    try {

                        showProgress();
                        // All given files go into one delete job.
                        service.addJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, f, "filemanager", "delete"));

                    } catch (Exception e) { }

                }}).setNegativeButton(a(R.string.cancel), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {}}).create().show();
    }



    public void confirmDeleteContent(final ArrayList<DataRemoteaccountsFiles> f) {
        new AlertDialog.Builder(f())
                .setTitle(a(R.string.delete_content))
                .setMessage(a(R.string.are_you_sure))
                .setPositiveButton(a(R.string.delete), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
                    try {
                        showProgress();
                        // Each file gets its own "deletecontent" job. If one addJob throws, the
                        // files after it are not queued.
                        for (DataRemoteaccountsFiles h : f) {
                            ArrayList<DataRemoteaccountsFiles> i = new ArrayList<>();
                            i.add(h);
                            service.addJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, i, "filemanager", "deletecontent"));
                        }
                    } catch (Exception e) { }

                }}).setNegativeButton(a(R.string.cancel), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {}}).create().show();
    }


}
