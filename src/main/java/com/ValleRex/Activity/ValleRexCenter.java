/*
 * Wraps the DmZapyaApiProxy group API to run a local-hotspot multiplayer lobby. initGameCenter
 * must run first: it stores the Activity and protocol, passes device id, MAC and a prefixed
 * nickname to the SDK, and registers the shared callback. A host calls createHotspot while joiners
 * scan. The callback's updateNetworkInfo keeps only hotspots whose name starts with nickNamePrefix
 * and stores them in hotspots and infos, so JoinHotspot(int) can resolve an index that was sent
 * out through JavaCallC.UpdateHotspotListCallback. Login requests are checked against the same
 * prefix and the protocol's player limit, and join and user changes are forwarded to the protocol
 * or JavaCallC.
 */
package com.ValleRex.Activity;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.brivanix.api.DmApiConfig;
import com.brivanix.api.DmApiReasons;
import com.brivanix.api.DmLinkCallbackAbastract;
import com.brivanix.api.DmZapyaApiProxy;
import com.brivanix.sdk.connection.network.DmNetworkInfo;
import com.brivanix.sdk.user.client.DmBaseProfile;
import com.brivanix.sdk.user.client.DmUserHandle;
import com.brivanix.sdk.user.client.DmWlanUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ValleRexCenter {
	
	/**
	 * Marker placed at the start of every nickname this class builds. Both the host's login filter
	 * and the scan filter compare display names against it, so a device using a different prefix
	 * is neither listed nor admitted.
	 */
	private final String nickNamePrefix = "*#FFB#";
	
	private DmZapyaApiProxy proxy;
	
	/**
	 * Game hotspots from the latest scan, at the same positions as the HotspotInfo entries sent to
	 * JavaCallC. JoinHotspot(int) reads from this array, and updateNetworkInfo replaces both
	 * arrays on the UI thread.
	 */
	private DmNetworkInfo[] hotspots;
	private HotspotInfo[] infos;
	
	/**
	 * Assigned in initGameCenter. getMac, getImei and updateNetworkInfo all go through it, so none
	 * of them can run before initialisation.
	 */
	private Activity currentActivity;
	
	private ValleRexCenterInterface currentProtocol;

	public ValleRexCenter(){}
	
	public void initGameCenter(Activity activity, ValleRexCenterInterface protocol){
		this.currentActivity = activity;
		this.currentProtocol = protocol;
		
		DmApiConfig.setContext(currentActivity);
		// getImei and getMac read system services through currentActivity, so the two fields above
		// must be assigned before these calls.
		DmApiConfig.setDeviceId(getImei());
		DmApiConfig.setMac(getMac());
		
		Log.d("ValleRexCenter" , "222222222222222222");
		
		DmBaseProfile profile = new DmBaseProfile(getNickName());
		Log.d("ValleRexCenter" , "333333333333333333333   " + getNickName());
		
        // The proxy is a singleton. The profile carries the prefixed nickname that hosts check in
        // onUserLoginRequest before admitting this device.
        proxy = DmZapyaApiProxy.getInstance();
        proxy.setProfile(profile, null);
        proxy.registerCallback(callback);
        
        Log.d("ValleRexCenter" , "999999999999999999");
	}
	
	/**
	 * Leaves and stops the group at once, but unregisters the callback and destroys the proxy only
	 * after 1000 ms. The callback therefore stays registered for that second and still receives
	 * leaveGroupDone or stopGroupDone. The one-shot Timer cancels itself after its single run.
	 */
	public void destroy(){
		proxy.leaveGroup();
        proxy.stopGroup();
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            
            @Override
            public void run() {
                proxy.unregisterCallback(callback);
                proxy.destroy();
                timer.cancel();
            }
        }, 1000);
	}
	
	/**
	 * create hotspot
	 */
	public void createHotspot(){
		proxy.startGroup(null, true);
	}
	
	/**
	 * remove hotspot
	 */
	public void removeHotspot(){
		proxy.stopGroup();
	}
	
	/**
	 * start scan hotspot
	 */
	public void startScanHotspots(){
		// Scan results are delivered through callback.updateNetworkInfo.
		proxy.enableWifiScan(true, 2000);
	}
	
	/**
	 * stop scan hotspot
	 */
	public void stopScanHotspots(){
		proxy.enableWifiScan(false, 2000);
	}
	
	/**
	 * join hotspot
	 * @param hotspot
	 */
	public void JoinHotspot(DmNetworkInfo hotspot){
		// Joins with an empty password string; the outcome comes back through joinGroupDone.
		proxy.joinGroup(hotspot, "");
	}
	
	/**
	 * Takes the index that was sent out as HotspotInfo.index. It does nothing when no scan has
	 * been stored, when the index is at or past the array length, or when the slot is null.
	 */
	public void JoinHotspot(int index){
		if (hotspots != null){
			if (index < hotspots.length){
				DmNetworkInfo hotspot = hotspots[index];
				if (hotspot!=null){
					JoinHotspot(hotspot);
				}
			}
		}
	}
	
	/**
	 * leave hotspot
	 */
	public void leaveHotspot(){
		proxy.leaveGroup();
	}
	
	/**
	 * Builds a new list with the remote users first and the local user last, so its size is the
	 * remote count plus one.
	 */
	public List<DmUserHandle> getAllUsers(){
		List<DmUserHandle> list = new ArrayList<DmUserHandle>();
        list.addAll(proxy.getAllUsers());
        list.add(proxy.getLocalUser());
        Log.d("ValleRexCenter" , "AllUsers " + proxy.getAllUsers().size());
        Log.d("ValleRexCenter" , "LocalUser " + proxy.getLocalUser());
        Log.d("ValleRexCenter" , "all list size = " + list);
        return list;
	}
	
	/**
	 * The prefix, one space, then the device model; for example, model X1 gives "*#FFB# X1".
	 */
	public String getNickName(){
		return nickNamePrefix+" "+  android.os.Build.MODEL;
	}
	
	public String getHotspotName(){
		return DmZapyaApiProxy.generateWifiHostSsid(getNickName(), true);
	}
	
    /**
     * The single callback registered in initGameCenter and removed in destroy. Overrides with
     * empty bodies ignore those events.
     */
    DmLinkCallbackAbastract callback = new DmLinkCallbackAbastract() {
        
        @Override
        public void startGroupDone(int isSuccess, int reason) {

        }

        @Override
        public void stopGroupDone(int isSuccess, int reason) {

        }
        
        // Host-side admission. A request flagged isExceed is rejected with EXCEEDED_REJECTED. Any
        // other request is accepted only when there is room and the requester's display name
        // starts with nickNamePrefix; otherwise it gets MANUAL_REJECTED.
        @Override
        public void onUserLoginRequest(final DmUserHandle user,
                boolean isExceed, boolean autoAcceptedByService) {
            if (isExceed) {
                proxy.userLoginResponse(user, false, DmApiReasons.LOGIN_RESPONSE_REASON_EXCEEDED_REJECTED, null);
            } else {
            	Log.d("ValleRexCenter" , "onUserLoginRequest onUserLoginRequest");
            	String displayName = user.getUserProfile().getDisplayName();
            	// The +1 counts the local user. With a limit of 4, two remote users give 3 < 4 and
            	// the request is accepted; three remote users give 4 < 4 and it is rejected. The
            	// length check comes first so substring never runs past a short name.
            	if (proxy.getAllUsers().size()+1 < currentProtocol.getMaxPlayerNum() && displayName.length() >= nickNamePrefix.length() && displayName.substring(0, nickNamePrefix.length()).equals(nickNamePrefix)){
            		proxy.userLoginResponse(user, true, DmApiReasons.LOGIN_RESPONSE_REASON_MANUAL_ACCEPTED, null);
            	}
            	else{
            		proxy.userLoginResponse(user, false, DmApiReasons.LOGIN_RESPONSE_REASON_MANUAL_REJECTED, null);
            	}
            }
        }
        
        @Override
        public void onLoginResponse(boolean granted, int reason) {
            
        }
        
        @Override
        public void onLoginDone(boolean success, int reason) {
            
        }
        
        @Override
        public void onLogout(DmUserHandle user) {
            
        }
        
        @Override
        public void onInviteResponse(int operation, int reason, DmWlanUser receiver) {
            
        }
        
        @Override
        public void onInvite(DmWlanUser sender, String deviceName) {
            
        }
        
        @Override
        public void onFspMessaged(String message) {

        }
        
        @Override
        public void onFspFilePushed(String filename) {
            
        }
        
        // Only isSuccess == 1 counts as a successful join; any other value goes to
        // JavaCallC.JoinErrorCallback.
        @Override
        public void joinGroupDone(int isSuccess, int reason) {
        	//group join success
        	if (isSuccess == 1){
        		// Runs on a new thread so the one-second wait does not block the callback. The
        		// protocol is notified only if at least one remote user is known after the wait,
        		// and an interrupt skips the notification.
        		new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							Thread.sleep(1000);
							if (proxy.getAllUsers().size()>0){
								
								Log.d("ValleRexCenter" , "ValleRexCenter  ValleRexCenter  all users : "+proxy.getAllUsers().size()+"");
								
								if (currentProtocol!=null){
									currentProtocol.initAllDmUserHandle();
								}
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
					}
				}).start();
        	}
        	//group join failed
        	else{
        		JavaCallC.JoinErrorCallback();
        	}
        }
        
        // Only reason MANUAL_REJECTED, the value the host's login filter sends on refusal,
        // triggers hotspotFullCallback; every other leave reason is ignored.
        @Override
        public void leaveGroupDone(int isSuccess, int reason) {
        	// host is full
        	if (reason == DmApiReasons.LOGIN_RESPONSE_REASON_MANUAL_REJECTED){
        		JavaCallC.hotspotFullCallback();
        	}
        }
        
        @Override
        public void updateNetworkInfo(final List<DmNetworkInfo> hotspotList) {
        	
        	// Runs on the UI thread so that hotspots and infos are swapped there. Both arrays are
        	// cleared first, so a stale index cannot reach an old entry.
        	currentActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {

					Log.d("ValleRexCenter" , "------------------------------------");
					hotspots = null;
					infos = null;
					if (hotspotList == null || hotspotList.size() == 0){
						Log.d("ValleRexCenter" , "hotspotList null");
						// A null or empty scan still notifies the game, with an empty array.
						JavaCallC.UpdateHotspotListCallback(new HotspotInfo[0]);
					}
					else{
						Log.d("ValleRexCenter" , "hotspotList count = " + hotspotList.size());
						// Sized to the whole scan, so slots after the game entries stay null, and
						// JoinHotspot(int) treats those as a no-op.
						hotspots = new DmNetworkInfo[hotspotList.size()];
					    List<DmNetworkInfo> gameHotspots = new ArrayList<DmNetworkInfo>();
					    for(int i = 0; i < hotspotList.size(); ++i) {
					    	DmNetworkInfo info = hotspotList.get(i);
					    	String displayName = info.getDisplayName();
					    	Log.d("ValleRexCenter" , "getDisplayName: "+displayName);
					    	// Keeps scan order. For example, a scan of [A, *#FFB# X, B, *#FFB# Y]
					    	// yields index 0 for X and index 1 for Y in both arrays.
					    	if (displayName.length() >= nickNamePrefix.length() && displayName.substring(0, nickNamePrefix.length()).equals(nickNamePrefix))
					    		gameHotspots.add(info);
					    }
					    
					    infos = new HotspotInfo[gameHotspots.size()];
					    
					    for(int i = 0; i < gameHotspots.size(); ++i) {
					    	DmNetworkInfo info = gameHotspots.get(i);
					    	hotspots[i] = info;
					    	HotspotInfo hotspotInfo = new HotspotInfo();
					    	hotspotInfo.name = info.getDisplayName();
					    	hotspotInfo.index = i;
					    	infos[i] = hotspotInfo;
					    	
					    	Log.d("ValleRexCenter" , "info : "+ infos[i] + " "+ infos.length + " | DisplayName : "+info.getDisplayName()+" , NetworkId : "+info.getNetworkId());
				        }
					    
					    JavaCallC.UpdateHotspotListCallback(infos);
					}
			        
				}
			});
        }
        
        // OP_ADD makes the protocol rebuild its user handles and OP_REMOVE reports a quit. Both
        // are skipped when no protocol is set.
        @Override
        public void userUpdate(DmUserHandle user, int operation) {
        	// user added
        	if (operation == DmUserHandle.OP_ADD){
        		if (currentProtocol!=null){
        			Log.d("ValleRexCenter" , "DmUserHandle.OP_ADD DmUserHandle.OP_ADD DmUserHandle.OP_ADD");
        			currentProtocol.initAllDmUserHandle();
            	}
        	}
        	// user removed
        	else if(operation == DmUserHandle.OP_REMOVE){
        		if (currentProtocol!=null){
        			currentProtocol.userQuitHotspot();
        		}
        	}
        }
    };
    

	/**
	 * Returns the connected Wi-Fi MAC in upper case with colons and dots stripped. It returns an
	 * empty string when there is no Wi-Fi manager, no connection info or no address.
	 */
	private String getMac() {
        String macSerial = "";
        WifiManager wm = (WifiManager) currentActivity
                .getSystemService(Context.WIFI_SERVICE);
        if ((wm != null) && (wm.getConnectionInfo() != null)) {
            macSerial = wm.getConnectionInfo().getMacAddress();

            if (macSerial != null) {
                macSerial = macSerial.toUpperCase().replaceAll(":", "")
                        .replaceAll("\\.", "");
            } else {
                macSerial = "";
            }
        }
        return macSerial;
    }
    
    /**
     * The device id is the telephony id in upper case, followed directly by the result of getMac.
     */
    private String getImei() {
        TelephonyManager telephonyManager = (TelephonyManager) currentActivity
                .getSystemService(Context.TELEPHONY_SERVICE);
        String devId = telephonyManager.getDeviceId();
        if (devId != null) {
            devId = devId.toUpperCase();
        }
        return devId + getMac();
    }
}
