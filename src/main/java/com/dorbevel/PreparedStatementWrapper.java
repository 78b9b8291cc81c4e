/*
 * Presents a driver's PreparedStatement as a PreparedStatement of its own, built from a
 * DelegatingConnection and the statement it wraps. Each setter, execute call and metadata getter
 * hands its arguments, unchanged, to the same statement object the ConnectionStatement base was
 * given, after the base's open check. Update counts, flags and metadata come back exactly as the
 * driver returns them. Only executeQuery wraps its result, in a ResultSetWrapper tied to this
 * wrapper. The wrapper keeps no state of its own beyond the delegate reference, so parameter
 * values, batches and results all live in the driver's statement.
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

// Referenced classes of package com.dorbevel:
//            ConnectionStatement, ResultSetWrapper, DelegatingConnection

public class PreparedStatementWrapper extends ConnectionStatement
    implements PreparedStatement
{

    /**
     * Every method in this wrapper follows the same pattern. checkOpen runs first, so a call on a
     * closed wrapper fails before the underlying statement is touched. The call is then forwarded
     * to delegate.
     */
    public void addBatch()
        throws SQLException
    {
        // addBatch takes no arguments. It queues whatever parameter values are currently set on
        // the delegate, so the setters below must run before it for each row of the batch.
        checkOpen();
        try
        {
            delegate.addBatch();
        }
        catch(SQLException e)
        {
            // Any SQLException from the delegate goes to handleSQLException first and is then
            // rethrown.
            handleSQLException(e);
            // Rethrowing e itself, not a new exception, keeps the driver's SQLState, vendor code
            // and stack trace for the caller.
            throw e;
        }
    }

    /**
     * The stream is handed to the delegate, not read here, and length is forwarded unchecked.
     */
    public void setBinaryStream(int parameterIndex, InputStream x, int length)
        throws SQLException
    {
        // This is the int-length overload. The long-length and length-free variants further down,
        // among the JDBC 4 methods, follow the same shape.
        checkOpen();
        try
        {
            delegate.setBinaryStream(parameterIndex, x, length);
        }
        catch(SQLException e)
        {
            // If handleSQLException returns normally, the original e is rethrown on the next line.
            // If it throws instead, its exception replaces e for the caller.
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * JDBC parameter indexes start at 1. An index of 0, or one past the number of placeholders, is
     * rejected by the driver, and that SQLException goes through the same catch path as any other.
     */
    public void setBoolean(int parameterIndex, boolean x)
        throws SQLException
    {
        checkOpen();
        try
        {
            delegate.setBoolean(parameterIndex, x);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setByte(int parameterIndex, byte x)
        throws SQLException
    {
        checkOpen();
        try
        {
            delegate.setByte(parameterIndex, x);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Drivers that do not support URL parameters may throw SQLFeatureNotSupportedException. It is
     * a subclass of SQLException, so it is caught, handled and rethrown here like any other.
     */
    public void setURL(int parameterIndex, URL x)
        throws SQLException
    {
        checkOpen();
        try
        {
            delegate.setURL(parameterIndex, x);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * The primitive setters from setShort to setDouble add no range checks. The value reaches the
     * driver as the caller's primitive, and any narrowing to the column type happens there.
     */
    public void setShort(int parameterIndex, short x)
        throws SQLException
    {
        checkOpen();
        try
        {
            delegate.setShort(parameterIndex, x);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setInt(int parameterIndex, int x)
        throws SQLException
    {
        checkOpen();
        try
        {
            delegate.setInt(parameterIndex, x);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setLong(int parameterIndex, long x)
        throws SQLException
    {
        checkOpen();
        try
        {
            delegate.setLong(parameterIndex, x);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setFloat(int parameterIndex, float x)
        throws SQLException
    {
        checkOpen();
        try
        {
            delegate.setFloat(parameterIndex, x);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setDouble(int parameterIndex, double x)
        throws SQLException
    {
        checkOpen();
        try
        {
            delegate.setDouble(parameterIndex, x);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * A null x is not checked in this class. Whether it binds SQL NULL or fails is decided by the
     * driver.
     */
    public void setBigDecimal(int parameterIndex, BigDecimal x)
        throws SQLException
    {
        checkOpen();
        try
        {
            delegate.setBigDecimal(parameterIndex, x);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setString(int parameterIndex, String x)
        throws SQLException
    {
        checkOpen();
        try
        {
            delegate.setString(parameterIndex, x);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * The array reference goes straight to the delegate. This class makes no copy of its own.
     */
    public void setBytes(int parameterIndex, byte x[])
        throws SQLException
    {
        checkOpen();
        try
        {
            delegate.setBytes(parameterIndex, x);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Without a Calendar, the driver applies its default time zone. The three-argument overloads
     * further down let the caller supply one.
     */
    public void setDate(int parameterIndex, Date x)
        throws SQLException
    {
        checkOpen();
        try
        {
            delegate.setDate(parameterIndex, x);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Returns the delegate's count unchanged. A plain int needs no wrapping.
     */
    public int executeUpdate()
        throws SQLException
    {
        // For statements that return nothing, such as DDL, JDBC reports 0. That 0 is passed back
        // like any other count.
        checkOpen();
        try
        {
            return delegate.executeUpdate();
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * The flag comes straight from the delegate: true when the first result is a result set. No
     * result set is wrapped on this path.
     */
    public boolean execute()
        throws SQLException
    {
        checkOpen();
        try
        {
            return delegate.execute();
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * executeQuery is the only method here that wraps its result.
     */
    public ResultSet executeQuery()
        throws SQLException
    {
        // Because checkOpen runs before delegate.executeQuery, a closed wrapper fails without
        // sending the query to the database.
        checkOpen();
        try
        {
            // The driver's ResultSet is paired with this wrapper, not with the raw statement. If
            // executeQuery throws, no ResultSetWrapper is created.
            return new ResultSetWrapper(this, delegate.executeQuery());
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * For the ASCII and binary stream setters, length is a count of bytes.
     */
    public void setAsciiStream(int parameterIndex, InputStream x, int length)
        throws SQLException
    {
        checkOpen();
        try
        {
            delegate.setAsciiStream(parameterIndex, x, length);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * setUnicodeStream is deprecated in JDBC, but it is forwarded like every other setter.
     */
    public void setUnicodeStream(int parameterIndex, InputStream x, int length)
        throws SQLException
    {
        checkOpen();
        try
        {
            delegate.setUnicodeStream(parameterIndex, x, length);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * sqlType is a java.sql.Types constant. It is forwarded as an int with no validation here.
     */
    public void setNull(int parameterIndex, int sqlType)
        throws SQLException
    {
        checkOpen();
        try
        {
            delegate.setNull(parameterIndex, sqlType);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Clears values on the delegate only. The wrapper holds no parameter state of its own.
     */
    public void clearParameters()
        throws SQLException
    {
        checkOpen();
        try
        {
            // Batches queued by addBatch are not affected. JDBC clears them with clearBatch, not
            // with clearParameters.
            delegate.clearParameters();
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * With no target type, the driver picks the SQL type from the Java class of x. The next two
     * overloads let the caller name that type and, for numeric targets, a scale.
     */
    public void setObject(int parameterIndex, Object x)
        throws SQLException
    {
        checkOpen();
        try
        {
            delegate.setObject(parameterIndex, x);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType)
        throws SQLException
    {
        checkOpen();
        try
        {
            delegate.setObject(parameterIndex, x, targetSqlType);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * scale applies to DECIMAL and NUMERIC targets, and JDBC says other target types ignore it.
     * Example: scale 2 with a DECIMAL target asks for two digits after the point.
     */
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scale)
        throws SQLException
    {
        checkOpen();
        try
        {
            delegate.setObject(parameterIndex, x, targetSqlType, scale);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setTimestamp(int parameterIndex, Timestamp x)
        throws SQLException
    {
        checkOpen();
        try
        {
            delegate.setTimestamp(parameterIndex, x);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setTime(int parameterIndex, Time x)
        throws SQLException
    {
        checkOpen();
        try
        {
            delegate.setTime(parameterIndex, x);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * The JDBC object setters (setRef, setBlob, setClob, setArray) pass x to the delegate exactly
     * as the caller gave it. This class neither inspects nor converts it.
     */
    public void setRef(int parameterIndex, Ref x)
        throws SQLException
    {
        checkOpen();
        try
        {
            delegate.setRef(parameterIndex, x);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setBlob(int parameterIndex, Blob x)
        throws SQLException
    {
        checkOpen();
        try
        {
            delegate.setBlob(parameterIndex, x);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setClob(int parameterIndex, Clob x)
        throws SQLException
    {
        checkOpen();
        try
        {
            delegate.setClob(parameterIndex, x);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setArray(int parameterIndex, Array x)
        throws SQLException
    {
        checkOpen();
        try
        {
            delegate.setArray(parameterIndex, x);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * The metadata object is returned as the delegate supplies it, without wrapping.
     */
    public ResultSetMetaData getMetaData()
        throws SQLException
    {
        // JDBC allows a driver to return null here when it cannot describe the result before
        // execution. That null reaches the caller unchanged.
        checkOpen();
        try
        {
            return delegate.getMetaData();
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * cal only supplies the time zone the driver uses to build the stored value. This class never
     * reads it, and the same holds for the setTime and setTimestamp overloads that follow.
     */
    public void setDate(int parameterIndex, Date x, Calendar cal)
        throws SQLException
    {
        checkOpen();
        try
        {
            delegate.setDate(parameterIndex, x, cal);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setTime(int parameterIndex, Time x, Calendar cal)
        throws SQLException
    {
        checkOpen();
        try
        {
            delegate.setTime(parameterIndex, x, cal);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
        throws SQLException
    {
        checkOpen();
        try
        {
            delegate.setTimestamp(parameterIndex, x, cal);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * JDBC uses typeName for user-defined and REF parameter types. It is passed through untouched.
     */
    public void setNull(int paramIndex, int sqlType, String typeName)
        throws SQLException
    {
        checkOpen();
        try
        {
            delegate.setNull(paramIndex, sqlType, typeName);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Parameter metadata is returned unwrapped.
     */
    public ParameterMetaData getParameterMetaData()
        throws SQLException
    {
        checkOpen();
        try
        {
            return delegate.getParameterMetaData();
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setCharacterStream(int parameterIndex, Reader reader, int length)
        throws SQLException
    {
        // For character streams, length counts characters, not bytes, unlike the ASCII and binary
        // stream setters above.
        checkOpen();
        try
        {
            delegate.setCharacterStream(parameterIndex, reader, length);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * The same statement object goes to the superclass and is also kept in the
     * PreparedStatement-typed field. The methods above can then call prepared-statement operations
     * without casting.
     */
    public PreparedStatementWrapper(DelegatingConnection connection, PreparedStatement delegate)
    {
        // If the ConnectionStatement constructor calls any method overridden here, delegate is
        // still null at that moment, because the assignment below has not yet run.
        super(connection, delegate);
        this.delegate = delegate;
    }

    /**
     * Only the constructor here assigns this field. It must stay the same object that was passed
     * to the superclass, or checks and forwarding would act on different statements.
     */
    protected PreparedStatement delegate;

    // JDBC 4 methods: the old spec has none of these, so each goes to the wrapped object

    public void setRowId(int arg0, java.sql.RowId arg1) throws java.sql.SQLException
    {
        // This and the JDBC 4 methods below use types such as RowId, NClob and SQLXML. They
        // compile only against a java.sql that declares them.
        checkOpen();
        try
        {
            delegate.setRowId(arg0, arg1);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * The N-prefixed setters bind national character data (NCHAR, NVARCHAR, NCLOB). Any conversion
     * of the value is left to the driver.
     */
    public void setNString(int arg0, String arg1) throws java.sql.SQLException
    {
        checkOpen();
        try
        {
            delegate.setNString(arg0, arg1);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * A long length can describe streams larger than Integer.MAX_VALUE, which the int-length
     * overloads above cannot express.
     */
    public void setNCharacterStream(int arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException
    {
        checkOpen();
        try
        {
            delegate.setNCharacterStream(arg0, arg1, arg2);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setNClob(int arg0, java.sql.NClob arg1) throws java.sql.SQLException
    {
        checkOpen();
        try
        {
            delegate.setNClob(arg0, arg1);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * JDBC expects the reader to supply exactly length characters. A mismatch may surface only
     * later, in execute, executeUpdate or executeQuery, and then passes through their catch blocks
     * instead of this one.
     */
    public void setClob(int arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException
    {
        checkOpen();
        try
        {
            delegate.setClob(arg0, arg1, arg2);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setBlob(int arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException
    {
        checkOpen();
        try
        {
            delegate.setBlob(arg0, arg1, arg2);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setNClob(int arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException
    {
        checkOpen();
        try
        {
            delegate.setNClob(arg0, arg1, arg2);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * The SQLXML object is bound as given. JDBC requires that its writer or stream has been closed
     * before this call, and the driver reports otherwise as a SQLException.
     */
    public void setSQLXML(int arg0, java.sql.SQLXML arg1) throws java.sql.SQLException
    {
        checkOpen();
        try
        {
            delegate.setSQLXML(arg0, arg1);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setAsciiStream(int arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException
    {
        checkOpen();
        try
        {
            delegate.setAsciiStream(arg0, arg1, arg2);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setBinaryStream(int arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException
    {
        checkOpen();
        try
        {
            delegate.setBinaryStream(arg0, arg1, arg2);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setCharacterStream(int arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException
    {
        checkOpen();
        try
        {
            delegate.setCharacterStream(arg0, arg1, arg2);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * The length-free stream overloads let the driver read until the end of the stream. JDBC notes
     * that a sized overload may be more efficient.
     */
    public void setAsciiStream(int arg0, java.io.InputStream arg1) throws java.sql.SQLException
    {
        checkOpen();
        try
        {
            delegate.setAsciiStream(arg0, arg1);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setBinaryStream(int arg0, java.io.InputStream arg1) throws java.sql.SQLException
    {
        checkOpen();
        try
        {
            delegate.setBinaryStream(arg0, arg1);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setCharacterStream(int arg0, java.io.Reader arg1) throws java.sql.SQLException
    {
        checkOpen();
        try
        {
            delegate.setCharacterStream(arg0, arg1);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setNCharacterStream(int arg0, java.io.Reader arg1) throws java.sql.SQLException
    {
        checkOpen();
        try
        {
            delegate.setNCharacterStream(arg0, arg1);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Unlike setCharacterStream, this tells the driver to send the value as a CLOB rather than a
     * LONGVARCHAR, reading the Reader to its end.
     */
    public void setClob(int arg0, java.io.Reader arg1) throws java.sql.SQLException
    {
        checkOpen();
        try
        {
            delegate.setClob(arg0, arg1);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setBlob(int arg0, java.io.InputStream arg1) throws java.sql.SQLException
    {
        checkOpen();
        try
        {
            delegate.setBlob(arg0, arg1);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * This is the last forwarded setter. Any PreparedStatement method added here needs the same
     * check, forward, handle and rethrow shape, so that closed-state checks and error handling
     * stay uniform across the whole wrapper.
     */
    public void setNClob(int arg0, java.io.Reader arg1) throws java.sql.SQLException
    {
        checkOpen();
        try
        {
            delegate.setNClob(arg0, arg1);
        }
        catch(SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }
}
