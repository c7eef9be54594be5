/*
 * Forwards to FileOpener. openWithIntent and openFiles both call startIntent with the same
 * arguments, and openWithMimeType calls showOpenAsDialog with the recent MIME types, the files and
 * the action.
 */
package com.seldetra.synchronizeultimate.util;

import android.content.Context;

import com.seldetra.synchronizeultimate.library.dataserializable.DataJobPartFile;

import java.util.ArrayList;

// FileOpener under the names the file manager uses.
public class ServiceHelper extends FileOpener {

	public ServiceHelper(Context con) {
		super(con);
	}

	public void openWithIntent(Context context, ArrayList<DataJobPartFile> list, String mimeType, String action) {
		startIntent(context, list, mimeType, action);
	}
	public void openFiles(Context context, ArrayList<DataJobPartFile> list, String mimeType, String action) {
		startIntent(context, list, mimeType, action);
	}
	public void openWithMimeType(Context con, ArrayList<String> recentMimes, ArrayList<DataJobPartFile> list, String action) {
		showOpenAsDialog(con, recentMimes, list, action);
	}
}
