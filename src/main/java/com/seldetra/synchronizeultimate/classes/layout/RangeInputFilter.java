package com.seldetra.synchronizeultimate.classes.layout;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Rejects any edit whose resulting text is not a number within the bounds.
 */
public class RangeInputFilter implements InputFilter {
    private float minValue;
    private float maxValue;

    /**
     * Constructor for RangeInputFilter class
     * @param minValue
     * @param maxValue
     */
    public RangeInputFilter (float minValue, float maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    // Bounds may be given in either order
    private boolean isInRange(float first, float second, float value) {
        return second > first ? value >= first && value <= second : value >= second && value <= first;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // Splice the new input into the current text and check the result
            String newVal = dest.subSequence(0, dstart).toString() + source.subSequence(start, end).toString()
                    + dest.subSequence(dend, dest.length()).toString();
            float input = Float.parseFloat(newVal);
            if (isInRange(minValue, maxValue, input))
                return null;
        } catch (NumberFormatException nfe) {}
        return "";
    }
}
