/*
 * Coordinates this device's part in a small Wi-Fi group, either as host or as a joining client, on
 * top of a ConnectionManager, its transport actor and a DmWifiManager that start() builds. Public
 * calls from the app and notify* calls from the link and transport layers become Handler messages,
 * and MessageHandler maps their what codes to handle* methods, so those handlers run one at a time
 * on a dedicated HandlerThread. The handlers update the DmUserHandleManager's member and waiting
 * lists, send protocol replies through the messenger, and pass each event to a snapshot of the
 * registered callbacks. Slow or blocking steps such as leaving, connecting and logging in are
 * wrapped in Runnables and handed to groupLink.postTask. start() must run before any other call,
 * because it creates the handler, connection manager and group link that the rest of the class
 * uses.
 */
package com.brivanix.sdk.connection.group;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import com.brivanix.api.DmApiReasons;
import com.brivanix.api.DmLinkCallbackAbastract;
import com.brivanix.sdk.config.AppConfig;
import com.brivanix.sdk.core.AppTrace;
import com.brivanix.sdk.common.actor.Result;
import com.brivanix.sdk.common.log.DmLogger;
import com.brivanix.sdk.common.connection.ConnectionListener;
import com.brivanix.sdk.common.connection.ConnectionManager;
import com.brivanix.sdk.common.connection.DmConnection;
import com.brivanix.sdk.common.connection.FspMessage;
import com.brivanix.sdk.common.connection.UserMessage;
import com.brivanix.sdk.common.util.AddressUtils;
import com.brivanix.sdk.common.wifi.TetherIpHelper;
import com.brivanix.sdk.connection.id.DmConnectionTransportActor;
import com.brivanix.sdk.connection.network.DmWifiManager;
import com.brivanix.sdk.user.client.DmUserHandle;
import com.brivanix.sdk.user.client.DmUserHandleManager;
import com.brivanix.sdk.user.client.DmWlanUser;
import com.brivanix.sdk.connection.network.DmNetworkInfo;

import java.net.BindException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ConnectionListener so the connection manager can report added and removed connections
 * here. start() registers it and stop() unregisters it.
 */
public class GroupConnectionManager implements ConnectionListener {
    /**
     * Static, so every instance shares one counter. start() resets it to 0, and the send methods
     * pre-increment it, so the first FSP message after a start carries sequence 1.
     */
    private static int messageSeq;
    private static final String logTag = GroupConnectionManager.class.getSimpleName();
    private ConnectionManager connectionManager;
    public DmWifiManager groupLink;
    private DmUserHandleManager userManager;
    /**
     * Guarded by its own monitor. Dispatch never iterates this list directly; it goes through
     * snapshotCallbacks().
     */
    private List<DmLinkCallbackAbastract> callbacks = new ArrayList();
    int retryCount = 0;
    /**
     * Set while this device is leaving as host. While true, onConnectionRemoved skips announcing
     * departed clients and handleUserUpdate ignores add and refresh operations.
     * handleStopGroupDone, createGroup, joinGroup and connectToHost clear it.
     */
    private boolean leaveRequested = false;
    /**
     * True from the first doLogin in handleJoinDoneConnect until a login response arrives or the
     * app leaves or joins again. The single login retry depends on this flag.
     */
    private boolean loginPending = false;
    private PowerManager powerManager;
    private WifiManager wifiManager;
    private DmConnectionTransportActor messenger;
    private HandlerThread handlerThread;
    private Handler handler;
    private Context context;
    /**
     * IMEIs of users invited through inviteUsers. handleLoginRequest auto-accepts a login from one
     * of these without asking the host. The list is synchronized because app threads write it
     * while the handler thread removes from it.
     */
    private List<String> invitedImeis = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Both locks are created lazily by acquireLocks on first use and then reused. They are
     * released on stop or leave completion.
     */
    PowerManager.WakeLock wakeLock = null;
    WifiManager.WifiLock wifiLock = null;
    private boolean verboseLogin = false;
    /**
     * True only between a successful start-group completion and the stop-group completion. It
     * decides how sendFileInvite and sendPeerMessage address their messages.
     */
    private boolean isHost;

    /**
     * Only stores the context. Handler, connection manager and group link stay null until start(),
     * so every other method needs start() first.
     */
    public GroupConnectionManager(Context context) {
        this.context = context;
    }

    /**
     * Synchronized with stop() so that building up and tearing down the worker thread and
     * connection manager never interleave.
     */
    public synchronized void start() {
        this.cancelPending();
    }

    /**
     * Tears down what start() built. Calling it before start() is absorbed by the catch in
     * stopInternal.
     */
    public synchronized void stop() {
        this.stopInternal();
    }

    private void cancelPending() {
        // The thread must be started before getLooper() is called, because the looper only exists
        // once the thread runs. getLooper() waits until it is ready.
        this.handlerThread = new HandlerThread("DmConnectionServiceHandler");
        this.handlerThread.start();
        this.handler = new MessageHandler(this.handlerThread.getLooper());
        AppConfig.init();
        // The connection manager is created and its selector started before DmWifiManager is
        // built, because the group link receives this manager in its constructor.
        this.connectionManager = new ConnectionManager(this);
        this.connectionManager.startSelector();
        this.connectionManager.registerListener(this);
        // userManager and messenger are the connection manager's own instances, not copies.
        // Changes made here are therefore seen by the transport layer too.
        this.userManager = this.connectionManager.userHandleManager;
        this.messenger = this.connectionManager.connector;
        this.messageSeq = 0;
        this.groupLink = new DmWifiManager(this, this.connectionManager);
        if (!AppConfig.DEBUG) {
            boolean verbose = AppConfig.DEBUG;
        }

    }

    private void stopInternal() {
        try {
            // Unregistering comes first, so this object is no longer a listener while the
            // connection manager shuts down and the group link is uninitialized.
            this.connectionManager.unregisterListener(this);
            this.connectionManager.shutdown();
            this.groupLink.uninitialize();
            // Quitting the looper ends the handler thread and drops messages still queued, so late
            // notify* events are lost after stop. If an earlier step throws, the exception is
            // ignored and the remaining steps are skipped.
            this.handlerThread.getLooper().quit();
        } catch (Exception e) {
            ;
        }

    }

    public DmConnectionTransportActor getMessenger() {
        return this.messenger;
    }

    /**
     * Adding the same callback twice leaves a single entry, so it is never notified twice per
     * event.
     */
    public void registerCallback(DmLinkCallbackAbastract cb) {
        synchronized (this.callbacks) {
            if (!this.callbacks.contains(cb)) {
                this.callbacks.add(cb);
            }
        }
    }

    public void unregisterCallback(DmLinkCallbackAbastract cb) {
        synchronized (this.callbacks) {
            this.callbacks.remove(cb);
        }
    }

    /**
     * Copies the list under its lock so dispatch loops can run without holding the lock. A
     * callback that registers or unregisters during dispatch changes the live list, not the copy
     * being iterated, and takes effect from the next event.
     */
    private List<DmLinkCallbackAbastract> snapshotCallbacks() {
        synchronized (this.callbacks) {
            return new ArrayList(this.callbacks);
        }
    }

    /**
     * Idempotent: each lock is created once and acquired only when not already held. Repeated
     * calls from start-done and join-done therefore add no extra holds.
     */
    public void acquireLocks() {
        this.wifiManager = (WifiManager) this.context.getSystemService("wifi");
        if (this.wifiLock == null) {
            this.wifiLock = this.wifiManager.createWifiLock(1, logTag);
        }

        if (!this.wifiLock.isHeld()) {
            this.wifiLock.acquire();
        }

        this.powerManager = (PowerManager) this.context.getSystemService("power");
        if (this.wakeLock == null) {
            // The wake-lock type passed to newWakeLock depends on whether the SDK level is above
            // 16.
            if (Build.VERSION.SDK_INT > 16) {
                this.wakeLock = this.powerManager.newWakeLock(1, logTag);
            } else {
                this.wakeLock = this.powerManager.newWakeLock(6, logTag);
            }
        }

        if (!this.wakeLock.isHeld()) {
            this.wakeLock.acquire();
        }

    }

    /**
     * Each loop calls release until isHeld reports false, dropping every outstanding hold whatever
     * its count. A lock that was never created is skipped.
     */
    public void releaseLocks() {
        if (this.wifiLock != null) {
            while (this.wifiLock.isHeld()) {
                this.wifiLock.release();
            }
        }

        if (this.wakeLock != null) {
            while (this.wakeLock.isHeld()) {
                this.wakeLock.release();
            }
        }

    }

