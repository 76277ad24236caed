/*
 * Moves group-connection traffic between local callers, an actor event queue and peer connections.
 * The public do* methods wrap each request in a ConnectionEvent and enqueue it, and
 * onEventReceived dispatches queued events by type. Each handler branches on isLocal: a local
 * event is serialized into a MessageHeader and MessageBody and written to the TCP connection found
 * for the destination IP or to the reliable UDP sender, while a remote event, built by
 * onMessageReceived from an incoming frame, is decoded and reported to the GroupConnectionManager
 * listener. Connect and disconnect wait for a response event with the same transaction id or a
 * timeout. Remote login requests are held in pendingRequests, keyed by source IP, until a confirm
 * or cancel arrives.
 */
package com.brivanix.sdk.connection.id;

import com.brivanix.sdk.common.actor.BaseActor;
import com.brivanix.sdk.common.actor.Event;
import com.brivanix.sdk.common.actor.Result;
import com.brivanix.sdk.common.connection.ConnectionManager;
import com.brivanix.sdk.common.connection.DmConnection;
import com.brivanix.sdk.common.connection.DmConnectionGroup;
import com.brivanix.sdk.common.connection.FspMessage;
import com.brivanix.sdk.common.connection.MessageBody;
import com.brivanix.sdk.common.connection.MessageHeader;
import com.brivanix.sdk.common.connection.UserMessage;
import com.brivanix.sdk.common.log.DmLogger;
import com.brivanix.sdk.common.wifi.TetherIpHelper;
import com.brivanix.sdk.common.util.AddressUtils;
import com.brivanix.sdk.common.util.ClassUtil;
import com.brivanix.sdk.config.AppConfig;
import com.brivanix.sdk.connection.group.GroupConnectionManager;
import com.brivanix.sdk.connection.message.ConnectionEvent;
import com.brivanix.sdk.connection.message.ConnectionResult;
import com.brivanix.sdk.connection.message.Strings;
import com.brivanix.sdk.connection.udp.UdpConnection;
import com.brivanix.sdk.user.client.DmUserHandle;
import com.brivanix.sdk.user.client.DmUserHandleManager;
import com.brivanix.sdk.user.client.DmWlanUser;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Incoming traffic enters through onMessageReceived and onConnectionClosed. Apart from message
 * forwarding, these only turn frames into remote ConnectionEvents and enqueue them, so listener
 * callbacks are made from onEventReceived and not from the code that delivered the frame.
 */
public class DmConnectionTransportActor extends BaseActor {

    private static final String TAG = "DmConnectionTransportActor";

    /**
     * While this is null, onEventReceived ignores every event, including local send requests.
     * Those events are taken off the queue without effect, so setListener must be called before
     * any do* method.
     */
    private GroupConnectionManager listener;
    /**
     * Every access to pendingRequests in this class synchronizes on this object: the put on a
     * remote login, the remove on CancelLogin, the take on a remote ConfirmLogin and the read in
     * doLoginResponse.
     */
    private String lock = new String("DmConnectionTransportActor_Lock"); //$NON-NLS-1$
    /**
     * The single success Result handed back by the fire-and-forget do* methods once their event is
     * queued. Every caller receives this same instance, so it reports only that the request was
     * queued, not what the peer did with it.
     */
    private Result defaultResult = new Result(true);
    /**
     * Gates extra debug logging together with AppConfig.DEBUG. Nothing in this class assigns it,
     * so those log lines stay off.
     */
    private boolean verbose = false;
    private ConnectionManager connectionManager;
    private DmUserHandleManager userHandleManager;
    /**
     * Maps a requester's source IP to its remote LOGIN_REQUEST event. There is one entry per IP,
     * so a second request from the same address replaces the first. doLoginResponse reads an entry
     * without removing it; CancelLogin and a remote ConfirmLogin remove it.
     */
    private HashMap<String, ConnectionEvent> pendingRequests = new HashMap<String, ConnectionEvent>();
    /**
     * Source of transaction ids for outgoing events and for the headers of commands that do not
     * reuse an event's id.
     */
    private IdGenerator transIdGenerator;
    public static final String logoutLock = new String("LOGOUT_LOCK");
    /**
     * UDP transport taken from the connection manager. Node messages, async commands and wlan
     * invite traffic marked as UDP are sent through its sendReliable instead of a TCP connection.
     */
    private UdpConnection sender;

    /**
     * Collects the positive transaction ids passed to addTransId; doConnect adds the id of each
     * connect request.
     */
    private Vector<Integer> transIds;

    /**
     * Reads the user handle manager and UDP transport from conManager once, so conManager must be
     * non-null and already hold both when this runs.
     */
    public DmConnectionTransportActor(ConnectionManager conManager) {
        super(2, DmConnectionTransportActor.class.getSimpleName(), 100);

        connectionManager = conManager;
        userHandleManager = connectionManager.userHandleManager;
        transIdGenerator = IdGenerator.getInstance();
        sender = connectionManager.transport;
        transIds = new Vector<Integer>();

    }

    @Override
    public String getClassName() {
        return ClassUtil.getClassName(DmConnectionTransportActor.class);

    }

    public void initialize() {
    }

    public void shutdown() {
    }

    public void setListener(GroupConnectionManager service) {
        listener = service;
    }

