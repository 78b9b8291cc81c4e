/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): a prepared statement on the
 * default connection, with parameters and results in wrapper fields. */
package hr.fer.zpm.db.wrapper;

import hr.fer.zpm.db.util.DbManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DbPreparedStatement {

	private PreparedStatement statement;

	/** Prepares the SQL, closing what was prepared before. */
	public void prepareStatement(String sql) throws SQLException {
		close();
		statement = DbManager.getDefaultConnection().prepareStatement(DbManager.nativeSQL(sql));
	}

	public void setValueFromWrapperField(int index, WrapperField field) throws SQLException {
		field.bind(statement, index);
	}

	/** Reads the first row into the fields; false when there is none. */
	public boolean executeSelectInto(WrapperField[] fields) throws SQLException {
		ResultSet rs = statement.executeQuery();
		try {
			if (!rs.next()) {
				return false;
			}
			for (int i = 0; i < fields.length; i++) {
				fields[i].read(rs, i + 1);
			}
			return true;
		} finally {
			rs.close();
		}
	}

	PreparedStatement getStatement() {
		return statement;
	}

	public void close() throws SQLException {
		if (statement != null) {
			statement.close();
			statement = null;
		}
	}
}
