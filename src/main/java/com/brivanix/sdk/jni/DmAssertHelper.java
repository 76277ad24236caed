/*
 * Declares two native checks on a WifiConfiguration, one also taking a string; loading the class
 * loads the asserthelper library.
 */
package com.brivanix.sdk.jni;

import android.net.wifi.WifiConfiguration;

public class DmAssertHelper {

    public native void check(WifiConfiguration wifiConfiguration, String signature);

    public native void check2(WifiConfiguration wifiConfiguration);

    static {
        System.loadLibrary("asserthelper");
    }
}
