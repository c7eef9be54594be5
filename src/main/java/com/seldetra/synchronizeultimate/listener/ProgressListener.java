/*
 * The running job reports to this interface. Implementers need only the eight abstract methods,
 * because every default method forwards to updateNotification or setFilePosition. Upload and
 * download each have a start call followed by progress calls, and updateProgress drives the bar
 * with a done/total pair.
 */
package com.seldetra.synchronizeultimate.listener;

/**
 * Progress callback of a running job (sync worker or file manager thread): notification text,
 * file position, upload/download byte counts and the progress bar.
 */
public interface ProgressListener {

	void clearNotification();

	void updateNotification(String title, String text, boolean indeterminate);

	/**
	 * current and total are positions in a count, e.g. 3 of 10, and are separate from the byte
	 * counts reported below.
	 */
	void setFilePosition(int current, int total);

	void setUploadStart(long ms);

	void onUploadProgress(long ms, long bytes);

	void setDownloadStart(long ms);

	void onDownloadProgress(long ms, long bytes);

	/**
	 * The bar's fraction is done over total, both given in the same unit by the caller.
	 */
	void updateProgress(long done, long total);

	// names the callers use for updateNotification and setFilePosition
	default void setStatus(String title, String text, boolean indeterminate) { updateNotification(title, text, indeterminate); }

	default void showStatus(String title, String text, boolean indeterminate) { updateNotification(title, text, indeterminate); }

	default void publishProgress(String title, String text, boolean indeterminate) { updateNotification(title, text, indeterminate); }

	/**
	 * This overloads the two-long updateProgress, and String arguments select it; it changes the
	 * notification text, not the bar.
	 */
	default void updateProgress(String title, String text, boolean indeterminate) { updateNotification(title, text, indeterminate); }

	/**
	 * The publishCount name forwards unchanged to setFilePosition.
	 */
	default void publishCount(int current, int total) { setFilePosition(current, total); }
}
