/*
 * Protocol message with protocol fixed to FSP and version 0.1, built either from fields or by
 * parsing a string.
 */
package com.brivanix.sdk.common.connection;

public class FspMessage extends ProtocolMessage {

	public FspMessage(String method, String to, String from, int seqNo) {
		super(method, to, from, seqNo);
		setProtocol("FSP");
		setVersion("0.1");
	}
	
	public FspMessage(String message) {
		super(message, "FSP", "0.1", "Protocol:FSP/");
		setProtocol("FSP");
		setVersion("0.1");
	}

}
