/*
 * Builds the changelog alert and stores, in the "changelog1" preference store, the app version it
 * was built for. getCurrentVersion reads the installed version name and getLastVersion reads the
 * stored one, so a caller can compare them. create writes the current version before returning the
 * builder, so the two values match from then on until the installed version changes.
 */
package com.seldetra.synchronizeultimate.accounts;

import android.app.AlertDialog;
import android.content.Context;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.util.PreferenceStore;

/**
 * The changelog dialog. It remembers the version it was last shown for (the "changelog1" store),
 * so the start screen shows it once after each update.
 */
public class ChangelogDialog {
	Context context;
	PreferenceStore prefs;

	public ChangelogDialog(Context context) {
		this.context = context;
		prefs = new PreferenceStore(context, "changelog1");
	}

	public String getCurrentVersion() {
		try {
			// Appending an empty string turns a null versionName into the text "null". Any lookup
			// failure gives an empty string instead.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + "";
		} catch (Exception e) {
			return "";
		}
	}

	public String getLastVersion() {
		return prefs.getString("lastversion", "");
	}

	// Building the dialog marks the current version as shown.
	public AlertDialog.Builder create() {
		prefs.putString("lastversion", getCurrentVersion());
		// The message replaces the %version% placeholder in current_version_is with the version
		// name wrapped in double quotes.
		return new AlertDialog.Builder(context)
				.setTitle(R.string.changelog)
				.setMessage(context.getString(R.string.current_version_is).replace("%version%", "\"" + getCurrentVersion() + "\""))
				.setPositiveButton(R.string.ok, null);
	}

	public AlertDialog getDialog() {
		// The outer create stores the version and returns the builder. The inner call is
		// AlertDialog.Builder.create, which makes the dialog but does not show it.
		return create().create();
	}
}
