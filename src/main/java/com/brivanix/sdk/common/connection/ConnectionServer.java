/*
 * Opens a TCP listening socket on a given address and port, and hands it to a SelectorThread so
 * that accept readiness is watched without blocking. Each accepted client is passed to the
 * ConnectionManager. The expected order is startServer, then registerSelector; after that the
 * selector thread calls handleAccept for every incoming client. stopServer cancels the selector
 * key, closes the socket and channel, and closes connection group 0, the group handleAccept
 * creates connections in. The serverChannel and selectorThread fields are the state these steps
 * share: registration and deregistration read both, and stopServer clears the channel.
 */
package com.brivanix.sdk.common.connection;

import com.brivanix.sdk.config.AppConfig;
import com.brivanix.sdk.common.log.DmLogger;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class ConnectionServer implements DmConnectionCallback {
	/**
	 * Default address, reported by getIpAddress until startServer supplies a non-null one.
	 */
	private String ipAddress = "127.0.0.1";
	private ConnectionManager connectionManager;
	ServerSocketChannel serverChannel;
	SelectorThread selectorThread;
	/**
	 * Passed with the re-queued accept registration so that a failed registration is logged
	 * instead of lost.
	 */
	ErrorCallback errorHandler = new ErrorCallback() {
		public void onError(Exception e) {
			DmLogger.error("DmConnectionServer", e.getMessage());
		}
	};

	public ConnectionServer(ConnectionManager conManager) {
		connectionManager = conManager;
	}

	/**
	 * 
	 * @param ipAddr
	 *            - the ip address to bind the server to.
	 * @return port this server is listening at, or 0 if there is no server channel.
	 * @throws IllegalArgumentException
	 */
	public int startServer(String ipAddr) throws IllegalArgumentException, BindException {
		// The default port is fixed here; use the two-argument overload to choose another, or pass
		// 0 there to let the system pick one.
		return startServer(ipAddr, 31637);
	}

	/**
	 * 
	 * @param ipAddr
	 *            - the ip address to bind the server to.
	 * @return port this server is listening at, or 0 if there is no server channel.
	 * @throws IllegalArgumentException
	 */
	public int startServer(String ipAddr, int port) throws IllegalArgumentException, BindException {
		String fn = "startServer()";
		DmLogger.debug("DmConnectionServer", fn + "on " + ipAddr + ":" + port);

		// Rejected before anything is opened, so a null address leaves the current channel and
		// address untouched.
		if (ipAddr == null) {
			throw new IllegalArgumentException();
		}

		// Create a new non-blocking server socket channel
		setIpAddress(ipAddr);

		try {
			serverChannel = ServerSocketChannel.open();
			if (AppConfig.DEBUG)
				DmLogger.verbose("DmConnectionServer", fn +
						"BEFORE(bind): socket.getReuseAddress() = "
						+ serverChannel.socket().getReuseAddress() + ", isBound=" + serverChannel.socket().isBound()
						+ ", isRegistered=" + serverChannel.isRegistered());
			// SO_REUSEADDR only has an effect if it is set before bind; it lets a restart rebind
			// the port while old connections from a previous run are still in TIME_WAIT.
			serverChannel.socket().setReuseAddress(true);
			// With port 0 the system picks a free ephemeral port, and the return value below
			// reports which one it chose.
			serverChannel.socket().bind(new InetSocketAddress(ipAddr, port));
			if (AppConfig.DEBUG)
				DmLogger.verbose("DmConnectionServer", fn +
						"AFTER(bind): socket.getReuseAddress() = "
						+ serverChannel.socket().getReuseAddress() + ", isBound=" + serverChannel.socket().isBound()
						+ ", isRegistered=" + serverChannel.isRegistered());

		} catch (BindException bindException) {
			DmLogger.error("DmConnectionServer", "bindException:" + bindException.toString());
			try {
				// The channel was opened but never bound, so it is closed here to avoid leaking
				// it; close failures are ignored because the bind error is the one reported.
				serverChannel.close();
			} catch (Exception e) {
			}
			throw new BindException();
		} catch (Exception bindException) {
			DmLogger.error("DmConnectionServer", "bind:" + bindException.toString());
			try {
				serverChannel.close();
			} catch (Exception e) {
			}
			// Every other failure during open or bind is also rethrown as a BindException carrying
			// the original text, so callers only need to handle the declared exception type.
			throw new BindException(bindException.toString());
		}

		try {
			// A channel must be non-blocking before it can be registered with a selector; a
			// failure here is only logged, and registration is what fails later.
			serverChannel.configureBlocking(false);
			if (AppConfig.DEBUG)
				DmLogger.verbose("DmConnectionServer", fn +
						"AFTER(nonblock): socket= " + serverChannel.socket().toString());
		} catch (Exception e) {
			DmLogger.error("DmConnectionServer", "serverChannel:" + e.toString());
		}

		if (serverChannel == null) {
			DmLogger.error("DmConnectionServer", fn + "Checking ... null socket channel.");
		} else {
			if (AppConfig.DEBUG) {
				try {
					DmLogger.debug("DmConnectionServer", fn +
							"AFTER(RegisterSelector): "
							+ ", isOpen=" + serverChannel.isOpen() +
							", isBound=" + serverChannel.socket().isBound() + ", isRegistered="
							+ serverChannel.isRegistered());
				} catch (Exception e) {
				}
			}

			// Returns the port the socket is actually bound to. For a fixed port this equals the
			// argument; for port 0 it is the port the system assigned.
			return serverChannel.socket().getLocalPort();
		}
		return 0;
	}

	/**
	 * Returns false only when no channel is open, but it still cancels any selector key in that
	 * case. Clearing the field means a second call returns false.
	 */
	public boolean stopServer() {
		String fn = "stopServer:";
		if (serverChannel == null) {
			DmLogger.error("DmConnectionServer",
					fn + "Checking ... null socket channel => deregister and return");
			deregisterSelector();
		} else {
			try {
				if (AppConfig.DEBUG)
					DmLogger.debug("DmConnectionServer", fn +
							"BEFORE(deregister) socket.getReuseAddress" + ", isOpen=" + serverChannel.isOpen() +
							", isBound=" + serverChannel.socket().isBound() + ", isRegistered="
							+ serverChannel.isRegistered());
				// The key is cancelled before the channel is closed, so the selector stops
				// reporting accept events for it.
				deregisterSelector();
				if (AppConfig.DEBUG)
					DmLogger.debug("DmConnectionServer", fn +
							"AFTER(deregister): " + ", isOpen=" + serverChannel.isOpen() +
							", isBound=" + serverChannel.socket().isBound() + ", isRegistered="
							+ serverChannel.isRegistered());
			} catch (Exception e) {
				DmLogger.debug("DmConnectionServer", e.getMessage());
			}

			try {
				if (AppConfig.DEBUG)
					DmLogger.debug(
							"DmConnectionServer", fn + "BEFORE(close socket) " + "Reuse=" + serverChannel.socket().getReuseAddress() +
									" isBound=" + serverChannel.socket().isBound()
									+ ", isRegistered=" + serverChannel.isRegistered());
				serverChannel.socket().close();
				if (AppConfig.DEBUG)
					DmLogger.debug(
							"DmConnectionServer", fn + "AFTER(close socket) " + " isOpen=" + serverChannel.isOpen() +
									", isBound=" + serverChannel.socket().isBound() + ", isRegistered="
									+ serverChannel.isRegistered());
			} catch (Exception bindException) {
				DmLogger.error("DmConnectionServer", "close socket:" + bindException.toString());
			}

			try {
				serverChannel.close();
				if (AppConfig.DEBUG)
					DmLogger.debug("DmConnectionServer", fn +
							"AFTER(close channel) " + " isOpen=" + serverChannel.isOpen() +
							", isBound=" + serverChannel.socket().isBound() + ", isRegistered="
							+ serverChannel.isRegistered());
			} catch (Exception e) {
				DmLogger.error("DmConnectionServer", "close channel:" + e.toString());
			}

			serverChannel = null;
			// Group 0 is the group handleAccept passes to acceptClient, so this closes the
			// connections this server accepted.
			connectionManager.closeConnectionGroup(0);
			return true;
		}
		return false;
	}

	/*
	 * close the server socket channel and deregister the channel from the
	 * selector.
	 */
	public boolean close() {
		// Returns true whether or not a server was running.
		stopServer();
		return true;
	}

	public ServerSocketChannel getServerChannel() {
		return serverChannel;
	}

	/**
	 * Only the selector thread may register a channel (registerChannelNow enforces this), so
	 * registration is queued and runs on the next loop pass. The selector thread is remembered
	 * only when something is queued; deregisterSelector and registerAcceptWithSelector depend on
	 * that field.
	 */
	public void registerSelector(SelectorThread selectorThread) {
		// This method queues the registration of the channel with the selector.
		// This allows other threads to register the channel because
		// only the selector thread can really do it.
		String fn = "registerSelector(" + getIpAddress() + ") ";
		DmLogger.debug("DmConnectionServer", fn);
		if (serverChannel == null) {
			DmLogger.error("DmConnectionServer", fn + "error - null socket channel.");
		} else {
			if (!serverChannel.isOpen()) {
				DmLogger.error("DmConnectionServer", fn + "error - socket channel not open.");
			} else {
				selectorThread.registerChannelLater(
						getServerChannel(), SelectionKey.OP_ACCEPT, this, null);
				this.selectorThread = selectorThread;
			}
		}

	}

	public void deregisterSelector() {
		if (AppConfig.DEBUG) {
			String fn = "deregisterSelector(" + getIpAddress() + ")";

			DmLogger.debug("DmConnectionServer", fn);
		}
		if (selectorThread != null && serverChannel != null) {
			// keyFor returns null when the channel was never registered with this selector; a
			// cancelled key is removed at the selector's next selection.
			SelectionKey key = serverChannel.keyFor(selectorThread.getSelector());
			if (key != null)
				key.cancel();
		}

	}

	/**
	 * SelectorThread clears the ready ops from a key's interest set before it dispatches, so
	 * OP_ACCEPT has to be requested again after each accept. Registering an already registered
	 * channel updates its interest set.
	 */
	public void registerAcceptWithSelector() {
		String fn = "registerAcceptWithSelector(" + getIpAddress() + ") ";

		if (getSelectorThread() == null) {
			DmLogger.error("DmConnectionServer", fn + "error - null selector thread.");
		} else {
			getSelectorThread().registerChannelLater(
					getServerChannel(), SelectionKey.OP_ACCEPT, this, errorHandler);
		}
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String nodeIpAddr) {
		if (nodeIpAddr != null)
			ipAddress = nodeIpAddr;
	}

	/**
	 * Runs on the selector thread for each acceptable key. A failure in acceptClient is only
	 * logged, and accept interest is restored in every case so that the server keeps accepting.
	 */
	public void handleAccept(SocketChannel channel) {

		// Create a new dm connection.
		DmConnection con = null;
		try {
			con = connectionManager.acceptClient(0, channel);
		} catch (Exception e) {
			DmLogger.error("DmConnectionServer", "handleAccept() acceptClient error - " + e.toString());
		}
		if (con != null) {
			DmLogger.debug("DmConnectionServer", "handleAccept() Finished set up a new incoming connection.");
		}

		registerAcceptWithSelector();
	}

	public SelectorThread getSelectorThread() {
		return selectorThread;
	}

}
