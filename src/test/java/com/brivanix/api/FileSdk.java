/*
 * Shared helpers for the file tests. start brings up one SDK per JVM on a shadowed Wi-Fi address
 * and waits until its HTTP server on port 9876 accepts connections. The static proxy it stores is
 * what download and the other helpers act on. Downloads are queued through that proxy and polled
 * by reading transfer rows back through the content resolver, while await idles the main looper so
 * queued broadcasts and callbacks run. File contents are seeded by their size, so bytes(n) always
 * regenerates the same data. Web is a loopback HTTP server that can hold a response half-sent
 * until a test releases a gate permit.
 */
package com.brivanix.api;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.brivanix.sdk.common.transfer.DmTransferManager;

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

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/** The SDK of a file test's JVM (one per JVM, shared by the methods of a class) and what its tests read back. */
class FileSdk {
    /**
     * Set by the first start and kept for the JVM; download reads it, so start must run before any
     * helper that queues work.
     */
    static DmZapyaApiProxy proxy;

    /** Starts the SDK once, as the device with this Wi-Fi IP and id, on the current test's application. */
    static DmZapyaApiProxy start(String wifiIp, String deviceId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Android creates the manifest's providers when the process starts; Robolectric on first use
        app.getContentResolver().getType(Uri.parse("content://" + app.getPackageName() + ".transfer/transfer"));
        // The Wi-Fi shadow and the config setters are applied on every call, unlike the proxy,
        // because they belong to the current test's application.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName(wifiIp));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        DmApiConfig.setContext(app);
        DmApiConfig.setDeviceId(deviceId);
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
        return proxy;
    }

    /** Queues the task into dir; returns its download id. */
    static long download(DmDownloadTask task, File dir) throws Exception {
        // -2 means the listener has not run yet; any other result, even a negative one, ends the
        // wait and is returned as the id.
        long[] id = { -2 };
        task.setPath(dir.getPath());
        task.setListener((result, uri) -> id[0] = result);
        assertTrue(proxy.download(task));
        await("download row", () -> id[0] != -2);
        return id[0];
    }

    /**
     * Null once the row is gone, which the delete checks rely on.
     */
    static ContentValues download(long id) {
        return row(DmTransferManager.DOWNLOAD_CONTENT_URI, "_id=?", String.valueOf(id));
    }

    static void awaitStatus(long id, int status) throws Exception {
        await("download " + id + " status " + status, () -> {
            ContentValues row = download(id);
            // A missing row keeps the poll going, so this also waits for the row to appear.
            return row != null && row.getAsInteger("status") == status;
        });
    }

    /** The first transfer row that matches, md5 as bytes; null when none. */
    static ContentValues row(Uri uri, String where, String... args) {
        // No projection returns every column; only the first row is read, so a where matching
        // several rows yields whichever the provider returns first.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, where, args, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            // Re-puts the md5 column through getBlob so it is held as a byte array, which md5Of
            // reads with getAsByteArray.
            values.put("md5", cursor.getBlob(cursor.getColumnIndex("md5")));
            return values;
        }
    }

    static String md5Of(ContentValues row) {
        byte[] md5 = row.getAsByteArray("md5");
        // Decodes the stored bytes as text and lowercases them so they compare with md5's
        // lowercase hex; a null column gives null.
        return md5 == null ? null : new String(md5).toLowerCase();
    }

    static File file(String name, int size) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // Makes any subdirectory in name before writing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes(size));
        return file;
    }

    static byte[] bytes(int size) {
        byte[] b = new byte[size];
        // Seeding Random with the size makes the content depend on size alone: bytes(20_000)
        // called again returns exactly the array written to a 20_000-byte file.
        new Random(size).nextBytes(b);
        return b;
    }

    static String md5(byte[] data) throws Exception {
        // Signum 1 keeps the digest positive, and %032x pads to 32 hex digits so leading zero
        // bytes survive.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    /** Waits up to 15 s, running the main looper (broadcasts) meanwhile. */
    static void await(String what, BooleanSupplier condition) throws Exception {
        // 300 polls of one looper idle plus 50 ms sleep make the 15 s limit; the condition is
        // checked before each poll, so one already true returns without sleeping.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The last idle runs anything posted by the step that made the condition true, before the
        // test reads state.
        assertTrue(what, condition.getAsBoolean());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Plain HTTP server on 127.0.0.1 serving one body for every path, 206 from a Range offset; it keeps the request
     * lines. A full response waits after half the body for a gate permit.
     */
    static class Web extends Thread {
        final byte[] body;
        /**
         * Port 0 lets the system choose a free port on loopback only, with a backlog of 50; url
         * reads the chosen port.
         */
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        /**
         * Starts with no permits; the constructor adds permits, and each full response takes one.
         */
        final Semaphore gate = new Semaphore(0);
        /**
         * Number of full responses currently waiting at the gate.
         */
        final AtomicInteger held = new AtomicInteger();
        /**
         * The Range start of each request in arrival order, 0 when none was sent.
         */
        final List<Long> ranges = new CopyOnWriteArrayList<>();
        final List<String> requests = new CopyOnWriteArrayList<>();

        Web(byte[] body, int permits) throws Exception {
            this.body = body;
            gate.release(permits);
            // Daemon so the accept loop does not keep the JVM alive; the thread starts only after
            // the fields above are set.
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
                    // One thread per connection, so a response held at the gate does not block
                    // later accepts.
                    new Thread(() -> serve(socket)).start();
                } catch (Exception e) {
                    // A failed accept ends the loop.
                    return;
                }
            }
        }

        void serve(Socket socket) {
            try (Socket s = socket) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                int from = 0;
                // The request line is kept; the header loop then stops at the blank line or at end
                // of stream.
                requests.add(in.readLine());
                for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                    if (line.startsWith("Range: bytes=")) {
                        // Takes the digits between "Range: bytes=" (13 characters) and the dash:
                        // "bytes=300000-" gives 300000; any end after the dash is ignored.
                        from = Integer.parseInt(line.substring(13, line.indexOf('-')));
                    }
                }
                ranges.add((long) from);
                OutputStream out = s.getOutputStream();
                // Content-Length is the remainder: a 600000-byte body asked from 300000 gets 206
                // with bytes 300000-599999/600000 and length 300000.
                out.write(((from > 0 ? "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + from + "-" + (body.length - 1)
                        + "/" + body.length : "HTTP/1.1 200 OK") + "\r\nContent-Length: " + (body.length - from)
                        + "\r\nConnection: close\r\n\r\n").getBytes());
                // half is never below from: with 600000 bytes and from 0 the first write sends
                // 0..299999, while a request from 300000 or later sends nothing here.
                int half = Math.max(from, body.length / 2);
                out.write(body, from, half - from);
                out.flush();
                // Only full responses stop at the gate; tryAcquire gives up after 15 s and the
                // rest is sent anyway, so a missing permit delays a response rather than hanging
                // it.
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
