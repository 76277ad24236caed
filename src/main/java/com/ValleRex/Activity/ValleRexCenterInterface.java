/*
 * Game hooks ValleRexCenter calls for user changes and the player limit.
 */
package com.ValleRex.Activity;

public interface ValleRexCenterInterface {
	public void initAllDmUserHandle();
	
	public void userQuitHotspot();

	
	public int getMaxPlayerNum();
	
	public boolean getHotspotIsFull();
}
