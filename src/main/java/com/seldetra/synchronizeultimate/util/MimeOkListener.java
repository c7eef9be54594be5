/*
 * Confirm button of the custom MIME dialog: it takes the typed type, records it as most recent,
 * saves it as the next default, starts the intent and dismisses the dialog.
 */
package com.seldetra.synchronizeultimate.util;

import android.content.DialogInterface;

class MimeOkListener implements DialogInterface.OnClickListener {
	
	final MimeChoiceListener mimeChoiceListener;
	
	MimeOkListener (MimeChoiceListener mimeChoiceListener) {
		this.mimeChoiceListener = mimeChoiceListener;
	}
	
	@Override
    public void onClick(DialogInterface dialog, int whichButton) {
    	
		String typeToOpen = mimeChoiceListener.fileOpener.inputDialog.historyTextEdit.getText().toString();
		// Removing before adding keeps each type once and moves a reused one to the end, e.g. [a,
		// b] plus a gives [b, a].
		if (mimeChoiceListener.fileOpener.recentMimes.contains(typeToOpen))
			mimeChoiceListener.fileOpener.recentMimes.remove(typeToOpen);
		
		mimeChoiceListener.fileOpener.recentMimes.add(typeToOpen);
		
		mimeChoiceListener.fileOpener.prefs.savePreference("temp_openas_mime", typeToOpen);
		
		mimeChoiceListener.fileOpener.startIntent(mimeChoiceListener.context, mimeChoiceListener.list, typeToOpen, mimeChoiceListener.fileOpener.openAction);
		
		if(mimeChoiceListener.fileOpener.customDialog!=null) {
			mimeChoiceListener.fileOpener.customDialog.dismiss();
		}
    }
	
}
