/*
 * Reads the zip resource entry by entry: directory entries become folders, and file entries are
 * streamed through an 8 KB buffer into files under <data>/<dirName>/, with parent folders created
 * first. The marker is created only after every entry has been written. Any failure is logged and
 * leaves no marker, so a caller that tests for it will unpack again.
 */
package com.seldetra.synchronizeultimate.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip archive from res/raw into the app's data folder ("<data>/<dirName>/") and then
 * writes the empty marker file versionMarker there, which callers test to skip the next unpack.
 */
public class ArchiveUtils {

	public static void restoreBackup(Context context, int rawResId, String dirName, String versionMarker) {
		// The parent of getFilesDir() is the app data folder, and the pieces are joined as plain
		// strings; for example, dirName "db" gives "<data>/db/".
		String dir = context.getFilesDir().getParent() + "/" + dirName + "/";
		try {
			ZipInputStream zis = new ZipInputStream(context.getResources().openRawResource(rawResId));
			try {
				byte[] buffer = new byte[8192];
				ZipEntry entry;
				while ((entry = zis.getNextEntry()) != null) {
					File out = new File(dir + entry.getName());
					if (entry.isDirectory()) {
						out.mkdirs();
						continue;
					}
					out.getParentFile().mkdirs();
					OutputStream os = new FileOutputStream(out);
					int n;
					while ((n = zis.read(buffer)) > 0)
						os.write(buffer, 0, n);
					os.close();
				}
			} finally {
				zis.close();
			}
			// createNewFile returns false and keeps an existing marker, so a repeat unpack leaves
			// it in place.
			new File(dir + versionMarker).createNewFile();
		} catch (Exception e) {
			Log.e("ArchiveUtils", "unpack " + dirName, e);
		}
	}

	public static void extractRawArchive(Context context, int rawResId, String dirName, String versionMarker) {
		restoreBackup(context, rawResId, dirName, versionMarker);
	}
}
