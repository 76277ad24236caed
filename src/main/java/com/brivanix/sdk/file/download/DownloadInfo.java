/*
 * Holds one download record read from a content-provider row, and drives its transfer and cleanup.
 * CursorMapper fills every field from the cursor's current row and builds uri from downloadId.
 * start hands the record to a DirDownloadTask or a DownloadThread, and pause, stop and cancel
 * change state and abort the shared request. Status changes are written back to the row through
 * uri, and sendStatusBroadcast reports them as an Intent.
 */
package com.brivanix.sdk.file.download;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.net.Uri;

import com.brivanix.api.DmTransferAction;
import com.brivanix.sdk.common.log.DmLogger;
import com.brivanix.sdk.common.transfer.DmTransferManager;
import com.brivanix.sdk.config.AppConfig;
import com.brivanix.sdk.file.model.NetworkUtil;

import java.io.File;

import org.apache.http.client.methods.HttpGet;

public class DownloadInfo {

    public String category;
    public String device;
    private Context context;
    public Uri uri;
    /**
     * Raw network code; isZapya and resolveNetworkType both read it.
     */
    public int network = 0;
    /**
     * 1 marks a directory download, which changes both the worker chosen in start and how
     * deleteDownload removes files.
     */
    public long isDirectory = 0;
    public String fileSeq = "";
    public long fileSeqTotalBytes = 0;
    public long fileSeqCurrentBytes = 0;

    /**
     * Reset to 0 by start; pause, stop and cancel each write their own code under the object's
     * lock.
     */
    public int state = 0;

    /**
     * Volatile so a start call on another thread sees the current value.
     */
    public volatile boolean running = false;

    public String apkInfo;

    private DownloadInfo(Context context){
        this.context =context;
    }

    public boolean isZapya(){
        return DmTransferManager.isZapyaNetwork(network);
    }

    /**
     * Returns false and does nothing if the record is already running. The provider row is updated
     * only when status actually changes. state and request are cleared before the worker is built,
     * so a pause code or aborted request from the last run does not carry over.
     */
    boolean start(DownloadCallback cb){
        boolean started=false;
        if(!running) {
            if(status!=DmTransferManager.STATUS_RUNNING){
                status = DmTransferManager.STATUS_RUNNING;
                ContentValues values = new ContentValues();
                values.put("status", status);
                context.getContentResolver().update(getUri(), values, null, null);
            }
            state=0;
            request=null;
            running=true;
            started=true;
            if(isDirectory==1)
                new DirDownloadTask(context, this, cb);
            else
                new DownloadThread(context, this, cb);
        }
        return started;
    }

    int resolveNetworkType(){
        return NetworkUtil.resolveNetworkType(network, device, context);
    }

    /**
     * Skips the provider write when the status is unchanged, so repeated calls with one value cost
     * nothing.
     */
    void setStatus(int newStatus){
        if(status!=newStatus) {
            status = newStatus;
            ContentValues values = new ContentValues();
            values.put("status", status);
            context.getContentResolver().update(getUri(), values, null, null);
        }
    }

    public void pause(){
        // Locks this object, so the state code and abort are set together against other holders of
        // the lock. Aborting the HttpGet ends its in-flight connection; with no request set, only
        // state changes.
        synchronized(this){
            state=1;
            if(request!=null)
                request.abort();
        }
    }

    public void cancel(){
        synchronized(this){
            state=5;
            if(request!=null)
                request.abort();
        }
    }

    public void stop(){
        synchronized(this){
            state=4;
            if(request!=null)
                request.abort();
        }
    }

    public Uri getUri(){
        return uri;
    }
    public int status;
    public int priority;

    public long currentBytes;
    public long totalBytes;
    public long createTime;
    public long downloadId;
    public String title;
    public String url;
    public long lastMod;
    /**
     * Set while a transfer is in flight; pause, stop and cancel abort it, and start clears it.
     */
    public HttpGet request;

    public long elapse;
    public String targetTag;
    public String path;
    public String thumb;
    public String thumbCache;
    public String sourceTag;

    public String key;
    public int thumbFlag;


    public byte[] md5;

