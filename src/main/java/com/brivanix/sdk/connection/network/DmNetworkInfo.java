package com.brivanix.sdk.connection.network;

import android.net.wifi.ScanResult;

import com.brivanix.sdk.common.wifi.SsidCodec;

/**
 * A scanned group hotspot; the SSID (accepted by SsidCodec.isEncodedSsid) carries the host's nickname, subnet and port.
 */
public class DmNetworkInfo {
    private String networkName;
    private String networkId;
    private SsidCodec.SsidInfo ssidInfo;

    public DmNetworkInfo(ScanResult result) {
        networkName = result.SSID;
        networkId = result.BSSID;
        // parseSsid can give null, which is checked below, for SSIDs it does not accept.
        ssidInfo = SsidCodec.parseSsid(result.SSID);
    }

    public String getNetworkName() {
        return networkName;
    }

    public String getNetworkId() {
        return networkId;
    }

    /**
     * Third byte of the host's 192.168 address, or "" when the SSID carries none.
     */
    public String getSubnet() {
        // Only 0..254 is returned. A value out of that range gives "", and so does a missing
        // ssidInfo.
        if (ssidInfo != null && ssidInfo.subnet >= 0 && ssidInfo.subnet <= 254) {
            return String.valueOf(ssidInfo.subnet);
        }
        return "";
    }

    /**
     * Constant false.
     */
    public boolean getAutoPassword() {
        return false;
    }

    /**
     * Constant null.
     */
    public String getDefaultPassword() {
        return null;
    }

    /**
     * Group server port of the host; 0 for the default port.
     */
    public int getPort() {
        return ssidInfo != null ? ssidInfo.port : 0;
    }

    public String getDisplayName() {
        // Falls back to the raw SSID when the SSID carries no userId.
        if (ssidInfo != null && ssidInfo.userId != null) {
            return ssidInfo.userId;
        }
        return networkName;
    }
}
