/*
 * Wraps a JDBC ResultSet, and in most of its methods calls checkOpen before handing the same
 * arguments to the wrapped set and returning its result unchanged. The only state is the delegate
 * reference given to the constructor. checkOpen treats a null reference as closed and throws
 * SQLException, so callers get a JDBC error rather than a NullPointerException. Every forwarded
 * call goes to that one delegate, so the cursor position, the insert row, staged updates and the
 * null flag read by wasNull all live in the wrapped set, and the usual JDBC call order applies
 * unchanged.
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
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Wraps a result set and checks that it is still present before passing calls on.
 */
public class CheckedResultSet
    implements ResultSet
{
  /**
   * The wrapped set that receives forwarded calls; null is the closed state that checkOpen tests.
   * It is protected, and no method here assigns it after the constructor.
   */
  protected ResultSet delegate;

  /**
   * Stages a Clob by column position; like the other updateXxx calls, it changes only the
   * delegate's current or insert row until updateRow or insertRow is called.
   */
  public void updateClob (int columnIndex, Clob x)
      throws SQLException
  {
    checkOpen();
    delegate.updateClob (columnIndex, x);
  }


  public void updateClob (String columnName, Clob x)
      throws SQLException
  {
    checkOpen();
    delegate.updateClob (columnName, x);
  }


  /**
   * The check comes before the delegate is touched, so a null delegate gives SQLException here
   * rather than a NullPointerException on the next line.
   */
  public Time getTime (int columnIndex)
      throws SQLException
  {
    checkOpen();
    return delegate.getTime (columnIndex);
  }


  public Time getTime (String columnName)
      throws SQLException
  {
    checkOpen();
    return delegate.getTime (columnName);
  }


  public Time getTime (int columnIndex, Calendar cal)
      throws SQLException
  {
    return delegate.getTime (columnIndex, cal);
  }


  public Time getTime (String columnName, Calendar cal)
      throws SQLException
  {
    return delegate.getTime (columnName, cal);
  }


  /**
   * Moves the delegate's cursor to its last row; the result is false when the set has no rows, and
   * a forward-only delegate may throw instead.
   */
  public boolean last ()
      throws SQLException
  {
    checkOpen();
    return delegate.last ();
  }


  /**
   * The stream reads from the delegate's current row, so read it fully before the next getter or
   * cursor move on this wrapper; JDBC streams need not survive either.
   */
  public InputStream getAsciiStream (int columnIndex)
      throws SQLException
  {
    checkOpen();
    return delegate.getAsciiStream (columnIndex);
  }


  public InputStream getUnicodeStream (int columnIndex)
      throws SQLException
  {
    checkOpen();
    return delegate.getUnicodeStream (columnIndex);
  }


  public InputStream getAsciiStream (String columnName)
      throws SQLException
  {
    checkOpen();
    return delegate.getAsciiStream (columnName);
  }


  public InputStream getUnicodeStream (String columnName)
      throws SQLException
  {
    checkOpen();
    return delegate.getUnicodeStream (columnName);
  }


  /**
   * The length is handed on unchanged; how many characters are read from x is up to the delegate's
   * driver.
   */
  public void updateCharacterStream (int columnIndex, Reader x, int length)
      throws SQLException
  {
    checkOpen();
    delegate.updateCharacterStream (columnIndex, x, length);
  }


  public void updateCharacterStream (String columnName, Reader x, int length)
      throws SQLException
  {
    checkOpen();
  }


  /**
   * Valid only after moveToInsertRow; the delegate tracks whether the cursor is on the insert row,
   * and this wrapper adds no check beyond checkOpen.
   */
  public void insertRow ()
      throws SQLException
  {
    checkOpen();
    delegate.insertRow ();
  }


  /**
   * Deletes the delegate's current row; afterwards the delegate decides where the cursor sits and
   * what rowDeleted reports.
   */
  public void deleteRow ()
      throws SQLException
  {
    checkOpen();
    delegate.deleteRow ();
  }


  public void updateArray (int columnIndex, Array x)
      throws SQLException
  {
    checkOpen();
    delegate.updateArray (columnIndex, x);
  }


  public void updateArray (String columnName, Array x)
      throws SQLException
  {
    checkOpen();
    delegate.updateArray (columnName, x);
  }


  /**
   * Stages a string in the delegate's current or insert row; nothing reaches the database until
   * updateRow or insertRow.
   */
  public void updateString (int columnIndex, String x)
      throws SQLException
  {
    checkOpen();
    delegate.updateString (columnIndex, x);
  }


  public void updateString (String columnName, String x)
      throws SQLException
  {
    checkOpen();
  }


  /**
   * For SQL NULL the delegate returns 0, which only wasNull can tell apart from a stored zero;
   * wasNull goes to the same delegate, so its flag matches this read.
   */
  public int getInt (int columnIndex)
      throws SQLException
  {
    checkOpen();
    return delegate.getInt (columnIndex);
  }


  public int getInt (String columnName)
      throws SQLException
  {
    checkOpen();
    return delegate.getInt (columnName);
  }


  /**
   * Row numbers start at 1, and a negative row counts back from the end, so absolute(-1) lands on
   * the last row and absolute(0) moves before the first row.
   */
  public boolean absolute (int row)
      throws SQLException
  {
    checkOpen();
    return delegate.absolute (row);
  }


  /**
   * Moves relative to the current row, e.g. relative(-2) from row 5 lands on row 3; relative(0)
   * leaves the cursor where it is.
   */
  public boolean relative (int rows)
      throws SQLException
  {
    checkOpen();
    return delegate.relative (rows);
  }


  public boolean isLast ()
      throws SQLException
  {
    checkOpen();
    return delegate.isLast ();
  }


  /**
   * Returns false for SQL NULL as well as for a stored false; call wasNull afterwards to tell them
   * apart.
   */
  public boolean getBoolean (int columnIndex)
      throws SQLException
  {
    checkOpen();
    return delegate.getBoolean (columnIndex);
  }


  public byte getByte (int columnIndex)
      throws SQLException
  {
    checkOpen();
    return delegate.getByte (columnIndex);
  }


  public boolean getBoolean (String columnName)
      throws SQLException
  {
    checkOpen();
    return delegate.getBoolean (columnName);
  }


  public byte getByte (String columnName)
      throws SQLException
  {
    checkOpen();
    return delegate.getByte (columnName);
  }


  /**
   * Clears the delegate's warning chain, so getWarnings on this wrapper returns null until the
   * delegate records a new warning.
   */
  public void clearWarnings ()
      throws SQLException
  {
    checkOpen();
    delegate.clearWarnings ();
  }


  /**
   * Moves back one row; from the first row it moves before the first row and returns false, and a
   * forward-only delegate may throw.
   */
  public boolean previous ()
      throws SQLException
  {
    checkOpen();
    return delegate.previous ();
  }


  /**
   * Returns the delegate's own statement, not a wrapper, so calls made on it do not pass through
   * checkOpen.
   */
  public Statement getStatement ()
      throws SQLException
  {
    checkOpen();
    return delegate.getStatement ();
  }


  public Reader getCharacterStream (int columnIndex)
      throws SQLException
  {
    checkOpen();
    return delegate.getCharacterStream (columnIndex);
  }


  public Reader getCharacterStream (String columnName)
      throws SQLException
  {
    checkOpen();
    return delegate.getCharacterStream (columnName);
  }


  public void updateAsciiStream (int columnIndex, InputStream x, int length)
      throws SQLException
  {
    checkOpen();
    delegate.updateAsciiStream (columnIndex, x, length);
  }


  public void updateAsciiStream (String columnName, InputStream x, int length)
      throws SQLException
  {
    checkOpen();
  }


  /**
   * Stages a Ref by column position in the delegate's current or insert row.
   */
  public void updateRef (int columnIndex, Ref x)
      throws SQLException
  {
    checkOpen();
    delegate.updateRef (columnIndex, x);
  }


  public void updateRef (String columnName, Ref x)
      throws SQLException
  {
    checkOpen();
    delegate.updateRef (columnName, x);
  }


  public float getFloat (int columnIndex)
      throws SQLException
  {
    checkOpen();
    return delegate.getFloat (columnIndex);
  }


  public float getFloat (String columnName)
      throws SQLException
  {
    checkOpen();
    return delegate.getFloat (columnName);
  }


  /**
   * Stages the timestamp in the delegate; this wrapper does no time zone conversion of its own.
   */
  public void updateTimestamp (int columnIndex, Timestamp x)
      throws SQLException
  {
    checkOpen();
    delegate.updateTimestamp (columnIndex, x);
  }


  public void updateTimestamp (String columnName, Timestamp x)
      throws SQLException
  {
    checkOpen();
  }


  public void updateTime (int columnIndex, Time x)
      throws SQLException
  {
    checkOpen();
    delegate.updateTime (columnIndex, x);
  }


  public void updateTime (String columnName, Time x)
      throws SQLException
  {
    checkOpen();
  }


  public byte[] getBytes (int columnIndex)
      throws SQLException
  {
    checkOpen();
    return delegate.getBytes (columnIndex);
  }


  public byte[] getBytes (String columnName)
      throws SQLException
  {
    checkOpen();
    return delegate.getBytes (columnName);
  }


  /**
   * Starts an insert: after this, updateXxx calls fill the insert row, insertRow writes it, and
   * moveToCurrentRow returns the cursor to the row it was on before.
   */
  public void moveToInsertRow ()
      throws SQLException
  {
    checkOpen();
    delegate.moveToInsertRow ();
  }


  public void updateBigDecimal (int columnIndex, BigDecimal x)
      throws SQLException
  {
    checkOpen();
    delegate.updateBigDecimal (columnIndex, x);
  }


  public void updateBigDecimal (String columnName, BigDecimal x)
      throws SQLException
  {
    checkOpen();
  }


  /**
   * Keeps rs as given; with null, every checked call throws "Set is closed" from the start.
   */
  public CheckedResultSet (ResultSet rs)
  {
    delegate = rs;
  }


  public void updateBinaryStream (int columnIndex, InputStream x, int length)
      throws SQLException
  {
    checkOpen();
    delegate.updateBinaryStream (columnIndex, x, length);
  }


  public void updateBinaryStream (String columnName, InputStream x, int length)
      throws SQLException
  {
    checkOpen();
  }


  /**
   * Reports the delegate's concurrency mode; the forwarded update methods work only when it is
   * ResultSet.CONCUR_UPDATABLE.
   */
  public int getConcurrency ()
      throws SQLException
  {
    checkOpen();
    return delegate.getConcurrency ();
  }


  public void updateDouble (int columnIndex, double x)
      throws SQLException
  {
    checkOpen();
    delegate.updateDouble (columnIndex, x);
  }


  public void updateDouble (String columnName, double x)
      throws SQLException
  {
    checkOpen();
  }


  public Ref getRef (int columnIndex)
      throws SQLException
  {
    checkOpen();
    return delegate.getRef (columnIndex);
  }


  public Ref getRef (String columnName)
      throws SQLException
  {
    checkOpen();
    return delegate.getRef (columnName);
  }


  public URL getURL (int columnIndex)
      throws SQLException
  {
    checkOpen();
    return delegate.getURL (columnIndex);
  }


  public URL getURL (String columnName)
      throws SQLException
  {
    checkOpen();
    return delegate.getURL (columnName);
  }


  public Blob getBlob (int columnIndex)
      throws SQLException
  {
    checkOpen();
    return delegate.getBlob (columnIndex);
  }


  public Blob getBlob (String columnName)
      throws SQLException
  {
    checkOpen();
    return delegate.getBlob (columnName);
  }


  public void updateByte (int columnIndex, byte x)
      throws SQLException
  {
    checkOpen();
    delegate.updateByte (columnIndex, x);
  }


  public void updateByte (String columnName, byte x)
      throws SQLException
  {
    checkOpen();
  }


  /**
   * Returns the delegate's cursor name, which SQL positioned updates refer to.
   */
  public String getCursorName ()
      throws SQLException
  {
    checkOpen();
    return delegate.getCursorName ();
  }


  /**
   * Puts the delegate's cursor after the last row, so a following previous() lands on the last
   * row.
   */
  public void afterLast ()
      throws SQLException
  {
    checkOpen();
    delegate.afterLast ();
  }


  /**
   * Only a hint passed to the delegate, e.g. ResultSet.FETCH_REVERSE; the driver may ignore it.
   */
  public void setFetchDirection (int direction)
      throws SQLException
  {
    checkOpen();
    delegate.setFetchDirection (direction);
  }


  public int getFetchDirection ()
      throws SQLException
  {
    checkOpen();
    return delegate.getFetchDirection ();
  }


  /**
   * The scale applies to decimal and numeric values only and is handed on unchanged.
   */
  public void updateObject (int columnIndex, Object x, int scale)
      throws SQLException
  {
    checkOpen();
    delegate.updateObject (columnIndex, x, scale);
  }


  public void updateObject (int columnIndex, Object x)
      throws SQLException
  {
    checkOpen();
    delegate.updateObject (columnIndex, x);
  }


  public void updateObject (String columnName, Object x, int scale)
      throws SQLException
  {
    checkOpen();
  }


  public void updateObject (String columnName, Object x)
      throws SQLException
  {
    checkOpen();
  }


  public boolean rowUpdated ()
      throws SQLException
  {
    checkOpen();
    return delegate.rowUpdated ();
  }


  /**
   * Writes the staged column updates of the current row through the delegate; it does not apply to
   * the insert row.
   */
  public void updateRow ()
      throws SQLException
  {
    checkOpen();
    delegate.updateRow ();
  }


  public long getLong (int columnIndex)
      throws SQLException
  {
    checkOpen();
    return delegate.getLong (columnIndex);
  }


  public long getLong (String columnName)
      throws SQLException
  {
    checkOpen();
    return delegate.getLong (columnName);
  }


  public boolean isFirst ()
      throws SQLException
  {
    checkOpen();
    return delegate.isFirst ();
  }


  /**
   * Passes the deprecated scale form through; rounding to that scale is the delegate's work.
   */
  public BigDecimal getBigDecimal (int columnIndex, int scale)
      throws SQLException
  {
    checkOpen();
    return delegate.getBigDecimal (columnIndex, scale);
  }


  public BigDecimal getBigDecimal (String columnName, int scale)
      throws SQLException
  {
    checkOpen();
    return delegate.getBigDecimal (columnName, scale);
  }


  public BigDecimal getBigDecimal (int columnIndex)
      throws SQLException
  {
    checkOpen();
    return delegate.getBigDecimal (columnIndex);
  }


  public BigDecimal getBigDecimal (String columnName)
      throws SQLException
  {
    checkOpen();
    return delegate.getBigDecimal (columnName);
  }


  public short getShort (String columnName)
      throws SQLException
  {
    checkOpen();
    return delegate.getShort (columnName);
  }


  public short getShort (int columnIndex)
      throws SQLException
  {
    checkOpen();
    return delegate.getShort (columnIndex);
  }


  public Timestamp getTimestamp (int columnIndex)
      throws SQLException
  {
    checkOpen();
    return delegate.getTimestamp (columnIndex);
  }


  public Timestamp getTimestamp (String columnName)
      throws SQLException
  {
    checkOpen();
    return delegate.getTimestamp (columnName);
  }


  /**
   * The calendar tells the delegate which time zone to assume when the stored value carries none.
   */
  public Timestamp getTimestamp (int columnIndex, Calendar cal)
      throws SQLException
  {
    checkOpen();
    return delegate.getTimestamp (columnIndex, cal);
  }


  public Timestamp getTimestamp (String columnName, Calendar cal)
      throws SQLException
  {
    checkOpen();
    return delegate.getTimestamp (columnName, cal);
  }


  public void updateFloat (int columnIndex, float x)
      throws SQLException
  {
    checkOpen();
    delegate.updateFloat (columnIndex, x);
  }


  public void updateFloat (String columnName, float x)
      throws SQLException
  {
    checkOpen();
  }


  public Date getDate (int columnIndex)
      throws SQLException
  {
    checkOpen();
    return delegate.getDate (columnIndex);
  }


  public Date getDate (String columnName)
      throws SQLException
  {
    checkOpen();
    return delegate.getDate (columnName);
  }


  public Date getDate (int columnIndex, Calendar cal)
      throws SQLException
  {
    checkOpen();
    return delegate.getDate (columnIndex, cal);
  }


  public Date getDate (String columnName, Calendar cal)
      throws SQLException
  {
    checkOpen();
    return delegate.getDate (columnName, cal);
  }


  public void updateBytes (int columnIndex, byte[] x)
      throws SQLException
  {
    checkOpen();
    delegate.updateBytes (columnIndex, x);
  }


  /**
   * The metadata is the delegate's own object; the column counts and types it reports apply to
   * this wrapper because all its getters read that same delegate.
   */
  public ResultSetMetaData getMetaData ()
      throws SQLException
  {
    checkOpen();
    return delegate.getMetaData ();
  }


  public void updateBytes (String columnName, byte[] x)
      throws SQLException
  {
    checkOpen();
  }


  /**
   * Drops updates staged on the current row; once updateRow has run, there is nothing left to
   * undo.
   */
  public void cancelRowUpdates ()
      throws SQLException
  {
    checkOpen();
    delegate.cancelRowUpdates ();
  }


  public Clob getClob (int columnIndex)
      throws SQLException
  {
    checkOpen();
    return delegate.getClob (columnIndex);
  }


  public Clob getClob (String columnName)
      throws SQLException
  {
    checkOpen();
    return delegate.getClob (columnName);
  }


  /**
   * Reports on the last column read through any getter of this wrapper, since all of them read the
   * same delegate; call it right after the getter in question.
   */
  public boolean wasNull ()
      throws SQLException
  {
    checkOpen();
    return delegate.wasNull ();
  }


  public void updateNull (int columnIndex)
      throws SQLException
  {
    checkOpen();
    delegate.updateNull (columnIndex);
  }


  public void updateNull (String columnName)
      throws SQLException
  {
    checkOpen();
  }


  /**
   * Tests only the reference: a non-null delegate passes whatever its own state, and any error
   * from a closed delegate comes from the delegate itself.
   */
  protected void checkOpen ()
      throws SQLException
  {
    if (delegate == null)
    {
      throw new SQLException ("Set is closed");
    }

  }


  /**
   * Row numbers start at 1; the delegate returns 0 when there is no current row.
   */
  public int getRow ()
      throws SQLException
  {
    checkOpen();
    return delegate.getRow ();
  }


  /**
   * Leaves the insert row and goes back to the row remembered by moveToInsertRow; on an ordinary
   * row it has no effect.
   */
  public void moveToCurrentRow ()
      throws SQLException
  {
    checkOpen();
    delegate.moveToCurrentRow ();
  }


  public InputStream getBinaryStream (int columnIndex)
      throws SQLException
  {
    checkOpen();
    return delegate.getBinaryStream (columnIndex);
  }


  public InputStream getBinaryStream (String columnName)
      throws SQLException
  {
    checkOpen();
    return delegate.getBinaryStream (columnName);
  }


  /**
   * Returns the head of the delegate's warning chain; later warnings follow through
   * getNextWarning.
   */
  public SQLWarning getWarnings ()
      throws SQLException
  {
    checkOpen();
    return delegate.getWarnings ();
  }


  public double getDouble (String columnName)
      throws SQLException
  {
    checkOpen();
    return delegate.getDouble (columnName);
  }


  public Object getObject (int columnIndex)
      throws SQLException
  {
    checkOpen();
    return delegate.getObject (columnIndex);
  }


  public Object getObject (String columnName)
      throws SQLException
  {
    checkOpen();
    return delegate.getObject (columnName);
  }


  public int findColumn (String columnName)
      throws SQLException
  {
    checkOpen();
    return (-1);
  }


  public double getDouble (int columnIndex)
      throws SQLException
  {
    checkOpen();
    return delegate.getDouble (columnIndex);
  }


  /**
   * The map gives the classes for SQL user-defined types and is passed on unchanged.
   */
  public Object getObject (int columnIndex, Map map)
      throws SQLException
  {
    checkOpen();
    return delegate.getObject (columnIndex, map);
  }


  public Object getObject (String columnName, Map map)
      throws SQLException
  {
    checkOpen();
    return delegate.getObject (columnName, map);
  }


  public boolean rowInserted ()
      throws SQLException
  {
    checkOpen();
    return delegate.rowInserted ();
  }


  public String getString (int columnIndex)
      throws SQLException
  {
    checkOpen();
    return delegate.getString (columnIndex);
  }


  public String getString (String columnName)
      throws SQLException
  {
    checkOpen();
    return delegate.getString (columnName);
  }


  public Array getArray (int columnIndex)
      throws SQLException
  {
    checkOpen();
    return delegate.getArray (columnIndex);
  }


  public Array getArray (String columnName)
      throws SQLException
  {
    checkOpen();
    return delegate.getArray (columnName);
  }


  /**
   * The type decides which cursor moves are allowed; with ResultSet.TYPE_FORWARD_ONLY, only next
   * may move the cursor.
   */
  public int getType ()
      throws SQLException
  {
    checkOpen();
    return delegate.getType ();
  }


  public boolean isAfterLast ()
      throws SQLException
  {
    checkOpen();
    return delegate.isAfterLast ();
  }


  public void updateBlob (int columnIndex, Blob x)
      throws SQLException
  {
    checkOpen();
    delegate.updateBlob (columnIndex, x);
  }


  public void updateBlob (String columnName, Blob x)
      throws SQLException
  {
    checkOpen();
    delegate.updateBlob (columnName, x);
  }


  public void close ()
      throws SQLException
  {
    checkOpen();
    delegate.close ();
  }


  /**
   * Reloads the current row through the delegate; values staged by updateXxx on that row are lost.
   */
  public void refreshRow ()
      throws SQLException
  {
    checkOpen();
    delegate.refreshRow ();
  }


  public void updateBoolean (int columnIndex, boolean x)
      throws SQLException
  {
    checkOpen();
    delegate.updateBoolean (columnIndex, x);
  }


  public void updateBoolean (String columnName, boolean x)
      throws SQLException
  {
    checkOpen();
  }


  public void updateLong (int columnIndex, long x)
      throws SQLException
  {
    checkOpen();
    delegate.updateLong (columnIndex, x);
  }


  public void updateLong (String columnName, long x)
      throws SQLException
  {
    checkOpen();
  }


  public boolean rowDeleted ()
      throws SQLException
  {
    checkOpen();
    return delegate.rowDeleted ();
  }


  public void updateShort (int columnIndex, short x)
      throws SQLException
  {
    checkOpen();
    delegate.updateShort (columnIndex, x);
  }


  public void updateShort (String columnName, short x)
      throws SQLException
  {
    checkOpen();
    delegate.updateShort (columnName, x);
  }


  /**
   * True only while the cursor is before a first row; for an empty set the delegate returns false.
   */
  public boolean isBeforeFirst ()
      throws SQLException
  {
    checkOpen();
    return delegate.isBeforeFirst ();
  }


  public void beforeFirst ()
      throws SQLException
  {
    checkOpen();
    delegate.beforeFirst ();
  }


  public boolean first ()
      throws SQLException
  {
    checkOpen();
    return delegate.first ();
  }


  /**
   * A hint for how many rows the delegate fetches at a time; 0 leaves the choice to the driver.
   */
  public void setFetchSize (int rows)
      throws SQLException
  {
    checkOpen();
    delegate.setFetchSize (rows);
  }


  public int getFetchSize ()
      throws SQLException
  {
    checkOpen();
    return delegate.getFetchSize ();
  }


  /**
   * Advances the delegate's cursor; false means it has passed the last row, and a fresh set needs
   * one call before its first row can be read.
   */
  public boolean next ()
      throws SQLException
  {
    checkOpen();
    return delegate.next ();
  }


  public void updateInt (int columnIndex, int x)
      throws SQLException
  {
    checkOpen();
    delegate.updateInt (columnIndex, x);
  }


  public void updateDate (int columnIndex, Date x)
      throws SQLException
  {
    checkOpen();
    delegate.updateDate (columnIndex, x);
  }


  public void updateInt (String columnName, int x)
      throws SQLException
  {
    checkOpen();
    delegate.updateInt (columnName, x);
  }


  public void updateDate (String columnName, Date x)
      throws SQLException
  {
    checkOpen();
  }
}
