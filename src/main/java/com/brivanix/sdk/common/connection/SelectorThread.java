/*
 * Runs one dedicated thread that owns a java.nio Selector and dispatches channel events to the
 * handler attached to each key. Other threads never touch the selector directly. They queue work
 * with invokeLater, which wakes the selector; each loop pass runs the queued tasks, blocks in
 * select, then handles the ready keys. Accept goes to ConnectionServer.handleAccept, connect goes
 * to ServerReadyListener.onServerReady, and read or write goes to the connection's handler. Ready
 * ops are removed from a key's interest set before dispatch, so handlers must ask for interest
 * again. The close-request flag is checked before and after select, and terminated is set when the
 * loop exits because of it.
 */
package com.brivanix.sdk.common.connection;

import com.brivanix.sdk.config.AppConfig;
import com.brivanix.sdk.common.log.DmLogger;
import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class SelectorThread implements Runnable {

	private Selector selector;
	/**
	 * Volatile because it is read by the loop thread and can be changed from other threads; the
	 * loop exits when it sees true.
	 */
	private volatile boolean closeRequested = false;
	private volatile boolean terminated = false;
	/**
	 * Guarded by its own monitor; filled by invokeLater from any thread and drained by
	 * doInvocations on the selector thread.
	 */
	private final List<Runnable> pendingTasks = new ArrayList<Runnable>(32);
	private String threadName;
	private Thread thread;
	private boolean running = true;

	/**
	 * Static, so it applies to every selector thread. When true, an unexpected Throwable during
	 * dispatch closes all channels and ends the loop.
	 */
	public static boolean closeOnError = false;

	/**
	 * The thread starts right away, and the selector is opened before start, so run never sees a
	 * null selector. A null prefix becomes empty, so prefix null with id 2 gives the thread name
	 * "2".
	 */
	public SelectorThread(String prefix, int id) throws IOException {
		if (prefix == null) {
			prefix = "";
		}
		this.selector = Selector.open();
		this.thread = new Thread(this, prefix + id);
		threadName = prefix + id;
		thread.setName(threadName);
		thread.start();
	}

	public Selector getSelector() {
		return selector;
	}

	public boolean isCloseRequested() {
		return closeRequested;
	}

	public void setTerminated(boolean closeRequestHandled) {
		terminated = closeRequestHandled;
	}

	/**
	 * Safe to call from any thread; the registration itself runs later on the selector thread. The
	 * error handler, if one is given, receives only IOExceptions from registerChannelNow;
	 * doInvocations logs anything else.
	 */
	public void registerChannelLater(
			final SelectableChannel channel,
			final int selectionKeys,
			final BaseHandler handlerInfo,
			final ErrorCallback errorHandler) {
		invokeLater(new Runnable() {
			public void run() {
				try {
					if (AppConfig.DEBUG)
						DmLogger.verbose("DmSelectorThread",
								"registerChannelLater(): register selectionKeys=" + selectionKeys);
					registerChannelNow(channel, selectionKeys, handlerInfo);
				} catch (IOException e) {
					DmLogger.error("DmSelectorThread", "registerChannelLater() exception=" + e.toString());
					if (errorHandler != null)
						errorHandler.onError(e);
				}
			}
		});
	}

	public void registerChannelNow(
			final SelectableChannel channel,
			final int selectionKeys,
			final BaseHandler handlerInfo) throws IOException {
		String fn = "registerChannelNow()";
		// Selector registration can block while another thread sits in select(), so registration
		// is allowed only on the thread that owns the selector.
		if (Thread.currentThread() != thread) {
			throw new IOException("Method can only be called from selector thread");
		}

		if (channel == null) {
			throw new IOException(
					fn + " receives null channel.");
		}

		if (!channel.isOpen()) {
			throw new IOException(
					fn + " channel is not open [" + channel + "]");
		}

		try {
			if (channel.isRegistered()) // debugging use only.
			{
				DmLogger.warn("DmSelectorThread",
						fn + " registerChannelNow: channel is already registered.");
			}
			if (AppConfig.DEBUG)
				DmLogger.verbose("DmSelectorThread",
						fn + " registerChannelNow: register keys=" + selectionKeys + ", channel=" + channel.toString());
			channel.configureBlocking(false);
			// On a channel that is already registered, this updates the existing key's interest
			// set and attachment. A key that has been cancelled but not yet flushed makes it throw
			// instead, and that error is wrapped into the IOException below.
			channel.register(selector, selectionKeys, handlerInfo);
			logSocketKeys();
		} catch (Exception e) {
			IOException ioe = new IOException(
					"Error registering channel.");
			ioe.initCause(e);
			throw ioe;
		}
	}

	public void invokeLater(Runnable run) {
		String fn = "invokeLater()";
		synchronized (pendingTasks) {
			pendingTasks.add(run);
		}

		DmLogger.verbose("DmSelectorThread", fn + " added invocation.  Wake up selector.");
		try {
			// wakeup makes a select that is blocked return at once, or the next one return
			// immediately, so the queued task runs without waiting for I/O.
			selector.wakeup();
		} catch (Exception e) {
			DmLogger.debug("DmSelectorThread", e.getMessage());
		}
	}

	private void doInvocations() {
		String fn = "doInvocations()";
		synchronized (pendingTasks) {
			// size() is read on every iteration, so a task that calls invokeLater from this thread
			// (the lock is reentrant) appends work that still runs in this pass before clear.
			// Other threads calling invokeLater wait until the pass ends. A failing task is logged
			// and the remaining tasks still run.
			for (int i = 0; i < pendingTasks.size(); ++i) {
				if (AppConfig.DEBUG)
					DmLogger.verbose("DmSelectorThread", fn + " pending task #" + i);
				Runnable task = pendingTasks.get(i);

				try {
					task.run();
				} catch (Exception e) {
					DmLogger.error("DmSelectorThread", "" + e);
				}
			}
			pendingTasks.clear();
		}
	}

	public void run() {
		String fn = "run()";
		while (running) {
			try {
				if (AppConfig.DEBUG)
					DmLogger.verbose("DmSelectorThread", fn + " start from main loop ...");
				if (isCloseRequested())// check close request before select
										// operation.
				{
					if (AppConfig.DEBUG)
						DmLogger.verbose("DmSelectorThread", fn + " Terminate due to closeRequested=true = > exit 1");
					setTerminated(true);
					return;
				}
				doInvocations();
				int select_ret;
				int s_key_size = 0;
				try {
					if (AppConfig.DEBUG)
						DmLogger.verbose("DmSelectorThread", fn + " Block waiting on select ...");
					// Also returns early because of wakeup from invokeLater, with 0 ready keys.
					select_ret = selector.select();
					s_key_size = selector.selectedKeys().size();
					if (AppConfig.DEBUG)
						DmLogger.verbose("DmSelectorThread", fn +
								" select returns ==> selectedKeys=" + select_ret + ", size of selectedKeys set="
								+ s_key_size);
					if (isCloseRequested()) {
						if (AppConfig.DEBUG)
							DmLogger.verbose("DmSelectorThread",
									fn + " Terminate due to closeRequested=true = > exit 2");
						setTerminated(true);
						return;
					}
				} catch (IOException ioe) {
					DmLogger.debug("DmSelectorThread", fn + " select exception=" + ioe.getMessage());
					if (isCloseRequested()) {
						if (AppConfig.DEBUG)
							DmLogger.verbose("DmSelectorThread",
									fn + "Exception but closeRequested=true => exit 3");
						setTerminated(true);
						return;
					}
					// A select IOException without a close request just starts the next pass; the
					// queued tasks run again before the next select.
					continue;
				}
				// Zero usually means a wakeup. The 2 ms sleep keeps a stream of wakeups from
				// spinning the CPU. Keys left in the selected set from an earlier pass are still
				// processed.
				if (0 == select_ret) {
					if (Thread.currentThread().isInterrupted()) {
						DmLogger.verbose(
								"DmSelectorThread", " => return 0 because selector thread is interrupted.");
					}
					try {
						Thread.sleep(2);
					} catch (Exception e) {
					}
					if (0 == s_key_size) {
						DmLogger.verbose(
								"DmSelectorThread", " => continue in while loop because selectedKeySetSize=0.");
						continue;
					} else {
						if (AppConfig.DEBUG)
							DmLogger.verbose(
									"DmSelectorThread",
									(" => warning. continue select processing. size s_key set is " + s_key_size));
					}
				}

				Iterator<SelectionKey> i = selector.selectedKeys().iterator();
				while (i.hasNext()) {
					SelectionKey sk;
					try {
						sk = i.next();
					} catch (ConcurrentModificationException cm_ex) {
						DmLogger.verbose(
								"DmSelectorThread", " Caught a ConcurrentModificationException!!!!!!!!!!!!!! ");
						DmLogger.error("DmSelectorThread", cm_ex.getMessage());
						// Restarts iteration over the selected set; keys already handled were
						// removed, so they are not seen twice.
						i = selector.selectedKeys().iterator();
						continue;
					}
					// The selector never removes keys from the selected set by itself; without
					// this, the same key would be dispatched again on the next pass.
					i.remove();
					if (!sk.isValid()) {
						DmLogger.error(
								"DmSelectorThread", fn + " ********* SELECTABLE ******** key not valid for access");
						continue;
					}
					try {
						int key_ops;
						try {
							key_ops = sk.readyOps();
						} catch (Exception keyEx) {
							DmLogger.debug(
									"DmSelectorThread", keyEx.getMessage());
							continue;
						}
						// Removes the ops that fired from the interest set; for example, interest
						// 5 (read|write) with ready 1 (read) leaves 5 & ~1 = 4, write only.
						// Handlers re-register to receive the same event again.
						sk.interestOps(sk.interestOps() & ~key_ops);

						BaseHandler handler = (BaseHandler) sk.attachment();
						if (sk.isAcceptable()) {
							DmLogger.verbose("DmSelectorThread", " ********* ACCEPTABLE ************");
							DmConnectionCallback acceptHandler = ((DmConnectionCallback) handler);
							ConnectionServer connectionServer = (ConnectionServer) acceptHandler;
							// The attachment of an accept key is taken to be the ConnectionServer
							// that registered the server channel.
							SocketChannel clientChannel = ((ServerSocketChannel) sk.channel()).accept();
							if (AppConfig.DEBUG)
								DmLogger.verbose("DmSelectorThread", "  channel = " + clientChannel);
							clientChannel.configureBlocking(false);
							connectionServer.handleAccept(clientChannel);
							continue;
						}
						if (sk.isConnectable()) {
							DmLogger.verbose("DmSelectorThread", " ********* CONNECTABLE ************");
							ServerReadyListener connectHandler = ((ServerReadyListener) handler);
							connectHandler.onServerReady();
							continue;
						}
						ConnectionHandler rw_handler = ((ConnectionHandler) handler);
						DmConnection rw_con = ((DmConnection) rw_handler);
						if (sk.isReadable()) {
							SocketChannel sc = (SocketChannel) sk.channel();
							if (AppConfig.DEBUG) {
								DmLogger.verbose(
										"DmSelectorThread", " ********* READABLE ************");
								DmLogger.verbose(
										"DmSelectorThread", "  channel = " + sc);
							}
							// the key is cancelled so the channel can be read in blocking mode
							sk.cancel();
							int selectNowResult = selector.selectNow();
							if (AppConfig.DEBUG)
								DmLogger.verbose("DmSelectorThread", "  selectNowResult = " + selectNowResult);
							sc.configureBlocking(true);
							boolean success = false;
							try {
								do {
									try {
										// handleRead is retried until it finishes without a
										// ConcurrentModificationException. Any other exception
										// closes both the socket channel and the connection.
										rw_handler.handleRead();
										success = true;
									} catch (ConcurrentModificationException cmEx) {
										DmLogger.verbose(
												"DmSelectorThread", "[" + threadName + "] Caught a ConcurrentModificationException!!!!!!!!!!!!!! ");
										DmLogger.error(
												"DmSelectorThread", cmEx.getMessage());
									}
								} while (!success);
							} catch (Exception e) {
								DmLogger.error("DmSelectorThread", e.getMessage());
								DmLogger.error("DmSelectorThread", "", e);
								DmLogger.verbose("DmSelectorThread",
										"Error: handleRead threw an error for " + sc + ". Closing channel");
								sc.close();
								DmLogger.verbose("DmSelectorThread", "Closing connection");
								rw_con.close();
							}

							// The key was cancelled above, so this loop does not restore read
							// interest. The channel goes back to non-blocking mode, and the
							// connection receives this thread through setSelectorThread.
							if (rw_con.isConnected()) {
								if (AppConfig.DEBUG) {
									DmLogger.verbose(
											"DmSelectorThread", ": connection to " + rw_con.getRemoteIpAddr() + " is still open.  Enter non blocking mode.");
								}
								sc.configureBlocking(false);
								rw_con.setSelectorThread(this);
							} else if (AppConfig.DEBUG) {
								DmLogger.verbose(
										"DmSelectorThread", ": connection to " + rw_con.getRemoteIpAddr() + " is closed.");
							}
						}

						// A key cancelled for a read is invalid, so it never reaches handleWrite
						// in the same pass; the validity check must come first because isWritable
						// throws on a cancelled key.
						if ((!sk.isValid()) || (!sk.isWritable()))
							continue;
						if (AppConfig.DEBUG)
							DmLogger.verbose("DmSelectorThread",
									"[" + threadName + "] ********* WRITABLE ************");
						try {
							rw_handler.handleWrite();
						} catch (Exception e) {
							DmLogger.verbose("DmSelectorThread",
									"Error: handleWrite threw an error for " + sk.channel() + ". Closing the channel");
							sk.channel().close();
						}
					} catch (Throwable t) {
						t.printStackTrace();
						if (closeOnError) {
							closeAll();
							return;
						}
					}
				}
			} catch (Exception e) {
				// Errors outside key dispatch are logged and the loop continues.
				DmLogger.error("DmSelectorThread", e.getMessage());
			}
		}
	}

	/**
	 * Debug-only dump of every key registered with the selector, valid or not, numbered in
	 * iteration order.
	 */
	private void logSocketKeys() {
		if (AppConfig.DEBUG) {
			Set<SelectionKey> keys = selector.keys();
			Iterator<SelectionKey> iter = keys.iterator();
			int i = 0;

			while (iter.hasNext()) {
				SelectionKey key = iter.next();
				if (key.isValid()) {
					DmLogger.verbose("DmSelectorThread",
							"Sock " + i + ": isOpen = " + key.channel().isOpen() + ", sk.interestOps() = "
									+ key.interestOps() + " info=" + key.channel().toString());
				} else {
					DmLogger.verbose("DmSelectorThread",
							"Sock " + i + ": isValid = false " + ", info=" + key.channel().toString());
				}
				i++;
			}
		}
	}

	/**
	 * Close failures are ignored so that every remaining channel and the selector itself still get
	 * closed.
	 */
	private void closeAll() {
		Set<SelectionKey> keys = selector.keys();
		Iterator<SelectionKey> iter = keys.iterator();
		while (iter.hasNext()) {
			SelectionKey key = iter.next();
			try {
				key.channel().close();
			} catch (IOException e) {
			}
		}
		try {
			selector.close();
		} catch (IOException e) {
		}
		return;
	}
}
