package com.brivanix.sdk.config;

import android.content.Context;

/**
 * Static configuration and run-time state of the SDK (com.brivanix.api.DmApiConfig is its public facade).
 */
public class AppConfig {

    /**
     * Only JOINED and STARTED count as being in a group; see isZapyaNetwork.
     */
    public enum AppState {
        INIT, READY, JOINED, STARTING, STARTED, STOPPING, LEAVING
    }

    public enum ConnectionType {
        WIFI, WLAN
    }

    public static boolean DEBUG = false;

    /** Destination of UDP packets sent without an IP; tests and runs point it at loopback. */
    public static volatile String udpBroadcastAddress = "255.255.255.255";

    /** Stop or cancel requested: aborts the start and join loops. */
    public static volatile boolean groupShutdown = false;

    /** SSID of the hotspot this device runs. */
    public static volatile String hotspotSsid = null;

    public static boolean requireLoginApproval = true;

    public static volatile boolean broadcastEnabled = false;

    private static Context context;
    private static String mac;
    private static String deviceId;
    private static boolean autoEnableWifi = true;
    private static volatile AppState appState = AppState.INIT;
    private static volatile ConnectionType connectionType = null;
    private static volatile int wifiStatus;
    private static volatile int localListenPort;
    private static volatile String serverIp = "";
    private static volatile int serverPort;
    private static int downloadCount;
    private static int uploadCount;

    /**
     * Resets the session state only. Context, mac, device id, DEBUG, ports other than the server
     * port, wifiStatus and the counters keep their values.
     */
    public static void init() {
        appState = AppState.INIT;
        connectionType = null;
        groupShutdown = false;
        serverIp = "";
        serverPort = 0;
        hotspotSsid = null;
    }

    public static void setDebugMode(boolean debug) {
        DEBUG = debug;
    }

    public static void setContext(Context ctx) {
        // Only the application context is stored, so an Activity passed in is not held on to.
        context = ctx == null ? null : ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static void setMac(String value) {
        mac = value;
    }

    public static String getDeviceMac() {
        return mac;
    }

    public static void setDeviceId(String id) {
        deviceId = id;
    }

    /** The local device id: the host of this device's file URLs and the owner of its pushed files. */
    public static String getHostAddress() {
        return deviceId;
    }

    public static void setAutoWifi(boolean autoWifi) {
        autoEnableWifi = autoWifi;
    }

    public static boolean isAutoEnableWifi() {
        return autoEnableWifi;
    }

    public static void setTransferBroadcastEnabled(boolean enabled) {
        broadcastEnabled = enabled;
    }

    public static void setAppState(AppState state) {
        appState = state;
    }

    public static boolean isInit() {
        return appState == AppState.INIT;
    }

    public static boolean isReady() {
        return appState == AppState.READY;
    }

    public static boolean isGroupJoined() {
        return appState == AppState.JOINED;
    }

    public static boolean isGroupStarted() {
        return appState == AppState.STARTED;
    }

    public static void setConnectionType(ConnectionType type) {
        connectionType = type;
    }

    /**
     * After init the connection type is null, which is neither WIFI nor WLAN.
     */
    public static boolean isWifiMode() {
        return connectionType == ConnectionType.WIFI;
    }

    public static boolean isWlanMode() {
        return connectionType == ConnectionType.WLAN;
    }

    /**
     * True only in JOINED or STARTED over WIFI. STARTING, STOPPING and LEAVING do not count, and
     * neither does WLAN.
     */
    public static boolean isZapyaNetwork() {
        return (isGroupJoined() || isGroupStarted()) && isWifiMode();
    }

    public static void setWifiStatus(int status) {
        wifiStatus = status;
    }

    public static void setLocalListenPort(int port) {
        localListenPort = port;
    }

    /** Port of the HTTP file server; 0 when the default 9876 was bound. */
    public static int getHttpPort() {
        return localListenPort;
    }

    public static void setServerPort(int port) {
        serverPort = port;
    }

    public static void setServerAddress(String ip, int port) {
        serverIp = ip;
        // Sets IP and port together, so the two always describe the same server.
        serverPort = port;
    }

    /** The group host's IP; "" when it is the x.y.z.1 of the hotspot subnet. */
    public static String getServerIp() {
        return serverIp;
    }

    /** Port of the group's TCP server; 0 for the default 31637. */
    public static int getServerPort() {
        return serverPort;
    }

    /**
     * changeTaskCount moves downloadCount and changeConnectionCount moves uploadCount. A delta may
     * be negative, and nothing stops a count below 0.
     */
    public static synchronized void changeTaskCount(int delta) {
        downloadCount += delta;
    }

    public static synchronized int getDownloadCount() {
        return downloadCount;
    }

    public static synchronized void changeConnectionCount(int delta) {
        uploadCount += delta;
    }

    public static synchronized int getUploadCount() {
        return uploadCount;
    }

    /**
     * Constant false.
     */
    public static boolean isWifiBlocked() {
        return false;
    }

    /**
     * Constant false.
     */
    public static boolean isRestoreInitialWifi() {
        return false;
    }
}
