/*
 * These are public static, non-final strings, so any code can read or reassign them at run time,
 * and users see whatever value is current.
 */
package com.seldetra.synchronizeultimate.remote;

/**
 * The Weiyun sign-in's app values: the callback URL its web view watches for and the two values it
 * masks in the page. The app's own values are not part of the source: placeholders stand in.
 */
public class AppConstants {
	public static String urlCallback = "CALLBACK_URL_PLACEHOLDER";
	public static String invisible1 = "APP_ID_PLACEHOLDER";
	public static String invisible2 = "APP_SECRET_PLACEHOLDER";
}
