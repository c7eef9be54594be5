package com.seldetra.synchronizeultimate.views.filemanager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.FileObserver;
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
import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.FileChangeObserver;
import com.seldetra.synchronizeultimate.sync.TransferUtils;
import com.seldetra.synchronizeultimate.interfaces.ChooserCallback;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanager;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJob;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJobPartFile;
import com.seldetra.synchronizeultimate.library.dataserializable.DataList;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import java.util.ArrayList;
import java.util.Collections;

public class FileManagerFragment extends FileManagerTabFragment {

	String[] typeLabels;
	String[] typeValues;
	Spinner typeSpinner;
	ArrayList<String> historyNames;
	AlertDialog compressDialog = null;
	EditText compressNameInput = null;

	ArrayList<FileChangeObserver> activeEdits = new ArrayList<FileChangeObserver>();
	DataRemoteaccountsFiles selectedFile = null;


	/**
	 * A null path loads with no folder; otherwise the path is wrapped as a directory entry, with
	 * its other fields filled from the path, before loading.
	 */
	public void pasteFromPath(String file, String template) {
		if (file == null) {
			loadFiles(null, template);
		} else {
			DataRemoteaccountsFiles _i_file = new DataRemoteaccountsFiles();
			_i_file.setIsDir(true);
			_i_file.setIsFile(false);
			_i_file.setPath(file);
			_i_file.updateFromPath();
			loadFiles(_i_file, template);
		}
	}

	AlertDialog pasteDialog = null;
	AlertDialog actionDialog = null;
	ArrayList<DataList> displayItems = new ArrayList<DataList>();
	DataList selectedItem = null;


	public void showCompressDialog(final ArrayList<DataRemoteaccountsFiles> _files_array) {
		try {
			progressHelper.logInfo("Compress: clicked.");

			AlertDialog.Builder builder = new AlertDialog.Builder(f());
			builder.setTitle(a(R.string.compress));

			LinearLayout layout = layoutFactory.createLayout(f());
			LinearLayout layout2 = layoutFactory.createLayout(f());
			ScrollView scrollView = layoutFactory.createScrollView(f());
			scrollView.addView(layout);
			layout2.addView(scrollView);

			layout.addView(layoutFactory.createLabel(f(), a(R.string.type)));

			typeSpinner = new Spinner(f());
			typeLabels = new String[] { "ZIP" };
			typeValues = new String[] { "zip" };
			ArrayAdapter<String> TypeArrayAdapter = new ArrayAdapter<String>(f(), android.R.layout.simple_spinner_item, typeLabels);
			TypeArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			typeSpinner.setAdapter(TypeArrayAdapter);
			layout.addView(typeSpinner);
			// Preselects the last used type. If the saved value matches no entry, the spinner
			// stays on the first one.
			for (int i=0; i<typeValues.length; i++) {
				if (typeValues[i].equals(uiHelper.getSetting("general_temp_compressdecompress_type", "zip"))) {
					typeSpinner.setSelection(i);
					break;
				}
			}

			layout.addView(layoutFactory.createSeparator(f()));
			layout.addView(layoutFactory.createLabel(f(), a(R.string.name)));

			// The stored history is cloned, so reversing it and inserting the header changes only
			// the spinner's list. Reversing puts the newest name first.
			historyNames = (ArrayList<String>)fileManager.general_history_compress_name.clone();
			Collections.reverse(historyNames);
			// The header takes position 0, so every spinner position is also the right index into
			// historyNames. The listener depends on this to skip position 0.
			historyNames.add(0, a(R.string.history));

			final Spinner historySpinner = new Spinner(f());
			ArrayAdapter<String> HistoryArrayAdapter = new ArrayAdapter<String>(f(), android.R.layout.simple_spinner_item, historyNames.toArray(new String[0]));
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

			View view = LayoutInflater.from(f()).inflate(R.layout.part_edittextbutton1, layout, false);
			compressNameInput = (EditText)view.findViewById(R.id.EditText01);
			// The name defaults to the first file's name without its extension. An empty array
			// throws here, the outer catch logs it, and no dialog is shown.
			compressNameInput.setText(_files_array.get(0).getNameWithoutExtension());
			((Button)view.findViewById(R.id.Button01)).setText(a(R.string.help));
			((Button)view.findViewById(R.id.Button01)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppUtils.showAlert(f(),
						a(R.string.information), 
						a(R.string.following_vars_will_be_replaced) + "\n\n" +
							"%year%\n%month%\n%day%\n%hour%\n%minute%\n%second%\n%dayofyear%\n%millisecond%\n%weekofyear%\n%incrementalcounter%\n%android_id%\n%unique_id_user_generated%"
						);
				}
			});
			layout.addView(view);



