/*
 * Point-to-point topic client connection, built with a user name and password, that can also
 * create XA topic sessions. A closed connection refuses to create sessions, and each new session
 * is added as a child of the connection before it is returned.
 */
package com.dorbevel;

import java.io.IOException;
import java.net.InetAddress;

import javax.jms.JMSException;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;

public class RemoteXATopicConnection extends PointcastTopicClientConnection implements XATopicConnection
{
    public RemoteXATopicConnection(String connectionName, InetAddress jmsMachine, int jmsPort, String userName, String password, String clientId)
        throws IOException, JMSException
    {
        super(connectionName, jmsMachine, jmsPort, userName, password, clientId);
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
