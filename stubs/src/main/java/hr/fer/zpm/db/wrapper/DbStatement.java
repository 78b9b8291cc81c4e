/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): one-off statements on the
 * default connection, closed when done. */
package hr.fer.zpm.db.wrapper;

import hr.fer.zpm.db.util.DbManager;

import java.sql.SQLException;

public class DbStatement {

	/** Reads the first row into the fields; false when there is none. */
	public static boolean executeSelectIntoAndRelease(String sql, WrapperField[] fields) throws SQLException {
		DbCursor cursor = new DbCursor();
		cursor.openAndRelease(sql, fields);
		return cursor.fetchNext();
	}

	/** Runs a statement that may also return rows, as a procedure call does; gives the update count. */
	public static int executeUpdateAndRelease(String sql) throws SQLException {
		java.sql.Statement statement = DbManager.getDefaultConnection().createStatement();
		try {
			statement.execute(DbManager.nativeSQL(sql));
			return Math.max(statement.getUpdateCount(), 0);
		} finally {
			statement.close();
		}
	}
}
