/*
 * Scans a list that holds one game hotspot and one other network, then joins index 0 with the link
 * reported as completed. It checks the login exchange with the LoopbackPeer host and the callbacks
 * the game hears, then leaves and checks for the Logout frame and the return to ready.
 */
package com.ValleRex.Activity;

import static com.ValleRex.Activity.GameRun.hears;
import static com.ValleRex.Activity.GameRun.heard;
import static com.ValleRex.Activity.GameRun.hotspot;
import static com.ValleRex.Activity.GameRun.launch;
import static com.brivanix.api.SdkDevice.setLink;
import static com.brivanix.api.SdkDevice.waitFor;
import static com.brivanix.api.SdkDevice.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.SupplicantState;

import com.brivanix.LoopbackPeer;
import com.brivanix.api.DmZapyaApiProxy;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Issue 4, job 5 (join by index) and job 6 (leave). The listed game hotspot's host is a LoopbackPeer on 127.0.0.1;
 * this device's Wi-Fi IP is 127.0.0.2, so the SDK finds the host at the gateway 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class GameCenterJoinTest {

    @Test
    public void joinByIndexLogsInToTheHostAndLeaveLogsOut() throws Exception {
        ValleRexCenter center = launch();
        String ssid = DmZapyaApiProxy.generateWifiHostSsid("*#FFB# Host", true);
        // HomeWifi is scanned first, yet the game hotspot is index 0 because other networks are
        // not listed.
        shadowOf(wifi()).setScanResults(Arrays.asList(hotspot("HomeWifi", "02:00:00:00:00:02"), hotspot(ssid, "02:00:00:00:00:07")));
        center.startScanHotspots();
        assertTrue(hears("JavaCallC.UpdateHotspotListCallback: index 0 name *#FFB# Host", 15000));
        try (LoopbackPeer host = LoopbackPeer.host(31637, "hostdev", "*#FFB# Host")) {
            setLink("127.0.0.2", ssid, "02:00:00:00:00:07", SupplicantState.COMPLETED);

            center.JoinHotspot(0);
            // A one-element array lets the lambda keep the login frame it receives.
            JSONObject[] login = new JSONObject[1];
            assertTrue(waitFor(() -> (login[0] = host.awaitLogin(0)) != null, 10000));
            // The login carries this device's Wi-Fi IP, as set by setLink.
            assertEquals("127.0.0.2", login[0].getString("ipAddr"));
            // Once the host grants the login, the SDK must send ConfirmLogin and the game must
            // hear the join callbacks.
            host.answerLogin(true, 2);
            assertNotNull(host.await(f -> "ConfirmLogin".equals(f.command()), 5000));
            assertTrue(hears("JavaCallC.JoinDoneCallback", 5000));
            assertTrue(hears("joinGroupDone 1 0", 5000));
            assertTrue(hears("loginDone true", 5000));
            assertTrue(DmZapyaApiProxy.isJoined());
            // The host's user is found by the gateway address and carries the id given to
            // LoopbackPeer.host.
            assertEquals("hostdev", DmZapyaApiProxy.getInstance().findUserByIpAddress("127.0.0.1").getImei());

            center.leaveHotspot();
            assertNotNull(host.await(f -> "Logout".equals(f.command()), 5000));
            // Leaving sends Logout to the host and logs leaveGroupDone with 10.
            assertTrue(hears("leaveGroupDone 1 10", 10000));
            assertTrue(waitFor(DmZapyaApiProxy::isReady, 10000));
        }
    }
}
