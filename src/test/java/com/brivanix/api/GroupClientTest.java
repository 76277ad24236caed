/*
 * Each test first makes sure the client SDK is joined, logging in again through joinUntilLogin and
 * joined when it is not joined or the last host was closed. It then drives the LoopbackPeer host
 * and checks both the frames the host receives and the events the SDK reports. The SDK device, its
 * scan result and SSID are built once per JVM in startSdk, while the host is a new peer on every
 * join. Reflection reads the proxy's private connectionService and its messenger's
 * connectionManager, so tests can inspect and call the transport directly.
 */
package com.brivanix.api;

import static com.brivanix.LoopbackPeer.CMD_COMMAND;
import static com.brivanix.LoopbackPeer.CMD_GROUP_NOTIFICATION;
import static com.brivanix.LoopbackPeer.CMD_LOGIN;
import static com.brivanix.LoopbackPeer.CMD_MESSAGE;
import static com.brivanix.LoopbackPeer.CMD_NODE_NOTIFICATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;

import com.brivanix.LoopbackPeer;
import com.brivanix.LoopbackPeer.Frame;
import com.brivanix.sdk.common.connection.ConnectionManager;
import com.brivanix.sdk.common.connection.FspMessage;
import com.brivanix.sdk.common.connection.UserMessage;
import com.brivanix.sdk.connection.group.GroupConnectionManager;
import com.brivanix.sdk.connection.id.DmConnectionTransportActor;
import com.brivanix.sdk.connection.network.DmNetworkInfo;

