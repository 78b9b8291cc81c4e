/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): the definition of a
 * database table, as row wrappers use it: columns, primary key and foreign keys. */
package hr.fer.zpm.db.table;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Table {

	public static class Column {
		public final String name;
		public final int type;
		public final boolean notNull;

		Column(String name, int type, boolean notNull) {
			this.name = name;
			this.type = type;
			this.notNull = notNull;
		}
	}

	public static class ForeignKey {
		public final String[] columns;
		public final String refTable;
		public final String[] refColumns;

		ForeignKey(String[] columns, String refTable, String[] refColumns) {
			this.columns = columns;
			this.refTable = refTable;
			this.refColumns = refColumns;
		}
	}

	private final String name;
	private final List columns = new ArrayList();
	private String[] primaryKey = new String[0];
	private final Map foreignKeys = new HashMap();

	public Table(String name) {
		this.name = name;
	}

	/** type is one of java.sql.Types CHAR, INTEGER, SMALLINT and DATE. */
	protected void addColumn(String column, int type, boolean notNull) {
		columns.add(new Column(column, type, notNull));
	}

	protected void addColumn(String column, boolean notNull) {
		addColumn(column, Types.CHAR, notNull);
	}

	protected void setPrimaryKey(String[] primaryKey) {
		this.primaryKey = primaryKey;
	}

	protected void addForeignKey(String fkName, String[] columns, String refTable, String[] refColumns) {
		foreignKeys.put(fkName, new ForeignKey(columns, refTable, refColumns));
	}

	public String getName() {
		return name;
	}

	public List getColumns() {
		return columns;
	}

	public String[] getPrimaryKey() {
		return primaryKey;
	}

	public ForeignKey getForeignKey(String fkName) {
		return (ForeignKey) foreignKeys.get(fkName);
	}
}
