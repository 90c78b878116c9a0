package com.galravik.unitedstatesradio;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state, read from the ConnectivityManager of the running application.
 */
public final class NetworkState {
    private NetworkState() {
    }

    private static ConnectivityManager connectivity() {
        Context context = ActivityThread.currentApplication();
        return (context == null) ? null
            : (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** True while a network is connected. */
    public static boolean isOnline() {
        ConnectivityManager manager = connectivity();
        NetworkInfo info = (manager == null) ? null : manager.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    /** True while the network can be used for cached audio. */
    public static boolean isAvailable() {
        return isOnline();
    }

    /** True while downloads may run: connected and not on a metered network. */
    public static boolean isDownloadAllowed() {
        ConnectivityManager manager = connectivity();
        return isOnline() && !manager.isActiveNetworkMetered();
    }
}