    /**
     * Clears the shutdown flag, stale invites and any earlier leave request before asking the
     * group link to start. It returns true without waiting; the real outcome arrives later through
     * notifyStartGroupDone.
     */
    public boolean createGroup(String ssid, boolean open) {
        AppConfig.groupShutdown = false;
        this.invitedImeis.clear();
        this.leaveRequested = false;
        this.groupLink.startGroup(ssid, open);
        return true;
    }

    /**
     * Sets AppConfig.groupShutdown to true, the same flag that createGroup and joinGroup clear.
     */
    public void markHostMode() {
        AppConfig.groupShutdown = true;
    }

    /**
     * Sets leaveRequested at once, so client disconnects caused by the teardown are not announced
     * to the group. The teardown itself runs in the posted task.
     */
    public boolean leaveAsHost() {
        this.leaveRequested = true;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (AppConfig.isGroupStarted()) {
                    AppConfig.setAppState(AppConfig.AppState.STOPPING);
                }

                // The logout goes out before the server stops, while clients are still connected
                // to receive it. Only then is the group itself stopped.
                GroupConnectionManager.this.messenger.doHostLogoutGroup("Host leaving");
                GroupConnectionManager.this.connectionManager.stopServer();
                GroupConnectionManager.this.groupLink.stopGroup();
            }
        };
        this.groupLink.postTask(r);
        return true;
    }

    /**
     * Resets the leave and login flags from any earlier session. The result is whatever the group
     * link's joinGroup returns.
     */
    public boolean joinGroup(DmNetworkInfo ni, String pwd) {
        AppConfig.groupShutdown = false;
        this.leaveRequested = false;
        this.loginPending = false;
        return this.groupLink.joinGroup(ni, pwd);
    }

    /**
     * Clearing loginPending stops handleJoinDoneConnect from sending its retry login once the app
     * has chosen to leave.
     */
    public boolean leaveAsClient() {
        if (this.loginPending) {
            this.loginPending = false;
        }

        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (AppConfig.isGroupJoined()) {
                    AppConfig.setAppState(AppConfig.AppState.LEAVING);
                }

                GroupConnectionManager.this.messenger.doClientLogoutGroup("Client leaving");
                int remoteSize = GroupConnectionManager.this.userManager.size();
                if (AppConfig.DEBUG) {
                    DmLogger.verbose(GroupConnectionManager.logTag, "leaveGroup()logout sent,remoteUser=" + remoteSize + ",download=" + AppConfig.getDownloadCount() + ",upload=" + AppConfig.getUploadCount());
                }

                // Give the logout time to reach every remote user
                try {
                    // The wait grows with the member count. With 3 remote users it is 500 + 3 ×
                    // 250 = 1250 ms, and with none it is 500 ms.
                    Thread.sleep((long) (500 + remoteSize * 250));
                } catch (Exception e) {
                    ;
                }

                // If any download or upload count is above zero, another 1500 ms is added before
                // the link leaves. All of these sleeps happen inside the posted task, so
                // leaveAsClient itself returns immediately.
                if (AppConfig.getDownloadCount() > 0 || AppConfig.getUploadCount() > 0) {
                    try {
                        Thread.sleep(1500L);
                    } catch (Exception e) {
                        ;
                    }
                }

                GroupConnectionManager.this.groupLink.leaveGroup(DmApiReasons.LEAVE_GROUP_REASON_USER_INITIATED);
            }
        };
        this.groupLink.postTask(r);
        return true;
    }

    /**
     * Passes the network's ssid and bssid to the messenger so it can cancel the pending join. It
     * returns true without checking the outcome.
     */
    public boolean cancelLoginGroup(String ssid, String bssid) {
        this.messenger.doCancelJoinGroup("DmConnectionService", ssid, bssid);
        return true;
    }

    /**
     * A negative timeout is dropped without any message. Otherwise arg1 carries the enabled flag
     * as 1 or 0 and arg2 the timeout, which handleHeartbeatConfig applies on the handler thread.
     */
    public void setHeartbeatConfig(boolean enabled, int timeout) {
        if (timeout >= 0) {
            this.handler.sendMessage(this.handler.obtainMessage(34, enabled ? 1 : 0, timeout));
        }

    }

    /**
     * Code 35 goes to handleServerToggle, which starts the group link's server when arg1 is
     * non-zero and stops it otherwise.
     */
    public void setServerEnabled(boolean enabled) {
        this.handler.sendMessage(this.handler.obtainMessage(35, enabled ? 1 : 0, 0));
    }

    /**
     * Clears pending invites before restarting the WLAN group, so logins from earlier invitees are
     * no longer auto-accepted.
     */
    public boolean resetInvites() {
        this.invitedImeis.clear();
        this.groupLink.startWlanGroup();
        return true;
    }

    public boolean connectToHost(DmWlanUser host) {
        this.leaveRequested = false;
        return this.groupLink.joinWlanGroup(host);
    }

    /**
     * Replaces the invite list rather than adding to it, so only the most recent batch of invitees
     * is auto-accepted at login. Each invitee is recorded before its parameter is sent.
     */
    public boolean inviteUsers(List<DmWlanUser> invitee, String param) {
        this.invitedImeis.clear();
        Iterator it = invitee.iterator();

        while (it.hasNext()) {
            DmWlanUser user = (DmWlanUser) it.next();
            this.invitedImeis.add(user.imei);
            this.messenger.sendWlanParam(user, param);
        }

        return true;
    }

    /**
     * A rejected invitee's IMEI is dropped from the invite list, so a later login from that device
     * is not auto-accepted. An accepted one stays listed until handleLoginRequest uses it up.
     */
    public boolean respondLogin(DmWlanUser user, boolean accepted, long reason) {
        if (!accepted) {
            this.invitedImeis.remove(user.imei);
        }

        this.messenger.sendWlanResponse(user, accepted, reason);
        return true;
    }

    /**
     * Host-side answer to a login request that went to the app for approval. Capacity is checked
     * again here because members may have joined or been queued while the app decided. It returns
     * true only when the user was queued for adding.
     */
    public boolean userLoginResponse(DmUserHandle targetUser, boolean isAccepted, long reason, String participantListStr) {
        String fn = "userLoginResponse()";
        boolean success = false;
        if (isAccepted) {
            // Counts current members plus those queued to join, minus those queued for eviction.
            // For example, 3 members, 1 add-waiting and 1 evict-waiting give 3 + 1 − 1 = 3, which
            // is below 4, so the user is queued.
            int total = this.userManager.size() + this.userManager.sizeOfAddWaitingList() - this.userManager.sizeOfEvictWaitingList();
            if (AppConfig.DEBUG) {
                DmLogger.verbose(logTag, fn + "total=" + total + ",size=" + this.userManager.size() + ",addWait=" + this.userManager.sizeOfAddWaitingList() + ",evictWait=" + this.userManager.sizeOfEvictWaitingList() + ",max=" + 4);
            }

            if (total < 4) {
                this.userManager.insertAddWaitingUser(targetUser);
                success = true;
                if (AppConfig.DEBUG) {
                    DmLogger.verbose(logTag, fn + "Inserted into add-waiting. currSize=" + this.userManager.size() + ",addWait=" + this.userManager.sizeOfAddWaitingList());
                }
            } else {
                // An acceptance that would reach 4 is turned into a rejection with the exceeded
                // reason. The requester still receives a response, just a negative one.
                isAccepted = false;
                reason = DmApiReasons.LOGIN_RESPONSE_REASON_EXCEEDED_REJECTED;
                if (AppConfig.DEBUG) {
                    DmLogger.verbose(logTag, fn + "Change to REJECTED. total=" + total + ",currSize=" + this.userManager.size() + ",addWait=" + this.userManager.sizeOfAddWaitingList());
                }
            }
        }

        // A response is sent in every case, accepted or not. For an acceptance it lists the
        // current participants.
        this.doLoginResponse(targetUser, isAccepted, reason, participantListStr);
        return success;
    }

    public boolean broadcastMessage(String message) {
        this.messenger.doSendGroupNotification(message);
        return true;
    }

    /**
     * Queuing the user for eviction right away lowers the capacity total used by later login
     * checks, even before the eviction runs. A null member returns false and changes nothing.
     */
    public boolean evictUser(DmUserHandle memberToEvict, boolean executeNow, String message) {
        String fn = "evictUser()";
        if (memberToEvict == null) {
            return false;
        } else {
            this.userManager.insertEvictWaitingUser(memberToEvict);
            if (AppConfig.DEBUG) {
                DmLogger.verbose(logTag, fn + "size=" + this.userManager.size() + ",addWait=" + this.userManager.sizeOfAddWaitingList() + ",evictWait=" + this.userManager.sizeOfEvictWaitingList() + ",max=" + 4);
            }

            // Only with executeNow is the removal announced and carried out. The local user list
            // is updated through the handler, the group is told with a removal UserMessage, and
            // then the member is sent the evict message. Without it the user just waits in the
            // evict queue.
            if (executeNow) {
                this.notifyUserUpdate(memberToEvict, 2);
                UserMessage um = new UserMessage(2);
                um.addContent(memberToEvict.toJson());
                this.messenger.doSendGroupNotification(um.toString());
                this.messenger.doEvictMember(memberToEvict, message);
            }

            return true;
        }
    }

    public boolean sendMessageToUser(String message, DmUserHandle user) {
        this.messenger.doSendUserNotification(message, user);
        return true;
    }

    /**
     * Returns false, and sends nothing, when either the message or the address is null.
     */
    public boolean sendMessageToAddress(String message, String ipAddr) {
        if (message != null && ipAddr != null) {
            this.messenger.doSendMessage(message, ipAddr);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends an FSP INVITE whose content is the token parsed as a JSON array and whose content type
     * is file-url. The target is found by IMEI through the user manager.
     */
    public void sendFileInvite(String token, String targetIMEI) {
        JSONArray ja;
        try {
            // A token that is not a valid JSON array makes the method return without sending
            // anything.
            ja = new JSONArray(token);
        } catch (JSONException e) {
            return;
        }

        String remoteIpAddr = this.userManager.findAddressByImei(targetIMEI);
        // An IMEI with no known address, or an empty one, sends nothing. There is no error and no
        // return value to report it.
        if (remoteIpAddr != null && remoteIpAddr.length() > 0) {
            String localIpAddr = TetherIpHelper.getLocalIp();
            String localTetherIP = TetherIpHelper.deriveTetherHostIpFromLocalIp(localIpAddr);
            FspMessage msg = new FspMessage("INVITE", remoteIpAddr, localIpAddr, ++this.messageSeq);
            msg.setContentType("file-url");
            msg.setContent(ja);
            String tetherAddr;
            // The host sends straight to the peer's address. A client sends to the tether host
            // address derived from its own local IP, and if that comes back empty, to one derived
            // from the peer's address.
            if (this.isHost) {
                tetherAddr = remoteIpAddr;
            } else if (!TextUtils.isEmpty(localTetherIP)) {
                tetherAddr = localTetherIP;
            } else {
                tetherAddr = TetherIpHelper.deriveTetherHostIpFromLocalIp(remoteIpAddr);
            }

            // A minimal handle carrying only the chosen address is built so that the message can
            // go out through sendMessageToUser.
            DmUserHandle target = new DmUserHandle("GUEST", tetherAddr, DmUserHandle.MEMBER_TYPE.CLIENT, DmUserHandle.MEMBER_ROLE.OTHER);
            this.sendMessageToUser(msg.toJsonString(), target);
        }
    }

    /**
     * Same addressing scheme as sendFileInvite, but the message must parse as a JSON object and is
     * sent as oneway-object content of a MESSAGE. A parse failure is logged and nothing is sent.
     */
    public void sendPeerMessage(String message, String targetIMEI) {
        try {
            JSONObject jo = new JSONObject(message);
            String remoteIpAddr = this.userManager.findAddressByImei(targetIMEI);
            if (AppConfig.DEBUG) {
                DmLogger.debug(logTag, "messagePeer resolves " + targetIMEI + " to IP Address " + remoteIpAddr);
            }

            if (remoteIpAddr != null && remoteIpAddr.length() > 0) {
                String localIpAddr = TetherIpHelper.getLocalIp();
                String localTetherHostIP = TetherIpHelper.deriveTetherHostIpFromLocalIp(localIpAddr);
                FspMessage msg = new FspMessage("MESSAGE", remoteIpAddr, localIpAddr, ++this.messageSeq);
                msg.setContentType("oneway-object");
                msg.addContent(jo);
                String tetherAddr;
                // On a client the destination is always the tether host address derived from the
                // local IP, whatever peer is targeted.
                if (this.isHost) {
                    tetherAddr = remoteIpAddr;
                } else {
                    tetherAddr = localTetherHostIP;
                }

                DmUserHandle target = new DmUserHandle("GUEST", tetherAddr, DmUserHandle.MEMBER_TYPE.CLIENT, DmUserHandle.MEMBER_ROLE.OTHER);
                this.sendMessageToUser(msg.toJsonString(), target);
            }
        } catch (JSONException e) {
            DmLogger.debug(logTag, e.getMessage());
        }

    }

    /**
     * Code 18 reaches handleEvictMember, which makes the group link leave with the evicted reason.
     */
    public void sendEvictMessage(String message) {
        this.handler.sendMessage(this.handler.obtainMessage(18, message));
    }

    /**
     * Each notify* method below only enqueues a message and returns. The matching handle* method
     * later runs on the handler thread, in the order the messages were sent.
     */
    public void notifyStartGroupDone(int isSuccess, int errorCode) {
        this.handler.sendMessage(this.handler.obtainMessage(1, isSuccess, errorCode));
    }

    /**
     * The clear-all message (14) is queued before stop-done (2). Callbacks are therefore told each
     * user was removed, and the user list is emptied, before they see stopGroupDone.
     */
    public void notifyStopGroupDone(int isSuccess, int errorCode) {
        this.handler.sendMessage(this.handler.obtainMessage(14, null));
        this.handler.sendMessage(this.handler.obtainMessage(2, isSuccess, errorCode));
    }

    public void notifyJoinGroupDone(int isSuccess, int errorCode) {
        this.handler.sendMessage(this.handler.obtainMessage(3, isSuccess, errorCode));
    }

    public void notifyLeaveGroupDone(String from, int isSuccess, int errorCode) {
        if (AppConfig.DEBUG) {
            DmLogger.verbose(logTag, "notifyCallbackLeaveGroupDone(source=" + from + ")");
        }

        // As with stop-done, the user list is cleared through code 14 before code 4 reports that
        // leaving has finished.
        this.handler.sendMessage(this.handler.obtainMessage(14, null));
        this.handler.sendMessage(this.handler.obtainMessage(4, isSuccess, errorCode));
    }

    public void notifyStartGroupWifiDone(int isSuccess, int errorCode) {
        this.handler.sendMessage(this.handler.obtainMessage(31, isSuccess, errorCode));
    }

    public void notifyNetworkInfo(List<DmNetworkInfo> infoList) {
        this.handler.sendMessage(this.handler.obtainMessage(5, infoList));
    }

    public void notifyWlanUserList(List<DmWlanUser> userList) {
        this.handler.sendMessage(this.handler.obtainMessage(23, userList));
    }

    public void notifyGroupMembers(List<DmUserHandle> members) {
        this.handler.sendMessage(this.handler.obtainMessage(7, members));
    }

    public void notifyLoginRequest(DmUserHandle target) {
        this.handler.sendMessage(this.handler.obtainMessage(9, target));
    }

    public void notifyLoginDone(int isSuccess, int errorCode) {
        this.handler.sendMessage(this.handler.obtainMessage(15, isSuccess, errorCode));
    }

    /**
     * arg1 carries the acceptance flag, arg2 the reason and obj the participant array.
     * handleLoginResponse treats an arg1 of 1 as granted.
     */
    public void notifyLoginResponse(int isAccepted, int reason, JSONArray json) {
        this.handler.sendMessage(this.handler.obtainMessage(12, isAccepted, reason, json));
    }

    public void notifyUserJoin(DmUserHandle user) {
        this.handler.sendMessage(this.handler.obtainMessage(16, user));
    }

    public void notifyUserLogout(DmUserHandle user) {
        this.handler.sendMessage(this.handler.obtainMessage(17, user));
    }

    /**
     * The client's allowed miss count rides in arg1. handleClientHeartbeat passes it on to the
     * user manager.
     */
    public void notifyClientHeartbeat(DmUserHandle user, int clientMaxMissHeartBeat) {
        this.handler.sendMessage(this.handler.obtainMessage(21, clientMaxMissHeartBeat, 0, user));
    }

    public void notifyHostHeartbeat(DmUserHandle user) {
        this.handler.sendMessage(this.handler.obtainMessage(20, 0, 0, user));
    }

    /**
     * Both internal handlers and outside callers use this, so user-list changes always go through
     * handleUserUpdate on the handler thread. operType 1 adds, 2 removes and 3 refreshes.
     */
    public void notifyUserUpdate(DmUserHandle user, int operType) {
        this.handler.sendMessage(this.handler.obtainMessage(13, operType, 0, user));
    }

    public void notifyEvict(String message) {
        this.handler.sendMessage(this.handler.obtainMessage(10, message));
    }

    /**
     * srcIp is the source address as an int. handleUserNotification ignores it, while the
     * message-received path converts it to a dotted string.
     */
    public void notifyUserNotification(String message, int srcIp) {
        this.handler.sendMessage(this.handler.obtainMessage(11, srcIp, 0, message));
    }

    public void notifyMessageReceived(String message, int srcIp) {
        this.handler.sendMessage(this.handler.obtainMessage(22, srcIp, 0, message));
    }

    public void notifyInvite(Object content) {
        this.handler.sendMessage(this.handler.obtainMessage(28, content));
    }

    /**
     * The boolean becomes 1 or 0, and the long reason is cast to int to fit in arg2, so values
     * outside the int range are truncated.
     */
    public void notifyInviteResponse(boolean isAccepted, long reason, DmWlanUser user) {
        this.handler.sendMessage(this.handler.obtainMessage(29, isAccepted ? 1 : 0, (int) reason, user));
    }

    public void notifyFilePushed(String json) {
        this.handler.sendMessage(this.handler.obtainMessage(32, json));
    }

    public void notifyMessaged(String json) {
        this.handler.sendMessage(this.handler.obtainMessage(33, json));
    }

    private void handleServerToggle(Message msg) {
        if (msg.arg1 != 0) {
            this.groupLink.startServer();
        } else {
            this.groupLink.stopServer();
        }

    }

    /**
     * The interval is set before the enabled flag. If getDhcpController() returns null, the
     * resulting NullPointerException is caught and logged, and no setting is applied.
     */
    private void handleHeartbeatConfig(Message msg) {
        try {
            this.groupLink.getDhcpController().setInterval(msg.arg2);
            this.groupLink.getDhcpController().setEnabled(msg.arg1 != 0);
        } catch (NullPointerException e) {
            DmLogger.debug(logTag, e.getMessage());
        }

    }

    /**
     * Only logs; entering the started state triggers no other work here.
     */
    public void notifyEnterStarted() {
        String fn = "notifyEnterStateStarted()";
        if (AppConfig.DEBUG) {
            DmLogger.verbose(logTag, fn);
        }

    }

    /**
     * Code 8 routes to handleJoinDoneConnect, with the host port in arg1 and its address in obj.
     */
    public void notifyEnterJoined(String remoteIpAddr, int remotePort) {
        if (AppConfig.DEBUG) {
            DmLogger.debug(logTag, "notifyEnterStateJoined(ipAddr=" + remoteIpAddr + ")");
        }

        this.handler.sendMessage(this.handler.obtainMessage(8, remotePort, 0, remoteIpAddr));
    }

    /**
     * Disconnecting from the host address is handed to the group link's task queue instead of
     * being done in the caller.
     */
    public void notifyExitJoined(final String remoteIpAddr) {
        if (AppConfig.DEBUG) {
            DmLogger.debug(logTag, "notifyExitStateJoined(ipAddr=" + remoteIpAddr + ")");
        }

        Runnable r = new Runnable() {
            @Override
            public void run() {
                GroupConnectionManager.this.messenger.doDisconnect(remoteIpAddr, 3);
            }
        };
        this.groupLink.postTask(r);
    }

    /**
     * Logs only. New connections do not change group membership until a login completes.
     */
    @Override
    public void onConnectionAdded(DmConnection connection) {
        if (AppConfig.DEBUG) {
            DmLogger.debug(logTag, "notifyAcceptedConnection(connection=" + connection + ")");
        }

    }

    /**
     * A closed connection is matched to a member by its remote address. The outcome depends on
     * whether a member matches, on the group link state and on whether that member was the host.
     */
    @Override
    public void onConnectionRemoved(DmConnection connection) {
        String fn = "notifyClosedConnection()";
        if (connection != null) {
            String remoteTargetIpAddr = connection.getRemoteIpAddr();
            DmUserHandle matchedUser = this.userManager.findUserByAddress(remoteTargetIpAddr);
            // With no matching user and the group link in state 2 or 3, the device leaves the
            // group with the connection-closed reason. In other states the closure is ignored.
            if (matchedUser == null) {
                if (AppConfig.DEBUG) {
                    DmLogger.debug(logTag, fn + " remote target<" + remoteTargetIpAddr + "> -> No matching user found.");
                }

                if (this.groupLink.getState() == 2 || this.groupLink.getState() == 3) {
                    this.groupLink.leaveGroup(DmApiReasons.LEAVE_GROUP_REASON_CONNECTION_CLOSED);
                }
            } else if (this.groupLink.getState() != 1) {
                if (matchedUser.getType() == DmUserHandle.MEMBER_TYPE.HOST) {
                    if (this.groupLink.getState() != 4) {
                        if (AppConfig.DEBUG) {
                            DmLogger.debug(logTag, fn + "Detecting host has left => Not in STATE_JOINED_EXITING, leaveGroup");
                        }

                        this.groupLink.leaveGroup(DmApiReasons.LEAVE_GROUP_REASON_CONNECTION_CLOSED);
                    }
                } else if (!this.leaveRequested) {
                    if (AppConfig.DEBUG) {
                        DmLogger.debug(logTag, fn + "Detecting a client has left => remove user and notify group");
                    }

                    this.notifyUserUpdate(matchedUser, 2);
                    UserMessage um = new UserMessage(2);
                    um.addContent(matchedUser.toJson());
                    this.messenger.doSendGroupNotification(um.toString());
                }
            }

        }
    }

    /**
     * Callbacks receive every group notification unchanged. After that, only a device whose own
     * type is neither NONE nor HOST, which means a joined client, turns the message into a
     * user-list update.
     */
    protected void handleGroupNotification(Message msg) {
        String fn = "handleGroupNotification()";
        String dmumStr = (String) msg.obj;
        if (AppConfig.DEBUG) {
            DmLogger.debug(logTag, fn + "message=" + dmumStr);
        }

        Iterator it = this.snapshotCallbacks().iterator();

        while (it.hasNext()) {
            DmLinkCallbackAbastract cb = (DmLinkCallbackAbastract) it.next();
            cb.receiveGroupNotification((String) msg.obj);
        }

        // The host sends these notifications and a device outside any group has no list to update,
        // so both skip the update step.
        if (this.userManager.getMeType() != DmUserHandle.MEMBER_TYPE.NONE && this.userManager.getMeType() != DmUserHandle.MEMBER_TYPE.HOST) {
            UserMessage um = new UserMessage(dmumStr);
            if (um.isValid()) {
                JSONArray ja = um.getContents();
                if (ja != null) {
                    try {
                        // Only the first content entry is used. The UserMessage operation code
                        // becomes the update type, and an update that describes this device itself
                        // is ignored.
                        JSONObject jobj = ja.getJSONObject(0);
                        DmUserHandle otherUser = new DmUserHandle(jobj);
                        if (!otherUser.equals(this.userManager.getLocalUser())) {
                            this.notifyUserUpdate(otherUser, um.getOperation());
                        } else {
                            DmLogger.warn(logTag, fn + "Ignore updating ME.");
                        }
                    } catch (JSONException e) {
                        DmLogger.debug(logTag, e.getMessage());
                    }
                } else {
                    DmLogger.error(logTag, fn + "Null content");
                }
            }

        } else {
            DmLogger.warn(logTag, fn + "Me not yet a group member.  Ignore.");
        }
    }

    /**
     * Applies one change to the user manager and then reports it to every callback. Some branches
     * return early and report nothing. A null user is logged and dropped.
     */
    protected void handleUserUpdate(Message msg) {
        String fn = "handleUserUpdate()";
        DmUserHandle target = (DmUserHandle) msg.obj;
        int operType = msg.arg1;
        if (target == null) {
            DmLogger.warn(logTag, fn + "user=null" + ",opType=" + operType);
        } else {
            if (AppConfig.DEBUG) {
                DmLogger.debug(logTag, fn + "user=" + target.toName() + "],opType=" + operType);
            }

            Iterator it;
            DmLinkCallbackAbastract cb;
            switch (operType) {
                // An add is applied only while no host leave is in progress and a group is started
                // or joined. Otherwise the method returns without notifying anyone.
                case 1:
                    if (!this.leaveRequested && (AppConfig.isGroupStarted() || AppConfig.isGroupJoined())) {
                        try {
                            if (target.getIpAddr() == null) {
                                DmLogger.warn(logTag, fn + "ignore operType=" + operType + " on user with NULL IP.");
                                break;
                            }

                            // The add is skipped when the user's IP equals this device's local IP
                            // or its IMEI equals AppConfig.getHostAddress(). In that case the
                            // method returns without callbacks.
                            if (!target.getIpAddr().equals(TetherIpHelper.getLocalIp()) && !target.getImei().equals(AppConfig.getHostAddress())) {
                                // Replace any stale handle for the same device
                                DmUserHandle oldUserHandle = this.userManager.findUserByImei(target.getUserProfile().getImei());
                                if (oldUserHandle != null) {
                                    this.userManager.removeUser(oldUserHandle);
                                    it = this.snapshotCallbacks().iterator();

                                    while (it.hasNext()) {
                                        cb = (DmLinkCallbackAbastract) it.next();
                                        cb.userUpdate(oldUserHandle, 2);
                                    }
                                }

                                // A newly added user always gets the OTHER role.
                                target.setRole(DmUserHandle.MEMBER_ROLE.OTHER);
                                this.userManager.addUser(target);
                                break;
                            }

                            if (AppConfig.DEBUG) {
                                DmLogger.debug(logTag, fn + "ignore operType=" + operType + " on ME.");
                            }

                            // return, unlike break, skips the callback dispatch at the end, so
                            // ignored adds stay invisible to callbacks.
                            return;
                        } catch (Exception e) {
                            // An exception during an add is logged, and the code then breaks to
                            // the dispatch, so callbacks still receive op 1 even if the user was
                            // not stored.
                            DmLogger.error(logTag, fn + "error:", e);
                            break;
                        }
                    }

                    return;
                // A removal is applied unconditionally, even during a leave, so teardown can
                // always empty the list.
                case 2:
                    this.userManager.removeUser(target);
                    break;
                // A refresh swaps in the new handle by removing and re-adding it. The role is ME
                // when the handle equals the local user and OTHER otherwise. It is skipped under
                // the same conditions as an add.
                case 3:
                    if (!this.leaveRequested && (AppConfig.isGroupStarted() || AppConfig.isGroupJoined())) {
                        if (!this.userManager.getLocalUser().equals(target)) {
                            target.setRole(DmUserHandle.MEMBER_ROLE.OTHER);
                        } else {
                            target.setRole(DmUserHandle.MEMBER_ROLE.ME);
                        }

                        this.userManager.removeUser(target);
                        this.userManager.addUser(target);
                        break;
                    }

                    return;
                // Unknown operation types change nothing but are still passed on to callbacks.
                default:
                    break;
            }

            // Reached after an add, removal or refresh has been applied, or for an unknown type,
            // so the user manager already reflects the change when callbacks run.
            it = this.snapshotCallbacks().iterator();

            while (it.hasNext()) {
                cb = (DmLinkCallbackAbastract) it.next();
                cb.userUpdate(target, operType);
            }
        }
    }

    /**
     * Runs on a member when the host evicts it. The message is logged when present, and the group
     * link leaves with the evicted reason even if it is null.
     */
    protected void handleEvictMember(Message msg) {
        String fn = "handleEvictMember";
        String json = (String) msg.obj;
        if (json != null) {
            DmLogger.debug(logTag, fn + "Host sent evict message [" + json + "]");
        }

        this.groupLink.leaveGroup(DmApiReasons.LEAVE_GROUP_REASON_EVICTED);
    }

    protected void handleUserNotification(Message msg) {
        String fn = "handleUserNotification()";
        String json = (String) msg.obj;
        if (AppConfig.DEBUG) {
            DmLogger.debug(logTag, fn + ", message=" + json);
        }

        Iterator it = this.snapshotCallbacks().iterator();

        while (it.hasNext()) {
            DmLinkCallbackAbastract cb = (DmLinkCallbackAbastract) it.next();
            cb.receiveUserNotification((String) msg.obj);
        }

    }

    protected void handleMessageReceived(Message msg) {
        String fn = "handleMessageReceived()";
        String dmumStr = (String) msg.obj;
        int nSourceIP = msg.arg1;
        // The int source address is converted with AddressUtils.intToIp before it reaches
        // callbacks, so they receive a readable address string.
        String sourceIP = AddressUtils.intToIp(nSourceIP);
        if (AppConfig.DEBUG) {
            DmLogger.debug(logTag, fn + "srcIp=" + sourceIP + ", message=" + dmumStr);
        }

        Iterator it = this.snapshotCallbacks().iterator();

        while (it.hasNext()) {
            DmLinkCallbackAbastract cb = (DmLinkCallbackAbastract) it.next();
            cb.onDmMessageReceived(dmumStr, sourceIP);
        }

    }

    protected void handleFilePushed(Message msg) {
        String json = (String) msg.obj;
        Iterator it = this.snapshotCallbacks().iterator();

        while (it.hasNext()) {
            DmLinkCallbackAbastract cb = (DmLinkCallbackAbastract) it.next();
            cb.onFspFilePushed(json);
        }

    }

    protected void handleMessaged(Message msg) {
        String json = (String) msg.obj;
        Iterator it = this.snapshotCallbacks().iterator();

        while (it.hasNext()) {
            DmLinkCallbackAbastract cb = (DmLinkCallbackAbastract) it.next();
            cb.onFspMessaged(json);
        }

    }

    /**
     * Host-side entry for an incoming login. It applies the same capacity rule as
     * userLoginResponse, then either auto-accepts, asks the app through callbacks, or reports an
     * over-limit request.
     */
    protected void handleLoginRequest(Message msg) {
        String fn = "handleLoginRequest()";
        DmUserHandle requestingUser = (DmUserHandle) msg.obj;
        if (AppConfig.DEBUG && this.verboseLogin) {
            DmLogger.debug(logTag, fn + "user=" + requestingUser.dump());
        }

        List<DmUserHandle> userList = this.userManager.getUsers();
        // A null user list is logged, and the request gets no response and no callbacks.
        if (userList == null) {
            DmLogger.error(logTag, fn + "UserHandleManager has NULL user list");
        } else {
            boolean approved = false;
            // For example, 2 members, 1 add-waiting and 0 evict-waiting give 3, so the request is
            // admitted. A fourth slot (total 4) is refused.
            int total = this.userManager.size() + this.userManager.sizeOfAddWaitingList() - this.userManager.sizeOfEvictWaitingList();
            if (AppConfig.DEBUG) {
                DmLogger.verbose(logTag, fn + "total=" + total + ",size=" + userList.size() + ",addWait=" + this.userManager.sizeOfAddWaitingList() + ",evictWait=" + this.userManager.sizeOfEvictWaitingList() + ",max=" + 4);
            }

            if (total < 4) {
                approved = true;
            }

            if (approved) {
                // Invited users are accepted without asking the host
                boolean autoAccept = this.invitedImeis.remove(requestingUser.getUserProfile().getImei());
                // The app is asked to decide only when AppConfig requires approval and the user
                // was not invited. It answers later through userLoginResponse.
                if (AppConfig.requireLoginApproval && !autoAccept) {
                    Iterator it = this.snapshotCallbacks().iterator();

                    while (it.hasNext()) {
                        DmLinkCallbackAbastract cb = (DmLinkCallbackAbastract) it.next();
                        cb.onUserLoginRequest(requestingUser, false, false);
                    }
                } else {
                    if (AppConfig.DEBUG) {
                        DmLogger.debug(logTag, fn + "no need for host approval - auto-respond");
                    }

                    // The user is queued before the response is sent, so capacity checks that
                    // follow already count them.
                    this.userManager.insertAddWaitingUser(requestingUser);
                    this.doLoginResponse(requestingUser, true, DmApiReasons.LOGIN_RESPONSE_REASON_AUTO_ACCEPTED, null);
                    Iterator it = this.snapshotCallbacks().iterator();

                    while (it.hasNext()) {
                        DmLinkCallbackAbastract cb = (DmLinkCallbackAbastract) it.next();
                        cb.onUserLoginRequest(requestingUser, false, true);
                    }
                }
            } else {
                // Over the limit, callbacks get the request with its first flag set and no login
                // response is sent from here.
                if (AppConfig.DEBUG) {
                    DmLogger.warn(logTag, fn + "Exceed maximum limit(" + 4 + ") - Evict");
                }

                Iterator it = this.snapshotCallbacks().iterator();

                while (it.hasNext()) {
                    DmLinkCallbackAbastract cb = (DmLinkCallbackAbastract) it.next();
                    cb.onUserLoginRequest(requestingUser, true, false);
                }
            }

        }
    }

    /**
     * Builds the reply as isGranted, reason and, for an acceptance, userList. A JSON failure is
     * logged and whatever was filled in is still sent to the target's IP.
     */
    private void doLoginResponse(DmUserHandle targetUser, boolean isAccepted, long reason, String participantListStr) {
        String fn = "doLoginResponse()";
        JSONObject argObj = new JSONObject();

        try {
            if (isAccepted) {
                JSONArray ja = new JSONArray();
                List<DmUserHandle> participantList = this.userManager.getUsersAndHost();
                List<DmUserHandle> evictUserList = this.userManager.getEvictWaitingUsers();
                if (AppConfig.DEBUG) {
                    DmLogger.debug(logTag, fn + "add to response. num_of_users_and_host=" + participantList.size());
                }

                Iterator it = participantList.iterator();

                while (it.hasNext()) {
                    DmUserHandle p = (DmUserHandle) it.next();
                    // Members waiting for eviction, and the requester itself, are left out, so the
                    // new client only learns about participants who will remain. Each entry is the
                    // handle's toString form.
                    if (!evictUserList.contains(p) && !p.equals(targetUser)) {
                        ja.put(p.toString());
                        if (AppConfig.DEBUG) {
                            DmLogger.debug(logTag, fn + "add to response. user=" + p.toName());
                        }
                        continue;
                    }

                    if (AppConfig.DEBUG) {
                        DmLogger.debug(logTag, fn + "Skip adding to response. In evictWait list: user=" + p.toName());
                    }
                }

                argObj.put("userList", ja);
            }

            argObj.put("isGranted", isAccepted);
            argObj.put("reason", reason);
        } catch (Exception e) {
            DmLogger.error(logTag, fn + "json failure - " + e.toString());
        }

        this.messenger.doLoginResponse(targetUser.getIpAddr(), argObj);
    }

    /**
     * Client-side handling of the host's answer. It is acted on only while the group link is in
     * state 3; in any other state the device leaves with reason 23.
     */
    protected void handleLoginResponse(Message msg) {
        String fn = "handleLoginResponse()";
        // Cleared before the state check, so a response of any kind stops the pending retry in
        // handleJoinDoneConnect.
        this.loginPending = false;
        if (this.groupLink.getState() == 3) {
            boolean isGranted = msg.arg1 == 1;
            int reason = msg.arg2;
            String hostAddr = null;
            Iterator it = this.snapshotCallbacks().iterator();

            // Callbacks learn the decision before the participant list is loaded.
            while (it.hasNext()) {
                DmLinkCallbackAbastract cb = (DmLinkCallbackAbastract) it.next();
                cb.onLoginResponse(isGranted, reason);
            }

            if (AppConfig.DEBUG) {
                DmLogger.debug(logTag, fn + "isAck=" + msg.arg1);
            }

            if (isGranted) {
                JSONArray json = (JSONArray) msg.obj;
                // A granted response without a list is logged and nothing else is done, so no
                // confirmation is sent.
                if (json == null) {
                    DmLogger.error(logTag, fn + "error - " + "null json object for GRANTED response.");
                    return;
                }

                int numUsers = json.length();
                DmLogger.debug(logTag, fn + "loading [" + numUsers + "] users");

                for (int i = 0; i < numUsers; ++i) {
                    try {
                        // Each entry is a string holding a JSON object, matching how
                        // doLoginResponse writes userList. An unparsable entry is logged and
                        // skipped, and the rest still load.
                        JSONObject ujson = new JSONObject(json.getString(i));
                        DmUserHandle otherUser = new DmUserHandle(ujson);
                        otherUser.setRole(DmUserHandle.MEMBER_ROLE.OTHER);
                        if (otherUser.getIpAddr() != null) {
                            if (AppConfig.DEBUG) {
                                DmLogger.debug(logTag, fn + "add user <" + otherUser.toName() + ">");
                            }

                            // The participant whose address is a tether host becomes HOST and is
                            // recorded as the group host. Every other participant becomes CLIENT.
                            if (TetherIpHelper.isIpAddrTetherHost(otherUser.getIpAddr())) {
                                otherUser.setType(DmUserHandle.MEMBER_TYPE.HOST);
                                hostAddr = otherUser.getIpAddr();
                                this.userManager.setHost(otherUser);
                                AppTrace.addStep("Resp_" + otherUser.getUserProfile().getOSType());
                            } else {
                                otherUser.setType(DmUserHandle.MEMBER_TYPE.CLIENT);
                            }
                        } else {
                            DmLogger.error(logTag, fn + "add user <" + otherUser.toName() + ">");
                        }

                        // Each participant is added through the handler queue, so these adds run
                        // after this method returns and are subject to handleUserUpdate's checks.
                        this.notifyUserUpdate(otherUser, 1);
                    } catch (JSONException e) {
                        DmLogger.error(logTag, fn + "error=", e);
                    }
                }

                this.userManager.setMeType(DmUserHandle.MEMBER_TYPE.CLIENT);
                DmUserHandle me = this.userManager.getLocalUser();
                // hostAddr stays null if no participant's address was a tether host. The
                // confirmation is sent with whatever value it ends with.
                this.messenger.doConfirmLogin(hostAddr, me);
                this.groupLink.updateServerAddress();
            } else {
                // On a refusal the device leaves, passing the host's reason code to the group
                // link.
                this.groupLink.leaveGroup(reason);
            }

        } else {
            AppTrace.setResult("L_23");
            AppTrace.addStep("LogResp in non-Joined");
            this.groupLink.leaveGroup(23);
        }
    }

    /**
     * Host side, once a client confirms. The client is added locally and announced to the group as
     * an add (operation 1), and then the group link is told to enter its none state.
     */
    protected void handleConfirmLogin(Message msg) {
        String fn = "handleConfirmLogin";
        DmUserHandle newUser = (DmUserHandle) msg.obj;
        if (AppConfig.DEBUG && this.verboseLogin) {
            DmLogger.debug(logTag, fn + "user=" + newUser.dump());
        }

        this.notifyUserUpdate(newUser, 1);
        UserMessage um = new UserMessage(1);
        um.addContent(newUser.toJson());
        this.messenger.doSendGroupNotification(um.toJsonString());
        this.groupLink.onEnterStateNone();
    }

    /**
     * A logout from the host makes this device leave the group. A logout from a client closes that
     * client's connection. Callbacks get onLogout in both cases, and a null user is ignored.
     */
    protected void handleLogout(Message msg) {
        String fn = "handleLogout";
        DmUserHandle leftUser = (DmUserHandle) msg.obj;
        if (leftUser != null) {
            if (AppConfig.DEBUG) {
                DmLogger.debug(logTag, fn + "user=" + leftUser.toName());
            }

            if (leftUser.getType() == DmUserHandle.MEMBER_TYPE.HOST) {
                if (AppConfig.DEBUG) {
                    DmLogger.debug(logTag, fn + "host leaving.  leaveGroup");
                }

                this.groupLink.leaveGroup(DmApiReasons.LEAVE_GROUP_REASON_HOST_LOGOUT);
            } else {
                this.messenger.doDisconnect(leftUser.getIpAddr(), 3);
            }

            Iterator it = this.snapshotCallbacks().iterator();

            while (it.hasNext()) {
                DmLinkCallbackAbastract cb = (DmLinkCallbackAbastract) it.next();
                cb.onLogout(leftUser);
            }

        }
    }

    protected void handleLoginDone(Message msg) {
        String fn = "handleLoginDone()";
        if (AppConfig.DEBUG) {
            DmLogger.debug(logTag, fn + "isSuccess=" + msg.arg1);
        }

        Iterator it = this.snapshotCallbacks().iterator();

        while (it.hasNext()) {
            DmLinkCallbackAbastract cb = (DmLinkCallbackAbastract) it.next();
            cb.onLoginDone(msg.arg1 == 1, msg.arg2);
        }

    }

    /**
     * A heartbeat from the host only resets the group link's notifier, which restarts its miss
     * tracking.
     */
    protected void handleHostHeartbeat(Message msg) {
        String fn = "handleHostHeartBeat()";
        DmUserHandle host = (DmUserHandle) msg.obj;
        if (host != null) {
            if (AppConfig.DEBUG) {
                DmLogger.debug(logTag, fn + "user=" + host.toName());
            }

            this.groupLink.resetNotifier();
        }
    }

    /**
     * The check runs in a posted task. The host answers with its own heartbeat, carrying the
     * notifier's max miss count, only when the user manager accepts the client's beat.
     */
    protected void handleClientHeartbeat(Message msg) {
        final DmUserHandle user = (DmUserHandle) msg.obj;
        final int clientMaxMissHeartBeat = msg.arg1;
        if (user != null) {
            if (AppConfig.DEBUG) {
                DmLogger.debug(logTag, "handleClientHeartBeat()user=" + user.toName());
            }

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (GroupConnectionManager.this.userManager.receiveClientHeartBeat(user, clientMaxMissHeartBeat)) {
                        if (AppConfig.DEBUG) {
                            DmLogger.debug(GroupConnectionManager.logTag, "handleClientHeartBeat()Received heart beat from client=" + user.toName());
                        }

                        GroupConnectionManager.this.messenger.doHostHeartBeat(user.getIpAddr(), GroupConnectionManager.this.groupLink.getNotifier().getMaxMissCount());
                    } else {
                        DmLogger.warn(GroupConnectionManager.logTag, "handleClientHeartBeat()Failed to mark client => not send host heart beat");
                    }

                }
            };
            this.groupLink.postTask(r);
        }
    }

    /**
     * On success this device becomes HOST, isHost is set and the power and Wi-Fi locks are taken.
     * On failure the server is stopped and the port reset to 0. Callbacks receive the raw args
     * either way; a null message is ignored.
     */
    protected void handleStartGroupDone(Message msg) {
        if (msg != null) {
            String fn = "handleStartGroupDone";
            boolean isSuccess = msg.arg1 == 1;
            if (isSuccess) {
                this.userManager.setMeType(DmUserHandle.MEMBER_TYPE.HOST);
                DmUserHandle host = this.userManager.getLocalUser();
                if (host != null) {
                    DmLogger.debug(logTag, fn + "set me as host");
                    this.isHost = true;
                    this.userManager.setHost(host);
                } else {
                    DmLogger.warn(logTag, fn + "Failed to get local user handle");
                }

                this.acquireLocks();
            } else {
                this.connectionManager.stopServer();
                AppConfig.setServerPort(0);
            }

            Iterator it = this.snapshotCallbacks().iterator();

            while (it.hasNext()) {
                DmLinkCallbackAbastract cb = (DmLinkCallbackAbastract) it.next();
                cb.startGroupDone(msg.arg1, msg.arg2);
            }

        }
    }

    /**
     * Undoes host state: releases the locks, drops invites, clears isHost and sets the device's
     * own type back to NONE before callbacks see stopGroupDone.
     */
    protected void handleStopGroupDone(Message msg) {
        String fn = "handleStopGroupDone";
        this.releaseLocks();
        this.invitedImeis.clear();
        this.isHost = false;
        this.userManager.setMeType(DmUserHandle.MEMBER_TYPE.NONE);
        DmUserHandle host = this.userManager.getLocalUser();
        if (host != null) {
            if (AppConfig.DEBUG) {
                DmLogger.debug(logTag, fn + "Change back to NONE");
            }
        } else {
            DmLogger.warn(logTag, fn + "Failed to get local user handle");
        }

        Iterator it = this.snapshotCallbacks().iterator();

        while (it.hasNext()) {
            DmLinkCallbackAbastract cb = (DmLinkCallbackAbastract) it.next();
            cb.stopGroupDone(msg.arg1, msg.arg2);
        }

        // leaveRequested is reset only after callbacks have run, and the server is stopped last
        // with its port reset to 0.
        this.leaveRequested = false;
        this.connectionManager.stopServer();
        AppConfig.setServerPort(0);
    }

    /**
     * Locks are taken only when arg1 is 1, meaning the join succeeded. Callbacks are told either
     * way.
     */
    protected void handleJoinGroupDone(Message msg) {
        if (msg.arg1 == 1) {
            this.acquireLocks();
        }

        Iterator it = this.snapshotCallbacks().iterator();

        while (it.hasNext()) {
            DmLinkCallbackAbastract cb = (DmLinkCallbackAbastract) it.next();
            cb.joinGroupDone(msg.arg1, msg.arg2);
        }

    }

    protected void handleLeaveGroupDone(Message msg) {
        if (AppConfig.DEBUG) {
            DmLogger.debug(logTag, "handleLeaveGroupDone()" + msg.arg1 + "," + msg.arg2);
        }

        // Locks are released before callbacks run. The user list was already cleared by the code
        // 14 message queued ahead of this one.
        this.releaseLocks();
        Iterator it = this.snapshotCallbacks().iterator();

        while (it.hasNext()) {
            DmLinkCallbackAbastract cb = (DmLinkCallbackAbastract) it.next();
            cb.leaveGroupDone(msg.arg1, msg.arg2);
        }

    }

    protected void handleJoinGroupWifiDone(Message msg) {
        if (AppConfig.DEBUG) {
            DmLogger.debug(logTag, "onJoinGroupWifiDone()" + msg.arg1 + "," + msg.arg2);
        }

        Iterator it = this.snapshotCallbacks().iterator();

        while (it.hasNext()) {
            DmLinkCallbackAbastract cb = (DmLinkCallbackAbastract) it.next();
            cb.onJoinGroupWifiDone(msg.arg1, msg.arg2);
        }

    }

    protected void handleStartGroupWifiDone(Message msg) {
        if (AppConfig.DEBUG) {
            DmLogger.debug(logTag, "onStartGroupWifiDone()" + msg.arg1 + "," + msg.arg2);
        }

        Iterator it = this.snapshotCallbacks().iterator();

        while (it.hasNext()) {
            DmLinkCallbackAbastract cb = (DmLinkCallbackAbastract) it.next();
            cb.onStartGroupWifiDone(msg.arg1, msg.arg2);
        }

    }

    protected void handleNetworkInfo(Message msg) {
        Iterator it = this.snapshotCallbacks().iterator();

        while (it.hasNext()) {
            DmLinkCallbackAbastract cb = (DmLinkCallbackAbastract) it.next();
            cb.updateNetworkInfo((List) msg.obj);
        }

    }

    protected void handleWlanUserList(Message msg) {
        // The list may be null; the log then shows "empty" and callbacks receive null.
        List<DmWlanUser> userList = (List) msg.obj;
        if (AppConfig.DEBUG) {
            DmLogger.verbose(logTag, "handleUpdateWlanUserList() wlanUsers=" + (userList != null ? Integer.valueOf(userList.size()) : "empty"));
        }

        Iterator it = this.snapshotCallbacks().iterator();

        while (it.hasNext()) {
            DmLinkCallbackAbastract cb = (DmLinkCallbackAbastract) it.next();
            cb.onUpdateWlanUserList(userList);
        }

    }

    /**
     * Client side, after the Wi-Fi join. In a posted task it connects to the host, then logs in,
     * and after 10 seconds retries the login once if no response has arrived. A failed connect
     * makes the device leave.
     */
    protected void handleJoinDoneConnect(Message msg) {
        final String ipAddr = (String) msg.obj;
        final int port = msg.arg1;
        this.groupLink.postTask(new Runnable() {
            @Override
            public void run() {
                AppTrace.addStep("Connect");
                String fn = "handleJoinDoneConnect()";
                Result cr = GroupConnectionManager.this.messenger.doConnect(ipAddr, 21, port);
                if (cr == null) {
                    DmLogger.error(GroupConnectionManager.logTag, fn + "ipAddr=" + ipAddr + ") => doConnect:result=null");
                } else if (AppConfig.DEBUG) {
                    DmLogger.debug(GroupConnectionManager.logTag, fn + "ipAddr=" + ipAddr + ") => doConnect:result=" + cr.getReturnStatus());
                }

                // A null result counts as failure, so the device leaves the group with the
                // connect-failure reason.
                if (cr != null && cr.getReturnStatus()) {
                    String localIpAddr = TetherIpHelper.getLocalIp();
                    DmUserHandle localUser = GroupConnectionManager.this.userManager.getLocalUser();
                    // The local handle gets this device's current IP before the login, so the host
                    // stores a reachable address.
                    localUser.setIpAddr(localIpAddr);
                    if (AppConfig.DEBUG) {
                        DmLogger.debug(GroupConnectionManager.logTag, fn + "ipAddr=" + ipAddr + ") => doLogin ... ");
                    }

                    AppTrace.addStep("Login");
                    // Set before the first doLogin so a fast response, which clears it in
                    // handleLoginResponse, is not overwritten afterwards.
                    GroupConnectionManager.this.loginPending = true;
                    cr = GroupConnectionManager.this.messenger.doLogin(ipAddr, localUser);
                    if (cr != null) {
                        if (AppConfig.DEBUG) {
                            DmLogger.debug(GroupConnectionManager.logTag, fn + "ipAddr=" + ipAddr + ") => doLogin:result=" + cr.getReturnStatus());
                        }

                        AppTrace.addStep("Lsent");
                    }

                    try {
                        // Waits 10 seconds for the host's answer before deciding whether to retry.
                        Thread.sleep(10000L);
                    } catch (Exception e) {
                        ;
                    }

                    // Retry the login once if no response has arrived yet
                    if (GroupConnectionManager.this.loginPending) {
                        // At most one retry is made. If this login also goes unanswered, nothing
                        // more happens here.
                        DmLogger.warn(GroupConnectionManager.logTag, "No response => Call doLogin() again");
                        AppTrace.addStep("Login2");
                        cr = GroupConnectionManager.this.messenger.doLogin(ipAddr, localUser);
                        if (cr != null && AppConfig.DEBUG) {
                            DmLogger.debug(GroupConnectionManager.logTag, "ipAddr=" + ipAddr + ") => doLogin_2() result=" + cr.getReturnStatus());
                        }

                        AppTrace.addStep("L2sent");
                    }
                } else {
                    AppTrace.setResult("L_11");
                    AppTrace.addStep("ConnErr");
                    DmLogger.warn(GroupConnectionManager.logTag, fn + "doConnect failure.  Leave group.");
                    GroupConnectionManager.this.groupLink.leaveGroup(DmApiReasons.LEAVE_GROUP_REASON_CONNECT_FAILURE);
                }

            }
        });
    }

    /**
     * Reports each current member to callbacks as removed, then empties the user manager and
     * resets its own type. A null list leaves everything unchanged.
     */
    protected void handleClearAll() {
        String fn = "handleUserClearAll()";
        List<DmUserHandle> userList = this.userManager.getUsers();
        if (userList != null) {
            Iterator userIt = userList.iterator();

            while (userIt.hasNext()) {
                DmUserHandle user = (DmUserHandle) userIt.next();
                Iterator it = this.snapshotCallbacks().iterator();

                while (it.hasNext()) {
                    DmLinkCallbackAbastract cb = (DmLinkCallbackAbastract) it.next();
                    cb.userUpdate(user, 2);
                }
            }

            DmLogger.debug(logTag, fn + "-> clear()");
            this.userManager.clear();
            this.userManager.resetMeType();
        }
    }

    protected void handleInvite(Message msg) {
        // obj is the invite as a JSON string. If it does not parse, the error is logged and no
        // callback runs.
        String json = (String) msg.obj;

        JSONObject jo;
        try {
            jo = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            DmLogger.error(logTag, e.toString());
            return;
        }

        // optString gives an empty string when the invite carries no param field.
        String param = jo.optString("param");
        DmWlanUser user = DmWlanUser.fromJson(json);
        Iterator it = this.snapshotCallbacks().iterator();

        while (it.hasNext()) {
            DmLinkCallbackAbastract cb = (DmLinkCallbackAbastract) it.next();
            cb.onInvite(user, param);
        }

    }

    protected void handleInviteResponse(Message msg) {
        Iterator it = this.snapshotCallbacks().iterator();

        while (it.hasNext()) {
            DmLinkCallbackAbastract cb = (DmLinkCallbackAbastract) it.next();
            // arg1 is the acceptance flag as 1 or 0 and arg2 the reason, already narrowed to int.
            cb.onInviteResponse(msg.arg1, msg.arg2, (DmWlanUser) msg.obj);
        }

    }

    public boolean isHost() {
        return this.isHost;
    }

    /**
     * Up to three attempts are made: the default start, a cleanup and second default start after a
     * BindException, and then a start on port 0 after a second BindException. It returns false
     * only when all fail or an IllegalArgumentException ends the sequence.
     */
    public boolean startServer() {
        String fn = "startServer()";
        // The port is reset to 0 first, so only the port-0 fallback leaves a non-zero port
        // recorded in AppConfig.
        AppConfig.setServerPort(0);
        this.connectionManager.cleanUpServer();

        try {
            if (AppConfig.DEBUG) {
                DmLogger.debug(logTag, fn + " - start server");
            }

            this.connectionManager.startServer("0.0.0.0");
            return true;
        } catch (IllegalArgumentException e) {
            DmLogger.error(logTag, fn + "error:" + e.toString());
        } catch (BindException e) {
            DmLogger.error(logTag, fn + "bind error1:" + e.toString());
            this.connectionManager.cleanUpServer();

            try {
                DmLogger.debug(logTag, fn + " - start server again");
                this.connectionManager.startServer("0.0.0.0");
                return true;
            } catch (IllegalArgumentException e2) {
                DmLogger.error(logTag, fn + "error:" + e2.toString());
            } catch (BindException e2) {
                DmLogger.error(logTag, fn + "bind error2:" + e2.toString());

                // Fall back to any free port
                try {
                    // Port 0 lets the system choose a free port. The returned port is saved to
                    // AppConfig.
                    int port = this.connectionManager.startServerOnPort("0.0.0.0", 0);
                    AppConfig.setServerPort(port);
                    return true;
                } catch (BindException e3) {
                    ;
                } catch (IllegalArgumentException e3) {
                    ;
                }
            }
        }

        return false;
    }

    public DmUserHandleManager getUserManager() {
        return this.userManager;
    }

    /**
     * Bound to the worker thread's looper, so every handle* call it makes runs on that single
     * thread and never overlaps with another.
     */
    private class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Each what code matches the code sent by the corresponding notify* or setter method
            // above, so a new code needs both a sender and a case here.
            switch (msg.what) {
                case 1:
                    GroupConnectionManager.this.handleStartGroupDone(msg);
                    break;
                case 2:
                    GroupConnectionManager.this.handleStopGroupDone(msg);
                    break;
                case 3:
                    GroupConnectionManager.this.handleJoinGroupDone(msg);
                    break;
                case 4:
                    GroupConnectionManager.this.handleLeaveGroupDone(msg);
                    break;
                case 5:
                    GroupConnectionManager.this.handleNetworkInfo(msg);
                    break;
                case 8:
                    GroupConnectionManager.this.handleJoinDoneConnect(msg);
                    break;
                case 9:
                    GroupConnectionManager.this.handleLoginRequest(msg);
                    break;
                case 10:
                    GroupConnectionManager.this.handleGroupNotification(msg);
                    break;
                case 11:
                    GroupConnectionManager.this.handleUserNotification(msg);
                    break;
                case 12:
                    GroupConnectionManager.this.handleLoginResponse(msg);
                    break;
                case 13:
                    GroupConnectionManager.this.handleUserUpdate(msg);
                    break;
                case 14:
                    GroupConnectionManager.this.handleClearAll();
                    break;
                case 15:
                    GroupConnectionManager.this.handleLoginDone(msg);
                    break;
                case 16:
                    GroupConnectionManager.this.handleConfirmLogin(msg);
                    break;
                case 17:
                    GroupConnectionManager.this.handleLogout(msg);
                    break;
                case 18:
                    GroupConnectionManager.this.handleEvictMember(msg);
                    break;
                case 20:
                    GroupConnectionManager.this.handleHostHeartbeat(msg);
                    break;
                case 21:
                    GroupConnectionManager.this.handleClientHeartbeat(msg);
                    break;
                case 22:
                    GroupConnectionManager.this.handleMessageReceived(msg);
                    break;
                case 23:
                    GroupConnectionManager.this.handleWlanUserList(msg);
                    break;
                case 28:
                    GroupConnectionManager.this.handleInvite(msg);
                    break;
                case 29:
                    GroupConnectionManager.this.handleInviteResponse(msg);
                    break;
                case 30:
                    GroupConnectionManager.this.handleJoinGroupWifiDone(msg);
                    break;
                case 31:
                    GroupConnectionManager.this.handleStartGroupWifiDone(msg);
                    break;
                case 32:
                    GroupConnectionManager.this.handleFilePushed(msg);
                    break;
                case 33:
                    GroupConnectionManager.this.handleMessaged(msg);
                    break;
                case 34:
                    GroupConnectionManager.this.handleHeartbeatConfig(msg);
                    break;
                case 35:
                    GroupConnectionManager.this.handleServerToggle(msg);
                    break;
                default:
                    // Codes with no case here fall through to Handler's default handling and reach
                    // no handle* method.
                    super.handleMessage(msg);
            }

        }
    }
}
