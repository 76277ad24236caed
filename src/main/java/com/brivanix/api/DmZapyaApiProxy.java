/*
 * Acts as the single entry point of the SDK. It owns a group connection manager, a transfer update
 * manager, a file hosting server, a download controller and a transfer log uploader, and forwards
 * calls to them. getInstance builds the instance from AppConfig's context and starts it. Group
 * actions check the static state flags read from AppConfig before they delegate, and on an
 * exception they log it and return false. File pushes go through the hosting server, whose file
 * descriptions are sent to the peer as an invite over the connection manager, while download and
 * upload commands go to the download controller or the hosting server.
 */
package com.brivanix.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.brivanix.sdk.core.ApiPreferences;
import com.brivanix.sdk.config.AppConfig;
import com.brivanix.sdk.core.AppTrace;
import com.brivanix.sdk.common.log.DmLogger;
import com.brivanix.sdk.common.codec.AvatarCodec;
import com.brivanix.sdk.common.codec.UserIdCodec;
import com.brivanix.sdk.common.wifi.SsidCodec;
import com.brivanix.sdk.common.wifi.WifiUtils;
import com.brivanix.sdk.connection.group.GroupConnectionManager;
import com.brivanix.sdk.connection.network.DmNetworkInfo;
import com.brivanix.sdk.file.download.DownloadController;
import com.brivanix.sdk.file.hosting.FileHostingService;
import com.brivanix.sdk.file.model.FileInfoFactory;
import com.brivanix.sdk.file.provider.TransferUpdateManager;
import com.brivanix.sdk.file.transferlog.TransferLogUploader;
import com.brivanix.sdk.file.transferlog.TransferLogUploaderFactory;
import com.brivanix.sdk.user.client.DmBaseProfile;
import com.brivanix.sdk.user.client.DmUserHandle;
import com.brivanix.sdk.user.client.DmWlanUser;

import java.util.List;

import org.json.JSONArray;

public class DmZapyaApiProxy  {
	private static final String TAG = DmZapyaApiProxy.class.getSimpleName();
	/**
	 * Set by start and never cleared, so the body of start runs at most once per instance.
	 */
	private boolean isStart;
	private static DmZapyaApiProxy instance;

	private Context mContext = null;
	private GroupConnectionManager connectionService;
	private TransferUpdateManager transferUpdateMgr;
	private FileHostingService httpServer;
	private DownloadController downloadMgr;
	private TransferLogUploader transferLog;

	/**
	 * Internal listener registered in the constructor. After the group is stopped as host or left
	 * as client, it asks the log uploader to upload logs, passing true.
	 */
	private DmLinkCallbackAbastract callback = new DmLinkCallbackAbastract() {
		@Override
		public void stopGroupDone(int isSuccess, int extra) {
			transferLog.uploadLogs(true);
		}
		@Override
		public void leaveGroupDone(int isSuccess, int extra) {
			transferLog.uploadLogs(true);
		}
	};
	
