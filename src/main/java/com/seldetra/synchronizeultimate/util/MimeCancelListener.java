/*
 * Cancel button of the custom MIME dialog; it only dismisses the customDialog that
 * MimeChoiceListener stored on the shared FileOpener and starts nothing.
 */
package com.seldetra.synchronizeultimate.util;

import android.content.DialogInterface;

class MimeCancelListener implements DialogInterface.OnClickListener {

	final MimeChoiceListener mimeChoiceListener;
	
	MimeCancelListener(MimeChoiceListener mimeChoiceListener) {
		this.mimeChoiceListener = mimeChoiceListener;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
        if(mimeChoiceListener.fileOpener.customDialog!=null) {
			mimeChoiceListener.fileOpener.customDialog.dismiss();
		}
    }

}
