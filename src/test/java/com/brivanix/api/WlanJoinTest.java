package com.brivanix.api;

import static com.brivanix.LoopbackPeer.CMD_ACK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.wifi.SupplicantState;

import com.brivanix.LoopbackPeer;
import com.brivanix.UdpPeer;
import com.brivanix.sdk.config.AppConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * WLAN mode, the SDK as a guest: its Wi-Fi link is 127.0.0.2 on an ordinary network; the other device hosts a WLAN
 * group at 127.0.0.1 (UDP 21346 for presence and invites, TCP 31637 for the group) and invites it.
 */
@RunWith(RobolectricTestRunner.class)
public class WlanJoinTest {
    private static final String HOST_IP = "127.0.0.1";
    /**
     * One user description serves both as the presence and, with a "param" field added, as the
     * invite body; it announces the host IP and port 31637.
     */
    private static final String INVITER = UdpPeer.wlanUser("Inviter", "inviter-imei", HOST_IP, HOST_IP, 31637);
    private static SdkDevice sdk;
    private static UdpPeer inviter;

    @Before
    public void startSdkOnAWlan() throws Exception {
        if (sdk == null) {
            // The host's address becomes the broadcast target, so the SDK's UDP replies reach the
            // inviter.
            AppConfig.udpBroadcastAddress = HOST_IP;
            sdk = new SdkDevice("wlan-guest", "Guest");
            SdkDevice.setLink("127.0.0.2", "HomeNet", "02:00:00:00:00:10", SupplicantState.COMPLETED);
            SdkDevice.setWifiActive();
            inviter = new UdpPeer(HOST_IP);
            // the SDK's UDP socket opens on the connectivity broadcast
            assertTrue(SdkDevice.waitFor(() -> inviter.ping("127.0.0.2"), 5000));
        }
    }

    @Test
    public void anInviteArrivesAsOnInviteAndTheAnswerReachesTheInviter() throws Exception {
        inviter.sendReliable("127.0.0.2", 12, 0, new JSONObject(INVITER).put("param", "match=7").toString());
        assertTrue(sdk.await("onInvite " + HOST_IP + " match=7", 5000));

        // invitedBy is stored before the onInvite line, so it is set once await has returned true.
        assertTrue(sdk.proxy.inviteResponse(sdk.invitedBy, true, 0));
        // The answer is matched by last command 12; its "user" field is itself a JSON string,
        // hence the second JSONObject.
        UdpPeer.Packet answer = inviter.await(p -> p.type == 2 && p.header.getLastCmd() == 12, 5000);
        assertEquals(CMD_ACK, answer.header.getCmdType());
        assertTrue(answer.json().getBoolean("isGranted"));
        assertEquals("127.0.0.2", new JSONObject(answer.json().getString("user")).getString("IP"));
    }

    @Test
    public void aMessageOverUdpNamesItsSender() throws Exception {
        inviter.sendReliable("127.0.0.2", LoopbackPeer.CMD_MESSAGE, 0, "pass");
        assertTrue(sdk.await("onDmMessageReceived " + HOST_IP + " pass", 5000));
    }

    @Test
    public void joinWlanGroupLogsInToTheAnnouncedHost() throws Exception {
        // Assumes the inviter is the first WLAN user the SDK has heard, since get(0) below takes
        // that entry.
        inviter.sendPresence("127.0.0.2", INVITER);
        assertTrue(SdkDevice.waitFor(() -> !sdk.wlanUsers.isEmpty(), 5000));
        // The TCP host listens on the port the presence announced, 31637, before joinWlanGroup, so
        // the SDK's connection has somewhere to land.
        LoopbackPeer host = LoopbackPeer.host(31637, "inviter-imei", "Inviter");

        assertTrue(sdk.proxy.joinWlanGroup(sdk.wlanUsers.get(0)));
        assertTrue(SdkDevice.waitFor(() -> host.frames().stream().anyMatch(f -> f.cmd == LoopbackPeer.CMD_LOGIN), 10000));
        assertEquals("127.0.0.2", host.awaitLogin(0).getString("ipAddr"));
        // Handshake order: the host grants the login, the SDK replies with ConfirmLogin and then
        // reports "onLoginDone true 0".
        host.answerLogin(true, DmApiReasons.LOGIN_RESPONSE_REASON_AUTO_ACCEPTED);
        assertNotNull(host.await(f -> "ConfirmLogin".equals(f.command()), 5000));
        assertTrue(sdk.await("onLoginDone true 0", 5000));
        assertTrue(DmZapyaApiProxy.isJoined());
        assertTrue(DmZapyaApiProxy.isWlanMode());
        host.close();
    }
}
