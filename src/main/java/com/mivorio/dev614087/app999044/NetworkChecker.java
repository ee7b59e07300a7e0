/*
 * Answers connectivity questions from the system ConnectivityManager. isAvailable needs an active,
 * connected network. canDownload also requires that network to be unmetered, so downloads wait for
 * a network such as Wi-Fi rather than mobile data.
 */
package com.mivorio.dev614087.app999044;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

/**
 * Network state for the download cache. Its callers have no Context at hand, so it uses the
 * application Context that AudioCacheService keeps; call it only once that service is created.
 */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    /**
     * @return true if a network connection is up
     */
    static boolean isAvailable() {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * @return true if downloads may start now: a connection is up and it is not metered
     */
    static boolean canDownload() {
        // With no active network, isAvailable is false first, so the metered check is never
        // reached.
        return isAvailable() && !ConnectivityManagerCompat.isActiveNetworkMetered(getConnectivityManager());
    }

    private static ConnectivityManager getConnectivityManager() {
        // Looks up the service on every call, so it always reflects the context AudioCacheService
        // currently holds.
        return (ConnectivityManager) AudioCacheService.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
