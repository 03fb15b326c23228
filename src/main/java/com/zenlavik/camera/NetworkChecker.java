/*
 * Keeps a context from CameraBase.create so the Wi-Fi state can be asked later without one.
 */
package com.zenlavik.camera;

import android.content.Context;
import android.net.wifi.WifiManager;

public class NetworkChecker {
    private static Context context;

    public static void init(Context context) {
        // Keeps the application context, so the static field holds no shorter-lived context.
        NetworkChecker.context = context.getApplicationContext();
    }

    /**
     * False as well before init has been given a context.
     */
    public static boolean isWifiEnabled() {
        if (context == null) {
            return false;
        }
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifi != null && wifi.isWifiEnabled();
    }
}
