/*
 * Connection listener in which every method does nothing. Of its methods, getCustomStatement and
 * getConnection return null for any input, and the commit, rollback, close, release and event
 * callbacks return without any effect.
 */
package com.dorbevel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;

/**
 * Standard connection listener that performs nothing.
 *
 */
public class NullConnectionListener implements ConnectionEventListener
{

    public void close(boolean succes)
    {
    }

    public PreparedStatement getCustomStatement(String code) throws SQLException
    {
        return null;
    }

    public void commit() throws SQLException
    {
    }

    public void rollback() throws SQLException
    {
    }

    public void release()
    {
    }

    public Connection getConnection()
    {
        return null;
    }

    public void connectionClosed(ConnectionEvent event)
    {
    }

    public void connectionErrorOccurred(ConnectionEvent event)
    {
    }
}
