/*
 * Adapts a driver result set so that cursor moves, column reads and row updates are made on this
 * object and carried out by the inner set it holds. A call takes one path: the guard tests the
 * shared resultSet field, then the same call with the same arguments goes on to the inner set, and
 * its return value or exception comes back to the caller as is, since nothing here catches. The
 * two fields are filled by the constructor and read by the methods, and this object keeps no
 * cursor, row or column state of its own. Call order, such as moveToInsertRow before insertRow, is
 * enforced by the inner set, not here.
 */
package com.dorbevel;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Forwards every ResultSet call to the inner set and keeps the statement that produced this
 * wrapper. Most methods call checkOpen() first, so a null inner set makes them fail with an
 * SQLException instead of a NullPointerException.
 */
public class ResultSetWrapper implements ResultSet
{
	/**
	 * The checkOpen() calls read this field. Setting it to null makes each checked method throw
	 * "Set is closed".
	 */
	protected ResultSet resultSet;

	/**
	 * Handed out by getStatement() in place of the inner set's own statement.
	 */
	protected ConnectionStatement statement;

	/**
	 * The metadata comes straight from the inner set, so column counts and types are the driver's.
	 */
	public ResultSetMetaData getMetaData() throws SQLException
	{
		checkOpen();
		// Column numbers in the returned metadata start at 1 and match the columnIndex arguments
		// taken by the getters and updaters of this class.
		return resultSet.getMetaData();
	}

	/**
	 * Update calls made after this go into the insert row. insertRow() writes that row, and
	 * moveToCurrentRow() returns to the row that was current before.
	 */
	public void moveToInsertRow() throws SQLException
	{
		checkOpen();
		// The row that moveToCurrentRow later returns to is remembered by the inner set, since
		// this wrapper stores no position of its own.
		resultSet.moveToInsertRow();
	}

	/**
	 * Under JDBC this has no effect when the cursor is not on the insert row, so calling it twice
	 * in a row does no harm.
	 */
	public void moveToCurrentRow() throws SQLException
	{
		checkOpen();
		resultSet.moveToCurrentRow();
	}

	/**
	 * The answer is one of ResultSet.TYPE_FORWARD_ONLY, TYPE_SCROLL_INSENSITIVE or
	 * TYPE_SCROLL_SENSITIVE; on a forward-only set, scroll calls such as previous, absolute or
	 * last are refused by the inner set, not by this wrapper.
	 */
	public int getType() throws SQLException
	{
		checkOpen();
		return resultSet.getType();
	}

	/**
	 * Valid only while the cursor is on the insert row reached through moveToInsertRow; anywhere
	 * else the inner set throws and the SQLException reaches the caller unchanged.
	 */
	public void insertRow() throws SQLException
	{
		checkOpen();
		resultSet.insertRow();
	}

	/**
	 * Writes the pending updates of the current row to the database; the insert row goes through
	 * insertRow instead, and updates not followed by this call are lost once the cursor moves.
	 */
	public void updateRow() throws SQLException
	{
		checkOpen();
		resultSet.updateRow();
	}

	/**
	 * Discards the updates made to the current row since the last updateRow; once updateRow has
	 * run there is nothing left for it to undo.
	 */
	public void cancelRowUpdates() throws SQLException
	{
		checkOpen();
		resultSet.cancelRowUpdates();
	}

	/**
	 * Deletes the current row from the inner set and from the database; rowDeleted below reports
	 * whether the inner set still shows such a row.
	 */
	public void deleteRow() throws SQLException
	{
		checkOpen();
		resultSet.deleteRow();
	}

	/**
	 * Reloads the current row from the database through the inner set; update calls made before it
	 * without updateRow are lost, so updateRow has to come first.
	 */
	public void refreshRow() throws SQLException
	{
		checkOpen();
		resultSet.refreshRow();
	}

	/**
	 * A negative i counts back from the last row, and 0 places the cursor before the first row.
	 * The inner set decides the outcome; this method only checks that the set is open.
	 */
	public boolean absolute(int i) throws SQLException
	{
		// For a set of 10 rows, absolute(3) lands on row 3, absolute(-1) on row 10 and
		// absolute(-3) on row 8, while absolute(11) leaves the cursor after the last row and
		// returns false.
		checkOpen();
		return resultSet.absolute(i);
	}

	/**
	 * Marks the column as SQL NULL in the current or insert row; as with the other updaters,
	 * nothing reaches the database before updateRow or insertRow.
	 */
	public void updateNull(int columnIndex) throws SQLException
	{
		checkOpen();
		resultSet.updateNull(columnIndex);
	}

