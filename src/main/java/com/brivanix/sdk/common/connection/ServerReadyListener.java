/*
 * Handler with a single callback, onServerReady, for when a server is ready.
 */
package com.brivanix.sdk.common.connection;

public interface ServerReadyListener extends BaseHandler {
	public void onServerReady();
}
