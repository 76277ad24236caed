package com.brivanix.sdk.common.actor;

import com.brivanix.sdk.common.util.ClassUtil;

/**
 * This class is the base message class that all message objects are derived
 * from
 */
public class Message {
	/** The message type for the base message object */
	public static final int MSG_TYPE_BASE = 0;

	/** The message type for the Event object */
	public static final int MSG_TYPE_EVENT = 1;

	private static final int TCP = 0;
	private static final int UDP = 1;

	private static int MinID = 10; // min value for unique ID
	private static int MaxID = 99999999; // max value for unique ID. 99M
	private static int CurrentID = MinID; // current unique ID start from min

	/**
	 * obtain next uniqueId. when MaxID is reached, start from MinID
	 * 
	 */
	public static int nextUniqueId() {
		// The counter is incremented before it is returned, so the first id is MinID + 1 = 11.
		// Past 99999999 it wraps to MinID, and the first id after a wrap is 10.
		CurrentID++;
		if (CurrentID > MaxID)
			CurrentID = MinID;

		return (CurrentID);
	}

	/** Returns true if this is a UDP message */
	public boolean isUdp() {
		// Every message starts as TCP, and setUdp has no counterpart that switches it back.
		return (this.protocol == Message.UDP);
	}

	/** Sets the protocol of this message to UDP */
	public void setUdp() {
		this.protocol = Message.UDP;
	}

	/* class data */
	private String sourceName = ""; // from whom of this message

	private int msgType = MSG_TYPE_BASE; // the message type

	private int timeout = 0;

	private int uniqueId; // unique id for this message

	private Object value = null; // the data that contained by this message

	private int protocol = TCP; // TCP or UDP

	/** Instantiates a new Message */
	private Message() {
		this.sourceName = "";
		this.msgType = MSG_TYPE_BASE;
		this.timeout = 0;
		// Each construction consumes an id, so ids stay unique only until the counter wraps.
		this.uniqueId = Message.nextUniqueId();
		this.value = null;
		this.protocol = TCP;

	}

	/**
	 * Instantiate a new Message
	 * 
	 * @param sourceName
	 *            The source name of the message
	 * @param msgType
	 *            The message type
	 */
	public Message(String sourceName, int msgType) {
		this.sourceName = sourceName;
		this.msgType = msgType;
		this.timeout = 0;
		this.uniqueId = Message.nextUniqueId();
		this.value = null;
		this.protocol = TCP;
	}

	/** Returns the message type of the Message */
	public int getMsgType() {
		return (this.msgType);
	}

	/** Returns the value of the Message */
	public Object getValue() {
		return (this.value);
	}

	/** Sets the value of the Message */
	public void setValue(Object value) {
		this.value = value;
	}

	/** Gets the class name of the Message */
	public String getClassName() {
		// This is always the simple name of Message, even in a subclass, because it is given
		// Message.class and not getClass().
		return (ClassUtil.getClassName(Message.class));
	}

	/** Returns the string of the Message */
	@Override
	public String toString() {
		// Value, timeout and protocol are left out of the text.
		String content = "";
		content += this.getClassName();
		content += "[";
		content += "uniqueId=" + this.uniqueId + ",source=" + this.sourceName
				+ "," + "type=" + this.msgType;
		content += "]";
		return (content);
	}
}
