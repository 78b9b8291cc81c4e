/*
 * Keeps a fully read JDBC result in memory behind the javax.sql.RowSet interface, so it can be
 * serialized and read later without a connection. The constructor sets the cursor and settings to
 * -1 sentinels, then loadResultSet drains the source ResultSet into one array per column and
 * counts the rows in length. Column reads pass through checkPosition, which validates the 1-based
 * column index against columns and the 0-based currentRow against length, then index
 * columns[column][currentRow]; by-name getters first turn the name into an index with findColumn.
 * Cursor methods only move currentRow, using -1 for before-first and length for after-last. Many
 * update, parameter, stream, LOB and timestamp methods throw SQLException, while listener, execute
 * and close calls do nothing.
 */
package com.dorbevel.sql;

import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.sql.RowSet;
import javax.sql.RowSetListener;

/**
 * Row data lives in the columns field rather than in a live database cursor, so default Java
 * serialization writes the whole result; every cell value read from the source must itself be
 * Serializable, or writeObject fails with NotSerializableException.
 */
public class SerializableRowSet implements RowSet, Serializable {

    /**
     * Java serialization compares this value when reading a stream, so changing it makes streams
     * written with the current value fail to deserialize with InvalidClassException.
     */
    public static final long serialVersionUID = 2676799332747648089L;

    /**
     * Create a serializable RowSet. The ResultSet is loaded in memory. 
     */
    public SerializableRowSet(ResultSet r, String command, String dataSourceName, Map typeMap)
        throws SQLException {
        // resetState must run before loading so that currentRow starts at -1, the before-first
        // position; the first next() then lands on row 0.
        resetState();
        this.command = command;
        this.dataSourceName = dataSourceName;
        // The map is only stored and handed back by getTypeMap; getObject(int, Map) and
        // getObject(String, Map) ignore their map argument, so no custom type mapping is applied
        // to stored values.
        this.typeMap = typeMap;
        // Reads r from its current position to its end, leaving it exhausted; the source ResultSet
        // is not closed here, so the caller still owns it and must close it.
        loadResultSet(r);
    }

    /**
     * Built from the source metadata in loadResultSet; its columnData array supplies the column
     * count used to size columns and the names that findColumn matches.
     */
    private SerializableRowSetMetaData metaData;

    /**
     * Zero-based index into each column array: -1 means before the first row, length means after
     * the last, and repeated next() calls can push it further past length.
     */
    private int currentRow;
    /**
     * Number of rows read by the last loadResultSet; every column array has exactly this many
     * elements.
     */
    private int length;

    /**
     * Column-major storage: columns[c] is an Object[] holding column c for every row. For a result
     * of 2 columns and 3 rows, columns.length is 2 and each columns[c].length is 3.
     */
    private Object[] columns;

    private String command;

    private String dataSourceName;

    private Map typeMap;

    /**
     * Held only for the getters and setters; loadResultSet does not read maxRows or maxFieldSize,
     * so every row and every full value is loaded whatever they hold.
     */
    private int maxRows;
    private int maxFieldSize;

    /**
     * setTransactionIsolation writes transactionIsolation, but getTransactionIsolation returns -1
     * without reading it.
     */
    private int queryTimeout;
    private int transactionIsolation;

    private String password;
    private String username;

    /**
     * Not touched by resetState, so it starts as the Java default false until setEscapeProcessing
     * is called.
     */
    private boolean escapeProcessing;

    private int type;

    private String url;

    // methods used for load
    public void loadResultSet(ResultSet r) throws SQLException {
        // Metadata is captured before any row is read so the column count is known to size the
        // per-column lists; this RowSet is passed along with the source metadata.
        metaData = new SerializableRowSetMetaData(this, r.getMetaData());
        // Growable lists are used first because the row count is unknown until the ResultSet has
        // been drained.
        List[] tmpColumns = new List[metaData.columnData.length];
        for (int i = 0; i < tmpColumns.length; i++)
            tmpColumns[i] = new ArrayList();
        // Reset so a second load counts from zero; currentRow is not reset here, so after
        // reloading the cursor keeps whatever position it had.
        length = 0;

        // Each row is copied cell by cell with getObject(i + 1), since JDBC column indexes are
        // 1-based; a row of 3 columns fills list 0 from column 1, list 1 from column 2 and list 2
        // from column 3.
        while (r.next()) {
            for (int i = 0; i < tmpColumns.length; i++) 
                tmpColumns[i].add(r.getObject(i + 1));
            length++;
        }

        // Each list becomes a fixed Object[] via toArray; an empty result leaves one zero-length
        // array per column and length 0.
        columns = new Object[tmpColumns.length];
        for (int i = 0; i < columns.length; i++) 
            columns[i] = tmpColumns[i].toArray();
    }

    /**
     * The listener is not kept, and no method here sends RowSet events, so registered listeners
     * are never called.
     */
    public void addRowSetListener(RowSetListener listener) {
    }

    /**
     * Parameter setters throw and store nothing, so there are no parameters to clear.
     */
    public void clearParameters() {
    }
    
    /**
     * The command is never run; the only data an instance holds comes from loadResultSet.
     */
    public void execute() {
    }

    public String getCommand() {
        return command;
    }
    
    public String getDataSourceName() {
        return dataSourceName;
    }

