/*
 * Plain settings holder a picker grid reads; every field starts empty except one column.
 */
package com.seldetra.synchronizeultimate.ui;

import android.content.Context;

// How a GridFragment shows its items and whom it tells about taps.
public class PickerConfig {
    public int layoutResId = 0;
    public Context context = null;
    public PickerClickListener clickListener = null;
    public int columnCount = 1;
}
