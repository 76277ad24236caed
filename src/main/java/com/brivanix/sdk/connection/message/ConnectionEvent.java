/*
 * Describes one connection-level event: a numeric type from the constants below, a value, a result
 * and source and destination IPv4 addresses kept as ints. The constructor passes the system id and
 * result to Event and then stores the type and value. Callers can read the addresses back as
 * dotted strings. Keep-alive events are recognised by type and get a short fixed text in toString.
 */
package com.brivanix.sdk.connection.message;

import com.brivanix.sdk.common.actor.Event;
import com.brivanix.sdk.common.util.ClassUtil;
import com.brivanix.sdk.common.util.AddressUtils;

import java.io.Serializable;

public class ConnectionEvent extends Event implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Key names under which extra data can be attached to an event.
	 */
	public static final String EVENT_EXTRA_USER_LIST = "userList";
	public static final String EVENT_EXTRA_USER = "user";
	public static final String EVENT_EXTRA_REASON = "reason";
	public static final String EVENT_EXTRA_IS_GRANTED = "isGranted";
	
	/**
	 * Type codes passed to the constructor and compared against the inherited type field, as
	 * isKeepAlive does with CONNECT_KEEP_ALIVE.
	 */
	public static final int CONNECT_REQUEST = 0;
	public static final int CONNECT_RESPONSE = 1;
	public static final int CONNECT_UPDATE = 2;
	public static final int CONNECT_KEEP_ALIVE = 3;
	public static final int DISCONNECT_REQUEST = 4;
	public static final int DISCONNECT_RESPONSE = 5;
	public static final int LOGIN_REQUEST = 6;
	public static final int LOGIN_RESPONSE = 7;
	public static final int GET_NODE_CONFIG_REQUEST = 8;
	public static final int GET_NODE_CONFIG_RESPONSE = 9;
	public static final int SET_NODE_CONFIG_REQUEST = 10;
	public static final int SET_NODE_CONFIG_RESPONSE = 11;
	public static final int NODE_NOTIFICATION = 12;
	public static final int GROUP_NOTIFICATION = 13;
	public static final int CONNECTION_CLOSED = 14;
	public static final int CONNECTION_REJECTED = 15;
	public static final int ASYNC_COMMAND = 16;
	public static final int LOGOUT = 17;
	public static final int CONFIRM_LOGIN = 18;
	public static final int CANCEL_LOGIN = 19;
	public static final int NODE_RAW_MESSAGE = 20;
	public static final int NODE_RAW_MESSAGE_SYNC = 21;
	public static final int WLAN_INVITE = 22;
	public static final int WLAN_INVITE_RESPONSE = 23;

	
	/**
	 * Names indexed by type code, so typeStrings[3] is "CONNECT_KEEP_ALIVE"; an entry must be
	 * added here whenever a constant is added above, or lookups of the new code go out of bounds.
	 */
	public static final String[] typeStrings = new String[] {"CONNECT_REQUEST", "CONNECT_RESPONSE", "CONNECT_UPDATE", "CONNECT_KEEP_ALIVE", "DISCONNECT_REQUEST", 
			"DISCONNECT_RESPONSE", "LOGIN_REQUEST", "LOGIN_RESPONSE", "GET_NODE_CONFIG_REQUEST", "GET_NODE_CONFIG_RESPONSE", "SET_NODE_CONFIG_REQUEST",
			"SET_NODE_CONFIG_RESPONSE", "NODE_NOTIFICATION", "GROUP_NOTIFICATION", "CONNECTION_CLOSED", "CONNECTION_REJECTED", "ASYNC_COMMAND",
			"LOGOUT", "CONFIRM_LOGIN", "CANCEL_LOGIN", "NODE_RAW_MESSAGE", "NODE_RAW_MESSAGE_SYNC", "WLAN_INVITE_USER", "WLAN_INVITE_RESPONSE"};
	
	/**
	 * Addresses are stored as ints converted by AddressUtils, and stay 0 until a setter is called.
	 */
	private int sourceIp = 0;
	private int destinationIp = 0;
	private long requestorSessionId = -1;
	private long time = 0;
	private boolean processed = false;
	/**
	 * Defaults to true, so remotely received events must be marked with setLocal(false).
	 */
	private boolean isLocal = true;  // if the event is locally generated within our node
	

	/**
	 * The type is set after the super call because Event's constructor takes only the system id
	 * and result.
	 */
	public ConnectionEvent(String systemId, Object value, ConnectionResult result, int type)
	{
		super(systemId, result);
		setType(type);
		setValue(value);
	}
	
	@Override
	public String getClassName()
	{
		return ClassUtil.getClassName(ConnectionEvent.class);
	}
	
	public boolean isKeepAlive()
	{
		return type == CONNECT_KEEP_ALIVE;
	}
	
	@Override
	public String toString()
	{
		String descString = "";
	
		// Keep-alive events skip the full field dump and return only a fixed label.
		if (isKeepAlive())
		{
			descString = "Keep Alive Event";
		} else
		{
			descString += getClassName();
			descString += "[";
			descString += super.toString();
			// secondValue is an inherited field printed alongside the main value.
			descString += " value=" + getValue() + ", secondValue="+ secondValue;
			descString +="]";
		}
		
		return descString;
			
	}

	/**
	 * @return the isLocal
	 */
	public boolean isLocal()
	{
		return isLocal;
	}

	/**
	 * @param isLocal the isLocal to set
	 */
	public void setLocal(boolean isLocal)
	{
		this.isLocal = isLocal;
	}

	/**
	 * @return the sourceIp
	 */
	public int getSourceIp()
	{
		return sourceIp;
	}
	
	/**
	 * Converts the stored int back to a dotted string with AddressUtils, so an unset address comes
	 * from converting 0.
	 */
	public String getSourceIpString()
	{
		return AddressUtils.intToIp(sourceIp);
	}

	/**
	 * @param sourceIpStr the sourceIp to set
	 */
	public void setSourceIp(String sourceIpStr)
	{
		// The string is parsed to an int immediately; getSourceIpString rebuilds the text from
		// that int.
		this.sourceIp = AddressUtils.ipToInt(sourceIpStr);
	}

	public String getDestinationIpString()
	{
		return AddressUtils.intToIp(destinationIp);
	}

	/**
	 * @param destinationIpStr the destinationIp to set
	 */
	public void setDestinationIp(String destinationIpStr)
	{
		this.destinationIp = AddressUtils.ipToInt(destinationIpStr);
	}
}
