/*
 * Static helpers shared by the app's screens, covering dialogs, pager tags, unit and time
 * formatting, random ids, escape decoding, view measuring, device info, log text and media paths.
 * No state is kept apart from one shared SecureRandom. Several methods are second names that
 * forward to one implementation, so a change to the base method reaches every alias.
 */
package com.seldetra.synchronizeultimate.util;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;

import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class AppUtils {

	static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	static final SecureRandom random = new SecureRandom();

	// A plain dialog with a title, a message and an OK button.
	public static void showAlert(Context context, String title, String message) {
		// Passing null as the OK listener makes the button just dismiss the dialog.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
	}
	public static void showMessage(Context context, String title, String message) {
		showAlert(context, title, message);
	}
	public static void showDialog(Context context, String title, String message) {
		showAlert(context, title, message);
	}

	// The tag FragmentPagerAdapter gives the fragment of a page.
	public static String getFragmentTag(int viewId, int position) {
		// For view id 5 and position 2 this gives android:switcher:5:2, letting findFragmentByTag
		// reach a page fragment the adapter created.
		return "android:switcher:" + viewId + ":" + position;
	}
	public static String makeFragmentName(int viewId, int position) {
		return getFragmentTag(viewId, position);
	}

	public static int dpToPx(Context context, float dp) {
		// Scales by screen density and rounds, so 16 dp at density 1.5 gives 24 px and 1 dp gives
		// round(1.5) = 2.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	// Random [A-Za-z0-9] text, used for unique ids.
	public static String randomAlphanumeric(int length) {
		// Each character is drawn independently from the 62 letters and digits; length 0 gives an
		// empty string.
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++)
			sb.append(ALPHANUMERIC.charAt(random.nextInt(ALPHANUMERIC.length())));
		return sb.toString();
	}
	public static String randomString(int length) {
		return randomAlphanumeric(length);
	}
	public static String randomUniqueCode(int length) {
		return randomAlphanumeric(length);
	}
	public static String genUUID(int length) {
		return randomAlphanumeric(length);
	}

	public static String leftPad(String text, String pad, int width) {
		StringBuilder sb = new StringBuilder(text);
		// Pads on the left until width is reached, so leftPad("7", "0", 3) gives 007. Text already
		// that long comes back unchanged, and a two-character pad can overshoot by one.
		while (sb.length() < width)
			sb.insert(0, pad);
		return sb.toString();
	}

	// Date and time in the device's format.
	public static String formatDateTime(Context context, long millis) {
		Date date = new Date(millis);
		// Date then time, each in the device's locale and 12/24-hour setting, joined by a space.
		return android.text.format.DateFormat.getDateFormat(context).format(date) + " " + android.text.format.DateFormat.getTimeFormat(context).format(date);
	}
	public static String readabletime(Context context, long millis) {
		return formatDateTime(context, millis);
	}

	// The same fixed form the log file uses.
	public static String formatTimestamp(long millis) {
		// A new formatter each call, in the default time zone, so no SimpleDateFormat instance is
		// shared between threads.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	// A duration as "[days d ]hh:mm:ss".
	public static String formatElapsed(Context context, long ms) {
		long s = ms / 1000;
		// Hours wrap at 24 because whole days go in front: 90061000 ms is 90061 s, giving 1d
		// 01:01:01; under a day there is no prefix.
		String time = String.format("%02d:%02d:%02d", (s / 3600) % 24, (s / 60) % 60, s % 60);
		return s >= 86400 ? (s / 86400) + "d " + time : time;
	}

	// Turns escape text (backslash n, r, t, u plus 4 hex digits ...) into the characters.
	public static String unescapeJava(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			// A backslash consumes the next character, so a lone trailing backslash makes charAt
			// throw.
			char n = text.charAt(++i);
			switch (n) {
			case 'n': sb.append('\n'); break;
			case 'r': sb.append('\r'); break;
			case 't': sb.append('\t'); break;
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case '0': sb.append('\0'); break;
			case 'u':
				// Reads the four hex digits after u, so backslash u0041 gives A; fewer than four
				// digits or non-hex text throw.
				sb.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
				i += 4;
				break;
			// Any other escaped character stands for itself, so a doubled backslash gives one; 0
			// gives a single NUL, with no octal digits read.
			default: sb.append(n);
			}
		}
		return sb.toString();
	}

	// The width of the widest item of the adapter.
	public static int measureAdapterWidth(Context context, ListAdapter adapter) {
		int width = 0;
		View view = null;
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < adapter.getCount(); i++) {
			// The previous view goes back in as convertView so the adapter can reuse it, and a
			// throwaway FrameLayout is the parent argument.
			view = adapter.getView(i, view, new android.widget.FrameLayout(context));
			// UNSPECIFIED in both directions lets each item report its natural size; an empty
			// adapter gives 0.
			view.measure(spec, spec);
			width = Math.max(width, view.getMeasuredWidth());
		}
		return width;
	}

	// The app and device values sent with each request to the app's server.
	public static HashMap<String, String> collectDeviceInfo(Context context) {
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			// If the package lookup fails the exception is dropped and app_version is absent; the
			// other three keys are always set.
			map.put("app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (Exception e) {
		}
		map.put("app_package", context.getPackageName());
		map.put("device_sdk", "" + Build.VERSION.SDK_INT);
		map.put("device_model", Build.MANUFACTURER + " " + Build.MODEL);
		return map;
	}

	// The code holds no way to tell a valid install, so it refuses.
	public static boolean isInstallValid(Context context) {
		return false;
	}

	// Named, not referenced, so this class needs nothing else of the app.
	public static boolean isServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service; the loop stops at the first class name
		// equal to the fixed one.
		for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE))
			if ("com.seldetra.synchronizeultimate.serviceAll".equals(info.service.getClassName()))
				return true;
		return false;
	}

	// Whether a WebView can be made on this device.
	public static boolean canUseWebViewCache(Context context) {
		try {
			// Building and at once destroying a WebView tests creation; Throwable is caught so
			// errors as well as exceptions count as false.
			new WebView(context).destroy();
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	// One line a log entry, in the form the log file uses.
	public static String formatLog(ArrayList<HashMap<String, String>> entries) {
		StringBuilder sb = new StringBuilder();
		for (HashMap<String, String> e : entries) {
			String time = "";
			try {
				// A missing or non-numeric time makes parseLong throw, leaving time empty so the
				// line starts with the tag.
				time = formatTimestamp(Long.parseLong(e.get("time")));
			} catch (Exception ex) {
			}
			// data_append is added after a space only when it is non-empty.
			String append = e.get("data_append") != null && !e.get("data_append").equals("") ? " " + e.get("data_append") : "";
			// Only the first present name key sets the tag, in the order filemanager, sync, other.
			// For example, sync_name A, data_message done and no data_append give <time> [sync]
			// [A] - done.
			if (e.get("filemanager_name") != null)
				sb.append(time + " [filemanager] [" + e.get("filemanager_name") + "]");
			else if (e.get("sync_name") != null)
				sb.append(time + " [sync] [" + e.get("sync_name") + "]");
			else if (e.get("other_name") != null)
				sb.append(time + " [" + e.get("other_name") + "]");
			else
				sb.append(time);
			sb.append(append + " - " + e.get("data_message") + "\n");
		}
		return sb.toString();
	}

	// The file path of a file or media uri (a picked ringtone).
	public static String getFilePath(Context context, Uri uri) {
		// A file uri already carries the path, so no query is made.
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		try {
			if (cursor != null && cursor.moveToFirst())
				return cursor.getString(0);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		// Reached when the resolver returns no cursor or no row; the finally block has already
		// closed the cursor.
		return uri.getPath();
	}
}
