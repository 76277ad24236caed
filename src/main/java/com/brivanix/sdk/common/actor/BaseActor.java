package com.brivanix.sdk.common.actor;

import android.util.SparseArray;

import com.brivanix.sdk.common.log.DmLogger;
import com.brivanix.sdk.common.util.ClassUtil;
import com.brivanix.sdk.config.AppConfig;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The BaseActor class has a infinite loop thread that commands and synchronous
 * responses each other. This class is derived real actor class that implements
 * it's own message handlers
 */
public class BaseActor implements Runnable, Observer {
	/**
	 * The BaseActor class has a infinite loop thread that commands and
	 * responses each other. This class is derived real actor class that
	 * implements it's own message handlers
	 * 
	 * @param actorId
	 *            the actor ID
	 * @param actorName
	 *            the actor name
	 * @param internalQueueSize
	 *            the internal queue size
	 */
	public BaseActor(int actorId, String actorName, int internalQueueSize) {
		// Each actor gets its own lock objects, so locking one actor never blocks another.
		this.objectLock = new String("FtBaseActor_objectLock");
		this.taskExecutor = null;
		this.pendingResponseLock = new String(
				"FtBaseActor.pendingResponseEventsLock");
		this.threadFactory = new ActorThreadFactory();
		this.messageQueue = new MessageQueue(internalQueueSize);
		// With an unbounded work queue the pool never grows past its single core thread, so event
		// tasks run one at a time in submission order, off the actor thread.
		this.taskExecutor = new ThreadPoolExecutor(1, 3, 60, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), threadFactory);
		this.pendingResponses = new SparseArray<>();

		// An ID of zero or below means "assign one"; the default constructor always passes a
		// positive ID.
		if (actorId > 0) {
			this.actorId = actorId;
		} else {
			this.actorId = nextActorId();
		}

		if (actorName != null) {
			this.actorName = actorName;
		} else {
			// For example, actor ID 3 with no name gives "FtBaseActor_#3".
			this.actorName = "FtBaseActor_#" + this.actorId;
		}