    /**
     * Depth-first: children are removed before their parent. It stops at the first child that
     * fails, logs it and returns false, leaving the rest in place. An empty directory or a plain
     * file goes straight to delete.
     */
    public boolean deleteRecursive(File dir) {
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            for (File child : children) {
                boolean success = deleteRecursive(child);
                if (!success) {
                    DmLogger.debug("DmDownloadInfo","delete error: " + child.getAbsolutePath());
                    return false;
                }
            }
        }
        return dir.delete();
    }


    public void deleteDownload() {
        // For a single file, both the finished path and its ".dm" partial file are removed. Each
        // delete result is ignored.
        if (currentBytes >= 0) {
            if (isDirectory == 0) {
                File tempFile = new File(path + ".dm");
                tempFile.delete();

                File file = new File(path);
                file.delete();
            } else {
                File dir=new File(path);
                deleteRecursive(dir);
            }
        }
    }

    public void deleteTempFile(){
        // Leaves the ".dm" partial file in place while status is 0.
        if(status!=0) {
                File tempFile = new File(path + ".dm");
                tempFile.delete();
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into an int by XOR of its halves: id 5 gives 31*1+5 = 36, and id
        // 2^32+1 gives high 1 XOR low 1 = 0, so 31.
        result = prime * result + (int) (downloadId ^ (downloadId >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DownloadInfo other = (DownloadInfo) obj;
        // Identity rests on downloadId alone, matching hashCode, so two records loaded for the
        // same row compare equal.
        if (downloadId != other.downloadId)
            return false;
        return true;
    }


    public void sendStatusBroadcast(int flag) {
        // Nothing is sent while broadcasting is off in AppConfig.
        if(AppConfig.broadcastEnabled){
            Intent intent = new Intent();
            intent.setAction(DmTransferAction.TRANSFER_DOWNLOAD_ACTION);
            intent.putExtra("id", downloadId);
            intent.putExtra("flag", flag);
            intent.putExtra("device", device);
            intent.putExtra("status", status);
            intent.putExtra("category", category);
            // The elapsed time, path and optional APK info are added only for flag 1 with status
            // 0.
            if (flag == 1 && status == 0) {
                intent.putExtra("time", elapse);
                intent.putExtra("path", path);
                if (apkInfo!=null) {
                    intent.putExtra("apk_info", apkInfo);
                }
            }

            context.sendBroadcast(intent);
        }
    }

    public static class CursorMapper{
        private Cursor cursor;
        public CursorMapper(Cursor c){
            cursor=c;
        }

        /**
         * Reads whatever row the cursor is positioned on; each column is looked up by name with
         * getColumnIndexOrThrow, so a missing column throws IllegalArgumentException.
         */
        public DownloadInfo toDownloadInfo(Context context){
            DownloadInfo info=new DownloadInfo(context);
            populate(info);
            return info;
        }

        private void populate(DownloadInfo info) {
            info.downloadId=readLong("_id");
            // Each string read passes the field's current value so readString can keep an equal
            // instance. On a new record every string field is still null, except fileSeq, which
            // starts as "".
            info.category=readString(info.category, "category");
            info.currentBytes=readLong("currentbytes");
            info.createTime=readLong("createtime");
            info.device=readString(info.device, "device");
            info.url=readString(info.url, "url");
            info.lastMod=readLong("lastmod");
            info.path=readString(info.path, "path");
            info.status=readInteger("status");
            info.totalBytes=readLong("totalbytes");
            info.thumb=readString(info.thumb, "thumb");
            info.thumbCache=readString(info.thumbCache, "thumbcache");

            info.elapse=readLong("elapse");
            info.title=readString(info.title, "title");
            // The row's own uri, built from its id, is the one start and setStatus update.
            info.uri= ContentUris.withAppendedId(DmTransferManager.DOWNLOAD_CONTENT_URI, info.downloadId);

            info.md5=readBlob("md5");
            info.key=readString(info.key, "_key");
            info.network=readInteger("net");
            info.priority=readInteger("priority");
            info.thumbFlag=readInteger("thumbflag");
            info.isDirectory=readInteger("isdir");
            info.fileSeq=readString(info.fileSeq, "fileseq");
            info.fileSeqTotalBytes=readLong("fileseq_totalbytes");
            info.fileSeqCurrentBytes=readLong("fileseq_currentbytes");
            info.apkInfo=readString(info.apkInfo, "apkinfo");
        }

        private CharArrayBuffer oldBuffer;
        private CharArrayBuffer newBuffer;
        // reuses the previous string when the column value is unchanged
        private String readString(String old, String col){
            int index=cursor.getColumnIndexOrThrow(col);
            String str=old;
            // With no previous value there is nothing to compare, so the column is read directly.
            if(old==null){
                str=cursor.getString(index);
            }else{
                if(newBuffer==null){
                    newBuffer=new CharArrayBuffer(128);
                }
                // newBuffer is reused across calls.
                cursor.copyStringToBuffer(index, newBuffer);
                final int size = newBuffer.sizeCopied;
                // Different lengths mean a different value with no char scan: old "ab" against a
                // 3-char column gives a new String.
                if (size != old.length()) {
                    str = new String(newBuffer.data, 0, size);
                } else {
                    if (oldBuffer == null || oldBuffer.sizeCopied < size) {
                        oldBuffer = new CharArrayBuffer(size);
                    }
                    char[] oldArray = oldBuffer.data;
                    char[] newArray = newBuffer.data;
                    // oldBuffer holds old's chars so both values can be compared as arrays.
                    old.getChars(0, size, oldArray, 0);
                    // still need to check array contents
                    for (int i = size - 1; i >= 0; i--) {
                        // Example: old "abc" and column "abd" have size 3; index 2 holds 'c'
                        // against 'd', so a new "abd" is returned at once.
                        if (oldArray[i] != newArray[i]) {
                            str = new String(newArray, 0, size);
                            return str;
                        }
                    }
                    // Every char matched, so the existing instance is returned.
                    str = old;
                }

            }


            return str;
        }
        private Integer readInteger(String col){
            return cursor.getInt(cursor.getColumnIndexOrThrow(col));
        }
        private Long readLong(String col){
            return cursor.getLong(cursor.getColumnIndexOrThrow(col));
        }

        private byte[] readBlob(String col){
            return cursor.getBlob(cursor.getColumnIndexOrThrow(col));
        }
    }
}
