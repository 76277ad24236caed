/*
 * Value object that pairs a command code (RESUME through SWITCH_WIFI) with the transfer handles it
 * targets, plus an optional payload and an optional result listener. All fields are public, and
 * the shorter constructors set the missing arguments to null.
 */
package com.brivanix.api;

public class DmCommand {

	public static final int RESUME = 0;
	public static final int PAUSE = 1;
	public static final int DELETE = 2;
	public static final int DELALL = 3;
	public static final int SWITCH_3G = 4;
	public static final int SWITCH_WIFI = 5;

	public int cmd;
	public long handles[];
	public Object object;
	public interface DmCommandListener {
		void done(DmCommand command, boolean result);
	}
	public DmCommandListener listener;

	public DmCommand(){};
	
	public DmCommand(int cmd, long[] handles) {
		this(cmd, handles, null, null);
	}

	public DmCommand(int cmd, long[] handles, Object object) {
		this(cmd, handles, object, null);
	}

	public DmCommand(int cmd, long[] handles, Object object, DmCommandListener listener) {
		this.cmd = cmd;
		this.handles = handles;
		this.object = object;
		this.listener = listener;
	}
}
