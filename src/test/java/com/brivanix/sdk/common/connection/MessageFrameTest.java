/*
 * Round-trips frames through the SDK's connection classes on real loopback sockets. For TCP,
 * OutgoingConnection connects to a server channel on a free port and IncomingConnection wraps the
 * accepted channel; both report to the recorder, which keeps the latest header, body and closed
 * connection. For UDP, ConnectionPackets are serialised with toBytes, sent between two
 * DatagramSockets and rebuilt from a shared receive buffer and the received length.
 * assertSameHeader compares headers by their toString, their IP string and their length.
 */
package com.brivanix.sdk.common.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brivanix.sdk.connection.message.ConnectionPacket;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Random;

import org.junit.Test;

/**
 * Frames as the SDK moves them: MessageHeader + MessageBody over TCP (OutgoingConnection / IncomingConnection on their
 * SocketChannels) and inside a ConnectionPacket (XOR-ciphered with DmLoader's key) in a UDP datagram (UdpConnection).
 */
public class MessageFrameTest {

    /**
     * One-slot arrays let the anonymous listener store results; each callback overwrites the slot,
     * so a later message replaces the earlier header and body.
     */
    private final MessageHeader[] gotHeader = new MessageHeader[1];
    private final MessageBody[] gotBody = new MessageBody[1];
    private final DmConnection[] gotClosed = new DmConnection[1];

    private final DmConnectionListener recorder = new DmConnectionListener() {
        @Override
        public void onMessageReceived(DmConnection conn, MessageHeader header, MessageBody body) {
            gotHeader[0] = header;
            gotBody[0] = body;
        }

        @Override
        public void onConnectionClosed(DmConnection conn) {
            gotClosed[0] = conn;
        }
    };

    /**
     * Every field except command and length is fixed, including a negative data value and a large
     * generic value, so each one is checked on the way back.
     */
    private static MessageHeader header(int cmdType, int length) {
        MessageHeader header = new MessageHeader(1, cmdType, 0x7ffe1234, length, "192.168.43.7");
        header.setErrorCode(200);
        header.setData(-5);
        header.setLastCmd(5);
        header.setGeneric(123456789);
        return header;
    }

    private static void assertSameHeader(MessageHeader sent, MessageHeader got) {
        assertEquals(sent.toString(), got.toString());
        assertEquals("192.168.43.7", got.getIpAddrString());
        assertEquals(sent.getLength(), got.getLength());
    }

