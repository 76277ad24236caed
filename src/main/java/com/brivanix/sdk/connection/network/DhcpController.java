/*
 * Runs a repeating Wi-Fi scan on the main thread's handler while both enabled and screenOn hold.
 * Each state change goes through schedule, and the first scan comes one interval after it, not at
 * once.
 */
package com.brivanix.sdk.connection.network;

import android.os.Handler;
import android.os.Looper;

import com.brivanix.sdk.common.log.DmLogger;
import com.brivanix.sdk.config.AppConfig;

/**
 * Periodic Wi-Fi scan: while enabled and the screen is on, starts a scan every interval.
 */
public class DhcpController {
    private final String tag = "DmDhcpController";

    private DmWifiManager manager = null;
    private Handler handler;

    private int intervalMs = 10 * 1000;
    private boolean enabled = false;
    private boolean screenOn = true;

    private final Runnable scanTask = new Runnable() {
        @Override
        public void run() {
            synchronized (DhcpController.this) {
                if (!enabled || !screenOn) {
                    return;
                }
                // The task re-posts itself under the lock before scanning, and startScan runs
                // outside the lock. If the state flips between posts, the next run returns without
                // re-posting.
                handler.postDelayed(this, intervalMs);
            }
            if (AppConfig.DEBUG) {
                DmLogger.verbose(tag, "run() startScan");
            }
            manager.startScan();
        }
    };

    public DhcpController(DmWifiManager manager) {
        this.manager = manager;
        handler = new Handler(Looper.getMainLooper());
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
        schedule();
    }

    /**
     * The new interval is used from the next post on; a run already waiting keeps its old delay.
     */
    public synchronized void setInterval(int ms) {
        intervalMs = ms;
    }

    public synchronized void onScreenOn() {
        screenOn = true;
        schedule();
    }

    public synchronized void onScreenOff() {
        screenOn = false;
        schedule();
    }

    public synchronized void destroy() {
        enabled = false;
        handler.removeCallbacks(scanTask);
    }

    private void schedule() {
        // Removing the pending task first keeps repeated calls from stacking several scan loops.
        handler.removeCallbacks(scanTask);
        if (enabled && screenOn) {
            handler.postDelayed(scanTask, intervalMs);
        }
    }
}