	public void updateInt(int columnIndex, int x) throws SQLException
	{
		checkOpen();
		resultSet.updateInt(columnIndex, x);
	}

	/**
	 * The label goes to the inner set unchanged and is resolved there; a label that matches no
	 * column makes the inner set throw.
	 */
	public void updateInt(String columnName, int x) throws SQLException
	{
		checkOpen();
		resultSet.updateInt(columnName, x);
	}

	public void updateShort(int columnIndex, short x) throws SQLException
	{
		checkOpen();
		resultSet.updateShort(columnIndex, x);
	}

	public void updateShort(String columnName, short x) throws SQLException
	{
		checkOpen();
		resultSet.updateShort(columnName, x);
	}

	public void updateBytes(int columnIndex, byte x[]) throws SQLException
	{
		checkOpen();
		resultSet.updateBytes(columnIndex, x);
	}

	public void updateTime(int columnIndex, Time x) throws SQLException
	{
		checkOpen();
		resultSet.updateTime(columnIndex, x);
	}

	public void updateString(int columnIndex, String x) throws SQLException
	{
		checkOpen();
		resultSet.updateString(columnIndex, x);
	}

	/**
	 * length is the number of bytes the inner set is to take from x; the stream is read by the
	 * inner set, not by this wrapper.
	 */
	public void updateAsciiStream(int columnIndex, InputStream x, int length)
			throws SQLException
	{
		checkOpen();
		resultSet.updateAsciiStream(columnIndex, x, length);
	}

	public void updateBinaryStream(int columnIndex, InputStream x, int length)
			throws SQLException
	{
		checkOpen();
		resultSet.updateBinaryStream(columnIndex, x, length);
	}

	public void updateCharacterStream(int columnIndex, Reader x, int length)
			throws SQLException
	{
		checkOpen();
		resultSet.updateCharacterStream(columnIndex, x, length);
	}

	/**
	 * Under JDBC, scale counts digits after the decimal point for a BigDecimal value and gives the
	 * data length for an InputStream or Reader value; for other types the inner set ignores it.
	 */
	public void updateObject(int columnIndex, Object x, int scale)
			throws SQLException
	{
		checkOpen();
		resultSet.updateObject(columnIndex, x, scale);
	}

	public void updateObject(int columnIndex, Object x) throws SQLException
	{
		checkOpen();
		resultSet.updateObject(columnIndex, x);
	}

	/**
	 * i is a column number starting at 1, like columnIndex in the other methods.
	 */
	public Array getArray(int i) throws SQLException
	{
		checkOpen();
		return resultSet.getArray(i);
	}

	public void updateBigDecimal(int columnIndex, BigDecimal x)
			throws SQLException
	{
		checkOpen();
		resultSet.updateBigDecimal(columnIndex, x);
	}

	public void updateTimestamp(int columnIndex, Timestamp x)
			throws SQLException
	{
		checkOpen();
		resultSet.updateTimestamp(columnIndex, x);
	}

	public void updateDate(int columnIndex, Date x) throws SQLException
	{
		checkOpen();
		resultSet.updateDate(columnIndex, x);
	}

	public void updateByte(int columnIndex, byte x) throws SQLException
	{
		checkOpen();
		resultSet.updateByte(columnIndex, x);
	}

	public void updateFloat(int columnIndex, float x) throws SQLException
	{
		checkOpen();
		resultSet.updateFloat(columnIndex, x);
	}

	public void updateDouble(int columnIndex, double x) throws SQLException
	{
		checkOpen();
		resultSet.updateDouble(columnIndex, x);
	}

	public void updateLong(int columnIndex, long x) throws SQLException
	{
		checkOpen();
		resultSet.updateLong(columnIndex, x);
	}

	public void updateBoolean(int columnIndex, boolean x) throws SQLException
	{
		checkOpen();
		resultSet.updateBoolean(columnIndex, x);
	}

	/**
	 * A return of 0 means there is no current row, for example before the first row, after the
	 * last one or in an empty set, so 0 never names a real row.
	 */
	public int getRow() throws SQLException
	{
		checkOpen();
		return resultSet.getRow();
	}

	/**
	 * Returns false when the set has no rows, leaving no row to read.
	 */
	public boolean first() throws SQLException
	{
		checkOpen();
		return resultSet.first();
	}

	public boolean previous() throws SQLException
	{
		checkOpen();
		return resultSet.previous();
	}

	/**
	 * For a set with no rows this returns false, so on its own it cannot tell whether next will
	 * find a row.
	 */
	public boolean isBeforeFirst() throws SQLException
	{
		checkOpen();
		return resultSet.isBeforeFirst();
	}

