package com.brivanix.sdk.common.connection;

import java.io.IOException;

public interface ConnectionHandler extends BaseHandler{
	/**
	 * Handles a read event on the connection.
	 * @throws IOException 
	 */
	public void handleRead() throws IOException;
	/**
	 * Handles a write event on the connection, the counterpart of handleRead.
	 */
	public void handleWrite() throws IOException;

}
