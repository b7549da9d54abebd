/*
 * Both checks ask ConnectivityManager for the active network. With no manager or no active network
 * they return false, and isWifiConnected also requires the network type to be Wi-Fi.
 */
package com.miritix.babirye;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for the offline cache. The application context is set by AudioCacheService
 * when it is created.
 */
public class NetworkUtils {
    /**
     * Must be set before either check runs, because every call reads it.
     */
    static Context context;

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