	public boolean isFirst() throws SQLException
	{
		checkOpen();
		return resultSet.isFirst();
	}

	/**
	 * Also false for an empty set, because the cursor is then neither after a row nor on one.
	 */
	public boolean isAfterLast() throws SQLException
	{
		checkOpen();
		return resultSet.isAfterLast();
	}

	public void beforeFirst() throws SQLException
	{
		checkOpen();
		resultSet.beforeFirst();
	}

	public void afterLast() throws SQLException
	{
		checkOpen();
		resultSet.afterLast();
	}

	/**
	 * Like first, this returns false for an empty set; on a forward-only set the inner set refuses
	 * it.
	 */
	public boolean last() throws SQLException
	{
		checkOpen();
		return resultSet.last();
	}

	/**
	 * Each call moves the inner set's cursor one row on: the first call goes from before the first
	 * row to row 1, and on a set of 3 rows the fourth call returns false and leaves the cursor
	 * after the last row.
	 */
	public boolean next() throws SQLException
	{
		checkOpen();
		return resultSet.next();
	}

	public boolean isLast() throws SQLException
	{
		checkOpen();
		return resultSet.isLast();
	}

	/**
	 * rows may be negative to move backwards. Moving past either end leaves the cursor before the
	 * first row or after the last row, and the call returns false.
	 */
	public boolean relative(int rows) throws SQLException
	{
		// With the cursor on row 3 of 10, relative(-2) lands on row 1, relative(8) passes row 10
		// and leaves the cursor after the last row, and relative(0) keeps it on row 3.
		checkOpen();
		return resultSet.relative(rows);
	}

	/**
	 * The fetch size is only a hint and is passed on unchanged. The inner set decides whether it
	 * accepts 0 or rejects a negative value.
	 */
	public void setFetchSize(int rows) throws SQLException
	{
		checkOpen();
		resultSet.setFetchSize(rows);
	}
	
	public int getFetchSize() throws SQLException
	{
		checkOpen();
		return resultSet.getFetchSize();
	}

	/**
	 * direction is one of ResultSet.FETCH_FORWARD, FETCH_REVERSE or FETCH_UNKNOWN; it is a hint
	 * like the fetch size, and a forward-only inner set refuses anything but FETCH_FORWARD.
	 */
	public void setFetchDirection(int direction) throws SQLException
	{
		checkOpen();
		resultSet.setFetchDirection(direction);
	}
	
	public int getFetchDirection() throws SQLException
	{
		checkOpen();
		return resultSet.getFetchDirection();
	}

	/**
	 * Returns ResultSet.CONCUR_READ_ONLY or CONCUR_UPDATABLE as the inner set reports; on a
	 * read-only set the inner set refuses the update calls forwarded to it.
	 */
	public int getConcurrency() throws SQLException
	{
		checkOpen();
		return resultSet.getConcurrency();
	}

	/**
	 * The answer depends on whether the inner set can detect deletions; one that cannot returns
	 * false even after deleteRow.
	 */
	public boolean rowDeleted() throws SQLException
	{
		checkOpen();
		return resultSet.rowDeleted();
	}

	/**
	 * As with rowDeleted, the answer depends on whether the inner set can detect inserted rows.
	 */
	public boolean rowInserted() throws SQLException
	{
		checkOpen();
		return resultSet.rowInserted();
	}

	public boolean rowUpdated() throws SQLException
	{
		checkOpen();
		return resultSet.rowUpdated();
	}

	/**
	 * The resultSet field is not cleared here, so later guarded calls still pass checkOpen and
	 * reach the closed inner set, which raises its own SQLException; a second close reaches the
	 * inner set again, where JDBC makes it a no-op.
	 */
	public void close() throws SQLException
	{
		checkOpen();
		resultSet.close();
	}

	/**
	 * This answers for the last getter that reached the inner set. No other column read may run
	 * between that getter and this call, or the answer belongs to the wrong column.
	 */
	public boolean wasNull() throws SQLException
	{
		// Example: after getInt returns 0 for a column holding SQL NULL, this returns true, which
		// tells that NULL apart from a stored 0.
		checkOpen();
	    return resultSet.wasNull();
	}
	/**
	 * The columnIndex overloads count from 1, so getDate(1) reads the first column; 0 or a number
	 * past the column count makes the inner set throw.
	 */
	public Date getDate(int columnIndex) throws SQLException
	{
		checkOpen();
		return resultSet.getDate(columnIndex);
	}
	
	public Time getTime(int columnIndex) throws SQLException
	{
		checkOpen();
		return resultSet.getTime(columnIndex);
	}
	
