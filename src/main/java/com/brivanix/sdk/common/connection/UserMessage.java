/*
 * A USER-protocol message, version 0.1. The int constructor maps codes 1, 2 and 3 to the methods
 * ADD, DELETE and UPDATE, and getOperation maps them back.
 */
package com.brivanix.sdk.common.connection;

public class UserMessage extends ProtocolMessage {

	public UserMessage(String msg) {
		super(msg, "USER", "0.1", "Protocol:USER/");
	}

	public UserMessage(int oper) {
		super("", "N/A", "N/A", 0);
		String method = null;
		switch (oper) {
			case 1:
				method = "ADD";
				break;
			case 2:
				method = "DELETE";
				break;
			case 3:
				method = "UPDATE";
				break;

		}
		// Any other code leaves the method null, so getOperation returns -1.
		setMethod(method);
		setProtocol("USER");
		setVersion("0.1");
	}

	public String toString() {
		return toJsonString();
	}

	public boolean isValid() {
		return isValidMessage();
	}

	public int getOperation() {
		int oper = -1;
		String method = getMethod();
		if ("ADD".equals(method))
			oper = 1;
		else if ("DELETE".equals(method))
			oper = 2;
		else if ("UPDATE".equals(method))
			oper = 3;

		return oper;
	}
}
