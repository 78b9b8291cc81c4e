/*
 * Wraps a driver PreparedStatement so that every JDBC call follows the same path. First checkOpen
 * is called, then the call goes unchanged to the wrapped statement. Any SQLException from the
 * driver is passed to handleError, and then that same exception is rethrown. Parameter values,
 * batches and results pass straight through and are never converted or cached here. The owning
 * ConnectionWrapper and the open and error handling come from StatementWrapper. A change to this
 * pattern has to be repeated in every method to stay consistent.
 */
package com.dorbevel;

import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Calendar;

public class PreparedStatementWrapper	extends StatementWrapper
  implements PreparedStatement
{
    /**
     * The same object given to the superclass, held with its PreparedStatement type so the
     * prepared-only calls need no cast. It is set once, in the constructor.
     */
    protected PreparedStatement preparedStatement;

    public PreparedStatementWrapper(ConnectionWrapper owner, PreparedStatement statement)
    {
        // super must run first. The base class keeps the statement as a plain Statement for the
        // inherited methods, while this class keeps the typed reference.
        super(owner, statement);
        preparedStatement = statement;
    }

    public void addBatch() throws SQLException
    {
        // checkOpen sits outside the try, so an exception it raises reaches the caller without
        // passing through handleError. The same holds in every method here.
        checkOpen();
        try
        {
            // Adds the parameter values bound so far to the driver's batch.
            preparedStatement.addBatch();
        } catch(SQLException sql_ex) {
            handleError(sql_ex);
            // The driver's own exception object is rethrown, not wrapped, so its SQLState and
            // vendor error code reach the caller intact.
            throw sql_ex;
        }
    }

    /**
     * length is a byte count for the driver to read from x. The stream is passed on as is, neither
     * read nor copied here.
     */
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException
    {
        checkOpen();
        try
        {
            preparedStatement.setBinaryStream(parameterIndex, x, length);
        } catch(SQLException sql_ex) {
            handleError(sql_ex);
            throw sql_ex;
        }
    }

    /**
     * parameterIndex is 1-based as in JDBC, so setBoolean(1, true) binds the first placeholder. An
     * out-of-range index fails in the driver and is reported through handleError.
     */
    public void setBoolean(int parameterIndex, boolean x) throws SQLException
    {
        checkOpen();
        try
        {
            preparedStatement.setBoolean(parameterIndex, x);
        } catch(SQLException sql_ex) {
            handleError(sql_ex);
            throw sql_ex;
        }
    }

    /**
     * Primitive setters like this one cannot carry null. Use setNull to bind an SQL NULL.
     */
    public void setByte(int parameterIndex, byte x) throws SQLException
    {
        checkOpen();
        try
        {
            preparedStatement.setByte(parameterIndex, x);
        } catch(SQLException sql_ex) {
            handleError(sql_ex);
            throw sql_ex;
        }
    }

    /**
     * The URL is forwarded without being opened or checked.
     */
    public void setURL(int parameterIndex, URL x) throws SQLException
    {
        checkOpen();
        try
        {
            preparedStatement.setURL(parameterIndex, x);
        } catch(SQLException sql_ex) {
            handleError(sql_ex);
            throw sql_ex;
        }
    }

    public void setShort(int parameterIndex, short x) throws SQLException
    {
        checkOpen();
        try
        {
            preparedStatement.setShort(parameterIndex, x);
        } catch(SQLException sql_ex) {
            handleError(sql_ex);
            throw sql_ex;
        }
    }

    /**
     * No range or type checks happen here. Converting the value to the column type is left to the
     * driver.
     */
    public void setInt(int parameterIndex, int x) throws SQLException
    {
        checkOpen();
        try
        {
            preparedStatement.setInt(parameterIndex, x);
        } catch(SQLException sql_ex) {
            handleError(sql_ex);
            throw sql_ex;
        }
    }

    public void setLong(int parameterIndex, long x) throws SQLException
    {
        checkOpen();
        try
        {
            preparedStatement.setLong(parameterIndex, x);
        } catch(SQLException sql_ex) {
            handleError(sql_ex);
            throw sql_ex;
        }
    }

    public void setFloat(int parameterIndex, float x) throws SQLException
    {
        checkOpen();
        try
        {
            preparedStatement.setFloat(parameterIndex, x);
        } catch(SQLException sql_ex) {
            handleError(sql_ex);
            throw sql_ex;
        }
    }

    public void setDouble(int parameterIndex, double x) throws SQLException
    {
        checkOpen();
        try
        {
            preparedStatement.setDouble(parameterIndex, x);
        } catch(SQLException sql_ex) {
            handleError(sql_ex);
            throw sql_ex;
        }
    }

    /**
     * The value keeps whatever scale it has; the wrapper does no rounding.
     */
    public void setBigDecimal(int parameterIndex, java.math.BigDecimal x) throws SQLException
    {
        checkOpen();
        try
        {
            preparedStatement.setBigDecimal(parameterIndex, x);
        } catch(SQLException sql_ex) {
            handleError(sql_ex);
            throw sql_ex;
        }
    }

    public void setString(int parameterIndex, String x) throws SQLException
    {
        checkOpen();
        try
        {
            // A null string is forwarded as is, and the driver decides how to bind it.
            preparedStatement.setString(parameterIndex, x);
        } catch(SQLException sql_ex) {
            handleError(sql_ex);
            throw sql_ex;
        }
    }

    public void setBytes(int parameterIndex, byte[] x) throws SQLException
    {
        checkOpen();
        try
        {
            preparedStatement.setBytes(parameterIndex, x);
        } catch(SQLException sql_ex) {
            handleError(sql_ex);
            throw sql_ex;
        }
    }

    public void setDate(int parameterIndex, java.sql.Date x) throws SQLException
    {
        checkOpen();
        try
        {
            preparedStatement.setDate(parameterIndex, x);
        } catch(SQLException sql_ex) {
            handleError(sql_ex);
            throw sql_ex;
        }
    }

    /**
     * Returns the driver's update count unchanged.
     */
    public int executeUpdate() throws SQLException
    {
        checkOpen();
        try
        {
            return preparedStatement.executeUpdate();
        } catch(SQLException sql_ex) {
            handleError(sql_ex);
            throw sql_ex;
        }
    }

    /**
     * Per JDBC, true means the first result is a ResultSet and false means an update count or no
     * result.
     */
    public boolean execute() throws SQLException
    {
        checkOpen();
        try
        {
            return preparedStatement.execute();
        } catch(SQLException sql_ex) {
            handleError(sql_ex);
            throw sql_ex;
        }
    }

    /**
     * The driver's ResultSet is returned directly, not wrapped. Calls made on it therefore skip
     * checkOpen and handleError.
     */
    public ResultSet executeQuery() throws SQLException
    {
        checkOpen();
        try
        {
            return preparedStatement.executeQuery();
        } catch(SQLException sql_ex) {
            handleError(sql_ex);
            throw sql_ex;
        }
    }

    /**
     * length counts bytes of ASCII data.
     */
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException
    {
        checkOpen();
        try
        {
            preparedStatement.setAsciiStream(parameterIndex, x, length);
        } catch(SQLException sql_ex) {
            handleError(sql_ex);
            throw sql_ex;
        }
    }

    /**
     * Deprecated in java.sql.PreparedStatement, but forwarded the same way as every other call.
     */
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException
    {
        checkOpen();
        try
        {
            preparedStatement.setUnicodeStream(parameterIndex, x, length);
        } catch(SQLException sql_ex) {
            handleError(sql_ex);
            throw sql_ex;
        }
    }

    /**
     * sqlType is a java.sql.Types code, for example Types.VARCHAR, that tells the driver which SQL
     * type the NULL has.
     */
    public void setNull(int parameterIndex, int sqlType) throws SQLException
    {
        checkOpen();
        try
        {
            preparedStatement.setNull(parameterIndex, sqlType);
        } catch(SQLException sql_ex) {
            handleError(sql_ex);
            throw sql_ex;
        }
    }

    /**
     * Removes all values bound in the driver so the statement can be bound again before the next
     * execution.
     */
    public void clearParameters() throws SQLException
    {
        checkOpen();
        try
        {
            preparedStatement.clearParameters();
        } catch(SQLException sql_ex) {
            handleError(sql_ex);
            throw sql_ex;
        }
    }

    /**
     * The driver chooses the SQL type from the Java class of x.
     */
    public void setObject(int parameterIndex, Object x) throws SQLException
    {
        checkOpen();
        try
        {
            preparedStatement.setObject(parameterIndex, x);
        } catch(SQLException sql_ex) {
            handleError(sql_ex);
            throw sql_ex;
        }
    }

    /**
     * targetSqlType is a java.sql.Types code that the driver converts x into.
     */
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException
    {
        checkOpen();
        try
        {
            preparedStatement.setObject(parameterIndex, x, targetSqlType);
        } catch(SQLException sql_ex) {
            handleError(sql_ex);
            throw sql_ex;
        }
    }

    /**
     * Per JDBC, scale is the number of digits after the decimal point and applies to DECIMAL and
     * NUMERIC targets.
     */
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException
    {
        checkOpen();
        try
        {
            preparedStatement.setObject(parameterIndex, x, targetSqlType, scale);
        } catch(SQLException sql_ex) {
            handleError(sql_ex);
            throw sql_ex;
        }
    }

    /**
     * Without a Calendar, JDBC builds the value in the JVM default time zone.
     */
    public void setTimestamp(int parameterIndex, java.sql.Timestamp x) throws SQLException
    {
        checkOpen();
        try
        {
            preparedStatement.setTimestamp(parameterIndex, x);
        } catch(SQLException sql_ex) {
            handleError(sql_ex);
            throw sql_ex;
        }
    }

    public void setTime(int parameterIndex, java.sql.Time x) throws SQLException
    {
        checkOpen();
        try
        {
            preparedStatement.setTime(parameterIndex, x);
        } catch(SQLException sql_ex) {
            handleError(sql_ex);
            throw sql_ex;
        }
    }

    /**
     * Ref, Blob, Clob and Array values are handed over as the same object reference; the wrapper
     * does not unwrap them.
     */
    public void setRef(int parameterIndex, Ref x) throws SQLException
    {
        checkOpen();
        try
        {
            preparedStatement.setRef(parameterIndex, x);
        } catch(SQLException sql_ex) {
            handleError(sql_ex);
            throw sql_ex;
        }
    }

    public void setBlob(int parameterIndex, Blob x) throws SQLException
    {
        checkOpen();
        try
        {
            preparedStatement.setBlob(parameterIndex, x);
        } catch(SQLException sql_ex) {
            handleError(sql_ex);
            throw sql_ex;
        }
    }

    public void setClob(int parameterIndex, Clob x) throws SQLException
    {
        checkOpen();
        try
        {
            preparedStatement.setClob(parameterIndex, x);
        } catch(SQLException sql_ex) {
            handleError(sql_ex);
            throw sql_ex;
        }
    }

    public void setArray(int parameterIndex, Array x) throws SQLException
    {
        checkOpen();
        try
        {
            preparedStatement.setArray(parameterIndex, x);
        } catch(SQLException sql_ex) {
            handleError(sql_ex);
            throw sql_ex;
        }
    }

    /**
     * Describes the result columns. JDBC lets the driver return null when it cannot know them
     * before execution.
     */
    public ResultSetMetaData getMetaData() throws SQLException
    {
        checkOpen();
        try
        {
            return preparedStatement.getMetaData();
        } catch(SQLException sql_ex) {
            handleError(sql_ex);
            throw sql_ex;
        }
    }

    /**
     * The calendar supplies the time zone the driver uses to build the date, instead of the JVM
     * default.
     */
    public void setDate(int parameterIndex, java.sql.Date x, Calendar calendar) throws SQLException
    {
        checkOpen();
        try
        {
            preparedStatement.setDate(parameterIndex, x, calendar);
        } catch(SQLException sql_ex) {
            handleError(sql_ex);
            throw sql_ex;
        }
    }

    public void setTime(int parameterIndex, java.sql.Time x, Calendar calendar) throws SQLException
    {
        checkOpen();
        try
        {
            preparedStatement.setTime(parameterIndex, x, calendar);
        } catch(SQLException sql_ex) {
            handleError(sql_ex);
            throw sql_ex;
        }
    }

    /**
     * Same as the two-argument setTimestamp, except the calendar sets the time zone used for the
     * conversion.
     */
    public void setTimestamp(int parameterIndex, java.sql.Timestamp x, Calendar calendar) throws SQLException
    {
        checkOpen();
        try
        {
            preparedStatement.setTimestamp(parameterIndex, x, calendar);
        } catch(SQLException sql_ex) {
            handleError(sql_ex);
            throw sql_ex;
        }
    }

    /**
     * Per JDBC, typeName is needed for user-defined and REF types, and drivers may ignore it for
     * other types.
     */
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException
    {
        checkOpen();
        try
        {
            preparedStatement.setNull(parameterIndex, sqlType, typeName);
        } catch(SQLException sql_ex) {
            handleError(sql_ex);
            throw sql_ex;
        }
    }

    /**
     * Retrieves the number, types and properties of this
     * <code>PreparedStatement</code> object's parameters.
     *
     * @return a <code>ParameterMetaData</code> object that contains information
     *         about the number, types and properties of this
     *         <code>PreparedStatement</code> object's parameters
     * @exception SQLException if the statement was closed or a database access error occurs
     */
    public ParameterMetaData getParameterMetaData() throws SQLException {
		checkOpen();
        try
        {
            return preparedStatement.getParameterMetaData();
        } catch(SQLException sql_ex) {
            handleError(sql_ex);
            throw sql_ex;
        }	
	}

    /**
     * Sets the designated parameter to the given <code>Reader</code>
     * object, which is the given number of characters long.
     *
     * @param parameterIndex the first parameter is 1, the second is 2, ...
     * @param reader the <code>java.io.Reader</code> object that
     *        contains the Unicode data
     * @param length the number of characters in the stream
     * @exception SQLException if the statement was closed or a database access error occurs
     */
    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		checkOpen();
        try
        {
            // The reader is handed over unread, and the driver consumes it.
            preparedStatement.setCharacterStream(parameterIndex, reader, length);
        } catch(SQLException sql_ex) {
            handleError(sql_ex);
            throw sql_ex;
        }	
	}
}
