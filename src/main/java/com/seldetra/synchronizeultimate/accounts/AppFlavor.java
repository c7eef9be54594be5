/*
 * Answers build-flavor questions with fixed values: the flavor key, the paid and debug flags, and
 * whether the feature and store build are on. The name, icon and package lookups branch on
 * getFlavor(). For the non-play flavor they then branch on a variant of paid or free, and any
 * other variant falls back to isPaid(). Because getFlavor() returns play, each lookup takes its
 * first branch.
 */
package com.seldetra.synchronizeultimate.accounts;

import android.content.Context;

import com.seldetra.synchronizeultimate.R;

public class AppFlavor {

    /**
     * The variant is read only outside the play branch, so it may be null on the play path.
     * Example for the other flavor: paid gives the pro icon, free the free icon, and any other
     * variant follows isPaid(), which gives the pro icon.
     */
    public static int getLauncherIcon(String variant) {
        if (getFlavor().equals("play")) {
            return com.seldetra.synchronizeultimate.R.drawable.ic_launcher_free;
        }
        else if (getFlavor().equals("amazon")) {
            if (variant.equals("paid")) {
                return com.seldetra.synchronizeultimate.R.drawable.ic_launcher_pro;
            }
            else if (variant.equals("free")) {
                return com.seldetra.synchronizeultimate.R.drawable.ic_launcher_free;
            }
            else if (isPaid()) {
                return com.seldetra.synchronizeultimate.R.drawable.ic_launcher_pro;
            }
            else {
                return com.seldetra.synchronizeultimate.R.drawable.ic_launcher_free;
            }
        }
        else {
            return com.seldetra.synchronizeultimate.R.drawable.ic_launcher;
        }
    }

    public static String getAppKey() {
        return "APP_KEY_PLACEHOLDER";
    }

    public static String getContactEmail(Context context) {
        return context.getResources().getString(R.string.contact_email_android);
    }
    /**
     * Same branching as getLauncherIcon, but the unknown-variant fallback for an unpaid build uses
     * the plain app name, not the free one.
     */
    public static String getAppName(Context context, String variant) {
        if (getFlavor().equals("play")) {
            return context.getResources().getString(com.seldetra.synchronizeultimate.R.string.app_name);
        }
        else if (getFlavor().equals("amazon")) {
            if (variant.equals("paid")) {
                return context.getResources().getString(com.seldetra.synchronizeultimate.R.string.app_name_paid);
            }
            else if (variant.equals("free")) {
                return context.getResources().getString(com.seldetra.synchronizeultimate.R.string.app_name_free);
            }
            else if (isPaid()) {
                return context.getResources().getString(com.seldetra.synchronizeultimate.R.string.app_name_paid);
            }
            else {
                return context.getResources().getString(com.seldetra.synchronizeultimate.R.string.app_name);
            }
        }
        else {
            return context.getResources().getString(com.seldetra.synchronizeultimate.R.string.app_name);
        }
    }
    /**
     * Ignores the variant; the same white icon serves every flavor.
     */
    public static int getLauncherIconWhite(String variant) {
        return com.seldetra.synchronizeultimate.R.drawable.ic_launcher_white;
    }
    /**
     * Only the paid variant, or the isPaid() fallback, picks the paid short name; every other path
     * uses the plain short name.
     */
    public static String getShortAppName(Context context, String variant) {
        if (getFlavor().equals("play")) {
            return context.getResources().getString(com.seldetra.synchronizeultimate.R.string.app_name_short);
        }
        else if (getFlavor().equals("amazon")) {
            if (variant.equals("paid")) {
                return context.getResources().getString(com.seldetra.synchronizeultimate.R.string.app_name_short_paid);
            }
            else if (variant.equals("free")) {
                return context.getResources().getString(com.seldetra.synchronizeultimate.R.string.app_name_short);
            }
            else if (isPaid()) {
                return context.getResources().getString(com.seldetra.synchronizeultimate.R.string.app_name_short_paid);
            }
            else {
                return context.getResources().getString(com.seldetra.synchronizeultimate.R.string.app_name_short);
            }
        }
        else {
            return context.getResources().getString(com.seldetra.synchronizeultimate.R.string.app_name_short);
        }
    }

    /**
     * With this fixed true, the unknown-variant fallback in the lookups picks the paid resource.
     */
    public static boolean isPaid() {
        return true;
    }

    /**
     * AdManager reads this to gate ad initialization and requests.
     */
    public static boolean isFeatureEnabled(Context context) {
        return true;
    }

    /**
     * StoreLauncher branches on this value too; with play it uses the default store in both of its
     * methods.
     */
    public static String getFlavor() {
        return "play";
    }

    /**
     * Same pattern as the name lookups: the paid variant, or the isPaid() fallback, selects
     * package_name_paid, and every other path selects package_name.
     */
    public static String getPackageName(Context context, String variant) {
        if (getFlavor().equals("play")) {
            return context.getResources().getString(com.seldetra.synchronizeultimate.R.string.package_name);
        }
        else if (getFlavor().equals("amazon")) {
            if (variant.equals("paid")) {
                return context.getResources().getString(com.seldetra.synchronizeultimate.R.string.package_name_paid);
            }
            else if (variant.equals("free")) {
                return context.getResources().getString(com.seldetra.synchronizeultimate.R.string.package_name);
            }
            else if (isPaid()) {
                return context.getResources().getString(com.seldetra.synchronizeultimate.R.string.package_name_paid);
            }
            else {
                return context.getResources().getString(com.seldetra.synchronizeultimate.R.string.package_name);
            }
        }
        else {
            return context.getResources().getString(com.seldetra.synchronizeultimate.R.string.package_name);
        }
    }

    /**
     * AdManager skips ads when this is true, so with false ads are never blocked by it.
     */
    public static boolean isDebugBuild(Context context) {
        return false;
    }

    public static String getPlatform() {
        return "android";
    }

    public static boolean isStoreBuild()  {
        return true;
    }

}
