/*
 * Contract for reporting transfer progress and resolving a session from a connection.
 */
package com.brivanix.sdk.file.hosting;

public interface TransferCallback {
	void onUpdate(int stage, long bytesSent, Object session);

	Object querySession(MediaHttpConnection conn);
}
