/*
 * Runs a UDP transport on a fixed port that sends and receives ConnectionPackets and adds
 * acknowledged, retransmitted delivery for reliable packets. start() creates a handler thread that
 * must exist before anything else is posted. Connectivity broadcasts then drive openSocket and
 * closeSocket on that thread. While a socket is open, a sender thread drains the shared sendQueue
 * and a receiver thread turns datagrams into handler messages. The handler runs deduplication,
 * retransmit checks, ack handling and listener callbacks in order. pendingPackets, shared by all
 * three threads, holds the reliable packets still waiting for an ack.
 */
package com.brivanix.sdk.connection.udp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.brivanix.sdk.config.AppConfig;
import com.brivanix.sdk.common.log.DmLogger;
import com.brivanix.sdk.common.connection.DmConnection;
import com.brivanix.sdk.common.connection.DmConnectionListener;
import com.brivanix.sdk.common.connection.MessageBody;
import com.brivanix.sdk.common.connection.MessageHeader;
import com.brivanix.sdk.common.wifi.TetherIpHelper;
import com.brivanix.sdk.connection.message.ConnectionPacket;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UdpConnection extends DmConnection {
    private static final String TAG = UdpConnection.class.getSimpleName();

    // socket
    private WifiManager.MulticastLock multicastLock;
    /**
     * Counts socket creation attempts since the last success. After a failure, a delayed reopen is
     * scheduled only while the count is below 5, so five straight failures stop the self-scheduled
     * retries.
     */
    private int retryCount = 0;
    private DatagramSocket datagramSocket = null;
    /**
     * Datagrams longer than 1024 bytes are cut to the buffer size by DatagramSocket.receive.
     */
    private static byte[] receiveBuffer = new byte[1024];
    /**
     * Only seeds the reusable send packet; each send replaces its data with the packet's bytes.
     */
    private byte[] sendBuffer = new byte[0];

    // thread
    private HandlerThread handlerThread;
    /**
     * Created in start(); messages posted before start() would find it null.
     */
    private Handler handler;

    // sender
    private UdpSender sender;
    /**
     * A synchronized list, yet its monitor is also used directly for wait/notify and for the
     * size-check-then-remove in the sender, which must happen as one step.
     */
    private List<ConnectionPacket> sendQueue;
    /**
     * Reliable packets keyed by sequence. An entry stays until its ack arrives (message 5), it
     * reaches 5 hops (message 4) or the socket closes. A queued retransmission whose key is gone
     * is dropped.
     */
    private Map<Long, ConnectionPacket> pendingPackets;
    // receiver
    private SourceRegistry sources;
    private UdpReceiver receiver;

    // listener
    protected DmConnectionListener messageListener;
    private ConnectionListener connectionListener;

    /**
     * Guards both listener fields; callbacks are invoked while holding it.
     */
    protected Object lock = new String("objectLock");
    private boolean socketReady;
    private boolean started;
    /**
     * When true, network-driven open and close messages (1 and 2) take effect. Message 9 clears it
     * to keep a socket bound for a given ip, and message 10 sets it again.
     */
    private boolean autoRestart;

    // network
    private Context context;
    private ConnectivityManager connectivityManager;
    private BroadcastReceiver networkReceiver;
    /**
     * Address the socket was opened for. Datagrams from it are ignored as our own broadcasts. Set
     * back to null by closeSocket.
     */
    private String localIp;

    public String getLocalIp() {
        return localIp;
    }

    @Override
    public void setListener(DmConnectionListener listener) {
        synchronized(lock) {
            messageListener = listener;
        }
    }
    public void setConnectionListener(ConnectionListener listener) {
        synchronized(lock) {
            connectionListener = listener;
        }
    }
    public void removeConnectionListener(ConnectionListener listener) {
        synchronized(lock) {
            connectionListener = null;
        }
    }

    /**
     * Reads datagrams on its own thread and hands each one to onDatagramReceived.
     */
    private class UdpReceiver implements Runnable {
        private Thread thread;
        /**
         * Cleared by stopReceiving. An interrupt does not unblock receive(), so the loop ends when
         * closeSocket closes the socket, receive throws, and the next check sees running false.
         */
        boolean running = true;

        public void startReceiving() {
            if (datagramSocket != null) {
                thread = new Thread(this, "UdpReceiver");
                thread.start();
            }
        }

        public void stopReceiving() {
            if (thread != null) {
                running = false;
                thread.interrupt();
            }
        }

        @Override
        public void run() {
            DatagramPacket inPacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
            byte[] inBuff = receiveBuffer;
            while (running && !(Thread.interrupted())) {
                try {
                    // receive() shrinks the packet length to the last datagram's size. Without
                    // this reset, a later, longer datagram would be truncated.
                    inPacket.setLength(inBuff.length);
                    datagramSocket.receive(inPacket);
                    onDatagramReceived(inPacket, inBuff);
                } catch (Exception ex) {
                    DmLogger.warn(TAG, ex.getMessage());
                }
            }
        }
    }

    /**
     * Drains sendQueue on its own thread, schedules retransmit checks and posts the periodic tick.
     */
    private class UdpSender implements Runnable {
        private Thread thread;
        boolean running = true;

        public void startSending() {
            if (datagramSocket != null) {
                thread = new Thread(this, "UdpSender");
                thread.start();
            }
        }

        public void stopSending() {
            if (thread != null) {
                running = false;
                thread.interrupt();
            }
        }

        @Override
        public void run() {
            // One packet object is reused. The port is fixed, and the address and data are set for
            // each send.
            DatagramPacket sendPacket = new DatagramPacket(sendBuffer, 0);
            sendPacket.setPort(21346);
            ConnectionPacket udpPacket;
            // Deadline for the next tick message, about 5 s ahead.
            long next = SystemClock.elapsedRealtime() + 5000;
            while (running && !(Thread.interrupted())) {
                udpPacket = null;
                try {
                    synchronized (sendQueue) {
                        if (sendQueue.size() == 0) {
                            try {
                                // The timed wait makes the loop wake even when idle so ticks keep
                                // coming; enqueue's notifyAll wakes it early.
                                sendQueue.wait(5000);
                            } catch (InterruptedException e) {
                                // An interrupt from stopSending during the wait ends the loop.
                                break;
                            }
                        }

                        // Checked again because the wait may time out with the queue still empty.
                        if (sendQueue.size() > 0) {
                            udpPacket = sendQueue.remove(0);
                        }
                    }

                    // Tick example: with next at 15000, a wakeup at 15001 posts message 7 and
                    // moves next to 20001. Because waits last up to 5 s, ticks come roughly every
                    // 5 to 10 s.
                    if (next < SystemClock.elapsedRealtime()) {
                        handler.sendEmptyMessage(7);
                        next = SystemClock.elapsedRealtime() + 5 * 1000;
                    }

                    if (udpPacket != null) {
                        // A reliable packet that is no longer pending (acked, expired or cleared)
                        // is skipped. Otherwise its hop count rises and a check runs 500 ms after
                        // this send. If hops start at 0, sends 1 to 5 raise hops to 1 through 5,
                        // and the check after the fifth send removes the packet instead of
                        // re-queueing it, so there are at most five sends.
                        if (udpPacket.getType() == 2) {
                            if (!pendingPackets.containsKey(udpPacket.getSequence())) {
                                DmLogger.warn(TAG, "throw msg");
                                continue;
                            }

                            udpPacket.incrementHops();
                            handler.sendMessageDelayed(handler.obtainMessage(4, udpPacket), 500);
                        }

                        //write packet
                        try {
                            // The host is resolved on each send; packets sent without an ip carry
                            // the configured broadcast address.
                            sendPacket.setAddress(InetAddress.getByName(udpPacket.getIp()));
                            sendPacket.setData(udpPacket.toBytes());
                            datagramSocket.send(sendPacket);
                        } catch (UnknownHostException e) {
                            DmLogger.warn(TAG, "unknown host error");
                        } catch (IOException ex) {
                            DmLogger.warn(TAG, "send packet error");
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Tracks sequences per sender address so retransmitted copies are delivered only once.
     */
    private class SourceRegistry {
        private Map<String, PeerState> sources = new HashMap();


        public boolean acceptPacket(ConnectionPacket packet) {
            String ip = packet.getIp();
            PeerState ps;

            if (sources.containsKey(ip)) {
                ps = sources.get(ip);
            } else {
                ps = new PeerState();
                sources.put(ip, ps);
            }

            return ps.recordPacket(packet);
        }

        public void removeStaleSources() {
            Iterator<Map.Entry<String, PeerState>> it = sources.entrySet().iterator();
            Map.Entry<String, PeerState> entry;
            PeerState ps;

            while (it.hasNext()) {
                entry = it.next();
                ps = entry.getValue();
                if (ps.isExpired()) {
                    it.remove();
                }
            }
        }
    }

    private class PeerState {
        /**
         * Insertion order keeps the oldest sequence first, so the iterator's first element is the
         * one evicted.
         */
        private HashSet<Long> seenIds = new LinkedHashSet<Long>();
        private long lastSeen = SystemClock.elapsedRealtime();

        public boolean recordPacket(ConnectionPacket packet) {
            this.lastSeen = SystemClock.elapsedRealtime();

            // Only packets with hops above zero and an already recorded sequence are rejected; a
            // packet with zero hops is always accepted. For example, sequence 42 arriving with
            // hops 1 is recorded, and a resend with hops 2 is rejected.
            if (packet.getHops() > 0 && this.seenIds.contains(packet.getSequence())) {
                return false;
            }

            this.seenIds.add(packet.getSequence());
            // Evicting one entry after each add keeps at most 512 sequences per sender.
            if (this.seenIds.size() > 512) {
                Iterator<Long> it = this.seenIds.iterator();
                if (it.hasNext()) {
                    it.next();
                    it.remove();
                }
            }
            return true;
        }

        public boolean isExpired() {
            // A sender silent for over 10 s expires. Pruning happens on ticks, so an entry lasts
            // about 10 to 20 s past its last packet, and after that an old sequence is accepted
            // again.
            return SystemClock.elapsedRealtime() - lastSeen > 10000;
        }
    }

    /**
     * Handles every message on handlerThread, one at a time, so socket open and close and the
     * per-sender tables change in a single order.
     */
    private class UdpHandler extends Handler {

        public UdpHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            ConnectionPacket udpPacket;
            switch (msg.what) {
                case 1://open socket
                    if (autoRestart)
                        openSocket(null);
                    break;
                case 2://close socket;
                    if (autoRestart)
                        closeSocket();
                    break;
                case 3://dispatch packet data
                    udpPacket = (ConnectionPacket) msg.obj;
                    // The receiver has already queued the ack before this check, so duplicates are
                    // acked too and the peer stops resending.
                    if (sources.acceptPacket(udpPacket)) {
                        dispatchPacket(udpPacket);
                    } else {
                        DmLogger.error(TAG, "recv duplicate packet");
                    }
                    break;
                case 4:
                    udpPacket = (ConnectionPacket) msg.obj;
                    // An ack (message 5) or a socket close removes the entry, and this retransmit
                    // chain then ends.
                    if (!pendingPackets.containsKey(udpPacket.getSequence())) {
                        break;
                    }
                    if (udpPacket.getHops() >= 5) {
                        pendingPackets.remove(udpPacket.getSequence());
                    } else {
                        enqueue(udpPacket);
                    }
                    break;
                case 5:
                    udpPacket = (ConnectionPacket) msg.obj;
                    // Removing the sequence makes the next scheduled check or queued copy of this
                    // packet do nothing.
                    pendingPackets.remove(udpPacket.getSequence());
                    break;
                case 6:
                    // Screen on and screen off both create a fresh multicast lock.
                    acquireMulticastLock();
                    break;
                case 7:
                    sources.removeStaleSources();
                    notifyTick();
                    break;
                case 8:
                    // Packets of types other than reliable and ack go to the ConnectionListener,
                    // on the handler thread.
                    synchronized (lock) {
                        if (connectionListener != null) {
                            connectionListener.onPacket((ConnectionPacket) msg.obj);
                        }
                    }
                    break;
                case 9:// restart with given ip
                    // Turning autoRestart off makes later connectivity broadcasts leave this
                    // socket alone.
                    autoRestart = false;
                    openSocket((String) msg.obj);
                    break;
                case 10://restart
                    // Acts only after message 9 has turned autoRestart off. It closes the socket
                    // and reopens it in 3 s if Wi-Fi is the active network.
                    if (!autoRestart) {
                        autoRestart = true;
                        closeSocket();
                        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
                        if (ni != null && ni.getType() == (ConnectivityManager.TYPE_WIFI)) {
                            handler.sendEmptyMessageDelayed(1, 3000);
                        }
                    }
                    break;
            }
        }
    }

    public UdpConnection(Context ctx) {
        super(true);

        this.context = ctx;
        connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        sendQueue = Collections.synchronizedList(new LinkedList<ConnectionPacket>());
        pendingPackets = Collections.synchronizedMap(new HashMap<Long, ConnectionPacket>());
        sources = new SourceRegistry();

        socketReady = false;
        started = false;
        autoRestart = true;
        // Registered only in start(), after the handler exists. removeMessages(1) before each post
        // folds bursts of connectivity broadcasts into one pending open.
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    try {
                        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
                        if (ni != null && ni.getType() == (ConnectivityManager.TYPE_WIFI)) {
                            handler.removeMessages(1);
                            handler.sendEmptyMessage(1);
                        } else {
                            handler.removeMessages(1);
                            handler.sendEmptyMessage(2);
                        }
                    } catch (Exception ex) {

                    }
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    handler.sendEmptyMessage(6);
                } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    handler.sendEmptyMessage(6);
                }
            }
        };
    }

    /**
     * The body is parsed as a header followed by a message body made of all remaining bytes. A
     * parse failure is logged at debug level and the message is dropped.
     */
    private void dispatchPacket(ConnectionPacket udpPacket) {
        setRemoteIpAddr(udpPacket.getIp());
        ByteArrayInputStream is = new ByteArrayInputStream(udpPacket.getBody());
        DataInputStream bis = new DataInputStream(is);
        try {
            MessageHeader msgHeader = MessageHeader.readHeader(bis);
            MessageBody msgBody = MessageBody.readFromStream(bis, bis.available());

            synchronized (lock) {
                if (messageListener != null) {
                    messageListener.onMessageReceived(this, msgHeader, msgBody);
                }
            }
        }catch(Exception e) {
            DmLogger.debug(TAG, e.getMessage());
        }
    }

    private void notifyConnectionChanged(boolean connect) {
        synchronized (lock) {
            if (connectionListener != null) {
                connectionListener.onConnectionChanged(connect);
            }
        }
    }

    private void notifyTick() {
        synchronized (lock) {
            if (connectionListener != null) {
                connectionListener.onTick();
            }
        }
    }

    public void start() {
        if (AppConfig.DEBUG) DmLogger.info(TAG, "try to start udp connection...");

        // Repeated calls do nothing. The socket is not opened here; it opens when a Wi-Fi
        // connectivity broadcast posts message 1.
        if (!started) {
            handlerThread = new HandlerThread(TAG);
            handlerThread.start();

            handler = new UdpHandler(handlerThread.getLooper());
            started = true;
            acquireMulticastLock();


            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            context.registerReceiver(networkReceiver, filter);
        }
    }

    public void stop() {
        if (started) {
            // Unregistering first stops new broadcasts from posting messages. closeSocket then
            // runs on the caller's thread, and quitting the looper discards messages still
            // pending.
            context.unregisterReceiver(networkReceiver);
            started = false;
            closeSocket();
            handlerThread.quit();
            if (multicastLock != null) {
                try {
                    multicastLock.release();
                } catch (Exception ex) {

                }
            }
        }
    }

    /**
     * Registering in pendingPackets before enqueueing matters: the sender drops any reliable
     * packet it does not find there.
     */
    public void sendReliable(MessageHeader header, MessageBody body) {
        ConnectionPacket udpPacket = new ConnectionPacket(2, null);
        udpPacket.setIp(header.getIpAddrString());
        udpPacket.encode(header, body);
        pendingPackets.put(udpPacket.getSequence(), udpPacket);
        enqueue(udpPacket);
    }

    public void sendPacket(int cmd, String ip, byte[] data) {
        // acknowledgements are only created internally
        if (cmd == 3) {
            return;
        }

        ConnectionPacket udpPacket = new ConnectionPacket(cmd, data);
        if (ip == null) {
            // A null ip means broadcast to the configured address.
            udpPacket.setIp(AppConfig.udpBroadcastAddress);
        } else {
            udpPacket.setIp(ip);
        }

        enqueue(udpPacket);
    }

    private void enqueue(ConnectionPacket packet) {
        synchronized (sendQueue) {
            sendQueue.add(packet);
            sendQueue.notifyAll();
        }
    }

    /**
     * Used for acks, which jump ahead of queued traffic.
     */
    private void enqueueFirst(ConnectionPacket packet) {
        synchronized (sendQueue) {
            sendQueue.add(0, packet);
            sendQueue.notifyAll();
        }
    }

    private void acquireMulticastLock() {
        if (started) {
            // Any held lock is released before a new one is created, so at most one lock from this
            // field is held.
            if (multicastLock != null && multicastLock.isHeld()) {
                multicastLock.release();
            }
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            multicastLock = manager.createMulticastLock("multicast.test");
            multicastLock.acquire();
        }
    }

    private void openSocket(final String ip) {
        if (started) {
            if (socketReady) {
                closeSocket();
            }
            try {
                // With no given ip, the local ip is looked up. If there is none yet, the open is
                // retried in 3 s.
                if (ip == null) {
                    localIp = TetherIpHelper.getLocalIp();
                    if (localIp == null) {
                        handler.removeMessages(1);
                        handler.sendEmptyMessageDelayed(1, 3000);
                        return;
                    }
                } else
                    localIp = ip;

                try {
                    retryCount++;
                    datagramSocket = createBoundSocket();
                    retryCount = 0;
                    DmLogger.debug(TAG, "udp socket created!!");
                } catch (Exception e) {
                    DmLogger.error(TAG, "createSocket:" + e.getMessage());
                    if (retryCount < 5) {
                        handler.removeMessages(1);
                        handler.sendEmptyMessageDelayed(1, 3000);
                    }
                }

                // Checking isClosed matters because after a failed creation the field can still
                // refer to an earlier, closed socket. On success, anything queued before the
                // socket existed is discarded before the threads start.
                if (datagramSocket != null && !datagramSocket.isClosed()) {
                    notifyConnectionChanged(true);
                    socketReady = true;
                    sendQueue.clear();
                    pendingPackets.clear();
                    sender = new UdpSender();
                    sender.startSending();

                    receiver = new UdpReceiver();
                    receiver.startReceiving();
                } else {
                    DmLogger.error(TAG, "cannot create udp socket");
                }
            } catch (Exception ex) {
                DmLogger.error(TAG, "createSocketThread", ex);
            }
        }
    }

    private DatagramSocket createBoundSocket() throws SocketException {
        // The socket is created unbound so address reuse can be set before bind, when the option
        // takes effect. Broadcast is enabled for sends to the broadcast address.
        DatagramSocket ds = new DatagramSocket(null);
        ds.setReuseAddress(true);
        ds.setBroadcast(true);

        SocketAddress socketAddress = new InetSocketAddress(21346);
        try {
            ds.bind(socketAddress);
        } catch (SocketException e) {
            // Closed on bind failure so the unbound socket does not stay open.
            ds.close();
            throw e;
        }

        return ds;
    }

    private void closeSocket() {
        // Threads are told to stop before the socket closes, so the receiver's blocked receive
        // fails and its loop exits. Listeners hear "disconnected" even if no socket was open.
        socketReady = false;
        sendQueue.clear();
        pendingPackets.clear();

        if (sender != null) {
            sender.stopSending();
            sender = null;
        }

        if (receiver != null) {
            receiver.stopReceiving();
            receiver = null;
        }

        if (datagramSocket != null && !datagramSocket.isClosed()) {
            datagramSocket.disconnect();
            datagramSocket.close();
        }

        localIp = null;
        notifyConnectionChanged(false);
    }

    /**
     * An ack has no body; it carries only the acknowledged sequence back to the sender's address.
     */
    private ConnectionPacket createAckPacket(String ip, long sequence) {
        ConnectionPacket udpPacket = new ConnectionPacket(3, null);
        udpPacket.setSequence(sequence);
        udpPacket.setIp(ip);
        return udpPacket;
    }

    private void onDatagramReceived(DatagramPacket packet, byte[] inBuff) {
        // Runs on the receiver thread. The leading "/" that InetAddress.toString() adds is
        // stripped so the string can be compared with localIp and used as a registry key.
        String ip = packet.getAddress().toString().replace("/", "");

        // ignore our own broadcasts
        if (ip.equals(localIp))
            return;

        ConnectionPacket udpPacket = new ConnectionPacket(inBuff, packet.getLength());
        udpPacket.setIp(ip);
        if (udpPacket.isValid()) {
            // Reliable packets get an ack queued at once, ahead of other traffic, and then go
            // through deduplication on the handler. Acks clear pending entries, and any other
            // valid type goes to the ConnectionListener.
            if (udpPacket.getType() == 2) {
                enqueueFirst(createAckPacket(ip, udpPacket.getSequence()));
                handler.sendMessage(handler.obtainMessage(3, udpPacket));
            } else if (udpPacket.getType() == 3) {
                handler.sendMessage(handler.obtainMessage(5, udpPacket));
            } else {
                handler.sendMessage(handler.obtainMessage(8, udpPacket));
            }
        }
    }

    @Override
    protected void finalize() {
        try {
            // Closes the socket as a best effort if the object is collected without stop().
            closeSocket();
        } catch(Exception ex) {

        }
    }
}
