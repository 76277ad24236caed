/*
 * Serves local files to peer devices over a plain server socket and keeps the upload rows of a
 * content provider in step with each transfer. HostingDaemon accepts sockets and gives each one to
 * an HttpTask thread that runs a MediaHttpConnection, which calls back into querySession and
 * onUpdate. Those callbacks, peer events from the API proxy callback, and DmCommand requests are
 * all posted to one work thread, whose WorkHandler adds and removes live sessions in transfers,
 * writes status through TransferUpdateManager and sends broadcasts. start must run before anything
 * posts to the work handler, and stop tears the daemon, the work thread and the proxy callback
 * down again.
 */
package com.brivanix.sdk.file.hosting;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.brivanix.api.DmCommand;
import com.brivanix.api.DmLinkCallbackAbastract;
import com.brivanix.api.DmPushMessage;
import com.brivanix.api.DmTransferAction;
import com.brivanix.api.DmZapyaApiProxy;
import com.brivanix.sdk.config.AppConfig;
import com.brivanix.sdk.common.log.DmLogger;
import com.brivanix.sdk.common.transfer.DmTransferManager;
import com.brivanix.sdk.file.hosting.SourceCache.CacheEntry;
import com.brivanix.sdk.file.hosting.TransferDb.TransferRecord;
import com.brivanix.sdk.file.model.FileInfoFactory;
import com.brivanix.sdk.file.model.FileInfoFactory.FileInfo;
import com.brivanix.sdk.file.model.MessageCache;
import com.brivanix.sdk.file.model.NetworkUtil;
import com.brivanix.sdk.file.model.TransferMessage;
import com.brivanix.sdk.file.provider.TransferUpdateManager;
import com.brivanix.sdk.user.client.DmUserHandle;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FileHostingService implements TransferCallback {

    /**
     * Message codes for WorkHandler; sendCommand posts cmd.cmd directly as msg.what, so a
     * DmCommand only has an effect when its cmd equals one of these codes handled in the switch.
     */
    private final static int CMD_REMOVE_UPLOADS = 2;
    private final static int CMD_CANCEL_DEVICE = 103;
    private final static int CMD_FS_METHOD = 104;
    private final static int CMD_PAUSE_DEVICE = 105;
    private final static int CMD_HTTP_QUERY = 106;
    private final static int CMD_HTTP_UPDATE = 107;
    private final static int CMD_HTTP_FINISH = 108;

    /**
     * context, workThread and workHandler stay null until start, so sendWorkMessage or sendCommand
     * called earlier throws NullPointerException.
     */
    private Context context;
    private Handler workHandler;
    private HandlerThread workThread;
    private HostingDaemon daemon = null;
    private TransferUpdateManager uploadProvider;
    private DmZapyaApiProxy apiProxy;

    /**
     * Counts overlapping sessions per record id for sendTransferBroadcast; the get-then-put
     * sequences run under synchronized(refCounts) because they are not atomic even on a
     * ConcurrentHashMap.
     */
    private ConcurrentHashMap<Long, Integer> refCounts = new ConcurrentHashMap<Long, Integer>();
    /**
     * Live sessions; the work thread adds one on CMD_HTTP_QUERY and removes it on CMD_HTTP_FINISH,
     * and the cancel, update and remove paths scan it to reach open connections.
     */
    private LinkedList<TransferRecord> transfers = new LinkedList<TransferRecord>();

    public FileHostingService(DmZapyaApiProxy proxy, TransferUpdateManager updateMgr) {
        apiProxy = proxy;
        uploadProvider = updateMgr;
    }

    /**
     * Runs on whatever thread the proxy calls it on, so each handler only validates input and
     * defers the real work to the work thread.
     */
    private DmLinkCallbackAbastract callback = new DmLinkCallbackAbastract() {

        @Override
        public void userUpdate(DmUserHandle user, int operationType) {
            if (user == null || daemon == null) {
                return;
            }

            if (daemon == null) {
                return;
            }

            if (user.getUserProfile() == null) {
                return;
            }
            // operationType 1 pauses and 2 cancels uploads for the user's IMEI; any other value is
            // ignored.
            if (operationType == 1) {
                sendWorkMessage(CMD_PAUSE_DEVICE, user.getUserProfile().getImei(), 0);
            } else if (operationType == 2) {
                sendWorkMessage(CMD_CANCEL_DEVICE, user.getUserProfile().getImei(), 0);
            }
        }

        @Override
        public void onFspMessaged(String message) {
            TransferMessage msg = TransferMessage.fromJson(message);
            if (msg == null) {
                return;
            }
            // Only parseable messages with tag 1 reach handleFspMessage.
            if (msg.getTag() != 1) {
                return;
            }

            sendWorkMessage(CMD_FS_METHOD, msg, 0);
        }
    };

    /**
     * Synchronized together with the daemon check, this makes a second start a no-op while the
     * daemon exists.
     */
    synchronized public void start(Context ctx) {
        if (daemon != null) {
            return;
        }
        context = ctx.getApplicationContext();
        apiProxy.registerCallback(callback);
        workThread =
                new HandlerThread("DmLocalFileHosting-workThread");
        workThread.start();
        workHandler = new WorkHandler(workThread.getLooper());
        if (daemon != null) {
            daemon.stop();
        }
        // The daemon binds its socket on its own thread, so the listen port is published to
        // AppConfig some time after start returns.
        daemon = new HostingDaemon(ctx);
        if (daemon != null) {
            daemon.start();
        }
    }

    /**
     * Clears daemon so a later start builds a new work thread and daemon; once the looper has
     * quit, messages posted to the old handler are not delivered.
     */
    public void stop() {
        if (daemon != null) {
            daemon.stop();
        }
        daemon = null;
        if (workThread != null) {
            workThread.quit();
        }
        apiProxy.unregisterCallback(callback);
        uploadProvider.stop();
    }

    /**
     * Returns true only for the first holder of an id: acquire(5) on an empty map stores 1 and
     * returns true, a second acquire(5) stores 2 and returns false.
     */
    private boolean acquire(long id) {
        boolean isNew = true;
        synchronized (refCounts) {
            if (refCounts.containsKey(id)) {
                int count = refCounts.get(id);
                refCounts.put(id, count + 1);
                isNew = false;
            } else {
                refCounts.put(id, 1);
            }
        }
        return isNew;
    }

    /**
     * Returns true when the last holder leaves or the id was never counted: with a count of 2,
     * release returns false and leaves 1, and the next release removes the entry and returns true.
     */
    private boolean release(long id) {

        synchronized (refCounts) {
            if (refCounts.containsKey(id)) {
                int count = refCounts.get(id);
                if (count > 1) {
                    refCounts.put(id, count - 1);
                    return false;
                } else {
                    refCounts.remove(id);
                }
            }

            return true;
        }
    }

    /**
     * For the HTTP messages arg1 carries the record status, which WorkHandler writes into the
     * status column.
     */
    private void sendWorkMessage(final int what, Object obj, int arg1) {
        Message msg = workHandler.obtainMessage(what, arg1, 0, obj);
        workHandler.sendMessage(msg);
    }

    // flag 0: a transfer was started, otherwise it has finished
    private void sendTransferBroadcast(int flag, TransferRecord uploadInfo) {
        // With broadcasts enabled, overlapping connections for one record produce a single start
        // broadcast (first acquire) and a single finish broadcast (last release); a record whose
        // sourceEntry is a CacheEntry also carries that entry's url as subc_id.
        if (AppConfig.broadcastEnabled) {
            if (flag == 0) {
                if (!acquire(uploadInfo.recordId)) {
                    return;
                }
            } else {
                if (!release(uploadInfo.recordId)) {
                    return;
                }
            }
            Intent intent = new Intent();
            intent.setAction(DmTransferAction.TRANSFER_UPLOAD_ACTION);
            intent.putExtra("id", uploadInfo.recordId);
            intent.putExtra("status", uploadInfo.status);
            intent.putExtra("flag", flag);
            intent.putExtra("device", uploadInfo.device);
            if (uploadInfo.sourceEntry != null && uploadInfo.sourceEntry instanceof CacheEntry) {
                CacheEntry csi = (CacheEntry) uploadInfo.sourceEntry;
                intent.putExtra("subc", true);
                intent.putExtra("subc_id", csi.url);
            }
            context.sendBroadcast(intent);
        }
    }

    /**
     * Returns the FileInfo even when the target user is unknown; a transfer row is only ensured
     * when findUserByImei finds the user.
     */
    public FileInfo pushFile(DmPushMessage pushMessage, String toDevId) {

        FileInfo info = FileInfoFactory.getFileInfo(context, pushMessage, toDevId);
        if (info != null) {
            DmUserHandle user = apiProxy.findUserByImei(toDevId);
            String nickname = null;
            if (user != null) {
                nickname = user.getUserProfile().getDisplayName();
                TransferDb.ensureRecord(context, info, toDevId, nickname);
            }

        }

        return info;
    }

    /**
     * Bundles several push messages into one folder-type entry backed by a MessageCache; with no
     * title the name is the current time as yyyyMMdd_hhmmss, where hh is the 12-hour clock.
     */
    public FileInfo pushFiles(List<DmPushMessage> contents, String toDevId, String title) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.category = "folder";
        fileInfo.subtype = "dir";

        MessageCache mscFile = new MessageCache();
        mscFile.create();
        mscFile.addMessages(contents);
        if (title != null) {
            fileInfo.title = title;
        } else {
            fileInfo.title = DateFormat.format("yyyyMMdd_hhmmss", new Date()).toString();
        }
        fileInfo.size = mscFile.getTotalSize();
        fileInfo.identifier = "";
        fileInfo.path = "";

        long id = -1;
        String nickname = null;
        DmUserHandle user = apiProxy.findUserByImei(toDevId);
        if (user != null) {
            nickname = user.getUserProfile().getDisplayName();
            id = TransferDb.createRecord(context, fileInfo, toDevId, nickname);
            // Once a record exists, url, _key, path and thumb are all rewritten to the record id
            // and the cache file is renamed to it, which is how removeUploads later opens the
            // cache by id; if no user or no id, identifier and path stay empty but the cache is
            // still committed.
            if (id != -1) {
                ContentValues values = new ContentValues();
                values.put("url", String.valueOf(id));
                values.put("_key", String.valueOf(id));
                values.put("path", String.valueOf(id));
                values.put("thumb", String.valueOf(id));
                getResolver().update(Uri.withAppendedPath(DmTransferManager.UPLOAD_CONTENT_URI, String.valueOf(id)), values, null, null);
                mscFile.resetCacheFile(String.valueOf(id));
                fileInfo.identifier = String.valueOf(id);
                fileInfo.path = String.valueOf(id);
            }
        }
        mscFile.commit();

        return fileInfo;
    }


    /**
     * isFirst puts the command ahead of queued progress and query messages instead of behind them.
     */
    public void sendCommand(DmCommand cmd, boolean isFirst) {
        Message msg = workHandler.obtainMessage();
        msg.what = cmd.cmd;
        msg.obj = cmd;
        if (isFirst) {
            workHandler.sendMessageAtFrontOfQueue(msg);
        } else {
            workHandler.sendMessage(msg);
        }
    }

    private class WorkHandler extends Handler {
        public WorkHandler(Looper looper) {
            super(looper);
        }


        @Override
        public void handleMessage(Message msg) {
            // Every case runs on the single work thread, so the handler's own reads and writes of
            // transfers happen one at a time.
            switch (msg.what) {
                case CMD_REMOVE_UPLOADS:
                    DmCommand command = (DmCommand) msg.obj;
                    // Commands from sendCommand tell the peers (remoteStatus true); the listener
                    // is told success even when handles is null.
                    if (command.handles != null) {
                        removeUploads(command.handles, true);
                    }
                    if (command.listener != null) {
                        command.listener.done(command, true);
                    }
                    break;
                case CMD_CANCEL_DEVICE:
                    cancelDevice((String) msg.obj);
                    break;
                case CMD_PAUSE_DEVICE:
                    pauseDevice((String) msg.obj);
                    break;
                case CMD_FS_METHOD:
                    TransferMessage transferMessage = (TransferMessage) msg.obj;
                    handleFspMessage(transferMessage);
                    break;
                case CMD_HTTP_QUERY:
                    transfers.add((TransferRecord) msg.obj);
                    sendTransferBroadcast(0, (TransferRecord) msg.obj);
                    break;
                case CMD_HTTP_UPDATE:
                    TransferRecord update = (TransferRecord) msg.obj;
                    // Sessions flagged cancelled skip the write so a status set by cancel or
                    // remove is not overwritten by late progress.
                    if (!update.cancelled) {
                        ContentValues values = new ContentValues();
                        values.put("status", msg.arg1);
                        values.put("currentbytes", update.currentBytes);
                        values.put("elapse", update.elapsedTime);
                        uploadProvider.enqueue(values, DmTransferManager.UPLOAD_CONTENT_URI, update.recordId);
                    }
                    break;
                case CMD_HTTP_FINISH:
                    TransferRecord quit = (TransferRecord) msg.obj;
                    // The finish broadcast is sent before the cancelled check so cancelled
                    // sessions still release their refCounts entry.
                    sendTransferBroadcast(1, quit);
                    if (!quit.cancelled) {
                        ContentValues values = new ContentValues();
                        values.put("status", msg.arg1);
                        // A currentBytes of -1 leaves the stored byte count untouched.
                        if (quit.currentBytes != -1) {
                            values.put("currentbytes", quit.currentBytes);
                        }
                        values.put("elapse", quit.elapsedTime);
                        uploadProvider.enqueue(values, DmTransferManager.UPLOAD_CONTENT_URI, quit.recordId);
                    }
                    transfers.remove(quit);
                    // Dropping the connection reference lets the finished connection be collected
                    // even if the record object is still held elsewhere.
                    quit.connection = null;
                    break;

            }

        }
    }

    private ContentResolver getResolver() {
        return context.getContentResolver();
    }

    /**
     * With param 0 and a non-empty fileMd5, first stores the header and file hashes as bytes on
     * the rows matching device and key; then takes the first matching row whose status is not 0
     * and applies command 2 (delete locally without messaging peers) or command 3 (set status to
     * param).
     */
    private void handleFspMessage(TransferMessage transferMessage) {
        String device = transferMessage.getDevice();
        String key = transferMessage.getKey();

        if (transferMessage.getParam() == 0) {
            if (!TextUtils.isEmpty(transferMessage.fileMd5)) {
                ContentValues values = new ContentValues();
                values.put("hmd5", transferMessage.headerMd5.getBytes());
                values.put("md5", transferMessage.fileMd5.getBytes());
                getResolver().update(DmTransferManager.UPLOAD_CONTENT_URI, values, "device=? AND _key=?", new String[]{device, key});
            }
        }

        String queryClause = "device=? AND _key=? AND status!=?";
        String[] projection = {"_id"};
        String[] selectionArgs = {device, key, Integer.toString(0)};
        Cursor cursor = getResolver().query(DmTransferManager.UPLOAD_CONTENT_URI, projection, queryClause, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() == 0) {
                    return;
                }
                cursor.moveToFirst();
                int idColumn = cursor.getColumnIndex("_id");
                long idNum = cursor.getLong(idColumn);
                if (-1 == idNum) {
                    return;
                }

                switch (transferMessage.getCommand()) {
                    case 2:
                        long[] handles = new long[1];
                        handles[0] = idNum;
                        removeUploads(handles, false);
                        break;
                    case 3:
                        int status = transferMessage.getParam();
                        updateStatus(idNum, status);
                        break;
                }

            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Tries queryRecord with last argument 1, then 3, 2 and 4, keeping the first result whose
     * recordId is not -1; if all four miss, the connection gets null.
     */
    @Override
    public Object querySession(MediaHttpConnection connection) {
        TransferRecord uploadInfo = TransferDb.queryRecord(context, connection.mediaType, connection.userId, connection.mediaKey, 1);
        if (uploadInfo.recordId == -1) {
            uploadInfo = TransferDb.queryRecord(context, connection.mediaType, connection.userId, connection.mediaKey, 3);
            if (uploadInfo.recordId == -1) {
                uploadInfo = TransferDb.queryRecord(context, connection.mediaType, connection.userId, connection.mediaKey, 2);
                if (uploadInfo.recordId == -1) {
                    uploadInfo = TransferDb.queryRecord(context, connection.mediaType, connection.userId, connection.mediaKey, 4);
                    if (uploadInfo.recordId == -1) {
                        return null;
                    }
                }
            }
        }

        // createTime marks the start of the first interval that onUpdate adds to elapsedTime.
        uploadInfo.threadId = Thread.currentThread().getId();
        uploadInfo.connection = connection;
        uploadInfo.createTime = System.currentTimeMillis();

        // For app transfers the package named by mediaKey is looked up and its version code
        // matched in SourceCache; any failure, such as an uninstalled package, leaves sourceEntry
        // as returned by queryRecord.
        if (connection.mediaType.equalsIgnoreCase("app")) {
            try {
                PackageManager pm = context.getPackageManager();
                ApplicationInfo info = pm.getApplicationInfo(connection.mediaKey, 0);
                String pkgName = info.packageName;
                PackageInfo pinfo = pm.getPackageInfo(pkgName, 0);
                CacheEntry matchCsi = SourceCache.getInstance().findEntry(pkgName, pinfo.versionCode);
                uploadInfo.sourceEntry = matchCsi;
            } catch (Exception ignore) {

            }
        }

        sendWorkMessage(CMD_HTTP_QUERY, uploadInfo, uploadInfo.status);
        return uploadInfo;
    }

    /**
     * Adds the time since the previous call to elapsedTime and restarts the interval: createTime
     * 1000, a call at 1400 adds 400, a call at 1900 adds 500, giving 900.
     */
    @Override
    public void onUpdate(int stage, long bytesSent, Object session) {
        TransferRecord uploadInfo = (TransferRecord) session;
        uploadInfo.currentBytes = bytesSent;
        uploadInfo.elapsedTime += System.currentTimeMillis() - uploadInfo.createTime;
        uploadInfo.createTime = System.currentTimeMillis();
        // Stage 0 is progress; stage 1 finishes with STATUS_SUCCESS and any other stage finishes
        // with STATUS_PENDING, both going through CMD_HTTP_FINISH.
        if (stage == 0) {
            uploadInfo.status = DmTransferManager.STATUS_RUNNING;
            sendWorkMessage(CMD_HTTP_UPDATE, uploadInfo, uploadInfo.status);
        } else {
            uploadInfo.status = stage == 1 ? DmTransferManager.STATUS_SUCCESS : DmTransferManager.STATUS_PENDING;
            sendWorkMessage(CMD_HTTP_FINISH, uploadInfo, uploadInfo.status);
        }
    }


    /**
     * Run once by the daemon thread before accepting connections; rows with status 8 or 9 are set
     * to 12.
     */
    private void resetUploadingStatus() {

        ContentValues values = new ContentValues();
        values.put("status", 12);
        String where = "status=? OR status=?";

        String[] arg = {Integer.toString(8),
                Integer.toString(9)};
        getResolver().update(DmTransferManager.UPLOAD_CONTENT_URI, values, where, arg);

    }

    /**
     * Only changes rows in the provider (status 12 to 8 for this device); live connections keep
     * running.
     */
    public void pauseDevice(String device) {
        ContentValues values = new ContentValues();
        values.put("status", 8);
        String where = "status=? AND device=?";

        String[] arg = {Integer.toString(12),
                device};
        getResolver().update(DmTransferManager.UPLOAD_CONTENT_URI, values, where, arg);
    }

    /**
     * Live sessions for the device are flagged cancelled, their rows are queued to status 12 and
     * their connections cancelled; afterwards stored rows of that device with status 8 are also
     * set to 12 directly.
     */
    public void cancelDevice(String device) {
        ContentValues values = new ContentValues();
        values.put("status", 12);

        for (TransferRecord info : transfers) {
            if (info.device.equals(device)) {
                info.cancelled = true;
                uploadProvider.enqueue(values, DmTransferManager.UPLOAD_CONTENT_URI, info.recordId);
                MediaHttpConnection conn = (MediaHttpConnection) info.connection;
                if (conn != null) {
                    conn.cancel();
                }
            }
        }


        String where = "status=? AND device=?";

        String[] arg = {Integer.toString(8),
                device};
        getResolver().update(DmTransferManager.UPLOAD_CONTENT_URI, values, where, arg);

    }

    /**
     * Flags and cancels every live session of the record before queuing the new status, so later
     * progress for it is not written; always returns true.
     */
    public boolean updateStatus(long handle, int status) {

        ContentValues values = new ContentValues();
        values.put("status", status);
        for (TransferRecord info : transfers) {
            if (info.recordId == handle) {
                info.cancelled = true;
                MediaHttpConnection conn = (MediaHttpConnection) info.connection;
                if (conn != null) {
                    conn.cancel();
                }
            }
        }

        uploadProvider.enqueue(values, DmTransferManager.UPLOAD_CONTENT_URI, handle);


        return true;
    }

    /**
     * Works in three passes: cancel live sessions and notify their peers from the in-memory
     * record, notify peers of the remaining ids from the provider, then discard caches and delete
     * rows for every handle; it always returns true, and an empty array does nothing.
     */
    public boolean removeUploads(long[] handle, boolean remoteStatus) {


        Set<Long> ids = new HashSet<Long>();
        for (int i = 0; i < handle.length; i++) {
            TransferRecord uploadInfo = null;

            // If several live sessions share the id, all are cancelled and the last one found
            // supplies the key and device for the peer message.
            for (TransferRecord info : transfers) {
                if (info.recordId == handle[i]) {
                    uploadInfo = info;
                    info.cancelled = true;
                    MediaHttpConnection conn = (MediaHttpConnection) info.connection;
                    if (conn != null) {
                        conn.cancel();
                    }
                }
            }

            if (uploadInfo != null) {
                TransferMessage transferMessage = new TransferMessage(0);
                transferMessage.setMessage(2, AppConfig.getHostAddress(), uploadInfo.key);
                transferMessage.setTitle(uploadInfo.title);
                if (remoteStatus) {
                    apiProxy.messagePeer(transferMessage.toJson(), uploadInfo.device);
                }
            } else {
                ids.add(handle[i]);
            }

        }

        String[] projection = {"_id", "_key", "device"};
        String whereClause;
        if (ids.size() > 0) {
            // Ids are split into IN lists of at most 100 so each query stays within SQL argument
            // limits; rows with status 0 get no peer message.
            String[] whereIds = NetworkUtil.splitIdList(ids, 100);
            for (String idsClause : whereIds) {
                whereClause = "status!=0 AND _id IN (" + idsClause + ")";
                DmLogger.debug("DmFileHostingService", "sql=" + whereClause);
                Cursor cursor = getResolver().query(DmTransferManager.UPLOAD_CONTENT_URI, projection, whereClause, null, null);
                if (cursor != null) {
                    try {
                        // On an empty cursor moveToFirst fails and isAfterLast is true, so the
                        // loop sends nothing.
                        cursor.moveToFirst();
                        int keyColumn = cursor.getColumnIndex("_key");
                        int deviceColumn = cursor.getColumnIndex("device");
                        // One TransferMessage is reused for every row, with setMessage replacing
                        // the key each time.
                        TransferMessage transferMessage = new TransferMessage(0);
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            String key = cursor.getString(keyColumn);
                            String device = cursor.getString(deviceColumn);
                            transferMessage.setMessage(2, AppConfig.getHostAddress(), key);
                            if (remoteStatus) {
                                apiProxy.messagePeer(transferMessage.toJson(), device);
                            }
                            cursor.moveToNext();
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        }

        ids.clear();

        if (handle.length > 0) {
            for (long handleId : handle) {
                Long id = handleId;
                ids.add(id);
                MessageCache cacheFile = new MessageCache();
                cacheFile.openCache(String.valueOf(id));
                cacheFile.discard();
            }
            // Every handle is deleted here, whether or not it was live or found by the query
            // above.
            String[] whereIds = NetworkUtil.splitIdList(ids, 100);
            for (String idsClause : whereIds) {
                whereClause = "_id IN (" + idsClause + ")";
                getResolver().delete(DmTransferManager.UPLOAD_CONTENT_URI, whereClause, null);


            }

            return true;

        } else {
            return true;
        }


    }


    /**
     * Owns the listening socket and one accept thread; each accepted socket is passed to its own
     * HttpTask.
     */
    public class HostingDaemon implements Runnable {
        private Thread thread = null;
        private ServerSocket serverSocket = null;
        private Context context = null;
        /**
         * Cleared by stop; the loop also stops when its thread is interrupted.
         */
        boolean running;

        public HostingDaemon(Context ctx) {
            running = true;
            context = ctx;
        }

        /**
         * Binds port 9876 on all interfaces with address reuse so a quick restart can rebind; the
         * 5-second accept timeout lets the loop recheck running. On any failure the socket is
         * closed and false returned.
         */
        private boolean bindServer() {
            try {
                serverSocket = new ServerSocket();
                serverSocket.setReuseAddress(true);
                serverSocket.bind(new InetSocketAddress("0.0.0.0", 9876));
                DmLogger.debug("DmFileHostingService", "DmFileHostingDaemon new serversocket: "
                        + serverSocket);
                serverSocket.setSoTimeout(5000);

                return true;
            } catch (final UnknownHostException e) {
                DmLogger.error("DmFileHostingService", "deamon server socket can't create");
            } catch (BindException e) {
                DmLogger.error("DmFileHostingService", "BindException initializing server", e);
            } catch (IOException e) {
                DmLogger.error("DmFileHostingService", "IOException initializing server", e);
            }
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    DmLogger.debug("DmFileHostingService", e.getMessage());
                }
            }
            return false;
        }

        /**
         * Port 0 lets the system pick a free port; returns that port, or 0 when creation failed.
         * No accept timeout is set on this socket.
         */
        private int bindEphemeralPort() {
            try {
                serverSocket = new ServerSocket(0, 0,
                        InetAddress.getByAddress(new byte[4]));
            } catch (UnknownHostException e) {
                DmLogger.debug("DmFileHostingService", e.getMessage());
            } catch (IOException e) {
                DmLogger.debug("DmFileHostingService", e.getMessage());
            }
            return (serverSocket != null) ? serverSocket.getLocalPort() : 0;
        }

        public void start() {
            thread = new Thread(this, "DmFileHostingDaemon");
            thread.start();
        }

        /**
         * Interrupting the thread does not unblock accept; closing the socket does, making accept
         * throw so the loop sees running false and exits.
         */
        public void stop() {
            running = false;
            if (thread != null) {
                thread.interrupt();
                thread = null;
            }
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                    serverSocket = null;
                } catch (IOException e) {
                    DmLogger.debug("DmFileHostingService", e.getMessage());
                }
            }

        }

        @Override
        public void run() {
            Looper.prepare();
            // The fixed port is published as 0 and a fallback socket as its real port number, so
            // readers of AppConfig see two different cases.
            if (!bindServer()) {
                int port = bindEphemeralPort();
                AppConfig.setLocalListenPort(port);

            } else {
                AppConfig.setLocalListenPort(0);
            }
            resetUploadingStatus();
            while (running && !Thread.interrupted()) {
                try {
                    // A failed bind on both paths leaves a null or closed socket, which ends the
                    // loop instead of spinning.
                    if (null == serverSocket || serverSocket.isClosed()) {
                        DmLogger.error("DmFileHostingService",
                                "local host server socket can't be created");
                        break;
                    }

                    Socket socket = serverSocket.accept();
                    if (socket != null) {
                        // Each client socket gets a 3-second read timeout; userKnown is true only
                        // when the remote IP matches a user the proxy knows.
                        socket.setSoTimeout(3000);
                        // find out which peer it comes from
                        InetAddress iaddr = socket.getInetAddress();
                        String remoteAddr = iaddr.getHostAddress();

                        DmUserHandle user = apiProxy.findUserByIpAddress(remoteAddr);
                        boolean userKnown = (null != user);
                        HttpTask task = new HttpTask(context, socket, userKnown);
                        task.start();
                    }
                } catch (SocketTimeoutException e) {

                } catch (Exception e) {
                    DmLogger.error("DmFileHostingService", "Error connecting to client", e);
                }
            }
            DmLogger.debug("DmFileHostingService", "Proxy interrupted. Shutting down.");
        }


    }

    /**
     * Runs one connection on its own thread and keeps AppConfig's connection count raised for as
     * long as handle runs.
     */
    class HttpTask implements Runnable {
        private MediaHttpConnection connection;
        private boolean userKnown;
        private Thread thread;

        public HttpTask(Context ctx, Socket sock, boolean userKnown) {
            connection = new MediaHttpConnection(sock, ctx, FileHostingService.this);
            this.userKnown = userKnown;
            thread = new Thread(this, "DmHttpThread");
        }

        public void start() {
            thread.start();
        }

        @Override
        public void run() {
            AppConfig.changeConnectionCount(1);
            connection.handle(userKnown);
            AppConfig.changeConnectionCount(-1);
        }

    }

}
