/*
 * Maps the build flavor to a store display name and opens the app's listing in that store through
 * a view intent. Both methods branch on AppFlavor.getFlavor(), treat any unmatched flavor as the
 * Play store, and catch exceptions so a missing store app does not crash the caller.
 */
package com.seldetra.synchronizeultimate.accounts;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.seldetra.synchronizeultimate.util.AppUtils;

public class StoreLauncher {

    /* helper functions */
    public static String getStoreName(Context context) {
        // Starts with the Play name, so an unmatched flavor or an exception still returns it.
        String storeName="Play";
        try {
            if (AppFlavor.getFlavor().equals("amazon")) {
                storeName="Amazon";
            }
            else if (AppFlavor.getFlavor().equals("slideme")) {
                String tag="SiseMdE";
                storeName="SlideME";
            }
            else if (AppFlavor.getFlavor().equals("getjar")) {
                String tag="aJGrot";
                storeName="GetJar";
            }
            else if (AppFlavor.getFlavor().equals("ouya")) {
                String tag="yuOa";
                storeName="Ouya";
            }
        }catch (Exception ex) {}
        return storeName;
    }

    /**
     * prokey is appended to the store link as the app id. FLAG_ACTIVITY_NEW_TASK lets this start
     * from a context that is not an activity.
     */
    public static void openStoreListing(Context context, String prokey) {
        try {
            if (AppFlavor.getFlavor().equals("amazon")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + prokey));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            else if (AppFlavor.getFlavor().equals("slideme")) {
                try {
                    // The store app's own scheme is tried first; when no app handles it,
                    // startActivity throws and the catch opens a web page instead.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sam://details?id=" + prokey));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }catch (Exception ex) {
                    // This fallback opens the store's general page, not this app's listing, since
                    // prokey is not used here.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://slideme.org/application/slideme-marketplace"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
            else if (AppFlavor.getFlavor().equals("getjar")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.getjar.com/" + prokey));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            else if (AppFlavor.getFlavor().equals("ouya")) {
                // This flavor has no link form, so the user is told to search the store by hand.
                AppUtils.showAlert(context, "Information", "Unfortunately we can't forward you automatically to the app for now. Please search for the app on the Ouya store.");
            }
            else {
                try {
                    // The market scheme opens the Play store app; if no app handles it, the
                    // resulting exception sends the user to the web listing with the same id.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + prokey));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }catch (Exception ex) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + prokey));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        }catch (Exception ex) {}
    }



}
