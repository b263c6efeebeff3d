/*
 * Reports connectivity through ConnectivityManager from one shared instance. isNetworkConnected
 * accepts either a connected mobile network or a connected Wi-Fi network, and isWifiConnected
 * accepts Wi-Fi only. Both return false rather than throw when the lookup fails.
 */
package com.obteria.macyandlarry.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态检测器
 */
public class NetworkStateChecker {

    /**
     * Created eagerly when the class loads; it holds no state, so every caller shares it.
     */
    private static NetworkStateChecker instance = new NetworkStateChecker();

    public static NetworkStateChecker getInstance() {
        return instance;
    }

    /**
     * 判断是否联网
     *
     * @param context Context
     * @return true 有网络，false 无网络
     */
    public boolean isNetworkConnected(Context context) {
        boolean hasConnected = false;
        try {
            ConnectivityManager connectMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Mobile is checked first; Wi-Fi decides only when mobile is absent or not connected.
            NetworkInfo info = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo infoWaifi = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // 判断是否存在网络
            if (info != null && info.isConnected())
                hasConnected = true;
            else if (infoWaifi != null && infoWaifi.isConnected())
                hasConnected = true;
        } catch (Exception e) {
            hasConnected = false;
            e.printStackTrace();
        }

        return hasConnected;
    }

    public boolean isWifiConnected(Context context) {
        boolean wifiConnected = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo info = connectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // When there is no Wi-Fi network info this throws, and the catch turns it into false.
            if (info.isConnected())
                wifiConnected = true;
        } catch (Exception e) {
            wifiConnected = false;
            e.printStackTrace();
        }

        return wifiConnected;
    }

}
