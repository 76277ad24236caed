/*
 * Schedules DownloadInfo transfers under a global cap (maxThread) and a per-device cap
 * (maxThreadPerDevice) on running tasks. A new task is marked pending and queued, unless its
 * priority is 1, in which case it starts at once past both caps. startWaitingTasks then moves
 * waiting tasks into the running list in queue order while the caps allow and suspended is 0.
 * Running tasks leave the running list only through finishTask or stopAll, so whoever runs a task
 * must call finishTask to free its slot. Pause, remove and network changes only signal the running
 * task.
 */
package com.brivanix.sdk.file.download;

import com.brivanix.sdk.common.transfer.DmTransferManager;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TaskScheduler {
    private int maxThread;
    private int maxThreadPerDevice;
    private List<DownloadInfo> runningTasks;
    private List<DownloadInfo> waitingTasks;
    private DownloadCallback callback;
    /**
     * While this is non-zero, startWaitingTasks starts nothing. It is only set to 0 here, so any
     * other value comes from outside this class.
     */
    public int suspended;

    public TaskScheduler(DownloadCallback callback, int maxThread, int maxThreadPerDevice) {
        this.runningTasks = Collections.synchronizedList(new LinkedList<DownloadInfo>());
        this.waitingTasks = Collections.synchronizedList(new LinkedList<DownloadInfo>());
        this.maxThread = maxThread;
        this.maxThreadPerDevice = maxThreadPerDevice;
        this.suspended = 0;
        this.callback = callback;
    }

    /**
     * Raising a limit starts eligible waiting tasks at once, while lowering one leaves running
     * tasks alone.
     */
    public synchronized void updateLimits(int maxRun, int maxPerDev) {
        maxThread = maxRun;
        maxThreadPerDevice = maxPerDev;
        startWaitingTasks();
    }

    private int countRunningForDevice(String device) {
        int count = 0;
        for (DownloadInfo info : runningTasks) {
            // The argument must be non-null, because it is the receiver of equals.
            if (device.equals(info.device)) {
                count++;
            }
        }
        return count;
    }

    private void startTask(DownloadInfo info) {
        info.start(callback);
        runningTasks.add(info);
    }

    public synchronized void addTask(DownloadInfo info) {
        // Membership uses DownloadInfo.equals, and a task already held in either list is ignored
        // without notice.
        if(!runningTasks.contains(info) && !waitingTasks.contains(info))
        {
            {
                // Priority 1 skips the pending status and both caps, yet it still counts against
                // them afterwards.
                if (info.priority == 1) {
                    startTask(info);
                    return;
                }
                info.setStatus(DmTransferManager.STATUS_PENDING);
                waitingTasks.add(info);
                startWaitingTasks();
            }
        }
    }

    public synchronized DownloadInfo pauseTask(long downloadId) {
        // A paused running task stays in runningTasks and is returned to the caller.
        for (DownloadInfo info : runningTasks) {
            if (info.downloadId == downloadId) {
                info.pause();
                return info;
            }
        }
        Iterator<DownloadInfo> it = waitingTasks.iterator();
        while (it.hasNext()) {
            DownloadInfo task = it.next();
            if (task.downloadId == downloadId) {
                // A waiting task is simply dropped, and null is returned, the same as when no task
                // matches.
                waitingTasks.remove(task);
                return null;
            }
        }
        return null;
    }

    public synchronized DownloadInfo removeTask(long downloadId) {
        for (DownloadInfo info : runningTasks) {
            if (info.downloadId == downloadId) {
                // stop signals the task, and the task keeps its slot until finishTask runs.
                info.stop();
                return info;
            }
        }
        Iterator<DownloadInfo> it = waitingTasks.iterator();
        while (it.hasNext()) {
            DownloadInfo info = it.next();
            if (info.downloadId == downloadId) {
                waitingTasks.remove(info);
                // A waiting task never ran, so only its temp file needs removing here.
                info.deleteTempFile();
                return info;
            }
        }
        return null;
    }
    public synchronized DownloadInfo takeTaskByKey(String userId, String key) {
        for (DownloadInfo info : runningTasks) {
            // device and key of each task checked must be non-null, because they receive equals.
            if (info.device.equals(userId) && info.key.equals(key)) {
                info.stop();
                return info;
            }
        }
        Iterator<DownloadInfo> it = waitingTasks.iterator();
        while (it.hasNext()) {
            DownloadInfo info = it.next();
            if (info.device.equals(userId) && info.key.equals(key)) {
                waitingTasks.remove(info);
                info.deleteTempFile();
                return info;
            }
        }
        return null;
    }

    public synchronized void pauseDeviceTasks(String device) {
        // Only running tasks are cancelled; waiting tasks of the same device stay queued.
        for (DownloadInfo info : runningTasks) {
            if (info.device.equals(device)) {
                info.cancel();
            }
        }
    }

    public synchronized boolean containsTask(long downloadId) {
        for (DownloadInfo info : runningTasks) {
            if (info.downloadId == downloadId) {
                return true;
            }
        }
        Iterator<DownloadInfo> it = waitingTasks.iterator();
        while (it.hasNext()) {
            DownloadInfo info = it.next();
            if (info.downloadId == downloadId) {
                return true;
            }
        }
        return false;
    }

    public synchronized void updateNetwork(long downloadId, int network) {
        for (DownloadInfo info : runningTasks) {
            if (info.downloadId == downloadId) {
                info.network = network;
                // The running task gets the new network and is then cancelled.
                info.cancel();
            }
        }
        Iterator<DownloadInfo> it = waitingTasks.iterator();
        while (it.hasNext()) {
            DownloadInfo info = it.next();
            if (info.downloadId == downloadId) {
                // A waiting task is taken out of the queue with its new network and is not queued
                // again here.
                it.remove();
                info.network = network;
            }
        }
    }

    /**
     * Each pass starts the first waiting task whose device is under its cap, then recurses, until
     * the global cap is hit or no task qualifies. Example with maxThread 3, per-device cap 1 and
     * queue [A1, A2, B1]: A1 starts, A2 is skipped because A already has one running, B1 starts,
     * and the queue ends as [A2].
     */
    private void startWaitingTasks() {
        if (suspended == 0) {
            if (runningTasks.size() < maxThread) {
                Iterator<DownloadInfo> it = waitingTasks.iterator();
                while (it.hasNext()) {
                    DownloadInfo info = it.next();
                    if (countRunningForDevice(info.device) < maxThreadPerDevice) {
                        // Removing through the list and returning at once means the iterator is
                        // never advanced after the change.
                        waitingTasks.remove(info);
                        startTask(info);
                        startWaitingTasks();
                        return;
                    }
                }
            }
        }
    }

    public synchronized void finishTask(DownloadInfo task) {
        // Clearing running and removing the task frees its slot, so the next eligible waiting task
        // may start.
        task.running = false;
        runningTasks.remove(task);
        startWaitingTasks();
    }

    public synchronized void stopAll() {
        // Both lists are emptied, so a cancelled task that later calls finishTask finds nothing to
        // remove.
        waitingTasks.clear();
        for(DownloadInfo task : runningTasks)
            task.cancel();
        runningTasks.clear();
    }
}
