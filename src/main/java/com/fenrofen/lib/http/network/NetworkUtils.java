/*
 * Answers connectivity questions from ConnectivityManager's active network: whether one exists and
 * is connected, and whether it is Wi-Fi.
 */
package com.fenrofen.lib.http.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // A null info means no active network, which counts as unavailable instead of throwing.
        return info != null && info.isConnected();
    }

    /**
     * True only while the active, connected network is Wi-Fi.
     */
    public static boolean isWifi(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Queried afresh on every call, so each answer reflects the network at that moment.
        return cm.getActiveNetworkInfo();
    }
}
