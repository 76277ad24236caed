/*
 * Mutable per-player record, shared by reference; GameActivity fills in the name, IP and avatar
 * path, and assigns playerID.
 */
package com.ValleRex.Activity;

public class PlayerInfo {
	String playerName = "";
	String playerAvatarPath = "";
	String playerIP = "";
	int playerID = 0;
}
