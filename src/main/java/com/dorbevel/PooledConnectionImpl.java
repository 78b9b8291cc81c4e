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

/**
 * Hands out one logical handle at a time over a single physical connection. Listeners hear when
 * that handle is released or fails.
 */
public class PooledConnectionImpl implements PooledConnection
{
	protected List<ConnectionEventListener> extraListeners;
	protected ConnectionEventListener eventListener;
	protected Connection physicalConnection;
	protected boolean closed;
	/**
	 * 0 means no handle has been handed out yet and a positive value is the id of the live handle.
	 * -1 means the last handle was released, and -2 means closed or failed.
	 */
	protected int activeHandleId;
	/**
	 * Grows by one per handle, so every handle gets a new id: the first is 1, the next 2, and so
	 * on.
	 */
	protected int handleCounter;

	public PooledConnectionImpl(Connection physicalConnection)
	{
		this.physicalConnection = physicalConnection;
	}
	
	/**
	 * The first listener goes into eventListener, later ones into extraListeners. A listener
	 * already in either place is not added again.
	 */
	synchronized public void addConnectionEventListener(ConnectionEventListener listener)
	{
		if (eventListener == null)
		{
			//Fall 1: Kein EventListener da, also eingetragen und fertig.
			eventListener = listener;
			return;
		}
		else
		if (eventListener == listener)
		{
			//Fall 2: Listener schon drin. Einmal reicht.
			return;
		}
		else
		{
			//Fall 3: Ein weiterer, anderer Listener
			if (extraListeners == null)
			{
				//Fall 3.1: Erste Erweiterung, also ganz frisch reintragen
				extraListeners = new ArrayList<>();
			}
			else
			if (extraListeners.contains(listener))
			{
				//Fall 3.2, Extra-Listener schon da. Ok, dann nix tun.
				return;
			}

			//Extra-listener ist noch nicht da. Dann mal reintragen!
			extraListeners.add(listener);
		}
	}

	/**
	 * When the primary listener is removed, the oldest extra listener takes its place.
	 * Notification order stays the same as the order in which listeners were added.
	 */
	synchronized public void removeConnectionEventListener(ConnectionEventListener listener)
	{
		if (eventListener != null && eventListener.equals(listener))
		{
			//Fall 1: Das ist der primary listener:
			
			if (extraListeners != null && !extraListeners.isEmpty())
			{
				//Fall 1.1: Es gibt noch extra-listener, also einen davon nach oben pushen
				eventListener = extraListeners.remove(0);
			}
			else
			{
				//Fall 1.2: KEIN Extra-Listener, also komplett loeschen
				eventListener = null;
			}
		}

		//Listener aus Extras loeschen, ignoriert sonst einfach.
		if (extraListeners == null) return;
		
		extraListeners.remove(listener);
	}

	synchronized public Connection getConnection()
            throws SQLException
	{
		// The live-handle check runs before the closed check. A second call while a handle is out
		// is therefore a programming error, not a closed connection.
		if (activeHandleId > 0) throw new InternalError("getConnection() called twice");
		if (closed) throw new SQLException("Connection was closed");

		// The id is set before the handle is built, so createHandle() sees it as the active id.
		activeHandleId = ++handleCounter;
		Connection handle = createHandle(activeHandleId);
		if (DriverManagerDataSource.debug)
			return new DebugConnection(handle, true);
		else
			return handle;
	}

	synchronized public void close() throws SQLException
	{
		if (closed && physicalConnection == null)
		{
			//Mark: if closed and the physical connection is released, then do nothing.
			return;
		}
		
		// closed and -2 are set before the physical close. If that close throws, this object still
		// counts as closed and the reference is dropped anyway.
		try
		{
			closed = true;
			activeHandleId = -2; //to mark closed connections

			//then actually close the physical connection						
			if (physicalConnection != null) physicalConnection.close();
		}
		finally
		{
			//clear physical connection
			physicalConnection = null;
		}
	}

	/**
	 * A negative id means already released, closed or failed. Returning early stops
	 * connectionClosed from reaching the listeners twice for one handle.
	 */
	synchronized void releaseHandle() throws SQLException
	{
		if (activeHandleId < 0) return;
		activeHandleId = -1;
		fireConnectionClosed();
	}

	/**
	 * The connection is always marked closed. Listeners hear about the error only when a handle
	 * was live at the time.
	 */
	synchronized void markFailed(SQLException e) throws SQLException
	{
		closed = true;
		if (activeHandleId > 0)
		{
			activeHandleId = -2;
			fireConnectionError(e);
		}
		else
		{
			activeHandleId = -2;
		}
	}

	/**
	 * The primary listener hears first, then the extra listeners in the order they were added.
	 */
	synchronized public void fireConnectionClosed()
	{
		if (eventListener != null)
		{
			eventListener.connectionClosed(new ConnectionEvent(this));
		}

		if (extraListeners != null)
		{
			//Kopie anlegen, damit es keine problem mit neuen Listenern gibt. Neue Listener werden also dieses event nicht mehr erhalten.				
			Iterator<ConnectionEventListener> it = new ArrayList<>(extraListeners).iterator();
			while (it.hasNext())
			{
				ConnectionEventListener listener = it.next();
				listener.connectionClosed(new ConnectionEvent(this));
			}
		}
	}

	public void fireConnectionError(SQLException ex)
	{
		if (eventListener != null)
		{
			ConnectionEventListener listener;
			listener = eventListener;
			listener.connectionErrorOccurred(new ConnectionEvent(this, ex));
		}
		
		if (extraListeners != null)
		{			
			//Kopie anlegen, damit es keine problem mit neuen Listenern gibt. Neue Listener werden also dieses event nicht mehr erhalten.				
			Iterator<ConnectionEventListener> it = new ArrayList<>(extraListeners).iterator();
			while (it.hasNext())
			{
				ConnectionEventListener listener = it.next();
				listener.connectionErrorOccurred(new ConnectionEvent(this, ex));
			}
		}
	}

	@Override
	public String toString()
	{
		if (physicalConnection == null)
		{
			return "Closed pooled connection";
		}
		else
		{
			return new StringBuffer("Pooled ").append(physicalConnection).toString();
		}
	}

	/**
	 * Subclasses can override this to supply another handle type. Each handle gets its own id from
	 * getConnection().
	 */
	protected Connection createHandle(int handleId)
	{
		return new CacheAwareConnection(this, handleId);
	}

	@Override
    public void addStatementEventListener(StatementEventListener listener)
    {
	}

	@Override
    public void removeStatementEventListener(StatementEventListener listener)
    {
	}
}
