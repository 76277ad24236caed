/*
 * Callbacks for connections being added to or removed from the connection manager.
 */
package com.brivanix.sdk.common.connection;

public interface ConnectionListener {
	public void onConnectionAdded(DmConnection connection);
	public void onConnectionRemoved(DmConnection connection);
}