import java.lang.reflect.Field;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK joins a hotspot group whose host is a LoopbackPeer on 127.0.0.1:31637: the scan finds the host's SSID, the
 * SDK's Wi-Fi link gets 127.0.0.2 (so the host is 127.0.0.1), the SDK logs in and the peer grants it.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupClientTest {
    private static final String BSSID = "02:00:00:00:00:07";
    /**
     * Generated once and reused by every join and by cancelLoginGroup.
     */
    private static String SSID;
    private static SdkDevice client;
    private static LoopbackPeer host;

    @Before
    public void startSdk() throws Exception {
        if (client == null) {
            client = new SdkDevice("client-dev", "Client");
            SSID = DmZapyaApiProxy.generateWifiHostSsid("Host", true);
            ScanResult result = new ScanResult();
            result.SSID = SSID;
            result.BSSID = BSSID;
            result.capabilities = "[ESS]";
            shadowOf(SdkDevice.wifi()).setScanResults(Collections.singletonList(result));
            // The scan result has to show up as a network before any join, since joinUntilLogin
            // takes the first one.
            assertTrue(SdkDevice.waitFor(() -> !client.networks.isEmpty(), 15000));
        }
    }

    /** Joins the group as far as the host's LOGIN; the host is a new peer each time (the old one goes away). */
    private static JSONObject joinUntilLogin() throws Exception {
        if (host != null) {
            host.close();
            // the SDK drops its link to the old host before the next join: a drop noticed later would end that join
            ConnectionManager connections = connections();
            assertTrue(SdkDevice.waitFor(() -> connections.findConnection("127.0.0.1") == null, 5000));
        }
        // The SDK must be ready again before joining, for example after a leave or an eviction.
        assertTrue(SdkDevice.waitFor(DmZapyaApiProxy::isReady, 15000));
        host = LoopbackPeer.host(31637, "host-dev", "Host");
        SdkDevice.setLink("127.0.0.2", SSID, BSSID, SupplicantState.COMPLETED);
        DmNetworkInfo network = client.networks.get(0);
        assertTrue(client.proxy.joinGroup(network, ""));
        assertTrue(SdkDevice.waitFor(() -> host.frames().stream().anyMatch(f -> f.cmd == CMD_LOGIN), 30000));
        // Returns the JSON of the first LOGIN frame, which the caller can answer or leave pending.
        return host.awaitLogin(0);
    }

    /**
     * Casts the proxy's private connectionService to GroupConnectionManager; connections goes one
     * level further into its messenger.
     */
    private static GroupConnectionManager groupManager() throws Exception {
        Field service = DmZapyaApiProxy.class.getDeclaredField("connectionService");
        service.setAccessible(true);
        return (GroupConnectionManager) service.get(client.proxy);
    }

    private static ConnectionManager connections() throws Exception {
        Field manager = DmConnectionTransportActor.class.getDeclaredField("connectionManager");
        manager.setAccessible(true);
        return (ConnectionManager) manager.get(groupManager().getMessenger());
    }

    private static void joined() throws Exception {
        // Rejoins when not joined or when the host peer was closed, as after an eviction;
        // otherwise the existing membership is reused.
        if (!DmZapyaApiProxy.isJoined() || host.isClosed()) {
            joinUntilLogin();
            // Events are cleared before answering, so the awaited onLoginDone belongs to this
            // login.
            client.events.clear();
            host.answerLogin(true, DmApiReasons.LOGIN_RESPONSE_REASON_MANUAL_ACCEPTED);
            assertNotNull(host.await(f -> "ConfirmLogin".equals(f.command()), 5000));
            assertTrue(client.await("onLoginDone true 0", 5000));
        }
    }

    @Test
    public void messagesToAnotherMemberGoThroughTheHost() throws Exception {
        joined();
        UserMessage added = new UserMessage(1);
        added.addContent(LoopbackPeer.userJson("b-dev", "B", "127.0.0.3"));
        host.send(CMD_GROUP_NOTIFICATION, added.toJsonString());
        assertTrue(client.await("userUpdate 127.0.0.3 1", 5000));

        // A message for another member goes to the host, with the target ip carried in the frame.
        assertTrue(client.proxy.sendMessage("pass", "127.0.0.3"));
        Frame message = host.await(f -> f.cmd == CMD_MESSAGE, 5000);
        assertEquals("pass", message.body);
        assertEquals("127.0.0.3", message.ip);

        client.proxy.messagePeer("{\"goal\":1}", "b-dev");
        FspMessage fsp = new FspMessage(host.await(f -> f.cmd == CMD_NODE_NOTIFICATION, 5000).body);
        assertEquals("MESSAGE", fsp.getMethod());
        assertEquals("127.0.0.3", fsp.getDestination());
        assertEquals("127.0.0.2", fsp.getFrom());
    }

    @Test
    public void theClientSendsHeartbeatsToItsHost() throws Exception {
        joined();
        Frame beat = host.await(f -> "ClientHeartBeat".equals(f.command()), 15000);
        assertNotNull(beat);
        assertEquals("127.0.0.2", beat.json().getJSONObject("commandContent").getString("ipAddr"));
        assertEquals(4, beat.json().getInt("maxMissHeartBeat"));
        assertTrue(DmZapyaApiProxy.isJoined());
    }

    @Test
    public void aConnectToTheJoinedHostSucceedsAtOnce() throws Exception {
        joined();
        assertTrue(groupManager().getMessenger().doConnect("127.0.0.1", 2, 31637).getReturnStatus());
    }

    @Test
    public void anEvictedClientLeavesTheGroup() throws Exception {
        joined();
        // The EvictMember command names the client itself, with a user message.
        host.send(CMD_COMMAND, new JSONObject().put("command", "EvictMember")
                .put("commandContent", LoopbackPeer.userJson("client-dev", "Client", "127.0.0.2")).put("userMessage", "red card").toString());
        // After eviction the SDK reports leaveGroupDone, becomes ready again and closes its link,
        // so the host peer sees the close.
        assertTrue(client.await("leaveGroupDone 1 19", 10000));
        assertTrue(SdkDevice.waitFor(DmZapyaApiProxy::isReady, 10000));
        assertTrue(SdkDevice.waitFor(host::isClosed, 5000));
    }

    @Test
    public void cancellingAPendingLoginTellsTheHost() throws Exception {
        JSONObject login = joinUntilLogin();
        // The pending login carries the client's link address.
        assertEquals("127.0.0.2", login.getString("ipAddr"));

        assertTrue(client.proxy.cancelLoginGroup(SSID, BSSID));
        Frame cancel = host.await(f -> "CancelLogin".equals(f.command()), 5000);
        assertNotNull(cancel);
        assertEquals("127.0.0.2", cancel.json().getJSONObject("commandContent").getString("ipAddr"));
        // Leaving the group lets the next test join from the ready state.
        client.proxy.leaveGroup();
        assertTrue(SdkDevice.waitFor(DmZapyaApiProxy::isReady, 10000));
    }
}
