/*
 * Tracks TCP connections in groups keyed by an integer index, where each group holds connections
 * keyed by remote address plus one optional login connection. Outgoing connections come from
 * connect and initiateLoginConnection, and incoming ones from acceptClient; each is then given the
 * shared selector thread. Messages and close events from connections arrive through the
 * DmConnectionListener callbacks, are handled here and then forwarded to the transport actor.
 * Registered ConnectionListener objects hear of added and removed connections under lockObject.
 * Connections and servers take whatever selectorThread holds when they register, and it stays null
 * until startSelector runs.
 */
package com.brivanix.sdk.common.connection;

import android.util.Log;

import com.brivanix.sdk.common.log.DmLogger;
import com.brivanix.sdk.config.AppConfig;
import com.brivanix.sdk.connection.group.GroupConnectionManager;
import com.brivanix.sdk.connection.id.DmConnectionTransportActor;
import com.brivanix.sdk.connection.udp.UdpConnection;
import com.brivanix.sdk.user.client.DmUserHandleManager;

import java.io.IOException;
import java.net.BindException;
import java.nio.channels.SocketChannel;
import java.util.Collection;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectionManager implements DmConnectionListener {
	private boolean initialized = false;
    /**
     * Maps each group index to its group; groups are created on demand by getConnectionGroup and
     * this class never removes them.
     */
    private ConcurrentHashMap<Integer, DmConnectionGroup> connectionGroups = new ConcurrentHashMap<Integer, DmConnectionGroup>();
    public DmUserHandleManager userHandleManager;
    /**
     * Changes and the notification loops both run under lockObject. A callback should not register
     * or unregister listeners, since changing the Vector mid-loop makes the for-each iterator
     * throw.
     */
    protected Vector<ConnectionListener> listeners;

    /**
     * A private String instance, so only this class synchronizes on it; it orders listener
     * registration against the added and removed notifications.
     */
    protected Object lockObject;
    private SelectorThread selectorThread;
    public ConnectionServer serverController;
    public UdpConnection transport;
    public DmConnectionTransportActor connector;
  
	/**
	 * The conServer argument is used only as the transport actor's listener. The UDP transport
	 * gets this manager as its listener before start, so callbacks from the running transport
	 * reach it.
	 */
	public ConnectionManager(GroupConnectionManager conServer) {
		listeners = new Vector<ConnectionListener>();
		lockObject = new String("DmConnectionManager_objectLock");
		
		
		String fn = "constructor:";
		DmLogger.debug("DmConnectionManager", fn);
		
	
        serverController = new ConnectionServer(this);
        
        userHandleManager = new DmUserHandleManager();
        
        transport = new UdpConnection(AppConfig.getContext());
        
        transport.setListener(this);
        
        transport.start();   
        
        connector = new DmConnectionTransportActor(this);
        connector.setListener(conServer);  
    		
	}
	
	/**
	 * Creates the selector thread used by later registrations. An IOException is swallowed and
	 * leaves selectorThread unchanged, which is null on the first call.
	 */
	public void startSelector()
	{
		if (AppConfig.DEBUG) DmLogger.debug("DmConnectionManager", "startSelector:");
		try {
			selectorThread = new SelectorThread("selector", 0);
        } catch(IOException ex) {
        }
		
	}
	public void shutdown()
	{
		startSelector();
		
		
		cleanUpServer();
		
		transport.stop();
		
		connector.shutdown();
		
		connector.requestStop();
	}
    /**
     * A missing group is created by getConnectionGroup, so this helper and the two below never see
     * a null group.
     */
    private void addConnection(int groupIndex, String remoteTargetIpAddr, DmConnection connection) {
        DmConnectionGroup connGroup = getConnectionGroup(groupIndex);
        connGroup.putConnection(remoteTargetIpAddr, connection);
    }

    private DmConnection getConnectionFromGroup(int groupIndex, String remoteTargetIpAddr) {
        DmConnectionGroup connGroup = getConnectionGroup(groupIndex);
        return connGroup.getConnection(remoteTargetIpAddr);
    }
    
    private void removeConnection(int groupIndex, String remoteTargetIpAddr) {
        DmConnectionGroup connGroup = getConnectionGroup(groupIndex);
        connGroup.removeConnection(remoteTargetIpAddr);
    }

    private void putConnectionGroup(int groupIndex, DmConnectionGroup connGroup) {
        connectionGroups.put(groupIndex, connGroup);
    }

    /**
     * Returns the group for the index, creating and storing an empty one when it is missing. It
     * therefore never returns null, and any lookup with a new index adds a group as a side effect.
     */
    public DmConnectionGroup getConnectionGroup(int groupIndex) {
        String fn = null;
        // The debug prefix is built only when debugging, so normal runs skip the string
        // concatenation.
        if (AppConfig.DEBUG) fn = "DmconnGroup getConnGroupFromList: <groupIndex=" + groupIndex + ",size=" + connectionGroups.size() + ">";
        DmConnectionGroup connGroup = connectionGroups.get(groupIndex);
        if (connGroup == null) {
        	if (AppConfig.DEBUG) DmLogger.debug("DmConnectionManager", fn + " connection group not found.  Create a new one");
            connGroup = new DmConnectionGroup(groupIndex);
            putConnectionGroup(groupIndex, connGroup);
            if (AppConfig.DEBUG) DmLogger.debug("DmConnectionManager", fn + " new size = " + connectionGroups.size()); 
        }
        return connGroup;
    }
    /**
     * Opens an outgoing connection, stores it under remoteTargetIpAddr in the group the connection
     * reports, then gives it the selector thread. An IOException is rethrown with host and port in
     * a new message and the cause is not chained; for example, host "h" and port 80 give
     * "[connect:: failed to connect to hport=80" followed by the cause's message and "]".
     */
    public DmConnection connect(int groupIndex, String host, int port, String remoteTargetIpAddr) throws IOException {
        String fn = "connect:";
        DmConnection connection = null;
        try {
            connection = new OutgoingConnection(groupIndex, host, port, remoteTargetIpAddr, this);
            if (connection != null) {
                addConnection(connection.getGroupIndex(), remoteTargetIpAddr, connection);
                
                // The connection is already in its group when it is registered with the selector.
                connection.setSelectorThread(selectorThread);
            }
        } catch (IOException e) {
            throw new IOException("[" + fn + ": failed to connect to " + host + "port=" + port + e.getMessage() + "]");
        }
        return connection;
    }
	
    /**
     * Wraps an accepted channel in an IncomingConnection and returns null for a null channel. If
     * any group already holds a connection to the same remote IP, the new one is closed and null
     * is returned, so one connection per address is kept. Otherwise the connection is stored, this
     * manager becomes its listener, and listeners get onConnectionAdded before the selector
     * registration is made.
     */
    public DmConnection acceptClient(int groupIndex, SocketChannel channel) throws IOException {
    	String fn = "acceptClient:";
    	DmConnection connection = null;
        if (channel != null) {
        	try {
        		connection = new IncomingConnection(groupIndex, channel, this);
        	} catch (IOException e) {
        		throw new IOException("[" + fn + ": failed to accept client " + e.getMessage() + "]");
        	}
            if (connection != null) {
                String remoteTargetIpAddr = connection.getRemoteIpAddr();
                // Searches every group rather than only groupIndex, and it also matches a login
                // connection by its host.
                DmConnection prevConnection = findConnection(remoteTargetIpAddr);
                if (prevConnection != null) {
                    // a connection to this address already exists: drop the new one
                    connection.close();
                    return null;
                } else {
	                addConnection(connection.getGroupIndex(), connection.getRemoteIpAddr(), connection);
		            if (AppConfig.DEBUG) DmLogger.debug("DmConnectionManager", fn + " save connection to client IP=" + connection.getRemoteIpAddr());
		            connection.setListener(this);
                }
            }
            synchronized (lockObject) {
            	Vector<ConnectionListener> list = listeners;
	            for (ConnectionListener dmConnectionListener : list) {
	            	dmConnectionListener.onConnectionAdded(connection);
				}
            }
            if(connection != null) {
            	try {
            		connection.setSelectorThread(selectorThread);
            	}
            	catch (Exception e){
            		// If registration fails, the connection stays stored and listeners have
            		// already been notified when the IOException leaves.
            		throw new IOException("[" + fn + ": failed to accept client " + e.getMessage() + "]");
            	}
            }            
        }
        return connection;
    }
    /**
     * Scans every group and returns the first match from findConnectionInGroup. ConcurrentHashMap
     * iteration order is unspecified, so when the same address is in two groups either one may be
     * returned. An exception from one group is logged and the scan continues.
     */
    public synchronized DmConnection findConnection(String remoteTargetIpAddr) {
		String fn = "findConnection_a()";
		
		if (AppConfig.DEBUG) DmLogger.debug("DmConnectionManager", fn + "REQ remoteTargetIpAddr ="+remoteTargetIpAddr);
		
		DmConnection connection = null;
			
			Collection<DmConnectionGroup> mcgSet = connectionGroups.values();
	        for (DmConnectionGroup mcg : mcgSet) {
				try {
					connection = findConnectionInGroup(mcg.getGroupIndex(), remoteTargetIpAddr);
					
					if (connection != null) {
						break;
					}
					
				} catch (final Exception e) {
					DmLogger.error("DmConnectionManager", fn + "Ignore exceptions");
					
				}
	        }

		return connection;
	}
    /**
     * The group's login connection is preferred: it matches when its remote IP or its host equals
     * the argument, so a login opened by host name is found by that name or by its remote IP.
     * Otherwise the group map is looked up by key. Like getConnectionGroup, this creates an empty
     * group for an unknown index.
     */
    public synchronized DmConnection findConnectionInGroup(int groupIndex, String remoteTargetIpAddr) {
        DmConnection connection = null;
        DmConnectionGroup connGroup = null;
        connGroup = getConnectionGroup(groupIndex);
        String fn = "findConnection(group=" + groupIndex + ",targetIp=" + remoteTargetIpAddr + ")";
        if (connGroup == null) {
            DmLogger.error("DmConnectionManager", fn + " error - no connection group found for groupIndex=" + groupIndex);
        } else {
            connection = connGroup.getLoginConnection(); 
            if (connection != null) {
                // Comparing by calling equals on the stored values requires the login connection's
                // remote IP and host to be non-null.
                if (connection.getRemoteIpAddr().equals(remoteTargetIpAddr)) {
                	if (AppConfig.DEBUG) DmLogger.debug("DmConnectionManager", fn + "returns login connection. host/remoteTargetIpAddr =" + connection.getHost() + "/" + connection.getRemoteIpAddr());
                } else if (connection.getHost().equals(remoteTargetIpAddr)) {
                    if (AppConfig.DEBUG) DmLogger.debug("DmConnectionManager", fn + "returns login connection. host/remoteTargetIpAddr =" + connection.getHost() + "/" + connection.getRemoteIpAddr());
                } else {
                    connection = null;
                    if (AppConfig.DEBUG) DmLogger.debug("DmConnectionManager", fn + "Found login connection but no matching IP. Search for node connection.");
                }
            }
            if (connection == null) {
                connection = getConnectionFromGroup(groupIndex, remoteTargetIpAddr);
            }
        }
        return connection;
    }
    /**
     * Listeners get onConnectionRemoved while the connection is still in its group. It is then
     * removed under its remote IP and, if it was the group's login connection, the login slot is
     * cleared.
     */
    private synchronized void closeConnection(DmConnection connection) {
        String fn = "closeConnection_DmConnection: ";
        if (connection != null) {
            String remoteTargetIpAddr = connection.getRemoteIpAddr();
            if (AppConfig.DEBUG) Log.i("DmConnectionManager", fn + "to node " + remoteTargetIpAddr);
            
            synchronized (lockObject) {
            	Vector<ConnectionListener> list = listeners;
            	for (ConnectionListener dmConnectionListener : list) {
            		dmConnectionListener.onConnectionRemoved(connection);
				}
            }

            removeConnection(connection.getGroupIndex(), remoteTargetIpAddr);

            DmConnection loginConnection = getLoginConnection(connection.getGroupIndex());
            if (loginConnection == connection) {
                setLoginConnection(connection.getGroupIndex(), null);
            }
        }
    }

    /**
     * For an unknown id, get returns null and the closeAll call throws inside the try, where the
     * error is ignored, so nothing happens. Failures inside closeAll are ignored as well, and the
     * group stays in the map.
     */
    public void closeConnectionGroup(final int groupId) {
        String fn = "closeConnectionGroup:";
        DmLogger.debug("DmConnectionManager", fn);

        DmConnectionGroup mcg;
        try {
            mcg = connectionGroups.get(groupId);
            mcg.closeAll();
        } catch (final Exception e) {
        }
    }
   
  
    /**
     * Reuses the group's login connection while it reports connected. Otherwise it opens a new one
     * through connect, using host as both the address and the group-map key, marks it type 1,
     * makes this manager its listener and stores it as the group's login connection. A connect
     * failure is rethrown with the host added to the message.
     */
    public DmConnection initiateLoginConnection(int groupIndex, String host, int port) throws IOException {
    	String fn = "DmConnectionMgr:initiateLoginConnection:";
    	DmLogger.debug("DmConnectionManager", fn);
		DmConnectionGroup connGroup = null;
		DmConnection loginConnection = null;
		connGroup = getConnectionGroup(groupIndex);
		if (connGroup == null) {
	        DmLogger.error("DmConnectionManager", fn + " error - no connection group found for groupIndex=" + groupIndex);
		} else {
			loginConnection = connGroup.getLoginConnection();
			if ((loginConnection == null) || !(loginConnection.isConnected())) {
				try {
					loginConnection = connect(groupIndex, host, port, host);
				} catch (IOException e) {
					throw new IOException("[" + fn + "fails to set up login connection to " + host + e.getMessage() + "]");
				}
				if (loginConnection == null) {
					if (AppConfig.DEBUG) DmLogger.debug("DmConnectionManager", fn + " this.loginConnection is NULL");
				} else {
				    loginConnection.setConnectionType(1);
					loginConnection.setListener(this);
					connGroup.setLoginConnection(loginConnection);
				}
			}  
		}
		return loginConnection;
	}
	
    /**
     * Has the side effect of creating an empty group for a new index, since getConnectionGroup
     * does.
     */
    public DmConnection getLoginConnection(int groupIndex) {
    	String fn = "DmConnectionMgr:getLoginConnection:";
		DmConnectionGroup connGroup = null;
		DmConnection loginConnection = null; 
        connGroup = getConnectionGroup(groupIndex);
		if (connGroup == null) {
	        DmLogger.error("DmConnectionManager", fn + " error - no connection group found for groupIndex=" + groupIndex);
		} else {
			loginConnection = connGroup.getLoginConnection();
		}
		return loginConnection;
    }

    /**
     * Passing null clears the group's login slot, which is what closeConnection does.
     */
    public void setLoginConnection(int groupIndex, DmConnection connection) {
    	String fn = "DmConnectionMgr:getLoginConnection:";
		DmConnectionGroup connGroup = null;
        connGroup = getConnectionGroup(groupIndex);
		if (connGroup == null) {
	        DmLogger.error("DmConnectionManager", fn + " error - no connection group found for groupIndex=" + groupIndex);
		} else {
			connGroup.setLoginConnection(connection);
		}
    }
    
    /**
     * A null listener is ignored. The same listener can be added more than once and is then called
     * once per entry.
     */
    public void registerListener(ConnectionListener listener) {
        String fn = "registerListener()";
        synchronized (lockObject) {
            if (listener == null) {
            	// do nothing
            } else {
            	listeners.add(listener);
            }
            if(AppConfig.DEBUG) {
	            DmLogger.verbose("DmConnectionManager", fn + "----------------------------------------------------------------");
	            DmLogger.verbose("DmConnectionManager", fn + "Added a new Listener " + listener);
	            for (int i = 0; i < listeners.size(); i++) {
	                DmLogger.verbose("DmConnectionManager", fn + "Listener [" + i + "] = " + listeners.elementAt(i).toString());
	            }
	            DmLogger.verbose("DmConnectionManager", fn + "----------------------------------------------------------------");
            }
        }
    }

    /**
     * Vector.remove drops only the first equal entry, so a listener added twice stays registered
     * once.
     */
    public void unregisterListener(ConnectionListener listener) {
        synchronized (lockObject) {
            if (listener == null) {
            	// do nothing
            } else {
            	listeners.remove(listener);
            }
        }
    }
  
    /**
     * The server returns the port it bound, and it is then registered with the current selector
     * thread; an exception from startServer propagates before any registration.
     */
    public int startServer(String ipAddr) throws IllegalArgumentException, BindException {
        if (AppConfig.DEBUG) DmLogger.debug("DmConnectionManager", "startServer(ip=" + ipAddr + ")");
        int port = serverController.startServer(ipAddr);
        serverController.registerSelector(selectorThread);       
        return port;
    }
    
    /**
     * Asks for a specific port and returns the port the server reports as bound.
     */
    public int startServerOnPort(String ipAddr, int port) throws IllegalArgumentException, BindException {
        if (AppConfig.DEBUG) DmLogger.debug("DmConnectionManager", "startServer(ip=" + ipAddr + ",port=" + port + ")");
        
        int boundPort = serverController.startServer(ipAddr, port);
        serverController.registerSelector(selectorThread);
        
        return boundPort;        
    }
    
    
    public boolean stopServer() {
        DmLogger.debug("DmConnectionManager", "stopServer()");
        return serverController.stopServer();
    }

    /**
     * Closes the server through close rather than stopServer, and always returns true.
     */
    public boolean cleanUpServer() {
        DmLogger.debug("DmConnectionManager", "cleanUpServer()");
        serverController.close();
        return true;
    }
	/**
	 * A null connection is logged and the message is dropped; otherwise header and body pass
	 * unchanged to the transport actor.
	 */
	@Override
	public void onMessageReceived(DmConnection connection, MessageHeader msgHeader,
			MessageBody msgBody) { 
        String fn = "DmConnectionManager::messageReceived:";
        if (connection == null) {
            DmLogger.error("DmConnectionManager", "ERROR <" + fn + "> connection is NULL");
        } else {
        	if (AppConfig.DEBUG) {
	            DmLogger.debug("DmConnectionManager", fn + ": from host " + connection.getHost());
	            DmLogger.debug("DmConnectionManager", fn + "msgHeader=" + msgHeader.toString());
        	}
            
            connector.onMessageReceived(connection, msgHeader, msgBody);
        }
	}
	/**
	 * Bookkeeping runs first, so the connection is already out of its group and login slot when
	 * the transport actor learns of the close.
	 */
	@Override
	public void onConnectionClosed(DmConnection connection) {
		if (AppConfig.DEBUG) {
            String fn = "DmConnectionManager::connectionClosed";
            DmLogger.debug("DmConnectionManager", fn + ": to node " + connection.getRemoteIpAddr());
		}
        closeConnection(connection);
        
        connector.onConnectionClosed(connection);
    }

}
