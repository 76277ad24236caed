package com.brivanix.api;

import static com.brivanix.LoopbackPeer.CMD_ACK;
import static com.brivanix.LoopbackPeer.CMD_MESSAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.wifi.SupplicantState;

import com.brivanix.LoopbackPeer;
import com.brivanix.UdpPeer;
import com.brivanix.sdk.config.AppConfig;
import com.brivanix.sdk.user.client.DmUserHandle;
import com.brivanix.sdk.user.client.DmWlanUser;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * WLAN mode, the SDK as the group's host: its Wi-Fi link is 127.0.0.1 on an ordinary network, its UDP "broadcasts" go
 * to the peer device at 127.0.0.5. The host app approves the logins it is asked about.
 */
@RunWith(RobolectricTestRunner.class)
public class WlanHostTest {
    private static final String PEER_IP = "127.0.0.5";
    private static SdkDevice sdk;
    private static UdpPeer peer;

    @Before
    public void startSdkOnAWlan() throws Exception {
        // Runs once per JVM; the broadcast address is set before the SDK is built, so its UDP
        // broadcasts go to the peer.
        if (sdk == null) {
            AppConfig.udpBroadcastAddress = PEER_IP;
            // Approves each login request that was not auto-accepted, after recording it; an
            // auto-accepted request gets no userLoginResponse.
            sdk = new SdkDevice("wlan-host", "WlanHost") {
                @Override
                public void onUserLoginRequest(DmUserHandle user, boolean isExceed, boolean auto) {
                    super.onUserLoginRequest(user, isExceed, auto);
                    if (!auto) {
                        proxy.userLoginResponse(user, true, DmApiReasons.LOGIN_RESPONSE_REASON_MANUAL_ACCEPTED, null);
                    }
                }
            };
            SdkDevice.setLink("127.0.0.1", "HomeNet", "02:00:00:00:00:10", SupplicantState.COMPLETED);
            SdkDevice.setWifiActive();
            peer = new UdpPeer(PEER_IP);
            // the SDK's UDP socket opens on the connectivity broadcast
            assertTrue(SdkDevice.waitFor(() -> peer.ping("127.0.0.1"), 5000));
        }
    }

    /**
     * Starts the group only once per JVM and expects "startGroupDone 1 0" within 10 s.
     */
    private static void startWlanGroup() throws Exception {
        if (!DmZapyaApiProxy.isStarted()) {
            assertTrue(sdk.proxy.startWlanGroup());
            assertTrue(sdk.await("startGroupDone 1 0", 10000));
        }
    }

    /**
     * The peer announces a user at PEER_IP; the method waits until the SDK lists that IP and
     * returns the entry it built.
     */
    private static DmWlanUser heardPeer() throws Exception {
        peer.sendPresence("127.0.0.1", UdpPeer.wlanUser("Peer", "peer-imei", PEER_IP, null, 0));
        assertTrue(SdkDevice.waitFor(() -> sdk.wlanUsers.stream().anyMatch(u -> PEER_IP.equals(u.ip)), 5000));
        return sdk.wlanUsers.stream().filter(u -> PEER_IP.equals(u.ip)).findFirst().get();
    }

    @Test
    public void wlanScanAnnouncesThisDeviceAndListsTheOthers() throws Exception {
        // presences go out on the transport's 5-s tick (fake clock)
        sdk.proxy.enableWlanScan(true);
        // A one-slot array lets the lambda keep the polled packet; type 1 marks a presence.
        UdpPeer.Packet[] presence = new UdpPeer.Packet[1];
        // 15 s covers several of the 5-s presence ticks.
        assertTrue(SdkDevice.waitFor(() -> (presence[0] = peer.poll(p -> p.type == 1)) != null, 15000));
        assertEquals("WlanHost", presence[0].json().getString("NICK"));
        assertEquals("127.0.0.1", presence[0].json().getString("IP"));

        assertEquals("peer-imei", heardPeer().imei);

        // After disabling the scan, waiting 1 s and clearing lets a presence already in flight be
        // dropped; 11 s then spans more than two 5-s ticks, so any presence still sent would be
        // caught.
        sdk.proxy.enableWlanScan(false);
        SdkDevice.waitFor(() -> false, 1000);
        peer.clear();
        assertFalse(SdkDevice.waitFor(() -> peer.poll(p -> p.type == 1) != null, 11000));
    }

    @Test
    public void anInvitedPeerAnswersAndLogsInWithoutApproval() throws Exception {
        startWlanGroup();
        assertTrue(DmZapyaApiProxy.isWlanMode());
        DmWlanUser invitee = heardPeer();

        // The invite arrives as a reliable packet (type 2) with command 12, and its GRP field
        // carries the host's address, 127.0.0.1.
        assertTrue(sdk.proxy.inviteWlanUsers(Collections.singletonList(invitee), "match=7"));
        UdpPeer.Packet invite = peer.await(p -> p.type == 2 && p.header.getCmdType() == 12, 5000);
        assertEquals("match=7", invite.json().getString("param"));
        assertEquals("127.0.0.1", invite.json().getString("GRP"));

        peer.sendReliable("127.0.0.1", CMD_ACK, 12, new JSONObject().put("isGranted", true).put("reason", 0)
                .put("user", UdpPeer.wlanUser("Peer", "peer-imei", PEER_IP, null, 0)).toString());
        assertTrue(sdk.await("onInviteResponse 1 0 " + PEER_IP, 5000));

        // The member connects to the address taken from the invite's GRP field; the SDK
        // auto-accepts this login, so the event ends in "false true" and the subclass sends no
        // manual response.
        LoopbackPeer member = LoopbackPeer.client(PEER_IP, invite.json().getString("GRP"), SdkDevice.groupPort(), "peer-imei", "Peer");
        JSONObject answer = member.login(5000);
        assertTrue(answer.getBoolean("isGranted"));
        assertEquals(DmApiReasons.LOGIN_RESPONSE_REASON_AUTO_ACCEPTED, answer.getInt("reason"));
        assertTrue(sdk.await("onUserLoginRequest " + PEER_IP + " false true", 5000));
        assertTrue(sdk.await("userUpdate " + PEER_IP + " 1", 5000));
        member.close();
    }

    @Test
    public void theWlanHostForwardsAMemberMessageToAnother() throws Exception {
        startWlanGroup();
        // Each client has its own loopback address, so the host can address them and report the
        // sender by IP.
        LoopbackPeer a = LoopbackPeer.client("127.0.0.6", "127.0.0.1", SdkDevice.groupPort(), "a", "A");
        LoopbackPeer b = LoopbackPeer.client("127.0.0.7", "127.0.0.1", SdkDevice.groupPort(), "b", "B");
        assertTrue(a.login(5000).getBoolean("isGranted"));
        assertTrue(b.login(5000).getBoolean("isGranted"));

        a.sendFor("127.0.0.7", CMD_MESSAGE, "pass");
        LoopbackPeer.Frame forwarded = b.await(f -> f.cmd == CMD_MESSAGE, 5000);
        assertNotNull(forwarded);
        assertEquals("pass", forwarded.body);
        assertEquals("127.0.0.6", forwarded.ip);
        a.close();
        b.close();
    }
}
