package com.brivanix.sdk.common.actor;

import com.brivanix.sdk.common.util.ClassUtil;

/** The Event class that represents event objects */
public class Event extends Message {
	/** Notification event class that requests a simple notification */
	public static final int EVENT_CLASS_NOTIFICATION = 1;

	/** Fault event class that requests a fault notification */
	public static final int EVENT_CLASS_FAULT = 2;

	/** Request event class that requests an event */
	public static final int EVENT_CLASS_REQUEST = 3;

	/** Response event class that represents a response to an event request */
	public static final int EVENT_CLASS_RESPONSE = 4;

	private static int MinID = 10; // min value for event ID
	private static int MaxID = 99999999; // max value for event ID. 99M
	/**
	 * All events share this counter across every actor.
	 */
	private static int CurrentID = MinID; // current event ID start from min

	/** The event class for this event */
	protected int eventClass = 1;

	/** The event type of this event */
	protected int type;
	
	/** The event subtype of this event*/
	protected int subType;

	

	/**
	 * obtain next eventID. when MaxID is reached, start from MinID
	 * 
	 */
	public static int nextEventId() {
		// The counter increments before returning, so the first ID is 11; 10 appears only after
		// wrapping past 99999999.
		CurrentID++;
		if (CurrentID > MaxID)
			CurrentID = MinID;

		return (CurrentID);
	}

	/**
	 * Zero until set; updateResponseEvent() and waitForResponseEvent() use this value as the key.
	 */
	private int transactionID = 0;

	private Result result = null;

	protected int eventID; // the event ID of this event. Default will be the
									// next ID
	protected Object secondValue = null;

	/**
	 * Instantiates a new Event
	 * 
	 * @param sourceName
	 *            the source name of the event
	 * @param result
	 *            the result of the event
	 */
	public Event( String sourceName, Result result) {
		super(sourceName, MSG_TYPE_EVENT);
		// Every new event starts as a notification; responses must call setEventClass() before
		// they can be matched.
		this.eventClass = EVENT_CLASS_NOTIFICATION;
		this.eventID = Event.nextEventId();
		this.secondValue = null;
		this.result = result;
	}

	/** Returns the eventClass of the Event */
	public int getEventClass() {
		return (this.eventClass);
	}

	/** Sets the eventClass of the Event */
	public void setEventClass(int eventClass) {
		this.eventClass = eventClass;
	}

	/** Returns the event type of the Event */
	public int getType() {
		return (this.type);
	}

	/** Sets the event type of the Event */
	public void setType(int type) {
		this.type = type;
	}
	
	/** Returns the event subtype of the Event */
	public int getSubType() {
		return (this.subType);
	}

	/** Sets the event subtype of the Event */
	public void setSubType(int subType) {
		this.subType = subType;
	}
	
	

	/** Returns the transaction ID for the Event */
	public int getTransactionId() {
		return (this.transactionID);
	}

	/** Sets the transaction ID for the Event */
	public void setTransactionId(int transactionID) {
		this.transactionID = transactionID;
	}

	/** Gets the result object that represents the event issues */
	public Result getResult() {
		return (this.result);
	}

	/** Gets the class name of the Event */
	@Override
	public String getClassName() {
		return (ClassUtil.getClassName(Event.class));
	}

	/** Returns the string of the Event */
	@Override
	public String toString() {
		String content = "";
		content += "[";
		// The "type" label shows the event class, not the event type.
		content += " eventID=" + this.eventID + ",type="
				+ this.eventClass + ",transID=" + this.transactionID + ","
				+ "result=" + ((result == null) ? "null" : result.getReturnStatus());
		content += "]";
		return (content);
	}

}
