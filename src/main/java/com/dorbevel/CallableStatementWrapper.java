/*
 * Wraps a driver CallableStatement obtained for a DelegatingConnection, so that stored-procedure
 * calls go through the open check and exception handling inherited from PreparedStatementWrapper.
 * The constructor passes the driver statement to the superclass and also keeps it in a
 * CallableStatement-typed field. The out-parameter, named-parameter and getter methods here use
 * that field. Most methods run checkOpen, forward to that field, and on SQLException pass the
 * exception to handleSQLException before rethrowing it. A procedure call goes through four steps
 * in order: register out parameters, bind inputs, execute, then read results with the getters and
 * wasNull.
 */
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
  public void setByte(String parameterName, byte byte0)
    throws SQLException
  {
    // This call sits before the try, so an exception thrown by checkOpen itself leaves the method
    // without reaching handleSQLException, and the driver statement is not touched.
    checkOpen();
    try
    {
      statement.setByte(parameterName, byte0);
      // Only SQLException is caught, so an unchecked exception from the driver, such as a
      // NullPointerException, propagates without passing through handleSQLException.
      return;
    }
    catch (SQLException sqlexception)
    {
      // If handleSQLException throws, its exception replaces the driver's and the rethrow below is
      // not reached.
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public void setTime(String parameterName, Time time)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.setTime(parameterName, time);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public void setString(String parameterName, String x)
    throws SQLException
  {
    checkOpen();
    try
    {
      // The driver sends the value as VARCHAR or LONGVARCHAR, depending on its length relative to
      // the driver's VARCHAR limit.
      statement.setString(parameterName, x);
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
      // Example: for "{call p(?, ?)}" where the second placeholder is an OUT integer,
      // registerOutParameter(2, Types.INTEGER) must come before execution, so that getInt(2) can
      // read the value afterwards.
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
      // Example: registerOutParameter(3, Types.DECIMAL, 2) asks for two fractional digits, so a
      // result such as 12.50 can be read back with getBigDecimal(3).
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
      // The NULL flag lives in the driver statement, so it reflects the last getter the driver
      // served, whether that getter was called through this wrapper or directly on the driver
      // object.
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
  public String getString(String parameterName)
    throws SQLException
  {
    checkOpen();
    try
    {
      // Example: after registerOutParameter("name", Types.VARCHAR) and execution, this returns the
      // procedure's output, or null when the output was SQL NULL.
      return statement.getString(parameterName);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public byte getByte(String parameterName)
    throws SQLException
  {
    checkOpen();
    try
    {
      // The driver converts the registered SQL type to byte, and may reject a value outside -128
      // to 127 with a SQLException, which then goes through the catch below.
      return statement.getByte(parameterName);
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
      // Example: with "{? = call f(?)}" the function result is position 1 and the first argument
      // is position 2, so getByte(1) reads the result.
      return statement.getByte(i);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public Time getTime(String parameterName)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getTime(parameterName);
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
      // This returns null, not a zero time, when the out parameter is SQL NULL, because Time is a
      // reference type.
      return statement.getTime(i);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public Timestamp getTimestamp(String parameterName)
    throws SQLException
  {
    checkOpen();
    try
    {
      // Timestamp adds a nanosecond field to the millisecond value inherited from java.util.Date,
      // so TIMESTAMP out parameters keep sub-millisecond precision that Time cannot hold.
      return statement.getTimestamp(parameterName);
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
      // Example: a stored TIMESTAMP of 10:00 read with a Calendar set to UTC gives 10:00 UTC.
      // Without a Calendar, a JVM default zone of UTC+2 would give 10:00 at UTC+2, an instant two
      // hours earlier.
      return statement.getTimestamp(i, calendar);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public Timestamp getTimestamp(String parameterName, Calendar calendar)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getTimestamp(parameterName, calendar);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public long getLong(String parameterName)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getLong(parameterName);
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

  public short getShort(String parameterName)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getShort(parameterName);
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

  public double getDouble(String parameterName)
    throws SQLException
  {
    checkOpen();
    try
    {
      // A DECIMAL out parameter is converted to double here, so digits beyond about 15 significant
      // places can be lost; getBigDecimal keeps them.
      return statement.getDouble(parameterName);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public float getFloat(String parameterName)
    throws SQLException
  {
    checkOpen();
    try
    {
      // A float holds about 7 significant decimal digits, so a DECIMAL such as 123456.789 may come
      // back rounded.
      return statement.getFloat(parameterName);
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
  public Time getTime(String parameterName, Calendar calendar)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getTime(parameterName, calendar);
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

  public Date getDate(String parameterName, Calendar calendar)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getDate(parameterName, calendar);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public Array getArray(String parameterName)
    throws SQLException
  {
    checkOpen();
    try
    {
      // The returned Array stands for the SQL ARRAY; its own getArray method yields the elements
      // as a Java array.
      return statement.getArray(parameterName);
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
  public Clob getClob(String parameterName)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getClob(parameterName);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public Blob getBlob(String parameterName)
    throws SQLException
  {
    checkOpen();
    try
    {
      // The content is read through the returned object, for example getBytes(1, n) for the first
      // n bytes, because positions in a Blob start at 1.
      return statement.getBlob(parameterName);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public Ref getRef(String parameterName)
    throws SQLException
  {
    checkOpen();
    try
    {
      // A Ref points to a structured value held in the database rather than carrying a copy of it.
      return statement.getRef(parameterName);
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
  public Object getObject(String parameterName, Map map)
    throws SQLException
  {
    checkOpen();
    try
    {
      // Example: a map from the SQL type name ADDRESS to a class implementing SQLData makes an out
      // parameter of that type come back as an instance of that class.
      return statement.getObject(parameterName, map);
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
      // Example: a scale of 2 makes a stored 3.14159 come back with two fractional digits, as
      // 3.14.
      return statement.getBigDecimal(i, j);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public BigDecimal getBigDecimal(String parameterName)
    throws SQLException
  {
    checkOpen();
    try
    {
      // This keeps the full precision and scale of the stored value, which makes it the lossless
      // read for NUMERIC and DECIMAL; it returns null on SQL NULL.
      return statement.getBigDecimal(parameterName);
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
  public Object getObject(String parameterName)
    throws SQLException
  {
    checkOpen();
    try
    {
      // Example: an out parameter registered as Types.INTEGER usually comes back as an Integer,
      // and one registered as Types.VARCHAR as a String.
      return statement.getObject(parameterName);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public URL getURL(String parameterName)
    throws SQLException
  {
    checkOpen();
    try
    {
      // JDBC ties this getter to the DATALINK SQL type; a value that is not a well-formed URL
      // makes the driver throw SQLException.
      return statement.getURL(parameterName);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public boolean getBoolean(String parameterName)
    throws SQLException
  {
    checkOpen();
    try
    {
      // For integer SQL types, a stored 0 reads as false and a 1 as true.
      return statement.getBoolean(parameterName);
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

  public int getInt(String parameterName)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getInt(parameterName);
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
      // This returns the raw bytes of a BINARY or VARBINARY out parameter, or null for SQL NULL.
      return statement.getBytes(i);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public byte[] getBytes(String parameterName)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getBytes(parameterName);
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
      // A java.sql.Date carries only a calendar day; its millisecond value has the time of day set
      // to midnight in the time zone used for conversion.
      return statement.getDate(i);
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public Date getDate(String parameterName)
    throws SQLException
  {
    checkOpen();
    try
    {
      return statement.getDate(parameterName);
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

  public void setLong(String parameterName, long l)
    throws SQLException
  {
    checkOpen();
    try
    {
      // The value is sent as a SQL BIGINT, so the full 64-bit range of long is kept.
      statement.setLong(parameterName, l);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public void setInt(String parameterName, int i)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.setInt(parameterName, i);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public void setShort(String parameterName, short word0)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.setShort(parameterName, word0);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public void setDouble(String parameterName, double d)
    throws SQLException
  {
    checkOpen();
    try
    {
      // The value is sent as a SQL DOUBLE; binary floating point cannot hold 0.1 exactly, so
      // setBigDecimal suits exact decimal amounts.
      statement.setDouble(parameterName, d);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public void setTime(String parameterName, Time time, Calendar calendar)
    throws SQLException
  {
    checkOpen();
    try
    {
      // The Calendar's time zone replaces the JVM default when the driver turns the Time into the
      // stored time of day.
      statement.setTime(parameterName, time, calendar);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public void setBoolean(String parameterName, boolean x)
    throws SQLException
  {
    checkOpen();
    try
    {
      // The driver sends the value as a SQL BIT or BOOLEAN, whichever it supports.
      statement.setBoolean(parameterName, x);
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
  public void setNull(String parameterName, int i)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.setNull(parameterName, i);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public void setURL(String parameterName, URL url)
    throws SQLException
  {
    checkOpen();
    try
    {
      // The URL is sent as a DATALINK value.
      statement.setURL(parameterName, url);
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
  public void registerOutParameter(String parameterName, int i, String typeName)
    throws SQLException
  {
    checkOpen();
    try
    {
      // typeName should be the fully qualified SQL name of the user-defined or REF type the
      // procedure returns.
      statement.registerOutParameter(parameterName, i, typeName);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public void registerOutParameter(String parameterName, int i)
    throws SQLException
  {
    checkOpen();
    try
    {
      // Example: registerOutParameter("total", Types.NUMERIC) lets getBigDecimal("total") read the
      // result after execution.
      statement.registerOutParameter(parameterName, i);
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
      // Example: registerOutParameter(1, Types.STRUCT, "SCHEMA.ADDRESS") names the structured
      // type, so getObject(1) can build a value of it.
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
  public void registerOutParameter(String parameterName, int i, int j)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.registerOutParameter(parameterName, i, j);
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
  public void setTimestamp(String parameterName, Timestamp timestamp, Calendar calendar)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.setTimestamp(parameterName, timestamp, calendar);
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
  public void setTimestamp(String parameterName, Timestamp timestamp)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.setTimestamp(parameterName, timestamp);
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
  public void setDate(String parameterName, Date date, Calendar calendar)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.setDate(parameterName, date, calendar);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public void setDate(String parameterName, Date date)
    throws SQLException
  {
    checkOpen();
    try
    {
      // The date is converted with the JVM default time zone, so the same Date object can bind a
      // different day on JVMs in different zones.
      statement.setDate(parameterName, date);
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
  public void setCharacterStream(String parameterName, Reader reader, int i)
    throws SQLException
  {
    checkOpen();
    try
    {
      // The driver reads from the Reader as it needs the data, so the Reader must stay open until
      // the statement has used it.
      statement.setCharacterStream(parameterName, reader, i);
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
  public void setBinaryStream(String parameterName, InputStream inputstream, int i)
    throws SQLException
  {
    checkOpen();
    try
    {
      // Example: a 4096-byte array wrapped in a ByteArrayInputStream is bound with a length of
      // 4096.
      statement.setBinaryStream(parameterName, inputstream, i);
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
  public void setAsciiStream(String parameterName, InputStream inputstream, int i)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.setAsciiStream(parameterName, inputstream, i);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  /**
   * The SQL type is inferred from the Java class of x.
   */
  public void setObject(String parameterName, Object x)
    throws SQLException
  {
    checkOpen();
    try
    {
      // Example: an Integer is sent as INTEGER and a String as VARCHAR or LONGVARCHAR.
      statement.setObject(parameterName, x);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  /**
   * x is converted to the given java.sql.Types code before being sent.
   */
  public void setObject(String parameterName, Object x, int i)
    throws SQLException
  {
    checkOpen();
    try
    {
      // Example: setObject("qty", "42", Types.INTEGER) sends the string as the INTEGER 42; a value
      // the driver cannot convert raises SQLException.
      statement.setObject(parameterName, x, i);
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
  public void setObject(String parameterName, Object x, int i, int j)
    throws SQLException
  {
    checkOpen();
    try
    {
      // Example: setObject("amt", new BigDecimal("12.345"), Types.DECIMAL, 2) sends the amount
      // with two fractional digits.
      statement.setObject(parameterName, x, i, j);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public void setBytes(String parameterName, byte[] x)
    throws SQLException
  {
    checkOpen();
    try
    {
      // The driver sends the array as VARBINARY or LONGVARBINARY, depending on its length relative
      // to the driver's VARBINARY limit.
      statement.setBytes(parameterName, x);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public void setFloat(String parameterName, float f)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.setFloat(parameterName, f);
      return;
    }
    catch (SQLException sqlexception)
    {
      handleSQLException(sqlexception);
      throw sqlexception;
    }
  }

  public void setBigDecimal(String parameterName, BigDecimal bigdecimal)
    throws SQLException
  {
    checkOpen();
    try
    {
      // The value is sent as a SQL NUMERIC with its exact decimal digits, which setDouble can
      // lose.
      statement.setBigDecimal(parameterName, bigdecimal);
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
  public void setNull(String parameterName, int i, String typeName)
    throws SQLException
  {
    checkOpen();
    try
    {
      statement.setNull(parameterName, i, typeName);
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

  public RowId getRowId(String parameterName)
    throws SQLException
  {
    return null;
  }

  public void setRowId(String parameterName, RowId rowid)
    throws SQLException
  {
  }

  public void setNString(String parameterName, String x)
    throws SQLException
  {
  }

  public void setNCharacterStream(String parameterName, Reader reader, long l)
    throws SQLException
  {
  }

  public NClob getNClob(int i)
    throws SQLException
  {
    return null;
  }

  public NClob getNClob(String parameterName)
    throws SQLException
  {
    return null;
  }

  public void setSQLXML(String parameterName, SQLXML sqlxml)
    throws SQLException
  {
  }

  public SQLXML getSQLXML(int i)
    throws SQLException
  {
    return null;
  }

  public SQLXML getSQLXML(String parameterName)
    throws SQLException
  {
    return null;
  }

  public String getNString(int i)
    throws SQLException
  {
    return null;
  }

  public String getNString(String parameterName)
    throws SQLException
  {
    return null;
  }

  public Reader getNCharacterStream(int i)
    throws SQLException
  {
    return null;
  }

  public Reader getNCharacterStream(String parameterName)
    throws SQLException
  {
    return null;
  }

  public void setNClob(String parameterName, NClob nclob)
    throws SQLException
  {
  }

  public void setClob(String parameterName, Reader reader, long l)
    throws SQLException
  {
  }

  public void setBlob(String parameterName, InputStream inputstream, long l)
    throws SQLException
  {
  }

  public void setNClob(String parameterName, Reader reader, long l)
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
        // These setters keep the same check-then-handle order as the older ones; leaving the try
        // normally takes the place of the explicit return used above.
        checkOpen();
        try
        {
            // This binds an existing Blob object, for example one read from another statement,
            // rather than streaming bytes.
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
            // The length here is a long, so a stream longer than Integer.MAX_VALUE bytes can be
            // bound, unlike with the int overload above.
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
            // With no length given, the driver reads until the end of the stream, which can be
            // less efficient than passing a known length.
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
            // The text is sent in the database's national character set, as for NCHAR and NVARCHAR
            // parameters.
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
            // The driver reads the Reader to its end and sends the text as a CLOB.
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
            // The driver reads the stream to its end and sends the bytes as a BLOB.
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
            // As with setClob, the Reader is read to its end, but the text goes in the national
            // character set as an NCLOB.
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
