/*
 * Wraps one private SharedPreferences file, named by the group, behind int and boolean getters and
 * setters that never throw.
 */
package com.seldetra.synchronizeultimate.data.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesStore {

    /**
     * Stays null if opening the file failed; every accessor then fails inside its try, so getters
     * return the default and setters do nothing.
     */
    SharedPreferences prefs;
    public PreferencesStore(Context context, String groupName) {
        try {
            prefs = context.getSharedPreferences(
                    groupName, Context.MODE_PRIVATE);
        } catch (Exception | Error e) {
        }
    }

    public int getInt(String key, int defaultValue) {
        try {
            return prefs.getInt(key, defaultValue);
        } catch (Exception | Error e) {
        }
        return defaultValue;
    }
    public boolean getBoolean(String key, boolean defaultValue) {
        try {
            return prefs.getBoolean(key, defaultValue);
        } catch (Exception | Error e) {
        }
        return defaultValue;
    }

    public void putInt(String key, int value) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            // commit writes synchronously before returning, so a read right after sees the value;
            // its success flag is not checked.
            editor.commit();
        } catch (Exception | Error e) {
        }
    }
    public void putBoolean(String key, boolean value) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, value);
            editor.commit();
        } catch (Exception | Error e) {
        }
    }

}
