/*
 * Models one socket-channel connection to a remote node, equal to another when connection type,
 * host and remote IP address all match. Incoming data goes through readMsgHeader and readMsgBody,
 * which delegate parsing to MessageHeader and MessageBody, and dispatchMessage passes the pair to
 * the registered DmConnectionListener. close shuts the channel and socket, clears the stream and
 * channel fields, and then reports the closure to that same listener. A close reason index records
 * why the connection ended. One constructor stores host, port and remote address with no channel
 * yet, while the other wraps an existing channel.
 */
package com.brivanix.sdk.common.connection;

import com.brivanix.sdk.common.log.DmLogger;
import com.brivanix.sdk.config.AppConfig;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

public class DmConnection implements ConnectionHandler {

	protected int groupIndex;
	protected String host;
	protected int port;
	protected SocketChannel channel;

	public static int nextId = 0;

	// 输入输出流
	protected DataInputStream inputStream;
	protected DataOutputStream outputStream;

	protected int connectionType;

	protected Socket socket;
	protected ConnectionManager connectionManager;
	protected DmConnectionListener listener;
	protected boolean connected;

	protected static int connectTimeout = 15000;
	protected static int readTimeout = 30000;
	/**
	 * Indexed by close reason: setReason stores an index into this array and getReason returns it,
	 * and index 6, REASON_MAX, is never stored.
	 */
	public static String[] reasonNames = { "REASON_NONE", "REASON_EOF",
			"REASON_EXCEPTION", "REASON_SW_FORCE", "REASON_UNTRUSTED",
			"REASON_USER_OP", "REASON_MAX" };
	public static String[] connectionTypeNames = { "CONNECTION_TYPE_DEFAULT",
			"CONNECTION_TYPE_LOGIN", "CONNECTION_TYPE_NODE_TCP",
			"CONNECTION_TYPE_HOST_UDP", "CONNECTION_TYPE_SECURE_LOGIN" };

	private int closeReason = 0;
	private boolean udp = false;

	protected DmConnection(boolean udp) {
		this.udp = udp;
	}

	public boolean isUdp() {
		return udp;
	}

	public void setSelectorThread(SelectorThread selectorThread) {

	}

	public void connect(int groupIndex, String host, int port)
			throws IOException {

	}

	public SocketChannel getChannel() {

		return this.channel;
	}

	public int getGroupIndex() {
		return groupIndex;
	}

	public String getHost() {
		return host;
	}

	public String getRemoteIpAddr() {
		return remoteIpAddr;
	}

	private String remoteIpAddr;

	public void setRemoteIpAddr(String remoteIpAddr) {
		this.remoteIpAddr = remoteIpAddr;
	}

	public void setConnectionType(int connectionType) {

		this.connectionType = connectionType;
	}

	public boolean isConnected() {
		return this.connected;
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so equal connections hash alike; for example, type
		// 0 with a null host and a null remote address gives (31+0)*31 = 961, then 961*31 = 29791,
		// plus 0 = 29791.
		int hash = 31;
		hash = (hash + connectionType) * 31;
		hash = (hash + ((host == null) ? 0 : host.hashCode())) * 31;
		hash = (hash + ((remoteIpAddr == null) ? 0 : remoteIpAddr.hashCode()));
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (getClass() != obj.getClass()) {
			return false;
		} else {
			// Because classes are compared with getClass, instances of different subclasses are
			// never equal, even when all fields match.
			DmConnection other = (DmConnection) obj;

			if (connectionType != other.connectionType) {
				return false;
			}
			if (host == null) {
				if (other.host != null) {
					return false;
				}
			} else if (!host.equals(other.host)) {
				return false;
			}
			if (remoteIpAddr == null) {
				return other.remoteIpAddr == null;
			} else {
				return remoteIpAddr.equals(other.remoteIpAddr);
			}
		}
	}

	public void close() {
		String fn = "close:" + remoteIpAddr;
		DmLogger.debug("DmConnection", fn + ": closing connection" + " to host=" + host + ", port=" + port);
		// With no channel, nothing is closed and the listener is not notified.
		if (null != channel) {
			if (channel.isConnected()) {
				DmLogger.debug("DmConnection", fn + ": channel is connected. => close.");
			} else {
				DmLogger.debug("DmConnection", fn + ": channel is not connected. => ignore close.");
			}
			// The channel is closed even when it is not connected; the check above only chooses
			// the log message. If either close throws, the fields below keep their values,
			// notifyClosed is skipped, and the error is only logged.
			try {
				DmLogger.debug("DmConnection", fn + ": Before close. channel = " + channel);
				channel.close();
				DmLogger.debug("DmConnection", fn + ": After close. channel = " + channel);
				DmLogger.debug("DmConnection", fn + ": Before close. socket = " + socket);
				if (socket != null)
					socket.close();
				DmLogger.debug("DmConnection", fn + ": After close. socket = " + socket);
				// Clearing the channel sends a second close into the null branch, so
				// onConnectionClosed fires once per successful close.
				channel = null;
				socket = null;
				inputStream = null;
				outputStream = null;
				connected = false;
				notifyClosed();
			} catch (Exception e) {
				DmLogger.debug("DmConnection", "close: " + e);
				DmLogger.error("DmConnection", e.getMessage());
			}
		} else {
			DmLogger.debug("DmConnection", fn + ": channel is already null");
		}
	}

