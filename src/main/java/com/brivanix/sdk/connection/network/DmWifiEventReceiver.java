/*
 * Dispatches each broadcast by its action to the DmWifiManager. Scan results and screen changes
 * are forwarded, Wi-Fi state changes become numbered events, and airplane mode turning on or Wi-Fi
 * loss makes the manager leave the group. Any other action is only logged, and only when DEBUG is
 * on.
 */
package com.brivanix.sdk.connection.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.brivanix.api.DmApiReasons;
import com.brivanix.sdk.common.log.DmLogger;
import com.brivanix.sdk.config.AppConfig;

/**
 * Wi-Fi, connectivity, airplane-mode and screen broadcasts, passed on to the DmWifiManager.
 */
public class DmWifiEventReceiver extends BroadcastReceiver {
    private final String tag = "DmWifiEventReceiver";

    private DmWifiManager manager;

    public DmWifiEventReceiver(DmWifiManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (AppConfig.DEBUG) {
            DmLogger.verbose(tag, "onReceive() " + action + " in state=" + manager.getStateName());
        }

        if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
            manager.onScanResult();
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            manager.onScreenOn();
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            manager.onScreenOff();
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            // Only the final enabled and disabled states send an event; enabling, disabling and
            // unknown states are dropped.
            if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                manager.sendEvent(13);
            } else if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                manager.sendEvent(14);
            }
        } else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
            // The "state" extra is true when airplane mode turns on; turning it off does nothing
            // here.
            if (intent.getBooleanExtra("state", false)) {
                manager.leaveGroup(DmApiReasons.LEAVE_GROUP_REASON_AIRPLANE_MODE_ON);
            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            // Wi-Fi lost while joined
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // A leave happens only for a Wi-Fi network info that reports not connected while the
            // manager is in state 3. A missing info or another network type is ignored.
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI && !info.isConnected()
                    && manager.getState() == 3) {
                manager.leaveGroup(DmApiReasons.LEAVE_GROUP_REASON_WIFI_DISCONNECTED);
            }
        }
    }
}
