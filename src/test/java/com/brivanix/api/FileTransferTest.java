package com.brivanix.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.brivanix.sdk.common.transfer.DmTransferManager;
import com.brivanix.sdk.file.model.FileInfoFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Downloads, HTTP hosting and transfer records of one SDK (one per JVM, shared by the methods). The other device is
 * played by plain HTTP on loopback (Web) or, for the SDK's own HTTP server, by the SDK's download of an item the SDK
 * pushed to its own device id (the local user is found by its id like a group member).
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
    static final String ME = "file-dev-a";
    static DmZapyaApiProxy proxy;
    Application app;

    @Before
    public void startSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Android creates the manifest's providers when the process starts; Robolectric on first use
        app.getContentResolver().getType(Uri.parse("content://" + app.getPackageName() + ".transfer/transfer"));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        DmApiConfig.setContext(app);
        DmApiConfig.setDeviceId(ME);
        DmApiConfig.enableTransferBroadcast(true);
        if (proxy == null) {
            proxy = DmZapyaApiProxy.getInstance();
            await("HTTP server on 9876", () -> {
                try (Socket s = new Socket("127.0.0.1", 9876)) {
                    return true;
                } catch (Exception e) {
                    return false;
                }
            });
        }
    }

    @Test
    public void plainHttpDownloadIsWrittenByteForByte() throws Exception {
        byte[] body = bytes(150_000);
        Web web = new Web(body, 10);
        File dir = new File(app.getFilesDir(), "web");

        long id = download(web.task("report.bin"), dir);

        awaitStatus(id, 0);
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "report.bin").toPath()));
        assertEquals(md5(body), new String(download(id).getAsByteArray("md5")).toLowerCase());
    }

    @Test
    public void pauseResumeDeleteAndTheThreadLimit() throws Exception {
        byte[] body = bytes(600_000);
        Web web = new Web(body, 0);
        File dir = new File(app.getFilesDir(), "cmd");
        proxy.setDownloadMaxThreadCount(2, 2);
        long a = download(web.task("a.bin"), dir);
        long b = download(web.task("b.bin"), dir);
        long c = download(web.task("c.bin"), dir);

        await("two held requests", () -> web.held.get() == 2);
        Thread.sleep(300);
        assertEquals(2, web.ranges.size());
        proxy.downloadCommand(new DmCommand(DmCommand.PAUSE, new long[] { a }));
        awaitStatus(a, 7);
        await("third download starts", () -> web.ranges.size() == 3);
        web.gate.release(9);
        awaitStatus(b, 0);
        awaitStatus(c, 0);
        proxy.downloadCommand(new DmCommand(DmCommand.RESUME, new long[] { a }));
        awaitStatus(a, 0);

        assertTrue(web.ranges.get(3) > 0);
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "a.bin").toPath()));
        assertEquals(md5(body), new String(download(a).getAsByteArray("md5")).toLowerCase());
        proxy.downloadCommand(new DmCommand(DmCommand.DELETE, new long[] { b }));
        proxy.downloadCommand(new DmCommand(DmCommand.DELALL, new long[] { c }));
        await("rows deleted", () -> download(b) == null && download(c) == null);
        assertTrue(new File(dir, "b.bin").exists());
        assertFalse(new File(dir, "c.bin").exists());
        proxy.setDownloadMaxThreadCount(8, 1);
    }

    @Test
    public void uploadDeleteCommandRemovesTheUploadRecord() throws Exception {
        File file = file("song.bin", 1000);
        proxy.pushToPeer(new DmPushMessage(DmPushMessage.SCHEME_FILE, file.getPath(), null), ME);
        ContentValues upload = row(DmTransferManager.UPLOAD_CONTENT_URI, "_key=?", file.getPath());
        boolean[] done = { false };

        proxy.uploadCommand(new DmCommand(DmCommand.DELETE, new long[] { upload.getAsLong("_id") }, null,
                (command, ok) -> done[0] = ok));

        await("upload row removed", () -> done[0]
                && row(DmTransferManager.UPLOAD_CONTENT_URI, "_key=?", file.getPath()) == null);
    }

    @Test
    public void transferRowsQueriesAndBroadcasts() throws Exception {
        List<Intent> seen = new CopyOnWriteArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        };
        app.registerReceiver(receiver, new IntentFilter(DmTransferAction.TRANSFER_DOWNLOAD_ACTION));
        app.registerReceiver(receiver, new IntentFilter(DmTransferAction.TRANSFER_UPLOAD_ACTION));
        File file = file("clip.bin", 70_000);
        DmPushMessage push = new DmPushMessage(DmPushMessage.SCHEME_FILE, file.getPath(), null);
        proxy.pushToPeer(push, ME);

        long id = download(new DmDownloadTask(new DmPushedFileMessage(item(push, null))), new File(app.getFilesDir(), "in"));

        awaitStatus(id, 0);
        ContentValues upload = row(DmTransferManager.UPLOAD_CONTENT_URI, "_key=?", file.getPath());
        await("upload row done", () -> row(DmTransferManager.UPLOAD_CONTENT_URI, "_key=? AND status=0", file.getPath()) != null);
        DmTransferManager.Query done = new DmTransferManager.Query().setFilterByStatus(DmTransferManager.FILTER_STATUS_SUCCESSFUL);
        DmTransferManager manager = new DmTransferManager(app.getContentResolver());
        assertEquals(1, count(manager.query(done, DmTransferManager.DOWNLOAD_CONTENT_URI)));
        assertEquals(1, count(manager.query(done, DmTransferManager.UPLOAD_CONTENT_URI)));
        assertEquals(2, DmTransferManager.getTransferTimes(app));
        assertEquals(ME, upload.getAsString("device"));
        await("traffic counted", () -> DmTransferManager.getTrafficStatics(app).getRxTotal() == 70_000
                && DmTransferManager.getTrafficStatics(app).getTxTotal() == 70_000);
        await("start and end broadcasts", () -> seen.size() == 4);
        for (Intent intent : seen) {
            boolean isUpload = intent.getAction().equals(DmTransferAction.TRANSFER_UPLOAD_ACTION);
            assertEquals(isUpload ? upload.getAsLong("_id") : id, intent.getLongExtra(DmTransferAction.TRANSFER_EXTRA_ID, -1));
            if (intent.getIntExtra(DmTransferAction.TRANSFER_EXTRA_FLAG, -1) == DmTransferAction.FLAG_END) {
                assertEquals(0, intent.getIntExtra(DmTransferAction.TRANSFER_EXTRA_STATUS, -1));
            }
        }
        app.unregisterReceiver(receiver);
    }

    @Test
    public void finishedTransfersReachIDmSdkOnSetAndOnGroupStop() throws Exception {
        List<JSONArray> logs = new CopyOnWriteArrayList<>();
        Web web = new Web(bytes(5000), 10);
        File dir = new File(app.getFilesDir(), "logs");
        awaitStatus(download(web.task("one.txt"), dir), 0);

        proxy.setSdkInterface(logs::add);

        await("logs uploaded", () -> logs.size() == 1);
        JSONObject log = logs.get(0).getJSONObject(0);
        assertEquals(1, logs.get(0).length());
        assertEquals("one.txt", log.getString("n"));
        assertEquals(5000, log.getLong("s"));
        assertEquals(0, log.getInt("d"));
        assertEquals(md5(web.body), log.getString("dgst").toLowerCase());
        awaitStatus(download(web.task("two.txt"), dir), 0);
        assertTrue(proxy.startGroup(null, true));
        await("group started", DmZapyaApiProxy::isStarted);
        assertTrue(proxy.stopGroup());
        await("logs uploaded at group stop", () -> logs.size() >= 2);
        assertEquals("two.txt", logs.get(1).getJSONObject(0).getString("n"));
    }

    @Test
    public void pushedItemThumbnailIsFetched() throws Exception {
        byte[] png = bytes(3000);
        Web web = new Web(png, 10);
        File file = file("pic.bin", 2000);
        DmPushMessage push = new DmPushMessage(DmPushMessage.SCHEME_FILE, file.getPath(), null);
        proxy.pushToPeer(push, ME);
        DmDownloadTask task = new DmDownloadTask(new DmPushedFileMessage(item(push, web.url("s.png"))));
        File thumbs = new File(app.getFilesDir(), "thumbs");
        thumbs.mkdirs();
        task.setThumbPath(thumbs.getPath());

        long id = download(task, new File(app.getFilesDir(), "pics"));

        await("thumbnail recorded", () -> download(id).getAsInteger("thumbflag") == 1);
        assertArrayEquals(png, Files.readAllBytes(new File(download(id).getAsString("thumbcache")).toPath()));
    }

    // --- helpers

    /** The invite item that pushToPeer sends for this message, optionally with another thumb_url. */
    String item(DmPushMessage push, String thumbUrl) throws Exception {
        JSONObject item = FileInfoFactory.getFileInfo(app, push, ME).toJson(ME);
        return (thumbUrl == null ? item : item.put("thumb_url", thumbUrl)).toString();
    }

    long download(DmDownloadTask task, File dir) throws Exception {
        long[] id = { -2 };
        task.setPath(dir.getPath());
        task.setListener((result, uri) -> id[0] = result);
        assertTrue(proxy.download(task));
        await("download row", () -> id[0] != -2);
        return id[0];
    }

    ContentValues download(long id) {
        return row(DmTransferManager.DOWNLOAD_CONTENT_URI, "_id=?", String.valueOf(id));
    }

    void awaitStatus(long id, int status) throws Exception {
        await("download " + id + " status " + status, () -> {
            ContentValues row = download(id);
            return row != null && row.getAsInteger("status") == status;
        });
    }

    ContentValues row(Uri uri, String where, String... args) {
        try (Cursor cursor = app.getContentResolver().query(uri, null, where, args, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            values.put("md5", cursor.getBlob(cursor.getColumnIndex("md5")));
            return values;
        }
    }

    static int count(Cursor cursor) {
        try (Cursor c = cursor) {
            return c.getCount();
        }
    }

    File file(String name, int size) throws Exception {
        File file = new File(app.getFilesDir(), name);
        Files.write(file.toPath(), bytes(size));
        return file;
    }

    static byte[] bytes(int size) {
        byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        return b;
    }

    static String md5(byte[] data) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    static void await(String what, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(what, condition.getAsBoolean());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Plain HTTP server on 127.0.0.1 serving one body for every path, 206 from a Range offset. A full response
     * waits after half the body for a gate permit.
     */
    static class Web extends Thread {
        final byte[] body;
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        final Semaphore gate = new Semaphore(0);
        final AtomicInteger held = new AtomicInteger();
        final List<Long> ranges = new CopyOnWriteArrayList<>();

        Web(byte[] body, int permits) throws Exception {
            this.body = body;
            gate.release(permits);
            setDaemon(true);
            start();
        }

        String url(String name) {
            return "http://127.0.0.1:" + server.getLocalPort() + "/" + name;
        }

        DmDownloadTask task(String name) throws Exception {
            return new DmDownloadTask(new JSONObject().put("url", url(name)).put("network", DmTransferManager.NETWORK_ANY));
        }

        @Override
        public void run() {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (Exception e) {
                    return;
                }
            }
        }

        void serve(Socket socket) {
            try (Socket s = socket) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                int from = 0;
                for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                    if (line.startsWith("Range: bytes=")) {
                        from = Integer.parseInt(line.substring(13, line.indexOf('-')));
                    }
                }
                ranges.add((long) from);
                OutputStream out = s.getOutputStream();
                out.write(((from > 0 ? "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + from + "-" + (body.length - 1)
                        + "/" + body.length : "HTTP/1.1 200 OK") + "\r\nContent-Length: " + (body.length - from)
                        + "\r\nConnection: close\r\n\r\n").getBytes());
                int half = Math.max(from, body.length / 2);
                out.write(body, from, half - from);
                out.flush();
                if (from == 0) {
                    held.incrementAndGet();
                    gate.tryAcquire(15, TimeUnit.SECONDS);
                    held.decrementAndGet();
                }
                out.write(body, half, body.length - half);
            } catch (Exception e) {
                // the client went away
            }
        }
    }
}
