/*
 * Runs a background loop that wakes every 10 seconds while enabled and checks heartbeats in one of
 * two roles. In JOINED (client) it counts ticks since the last resetMissCount and leaves the group
 * through the manager once the count passes the limit; below the limit it asks the transport to
 * send a client heartbeat. In STARTED (host) it asks the user manager to mark client heartbeat
 * counts, then notifies and disconnects every user whose inactive count is above that user's own
 * limit. setEnabled starts the thread on first use and wakes it through a semaphore, and stop ends
 * the loop. The screen-on/off hooks change the client miss limit.
 */
package com.brivanix.sdk.connection.network;

import com.brivanix.api.DmApiReasons;
import com.brivanix.sdk.config.AppConfig;
import com.brivanix.sdk.common.log.DmLogger;
import com.brivanix.sdk.common.connection.UserMessage;
import com.brivanix.sdk.connection.group.GroupConnectionManager;
import com.brivanix.sdk.connection.id.DmConnectionTransportActor;
import com.brivanix.sdk.user.client.DmUserHandle;
import com.brivanix.sdk.user.client.DmUserHandleManager;

import java.util.List;
import java.util.concurrent.Semaphore;

public class HeartBeatMonitor implements Runnable {
    /**
     * Heartbeat's state
     */
    public static enum MonitorState {
        READY,
        JOINED,
        STARTED
    }

    private final String tag = "DmHeartBeatMonitor";
    /**
     * Sleep between checks. With the default limit of 4, a client leaves on the fifth tick without
     * a reset, about 50 seconds.
     */
    private final int intervalMs = 10 * 1000; // in millis

    private DmWifiManager manager = null;

    private GroupConnectionManager connectionHelper;
    private DmConnectionTransportActor messageSender;
    /**
     * All three collaborators are fetched from manager.getService() once in the constructor, so
     * the manager must already have its service ready when this is built.
     */
    private DmUserHandleManager userHandleManager;

    private Thread monitorThread;
    private boolean enabled = false;
    private boolean running = true;

    private Semaphore semaphore;

    // The number of times you will miss heart beat before you exit a group
    private int maxMissCount = 4;
    /**
     * Incremented by the loop and cleared by resetMissCount and setEnabled(false); the increment
     * and the reset both run under this object's lock.
     */
    private int missCount;

    private MonitorState state = MonitorState.READY;

    public HeartBeatMonitor(DmWifiManager manager) {
        this.manager = manager;
        // Starts with zero permits, so the loop blocks at acquire until setEnabled(true) releases
        // one.
        semaphore = new Semaphore(0);
        missCount = 0;

        connectionHelper = manager.getService();
        messageSender = connectionHelper.getMessenger();
        userHandleManager = connectionHelper.getUserManager();
    }

    /**
     * The interrupt breaks a pending sleep or acquire. The resulting exception is caught in run,
     * and the loop then sees running is false and ends.
     */
    public void stop() {
        running = false;

        if (monitorThread != null) {
            monitorThread.interrupt();
        }
    }