    public Date getDate(String columnName) throws SQLException
    {
		checkOpen();
        return resultSet.getDate(columnName);
    }

    public Time getTime(String columnName) throws SQLException
    {
		checkOpen();
        return resultSet.getTime(columnName);
    }

	public byte[] getBytes(int columnIndex) throws SQLException
	{
		checkOpen();
		return resultSet.getBytes(columnIndex);
	}

    public byte[] getBytes(String columnName) throws SQLException
    {
		checkOpen();
        return resultSet.getBytes(columnName);
    }

	/**
	 * The Java type of the result is chosen by the inner set from the column's SQL type, and SQL
	 * NULL comes back as null, so wasNull is not needed after this getter.
	 */
	public Object getObject(int columnIndex) throws SQLException
	{
		checkOpen();
		return resultSet.getObject(columnIndex);
	}

	/**
	 * The type map is passed on as given. Which SQL types it affects is up to the inner set.
	 */
	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException
	{
		checkOpen();
		return resultSet.getObject(columnIndex, map);
	}

	public Object getObject(String columnName, Map<String, Class<?>> map) throws SQLException
	{
		checkOpen();
		return resultSet.getObject(columnName, map);
	}

    public Object getObject(String columnName) throws SQLException
    {
		checkOpen();
        return resultSet.getObject(columnName);
    }

    public String getString(int columnIndex) throws SQLException
    {
		checkOpen();
        return resultSet.getString(columnIndex);
    }

    public Timestamp getTimestamp(int columnIndex) throws SQLException
    {
		checkOpen();
        return resultSet.getTimestamp(columnIndex);
    }

	public InputStream getAsciiStream(int columnIndex) throws SQLException
	{
		checkOpen();
		return resultSet.getAsciiStream(columnIndex);
	}
	
	/**
	 * This getter is deprecated in JDBC; the call is still passed on, and an inner set that does
	 * not support it throws.
	 */
	public InputStream getUnicodeStream(int columnIndex) throws SQLException
	{
		checkOpen();
		return resultSet.getUnicodeStream(columnIndex);
	}
	
	public InputStream getBinaryStream(int columnIndex) throws SQLException
	{
		checkOpen();
		return resultSet.getBinaryStream(columnIndex);
	}
	
	/**
	 * For SQL NULL the inner set returns 0, so a caller has to ask wasNull right after this to
	 * tell NULL from a stored 0; the same holds for the other numeric primitive getters.
	 */
	public byte getByte(int columnIndex) throws SQLException
	{
		checkOpen();
		return resultSet.getByte(columnIndex);
	}
	
	public short getShort(int columnIndex) throws SQLException
	{
		checkOpen();
		return resultSet.getShort(columnIndex);
	}

	public long getLong(int columnIndex) throws SQLException
	{
		checkOpen();
		return resultSet.getLong(columnIndex);
	}

    public BigDecimal getBigDecimal(int columnIndex) throws SQLException
    {
		checkOpen();
        return resultSet.getBigDecimal(columnIndex);
    }

    /**
     * scale is the number of digits after the decimal point in the result, and how a value with
     * more digits is reduced is left to the inner set; JDBC deprecates this overload in favour of
     * the one without scale.
     */
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException
    {
		checkOpen();
        return resultSet.getBigDecimal(columnIndex, scale);
    }
    
	public float getFloat(int columnIndex) throws SQLException
	{
		checkOpen();
		return resultSet.getFloat(columnIndex);
	}
	
	public double getDouble(int columnIndex) throws SQLException
	{
		checkOpen();
		return resultSet.getDouble(columnIndex);
	}
	
	/**
	 * SQL NULL comes back as false, so only wasNull tells a NULL column from a stored false.
	 */
	public boolean getBoolean(int columnIndex) throws SQLException
	{
		checkOpen();
		return resultSet.getBoolean(columnIndex);		
	}
	
	public void updateNull(String columnLabel) throws SQLException
	{
		checkOpen();	
	}

	public void updateBytes(String columnLabel, byte[] x0)
			throws SQLException
	{
		checkOpen();	
	}

	public void updateTime(String columnLabel, Time x0) throws SQLException
	{
		checkOpen();	
	}

	public void updateString(String columnLabel, String x0) throws SQLException
	{
		checkOpen();	
	}

	public void updateAsciiStream(String columnLabel, InputStream x0,
			int x1) throws SQLException
	{
		checkOpen();	
	}

	public void updateBinaryStream(String columnLabel, InputStream x0,
			int x1) throws SQLException
	{
		checkOpen();	
	}

