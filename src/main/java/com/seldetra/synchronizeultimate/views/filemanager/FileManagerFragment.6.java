package com.seldetra.synchronizeultimate.views.filemanager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.sync.FileListState;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.FileUtils;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This fragment shows a details dialog for one or more selected entries and can start a total-size
 * scan from it.
 */
public class FileManagerFragment extends FileManagerTabFragment {

	/**
	 * This listener starts the total-size scan for the entries captured in scanFiles.
	 */
	final class CalculateClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Any earlier scan is cancelled before a new one starts, so only one FileListState
			// works against this dialog at a time.
			if (scanTask != null) {
				scanTask.cancel();
				scanTask = null;
			}

			// The scan gets scanFiles, the snapshot taken in showDetails, rather than the caller's
			// list.
			scanTask = new FileListState(new ScanProgressListener(), service, saveSettings, fileManager, filemanagerSettings, scanFiles);
			scanTask.start();

			// The button stays disabled after the click, so this button can start only one scan
			// per dialog.
			v.setEnabled(false);
		}

	}
	LinearLayout loadingLayout;
	LinearLayout calculateLayout;

	/**
	 * This holds the running scan, or null when no scan runs. The click listener, close button and
	 * dismiss listener all null it after cancelling.
	 */
	FileListState scanTask;
	ArrayList<DataRemoteaccountsFiles> scanFiles = new ArrayList<DataRemoteaccountsFiles>();
	/**
	 * This stays null until the dialog has been shown once.
	 */
	AlertDialog detailsDialog = null;



	/**
	 * This builds and shows the details dialog. One entry lists its own properties, while several
	 * entries show counts, ranges and distinct parents and extensions.
	 */
	@SuppressLint("NewApi")
	public void showDetails(final ArrayList<DataRemoteaccountsFiles> files) {
	    // The copy is kept in a field so the scan started from the dialog keeps this selection
	    // even if the caller later changes its list. ArrayList.clone is shallow, so the file
	    // objects themselves are shared.
	    scanFiles = (ArrayList<DataRemoteaccountsFiles>) files.clone();
		
		try {
		    AppLog.info("Details: clicked.");
			AlertDialog.Builder adb = new AlertDialog.Builder(f());
			adb.setTitle(a(R.string.details));
								
		    // These layouts are fields, not locals, and are rebuilt on every call so they belong
		    // to the dialog being built now. Opening a second details dialog replaces them.
		    loadingLayout = ViewFactory.createLinearLayout(f());
		    calculateLayout = ViewFactory.createLinearLayout(f());

			LinearLayout mainLayout = ViewFactory.createLinearLayout(f());
				
			LinearLayout outer = ViewFactory.createLinearLayout(f());
			
			ScrollView sv = ViewFactory.createScrollView(f());
			sv.addView(mainLayout);
			outer.addView(sv);
											
			mainLayout.setPadding(AppUtils.dpToPx(f(), 10), 0, AppUtils.dpToPx(f(), 10), 0);

			// placeholder shown while the extra properties load
		    loadingLayout.addView(ViewFactory.createDivider(f()));
		    loadingLayout.addView(ViewFactory.createTextView(f(), "Loading..."));
			
			// Exactly one entry gets the full per-file listing. Any other count goes to the
			// aggregate branch.
			if (files.size()==1) {

			// add each line
		    mainLayout.addView(ViewFactory.createHeader(f(), a(R.string.general)));
	        mainLayout.addView(createTextRow(f(), a(R.string.name), files.get(0).getName()));
			// The extension row appears only for files, and only when there is an extension to
			// show.
			if (files.get(0).isFile() && !files.get(0).getExtension().equals(""))
		        mainLayout.addView(createTextRow(f(), a(R.string.extension), files.get(0).getExtension()));
			mainLayout.addView(createTextRow(f(), a(R.string.size), FileUtils.formatSize(files.get(0).length())));
		    mainLayout.addView(createTextRow(f(), "Bytes", "" + files.get(0).length()));
	    	// A zero timestamp is taken as unknown and its row is left out. The created and
	    	// accessed times below follow the same rule.
	    	if (files.get(0).lastModified()!=0)
	    		mainLayout.addView(createTextRow(f(), a(R.string.modified), AppUtils.formatDateTime(f(), files.get(0).lastModified())));
	        if (files.get(0).createdTime() != 0)
	            mainLayout.addView(createTextRow(f(), a(R.string.created), AppUtils.formatDateTime(f(), files.get(0).createdTime())));
	        if (files.get(0).accessedTime() != 0)
	            mainLayout.addView(createTextRow(f(), a(R.string.last_accessed), AppUtils.formatDateTime(f(), files.get(0).accessedTime())));
	        if (!files.get(0).getVersionID().equals(""))
	            mainLayout.addView(createTextRow(f(), a(R.string.version_id), files.get(0).getVersionID()));
	        if (!files.get(0).getVersionName().equals(""))
	            mainLayout.addView(createTextRow(f(), a(R.string.version_name), files.get(0).getVersionName()));
	        if (!files.get(0).getPermissionsOctal().equals(""))
	            mainLayout.addView(createTextRow(f(), a(R.string.permissions), files.get(0).getPermissionsOctal() + ""));
	        if (!files.get(0).getPermissionsReadable().equals(""))
	            mainLayout.addView(createTextRow(f(), a(R.string.permissions), files.get(0).getPermissionsReadable() + ""));
	        if (!files.get(0).getLinuxFileType().equals(""))
	            mainLayout.addView(createTextRow(f(), a(R.string.linux_file_type), files.get(0).getLinuxFileType() + ""));
	        if (files.get(0).isApp()&&files.get(0).isAppInstalled())
	            mainLayout.addView(createTextRow(f(), a(R.string.app_installed), a(R.string.yes)));
	        else if (files.get(0).isApp()&&!files.get(0).isAppInstalled())
	            mainLayout.addView(createTextRow(f(), a(R.string.app_installed), a(R.string.no)));

	        // The calculate section appears only when canCalculateTotal allows it. The button goes
	        // inside calculateLayout, which is the same field the scan is given through the click
	        // listener's context.
	        if (canCalculateTotal(files)) {
				mainLayout.addView(ViewFactory.createDivider(f()));
				mainLayout.addView(ViewFactory.createHeader(f(), a(R.string.total_size)));
				mainLayout.addView(calculateLayout);
				Button buttonCalculate = ViewFactory.createButton(f());
				buttonCalculate.setText(R.string.calculate);
				buttonCalculate.setOnClickListener(new CalculateClickListener());
				calculateLayout.addView(buttonCalculate);
			}

	        mainLayout.addView(ViewFactory.createDivider(f()));
	        mainLayout.addView(ViewFactory.createHeader(f(), a(R.string.path)));
	        mainLayout.addView(createTextRow(f(), a(R.string.path), files.get(0).getPath()));
	        if (!files.get(0).getPathLink().equals(""))
	            mainLayout.addView(createTextRow(f(), a(R.string.path_link), files.get(0).getPathLink()));
	        mainLayout.addView(createTextRow(f(), a(R.string.parent), files.get(0).getParent()));
	        
	        // The placeholder is attached before loadProperties is called, so it sits between the
	        // path and ownership sections.
	        if (FileListUtils.canLoadProperties(files)) {
				mainLayout.addView(loadingLayout);
				loadProperties(files);
			}
			
			// The ownership section appears only if at least one of the four owner or group values
			// is non-empty.
			if (!files.get(0).getOwnerName().equals("")||!files.get(0).getOwnerID().equals("")||!files.get(0).getGroupName().equals("")||!files.get(0).getGroupID().equals("")) {
		        mainLayout.addView(ViewFactory.createDivider(f()));
	            mainLayout.addView(ViewFactory.createHeader(f(), a(R.string.ownership)));
		        if (!files.get(0).getOwnerName().equals(""))
		            mainLayout.addView(createTextRow(f(), a(R.string.name), files.get(0).getOwnerName()));
		        if (!files.get(0).getOwnerID().equals(""))
		            mainLayout.addView(createTextRow(f(), "ID", files.get(0).getOwnerID()));
		        if (!files.get(0).getGroupName().equals(""))
		            mainLayout.addView(createTextRow(f(), a(R.string.group_name), files.get(0).getGroupName()));
		        if (!files.get(0).getGroupID().equals(""))
		            mainLayout.addView(createTextRow(f(), a(R.string.group_id), files.get(0).getGroupID()));
			}

	        mainLayout.addView(ViewFactory.createDivider(f()));
            mainLayout.addView(ViewFactory.createHeader(f(), a(R.string.advanced)));
            if (files.get(0).getHardlinks()!=0)
                mainLayout.addView(createTextRow(f(), a(R.string.hard_links), files.get(0).getHardlinks() + ""));
            if (!files.get(0).getContentDisposition().equals(""))
                mainLayout.addView(createTextRow(f(), a(R.string.content_disposition), files.get(0).getContentDisposition()));
            if (!files.get(0).getContentEncoding().equals(""))
                mainLayout.addView(createTextRow(f(), a(R.string.content_encoding), files.get(0).getContentEncoding()));
            if (!files.get(0).getContentType().equals(""))
                mainLayout.addView(createTextRow(f(), a(R.string.content_type), files.get(0).getContentType()));
            if (files.get(0).getContentLength()!=0)
                mainLayout.addView(createTextRow(f(), a(R.string.content_length), FileUtils.formatSize(files.get(0).getContentLength())));
            if (!files.get(0).getContentDisposition().equals(""))
                mainLayout.addView(createTextRow(f(), a(R.string.content_disposition), files.get(0).getContentDisposition()));
            if (!files.get(0).getServersideEncryption().equals(""))
                mainLayout.addView(createTextRow(f(), a(R.string.server_side_encryption), files.get(0).getServersideEncryption()));
            if (!files.get(0).getIconName().equals(""))
                mainLayout.addView(createTextRow(f(), a(R.string.icon_name), files.get(0).getIconName()));
            if (!files.get(0).getHashMD5().equals(""))
                mainLayout.addView(createTextRow(f(), "MD5", files.get(0).getHashMD5()));
            if (!files.get(0).getHashSHA1().equals(""))
                mainLayout.addView(createTextRow(f(), "SHA1", files.get(0).getHashSHA1()));
            if (!files.get(0).getHash().equals(""))
                mainLayout.addView(createTextRow(f(), a(R.string.hash), files.get(0).getHash()));
            if (files.get(0).canRead()) 
                mainLayout.addView(createTextRow(f(), a(R.string.read), a(R.string.yes)));
            else
                    mainLayout.addView(createTextRow(f(), a(R.string.read), a(R.string.no)));
            if (files.get(0).canWrite()) 
                mainLayout.addView(createTextRow(f(), a(R.string.write), a(R.string.yes)));
            else
                    mainLayout.addView(createTextRow(f(), a(R.string.write), a(R.string.no)));
            if (files.get(0).canExecute()) 
                    mainLayout.addView(createTextRow(f(), a(R.string.execute), a(R.string.yes)));
            else
                    mainLayout.addView(createTextRow(f(), a(R.string.execute), a(R.string.no)));
            if (files.get(0).isHidden()) 
                    mainLayout.addView(createTextRow(f(), a(R.string.hidden), a(R.string.yes)));
            else
                    mainLayout.addView(createTextRow(f(), a(R.string.hidden), a(R.string.no)));
            if (files.get(0).isFile()) 
                    mainLayout.addView(createTextRow(f(), a(R.string.file), a(R.string.yes)));
            else
                    mainLayout.addView(createTextRow(f(), a(R.string.file), a(R.string.no)));
            if (files.get(0).isDirectory()) 
                    mainLayout.addView(createTextRow(f(), a(R.string.directory), a(R.string.yes)));
            else
                    mainLayout.addView(createTextRow(f(), a(R.string.directory), a(R.string.no)));
            if (files.get(0).isLink()) 
                    mainLayout.addView(createTextRow(f(), a(R.string.link), a(R.string.yes)));
            else
                    mainLayout.addView(createTextRow(f(), a(R.string.link), a(R.string.no)));
            if (files.get(0).isAbsolute()) 
                    mainLayout.addView(createTextRow(f(), a(R.string.absolute), a(R.string.yes)));
            else
                    mainLayout.addView(createTextRow(f(), a(R.string.absolute), a(R.string.no)));
            if (!files.get(0).getID().equals(""))
                    mainLayout.addView(createTextRow(f(), "ID", files.get(0).getID() + ""));
			

			} else {
				
				// several files selected: show aggregated values
				ArrayList<String> parent = new ArrayList<String>();
				ArrayList<String> fileExt = new ArrayList<String>();
				long modifiedLast = 0;
				long modifiedFirst = 0;
				long size = 0;
				long sizeBiggest = 0;
				long sizeSmallest = 0;
				
				int countReadable = 0;
				int countWritable = 0;
				int countExecutable = 0;
				int countHidden = 0;
				int countDirectory = 0;
				int countFiles = 0;
				int countSymlields = 0;
				
				// A single pass collects every aggregate shown below.
				Iterator<DataRemoteaccountsFiles> i = files.iterator();
			    while (i.hasNext()) {
			    	DataRemoteaccountsFiles clFileTemp = i.next();
			    	
			    	// Starting from 0, the latest time wins. If every file has time 0, the row
			    	// shows 0 formatted as a date.
			    	if (clFileTemp.lastModified()>modifiedLast)
			    		modifiedLast=clFileTemp.lastModified();
			    	// Zero doubles as "not set yet", so the first file always replaces it. For
			    	// times 5, 3, 8 it goes 5, 3, 3. A file whose time is 0 resets it, and the
			    	// file after that replaces the 0.
			    	if (clFileTemp.lastModified()<modifiedFirst||modifiedFirst==0)
			    		modifiedFirst=clFileTemp.lastModified();
			    	
			    	// The sum is a long, so a large total does not wrap the way an int would.
			    	size=size+clFileTemp.length();

			    	if (clFileTemp.length()>sizeBiggest)
			    		sizeBiggest=clFileTemp.length();
			    	// The same zero-means-unset rule applies to the smallest size. Lengths 0 then
			    	// 4 give 4, while lengths 4 then 0 give 0.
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
			    	
			    	// Each parent folder is listed once, in first-seen order.
			    	if (!parent.contains(clFileTemp.getParent()))
			    		parent.add(clFileTemp.getParent());

			    	// Emptiness is checked on the trimmed extension, but duplicates are checked on
			    	// the raw one. Whitespace-only extensions are skipped, and extensions
			    	// differing only in case are listed separately.
			    	if (clFileTemp.isFile()&&
			    			!clFileTemp.getExtension().trim().equals("")&&
			    			!fileExt.contains(clFileTemp.getExtension()))
			    		fileExt.add(clFileTemp.getExtension());
				    
			    }
						
                mainLayout.addView(ViewFactory.createHeader(f(), a(R.string.general)));
                // This is the number of selected entries, counting folders and files alike.
                mainLayout.addView(createTextRow(f(), a(R.string.files), files.size() + ""));

				mainLayout.addView(ViewFactory.createDivider(f()));
                mainLayout.addView(ViewFactory.createHeader(f(), a(R.string.size)));
			    mainLayout.addView(createTextRow(f(), a(R.string.total_size), FileUtils.formatSize(size)));
			    // This is integer division, so 3 files totalling 10 bytes show an average of 3
			    // bytes.
			    mainLayout.addView(createTextRow(f(), a(R.string.average_size), FileUtils.formatSize(size/files.size())));
	        	mainLayout.addView(createTextRow(f(), a(R.string.smallest_size), FileUtils.formatSize(sizeSmallest)));
	        	mainLayout.addView(createTextRow(f(), a(R.string.biggest_size), FileUtils.formatSize(sizeBiggest)));

				if (canCalculateTotal(files)) {
					mainLayout.addView(ViewFactory.createDivider(f()));
					mainLayout.addView(ViewFactory.createHeader(f(), a(R.string.total_size)));
					mainLayout.addView(calculateLayout);
					Button buttonCalculate = ViewFactory.createButton(f());
					buttonCalculate.setText(a(R.string.calculate));
					buttonCalculate.setOnClickListener(new CalculateClickListener());
					calculateLayout.addView(buttonCalculate);
				}

                mainLayout.addView(ViewFactory.createDivider(f()));
                mainLayout.addView(ViewFactory.createHeader(f(), a(R.string.modified)));
	    	    mainLayout.addView(createTextRow(f(), a(R.string.first), AppUtils.formatDateTime(f(), modifiedFirst)));
	    	    mainLayout.addView(createTextRow(f(), a(R.string.last), AppUtils.formatDateTime(f(), modifiedLast)));
				
	        	if (FileListUtils.canLoadProperties(files)) {
					mainLayout.addView(loadingLayout);
					loadProperties(files);
				}
				
				if (parent.size()!=0) {
                    mainLayout.addView(ViewFactory.createDivider(f()));
                    mainLayout.addView(ViewFactory.createHeader(f(), a(R.string.parents)));
					Iterator<String> it = parent.iterator();
					while (it.hasNext()) {
	                    mainLayout.addView(ViewFactory.createTextView(f(), it.next()));
					}
				}
				
				if (fileExt.size()!=0) {
                    mainLayout.addView(ViewFactory.createDivider(f()));
                    mainLayout.addView(ViewFactory.createHeader(f(), a(R.string.extensions)));
					Iterator<String> it = fileExt.iterator();
					while (it.hasNext()) {
						String ext = it.next();
						// Blank extensions are shown as "-".
						if (ext.equals(""))
							ext = "-";
	                    mainLayout.addView(ViewFactory.createTextView(f(), ext));
					}
				}
				
                mainLayout.addView(ViewFactory.createDivider(f()));
                mainLayout.addView(ViewFactory.createHeader(f(), a(R.string.advanced)));
	    	    // Each flag is shown as matching count over total, for example "2 / 5".
	    	    mainLayout.addView(createTextRow(f(), a(R.string.read), countReadable + " / " + files.size()));
	    	    mainLayout.addView(createTextRow(f(), a(R.string.write), countWritable + " / " + files.size()));
	    	    mainLayout.addView(createTextRow(f(), a(R.string.execute), countExecutable + " / " + files.size()));
	    	    mainLayout.addView(createTextRow(f(), a(R.string.hidden), countHidden + " / " + files.size()));
	    	    mainLayout.addView(createTextRow(f(), a(R.string.directory), countDirectory + " / " + files.size()));
	    	    mainLayout.addView(createTextRow(f(), a(R.string.file), countFiles + " / " + files.size()));
	    	    mainLayout.addView(createTextRow(f(), a(R.string.link), countSymlields + " / " + files.size()));

			}

		    adb.setView(outer);
		    adb.setNegativeButton(a(R.string.close), 
		    		new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Closing dismisses the dialog stored at show time and then stops any
							// scan still running.
							if (detailsDialog!=null)
								detailsDialog.dismiss();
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
		    
		    // Dismissing by back or by touching outside skips the close button, so the scan is
		    // also cancelled here. This runs only on Honeycomb and later.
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

			// The shown dialog is stored so the close button can dismiss this exact instance.
			detailsDialog = adb.show();
			
		} catch(Exception e) {
		    Log.e("Properties", "err", e);
		    AppLog.error("Details error: " + e.getMessage() + ".");
		}

	}
}