    /**
     * Only ConnectionEvents are handled; other event classes and unknown types fall through and
     * are dropped. Most handlers serve both directions, choosing between sending and notifying by
     * the event's isLocal flag.
     */
    @Override
    protected void onEventReceived(Event event) {
        if (listener != null && event instanceof ConnectionEvent) {
            switch (event.getType()) {
            case ConnectionEvent.CONNECT_REQUEST:
                handleConnectRequest((ConnectionEvent) event);
                break;
            case ConnectionEvent.CONNECT_RESPONSE:
                handleConnectResponse((ConnectionEvent) event);
                break;
            case ConnectionEvent.DISCONNECT_REQUEST:
                handleDisconnectRequest((ConnectionEvent) event);
                break;
            case ConnectionEvent.DISCONNECT_RESPONSE:
                handleDisconnectResponse((ConnectionEvent) event);
                break;
            case ConnectionEvent.LOGIN_REQUEST:
                handleLoginRequest((ConnectionEvent) event);
                break;
            case ConnectionEvent.LOGIN_RESPONSE:
                handleLoginResponse((ConnectionEvent) event);
                break;
            case ConnectionEvent.GET_NODE_CONFIG_REQUEST:
                handleGetRequest((ConnectionEvent) event);
                break;
            case ConnectionEvent.GROUP_NOTIFICATION:
                // group notification
                handleGroupNotification((ConnectionEvent) event);
                break;
            case ConnectionEvent.NODE_NOTIFICATION:
                handleNodeNotification((ConnectionEvent) event);
                break;
            case ConnectionEvent.NODE_RAW_MESSAGE:
                handleNodeMessage((ConnectionEvent) event);
                break;
            case ConnectionEvent.CONNECTION_CLOSED:
                handleConnectionClosed((ConnectionEvent) event);
                break;
            case ConnectionEvent.ASYNC_COMMAND:
            // A local CANCEL_LOGIN is sent exactly like any other async command, as a command-type
            // 10 frame, and the receiving side recognises it by its "command" field.
            case ConnectionEvent.CANCEL_LOGIN:
                handleAsyncCommand((ConnectionEvent) event);
                break;
            case ConnectionEvent.CONFIRM_LOGIN:
                handleConfirmLogin((ConnectionEvent) event);
                break;
            case ConnectionEvent.LOGOUT:
                handleLogout((ConnectionEvent) event);
                break;
            case ConnectionEvent.WLAN_INVITE:
                handleWlanParam((ConnectionEvent) event);
                break;
            case ConnectionEvent.WLAN_INVITE_RESPONSE:
                handleWlanResponse((ConnectionEvent) event);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Returns null when initiateLoginConnection throws, so the caller counts the failure as one
     * spent attempt instead of aborting. A nonzero port is used as given, for example 5000
     * connects to port 5000.
     */
    private DmConnection connectTo(String ipAddr, int port) {
        DmConnection connection = null;
        try {
            // port 0 falls back to the default LAN port
            if (port == 0) {
                connection = connectionManager.initiateLoginConnection(0,
                        ipAddr, 31637);
            } else {
                connection = connectionManager.initiateLoginConnection(0,
                        ipAddr, port);
            }
        } catch (Exception e) {
            DmLogger.warn(TAG, " Exception during connect." + e.toString());
        }
        return connection;

    }

    // connect, login
    private void handleConnectRequest(ConnectionEvent event) {
        // The event value is the target IP and the subtype is the port set by doConnect. An
        // already connected connection is reused without a new attempt. A null IP produces no
        // response at all, so the waiting doConnect can only end by timeout.
        final String fn = "handleEventConnectRequest()";
        if (AppConfig.DEBUG) {
            DmLogger.debug(TAG, fn + "event=" + event);
        }
        String ipAddr = (String) event.getValue();
        int transId = event.getTransactionId();

        if (ipAddr != null) {
            DmConnection connection = connectionManager.findConnection(ipAddr);
            boolean connected = false;
            if (connection != null && connection.isConnected()) {
                connected = true;
            }
            if (connected == false) {
                if (AppConfig.DEBUG) {
                    DmLogger.verbose(TAG, fn + " need to create new connection to =" + ipAddr);
                }
                // Trace of the retry loop: retry starts at 3 and drops after each attempt, so a
                // target that never answers gets three attempts (3, 2, 1) before retry reaches 0.
                // The link-state check runs before each attempt, so at least one attempt is made
                // even when the link has already left state 3.
                int retry = 3;
                boolean needToConnect = true;
                do {
                    // stop retrying once the group link is no longer in state 3
                    if (listener != null && listener.groupLink.getState() != 3) {
                        needToConnect = false;
                    }
                    if (AppConfig.DEBUG) {
                        DmLogger.debug(TAG, fn + " try to connect =" + retry);
                    }
                    connection = connectTo(ipAddr, event.getSubType());
                    retry--;

                } while (connection == null && retry > 0 && needToConnect);

                // connected is reset here so that a connection made on the final attempt does not
                // count when the link left state 3 during the loop.
                connected = false;
                if (needToConnect) {

                    if (connection != null && connection.isConnected()) {
                        connected = true;
                    }
                }
            }

            // every request is answered: success for an address already connected, failure once the link left state 3
            ConnectionEvent responseEvent = null;
            if (connected) {
                ConnectionResult result = new ConnectionResult(true, Strings.identity("MSG_CONNECTED")); // Connected
                responseEvent = new ConnectionEvent(this.getActorName(), null, result,
                        ConnectionEvent.CONNECT_RESPONSE);
                responseEvent.setTransactionId(transId);
                // The response carries the request's transaction id; once enqueued it reaches
                // handleConnectResponse, which passes it to updateResponseEvent, where doConnect
                // is waiting on that id.
                responseEvent.setEventClass(4);
                if (AppConfig.DEBUG) {
                    DmLogger.verbose(TAG, fn + " Connect successful.  responseEvent=" + responseEvent);
                }
                this.enqueueMessage(responseEvent);

            } else {
                ConnectionResult result = new ConnectionResult(false,
                        Strings.identity("MSG_CONNECT_ERROR")); // Can't connect
                responseEvent = new ConnectionEvent(this.getActorName(), null, result,
                        ConnectionEvent.CONNECT_RESPONSE);
                responseEvent.setTransactionId(transId);
                responseEvent.setEventClass(4);
                if (AppConfig.DEBUG) {
                    DmLogger.verbose(TAG, fn + " Connect fail.  responseEvent=" + responseEvent);
                }
                this.enqueueMessage(responseEvent);
            }
        }

    }

    // connect, login
    private void handleConnectResponse(ConnectionEvent event) {
        // A response without a Result is logged and not passed to updateResponseEvent, so the
        // waiter gets nothing and its wait runs to the timeout.
        final String fn = "handleEventConnectResponse()";
        if (event != null) {
            if (AppConfig.DEBUG) {
                DmLogger.verbose(TAG, fn);
            }
            Result result = event.getResult();
            if (result == null) {
                DmLogger.error(TAG, fn + " receive null result");
            } else {
                if (AppConfig.DEBUG) {
                    DmLogger.verbose(TAG, fn + " update response event with transaction ID="
                            + event.getTransactionId());
                }
                // Update the response event table to wake up waiting thread
                updateResponseEvent(event);
            }
        }
    }

    /**
     * Sends a DISCONNECT_RESPONSE only when the connection reports itself closed after close(). If
     * no connection exists for the IP, or it still reports connected, no response is queued and
     * doDisconnect returns its timeout result. An exception from close() is logged, and the closed
     * check still runs in the finally block.
     */
    private void handleDisconnectRequest(ConnectionEvent event) {
        final String fn = "handleEventDisconnectRequest()";
        if (AppConfig.DEBUG) {
            DmLogger.verbose(TAG, fn + "event=" + event);
        }
        String ipAddr = (String) event.getValue();
        int transId = event.getTransactionId();

        if (ipAddr != null) {
            DmConnection connection = connectionManager.findConnection(ipAddr);
            if (connection == null) {
                return;
            } else {
                if (AppConfig.DEBUG) {
                    DmLogger.verbose(TAG, fn + " need to close  connection to =" + ipAddr);
                }
                try {
                    connection.close();
                } catch (Exception e) {
                    DmLogger.warn(TAG, fn + " Exception during disconnect.");
                } finally {
                    boolean closed = false;
                    if (connection == null || connection.isConnected() == false) {
                        closed = true;
                    }

                    if (closed) {
                        ConnectionResult result = new ConnectionResult(true, Strings.identity("MSG_NOT_CONNECTED")); // Not connected
                        ConnectionEvent responseEvent = new ConnectionEvent(this.getActorName(), null,
                                result, ConnectionEvent.DISCONNECT_RESPONSE);
                        responseEvent.setTransactionId(transId);
                        responseEvent.setEventClass(4);
                        if (AppConfig.DEBUG) {
                            DmLogger.verbose(TAG, fn + " Disconnect success.  responseEvent=" + responseEvent);
                        }
                        this.enqueueMessage(responseEvent);

                    }
                }
            }
        }
    }

    /**
     * Same completion path as handleConnectResponse: a null Result leaves the waiting doDisconnect
     * to time out.
     */
    private void handleDisconnectResponse(ConnectionEvent event) {
        final String fn = "handleEventDisconnectResponse()";
        Result result = event.getResult();
        if (result == null) {
            DmLogger.error(TAG, fn + " receive null result");
        } else {
            if (AppConfig.DEBUG) {
                DmLogger.verbose(TAG, fn + " update response event with transaction ID="
                        + event.getTransactionId());
            }
            // Update the response event table to wake up waiting thread.
            updateResponseEvent(event);
        }
    }

    // connect, login
    private void handleLoginRequest(ConnectionEvent event) {
        // The local branch only sends over an existing, connected TCP connection to the
        // destination and never connects itself, so doConnect must succeed first. An existing but
        // closed connection is skipped silently. The remote branch turns the requester's JSON into
        // a user handle and asks the listener whether to admit it.
        final String fn = "handleEventLoginRequest()";
        if (AppConfig.DEBUG && verbose) {
            DmLogger.verbose(TAG, fn + "event=" + event);
        }
        if (event == null) {
            return;
        }

        String destinationIp = null;

        if (event.isLocal()) {
            JSONObject jsonContent = (JSONObject) event.getValue();

            if (AppConfig.DEBUG) {

            }

            destinationIp = event.getDestinationIpString();
            DmConnection connection = connectionManager.findConnection(destinationIp);

            if (connection == null) {
                DmLogger.warn(TAG, fn + " connection to IP Addr <" + destinationIp
                        + "> does not exist");
            } else if (connection.isConnected()) {
                if (AppConfig.DEBUG) {
                    DmLogger.verbose(TAG, fn + "connection to IP Addr <" + destinationIp + "> exist");
                }

                MessageBody msgBody;
                try {
                    // A null event value makes toString throw; the exception is caught here and
                    // the login is not sent.
                    msgBody = new MessageBody(jsonContent.toString().getBytes());
                } catch (Exception e) {
                    DmLogger.error(TAG, fn + e.toString());
                    return;
                }

                try {
                    // command type 5: login
                    MessageHeader msgHeader = new MessageHeader(0, 5,
                            event.getTransactionId(), msgBody.getBytes().length, event.getDestinationIpString());
                    // The header carries the transaction id from doLogin. The receiver copies it
                    // into its LOGIN_REQUEST event, and doLoginResponse reuses it, so the answer
                    // returns with the same id.
                    connection.sendMessage(msgHeader, msgBody);
                } catch (IOException e) {
                    DmLogger.error(TAG, fn + e.toString());
                }
                if (AppConfig.DEBUG) {
                    DmLogger.verbose(TAG, fn + "sent HEADER_CMD_TYPE_LOGIN");
                }
            }
        } else {
            JSONObject jsonObj = (JSONObject) event.getValue();
            // A null value, which handleMessageLogin produces for an empty or unparsable body, is
            // dropped without a pending entry or listener call.
            if (jsonObj != null) {
                if (AppConfig.DEBUG && verbose) {
                    DmLogger.verbose(TAG, fn + " remote(transId=" + event.getTransactionId() + "),event="
                            + jsonObj.toString());
                }

                try {
                    DmUserHandle userHandle = new DmUserHandle(jsonObj);
                    userHandle.setRole(DmUserHandle.MEMBER_ROLE.OTHER);
                    userHandle.setType(DmUserHandle.MEMBER_TYPE.CLIENT);
                    if (AppConfig.DEBUG) {
                        DmLogger.verbose(TAG, fn + " userHandle=" + userHandle.dump());
                    }
                    // The request is stored before the listener is told, so a doLoginResponse or
                    // ConfirmLogin triggered from notifyLoginRequest already finds the entry for
                    // this source IP.
                    synchronized (lock) {
                        pendingRequests.put(event.getSourceIpString(), event);
                    }

                    if (listener != null) {
                        listener.notifyLoginRequest(userHandle);
                    }
                } catch (Exception e) {
                    DmLogger.error(TAG, fn + " parse JSON error: ", e);
                }
            }
        }
    }

    // connect, login
    private void handleLoginResponse(ConnectionEvent event) {
        // On the local side a host sends its decision. On the remote side the requester reads the
        // granted flag, reason and user list from the host's JSON. A local event whose value is
        // not a JSONObject with "isGranted" is treated as a denial, because optBoolean returns
        // false when the key is missing.
        final String fn = "handleEventLoginResponse()";
        String destinationIp = null;
        if (event.isLocal()) {
            JSONObject jsonContent = (JSONObject) event.getValue();
            if (AppConfig.DEBUG && verbose) {
                DmLogger.verbose(TAG, fn + jsonContent);
            }
            boolean isAck = jsonContent.optBoolean("isGranted");

            destinationIp = event.getDestinationIpString();
            DmConnection connection = connectionManager.findConnection(destinationIp);

            if (connection == null) {
                DmLogger.warn(TAG, fn + " connection to IP Addr <" + destinationIp
                        + "> does not exist");
            } else if (connection.isConnected()) {
                if (AppConfig.DEBUG) {
                    DmLogger.verbose(TAG, fn + "connection to IP Addr <" + destinationIp + "> exist");
                }
                MessageBody msgBody;
                try {
                    msgBody = new MessageBody(jsonContent.toString().getBytes());
                } catch (Exception e) {
                    DmLogger.error(TAG, fn + e.toString());
                    return;
                }

                // Setting lastCmd to 5 is what makes the receiver's onMessageReceived route this
                // frame to handleMessageLoginResponse, because command types 1 and 2 match none of
                // its first-switch cases.
                try {
                    // command type 2: success, 1: failure
                    MessageHeader msgHeader;
                    if (isAck) {
                        msgHeader = new MessageHeader(0, 2,
                                event.getTransactionId(), msgBody.getBytes().length, event.getDestinationIpString());
                    } else {
                        msgHeader = new MessageHeader(0, 1,
                                event.getTransactionId(), msgBody.getBytes().length, event.getDestinationIpString());
                    }
                    msgHeader.setLastCmd(5);
                    connection.sendMessage(msgHeader, msgBody);
                } catch (IOException e) {
                    DmLogger.error(TAG, fn + e.toString());
                }
                if (AppConfig.DEBUG) {
                    DmLogger.verbose(TAG, fn + "sent " + (isAck ? "ACK" : "NACK") + " to HEADER_CMD_TYPE_LOGIN");
                }
            }
        } else {
            // A null Result means the header's command type was neither 1 nor 2; such a response
            // is logged and the listener is not told.
            JSONObject jsonObject = (JSONObject) event.getValue();
            Result result = event.getResult();
            if (result == null) {
                DmLogger.error(TAG, fn + " receive null result");
            } else {
                // optInt yields 0 when "reason" is absent, so a denial without a reason is
                // reported as reason 0.
                boolean isGranted = jsonObject.optBoolean("isGranted");
                int reason = jsonObject.optInt("reason");

                try {
                    if (isGranted) {
                        // The user list is read with getString and then parsed, so it must arrive
                        // as a string holding a JSON array. A missing or unparsable list throws,
                        // which is logged below, and the listener gets no granted call.
                        JSONArray jsonArray = new JSONArray(jsonObject.getString("userList"));
                        DmLogger.info(TAG, fn + " Receive GRANTED response from host: " + jsonArray.length());
                        if (listener != null) {
                            listener.notifyLoginResponse(1, reason, jsonArray);
                        }
                    } else {
                        if (listener != null) {
                            listener.notifyLoginResponse(0, reason, null);
                            listener.notifyLoginDone(0, 0);
                        }
                    }
                } catch (Exception e) {
                    DmLogger.error(TAG, fn + e.toString());
                }
                // Runs whether or not the listener calls succeeded, so a waiter on this
                // transaction id is still completed.
                updateResponseEvent(event);
            }
        }
    }

    /**
     * GET_NODE_CONFIG_REQUEST events are only logged; no reply is built or sent.
     */
    private void handleGetRequest(ConnectionEvent event) {
        final String fn = "handleEventGetRequest()";
        DmLogger.verbose(TAG, fn + "event=" + event);

    }

    /**
     * A local notification is broadcast as command type 4 to each connected member of connection
     * group 0. A remote one is handed to listener.notifyEvict as raw text, with no parsing here.
     */
    private void handleGroupNotification(ConnectionEvent event) {
        final String fn = "handleEventGroupNotification()";
        if (event == null) {
            return;
        }

        if (event.isLocal()) {
            String message = (String) event.getValue();
            if (message != null) {
                MessageBody msgBody = new MessageBody(message.getBytes());

                // The header is built without a destination address and the same header and body
                // objects are reused for every connection in the group.
                int msgBodyLength = msgBody.getBytes().length;
                // command type 4: group notification
                MessageHeader msgHeader = new MessageHeader(0,
                        4, event.getTransactionId(),
                        msgBodyLength);

                // If group 0 does not exist the notification is dropped without a log entry.
                // Within the group, a failed send is logged and the loop moves on to the next
                // connection.
                DmConnectionGroup connectionGroup = connectionManager.getConnectionGroup(0);
                if (connectionGroup == null) {
                } else {
                    Collection<DmConnection> connectionSet = connectionGroup.getConnections()
                            .values();

                    Iterator<DmConnection> it = connectionSet.iterator();
                    while (it.hasNext()) {
                        DmConnection groupEntryConnection = it.next();
                        if (groupEntryConnection.isConnected()) {
                            try {
                                groupEntryConnection.sendMessage(msgHeader, msgBody);
                            } catch (IOException e) {
                                DmLogger.error(
                                        TAG,
                                        fn + "Failed to send"
                                                + e.toString());
                            }
                        } else {
                            DmLogger.warn(TAG, fn + "Failed to send because connection to ["
                                    + groupEntryConnection.getRemoteIpAddr() + "] not open.");
                        }
                    }
                }
            }
        } else {
            String notificationMessage = (String) event.getValue();

            if (notificationMessage != null) {
                if (AppConfig.DEBUG) {
                    DmLogger.verbose(TAG, fn + " remote GroupNotification(transId="
                            + event.getTransactionId() + ",message=" + notificationMessage);
                }
                try {

                    if (listener != null) {
                        listener.notifyEvict(notificationMessage);
                    }

                } catch (Exception e) {
                    DmLogger.error(TAG, fn + " parse JSON object");
                }
            }
        }
    }

    /**
     * A local node notification is sent as command type 7 over the direct TCP connection only;
     * unlike node messages there is no fallback through a tether host. The remote branch lets a
     * host relay or consume the message before the normal user notification path.
     */
    private void handleNodeNotification(ConnectionEvent event) {
        final String fn = "handleEventNodeNotification()";
        if (event == null) {
            return;
        }

        if (event.isLocal()) {
            String message = (String) event.getValue();
            if (message != null) {
                MessageBody msgBody = new MessageBody(message.getBytes());

                int msgBodyLength = msgBody.getBytes().length;
                // command type 7: node notification
                MessageHeader msgHeader = new MessageHeader(0,
                        7, event.getTransactionId(),
                        msgBodyLength);

                String toIpAddr = event.getDestinationIpString();
                DmConnection toConnection = connectionManager.findConnection(toIpAddr);
                if (toConnection == null) {
                    DmLogger.warn(TAG, fn + "Failed to find connection to "
                                    + event.getDestinationIpString());
                } else if (toConnection.isConnected()) {
                    try {
                        toConnection.sendMessage(msgHeader, msgBody);
                    } catch (IOException e) {
                        DmLogger.error(
                                TAG,
                                fn + "Failed to send"
                                        + e.toString());
                    }
                } else {
                    DmLogger.warn(TAG, fn + "Failed to send because connection not open.");
                }
            }
        } else {
            String notificationMessage = (String) event.getValue();

            if (notificationMessage != null) {
                if (AppConfig.DEBUG) {
                    DmLogger.verbose(TAG, fn + " remote NodeNotification(sourceIp="
                            + event.getSourceIpString() + ",message=" + notificationMessage);
                }
                // the host passes on notifications addressed to other members
                if (listener != null && listener.isHost()) {
                    // A message that parses as a valid UserMessage is handled entirely on the
                    // host: its FSP form is processed, notifyEvict is called, and the return skips
                    // notifyUserNotification.
                    UserMessage userMsg = new UserMessage(notificationMessage);
                    if (userMsg.isValid()) {
                        FspMessage fspMsg = userMsg.toFspMessage();
                        handleFspMessage(fspMsg);
                        listener.notifyEvict(notificationMessage);
                        return;
                    } else {
                        // Otherwise the host checks the FSP destination. Example: the host's local
                        // user has IP H and the destination is C, so the text is queued again as a
                        // NODE_NOTIFICATION to C under a handle named GUEST and is not processed
                        // here. A null destination, or one equal to H in any letter case, falls
                        // through to local handling.
                        FspMessage fspMsg = new FspMessage(notificationMessage);
                        String destAddr = fspMsg.getDestination();
                        if (destAddr != null && !destAddr.equalsIgnoreCase(userHandleManager.getLocalUser().getIpAddr())) {
                            DmUserHandle toUser = new DmUserHandle("GUEST", destAddr, DmUserHandle.MEMBER_TYPE.CLIENT, DmUserHandle.MEMBER_ROLE.OTHER);
                            // doSendUserNotification checks the address first. An invalid
                            // destination is logged there and the message is dropped, yet this
                            // method still returns without local handling.
                            doSendUserNotification(notificationMessage, toUser);
                            return;
                        }
                    }
                }
                // Reached by non-hosts and by hosts for messages addressed to themselves. FSP
                // content is processed first, then the raw text and source IP go to
                // notifyUserNotification.
                FspMessage fspMsg = new FspMessage(notificationMessage);
                if (fspMsg.isFspMessage()) {
                    handleFspMessage(fspMsg);
                }

                try {
                    if (listener != null) {
                        listener.notifyUserNotification(notificationMessage, event.getSourceIp());
                    }

                } catch (Exception e) {
                    DmLogger.error(TAG, fn + " error when notify callback user notification", e);
                }
            }
        }

    }

    /**
     * Only INVITE and MESSAGE methods are acted on, compared case-insensitively; other methods are
     * only logged. INVITE reports every content entry as a pushed file, while MESSAGE reports only
     * the first entry of the contents array.
     */
    private void handleFspMessage(FspMessage message) {
        DmLogger.debug(TAG, "In handleFSPMessage");
        String method = message.getMethod();
        String subject = message.getSubject();
        String from = message.getFrom();
        if (AppConfig.DEBUG) {
            DmLogger.debug(TAG, "handleFSPMessage: from " + from + " method=" + method + " subject=" + subject);
        }

        // The method is compared with equalsIgnoreCase, so a message without a method cannot be
        // handled here.
        if (method.equalsIgnoreCase("INVITE")) {
            JSONArray contents = message.getContents();
            if (contents != null) {
                for (int i = 0; i < contents.length(); i++) {
                    JSONObject content = contents.optJSONObject(i);
                    if (listener != null) {
                        listener.notifyFilePushed(content.toString());
                    }

                }
            }
        } else if (method.equalsIgnoreCase("MESSAGE")) {
            JSONArray contents = message.getContents();
            if (contents != null) {
                JSONObject content = contents.optJSONObject(0);
                if (content != null) {
                    if (listener != null) {
                        listener.notifyMessaged(content.toString());
                        if (AppConfig.DEBUG) {
                            DmLogger.debug(TAG, "Receiving message " + content.toString());
                        }
                    }
                }
            }
        }
    }

    /**
     * Local raw messages go out as command type 11 with the generic field set to 0. UDP events get
     * the destination in the header and go through sendReliable. TCP events use the destination's
     * connection or, lacking one, are routed through the tether host. Remote raw messages go to
     * notifyMessageReceived with their source IP.
     */
    private void handleNodeMessage(ConnectionEvent event) {
        final String fn = "handleEventNodeMessage()";
        if (event == null) {
            return;
        }

        if (event.isLocal()) {
            String message = (String) event.getValue();

            if (message != null) {
                MessageBody msgBody = new MessageBody(message.getBytes());

                int msgBodyLength = msgBody.getBytes().length;
                // command type 11: node message
                MessageHeader msgHeader = new MessageHeader(0,
                        11, event.getTransactionId(),
                        msgBodyLength);
                msgHeader.setGeneric(0);

                if (event.isUdp()) {
                    msgHeader.setIpAddrByHost(event.getDestinationIpString());
                    sender.sendReliable(msgHeader, msgBody);
                } else {
                    String toIpAddr = event.getDestinationIpString();
                    DmConnection toConnection = connectionManager.findConnection(toIpAddr);
                    if (toConnection == null) {
                        DmLogger.warn(TAG, fn + "Failed to find connection to "
                                + event.getDestinationIpString() + " => try to forward");
                        // Routing trace: a message for C with no direct connection, where C is not
                        // a tether host. The host IP H is derived from C, the header address is
                        // set to C, and the frame goes out on the connection to H. On H,
                        // shouldForward sees an address other than H and forwardMessage relays the
                        // frame to C.
                        if (!TetherIpHelper.isIpAddrTetherHost(toIpAddr)) {
                            String toHostIpAddr = TetherIpHelper.deriveTetherHostIpFromLocalIp(toIpAddr);
                            toConnection = connectionManager.findConnection(toHostIpAddr);
                            // If H's connection is missing or closed the header is left unchanged,
                            // and the check below logs the failure.
                            if (toConnection != null && toConnection.isConnected()) {
                                msgHeader.setIpAddrByHost(toIpAddr);
                                if (AppConfig.DEBUG) {
                                    DmLogger.debug(TAG, fn + "Forward msg to " + toIpAddr + " on connection toHostIpAddr " + toHostIpAddr);
                                }
                            }
                        }

                    }

                    if (toConnection != null && toConnection.isConnected()) {
                        try {
                            toConnection.sendMessage(msgHeader, msgBody);
                        } catch (IOException e) {
                            DmLogger.error(
                                    TAG,
                                    fn + "Failed to send"
                                            + e.toString());
                        }
                    } else {
                        DmLogger.warn(TAG, fn + "Failed to send because connection not open.");
                    }
                }
            }
        } else {
            String notificationMessage = (String) event.getValue();

            if (notificationMessage != null) {
                if (AppConfig.DEBUG) {
                    DmLogger.verbose(TAG, fn + " remote message(sourceIp="
                            + event.getSourceIpString() + ",message=" + notificationMessage);
                }

                try {
                    if (listener != null) {
                        listener.notifyMessageReceived(notificationMessage, event.getSourceIp());
                    }

                } catch (Exception e) {
                    DmLogger.error(TAG, fn + " parse JSON object");
                }
            }
        }

    }

    /**
     * CONNECTION_CLOSED events from notifyConnectionClosed end here with no further action; the
     * event carries no address to act on.
     */
    private void handleConnectionClosed(ConnectionEvent event) {
    }

    /**
     * A local command is sent as command type 10 with its JSON value. A remote command is routed
     * by its "command" field to the confirm, logout, evict or heartbeat handlers. CancelLogin only
     * drops the pending request and does not notify the listener.
     */
    private void handleAsyncCommand(ConnectionEvent event) {
        final String fn = "handleEventAsyncCommand()";
        if (event == null) {
            return;
        }

        if (event.isLocal()) {
            JSONObject jsonContent = (JSONObject) event.getValue();

            DmConnection connection = connectionManager.findConnection(event.getDestinationIpString());
            // For UDP events the connection may be null, which is why isUdp is tested before
            // isConnected below; a TCP command to an unknown address is logged and dropped.
            if (connection == null && !event.isUdp()) {
                DmLogger.warn(TAG, fn + " connection to IP Addr <" + event.getDestinationIpString()
                        + "> does not exist");
            } else if (event.isUdp() || connection.isConnected()) {
                MessageBody msgBody;
                try {
                    msgBody = new MessageBody(jsonContent.toString().getBytes());
                } catch (Exception e) {
                    DmLogger.error(TAG, fn + e.toString());
                    return;
                }

                // The header gets a fresh transaction id instead of the event's, so the peer's
                // event id for this command does not match the id of the local request.
                try {
                    // command type 10: command
                    MessageHeader msgHeader = new MessageHeader(0,
                            10, transIdGenerator.next(), msgBody.getBytes().length,
                            event.getDestinationIpString());
                    if (event.isUdp()) {
                        sender.sendReliable(msgHeader, msgBody);
                    } else {
                        connection.sendMessage(msgHeader, msgBody);
                    }
                } catch (IOException e) {
                    DmLogger.error(TAG, fn + e.toString());
                }

            }
        } else {
            JSONObject jsonObj = (JSONObject) event.getValue();
            if (jsonObj != null) {
                if (AppConfig.DEBUG) {
                    DmLogger.verbose(TAG, fn + " remote(transId=" + event.getTransactionId());
                }

                try {
                    // optString returns an empty string, not null, for a missing "command", so a
                    // command-less message matches no branch and is ignored.
                    String command = jsonObj.optString("command");
                    if (command != null) {
                        if (command.equals("ConfirmLogin") == true) {
                            handleConfirmLogin(event);
                        } else if (command.equals("Logout") == true) {
                            handleLogout(event);
                        } else if (command.equals("EvictMember") == true) {
                            handleEvictMember(event);
                        } else if (command.equals("ClientHeartBeat") == true) {
                            handleClientHeartBeat(event);
                        } else if (command.equals("HostHeartBeat") == true) {
                            handleHostHeartBeat(event);
                        } else if (command.equals("CancelLogin") == true) {
                            // Removing the entry makes a later ConfirmLogin from the same IP find
                            // nothing, so a cancelled requester is not reported as joined.
                            synchronized (lock) {
                                pendingRequests.remove(event.getSourceIpString());
                            }
                        }
                    }
                } catch (Exception e) {
                    DmLogger.error(TAG, fn + "error - " + e.toString());
                }
            }
        }
    }

    /**
     * Locally this sends the confirm command as type 10 on the destination's connection and then
     * reports notifyLoginDone(1, 0). It reports this whenever a connection object exists, even if
     * it is closed or the send failed. Remotely it admits a user only if a login request from the
     * same IP is pending.
     */
    private void handleConfirmLogin(ConnectionEvent event) {
        final String fn = "handleEventConfirmLogin()";
        if (event == null) {
            return;
        }

        if (event.isLocal()) {
            JSONObject jsonContent = (JSONObject) event.getValue();

            DmConnection connection = connectionManager.findConnection(event.getDestinationIpString());
            if (connection == null) {
                DmLogger.warn(TAG, fn + " connection to IP Addr <" + event.getDestinationIpString()
                        + "> does not exist");
            } else {
                if (connection.isConnected()) {
                    if (AppConfig.DEBUG && verbose) {
                        DmLogger.verbose(TAG, fn + "connection to IP Addr <" + event.getDestinationIpString() + "> exist");
                    }
                    MessageBody msgBody;
                    try {
                        msgBody = new MessageBody(jsonContent.toString().getBytes());
                    } catch (Exception e) {
                        DmLogger.error(TAG, fn + e.toString());
                        return;
                    }

                    try {
                        MessageHeader msgHeader = new MessageHeader(0,
                                10, event.getTransactionId(), msgBody.getBytes().length,
                                event.getDestinationIpString());
                        connection.sendMessage(msgHeader, msgBody);
                    } catch (IOException e) {
                        DmLogger.error(TAG, fn + e.toString());
                    }
                    if (AppConfig.DEBUG && verbose) {
                        DmLogger.verbose(TAG, fn + "sent HEADER_CMD_TYPE_COMMAND");
                    }
                }
                if (listener != null) {
                    listener.notifyLoginDone(1, 0);
                }
            }

        } else {
            // The joining user is built from the stored login request JSON, not from the confirm
            // message, whose value only names the command.
            JSONObject commandJsonObj = (JSONObject) event.getValue();
            if (commandJsonObj != null) {
                String sourceIpStr = event.getSourceIpString();
                ConnectionEvent requestEvent = null;
                // The lookup and removal happen under one lock, so a request is taken at most once
                // even when CancelLogin or doLoginResponse run in parallel.
                synchronized (lock) {
                    if (pendingRequests.containsKey(sourceIpStr)) {
                        requestEvent = pendingRequests.get(sourceIpStr);
                        if (requestEvent != null) {
                            pendingRequests.remove(sourceIpStr);
                        }
                    }
                }
                if (requestEvent == null) {
                    return;
                }
                JSONObject jsonObj = (JSONObject) requestEvent.getValue();
                if (jsonObj != null) {
                    if (AppConfig.DEBUG && verbose) {
                        DmLogger.verbose(TAG, fn + " remote(transId=" + event.getTransactionId() + "),event="
                                + jsonObj.toString());
                    }

                    try {
                        DmUserHandle userHandle = new DmUserHandle(jsonObj);
                        userHandle.setRole(DmUserHandle.MEMBER_ROLE.OTHER);
                        userHandle.setType(DmUserHandle.MEMBER_TYPE.CLIENT);

                        if (listener != null) {
                            listener.notifyUserJoin(userHandle);
                        }
                    } catch (Exception e) {
                        DmLogger.error(TAG, fn + "error - " + e.toString());
                    }
                }
            }
        }
    }

    /**
     * Only remote evict commands are handled. The userMessage is passed on even when absent, since
     * optString turns a missing key into an empty string.
     */
    private void handleEvictMember(ConnectionEvent event) {
        if (event == null) {
            return;
        }

        if (event.isLocal()) {
            return;
        } else {
            JSONObject commandJsonObj = (JSONObject) event.getValue();
            if (commandJsonObj != null) {
                String userMessage = commandJsonObj.optString("userMessage");
                if (userMessage != null) {
                    listener.sendEvictMessage(userMessage);
                }
            }
        }
    }

    /**
     * Used on the host side: the sender's handle comes from "commandContent" and the allowed
     * number of missed beats from "maxMissHeartBeat", which reads as 0 when absent. Local events
     * are ignored because heartbeats are sent as async commands.
     */
    private void handleClientHeartBeat(ConnectionEvent event) {
        if (event == null) {
            return;
        }

        final String fn = "handleEventClientHeartBeat()";
        if (AppConfig.DEBUG) {
            DmLogger.verbose(TAG, fn + "event=" + event.toString());
        }

        if (event.isLocal()) {
            return;
        } else {

            JSONObject commandJsonObj = (JSONObject) event.getValue();
            if (commandJsonObj != null) {
                if (AppConfig.DEBUG) {
                    DmLogger.verbose(TAG, fn + " remote(transId=" + event.getTransactionId() + "");
                }
                JSONObject jsonObj = commandJsonObj.optJSONObject("commandContent");
                if (jsonObj != null) {
                    DmUserHandle userHandle = new DmUserHandle(jsonObj);
                    int maxMissHeartBeat = commandJsonObj.optInt("maxMissHeartBeat");
                    if (listener != null) {
                        listener.notifyClientHeartbeat(userHandle, maxMissHeartBeat);
                    }
                }
            }
        }
    }

    /**
     * The host's handle is read from "commandContent"; a message without that object is ignored.
     */
    private void handleHostHeartBeat(ConnectionEvent event) {
        if (event == null) {
            return;
        }

        final String fn = "handleEventHostHeartBeat()";

        if (event.isLocal()) {
            return;
        } else {
            JSONObject commandJsonObj = (JSONObject) event.getValue();
            if (commandJsonObj != null) {
                if (AppConfig.DEBUG) {
                    DmLogger.verbose(TAG, fn + " remote(transId=" + event.getTransactionId() + "");
                }
                JSONObject jsonObj = commandJsonObj.optJSONObject("commandContent");
                if (jsonObj != null) {
                    DmUserHandle userHandle = new DmUserHandle(jsonObj);
                    if (listener != null) {
                        listener.notifyHostHeartbeat(userHandle);
                    }
                }
            }
        }
    }

    /**
     * Handles a remote Logout command. The leaving user is typed HOST when its IP is the tether
     * host address and CLIENT otherwise, then reported to the listener. When the local user is a
     * host, the logout is relayed to the rest of the group.
     */
    private void handleLogout(ConnectionEvent event) {
        final String fn = "handleEventLogout()";
        if (event == null) {
            return;
        }

        if (event.isLocal()) {
            return;
        } else {
            JSONObject commandJsonObj = (JSONObject) event.getValue();
            if (commandJsonObj != null) {

                JSONObject jsonObj = commandJsonObj.optJSONObject("commandContent");
                if (jsonObj != null) {
                    DmUserHandle userHandle = new DmUserHandle(jsonObj);
                    userHandle.setRole(DmUserHandle.MEMBER_ROLE.OTHER);
                    if (TetherIpHelper.isIpAddrTetherHost(userHandle.getIpAddr())) {
                        userHandle.setType(DmUserHandle.MEMBER_TYPE.HOST);
                    } else {
                        userHandle.setType(DmUserHandle.MEMBER_TYPE.CLIENT);
                    }
                    if (listener != null) {
                        listener.notifyUserLogout(userHandle);
                    }

                    // host forwards to all clients
                    DmUserHandle me = userHandleManager.getLocalUser();

                    // Relay example: host H with members A, B and C, where A logs out. H skips its
                    // own address and A's, then sends Logout(A) to B and C, provided their
                    // connections are open and a user is known at each address.
                    if (me.getType() == DmUserHandle.MEMBER_TYPE.HOST) {
                        DmConnectionGroup connectionGroup = connectionManager.getConnectionGroup(0);

                        if (connectionGroup != null) {
                            Collection<DmConnection> connectionSet = connectionGroup.getConnections().values();

                            Iterator<DmConnection> it = connectionSet.iterator();
                            while (it.hasNext()) {
                                DmConnection groupEntryConnection = it.next();
                                String connIp = groupEntryConnection.getRemoteIpAddr();
                                if (me.getIpAddr().equals(connIp)) {
                                    continue;
                                }
                                if (userHandle.getIpAddr().equals(connIp)) {
                                    continue;
                                }

                                if (groupEntryConnection.isConnected()) {
                                    DmUserHandle storedUser = userHandleManager.findUserByAddress(connIp);
                                    if (storedUser == null) {
                                        continue;
                                    } else {
                                        // The relayed command carries an empty userMessage; the
                                        // text from the original logout is not passed on.
                                        doLogout(groupEntryConnection, userHandle, "");
                                    }
                                } else {
                                    DmLogger.warn(TAG, fn + "Failed to send because connection not open.");
                                }
                            }
                        }
                    }

                }
            }
        }
    }

    // Controlled calls
    // ////////////////////////////////////////////////////////////////////////////////////
    public Result doConnect(String ipAddr, int timeoutSeconds, int port) {
        // Returns null for a null IP or negative timeout. Otherwise it returns the response's
        // Result, or a failure Result with MSG_OPERATION_TIMEOUT when no response arrives or it
        // carries no Result. The wait is timeoutSeconds * 1000 ms, for example 5 gives 5000;
        // values above 2147483 seconds overflow that int product.
        final String fn = "doConnect()";
        Result sr = null;

        if ((ipAddr == null) || (timeoutSeconds < 0)) {
            DmLogger.info(TAG, fn + "Invalid input parameters.");
        } else {
            if (AppConfig.DEBUG) {
                DmLogger.verbose(TAG, fn + " IP=" + ipAddr + ", timeout=" + timeoutSeconds);
            }
            ConnectionEvent event = new ConnectionEvent(this.getActorName(), ipAddr, null,
                    ConnectionEvent.CONNECT_REQUEST);
            event.setTransactionId(transIdGenerator.next());

            // The subtype carries the port to handleConnectRequest, where 0 selects the default
            // port.
            event.setSubType(port);
            // The response slot is registered before the event is queued, so a response handled
            // before waiting starts still has an entry to land in.
            addPendingResponseEvent(event.getTransactionId());
            this.addTransId(event.getTransactionId());
            this.enqueueMessage(event);

            if (AppConfig.DEBUG) {
                DmLogger.verbose(TAG, fn + "Process and wait event=" + event);
            }
            Event responseEvent = waitForResponseEvent(
                    event.getTransactionId(), timeoutSeconds * 1000);
            if (responseEvent != null) {
                Result result = responseEvent.getResult();
                if (result != null) {
                    sr = result;
                }
                if (AppConfig.DEBUG) {
                    DmLogger.verbose(TAG, fn + " response.result=" + result);
                }
            }
            // Means no result
            if (sr == null) {
                sr = new Result(false);
                sr.setReturnMessage(Strings.identity("MSG_OPERATION_TIMEOUT"));
                DmLogger.info(TAG, fn + " no response received.");
            }
        }
        return sr;
    }

    /**
     * When no connection exists for the IP it returns success with NOT_CONNECTED at once, without
     * queuing anything. Otherwise it waits on the transaction id like doConnect and returns the
     * response's Result or a timeout failure.
     */
    public Result doDisconnect(String ipAddr, int timeoutSeconds) {
        final String fn = "doDisconnect()";
        Result sr = null;
        if ((ipAddr == null) || (timeoutSeconds < 0)) {
            DmLogger.warn(TAG, fn + "Invalid input parameters: ipAddr=" + ipAddr + ", timeout=" + timeoutSeconds);
        } else {
            if (AppConfig.DEBUG) {
                DmLogger.verbose(TAG, fn + " IP=" + ipAddr + ", timeout=" + timeoutSeconds);
            }

            DmConnection connection = connectionManager.findConnection(ipAddr);

            if (connection == null) {
                DmLogger.warn(TAG, fn + " connection to " + ipAddr + " is NOT found.  Ignore.");
                sr = new Result(true);
                sr.setReturnMessage(Strings.identity("NOT_CONNECTED"));
                DmLogger.info(TAG, fn + " already disconnected.");
            } else {
                ConnectionEvent event = new ConnectionEvent(this.getActorName(), ipAddr, null,
                        ConnectionEvent.DISCONNECT_REQUEST);
                event.setTransactionId(transIdGenerator.next());
                event.setDestinationIp(ipAddr);
                if (AppConfig.DEBUG) {
                    DmLogger.verbose(TAG, fn + " event=" + event);
                }
                addPendingResponseEvent(event.getTransactionId());
                this.enqueueMessage(event);

                Event responseEvent = waitForResponseEvent(
                        event.getTransactionId(), timeoutSeconds * 1000);
                if (responseEvent != null) {
                    Result result = responseEvent.getResult();
                    if (result != null) {
                        sr = result;
                    }
                    if (AppConfig.DEBUG) {
                        DmLogger.verbose(TAG, fn + " response.result=" + result);
                    }
                }
                // Means no result
                if (sr == null) {
                    sr = new Result(false);
                    sr.setReturnMessage(Strings.identity("MSG_OPERATION_TIMEOUT"));
                    DmLogger.info(TAG, fn + " no response received.");
                }
            }
        }
        return sr;
    }

    /**
     * Returns null for null arguments; otherwise it queues a LOGIN_REQUEST carrying the user's
     * JSON and returns defaultResult at once. The host's answer arrives later through
     * notifyLoginResponse. The handle's user profile must be non-null.
     */
    public Result doLogin(String dstIpAddrStr, DmUserHandle userHandle) {
        final String fn = "doLogin()";
        Result sr = null;
        if ((dstIpAddrStr == null) || (userHandle == null)) {
            DmLogger.warn(TAG, fn + "Invalid input parameters.");
        } else {
            String username = userHandle.getUserProfile().getDisplayName();
            String srcIpAddrStr = userHandle.getIpAddr();
            if (AppConfig.DEBUG) {
                DmLogger.verbose(TAG, fn + "dstIp=" + dstIpAddrStr + ",username=" + username
                        + ", srcIp=" + srcIpAddrStr);
            }
            ConnectionEvent event = new ConnectionEvent(this.getActorName(), userHandle.toJson(), null,
                    ConnectionEvent.LOGIN_REQUEST);
            event.setTransactionId(transIdGenerator.next());
            event.setDestinationIp(dstIpAddrStr);
            event.setSourceIp(srcIpAddrStr);

            this.enqueueMessage(event);

            ConnectionResult result = null;

            if (result == null) {
                sr = defaultResult;
            }

        }
        return sr;
    }

    /**
     * Queues the host's answer to a pending login. The content is sent as given and should hold
     * "isGranted" and, when granting, "userList". The request's transaction id is copied so the
     * requester can match the answer. The pending entry stays in place for the later ConfirmLogin
     * or CancelLogin.
     */
    public Result doLoginResponse(String dstIpAddrStr, JSONObject content) {
        final String fn = "doLoginResponse()";
        if (AppConfig.DEBUG && verbose) {
            DmLogger.debug(TAG, "loginResponse" + "(dstIpAddr=" + dstIpAddrStr + ",content=" + content + ")");
        }
        Result sr = null;
        if ((dstIpAddrStr == null)) {
            DmLogger.warn(TAG, fn + "Invalid input parameters.");
        } else {
            ConnectionEvent event = new ConnectionEvent(this.getActorName(), content, null,
                    ConnectionEvent.LOGIN_RESPONSE);
            event.setDestinationIp(dstIpAddrStr);
            synchronized (lock) {
                if (pendingRequests.containsKey(dstIpAddrStr)) {
                    ConnectionEvent requestEvent = pendingRequests.get(dstIpAddrStr);
                    if (requestEvent != null) {
                        event.setTransactionId(requestEvent.getTransactionId());
                    }
                }
            }

            if (AppConfig.DEBUG && verbose) {
                DmLogger.verbose(TAG, fn + " event=" + event);
            }
            this.enqueueMessage(event);

            ConnectionResult result = null;

            if (result == null) {
                sr = defaultResult;
            }
        }
        return sr;
    }

    /**
     * Returns null for a null message; otherwise it queues a GROUP_NOTIFICATION and returns
     * defaultResult.
     */
    public Result doSendGroupNotification(final String message) {
        final String fn = "doSendGroupNotification()";
        Result sr = null;
        if ((message == null)) {
            DmLogger.warn(TAG, fn + "Invalid input parameter.");
        } else {
            ConnectionEvent event = new ConnectionEvent(this.getActorName(), message, null,
                    ConnectionEvent.GROUP_NOTIFICATION);
            event.setTransactionId(transIdGenerator.next());

            this.enqueueMessage(event);

            ConnectionResult result = null;

            if (result == null) {
                sr = defaultResult;
            }
        }
        return sr;
    }

    /**
     * Returns null when the message or user is null or the user's IP fails AddressUtils
     * validation; otherwise it queues a NODE_NOTIFICATION to that IP and returns defaultResult.
     */
    public Result doSendUserNotification(String message, DmUserHandle toUser) {
        final String fn = "doSendUserNotification()";
        Result sr = null;
        if ((message == null) || (toUser == null)) {
            DmLogger.warn(TAG, fn + "Invalid input parameter.");
        } else {
            if (!AddressUtils.isValidIpAddress(toUser.getIpAddr())) {
                DmLogger.warn(TAG, fn + "Invalid IP Addres[" + toUser.getIpAddr() + "]");
            } else {
                ConnectionEvent event = new ConnectionEvent(this.getActorName(), message, null,
                        ConnectionEvent.NODE_NOTIFICATION);
                event.setTransactionId(transIdGenerator.next());
                event.setDestinationIp(toUser.getIpAddr());

                this.enqueueMessage(event);

                ConnectionResult result = null;

                if (result == null) {
                    sr = defaultResult;
                }
            }
        }
        return sr;
    }

    /**
     * Writes a Logout command on the caller's thread, directly on the given connection, bypassing
     * the event queue. The JSON holds "command", the user's simplified JSON under "commandContent"
     * and "userMessage". On the peer it arrives as type 10 and reaches handleLogout through
     * handleAsyncCommand.
     */
    private void doLogout(DmConnection connection, DmUserHandle userHandle, String message) {
        final String fn = "doLogout()";
        if ((connection == null) || (userHandle == null)) {
            DmLogger.warn(TAG, fn + "Invalid input parameters.");
        } else {
            String username = userHandle.getUserProfile().getDisplayName();
            String srcIpAddrStr = userHandle.getIpAddr();
            String dstIpAddrStr = connection.getRemoteIpAddr();
            if (AppConfig.DEBUG) {
                DmLogger.verbose(TAG, fn + "ip=" + dstIpAddrStr + ",username=" + username
                        + ",srcIp=" + srcIpAddrStr + ",dstIp=" + dstIpAddrStr);
            }
            // A failed put is logged and the command is still sent with whatever fields were added
            // before the failure.
            JSONObject jsonContent = new JSONObject();
            try {
                jsonContent.put("command", "Logout");
                jsonContent.put("commandContent", userHandle.toSimple().toJson());
                jsonContent.put("userMessage", message);
            } catch (Exception e) {
                DmLogger.error(TAG, fn + "prepare command error -" + e.toString());
            }

            MessageBody msgBody;
            try {
                msgBody = new MessageBody(jsonContent.toString().getBytes());
            } catch (Exception e) {
                DmLogger.error(TAG, fn + e.toString());
                return;
            }

            try {
                MessageHeader msgHeader = new MessageHeader(0, 10,
                        transIdGenerator.next(), msgBody.getBytes().length, dstIpAddrStr);
                connection.sendMessage(msgHeader, msgBody);
            } catch (IOException e) {
                DmLogger.error(TAG, fn + e.toString());
            }
        }
    }

    /**
     * Queues a CONFIRM_LOGIN whose content is only {"command":"ConfirmLogin"}; the peer looks up
     * the user from its pending login request instead of reading it from this message.
     */
    public Result doConfirmLogin(String dstIpAddrStr, DmUserHandle userHandle) {
        final String fn = "doConfirmLogin()";
        Result sr = null;
        if ((dstIpAddrStr == null) || (userHandle == null)) {
            DmLogger.warn(TAG, fn + "Invalid input parameters.");
        } else {
            String username = userHandle.getUserProfile().getDisplayName();
            String srcIpAddrStr = userHandle.getIpAddr();
            if (AppConfig.DEBUG) {
                DmLogger.verbose(TAG, fn + "ip=" + dstIpAddrStr + ",username=" + username
                        + ", srcIp=" + srcIpAddrStr);
            }

            JSONObject content = new JSONObject();
            try {
                content.put("command", "ConfirmLogin");
            } catch (Exception e) {
                DmLogger.error(TAG, fn + "prepare command error -" + e.toString());
            }

            ConnectionEvent event = new ConnectionEvent(this.getActorName(), content, null,
                    ConnectionEvent.CONFIRM_LOGIN);
            event.setTransactionId(transIdGenerator.next());
            event.setDestinationIp(dstIpAddrStr);
            event.setSourceIp(srcIpAddrStr);

            this.enqueueMessage(event);

            ConnectionResult result = null;

            if (result == null) {
                sr = defaultResult;
            }
        }
        return sr;
    }

    /**
     * Sends a Logout naming the local user to each connected member of group 0, synchronously
     * through doLogout. A null message or a missing group sends nothing.
     */
    public void doHostLogoutGroup(String message) {
        final String fn = "doHostLogoutGroup()";
        if (message == null) {
            return;
        }

        DmConnectionGroup connectionGroup = connectionManager.getConnectionGroup(0);
        if (connectionGroup == null) {
            return;
        } else {
            Collection<DmConnection> connectionSet = connectionGroup.getConnections().values();

            Iterator<DmConnection> it = connectionSet.iterator();
            while (it.hasNext()) {
                DmConnection groupEntryConnection = it.next();

                if (groupEntryConnection.isConnected()) {
                    DmUserHandle me = userHandleManager.getLocalUser();
                    doLogout(groupEntryConnection, me, message);
                } else {
                    DmLogger.warn(TAG, fn + "Failed to send because connection not open.");
                }
            }
        }
    }

    /**
     * Sends the local user's Logout only to the tether host address; with no connection to it,
     * nothing is sent and nothing is logged.
     */
    public void doClientLogoutGroup(String message) {
        final String fn = "doClientLogoutGroup()";
        if (message == null) {
            return;
        }
        String dstIpAddrStr = TetherIpHelper.getTetherHostIp();
        DmConnection connection = connectionManager.findConnection(dstIpAddrStr);
        if (connection == null) {

        } else {
            if (AppConfig.DEBUG) {
                DmLogger.verbose(TAG, fn + "Client logout from host=" + dstIpAddrStr);
            }
            DmUserHandle me = userHandleManager.getLocalUser();
            doLogout(connection, me, message);
        }
    }

    /**
     * Only ssid is checked for null. The command goes to the tether host address, so the host can
     * drop the pending login for this device's source IP.
     */
    public Result doCancelJoinGroup(String source, String ssid, String bssid) {
        final String fn = "doCancelJoinGroup()";
        Result sr = null;
        if (ssid == null) {
            DmLogger.warn(TAG, fn + "Invalid input parameters.");
        } else {
            DmUserHandle me = userHandleManager.getLocalUser();
            if (me == null) {
                DmLogger.warn(TAG, fn + "Invalid local user handle");
            } else {
                // only for cancel login which has not obtained client address
                String dstIpAddrStr = TetherIpHelper.getTetherHostIp();
                // The source IP recorded on the event is the local user's current address.
                String srcIpAddrStr = me.getIpAddr();
                if (dstIpAddrStr == null) {
                    DmLogger.warn(TAG, fn + "No host IP address found.");
                } else {
                    if (AppConfig.DEBUG) {
                        DmLogger.verbose(TAG, fn + "ip=" + dstIpAddrStr + ",username="
                                + me.getUserProfile().getDisplayName() + ", srcIp=" + srcIpAddrStr);
                    }

                    JSONObject content = new JSONObject();
                    try {
                        content.put("command", "CancelLogin");
                        content.put("commandContent", me.toSimple().toJson());
                    } catch (Exception e) {
                        DmLogger.error(TAG, fn + "prepare command error -" + e.toString());
                    }
                    ConnectionEvent event = new ConnectionEvent(this.getActorName(), content, null,
                            ConnectionEvent.CANCEL_LOGIN);
                    event.setTransactionId(transIdGenerator.next());
                    event.setDestinationIp(dstIpAddrStr);
                    event.setSourceIp(srcIpAddrStr);
                    this.enqueueMessage(event);

                    ConnectionResult result = null;
                    if (result == null) {
                        sr = defaultResult;
                    }
                }
            }
        }
        return sr;
    }

    /**
     * Writes an EvictMember command synchronously on the evicted user's existing connection; the
     * peer passes "userMessage" to sendEvictMessage. With no connection to that address it only
     * logs an error.
     */
    public void doEvictMember(DmUserHandle userHandle, String message) {
        final String fn = "doEvictMember()";
        if (userHandle == null) {
            DmLogger.warn(TAG, fn + "Invalid input parameters.");
        } else {
            DmUserHandle me = userHandleManager.getLocalUser();
            String srcIpAddrStr = me.getIpAddr();
            String username = userHandle.getUserProfile().getDisplayName();
            String dstIpAddrStr = userHandle.getIpAddr();
            DmConnection connection = connectionManager.findConnection(dstIpAddrStr);
            if (connection != null) {
                if (AppConfig.DEBUG) {
                    DmLogger.verbose(TAG, fn + "Evict member at IP address=" + dstIpAddrStr);
                }
                if (AppConfig.DEBUG) {
                    DmLogger.verbose(TAG, fn + "ip=" + dstIpAddrStr + ",username=" + username
                            + ", srcIp=" + srcIpAddrStr);
                }

                JSONObject jsonContent = new JSONObject();
                try {
                    jsonContent.put("command", "EvictMember");
                    jsonContent.put("commandContent", userHandle.toSimple().toJson());
                    jsonContent.put("userMessage", message);
                } catch (Exception e) {
                    DmLogger.error(TAG, fn + "prepare command error -" + e.toString());
                }

                MessageBody msgBody;
                try {
                    msgBody = new MessageBody(jsonContent.toString().getBytes());
                } catch (Exception e) {
                    DmLogger.error(TAG, fn + e.toString());
                    return;
                }

                try {
                    MessageHeader msgHeader = new MessageHeader(0, 10,
                            transIdGenerator.next(), msgBody.getBytes().length, dstIpAddrStr);
                    connection.sendMessage(msgHeader, msgBody);
                } catch (IOException e) {
                    DmLogger.error(TAG, fn + e.toString());
                }
                if (AppConfig.DEBUG) {
                    DmLogger.verbose(TAG, fn + "sent HEADER_CMD_TYPE_COMMAND");
                }
            } else {
                DmLogger.error(TAG, fn + "Invalid connection at IP address=" + dstIpAddrStr);
            }
        }
    }

    /**
     * Sends a ClientHeartBeat from the local user to the tether host. With no connection to the
     * host the beat is skipped without logging.
     */
    public void doClientHeartBeat(final int maxMissHeartBeat) {
        final String fn = "doClientHeartBeat()";
        String dstIpAddrStr = TetherIpHelper.getTetherHostIp();
        DmConnection connection = connectionManager.findConnection(dstIpAddrStr);
        if (connection == null) {

        } else {
            if (AppConfig.DEBUG) {
                DmLogger.verbose(TAG, fn + "Client send heart beat to host=" + dstIpAddrStr);
            }
            DmUserHandle me = userHandleManager.getLocalUser();
            doSendHeartBeat(connection, me, "ClientHeartBeat", maxMissHeartBeat);
        }
    }

    /**
     * Sends a HostHeartBeat from the local user to one client; a null address is logged and no
     * connection is skipped silently.
     */
    public void doHostHeartBeat(String dstIpAddrStr, final int maxMissHeartBeat) {
        final String fn = "doHostHeartBeat()";
        if (dstIpAddrStr == null) {
            DmLogger.warn(TAG, fn + "dstIp=NULL");
        } else {
            DmConnection connection = connectionManager.findConnection(dstIpAddrStr);
            if (connection == null) {

            } else {
                if (AppConfig.DEBUG) {
                    DmLogger.verbose(TAG, fn + "Host send heart beat to client=" + dstIpAddrStr);
                }

                DmUserHandle me = userHandleManager.getLocalUser();
                doSendHeartBeat(connection, me, "HostHeartBeat", maxMissHeartBeat);
            }
        }
    }

    /**
     * Heartbeats go through the queue as ASYNC_COMMAND events, so they are sent on the actor
     * thread as command type 10 with a fresh transaction id. Example content:
     * {"command":"ClientHeartBeat","commandContent":{...},"maxMissHeartBeat":3}.
     */
    private void doSendHeartBeat(DmConnection connection, DmUserHandle userHandle, String type, int maxMissHeartBeat) {
        final String fn = "doSendHeartBeat(" + type + ")";
        if ((connection == null) || (userHandle == null)) {
            DmLogger.warn(TAG, fn + "Invalid input parameters.");
        } else {
            String username = userHandle.getUserProfile().getDisplayName();
            String srcIpAddrStr = userHandle.getIpAddr();
            String dstIpAddrStr = connection.getRemoteIpAddr();
            if (AppConfig.DEBUG) {
                DmLogger.verbose(TAG, fn + "dstIp=" + dstIpAddrStr + ",username=" + username
                        + ", srcIp=" + srcIpAddrStr);
            }

            JSONObject jsonContent = new JSONObject();
            try {
                jsonContent.put("command", type);
                jsonContent.put("commandContent", userHandle.toSimple().toJson());
                jsonContent.put("maxMissHeartBeat", maxMissHeartBeat);
            } catch (Exception e) {
                DmLogger.error(TAG, fn + "prepare command error -" + e.toString());
            }

            ConnectionEvent event = new ConnectionEvent(this.getActorName(), userHandle.toJson(), null,
                    ConnectionEvent.ASYNC_COMMAND);
            event.setTransactionId(transIdGenerator.next());
            event.setDestinationIp(dstIpAddrStr);
            event.setSourceIp(srcIpAddrStr);
            // The value given to the constructor is replaced here, so handleAsyncCommand
            // serializes the command JSON and not the bare user handle.
            event.setValue(jsonContent);

            this.enqueueMessage(event);

        }
    }

    /**
     * Returns false only for a null message or address; true means the NODE_RAW_MESSAGE was
     * queued, not that it was delivered.
     */
    public boolean doSendMessage(String message, String targetAddress) {
        final String fn = "doSendMessage()";
        boolean result = true;
        if ((message == null) || (targetAddress == null)) {
            DmLogger.warn(TAG, fn + "Invalid input parameter.");
            result = false;
        } else {
            if (AppConfig.DEBUG) {
                DmLogger.debug(TAG, fn + "targetIp=" + targetAddress + ",message=" + message);
            }

            ConnectionEvent event = new ConnectionEvent(this.getActorName(), message, null,
                    ConnectionEvent.NODE_RAW_MESSAGE);
            event.setTransactionId(transIdGenerator.next());
            event.setDestinationIp(targetAddress);

            if (AppConfig.DEBUG) {
                DmLogger.verbose(TAG, fn + " event=" + event);
            }

            this.enqueueMessage(event);

        }
        return result;
    }

    /**
     * Builds the local wlan user's JSON plus a "param" field and queues it as a UDP WLAN_INVITE to
     * user.ip; handleWlanParam sends it as command type 12. A null user or a JSON error sends
     * nothing.
     */
    public void sendWlanParam(DmWlanUser user, String param) {
        if (user != null) {
            JSONObject value;
            try {

                value = new JSONObject(userHandleManager.getLocalWlanUser().toString());
                value.put("param", param);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            ConnectionEvent event = new ConnectionEvent(this.getActorName(), value.toString(), null,
                    ConnectionEvent.WLAN_INVITE);
            event.setUdp();
            event.setTransactionId(transIdGenerator.next());
            event.setDestinationIp(user.ip);

            enqueueMessage(event);
        }
    }

    /**
     * The local wlan user is stored under "user" as a string, not a nested object, and the
     * receiver reads it back with optString and DmWlanUser.fromJson. The event is marked UDP and
     * sent by handleWlanResponse.
     */
    public void sendWlanResponse(DmWlanUser user, boolean isAck, long reason) {
        JSONObject content = new JSONObject();
        try {
            content.put("user", userHandleManager.getLocalWlanUser().toString());
            content.put("isGranted", isAck);
            content.put("reason", reason);
        } catch (Exception e) {
            return;
        }
        ConnectionEvent event = new ConnectionEvent(this.getActorName(), content, null,
                ConnectionEvent.WLAN_INVITE_RESPONSE);
        event.setUdp();
        event.setTransactionId(transIdGenerator.next());
        event.setDestinationIp(user.ip);

        enqueueMessage(event);
    }

    /**
     * Local invites are sent only when marked UDP. A remote invite's raw body text, which is null
     * for an empty body, goes to notifyInvite.
     */
    private void handleWlanParam(ConnectionEvent event) {
        if (event != null) {
            if (event.isLocal()) {
                if (event.isUdp()) {
                    String user = (String) event.getValue();
                    MessageBody msgBody;
                    try {
                        msgBody = new MessageBody(user.getBytes());
                    } catch (Exception e) {
                        return;
                    }
                    // command type 12: wlan parameters
                    MessageHeader msgHeader = new MessageHeader(0, 12, event.getTransactionId(), msgBody.getBytes().length, event.getDestinationIpString());
                    sender.sendReliable(msgHeader, msgBody);
                }
            } else {
                if (listener != null) {
                    listener.notifyInvite(event.getValue());
                }
            }
        }
    }

    /**
     * Locally it sends a type 2 frame for a grant or type 1 for a denial, tagged with lastCmd 12
     * so the receiver's second switch finds it. Remotely a response whose command type was neither
     * 1 nor 2 has no Result and is ignored.
     */
    private void handleWlanResponse(ConnectionEvent event) {
        if (event.isLocal()) {
            if (event.isUdp()) {
                JSONObject jsonContent = (JSONObject) event.getValue();
                boolean isAck = jsonContent.optBoolean("isGranted");

                MessageBody msgBody;
                try {
                    msgBody = new MessageBody(jsonContent.toString().getBytes());
                } catch (Exception e) {
                    return;
                }

                MessageHeader msgHeader;
                if (isAck) {
                    msgHeader = new MessageHeader(0, 2, event.getTransactionId(), msgBody.getBytes().length, event.getDestinationIpString());
                } else {
                    msgHeader = new MessageHeader(0, 1,
                            event.getTransactionId(), msgBody.getBytes().length, event.getDestinationIpString());
                }
                msgHeader.setLastCmd(12);
                sender.sendReliable(msgHeader, msgBody);
            }
        } else {
            JSONObject jsonObject = (JSONObject) event.getValue();
            Result result = event.getResult();
            if (result != null) {
                boolean granted = jsonObject.optBoolean("isGranted");
                long reason = jsonObject.optInt("reason");
                String user = jsonObject.optString("user");
                if (listener != null) {
                    listener.notifyInviteResponse(granted, reason, DmWlanUser.fromJson(user));
                }
            }
        }
    }

    /**
     * Ids of zero or below are ignored; the method is synchronized on this actor.
     */
    public synchronized void addTransId(int transId) {
        if (transId > 0) {
            transIds.add(transId);
        }
    }

    /**
     * Runs on the caller's thread and turns each frame into a remote event, except relays, which
     * forwardMessage writes at once. UDP frames accept only command types 10, 11 and 12. TCP
     * frames and frames without a connection accept 4, 5, 7, 10 and 11, where 11 is either relayed
     * by a tether host or delivered locally.
     */
    public void onMessageReceived(DmConnection connection,
            MessageHeader msgHeader, MessageBody msgBody) {
        final String fn = "messageReceived()";
        if (connection != null && connection.isUdp()) {
            // UDP: 10 command, 11 node message, 12 wlan parameters
            switch (msgHeader.getCmdType()) {
            case 10:
                handleMessageCommand(msgHeader, msgBody, connection);
                break;
            case 11:
                handleMessageNodeMessage(msgHeader, msgBody, connection);
                break;
            case 12:
                this.handleMessageWlan(msgHeader, msgBody);
                break;
            }

            // Responses use command type 1 or 2, which match no case of the first switch, so they
            // are identified by the command they answer: 12 for wlan invites here and 5 for logins
            // on the TCP path.
            switch (msgHeader.getLastCmd()) {
            case 12:
                this.handleMessageWlanResponse(msgHeader, msgBody);
                break;
            }
        } else if (msgHeader != null) {
            if (AppConfig.DEBUG) {
                DmLogger.verbose(TAG, fn + " receive message: "
                        + msgHeader.toString());
            }
            //handle cmd message
            switch (msgHeader.getCmdType()) {
            case 5:
                this.handleMessageLogin(connection, msgHeader, msgBody);
                break;
            case 4:
                this.handleMessageGroupNotification(msgHeader, msgBody);
                break;
            case 7:
                this.handleMessageNodeNotification(msgHeader, msgBody, connection);
                break;
            case 10:
                this.handleMessageCommand(msgHeader, msgBody, connection);
                break;
            case 11:
                // Without a connection the frame is never relayed and is delivered locally.
                boolean toForward = false;
                String toIpAddr = null;
                String fromIpAddr = null;
                if (connection != null) {
                    toForward = shouldForward(msgHeader);
                    toIpAddr = msgHeader.getIpAddrString();
                    fromIpAddr = connection.getRemoteIpAddr();
                }

                if (toForward) {
                    this.forwardMessage(msgHeader, msgBody, fromIpAddr, toIpAddr);
                } else {
                    handleMessageNodeMessage(msgHeader, msgBody, connection);
                }
                break;
            }

            switch (msgHeader.getLastCmd()) {
            case 5:
                handleMessageLoginResponse(connection, msgHeader, msgBody);
                break;
            }
        }

    }

    /**
     * The closed connection's address is used only for the debug log; the queued CONNECTION_CLOSED
     * event carries no address.
     */
    public void onConnectionClosed(DmConnection connection) {
        if (AppConfig.DEBUG) {
            final String fn = "DmConnectionTransportListener::connectionClosed";
            DmLogger.debug(TAG, fn + ": to node " + connection.getRemoteIpAddr());
        }
        notifyConnectionClosed();
    }

    private void notifyConnectionClosed() {
        ConnectionEvent event = new ConnectionEvent(this.getActorName(), null, null,
                ConnectionEvent.CONNECTION_CLOSED);
        this.enqueueMessage(event);
    }

    /**
     * An empty header length, a missing body or invalid JSON leaves the value null, which
     * handleLoginRequest then drops. The source IP comes from the connection, which must be
     * non-null here.
     */
    private void handleMessageLogin(DmConnection connection, MessageHeader msgHeader,
            MessageBody msgBody) {
        final String fn = "handleMessageLogin() ";
        JSONObject jsonContent = null;
        String msgBodyContent = null;
        if (msgHeader.getLength() != 0) {
            if (msgBody != null) {
                msgBodyContent = new String(msgBody.getBytes());
                try {
                    jsonContent = new JSONObject(msgBodyContent);
                } catch (Exception e) {
                    DmLogger.error(TAG, fn + "parse JSON error: "
                            + e.toString());
                }
            }
        }
        ConnectionEvent event = new ConnectionEvent(this.getActorName(), jsonContent, null,
                ConnectionEvent.LOGIN_REQUEST);
        event.setLocal(false);
        event.setTransactionId(msgHeader.getTransId());
        event.setSourceIp(connection.getRemoteIpAddr());
        this.enqueueMessage(event);
    }

    private void handleMessageLoginResponse(DmConnection connection,
            MessageHeader msgHeader,
            MessageBody msgBody) {
        if (msgHeader == null) {
            return;
        }

        final String fn = "handleMessageLoginResponse()";
        if (AppConfig.DEBUG) {
            DmLogger.debug(TAG, fn + msgHeader.toString());
        }

        JSONObject jsonContent = null;
        String msgBodyContent = null;
        if (msgHeader.getLength() != 0) {
            msgBodyContent = new String(msgBody.getBytes());
            try {
                jsonContent = new JSONObject(msgBodyContent);
            } catch (Exception e) {
                DmLogger.error(TAG, fn + "parse JSON error: "
                        + e.toString());
            }
        }

        if (AppConfig.DEBUG) {
            if (jsonContent != null) {

            } else {
                DmLogger.debug(TAG, fn + " receive LOGIN => ");
            }
        }
        // result stays null unless the command type is success or failure
        ConnectionResult result = null;
        // Trace: command type 2 gives a success Result, type 1 a failure, and any other type null,
        // which handleLoginResponse logs and ignores.
        if (msgHeader.getCmdType() == 2) {
            result = new ConnectionResult(true);
        } else if (msgHeader.getCmdType() == 1) {
            result = new ConnectionResult(false);
        }

        ConnectionEvent event = new ConnectionEvent(this.getActorName(), jsonContent, result,
                ConnectionEvent.LOGIN_RESPONSE);
        event.setLocal(false);
        event.setTransactionId(msgHeader.getTransId());
        this.enqueueMessage(event);
    }

    /**
     * The body is passed on as raw text; an empty header length gives null, which
     * handleGroupNotification ignores.
     */
    private void handleMessageGroupNotification(MessageHeader msgHeader,
            MessageBody msgBody) {
        final String fn = "handleMessageGroupNotification() ";
        String msgBodyContent = null;
        if (msgHeader.getLength() != 0) {
            msgBodyContent = new String(msgBody.getBytes());
        }

        if (AppConfig.DEBUG) {
            if (msgBodyContent != null) {

            } else {
                DmLogger.debug(TAG, fn + " => empty body");
            }
        }
        ConnectionEvent event = new ConnectionEvent(this.getActorName(), msgBodyContent, null,
                ConnectionEvent.GROUP_NOTIFICATION);
        event.setLocal(false);
        event.setTransactionId(msgHeader.getTransId());
        this.enqueueMessage(event);
    }

    /**
     * A header that declares a length but arrives without a body is logged, and the event still
     * goes out with a null value that handleNodeNotification ignores.
     */
    private void handleMessageNodeNotification(MessageHeader msgHeader,
            MessageBody msgBody, DmConnection connection) {
        final String fn = "handleMessageNodeNotification() ";
        String msgBodyContent = null;
        if (msgHeader.getLength() != 0) {
            if (msgBody != null) {
                msgBodyContent = new String(msgBody.getBytes());
            } else {
                DmLogger.error(TAG, fn + "msgBody is null even if msgHdr.length="
                        + msgHeader.getLength());
            }
        }

        if (AppConfig.DEBUG) {
            if (msgBodyContent != null) {
                DmLogger.debug(TAG, fn + "remote IP:" + connection.getRemoteIpAddr());
            } else {
                DmLogger.debug(TAG, fn + " => empty body");
            }
        }
        ConnectionEvent event = new ConnectionEvent(this.getActorName(), msgBodyContent, null,
                ConnectionEvent.NODE_NOTIFICATION);
        event.setLocal(false);
        event.setTransactionId(msgHeader.getTransId());
        event.setSourceIp(connection.getRemoteIpAddr());
        this.enqueueMessage(event);
    }

    /**
     * Builds an ASYNC_COMMAND whose value is the parsed JSON, or null when the body is empty or
     * invalid, in which case handleAsyncCommand ignores it.
     */
    private void handleMessageCommand(MessageHeader msgHeader,
            MessageBody msgBody, DmConnection connection) {
        final String fn = "handleMessageCommand() ";
        JSONObject jsonContent = null;
        String msgBodyContent = null;
        if (msgHeader.getLength() != 0) {
            if (msgBody != null) {
                msgBodyContent = new String(msgBody.getBytes());
                try {
                    jsonContent = new JSONObject(msgBodyContent);
                } catch (Exception e) {
                    DmLogger.error(TAG, fn + "parse JSON error: "
                            + e.toString());
                }
            }
        }

        if (AppConfig.DEBUG) {
            if (msgBodyContent != null && connection != null) {
                DmLogger.debug(TAG, fn + "remote IP:" + connection.getRemoteIpAddr() + " => "
                        + msgBodyContent);
            } else {
                DmLogger.debug(TAG, fn + " => empty body");
            }
        }
        ConnectionEvent event = new ConnectionEvent(this.getActorName(), jsonContent, null,
                ConnectionEvent.ASYNC_COMMAND);
        event.setLocal(false);
        event.setTransactionId(msgHeader.getTransId());
        // UDP frames may come without a connection; the header's address then stands in as the
        // source.
        if (connection != null) {
            event.setSourceIp(connection.getRemoteIpAddr());
        } else {
            event.setSourceIp(msgHeader.getIpAddrString());
        }

        this.enqueueMessage(event);
    }

    /**
     * Raw node messages keep their text unparsed; the choice of source IP below decides whom
     * notifyMessageReceived credits.
     */
    private void handleMessageNodeMessage(MessageHeader msgHeader,
            MessageBody msgBody, DmConnection connection) {
        final String fn = "onMessage() ";
        String msgBodyContent = null;
        if (msgHeader.getLength() != 0) {
            if (msgBody != null) {
                msgBodyContent = new String(msgBody.getBytes());
            } else {
                DmLogger.error(TAG, fn + "msgBody is null even if msgHdr.length="
                        + msgHeader.getLength());
            }
        }

        if (AppConfig.DEBUG) {
            if (msgBodyContent != null && connection != null) {
                DmLogger.debug(TAG, fn + "remote IP:" + connection.getRemoteIpAddr() + " => "
                        + msgBodyContent);
            } else {
                DmLogger.debug(TAG, fn + " => empty body");
            }
        }
        ConnectionEvent event = new ConnectionEvent(this.getActorName(), msgBodyContent, null,
                ConnectionEvent.NODE_RAW_MESSAGE);
        event.setLocal(false);
        event.setTransactionId(msgHeader.getTransId());
        // On TCP a nonzero header address wins over the connection's. Example: A sends to C
        // through host H, forwardMessage sets the header to A, and C, receiving on its link to H,
        // reports A as the sender.
        int fromIpAddrInt = msgHeader.getIpAddr();
        String fromIpAddr = msgHeader.getIpAddrString();

        // over UDP the header names the receiver: the sender is the connection's remote address
        if (fromIpAddrInt == 0 || fromIpAddr == null || (connection != null && connection.isUdp())) {
            if (connection != null) {
                event.setSourceIp(connection.getRemoteIpAddr());
            } else {
                event.setSourceIp(msgHeader.getIpAddrString());
            }
        } else {
            event.setSourceIp(msgHeader.getIpAddrString());
        }

        this.enqueueMessage(event);
    }

    /**
     * Rewrites the header address in place to the original sender before writing it to the
     * destination's connection. If that connection is missing or closed, the frame is dropped
     * without a log entry.
     */
    private void forwardMessage(MessageHeader msgHeader, MessageBody msgBody,
            String fromIpAddr, String toIpAddr) {
        final String fn = "doForwardMessage(toIpAddr=" + toIpAddr + ")";
        DmLogger.debug(TAG, fn);
        DmConnection toConnection = connectionManager.findConnection(toIpAddr);
        if (toConnection != null && toConnection.isConnected()) {
            try {
                msgHeader.setIpAddrByHost(fromIpAddr);
                toConnection.sendMessage(msgHeader, msgBody);
            } catch (IOException e) {
                DmLogger.error(TAG, fn
                        + "Failed to send" + e.toString());
            }
        }

    }

    // Only a tether host forwards messages addressed to another IP.
    private boolean shouldForward(MessageHeader msgHeader) {
        // Example: on a tether host with local IP H, a header addressed to H returns false and one
        // addressed to C returns true. A zero or missing header address, an unknown local IP, or a
        // device that is not the tether host always returns false.
        if (msgHeader == null) {
            return false;
        }

        int toIpAddrInt = msgHeader.getIpAddr();
        String toIpAddr = msgHeader.getIpAddrString();
        String localIpAddr = TetherIpHelper.getLocalIp();
        if (toIpAddrInt == 0 || toIpAddr == null || localIpAddr == null) {
            return false;
        }

        if (TetherIpHelper.isIpAddrTetherHost(localIpAddr)) {
            if (localIpAddr.equals(toIpAddr)) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * The invite body is kept as raw text; an empty or missing body gives a null value.
     */
    private void handleMessageWlan(MessageHeader msgHeader, MessageBody msgBody) {
        String msgBodyContent = null;
        if (msgHeader.getLength() != 0) {
            if (msgBody != null) {
                msgBodyContent = new String(msgBody.getBytes());
            }
        }
        ConnectionEvent event = new ConnectionEvent(this.getActorName(), msgBodyContent, null,
                ConnectionEvent.WLAN_INVITE);

        event.setLocal(false);
        event.setTransactionId(msgHeader.getTransId());
        this.enqueueMessage(event);
    }

    /**
     * A body that fails to parse as JSON leaves the content null with no log entry.
     */
    private void handleMessageWlanResponse(MessageHeader msgHeader, MessageBody msgBody) {
        if (msgHeader == null) {
            return;
        }

        JSONObject jsonContent = null;
        if (msgHeader.getLength() != 0) {
            String msgBodyContent = new String(msgBody.getBytes());
            try {
                jsonContent = new JSONObject(msgBodyContent);
            } catch (Exception e) {
            }
        }

        // Same mapping as login responses: 2 gives success, 1 failure, any other type null, which
        // handleWlanResponse ignores.
        ConnectionResult result = null;
        if (msgHeader.getCmdType() == 2) {
            result = new ConnectionResult(true);
        } else if (msgHeader.getCmdType() == 1) {
            result = new ConnectionResult(false);
        }

        ConnectionEvent event = new ConnectionEvent(this.getActorName(), jsonContent, result,
                ConnectionEvent.WLAN_INVITE_RESPONSE);
        event.setLocal(false);
        event.setTransactionId(msgHeader.getTransId());
        this.enqueueMessage(event);
    }
}