	public void updateCharacterStream(String columnLabel, Reader x0, int x1)
			throws SQLException
	{
		checkOpen();	
	}

	public void updateObject(String columnLabel, Object x0, int x1)
			throws SQLException
	{
		checkOpen();	
	}

	public void updateObject(String columnLabel, Object x0)
			throws SQLException
	{
		checkOpen();	
	}

	public Array getArray(String columnLabel) throws SQLException
	{
		checkOpen();
		return resultSet.getArray(columnLabel);	
	}

	public void updateBigDecimal(String columnLabel, BigDecimal x0)
			throws SQLException
	{
		checkOpen();	
	}

	public void updateTimestamp(String columnLabel, Timestamp x0)
			throws SQLException
	{
		checkOpen();	
	}

	public void updateDate(String columnLabel, Date x0) throws SQLException
	{
		checkOpen();	
	}

	public void updateByte(String columnLabel, byte x0) throws SQLException
	{
		checkOpen();	
	}

	public void updateFloat(String columnLabel, float x0) throws SQLException
	{
		checkOpen();	
	}

	public void updateDouble(String columnLabel, double x0) throws SQLException
	{
		checkOpen();	
	}

	public void updateLong(String columnLabel, long x0) throws SQLException
	{
		checkOpen();	
	}

	public void updateBoolean(String columnLabel, boolean x0)
			throws SQLException
	{
		checkOpen();	
	}

	public String getString(String columnLabel) throws SQLException
	{
		checkOpen();
		return resultSet.getString(columnLabel);	
	}

    /**
     * cal is handed to the inner set, which uses its time zone to build the date when the database
     * stores none.
     */
    public Date getDate(String columnLabel, Calendar cal)
            throws SQLException {
		checkOpen();
        return resultSet.getDate(columnLabel, cal);
    }

	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException
	{
		checkOpen();
		return resultSet.getTimestamp(columnLabel, cal);
	}

	public Time getTime(String arg0, Calendar arg1) throws SQLException
	{
		return resultSet.getTime(arg0, arg1);
	}	
    
    public Date getDate(int columnIndex, Calendar cal)
            throws SQLException {
		checkOpen();
        return resultSet.getDate(columnIndex, cal);
    }

	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException
	{
		checkOpen();
		return resultSet.getTimestamp(columnIndex, cal);
	}

	public Time getTime(int arg0, Calendar arg1) throws SQLException
	{
		return resultSet.getTime(arg0, arg1);
	}	

	public BigDecimal getBigDecimal(String columnLabel)
			throws SQLException
	{
		checkOpen();
		return resultSet.getBigDecimal(columnLabel);
	}

	public Reader getCharacterStream(String columnLabel)
			throws SQLException
	{
		checkOpen();
		return resultSet.getCharacterStream(columnLabel);
	}

	/**
	 * Returns the 1-based number of the first column whose label matches, so with two columns
	 * labelled ID the first one wins; the result can be passed to the index overloads, and an
	 * unknown label makes the inner set throw.
	 */
	public int findColumn(String columnLabel) throws SQLException
	{
		checkOpen();
		return resultSet.findColumn(columnLabel);
	}

	public Reader getCharacterStream(int columnIndex) throws SQLException
	{
		checkOpen();
		return resultSet.getCharacterStream(columnIndex);
	}

	public Timestamp getTimestamp(String columnLabel) throws SQLException
	{
		checkOpen();
		return resultSet.getTimestamp(columnLabel);
	}

	public InputStream getAsciiStream(String columnLabel) throws SQLException
	{
		checkOpen();
		return resultSet.getAsciiStream(columnLabel);
	}

	public InputStream getUnicodeStream(String columnLabel)
			throws SQLException
	{
		checkOpen();
		return resultSet.getUnicodeStream(columnLabel);
	}

	public InputStream getBinaryStream(String columnLabel) throws SQLException
	{
		checkOpen();
		return resultSet.getBinaryStream(columnLabel);
	}

	public byte getByte(String columnLabel) throws SQLException
	{
		checkOpen();
		return resultSet.getByte(columnLabel);
	}

	public short getShort(String columnLabel) throws SQLException
	{
		checkOpen();
		return resultSet.getShort(columnLabel);
	}

	public int getInt(int columnIndex) throws SQLException
	{
		checkOpen();
		return resultSet.getInt(columnIndex);
	}

	public int getInt(String columnLabel) throws SQLException
	{
		checkOpen();
		return resultSet.getInt(columnLabel);
	}

	public long getLong(String columnLabel) throws SQLException
	{
		checkOpen();
		return resultSet.getLong(columnLabel);
	}

