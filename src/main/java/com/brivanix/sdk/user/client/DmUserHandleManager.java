package com.brivanix.sdk.user.client;

import android.os.Build;

import com.brivanix.sdk.config.AppConfig;
import com.brivanix.sdk.common.log.DmLogger;
import com.brivanix.sdk.common.wifi.TetherIpHelper;
import com.brivanix.sdk.user.client.DmUserHandle.MEMBER_TYPE;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class manages the following lists.
 * - userList contains remote clients
 * - addWaitingList contains waiting clients/hosts to be added
 * - evictWaitingList contains waiting clients to be evicted
 *
 */
public class DmUserHandleManager
{
	private static final String TAG = DmUserHandleManager.class.getSimpleName();

	/*
	 * static instance
	 */
	private static DmUserHandleManager instance;

	/*
	 * private instances
	 */
	private DmUserHandle host = null;
	
	/**
	 * Each lock is a distinct object made with new String, so no other code can hold the same
	 * monitor the way it could with a shared interned literal.
	 */
	private Object userListLock = new String("DmUserHandleManager_userListLock");
	private Object addWaitingListLock = new String("DmUserHandleManager_addWaitingListLock");
	private Object evictWaitingListLock = new String("DmUserHandleManager_evictWaitingListLock");

	/**
	 * Copy-on-write lists let the unlocked readers below iterate a snapshot without
	 * ConcurrentModificationException while another thread adds or removes.
	 */
	private List<DmUserHandle> remoteUserList = new CopyOnWriteArrayList<DmUserHandle>();
	private List<DmUserHandle> evictWaitingList = new CopyOnWriteArrayList<DmUserHandle>();
	private List<DmUserHandle> addWaitingList = new CopyOnWriteArrayList<DmUserHandle>();
	
	/*
	 * local user handle
	 */
	private DmUserHandle localUserHandle;
	private DmWlanUser localWlanUser;
	private byte[] localWlanUserByte;
	private String localAvatarString;

	public DmUserHandleManager() {
		DmBaseProfile profile = new DmBaseProfile(Build.MODEL);
		localUserHandle = new DmUserHandle(profile);
		localWlanUser = new DmWlanUser(profile);
		// localWlanUserByte is a cached serialization of localWlanUser; every method that changes
		// localWlanUser must rebuild it, or peers are sent stale data. getBytes uses the platform
		// default charset.
		localWlanUserByte = localWlanUser.toString().getBytes();
	}
	
	public String getLocalDisplayName() {
		return localUserHandle.getUserProfile().getDisplayName();
	}

	public void setProfile(DmBaseProfile profile) {
		
		localUserHandle.setUserProfile(profile);
		
		localWlanUser.setProfile(profile);
		
		localWlanUserByte = localWlanUser.toString().getBytes();
		
	}
	
	public void setGroupIp(String ip, int cmsport) {
		localWlanUser.groupIp = ip;
		localWlanUser.grpCmsPort = cmsport;
		localWlanUserByte = localWlanUser.toString().getBytes();
	}
	
	public void setLocalIp(String ip) {
		localWlanUser.ip = ip;
		localWlanUserByte = localWlanUser.toString().getBytes();
	}
	
	public byte[] getLocalWlanUserByte() {
		return localWlanUserByte;
	}
	
	public DmWlanUser getLocalWlanUser() {
		return localWlanUser;
	}

	/**
	 * Gets local user handle
	 */
	public DmUserHandle getLocalUser() {
		localUserHandle.setRole(DmUserHandle.MEMBER_ROLE.ME);
		localUserHandle.setHttpPort(AppConfig.getHttpPort());
		localUserHandle.setIpAddr(TetherIpHelper.getLocalIp());
		return this.localUserHandle;
	}

	/**
	 * Sets type of this user (between host/client)
	 */
	public void setMeType(MEMBER_TYPE type) {
		localUserHandle.setType(type);
	}
	
	/**
	 * Resets type of this user to NONE.
	 */
	public void resetMeType() {
		localUserHandle.setType(MEMBER_TYPE.NONE);
	}

