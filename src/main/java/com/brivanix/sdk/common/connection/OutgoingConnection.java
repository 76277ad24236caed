/*
 * Client-side message connection that opens a blocking TCP socket in its constructor and then
 * registers with a selector thread for read readiness. Outgoing messages go through writeMessage,
 * which checks the socket and then writes the header and then the optional body under one lock.
 * Incoming data is handled by handleRead, which reads a header and its body under a separate lock.
 * A failed read or a missing header becomes a reply header built from errorHeader, and that header
 * is passed to dispatchMessage. close tears down the socket, resets the shared connection fields
 * and calls notifyClosed.
 */
package com.brivanix.sdk.common.connection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import com.brivanix.sdk.common.log.DmLogger;
import com.brivanix.sdk.config.AppConfig;

public class OutgoingConnection extends DmConnection{
	/**
	 * A new String instance rather than the literal, so this object is a lock that no other code
	 * holding the same literal can share; it keeps the header and body of one incoming message
	 * from being split between two readers.
	 */
	private String readLock = new String("ReadLock");
	/**
	 * Distinct lock object for sends, separate from readLock so reading and writing do not block
	 * each other.
	 */
	private String sendLock = new String("SendLock");
    /**
     * Passed to createReplyHeader to build the reply that is dispatched when a read fails or
     * yields no header.
     */
    private MessageHeader errorHeader = null;

	public OutgoingConnection(int scopeId, String hostname, int portnum, String iface,
			ConnectionManager connectionManager) throws IOException {
		super(scopeId, hostname, portnum, iface, connectionManager);
		String fn = "DmOutgoingConnection:";
		try {
			connect(scopeId, hostname, portnum);
		} catch (Exception e) {
			throw new IOException("["+fn + ": Fail to set up connection to " + host + ","+ port + e.getMessage()+"]");
		}		
	}

	@Override
	public void setSelectorThread(SelectorThread selectorThread) {
		String fn = "registerSelector:" + getRemoteIpAddr();
		DmLogger.verbose("DmOutgoingConnection", fn);
		// Registration only happens for an existing, open channel; otherwise the error is logged
		// and the connection stays unregistered without throwing.
		if(null == channel) {
        	DmLogger.error("DmOutgoingConnection", fn + "error - null socket channel.");
		} else if(!channel.isOpen()){
        	DmLogger.error("DmOutgoingConnection", fn + "error - socket channel not open.");
		} else {
			// 1 = read interest
			selectorThread.registerChannelLater(getChannel(), SelectionKey.OP_READ, this, null);
		}
	}	

	@Override
	public void connect(int scopeId, String hostname, int portNum)  throws IOException {
    	String fn = "connect:";
    	// Reconnecting closes the current channel first, and close also calls notifyClosed, so a
    	// reconnect fires a closed notification.
    	if (channel != null) {
    		close();
    	}
    	channel = null;
    	connected = false;
        try {
            channel = SocketChannel.open();
            // Blocks for up to connectTimeout milliseconds; the channel is left in the default
            // blocking mode of SocketChannel.open.
            channel.socket().connect(new InetSocketAddress(hostname, portNum), connectTimeout );
            channel.socket().setSoTimeout(readTimeout);
            connected = true;
        } catch (Exception ex) {
            DmLogger.error("DmOutgoingConnection", "connect() error:" + ex);
            // On the first connect socket is still null, so close takes the channel.close branch
            // and sets channel to null; the finally block then clears socket and both streams.
            close();
			throw new IOException(fn + " failed to connect to host=" + hostname + ",port=" + portNum);
        } finally {
        	// Runs on success and failure alike, so socket and streams always match the outcome of
        	// this attempt.
        	if (channel != null) {
	    		socket = channel.socket();
	    		socket.setSoTimeout(readTimeout);
	    		// With linger on and a one-second timeout, closing the socket waits up to one
	    		// second for unsent data.
	    		socket.setSoLinger(true, 1);
	    		// Sizes the send buffer for the largest message size MessageHeader allows.
	    		socket.setSendBufferSize(MessageHeader.largeLimit);
	    		outputStream = null;
	    		inputStream = null;
        	} else {
        		socket = null;
        		outputStream = null;
        		inputStream = null;
        	}
            if (AppConfig.DEBUG) {
            	DmLogger.verbose("DmOutgoingConnection", "Exit: <" + fn + ">: mIsOpen=" + connected);
            }
        }
    }
	
