/*
 * Reports the device's active network kind as one of three int constants. It reads the
 * connectivity service through the YaloeApplication instance.
 */
package com.jalvoria.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalvoria.YaloeApplication;

public class Net {
    public static final int NET_NONE = 0;
    public static final int NET_MOBILE = 1;
    public static final int NET_WIFI = 6;

    /**
     * 6 when the active network is Wi-Fi, 1 for any other network, 0 with none.
     */
    public static int getNetType() {
        ConnectivityManager cm = (ConnectivityManager) YaloeApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network and a network that is not connected both count as none.
        if (info == null || !info.isConnected()) {
            return NET_NONE;
        }
        // Every connected type other than Wi-Fi gives NET_MOBILE.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NET_WIFI : NET_MOBILE;
    }
}
