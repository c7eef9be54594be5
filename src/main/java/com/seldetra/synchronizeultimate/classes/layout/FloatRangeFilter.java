/*
 * Refuses any edit whose resulting text would not parse as a float between the two bounds, which
 * may be given in either order. filter rebuilds the whole would-be text, then returns null to keep
 * the edit or an empty string to drop it.
 */
package com.seldetra.synchronizeultimate.classes.layout;

import android.text.InputFilter;
import android.text.Spanned;

//Limits input text box to within a float range.
public class FloatRangeFilter implements InputFilter {
    private float min, max;

    public FloatRangeFilter(float min, float max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
        	float input = Float.parseFloat(dest.subSequence(0, dstart).toString()
        			+ source.subSequence(start, end).toString()
        			+ dest.subSequence(dend, dest.length()).toString());
            if (isInRange(min, max, input))
                return null;
        } catch (NumberFormatException nfe) { }
        return "";
    }

    private boolean isInRange(float a, float b, float c) {
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
