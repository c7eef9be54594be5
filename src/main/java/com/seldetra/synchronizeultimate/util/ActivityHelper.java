/*
 * Gives PreferenceStore's string, boolean, int and long accessors extra names, each forwarding its
 * key and value unchanged. Both naming styles therefore read and write the same stored values. The
 * two constructors mirror the parent's, the second choosing a named preference set.
 */
package com.seldetra.synchronizeultimate.util;

import android.content.Context;

// PreferenceStore under the names some callers use.
public class ActivityHelper extends PreferenceStore {

    public ActivityHelper(Context context) {
        super(context);
    }

    public ActivityHelper(Context context, String PREFS_NAME) {
        super(context, PREFS_NAME);
    }

    public String getStringPref(String key, String defaultValue) {
        return getString(key, defaultValue);
    }
    public String getPreference(String key, String defaultValue) {
        return getString(key, defaultValue);
    }
    public boolean getBooleanPref(String key, boolean defaultValue) {
        return getBoolean(key, defaultValue);
    }
    public void setString(String key, String value) {
        putString(key, value);
    }
    public void savePreference(String key, String value) {
        putString(key, value);
    }
    public void setInt(String key, int value) {
        putInt(key, value);
    }
    public void setLong(String key, long value) {
        putLong(key, value);
    }
}
