/*
 * Drives three failed joins through one scanned game hotspot and one LoopbackPeer host. An index
 * beyond the list is ignored. A link left in the handshake state gives a join error and a leave. A
 * host that refuses the login gives a full-hotspot callback instead of a join. After each case the
 * proxy must be ready again.
 */
package com.ValleRex.Activity;

import static com.ValleRex.Activity.GameRun.hears;
import static com.ValleRex.Activity.GameRun.heard;
import static com.ValleRex.Activity.GameRun.hotspot;
import static com.ValleRex.Activity.GameRun.launch;
import static com.brivanix.api.SdkDevice.setLink;
import static com.brivanix.api.SdkDevice.waitFor;
import static com.brivanix.api.SdkDevice.wifi;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.SupplicantState;

import com.brivanix.LoopbackPeer;
import com.brivanix.api.DmZapyaApiProxy;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 4, job 5's other ends: an index past the list, a join that fails, a host that is full. */
@RunWith(RobolectricTestRunner.class)
public class GameCenterJoinRefusedTest {

    @Test
    public void joinPastTheListDoesNothingAFailedJoinAndAFullHostAreToldToTheGame() throws Exception {
        ValleRexCenter center = launch();
        String ssid = DmZapyaApiProxy.generateWifiHostSsid("*#FFB# Host", true);
        // There is only one result, so index 0 is the only valid index.
        shadowOf(wifi()).setScanResults(Arrays.asList(hotspot(ssid, "02:00:00:00:00:07")));
        center.startScanHotspots();
        assertTrue(hears("JavaCallC.UpdateHotspotListCallback: index 0 name *#FFB# Host", 15000));
        try (LoopbackPeer host = LoopbackPeer.host(31637, "hostdev", "*#FFB# Host")) {
            setLink("127.0.0.2", ssid, "02:00:00:00:00:07", SupplicantState.COMPLETED);

            center.JoinHotspot(1);
            // This passes only if 2 s go by with the proxy still ready and no frame sent to the
            // host.
            assertFalse(waitFor(() -> !DmZapyaApiProxy.isReady() || !host.frames().isEmpty(), 2000));

            setLink("127.0.0.2", ssid, "02:00:00:00:00:07", SupplicantState.FOUR_WAY_HANDSHAKE); // a wrong passphrase
            center.JoinHotspot(0);
            assertTrue(hears("JavaCallC.JoinErrorCallback", 15000));
            assertTrue(hears("joinGroupDone 0 5", 5000));
            assertTrue(hears("leaveGroupDone 1 -1", 5000));
            // Cleared so that the next list line must come from a fresh scan, not from the one
            // heard before the join.
            heard.clear();
            assertTrue(hears("JavaCallC.UpdateHotspotListCallback: 1 hotspots", 10000)); // scanning again: back in READY

            setLink("127.0.0.2", ssid, "02:00:00:00:00:07", SupplicantState.COMPLETED);
            center.JoinHotspot(0);
            // The link is reported as completed again, so this join reaches the host's login step.
            assertTrue(waitFor(() -> host.awaitLogin(0) != null, 10000));
            // The login is refused with reason 3, and that same 3 comes back in leaveGroupDone.
            host.answerLogin(false, 3);
            assertTrue(hears("JavaCallC.hotspotFullCallback", 10000));
            assertTrue(hears("loginDone false", 5000));
            assertTrue(hears("leaveGroupDone 1 3", 5000));
            assertFalse(heard.contains("JavaCallC.JoinDoneCallback"));
            assertTrue(waitFor(DmZapyaApiProxy::isReady, 10000));
        }
    }
}