	/**
	 * Gets type of this user (between host/client)
	 */
	public MEMBER_TYPE getMeType() {
		return localUserHandle.getType();
	}
	
	public String getLocalAvatarString()
	{
		return this.localAvatarString;
	}
	
	public void setAvatarString(String avatar)
	{
		localUserHandle.setAvatar(avatar);
		this.localAvatarString = avatar;
	}

	/*
	 * Remote user list operations 
	 */

	/**
	 * Adds user to user pool. If user already exists, place it to the end of list.
	 * @param user Remote user object to add into user pool
	 */
	public synchronized void addUser(DmUserHandle user) {
		if (null == user) {
			return;
		}

		// Matching is by equals first, then by IP. An equal entry is moved to the end. An entry
		// that only shares the IP is kept and the new handle is dropped without being moved. Only
		// an unknown user is appended.
		DmUserHandle existing = null;
		// check if already existing
		if (!this.remoteUserList.contains(user)) {
			for (DmUserHandle iUser : this.remoteUserList) {					
				String ip = iUser.getIpAddr();
				if (ip != null && ip.equals(user.getIpAddr())) {
					existing = iUser;
				}				
			}
		} else {
			// put to the end as the most recent one.
			this.remoteUserList.remove(user);
			this.remoteUserList.add(user);
			existing = user;
		}
		if (null == existing) {
			// A user that joins the pool leaves the add-waiting list, so it is never in both.
			removeAddWaitingUser(user);
			this.remoteUserList.add(user);
		}
	}

	/**
	 * Removes user from user pool
	 * @param user The existing user to be removed.
	 */
	public synchronized void removeUser(DmUserHandle user) {
		if (null == user) {
			return;
		}
		DmUserHandle existing = null;
		if (!this.remoteUserList.contains(user)) {
			for (DmUserHandle iUser : this.remoteUserList) {
				if (iUser.getIpAddr() != null && iUser.getIpAddr().equals(user.getIpAddr())) {
					existing = iUser;
				}
			}
			if (null != existing) {
				this.remoteUserList.remove(existing);
			}
		} else {
			this.remoteUserList.remove(user);
		}

		// Both waiting lists are cleared for this user even when it was not in the pool. They
		// match by equals or IP in the same way.
		removeEvictWaitingUser(user);
		removeAddWaitingUser(user);
	}

	/**
	 * Finds user by matching IP address
	 */
	public DmUserHandle findUserByAddress(String address) {
		DmUserHandle user = null;

		if (address == null || address.length() == 0) {
			return null;
		}
		// The local user is checked before the remote list, so a remote entry with the local IP is
		// never returned here.
		DmUserHandle me = getLocalUser();
		if (address.equals(me.getIpAddr())) {
			user = me;
		} else {
			synchronized (userListLock) {
				for (DmUserHandle u : this.remoteUserList) {
					if (address.equals(u.getIpAddr())) {
						return u;
					}
				}
			}
			return null;
		}
		return user;
	}
	
	/**
	 * Finds address by imei number
	 * @return found IP address. null if not found.
	 */
	public String findAddressByImei(String imeiNum) {
		DmUserHandle user = findUserByImei(imeiNum);

		return user != null ? user.getIpAddr() : null;
	}
	
	/**
	 * Finds user by IMEI number, default in remoteUserList.
	 * @return User if found by exact match. 
	 * 		   Otherwise, tries a prefix match, then whether the last 12 characters match as MAC.  
	 * 		   If none found, return null.
	 */
	public DmUserHandle findUserByImei(String imeiNum) {
		return findUserByImei(this.remoteUserList, imeiNum);
	}

