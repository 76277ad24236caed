/*
 * Blocking helpers that move the device from Wi-Fi client mode to a soft access point and wait for
 * the access point's address. enableWifiAp turns client Wi-Fi off, switches off any running access
 * point, then enables the access point with the given SSID and password. waitApIp is meant to be
 * polled afterwards for a local IP ending in .1. enableWifiAp and waitApIp sleep on the calling
 * thread.
 */
package com.brivanix.api;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.brivanix.sdk.common.wifi.TetherIpHelper;
import com.brivanix.sdk.common.wifi.WifiApUtils;
import com.brivanix.sdk.common.wifi.WifiUtils;

public class DmHotspotUtil {
    public static void enableWifiAp(Context ctx, String ssid, String pwd) {
        WifiManager wifiMgr = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration apCfg = WifiApUtils.createApConfig(wifiMgr, ssid, pwd);
        // disable normal wifi mode
        int count = 0;
        // Up to 30 attempts 500 ms apart, about 15 s in total. After that the access point is
        // enabled even if Wi-Fi still reports on.
        while (!WifiUtils.isWifiDisabled(wifiMgr) && count < 30) { // 15s
            wifiMgr.disconnect();
            wifiMgr.setWifiEnabled(false);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            count++;
        }
        // Any existing access point is turned off first without reopening client Wi-Fi.
        disableAp(ctx, false);
        WifiApUtils.setWifiApEnabled(wifiMgr, true, apCfg);
        // retry once on zte v889d
        if ("zte v889d".equalsIgnoreCase(Build.MODEL)) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            WifiApUtils.setWifiApEnabled(wifiMgr, true, apCfg);
        }
    }

    public static void disableAp(Context ctx, boolean reopenWifi) {
        WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        if (!WifiUtils.isWifiApDisabled(ctx)) {
            WifiApUtils.setWifiApEnabled(wifiManager, false, null);
        }
        if (reopenWifi) {
            wifiManager.setWifiEnabled(true);
        }
    }

    /**
     * Polls up to 5 times at 500 ms intervals: first until the access point reports enabled, then
     * for an IP ending in .1 that still ends in .1 after another second. On timeout it returns the
     * last IP read, which may be null or may not end in .1.
     */
    public static String waitApIp(Context ctx) {
        String ip = null;
        int count = 0;
        int len = 5;
        boolean ready = false;
        boolean readynet = false;
        while (count < len && (!ready || !readynet)) {
            try {
                Thread.sleep(500);
                count++;
            } catch (Exception e) {

            }
            if (!ready) {
                if (WifiUtils.isWifiApEnabled(ctx)) {
                    ready = true;
                }
            }
            if (ready) {
                ip = TetherIpHelper.getLocalIp();
                if (ip != null && ip.endsWith(".1")) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {

                    }
                    ip = TetherIpHelper.getLocalIp();
                    if (ip != null && ip.endsWith(".1")) {
                        readynet = true;
                    }
                }
            }

        }
        return ip;
    }
}
