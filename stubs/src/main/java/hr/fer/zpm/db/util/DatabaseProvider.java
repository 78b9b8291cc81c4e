/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): what differs from one
 * database product to another. */
package hr.fer.zpm.db.util;

import java.sql.Connection;
import java.sql.SQLException;

public interface DatabaseProvider {

	/** The given SQL in the form that the database behind the connection runs. */
	String nativeSQL(String sql);

	void setIsolationToDirtyRead(Connection connection) throws SQLException;

	void additionalAuth(Connection connection, int mode, Object data) throws SQLException;
}
