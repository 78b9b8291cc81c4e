/*
 * Takes a snapshot of the column names and table names from a JDBC ResultSetMetaData and keeps it
 * in a serializable object tied to a SerializableRowSet. The constructor reads every column once.
 * After that, the accessors answer from the columnData array, mapping JDBC's 1-based column
 * numbers to 0-based indexes. Most other metadata queries return fixed values (-1, false, true,
 * null or "java.lang.Object") and never consult the source metadata.
 */
package com.dorbevel.sql;

import java.io.Serializable;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class SerializableRowSetMetaData implements ResultSetMetaData, Serializable {
	public static final long serialVersionUID = 2676799332747648091L;

	/**
	 * Returns whatever type the column record holds; the constructor fills only name and
	 * tableName. Like every per-column accessor here, a number outside 1..getColumnCount() throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getColumnTypeName(int n) {
		return this.columnData[n - 1].type;
	}

	public String getColumnName(int n) {
		return this.columnData[n - 1].name;
	}

	public SerializableRowSetMetaData(SerializableRowSet serializablerowset,
			ResultSetMetaData resultsetmetadata) throws SQLException {
		rowSet = serializablerowset;
		columnData = new SerializableRowSetColumn[resultsetmetadata
				.getColumnCount()];
		for (int i = 0; i < columnData.length; i++) {
			columnData[i] = new SerializableRowSetColumn();
			columnData[i].name = resultsetmetadata.getColumnName(i + 1);
			// Any Throwable from getTableName is swallowed, so that column's tableName stays null
			// while the remaining columns are still copied.
			try {
				columnData[i].tableName = resultsetmetadata.getTableName(i + 1);
			} catch (Throwable ignored) {
			}
		}

	}

	private SerializableRowSet rowSet;

	public int getPrecision(int i) {
		return -1;
	}

	public int getScale(int i) {
		return -1;
	}

	public String getTableName(int n) {
		return columnData[n - 1].tableName;
	}

	public boolean isReadOnly(int i) {
		return true;
	}

	public boolean isSigned(int i) {
		return false;
	}

	public int isNullable(int i) {
		return -1;
	}

	public String getCatalogName(int i) {
		return null;
	}

	public int getColumnDisplaySize(int i) {
		return -1;
	}

	public String getColumnClassName(int i) {
		return "java.lang.Object";
	}

	protected SerializableRowSetColumn columnData[];

	public boolean isCaseSensitive(int i) {
		return true;
	}

	public boolean isAutoIncrement(int i) {
		return false;
	}

	public boolean isSearchable(int i) {
		return false;
	}

	public boolean isCurrency(int i) {
		return false;
	}

	public boolean isWritable(int i) {
		return false;
	}

	public int getColumnCount() {
		return columnData.length;
	}

	public String getSchemaName(int i) {
		return null;
	}

	public int getColumnType(int i) {
		return -1;
	}

	public boolean isDefinitelyWritable(int i) {
		return false;
	}

	/**
	 * The label is the stored column name, so getColumnLabel and getColumnName always agree.
	 */
	public String getColumnLabel(int n) {
		return columnData[n - 1].name;
	}

    // JDBC 4 methods: the old spec has none of these, and this class does not support them

    public <T> T unwrap(Class<T> arg0) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("unwrap");
    }

    public boolean isWrapperFor(Class<?> arg0) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("isWrapperFor");
    }
}
