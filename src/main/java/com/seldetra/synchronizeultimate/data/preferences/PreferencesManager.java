/*
 * Hands out one cached PreferencesStore per allowed group name, so every caller asking for the
 * same group shares one store object. getStore accepts three kinds of names: the group constants,
 * the popup names written inline, and any name starting with the widget prefix or "custom". Any
 * other name gets null. Access to the cache is serialized on the manager instance, so two threads
 * cannot create two stores for one name.
 */
package com.seldetra.synchronizeultimate.data.preferences;

import android.content.Context;

import java.util.HashMap;

public class PreferencesManager {

    public static String generalGroup = "general";
    public static String screenRecordGroup = "screenrecord";
    public static String screenshotGroup = "screenshot";
    public static String screenshotScrollingGroup = "screenshotscrolling";
    public static String screenshotWebviewScrollingGroup = "screenshotwebviewscrolling";
    public static String storageGroup = "storage";
    public static String imageEditorGroup = "imageeditor";
    public static String widgetGroup = "widget";
    public static String appBuyGroup = "appbuy";
    public static String adsGroup = "ads";

    public Context context = null;
    /**
     * Cache keyed by group name; getStore fills it lazily and nothing here ever removes an entry.
     */
    HashMap<String,PreferencesStore> stores = new HashMap<>();

    public PreferencesManager(Context c) {
        context = c;
    }

    public PreferencesStore getStore(String name){
        synchronized (this) {
            try {
                // With a null name every equals check is false and startsWith then throws, so the
                // catch below returns a fresh store that is not cached.
                if (generalGroup.equals(name) || screenRecordGroup.equals(name) || screenshotGroup.equals(name) || screenshotScrollingGroup.equals(name) || screenshotWebviewScrollingGroup.equals(name) || storageGroup.equals(name)
                        || appBuyGroup.equals(name) || adsGroup.equals(name)
                        || imageEditorGroup.equals(name) || "popup_appbuy".equals(name) || "popup_consent".equals(name) || "popup_socialmedia".equals(name) || "popup_rate".equals(name) || "popup_seekbar".equals(name) || "popup_picker".equals(name) || "popup_colorpicker".equals(name)
                        || name.startsWith(widgetGroup)
                        || name.startsWith("custom")) {
                    if(!stores.containsKey(name)){
                        stores.put(name, new PreferencesStore(context, name));
                    }
                    return stores.get(name);
                }
            } catch (Exception e) {
                return new PreferencesStore(context, name);
            }
        }
        // Reached only for names outside the allowed set.
        return null;
    }

    public PreferencesStore openStore(String name){
        return getStore(name);
    }
}
