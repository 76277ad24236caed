/*
 * Receives transfer logs as a JSON array, and Empty is an implementation that does nothing.
 */
package com.brivanix.api;

import org.json.JSONArray;

public interface IDmSdk {
	void uploadTransferLogs(final JSONArray array);
	
	public static final IDmSdk Empty = new IDmSdk() {
		@Override
		public void uploadTransferLogs(final JSONArray array) {
		}
	};
}
