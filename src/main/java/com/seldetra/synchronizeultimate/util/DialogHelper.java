/*
 * Each method forwards its arguments to one AppUtils helper and returns its result. Pairs such as
 * generateId and generateUniqueId, or formatDate(long) and formatDateDefault, call the same helper
 * and so behave alike.
 */
package com.seldetra.synchronizeultimate.util;

import android.content.Context;

// The same helpers as AppUtils, under the names some callers use.
public class DialogHelper extends AppUtils {

	public static String generateId(int length) {
		return randomAlphanumeric(length);
	}
	public static String generateUniqueId(int length) {
		return randomAlphanumeric(length);
	}
	public static String formatDate(long millis) {
		return formatTimestamp(millis);
	}
	public static String formatDateDefault(long millis) {
		return formatTimestamp(millis);
	}
	/**
	 * The overload with a Context goes to formatDateTime, not to formatTimestamp like the
	 * one-argument formatDate.
	 */
	public static String formatDate(Context context, long millis) {
		return formatDateTime(context, millis);
	}
	public static String formatDuration(Context context, long ms) {
		return formatElapsed(context, ms);
	}
	public static void showInfoDialog(Context context, String title, String message) {
		showAlert(context, title, message);
	}
}
