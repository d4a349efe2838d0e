package com.lge.lib.http.connection;

import com.lge.lib.log.Logger;

import java.util.AbstractMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class to manage connections.<br><br>
 * Every connection created by this pool is kept under its alias until it is disconnected.
 */
public final class ConnectionPool {
	/**
	 * Connections are keyed by alias. An entry stays until removeConnection runs, which the
	 * connection calls on disconnect or on a failed request.
	 */
	private ConcurrentHashMap<String, HttpConnection> connections;
	
	/**
	 * Constructs a connection pool instance
	 */
	public ConnectionPool() {
		// This is only an initial capacity hint, not a limit. For example, 4 processors give 9,
		// and more connections can still be added.
		int poolSize = Runtime.getRuntime().availableProcessors() * 2 + 1;
		connections = new ConcurrentHashMap<String, HttpConnection>(poolSize);
	}
	
	/**
	 * Create a HttpConnection instance with default connection name.<br>
	 * An instance of {@link HttpConnection} will be managed by pool.
	 * @return a HttpConnection to the connection pool.
	 * For the case that the async operations will be referred to, use {@link #newNamedConnection(String)}.
	 * @see HttpConnection
	 */
	public HttpConnection newConnection() {
		// The nanoTime suffix makes a clash unlikely. newNamedConnection still appends another
		// suffix if the name is taken.
		String alias = "DEFAULT" + System.nanoTime();
		return newNamedConnection(alias);
	}

	/**
	 * Create a HttpConnection instance with the specified connection name.<br>
	 * An instance of {@link HttpConnection} will be managed by pool.
	 * @param alias name of connection
	 * @return a HttpConnection to the connection pool
	 * @see HttpConnection
	 */
	public synchronized HttpConnection newNamedConnection(String alias) {
		String name = null;
		if( alias == null || alias.isEmpty() ) {
			do {
				name = "DEFAULT" + System.nanoTime();
			} while( connections.containsKey(name) );
		} else {
			name = alias;
			// A taken alias gets a nanoTime suffix, so the stored name can differ from the one
			// passed in.
			while( connections.containsKey(name) ) {
				name = alias + System.nanoTime();
			}
		}
		Logger.info("newConnection, alias = " + name);

		HttpConnection connection = HttpConnectionImpl.create(name, this);

		connections.put(name, connection);
		Logger.debug("%s connection has been added, Pool size = %d", name, connections.size());
		return connection;
	}
	
	/**
	 * Removes a connection from the pool.
	 * This method is called by {@link HttpConnectionImpl} on disconnection or on a failed request.
	 * @param alias a connection name
	 */
	void removeConnection(String alias) {
		Logger.info("CleanUp,  alias = " + alias);
		
		if( alias == null ) {
			Logger.warn("Fail to clean up, Invalid alias");
		} else {
			if( connections.remove(alias) != null ) {
				Logger.info("CleanUp %s from conntionPool, PoolSize = %d", alias, connections.size());
			} else {
				Logger.debug("Fail to cleanUp %s from connectionPool. %s has already removed.", alias, alias);
			}
		}
	}

	/**
	 * Finalize all connection within connection pool.
	 * @return true if all connection in the pool has shutdown.
	 */
	public boolean cancelAll() {
		Logger.info("CancelAll");
		
		boolean isCompleted = false;
		if( connections.isEmpty() ) {
			isCompleted = true;
		} else {
			// Each disconnect() removes its own entry during this loop. The ConcurrentHashMap key
			// view tolerates that without ConcurrentModificationException.
			for( String alias : ((AbstractMap<String, HttpConnection>) connections).keySet() ) {
				// This may be null if another thread removed the entry after its key was seen.
				HttpConnection connection = connections.get(alias);
				if( connection != null ) {
					connection.disconnect();
				}
			}
			// Connections added during the loop can leave the map non-empty, so success is checked
			// again rather than assumed.
			isCompleted = connections.isEmpty();
		}
		return isCompleted;
	}
}
