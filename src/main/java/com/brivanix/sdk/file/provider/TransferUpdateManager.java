/*
 * Coalesces content-provider updates per row id and applies them on one background worker thread.
 * enqueue either merges new values into an update still waiting for that id or appends the id to a
 * FIFO list, then wakes the worker. The worker loop in run calls takeNext, which pops the oldest
 * id and its update under the pendingIds lock, and then calls ContentResolver.update on that row's
 * URI. start supplies the Context and launches the thread, so queued updates are applied only
 * after it runs. stop sets a flag and interrupts the worker.
 */
package com.brivanix.sdk.file.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.brivanix.sdk.common.log.DmLogger;

import java.util.HashMap;
import java.util.LinkedList;

public class TransferUpdateManager implements Runnable {
    private boolean stopped;
    private Thread thread;
    /**
     * Both collections are guarded by the pendingIds lock. An id sits in pendingIds exactly while
     * its update sits in this map, so each row has at most one waiting update.
     */
    private HashMap<Long, PendingUpdate> pendingUpdates = new HashMap<Long, PendingUpdate>();
    private LinkedList<Long> pendingIds = new LinkedList<Long>();
    private Context context;

    public synchronized void start(Context cxt) {
        // Only the first Context passed in is kept; later start calls reuse it.
        if (context == null) {
            context = cxt;
        }
        stopped = false;
        thread = new Thread(this, "DmTransferUpdateManager");
        thread.start();
    }

    public synchronized void stop() {
        stopped = true;
        if (thread != null && thread.isAlive()) {
            thread.interrupt();
            thread = null;
        }
        thread = null;
    }

    public void enqueue(ContentValues values, Uri uri, long id) {
        synchronized (pendingIds) {
            PendingUpdate pending = pendingUpdates.get(id);
            if (pending == null) {
                pending = new PendingUpdate();
                pending.values = values;
                // The row URI is built once, from the first enqueue for this id; the uri argument
                // of later merged calls is ignored.
                pending.uri = ContentUris.withAppendedId(uri, id);
                pendingIds.addLast(id);
                pendingUpdates.put(id, pending);
            } else {
                // Later keys overwrite earlier ones, e.g. {status:1} then {status:2, bytes:10}
                // leaves {status:2, bytes:10}. The merge writes into the ContentValues object
                // stored from the first call, which is the caller's own object.
                pending.values.putAll(values);
            }
        }
        synchronized (this) {
            // Wakes the worker if it is blocked in takeNext's wait on this monitor.
            notifyAll();
        }
    }

    /**
     * Written and read only on the worker thread, via takeNext and run.
     */
    private PendingUpdate current;

    private class PendingUpdate {
        public ContentValues values;
        public Uri uri;

        public int valueCount() {
            return values != null ? values.size() : 0;
        }
    }

    /**
     * Blocks until an update is queued, sleeping at most one second per pass. On interrupt it
     * returns with current left null, which run treats as nothing to do.
     */
    private void takeNext() {
        current = null;
        try {
            Long curHandleId;
            while (true) {
                synchronized (pendingIds) {
                    if (pendingIds.size() > 0) {
                        curHandleId = pendingIds.remove(0);
                        current = pendingUpdates.remove(curHandleId);
                        return;
                    }
                }

                synchronized (this) {
                    // The timeout lets the loop recheck the list even if a notify happened before
                    // this wait began.
                    wait(1000);
                }
            }
        } catch (InterruptedException e) {

        }
        return;
    }

    @Override
    public void run() {
        while (true) {
            if (stopped) {
                break;
            }
            if (Thread.interrupted()) {
                break;
            }
            try {
                takeNext();
                // Updates with no values are dropped without a database call. Any exception from
                // the update is swallowed and that update is lost. Because the
                // InterruptedException in takeNext clears the interrupt flag, the loop usually
                // ends through the stopped flag.
                if (current != null && current.valueCount() != 0) {
                    context.getContentResolver().update(
                            current.uri, current.values, null,
                            null);
                }
            } catch (Exception e) {
                // nothing need to do
            }

        }
        DmLogger.verbose("123", "thread exit!");
    }

}
