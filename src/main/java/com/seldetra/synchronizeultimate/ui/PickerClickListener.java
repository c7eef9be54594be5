/*
 * Callback contract a picker grid uses to report plain and long taps on items.
 */
package com.seldetra.synchronizeultimate.ui;

// A tap (onItemClick) or long tap (onItemSelected) on a GridFragment item.
public interface PickerClickListener {
    void onItemClick(int position, PickerItem item);
    void onItemSelected(int position, PickerItem item);
}
