/*
 * Single-method callback that receives an Exception for error handling.
 */
package com.brivanix.sdk.common.connection;

public interface ErrorCallback {
	/**
	 * 错误处理
	 */
	void onError(Exception e);
}
