package com.brivanix.api;

import static com.brivanix.api.FileSdk.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import com.brivanix.sdk.common.transfer.DmTransferManager;
import com.brivanix.sdk.file.hosting.FileHostingService;
import com.brivanix.sdk.file.model.FileInfoFactory;
import com.brivanix.sdk.file.provider.TransferUpdateManager;

import java.io.File;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Downloads, HTTP hosting and transfer records of one SDK (one per JVM, shared by the methods). The other device is
 * played by plain HTTP on loopback (Web) or, for the SDK's own HTTP server, by the SDK's download of an item the SDK
 * pushed to its own device id (the local user is found by its id like a group member).
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
    static final String ME = "file-dev-a";
    DmZapyaApiProxy proxy;
    Application app;

    @Before
    public void startSdk() throws Exception {
        // ME is also the id later swapped into urls, so a url naming ME reaches servers on this
        // loopback address.
        proxy = FileSdk.start("127.0.0.1", ME);
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void plainHttpDownloadIsWrittenByteForByte() throws Exception {
        byte[] body = bytes(150_000);
        // Ten permits is more than the single full response here needs, so the half-way hold
        // passes at once.
        Web web = new Web(body, 10);
        File dir = new File(app.getFilesDir(), "web");

        long id = download(web.task("report.bin"), dir);

        // Reading the file only after status 0 means the whole body has been written.
        awaitStatus(id, 0);
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "report.bin").toPath()));
        // The row's md5 holds the hex digest as text bytes, so it matches md5(body) after
        // lowercasing.
        assertEquals(md5(body), md5Of(download(id)));
    }

    @Test
    public void pauseResumeDeleteAndTheThreadLimit() throws Exception {
        byte[] body = bytes(600_000);
        // No permits: every full response stops after its first 300000 bytes and keeps its
        // download running until the gate opens.
        Web web = new Web(body, 0);
        File dir = new File(app.getFilesDir(), "cmd");
        // With two threads the third download has to wait for a slot; the test sets 8, 1 before
        // returning because the proxy is shared with later tests.
        proxy.setDownloadMaxThreadCount(2, 2);
        long a = download(web.task("a.bin"), dir);
        long b = download(web.task("b.bin"), dir);
        long c = download(web.task("c.bin"), dir);

        await("two held requests", () -> web.held.get() == 2);
        // The 300 ms pause checks that no third request arrives while both slots are busy.
        Thread.sleep(300);
        assertEquals(2, web.ranges.size());
        // Pausing a frees a slot: its status reaches 7, and c's request then becomes the third
        // entry in ranges.
        proxy.downloadCommand(new DmCommand(DmCommand.PAUSE, new long[] { a }));
        awaitStatus(a, 7);
        await("third download starts", () -> web.ranges.size() == 3);
        // Nine permits release b and c and any later full response; a's resumed request carries a
        // Range offset, so it needs no permit.
        web.gate.release(9);
        awaitStatus(b, 0);
        awaitStatus(c, 0);
        proxy.downloadCommand(new DmCommand(DmCommand.RESUME, new long[] { a }));
        awaitStatus(a, 0);

        // Entry 3 is a's resumed request; an offset above 0 shows it continued from the bytes
        // already on disk, and the file still matches the body byte for byte.
        assertTrue(web.ranges.get(3) > 0);
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "a.bin").toPath()));
        assertEquals(md5(body), md5Of(download(a)));
        // DELETE drops b's row but leaves b.bin on disk, whereas DELALL drops c's row and c.bin
        // too.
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
        // The upload row keyed by the path is read right away, so this relies on the push
        // recording it before returning.
        proxy.pushToPeer(new DmPushMessage(DmPushMessage.SCHEME_FILE, file.getPath(), null), ME);
        ContentValues upload = row(DmTransferManager.UPLOAD_CONTENT_URI, "_key=?", file.getPath());
        boolean[] done = { false };

        // The callback stores its ok flag; the wait needs both ok and the row gone.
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

        // The invite item sends this download to the SDK's own server for clip.bin, so one
        // download row and one upload row result.
        long id = download(new DmDownloadTask(new DmPushedFileMessage(item(push, null))), new File(app.getFilesDir(), "in"));

        awaitStatus(id, 0);
        ContentValues upload = row(DmTransferManager.UPLOAD_CONTENT_URI, "_key=?", file.getPath());
        // The upload side can finish after the download row does; this query waits for its row
        // with status 0.
        await("upload row done", () -> row(DmTransferManager.UPLOAD_CONTENT_URI, "_key=? AND status=0", file.getPath()) != null);
        DmTransferManager.Query done = new DmTransferManager.Query().setFilterByStatus(DmTransferManager.FILTER_STATUS_SUCCESSFUL);
        DmTransferManager manager = new DmTransferManager(app.getContentResolver());
        assertEquals(1, count(manager.query(done, DmTransferManager.DOWNLOAD_CONTENT_URI)));
        assertEquals(1, count(manager.query(done, DmTransferManager.UPLOAD_CONTENT_URI)));
        // One download plus one upload gives the count of 2.
        assertEquals(2, DmTransferManager.getTransferTimes(app));
        assertEquals(ME, upload.getAsString("device"));
        // Both received and sent traffic equal the 70_000-byte file, since both ends are this SDK.
        await("traffic counted", () -> DmTransferManager.getTrafficStatics(app).getRxTotal() == 70_000
                && DmTransferManager.getTrafficStatics(app).getTxTotal() == 70_000);
        // Four broadcasts, a start and an end for each transfer; each must carry its own row id,
        // and the end ones status 0.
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
        // one.txt finishes before the interface is set, so its log is waiting when the interface
        // arrives.
        awaitStatus(download(web.task("one.txt"), dir), 0);

        // Setting the interface hands over the finished transfers recorded so far as one batch:
        // one entry for one.txt with n, s, d and dgst.
        proxy.setSdkInterface(logs::add);

        await("logs uploaded", () -> logs.size() == 1);
        JSONObject log = logs.get(0).getJSONObject(0);
        assertEquals(1, logs.get(0).length());
        assertEquals("one.txt", log.getString("n"));
        assertEquals(5000, log.getLong("s"));
        assertEquals(0, log.getInt("d"));
        assertEquals(md5(web.body), log.getString("dgst").toLowerCase());
        // two.txt finishes after the interface is set; the test expects its log in the batch sent
        // when the group stops.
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
        // The item points at the SDK's server for the file but at Web for its thumbnail, so the
        // thumbnail bytes are png.
        DmDownloadTask task = new DmDownloadTask(new DmPushedFileMessage(item(push, web.url("s.png"))));
        File thumbs = new File(app.getFilesDir(), "thumbs");
        thumbs.mkdirs();
        task.setThumbPath(thumbs.getPath());

        long id = download(task, new File(app.getFilesDir(), "pics"));

        await("thumbnail recorded", () -> download(id).getAsInteger("thumbflag") == 1);
        awaitStatus(id, 0);
        // thumbcache holds the path the thumbnail was saved to.
        assertArrayEquals(png, Files.readAllBytes(new File(download(id).getAsString("thumbcache")).toPath()));
    }

    @Test
    public void downloadRowWithoutFolderFieldsIsInserted() {
        // The row has no folder fields; the provider must still insert it and store isdir as 0.
        ContentValues values = new ContentValues();
        values.put("url", "http://127.0.0.1:1/plain.bin");
        values.put("totalbytes", 10L);
        values.put("category", "file");

        Uri uri = app.getContentResolver().insert(DmTransferManager.DOWNLOAD_CONTENT_URI, values);

        assertNotNull(uri);
        assertEquals(0, (int) download(ContentUris.parseId(uri)).getAsInteger("isdir"));
    }

    @Test
    public void peerDownloadRequestsTheUrlWithItsQuery() throws Exception {
        Web web = new Web(bytes(2000), 10);
        // With ME in place of the host, the SDK finds its own address by id like a group member's,
        // and the request line shows Web received the path and query unchanged.
        String url = web.url("page.txt?v=2").replace("127.0.0.1", ME);

        long id = download(new DmDownloadTask(new JSONObject().put("url", url).put("size", 2000)), new File(app.getFilesDir(), "q"));

        awaitStatus(id, 0);
        assertEquals("GET /page.txt?v=2 HTTP/1.1", web.requests.get(0));
    }

    @Test
    public void rangeWithAnEndGetsJustThoseBytesAndTheUploadEnds() throws Exception {
        File file = file("tune.bin", 20_000);
        DmPushMessage push = new DmPushMessage(DmPushMessage.SCHEME_FILE, file.getPath(), null);
        proxy.pushToPeer(push, ME);
        // getFile keeps the path and query of the invite url, which is then requested over a raw
        // socket.
        String path = new URL(new JSONObject(item(push, null)).getString("url")).getFile();
        byte[] response;
        try (Socket s = new Socket("127.0.0.1", 9876)) {
            s.setSoTimeout(10000);
            // Range 100-1099 is inclusive, so the expected body is 1000 bytes.
            s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nRange: bytes=100-1099\r\nUser-Agent: ZapyaDownloadManager id="
                    + ME + " Android\r\n\r\n").getBytes());
            // Reads until the server closes the connection, failing after 10 s without data.
            response = s.getInputStream().readAllBytes();
        }

        // ISO-8859-1 maps each byte to one char, so the index after the first blank line is a byte
        // offset into response.
        int body = new String(response, "ISO-8859-1").indexOf("\r\n\r\n") + 4;
        // bytes(20_000) regenerates tune.bin's content, so its bytes 100 through 1099 are
        // compared.
        assertArrayEquals(Arrays.copyOfRange(bytes(20_000), 100, 1100), Arrays.copyOfRange(response, body, response.length));
        await("upload row done", () -> row(DmTransferManager.UPLOAD_CONTENT_URI, "_key=? AND status=0", file.getPath()) != null);
    }

    @Test
    public void hostingServiceStopsBeforeItStarts() {
        // Stopping a service that never started must return without throwing.
        new FileHostingService(proxy, new TransferUpdateManager()).stop();
    }

    /** The invite item that pushToPeer sends for this message (to this device), optionally with another thumb_url. */
    String item(DmPushMessage push, String thumbUrl) throws Exception {
        JSONObject item = FileInfoFactory.getFileInfo(app, push, ME).toJson(ME);
        // JSONObject.put returns the same object, so the thumb_url is added to the item that is
        // serialised.
        return (thumbUrl == null ? item : item.put("thumb_url", thumbUrl)).toString();
    }

    /**
     * Closes the cursor after counting.
     */
    static int count(Cursor cursor) {
        try (Cursor c = cursor) {
            return c.getCount();
        }
    }
}
