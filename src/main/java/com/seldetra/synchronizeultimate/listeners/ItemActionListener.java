/*
 * Both callbacks pass the action string first, then the row index.
 */
package com.seldetra.synchronizeultimate.listeners;

// A tap or long tap on one part (action) of a list row.
public interface ItemActionListener {
	void onItemClick(String action, int position);
	void onItemLongClick(String action, int position);
}