	/**
	 * Finds user by IMEI number.
	 * @return User if found by exact match. 
	 * 		   Otherwise, tries a prefix match, then whether the last 12 characters match as MAC.  
	 * 		   If none found, return null.
	 */
	public DmUserHandle findUserByImei(List<DmUserHandle> userList, String imeiNum) {
		String fn = "findUserByImei(imei=" + imeiNum + ")";
		DmUserHandle user = null;
		
		if (imeiNum == null || imeiNum.length() == 0) {
			return null;
		}

		{			
			// Lookup order is: local user, exact IMEI, prefix in either direction, then the last
			// 12 characters as a MAC. The first hit wins, so an earlier rule hides later ones.
			DmUserHandle me = getLocalUser();
			if (imeiNum.equals(me.getUserProfile().getImei())) {
				return me;
			}
		} 

		//-- Exact match
		synchronized (userList) {
			for (DmUserHandle u : userList) {
				String imei = u.getUserProfile().getImei();
				if (imeiNum.equals(imei)) {
					return u;
				}
			}
		}
		
		//-- Check whether a-start-with-b
		synchronized (userList) {
			for (DmUserHandle u : userList) {
				String imei = u.getUserProfile().getImei();
				if (imei != null && (imeiNum.startsWith(imei) || imei.startsWith(imeiNum))) {
					return u;
				}
			}
		}

		//-- Check right part only of IMEI
		if (imeiNum != null && imeiNum.length() >= 12) {
			// Example: "1234567890abcdef" (16 chars) gives right = "567890abcdef".
			String right = imeiNum.substring(imeiNum.length() - 12, imeiNum.length());
			user = findUserByMac(userList, right);
			if (user != null) {
				DmLogger.warn(TAG, fn + "Unable to find by iMEI buy found by MAC");
				return user;
			}
		}
		return null;
	}
	
	/**
	 * Finds address by MAC address
	 */
	public String findAddressByMac(List<DmUserHandle> userList, String mac) {
		DmUserHandle user = findUserByMac(userList, mac);

		return user != null ? user.getIpAddr() : null;
	}

	/**
	 * Checks that mac address matches to IMEI
	 * @param mac Valid MAC Address
	 */
	public static boolean macMatchImei(String mac, String imei) {
		// mac must be exactly 12 characters, and the suffix test ignores case. Example: mac
		// "AABBCCDDEEFF" matches imei "xyaabbccddeeff".
		return (
			mac != null && // Mac address exists
			mac.length() != 0 && mac.length() == 12 && // mac address
			imei != null && // imei number exists
			imei.length() != 0 && imei.length() >= mac.length() && // Mac length must be smaller otherwise
			imei.toLowerCase().endsWith(mac.toLowerCase())
			);
	}


	/**
	 * Finds user by MAC address. Mac address must be 12 characters
	 * @return null if mac is invalid or not found.
	 */
	public DmUserHandle findUserByMac(List<DmUserHandle> userList, String mac) {
		DmUserHandle user = null;
		
		if (mac == null || mac.length() == 0 || mac.length() != 12) {
			return null;
		}
		
		{			
			// As in the IMEI lookup, the local user wins over any list entry.
			DmUserHandle me = getLocalUser();
			String imei = me.getUserProfile().getImei();
			if (macMatchImei(mac, imei)) {
				return me;
			}
		} 

		//-- Check right part only of IMEI
		synchronized (userList) {
			for (DmUserHandle u : userList) {
				String imei = u.getUserProfile().getImei();
				if (macMatchImei(mac, imei)) {
					return u;
				}
			}
		}
		
		return user;
	}

	/** Clear remote user list */
	public void clear() {
		// Each list is cleared under its own lock, so the three are not emptied as one atomic
		// step.
		synchronized (userListLock) {
			this.remoteUserList.clear();
			this.host = null;
		}
		synchronized (addWaitingListLock) {
			this.addWaitingList.clear();
		}
		synchronized (evictWaitingListLock) {
			this.evictWaitingList.clear();
		}
	}
	
	public void setHost(DmUserHandle host) {
		// Only null or a handle of type HOST is accepted. Any other type is silently ignored and
		// the old host kept.
		if (host == null || host.getType() == MEMBER_TYPE.HOST) {
			this.host = host;
		}
	}
	
	public void dump() 
	{
	}

	/** Get object count from remote user list */
	public int size() {
		return this.remoteUserList.size();
	}

