/*
 * Wraps an accepted SocketChannel as a DmConnection served by a selector thread: setSelectorThread
 * registers it for read readiness, and handleRead is its read entry point. handleRead reads one
 * header and its body under readLock and passes them to dispatchMessage. When reading fails or
 * returns nothing, it uses a reply header built from errorHeader instead. Sending writes the
 * header and then the body under sendLock. close shuts the socket or channel, clears the I/O
 * fields and reports the close through notifyClosed.
 */
package com.brivanix.sdk.common.connection;

import com.brivanix.sdk.common.log.DmLogger;
import com.brivanix.sdk.config.AppConfig;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public class IncomingConnection extends DmConnection {
	
	/**
	 * Private String instances act as monitors, so reads and writes lock independently of each
	 * other and of the synchronized close.
	 */
	private String readLock = new String("ReadLock");
	private String sendLock = new String("SendLock");
	/**
	 * Stays null within this class, so error replies are built from a null header.
	 */
	private MessageHeader errorHeader = null;
		
		/**
		 * A null channel leaves socket and streams null. Otherwise the socket gets readTimeout as
		 * its read timeout, a linger of one second so close waits up to that long for unsent data,
		 * and a send buffer of MessageHeader.largeLimit. The streams stay null because reads check
		 * the channel, not the streams.
		 */
		public IncomingConnection(int groupIndex, SocketChannel sc, ConnectionManager cm) throws IOException {
			super(groupIndex, sc, cm);
			String fn = "DmIncomingConnection:";
			DmLogger.verbose("DmIncomingConnection", fn);
	
			if (sc != null) {
			    socket = sc.socket();
			    socket.setSoTimeout(readTimeout);
		        socket.setSoLinger(true, 1);
		        setRemoteIpAddr(getSocketHostAddress());
		        socket.setSendBufferSize(MessageHeader.largeLimit);
		        outputStream = null;
		        inputStream = null;
			} else {
			    socket = null;
			    outputStream = null;
			    inputStream = null;
			}
		}
		
		/**
		 * Only logs when the channel is null or closed. Otherwise the OP_READ registration is
		 * queued through registerChannelLater, passing this connection.
		 */
		@Override
		public void setSelectorThread(SelectorThread selectorThread) {
			String fn = "registerSelector: ip=" + getRemoteIpAddr();
	        DmLogger.verbose("DmIncomingConnection", fn);
	        
	        if (channel == null) {
	            DmLogger.error("DmIncomingConnection", fn + "error - null socket channel.");
	        } else if (!channel.isOpen()) {
	            DmLogger.error("DmIncomingConnection", fn + "error - socket channel not open.");
	        } else {
	        	selectorThread.registerChannelLater(getChannel(), SelectionKey.OP_READ, this, null);
	        } 
	       
		}
		
		/**
		 * Closing a channel's socket also closes the channel, so the socket is closed when present
		 * and the channel directly otherwise. Afterwards the fields are cleared, connected becomes
		 * false and notifyClosed runs. A second call finds channel null and only logs. Errors from
		 * socket.close are swallowed by the inner try, but an exception elsewhere in the outer try
		 * skips the clearing and the notification.
		 */
		@Override
		public synchronized void close() {
		    String fn = "close()";
			DmLogger.verbose("DmIncomingConnection", fn + ": closing connection to host=" + host + ", port=" + port);
		    if (channel != null) {
		        // The connected check only chooses a log line; closing continues either way.
		        if (channel.isConnected()) {
		        	DmLogger.verbose("DmIncomingConnection", fn + ": channel is connected. => close.");
		        } else {
		        	DmLogger.verbose("DmIncomingConnection", fn + ": channel is not connected. => ignore close.");
		        }
	        	try {
	        	    if (socket != null) {
	        	    	if(AppConfig.DEBUG) DmLogger.verbose("DmIncomingConnection", fn + ": Before close. socket = " + socket + ",socket.isClosed=" + socket.isClosed());
	        	        if (!socket.isClosed()) {
	        	        	try {
	        	        	   socket.close();
	        	        	} catch (Exception e) {
	        	        	}
	        	        }
	        	        if(AppConfig.DEBUG) DmLogger.verbose("DmIncomingConnection", fn + ": After close. socket = " + socket + ",socket.isClosed=" + socket.isClosed() + ",channel.isOpen=" + channel.isOpen());
	        	    } else {
		        		channel.close();
	        	    }
	        	    channel = null;
	        	    socket = null;
	        	    inputStream = null;
	        	    outputStream = null;
	        	    connected = false;
	        	    notifyClosed();
	        	} 
	        	catch (Exception e){
	        		DmLogger.verbose("DmIncomingConnection", "close: " + e);
	        		DmLogger.error("DmIncomingConnection", e.getMessage());
	        	}
		    } else {
		    	DmLogger.verbose("DmIncomingConnection", fn + ": channel is already null");
		    }
		}
		
		/**
		 * Discards the transaction id that writeMessage returns.
		 */
		@Override
		public void sendMessage(MessageHeader messageHeader, MessageBody messageBody) throws IOException {
	        String fn = "sendMessageAsync()";
	        if (AppConfig.DEBUG) DmLogger.verbose("DmIncomingConnection", fn + " send message to " + getRemoteIpAddr());
	        writeMessage(messageHeader, messageBody);
	    }

	    /**
	     * Checks the header, the socket and isConnected in that order, and each failure is thrown
	     * as IOException before anything is written. Returns the header's transaction id.
	     */
	    @Override
	    public int writeMessage(MessageHeader messageHeader, MessageBody messageBody) throws IOException {
	        String fn = "txMessageAsync()";
	        if (AppConfig.DEBUG) DmLogger.verbose("DmIncomingConnection", fn + " send message to " + getRemoteIpAddr());
	        if (messageHeader == null) {
	            DmLogger.error("DmIncomingConnection", fn + ": empty message header");
	            throw new IOException(fn + ": empty message header");
	        }
	        if (AppConfig.DEBUG) DmLogger.verbose("DmIncomingConnection", fn + messageHeader.toString());
	        if (socket == null) {
	            DmLogger.error("DmIncomingConnection", "WARNING: " + fn + ": empty socket");
	            throw new IOException(fn + ": empty socket");
	        }
	        if (!isConnected()) {
	            DmLogger.error("DmIncomingConnection", "WARNING: " + fn + ": socket created but NOT open");
	            throw new IOException(fn + ": socket created but NOT open");
	        }
	        // Header and body are written under one lock, so a concurrent sender cannot put bytes
	        // between them; a null body sends the header alone.
	        synchronized (sendLock) {
	                messageHeader.writeHeader(this);
	        		if (messageBody != null) {
	        		    messageBody.writeToConnection(this);
	        		}
	        }
	        return messageHeader.getTransId();
	    }
	    
	    /**
	     * Returns null rather than throwing when the channel has been cleared by close; handleRead
	     * then dispatches an error header.
	     */
	    @Override
	    public MessageHeader readMsgHeader() throws IOException {      
	    	String fn = "readMsgHeader()" + getRemoteIpAddr();
	        MessageHeader retHeader = null;
	        if (channel == null) {
	            if (AppConfig.DEBUG) DmLogger.verbose("DmIncomingConnection", fn + ": empty input stream or output stream");
	        } else {
	            retHeader = MessageHeader.readHeader(this);
	        }
	        return retHeader;
	    }
	    
	    
	    /**
	     * Returns null for a null header, a cleared channel or a declared length of zero or less,
	     * so an empty body is null rather than a zero-byte body.
	     */
	    @Override
	    public MessageBody readMsgBody(MessageHeader msgHeader) throws IOException {      
	    	String fn = "readMsgBody()" + getRemoteIpAddr();
	        MessageBody retBody = null;
	    	if (msgHeader == null) {
	            if (AppConfig.DEBUG) DmLogger.verbose("DmIncomingConnection", fn + ": empty message header");
	        } else {
	        	if(channel == null) {
	        		if (AppConfig.DEBUG) DmLogger.verbose("DmIncomingConnection", fn + ": empty socket channel");
	        	} else {
	        		// read body - handle no body
	        		int length = msgHeader.getLength();
	        		if (length > 0) {
	        		    if (AppConfig.DEBUG) DmLogger.verbose("DmIncomingConnection", fn + ": reading " + msgHeader.getLength() + " bytes");
	          		    retBody = MessageBody.readFromConnection(this, length);
	          		    if (AppConfig.DEBUG) {
	          		    	if (retBody != null) {
	          		    		DmLogger.verbose("DmIncomingConnection", fn + ": Read " + retBody.getBytes().length + " bytes");
	          		    	}
	          		    }
	        		} else {
	        			if (AppConfig.DEBUG) DmLogger.verbose("DmIncomingConnection", fn + ": receiving empty body.  Continue.");
	        		}
	        	}
	        }
	    	return retBody;
	    }
	    
	    /**
	     * Header and body are read under readLock, so two concurrent calls cannot split one
	     * message between them. A declared length above MessageHeader.defaultLimit throws before
	     * the body is read, and like any other read failure it is logged and replaced by
	     * createReplyHeader(errorHeader) with a null body. Dispatch failures are logged and not
	     * rethrown.
	     */
	    @Override
	    public void handleRead() throws IOException {
	        String fn = "handleRead()" + getRemoteIpAddr();
	        DmLogger.verbose("DmIncomingConnection", fn);
	        MessageHeader retHeader = null;
	        MessageBody retBody = null;
	        try {
	            synchronized (readLock) {
	            	retHeader = readMsgHeader();
	                if (retHeader != null) {
	                    int length = retHeader.getLength();
	                    if (length > MessageHeader.defaultLimit) {
	                        retHeader.dumpRaw();
	                        throw new IOException(fn + " received message length "
	                            + length + " greater than maximum packet size " 
	                        	+ MessageHeader.defaultLimit);
	                    }
	                    retBody = readMsgBody(retHeader);
	                }
	            }
	        } catch (Exception ex) {
	        	DmLogger.error("DmIncomingConnection", ex.getMessage());
	        	// retBody is still null here, because reading the body is the last step in the
	        	// try.
	        	retHeader = createReplyHeader(errorHeader);
	        }
	        if (retHeader == null) {
                retHeader = createReplyHeader(errorHeader);
                if (AppConfig.DEBUG) DmLogger.verbose("DmIncomingConnection", fn + ": received null message header. Generate error to upper layer.");
	        }
	        // If createReplyHeader returned null, nothing is dispatched for this read.
	        if (retHeader != null) {
	        	try {
	        		dispatchMessage(retHeader, retBody);
	        	}
	        	catch (Exception e){
	        		DmLogger.error("DmIncomingConnection", "handleRead() notifyMsgReceived error: ", e);
	        	}
	        }
	    }
}
