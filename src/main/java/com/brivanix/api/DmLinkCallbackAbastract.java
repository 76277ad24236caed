package com.brivanix.api;

import com.brivanix.sdk.connection.network.DmNetworkInfo;
import com.brivanix.sdk.user.client.DmUserHandle;
import com.brivanix.sdk.user.client.DmWlanUser;

import java.util.List;

/**
 * Every callback has an empty body, so a subclass overrides only the events it cares about. Events
 * it does not override are dropped without notice. Register an instance through
 * DmZapyaApiProxy.registerCallback.
 */
public abstract class DmLinkCallbackAbastract {

	/** called when client finish start group action. */
	public void startGroupDone(int isSuccess, int extra)	{}
	
	public void onStartGroupWifiDone(int isSuccess, int extra)	{}
	
	public void stopGroupDone(int isSuccess, int extra) {}
	
	/** called when the client finish trying to join a group. */
	public void joinGroupDone(int isSuccess, int extra) {}
	
	public void onJoinGroupWifiDone(int isSuccess, int extra) {}

	/** called when client finish leave group action. */
	public void leaveGroupDone(int isSuccess, int extra) {}
	
	/** called when the client receives updated network information. */
	public void updateNetworkInfo(List<DmNetworkInfo> networks) {}
	
	public void userUpdate(DmUserHandle user, int operationType) {}
	
	public void receiveGroupNotification(String message) {}
	
	public void receiveUserNotification(String message) {}
	
	public void onDmMessageReceived(String message, String sourceAddress) {}
	
	///////////////WLANMODE///////////////////

	public void onUpdateWlanUserList(List<DmWlanUser> wlanUsers) {}

	public void onInvite(DmWlanUser wlanUser, String param) {}

	public void onInviteResponse(int isGranted, int reason, DmWlanUser wlanUser){}

	public void onFspFilePushed(String content){}
	
	public void onFspMessaged(String message){}
	
	public void onUserLoginRequest(DmUserHandle user, boolean isExceed, boolean autoAcceptedByService) {}
	public void onLoginResponse(boolean isGranted, int reason) {}
	
	public void onLoginDone(boolean isSucess, int reason) {}
	
	public void onLogout(DmUserHandle user) {}
}
