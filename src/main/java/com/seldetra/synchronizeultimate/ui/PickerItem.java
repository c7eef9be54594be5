/*
 * Mutable fields describing one picker entry's label, subtitle, image and tint, plus an untyped
 * object the caller attaches.
 */
package com.seldetra.synchronizeultimate.ui;

import android.graphics.drawable.Drawable;

// One entry of a GridFragment picker.
public class PickerItem {
    public String name = "";
    public String subtitle = "";
    public Drawable icon = null;
    public int imageResource = 0;
    public int tintColor = 0;
    // what the entry stands for (e.g. a DataRemoteAccountsTypes)
    public Object accountType = null;
}
