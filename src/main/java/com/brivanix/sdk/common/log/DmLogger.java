/*
 * Wraps android.util.Log with helpers that prefix each message with the calling thread's name and
 * id. The prefix depends on AppConfig.DEBUG, and so do the debug and verbose levels entirely.
 * Error, warn and info are always written, but without the prefix when debugging is off.
 */
package com.brivanix.sdk.common.log;

import android.util.Log;

import com.brivanix.sdk.config.AppConfig;

public class DmLogger {
	public static String getThreadInfo() {
		if (!AppConfig.DEBUG)
			return "";
		Thread t = Thread.currentThread();
		// A thread named main with id 1 gives "[main-1]".
		return "[" + t.getName() + "-" + t.getId() + "]";
	}

	public static void error(String tag, String msg) {
		Log.e(tag, getThreadInfo() + msg);
	}

	public static void error(String tag, String msg, Exception e) {
		Log.e(tag, getThreadInfo() + msg, e);
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, getThreadInfo() + msg);
	}

	public static void warn(String tag, String msg, Throwable t) {
		Log.w(tag, getThreadInfo() + msg, t);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, getThreadInfo() + msg);
	}

	public static void debug(String tag, String msg) {
		if (!AppConfig.DEBUG)
			return;
		Log.d(tag, getThreadInfo() + msg);
	}

	public static void verbose(String tag, String msg) {
		if (!AppConfig.DEBUG)
			return;
		Log.v(tag, getThreadInfo() + msg);
	}
}
