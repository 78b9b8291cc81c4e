/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): the database's own message,
 * with its SQL state. */
package hr.fer.zpm.db.provider.informix.standalone;

import hr.fer.zpm.db.util.SQLExceptionInterpreter;

import java.sql.SQLException;

public class StandaloneInformixExceptionInterpreter implements SQLExceptionInterpreter {

	public String interpret(SQLException e) {
		return e.getMessage() + (e.getSQLState() == null ? "" : " (" + e.getSQLState() + ")");
	}
}