	public BigDecimal getBigDecimal(String columnLabel, int scale)
			throws SQLException
	{
		checkOpen();
		return resultSet.getBigDecimal(columnLabel, scale);
	}

	public float getFloat(String columnLabel) throws SQLException
	{
		checkOpen();
		return resultSet.getFloat(columnLabel);
	}

	public double getDouble(String columnLabel) throws SQLException
	{
		checkOpen();
		return resultSet.getDouble(columnLabel);
	}

	public boolean getBoolean(String columnLabel) throws SQLException
	{
		checkOpen();
		return resultSet.getBoolean(columnLabel);
	}

	public Clob getClob(int columnIndex) throws SQLException
	{
		checkOpen();
		return resultSet.getClob(columnIndex);
	}

	public Blob getBlob(int columnIndex) throws SQLException
	{
		checkOpen();
		return resultSet.getBlob(columnIndex);
	}

	public Ref getRef(int columnIndex) throws SQLException
	{
		checkOpen();
		return resultSet.getRef(columnIndex);
	}

	public Clob getClob(String columnLabel) throws SQLException
	{
		checkOpen();
		return resultSet.getClob(columnLabel);
	}

	public Blob getBlob(String columnLabel) throws SQLException
	{
		checkOpen();
		return resultSet.getBlob(columnLabel);
	}

	public Ref getRef(String columnLabel) throws SQLException
	{
		checkOpen();
		return resultSet.getRef(columnLabel);
	}

	/**
	 * Returns null when the inner set holds no warnings; several warnings come as a chain followed
	 * through SQLWarning.getNextWarning.
	 */
	public SQLWarning getWarnings() throws SQLException
	{
		checkOpen();		
		return resultSet.getWarnings();
	}

	/**
	 * After this, getWarnings returns null until the inner set records a new warning.
	 */
	public void clearWarnings() throws SQLException
	{
		checkOpen();		
		resultSet.clearWarnings();
	}

	/**
	 * This returns the statement given to the constructor, not what the inner set's getStatement()
	 * would report. Callers therefore reach the wrapping statement rather than the driver's.
	 */
	public Statement getStatement() throws SQLException
	{
		checkOpen();
		// The constructor does not check statement, so a wrapper built with null returns null here
		// while the inner set is still open.
		return statement;
	}

	public String getCursorName() throws SQLException
	{
		checkOpen();
		return resultSet.getCursorName();
	}

	/**
	 * The inner set builds the URL from the column value; a value that does not form a valid URL
	 * makes it throw.
	 */
	public URL getURL(String columnLabel) throws SQLException
	{
		checkOpen();
		return resultSet.getURL(columnLabel);
	}

	public URL getURL(int columnIndex) throws SQLException
	{
		checkOpen();
		return resultSet.getURL(columnIndex);
	}

	/**
	 * Replaces the column value with x in the current or insert row; the database sees it after
	 * updateRow or insertRow.
	 */
	public void updateBlob(int columnIndex, Blob x) throws SQLException
	{
		checkOpen();
		resultSet.updateBlob(columnIndex, x);
	}

	public void updateClob(int columnIndex, Clob x) throws SQLException
	{
		checkOpen();
		resultSet.updateClob(columnIndex, x);
	}

	public void updateBlob(String columnLabel, Blob x) throws SQLException
	{
		checkOpen();
		resultSet.updateBlob(columnLabel, x);
	}

	public void updateClob(String columnLabel, Clob x) throws SQLException
	{
		checkOpen();
		resultSet.updateClob(columnLabel, x);
	}

	public void updateArray(int columnIndex, Array x) throws SQLException
	{
		checkOpen();
		resultSet.updateArray(columnIndex, x);
	}

	public void updateArray(String columnLabel, Array x) throws SQLException
	{
		checkOpen();
		resultSet.updateArray(columnLabel, x);
	}

	public void updateRef(int columnIndex, Ref x) throws SQLException
	{
		checkOpen();
		resultSet.updateRef(columnIndex, x);
	}

	public void updateRef(String columnLabel, Ref x) throws SQLException
	{
		checkOpen();
		resultSet.updateRef(columnLabel, x);
	}

	/**
	 * Every guarded method calls this first. The set counts as open exactly while the resultSet
	 * field is not null.
	 */
	protected void checkOpen() throws SQLException
	{
		// Only the reference is tested, not the inner set's own state, so an inner set that was
		// closed but is still referenced passes this check.
		if (resultSet == null)
			throw new SQLException("Set is closed");
	}

