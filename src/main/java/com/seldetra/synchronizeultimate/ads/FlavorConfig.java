/*
 * Fixed build-flavor switches read by the ads and store code. This flavor reports a production,
 * free, ad-supported build for the "play" store. It picks icons, app names and package names from
 * the store key first and a type string second.
 */
package com.seldetra.synchronizeultimate.ads;

import android.content.Context;

import com.seldetra.synchronizeultimate.R;

public class FlavorConfig {

    public static boolean isProductionBuild() {
        return true;
    }

    public static String getPlatform() {
        return "android";
    }

    public static String getContactEmail(Context context) {
        return context.getResources().getString(R.string.contact_email_android);
    }

    /**
     * Always false here, so AdsManager never skips ads for test mode.
     */
    public static boolean isTestMode(Context context) {
        return false;
    }

    public static boolean isPaidVersion() {
        return false;
    }

    /**
     * Always true, so in canShowAds and initAds this gate always passes.
     */
    public static boolean isAdsSupported(Context context) {
        return true;
    }

    /**
     * Store key compared by the selectors below and by StoreLauncher; changing it switches every
     * store-dependent branch.
     */
    public static String getStore() {
        return "play";
    }

    public static String getProductId() {
        return "synchronizeultimaterfo43";
    }

    /**
     * Picks by store first and type second. "play" gets the free icon whatever the type. The
     * "amazon" branch uses type "paid" or "free" and otherwise falls back to isPaidVersion(). Any
     * other store gets the plain launcher icon.
     */
    public static int getLauncherIcon(String type) {
        if (getStore().equals("play"))
            return R.drawable.ic_launcher_free;
        else if (getStore().equals("amazon"))
            if (type.equals("paid"))
                return R.drawable.ic_launcher_pro;
            else if (type.equals("free"))
                return R.drawable.ic_launcher_free;
            else if (isPaidVersion())
                return R.drawable.ic_launcher_pro;
            else
                return R.drawable.ic_launcher_free;
        else // normal android
            return R.drawable.ic_launcher;
    }

    public static int getWhiteIcon(String type) {
        return R.drawable.ic_launcher_white;
    }


    /**
     * Same store-then-type selection as getLauncherIcon, returning the short-name string resource.
     */
    public static String getShortAppName(Context context, String type) {
        if (getStore().equals("play"))
            return context.getResources().getString(R.string.app_name_short);
        else if (getStore().equals("amazon"))
            if (type.equals("paid"))
                return context.getResources().getString(R.string.app_name_short_paid);
            else if (type.equals("free"))
                return context.getResources().getString(R.string.app_name_short);
            else if (isPaidVersion())
                return context.getResources().getString(R.string.app_name_short_paid);
            else
                return context.getResources().getString(R.string.app_name_short);
        else // normal android
            return context.getResources().getString(R.string.app_name_short);
    }


    /**
     * Same selection again, returning the package-name string resource, with a paid variant only
     * in the "amazon" branch.
     */
    public static String getPackageName(Context context, String type) {
        if (getStore().equals("play"))
            return context.getResources().getString(R.string.package_name);
        else if (getStore().equals("amazon"))
            if (type.equals("paid"))
                return context.getResources().getString(R.string.package_name_paid);
            else if (type.equals("free"))
                return context.getResources().getString(R.string.package_name);
            else if (isPaidVersion())
                return context.getResources().getString(R.string.package_name_paid);
            else
                return context.getResources().getString(R.string.package_name);
        else // normal android
            return context.getResources().getString(R.string.package_name);
    }


    /**
     * Unlike the other selectors, an explicit "free" type maps to a separate free-name resource,
     * while the isPaidVersion fallback uses the plain app name.
     */
    public static String getFullAppName(Context context, String type) {
        if (getStore().equals("play"))
            return context.getResources().getString(R.string.app_name);
        else if (getStore().equals("amazon"))
            if (type.equals("paid"))
                return context.getResources().getString(R.string.app_name_paid);
            else if (type.equals("free"))
                return context.getResources().getString(R.string.app_name_free);
            else if (isPaidVersion())
                return context.getResources().getString(R.string.app_name_paid);
            else
                return context.getResources().getString(R.string.app_name);
        else // normal android
            return context.getResources().getString(R.string.app_name);
    }


}
