/*
 * A pooled connection that is also its own XAResource. Each transaction branch id maps to a
 * managed connection in the data source's sharedTransactions map, which is locked on the map
 * itself and shared by every instance over that data source. start creates or joins an entry, end
 * detaches the current pointer, prepare checks the connection is still open, and commit and
 * rollback remove the entry, finish the work and close the connection. txConnection points at the
 * current branch's connection and falls back to nonTxConnection once that branch ends.
 */
package com.dorbevel;

import com.dorbevel.sql.DriverManagerXADataSource;
import com.dorbevel.transaction.MarshallingXAException;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class XaPooledConnection extends PooledConnectionImpl implements XAConnection, XAResource {

	/*
	 * Do we run in auto commit mode outside of managed transactions
	 */
	public final static boolean nonTxAutoCommit = JavaEnvironment.getBooleanProperty("jdbc.nontx.autocommit", true);

	protected DriverManagerXADataSource dataSource;
	/**
	 * Stored by setTransactionTimeout and returned by getTransactionTimeout; nothing else in this
	 * class reads it.
	 */
	protected int transactionTimeout;

	protected String username;
	protected String password;

	protected Connection txConnection;
	protected Connection nonTxConnection;

	public XaPooledConnection(DriverManagerXADataSource ds, boolean needTX) throws SQLException {
		this(ds, null, null, needTX);
	}

	public XaPooledConnection(DriverManagerXADataSource ds, String user, String password, boolean needTX) throws SQLException {
		// The base class gets no physical connection; branch connections come from
		// dataSource.getManagedConnection in start.
		super(null);


		

		dataSource = ds;
		username = user;
		this.password = password;
	}

	/**
	 * An unknown xid gives XAER_INVAL and a closed connection gives an XAException, with the close
	 * trace printed for a DebugConnection. Otherwise it returns XA_OK without doing any work on
	 * the connection.
	 */
	public int prepare(Xid xid) throws XAException {
		synchronized (dataSource.sharedTransactions) {
			Connection conn = (Connection) dataSource.sharedTransactions.get(xid);
			if (conn == null)
				throw new XAException(XAException.XAER_INVAL);

			try {
				if (conn.isClosed()) {
					
					if (conn instanceof DebugConnection) {
						System.err.println("Accessing closed XA-sub connection, closed at:");
						if (((DebugConnection) conn).closeTrace != null)
							((DebugConnection) conn).closeTrace.printStackTrace();
					}
					throw new XAException("The connection was closed: "+conn);
				}
			} catch (SQLException e) {
				throw new MarshallingXAException("SQL Error: " + e.getMessage(), e);
			}
		}

		return XAResource.XA_OK;
	}

	public Xid[] recover(int flag) {
		// No in-doubt branches are ever reported.
		return new Xid[0];
	}

	public void rollback(Xid xid) throws XAException {
		Connection rollbackCon;
		synchronized (dataSource.sharedTransactions) {
			// The entry is removed under the lock, so only one of commit and rollback can claim a
			// given branch connection.
			rollbackCon = (Connection) dataSource.sharedTransactions.remove(xid);
		}

		if (rollbackCon == null)
			throw new XAException(XAException.XAER_INVAL);

		// If this resource's current connection is the rolled-back one, it falls back to the
		// non-transactional connection.
		if (txConnection == rollbackCon)
			txConnection = nonTxConnection;

		try {
			rollbackCon.rollback();
			rollbackCon.close();
		} catch (SQLException e) {
			// A failed rollback still closes the connection, and a close error here is dropped in
			// favour of XAER_RMFAIL.
			try {
				rollbackCon.close();
			} catch (SQLException ignored) {
				// the rollback failure is reported below
			}
			throw new MarshallingXAException(XAException.XAER_RMFAIL, e);
		}

		try {
			rollbackCon.close();
		} catch (SQLException e) {
			throw new MarshallingXAException("Error closing connection for this TX: " + e.getMessage(), e);
		}
	}

	public void start(Xid xid, int joinType) throws XAException {
		synchronized (dataSource.sharedTransactions) {
			Connection tmp = (Connection) dataSource.sharedTransactions.get(xid);
			
			// A known xid is reused only with TMJOIN. An unknown xid with TMJOIN is rejected;
			// otherwise a new managed connection is registered, so start(x, TMNOFLAGS) followed by
			// start(x, TMJOIN) on the same data source shares one connection.
			if (tmp != null) {
				if (joinType != XAResource.TMJOIN)
					throw new XAException("Was already aware of the transaction and did not get a TMJOIN flag in the .start(...) call");

				txConnection = tmp;
				return;
			}
		}

		if (joinType == XAResource.TMJOIN)
			throw new XAException("Attempt to join unknown (unesistant for this resource) transaction: " + xid);

		try {
			txConnection = dataSource.getManagedConnection(username, password);

			synchronized (dataSource.sharedTransactions) {
				dataSource.sharedTransactions.put(xid, txConnection);
			}
		} catch (SQLException e) {
			throw new MarshallingXAException("SQL Error: " + e.getMessage(), e);
		}
	}

	public boolean setTransactionTimeout(int s) {
		transactionTimeout = s;
		return true;
	}

	public boolean isSameRM(XAResource res) {
		if (!(res instanceof XaPooledConnection))
			return false;

		// Resources count as the same when their data sources are equal, which lets a join reach
		// the shared map entry.
		return ((XaPooledConnection)res).dataSource.equals(dataSource);
	}

	public int getTransactionTimeout() {
		return transactionTimeout;
	}

	public void commit(Xid xid, boolean onePhase) throws XAException {
		Connection commitCon;
		synchronized (dataSource.sharedTransactions) {
			commitCon = (Connection) dataSource.sharedTransactions.remove(xid);
			// An unknown xid is rejected while the lock is still held, before the current pointer
			// is touched.
			if (commitCon == null)
				throw new XAException("Unknown Xid: " + xid);
		}

		if (txConnection == commitCon)
			txConnection = nonTxConnection;

		try {
			try {
				commitCon.commit();
			} catch (SQLException e) {
				throw new XAException(XAException.XAER_RMFAIL);
			}
		} catch (Throwable t) {
			// release the connection before passing the failure on
			try {
				commitCon.close();
			} catch (SQLException e) {
				throw new MarshallingXAException("Error closing connection for this TX: " + e.getMessage(), e);
			}
			throw t;
		}

		try {
			commitCon.close();
		} catch (SQLException e) {
			throw new MarshallingXAException("Error closing connection for this TX: " + e.getMessage(), e);
		}
	}

	public void end(Xid xid, int flags) throws XAException {
		synchronized (dataSource.sharedTransactions) {
			// The entry stays in the map for prepare, commit or rollback; only the current pointer
			// is detached below.
			connection = (Connection) dataSource.sharedTransactions.get(xid);
			if (connection == null)
				throw new XAException("Unknown Xid: " + xid);
		}

		if (txConnection == connection)
			txConnection = nonTxConnection;
	}

	public void forget(Xid xid) {
		// nothing to do
	}

	public XAResource getXAResource() {
		return this;
	}

 	public void close() throws SQLException {
		if (closed)
			return;
		
		try {
			// The finally block closes nonTxConnection and clears it even when the base close
			// throws.
			super.close();
		} finally {
			closed = true;

			if (nonTxConnection != null) {
				try {
					nonTxConnection.close();
				} finally {
					nonTxConnection = null;
				}
			}
		}
	}

	public String toString() {
		return new StringBuffer().append("XA ").append(dataSource).toString();
	}

	/**
	 * Drops the branch pointer and closes the non-transactional connection; the base release runs
	 * in finally, so listeners are notified even if that close throws.
	 */
	synchronized void releaseHandle() throws SQLException {
		try {
			txConnection = null;

			if (nonTxConnection != null) {
				try {
					nonTxConnection.close();
				} finally {
					nonTxConnection = null;
				}
			}	
		} finally {
			super.releaseHandle();
		}
	}

	/**
	 * Handles are LogicalXAConnection objects tied to this resource and the handle number.
	 */
	protected Connection createHandle(int hid) {
		return new LogicalXAConnection(this, hid);
	}
}
