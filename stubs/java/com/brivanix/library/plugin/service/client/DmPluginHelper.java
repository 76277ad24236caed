// Stand-in for the client of the plugin service of the host app that launches the game (not in this project).
// It answers from the host app's table of group users, which whoever plays the host app fills in with addUser:
// the start command and the tests. Calls before bindService fail as a call to an unbound service does.
package com.brivanix.library.plugin.service.client;

import android.content.Context;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class DmPluginHelper {

	private static class User {
		String imei, name, ip, avatar;
		boolean local;
	}

	private static final List<User> users = new ArrayList<User>();

	private final int sessionId;
	private volatile boolean bound = false;

	public DmPluginHelper(int sessionId) {
		this.sessionId = sessionId;
	}

	/** The host app's table: one group user, avatar as Base64 (NO_WRAP) PNG or null. */
	public static synchronized void addUser(String imei, String name, String ip, String avatar, boolean local) {
		User user = new User();
		user.imei = imei;
		user.name = name;
		user.ip = ip;
		user.avatar = avatar;
		user.local = local;
		users.add(user);
	}

	public static synchronized void clearUsers() {
		users.clear();
	}

	public void bindService(Context context) {
		bound = context != null;
	}

	public boolean isBound() {
		return bound;
	}

	private synchronized User find(String imei, String ip, boolean local) throws RemoteException {
		if (!bound) {
			throw new RemoteException("plugin service " + sessionId + " not bound");
		}
		for (User user : users) {
			if ((imei != null && imei.equals(user.imei)) || (ip != null && ip.equals(user.ip)) || (local && user.local)) {
				return user;
			}
		}
		return null;
	}

	public String getLocalUser() throws RemoteException {
		User user = find(null, null, true);
		return user == null ? null : user.imei;
	}

	public String getLocalAvatar() throws RemoteException {
		User user = find(null, null, true);
		return user == null ? null : user.avatar;
	}

	public String getRemoteAvatar(String imei) throws RemoteException {
		User user = find(imei, null, false);
		return user == null ? null : user.avatar;
	}

	public String getNameByImei(String imei) throws RemoteException {
		User user = find(imei, null, false);
		return user == null ? null : user.name;
	}

	public String getIpByImei(String imei) throws RemoteException {
		User user = find(imei, null, false);
		return user == null ? null : user.ip;
	}

	public String getImeiByIp(String ip) throws RemoteException {
		User user = find(null, ip, false);
		return user == null ? null : user.imei;
	}
}
