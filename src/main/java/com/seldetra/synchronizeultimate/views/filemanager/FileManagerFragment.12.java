package com.seldetra.synchronizeultimate.views.filemanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.ViewFlipper;
import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.callbacks.ChooserCallback;
import com.seldetra.synchronizeultimate.adapters.FileListAdapter;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanagerSettings;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.sync.FileListState;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.FileUtils;
import com.seldetra.synchronizeultimate.util.ThumbnailLoader;
import java.util.ArrayList;
import java.util.HashMap;

public class FileManagerFragment extends FileManagerTabFragment {

	ViewFlipper viewFlipper;
	GridView gridView;
	ListView listView;
	HorizontalScrollView breadcrumbScroll;
	LinearLayout footerLayout;

	ArrayList<DataRemoteaccountsFiles> currentFiles = new ArrayList<DataRemoteaccountsFiles>();
	ArrayList<DataRemoteaccountsFiles> pendingFiles = null;
	DataRemoteaccountsFiles selectedFile = null;
	HashMap<String, Integer> scrollPositions = new HashMap<String, Integer>();

	boolean busy = false;
	FileListAdapter listAdapter = null;
	FileListAdapter gridAdapter = null;
	String lastError = "";
	
	AlertDialog sortDialog = null;
	ArrayList<String> sortLabels = new ArrayList<String>();
	ArrayList<String> sortValues = new ArrayList<String>();
	AlertDialog settingsDialog = null;
	AlertDialog compressDialog = null;
	
