package com.brivanix;

import com.brivanix.sdk.common.codec.UserIdCodec;
import com.brivanix.sdk.common.connection.MessageBody;
import com.brivanix.sdk.common.connection.MessageHeader;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Another device of the group, on plain loopback sockets, speaking the SDK's TCP group protocol (frames of
 * MessageHeader + MessageBody). As a CLIENT it binds 127.0.0.x and logs in to the SDK's group server; as a HOST it
 * listens on 127.0.0.1 and answers the SDK's login. Received frames are kept until a test takes them with await().
 */
public class LoopbackPeer implements Closeable {

	/** One received frame: header fields and body text. */
	public static class Frame {
		public final int cmd, lastCmd, transId;
		public final String body;
		/** The header's IP: the sender's own, or the member a client asks the host to forward to. */
		public final String ip;

		Frame(MessageHeader header, String body) {
			this.cmd = header.getCmdType();
			this.lastCmd = header.getLastCmd();
			this.transId = header.getTransId();
			this.body = body;
			this.ip = header.getIpAddrString();
		}

		/** The body as JSON, or null when it is not a JSON object (e.g. a "Protocol:USER/..." notification). */
		public JSONObject json() {
			try {
				return new JSONObject(body);
			} catch (Exception e) {
				return null;
			}
		}

		/** The "command" of a command frame (cmd 10: ConfirmLogin, Logout, ClientHeartBeat...), else "". */
		public String command() {
			JSONObject json = json();
			return json == null ? "" : json.optString("command");
		}

		@Override
		public String toString() {
			return "Frame[cmd=" + cmd + ",lastCmd=" + lastCmd + ",transId=" + transId + "," + body + "]";
		}
	}

	/**
	 * Command codes as the header carries them; an answer names the command it answers in lastCmd
	 * (an answer to LOGIN has lastCmd CMD_LOGIN).
	 */
	public static final int CMD_NACK = 1, CMD_ACK = 2, CMD_GROUP_NOTIFICATION = 4, CMD_LOGIN = 5,
			CMD_NODE_NOTIFICATION = 7, CMD_COMMAND = 10, CMD_MESSAGE = 11;

	private final String localIp;
	private final JSONObject user;
	private final List<Frame> frames = new ArrayList<Frame>();
	private ServerSocket server;
	private volatile Socket socket;
	private DataOutputStream out;
	/**
	 * Pre-incremented on each send, so the first frame carries 1001.
	 */
	private int transId = 1000;
	/**
	 * Transaction id of the LOGIN last taken by awaitLogin; answerLogin sends it back so the
	 * answer pairs with that request.
	 */
	private int loginTransId;
	private volatile boolean closed;

	private LoopbackPeer(String localIp, String deviceId, String nickname) {
		this.localIp = localIp;
		this.user = userJson(deviceId, nickname, localIp);
	}

	/** A client device at localIp (127.0.0.x) connected to the group server at hostIp:port. */
	public static LoopbackPeer client(String localIp, String hostIp, int port, String deviceId, String nickname)
			throws IOException {
		LoopbackPeer peer = new LoopbackPeer(localIp, deviceId, nickname);
		Socket s = new Socket();
		// Bound to localIp with any free port, so the SDK sees the connection come from this
		// peer's own loopback address.
		s.bind(new InetSocketAddress(InetAddress.getByName(localIp), 0));
		s.connect(new InetSocketAddress(InetAddress.getByName(hostIp), port), 5000);
		peer.attach(s);
		return peer;
	}

