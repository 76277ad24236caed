/*
 * Runnable tied to a DmWifiManager whose run method has an empty body here. setEnabled sets the
 * enabled flag and clears the miss counter under this object's lock, and stop clears running and
 * interrupts monitorThread if it has been set.
 */
package com.brivanix.sdk.connection.network;

import android.net.wifi.WifiConfiguration;
import android.os.Build;

import java.util.concurrent.Semaphore;

public class HostModeMonitor implements Runnable {

    private final String tag = "DmHostModeMonitor";
    private int intervalMs = 5 * 1000;
    private DmWifiManager manager = null;

    private Thread monitorThread;
    private boolean enabled = false;
    private boolean running = true;

    private int maxMissCount = 3;
    private int missCount;
    private int hostFlag = 0;

    private Semaphore semaphore;

    private final int retryLimit = 1;

    private boolean apActive = false;

    // Whether the device model is an ME525.
    private boolean legacyDevice;

    private WifiConfiguration apConfig = null;


    public HostModeMonitor(DmWifiManager manager) {
        this.manager = manager;
        // Read once from Build.MODEL when the object is built, by checking the model name prefix.
        legacyDevice = Build.MODEL.startsWith("ME525");
        // Created with zero permits.
        semaphore = new Semaphore(0);
    }

    public void stop() {
        running = false;

        if (monitorThread != null) {
            monitorThread.interrupt();
        }
    }

    @Override
    public void run() {
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
        missCount = 0;
    }

}
