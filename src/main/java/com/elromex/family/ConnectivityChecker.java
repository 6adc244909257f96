/*
 * Reports whether an active network exists and is connected. It reads the system service through
 * FamilyApplication.instance, so it works only once FamilyApplication.onCreate has run.
 */
package com.elromex.family;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager)
                FamilyApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
