/*
 * Bounded Message queue whose putMessage adds under msgQLock, then wakes every thread waiting on
 * it; consumers wait on getMsgQLock() to learn of new messages. Null messages are dropped.
 */
package com.brivanix.sdk.common.actor;

import java.util.concurrent.LinkedBlockingQueue;

public class MessageQueue extends LinkedBlockingQueue<Message> {
    private static final long serialVersionUID = -5253921615883047680L;

    private static final String TAG = MessageQueue.class.getSimpleName();
    
    private static final boolean LOG_ENABLED = false;
    
	/**
	 * @return the msgQLock
	 */
	public Object getMsgQLock() {
		return msgQLock;
	}
    
	public MessageQueue(int numberSize) {
		super(numberSize);
	}


	private Object msgQLock = new Object();
	public void putMessage(Message msg) {
		if(msg != null) {
			try {
				synchronized(msgQLock) {
					put(msg);
					msgQLock.notifyAll();
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag that the blocking put cleared.
				Thread.currentThread().interrupt();
			}catch( Exception e) {
			}
		}
		
	}
}
