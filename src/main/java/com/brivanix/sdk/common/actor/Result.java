package com.brivanix.sdk.common.actor;

import com.brivanix.sdk.common.util.ClassUtil;

import java.io.Serializable;

/** This class represents the result of an operation */
public class Result implements Serializable {

	private boolean returnStatus = false;

	// used for passing a detail data to caller
	private Object value;

	// used for passing a detail data to caller
	private Object secondValue;

	// used for passing a detailed message to caller
	private String returnMessage = "";

	private Exception exception;

	private int errorCode;

	/**
	 * Constructs a Result object with specified status
	 * 
	 * @param retStatus
	 *            The status of its result
	 */
	public Result(boolean retStatus) {
		// Leaves the exception null and errorCode 0.
		this.returnStatus = retStatus;
	}

	public Result(boolean returnStatus, String returnMessage, Exception exception, int errorCode) {

		this.returnStatus = returnStatus;
		this.returnMessage = returnMessage;
		this.exception = exception;
		this.errorCode = errorCode;

	}

	/** Returns the class name */
	public String getClassName() {
		return (ClassUtil.getClassName(Result.class));
	}

	/** Returns the return status */
	public boolean getReturnStatus() {
		// toString() in Event shows only this status from a Result.
		return (this.returnStatus);
	}

	/** Returns the return message */
	public String getReturnMessage() {
		return (this.returnMessage);
	}

	/** Sets the return message */
	public void setReturnMessage(String returnMessage) {
		this.returnMessage = returnMessage;
	}

	/** Returns the string object that represents this object */
	@Override
	public String toString() {
		String content = "";
		content += this.getClassName();
		content += "[";
		content += "returnStatus=" + this.getReturnStatus()
				+ ", returnMessage=\"" + this.getReturnMessage() + "\"";
		content += "]";
		return (content);
	}
}
