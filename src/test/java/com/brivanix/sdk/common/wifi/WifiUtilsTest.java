/*
 * Checks that, with the Wi-Fi radio switched off in Robolectric's WifiManager, WifiUtils treats
 * both the radio state and the hotspot state as known.
 */
package com.brivanix.sdk.common.wifi;

import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WifiUtilsTest {

    @Test
    public void switchedOffRadioAndHotspotAreKnownStates() {
        WifiManager wfm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Switching the radio off gives it a defined disabled state, which must not be reported as
        // unknown.
        wfm.setWifiEnabled(false);
        assertFalse(WifiUtils.isWifiStateUnknown(wfm));
        assertFalse(WifiUtils.isWifiApStateUnknown(wfm)); // the hotspot starts off
    }
}