    /**
     * Checks that the 1-based column index and the current row are valid.
     */
    protected void checkPosition(int columnIndex) throws SQLException {
        // Converts the 1-based index to 0-based on the local copy only; the caller's variable is
        // unchanged because Java passes int by value. With 3 columns, indexes 1 to 3 pass, while 0
        // and 4 become -1 and 3 and fail.
        --columnIndex;
        if (columnIndex<0 || columnIndex>=columns.length)
            throw new SQLException("Invalid column");

        // Checked after the column, so a bad column is reported even when the row is also invalid.
        // Before-first (-1), after-last (length) and any position on an empty result all fail
        // here.
        if (this.currentRow<0 || this.currentRow >= length)
            throw new SQLException("Invalid row");
    }

    /**
     * Linear scan using case-sensitive equals; with duplicate names the first match wins. A match
     * at array slot 0 returns 1, keeping the JDBC 1-based convention the index getters expect.
     */
    public int findColumn(String columnName) throws SQLException {
        for (int i = 0; i < metaData.columnData.length; i++) {
            if (metaData.columnData[i].name.equals(columnName))
                return i+1;
        }
        // Every by-name getter goes through here, so an unknown name surfaces as this SQLException
        // before any value is read.
        throw new SQLException("No such column: " + columnName);
    }

    public void setTypeMap(Map map) {
        this.typeMap = map;
    }

    /**
     * Returns the same metaData instance on every call; it is replaced only by another
     * loadResultSet.
     */
    public ResultSetMetaData getMetaData() throws java.sql.SQLException {
        return metaData;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getQueryTimeout() {
        return this.queryTimeout;
    }

    /**
     * Only stored; no query is ever run, so the timeout has no effect on reads.
     */
    public void setQueryTimeout(int seconds) {
        this.queryTimeout = seconds;
    }

    public int getTransactionIsolation() {
        // Fixed value that does not reflect setTransactionIsolation.
        return -1;
    }

    public Map getTypeMap() {
        return typeMap;
    }

    public boolean getEscapeProcessing() {
        return escapeProcessing;
    }

    public void setEscapeProcessing(boolean b) {
        this.escapeProcessing = b;
    }

    public int getMaxFieldSize() {
        return maxFieldSize;
    }

    public void setMaxFieldSize(int i) {
        this.maxFieldSize = i;
    }

    public int getMaxRows() {
        return maxRows;
    }

    public void setMaxRows(int i) {
        this.maxRows = i;
    }

    public void moveToInsertRow() throws java.sql.SQLException { 
        // Moves the cursor to the after-last position; no insert buffer exists, so getters then
        // fail with Invalid row and isAfterLast reports true.
        currentRow = length;
    }

    /**
     * Does nothing, so after moveToInsertRow the cursor stays at length until first, last,
     * beforeFirst or previous moves it.
     */
    public void moveToCurrentRow() throws java.sql.SQLException {
    }

    public int getType() throws SQLException {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTransactionIsolation(int transactionIsolation) {
        this.transactionIsolation = transactionIsolation;
    }

    public void insertRow() throws java.sql.SQLException {
        // Rows cannot be added, changed or removed: insertRow, updateRow, cancelRowUpdates,
        // deleteRow and refreshRow all throw, matching isReadOnly returning true.
        throw new SQLException("Not supported");
    }

    public void updateRow() throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public void cancelRowUpdates() throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public void deleteRow() throws SQLException { 
        throw new SQLException("Not supported");
    }

    public void refreshRow() throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public boolean absolute(int i) throws SQLException {
        // Absolute positioning is refused for any row number; callers move with first, last, next,
        // previous, beforeFirst and afterLast instead.
        throw new SQLException("Not supported");
    }

    public void updateNull(int columnIndex) throws java.sql.SQLException {
        // The by-index update methods throw, unlike most by-name update methods further down,
        // which return without doing anything.
        throw new SQLException("Not supported");
    }

    public void updateInt(int columnIndex, int x) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public void updateInt(String columnName, int x) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public void updateShort(int columnIndex, short x) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }
    
    public void updateShort(String columnName, short x) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }
    
    public void updateBytes(int columnIndex, byte[] x) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public void updateTime(int columnIndex, java.sql.Time x) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public void updateString(int columnIndex, java.lang.String x) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public void updateAsciiStream(int columnIndex, java.io.InputStream x, int length) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public void updateBinaryStream(int columnIndex, java.io.InputStream x, int length) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public void updateCharacterStream(int columnIndex, java.io.Reader x, int length) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public void updateObject(int columnIndex, java.lang.Object x, int scale) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public void updateObject(int columnIndex, java.lang.Object x) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public java.sql.Array getArray(int columnIndex) throws java.sql.SQLException {
        // getArray(String) resolves its name and then lands here, so both forms throw.
        throw new SQLException("Not supported");
    }

    public void updateBigDecimal(int columnIndex, BigDecimal x) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public void updateTimestamp(int columnIndex, java.sql.Timestamp x) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public void updateDate(int columnIndex, java.sql.Date x) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public void updateByte(int columnIndex, byte x) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public void updateFloat(int columnIndex, float x) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public void updateDouble(int columnIndex, double x) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public void updateLong(int columnIndex, long x) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public void updateBoolean(int columnIndex, boolean x) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public void setFetchDirection(int direction) throws SQLException {
        // Throws for every direction, even ResultSet.FETCH_FORWARD, which getFetchDirection
        // reports.
        throw new SQLException("Not supported");
    }

