/*
 * Holds the connections of one group index: a map of node connections keyed by node IP address,
 * plus one separate login connection. closeAll tears the group down in a fixed order. It closes
 * every node connection from a snapshot of the map and clears the map, then closes the login
 * connection with a close reason set and drops its reference.
 */
package com.brivanix.sdk.common.connection;

import android.util.Log;

import com.brivanix.sdk.common.log.DmLogger;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class DmConnectionGroup {
	private int groupIndex = -1;
	private DmConnection loginConnection;
	private ConcurrentHashMap<String, DmConnection> connections;

	DmConnectionGroup(int groupIndex) {
		this.groupIndex = groupIndex;
		this.connections = new ConcurrentHashMap<String, DmConnection>();
		this.loginConnection = null;
	}

	public int getGroupIndex() {
		return groupIndex;
	}

	public DmConnection getLoginConnection() {
		return loginConnection;
	}

	public void setLoginConnection(DmConnection connection) {
		this.loginConnection = connection;
	}

	public void putConnection(String nodeIpAddr, DmConnection connection) {
		// A second put for the same address replaces the earlier connection; ConcurrentHashMap
		// rejects a null key or value with NullPointerException.
		connections.put(nodeIpAddr, connection);
	}

	public DmConnection getConnection(String nodeIpAddr) {
		String fn = "getConnectionFromList: <groupIndex=" + this.getGroupIndex() + ">";
		DmConnection result = null;
		// Yields null when no connection is stored for the address; a null address makes
		// ConcurrentHashMap throw NullPointerException.
		Object obj = connections.get(nodeIpAddr);

		if (obj instanceof DmConnection) {
			DmLogger.debug("DmConnectionGroup", fn
					+ ": found connection for node " + nodeIpAddr);
			result = (DmConnection) obj;
		}

		return result;
	}

	public void removeConnection(String nodeIpAddr) {
		this.connections.remove(nodeIpAddr);
	}

	public ConcurrentHashMap<String, DmConnection> getConnections() {
		return this.connections;
	}

	public void closeAll() {
		String fn = "closeAllConns: <groupIndex=" + this.getGroupIndex() + ">";

		// close all node connections in the map
		Log.d("DmConnectionGroup", fn + " closing all connections. 1/2: size="
				+ connections.size());
		// Iterating over a copy of the values keeps the loop independent of changes to the map
		// while connections close.
		ArrayList<DmConnection> conList = new ArrayList<DmConnection>(
				connections.values());

		try {
			// An exception from one close ends the loop, so later connections are not closed, yet
			// the finally block still clears the map.
			for (DmConnection connection : conList) {
				connection.close();
			}
		} catch (Exception e) {
			Log.e("DmConnectionGroup", fn + "close connections in group =>"
					+ e.toString());
		} finally {
			connections.clear();
			Log.d("DmConnectionGroup", fn
					+ " closing all connections. 2/2: size=" + connections.size());
		}

		// close connection of LOGIN
		try {
			DmConnection connection = this.getLoginConnection();
			if (connection != null) {
				Log.d("DmConnectionGroup", fn
						+ " closing normal login connection");
				// REASON_SW_FORCE
				connection.setReason(3);
				// The reason is set before close so onConnectionClosed handlers can read it
				// through getReason.
				connection.close();
			}
		} catch (Exception e) {
			Log.e("DmConnectionGroup", fn + "close connections in group =>"
					+ e.toString());
		} finally {
			// The login reference is dropped even when closing it throws.
			this.setLoginConnection(null);
		}
	}
}
