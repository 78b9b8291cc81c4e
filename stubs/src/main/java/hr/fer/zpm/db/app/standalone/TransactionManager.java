/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): transactions on the default
 * connection. When reconnecting is on, a transaction that finds the connection lost has the handler
 * open it again first. */
package hr.fer.zpm.db.app.standalone;

import hr.fer.zpm.db.util.DbManager;

import java.sql.Connection;
import java.sql.SQLException;

public class TransactionManager {

	private static final TransactionManager instance = new TransactionManager();

	private TransactionHandler transactionHandler;
	private boolean reconnecting;

	public static TransactionManager getInstance() {
		return instance;
	}

	public void setTransactionHandler(TransactionHandler handler) {
		transactionHandler = handler;
	}

	public void setReconnecting(boolean reconnecting) {
		this.reconnecting = reconnecting;
	}

	public void begin() throws SQLException {
		Connection c = DbManager.getDefaultConnection();
		if (reconnecting && transactionHandler != null && (c == null || !c.isValid(5))) {
			transactionHandler.reconnect();
			c = DbManager.getDefaultConnection();
		}
		c.setAutoCommit(false);
	}

	public void commit() throws SQLException {
		Connection c = DbManager.getDefaultConnection();
		c.commit();
		c.setAutoCommit(true);
	}

	public void rollback() {
		try {
			Connection c = DbManager.getDefaultConnection();
			c.rollback();
			c.setAutoCommit(true);
		} catch (SQLException e) {
			org.apache.log4j.Logger.getLogger(TransactionManager.class).warn("Rollback failed; e=" + e);
		}
	}
}
