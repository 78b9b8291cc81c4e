/*
 * In-process topic connection bound to a JmsServer that can also create XA topic sessions.
 * Creation fails once the connection is closed, and each new session is added as a child of the
 * connection before it is returned.
 */
package com.dorbevel;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;

public class XATopicConnectionImpl extends LocalTopicConnection implements XATopicConnection
{
    public XATopicConnectionImpl(String connectionName, JmsServer jmsServer, String clientId)
        throws IOException, InstantiationException, JMSException
    {
        super(connectionName,jmsServer,clientId);
    }

    public XATopicSession createXATopicSession()
        throws JMSException
    {
        if (closed) throw new javax.jms.IllegalStateException("Connection is closed");

        XaTopicSession session = new XaTopicSession(this);
        addChild(session);
        return session;
    }
}
