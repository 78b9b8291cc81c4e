/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): one row of a table, with a
 * field for each column and the rows of parent tables that its foreign keys point to. setTable makes
 * the column fields and puts each into the subclass's public field of the same name. SQL that it
 * makes takes every value as a parameter. */
package hr.fer.zpm.db.wrapper;

import hr.fer.zpm.db.table.Table;
import hr.fer.zpm.db.util.DatabaseToolkit;
import hr.fer.zpm.db.util.DbManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RowWrapper {

	protected String name;
	protected Table table;
	protected Connection connection;
	protected RowWrapper childWrapper;
	protected QBEManager qbeManager;
	protected boolean modRecording;
	protected String orderBy = "";

	private final List wrapperFields = new ArrayList();
	private final List columnFields = new ArrayList();
	private final List parentWrappers = new ArrayList();
	private final Map parentKeys = new HashMap();
	private Object[] savedPrimKey;

	public RowWrapper(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Table getTable() {
		return table;
	}

	public void setDatabaseToolkitAndConnection(DatabaseToolkit toolkit, Connection connection) {
		this.connection = connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
		for (int i = 0; i < parentWrappers.size(); i++) {
			((RowWrapper) parentWrappers.get(i)).setConnection(connection);
		}
	}

	/** The wrapper's own connection, or the default one when it has none. */
	public Connection getConnection() {
		return connection != null ? connection : DbManager.getDefaultConnection();
	}

	public void setChildWrapper(RowWrapper childWrapper) {
		this.childWrapper = childWrapper;
	}

	/** The names of the wrappers from the root down to this one, such as "/printer/printServer". */
	public String getPath() {
		return (childWrapper == null ? "" : childWrapper.getPath()) + "/" + name;
	}

	public void setTable(Table table) {
		this.table = table;
		List columns = table.getColumns();
		for (int i = 0; i < columns.size(); i++) {
			Table.Column c = (Table.Column) columns.get(i);
			WrapperField f;
			if (c.type == Types.INTEGER) {
				f = new IntegerField(this, c.name);
			} else if (c.type == Types.SMALLINT) {
				f = new SmallintField(this, c.name);
			} else if (c.type == Types.DATE) {
				f = new DateField(this, c.name);
			} else {
				f = new CharField(this, c.name, "", "", 0, 0, !c.notNull, false);
			}
			addWrapperField(f);
			columnFields.add(f);
			try {
				getClass().getField(c.name).set(this, f);
			} catch (NoSuchFieldException e) {
				// the subclass does not name this column
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e.toString());
			}
		}
	}

	public void addWrapperField(WrapperField field) {
		wrapperFields.add(field);
	}

	public List getWrapperFields() {
		return wrapperFields;
	}

	/** The fields of the table's columns, in column order. */
	public List getColumnFields() {
		return columnFields;
	}

	public WrapperField getField(String column) {
		for (int i = 0; i < columnFields.size(); i++) {
			WrapperField f = (WrapperField) columnFields.get(i);
			if (f.getName().equalsIgnoreCase(column)) {
				return f;
			}
		}
		return null;
	}

	public boolean isNotNull(WrapperField field) {
		int i = columnFields.indexOf(field);
		return i >= 0 && ((Table.Column) table.getColumns().get(i)).notNull;
	}

	/** Whether the parent wrapper named parentName is built; see RowWrapperExpandConstraint. */
	public boolean continueExpand(String parentName, RowWrapperExpandConstraint constraint) {
		String path = getPath() + "/" + parentName;
		if (constraint != null) {
			return constraint.allows(path);
		}
		return path.split("/").length <= 4;
	}

	public void addParentWrapper(RowWrapper parent, String foreignKey) {
		parentWrappers.add(parent);
		parentKeys.put(parent, foreignKey);
	}

	public List getParentWrappers() {
		return parentWrappers;
	}

	/** Checks that the table has each foreign key that a parent wrapper was added with. */
	public void setReferences() {
		for (int i = 0; i < parentWrappers.size(); i++) {
			if (foreignKey((RowWrapper) parentWrappers.get(i)) == null) {
				throw new IllegalStateException("No foreign key " + parentKeys.get(parentWrappers.get(i)) + " in " + table.getName());
			}
		}
	}

	Table.ForeignKey foreignKey(RowWrapper parent) {
		return table.getForeignKey((String) parentKeys.get(parent));
	}

	public void setQBEManager(QBEManager qbeManager) {
		this.qbeManager = qbeManager;
	}

	public QBEManager getQBEManager() {
		return qbeManager;
	}

	public void setDefaultOrderBy() {
		orderBy = join(table.getPrimaryKey(), ", ", "");
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setModRecording(boolean modRecording) {
		this.modRecording = modRecording;
	}

	/** Whether what a form enters into a parent wrapper's fields is kept for saving. */
	public boolean isModRecording() {
		return modRecording;
	}

	public Object[] getPrimKeyValues() {
		String[] pk = table.getPrimaryKey();
		Object[] values = new Object[pk.length];
		for (int i = 0; i < pk.length; i++) {
			values[i] = getField(pk[i]).getValue();
		}
		return values;
	}

	public void setPrimKeyWithoutClear(Object[] values) {
		String[] pk = table.getPrimaryKey();
		for (int i = 0; i < pk.length; i++) {
			getField(pk[i]).setValue(values[i]);
		}
	}

	/** Remembers the primary key of the row as read, which update and delete look for. */
	public void savePrimKey() {
		savedPrimKey = getPrimKeyValues();
	}

	public void clear() {
		for (int i = 0; i < wrapperFields.size(); i++) {
			((WrapperField) wrapperFields.get(i)).setValue(null);
		}
		for (int i = 0; i < parentWrappers.size(); i++) {
			((RowWrapper) parentWrappers.get(i)).clear();
		}
	}

	public boolean alreadyExists() throws SQLException {
		String[] pk = table.getPrimaryKey();
		List rows = query("SELECT COUNT(*) FROM " + table.getName() + " WHERE " + join(pk, " = ? AND ", " = ?"),
				Arrays.asList(getPrimKeyValues()), 1);
		return ((Number) ((Object[]) rows.get(0))[0]).intValue() > 0;
	}

	/** Reads the columns of the row with this primary key, then its parents' rows. */
	public void fetchRest() throws SQLException {
		String[] pk = table.getPrimaryKey();
		List rows = query("SELECT " + join(columnNames(), ", ", "") + " FROM " + table.getName() + " WHERE "
				+ join(pk, " = ? AND ", " = ?"), Arrays.asList(getPrimKeyValues()), columnFields.size());
		if (!rows.isEmpty()) {
			Object[] row = (Object[]) rows.get(0);
			for (int i = 0; i < row.length; i++) {
				((WrapperField) columnFields.get(i)).setValue(row[i]);
			}
			savePrimKey();
		}
		for (int i = 0; i < parentWrappers.size(); i++) {
			RowWrapper parent = (RowWrapper) parentWrappers.get(i);
			Table.ForeignKey fk = foreignKey(parent);
			boolean isNull = false;
			for (int j = 0; j < fk.columns.length; j++) {
				parent.getField(fk.refColumns[j]).setValue(getField(fk.columns[j]).getValue());
				isNull |= getField(fk.columns[j]).isNull();
			}
			if (!isNull) {
				parent.fetchRest();
			}
		}
		fillUnboundWrapperFields();
	}

	public void insert() throws SQLException {
		List names = new ArrayList();
		List values = new ArrayList();
		for (int i = 0; i < columnFields.size(); i++) {
			WrapperField f = (WrapperField) columnFields.get(i);
			if (!f.isNull()) {
				names.add(f.getName());
				values.add(f.getValue());
			}
		}
		String[] cols = (String[]) names.toArray(new String[0]);
		String marks = join(cols, ", ", "").replaceAll("[^, ]+", "?");
		execute("INSERT INTO " + table.getName() + " (" + join(cols, ", ", "") + ") VALUES (" + marks + ")", values);
		savePrimKey();
	}

	/** Writes every column of the row read last (or inserted); gives the number of rows changed. */
	public int update() throws SQLException {
		String[] pk = table.getPrimaryKey();
		List values = new ArrayList();
		for (int i = 0; i < columnFields.size(); i++) {
			values.add(((WrapperField) columnFields.get(i)).getValue());
		}
		values.addAll(Arrays.asList(savedPrimKey != null ? savedPrimKey : getPrimKeyValues()));
		int count = execute("UPDATE " + table.getName() + " SET " + join(columnNames(), " = ?, ", " = ?")
				+ " WHERE " + join(pk, " = ? AND ", " = ?"), values);
		savePrimKey();
		return count;
	}

	public int delete() throws SQLException {
		String[] pk = table.getPrimaryKey();
		return execute("DELETE FROM " + table.getName() + " WHERE " + join(pk, " = ? AND ", " = ?"),
				Arrays.asList(savedPrimKey != null ? savedPrimKey : getPrimKeyValues()));
	}

	/** Refuses a value of field for which the table that its foreign key points to has no row. */
	public void checkRefInt(WrapperField field) throws SQLException {
		if (field.isNull()) {
			return;
		}
		for (int i = 0; i < parentWrappers.size(); i++) {
			Table.ForeignKey fk = foreignKey((RowWrapper) parentWrappers.get(i));
			if (fk.columns.length == 1 && fk.columns[0].equalsIgnoreCase(field.getName())) {
				List rows = query("SELECT COUNT(*) FROM " + fk.refTable + " WHERE " + fk.refColumns[0] + " = ?",
						Arrays.asList(new Object[] {field.getValue()}), 1);
				if (((Number) ((Object[]) rows.get(0))[0]).intValue() == 0) {
					throw new SQLException("Vrijednost " + field.getString() + " ne postoji u tablici " + fk.refTable);
				}
			}
		}
	}

	public String getWrapperTree() {
		StringBuffer sb = new StringBuffer(getPath() + "\n");
		for (int i = 0; i < parentWrappers.size(); i++) {
			sb.append(((RowWrapper) parentWrappers.get(i)).getWrapperTree());
		}
		return sb.toString();
	}

	/** Fills the fields that no column holds, after a row is read. */
	public void fillUnboundWrapperFields() throws SQLException {
	}

	/**
	 * The SELECT that reads the columns of the given wrappers, this one first: each further wrapper
	 * is joined to the one before it in the list that holds it as a parent.
	 */
	public String select(List wrappers) {
		StringBuffer cols = new StringBuffer();
		StringBuffer from = new StringBuffer(table.getName() + " a0");
		for (int w = 0; w < wrappers.size(); w++) {
			RowWrapper rw = (RowWrapper) wrappers.get(w);
			String[] names = rw.columnNames();
			for (int i = 0; i < names.length; i++) {
				cols.append(cols.length() == 0 ? "" : ", ").append("a" + w + "." + names[i]);
			}
			int c = wrappers.indexOf(rw.childWrapper);
			if (w > 0 && c >= 0) {
				from.append(" LEFT JOIN " + rw.table.getName() + " a" + w + " ON " + rw.childWrapper.joinCondition(rw, "a" + c, "a" + w));
			}
		}
		return "SELECT " + cols + " FROM " + from;
	}

	/** The condition that joins this wrapper's row (alias) to the parent's row (parentAlias). */
	public String joinCondition(RowWrapper parent, String alias, String parentAlias) {
		Table.ForeignKey fk = foreignKey(parent);
		StringBuffer sb = new StringBuffer();
		for (int j = 0; j < fk.columns.length; j++) {
			sb.append((j > 0 ? " AND " : "") + parentAlias + "." + fk.refColumns[j] + " = " + alias + "." + fk.columns[j]);
		}
		return sb.toString();
	}

	String[] columnNames() {
		String[] names = new String[columnFields.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = ((WrapperField) columnFields.get(i)).getName();
		}
		return names;
	}

	/** Runs a query with the given parameters and gives its rows, each an array of width values. */
	public List query(String sql, List params, int width) throws SQLException {
		PreparedStatement ps = getConnection().prepareStatement(sql);
		try {
			for (int i = 0; i < params.size(); i++) {
				ps.setObject(i + 1, params.get(i));
			}
			ResultSet rs = ps.executeQuery();
			List rows = new ArrayList();
			while (rs.next()) {
				Object[] row = new Object[width];
				for (int i = 0; i < width; i++) {
					row[i] = rs.getObject(i + 1);
				}
				rows.add(row);
			}
			return rows;
		} finally {
			ps.close();
		}
	}

	private int execute(String sql, List params) throws SQLException {
		PreparedStatement ps = getConnection().prepareStatement(sql);
		try {
			for (int i = 0; i < params.size(); i++) {
				ps.setObject(i + 1, params.get(i));
			}
			return ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	private static String join(String[] items, String separator, String end) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < items.length; i++) {
			sb.append(items[i]).append(i < items.length - 1 ? separator : end);
		}
		return sb.toString();
	}
}
