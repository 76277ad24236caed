/*
 * Runs every file download on one background worker thread, and exposes a few public entry points
 * (addTask, submitCommand, setMaxThreads, stop) that only queue messages for it. WorkerHandler
 * dispatches each message to a handler that reads or changes rows under
 * DmTransferManager.DOWNLOAD_CONTENT_URI and then hands a DownloadInfo to TaskScheduler for the
 * file itself or to DownloadManager for its thumbnail. Progress and status come back through
 * taskCallback and are posted to the same thread, so provider writes and scheduler changes happen
 * in queue order. Peer events from DmZapyaApiProxy and connectivity or media broadcasts feed the
 * same queue. attachContext must be called before anything else, since it creates the thread, the
 * handler and the scheduler.
 */
package com.brivanix.sdk.file.download;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.brivanix.api.DmCommand;
import com.brivanix.api.DmDownloadTask;
import com.brivanix.api.DmLinkCallbackAbastract;
import com.brivanix.api.DmZapyaApiProxy;
import com.brivanix.sdk.common.log.DmLogger;
import com.brivanix.sdk.common.transfer.DmTransferManager;
import com.brivanix.sdk.config.AppConfig;
import com.brivanix.sdk.file.model.NetworkUtil;
import com.brivanix.sdk.file.model.TransferMessage;
import com.brivanix.sdk.file.provider.TransferUpdateManager;
import com.brivanix.sdk.user.client.DmUserHandle;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * DownloadController负责管理所有的下载，添加，删除，暂停等操作.同时依赖TaskScheduler负责任务调度.
 * 
 *
 */
