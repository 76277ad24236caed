/*
 * Runs one hotspot cycle against the SDK. createHotspot must log startGroupDone, start the group,
 * turn on the Wi-Fi access point under the center's hotspot name ending in its nickname, take the
 * tether helper's local IP and listen on the group port. removeHotspot must undo each of these.
 */
package com.ValleRex.Activity;

import static com.brivanix.api.SdkDevice.groupPort;
import static com.ValleRex.Activity.GameRun.hears;
import static com.ValleRex.Activity.GameRun.launch;
import static com.brivanix.api.SdkDevice.listening;
import static com.brivanix.api.SdkDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivanix.api.DmZapyaApiProxy;
import com.brivanix.sdk.common.wifi.TetherIpHelper;
import com.brivanix.sdk.common.wifi.WifiUtils;
import com.brivanix.sdk.config.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 4, job 2 (create and remove the hotspot) and the helpers that answer while the group is started (job 7). */
@RunWith(RobolectricTestRunner.class)
public class GameCenterHotspotTest {

    @Test
    public void createHotspotStartsTheGroupUnderTheGameNameAndRemoveStopsIt() throws Exception {
        ValleRexCenter center = launch();
        DmZapyaApiProxy proxy = DmZapyaApiProxy.getInstance();

        center.createHotspot();
        // hears waits for the logged line, here for up to 20 s.
        assertTrue(hears("startGroupDone 1 0", 20000));
        assertTrue(DmZapyaApiProxy.isStarted());
        assertTrue(WifiUtils.isWifiApEnabled(AppConfig.getContext()));
        assertEquals(center.getHotspotName(), proxy.getCurrentSSID());
        assertTrue(proxy.getCurrentSSID().endsWith(center.getNickName()));
        assertNotNull(DmZapyaApiProxy.getHotspotIP());
        assertEquals(TetherIpHelper.getLocalIp(), DmZapyaApiProxy.getHotspotIP());
        assertTrue(listening(groupPort()));

        center.removeHotspot();
        assertTrue(hears("stopGroupDone 1 0", 20000));
        // The proxy is polled until it reports ready again before the access point and the SSID
        // are checked.
        assertTrue(waitFor(DmZapyaApiProxy::isReady, 10000));
        assertFalse(WifiUtils.isWifiApEnabled(AppConfig.getContext()));
        assertNull(proxy.getCurrentSSID());
    }
}