	@Override
	public synchronized void close() {
        String fn = "close:" + getRemoteIpAddr();
		if (AppConfig.DEBUG) {
			DmLogger.verbose("DmOutgoingConnection", fn + ": closing connection to host=" + host + ", port=" + port);
		}
		if (channel != null) {
			if (channel.isConnected()) {
				if (AppConfig.DEBUG) {
					DmLogger.verbose("DmOutgoingConnection", fn + ": channel is connected. => close.");
				}
			} else {
				if (AppConfig.DEBUG) {
					DmLogger.verbose("DmOutgoingConnection", fn + ": channel is not connected. => ignore close.");
				}
			}
			try {
				// Closing the Socket also closes its SocketChannel, so channel.close is only
				// called directly when no socket is set.
				if(null != socket) {
					if (AppConfig.DEBUG) {
						DmLogger.verbose("DmOutgoingConnection",fn + ": Before close. socket = " + socket + ",socket.isClosed=" + socket.isClosed());
					}					
					if (!socket.isClosed()) {
						try {
							socket.close();
						} catch (Exception e) {}
					}
					if (AppConfig.DEBUG) {
						DmLogger.verbose("DmOutgoingConnection",fn + ": After close. socket = " + socket + ",socket.isClosed=" + socket.isClosed() + ",channel.isOpen=" + channel.isOpen());
					}
				} else {
					channel.close();
				}
				// Fields are reset and listeners told only if nothing above throws; an exception
				// leaves channel and socket as they were.
				channel = null;
				socket = null;
				inputStream = null;
				outputStream = null;
				connected = false;
				notifyClosed();
			} catch (Exception ex) {
				DmLogger.verbose("DmOutgoingConnection", "close: " + ex);				
				DmLogger.error("DmOutgoingConnection", ex.getMessage());
			}
		} else {
			if (AppConfig.DEBUG) {
				DmLogger.verbose("DmOutgoingConnection", fn + ": channel is already null");
			}
		}
	}

	@Override
	public void sendMessage(MessageHeader msgHeader, MessageBody msgBody)
			throws IOException {
    	String fn = "sendMessageAsync:" + getRemoteIpAddr();
		if (AppConfig.DEBUG) {
			DmLogger.verbose("DmOutgoingConnection",fn + " send message to " + getRemoteIpAddr());
		}
		writeMessage(msgHeader,msgBody);
	}
	
	@Override
	public int writeMessage(MessageHeader msgHeader, MessageBody msgBody)
			throws IOException {
    	String fn = "txMessageAsync:" + getRemoteIpAddr();
		if (AppConfig.DEBUG) {
			DmLogger.verbose("DmOutgoingConnection",fn + " send message to " + getRemoteIpAddr());
		}		
		// A header is required; the body may be null.
		if(null == msgHeader) {
			DmLogger.error("DmOutgoingConnection", fn + ": empty message header");
			throw new IOException(fn + ": empty message header");
		}
		if (AppConfig.DEBUG) {
			DmLogger.verbose("DmOutgoingConnection",fn + msgHeader.toString());
		}			
		// Both checks run before taking sendLock, so an unusable connection fails fast without
		// blocking other senders.
		if(null == socket) {
			DmLogger.error("DmOutgoingConnection","WARNING: " + fn + ": empty socket");
			throw new IOException(fn + ": empty socket");
		} else {
			if(!isConnected()) {
				DmLogger.error("DmOutgoingConnection","WARNING: " + fn + ": socket created but NOT open");
				throw new IOException(fn + ": socket created but NOT open");
			}
		}
		// Holding one lock across header and body stops concurrent senders from interleaving their
		// bytes.
		synchronized(sendLock) {
			msgHeader.writeHeader(this); // send the message header first
			if(null != msgBody) {
				msgBody.writeToConnection(this); // send the body next (if any)
			}
		}
		return msgHeader.getTransId();
	}

