/*
 * Wraps one private SharedPreferences file, "myPrefs" unless another name is given, with typed
 * getters and setters. Each put opens its own editor and commits at once, so every single value is
 * written to storage before the call returns. getSetting and getPref read strings, and setPref and
 * putSetting write them, all through getString and putString.
 */
package com.seldetra.synchronizeultimate.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {

    SharedPreferences prefs;

    public PreferenceStore(Context context) {
        prefs = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
    }

    public PreferenceStore(Context context, String PREFS_NAME) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }
    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }
    public String getString(String key, String defaultValue) {
        // Appending "" turns a null result, from a null default on a missing key, into the text
        // "null", so this never returns null.
        return prefs.getString(key, defaultValue)+"";
    }
    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        // commit blocks until the change is written, unlike apply.
        editor.commit();
    }
    public void putLong(String key, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }
    public void putString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }
    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    // the names the file-manager pages use
    public String getSetting(String key, String defaultValue) {
        return getString(key, defaultValue);
    }
    public String getPref(String key, String defaultValue) {
        return getString(key, defaultValue);
    }
    public void setPref(String key, String value) {
        putString(key, value);
    }
    public void putSetting(String key, String value) {
        putString(key, value);
    }
}
