package com.brivanix.sdk.common.connection;

public class UserMessage extends ProtocolMessage {

	public UserMessage(String msg) {
		super(msg, "USER", "0.1", "Protocol:USER/");
	}

	public UserMessage(int oper) {
		super("", "N/A", "N/A", 0);
		String str = null;
		switch (oper) {
			case 1:
				str = "ADD";
				break;
			case 2:
				str = "DELETE";
				break;
			case 3:
				str = "UPDATE";
				break;

		}
		setMethod(str);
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
		String str = getMethod();
		if ("ADD".equals(str))
			oper = 1;
		else if ("DELETE".equals(str))
			oper = 2;
		else if ("UPDATE".equals(str))
			oper = 3;

		return oper;
	}
}