	/** A host device listening on 127.0.0.1:port; it accepts the first connection (the SDK's client). */
	public static LoopbackPeer host(int port, String deviceId, String nickname) throws IOException {
		final LoopbackPeer peer = new LoopbackPeer("127.0.0.1", deviceId, nickname);
		peer.server = new ServerSocket();
		// Set before bind so a port an earlier test left in TIME_WAIT can be bound again.
		peer.server.setReuseAddress(true);
		peer.server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		// Accepts exactly one connection; a daemon thread, so a host nobody connects to does not
		// keep the JVM alive.
		Thread t = new Thread("LoopbackPeer-accept") {
			@Override
			public void run() {
				try {
					peer.attach(peer.server.accept());
				} catch (IOException e) {
					// closed before a client came
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return peer;
	}

	/** The user handle JSON as DmUserHandle.toJson() writes it (profile with the encoded display name). */
	public static JSONObject userJson(String deviceId, String nickname, String ip) {
		try {
			JSONObject profile = new JSONObject().put("imei", deviceId).put("mac", "").put("osType", "Android")
					.put("from", 100).put("displayName", UserIdCodec.encode(nickname.getBytes("UTF-8")));
			// userProfile is nested as a JSON string, not an object, and httpPort is 0.
			return new JSONObject().put("userProfile", profile.toString()).put("ipAddr", ip).put("httpPort", 0);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private synchronized void attach(Socket s) throws IOException {
		s.setTcpNoDelay(true);
		// out is set before the reader starts, because the reader answers heartbeats through
		// send().
		out = new DataOutputStream(s.getOutputStream());
		socket = s;
		notifyAll();
		final DataInputStream in = new DataInputStream(s.getInputStream());
		Thread reader = new Thread("LoopbackPeer-" + localIp) {
			@Override
			public void run() {
				try {
					while (!closed) {
						MessageHeader header = MessageHeader.readHeader(in);
						// A zero-length frame has no body to read; its body text is "".
						MessageBody body = header.getLength() > 0 ? MessageBody.readFromStream(in, header.getLength()) : null;
						Frame frame = new Frame(header, body == null ? "" : new String(body.getBytes(), "UTF-8"));
						// Only a host (server set) answers a ClientHeartBeat, at once from the
						// reader thread and before the frame is kept.
						if (server != null && "ClientHeartBeat".equals(frame.command())) {
							send(CMD_COMMAND, command("HostHeartBeat").put("maxMissHeartBeat", 4).toString());
						}
						synchronized (LoopbackPeer.this) {
							frames.add(frame);
							LoopbackPeer.this.notifyAll();
						}
					}
				} catch (Exception e) {
					// Any read failure, including close(), marks the peer closed and wakes await()
					// so it returns null instead of sleeping out its timeout.
					synchronized (LoopbackPeer.this) {
						closed = true;
						LoopbackPeer.this.notifyAll();
					}
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	/** Sends one frame: header(version 0, cmd, own transaction id, body length, own IP) + body. */
	public void send(int cmd, String body) throws IOException {
		send(cmd, 0, ++transId, body);
	}

	/** Sends one frame whose header names another member instead of itself (a host forwards a CMD_MESSAGE to it). */
	public void sendFor(String headerIp, int cmd, String body) throws IOException {
		send(cmd, 0, ++transId, body, headerIp);
	}

	private void send(int cmd, int lastCmd, int id, String body) throws IOException {
		send(cmd, lastCmd, id, body, localIp);
	}

	/**
	 * Synchronized so a heartbeat answer from the reader thread and a test's frame never
	 * interleave on the stream.
	 */
	private synchronized void send(int cmd, int lastCmd, int id, String body, String headerIp) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		// Header version is always 0.
		MessageHeader header = new MessageHeader(0, cmd, id, bytes.length, headerIp);
		header.setLastCmd(lastCmd);
		header.writeHeader(out);
		new MessageBody(bytes).writeToStream(out);
		out.flush();
	}

	private JSONObject command(String name) throws IOException {
		try {
			return new JSONObject().put("command", name).put("commandContent", user);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Waits up to timeoutMs for a received frame that matches, removes it from the kept frames and returns it;
	 * null on time out or when the connection closed first.
	 */
	public synchronized Frame await(Predicate<Frame> match, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Kept frames are searched first, so a frame that arrived before the call still
			// matches; removing it and returning at once ends the iteration.
			for (Frame f : frames) {
				if (match.test(f)) {
					frames.remove(f);
					return f;
				}
			}
			long left = end - System.currentTimeMillis();
			// closed is checked only after the scan, so frames received before the connection
			// ended can still be taken.
			if (left <= 0 || closed) {
				return null;
			}
			// wait() releases the monitor so the reader can add frames; every added frame wakes
			// this loop to scan again.
			wait(left);
		}
	}

	/** Every frame received and not yet taken, oldest first. */
	public synchronized List<Frame> frames() {
		return new ArrayList<Frame>(frames);
	}

	/** True once the other side closed the connection (or close() was called). */
	public boolean isClosed() {
		return closed;
	}

	// ---- client side ----

	/**
	 * Logs in as the SDK's client does: sends LOGIN with its user handle, waits up to timeoutMs for the answer
	 * (a frame answering LOGIN: ACK granted, NACK rejected) and, when granted, confirms the login (ConfirmLogin).
	 * Returns the answer's JSON {isGranted, reason, userList}, or null when none came.
	 */
	public JSONObject login(long timeoutMs) throws IOException, InterruptedException {
		send(CMD_LOGIN, user.toString());
		// Matched by lastCmd, so both an ACK and a NACK count as the answer.
		Frame answer = await(f -> f.lastCmd == CMD_LOGIN, timeoutMs);
		if (answer == null) {
			return null;
		}
		JSONObject json = answer.json();
		// ConfirmLogin follows only a grant; a rejection's JSON is returned as it is.
		if (answer.cmd == CMD_ACK) {
			send(CMD_COMMAND, command("ConfirmLogin").toString());
		}
		return json;
	}

	/** Sends a client heartbeat (the host answers with HostHeartBeat; it drops a client after ~50 s without). */
	public void heartbeat() throws IOException {
		try {
			send(CMD_COMMAND, command("ClientHeartBeat").put("maxMissHeartBeat", 4).toString());
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** Logs out of the group (the Logout command with its own user handle). */
	public void logout() throws IOException {
		try {
			send(CMD_COMMAND, command("Logout").put("userMessage", "").toString());
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	// ---- host side ----

	/** Waits up to timeoutMs for the SDK's LOGIN; returns the user handle JSON it sent, or null. */
	public JSONObject awaitLogin(long timeoutMs) throws InterruptedException {
		Frame login = await(f -> f.cmd == CMD_LOGIN, timeoutMs);
		if (login == null) {
			return null;
		}
		loginTransId = login.transId;
		return login.json();
	}

	/**
	 * Answers the last LOGIN: granted (ACK, with this host in the user list) or rejected (NACK) with a reason
	 * (DmApiReasons.LOGIN_RESPONSE_REASON_*). A granted SDK client then sends ConfirmLogin.
	 */
	public void answerLogin(boolean granted, int reason) throws IOException {
		try {
			JSONObject answer = new JSONObject().put("isGranted", granted).put("reason", reason);
			if (granted) {
				// userList holds user handles as JSON strings, not objects.
				answer.put("userList", new JSONArray().put(user.toString()));
			}
			// lastCmd CMD_LOGIN and the login's own transaction id tie this answer to that LOGIN.
			send(granted ? CMD_ACK : CMD_NACK, CMD_LOGIN, loginTransId, answer.toString());
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** Closes the connection (and the listening socket of a host). */
	@Override
	public void close() {
		// Set first so the reader's resulting exception is taken as a close.
		closed = true;
		try {
			if (socket != null) {
				socket.close();
			}
			if (server != null) {
				server.close();
			}
		} catch (IOException e) {
			// closing anyway
		}
		// Notified under the lock so a waiting await() wakes and sees closed.
		synchronized (this) {
			notifyAll();
		}
	}
}
