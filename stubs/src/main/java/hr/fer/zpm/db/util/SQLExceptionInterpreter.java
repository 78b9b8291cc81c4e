/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): turns a database error into
 * a message for the user. */
package hr.fer.zpm.db.util;

import java.sql.SQLException;

public interface SQLExceptionInterpreter {

	String interpret(SQLException e);
}