    /**
     * Ignored because every row is already in memory; getFetchSize reports 1 whatever is passed.
     */
    public void setFetchSize(int size) throws SQLException {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Statement getStatement() throws SQLException {
        // No Statement is kept after loading, so callers must handle a null result.
        return null;
    }

    public int getConcurrency() throws SQLException {
        // -1 matches neither ResultSet.CONCUR_READ_ONLY nor ResultSet.CONCUR_UPDATABLE.
        return -1;
    }

    /**
     *
     * Reports whether a row has been deleted.
     *
     */
    public boolean rowDeleted() throws SQLException { 
        return false;
    }

    /**
     *
     * Reports whether a row has been inserted.
     *
     */
    public boolean rowInserted() throws SQLException { 
        return false;
    }

    /**
     *
     * Reports whether the current row has been updated.
     *
     */
    public boolean rowUpdated() throws SQLException   { 
        return false;
    }

    /**
     * Releases nothing and changes no state; the loaded rows stay readable after close, and
     * isClosed throws rather than reporting the closed state.
     */
    public void close() throws SQLException {
    }
    
    private final void resetState() {
        // -1 is the before-first position, so a fresh instance needs next() or first() before any
        // value can be read.
        currentRow = -1;

        // -1 acts as an unset marker; the getters return it until a setter stores a value.
        maxRows = -1;
        maxFieldSize = -1;
        queryTimeout = -1;
        transactionIsolation = -1;
        type = -1;
    }

    /**
     * Null values are not tracked, so this always reports <code>false</code>.
     */

    public boolean wasNull() throws SQLException {
        // Callers that must detect SQL NULL should test the result of getObject or getString for
        // null instead of calling this.
        return false;
    }

    /**
     * Gets the  value  of  the  designated column in the  current  row  of this
     * <code>RowSet</code> object as a  <code>Date</code>  object.
     *
     * @returns the column value; if the value is SQL <code>NULL</code> the
     *          value returned is <code>null</pre>
     */
    public Date getDate(int columnIndex) throws SQLException {
        // A plain cast: a value of another class, for example a String, makes it throw
        // ClassCastException, which is not an SQLException. A null cell returns null.
        return (Date)getObject(columnIndex);
    }

    /**
     *
     * Gets the value of the designated column in the current row of this
     * <code>RowSet</code> object as a <code>Time</code> object.
     *
     * @param columnIndex the first column is
     * 1, the second is 2
     * @return the column value; if the value is SQL <code>NULL</code>
     * the value returned is <code>null</code>
     */

    public Time getTime(int columnIndex) throws SQLException {
        // Same cast rule as getDate: a stored value that is not a java.sql.Time raises
        // ClassCastException, and a null cell returns null.
        return (Time)getObject(columnIndex);
    }

    public Date getDate(String columnName) throws SQLException {
        // The name is resolved first, so an unknown column fails with SQLException before the cast
        // is reached.
        return getDate(findColumn(columnName));
    }

    /**
     *
     * Gets the value of the designated column in the current row of this
     * <code>RowSet</code> object as a <code>Time</code> object.
     *
     * @param columnName a <code>String</code> object that contains
     * the SQL name of the column
     * @return the column value; if the value is SQL <code>NULL</code>
     * the value returned is <code>null</code>
     */

    public Time getTime(String columnName) throws SQLException {
        return getTime( findColumn(columnName));
    }

    /**
     * Retrieves the value of the current  row
     * in this  <code>RowSet</code>  object of the designated
     * column in  the  form  of  an array  of  bytes.
     * @return a byte  array that  holds the  column value; if the value is
     *         SQL <code>NULL</code>,  null is returned
     *
     */ 
 
    public byte[] getBytes(int columnIndex) throws SQLException {
        // Returns the stored array itself rather than a copy, so a caller that writes into it
        // changes the data later reads of this cell will see.
        return (byte[])getObject(columnIndex);
    }
  
    public byte[] getBytes(String columnName) throws SQLException {
        return getBytes(findColumn(columnName));
    }

    /**
     * Retrieves the value of the current  row
     * in this <code>RowSet</code> object of the designated
     * column in  the  form  of  Java  object.
     * @return a the column value; if the value is
     *         SQL <code>NULL</code>,  null is returned
     *
     */
    
    public Object getObject(int columnIndex) throws SQLException {
        // Validation must come first; without it a bad index or cursor position would fail inside
        // the array access with a runtime exception instead of an SQLException.
        checkPosition(columnIndex);
        // java.lang.reflect.Array.get reads Object[] and primitive arrays alike, boxing
        // primitives; the pre-decrement turns the 1-based index into the 0-based slot
        // checkPosition has already validated.
        return java.lang.reflect.Array.get(columns[--columnIndex], currentRow);
    }

    public Object getObject(int i, Map map) throws SQLException {
        // The type map is ignored; the value comes back exactly as it was loaded.
        return getObject(i);
    }

    public Object getObject(String columnName, Map map) throws SQLException {
        return getObject(columnName);
    }

    public Object getObject(String columnName) throws SQLException {
        // Resolves the name to its 1-based index and reuses the index path, including its position
        // checks.
        return getObject(findColumn(columnName));
    }

    /**
     * Gets the value of the designated column in the current row of this
     * <code>RowSet</code> object as a <code>String</code> object (in the Java
     * programming language).
     *
     * @return the column value; if the value is SQL <code>NULL</code>,
     * the value returned is <code>null</code>
     */

    public String getString(int columnIndex) throws SQLException {

        // Reading through getObject applies the same column and row checks as every other getter.
        Object value = getObject(columnIndex);

        // Non-null values use their own toString: an Integer 42 becomes "42" and a BigDecimal 1.50
        // becomes "1.50"; an SQL NULL stays null.
        if (value != null)
            return value.toString();
        return null;
    }

    public String getString(String columnName) throws SQLException {
        return getString(findColumn(columnName));
    }

    public URL getURL(int columnIndex) throws SQLException {
        // Goes through getObject, so an invalid column or row fails before any URL handling.
        Object value = getObject(columnIndex);
        // A value already stored as a URL is returned as it is, without parsing.
        if (value instanceof URL)
            return (URL)value;
        if (value != null) {
            try {
                // Any other non-null value is parsed from its string form, so a column of text
                // such as a web address becomes a URL object.
                return new URL(value.toString());
            }
            catch (java.net.MalformedURLException e) {
                // A malformed value is rewrapped so callers see an SQLException carrying the
                // parser's message rather than MalformedURLException.
                throw new java.sql.SQLException("Malformed URL stored in the column: "+e.getMessage());
            }
        }
        // An SQL NULL cell returns null.
        return null;
    }

    public URL getURL(String columnName) throws SQLException {
        return getURL( findColumn(columnName));
    }

    public void setArray(int i,Array x) throws java.sql.SQLException {
        // Throws for every index; no parameter values are stored anywhere.
        throw new SQLException("Not supported");
    }
  

    public java.sql.Timestamp getTimestamp(int columnIndex) throws java.sql.SQLException {
        // Throws even when the stored value is a Timestamp; such a value can be read with
        // getObject and cast.
        throw new SQLException("Not supported");
    }   

    public java.io.InputStream getAsciiStream(int columnIndex) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public java.io.InputStream getUnicodeStream(int columnIndex) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public java.io.InputStream getBinaryStream(int columnIndex) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public byte getByte(int columnIndex) throws SQLException {
        // Validates the column and the cursor before the array is read.
        checkPosition(columnIndex);
        Object column = columns[--columnIndex];
        // When the whole column array is a byte[], the byte is read directly by row.
        if (column instanceof byte[])
            return ((byte[])column)[currentRow];
        // Otherwise the cell's string form is parsed: "12" gives 12, while "300" is out of byte
        // range and throws NumberFormatException. The cell must be non-null, since toString is
        // called on it.
        return Byte.parseByte(((Object[])column)[currentRow].toString());
    }


    public long getLong(int columnIndex) throws SQLException {
        checkPosition(columnIndex);
        Object column = columns[--columnIndex];
        // When the whole column array is a long[], the value is read directly by row.
        if (column instanceof long[])
            return ((long[])column)[currentRow];
        // Otherwise the string form is parsed: a Long or Integer 12 gives 12, while a value
        // written as "12.5" throws NumberFormatException, not SQLException.
        return Long.parseLong(((Object[])column)[currentRow].toString());
    }

    public short getShort(int columnIndex) throws SQLException {
        checkPosition(columnIndex);
        Object column = columns[--columnIndex];
        // When the whole column array is a short[], the value is read directly by row.
        if (column instanceof short[])
            return ((short[])column)[currentRow];
        // Otherwise the string form is parsed; "40000" exceeds the short range and throws
        // NumberFormatException.
        return Short.parseShort(((Object[])column)[currentRow].toString());
    }

    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        // Both by-index BigDecimal getters throw; a BigDecimal cell can still be read with
        // getObject or getString.
        throw new SQLException("Not supported");
    }

    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        throw new SQLException("Not supported");
    }

    public float getFloat(int columnIndex) throws SQLException {
        checkPosition(columnIndex);
        Object column = columns[--columnIndex];
        // When the whole column array is a float[], the value is read directly by row.
        if (column instanceof float[])
            return ((float[])column)[currentRow];
        // Otherwise the string form is parsed, so "1.5" gives 1.5f and "1e3" gives 1000.0f.
        return Float.parseFloat(((Object[])column)[currentRow].toString());
    }

    public double getDouble(int columnIndex) throws SQLException {
        checkPosition(columnIndex);
        Object column = columns[--columnIndex];
        // When the whole column array is a double[], the value is read directly by row.
        if (column instanceof double[])
            return ((double[])column)[currentRow];
        // Otherwise the string form is parsed; a BigDecimal 0.10 becomes "0.10" and then 0.1.
        return Double.parseDouble(((Object[])column)[currentRow].toString());
    }
  

    public boolean getBoolean(int columnIndex) throws SQLException {
        checkPosition(columnIndex);
        Object column = columns[--columnIndex];
        // When the whole column array is a boolean[], the value is read directly by row.
        if (column instanceof boolean[])
            return ((boolean[])column)[currentRow];
        // Otherwise Boolean.valueOf applies: only "true" in any letter case gives true, so a
        // stored Integer 1 becomes "1" and reads as false.
        return Boolean.valueOf(((Object[])column)[currentRow].toString()).booleanValue();
    }   

    public void updateNull(String columnName) throws java.sql.SQLException {
        // Most by-name update methods only call checkUpdatable, whose body is empty, so they
        // return normally without storing the value, while the by-index forms throw.
        checkUpdatable();
    }

    public void updateBytes(String columnName,byte[] x) throws java.sql.SQLException {
        checkUpdatable();
    }

    public void updateTime(String columnName,java.sql.Time x) throws java.sql.SQLException {
        checkUpdatable();
    }

    public void updateString(String columnName,String x) throws java.sql.SQLException {
        checkUpdatable();
    }

    public void updateAsciiStream(String columnName,java.io.InputStream x,int length) throws java.sql.SQLException {
        checkUpdatable();
    }
                                       
    public void updateBinaryStream(String columnName,java.io.InputStream x,int length) throws java.sql.SQLException {
        checkUpdatable();
    }

    public void updateCharacterStream(String columnName,java.io.Reader x,int length) throws java.sql.SQLException {
        checkUpdatable();
    }
 
    public void updateObject(String columnName,Object x,int scale) throws java.sql.SQLException {
        checkUpdatable();
    }
                               
    public void updateObject(String columnName,Object x) throws java.sql.SQLException {
        checkUpdatable();
    }

    public Timestamp getTimestamp(String columnName) throws SQLException {
        throw new SQLException("Not supported");
    }

    public java.sql.Array getArray(String columnName) throws java.sql.SQLException {
        // An unknown name fails first with No such column; a known name reaches getArray(int),
        // which throws.
        return getArray(findColumn(columnName));
    }

    public void updateBigDecimal(String columnName, BigDecimal x) throws java.sql.SQLException {
        checkUpdatable();
    }

    public void updateTimestamp(String columnName, java.sql.Timestamp x) throws java.sql.SQLException {
        checkUpdatable();
    }   

    public void updateDate(String columnName, java.sql.Date x) throws java.sql.SQLException {
        checkUpdatable();
    }
    
    public void updateByte(String columnName,byte x) throws java.sql.SQLException {
        checkUpdatable();
    }
    
    public void updateFloat(String columnName, float x) throws java.sql.SQLException {        
        checkUpdatable();
    }

    public void updateDouble(String columnName, double x) throws java.sql.SQLException {
        checkUpdatable();
    }
    public void updateLong(String columnName,long x) throws java.sql.SQLException {
        checkUpdatable();
    }
 
    public void updateBoolean(String columnName,boolean x) throws java.sql.SQLException {
        checkUpdatable();
    }

  
    public void setCommand(String command) {
        // Only stored and returned by getCommand; execute does not run it.
        this.command = command;
    }

    /**
     * The argument is dropped; getConcurrency keeps returning -1.
     */
    public void setConcurrency(int concurrency) {
    }

    public void setDataSourceName(String name) {
        this.dataSourceName = name;
    }

    /**
     * The argument is dropped; isReadOnly keeps returning true.
     */
    public void setReadOnly(boolean readOnly) {
    }

    public int getFetchDirection() throws SQLException {
        // Fixed report of forward fetching; setFetchDirection refuses every direction.
        return ResultSet.FETCH_FORWARD;
    }

    public String getCursorName() throws SQLException {
        // No cursor name exists for in-memory data.
        return null;
    }


    public int getFetchSize() throws SQLException {
        // Constant, whatever setFetchSize received.
        return 1;
    }

    public boolean isLast() throws SQLException {
        boolean result = false;
        // With length 5 this is true only while currentRow is 4.
        if (currentRow == length - 1)
            result = true;
        return result;
    }


    public boolean relative(int rows) throws java.sql.SQLException {
        // Returns false for every offset, including 0, and never moves the cursor.
        return false;
    }

    public SQLWarning getWarnings() throws SQLException {
        // No warnings are ever recorded, so this is null on every call.
        return null;
    }

    /**
     * Clears all  warnings reported on this <code>RowSet</code> object.
     * After this
     * method is called, the method <code>getWarnings</code> returns
     * <code>null</code> until a new warning is
     * reported for this <code>RowSet</code> object.
     * @exception SQLException if an error occurs
     */
    public void clearWarnings() throws SQLException {
    }


    public int getRow() throws SQLException {
        // Returns the one-based row number: 1 on the first row, and 0 when the cursor is before
        // the first row or after the last.
        if (currentRow < 0 || currentRow >= length)
            return 0;
        return currentRow + 1;
    }

    public boolean first() throws SQLException {
        // Sets row 0 and returns true without checking length; on an empty result row 0 equals
        // length, so getters then fail with Invalid row and isAfterLast is true.
        currentRow = 0;
        return true;
    }

    public boolean previous() throws SQLException  {
        // Moves back one row, down to the before-first position (-1), and returns true only when
        // the cursor lands on a row. From after-last (length) it steps to length - 1.
        if (currentRow >= 0) {
            --currentRow;
        }
        // With length 3: from 0 the cursor moves to -1 and false is returned; from -1 it stays at
        // -1 and returns false; from 5, reached by extra next() calls, it moves to 4 and returns
        // false.
        return currentRow >= 0 && currentRow < length;
    }

    public boolean isBeforeFirst() throws SQLException {
        boolean result = false;
        // Any negative position counts; only -1 is ever set by the code here.
        if (currentRow < 0)
            result = true;
        return result;
    }

    public boolean isFirst() throws SQLException {
        boolean result = false;
        // Checks the position alone, so after first() on an empty result it still reports true.
        if (currentRow == 0)
            result = true;
        return result;
    }
    
    public boolean isAfterLast() throws SQLException {
        boolean result = false;
        // Uses >= so positions beyond length, reached by extra next() calls, also count as
        // after-last.
        if (currentRow >= length)
            result = true;
        return result;
    }

    public void beforeFirst() throws SQLException {
        // Same position a new instance starts at; the next next() lands on row 0.
        currentRow = -1;
    }

    public void afterLast() throws SQLException {
        // Same position moveToInsertRow sets; previous() from here lands on the last row.
        currentRow = length;
    }

    public boolean isReadOnly() {
        // Fixed answer: the stored rows cannot be changed through this RowSet.
        return true;
    }
    
    public boolean last() throws SQLException {
        // Returns true without checking length; on an empty result the cursor becomes -1, the
        // before-first position.
        currentRow = length - 1;
        return true;
    }

    public boolean next() throws SQLException {
        // Always advances, even past the end: with length 2, calls move -1 to 0 (true), 0 to 1
        // (true), 1 to 2 (false), 2 to 3 (false), and isAfterLast stays true.
        ++currentRow;
        boolean result = false;
        if (currentRow < length)
            result = true;
        return result;
    }

    public void removeRowSetListener(RowSetListener listener) {
    }

    public void setDate(int parameterIndex, java.sql.Date x) throws java.sql.SQLException {
        // Every by-index parameter setter throws and keeps no value.
        throw new SQLException("Not supported");
    }

    public void setNull(int paramIndex,int sqlType) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public void setCharacterStream(int parameterIndex,java.io.Reader reader,int length) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public void setDate(int parameterIndex,java.sql.Date x, java.util.Calendar cal) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public void setNull(int paramIndex, int sqlType, String typeName) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }
    
    public void setAsciiStream(int paramIndex,java.io.InputStream x,int length) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public void setBinaryStream(int parameterIndex,java.io.InputStream x,int length) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public void setBoolean(int parameterIndex,boolean x) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }
    
    public void setByte(int parameterIndex,byte x) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public void setShort(int parameterIndex, short x) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    } 

    public void setInt(int parameterIndex,int x) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }
    
    public void setLong(int parameterIndex, long x) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }
    
    public void setFloat(int parameterIndex,float x) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }
 
    public void setDouble(int parameterIndex, double x) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }
 
    public void setBigDecimal(int parameterIndex, java.math.BigDecimal x) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }
 
    public void setString(int parameterIndex, java.lang.String x) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public void setBytes(int parameterIndex,byte x[]) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }
   
    public void setBlob(int parameterIndex,Blob x) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public void setRef(int parameterIndex, Ref x) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public void setTime(int parameterIndex, java.sql.Time x) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public void setClob(int parameterIndex, Clob x) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public void setObject(int parameterIndex,java.lang.Object x) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }   

    public void setObject(int parameterIndex,java.lang.Object x,int targetSqlType) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public void setObject(int parameterIndex,java.lang.Object x,int targetSqlType,int scale) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public void setTimestamp(int parameterIndex,java.sql.Timestamp x) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }
   
    public void setTime(int parameterIndex, java.sql.Time x, Calendar cal) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public  void setTimestamp(int parameterIndex,java.sql.Timestamp x, Calendar cal) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }   

    /**
     * Empty body, so by-name update calls pass through it and return; being protected and not
     * final, a subclass can override it to refuse updates.
     */
    protected void checkUpdatable() throws java.sql.SQLException {
    }

    public java.sql.Date getDate(String columnName, java.util.Calendar cal) throws java.sql.SQLException {
        // The Calendar getters throw, by name or by index; the plain getDate and getTime forms
        // read values through getObject.
        throw new SQLException("Not supported");
    }

    public java.sql.Timestamp getTimestamp(String columnName, java.util.Calendar cal) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public java.sql.Time getTime(String columnName,java.util.Calendar cal) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public java.sql.Date getDate(int columnIndex, java.util.Calendar cal) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public java.sql.Timestamp getTimestamp(int columnIndex, java.util.Calendar cal) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public java.sql.Time getTime(int columnIndex, java.util.Calendar cal) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

     public java.math.BigDecimal getBigDecimal(String columnName) throws java.sql.SQLException {
        // By-name and by-index BigDecimal getters throw alike.
        throw new SQLException("Not supported");
    }

    public java.sql.Ref getRef(String columnName) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public java.io.InputStream getAsciiStream(String columnName) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public java.io.InputStream getUnicodeStream(String columnName) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public java.io.InputStream getBinaryStream(String columnName) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

     public byte getByte(String columnName) throws SQLException {
        // Resolves the name, then applies the by-index byte conversion and its range rules.
        return getByte(findColumn(columnName));
    }

    public short getShort(String columnName) throws SQLException {
        return getShort(findColumn(columnName));
    }

    public int getInt(int columnIndex) throws SQLException {
        // Validates the column and the cursor before the array is read.
        checkPosition(columnIndex);
        Object column = columns[--columnIndex];
        // When the whole column array is an int[], the value is read directly by row.
        if (column instanceof int[])
            return ((int[])column)[currentRow];
        // Otherwise the string form is parsed: a Long 7 becomes "7" and then 7, while a Long
        // 3000000000 exceeds the int range and throws NumberFormatException.
        return Integer.parseInt(((Object[])column)[currentRow].toString());        
    }

    public int getInt(String columnName) throws SQLException {
        return getInt(findColumn(columnName));
    }

    public long getLong(String columnName) throws SQLException {
        return getLong(findColumn(columnName));
    }

    public java.math.BigDecimal getBigDecimal(String columnName,int scale) throws java.sql.SQLException {
        // Resolves the name, then reaches the by-index form, which throws.
        return getBigDecimal(findColumn(columnName),scale);
    }

    public float getFloat(String columnName) throws SQLException {
        return getFloat(findColumn(columnName));
    }

     public double getDouble(String columnName) throws SQLException {
        return getDouble(findColumn(columnName));
    }

    public boolean getBoolean(String columnName) throws SQLException {
        return getBoolean(findColumn(columnName));
    }

    public java.sql.Clob getClob(int columnIndex) throws java.sql.SQLException {
        // Clob, Blob and Ref values are not exposed through typed getters; getObject still returns
        // whatever the driver gave when the row was loaded.
        throw new SQLException("Not supported");
    }

    public java.sql.Blob getBlob(int columnIndex) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public java.sql.Ref getRef(int columnIndex) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public void updateClob(String x,java.sql.Clob c) throws java.sql.SQLException {
        // Unlike most by-name update methods, the Clob, Blob, Array and Ref update forms throw for
        // names as well as indexes.
        throw new SQLException("Not supported");
    }

    public void updateClob(int x,java.sql.Clob c) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public void updateBlob(String x,java.sql.Blob c) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public void updateBlob(int x,java.sql.Blob c) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public void updateArray(String x,java.sql.Array c) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public void updateArray(int x,java.sql.Array c) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public void updateRef(String x,java.sql.Ref c) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public void updateRef(int x,java.sql.Ref c) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public java.sql.Clob getClob(String colName) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public java.sql.Blob getBlob(String colName) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }

    public java.io.Reader getCharacterStream(int columnIndex) throws java.sql.SQLException {
        // Character streams are refused by name and by index; a text value can still be read with
        // getString.
        throw new SQLException("Not supported");
    }

    public java.io.Reader getCharacterStream(String columnIndex) throws java.sql.SQLException {
        throw new SQLException("Not supported");
    }   

    // JDBC 4 methods: the old spec has none of these, and this class does not support them

    public void setNull(String arg0, int arg1) throws java.sql.SQLException
    {
        // SQLFeatureNotSupportedException is a subclass of SQLException, so callers that catch
        // SQLException also catch it; the message is the name of the refused method.
        throw new java.sql.SQLFeatureNotSupportedException("setNull");
    }

    public void setNull(String arg0, int arg1, String arg2) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setNull");
    }

    public void setBoolean(String arg0, boolean arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setBoolean");
    }

    public void setByte(String arg0, byte arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setByte");
    }

    public void setShort(String arg0, short arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setShort");
    }

    public void setInt(String arg0, int arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setInt");
    }

    public void setLong(String arg0, long arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setLong");
    }

    public void setFloat(String arg0, float arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setFloat");
    }

    public void setDouble(String arg0, double arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setDouble");
    }

    public void setBigDecimal(String arg0, java.math.BigDecimal arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setBigDecimal");
    }

    public void setString(String arg0, String arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setString");
    }

    public void setBytes(String arg0, byte[] arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setBytes");
    }

    public void setTimestamp(String arg0, java.sql.Timestamp arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setTimestamp");
    }

    public void setAsciiStream(String arg0, java.io.InputStream arg1, int arg2) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setAsciiStream");
    }

    public void setBinaryStream(String arg0, java.io.InputStream arg1, int arg2) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setBinaryStream");
    }

    public void setCharacterStream(String arg0, java.io.Reader arg1, int arg2) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setCharacterStream");
    }

    public void setAsciiStream(int arg0, java.io.InputStream arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setAsciiStream");
    }

    public void setAsciiStream(String arg0, java.io.InputStream arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setAsciiStream");
    }

    public void setBinaryStream(int arg0, java.io.InputStream arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setBinaryStream");
    }

    public void setBinaryStream(String arg0, java.io.InputStream arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setBinaryStream");
    }

    public void setCharacterStream(int arg0, java.io.Reader arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setCharacterStream");
    }

    public void setCharacterStream(String arg0, java.io.Reader arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setCharacterStream");
    }

    public void setNCharacterStream(int arg0, java.io.Reader arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setNCharacterStream");
    }

    public void setObject(String arg0, Object arg1, int arg2, int arg3) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setObject");
    }

    public void setObject(String arg0, Object arg1, int arg2) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setObject");
    }

    public void setObject(String arg0, Object arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setObject");
    }

    public void setBlob(int arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setBlob");
    }

    public void setBlob(int arg0, java.io.InputStream arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setBlob");
    }

    public void setBlob(String arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setBlob");
    }

    public void setBlob(String arg0, java.sql.Blob arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setBlob");
    }

    public void setBlob(String arg0, java.io.InputStream arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setBlob");
    }

    public void setClob(int arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setClob");
    }

    public void setClob(int arg0, java.io.Reader arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setClob");
    }

    public void setClob(String arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setClob");
    }

    public void setClob(String arg0, java.sql.Clob arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setClob");
    }

    public void setClob(String arg0, java.io.Reader arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setClob");
    }

    public void setDate(String arg0, java.sql.Date arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setDate");
    }

    public void setDate(String arg0, java.sql.Date arg1, java.util.Calendar arg2) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setDate");
    }

    public void setTime(String arg0, java.sql.Time arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setTime");
    }

    public void setTime(String arg0, java.sql.Time arg1, java.util.Calendar arg2) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setTime");
    }

    public void setTimestamp(String arg0, java.sql.Timestamp arg1, java.util.Calendar arg2) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setTimestamp");
    }

    public void setSQLXML(int arg0, java.sql.SQLXML arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setSQLXML");
    }

    public void setSQLXML(String arg0, java.sql.SQLXML arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setSQLXML");
    }

    public void setRowId(int arg0, java.sql.RowId arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setRowId");
    }

    public void setRowId(String arg0, java.sql.RowId arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setRowId");
    }

    public void setNString(int arg0, String arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setNString");
    }

    public void setNString(String arg0, String arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setNString");
    }

    public void setNCharacterStream(int arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setNCharacterStream");
    }

    public void setNCharacterStream(String arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setNCharacterStream");
    }

    public void setNCharacterStream(String arg0, java.io.Reader arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setNCharacterStream");
    }

    public void setNClob(String arg0, java.sql.NClob arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setNClob");
    }

    public void setNClob(String arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setNClob");
    }

    public void setNClob(String arg0, java.io.Reader arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setNClob");
    }

    public void setNClob(int arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setNClob");
    }

    public void setNClob(int arg0, java.sql.NClob arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setNClob");
    }

    public void setNClob(int arg0, java.io.Reader arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setNClob");
    }

    public void setURL(int arg0, java.net.URL arg1) throws java.sql.SQLException
    {
        // Parameter setters by name and by index all throw, so no parameter can be bound.
        throw new java.sql.SQLFeatureNotSupportedException("setURL");
    }

    public java.sql.RowId getRowId(int arg0) throws java.sql.SQLException
    {
        // Row identifiers are not captured during loading, so both forms throw.
        throw new java.sql.SQLFeatureNotSupportedException("getRowId");
    }

    public java.sql.RowId getRowId(String arg0) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("getRowId");
    }

    public void updateRowId(int arg0, java.sql.RowId arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("updateRowId");
    }

    public void updateRowId(String arg0, java.sql.RowId arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("updateRowId");
    }

    public int getHoldability() throws java.sql.SQLException
    {
        // Throws rather than reporting a holdability constant.
        throw new java.sql.SQLFeatureNotSupportedException("getHoldability");
    }

    public boolean isClosed() throws java.sql.SQLException
    {
        // Throws rather than answering, even though close itself always completes normally.
        throw new java.sql.SQLFeatureNotSupportedException("isClosed");
    }

    public void updateNString(int arg0, String arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("updateNString");
    }

    public void updateNString(String arg0, String arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("updateNString");
    }

    public void updateNClob(int arg0, java.sql.NClob arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("updateNClob");
    }

    public void updateNClob(String arg0, java.sql.NClob arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("updateNClob");
    }

    public java.sql.NClob getNClob(int arg0) throws java.sql.SQLException
    {
        // National-character and SQLXML getters throw; getString reads text cells instead.
        throw new java.sql.SQLFeatureNotSupportedException("getNClob");
    }

    public java.sql.NClob getNClob(String arg0) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("getNClob");
    }

    public java.sql.SQLXML getSQLXML(int arg0) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("getSQLXML");
    }

    public java.sql.SQLXML getSQLXML(String arg0) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("getSQLXML");
    }

    public void updateSQLXML(int arg0, java.sql.SQLXML arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("updateSQLXML");
    }

    public void updateSQLXML(String arg0, java.sql.SQLXML arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("updateSQLXML");
    }

    public String getNString(int arg0) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("getNString");
    }

    public String getNString(String arg0) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("getNString");
    }

    public java.io.Reader getNCharacterStream(int arg0) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("getNCharacterStream");
    }

    public java.io.Reader getNCharacterStream(String arg0) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("getNCharacterStream");
    }

    public void updateNCharacterStream(int arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("updateNCharacterStream");
    }

    public void updateNCharacterStream(String arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("updateNCharacterStream");
    }

    public void updateAsciiStream(int arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("updateAsciiStream");
    }

    public void updateBinaryStream(int arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("updateBinaryStream");
    }

    public void updateCharacterStream(int arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("updateCharacterStream");
    }

    public void updateAsciiStream(String arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("updateAsciiStream");
    }

    public void updateBinaryStream(String arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("updateBinaryStream");
    }

    public void updateCharacterStream(String arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("updateCharacterStream");
    }

    public void updateBlob(int arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("updateBlob");
    }

    public void updateBlob(String arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("updateBlob");
    }

    public void updateClob(int arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("updateClob");
    }

    public void updateClob(String arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("updateClob");
    }

    public void updateNClob(int arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("updateNClob");
    }

    public void updateNClob(String arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("updateNClob");
    }

    public void updateNCharacterStream(int arg0, java.io.Reader arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("updateNCharacterStream");
    }

    public void updateNCharacterStream(String arg0, java.io.Reader arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("updateNCharacterStream");
    }

    public void updateAsciiStream(int arg0, java.io.InputStream arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("updateAsciiStream");
    }

    public void updateBinaryStream(int arg0, java.io.InputStream arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("updateBinaryStream");
    }

    public void updateCharacterStream(int arg0, java.io.Reader arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("updateCharacterStream");
    }

    public void updateAsciiStream(String arg0, java.io.InputStream arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("updateAsciiStream");
    }

    public void updateBinaryStream(String arg0, java.io.InputStream arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("updateBinaryStream");
    }

    public void updateCharacterStream(String arg0, java.io.Reader arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("updateCharacterStream");
    }

    public void updateBlob(int arg0, java.io.InputStream arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("updateBlob");
    }

    public void updateBlob(String arg0, java.io.InputStream arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("updateBlob");
    }

    public void updateClob(int arg0, java.io.Reader arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("updateClob");
    }

    public void updateClob(String arg0, java.io.Reader arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("updateClob");
    }

    public void updateNClob(int arg0, java.io.Reader arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("updateNClob");
    }

    public void updateNClob(String arg0, java.io.Reader arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("updateNClob");
    }

    public <T> T getObject(int arg0, Class<T> arg1) throws java.sql.SQLException
    {
        // Throws even though getObject(int) can return the same value; callers must cast the
        // untyped result themselves.
        throw new java.sql.SQLFeatureNotSupportedException("getObject");
    }

    public <T> T getObject(String arg0, Class<T> arg1) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("getObject");
    }

    public <T> T unwrap(Class<T> arg0) throws java.sql.SQLException
    {
        // No wrapped object is exposed, so unwrap throws for every class.
        throw new java.sql.SQLFeatureNotSupportedException("unwrap");
    }

    public boolean isWrapperFor(Class<?> arg0) throws java.sql.SQLException
    {
        // Throws rather than returning false, so code probing for wrapped types must catch
        // SQLException.
        throw new java.sql.SQLFeatureNotSupportedException("isWrapperFor");
    }
}
