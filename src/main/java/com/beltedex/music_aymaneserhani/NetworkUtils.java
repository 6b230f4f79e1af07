/*
 * Keeps one application Context in a static field and asks ConnectivityManager for the active
 * network. setContext must run before isAvailable.
 */
package com.beltedex.music_aymaneserhani;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public final class NetworkUtils {

    private static Context context;

    private NetworkUtils() {
    }

    /**
     * Called once when AudioCacheService is created.
     */
    static void setContext(Context appContext) {
        // The application context lives as long as the process, so keeping it in a static field
        // holds no shorter-lived component.
        context = appContext.getApplicationContext();
    }

    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // null when no network is active, which gives false.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
