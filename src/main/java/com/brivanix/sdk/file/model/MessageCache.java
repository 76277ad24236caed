/*
 * Stores push messages in an on-disk cache file of Base64 lines followed by an index table, and
 * reads them back by position. A writer session runs create, then addMessage or addMessages, then
 * optionally resetCacheFile to name the final .msc file, then commit. Commit writes the index and
 * header and renames the .mst temp file. A reader session calls openCache and then readMessage for
 * indices below the returned count. Files live in mscache under the app's files directory, in a
 * subfolder named from the first two hex digits of the filename's MD5.
 */
package com.brivanix.sdk.file.model;

import android.util.Base64;

import com.brivanix.api.DmPushMessage;
import com.brivanix.sdk.config.AppConfig;
import com.brivanix.sdk.jni.DmMD5;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class MessageCache {
    File tempFile;
    File msgFile;
    String cacheName;
    CacheWriter writer;
    RandomAccessFile reader;
    ArrayList<CacheEntry> entries;
    private int count = 0;
    private long dataOffset = 0;
    private long totalSize = 0;

    /**
     * Requires a successful create, since it writes through writer. The recorded position is where
     * this message's line begins. A message size of 0 or less is replaced by the factory's lookup
     * for its scheme. Base64 with NO_WRAP keeps each message on one line, so readMessage can
     * recover it with readLine.
     */
    public void addMessage(DmPushMessage m) {
        try {
            CacheEntry item = new CacheEntry();
            item.position = writer.getPosition();
            if (m.getSize() > 0) {
                item.size = m.getSize();
            } else {
                item.size = FileInfoFactory.getSize(AppConfig.getContext(), m);
            }
            String orgStr = m.toString();
            String b64Str = Base64.encodeToString(orgStr.getBytes(), Base64.NO_WRAP);
            writer.writeString(b64Str);
            writer.writeString("\r\n");
            entries.add(item);
            totalSize += item.size;
        } catch (IOException e) {

        }
    }

    public void addMessages(List<DmPushMessage> ms) {
        for (DmPushMessage m : ms) {
            addMessage(m);
        }
    }

    /**
     * Commits first so the temp file is closed and renamed, then deletes the named .msc, so no
     * cache file remains.
     */
    public void discard() {
        commit();
        if (msgFile != null) {
            msgFile.delete();
        }
    }

    /**
     * Sets the name that commit renames to, and deletes any existing file of that name beforehand.
     */
    public void resetCacheFile(String filename) {
        msgFile = new File(getCachePath(false, filename) + ".msc");
        if (msgFile.exists()) {
            msgFile.delete();
        }
    }

    public void commit() {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {

            }
        }

        if (writer == null) {
            return;
        }
        try {
            long headerPos = writer.getPosition();
            long size = 0;

            // Each 20-byte entry holds the message's offset, the running total of earlier sizes
            // and the deleted flag. Sizes 100 and 50 produce start sizes 0 and 100 and a final
            // total of 150.
            for (CacheEntry item : entries) {
                writer.writeLong(item.position);
                writer.writeLong(size);
                size += item.size;
                writer.writeInt(item.deleted);
            }

            // After a trailing zero long, the header at offset 0 is overwritten with the magic
            // number, entry count, index offset and total size. This replaces the zeroed
            // placeholder written by create.
            writer.writeLong(0);
            writer.seek(0);
            writer.writeInt(0x11223344);

            writer.writeInt(entries.size());
            writer.writeLong(headerPos);
            writer.writeLong(size);

            writer.flush();
            writer.close();
            if (msgFile != null) {
                tempFile.renameTo(msgFile);
            } else {
                tempFile.delete();
            }
        } catch (Exception e) {
            // On failure, the writer is closed, the temp file is removed and nothing is renamed.
            try {
                writer.close();
            } catch (IOException e2) {

            }
            tempFile.delete();
        }
        writer = null;
    }

    /**
     * Picks a temp name from the current time in milliseconds, adding _1, _2 and so on until no
     * .mst file of that name exists. It then writes a 24-byte zeroed header that commit later
     * fills in.
     */
    public boolean create() {
        String timeString = String.valueOf(System.currentTimeMillis());
        String path;
        for (int index = 0; ; ++index) {
            if (index == 0) {
                cacheName = timeString;
            } else {
                cacheName = timeString + "_" + index;

            }
            path = getCachePath(false, cacheName);
            tempFile = new File(path + ".mst");
            if (!tempFile.exists()) {
                break;
            }
        }

        try {
            writer = new CacheWriter(tempFile, 0, null, null);
            writer.writeInt(0);
            writer.writeInt(0);
            writer.writeLong(0);
            writer.writeLong(0);
        } catch (Exception e) {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e2) {

            }
            writer = null;
            tempFile.delete();
            return false;
        }

        entries = new ArrayList<>();
        return true;
    }

    /**
     * Reads the header. A missing file or a wrong magic number leaves count at 0, so every later
     * readMessage returns null.
     */
    public int openCache(String filename) {
        String cachePath = getCachePath(true, filename);
        msgFile = new File(cachePath + ".msc");
        count = 0;
        dataOffset = 0;
        totalSize = 0;
        try {
            if (reader != null) {
                reader.close();
            }
            reader = new RandomAccessFile(msgFile, "r");
            if (reader.readInt() == 0x11223344) {
                count = reader.readInt();
                dataOffset = reader.readLong();
                totalSize = reader.readLong();
            }
        } catch (Exception e) {
            count = 0;
        }
        return count;
    }

    public CachedMessage readMessage(int index) {
        try {
            if (index >= 0 && index < count) {
                // Entries have a fixed size, so index 2 is read at dataOffset + 40. A non-zero
                // deleted flag makes the call return null.
                long offset = dataOffset + CacheEntry.ENTRY_SIZE * index;
                reader.seek(offset);
                offset = reader.readLong();
                long startSize = reader.readLong();
                int deleteFlag = reader.readInt();
                if (deleteFlag == 0) {
                    reader.seek(offset);
                    byte[] bytes = Base64.decode(reader.readLine(), Base64.DEFAULT);
                    return new CachedMessage(new String(bytes), startSize);
                }
            }
        } catch (Exception e) {

        }
        return null;
    }
    public long getTotalSize(){
        return totalSize;
    }

    private static String getCachePath(boolean forReading, String filename) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(AppConfig.getContext().getFilesDir());
        buffer.append(File.separator);
        buffer.append("mscache");
        buffer.append(File.separator);

        DmMD5 digest = new DmMD5();
        digest.reset();
        digest.update(filename.getBytes());
        String filenamePrefix = DmMD5.byteHEX(digest.digest()).substring(0, 2);
        buffer.append(filenamePrefix);
        String dirPath = buffer.toString();
        // Directories are created only for writing; reading builds the same path without touching
        // the disk.
        if (!forReading) {
            File f = new File(dirPath);
            if (!f.exists() || !f.isDirectory()) {
                f.mkdirs();
            }
        }
        buffer.append(File.separator);
        buffer.append(filename);
        return buffer.toString();


    }

    static class CacheEntry {
        long position;
        long size;
        int deleted;
        /**
         * readMessage uses this as the stride through the index table, so it must equal the bytes
         * commit writes per entry.
         */
        public static int ENTRY_SIZE = 20;// long position,long size,int deleted
    }

    /**
     * Pairs a decoded message with the total size of all messages stored before it in the cache.
     */
    public class CachedMessage {
        private DmPushMessage message;
        private long startSize;

        CachedMessage(String m, long startSize) {
            this.startSize = startSize;
            message = new DmPushMessage(m);
        }

        public long getStartSize() {
            return startSize;
        }

        public DmPushMessage getMessage() {
            return message;
        }
    }
}