	/**
	 * The application context is kept rather than the caller's context. The hosting server and the
	 * download controller both receive this proxy and the shared transfer update manager.
	 */
	private DmZapyaApiProxy(Context context) {
		mContext = context.getApplicationContext();
		connectionService = new GroupConnectionManager(mContext);
		transferUpdateMgr = new TransferUpdateManager();
		httpServer = new FileHostingService(this, transferUpdateMgr);
		downloadMgr = new DownloadController(this, transferUpdateMgr);
		transferLog = TransferLogUploaderFactory.create(this, mContext);
		connectionService.registerCallback(callback);
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance. Each call also starts
	 * the instance if it has not been started yet, so callers get a proxy whose start has run.
	 */
	public synchronized static DmZapyaApiProxy getInstance() {
		if (null == instance) {
			instance = new DmZapyaApiProxy(AppConfig.getContext());
		}
		if (!instance.isStart()) {
			instance.start();
		}
		return instance;
	}
	
	/**
	 * Clears the static reference only and stops no service; destroy is what stops them.
	 */
	public synchronized static DmZapyaApiProxy destroyInstance(){
		DmZapyaApiProxy destroyed = instance;
		instance = null;
		return destroyed;
	}

	public void registerCallback(DmLinkCallbackAbastract callback) {
		connectionService.registerCallback(callback);
	}

	public void unregisterCallback(DmLinkCallbackAbastract callback) {
		connectionService.unregisterCallback(callback);
	}

	/**
	 * Drops the singleton first, so a later getInstance builds and starts a fresh proxy, and then
	 * stops each service. This proxy cannot be started again afterwards, because isStart stays
	 * true.
	 */
	public void destroy() {
		destroyInstance();
		transferUpdateMgr.stop();
		httpServer.stop();
		downloadMgr.stop();
		connectionService.stop();
		transferLog.shutdown();
	}

	public void shutdownGroup() {
		connectionService.markHostMode();

	}

	/**
	 * Guarded by isStart, so the repeated calls from getInstance do nothing. The update manager
	 * starts before the connection manager and the hosting server.
	 */
	public void start() {
	    if (!isStart) {
	        isStart = true;
            transferUpdateMgr.start(mContext);
            connectionService.start();
            httpServer.start(mContext);
            downloadMgr.attachContext(mContext);
        }
	}

	/**
	 * Either argument may be null and is then skipped. The bitmap is encoded to a string by
	 * AvatarCodec before it is handed to the user manager, and exceptions are logged, not thrown.
	 */
	public void setProfile(DmBaseProfile profile, Bitmap bitmap) {
		try {
			if (null != profile) {
				connectionService.getUserManager().setProfile(profile);
			}

			if (null != bitmap) {
				connectionService.getUserManager().setAvatarString(
						AvatarCodec.encode(bitmap));
			}
		} catch (Exception e) {
			DmLogger.error(TAG, "setProfile", e);
		}
	}

	public void prepareWifi(Context context) {
		String fn = "prepareWiFi()";

		// WiFi is switched back on only when the config asks for auto-enabling and WiFi is
		// currently off.
		if (AppConfig.isAutoEnableWifi() && !WifiUtils.isWifiEnabled(context)) {
			DmLogger.warn(TAG, fn + "re-enable WiFi.  Disabled by external source.");
			WifiUtils.setWifiEnabled(context, true);
		}
	}

	public boolean startGroup(String passphrase, boolean isClearSSID) {
		if (AppConfig.DEBUG)
			DmLogger.verbose(TAG, "startSecureGroup()");

		// Group creation is allowed in the ready or the init state; in any other state, or if
		// creation throws, false is returned.
		if (isReady() || isInit()) {
			try {
				return connectionService.createGroup(passphrase, isClearSSID);
			} catch (Exception e) {
				DmLogger.error(TAG, "startGroup() - " + e.toString());
			}
		}
		return false;
	}

	public boolean stopGroup() {
		if (AppConfig.DEBUG)
			DmLogger.verbose(TAG, "stopGroup()");

		AppTrace.addStep("stopGroup->" + "SD");
		// markHostMode runs before the started check, so it takes effect even when no group is
		// running and the method returns false.
		shutdownGroup();
		if (isStarted()) {
			try {
				return connectionService.leaveAsHost();
			} catch (Exception e) {
				DmLogger.error(TAG, "stopGroup() - " + e.toString());
			}
		}
		return false;
	}

	public boolean joinGroup(DmNetworkInfo network, String passphrase) {
		// Joining needs the ready state only, unlike startGroup, which also accepts init.
		if (isReady()) {
			try {
				return connectionService.joinGroup(network, passphrase);
			} catch (Exception e) {
				DmLogger.error(TAG, "joinGroup() - " + e.toString());
			}
		}
		return false;
	}

	public boolean leaveGroup() {
		if (AppConfig.DEBUG)
			DmLogger.verbose(TAG, "leaveGroup()");

		if (isJoined()) {
			try {
				// A true result means only that leaveAsClient returned without throwing.
				connectionService.leaveAsClient();
				return true;
			} catch (Exception e) {
				DmLogger.error(TAG, "leaveGroup() - " + e.toString());
			}
		}
		return false;
	}

	public boolean cancelLoginGroup(String ssid, String bssid) {
		if (AppConfig.DEBUG)
			DmLogger.verbose(TAG, "cancelLoginGroup()");

		// a login is pending only while joined (the FSM is JOINED before it connects and logs in)
		if (isJoined()) {
			try {
				connectionService.cancelLoginGroup(ssid, bssid);
				return true;
			} catch (Exception e) {
				DmLogger.error(TAG, "leaveGroup() - " + e.toString());
			}
		}
		return false;
	}

	public boolean startWlanGroup() {
		// Entering WLAN mode resets pending invites, and the method reports true if that does not
		// throw.
		if (isReady()) {
			try {
				connectionService.resetInvites();
				return true;
			} catch (Exception e) {
				DmLogger.error(TAG, "startGroup() - " + e.toString());
			}
		}
		return false;
	}

	public boolean joinWlanGroup(DmWlanUser user) {
		if (isReady()) {
			try {
				return connectionService.connectToHost(user);
			} catch (Exception e) {
				DmLogger.error(TAG, "joinGroup() - " + e.toString());
			}
		}
		return false;
	}

	public boolean inviteWlanUsers(List<DmWlanUser> users, String param) {
		boolean result = false;
		try {
			// There is no state check here, unlike the join methods; false comes either from
			// inviteUsers or from an exception.
			result = connectionService.inviteUsers(users, param);
		} catch (Exception e) {
			DmLogger.error(TAG, "leaveGroup() - " + e.toString());
		}
		return result;
	}

	public boolean inviteResponse(DmWlanUser user, boolean isAck, long reason) {
		try {
			// A true result means only that respondLogin did not throw.
			connectionService.respondLogin(user, isAck, reason);
			return true;
		} catch (Exception e) {
			DmLogger.error(TAG, "leaveGroup() - " + e.toString());
			return false;
		}
	}

	/**
	 * These static flags read global state from AppConfig, not from this instance.
	 */
	public static boolean isStarted() {
		return AppConfig.isGroupStarted();
	}

	public static boolean isJoined() {
		return AppConfig.isGroupJoined();
	}

	public static boolean isReady() {
		return AppConfig.isReady();
	}

	public static boolean isInit() {
		return AppConfig.isInit();
	}

	public static boolean isWlanMode() {
		return AppConfig.isWlanMode();
	}

	public void enableWifiScan(boolean isEnabled, int interval) {
		try {
			// Failures are swallowed, so callers get no sign that the setting was not applied.
			connectionService.setHeartbeatConfig(isEnabled, interval);
		} catch (Exception ex) {
			// ignored
		}
	}

	public void enableWlanScan(boolean isEnabled) {
		try {
			connectionService.setServerEnabled(isEnabled);
		} catch (Exception ex) {
			// ignored
		}
	}

	public boolean isStart() {
		return isStart;
	}

	public boolean userLoginResponse(DmUserHandle user, boolean isGranted, long reason, String message) {
		// A null user returns false before anything is logged or sent.
		if (null == user) {
			return false;
		}
		if (AppConfig.DEBUG)
			DmLogger.verbose(TAG, "userLoginResponse() => " + user.getIpAddr() + ", granted=" + isGranted);

		try {
			return connectionService.userLoginResponse(user, isGranted, reason, message);
		} catch (Exception e) {
			DmLogger.error(TAG, "userLoginResponse() - " + e.toString());
		}
		return false;
	}

	public void sendGroupNotification(String message) {
		try {
			connectionService.broadcastMessage(message);
		} catch (Exception e) {
			DmLogger.error(TAG, "sendGroupNotification() - ", e);
		}

		if (AppConfig.DEBUG)
			DmLogger.verbose(TAG, "sendGroupNotification() => " + message);

		return;
	}

	public void sendUserNotification(String message, DmUserHandle user) {
		try {
			connectionService.sendMessageToUser(message, user);
		} catch (Exception e) {
			DmLogger.error(TAG, "sendUserNotification() - ", e);
		}
	}

	public boolean evictUser(DmUserHandle user, boolean toActNow, String message) {
		boolean result = false;
		// A true result means the eviction was handed to the connection manager without an
		// exception, and a null user returns false.
		if (null != user) {
			String fn = "evictUser";
			if (AppConfig.DEBUG)
				DmLogger.verbose(TAG, fn + "user=" + user.getUserProfile().getDisplayName() + ","
						+ user.getIpAddr());

			try {
				connectionService.evictUser(user, toActNow, message);
				result = true;
			} catch (Exception e) {
				DmLogger.error(TAG, fn + " - ", e);
			}
		}
		return result;
	}

	public boolean sendMessage(String message, String ip) {
		boolean result = false;
		// Both the message and the address must be non-null; otherwise nothing is sent and false
		// is returned.
		if (null != message && null != ip) {
			String fn = "sendMessage";
			if (AppConfig.DEBUG)
				DmLogger.verbose(TAG, fn + "targetAddress=" + ip);

			try {
				connectionService.sendMessageToAddress(message, ip);
				result = true;
			} catch (Exception e) {
				DmLogger.error(TAG, fn + " - ", e);
			}
		}
		return result;
	}

	public void messagePeer(String message, String peerId) {
		connectionService.sendPeerMessage(message, peerId);
	}

	public void pushToPeer(DmPushMessage file, String peerId) {
		JSONArray filesInfo = new JSONArray();
		// A message item is sent as text through messagePeer, and no invite follows. Any other
		// scheme is registered with the hosting server, and its description, keyed to this host's
		// address, is sent in a one-element invite array, or in an empty array if pushFile
		// returned null.
		if (DmPushMessage.SCHEME_MESSAGE.equals(file.getScheme())) {
			messagePeer(file.getSchemeSpecificPart(), peerId);
		} else {
			FileInfoFactory.FileInfo fileInfo = httpServer.pushFile(file, peerId);
			if (fileInfo != null) {
				filesInfo.put(fileInfo.toJson(AppConfig.getHostAddress()));
			}
			connectionService.sendFileInvite(filesInfo.toString(), peerId);
		}
	}

	public void pushToPeer(List<DmPushMessage> files, String peerId) {
		JSONArray filesInfo = new JSONArray();
		// Messages are sent one by one as the loop meets them, while file descriptions are
		// collected and sent together in a single invite after the loop.
		for (DmPushMessage file : files) {
			if (DmPushMessage.SCHEME_MESSAGE.equals(file.getScheme())) {
				messagePeer(file.getSchemeSpecificPart(), peerId);
			} else {
				FileInfoFactory.FileInfo fileInfo = httpServer.pushFile(file, peerId);
				if (fileInfo != null) {
					filesInfo.put(fileInfo.toJson(AppConfig.getHostAddress()));
				}
			}
		}
		connectionService.sendFileInvite(filesInfo.toString(), peerId);
	}
	
	public void pushToPeerBatch(List<DmPushMessage> files, String peerId, String title) {
		JSONArray filesInfo = new JSONArray();
		// The hosting server bundles the whole list under one title into a single description, so
		// the invite carries one entry.
		FileInfoFactory.FileInfo fileInfo = httpServer.pushFiles(files, peerId, title);
		filesInfo.put(fileInfo.toJson(AppConfig.getHostAddress()));
		connectionService.sendFileInvite(filesInfo.toString(), peerId);
	}

	public boolean download(DmDownloadTask task) {
		return downloadMgr.addTask(task);
	}
	
	public void setDownloadMaxThreadCount(int number, int onepeerNumber) {
		downloadMgr.setMaxThreads(number, onepeerNumber);
	}

	public void downloadCommand(DmCommand command, boolean atFrontEnd) {
		downloadMgr.submitCommand(command, atFrontEnd);
	}

	public void downloadCommand(DmCommand command) {
		// Queues the command at the back by passing atFrontEnd as false.
		downloadCommand(command, false);
	}

	public void uploadCommand(DmCommand command, boolean atFrontEnd) {
		httpServer.sendCommand(command, atFrontEnd);
	}

	public void uploadCommand(DmCommand command) {
		uploadCommand(command, false);
	}

	public void setSdkInterface(IDmSdk sdk) {
		// The log uploader gets the SDK interface first, then uploads logs at once, passing true.
		transferLog.setSdk(sdk);
		transferLog.uploadLogs(true);
	}

	public static boolean isWifiMode() {
		return AppConfig.isWifiMode();
	}
	
	public static boolean isZapyaNetwork() {
		return AppConfig.isZapyaNetwork();
	}

	public static String generateWifiHostSsid(String displayName, boolean clearSsid) {
		return SsidCodec.buildSsid(displayName, clearSsid);
	}

	public static int getHttpPort() {
		// A configured port of 0 is replaced by 9876, while any other value, for example 8080, is
		// returned as it is.
		return AppConfig.getHttpPort() == 0 ? 9876 : AppConfig.getHttpPort();
	}

	public static String getHotspotIP() {
		ApiPreferences pref = ApiPreferences.getInstance();
		return pref.getIpAddress();
	}

	public static boolean checkNickNameLength(String nickName) {
		// The nickname's bytes in the default charset are encoded by UserIdCodec, and the encoded
		// length, not the raw length, is compared with the SSID byte limit. A length equal to the
		// limit still passes.
		int len = UserIdCodec.encode(nickName.getBytes()).length();
		if (len > SsidCodec.getMaxSsidBytes()) {
			return false;
		} else {
			return true;
		}
	}

	public DmUserHandle findUserByImei(String imei) {
		return connectionService.getUserManager().findUserByImei(imei);
	}

	public int getUsersCount() {
		return connectionService.getUserManager().size();
	}

	public List<DmUserHandle> getAllUsers() {
		return connectionService.getUserManager().getUsers();
	}

	public DmUserHandle getLocalUser() {
		return connectionService.getUserManager().getLocalUser();
	}

	public String findIpAddressByImei(String imei) {
		return connectionService.getUserManager().findAddressByImei(imei);
	}

	public DmUserHandle findUserByIpAddress(String ip) {
		return connectionService.getUserManager().findUserByAddress(ip);
	}
	
	public String getCurrentSSID() {
		// The hotspot SSID is reported only while a group is started; otherwise the method returns
		// null.
		if (isStarted()) {
			return AppConfig.hotspotSsid;
		}
		return null;
	}
}
