/*
 * A static check of the platform ConnectivityManager's active network.
 */
package com.seldetra.synchronizeultimate.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionUtils {

    /**
     * Whether the device has a connected network.
     */
    public static boolean isOnline(Context context) {
        // getActiveNetworkInfo returns null when no network is active, e.g. in airplane mode, so
        // the null check gives false rather than an exception.
        NetworkInfo activeNetwork = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