			builder.setView(layout2);
			builder.setPositiveButton(a(R.string.compress), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						String name = compressNameInput.getText().toString();
						// typeValues is read by the spinner's position, so typeLabels and
						// typeValues must keep the same length and order.
						String typeV = typeValues[typeSpinner.getSelectedItemPosition()];
						// Removing before adding keeps each name once and moves a reused name to
						// the end, which the reversed spinner shows first.
						if (fileManager.general_history_compress_name.contains(name)) fileManager.general_history_compress_name.remove(name);
						fileManager.general_history_compress_name.add(name);
						uiHelper.putSetting("general_temp_compressdecompress_type", typeV);
						progressHelper.logInfo("Compress type: " + typeV + ".");
						
						r0();

						final DataJob _job = TransferUtils.createJob(fileManager, _files_array, "filemanager", "compress");
						// The archive name and type are set only on the first job part.
						_job._DataJobPart_array_1.get(0)._compress_name = name;
						_job._DataJobPart_array_1.get(0)._compress_type = typeV;
						
						service.startJob(fileManager, filemanagerSettings, _job);
					} catch (Exception e) {
						progressHelper.logInfo("Compress type error 2: " + e.getMessage() + ".");
					}
					// Runs whether or not the job started, so the dialog closes even after an
					// error.
					if (compressDialog!=null) compressDialog.dismiss();
				}
			});
			builder.setNegativeButton(a(R.string.close), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (compressDialog!=null) compressDialog.dismiss();
				}
			});
			// The reference is kept so the button handlers can dismiss this dialog.
			compressDialog = builder.show();
		} catch (Exception e) {
			progressHelper.logError("Compress error: " + e.getMessage() + ".");
		}
	}




    /**
     * Starts one observer for each file of the first job part. They are kept in activeEdits
     * because Android stops a FileObserver once it is garbage collected.
     */
    public void watchJobFiles(final DataJob job) {
        for(DataJobPartFile file : job._DataJobPart_array_1.get(0)._DataJobPartFile_array) {
            FileObserver observer = new FileChangeObserver(service, progressHelper, fileManager, filemanagerSettings, job, file);
            observer.startWatching();
            activeEdits.add((FileChangeObserver) observer);
        }

    }




    public void showPasteDialog(final DataRemoteaccountsFiles _file) {
        try {
            progressHelper.logInfo("Paste: clicked.");
            // Cleared first so that entries from an earlier opening never reach the new list.
            displayItems.clear();

            // Returns without showing anything if the host is not a viewFileManager or there are
            // no pending jobs. This also makes the later casts in the handlers valid.
            if (!(f() instanceof viewFileManager)) return;
            if ( ((viewFileManager)f()).getJobs().size()==0) return;


            for (final DataJob _job : ((viewFileManager)f()).getJobs()) {
                // links are only offered within the same account and when the first file passes the check
                if (
                        (_job.general_name.equals("hardlink") || _job.general_name.equals("softlink")) &&
                        !(fileManager._DataRemoteaccounts.general_uniqueid.equals(_job._DataRemoteaccounts_1.general_uniqueid) &&
                        taskRunner.checkFile(_job._DataJobPart_array_1.get(0)._DataJobPartFile_array.get(0)._DataRemoteaccountsFiles_file, null))
                        ) continue;


                DataList _datalist = new DataList();
                // Each row gets a random 20-character id of its own.
                _datalist.general_uniqueid = AppUtils.randomAlphanumeric(20);
                _datalist._line1 = _job._DataRemoteaccounts_1.general_name + " - " + _job._DataJobPart_array_1.get(0)._DataJobPartFile_array.size() + " selected (" + _job.general_name + ")";
                // One file shows its full path. Several files show the parent folder of the first
                // file.
                if (_job._DataJobPart_array_1.get(0)._DataJobPartFile_array.size()==1) {
                    _datalist._line2 = _job._DataJobPart_array_1.get(0)._DataJobPartFile_array.get(0)._DataRemoteaccountsFiles_file.getPath();
                } else {
                    _datalist._line2 = _job._DataJobPart_array_1.get(0)._DataJobPartFile_array.get(0)._DataRemoteaccountsFiles_file.getParent();
                }
                _datalist._object1 = _job;
                displayItems.add(_datalist);
            }

            AlertDialog.Builder tempdialog = layoutHelper.createListDialog(f(), a(R.string.paste), displayItems, 1, 1, 1,1);

            tempdialog.setPositiveButton(a(R.string.paste), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        progressHelper.logInfo("Paste: selected.");
                        // Every item checked in the list starts its own job, in list order.
                        for (DataList _list : layoutHelper.listAdapter.selectedItems) {
                            r0();
                            DataJob job = (DataJob) _list._object1;
                            // The destination is set on the clone. With a target folder, the
                            // clone's current folder becomes that path; without one, the clone
                            // keeps the folder now being viewed.
                            if (_file != null) {
                                DataFilemanager fm = (DataFilemanager)fileManager.clone();
                                fm.general_currentfolder = _file.getPath();
                                job._DataFilemanager_2 = fm;
                            } else {
                                job._DataFilemanager_2 = (DataFilemanager) fileManager.clone();
                            }
                            // The destination account is always the account of this file manager.
                            job._DataRemoteaccounts_2 = (DataRemoteaccounts) fileManager._DataRemoteaccounts.clone();

                            service.startJob(fileManager, filemanagerSettings, job);
                        }
                        try {
                            Toast.makeText(f(), a(R.string.done), Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                        }
                    } catch (Exception e) {
                        progressHelper.logInfo("Paste error 1: " + e.getMessage() + ".");
                    }
                    // The paste dialog closes after all jobs start, and also after an error part
                    // way through.
                    if (pasteDialog != null) pasteDialog.dismiss();
                }
            });
            tempdialog.setNeutralButton(a(R.string.clear), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    progressHelper.logInfo("Paste: cleared.");
                    ((viewFileManager) f()).clearJobs();
                    if (pasteDialog != null) pasteDialog.dismiss();
                }
            });
            tempdialog.setNegativeButton(a(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (pasteDialog != null) pasteDialog.dismiss();
                }
            });
            layoutHelper.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Kept in a field because the chooser callback runs later and reads it from
                    // there. The row position is used directly as an index into displayItems.
                    selectedItem = displayItems.get(position);
                    String[] items = {
                            a(R.string.remove), a(R.string.list), a(R.string.details)};
                    String[] values = {"remove", "list_files", "details"};

                    ChooserCallback command = new ChooserCallback() {
                        @Override
                        public void onChosenIndex(int total) {
                        }

                        @Override
                        public void onChosenValue(Object object) {
                            try {
                                String selected = (String) object;
                                final DataJob _job = (DataJob) selectedItem._object1;

                                if (selected.equals("remove")) {
                                    progressHelper.logInfo("Paste: removed from list.");

                                    // Removing a job closes both dialogs rather than refreshing
                                    // the list. Reopening the paste dialog rebuilds the list
                                    // without that job.
                                    if (f() instanceof viewFileManager) ((viewFileManager)f()).removeJob(_job);

                                    if (pasteDialog != null) pasteDialog.dismiss();
                                    if (actionDialog != null) actionDialog.dismiss();

                                } else if (selected.equals("list_files")) {
                                    progressHelper.logInfo("Paste: listed information.");

                                    String files = "";
                                    // Builds one path per line for every file in the first job
                                    // part.
                                    for(DataJobPartFile jobPartFile : _job._DataJobPart_array_1.get(0)._DataJobPartFile_array) {
                                        files += jobPartFile._DataRemoteaccountsFiles_file.getPath() + "\n";
                                    }

                                    AppUtils.showAlert(f(), "Information",
                                            "Selected:\n\n" + files);

                                } else if (selected.equals("details")) {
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

                            // The action dialog closes after any choice, even if handling it
                            // failed.
                            if (actionDialog != null) actionDialog.dismiss();
                        }
                    };

                    // The chooser is told whether the screen is in landscape.
                    AlertDialog.Builder builder = layoutHelper.createChooserDialog(f(), a(R.string.action), (y().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE), items, values, command);
                    builder.setNegativeButton(a(R.string.close), new DialogInterface.OnClickListener() {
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
}
