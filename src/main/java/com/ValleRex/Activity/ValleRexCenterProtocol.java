package com.ValleRex.Activity;

import com.brivanix.api.DmZapyaApiProxy;

/**
 * The game's side of ValleRexCenter: tells the native game of the group's players and answers its player limit.
 */
public class ValleRexCenterProtocol implements ValleRexCenterInterface {

	// a match holds at most as many players as the SDK's group holds members
	private static final int MAX_PLAYER_NUM = 4;

	@Override
	public void initAllDmUserHandle() {
		// A started group begins the match; otherwise this device has only joined and the native
		// side gets the join callback.
		if (DmZapyaApiProxy.isStarted()) {
			JavaCallC.MutiGameStartCallback();
		} else {
			JavaCallC.JoinDoneCallback();
		}
	}

	@Override
	public void userQuitHotspot() {
		JavaCallC.userQuitHotspotCallback();
	}

	@Override
	public int getMaxPlayerNum() {
		return MAX_PLAYER_NUM;
	}

	@Override
	public boolean getHotspotIsFull() {
		// Full once the game center lists at least MAX_PLAYER_NUM users, so 4 or more users count
		// as full.
		return GameActivity.getGameCenter().getAllUsers().size() >= getMaxPlayerNum();
	}
}
