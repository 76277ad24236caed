package com.brivanix;

import com.brivanix.sdk.common.connection.MessageBody;
import com.brivanix.sdk.common.connection.MessageHeader;
import com.brivanix.sdk.connection.message.ConnectionPacket;
import com.brivanix.sdk.user.client.DmWlanUser;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;

/**
 * Another device in WLAN mode, on UDP ip:21346 as UdpConnection is: packets are ConnectionPackets (the body XOR-ciphered
 * with DmLoader's key), type 1 a presence (a DmWlanUser's JSON), type 2 a reliable frame (MessageHeader + MessageBody)
 * that it acknowledges with a type 3, as UdpConnection does. Received packets are kept until a test takes them.
 */
public class UdpPeer implements Closeable {
    /**
     * Every peer binds this same port; distinct loopback IPs let several run on one machine beside
     * the SDK.
     */
    public static final int PORT = 21346;

    /** One received packet: its type, and for a reliable one its header; body as text. */
    public static class Packet {
        public final int type;
        public final long sequence;
        public final MessageHeader header;
        public final String body;

        Packet(int type, long sequence, MessageHeader header, String body) {
            this.type = type;
            this.sequence = sequence;
            this.header = header;
            this.body = body;
        }

        public JSONObject json() {
            try {
                return new JSONObject(body);
            } catch (Exception e) {
                return null;
            }
        }
    }

    private final String ip;
    private final DatagramSocket socket;
    private final List<Packet> packets = new ArrayList<Packet>();
    private int transId = 2000;

    public UdpPeer(String ip) throws IOException {
        this.ip = ip;
        // Created unbound so address reuse can be set before bind.
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName(ip), PORT));
        Thread reader = new Thread(this::receive, "UdpPeer-" + ip);
        reader.setDaemon(true);
        reader.start();
    }

    /** A DmWlanUser's JSON as a device announces it: nickname, IMEI, IP and the group it hosts (or null). */
    public static String wlanUser(String nick, String imei, String ip, String groupIp, int port) {
        DmWlanUser user = new DmWlanUser();
        user.nick = nick;
        user.imei = imei;
        user.ip = ip;
        user.groupIp = groupIp;
        user.grpCmsPort = port;
        return user.toString();
    }

    private void receive() {
        // Datagrams longer than 4096 bytes are truncated to it.
        byte[] buffer = new byte[4096];
        DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
        try {
            while (!socket.isClosed()) {
                // receive() shrinks the length to the last datagram's, so it is reset before each
                // call.
                datagram.setLength(buffer.length);
                socket.receive(datagram);
                ConnectionPacket packet = new ConnectionPacket(buffer, datagram.getLength());
                // Packets that fail ConnectionPacket's own check are dropped without notice.
                if (!packet.isValid()) {
                    continue;
                }
                MessageHeader header = null;
                byte[] body = packet.getBody() == null ? new byte[0] : packet.getBody();
                // A reliable packet is acknowledged with a type 3 carrying the same sequence, sent
                // to the sender's IP on PORT, before it is parsed.
                if (packet.getType() == 2) {
                    ConnectionPacket ack = new ConnectionPacket(3, null);
                    ack.setSequence(packet.getSequence());
                    send(ack, datagram.getAddress().getHostAddress());
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
                    header = MessageHeader.readHeader(in);
                    // Whatever follows the header is the body.
                    body = in.available() > 0 ? MessageBody.readFromStream(in, in.available()).getBytes() : new byte[0];
                }
                synchronized (this) {
                    packets.add(new Packet(packet.getType(), packet.getSequence(), header, new String(body, "UTF-8")));
                    notifyAll();
                }
            }
        } catch (Exception e) {
            // closed
        }
    }

    private void send(ConnectionPacket packet, String toIp) throws IOException {
        byte[] bytes = packet.toBytes();
        // Always sent to PORT, where the SDK's UDP transport listens as this peer does.
        socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(toIp), PORT));
    }

    /** Announces a presence (type 1) to toIp. */
    public void sendPresence(String toIp, String wlanUserJson) throws IOException {
        send(new ConnectionPacket(1, wlanUserJson.getBytes("UTF-8")), toIp);
    }

    /** Sends a reliable frame (type 2): header(cmd, lastCmd, toIp as the SDK names the receiver) + body; returns its sequence. */
    public long sendReliable(String toIp, int cmd, int lastCmd, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        // The header names the receiver's IP, not this peer's own.
        MessageHeader header = new MessageHeader(0, cmd, ++transId, bytes.length, toIp);
        header.setLastCmd(lastCmd);
        ConnectionPacket packet = new ConnectionPacket(2, null);
        packet.encode(header, new MessageBody(bytes));
        send(packet, toIp);
        // The sequence is returned so the matching type 3 acknowledgement can be found.
        return packet.getSequence();
    }

    /** True when the UDP transport at toIp acknowledges a reliable packet (an empty frame) within 200 ms. */
    public boolean ping(String toIp) {
        try {
            long sequence = sendReliable(toIp, 0, 0, "");
            // The acknowledgement is matched by sequence, so acks of other packets do not count.
            return await(p -> p.type == 3 && p.sequence == sequence, 200) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /** Takes the first received packet that matches, or null. */
    public synchronized Packet poll(Predicate<Packet> match) {
        for (Packet p : packets) {
            if (match.test(p)) {
                // Removed and returned at once, which ends the iteration.
                packets.remove(p);
                return p;
            }
        }
        return null;
    }

    /** Waits up to timeoutMs (real time) for a received packet that matches; removes and returns it, or null. */
    public synchronized Packet await(Predicate<Packet> match, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        Packet p;
        while ((p = poll(match)) == null && System.currentTimeMillis() < end) {
            // At least 1 ms: wait(0) would block until notified, however long that takes.
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return p;
    }

    /** Forgets every packet received so far. */
    public synchronized void clear() {
        packets.clear();
    }

    @Override
    public void close() {
        // Closing makes the blocked receive() throw, which ends the reader thread.
        socket.close();
    }
}
