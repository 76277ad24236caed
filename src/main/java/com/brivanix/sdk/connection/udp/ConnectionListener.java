/*
 * Callback contract for a connection's periodic ticks, connect/disconnect changes and received
 * packets.
 */
package com.brivanix.sdk.connection.udp;

import com.brivanix.sdk.connection.message.ConnectionPacket;

public interface ConnectionListener {
    public void onTick();
    public void onConnectionChanged(boolean connected);
    public void onPacket(ConnectionPacket packet);
}
