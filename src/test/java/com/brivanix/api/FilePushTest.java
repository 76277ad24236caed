package com.brivanix.api;

import static com.brivanix.api.FileSdk.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.brivanix.LoopbackPeer;
import com.brivanix.sdk.common.connection.FspMessage;
import com.brivanix.sdk.common.transfer.DmTransferManager;
import com.brivanix.sdk.user.client.DmWlanUser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * File push to a group member: the SDK (127.0.0.2) joins the WLAN group of a LoopbackPeer host (127.0.0.1), pushes to
 * it and the peer gets the FSP INVITE. The peer's download of an item is played by this SDK with the peer's device id,
 * as the peer's own SDK would run it.
 */
@RunWith(RobolectricTestRunner.class)
public class FilePushTest {
    static final String ME = "push-dev-a";
    static final String PEER = "push-dev-b";
    static final int GROUP_PORT = 31650;
    /**
     * Static so the host outlives the test instance JUnit creates for each test; the next setup
     * either keeps using its group or closes it before binding the same port again.
     */
    static LoopbackPeer host;
    DmZapyaApiProxy proxy;
    Application app;

    @Before
    public void joinThePeersGroup() throws Exception {
        proxy = FileSdk.start("127.0.0.2", ME);
        app = RuntimeEnvironment.getApplication();
        if (DmZapyaApiProxy.isJoined()) {
            return;
        }
        if (host != null) {
            host.close();
        }
        await("SDK ready", DmZapyaApiProxy::isReady);
        host = LoopbackPeer.host(GROUP_PORT, PEER, "Peer");
        DmWlanUser group = new DmWlanUser();
        group.imei = PEER;
        group.ip = "127.0.0.1";
        group.grpCmsPort = GROUP_PORT;
        // The group is described only by the host's device id, IP and port. Joining makes the SDK
        // connect there and send LOGIN, which the host grants with reason 0.
        assertTrue(proxy.joinWlanGroup(group));
        assertNotNull(host.awaitLogin(10000));
        host.answerLogin(true, 0);
        // Being joined is not enough: pushes are addressed by PEER's device id, so the setup also
        // waits for the host to appear in the SDK's user list.
        await("joined, the peer in the user list", () -> DmZapyaApiProxy.isJoined() && proxy.findUserByImei(PEER) != null);
    }

    @Test
    public void pushedFileIsFetchedByteForByteAndItsMd5ReachesTheUploader() throws Exception {
        File file = file("movie.bin", 300_000);
        proxy.pushToPeer(new DmPushMessage(DmPushMessage.SCHEME_FILE, file.getPath(), "{\"artist\":\"X\"}"), PEER);
        File inbox = new File(app.getFilesDir(), "inbox");

        long id = fetchAsPeer(invite().getJSONObject(0), inbox);

        assertArrayEquals(bytes(300_000), Files.readAllBytes(new File(inbox, "movie.bin").toPath()));
        assertEquals("{\"artist\":\"X\"}", download(id).getAsString("json"));
        // the download's report goes to the owner through the group host, which passes it on as hosts do
        LoopbackPeer.Frame report = host.await(f -> f.cmd == LoopbackPeer.CMD_NODE_NOTIFICATION && f.body.contains("\"md5\""), 10000);
        host.send(LoopbackPeer.CMD_NODE_NOTIFICATION, report.body);
        String md5 = md5(bytes(300_000));
        await("md5 in the upload row", () -> md5.equals(
                md5Of(row(DmTransferManager.UPLOAD_CONTENT_URI, "device=? AND _key=?", PEER, file.getPath()))));
    }

