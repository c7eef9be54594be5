/*
 * Lets the user pick a MIME type for a list of local files, then opens, edits or shares them with
 * another app through content URIs from a FileProvider. showOpenAsDialog finds a type from the
 * first regular file and fills the parallel labels and mimeTypes lists. It shows them in a picker
 * whose MimeChoiceListener later calls startIntent or opens a custom-type dialog. The listener
 * classes read and write this object's fields (mimeTypes, openAction, recentMimes, prefs,
 * inputDialog and both dialogs), so showOpenAsDialog must run before any of them fires.
 * startIntent picks the same target file and wraps a view, edit, send or send-multiple intent in a
 * chooser.
 */
package com.seldetra.synchronizeultimate.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.classes.layout.DialogBuilder;
import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJobPartFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FileOpener {
	
	/**
	 * Builds the list dialog; its itemWidth is read after the dialog is shown to size the window.
	 */
	PickerDialogs dialogs = new PickerDialogs();
	
	/**
	 * Holds the last custom MIME type under key temp_openas_mime, read when the custom dialog
	 * opens and written when it is confirmed.
	 */
	ActivityHelper prefs;
	/**
	 * Builds the custom MIME text dialog; MimeOkListener reads the typed value from its
	 * historyTextEdit.
	 */
	DialogBuilder inputDialog;
	/**
	 * The shown type list, dismissed by its close button and by MimeChoiceListener after any
	 * choice.
	 */
	AlertDialog openDialog;
	/**
	 * The custom type dialog, stored by MimeChoiceListener and dismissed by its Ok and Cancel
	 * listeners.
	 */
	AlertDialog customDialog;
	
    /**
     * Action from the latest showOpenAsDialog call; the listeners pass it to startIntent after the
     * user chooses, so it has to be set before the dialog is shown.
     */
    String openAction = "";

	public FileOpener(Context con) {
		prefs=new ActivityHelper(con);
		inputDialog = new DialogBuilder(con);
	}

	/**
	 * Parallel with mimeTypes: the row at index i shows labels.get(i), and the picker's chosen
	 * index is looked up in mimeTypes.
	 */
	ArrayList<String> labels = new ArrayList<String>();
	ArrayList<String> mimeTypes = new ArrayList<String>();
	
	/**
	 * Replaced by the caller's list on every showOpenAsDialog call; since only the reference is
	 * kept, MimeOkListener's edits show up in the caller's list.
	 */
	public ArrayList<String> recentMimes = new ArrayList<String>();
	
	/**
	 * Shows the type picker for list with a title that matches action; the action is only stored
	 * here and used once a row is chosen.
	 */
	public void showOpenAsDialog(final Context con, ArrayList<String> recentMimes, final ArrayList<DataJobPartFile> list, final String action) {
		this.recentMimes = recentMimes;
		       
        openAction = action;
        
        String title=con.getString(R.string.open);
        if(Intent.ACTION_EDIT.equals(action)){
        	title=con.getString(R.string.edit);
        }
        
        // Cleared so that reopening the dialog on the same instance does not append a second set
        // of rows.
        labels.clear();
        mimeTypes.clear();
        
        String mime = con.getString(R.string.unknown);
        try {
        	// Takes the first regular file, falling back to the first entry when none is a file;
        	// an empty list throws here and the catch keeps the unknown label.
        	DataJobPartFile cont = list.get(0);
        	for(DataJobPartFile bav : list) {
        		if(bav._DataRemoteaccountsFiles_file_complete.isFile()) {
        			cont = bav;
        			break;
        		}
        	}
        	
        	// The extension is taken from the path and mapped to a type, e.g. report.pdf gives pdf
        	// and then application/pdf; an unmapped extension yields null, then empty, then the
        	// unknown label.
        	String extension = MimeTypeMap.getFileExtensionFromUrl(cont._DataRemoteaccountsFiles_file_complete.getPath());
        	if (extension != null) {
        	    mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	           	if(mime==null) {
	           		mime="";
	           	}
        	}
        	if(mime.equals("")) {
        		mime=con.getString(R.string.unknown);
        	}
        } catch(Exception e) {}
        // The first row carries the detected type; the order of the rows below fixes the index
        // that each choice maps to.
        labels.add(con.getString(R.string.defaultt));
        mimeTypes.add(mime);
        labels.add(con.getString(R.string.application));
        mimeTypes.add("application/*");
        labels.add(con.getString(R.string.audio));
        mimeTypes.add("audio/*");
        labels.add(con.getString(R.string.file));
        mimeTypes.add("*/*");
        labels.add(con.getString(R.string.image));
        mimeTypes.add("image/*");
        labels.add(con.getString(R.string.text));
        mimeTypes.add("text/plain");
        labels.add(con.getString(R.string.video));
        mimeTypes.add("video/*");
        labels.add("Word");
        mimeTypes.add("application/msword");
        labels.add("Excel");
        mimeTypes.add("application/vnd.ms-excel");
        labels.add("Powerpoint");
        mimeTypes.add("application/vnd.ms-powerpoint");
        // The - entry is the marker MimeChoiceListener checks to ask for a typed type instead of
        // starting an intent.
        labels.add(con.getString(R.string.custom));
        mimeTypes.add("-");
        
        // Each row map holds the label under line1 and the type under line2; i advances with the
        // label so both come from the same index.
        ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        int i=0;
        for (String label : labels) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("line1", label);
            map.put("line2", mimeTypes.get(i));
            items.add(map);
            i=i+1;
        }

        // The listener keeps this instance so it can read the chosen type and openAction and
        // dismiss openDialog.
        MimeChoiceListener listener = new MimeChoiceListener(this, con, list);
        
    	final AlertDialog.Builder alert = this.dialogs.createPositionDialog(con, title,null, con.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE,
    			items, 
    			1, 
    			1, 
    			1, 
    			1, 
    			listener);
        
        // Close only dismisses the list; no intent is started.
        alert.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	if(openDialog!=null) {
            		openDialog.dismiss();
            	}
                
            }
        });
        
        // show returns the dialog, which is kept so the close button and the listener can dismiss
        // it later.
        openDialog = alert.show();
        
        // widen the dialog relative to the layout's base width
        if(dialogs.itemWidth != 0){
	        // Copying the current attributes first keeps every other window setting and replaces
	        // only the width; with an itemWidth of 0 the window keeps its default size.
	        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
	        wmlp.copyFrom(openDialog.getWindow().getAttributes());
	        // Twice the item width plus 10%: an itemWidth of 300 gives (300 * 1.10) * 2 = 660.
	        wmlp.width = (int) ((dialogs.itemWidth * 1.10) * 2);
	        openDialog.getWindow().setAttributes(wmlp); // apply the size change
        }
    }
	
	/**
	 * Finds the target file the same way showOpenAsDialog does and starts a chooser for action,
	 * using a content URI under the authority packageName.fileprovider.genericfileprovider. An
	 * empty mimeType means the type is detected from the file's extension. list must not be empty,
	 * since list.get(0) runs outside any try; failures inside each branch are only logged. An
	 * action other than view, edit or send does nothing.
	 */
	public void startIntent(Context context,ArrayList<DataJobPartFile> list,  String mimeType, String action) {
        	DataJobPartFile cont = list.get(0);
        	for(DataJobPartFile bav : list) {
        		if(bav._DataRemoteaccountsFiles_file_complete.isFile()) {
        			cont = bav;
        			break;
        		}
        	}
        
	        if(action.equals(Intent.ACTION_VIEW)) {
	        	try {
		        	Intent intent = new Intent();
		            
		            // Needed so startActivity also works when context is not an Activity.
		            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            intent.setAction(Intent.ACTION_VIEW);
		            
		            // This branch reads the extension with the entry's own getExtension, while the
		            // edit and send branches derive it from the path with MimeTypeMap.
		            if(mimeType.equals("")) {
		               	String extension = cont._DataRemoteaccountsFiles_file_complete.getExtension();
		               	String mime="";
		               	if (extension != null) {
		           			mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		               		if(mime==null) {
		               			mime="";
		               		}
		               	}
		               	// With no known type only the data URI is set, so the intent carries no
		               	// explicit type.
		               	if(mime.equals("")) {
		               		mime=context.getString(R.string.unknown);
		               		intent.setData(FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider.genericfileprovider",new File(cont._DataRemoteaccountsFiles_file_complete.getPath())));
		               	} else {
		                    intent.setDataAndType(FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider.genericfileprovider",new File(cont._DataRemoteaccountsFiles_file_complete.getPath())), mime);
		               	}
		            } else {
		        		intent.setDataAndType(FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider.genericfileprovider",new File(cont._DataRemoteaccountsFiles_file_complete.getPath())), mimeType);
		            }
		            
		            // Lets the chosen app read and write the content URI it receives.
		            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		
		            context.startActivity(Intent.createChooser(intent, context.getString(R.string.view))); 
	        	} catch(Exception e) {
	        		Log.e("doIntentOpen", "Error", e);
	        	}
	        } else if(action.equals(Intent.ACTION_EDIT)) {
	        	try {
		        	Intent intent = new Intent();
		            
		            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            intent.setAction(Intent.ACTION_EDIT);
		            
		            if(mimeType.equals("")) {
		               	String extension = MimeTypeMap.getFileExtensionFromUrl(cont._DataRemoteaccountsFiles_file_complete.getPath());
		               	String mime="";
		               	if (extension != null) {
		           			mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		               		if(mime==null) {
		               			mime="";
		               		}
		               	}
		               	if(mime.equals("")) {
		               		mime=context.getString(R.string.unknown);
		               		intent.setData(FileProvider.getUriForFile(context,context.getApplicationContext().getPackageName() + ".fileprovider.genericfileprovider",new File(cont._DataRemoteaccountsFiles_file_complete.getPath())));
		               	} else {
		                    intent.setDataAndType(FileProvider.getUriForFile(context,context.getApplicationContext().getPackageName() + ".fileprovider.genericfileprovider",new File(cont._DataRemoteaccountsFiles_file_complete.getPath())), mime);
		               	}
		            } else {
		        		intent.setDataAndType(FileProvider.getUriForFile(context,context.getApplicationContext().getPackageName() + ".fileprovider.genericfileprovider",new File(cont._DataRemoteaccountsFiles_file_complete.getPath())), mimeType);
		            }
		            
		            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		            
		            context.startActivity(Intent.createChooser(intent, context.getString(R.string.edit))); 
	        	} catch(Exception e) {
	        		Log.e("doIntentOpen", "Error", e);
	        	}
	        } else if(action.equals(Intent.ACTION_SEND)) {
	        	// A single entry is sent with ACTION_SEND and one stream; more entries go through
	        	// ACTION_SEND_MULTIPLE.
	        	if(list.size()==1) {
		            try {
		                
		                Intent shareIntent = new Intent(Intent.ACTION_SEND);
		                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                if(mimeType.equals("")) {
		               		String extension = MimeTypeMap.getFileExtensionFromUrl(cont._DataRemoteaccountsFiles_file_complete.getPath());
		               		String mime="";
		               		if (extension != null) {
		               			mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		               			if(mime==null) {
		               				mime="";
		               			}
		               		}
		               		// An unknown type leaves setType uncalled, so the intent has no type.
		               		if(mime.equals("")) {
		               			mime=context.getString(R.string.unknown);
		               		} else {
		               			shareIntent.setType(mime);
		               		}
		                } else {
		                    shareIntent.setType(mimeType);
		                }
	
		                // Recipient, subject and text extras are set empty, so the receiving app
		                // starts with blank fields.
		                shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
		                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
		                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
		                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context,context.getApplicationContext().getPackageName() + ".fileprovider.genericfileprovider",new File(cont._DataRemoteaccountsFiles_file_complete.getPath())));
		                
		                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		                shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		
		                context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.send)));
		            } catch (Exception e) {
		        		Log.e("doIntentOpen", "Error", e);
		            }
	        	} else {
	        		try {
		                
		                // Here the type is set only when a mimeType was chosen; an empty one
		                // leaves it unset.
		                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                if(!mimeType.equals("")) {
		                    shareIntent.setType(mimeType);
		                }
	
		                shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
		                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
		                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
		                ArrayList<Uri> uris = new ArrayList<Uri>();
		                for (DataJobPartFile bav1 : list) {
		                	// Directories are skipped, so a list holding only directories sends an
		                	// empty stream list.
		                	if(bav1._DataRemoteaccountsFiles_file_complete.isDirectory()) {
		                		continue;
		                	}
		                	uris.add(FileProvider.getUriForFile(context,context.getApplicationContext().getPackageName() + ".fileprovider.genericfileprovider",new File(bav1._DataRemoteaccountsFiles_file_complete.getPath())));
		                }
		                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		                
		                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		                shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		
		                context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.send)));
		            } catch (Exception e) {
		        		Log.e("doIntentOpen", "Error", e);
		            }
	        	}
	        }
	}
}
