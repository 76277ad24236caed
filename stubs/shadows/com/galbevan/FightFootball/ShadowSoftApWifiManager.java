// Stand-in for the device's soft-AP (hotspot) radio, which Robolectric does not simulate: a shadow of WifiManager that
// keeps the access point's state for the hidden startSoftAp/stopSoftAp/getWifiApState/isWifiApEnabled calls.
// Registered in robolectric.properties, so every test and the start run use it.
package com.galbevan.FightFootball;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class ShadowSoftApWifiManager extends ShadowWifiManager {

    private static final int WIFI_AP_STATE_DISABLED = 11;
    private static final int WIFI_AP_STATE_ENABLED = 13;

    private volatile int apState = WIFI_AP_STATE_DISABLED;

    @Implementation
    protected boolean startSoftAp(WifiConfiguration config) {
        // Switches at once, ignoring config; Android passes through an enabling state first.
        apState = WIFI_AP_STATE_ENABLED;
        return true;
    }

    @Implementation
    protected boolean stopSoftAp() {
        apState = WIFI_AP_STATE_DISABLED;
        return true;
    }

    @Implementation
    protected int getWifiApState() {
        return apState;
    }

    @Implementation
    protected boolean isWifiApEnabled() {
        return apState == WIFI_AP_STATE_ENABLED;
    }
}
