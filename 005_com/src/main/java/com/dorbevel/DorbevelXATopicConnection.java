/*
 * Multicast topic connection that can also create XA topic sessions. Session creation is refused
 * once the connection is closed, and each new session is registered as a child of the connection
 * before it is returned.
 */
package com.dorbevel;

import java.io.IOException;
import java.net.InetAddress;

import javax.jms.JMSException;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;

public class DorbevelXATopicConnection extends MulticastTopicConnection implements XATopicConnection
{
    public DorbevelXATopicConnection(String mcAddress, InetAddress jmsMachine, int jmsPort, long unicastChannelId, String clientId)
        throws IOException, JMSException
    {
        super(mcAddress, jmsMachine, jmsPort, unicastChannelId, clientId);
    }

    public XATopicSession createXATopicSession()
        throws JMSException
    {
        if (closed) throw new javax.jms.IllegalStateException("Connection is closed");

        XaTopicSession xats = new XaTopicSession(this);

        addChild(xats);

        return xats;
    }
}
