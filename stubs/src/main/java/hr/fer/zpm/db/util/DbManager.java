/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): the process-wide default
 * toolkit and connection. */
package hr.fer.zpm.db.util;

import java.sql.Connection;
import java.sql.SQLException;

public class DbManager {

	private static DatabaseToolkit defaultToolkit;
	private static Connection defaultConnection;

	public static DatabaseToolkit getDefaultToolkit() {
		return defaultToolkit;
	}

	public static void setDefaultToolkit(DatabaseToolkit toolkit) {
		defaultToolkit = toolkit;
	}

	public static Connection getDefaultConnection() {
		return defaultConnection;
	}

	public static void setDefaultConnection(Connection connection) {
		defaultConnection = connection;
	}

	public static String interpret(SQLException e) {
		return defaultToolkit == null ? e.getMessage() : defaultToolkit.getInterpreter().interpret(e);
	}

	/** The SQL as the default toolkit's database runs it. */
	public static String nativeSQL(String sql) {
		return defaultToolkit == null ? sql : defaultToolkit.getDatabaseProvider().nativeSQL(sql);
	}
}
