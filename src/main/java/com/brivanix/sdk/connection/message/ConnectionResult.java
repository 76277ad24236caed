/*
 * Extends Result with three connection error codes and a groupId that toString appends after the
 * base description.
 */
package com.brivanix.sdk.connection.message;

import com.brivanix.sdk.common.actor.Result;

public class ConnectionResult extends Result {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Values for the returnCode argument of the four-argument constructor.
	 */
	public static final int CONN_NO_ERROR = 0;
	public static final int CONN_GENERAL_ERROR = 1;
	public static final int CONN_SW_TIMEOUT_ERROR = 2;

	private static final String TAG = "DmConnectionTransportActor";
	private int groupId = 0;
	
	public ConnectionResult(boolean retStatus)
	{
		super(retStatus);
	}
	
	public ConnectionResult(boolean returnStatus, String returnMessage, Exception returnError, int returnCode)
	{
		super(returnStatus, returnMessage, returnError, returnCode);
	}
	
	/**
	 * Two-argument form records no exception and CONN_NO_ERROR as the code.
	 */
	public ConnectionResult(boolean returnStatus, String returnMessage)
	{
		this(returnStatus, returnMessage, null, CONN_NO_ERROR);
	}

	@Override
	public String toString()
	{
		String resultDescr = "DmConnectionResult[";
		resultDescr += super.toString();
		resultDescr += " groupId=" + groupId;
		resultDescr +="]";
		return resultDescr;
	}
}