	/**
	 * Neither argument is checked. A null resultSet makes every guarded method throw "Set is
	 * closed" from the start.
	 */
	public ResultSetWrapper(ConnectionStatement statement, ResultSet resultSet)
	{
		this.resultSet = resultSet;
		this.statement = statement;				
	}

    /**
     * The RowId comes from the inner set; a driver without RowId support throws
     * SQLFeatureNotSupportedException from there.
     */
    @Override
    public RowId getRowId(int columnIndex) throws SQLException
    {
        return resultSet.getRowId(columnIndex);
    }

    @Override
    public RowId getRowId(String columnLabel) throws SQLException
    {
        return resultSet.getRowId(columnLabel);
    }

    /**
     * The answer is ResultSet.HOLD_CURSORS_OVER_COMMIT or CLOSE_CURSORS_AT_COMMIT, telling whether
     * the inner set stays open across a commit on its connection.
     */
    @Override
    public int getHoldability() throws SQLException
    {
        return resultSet.getHoldability();
    }

    /**
     * This reports the inner set's own state, so after close() it returns true even though the
     * resultSet field is still set and the guarded methods still pass checkOpen.
     */
    @Override
    public boolean isClosed() throws SQLException
    {
        return resultSet.isClosed();
    }

    /**
     * Meant for national character columns such as NCHAR and NVARCHAR; it changes only the current
     * or insert row until updateRow or insertRow.
     */
    @Override
    public void updateNString(int columnIndex, String nString) throws SQLException
    {
        resultSet.updateNString(columnIndex, nString);
    }

    @Override
    public void updateNString(String columnLabel, String nString) throws SQLException
    {
        resultSet.updateNString(columnLabel, nString);
    }

    @Override
    public void updateNClob(int columnIndex, NClob nClob) throws SQLException
    {
        resultSet.updateNClob(columnIndex, nClob);

    }

    @Override
    public void updateNClob(String columnLabel, NClob nClob) throws SQLException
    {
        resultSet.updateNClob(columnLabel, nClob);
    }

    @Override
    public NClob getNClob(int columnIndex) throws SQLException
    {
        return resultSet.getNClob(columnIndex);
    }

    @Override
    public NClob getNClob(String columnLabel) throws SQLException
    {
        return resultSet.getNClob(columnLabel);
    }

    @Override
    public SQLXML getSQLXML(int columnIndex) throws SQLException
    {
        return resultSet.getSQLXML(columnIndex);
    }

    @Override
    public SQLXML getSQLXML(String columnLabel) throws SQLException
    {
        return resultSet.getSQLXML(columnLabel);
    }

    @Override
    public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException
    {
        resultSet.updateSQLXML(columnIndex, xmlObject);
    }

    @Override
    public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException
    {
        resultSet.updateSQLXML(columnLabel, xmlObject);
    }

    @Override
    public String getNString(int columnIndex) throws SQLException
    {
        return resultSet.getNString(columnIndex);
    }

    @Override
    public String getNString(String columnLabel) throws SQLException
    {
        return resultSet.getNString(columnLabel);
    }

    @Override
    public Reader getNCharacterStream(int columnIndex) throws SQLException
    {
        return resultSet.getNCharacterStream(columnIndex);
    }

    @Override
    public Reader getNCharacterStream(String columnLabel) throws SQLException
    {
        return resultSet.getNCharacterStream(columnLabel);
    }

    /**
     * length counts characters in the Reader, which the inner set reads when it takes the column
     * value.
     */
    @Override
    public void updateNCharacterStream(int columnIndex, Reader x, long length)
            throws SQLException
    {
        resultSet.updateNCharacterStream(columnIndex, x, length);
        
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader,
            long length) throws SQLException
    {
        resultSet.updateNCharacterStream(columnLabel, reader, length);
    }

