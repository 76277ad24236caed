/*
 * Holds a message payload and moves it between memory and either blocking data streams or a
 * connection's SocketChannel. The payload lives both as a byte array and as a ByteBuffer over the
 * same array: the array is used for stream writes and the buffer for channel writes. Callers pass
 * a body length to the readers. The readers return null for lengths that are not positive or
 * exceed MessageHeader.largeLimit. On the channel path, I/O errors and end of stream record a
 * reason code on the connection and close it.
 */
package com.brivanix.sdk.common.connection;

import com.brivanix.sdk.config.AppConfig;
import com.brivanix.sdk.common.log.DmLogger;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class MessageBody {
    /**
     * Payload bytes. After the public constructor this is the caller's own array; the private
     * constructor makes its own copy.
     */
    private byte[] bytes;
    /**
     * Wraps the same array as bytes. Its position advances during writeToConnection and is rewound
     * afterward, so the body can be sent again.
     */
    private ByteBuffer buffer;

    /**
     * Nothing is copied, so later changes to the caller's array show through both fields.
     */
    public MessageBody(byte[] bytes) {
        this.buffer = ByteBuffer.wrap(bytes);
        this.bytes = bytes;
    }

    /**
     * Builds a body from a filled channel buffer. On null it only logs, leaving both fields null.
     */
    private MessageBody(ByteBuffer buffer) {
        if (buffer == null) {
            DmLogger.error("DmMsgBody", "ERROR: DmMsgBody constructor receives NULL byte buffer");
            return;
        }
        ((Buffer) buffer).clear();
        this.bytes = new byte[buffer.capacity()];
        buffer.get(this.bytes, 0, this.bytes.length);
        // The copy moves the data out of the direct buffer into a heap array that getBytes can
        // return.
        this.buffer = ByteBuffer.wrap(this.bytes);
    }

    public byte[] getBytes() {
        return this.bytes;
    }

    public void logSizes() {
        if (this.bytes != null) {
            DmLogger.verbose("DmMsgBody", "DmMsgBody.mBytes len = " + this.bytes.length);
        } else {
            DmLogger.verbose("DmMsgBody", "DmMsgBody.mBytes = NULL");
        }
        if (this.buffer != null) {
            DmLogger.verbose("DmMsgBody", "DmMsgBody.mByteByffer len = " + this.buffer.capacity());
        } else {
            DmLogger.verbose("DmMsgBody", "DmMsgBody.mByteByffer = NULL");
        }
    }

    /**
     * Writes the raw payload with no length prefix, so the size must be conveyed separately. I/O
     * errors are logged and rethrown.
     */
    public void writeToStream(DataOutputStream out) throws IOException {
        String fn = "writeBody";
        if (out == null && AppConfig.DEBUG) {
            DmLogger.verbose("DmMsgBody", fn + " Warning: NULL socket");
        }
        if (AppConfig.DEBUG) {
            DmLogger.verbose("DmMsgBody", fn + ": writeBody");
        }
        try {
            out.write(this.bytes);
        } catch (IOException e) {
            DmLogger.error("DmMsgBody", "Error in writing body: " + e);
            throw e;
        }
    }

    /**
     * Returns quietly, writing nothing and throwing nothing, when the connection, its channel or
     * the channel's socket is null.
     */
    public void writeToConnection(DmConnection connection) throws IOException {
        String fn = "DmMsgBody::writeBody_DmConnection";
        if (connection == null) {
            DmLogger.warn("DmMsgBody", fn + " Warning: NULL connection");
        } else {
            SocketChannel socketChannel = connection.getChannel();
            if (socketChannel == null) {
                DmLogger.warn("DmMsgBody", fn + " Warning: NULL socket channel");
            } else if (socketChannel.socket() == null) {
                DmLogger.warn("DmMsgBody", fn + " Warning: NULL socket in channel");
            } else {
                if (AppConfig.DEBUG) {
                    DmLogger.verbose("DmMsgBody", fn + ":" + connection.getRemoteIpAddr() + " writeBody");
                }
                try {
                    int bytesWritten;
                    if (AppConfig.DEBUG) {
                        DmLogger.verbose("DmMsgBody", fn + ": byte buffer capacity = " + this.buffer.capacity());
                    }
                    int bufSize = socketChannel.socket().getSendBufferSize();
                    if (AppConfig.DEBUG) {
                        DmLogger.verbose("DmMsgBody", fn + ": socket output buffer size = " + bufSize);
                    }
                    // If the socket's send buffer is smaller than the body, capacity+1 bytes are
                    // requested; e.g. a 100000-byte body with a 65536-byte buffer asks for 100001.
                    if (bufSize < this.buffer.capacity()) {
                        bufSize = this.buffer.capacity() + 1;
                        socketChannel.socket().setSendBufferSize(bufSize);
                        if (AppConfig.DEBUG) {
                            DmLogger.verbose("DmMsgBody", fn + ": new socket output buffer size = " + bufSize);
                        }
                    }
                    // A channel write may take only part of the remaining bytes, so the loop
                    // repeats until position reaches the limit.
                    while (this.buffer.hasRemaining()) {
                        bytesWritten = socketChannel.write(this.buffer);
                        if (AppConfig.DEBUG) {
                            DmLogger.verbose("DmMsgBody", fn + " wrote " + bytesWritten + " bytes to " + connection.getRemoteIpAddr());
                        }
                    }
                    ((Buffer) this.buffer).rewind();
                } catch (IOException e) {
                    // Any failure marks the connection with reason 2 and closes it before
                    // propagating. Non-IO exceptions are rethrown as an IOException carrying only
                    // the message.
                    DmLogger.error("DmMsgBody", "Error in writing body: ");
                    DmLogger.error("DmMsgBody", e.getMessage());
                    connection.setReason(2);
                    connection.close();
                    throw e;
                } catch (Exception e) {
                    connection.setReason(2);
                    connection.close();
                    throw new IOException(e.getMessage());
                }
            }
        }
    }

    /**
     * Blocking read of exactly length bytes. Returns null for a null stream, a length of 0 or
     * less, or a length above largeLimit; only the last case is logged outside debug mode.
     */
    public static MessageBody readFromStream(DataInputStream dataIn, int length) throws Exception {
        String fn = "readBody";
        MessageBody retBody = null;
        if (dataIn == null || length <= 0) {
            if (AppConfig.DEBUG) {
                DmLogger.verbose("DmMsgBody", fn + " Warning: NULL socket");
            }
        } else if (length > MessageHeader.largeLimit) {
            DmLogger.warn("DmMsgBody", fn + " Warning: invalid length " + length);
        } else {
            try {
                if (AppConfig.DEBUG) {
                    DmLogger.verbose("DmMsgBody", fn + ": reading " + length + " bytes");
                }
                byte[] buf = new byte[length];
                // readFully blocks until the array is full and throws EOFException if the stream
                // ends first, so a returned body always holds length bytes.
                dataIn.readFully(buf);
                retBody = new MessageBody(buf);
            } catch (Exception e) {
                throw e;
            }
        }
        return retBody;
    }

    /**
     * Channel counterpart of readFromStream with the same length bounds. Returns null on rejected
     * input or a short read, and throws only for IOException, after closing the connection with
     * reason 2.
     */
    public static MessageBody readFromConnection(DmConnection connection, int length) throws IOException {
        String fn = "DmMsgBody::readBody";
        MessageBody retBody = null;
        if (connection == null) {
            DmLogger.warn("DmMsgBody", fn + " Warning: NULL connection");
        } else if (length <= 0 || length > MessageHeader.largeLimit) {
            DmLogger.warn("DmMsgBody", fn + " Warning: invalid length " + length);
        } else {
            SocketChannel socketChannel = connection.getChannel();
            if (socketChannel == null) {
                DmLogger.warn("DmMsgBody", fn + " Warning: NULL socket channel");
            } else {
                try {
                    if (AppConfig.DEBUG) {
                        DmLogger.verbose("DmMsgBody", fn + ": reading " + length + " bytes");
                    }
                    // The buffer holds exactly length bytes, so the channel cannot deliver past
                    // the body; e.g. length 10 read as 6 then 4 ends the loop with rbytes 10.
                    ByteBuffer buf = ByteBuffer.allocateDirect(length);
                    int rbytes = 0;
                    int nbytes = 0;
                    while (rbytes < length) {
                        nbytes = socketChannel.read(buf);
                        if (AppConfig.DEBUG) {
                            DmLogger.verbose("DmMsgBody", "  read " + nbytes + " bytes ");
                        }
                        // A read of 0 stops the loop, leaving rbytes short and the result null. A
                        // negative count means the stream ended, so the connection is closed with
                        // reason 1 (or 3 if already set) and null is returned.
                        if (nbytes <= 0) {
                            if (nbytes == 0) {
                                DmLogger.warn("DmMsgBody", fn + " warning: nbytes == 0");
                                break;
                            }
                            DmLogger.warn("DmMsgBody", fn + " warning: nbytes < 0");
                            if (connection.getReason() == 3) {
                                connection.setReason(3);
                            } else {
                                connection.setReason(1);
                            }
                            connection.close();
                            return retBody;
                        }
                        rbytes += nbytes;
                        if (AppConfig.DEBUG) {
                            DmLogger.verbose("DmMsgBody", fn + " read " + nbytes + " bytes ...");
                        }
                    }
                    if (rbytes != length) {
                        DmLogger.error("DmMsgBody", fn + " Error: rbytes " + rbytes + " mismatch length " + length);
                    } else {
                        if (AppConfig.DEBUG) {
                            DmLogger.verbose("DmMsgBody", fn + " OK: rbytes " + rbytes + " length " + length);
                        }
                        ((Buffer) buf).flip();
                        retBody = new MessageBody(buf);
                    }
                } catch (IOException e) {
                    DmLogger.error("DmMsgBody", "Error in read body: " + e);
                    DmLogger.error("DmMsgBody", e.getMessage());
                    connection.setReason(2);
                    connection.close();
                    throw e;
                }
            }
        }
        return retBody;
    }
}