	public void setListener(DmConnectionListener listener) {
		this.listener = listener;
	}

	public void dispatchMessage(MessageHeader msgHeader, MessageBody msgBody) {
		// log the interchanged messages
		if (AppConfig.DEBUG) {
			// Header and body logging depends on AppConfig.DEBUG, but delivery to the listener
			// happens regardless, and either argument may be null.
			if (msgHeader != null)
				msgHeader.logHeader();
			if (msgBody != null)
				msgBody.logSizes();
		}

		if (listener != null)
			listener.onMessageReceived(this, msgHeader, msgBody);
	}

	public void notifyClosed() {
		if (listener != null)
			listener.onConnectionClosed(this);
	}

	/**
	 * 发送消息给远程客户端
	 */
	public void sendMessage(MessageHeader header, MessageBody body)
			throws IOException {
		if (AppConfig.DEBUG) {
			String fn = "sendMessageAsync()";
			DmLogger.debug("DmConnection", fn + " send message to "
					+ getRemoteIpAddr());
		}
	}

	public MessageHeader readMsgHeader() throws IOException {
		MessageHeader retHeader = null;
		// Returns null while no channel is set; otherwise MessageHeader.readHeader parses from
		// this connection.
		if (channel == null) {
			if (AppConfig.DEBUG) {
				String fn = "readMsgHeader()";
				DmLogger.debug("DmConnection", fn
						+ ": empty input stream or output stream");
			}
		} else {
			retHeader = MessageHeader.readHeader(this);
		}
		return retHeader;
	}

	public MessageBody readMsgBody(MessageHeader msgHeader) throws IOException {
		String fn = "readMsgBody()";
		MessageBody retBody = null;
		// Returns null for a null header, a missing channel, or a header length of zero or less,
		// so callers must accept a null body. Only a positive length reads that many bytes through
		// MessageBody.readFromConnection.
		if (msgHeader == null) {
			if (AppConfig.DEBUG) {
				DmLogger.debug("DmConnection", fn + ": empty message header");
			}
		} else if (channel == null) {
			if (AppConfig.DEBUG) {
				DmLogger.debug("DmConnection", fn + ": empty socket channel");
			}
		} else {
			int length = msgHeader.getLength();
			if (length > 0) {
				DmLogger.debug("DmConnection", fn + ": reading "
						+ msgHeader.getLength() + " bytes");

				retBody = MessageBody.readFromConnection(this, length);
			} else {
				DmLogger.debug("DmConnection", fn + ": receiving empty body. "
						+ " Continue.");
			}
		}
		return retBody;
	}

	protected MessageHeader createReplyHeader(MessageHeader retHeader) {
		MessageHeader msgHeader = null;

		// The reply is built from a copy of the incoming header: body length becomes 0, the
		// incoming command type moves into the last-command slot, and the command type becomes 1.
		// A null header yields null.
		if (retHeader != null) {
			msgHeader = retHeader.copy();
			msgHeader.setLength(0);
			msgHeader.setLastCmd(retHeader.getCmdType());
			msgHeader.setCmdType(1);
		}

		return msgHeader;
	}

	@Override
	public void handleRead() throws IOException {
		if (AppConfig.DEBUG) {
			String fn = "handleRead()";
			DmLogger.debug("DmConnection", fn);
		}
	}

	@Override
	public void handleWrite() {
		if (AppConfig.DEBUG) {
			String fn = "handleWrite()";
			DmLogger.debug("DmConnection", fn);
		}
	}

	public int writeMessage(MessageHeader msgHeader, MessageBody msgBody)
			throws IOException {
		return 0;
	}

	protected DmConnection(int groupIndex, String host, int port,
			String remoteIpAddr, ConnectionManager connectionManager)
			throws IOException {
		this.groupIndex = groupIndex;
		this.host = host;
		this.port = port;
		this.connectionManager = connectionManager;
		// With no channel, connected starts false, reads return null and close only logs until a
		// channel is assigned.
		this.channel = null;
		this.connected = false;
		this.remoteIpAddr = remoteIpAddr;

		// 使用默认连接类型
		this.connectionType = 0;
	}

	public DmConnection(int groupIndex, SocketChannel channel,
			ConnectionManager connectionManager) throws IOException {
		String fn = "DmConnection()";
		DmLogger.debug("DmConnection", fn);

		this.groupIndex = groupIndex;
		this.host = "";
		this.port = 0;

		this.connectionManager = connectionManager;
		this.channel = channel;
		// A wrapped channel counts as connected only if it is non-null and open when the
		// constructor runs.
		this.connected = (channel == null ? false : channel.isOpen());

		// 使用默认连接类型
		this.connectionType = 0;
	}

	public void setReason(int reason) {
		// only indices of reasonNames below REASON_MAX are accepted
		if (reason >= 0
				&& reason < 6) {
			closeReason = reason;
		}
	}

	public int getReason() {
		return closeReason;
	}

	protected String getSocketHostAddress() {
		String ipStr = null;

		// Gives null when there is no socket or it is closed; otherwise gives the peer address as
		// text.
		if (socket != null && !socket.isClosed()) {
			InetAddress ipAddr = socket.getInetAddress();
			ipStr = ipAddr.getHostAddress();
		}

		return ipStr;
	}
}
