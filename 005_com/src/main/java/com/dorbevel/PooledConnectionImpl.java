/*
 * Wraps one physical connection and hands out at most one logical handle at a time. handleState is
 * 0 before the first handle, the handle number while a handle is out, -1 after the handle is
 * released, and -2 after close or failure. releaseHandle and markFailed notify the registered
 * ConnectionEventListeners; the first listener is kept in a field and any others in a list.
 * Subclasses choose the handle type by overriding createHandle.
 */
package com.dorbevel;

import com.dorbevel.sql.DriverManagerDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

public class PooledConnectionImpl implements PooledConnection {

	protected List extraListeners;
	protected ConnectionEventListener listener;

	protected Connection connection;

	protected boolean closed;

	protected int handleState;

	/**
	 * Increments once per handle, so the first handle gets number 1 and the next one gets 2.
	 */
	protected int handleCounter;



	public PooledConnectionImpl(Connection conn) {
		connection = conn;
	}

	public synchronized void addConnectionEventListener(ConnectionEventListener listener) {

		if (this.listener == null)
			this.listener = listener;
		else {
			// A listener that is already registered, as primary or extra, is not added again.
			if (this.listener == listener)
				return;
			else if (extraListeners == null)
				extraListeners = new ArrayList();
			else if (extraListeners.contains(listener))
				return;

			extraListeners.add(listener);
		}
	}

	public synchronized void removeConnectionEventListener(ConnectionEventListener listener) {

		// When the primary listener is removed, the first extra listener takes its place; the
		// listener is then also removed from the extra list.
		if (this.listener != null && this.listener.equals(listener)) {
			
			if (extraListeners == null || extraListeners.isEmpty())
				this.listener = null;
			else
				this.listener = (ConnectionEventListener) extraListeners.remove(0);
			
		}

		if (extraListeners == null)
			return;

		extraListeners.remove(listener);
	}


	public synchronized Connection getConnection() throws SQLException {


		// A second request while a handle is out is an InternalError, not an SQLException; after a
		// release (-1) a new handle is allowed.
		if (handleState > 0)
			throw new InternalError("getConnection() called twice");

		if (closed)
			throw new SQLException("Connection was closed");

		handleState = ++handleCounter;

		Connection h = createHandle(handleState);
		
		// When debug is on, the handle is wrapped in a DebugConnection, which is what the caller
		// receives.
		if (DriverManagerDataSource.debugEnabled)
			return new DebugConnection(h, true);
		
		return h;
	}

	public synchronized void close() throws SQLException {
		if (closed)
			return;
		
		try {
			closed = true;
			// -2 makes any later releaseHandle return without firing an event.
			handleState = -2;

			if (connection != null)
				connection.close();
		} finally {
			// The reference is cleared even if close throws, so toString then reports a closed
			// pooled connection.
			connection = null;
		}
	}

	synchronized void releaseHandle() throws SQLException {

		// Negative states return at once, so releasing twice or after close fires no second closed
		// event.
		if (handleState < 0)
			return;

		handleState = -1;

		fireConnectionClosed();
	}

	synchronized void markFailed(SQLException e) throws SQLException {

		closed = true;
		// The error event is sent only while a handle is out; in every case the connection ends up
		// closed with state -2.
		if (handleState > 0) {
			handleState = -2;
			fireConnectionError(e);
		} else
			handleState = -2;
	}

	public synchronized void fireConnectionClosed() {

		if (listener != null)
			listener.connectionClosed(new ConnectionEvent(this));

		if (extraListeners != null) {
			// Iterates over a copy so that listeners can add or remove listeners during
			// notification.
			Iterator i = new ArrayList(extraListeners).iterator();
			while (i.hasNext())
				((ConnectionEventListener) i.next()).connectionClosed(new ConnectionEvent(this));
		}
	}

	public void fireConnectionError(SQLException exc) {
		if (listener != null)
			listener.connectionErrorOccurred(new ConnectionEvent(this, exc));

		if (extraListeners != null) {
			Iterator i = new ArrayList(extraListeners).iterator();
			while (i.hasNext())
				((ConnectionEventListener) i.next()).connectionErrorOccurred(new ConnectionEvent(this, exc));
		}
	}

	public String toString() {
		if(connection == null) 
			return "Closed pooled connection";
		return new StringBuffer().append("Pooled ").append(connection).toString();
	}

	protected Connection createHandle(int hid) {
		return new PooledConnectionHandle2(this, hid);
	}

  /**
   * Statement events are not supported; both methods ignore their listener.
   */
  public void addStatementEventListener(StatementEventListener listener) {

  }

  public void removeStatementEventListener(StatementEventListener listener) {

  }

}