    @Override
    public void run() {
        // Runs the loop above normal priority.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);

        while (running) {
            try {
                if (!enabled) {
                    if (AppConfig.DEBUG) {
                        DmLogger.verbose(tag, "run()" + "Wait for entering JOINED or STARTED state.");
                    }

                    // Wait when disabled
                    semaphore.acquire();
                }

                Thread.sleep(intervalMs);

                // Checked again after the sleep, so a disable during the 10-second wait skips this
                // round.
                if (enabled) {
                    if (state == MonitorState.JOINED) {
                        // Client mode
                        synchronized (this) {
                            missCount++;
                        }

                        // Leave from group if you have missed heart beat more than maximum count.
                        if (missCount > maxMissCount) {
                            if (AppConfig.DEBUG) {
                                DmLogger.verbose(tag, "run()" + "Missing heart beat " + "(MISS=" + missCount + " > MAX=" + maxMissCount + ") " + "force to leave group");
                            }
                            manager.leaveGroup(DmApiReasons.LEAVE_GROUP_REASON_MISS_HEART_BEAT);
                            // Cleared here so the next check does not trigger a second leave
                            // straight away.
                            missCount = 0;

                            manager.resetNotifier();
                        } else {
                            if (AppConfig.DEBUG) {
                                DmLogger.error(tag, "run()" + "CLIENT: doClientHeartBeat() (MISS=" + missCount + " <= MAX=" + maxMissCount + ")");
                            }
                            // Sends the current limit with the heartbeat.
                            messageSender.doClientHeartBeat(maxMissCount);
                        }
                    } else if (state == MonitorState.STARTED) {
                        // Host mode
                        // 1. Mark all cients hearbeat count.
                        // 2. If client miss heart beat more than our limit, force to disconnect.
                        userHandleManager.markClientHeartBeatCount();

                        List<DmUserHandle> activeUsers = userHandleManager.getUsers();

                        if (AppConfig.DEBUG) {
                            DmLogger.verbose(tag, "run()" + "HOST: markClientHeartBeatCount() activeUsers.size=" + activeUsers.size());
                        }

                        for (DmUserHandle activeUser : activeUsers) {
                            if (AppConfig.DEBUG) {
                                DmLogger.verbose(tag, "run()" + "HOST: Check user(" + activeUser.toName() + ") MISS=" + activeUser.getConnInactiveCount() + ", MAX=" + activeUser.getMaxConnInactiveCount());
                            }

                            // Each user carries its own limit, so one user can be removed while
                            // another with the same count stays.
                            if (activeUser.getConnInactiveCount() > activeUser.getMaxConnInactiveCount()) {
                                if (AppConfig.DEBUG) {
                                    DmLogger.verbose(tag, "run()" + "HOST: Remove user(" + activeUser.toName() + ") MISS=" + activeUser.getConnInactiveCount() + "> MAX=" + activeUser.getMaxConnInactiveCount());
                                }
                                connectionHelper.notifyUserUpdate(activeUser, 2);

                                // Sending user removed to other users.
                                UserMessage message = new UserMessage(2);
                                message.addContent(activeUser.toJson());

                                messageSender.doSendGroupNotification(message.toString());

                                // Disconnect
                                messageSender.doDisconnect(activeUser.getIpAddr(), 5);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                DmLogger.error(tag, "", ex);
            }
        }
    }

    /**
     * The thread is created on the first enable only and is reused afterwards. Disabling resets
     * the role to READY and clears the miss count but leaves the thread alive and blocked.
     */
    public synchronized void setEnabled(boolean enabled, MonitorState newState) {
        this.enabled = enabled;

        if (enabled) {
            this.state = newState;

            // Wake up
            semaphore.release();

            if (monitorThread == null) {
                monitorThread = new Thread(this, tag);
                monitorThread.start();
            }
        } else {
            this.state = MonitorState.READY;
            missCount = 0;
        }
    }

    public int getMaxMissCount() {
        return maxMissCount;
    }

    /*
     * Client: Reset the missed heartbeat count.
     */
    public synchronized void resetMissCount() {
        missCount = 0;

        DmLogger.verbose(tag, "notifyHostHeartBeat()Reset MISS=0");
    }

    /*
     * Client: raise the miss limit while the screen is off.
     */
    public void onScreenOff() {
        // Client mode
        if (enabled && state == MonitorState.JOINED) {
            // Raises the limit only for a client that is enabled and JOINED, so a leave now takes
            // nine missed ticks, about 90 seconds.
            maxMissCount = 8;

            DmLogger.verbose(tag, "notifyScreenOff()CLIENT: Reset MAX=" + maxMissCount);
        }
    }

    /*
     * Restore the default miss limit when the screen is on.
     */
    public void onScreenOn() {
        // Resets the limit to 4 whatever the state, undoing onScreenOff.
        if (maxMissCount != 4) {

            maxMissCount = 4;

            DmLogger.verbose(tag, "notifyScreenOn()Reset MAX=" + maxMissCount);

        }
    }

}
