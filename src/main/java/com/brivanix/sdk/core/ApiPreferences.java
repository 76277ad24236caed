/*
 * Stores this device's hotspot IP and a start-failure count in the private "dm_api_preferences"
 * file; every instance reads and writes that same file.
 */
package com.brivanix.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivanix.sdk.config.AppConfig;

/**
 * Persistent SDK preferences, kept in SharedPreferences (instances are created freely).
 */
public class ApiPreferences {
    private static final String PREFS_NAME = "dm_api_preferences";
    private static final String KEY_IP_ADDRESS = "ip_address";
    private static final String KEY_START_FAILURE_COUNT = "start_failure_count";

    private SharedPreferences prefs;

    public ApiPreferences(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static ApiPreferences getInstance() {
        // AppConfig.setContext must have run first; with a null context this call throws a
        // NullPointerException.
        return new ApiPreferences(AppConfig.getContext());
    }

    /**
     * IP address of this device's own hotspot; "" until stored.
     */
    public String getIpAddress() {
        return prefs.getString(KEY_IP_ADDRESS, "");
    }

    public void setHostIp(String ip) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following getIpAddress sees the new value.
        prefs.edit().putString(KEY_IP_ADDRESS, ip).apply();
    }

    public int getStartFailureCount() {
        return prefs.getInt(KEY_START_FAILURE_COUNT, 0);
    }

    public void setStartFailureCount(int count) {
        prefs.edit().putInt(KEY_START_FAILURE_COUNT, count).apply();
    }
}
