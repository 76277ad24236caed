/*
 * Native callbacks from the cocos2dcpp library, loaded in the static block before any call. Java
 * uses them to report hotspot list updates, a full hotspot, a quit, join success or failure, and
 * the start of a multiplayer game.
 */
package com.ValleRex.Activity;

public class JavaCallC {
	static {
        System.loadLibrary("cocos2dcpp");
    }
	//更新热点列表
	public static native void UpdateHotspotListCallback(HotspotInfo[] wifiList);
	
	//热点已经满了
	public static native void hotspotFullCallback();	
	
	//用户主动退出热点
	public static native void userQuitHotspotCallback();
	
	//加入热点成功
	public static native void JoinDoneCallback();
		
	//加入热点失败
	public static native void JoinErrorCallback();
			
	//多人游戏开始
	public static native void MutiGameStartCallback();
}
