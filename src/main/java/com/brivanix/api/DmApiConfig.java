/*
 * Static setters that forward SDK settings to AppConfig. setContext is the only one with a second
 * effect: it also initialises DmTransferAction with the same context. ValleRexCenter calls
 * setContext before setDeviceId and setMac.
 */
package com.brivanix.api;

import android.content.Context;

import com.brivanix.sdk.config.AppConfig;

public class DmApiConfig {

    public static void setMac(String mac) {
        AppConfig.setMac(mac);
    }

    public static void setDeviceId(String id) {
        AppConfig.setDeviceId(id);
    }

    public static void setAutoWifi(boolean autoWifi) {
        AppConfig.setAutoWifi(autoWifi);
    }

    public static void setContext(Context context) {
        AppConfig.setContext(context);
        DmTransferAction.init(context);
    }

    public static void setDebugMode(boolean debug) {
        AppConfig.setDebugMode(debug);
    }

    public static void enableTransferBroadcast(boolean enable) {
        AppConfig.setTransferBroadcastEnabled(enable);
    }
}
