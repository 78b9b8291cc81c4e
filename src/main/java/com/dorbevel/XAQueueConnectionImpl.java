/*
 * In-process queue connection tied to a JmsServer that creates XA queue sessions. The generic
 * createXASession forwards to createXAQueueSession, which rejects a closed connection and
 * registers each new session through addSession.
 */
package com.dorbevel;

import javax.jms.JMSException;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;
import javax.jms.XASession;

public class XAQueueConnectionImpl extends LocalQueueConnection implements XAQueueConnection
{
    public XAQueueConnectionImpl(String name, JmsServer jmsServer, String clientId)
        throws JMSException, InstantiationException
    {
        super(name,jmsServer,clientId);
    }

    public XASession createXASession()
        throws JMSException
    {
        return createXAQueueSession();
    }
    public XAQueueSession createXAQueueSession()
        throws JMSException
    {
        // This checks the connection's own closed flag before any session is built.
        if(closed) throw new javax.jms.IllegalStateException("Session is closed");

        XaQueueSession session = new XaQueueSession(this);

        addSession(session);

        return session;
    }
}