    @Test
    public void tcpFrameAndHeaderOnlyReplyArriveAsSent() throws Exception {
        // Binding to port 0 picks a free port, read back through server.socket().getLocalPort().
        ServerSocketChannel server = ServerSocketChannel.open();
        server.bind(new InetSocketAddress("127.0.0.1", 0));
        final OutgoingConnection client = new OutgoingConnection(0, "127.0.0.1", server.socket().getLocalPort(), "127.0.0.1", null);
        // accept returns the channel the OutgoingConnection above opened to this server.
        IncomingConnection host = new IncomingConnection(0, server.accept(), null);
        host.setListener(recorder);
        client.setListener(recorder);

        // a body larger than the socket buffers arrives in several reads
        final byte[] body = new byte[300000];
        new Random(3).nextBytes(body);
        final MessageHeader sent = header(12, body.length);
        // The write runs on its own thread: once the socket buffers fill, writing 300000 bytes
        // blocks until the host reads, so a single thread would stall.
        Thread writer = new Thread(() -> {
            try {
                client.writeMessage(sent, new MessageBody(body));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        writer.start();
        // One handleRead on the test thread gathers the whole frame before calling the listener;
        // the writer is joined only afterwards.
        host.handleRead();
        writer.join(10000);
        assertSameHeader(sent, gotHeader[0]);
        assertArrayEquals(body, gotBody[0].getBytes());

        // Length 0 and a null body: the listener gets a null body, which also replaces the earlier
        // body in gotBody.
        MessageHeader reply = header(2, 0);
        host.writeMessage(reply, null);
        client.handleRead();
        assertSameHeader(reply, gotHeader[0]);
        assertNull(gotBody[0]);

        client.close();
        host.close();
        server.close();
    }

    @Test
    public void connectionOnAnAcceptedChannelClosesAndTellsItsListener() throws Exception {
        ServerSocketChannel server = ServerSocketChannel.open();
        server.bind(new InetSocketAddress("127.0.0.1", 0));
        SocketChannel client = SocketChannel.open(server.socket().getLocalSocketAddress());
        // Wraps the accepted channel directly; close is expected to mark the connection as not
        // connected and pass the connection itself to onConnectionClosed.
        DmConnection conn = new DmConnection(0, server.accept(), null);
        conn.setListener(recorder);
        conn.close();
        assertFalse(conn.isConnected());
        assertSame(conn, gotClosed[0]);
        client.close();
        server.close();
    }

    @Test
    public void udpPacketsDecodeToWhatWasEncoded() throws Exception {
        DatagramSocket receiver = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        DatagramSocket sender = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        receiver.setSoTimeout(5000);
        byte[] inBuff = new byte[1024]; // UdpConnection reuses one receive buffer for every datagram

        // reliable message (type 2): a whole frame, resent with a hop count
        byte[] body = "{\"cmd\":\"invite\",\"from\":\"*#FFB# SM-G900F\",\"ip\":\"127.0.0.2\"}".getBytes("UTF-8");
        MessageHeader sent = header(12, body.length);
        // Built without a body; encode fills it with the serialised header and body, and one
        // incrementHops makes the hop count 1.
        ConnectionPacket reliable = new ConnectionPacket(2, null);
        reliable.encode(sent, new MessageBody(body));
        reliable.incrementHops();
        ConnectionPacket got = sendAndReceive(reliable, sender, receiver, inBuff);
        assertTrue(got.isValid());
        assertEquals(2, got.getType());
        assertEquals(reliable.getSequence(), got.getSequence());
        assertEquals(1, got.getHops());
        // The decoded body is the header followed by the frame body, so the header is read first
        // and the remaining bytes form the body.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(got.getBody()));
        assertSameHeader(sent, MessageHeader.readHeader(in));
        assertArrayEquals(body, MessageBody.readFromStream(in, in.available()).getBytes());

        // its acknowledgement (type 3) names the same sequence and has no body
        ConnectionPacket ack = new ConnectionPacket(3, null);
        // The acknowledgement reuses the received packet's sequence number.
        ack.setSequence(got.getSequence());
        got = sendAndReceive(ack, sender, receiver, inBuff);
        assertEquals(3, got.getType());
        assertEquals(reliable.getSequence(), got.getSequence());
        assertNull(got.getBody());

        // plain presence packet (type 1), shorter than the first one in the same buffer
        byte[] presence = "{\"name\":\"*#FFB# X\"}".getBytes("UTF-8");
        // This packet is shorter than the first one in the same buffer, so decoding must stop at
        // in.getLength(); reading the whole buffer would append bytes left over from the first
        // packet.
        got = sendAndReceive(new ConnectionPacket(1, presence), sender, receiver, inBuff);
        assertEquals(1, got.getType());
        assertArrayEquals(presence, got.getBody());

        sender.close();
        receiver.close();
    }

    private static ConnectionPacket sendAndReceive(ConnectionPacket packet, DatagramSocket sender, DatagramSocket receiver,
            byte[] inBuff) throws Exception {
        // setData replaces the empty array and sets the length to the whole serialised packet.
        DatagramPacket out = new DatagramPacket(new byte[0], 0);
        out.setAddress(InetAddress.getByName("127.0.0.1"));
        out.setPort(receiver.getLocalPort());
        out.setData(packet.toBytes());
        sender.send(out);
        DatagramPacket in = new DatagramPacket(inBuff, inBuff.length);
        receiver.receive(in);
        // Rebuilt from the shared buffer and the received length, the way UdpConnection reads.
        return new ConnectionPacket(inBuff, in.getLength());
    }
}