public class DownloadController {
    private static final String TAG = DownloadController.class.getSimpleName();
    /**
     * Loads thumbnails only, with taskCallback.onItemResult reporting each ThumbTask result back
     * as MSG_THUMB; it is created in initialize and cleared in stop.
     */
    private DownloadManager thumbLoader;
    private DmZapyaApiProxy apiProxy;
    private Context context;
    private ContentResolver contentResolver;
    private TransferUpdateManager transferProvider;
    private BroadcastReceiver networkReceiver;
    private ConnectivityManager connectivityManager;
    private HandlerThread workerThread;
    /**
     * Holds the running file tasks and enforces the total and per-device limits, created in
     * initialize with 8 in total and 1 per device.
     */
    private TaskScheduler scheduler;
    /**
     * Every state change goes through this handler, so its single looper thread serialises all
     * provider writes and scheduler calls; it is null until attachContext has run.
     */
    private WorkerHandler workerHandler;
    /**
     * Turns proxy events into worker messages carrying the peer's IMEI: update type 1 reloads that
     * device's queued tasks and type 2 pauses its running ones, while other types are ignored.
     */
    private DmLinkCallbackAbastract linkCallback = new DmLinkCallbackAbastract() {
        @Override
        public void userUpdate(DmUserHandle user, int updateType) {
            if (updateType == 1) {
                sendMessage(MSG_LOAD_DEVICE_TASK, 0, 0, user.getUserProfile().getImei(), false);
            } else if (updateType == 2) {
                DmLogger.verbose(TAG, "remove user");
                sendMessage(MSG_PAUSE_DEVICE_TASK, 0, 0, user.getUserProfile().getImei(), false);
            }
        }

        // Parses a peer message and reacts only when it has tag 0; command 2 is passed on as
        // sub-code 8, which cancels the matching local download by device and key.
        @Override
        public void onFspMessaged(String message) {
            TransferMessage tm = TransferMessage.fromJson(message);
            if (tm == null || tm.getTag() != 0) {
                return;
            }
            DmLogger.verbose(TAG, "recv transfer msg = " + message);
            switch (tm.getCommand()) {
                case 2:
                    sendMessage(MSG_PROCESS_TASK, 8, 0, tm, false);
                    break;
                default:
                    break;
            }
        }

    };
    /**
     * Called by the scheduler's tasks and by the thumbnail loader, possibly off the worker thread,
     * so each method posts its work to workerHandler and does not touch shared state directly.
     */
    private DownloadCallback taskCallback = new DownloadCallback() {
        @Override
        public void onValuesUpdate(final DownloadInfo task, final ContentValues values) {
            // Queues the changed columns with the TransferUpdateManager on the worker thread,
            // keyed by the task's download id.
            workerHandler.post(new Runnable() {

                @Override
                public void run() {
                    transferProvider.enqueue(values, DmTransferManager.DOWNLOAD_CONTENT_URI, task.downloadId);
                }

            });
        }

        // Values are queued before notifyTaskStatus runs, so the row is written before the task
        // may be finished and re-added to the scheduler.
        @Override
        public void onStatusUpdate(final DownloadInfo task, final int status, final ContentValues values) {
            // A null values map means the download is to be discarded: the row and the downloaded
            // data are removed at once on the calling thread, and only the status notice goes to
            // the worker.
            if (values == null) {
                context.getContentResolver().delete(task.getUri(), null, null);
                task.deleteDownload();
                workerHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        notifyTaskStatus(status, task);
                    }

                });
                return;
            }
            workerHandler.post(new Runnable() {

                @Override
                public void run() {
                    transferProvider.enqueue(values, DmTransferManager.DOWNLOAD_CONTENT_URI, task.downloadId);
                    notifyTaskStatus(status, task);
                }

            });
        }

        @Override
        public void onTaskChanged(final DownloadInfo task) {

        }

        // Success is sent as sub-code 0 and failure as 1; handleThumbResult stores the cache path
        // only for 0.
        @Override
        public void onItemResult(ThumbTask info, boolean success) {
            if (success) {
                postMessage(MSG_THUMB, 0, info);
            } else {
                postMessage(MSG_THUMB, 1, info);
            }
        }
    };

    /**
     * 创建一个新的DownloadController
     * @param proxy Zapya proxy
     * @param manager TransferUpdateManager 
     */
    public DownloadController(DmZapyaApiProxy proxy, TransferUpdateManager manager) {
        apiProxy = proxy;
        transferProvider = manager;
    }

    /**
     * 在加载数据之前调用，和stop()方法成对使用
     * @param context context
     */
    public void attachContext(Context context) {
        // Only the first call initialises; the application context is kept, so the controller does
        // not hold an Activity. Because context is not reset by stop, a later call does not call
        // initialize again.
        if (this.context == null) {
            this.context = context.getApplicationContext();
            contentResolver = this.context.getContentResolver();
            initialize();
        }
    }

    /**
     * Must follow attachContext, since both scheduler and thumbLoader are created there; max is
     * used as the thread limit for both file and thumbnail downloads.
     */
    public void setMaxThreads(int max, int threadPerDevice) {
        scheduler.updateLimits(max, threadPerDevice);
        thumbLoader.setMaxThread(max);
    }

    /**
     * 停止所有下载任务，释放所有资源.
     */
    public void stop() {
        // Stops the scheduler's tasks and the thumbnail loader first, then shuts down the callback
        // and the worker thread so that no new message can start another task.
        DmLogger.debug(TAG, "stop()");
        scheduler.stopAll();
        thumbLoader.clear();
        destroy();
        apiProxy.unregisterCallback(linkCallback);
        workerThread.quit();
        try {
            // The one receiver was registered for two filters; a single unregister removes both,
            // and a failure here, such as the receiver not being registered, is ignored so that
            // transferProvider.stop still runs.
            context.unregisterReceiver(networkReceiver);
        } catch (Exception ignore) {

        }
        transferProvider.stop();
    }

    private void initialize() {
        DmLogger.debug(TAG, "initialize()");
        // Starts with at most 8 concurrent downloads and 1 per device until setMaxThreads changes
        // them.
        scheduler = new TaskScheduler(taskCallback, 8, 1);
        workerThread = new HandlerThread("DmFileDownload_workerThread");
        workerThread.start();
        workerHandler = new WorkerHandler(workerThread.getLooper());
        // Queued first on the new thread, so rows left in status 8 or 9 are reset before any load
        // message queued below or by the callbacks can pick tasks up.
        sendMessage(MSG_PAUSE_ACTIVE, 0, 0, null, false);

        thumbLoader = new DownloadManager(context, taskCallback, 8);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    try {
                        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
                        if (ni != null) {
                            // A connectivity change only triggers a reload when a network is
                            // active, and the reload waits 3000 ms; a broadcast that finds no
                            // network does nothing, so running tasks are not stopped from here.
                            sendMessageDelayed(MSG_ACTIVE_SCHEDULE, 0, 0, null, 3000);
                        }
                    } catch (Exception ignore) {
                    }
                } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                    sendMessage(MSG_LOAD_PAUSED, 0, 0, null, false);
                }
            }

        };

        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(networkReceiver, iFilter);
        IntentFilter mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        // ACTION_MEDIA_MOUNTED carries a file-scheme data URI, so the media filter needs the
        // "file" scheme or it would never match.
        mediaFilter.addDataScheme("file");
        context.registerReceiver(networkReceiver, mediaFilter);
        apiProxy.registerCallback(linkCallback);
        // Covers the network that is already up at start, for which no connectivity broadcast will
        // arrive.
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        if (ni != null) {
            sendMessage(MSG_ACTIVE_SCHEDULE, 0, 0, null, false);
        }
    }

    /**
     * Also called from stop, which then repeats both steps.
     */
    protected void destroy() {
        DmLogger.debug(TAG, "onDestroy()");
        apiProxy.unregisterCallback(linkCallback);
        workerThread.quit();
    }

    /**
     * Sets status 12 on every download row whose status is 8 or 9, in a single provider update.
     */
    private void pauseActiveTasks() {
        ContentValues values = new ContentValues();
        values.put("status", 12);
        final String where = "status=? OR status=?";
        final String[] arg = { Integer.toString(8),
                Integer.toString(9) };
        contentResolver.update(DmTransferManager.DOWNLOAD_CONTENT_URI, values, where, arg);
    }

    /**
     * Returns null when the cursor is null, when the URI matches no row, or when the mapper throws
     * IllegalArgumentException, so callers must test the result before use; the cursor is always
     * closed.
     */
    private DownloadInfo queryInfo(Uri uri) {
        DownloadInfo result = null;
        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        if (cursor != null) {
            try {
                if (!cursor.moveToFirst()) {
                    return result;
                }
                DownloadInfo.CursorMapper reader = new DownloadInfo.CursorMapper(cursor);
                result = reader.toDownloadInfo(context);
            } catch (IllegalArgumentException ex) {
                DmLogger.debug(TAG, ex.toString());
            } finally {
                cursor.close();
            }
        } else {
            DmLogger.verbose(TAG, "query = null");
        }
        return result;
    }

    /**
     * Writes the command's columns plus, when the owner is online, the owner's display name into
     * the name column, then reads the new row back so the returned DownloadInfo carries the
     * provider-assigned id and defaults; a failed insert gives null.
     */
    private DownloadInfo insertTask(DmDownloadTask downloadCmd) {
        ContentValues values = downloadCmd.toContentValues();
        DmUserHandle userHandle = apiProxy.findUserByImei(downloadCmd.getOwner());
        if (userHandle != null) {
            values.put("name", userHandle.getUserProfile().getDisplayName());
        }
        Uri uri = contentResolver.insert(DmTransferManager.DOWNLOAD_CONTENT_URI, values);
        return uri != null ? queryInfo(uri) : null;
    }

    /**
     * Always ends with the task in the scheduler; the thumbnail, when one is needed, is loaded
     * alongside the file download rather than before it.
     */
    private void startTask(DownloadInfo task) {
        // 缩略图已缓存，直接加入调度
        if (task.thumbCache != null && task.thumbCache.length() > 0) {
            File f = new File(task.thumbCache);
            if (f.exists()) {
                scheduler.addTask(task);
                return;
            }
        }
        // A thumbnail is fetched only for a non-directory with thumbFlag 0 and both a thumbnail
        // URL and a cache path; the task rides in subTasks so the result can be written back to
        // its row.
        if (task.isDirectory == 0 && task.thumbFlag == 0 && task.thumb != null && task.thumbCache != null) {
            ThumbTask thumbTask = new ThumbTask();
            thumbTask.filePath = task.thumbCache;
            thumbTask.url = task.thumb;
            thumbTask.network = task.network;
            File f = new File(thumbTask.filePath);
            thumbTask.subTasks.add(task);

            // A cache file already on disk is reported straight away as a successful load;
            // otherwise the URL is handed to the thumbnail loader.
            if (f.exists()) {
                postMessage(MSG_THUMB, 0, thumbTask);
            } else {
                postMessage(MSG_NEW_THUMB, 0, thumbTask);
            }
        }
        scheduler.addTask(task);
    }

    /**
     * Returns the first row with net 0 for this device and key whose status is not 0, or null;
     * used when a peer cancel finds no running task.
     */
    private DownloadInfo findByDeviceKey(String device, String key) {
        DownloadInfo result = null;
        Cursor cursor = contentResolver.query(DmTransferManager.DOWNLOAD_CONTENT_URI, null,
                "net=? AND device=? AND _key=? AND status!=?", new String[] { String.valueOf(0), device, key,
                        String.valueOf(0) }, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    DownloadInfo.CursorMapper reader = new DownloadInfo.CursorMapper(cursor);
                    result = reader.toDownloadInfo(context);
                }
            } finally {
                cursor.close();
            }
        } else {
            DmLogger.verbose(TAG, "query = null");
        }
        return result;
    }

    /**
     * Runs only on the worker thread; subMsg is the sub-code placed in arg1, where 0 adds, 1
     * pauses, 2 resumes, 3 and 4 delete, 5 loads, 8 is a peer cancel, and 9 and 10 change a task's
     * network setting, while any other code is ignored.
     */
    private void handleCommand(int subMsg, int seq, Object obj) {
        switch (subMsg) {
            case 0: { // add
                DmDownloadTask task = (DmDownloadTask) obj;
                DownloadInfo downloadInfo = insertTask(task);
                if (downloadInfo != null) {
                    task.doListener(downloadInfo.downloadId, downloadInfo.uri);
                    // A task still waiting for the user's confirmation keeps its row but is not
                    // scheduled until a resume for it arrives.
                    if (downloadInfo.status != DmTransferManager.STATUS_WAITING_USER_CONFIRM) {
                        startTask(downloadInfo);
                    }
                } else {
                    task.doListener(-1, null);
                }
                break;
            }
            case 1: { // pause
                DmCommand command = (DmCommand) obj;
                if (command.handles == null) {
                    finishCommand(command);
                    break;
                }
                // Only the first handle is used; a running task is paused by the scheduler,
                // otherwise the row itself gets STATUS_PAUSED_BY_APP so later loads skip it,
                // unless its status is 0.
                DownloadInfo downloadInfo = scheduler.pauseTask(command.handles[0]);
                if (downloadInfo == null) {
                    Uri uri = ContentUris.withAppendedId(DmTransferManager.DOWNLOAD_CONTENT_URI, command.handles[0]);
                    downloadInfo = queryInfo(uri);
                    if (downloadInfo != null) {
                        if (downloadInfo.status != 0) {
                            ContentValues values = new ContentValues();
                            values.put("status", DmTransferManager.STATUS_PAUSED_BY_APP);
                            contentResolver.update(uri, values, null, null);
                        }
                    }
                }
                finishCommand(command);
                break;
            }
            case 2: { // resume
                DmCommand command = (DmCommand) obj;
                if (command.handles == null) {
                    finishCommand(command);
                    break;
                }
                Uri uri = ContentUris.withAppendedId(DmTransferManager.DOWNLOAD_CONTENT_URI, command.handles[0]);
                DownloadInfo downloadInfo = queryInfo(uri);
                // Rows with status 0 are never restarted; any other status goes through startTask,
                // which may also queue a thumbnail.
                if (downloadInfo != null && downloadInfo.status != 0) {
                    startTask(downloadInfo);
                }

                finishCommand(command);
                break;
            }
            case 3: // delete
            case 4: { // delete together with the downloaded file
                DmCommand command = (DmCommand) obj;
                if (command.handles != null) {
                    // Sub-code 3 keeps downloaded data and removes only temp files of rows whose
                    // status is not 0; sub-code 4 also loads rows with status 0 and removes their
                    // downloaded data too.
                    boolean delAll = subMsg == 4;
                    long[] hArray = command.handles;
                    DownloadInfo downloadInfo;
                    Set<Long> ids = new HashSet<Long>();
                    for (int i = 0; i < hArray.length; i++) {
                        // Handles the scheduler still held are stopped there, while the rest are
                        // collected into ids so their files can be found through the provider.
                        downloadInfo = scheduler.removeTask(hArray[i]);
                        if (downloadInfo == null) {
                            ids.add(hArray[i]);
                        }
                        // For a running peer download whose status is not 0, the sending device is
                        // told with a type-1 message carrying command 2 and the task key, the same
                        // command this controller itself treats as a cancel.
                        if (downloadInfo != null && downloadInfo.isZapya() && downloadInfo.status != 0) {
                            TransferMessage tm = new TransferMessage(1);
                            tm.setMessage(2, AppConfig.getHostAddress(), downloadInfo.key);
                            tm.setTitle(downloadInfo.title);
                            apiProxy.messagePeer(tm.toJson(), downloadInfo.device);
                        }
                    }
                    // The id set is turned into several IN-clause strings by
                    // NetworkUtil.splitIdList with 100 as its argument, and each string is queried
                    // separately.
                    if (ids.size() > 0) {
                        String[] whereIds = NetworkUtil.splitIdList(ids, 100);
                        for (String idsClause : whereIds) {
                            String where;
                            if (!delAll) {
                                where = "status!=0 AND _id IN(" + idsClause + ")";
                            } else {
                                where = "_id IN(" + idsClause + ")";
                            }
                            Cursor cursor = contentResolver.query(DmTransferManager.DOWNLOAD_CONTENT_URI, null, where,
                                    null, null);
                            if (cursor != null) {
                                try {
                                    cursor.moveToFirst();
                                    while (!cursor.isAfterLast()) {
                                        DownloadInfo.CursorMapper reader = new DownloadInfo.CursorMapper(cursor);
                                        downloadInfo = reader.toDownloadInfo(context);
                                        if (!delAll) {
                                            downloadInfo.deleteTempFile();
                                        } else {
                                            downloadInfo.deleteDownload();
                                        }
                                        if (downloadInfo != null && downloadInfo.isZapya() && downloadInfo.status != 0) {
                                            TransferMessage tm = new TransferMessage(1);
                                            tm.setMessage(2, AppConfig.getHostAddress(), downloadInfo.key);
                                            tm.setTitle(downloadInfo.title);
                                            apiProxy.messagePeer(tm.toJson(), downloadInfo.device);
                                        }
                                        cursor.moveToNext();
                                    }
                                } finally {
                                    cursor.close();
                                }
                            }
                        }
                    }
                    // Every requested handle's row is deleted at the end, whether it was taken
                    // from the scheduler or found in the provider; the listener is then called
                    // with true even when a handle matched nothing.
                    if (hArray.length > 0) {
                        ids.clear();
                        for (Long id : hArray) {
                            ids.add(id);
                        }
                        String[] whereIds = NetworkUtil.splitIdList(ids, 100);
                        for (String idsClause : whereIds) {
                            contentResolver.delete(DmTransferManager.DOWNLOAD_CONTENT_URI, "_id IN(" + idsClause + ")",
                                    null);
                        }
                    }
                    finishCommand(command);
                } else {
                    finishCommand(command);
                }
                break;
            }
            case MSG_LOAD_TASK: {
                DownloadInfo downloadInfo = (DownloadInfo) obj;
                startTask(downloadInfo);
                break;
            }
            // A running task is taken out of the scheduler by device and key; otherwise the stored
            // row is looked up and its temp file removed. In both cases the row is then deleted
            // without replying to the peer.
            case 8: { // cancelled by a peer message
                TransferMessage tm = (TransferMessage) obj;
                DownloadInfo downloadInfo = scheduler.takeTaskByKey(tm.getDevice(), tm.getKey());
                if (downloadInfo == null) {
                    downloadInfo = findByDeviceKey(tm.getDevice(), tm.getKey());
                    if (downloadInfo != null) {
                        downloadInfo.deleteTempFile();
                    }
                }
                if (downloadInfo != null) {
                    Uri deleteUri = ContentUris.withAppendedId(DmTransferManager.DOWNLOAD_CONTENT_URI,
                            downloadInfo.downloadId);
                    contentResolver.delete(deleteUri, null, null);
                }
                break;
            }
            // Sets net to 2 and, if a network is up and the scheduler does not already hold this
            // handle, restarts the task unless its status is 0.
            case 9: { // downgrade network
                DmCommand command = (DmCommand) obj;
                long handle = command.handles[0];
                Uri uri = ContentUris.withAppendedId(DmTransferManager.DOWNLOAD_CONTENT_URI, handle);
                ContentValues values = new ContentValues();
                values.put("net", 2);
                contentResolver.update(uri, values, null, null);
                if (connectivityManager.getActiveNetworkInfo() != null && !scheduler.containsTask(handle)) {
                    DownloadInfo downloadInfo = queryInfo(uri);
                    if (downloadInfo != null && downloadInfo.status != 0) {
                        startTask(downloadInfo);
                    }
                }
                finishCommand(command);
                break;
            }
            // Sets net to 1; the running task is told of the change only while the active network
            // is mobile, and no task is started here.
            case 10: { // upgrade network
                DmCommand command = (DmCommand) obj;
                long handle = command.handles[0];
                Uri uri = ContentUris.withAppendedId(DmTransferManager.DOWNLOAD_CONTENT_URI, handle);
                ContentValues values = new ContentValues();
                values.put("net", 1);
                contentResolver.update(uri, values, null, null);
                NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
                if (ni != null && ni.getType() == ConnectivityManager.TYPE_MOBILE) {
                    scheduler.updateNetwork(handle, 1);
                }
                finishCommand(command);
                break;
            }
            default:
                break;
        }

    }

    /**
     * Reports success whenever a listener is set; every command path calls this, including ones
     * that changed nothing.
     */
    private void finishCommand(DmCommand cmd) {
        if (cmd.listener != null) {
            cmd.listener.done(cmd, true);
        }
    }

    /**
     * Unless subMsg is 20, the peer is first sent a type-3 message with the task key and current
     * status, plus the two tags when subMsg is 0. Every branch then removes the task from the
     * scheduler, and some add it back.
     */
    private void notifyTaskStatus(int subMsg, DownloadInfo task) {
        if (subMsg != 20) {
            TransferMessage tm = new TransferMessage(1);
            tm.setMessageWithParam(3, AppConfig.getHostAddress(), task.key, task.status);
            if (subMsg == 0) {
                tm.headerMd5 = task.targetTag;
                tm.fileMd5 = task.sourceTag;
            }
            apiProxy.messagePeer(tm.toJson(), task.device);
        }
        switch (subMsg) {
            case 0:
                scheduler.finishTask(task);
                break;
            case 1:
                scheduler.finishTask(task);
                // For subMsg 1 the task is queued again only while NetworkUtil.isFileExisting
                // returns true for its path, so a removed target file ends the task.
                if (NetworkUtil.isFileExisting(task.path)) {
                    scheduler.addTask(task);
                }
                break;
            // These three statuses finish the task and then let updateTaskStatus decide whether to
            // queue it again.
            case 10:
            case 11:
            case 12:
                scheduler.finishTask(task);
                updateTaskStatus(subMsg, task);
                break;

            default:
                scheduler.finishTask(task);
                break;

        }
    }

    /**
     * A peer task is queued again only while its device is still known to the proxy. Any other
     * task waits when there is no network or Wi-Fi is blocked on a Wi-Fi connection; status 10 is
     * then requeued on any network, 11 only on Wi-Fi, and 12 is left stopped.
     */
    private void updateTaskStatus(int status, DownloadInfo task) {

        if (task.isZapya()) {
            DmUserHandle userHandle = apiProxy.findUserByImei(task.device);
            if (userHandle != null) {
                scheduler.addTask(task);
            }
        } else {
            NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
            if (ni == null || (ni.getType() == ConnectivityManager.TYPE_WIFI && AppConfig.isWifiBlocked())) {
                return;
            }
            if (status == 11) {
                if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                    scheduler.addTask(task);
                }
            } else if (status == 10) {
                scheduler.addTask(task);
            }
        }
    }

    private void loadNetworkTasks(int networkType) {
        NetworkInfo ni;
        try {
            ni = connectivityManager.getActiveNetworkInfo();
        } catch (Exception ex) {
            return;
        }
        if (ni == null || (ni.getType() == ConnectivityManager.TYPE_WIFI && AppConfig.isWifiBlocked())) {
            return;
        }
        int network;
        // Picks the network filter from the connection type: on Wi-Fi that is not blocked the
        // filter is 6, on any other active type, such as mobile, it is 4.
        if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
            network = 6;
        } else {
            network = 4;
        }

        // Loads rows matching status filter 3 and the chosen network filter, ordered by orderBy(1,
        // 1), and starts each one through the sub-code 5 path of handleCommand.
        DmTransferManager downloadMgr = new DmTransferManager(contentResolver);
        DmTransferManager.Query baseQuery = new DmTransferManager.Query();
        baseQuery.setFilterByStatus(3);
        baseQuery.setFilterByNetwork(network);
        baseQuery.orderBy(1, 1);
        Cursor cursor = downloadMgr.query(baseQuery, DmTransferManager.DOWNLOAD_CONTENT_URI);
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    DownloadInfo.CursorMapper reader = new DownloadInfo.CursorMapper(cursor);
                    DownloadInfo downloadInfo = reader.toDownloadInfo(context);
                    handleCommand(MSG_LOAD_TASK, 0, downloadInfo);
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Uses the exact-status filter, unlike the other loaders; called with 1 after media is
     * mounted, so only rows with that status are started again.
     */
    private void loadTasksByStatus(int status) {
        DmTransferManager downloadMgr = new DmTransferManager(contentResolver);
        DmTransferManager.Query baseQuery = new DmTransferManager.Query();
        baseQuery.setFilterByAccurateStatus(status);
        baseQuery.orderBy(1, 1);
        Cursor cursor = downloadMgr.query(baseQuery, DmTransferManager.DOWNLOAD_CONTENT_URI);
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    DownloadInfo.CursorMapper reader = new DownloadInfo.CursorMapper(cursor);
                    DownloadInfo downloadInfo = reader.toDownloadInfo(context);
                    handleCommand(MSG_LOAD_TASK, 0, downloadInfo);
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Runs when a peer reconnects and starts its queued rows that pass status filter 3 and network
     * filter 1.
     */
    private void loadTasksByDevice(String ownerId) {
        DmTransferManager downloadMgr = new DmTransferManager(contentResolver);
        DmTransferManager.Query baseQuery = new DmTransferManager.Query();
        baseQuery.setFilterByStatus(3);
        baseQuery.setFilterByDevice(ownerId);
        baseQuery.orderBy(1, 1);
        baseQuery.setFilterByNetwork(1);
        Cursor cursor = downloadMgr.query(baseQuery, DmTransferManager.DOWNLOAD_CONTENT_URI);
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    DownloadInfo.CursorMapper reader = new DownloadInfo.CursorMapper(cursor);
                    DownloadInfo downloadInfo = reader.toDownloadInfo(context);
                    handleCommand(MSG_LOAD_TASK, 0, downloadInfo);
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * The loader is always told the task ended, so a failed thumbnail does not hold a loader slot;
     * only success (sub-code 0) stores the cache path and sets thumbflag to 1 in each waiting
     * task's row and in memory.
     */
    private void handleThumbResult(int subMsg, ThumbTask task) {
        thumbLoader.onDownloadFinished(task);
        if (subMsg == 0) {
            for (DownloadInfo info : task.subTasks) {
                info.thumbCache = task.filePath;
                ContentValues values = new ContentValues();
                values.put("thumbcache", task.filePath);
                values.put("thumbflag", 1);
                contentResolver.update(info.getUri(), values, null, null);
            }
        }
    }

    /**
     * Uses the handler's message pool; with first set the message jumps ahead of everything
     * queued, which submitCommand passes through for urgent commands.
     */
    private void sendMessage(int what, int arg1, int arg2, Object obj, boolean first) {
        Message msg = workerHandler.obtainMessage();
        msg.what = what;
        msg.obj = obj;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        if (first)
            workerHandler.sendMessageAtFrontOfQueue(msg);
        else
            workerHandler.sendMessage(msg);
    }

    /**
     * Used for the connectivity reload so that several broadcasts in a burst each schedule a load
     * only after 3000 ms.
     */
    private void sendMessageDelayed(int what, int arg1, int arg2, Object obj, long delay) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        workerHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Thumbnail results are always queued at the back, behind any pending commands.
     */
    private void postMessage(int what, int subMsg, Object obj) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        msg.arg1 = subMsg;
        msg.arg2 = 0;

        workerHandler.sendMessage(msg);
    }

    /**
     * 添加新的下载任务。
     * @param task 新的DmDownloadTask任务
     * @return 是否添加成功
     */
    public boolean addTask(DmDownloadTask task) {
        // Only a null task or one failing check() is refused here; true means the task was queued,
        // and whether it was stored arrives later through the task's listener as an id and URI or
        // as -1 and null.
        if (task == null || !task.check()) {
            return false;
        }
        sendMessage(MSG_PROCESS_TASK, 0, 0, task, false);
        return true;
    }

    /**
     * Maps external command codes to handleCommand sub-codes: 1 pause, 0 resume, 2 delete, 3
     * delete with data, 4 and 5 network changes to sub-codes 9 and 10. Any other code queues
     * nothing and calls no listener.
     */
    public void submitCommand(DmCommand cmd, boolean front) {
        if (1 == cmd.cmd) {
            sendMessage(MSG_PROCESS_TASK, 1, 0, cmd, front);
        } else if (cmd.cmd == 0) {
            sendMessage(MSG_PROCESS_TASK, 2, 0, cmd, front);
        } else if (2 == cmd.cmd) {
            sendMessage(MSG_PROCESS_TASK, 3, 0, cmd, front);
        } else if (3 == cmd.cmd) {
            sendMessage(MSG_PROCESS_TASK, 4, 0, cmd, front);
        } else if (4 == cmd.cmd) {
            sendMessage(MSG_PROCESS_TASK, 9, 0, cmd, front);
        } else if (5 == cmd.cmd) {
            sendMessage(MSG_PROCESS_TASK, 10, 0, cmd, front);
        }
    }

    /**
     * The what values for WorkerHandler; MSG_LOAD_TASK is an arg1 sub-code of MSG_PROCESS_TASK, so
     * it shares 5 with MSG_PAUSE_ACTIVE without clashing.
     */
    static final int MSG_PROCESS_TASK = 1;
    // sub message of MSG_PROCESS_TASK
    static final int MSG_LOAD_TASK = 5;
    static final int MSG_THUMB = 100;
    static final int MSG_NEW_THUMB = 101;
    static final int MSG_LOAD_PAUSED = 4;
    static final int MSG_PAUSE_ACTIVE = 5;
    static final int MSG_ACTIVE_SCHEDULE = 7;
    static final int MSG_LOAD_DEVICE_TASK = 2;
    static final int MSG_PAUSE_DEVICE_TASK = 3;

    /**
     * Bound to workerThread's looper, so every handler below runs in order on that single thread.
     */
    private class WorkerHandler extends Handler {
        public WorkerHandler(Looper loop) {
            super(loop);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PROCESS_TASK:
                    handleCommand(msg.arg1, msg.arg2, msg.obj);
                    break;
                case MSG_LOAD_DEVICE_TASK:
                    loadTasksByDevice((String) msg.obj);
                    break;
                case MSG_PAUSE_DEVICE_TASK:
                    scheduler.pauseDeviceTasks((String) msg.obj);
                    break;
                // Restarts rows with status 1 once storage is mounted again.
                case MSG_LOAD_PAUSED:
                    loadTasksByStatus(1);
                    break;
                case MSG_PAUSE_ACTIVE:
                    pauseActiveTasks();
                    break;
                case MSG_ACTIVE_SCHEDULE:
                    // open new task if network is active again.
                    loadNetworkTasks(0);
                    break;
                case MSG_THUMB: {
                    ThumbTask task = (ThumbTask) msg.obj;
                    DmLogger.verbose(TAG, "thumb done " + task.url + msg.arg1);
                    handleThumbResult(msg.arg1, task);
                    break;
                }
                case MSG_NEW_THUMB: {
                    ThumbTask task = (ThumbTask) msg.obj;
                    DmLogger.verbose(TAG, "thumb new " + task.url);
                    if (task.url != null) {
                        try {
                            // A thumbnail URL that Java's URL class cannot parse is dropped
                            // without a result, so the loader never sees it.
                            new URL(task.url);
                            thumbLoader.addTask(task);

                        } catch (MalformedURLException ex) {

                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

}