	@Override
	public MessageHeader readMsgHeader() throws IOException {
    	String fn = "readMsgHeader:" + getRemoteIpAddr();
		MessageHeader retHeader = null;
		// With no channel, null is returned; handleRead then turns that into an error reply.
		if(null != channel) {
			retHeader = MessageHeader.readHeader(this);
		} else {
			if (AppConfig.DEBUG) {
				DmLogger.verbose("DmOutgoingConnection",fn + ": empty input stream or output stream");
			}	
		}
		return retHeader;
	}	

	@Override
	public MessageBody readMsgBody(MessageHeader msgHeader) throws IOException {
    	String fn = "readMsgBody:" + getRemoteIpAddr();
		MessageBody retBody = null;
		if(null == msgHeader) {
			if (AppConfig.DEBUG) {
				DmLogger.verbose("DmOutgoingConnection",fn + ": empty message header");
			}	
		} else {
			if(null == channel) {
				if (AppConfig.DEBUG) {
					DmLogger.verbose("DmOutgoingConnection",fn + ": empty socket channel");
				}	
			} else {
				int len = msgHeader.getLength();
				// A length of zero or less gives a null body instead of a read.
				if(len > 0) {
					if (AppConfig.DEBUG) {
						DmLogger.verbose("DmOutgoingConnection",fn + ": reading " + msgHeader.getLength() + " bytes");
					}
					retBody = MessageBody.readFromConnection(this, len);
				} else {
					if (AppConfig.DEBUG) {
						DmLogger.verbose("DmOutgoingConnection",fn + ": receiving empty body.  Continue.");
					}	                    
				}
			}
		}		
		return retBody;
	}
	
	@Override
	public void handleRead() throws IOException {
    	String fn = "handleRead:" +getRemoteIpAddr(); 
    	DmLogger.verbose("DmOutgoingConnection",fn);
		MessageBody retBody = null;
		MessageHeader retHeader = null;
		
		try {	
			// Header and body are read under readLock so no other reader can take bytes between
			// them.
			synchronized(readLock) {
				retHeader = readMsgHeader();
				if(null != retHeader) {
					int len = retHeader.getLength();
					// Rejects oversized lengths before any body read: if defaultLimit were 4096,
					// length 4097 is dumped and thrown, while 4096 is read.
					if(len > MessageHeader.defaultLimit) {
						retHeader.dumpRaw();
						throw new IOException(fn + " received message length " + len + " greater than maximum packet size " + MessageHeader.defaultLimit);
					}
                    retBody = readMsgBody(retHeader);
                }

			}
		} catch (Exception ex) {
    		// Every failure above, including the size check, ends here and replaces the header
    		// with an error reply; in those cases no body was assigned.
    		DmLogger.error("DmOutgoingConnection","handleRead() error:"+ ex.toString());
			retHeader = createReplyHeader(errorHeader);
		}

		// Reached with a null header when the channel was null or readHeader returned null.
		if(null == retHeader) {
			// used for error reporting.
            retHeader = createReplyHeader(errorHeader);
			if (AppConfig.DEBUG) {
				DmLogger.verbose("DmOutgoingConnection",fn + ": received null message header. Generate error to upper layer.");
			}
		}
		// If createReplyHeader also returns null, nothing is dispatched.
		if(null != retHeader) {
			try {
				dispatchMessage(retHeader,retBody);
			} catch (Exception ex) {
				// Dispatch failures are logged and swallowed, so handleRead does not pass them to
				// its caller.
				DmLogger.error("DmOutgoingConnection", ex.getMessage());
			}
		}
	}	
}