		// The field initializer leaves workerThread null, so this always creates the thread.
		if (this.workerThread == null) {
			this.workerThread = new Thread(this, this.actorName);
		}
		this.workerThread.setName(this.actorName);
		// The thread starts last, once the queue, executor, ID and name are set, because run()
		// uses all of them straight away.
		this.workerThread.start();
	}

	/** constructs a BaseActor object with default parameters */
	public BaseActor() {
		// The default queue capacity is 100 messages.
		this(BaseActor.nextActorId(), null, 100);
	}

	/** returns new actor ID */
	public static int nextActorId() {
		// The counter starts at 0, so the first ID handed out is 1.
		BaseActor.actorCount++;
		return BaseActor.actorCount;
	}

	/** Returns the name of the actor */
	public String getActorName() {
		return this.actorName;
	}

	/** Returns the class name */
	public String getClassName() {
		return ClassUtil.getClassName(BaseActor.class);
	}

	/** Logs that the observed object has changed */
	@Override
	public void update(Observable observable, Object object) {
		String fn = "[" + this.actorName + "]::update:";
		DmLogger.debug("DmBaseActor", fn);
	}

	/**
	 * Blocks the program flow to wait for next message
	 * 
	 * @throws InterruptedException
	 *             if timeout specified
	 */
	public Message waitForNextMessage() throws InterruptedException {
		return waitForNextMessage(0);
	}

	/**
	 * blocks the program flow to wait for next message
	 * 
	 * @param timeout
	 *            wait timeout in milliseconds or 0 for no timeout
	 * @return the received message, or null if none arrived within the timeout
	 * @throws InterruptedException
	 *             if timeout specified
	 */
	public Message waitForNextMessage(int timeout)
			throws InterruptedException {
		String fn = "[" + this.actorName + "]::waitForNextMessage:";

		Object msgQLock = this.messageQueue.getMsgQLock();
		// putMessage() adds and notifies under this same lock, so an add between the isEmpty()
		// check and wait() cannot be missed.
		synchronized (msgQLock) {
			do {
				try {
					if (this.messageQueue.isEmpty()) {
						if (AppConfig.DEBUG && verbose)
							DmLogger.debug("DmBaseActor", fn
									+ " queue empty.  Block waiting.");
						// A timeout of 0 waits with no limit until a message arrives or a stop is
						// requested.
						if (timeout > 0)
							msgQLock.wait(timeout);
						else
							msgQLock.wait();
					}
				} catch (InterruptedException ie) {
					DmLogger
							.debug("DmBaseActor",
									" Wait timeout occurred without a response from the node.");
					// With no timeout, an interrupt is only logged and the loop waits again; with
					// a timeout it is thrown to the caller.
					if (timeout > 0) {
						DmLogger.error("DmBaseActor", "waitForNextMessag", ie);
						throw new InterruptedException(ie.getMessage());
					}
				}

				// A stop request wins over queued messages: null is returned even if the queue is
				// not empty.
				if (isStopRequested()) {
					DmLogger.debug("DmBaseActor", fn
							+ " stop requested.  Exiting.");
					return null;
				}
				// With a timeout there is a single wait, so an early wake with an empty queue
				// still returns null.
				if (timeout > 0 && messageQueue.isEmpty())
					return null;
			} while (messageQueue.isEmpty());

			if (AppConfig.DEBUG && verbose) {
				DmLogger.debug("DmBaseActor", fn
						+ " Wake up and process msgs. isEmpty()="
						+ messageQueue.isEmpty() + ", size()="
						+ messageQueue.size());
			}

			Message msg = messageQueue.take();

			if (AppConfig.DEBUG && verbose) {
				if (msg != null) {
					DmLogger.debug("DmBaseActor", fn + " Got one message <"
							+ msg.toString() + "> isEmpty()="
							+ messageQueue.isEmpty() + ", size()="
							+ messageQueue.size());
				} else {
					DmLogger.debug("DmBaseActor", fn
							+ " returns NULL message, though isEmpty()="
							+ messageQueue.isEmpty() + ", size()="
							+ messageQueue.size());

				}
			}

			return (msg);
		}
	}

	/**
	 * enqueues a message object
	 * 
	 * 
	 * @param msg
	 *            the Message object to queue
	 */
	public void enqueueMessage(Message msg) {
		// putMessage() drops null messages.
		messageQueue.putMessage(msg);
		Thread.yield();
	}

	/**
	 * Returns the messageQueue.remainingCapacity
	 * 
	 * @return the messageQueue.remainingCapacity
	 */
	public int getRemainingCapacity() {
		return messageQueue.remainingCapacity();
	}

	/** Gets the message count currently in the queue */
	public int getMessageCount() {
		return messageQueue.size();
	}

	/**
	 * Commands the actor to stop when the processes of current message queue is
	 * completed
	 */
	public synchronized void requestStop() {
		// The flag is set before the notify, so a thread blocked in waitForNextMessage() wakes and
		// sees it.
		this.stopRequested = true;
		Object msgQLock = this.messageQueue.getMsgQLock();
		synchronized (msgQLock) {
			msgQLock.notifyAll();
		}
	}

	/**
	 * Checks to see if a request to stop has been made.
	 * 
	 * @return True if a request to stop has been made. False otherwise.
	 */
	private synchronized boolean isStopRequested() {
		return (this.stopRequested);
	}

	/**
	 * override this so that the derived class can process its own messages This
	 * is called internally from the run method
	 */
	protected void dispatchMessage(Message message) {
		// Null messages and message types other than base and event are ignored.
		if (message != null) {
			switch (message.getMsgType()) {
			case Message.MSG_TYPE_BASE: // no-op
				break;
			case Message.MSG_TYPE_EVENT: // event message
				this.processEventMessage(message);
				break;
			}

		}
	}

	/**
	 * override this so that the derived class can process its own event
	 * messages The event type of the message parameter should be checked so
	 * that the relevant service is used to handle this event
	 */
	protected void processEventMessage(Message message) {
		// Any message of type MSG_TYPE_EVENT must be an Event instance, or this cast throws.
		Event event = (Event) message;
		if (AppConfig.DEBUG && verbose) {
			DmLogger
					.debug("DmBaseActor", " process event message ["
							+ message.toString() + "]");
		}

		switch (event.getEventClass()) {
		case Event.EVENT_CLASS_NOTIFICATION:
		case Event.EVENT_CLASS_FAULT:
		case Event.EVENT_CLASS_REQUEST:
		case Event.EVENT_CLASS_RESPONSE:
		// Every event class takes the same path, so onEventReceived() runs on a pool thread and
		// never on the actor thread.
		default:
			// make a task and submit to the thread pool
			ActorTask task = new ActorTask(this.getActorName(), event);
			try {
				this.taskExecutor.execute(task);
			} catch (Exception e) {
				// Once run() has shut the executor down, execute() is rejected, and the rejection
				// is only logged.
				DmLogger.error("DmBaseActor", "processEventMessage", e);
			}
		}
	}

	/**
	 * override this for notifying the derived actor with the message has been
	 * received
	 * 
	 * @param event
	 *            an event message
	 */
	protected void onEventReceived(Event event) {

	}

	/**
	 * process a response-like event message. if the hash map contains an
	 * instance with he same id. save it.
	 * 
	 * @param event
	 *            the event
	 */
	protected void updateResponseEvent(Event event) {
		String fn = "updateResponeEvent:";

		if (event == null) {
			if (AppConfig.DEBUG)
				DmLogger.debug("DmBaseActor", fn
						+ " NULL event  received.  Invalid operation.");
			return;
		}

		// Only responses are matched to waiting transactions; every other event class is ignored
		// here.
		if (event.getEventClass() != Event.EVENT_CLASS_RESPONSE) {
			if (AppConfig.DEBUG)
				DmLogger
						.debug("DmBaseActor",
								fn
										+ " Received event is not EVENT_CLASS_RESPONSE.  Ignore.");
			return;
		}

		if (AppConfig.DEBUG && verbose) {
			DmLogger.error("DmBaseActor", fn + " synchronized on received event"
					+ ": transId=" + event.getTransactionId() + ",size="
					+ this.pendingResponses.size());
		}

		synchronized (this.getPendingResponseLock()) {
			// if hashmap contains an object with a key = transactionId
			// save the received event to the hashmap
			if (this.pendingResponses.indexOfKey(event.getTransactionId()) >= 0) {
				pendingResponses.remove(event.getTransactionId());
				pendingResponses.put(event.getTransactionId(), event);

				// notify waiting threads
				if (AppConfig.DEBUG && verbose) {
					DmLogger.debug("DmBaseActor", fn + " save event in hash map(size="
							+ pendingResponses.size() + ") *** notify all ***");
				}

				// All waiters wake, and each one checks for its own transaction ID.
				this.getPendingResponseLock().notifyAll();
			} else if (AppConfig.DEBUG) {
				DmLogger.debug("DmBaseActor",
						fn + " not a event that is being waited for.  *** pass ***");
			}
		}
	}

	/**
	 * adds the specified transaction ID into the pending response hash list
	 * 
	 * @param transId
	 *            the transaction ID to add to pending response hash list
	 */
	protected void addPendingResponseEvent(int transId) {
		String fn = "addPendingResponseEvent:";

		synchronized (this.getPendingResponseLock()) {
			// put transactionId to the hash map with null value.
			this.pendingResponses.put(transId, null);
			if (AppConfig.DEBUG && verbose) {
				DmLogger.debug("DmBaseActor",
						fn
								+ " adding transId "
								+ transId
								+ " to hash map(size="
								+ pendingResponses.size()
								+ ")"
								+ pendingResponses);
			}
		}
	}

	/**
	 * This method will wait for arriving of the event with transactionId and
	 * return it if already in the hash list return the event immediately if not
	 * yet, wait until event arrives or timeoute expires if event arrives, it is
	 * returned else, null is returned
	 * 
	 * @param transactionID
	 *            the transaction ID to wait for
	 * @param timeout
	 *            the timeout period in milliseconds
	 * @return the received event
	 */
	protected Event waitForResponseEvent(int transactionID, long timeout) {
		String fn = "waitForResponseEvent:(" + transactionID + ")";

		if (AppConfig.DEBUG && verbose) {
			DmLogger.debug("DmBaseActor", fn
					+ " synchronized on wait for sync message before for transId="
					+ transactionID);
		}
		long start_time = System.currentTimeMillis();
		long elapsed_time = 0;
		long remaining_time = timeout - elapsed_time;

		synchronized (this.getPendingResponseLock()) {
			// if hash map is empty or no object with key transactionId,
			// then,
			// no need to wait.
			if (this.pendingResponses.indexOfKey(transactionID) < 0) {
				if (AppConfig.DEBUG) {
					DmLogger.debug("DmBaseActor", fn
							+ " no entry for pending transId=" + transactionID
							+ "  No need to wait. size="
							+ pendingResponses.size());
				}
				return null;
			}

			// if an object with the transactionID has already been received
			// no need to wait return it.
			Object obj = pendingResponses.get(transactionID);
			if (obj != null) {
				if (AppConfig.DEBUG && verbose) {
					DmLogger.debug("DmBaseActor", fn
							+ " an object with transId=" + transactionID
							+ " is already received. size="
							+ pendingResponses.size());
				}

				if (obj instanceof Event) {
					Event event = (Event) obj;
					// The entry is removed once its event is returned, so each registration yields
					// at most one response.
					pendingResponses.remove(transactionID);
					if (AppConfig.DEBUG && verbose) {
						DmLogger.debug("DmBaseActor", fn + " an event with transId="
										+ transactionID
										+ " is already received.  No need to wait. size="
										+ pendingResponses.size());
					}
					return event;
				}
			}

			// Wake-ups come for any transaction, so the loop keeps waiting for the time left,
			// measured from the start of the call.
			do {

				try {
					// Repeatedly wait for waitMsec expiry or waken up
					// by another threads
					if (AppConfig.DEBUG && verbose) {
						DmLogger.debug("DmBaseActor", fn + " Start waiting "
								+ remaining_time
								+ " msec for receiving message."
								+ " hash map(size=" + pendingResponses.size()
								+ ")");
					}

					// wait for specified timeout
					this.getPendingResponseLock().wait(remaining_time);

					// it comes here when other thread wake us up.
					elapsed_time = System.currentTimeMillis() - start_time;

					if (AppConfig.DEBUG) {
						DmLogger.debug("DmBaseActor", fn + " Wait over.  Check message header."
								+ " Elapsed time=" + elapsed_time
								+ " msec, hash map(size="
								+ pendingResponses.size() + ")");
					}
				} catch (Exception e) {
					DmLogger.error("DmBaseActor", "waitForResponseEvent", e);
				}

				if (AppConfig.DEBUG) {
					DmLogger.debug("DmBaseActor", fn + " hash map content: "
							+ pendingResponses);
				}

				// if hashmap has an object with the same
				// transactionID,
				// the return with the object, else, goes to wait again.
				if (pendingResponses.indexOfKey(transactionID) < 0) {
					if (AppConfig.DEBUG) {
						DmLogger.debug("DmBaseActor", fn
								+ " no entry for pending transId="
								+ transactionID
								+ "  No need to process or wait. size="
								+ pendingResponses.size());
					}
					return null;
				}

				obj = pendingResponses.get(transactionID);
				if (obj != null) {
					if (AppConfig.DEBUG) {
						DmLogger.debug("DmBaseActor", fn
								+ " an object with transId=" + transactionID
								+ " is received. size="
								+ pendingResponses.size());
					}

					if (obj instanceof Event) {
						Event event = (Event) obj;
						pendingResponses.remove(transactionID);
						if (AppConfig.DEBUG) {
							DmLogger.debug("DmBaseActor", fn
									+ " Return an event with transId="
									+ transactionID + ". size="
									+ pendingResponses.size());
						}
						return event;
					}
				}

				// For example, with a timeout of 5000 ms and a wake after 1200 ms, the next wait
				// is 3800 ms.
				remaining_time = timeout - elapsed_time;
				if (remaining_time <= 0) {
					// On expiry the registration is removed, so a late response for this ID is
					// dropped by updateResponseEvent().
					pendingResponses.remove(transactionID);
					break;
				}
			} while (true);
		}

		if (AppConfig.DEBUG) {
			String s = fn + " Waiting expired. timeout=" + timeout
					+ ",remaining_time=" + remaining_time
					+ " => return null";

			DmLogger.debug("DmBaseActor", s);
		}
		return null;
	}

	/** gets the lock object for the pending response object */
	public Object getPendingResponseLock() {
		return (this.pendingResponseLock);
	}

	/** returns the string object that represents this object */
	@Override
	public String toString() {
		String content = "";
		content += this.getClassName();
		content += "[";
		content += "actor=" + this.actorName + ", id=" + actorId
				+ ", capacity=" + this.getRemainingCapacity() + ", count="
				+ this.getMessageCount();
		content += "]";
		return (content);
	}

	/** The run method of this class */
	@Override
	public void run() {
        // The loop thread runs at urgent audio priority.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		String fn = "[" + this.actorName + "]";

		while (true) {
			if (isStopRequested() == false) {
				Message nextMsg = null;

				try {
					if (AppConfig.DEBUG && verbose) {
						DmLogger.debug("DmBaseActor", fn
								+ " Waiting for next message. Remaining # of available messages = "
								+ this.getMessageCount());
					}

					nextMsg = waitForNextMessage();
					if (AppConfig.DEBUG && verbose) {
						if (nextMsg == null) {
							DmLogger.debug("DmBaseActor", fn
									+ " waking up from waitForNextMessage()."
									+ "  Ignore <" + "null> message.");
						} else {
							DmLogger.debug("DmBaseActor", fn
									+ " waking up from waitForNextMessage()."
									+ "  Processing <" + nextMsg + ">");
						}
					}

				} catch (Exception e) {
					DmLogger.error("DmBaseActor", "run exception", e);
				}

				if (nextMsg != null) {
					dispatchMessage(nextMsg);
				}
			} else {
				break;
			}
		}

		if (AppConfig.DEBUG) {
			DmLogger.debug("DmBaseActor", fn
					+ " ***** FINISHED ****** EXIT FROM THREAD *****");
		}
		// This interrupts running event tasks and discards queued ones.
		this.taskExecutor.shutdownNow();
		return;
	}

	/** variable with the number of Base actors to use for generating actor ID */
	private static int actorCount = 0;
	private final String logTag = "DmBaseActor";
	private boolean verbose = false;

	private int actorId = 0;

	private String actorName = null;

	private volatile boolean stopRequested;

	private MessageQueue messageQueue;

	private Thread workerThread = null;

	protected Object objectLock = new String("FtBaseActor_objectLock");

	private ThreadPoolExecutor taskExecutor = null;

	private ActorThreadFactory threadFactory;

	private SparseArray<Event> pendingResponses;

	/**
	 * Maps a transaction ID to its response; a null value means it is still awaited.
	 */
	private Object pendingResponseLock = new String(
			"FtBaseActor.pendingResponseEventsLock");

	// the pool thread used to process asynchronous event requests
	// received by this actor.
	class ActorTask implements Runnable {
		Event event;

		public ActorTask(String name, Event event) {

			this.event = event;
		}

		/**
		 * @see Runnable#run()
		 */
		@Override
		public void run() {
			// This runs on a pool thread, so overrides of onEventReceived() must not assume the
			// actor thread.
			BaseActor.this.onEventReceived(event);
		}
	}

	/** a thread factory that creates custom thread */
	public static class ActorThreadFactory implements ThreadFactory {
		AtomicInteger threadCounter;

		public ActorThreadFactory() {
			threadCounter = new AtomicInteger(1);
		}

		/**
		 * @see ThreadFactory#newThread(Runnable)
		 */
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			// Pool thread numbers start at 1, for example "DmBaseActorPoolThread-1".
			t.setName("DmBaseActorPoolThread-" + threadCounter.getAndIncrement());
			return t;
		}
	}
}