	/**
	 * Dispatches on the path long-click setting. "nothing" does nothing, and any value not listed
	 * falls through to the same reload as "refresh".
	 */
	public void handlePathLongClick(){
		if(fileManager._DataFilemanagerSettings.settings_filemanager_path_longclick.equals("nothing")){
			
		}else if(fileManager._DataFilemanagerSettings.settings_filemanager_path_longclick.equals("optionslist")){
    		try {onLoad();} catch (Exception e) {}
    		
		}else if(fileManager._DataFilemanagerSettings.settings_filemanager_path_longclick.equals("folderup")){
			try {getTitleText();} catch (Exception e) {}

		}else if(fileManager._DataFilemanagerSettings.settings_filemanager_path_longclick.equals("togglehiddenfiles")){
			// The hidden-files, grid/list and multi-select toggles pass "noloadlist", unlike
			// "refresh", which passes only "nochangedir".
			if(fileManager._DataFilemanagerSettings.settings_filemanager_hiddenfiles.equals("hide")){
				fileManager._DataFilemanagerSettings.settings_filemanager_hiddenfiles = "show";
				loadFiles(null, "nochangedir|noloadlist");
			}else{
				fileManager._DataFilemanagerSettings.settings_filemanager_hiddenfiles = "hide";
				loadFiles(null, "nochangedir|noloadlist");
			}

		}else if(fileManager._DataFilemanagerSettings.settings_filemanager_path_longclick.equals("togglegridlist")){
			// Saved scroll positions are dropped whenever the layout switches between grid and
			// list.
			scrollPositions.clear();
			// Below SDK 11 the grid is never used, so this branch always falls back to list.
			if(fileManager._DataFilemanagerSettings.settings_filemanager_listgrid.equals("grid") || Build.VERSION.SDK_INT < 11){
				fileManager._DataFilemanagerSettings.settings_filemanager_listgrid = "list";
				// Flipper child 0 is the list view and child 1 is the grid view.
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
			// The thumbnail cache is cleared and both adapters are detached before reloading, so
			// the views show no stale items or images.
			ThumbnailLoader.INSTANCE.clearCache();
			gridAdapter = null;
			gridView.setAdapter(gridAdapter);
			listAdapter = null;
			listView.setAdapter(listAdapter);
			loadFiles(null, "nochangedir");
			
		}else if(fileManager._DataFilemanagerSettings.settings_filemanager_path_longclick.equals("deletetab")){
			// A tab is removed only when this fragment is hosted by FileManagerTabsFragment;
			// otherwise nothing happens.
			if(getParentFragment() instanceof FileManagerTabsFragment)
				((FileManagerTabsFragment)getParentFragment()).removeCurrentTab(true);
		}else{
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
	LinearLayout calculateLayout;
	AlertDialog serverStatusDialog = null;
	/**
	 * Shows a dialog with a loading placeholder right away, then fetches server information on a
	 * background thread and fills the dialog on the UI thread.
	 */
	public void showServerStatus(){
		// check if connected to server
		try{if(!taskRunner.isConnected())return;}catch(Exception e){}
		try{
			progressHelper.log("Server status: clicked.");
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()); 
			builder.setTitle(getString(R.string.server_information)); 
			
			serverInfoLayout = layoutFactory.createLinearLayout(getActivity());
			LinearLayout lmain = layoutFactory.createLinearLayout(getActivity());
			
			ScrollView s = layoutFactory.createScrollView(getActivity());
			s.addView(serverInfoLayout);

			lmain.addView(s);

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
			serverStatusDialog = builder.show();
			progressHelper.log("Server status: done.");

			serverStatusThread = new Thread(new Runnable() {
				public void run() {
					try{
						progressHelper.log("Server status thread: loading.");
						progressHelper.log("Server status thread: getting information.");
						serverInfoItems = taskRunner.getServerInformation();

						DataOther item = new DataOther();
						item._generalinfo_istitle = true;
						item._generalinfo_key = getString(R.string.general);
						item._generalinfo_value = "";
						// Four local rows are inserted at indices 0 to 3, so they appear before
						// the items returned by the server. Their order depends on these exact
						// indices.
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
					
						// Views may only be touched on the UI thread, so the rows are built here
						// and not on the worker thread.
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								try{
									serverInfoLayout.removeAllViews();
									boolean first = true;
									for (DataOther item : serverInfoItems) {
										try{
											// Items with _generalinfo_isdisplay false are skipped.
											// Null keys and values become empty strings so the
											// views never receive null.
											if(!item._generalinfo_isdisplay)
												continue;
											if(item._generalinfo_key == null) item._generalinfo_key = "";
											if(item._generalinfo_value == null) item._generalinfo_value = "";
											if(item._generalinfo_istitle){
												// A divider goes before every title except the
												// first. For example, three titles produce two
												// dividers.
												if(!first){
													serverInfoLayout.addView(layoutFactory.createDivider(getActivity()));
												}
												first = false;
												serverInfoLayout.addView(layoutFactory.createTitle(getActivity(),item._generalinfo_key));
												continue;
											}else{
												// An item with an empty key is shown as its value
												// alone, without a key/value row.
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
						
						// The message is kept in a field so the UI-thread runnable below can read
						// it.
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
	 * Saving compares the dialog values with the current settings and reloads the file list only
	 * if something that affects it changed.
	 */
	public void showSettingsDialog (){
		AlertDialog.Builder aa = dialogBuilder.filemanagerSettingsDialog(fileManager._DataFilemanagerSettings);
		aa.setPositiveButton(getString(R.string.save), 
			new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int whichButton) {
					// The dialog is first read into a throwaway object so it can be compared with
					// the current settings before they are overwritten.
					DataFilemanagerSettings _DataFilemanagerSettings = new DataFilemanagerSettings();
					dialogBuilder.applyFilemanagerSettings(_DataFilemanagerSettings);
					
					boolean reloaddata = false;
					if(!fileManager._DataFilemanagerSettings.settings_filemanager_listgrid.equals(_DataFilemanagerSettings.settings_filemanager_listgrid)){
						// Grid is shown only on SDK 11 and above, matching the long-click toggle.
						if(_DataFilemanagerSettings.settings_filemanager_listgrid.equals("grid") && Build.VERSION.SDK_INT >= 11){
							viewFlipper.setDisplayedChild(1);
						}else
							viewFlipper.setDisplayedChild(0);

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
					// A "custom" list-data type always forces a reload, even when the type itself
					// is unchanged.
					if(_DataFilemanagerSettings.settings_filemanager_listdata_type.equals("custom"))
						reloaddata = true;
					
					
					// assign
					DataFilemanagerSettings currentSettings = fileManager._DataFilemanagerSettings;
					// The dialog values are written into the existing settings object rather than
					// replacing it, so holders of the same reference see the change.
					dialogBuilder.applyFilemanagerSettings(currentSettings);
					fileManager._DataFilemanagerSettings = currentSettings;
					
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
		try{
			progressHelper.log("Sort clicked.");
			// Both lists are fields reused by every call. They are cleared first so entries do not
			// pile up.
			sortLabels.clear();
			sortValues.clear();
			
			// Labels and values are parallel lists. The value at each index must stay at the same
			// index as its label.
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
				public void onIndexSelected(int index) {}
				@Override
				public void onValueSelected(Object value) {
					try{
						String selected = (String)value;
						
						progressHelper.log("Sort clicked selected: '"+selected+"'.");
						// The chosen value becomes the sort setting directly, so it must be one of
						// the values added above.
						fileManager._DataFilemanagerSettings.settings_filemanager_sort = selected;
						loadFiles(null, "nochangedir|noloadlist");
					}catch(Exception e){
						progressHelper.logError("Sort error 2: "+e.getMessage()+".");
					}
					// The dialog is dismissed even if applying the sort failed.
					if(sortDialog!=null)
						sortDialog.dismiss();
				}
			};
			
			AlertDialog.Builder aa = layoutHelper.createChooserDialog(getActivity(), getString(R.string.sort), getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE, sortLabels, sortValues, s);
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
	 * The position indexes currentFiles, so that list must stay in the same order as the adapter's
	 * items.
	 */
	final class FileClickListener implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> c, View view, int position, long l) {
			DataRemoteaccountsFiles file = currentFiles.get(position);
			ArrayList<DataRemoteaccountsFiles> tFiles = new ArrayList<DataRemoteaccountsFiles>();
			tFiles.add(file);

			try{
				if(file.isFile())
					progressHelper.log("Handle file click: '"+file.getPath()+"'.");
				else
					progressHelper.log("Handle folder click: '"+file.getPath()+"'.");
				
				// While busy, a click only toggles the row's checkbox and never opens a file or
				// folder.
				if(busy){
					CheckBox cb = (CheckBox)view.findViewById(R.id.selectboxitem);
					if(cb != null)
						cb.setChecked(!cb.isChecked());
				}else if(file.isDirectory()) {
					showProgress();
					loadFiles(file, "full");
	            } else if(file.isFile()) {
	            	handleItemClick(tFiles);
	            }
			}catch(Exception e){
				progressHelper.logError("Handle file/folder click error: "+e.getMessage()+".");
			}
		}
		
	}

	final class FileLongClickListener implements AdapterView.OnItemLongClickListener {
		
		public boolean onItemLongClick(AdapterView<?> c, View view, int position, long l) {
			DataRemoteaccountsFiles file = currentFiles.get(position);
			ArrayList<DataRemoteaccountsFiles> tFiles = new ArrayList<DataRemoteaccountsFiles>();
			tFiles.add(file);
			
			try{
				if(file.isFile())
					progressHelper.log("Handle file long click: '"+file.getPath()+"'.");
				else
					progressHelper.log("Handle folder long lick: '"+file.getPath()+"'.");
				handleItemLongClick(view, position, tFiles);
			}catch(Exception e){
				progressHelper.logError("Handle file/folder click error: "+e.getMessage()+".");
			}
			
			// Returns true even on error, so the long click is consumed and no normal click
			// follows it.
			return true;
		}
		
	}
	
	FileListState scanTask;
	ArrayList<DataRemoteaccountsFiles> scanFiles = new ArrayList<DataRemoteaccountsFiles>();
	
	final class CalculateClickListener implements View.OnClickListener {
		public void onClick(View v) {
			// Any running scan is cancelled before a new one starts, so only one scan writes
			// progress at a time.
			if (scanTask != null) {
				scanTask.cancel();
				scanTask = null;
			}
			scanTask = new FileListState(new ScanProgressListener(), service, saveSettings, fileManager, filemanagerSettings, scanFiles);
			scanTask.start();
			
			// The button stays disabled after starting, so repeated taps do not restart the scan.
			v.setEnabled(false);
		}
	}
	
	class ScanProgressListener implements FileListState.ProgressListener {
		@Override
		public void onProgress(final boolean scanning, final int files, final int folders, final long size) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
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
