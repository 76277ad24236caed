/*
 * Keeps a table of WLAN users heard over the UDP transport and pushes it to the group service
 * whenever it changes. initialize registers this object as the transport's listener and records
 * the local IP; shutdown unregisters it and empties the table. On each tick the local user is sent
 * if startServer was called, and users silent for more than 15 s are dropped. Each packet adds or
 * replaces a user. The table is guarded by its own lock, and the service is called only with a
 * copy, outside that lock.
 */
package com.brivanix.sdk.connection.network;

import android.os.SystemClock;

import com.brivanix.sdk.common.connection.ConnectionManager;
import com.brivanix.sdk.common.log.DmLogger;
import com.brivanix.sdk.common.wifi.TetherIpHelper;
import com.brivanix.sdk.config.AppConfig;
import com.brivanix.sdk.connection.group.GroupConnectionManager;
import com.brivanix.sdk.connection.message.ConnectionPacket;
import com.brivanix.sdk.connection.udp.ConnectionListener;
import com.brivanix.sdk.connection.udp.UdpConnection;
import com.brivanix.sdk.user.client.DmUserHandleManager;
import com.brivanix.sdk.user.client.DmWlanUser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * WLAN presence over UDP: while started, broadcasts the local user on each 5-s tick of the transport;
 * reports the users heard from (until they go quiet) to the group service.
 */
public class ServerManager implements ConnectionListener {
    private final String tag = "DmServerManager";
    // a user not heard from for three ticks is gone
    private final long userTimeoutMs = 15 * 1000;

    private GroupConnectionManager service;
    private UdpConnection transport;
    private DmUserHandleManager userHandleManager;

    private volatile boolean started = false;
    /**
     * Keyed by DmWlanUser.getKey(). A LinkedHashMap keeps the order in which users were first
     * heard, since replacing an entry keeps its place.
     */
    private final Map<String, DmWlanUser> users = new LinkedHashMap<String, DmWlanUser>();

    public ServerManager(GroupConnectionManager service, ConnectionManager conManager) {
        this.service = service;
        this.transport = conManager.transport;
        this.userHandleManager = conManager.userHandleManager;
    }

    public void initialize() {
        transport.setConnectionListener(this);
        refresh();
    }

    public void shutdown() {
        transport.removeConnectionListener(this);
        clearUsers();
    }

    public void refresh() {
        userHandleManager.setLocalIp(TetherIpHelper.getLocalIp());
    }

    public void startServer() {
        started = true;
    }

    public void stopServer() {
        started = false;
    }

    /**
     * Group server announced with the local user (WLAN group host); "" and 0 for none.
     */
    public void setServerAddress(String ip, int port) {
        userHandleManager.setGroupIp(ip, port);
    }

    @Override
    public void onTick() {
        if (started) {
            transport.sendPacket(1, null, userHandleManager.getLocalWlanUserByte());
        }

        boolean changed = false;
        long now = SystemClock.elapsedRealtime();
        synchronized (users) {
            Iterator<DmWlanUser> it = users.values().iterator();
            while (it.hasNext()) {
                // Example: a user last heard at 100000 ms is dropped at the first tick where now
                // exceeds 115000 ms.
                if (now - it.next().lastTime > userTimeoutMs) {
                    it.remove();
                    changed = true;
                }
            }
        }
        if (changed) {
            notifyUsers();
        }
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        if (connected) {
            refresh();
        } else {
            clearUsers();
        }
    }

    @Override
    public void onPacket(ConnectionPacket packet) {
        if (packet.getBody() == null) {
            return;
        }
        DmWlanUser user = DmWlanUser.fromJson(new String(packet.getBody()));
        // A packet whose user has no IP never enters the table.
        if (user.ip == null) {
            return;
        }
        user.lastTime = SystemClock.elapsedRealtime();

        boolean changed;
        synchronized (users) {
            // Every packet replaces the entry, which refreshes lastTime even when nothing else
            // changed. Only a new key or a different text form triggers a notification.
            DmWlanUser old = users.put(user.getKey(), user);
            changed = (old == null || !old.toString().equals(user.toString()));
        }
        if (changed) {
            if (AppConfig.DEBUG) {
                DmLogger.debug(tag, "onPacket() user " + user.nick + " at " + user.ip);
            }
            notifyUsers();
        }
    }

    private void clearUsers() {
        boolean changed;
        synchronized (users) {
            // Notifies only when something was removed, so repeated disconnects do not resend an
            // empty list.
            changed = !users.isEmpty();
            users.clear();
        }
        if (changed) {
            notifyUsers();
        }
    }

    private void notifyUsers() {
        ArrayList<DmWlanUser> list;
        synchronized (users) {
            // Copying under the lock lets the service read the list while new packets keep
            // updating the map.
            list = new ArrayList<DmWlanUser>(users.values());
        }
        service.notifyWlanUserList(list);
    }
}
