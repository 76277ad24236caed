package com.brivanix.sdk.common.connection;

/**
 * Both callbacks run synchronously on the thread that calls dispatchMessage or close.
 */
public interface DmConnectionListener {
	/**
	 * Called as soon as a message received from the client
	 */
	public void onMessageReceived(DmConnection conn, MessageHeader msgHeader,
			MessageBody msgBody);

	/**
	 * Called when the connection is closed
	 */
	public void onConnectionClosed(DmConnection connection);
}
