/*
 * startGroupOnce builds one host SdkDevice per JVM and starts its group, waiting for
 * startGroupDone 1 0. Its login handler grants each request right away except those from
 * UNANSWERED, which aCancelledLoginCannotBeCompleted answers itself. member logs a LoopbackPeer in
 * on its own loopback address and waits until the host reports the user. leave closes the peer and
 * waits for the matching userUpdate ... 2, and tests leave their members at the end because each
 * test brings its own. Assertions check both what peers receive and the events the host records.
 */
package com.brivanix.api;

import static com.brivanix.LoopbackPeer.CMD_COMMAND;
import static com.brivanix.LoopbackPeer.CMD_GROUP_NOTIFICATION;
import static com.brivanix.LoopbackPeer.CMD_LOGIN;
import static com.brivanix.LoopbackPeer.CMD_MESSAGE;
import static com.brivanix.LoopbackPeer.CMD_NODE_NOTIFICATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivanix.LoopbackPeer;
import com.brivanix.LoopbackPeer.Frame;
import com.brivanix.sdk.common.connection.FspMessage;
import com.brivanix.sdk.common.connection.UserMessage;
import com.brivanix.sdk.user.client.DmUserHandle;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK hosts a hotspot group (startGroup); other devices are LoopbackPeers logging in to its group server on
 * 127.0.0.1. The host app grants every login (as the game does) except those from 127.0.0.9. Each test brings its own
 * members.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupHostTest {
    private static final String UNANSWERED = "127.0.0.9";
    private static SdkDevice host;

    @Before
    public void startGroupOnce() throws Exception {
        if (host == null) {
            host = new SdkDevice("host-dev", "Host") {
                @Override
                public void onUserLoginRequest(DmUserHandle user, boolean isExceed, boolean auto) {
                    super.onUserLoginRequest(user, isExceed, auto);
                    if (!UNANSWERED.equals(user.getIpAddr())) {
                        proxy.userLoginResponse(user, true, DmApiReasons.LOGIN_RESPONSE_REASON_MANUAL_ACCEPTED, null);
                    }
                }
            };
            assertTrue(host.proxy.startGroup(null, true));
            assertTrue(host.await("startGroupDone 1 0", 30000));
        }
    }

    private static LoopbackPeer member(String ip, String deviceId) throws Exception {
        // groupPort is the host's group server port; each peer's name is P followed by its device
        // id.
        LoopbackPeer peer = LoopbackPeer.client(ip, "127.0.0.1", SdkDevice.groupPort(), deviceId, "P" + deviceId);
        JSONObject answer = peer.login(5000);
        assertTrue(answer != null && answer.getBoolean("isGranted"));
        assertTrue(host.await("userUpdate " + ip + " 1", 5000));
        return peer;
    }

    private static void leave(LoopbackPeer peer, String ip) throws Exception {
        peer.close();
        // Waits up to 5 s for the host to report the departure.
        host.await("userUpdate " + ip + " 2", 5000);
    }

    @Test
    public void notificationsAndMessagesReachTheirMembers() throws Exception {
        LoopbackPeer a = member("127.0.0.2", "a"), b = member("127.0.0.3", "b");

        // A group notification reaches every member.
        host.proxy.sendGroupNotification("kick-off");
        assertNotNull(a.await(f -> f.cmd == CMD_GROUP_NOTIFICATION && f.body.equals("kick-off"), 5000));
        assertNotNull(b.await(f -> f.cmd == CMD_GROUP_NOTIFICATION && f.body.equals("kick-off"), 5000));

        // A user notification goes only to the member found by A's address.
        host.proxy.sendUserNotification("for A", host.proxy.findUserByIpAddress("127.0.0.2"));
        assertNotNull(a.await(f -> f.cmd == CMD_NODE_NOTIFICATION && f.body.equals("for A"), 5000));

        assertTrue(host.proxy.sendMessage("for B", "127.0.0.3"));
        assertNotNull(b.await(f -> f.cmd == CMD_MESSAGE && f.body.equals("for B"), 5000));
        // b is checked with no wait and a with 500 ms, each for the text meant for the other
        // member.
        assertNull(b.await(f -> f.body.equals("for A"), 0));
        assertNull(a.await(f -> f.body.equals("for B"), 500));
        leave(a, "127.0.0.2");
        leave(b, "127.0.0.3");
    }

    @Test
    public void peerMessagesTravelAsFspMessagesByImei() throws Exception {
        LoopbackPeer c = member("127.0.0.4", "c");

        host.proxy.messagePeer("{\"goal\":1}", "c");
        host.proxy.pushToPeer(new DmPushMessage(DmPushMessage.SCHEME_MESSAGE, "{\"goal\":2}", null), "c");
        // messagePeer and a SCHEME_MESSAGE push both reach c by device id as FSP MESSAGE
        // notifications to c's address, goal 1 first and goal 2 second.
        for (int goal = 1; goal <= 2; goal++) {
            Frame frame = c.await(f -> f.cmd == CMD_NODE_NOTIFICATION, 5000);
            FspMessage message = new FspMessage(frame.body);
            assertTrue(message.isFspMessage());
            assertEquals("MESSAGE", message.getMethod());
            assertEquals("127.0.0.4", message.getDestination());
            assertEquals(goal, message.getContents().getJSONObject(0).getInt("goal"));
        }

        // A one-way FSP message from c carrying score 3 must surface on the host as an
        // onFspMessaged event with that content.
        FspMessage back = new FspMessage("MESSAGE", host.proxy.getLocalUser().getIpAddr(), "127.0.0.4", 1);
        back.setContentType("oneway-object");
        back.addContent(new JSONObject().put("score", 3));
        c.send(CMD_NODE_NOTIFICATION, back.toJsonString());
        assertTrue(host.await("onFspMessaged {\"score\":3}", 5000));
        leave(c, "127.0.0.4");
    }

    @Test
    public void anEvictedMemberIsToldAndDroppedFromTheGroup() throws Exception {
        LoopbackPeer stays = member("127.0.0.5", "d"), evicted = member("127.0.0.6", "e");

        // Evicting sends the evicted peer an EvictMember command with the user message, drops the
        // user from the host and sends the remaining member a UserMessage with operation 2 naming
        // 127.0.0.6.
        assertTrue(host.proxy.evictUser(host.proxy.findUserByIpAddress("127.0.0.6"), true, "red card"));
        Frame command = evicted.await(f -> "EvictMember".equals(f.command()), 5000);
        assertEquals("red card", command.json().getString("userMessage"));
        assertTrue(host.await("userUpdate 127.0.0.6 2", 5000));
        assertNull(host.proxy.findUserByIpAddress("127.0.0.6"));
        Frame notice = stays.await(f -> f.cmd == CMD_GROUP_NOTIFICATION && new UserMessage(f.body).getOperation() == 2, 5000);
        assertEquals("127.0.0.6", new JSONObject(new UserMessage(notice.body).getContents().getString(0)).getString("ipAddr"));
        leave(stays, "127.0.0.5");
        // Only closed: the host has already reported this member gone.
        evicted.close();
    }

    @Test
    public void aMemberThatStopsSendingHeartbeatsIsDropped() throws Exception {
        LoopbackPeer beating = member("127.0.0.7", "f"), silent = member("127.0.0.8", "g");

        // the host checks every 10 s and drops a member after 4 missed beats
        long end = System.currentTimeMillis() + 70000;
        // Each round sends one heartbeat from the beating peer and pauses 3 s, since waitFor with
        // a false condition only waits; with checks every 10 s and 4 missed beats, the drop comes
        // at about 40 to 50 s, inside the 70 s limit.
        while (!host.events.contains("userUpdate 127.0.0.8 2") && System.currentTimeMillis() < end) {
            beating.heartbeat();
            SdkDevice.waitFor(() -> false, 3000);
        }
        assertTrue(host.events.contains("userUpdate 127.0.0.8 2"));
        // The silent peer is closed by the host, while the beating one stays a member and has been
        // answered with HostHeartBeat carrying the host's address.
        assertTrue(SdkDevice.waitFor(silent::isClosed, 5000));
        assertNotNull(host.proxy.findUserByIpAddress("127.0.0.7"));
        Frame answer = beating.await(f -> "HostHeartBeat".equals(f.command()), 1000);
        assertEquals(host.proxy.getLocalUser().getIpAddr(), answer.json().getJSONObject("commandContent").getString("ipAddr"));
        leave(beating, "127.0.0.7");
    }

    @Test
    public void aCancelledLoginCannotBeCompleted() throws Exception {
        LoopbackPeer peer = LoopbackPeer.client(UNANSWERED, "127.0.0.1", SdkDevice.groupPort(), "x", "X");
        JSONObject user = LoopbackPeer.userJson("x", "X", UNANSWERED);
        // A raw LOGIN from UNANSWERED, which the handler leaves pending.
        peer.send(CMD_LOGIN, user.toString());
        assertTrue(host.await("onUserLoginRequest " + UNANSWERED + " false false", 5000));

        // CancelLogin reaches the host before the answer below.
        peer.send(CMD_COMMAND, new JSONObject().put("command", "CancelLogin").put("commandContent", user).toString());
        // the host's user answers the request after all; the peer confirms as an SDK client still waiting would
        host.proxy.userLoginResponse(host.loginRequest, true, DmApiReasons.LOGIN_RESPONSE_REASON_MANUAL_ACCEPTED, null);
        // A frame whose lastCmd is CMD_LOGIN shows the host's late answer reached the peer.
        assertNotNull(peer.await(f -> f.lastCmd == CMD_LOGIN, 5000));
        peer.send(CMD_COMMAND, new JSONObject().put("command", "ConfirmLogin").put("commandContent", user).toString());

        // The later ConfirmLogin must not add the user: no userUpdate 1 within 1.5 s and no user
        // at that address.
        assertFalse(host.await("userUpdate " + UNANSWERED + " 1", 1500));
        assertNull(host.proxy.findUserByIpAddress(UNANSWERED));
        peer.close();
    }
}
