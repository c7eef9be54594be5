/*
 * Sends the user to the app's page in whichever store FlavorConfig.getStore() names, and gives
 * that store's display name for UI text. Each store key gets its own URI scheme, with a web page
 * as fallback where the store app may be missing. Failures are swallowed, so a launch that cannot
 * be handled does nothing.
 */
package com.seldetra.synchronizeultimate.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.seldetra.synchronizeultimate.util.DialogHelper;

public class StoreLauncher {
    /*
     * Use openStore() and getStoreName() to supply the proper values when sending
     * the user to the store.
     */

    public static void openStore(Context context, String package_name) {
        // The outer catch drops any exception left over, including one from a failed fallback
        // launch.
        try {
            if (FlavorConfig.getStore().equals("amazon")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + package_name));
                // Every branch adds FLAG_ACTIVITY_NEW_TASK because the context may not be an
                // Activity, and starting an activity from a non-Activity context needs a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else if (FlavorConfig.getStore().equals("slideme")) {
                try {
                    // If no installed app handles this scheme, startActivity throws and the catch
                    // below opens a web page instead.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sam://details?id=" + package_name));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Exception e) {
                    // SlideME Market is not installed, so send the user there...
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://slideme.org/application/slideme-marketplace"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            } else if (FlavorConfig.getStore().equals("getjar")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.getjar.com/" + package_name));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else if (FlavorConfig.getStore().equals("ouya")) {
                // This store has no deep link here, so a dialog asks the user to search for the
                // app instead.
                DialogHelper.showDialog(context, "Information", "Unfortunately we can't forward you automatically to the app for now. Please search for the app on the Ouya store.");
            } else {
                try {
                    // Default branch, taken for "play": the market scheme opens the store app, and
                    // the web address below is the fallback when no app handles it.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_name));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Exception e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + package_name));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * Maps the store key to a display name. "play" and any key not listed keep the default "Play".
     */
    public static String getStoreName(Context context) {
        String t = "Play";
        try {
            if (FlavorConfig.getStore().equals("amazon")) {
                t = "Amazon";
            } else if (FlavorConfig.getStore().equals("slideme")) {
                t = "SlideME";
            } else if (FlavorConfig.getStore().equals("getjar")) {
                t = "GetJar";
            } else if (FlavorConfig.getStore().equals("ouya")) {
                t = "Ouya";
            }

        } catch (Exception e) {
        }

        return t;
    }

}
