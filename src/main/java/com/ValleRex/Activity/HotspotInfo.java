/*
 * Holder for one hotspot entry passed to native code: its name and index.
 */
package com.ValleRex.Activity;

public class HotspotInfo {
	public String name = "";  //热点名称
	public int index = 0;   //索引
}
