package com.brivanix.sdk.file.hosting;

public interface TransferCallback {
	void onUpdate(int type, long recordid, Object object);

	Object querySession(MediaHttpConnection conn);
}
