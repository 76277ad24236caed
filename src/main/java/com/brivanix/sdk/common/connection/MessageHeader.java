/*
 * Models a fixed 24-byte message header and converts it to and from DataInput/OutputStreams or a
 * connection's SocketChannel. Both paths handle the nine fields in one order: version, command
 * type, transaction id, body length, IPv4 address, error code, data, last command, and a generic
 * word. One-byte fields carry the low eight bits, and four-byte fields are big-endian. Channel
 * failures set a reason code on the connection and close it. The remaining methods resolve and
 * format the address and render fields for logging.
 */
package com.brivanix.sdk.common.connection;

import com.brivanix.sdk.config.AppConfig;
import com.brivanix.sdk.common.log.DmLogger;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class MessageHeader {
    /**
     * Names indexed by command type value, 0 through 12; cmdTypeName falls back for any other
     * value.
     */
    public static String[] cmdTypeNames = new String[]{"DM_HDR_CMD_TYPE_NONE", "DM_HDR_CMD_TYPE_NACK", "DM_HDR_CMD_TYPE_ACK", "DM_HDR_CMD_TYPE_HELLO", "DM_HDR_CMD_TYPE_GROUP_NOTIFICATION", "DM_HDR_CMD_TYPE_LOGIN", "DM_HDR_CMD_TYPE_GET", "DM_HDR_CMD_TYPE_NODE_NOTIFICATION", "DM_HDR_CMD_TYPE_SET", "DM_HDR_CMD_TYPE_GROUP_USER", "DM_HDR_CMD_TYPE_COMMAND", "DM_HDR_CMD_TYPE_MESSAGE", "DM_HDR_CMD_TYPE_INVITE"};
    /**
     * Field widths in bytes on the wire; their sum gives headerSize.
     */
    public static int versionSize = 1;
    public static int cmdTypeSize = 1;
    public static int transIdSize = 4;
    public static int lengthSize = 4;
    public static int ipAddrSize = 4;
    public static int errorCodeSize = 1;
    public static int dataSize = 4;
    public static int lastCmdSize = 1;
    public static int genericSize = 4;
    /**
     * 1+1+4+4+4+1+4+1+4 = 24 bytes, the buffer size used by both channel methods.
     */
    static int headerSize = (((((((((versionSize + cmdTypeSize) + transIdSize) + lengthSize) + ipAddrSize) + errorCodeSize) + dataSize) + lastCmdSize) + genericSize));
    public static int defaultLimit = 1048576;
    /**
     * Upper bound on the body length accepted by MessageBody's read methods: 4194304 bytes, that
     * is 4 x 1024 x 1024.
     */
    public static int largeLimit = 4194304;
    private int cmdType;
    private int data;
    private int errorCode;
    private int generic;
    private int ipAddr;
    private int lastCmd;
    private int length;
    private int transId;
    private int version;

    /**
     * Version 1, with every other field zero.
     */
    public MessageHeader() {
        this.version = 1;
        this.cmdType = 0;
        this.transId = 0;
        this.length = 0;
        this.ipAddr = 0;
        this.errorCode = 0;
        this.data = 0;
        this.lastCmd = 0;
        this.generic = 0;
    }

    /**
     * Fields not in the signature start at zero; readHeader fills them in afterward with setters.
     */
    public MessageHeader(int version, int cmdType, int transId, int length) {
        this.version = version;
        this.cmdType = cmdType;
        this.transId = transId;
        this.length = length;
        this.ipAddr = 0;
        this.errorCode = 0;
        this.data = 0;
        this.lastCmd = 0;
        this.generic = 0;
    }

    /**
     * ipAddr comes from resolving host. If resolution fails it keeps its default of 0 and an error
     * is logged.
     */
    public MessageHeader(int version, int cmdType, int transId, int length, String host) {
        this.version = version;
        this.cmdType = cmdType;
        this.transId = transId;
        this.length = length;
        setIpAddrByHost(host);
        this.errorCode = 0;
        this.data = 0;
        this.lastCmd = 0;
        this.generic = 0;
    }

    public int getVersion() {
        return this.version;
    }

    public void setVersion(int val) {
        this.version = val;
    }

    /**
     * Clamps the stored value into 0..13, e.g. -2 gives 0 and 20 gives 13. The raw field is still
     * what writeHeader sends and toString prints.
     */
    public int getCmdType() {
        return this.cmdType < 0 ? 0 : this.cmdType > 13 ? 13 : this.cmdType;
    }

    public void setCmdType(int val) {
        this.cmdType = val;
    }

    public int getTransId() {
        return this.transId;
    }

    public void setTransId(int val) {
        this.transId = val;
    }

    public int getLength() {
        return this.length;
    }

    public void setLength(int val) {
        this.length = val;
    }

    public int getIpAddr() {
        return this.ipAddr;
    }

    public void setIpAddr(int ipAddr) {
        this.ipAddr = ipAddr;
    }

    public String getIpAddrString() {
        return toIpString(this.ipAddr);
    }

    /**
     * Unpacks the int most significant byte first: i=3 puts bits 24..31 in bytes[0], so 0xC0A80001
     * becomes 192.168.0.1. Returns an empty string if InetAddress rejects the bytes.
     */
    public String toIpString(int ipAddr) {
        String result = "";
        byte[] bytes = new byte[4];
        for (int i = 3; i >= 0; i--) {
            bytes[(4 - i) - 1] = (byte) (ipAddr >> (i * 8));
        }
        try {
            result = InetAddress.getByAddress(bytes).getHostAddress();
        } catch (Exception exception) {
        }
        return result;
    }

    public void setIpAddrByHost(String host) {
        try {
            byte[] ip = InetAddress.getByName(host).getAddress();
            this.ipAddr = 0;
            for (int i = 0; i < ip.length; i++) {
                this.ipAddr |= (ip[i] & 255) << (((4 - i) - 1) * 8);
            }
        } catch (Exception e) {
            DmLogger.error("DmMsgHeader", e.getMessage());
        }
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getData() {
        return this.data;
    }

    public void setData(int data) {
        this.data = data;
    }

    public int getLastCmd() {
        return this.lastCmd;
    }

    public void setLastCmd(int lastCmd) {
        this.lastCmd = lastCmd;
    }

    public int getGeneric() {
        return this.generic;
    }

    public void setGeneric(int generic) {
        this.generic = generic;
    }

    @Override
    public String toString() {
        String prefix = "*** MESSAGE ***";
        String result = "";
        try {
            // Shows transId both raw and as (transId << 8) >> 8, which keeps the low 24 bits
            // sign-extended: 0x01000005 shows 5, and 0x00800000 shows -8388608. cmdTypeName
            // receives the raw, unclamped cmdType.
            result = result + prefix + "***" + " Cmd=<" + cmdTypeName(this.cmdType) + "><" + getIpAddrString() + "><" + this.cmdType + ">" + ",LastCmd=<" + cmdTypeName(this.lastCmd) + "," + this.lastCmd + ">" + ",TransId=[" + this.transId + ",<" + "," + ((this.transId << 8) >> 8) + ">]";
            result = result + "\n";
            result = result + prefix + " IpAddr=" + "<" + getIpAddrString() + ">" + ",Data=" + this.data + ",Len=" + this.length + ",Error=" + this.errorCode + ",Ver=" + this.version + ",Generic=" + this.generic;
            return result;
        } catch (Exception e) {
            DmLogger.error("DmMsgHeader", e.getMessage());
            return result + "ERROR";
        }
    }

    /**
     * Logs only in debug mode. If formatting throws, the raw fields are dumped instead.
     */
    public void logHeader() {
        if (AppConfig.DEBUG) {
            try {
                DmLogger.verbose("DmMsgHeader", toString());
            } catch (Exception e) {
                dumpRaw();
                DmLogger.error("DmMsgHeader", e.getMessage());
            }
        }
    }

    /**
     * Emits the 24-byte layout that readHeader(DataInputStream) expects. write(int) keeps the low
     * eight bits of each one-byte field, and writeInt sends the high byte first. Errors are logged
     * and rethrown.
     */
    public void writeHeader(DataOutputStream out) throws IOException {
        String fn = "writeHeader";
        if (out == null) {
            DmLogger.warn("DmMsgHeader", fn + " Warning: NULL socket");
        }
        if (AppConfig.DEBUG) {
            DmLogger.verbose("DmMsgHeader", fn + ": version=" + this.version + ",cmd=" + this.cmdType + ",transId=" + this.transId + ",length=" + this.length);
        }
        logHeader();
        try {
            out.write(this.version);
            out.write(this.cmdType);
            out.writeInt(this.transId);
            out.writeInt(this.length);
            out.writeInt(this.ipAddr);
            out.write(this.errorCode);
            out.writeInt(this.data);
            out.write(this.lastCmd);
            out.writeInt(this.generic);
        } catch (IOException e) {
            DmLogger.error("DmMsgHeader", "Error in writing header: " + e.toString());
            throw e;
        }
    }

    /**
     * Returns without writing or throwing when the connection or its channel is null.
     */
    public void writeHeader(DmConnection connection) throws IOException {
        String fn = "DmMsgHeader::writeHeader";
        if (connection == null) {
            DmLogger.warn("DmMsgHeader", fn + " Warning: NULL connection");
            return;
        }
        SocketChannel socketChannel = connection.getChannel();
        if (socketChannel == null) {
            DmLogger.warn("DmMsgHeader", fn + " Warning: NULL socket channel");
            return;
        }
        logHeader();
        try {
            // ByteBuffer defaults to big-endian, so this produces the same bytes as the stream
            // variant.
            ByteBuffer buf = ByteBuffer.allocateDirect(headerSize);
            buf.put((byte) this.version);
            buf.put((byte) this.cmdType);
            buf.putInt(this.transId);
            buf.putInt(this.length);
            buf.putInt(this.ipAddr);
            buf.put((byte) this.errorCode);
            buf.putInt(this.data);
            buf.put((byte) this.lastCmd);
            buf.putInt(this.generic);
            ((Buffer) buf).flip();
            // The preceding flip sets position 0 and limit 24, so the write covers the filled
            // fields. nbytes counts what this single call accepted and is only logged.
            int nbytes = socketChannel.write(buf);
            if (AppConfig.DEBUG) {
                DmLogger.verbose("DmMsgHeader", fn + " wrote " + nbytes + " bytes into socket");
            }
        } catch (IOException e) {
            // Failures set reason 2 and close the connection. Non-IO exceptions become an
            // IOException with no message.
            DmLogger.error("DmMsgHeader", "Error in writing header: " + e.toString());
            connection.setReason(2);
            connection.close();
            throw e;
        } catch (Exception e) {
            connection.setReason(2);
            connection.close();
            throw new IOException();
        }
    }

    /**
     * Decodes the fields in writeHeader order. readByte sign-extends, so a version, cmdType or
     * lastCmd byte of 0xFF becomes -1, while errorCode is masked to 0..255. A stream that ends
     * early throws EOFException; null is returned only for a null stream.
     */
    public static MessageHeader readHeader(DataInputStream in) throws Exception {
        String fn = "DmMsgHeader::readHeader";
        MessageHeader retHeader = null;
        if (in == null) {
            DmLogger.warn("DmMsgHeader", fn + " Warning: NULL socket");
        } else {
            try {
                DmLogger.verbose("DmMsgHeader", "reading message header ...");
                int version = in.readByte();
                int cmdType = in.readByte();
                int transId = in.readInt();
                int length = in.readInt();
                int ipAddr = in.readInt();
                int errorCode = in.readByte() & 255;
                int data = in.readInt();
                int lastCmd = in.readByte();
                int generic = in.readInt();
                retHeader = new MessageHeader(version, cmdType, transId, length);
                retHeader.setIpAddr(ipAddr);
                retHeader.setErrorCode(errorCode);
                retHeader.setData(data);
                retHeader.setLastCmd(lastCmd);
                retHeader.setGeneric(generic);
            } catch (Exception e) {
                throw e;
            }
        }
        return retHeader;
    }

    /**
     * Channel counterpart that reads exactly headerSize bytes with the same loop and exit rules as
     * MessageBody.readFromConnection. Returns null on a null connection or channel, a zero-byte
     * read, or end of stream. An IOException closes the connection with reason 2 and is rethrown.
     */
    public static MessageHeader readHeader(DmConnection connection) throws IOException {
        String fn = "DmMsgHeader::readHeader";
        MessageHeader retHeader = null;
        if (connection == null) {
            if (AppConfig.DEBUG) {
                DmLogger.verbose("DmMsgHeader", fn + " Warning: NULL connection");
            }
        } else {
            SocketChannel socketChannel = connection.getChannel();
            if (socketChannel == null) {
                DmLogger.warn("DmMsgHeader", fn + " Warning: NULL socket channel");
            } else {
                try {
                    // length starts as the 24-byte header size and is later reused for the decoded
                    // body length, once the size check no longer needs it.
                    int length = headerSize;
                    ByteBuffer buf = ByteBuffer.allocateDirect(length);
                    int rbytes = 0;
                    int nbytes = 0;
                    while (rbytes < length) {
                        nbytes = socketChannel.read(buf);
                        if (AppConfig.DEBUG) {
                            DmLogger.verbose("DmMsgHeader", "  read " + nbytes + " bytes ");
                        }
                        if (nbytes <= 0) {
                            if (nbytes == 0) {
                                DmLogger.warn("DmMsgHeader", fn + " warning: nbytes == 0");
                                break;
                            }
                            DmLogger.warn("DmMsgHeader", fn + " warning: read " + nbytes + " bytes. (" + nbytes + "< 0)");
                            // End of stream: reason 3 is kept if already set, otherwise it becomes
                            // 1; then the connection is closed and null returned.
                            if (connection.getReason() == 3) {
                                connection.setReason(3);
                            } else {
                                connection.setReason(1);
                            }
                            connection.close();
                            return retHeader;
                        }
                        rbytes += nbytes;
                        if (AppConfig.DEBUG) {
                            DmLogger.verbose("DmMsgHeader", fn + " read " + nbytes + " bytes ...");
                        }
                    }
                    if (rbytes != length) {
                        DmLogger.error("DmMsgHeader", fn + " Error: rbytes " + rbytes + " mismatch length " + length);
                    } else {
                        ((Buffer) buf).flip();
                        // Same signedness as the stream reader: errorCode is the only one-byte
                        // field masked to 0..255.
                        int version = buf.get();
                        int cmdType = buf.get();
                        int transId = buf.getInt();
                        length = buf.getInt();
                        int ipAddr = buf.getInt();
                        int errorCode = buf.get() & 255;
                        int data = buf.getInt();
                        int lastCmd = buf.get();
                        int generic = buf.getInt();
                        retHeader = new MessageHeader(version, cmdType, transId, length);
                        retHeader.setIpAddr(ipAddr);
                        retHeader.setErrorCode(errorCode);
                        retHeader.setData(data);
                        retHeader.setLastCmd(lastCmd);
                        retHeader.setGeneric(generic);
                    }
                } catch (IOException ioe) {
                    DmLogger.error("DmMsgHeader", "Error in reading header: " + ioe.toString());
                    DmLogger.error("DmMsgHeader", "  IOException:", ioe);
                    connection.setReason(2);
                    connection.close();
                    throw ioe;
                }
            }
        }
        return retHeader;
    }

    /**
     * Plain array lookup. A negative or too-large index throws, is logged, and yields
     * UNKNOWN_TYPE_ followed by the number, e.g. UNKNOWN_TYPE_13.
     */
    String cmdTypeName(int cmdType) {
        try {
            return cmdTypeNames[cmdType];
        } catch (Exception e) {
            DmLogger.error("DmMsgHeader", e.getMessage());
            return "UNKNOWN_TYPE_" + cmdType;
        }
    }

    /**
     * Field-by-field copy. cmdType goes through the clamping getter, so an out-of-range value is
     * copied as 0 or 13.
     */
    public MessageHeader copy() {
        MessageHeader copy = new MessageHeader();
        copy.setCmdType(getCmdType());
        copy.setData(getData());
        copy.setErrorCode(getErrorCode());
        copy.setIpAddr(getIpAddr());
        copy.setLastCmd(getLastCmd());
        copy.setLength(getLength());
        copy.setTransId(getTransId());
        copy.setVersion(getVersion());
        copy.setGeneric(getGeneric());
        return copy;
    }

    /**
     * Logs every raw field without going through toString; logHeader falls back to it when
     * formatting fails.
     */
    public void dumpRaw() {
        try {
            DmLogger.verbose("DmMsgHeader", "**************Dumping raw header**************");
            DmLogger.verbose("DmMsgHeader", "DmMsgHeader.mVersion     = " + this.version);
            DmLogger.verbose("DmMsgHeader", "DmMsgHeader.mCmdType     = " + this.cmdType);
            DmLogger.verbose("DmMsgHeader", "DmMsgHeader.mTransId     = " + this.transId);
            DmLogger.verbose("DmMsgHeader", "DmMsgHeader.mLength      = " + this.length);
            DmLogger.verbose("DmMsgHeader", "DmMsgHeader.mIpAddr      = " + this.ipAddr + "  <" + getIpAddrString() + ">");
            DmLogger.verbose("DmMsgHeader", "DmMsgHeader.mErrorCode   = " + this.errorCode);
            DmLogger.verbose("DmMsgHeader", "DmMsgHeader.mData        = " + this.data);
            DmLogger.verbose("DmMsgHeader", "DmMsgHeader.mLastCmd     = " + this.lastCmd);
            DmLogger.verbose("DmMsgHeader", "DmMsgHeader.mGeneric     = " + this.generic);
            DmLogger.verbose("DmMsgHeader", "**************Finished Dumping raw header**************");
        } catch (Exception e) {
            DmLogger.error("DmMsgHeader", e.getMessage());
        }
    }
}