	/** Get object count from evict waiting list */
	public int sizeOfEvictWaitingList() {
		return this.evictWaitingList.size();
	}
	
	/** Get object count from add waiting list */
	public int sizeOfAddWaitingList() {
		return this.addWaitingList.size();
	}


	/**
	 * Gets user at specified location from remote user list
	 * @param location Zero-based index of the location of the user to get
	 * @return User object corresponding to specified index. null if invalid index is entered.
	 */
	public DmUserHandle getUser(int location) {
		if (location < 0 || this.remoteUserList == null || this.remoteUserList.size() == 0 
				|| location >= this.remoteUserList.size()) {
			return null;
		}

		return this.remoteUserList.get(location);
	}

	/** Gets users from list */
	public List<DmUserHandle> getUsers() {
		// Returns a copy, so changes to the result never reach the pool.
		return new CopyOnWriteArrayList<DmUserHandle>(this.remoteUserList);
	}
	
	/** Get users including host from list */
	public List<DmUserHandle> getUsersAndHost() {
		synchronized(this.userListLock) {
			List<DmUserHandle> users = getUsers();
			if (host != null) {
				boolean notIncluded = true;
				for (DmUserHandle u: users) {
					// The host is added only when no remote entry has its IP. A host with a null
					// IP throws here.
					if (host.getIpAddr().equals(u.getIpAddr()))
						notIncluded = false;
				}				
				if (notIncluded)
					users.add(host);
			}
			
			return users;
		}		
	}
	
	/** Get users from evictWaitingUser list */
	public List<DmUserHandle> getEvictWaitingUsers() {
		return new CopyOnWriteArrayList<DmUserHandle>(this.evictWaitingList);
	}
	
	/** Clear evict waiting user list */
	public void clearEvictWaitingUsers() {
		this.evictWaitingList.clear();
	}
	
	/** Get users from add waiting list */
	public List<DmUserHandle> getAddWaitingUsers() {
		return new CopyOnWriteArrayList<DmUserHandle>(this.addWaitingList);
	}
	
	/** Clear add waiting user list */
	public void clearAddWaitingUsers() {
		this.addWaitingList.clear();
	}

	/** When client heart beat arrives, call this function to reset his connection 
	 * to the host and also set Max Connection Inactive time. */
	public boolean receiveClientHeartBeat(DmUserHandle client, int maxMissHeartBeat) {
		boolean ret = false;
		String fn = "receiveClientHeartBeat()";
		if (client == null) {
			DmLogger.warn(TAG, fn + "client = null, maxMissHeartBeat=" + maxMissHeartBeat);
			return ret;
		}
		if (AppConfig.DEBUG) {
			DmLogger.verbose(TAG, fn + "client @ " + client.getIpAddr() + ", maxMissHeartBeat=" + maxMissHeartBeat);
		}

		// Lookup is by IP and includes the local user. Returns true only when a matching user was
		// found and reset.
		DmUserHandle user = findUserByAddress(client.getIpAddr());
		if (user == null)
		{
			DmLogger.warn(TAG, fn + "Not finding matching user=" + client.getIpAddr() + " => Ignore");
			return ret;
		}
		synchronized (this.userListLock) {
			user.resetConnInactiveCount();
			
			int currMissCount = user.getMaxConnInactiveCount();
			// Only 8 or 4 are accepted as a new limit. Any other value leaves the current limit
			// unchanged, though the counter is still reset.
			if ((maxMissHeartBeat != currMissCount) && 
					(maxMissHeartBeat == 8 || maxMissHeartBeat == 4)) {
				if (AppConfig.DEBUG) {
					DmLogger.verbose(TAG, fn + "set max inactive count: curr=" + currMissCount + ",new=" + maxMissHeartBeat + " => CHANGE");
				}
				user.setMaxConnInactiveCount(maxMissHeartBeat);
			}
			ret = true;
		}

		return ret;
	}
	
