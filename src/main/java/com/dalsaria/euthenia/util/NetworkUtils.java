/*
 * Network queries that take the application context from the ad manager singleton, so that manager
 * must be set up first. Both methods treat a missing system service or missing info as no network
 * or an empty string.
 */
package com.dalsaria.euthenia.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dalsaria.euthenia.manager.DalsariaAdManager;

/**
 * 网络工具
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * @return 当前是否有可用网络
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) DalsariaAdManager.getInstance()
                .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // isConnected is required, so a network that is still connecting counts as unavailable.
        return info != null && info.isConnected();
    }

    /**
     * @return 所连路由器的 MAC(BSSID),取不到时为空串
     */
    public static String getRouterMac() {
        WifiManager manager = (WifiManager) DalsariaAdManager.getInstance()
                .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager == null ? null : manager.getConnectionInfo();
        String bssid = info == null ? null : info.getBSSID();
        // A null BSSID, as when no Wi-Fi connection info is available, becomes an empty string.
        return bssid == null ? "" : bssid;
    }
}
