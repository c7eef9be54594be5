/*
 * Reacts to a row picked in the open-as list: it looks up the MIME type at the chosen index in the
 * FileOpener's mimeTypes. It then either starts the intent with that type or opens a text dialog
 * for a custom type, and finally dismisses the list dialog.
 */
package com.seldetra.synchronizeultimate.util;

import android.app.AlertDialog;
import android.content.Context;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.callbacks.ChooserCallback;

import java.util.ArrayList;

class MimeChoiceListener implements ChooserCallback {

	final Context context;
	final ArrayList list;
	final FileOpener fileOpener;
	
	MimeChoiceListener(FileOpener fileOpener, final Context context, ArrayList list) {
		this.fileOpener = fileOpener;
		this.context = context;
		this.list = list;
	}
	
	@Override
	public void onChosen(int which) {
        try {
            String mime = fileOpener.mimeTypes.get(which);
            
            if(mime.equals("default")) {
        		fileOpener.startIntent(context, list, "", fileOpener.openAction);
        	} else if (mime.equals("-") || mime.equals("custom")) {
                
        		AlertDialog.Builder alert = fileOpener.inputDialog.historyTextDialog((ArrayList)fileOpener.recentMimes.clone(), context.getString(R.string.mime_type), fileOpener.prefs.getPreference("temp_openas_mime", "image/*"));
                
                alert.setPositiveButton(R.string.open, new MimeOkListener(this));

                alert.setNegativeButton(R.string.cancel, new MimeCancelListener(this));
                
                fileOpener.customDialog = alert.show();
        	} else {
        		fileOpener.startIntent(context, list, mime, fileOpener.openAction);
        	}
        } catch (Exception e) {}
        if(fileOpener.openDialog!=null) {
        	fileOpener.openDialog.dismiss();
        }
	}

	@Override
	public void onResult(Object object) {
	}
	
}