    @Test
    public void folderAndBatchPushesBringEveryFileAndFolder() throws Exception {
        File album = new File(app.getFilesDir(), "album");
        // The album holds a file, an empty file, a file in a subfolder and, made next, an empty
        // folder, so the tree comparison also covers zero-length files and folders without files.
        List<File> files = Arrays.asList(file("album/a.txt", 5000), file("album/empty.txt", 0), file("album/sub/b.txt", 7000));
        new File(album, "sub/none").mkdirs();
        File single = file("single.txt", 3000);
        File inbox = new File(app.getFilesDir(), "in.box");

        // One push of two items gives one INVITE, with album at index 0 and single.txt at 1. The
        // batch push gives an INVITE whose first item carries all three files under the name
        // "batch".
        proxy.pushToPeer(Arrays.asList(push(album), push(single)), PEER);
        JSONArray items = invite();
        proxy.pushToPeerBatch(Arrays.asList(push(files.get(0)), push(files.get(1)), push(files.get(2))), PEER, "batch");
        JSONObject batchItem = invite().getJSONObject(0);
        fetchAsPeer(items.getJSONObject(0), inbox);
        fetchAsPeer(items.getJSONObject(1), inbox);
        fetchAsPeer(items.getJSONObject(0), inbox); // once more: a second folder beside the first
        fetchAsPeer(batchItem, inbox);

        assertEquals(tree(album), tree(new File(inbox, "album")));
        assertEquals(tree(album), tree(new File(inbox, "album-1")));
        assertArrayEquals(bytes(3000), Files.readAllBytes(new File(inbox, "single.txt").toPath()));
        Map<String, String> batch = new TreeMap<>();
        for (File f : files) {
            batch.put(f.getName(), md5(Files.readAllBytes(f.toPath())));
        }
        assertEquals(batch, tree(new File(inbox, "batch")));
    }

    @Test
    public void leavingTheGroupHandsTheFinishedTransfersToIDmSdk() throws Exception {
        List<JSONArray> logs = new CopyOnWriteArrayList<>();
        proxy.setSdkInterface(logs::add);
        Web web = new Web(bytes(4000), 10);
        awaitStatus(download(web.task("notes.txt"), new File(app.getFilesDir(), "notes")), 0);

        assertTrue(proxy.leaveGroup());

        await("logs handed over", () -> !logs.isEmpty());
        assertEquals("notes.txt", logs.get(0).getJSONObject(0).getString("n"));
    }

    /** The items of the next FSP INVITE that reached the peer. */
    JSONArray invite() throws Exception {
        LoopbackPeer.Frame frame = host.await(f -> f.cmd == LoopbackPeer.CMD_NODE_NOTIFICATION
                && "INVITE".equals(new FspMessage(f.body).getMethod()), 10000);
        assertNotNull("FSP INVITE at the peer", frame);
        return new FspMessage(frame.body).getContents();
    }

    /** Downloads an invite item as the peer device (its id in the User-Agent and the report to the owner) until done. */
    long fetchAsPeer(JSONObject item, File dir) throws Exception {
        // Sets the SDK's device id to PEER and does not restore it, so later calls in the same
        // test also run under the peer's id.
        DmApiConfig.setDeviceId(PEER);
        long id = download(new DmDownloadTask(new DmPushedFileMessage(item.toString())), dir);
        awaitStatus(id, 0);
        return id;
    }

    static DmPushMessage push(File file) {
        return new DmPushMessage(DmPushMessage.SCHEME_FILE, file.getPath(), null);
    }

    /** Relative path of every file (its md5) and folder ("dir") below root. */
    static Map<String, String> tree(File root) throws Exception {
        Map<String, String> tree = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(root.toPath())) {
            // skip(1) drops the root, which Files.walk yields first, and the cast lets for-each
            // consume the stream. Keys are relative paths such as "sub/b.txt", and empty folders
            // appear with the value "dir".
            for (Path p : (Iterable<Path>) paths.skip(1)::iterator) {
                tree.put(root.toPath().relativize(p).toString(), Files.isDirectory(p) ? "dir" : md5(Files.readAllBytes(p)));
            }
        }
        return tree;
    }
}
