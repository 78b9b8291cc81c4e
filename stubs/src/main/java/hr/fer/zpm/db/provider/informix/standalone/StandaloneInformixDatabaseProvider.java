/* Stand-in for the outside framework hr.fer.zpm (no registry serves it). The code is written for
 * Informix and runs on PostgreSQL here: the SQL is passed on as it is, except the Informix call form
 * "EXECUTE PROCEDURE name(...)", which becomes "SELECT * FROM name(...)". */
package hr.fer.zpm.db.provider.informix.standalone;

import hr.fer.zpm.db.util.DatabaseProvider;

import java.sql.Connection;
import java.sql.SQLException;

public class StandaloneInformixDatabaseProvider implements DatabaseProvider {

	public String nativeSQL(String sql) {
		return sql.replaceFirst("^\\s*(?i:EXECUTE\\s+PROCEDURE)\\s+", "SELECT * FROM ");
	}

	/** PostgreSQL reads no uncommitted data; its lowest level reads what is committed. */
	public void setIsolationToDirtyRead(Connection connection) throws SQLException {
		connection.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
	}

	/** Informix servers may ask for a further step after login; PostgreSQL has none. */
	public void additionalAuth(Connection connection, int mode, Object data) throws SQLException {
	}
}
