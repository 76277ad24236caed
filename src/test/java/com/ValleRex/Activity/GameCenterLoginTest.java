/*
 * Hosts a group and logs LoopbackPeer clients in one by one to check which ones the host grants
 * and how the game is told. It also checks the user look-ups, one client's logout and the teardown
 * by destroy. Each granted peer must show in both the proxy's user count and the start callback
 * count before the next login.
 */
package com.ValleRex.Activity;

import static com.ValleRex.Activity.GameRun.count;
import static com.brivanix.api.SdkDevice.groupPort;
import static com.ValleRex.Activity.GameRun.hears;
import static com.ValleRex.Activity.GameRun.launch;
import static com.brivanix.api.SdkDevice.listening;
import static com.brivanix.api.SdkDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brivanix.LoopbackPeer;
import com.brivanix.api.DmZapyaApiProxy;
import com.brivanix.sdk.user.client.DmUserHandle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Issue 4, job 3 (login filtering on the host), the user look-ups of job 7 and destroy while hosting (job 6).
 * The other devices are LoopbackPeers at 127.0.0.2 and up.
 */
@RunWith(RobolectricTestRunner.class)
public class GameCenterLoginTest {

    /**
     * This line is logged once for each granted player, and the test compares its count with the
     * user count.
     */
    private static final String START = "JavaCallC.MutiGameStartCallback";

    @Test
    public void hostAcceptsGamePeersWhileTheGameHasRoomAndTellsTheGame() throws Exception {
        ValleRexCenter center = launch();
        DmZapyaApiProxy proxy = DmZapyaApiProxy.getInstance();
        center.createHotspot();
        assertTrue(waitFor(DmZapyaApiProxy::isStarted, 20000));

        LoopbackPeer stranger = LoopbackPeer.client("127.0.0.2", "127.0.0.1", groupPort(), "dev2", "Stranger");
        // A display name without the game's prefix is refused with reason 3.
        JSONObject answer = stranger.login(5000);
        assertFalse(answer.getBoolean("isGranted"));
        assertEquals(3, answer.getInt("reason"));

        List<LoopbackPeer> players = new ArrayList<LoopbackPeer>();
        // Peers 3 to 5 are granted, which raises both counts to n = i - 2, from 1 to 3; peer 6 is
        // then refused, again with reason 3, since three are already in.
        for (int i = 3; i <= 6; i++) {
            LoopbackPeer peer = LoopbackPeer.client("127.0.0." + i, "127.0.0.1", groupPort(), "dev" + i, "*#FFB# P" + i);
            answer = peer.login(5000);
            if (i < 6) {
                assertTrue(answer.getBoolean("isGranted"));
                final int n = i - 2;
                assertTrue(waitFor(() -> proxy.getUsersCount() == n && count(START) == n, 5000));
                players.add(peer);
            } else {
                assertFalse(answer.getBoolean("isGranted"));
                assertEquals(3, answer.getInt("reason"));
            }
        }
        assertEquals(3, proxy.getUsersCount());
        List<DmUserHandle> all = center.getAllUsers();
        // Three remote users plus the local user.
        assertEquals(4, all.size());
        assertTrue(all.contains(proxy.getLocalUser()));
        assertEquals("127.0.0.4", proxy.findUserByImei("dev4").getIpAddr());
        assertEquals("127.0.0.4", proxy.findIpAddressByImei("dev4"));
        assertEquals("*#FFB# P4", proxy.findUserByIpAddress("127.0.0.4").getUserProfile().getDisplayName());

        players.get(1).logout();
        assertTrue(hears("JavaCallC.userQuitHotspotCallback", 5000));
        assertTrue(waitFor(() -> proxy.getUsersCount() == 2, 5000));

        center.destroy();
        // destroy must send Logout to the peers still logged in (checked on dev3), stop the group
        // and close the HTTP port.
        assertNotNull(players.get(0).await(f -> "Logout".equals(f.command()), 5000));
        assertTrue(hears("stopGroupDone 1 0", 10000));
        assertTrue(waitFor(() -> !listening(DmZapyaApiProxy.getHttpPort()), 10000));
        for (LoopbackPeer peer : players) {
            peer.close();
        }
        stranger.close();
    }
}
