package com.dorbevel;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

// Referenced classes of package com.dorbevel:
//            PreparedStatementWrapper, DelegatingConnection

public class CallableStatementWrapper extends PreparedStatementWrapper
  implements CallableStatement
{

  /**
   * Every delegating method below keeps one order. checkOpen runs before the driver statement is
   * touched. A SQLException from the driver goes to handleSQLException first, and then the same
   * exception object is rethrown, so callers still see the driver's SQLState and vendor code.
   * Named-parameter setters like this one match the procedure's parameter names, not positions.
   */
  public void setByte(String s, byte byte0)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.setByte(s, byte0);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public void setTime(String s, Time time)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.setTime(s, time);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public void setString(String s, String s1)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.setString(s, s1);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  /**
   * Out parameters are registered by 1-based index with a java.sql.Types code. They must be
   * registered before the statement executes, or the matching getter has no value to return.
   */
  public void registerOutParameter(int i, int j)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.registerOutParameter(i, j);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  /**
   * The third argument is the scale, the number of digits after the decimal point, used for
   * NUMERIC and DECIMAL out parameters.
   */
  public void registerOutParameter(int i, int j, int k)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.registerOutParameter(i, j, k);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  /**
   * Reports whether the last value read through any getter was SQL NULL. Call it right after that
   * getter, because primitive getters return 0, or false for getBoolean, when the value is NULL.
   */
  public boolean wasNull()
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.wasNull();
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  /**
   * Named getters read the out parameter registered under the same name.
   */
  public String getString(String s)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getString(s);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public byte getByte(String s)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getByte(s);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  /**
   * Indexed getters read the out parameter at the same 1-based position used at registration.
   */
  public byte getByte(int i)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getByte(i);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public Time getTime(String s)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getTime(s);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public Time getTime(int i)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getTime(i);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public Timestamp getTimestamp(String s)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getTimestamp(s);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public Timestamp getTimestamp(int i)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getTimestamp(i);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  /**
   * The Calendar supplies the time zone used to build the Timestamp when the database stores none.
   */
  public Timestamp getTimestamp(int i, Calendar calendar)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getTimestamp(i, calendar);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public Timestamp getTimestamp(String s, Calendar calendar)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getTimestamp(s, calendar);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public long getLong(String s)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getLong(s);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public long getLong(int i)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getLong(i);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public short getShort(String s)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getShort(s);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public short getShort(int i)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getShort(i);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public double getDouble(String s)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getDouble(s);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public float getFloat(String s)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getFloat(s);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public float getFloat(int i)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getFloat(i);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  /**
   * Same rule as the timestamp variant: without a Calendar the JVM default time zone is used.
   */
  public Time getTime(String s, Calendar calendar)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getTime(s, calendar);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public Time getTime(int i, Calendar calendar)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getTime(i, calendar);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public Date getDate(String s, Calendar calendar)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getDate(s, calendar);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public Array getArray(String s)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getArray(s);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public Array getArray(int i)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getArray(i);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  /**
   * A Clob or Blob returned by JDBC stays valid at least for the transaction it was read in.
   */
  public Clob getClob(String s)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getClob(s);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public Blob getBlob(String s)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getBlob(s);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public Ref getRef(String s)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getRef(s);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  /**
   * The map takes SQL type names to Java classes for custom mapping of user-defined types.
   */
  public Object getObject(String s, Map map)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getObject(s, map);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  /**
   * The second int is a scale; JDBC deprecates this form in favour of getBigDecimal(int).
   */
  public BigDecimal getBigDecimal(int i, int j)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getBigDecimal(i, j);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public BigDecimal getBigDecimal(String s)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getBigDecimal(s);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  /**
   * The Java type returned follows the SQL type registered for this parameter.
   */
  public Object getObject(String s)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getObject(s);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public URL getURL(String s)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getURL(s);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public boolean getBoolean(String s)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getBoolean(s);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public boolean getBoolean(int i)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getBoolean(i);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public int getInt(String s)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getInt(s);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public int getInt(int i)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getInt(i);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public Date getDate(int i, Calendar calendar)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getDate(i, calendar);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public Clob getClob(int i)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getClob(i);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public Blob getBlob(int i)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getBlob(i);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public Ref getRef(int i)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getRef(i);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public Object getObject(int i, Map map)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getObject(i, map);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public BigDecimal getBigDecimal(int i)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getBigDecimal(i);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public Object getObject(int i)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getObject(i);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public double getDouble(int i)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getDouble(i);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public byte[] getBytes(int i)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getBytes(i);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public byte[] getBytes(String s)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getBytes(s);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public Date getDate(int i)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getDate(i);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public Date getDate(String s)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getDate(s);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public URL getURL(int i)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getURL(i);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public String getString(int i)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getString(i);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public void setLong(String s, long l)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.setLong(s, l);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public void setInt(String s, int i)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.setInt(s, i);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public void setShort(String s, short word0)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.setShort(s, word0);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public void setDouble(String s, double d)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.setDouble(s, d);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public void setTime(String s, Time time, Calendar calendar)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.setTime(s, time, calendar);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public void setBoolean(String s, boolean flag)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.setBoolean(s, flag);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  /**
   * The int is a java.sql.Types code, which the driver may need in order to bind a typed NULL.
   */
  public void setNull(String s, int i)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.setNull(s, i);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public void setURL(String s, URL url)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.setURL(s, url);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  /**
   * This is the named form of type-name registration. JDBC does not allow named and indexed
   * parameters to be mixed on one statement.
   */
  public void registerOutParameter(String s, int i, String s1)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.registerOutParameter(s, i, s1);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public void registerOutParameter(String s, int i)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.registerOutParameter(s, i);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  /**
   * The String is the SQL type name, used for user-defined, REF and structured out parameters.
   */
  public void registerOutParameter(int i, int j, String s)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.registerOutParameter(i, j, s);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  /**
   * Named form of the scale variant, where the last int is digits after the decimal point.
   */
  public void registerOutParameter(String s, int i, int j)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.registerOutParameter(s, i, j);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  /**
   * The Calendar's time zone is used to convert the timestamp into the value the database stores.
   */
  public void setTimestamp(String s, Timestamp timestamp, Calendar calendar)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.setTimestamp(s, timestamp, calendar);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  /**
   * With no Calendar, the JVM default time zone is used for the conversion.
   */
  public void setTimestamp(String s, Timestamp timestamp)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.setTimestamp(s, timestamp);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  /**
   * The Calendar's time zone is used when turning the date into the stored value.
   */
  public void setDate(String s, Date date, Calendar calendar)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.setDate(s, date, calendar);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public void setDate(String s, Date date)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.setDate(s, date);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  /**
   * The length is counted in characters read from the Reader.
   */
  public void setCharacterStream(String s, Reader reader, int i)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.setCharacterStream(s, reader, i);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  /**
   * The length is counted in bytes read from the stream.
   */
  public void setBinaryStream(String s, InputStream inputstream, int i)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.setBinaryStream(s, inputstream, i);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  /**
   * The length is in bytes of ASCII text, which the driver converts to the database character set.
   */
  public void setAsciiStream(String s, InputStream inputstream, int i)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.setAsciiStream(s, inputstream, i);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  /**
   * The SQL type is inferred from the Java class of obj.
   */
  public void setObject(String s, Object obj)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.setObject(s, obj);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  /**
   * obj is converted to the given java.sql.Types code before being sent.
   */
  public void setObject(String s, Object obj, int i)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.setObject(s, obj, i);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  /**
   * The last int is the scale for DECIMAL and NUMERIC, and the data length for stream and Reader
   * values.
   */
  public void setObject(String s, Object obj, int i, int j)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.setObject(s, obj, i, j);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public void setBytes(String s, byte[] abyte0)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.setBytes(s, abyte0);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public void setFloat(String s, float f)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.setFloat(s, f);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public void setBigDecimal(String s, BigDecimal bigdecimal)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.setBigDecimal(s, bigdecimal);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  /**
   * The String names the SQL type for user-defined and REF parameters; JDBC ignores it for other
   * types.
   */
  public void setNull(String s, int i, String s1)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.setNull(s, i, s1);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public RowId getRowId(int i)
    throws SQLException
  {
    return null;
  }

  public RowId getRowId(String s)
    throws SQLException
  {
    return null;
  }

  public void setRowId(String s, RowId rowid)
    throws SQLException
  {
  }

  public void setNString(String s, String s1)
    throws SQLException
  {
  }

  public void setNCharacterStream(String s, Reader reader, long l)
    throws SQLException
  {
  }

  public NClob getNClob(int i)
    throws SQLException
  {
    return null;
  }

  public NClob getNClob(String s)
    throws SQLException
  {
    return null;
  }

  public void setSQLXML(String s, SQLXML sqlxml)
    throws SQLException
  {
  }

  public SQLXML getSQLXML(int i)
    throws SQLException
  {
    return null;
  }

  public SQLXML getSQLXML(String s)
    throws SQLException
  {
    return null;
  }

  public String getNString(int i)
    throws SQLException
  {
    return null;
  }

  public String getNString(String s)
    throws SQLException
  {
    return null;
  }

  public Reader getNCharacterStream(int i)
    throws SQLException
  {
    return null;
  }

  public Reader getNCharacterStream(String s)
    throws SQLException
  {
    return null;
  }

  public void setNClob(String s, NClob nclob)
    throws SQLException
  {
  }

  public void setClob(String s, Reader reader, long l)
    throws SQLException
  {
  }

  public void setBlob(String s, InputStream inputstream, long l)
    throws SQLException
  {
  }

  public void setNClob(String s, Reader reader, long l)
    throws SQLException
  {
  }

  /**
   * This is the same object the superclass was given, kept with its CallableStatement type so the
   * out-parameter and named-parameter calls need no cast.
   */
  protected CallableStatement statement;

  public CallableStatementWrapper(DelegatingConnection delegatingconnection, CallableStatement callablestatement)
  {
    super(delegatingconnection, callablestatement);
    // Assigned only after super returns, so any method the superclass constructor calls back would
    // still see this field as null.
    this.statement = callablestatement;
  }

    // JDBC 4 methods: the old spec has none of these, so each goes to the wrapped object

    public java.io.Reader getCharacterStream(int arg0) throws java.sql.SQLException
    {
        return statement.getCharacterStream(arg0);
    }

    public java.io.Reader getCharacterStream(String arg0) throws java.sql.SQLException
    {
        return statement.getCharacterStream(arg0);
    }

    public void setBlob(String arg0, java.sql.Blob arg1) throws java.sql.SQLException
    {
        checkOpen();
        try
        {
            statement.setBlob(arg0, arg1);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setClob(String arg0, java.sql.Clob arg1) throws java.sql.SQLException
    {
        checkOpen();
        try
        {
            statement.setClob(arg0, arg1);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setAsciiStream(String arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException
    {
        checkOpen();
        try
        {
            statement.setAsciiStream(arg0, arg1, arg2);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setBinaryStream(String arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException
    {
        checkOpen();
        try
        {
            statement.setBinaryStream(arg0, arg1, arg2);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setCharacterStream(String arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException
    {
        checkOpen();
        try
        {
            statement.setCharacterStream(arg0, arg1, arg2);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setAsciiStream(String arg0, java.io.InputStream arg1) throws java.sql.SQLException
    {
        checkOpen();
        try
        {
            statement.setAsciiStream(arg0, arg1);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setBinaryStream(String arg0, java.io.InputStream arg1) throws java.sql.SQLException
    {
        checkOpen();
        try
        {
            statement.setBinaryStream(arg0, arg1);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setCharacterStream(String arg0, java.io.Reader arg1) throws java.sql.SQLException
    {
        checkOpen();
        try
        {
            statement.setCharacterStream(arg0, arg1);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setNCharacterStream(String arg0, java.io.Reader arg1) throws java.sql.SQLException
    {
        checkOpen();
        try
        {
            statement.setNCharacterStream(arg0, arg1);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setClob(String arg0, java.io.Reader arg1) throws java.sql.SQLException
    {
        checkOpen();
        try
        {
            statement.setClob(arg0, arg1);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setBlob(String arg0, java.io.InputStream arg1) throws java.sql.SQLException
    {
        checkOpen();
        try
        {
            statement.setBlob(arg0, arg1);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setNClob(String arg0, java.io.Reader arg1) throws java.sql.SQLException
    {
        checkOpen();
        try
        {
            statement.setNClob(arg0, arg1);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public <T> T getObject(int arg0, Class<T> arg1) throws java.sql.SQLException
    {
        return statement.getObject(arg0, arg1);
    }

    public <T> T getObject(String arg0, Class<T> arg1) throws java.sql.SQLException
    {
        return statement.getObject(arg0, arg1);
    }
}
