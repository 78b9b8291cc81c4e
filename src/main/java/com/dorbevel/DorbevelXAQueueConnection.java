/*
 * Remote queue connection that creates XA queue sessions. createXASession simply delegates to
 * createXAQueueSession, so both calls share the closed check and register the new session with the
 * connection through addSession.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelQueueConnection;

import java.net.InetAddress;

import javax.jms.JMSException;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;
import javax.jms.XASession;

public class DorbevelXAQueueConnection extends DorbevelQueueConnection implements XAQueueConnection
{
    public DorbevelXAQueueConnection(String connectionName, InetAddress jmsMachine, int jmsPort, String userName, String password, String clientId)
        throws JMSException
    {
        super(connectionName, jmsMachine, jmsPort, userName, password, clientId);
    }

    public XASession createXASession()
        throws JMSException
    {
        // Delegating keeps a single creation path for both the generic XA call and the
        // queue-specific one.
        return createXAQueueSession();
    }
    public XAQueueSession createXAQueueSession()
        throws JMSException
    {
        if (closed) throw new javax.jms.IllegalStateException("Connection is closed");

        XaQueueSession session = new XaQueueSession(this);
        addSession(session);
        return session;
    }
}
