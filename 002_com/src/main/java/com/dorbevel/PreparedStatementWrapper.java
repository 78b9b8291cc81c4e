/*
 * Wraps a driver PreparedStatement so that each call goes through checkOpen first and each
 * SQLException is passed to handleSqlException before it is rethrown. Each method delegates one to
 * one to the wrapped statement and returns its result as is, so result sets and metadata come
 * straight from the driver. The StatementWrapper superclass receives the same statement, while the
 * typed field here serves the calls that only prepared statements have.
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
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public class PreparedStatementWrapper
  extends StatementWrapper
  implements PreparedStatement
{
  /**
   * The same object passed to the superclass, kept with its PreparedStatement type so the calls
   * below need no cast.
   */
  protected PreparedStatement preparedStatement;

  public PreparedStatementWrapper(ConnectionWrapper2 connection, PreparedStatement preparedStatement)
  {
    super(connection, preparedStatement);
    this.preparedStatement = preparedStatement;
  }

  public ResultSetMetaData getMetaData() throws SQLException
  {
    // checkOpen comes before the driver call, so anything it throws reaches the caller before the
    // statement is touched.
    checkOpen();
    try {
      return this.preparedStatement.getMetaData();
    }
    catch (SQLException e) {
      // handleSqlException sees the error first; if it returns, the original exception is
      // rethrown, so callers still see the driver's SQLException.
      handleSqlException(e);
      throw e;
    }
  }

  public void setClob(int i, Clob x)
    throws SQLException
  {
    checkOpen();
    try {
      // The return after the delegate call just ends the method; only the catch path differs from
      // a plain delegation.
      this.preparedStatement.setClob(i, x); return;
    }
    catch (SQLException e) {
      handleSqlException(e);
      throw e;
    }
  }

  public void setBoolean(int parameterIndex, boolean x)
    throws SQLException
  {
    checkOpen();
    try {
      // The boolean goes to the driver unconverted, and the driver chooses its SQL form.
      this.preparedStatement.setBoolean(parameterIndex, x); return;
    }
    catch (SQLException e) {
      handleSqlException(e);
      throw e;
    }
  }

  public void setByte(int parameterIndex, byte x)
    throws SQLException
  {
    checkOpen();
    try {
      this.preparedStatement.setByte(parameterIndex, x); return;
    }
    catch (SQLException e) {
      handleSqlException(e);
      throw e;
    }
  }

  public void clearParameters()
    throws SQLException
  {
    checkOpen();
    try {
      // Drops every parameter value set so far on the driver statement, so a reused statement
      // starts empty.
      this.preparedStatement.clearParameters(); return;
    }
    catch (SQLException e) {
      handleSqlException(e);
      throw e;
    }
  }

  public void setRef(int parameterIndex, Ref x)
    throws SQLException
  {
    checkOpen();
    try {
      this.preparedStatement.setRef(parameterIndex, x); return;
    }
    catch (SQLException e) {
      handleSqlException(e);
      throw e;
    }
  }

  public void setURL(int parameterIndex, URL x)
    throws SQLException
  {
    checkOpen();
    try {
      // The URL object is forwarded, and the driver converts it to its SQL DATALINK form.
      this.preparedStatement.setURL(parameterIndex, x); return;
    }
    catch (SQLException e) {
      handleSqlException(e);
      throw e;
    }
  }

  public void setBinaryStream(int parameterIndex, InputStream x, int length)
    throws SQLException
  {
    checkOpen();
    try {
      // length is passed through untouched; the driver reads that many bytes from x.
      this.preparedStatement.setBinaryStream(parameterIndex, x, length); return;
    }
    catch (SQLException e) {
      handleSqlException(e);
      throw e;
    }
  }

  public void setDouble(int parameterIndex, double x)
    throws SQLException
  {
    checkOpen();
    try {
      this.preparedStatement.setDouble(parameterIndex, x); return;
    }
    catch (SQLException e) {
      handleSqlException(e);
      throw e;
    }
  }

  public void setObject(int parameterIndex, Object x, int targetSqlType, int scale)
    throws SQLException
  {
    checkOpen();
    try {
      // scale goes to the driver along with targetSqlType, a java.sql.Types code, and is used for
      // DECIMAL or NUMERIC targets.
      this.preparedStatement.setObject(parameterIndex, x, targetSqlType, scale); return;
    }
    catch (SQLException e) {
      handleSqlException(e);
      throw e;
    }
  }

  public void setObject(int parameterIndex, Object x, int targetSqlType)
    throws SQLException
  {
    checkOpen();
    try {
      // This form gives targetSqlType but no scale, leaving the scale to the driver.
      this.preparedStatement.setObject(parameterIndex, x, targetSqlType); return;
    }
    catch (SQLException e) {
      handleSqlException(e);
      throw e;
    }
  }

  public void setObject(int parameterIndex, Object x)
    throws SQLException
  {
    checkOpen();
    try {
      // Without a target type, the driver picks the SQL type from the Java class of x.
      this.preparedStatement.setObject(parameterIndex, x); return;
    }
    catch (SQLException e) {
      handleSqlException(e);
      throw e;
    }
  }

  public void setBlob(int i, Blob x)
    throws SQLException
  {
    checkOpen();
    try {
      this.preparedStatement.setBlob(i, x); return;
    }
    catch (SQLException e) {
      handleSqlException(e);
      throw e;
    }
  }

  public void setCharacterStream(int parameterIndex, Reader reader, int length)
    throws SQLException
  {
    checkOpen();
    try {
      // Here length counts the characters read from reader, not bytes.
      this.preparedStatement.setCharacterStream(parameterIndex, reader, length); return;
    }
    catch (SQLException e) {
      handleSqlException(e);
      throw e;
    }
  }

  public ResultSet executeQuery()
    throws SQLException
  {
    checkOpen();
    try {
      // The driver's ResultSet is returned unwrapped, so calls on it bypass checkOpen and
      // handleSqlException.
      return this.preparedStatement.executeQuery();
    }
    catch (SQLException e) {
      handleSqlException(e);
      throw e;
    }
  }

  public void setString(int parameterIndex, String x)
    throws SQLException
  {
    checkOpen();
    try {
      this.preparedStatement.setString(parameterIndex, x); return;
    }
    catch (SQLException e) {
      handleSqlException(e);
      throw e;
    }
  }

  public void setTime(int parameterIndex, Time x)
    throws SQLException
  {
    checkOpen();
    try {
      this.preparedStatement.setTime(parameterIndex, x); return;
    }
    catch (SQLException e) {
      handleSqlException(e);
      throw e;
    }
  }

  public void setTime(int parameterIndex, Time x, Calendar cal)
    throws SQLException
  {
    checkOpen();
    try {
      // cal is passed on so the driver can build the time value in that calendar's time zone.
      this.preparedStatement.setTime(parameterIndex, x, cal); return;
    }
    catch (SQLException e) {
      handleSqlException(e);
      throw e;
    }
  }

  public void setNull(int i1, int i2)
    throws SQLException
  {
    checkOpen();
    try {
      // i1 is the parameter index and i2 is a java.sql.Types code, as in the PreparedStatement
      // interface.
      this.preparedStatement.setNull(i1, i2); return;
    }
    catch (SQLException e) {
      handleSqlException(e);
      throw e;
    }
  }

  public void setNull(int i1, int i2, String s)
    throws SQLException
  {
    checkOpen();
    try {
      // The extra string s carries the SQL type name and is also passed through unchanged.
      this.preparedStatement.setNull(i1, i2, s); return;
    }
    catch (SQLException e) {
      handleSqlException(e);
      throw e;
    }
  }

  public void setArray(int i, Array x)
    throws SQLException
  {
    checkOpen();
    try {
      this.preparedStatement.setArray(i, x); return;
    }
    catch (SQLException e) {
      handleSqlException(e);
      throw e;
    }
  }

  public void addBatch()
    throws SQLException
  {
    checkOpen();
    try {
      // Queues the current parameter set in the driver's batch; nothing runs until the batch is
      // executed.
      this.preparedStatement.addBatch(); return;
    }
    catch (SQLException e) {
      handleSqlException(e);
      throw e;
    }
  }

  public void setFloat(int parameterIndex, float x)
    throws SQLException
  {
    checkOpen();
    try {
      // Float, double, long and the other primitive setters forward the raw value with no range
      // check here.
      this.preparedStatement.setFloat(parameterIndex, x); return;
    }
    catch (SQLException e) {
      handleSqlException(e);
      throw e;
    }
  }

  public void setAsciiStream(int parameterIndex, InputStream x, int length)
    throws SQLException
  {
    checkOpen();
    // length is passed through as in setBinaryStream, and the driver reads the stream as ASCII.
    try {
      this.preparedStatement.setAsciiStream(parameterIndex, x, length); return;
    }
    catch (SQLException e) {
      handleSqlException(e);
      throw e;
    }
  }

  public void setLong(int parameterIndex, long x)
    throws SQLException
  {
    checkOpen();
    try {
      this.preparedStatement.setLong(parameterIndex, x); return;
    }
    catch (SQLException e) {
      handleSqlException(e);
      throw e;
    }
  }

  public void setUnicodeStream(int parameterIndex, InputStream x, int length)
    throws SQLException
  {
    checkOpen();
    try {
      // Forwarded unchanged like setAsciiStream; length counts the bytes of the stream.
      this.preparedStatement.setUnicodeStream(parameterIndex, x, length); return;
    }
    catch (SQLException e) {
      handleSqlException(e);
      throw e;
    }
  }

  public void setBytes(int parameterIndex, byte[] x)
    throws SQLException
  {
    checkOpen();
    try {
      // The array reference is handed to the driver as is, with no copy made here.
      this.preparedStatement.setBytes(parameterIndex, x); return;
    }
    catch (SQLException e) {
      handleSqlException(e);
      throw e;
    }
  }

  public void setBigDecimal(int parameterIndex, BigDecimal x)
    throws SQLException
  {
    checkOpen();
    try {
      this.preparedStatement.setBigDecimal(parameterIndex, x); return;
    }
    catch (SQLException e) {
      handleSqlException(e);
      throw e;
    }
  }

  public void setShort(int parameterIndex, short x)
    throws SQLException
  {
    checkOpen();
    try {
      this.preparedStatement.setShort(parameterIndex, x); return;
    }
    catch (SQLException e) {
      handleSqlException(e);
      throw e;
    }
  }

  public void setTimestamp(int parameterIndex, Timestamp x)
    throws SQLException
  {
    checkOpen();
    try {
      this.preparedStatement.setTimestamp(parameterIndex, x); return;
    }
    catch (SQLException e) {
      handleSqlException(e);
      throw e;
    }
  }

  public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
    throws SQLException
  {
    checkOpen();
    try {
      // With cal, the driver builds the timestamp in that calendar's time zone; the two-argument
      // form uses its default.
      this.preparedStatement.setTimestamp(parameterIndex, x, cal); return;
    }
    catch (SQLException e) {
      handleSqlException(e);
      throw e;
    }
  }

  public ParameterMetaData getParameterMetaData()
    throws SQLException
  {
    checkOpen();
    try {
      // Parameter metadata also comes straight from the driver on each call and is not cached.
      return this.preparedStatement.getParameterMetaData();
    }
    catch (SQLException e) {
      handleSqlException(e);
      throw e;
    }
  }

  public boolean execute()
    throws SQLException
  {
    checkOpen();
    try {
      // The boolean is the driver's: true when the first result is a ResultSet, false for an
      // update count or no result.
      return this.preparedStatement.execute();
    }
    catch (SQLException e) {
      handleSqlException(e);
      throw e;
    }
  }

  public int executeUpdate()
    throws SQLException
  {
    checkOpen();
    try {
      // Returns the driver's count of affected rows; a failure still reaches handleSqlException
      // before the rethrow.
      return this.preparedStatement.executeUpdate();
    }
    catch (SQLException e) {
      handleSqlException(e);
      throw e;
    }
  }

  public void setInt(int parameterIndex, int x)
    throws SQLException
  {
    checkOpen();
    // parameterIndex counts from 1 and is not checked here; the driver rejects a bad index with an
    // SQLException.
    try {
      this.preparedStatement.setInt(parameterIndex, x); return;
    }
    catch (SQLException e) {
      handleSqlException(e);
      throw e;
    }
  }

  public void setDate(int parameterIndex, Date x)
    throws SQLException
  {
    checkOpen();
    try {
      this.preparedStatement.setDate(parameterIndex, x); return;
    }
    catch (SQLException e) {
      handleSqlException(e);
      throw e;
    }
  }

  public void setDate(int parameterIndex, Date x, Calendar cal)
    throws SQLException
  {
    checkOpen();
    try {
      // cal lets the driver place the date in that calendar's time zone rather than the default
      // one.
      this.preparedStatement.setDate(parameterIndex, x, cal); return;
    }
    catch (SQLException e) {
      handleSqlException(e);
      throw e;
    }
  }
}
