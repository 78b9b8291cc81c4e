/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): runs a query and hands its
 * rows one by one to wrapper fields. The rows are read at once, so the statement is free after
 * open. */
package hr.fer.zpm.db.wrapper;

import hr.fer.zpm.db.util.DatabaseToolkit;
import hr.fer.zpm.db.util.DbManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class DbCursor {

	private final Connection connection;
	private final List rows = new ArrayList();
	private WrapperField[] fields;
	private int next;

	public DbCursor() {
		this(DbManager.getDefaultToolkit(), DbManager.getDefaultConnection());
	}

	public DbCursor(DatabaseToolkit toolkit, Connection connection) {
		this.connection = connection;
	}

	public void open(DbPreparedStatement statement, WrapperField[] fields) throws SQLException {
		read(statement.getStatement().executeQuery(), fields);
	}

	public void openAndRelease(String sql, WrapperField[] fields) throws SQLException {
		Statement statement = connection.createStatement();
		try {
			read(statement.executeQuery(DbManager.nativeSQL(sql)), fields);
		} finally {
			statement.close();
		}
	}

	private void read(ResultSet rs, WrapperField[] fields) throws SQLException {
		this.fields = fields;
		rows.clear();
		next = 0;
		try {
			while (rs.next()) {
				Object[] row = new Object[fields.length];
				for (int i = 0; i < row.length; i++) {
					row[i] = rs.getObject(i + 1);
				}
				rows.add(row);
			}
		} finally {
			rs.close();
		}
	}

	/** Puts the next row into the fields; false when there are no more. */
	public boolean fetchNext() {
		if (next >= rows.size()) {
			return false;
		}
		Object[] row = (Object[]) rows.get(next++);
		for (int i = 0; i < row.length; i++) {
			fields[i].setValue(row[i]);
		}
		return true;
	}
}