	public void markClientHeartBeatCount() {
		synchronized(this.userListLock) {
			for (DmUserHandle c : this.remoteUserList) {
				// Hosts are never ticked, so they never age out through missed heartbeats.
				if (c.getType() != MEMBER_TYPE.HOST) {
					c.connInactiveTick();
				}
			}
		}
	}

	/*
	 * evict- and add- WaitingList operations
	 */
	/**
	 * Inserts user to evictWaitingList if it doesn't exist.
	 */
	public synchronized void insertEvictWaitingUser(DmUserHandle user) {
		// Locking order is this object's monitor, then the list lock. addUser and removeUser reach
		// these methods while holding the monitor, so taking the locks in reverse elsewhere could
		// deadlock.
		if (null == user) {
			return;
		}
		synchronized (this.evictWaitingListLock) {
			// check if already existing
			DmUserHandle existing = null;

			// An equal entry or one with the same IP blocks the insert, so at most one entry per
			// IP is added here.
			if (!this.evictWaitingList.contains(user)) {
				for (DmUserHandle iUser : this.evictWaitingList) {					
					String ip = iUser.getIpAddr();
					if (ip != null && ip.equals(user.getIpAddr())) {
						existing = iUser;
					}				
				}
			} else {
				return;
			}
			if (null == existing) {
				this.evictWaitingList.add(user);
			}
		}
	}

	/** Removes user from evictWaitingList */
	public synchronized void removeEvictWaitingUser(DmUserHandle user) {
		if (null == user) {
			return;
		}

		synchronized (this.evictWaitingListLock) {

			DmUserHandle existing = null;
			if (!this.evictWaitingList.contains(user)) {
				for (DmUserHandle iUser : this.evictWaitingList) {
					if (iUser.getIpAddr() != null && iUser.getIpAddr().equals(user.getIpAddr())) {
						existing = iUser;
					}
				}
				if (null != existing) {				
					this.evictWaitingList.remove(existing);
				}
			} else {
				this.evictWaitingList.remove(user);			
			}
		}
	}

	/**
	 * Inserts user to addWaitingList if it doesn't exist
	 */
	public synchronized void insertAddWaitingUser(DmUserHandle user) {
		if (null == user) {
			return;
		}

		synchronized (this.addWaitingListLock) {
			// check if already existing
			DmUserHandle existing = null;

			if (!this.addWaitingList.contains(user)) {
				for (DmUserHandle iUser : this.addWaitingList) {					
					String ip = iUser.getIpAddr();
					if (ip != null && ip.equals(user.getIpAddr())) {
						existing = iUser;
					}				
				}
			} else {
				return;
			}
			if (null == existing) {
				this.addWaitingList.add(user);
			}
		}
	}
	/** Removes user from addWaitingList */
	public synchronized void removeAddWaitingUser(DmUserHandle user) {
		if (null == user) {
			return;
		}

		synchronized (this.addWaitingListLock) {

			DmUserHandle existing = null;
			if (!this.addWaitingList.contains(user)) {
				for (DmUserHandle iUser : this.addWaitingList) {
					if (iUser.getIpAddr() != null && iUser.getIpAddr().equals(user.getIpAddr())) {
						existing = iUser;
					}
				}
				if (null != existing) {				
					this.addWaitingList.remove(existing);
				}
			} else {
				this.addWaitingList.remove(user);			
			}
		}
	}
	
	/** Returns true if user is in the addWaitingList */
	public synchronized boolean findAddWaitingUser(DmUserHandle user) {
		boolean ret = false;

		if (null == user) {
			return ret;
		}

		synchronized (this.addWaitingListLock) {

			DmUserHandle existing = null;
			// True for an equal entry or any entry with the same IP, matching how insert and
			// remove decide.
			if (!this.addWaitingList.contains(user)) {
				for (DmUserHandle iUser : this.addWaitingList) {					
					String ip = iUser.getIpAddr();
					if (ip != null && ip.equals(user.getIpAddr())) {
						existing = iUser;
					}				
				}
			} else {
				return true;
			}
			if (null != existing) {
				ret = true;
			}
		}
		return ret;
	}
}