    /**
     * The length is a long here, so streams longer than Integer.MAX_VALUE bytes can be described.
     */
    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, long length)
            throws SQLException
    {        
        resultSet.updateAsciiStream(columnIndex, x, length);
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, long length)
            throws SQLException
    {
        resultSet.updateBinaryStream(columnIndex, x, length);        
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, long length)
            throws SQLException
    {
        resultSet.updateCharacterStream(columnIndex, x, length);        
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, long length)
            throws SQLException
    {
        resultSet.updateAsciiStream(columnLabel, x, length);        
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, long length)
            throws SQLException
    {
        resultSet.updateBinaryStream(columnLabel, x, length);        
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader,
            long length) throws SQLException
    {
        resultSet.updateCharacterStream(columnLabel, reader,length);        
    }

    /**
     * length is the number of bytes in inputStream that make up the new BLOB value.
     */
    @Override
    public void updateBlob(int columnIndex, InputStream inputStream, long length)
            throws SQLException
    {
        resultSet.updateBlob(columnIndex, inputStream, length);
    }

    @Override
    public void updateBlob(String columnLabel, InputStream inputStream,
            long length) throws SQLException
    {
        resultSet.updateBlob(columnLabel, inputStream, length);        
    }

    @Override
    public void updateClob(int columnIndex, Reader reader, long length)
            throws SQLException
    {
        resultSet.updateClob(columnIndex, reader, length);        
    }

    @Override
    public void updateClob(String columnLabel, Reader reader, long length)
            throws SQLException
    {
        resultSet.updateClob(columnLabel, reader, length);        
    }

    @Override
    public void updateNClob(int columnIndex, Reader reader, long length)
            throws SQLException
    {
        resultSet.updateNClob(columnIndex, reader, length);        
    }

    @Override
    public void updateNClob(String columnLabel, Reader reader, long length)
            throws SQLException
    {
        resultSet.updateNClob(columnLabel, reader, length);
    }

    /**
     * With no length given, the inner set reads x up to the end of the stream.
     */
    @Override
    public void updateNCharacterStream(int columnIndex, Reader x)
            throws SQLException
    {
        resultSet.updateNCharacterStream(columnIndex, x);        
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader)
            throws SQLException
    {
        resultSet.updateNCharacterStream(columnLabel, reader);        
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x)
            throws SQLException
    {
        resultSet.updateAsciiStream(columnIndex, x);        
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x)
            throws SQLException
    {
        resultSet.updateBinaryStream(columnIndex, x);        
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x)
            throws SQLException
    {
        resultSet.updateCharacterStream(columnIndex, x);        
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x)
            throws SQLException
    {
        resultSet.updateAsciiStream(columnLabel, x);        
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x)
            throws SQLException
    {
        resultSet.updateBinaryStream(columnLabel, x);        
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader)
            throws SQLException
    {
        resultSet.updateCharacterStream(columnLabel, reader);        
    }

    /**
     * With no length given, the inner set reads inputStream to its end to build the BLOB value.
     */
    @Override
    public void updateBlob(int columnIndex, InputStream inputStream)
            throws SQLException
    {
        resultSet.updateBlob(columnIndex, inputStream);        
    }

    @Override
    public void updateBlob(String columnLabel, InputStream inputStream)
            throws SQLException
    {
        resultSet.updateBlob(columnLabel, inputStream);        
    }

    @Override
    public void updateClob(int columnIndex, Reader reader) throws SQLException
    {
        resultSet.updateClob(columnIndex, reader);        
    }

    @Override
    public void updateClob(String columnLabel, Reader reader)
            throws SQLException
    {
        resultSet.updateClob(columnLabel, reader);        
    }

    @Override
    public void updateNClob(int columnIndex, Reader reader) throws SQLException
    {
        resultSet.updateNClob(columnIndex, reader);        
    }

    @Override
    public void updateNClob(String columnLabel, Reader reader)
            throws SQLException
    {
        resultSet.updateNClob(columnLabel, reader);        
    }

    // java.sql.Wrapper

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Only the inner set is asked. Unwrapping to ResultSetWrapper itself therefore depends on
        // what the inner set answers, not on this object.
        return resultSet.unwrap(iface);
    }

    /**
     * Like unwrap, this answers only for the inner set and never for this wrapper's own type.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return resultSet.isWrapperFor(iface);
    }

    // JDBC 4 methods: the old spec has none of these, so each goes to the wrapped object

    public void updateRowId(int arg0, java.sql.RowId arg1) throws java.sql.SQLException
    {
        // Sets the RowId value of the column in the current or insert row; the database sees it
        // only through updateRow or insertRow.
        resultSet.updateRowId(arg0, arg1);
    }

    public void updateRowId(String arg0, java.sql.RowId arg1) throws java.sql.SQLException
    {
        resultSet.updateRowId(arg0, arg1);
    }

    public <T> T getObject(int arg0, Class<T> arg1) throws java.sql.SQLException
    {
        // The inner set converts the column to arg1; for example getObject(1, Long.class) on a SQL
        // NULL column returns null, where getLong(1) would return 0.
        return resultSet.getObject(arg0, arg1);
    }

    public <T> T getObject(String arg0, Class<T> arg1) throws java.sql.SQLException
    {
        // The inner set resolves the label arg0 before converting; an unknown label or an
        // unsupported target class makes it throw.
        return resultSet.getObject(arg0, arg1);
    }
}
