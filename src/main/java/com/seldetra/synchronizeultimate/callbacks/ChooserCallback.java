/*
 * Two callbacks through which a choice dialog hands a pick back to its caller.
 */
package com.seldetra.synchronizeultimate.callbacks;

// What a choice dialog reports: the chosen row, then the value tagged to it.
public interface ChooserCallback {
	void onChosen(int position);
	void onResult(Object value);
}
