/*
 * In-process XA topic connection that is built from a JmsServer and an ACL container name through
 * LocalTopicConnection. createXATopicSession throws once the connection is closed, and otherwise
 * adds each new XaTopicSession to the inherited xaSessions collection.
 */
package com.dorbevel;

import java.io.IOException;

import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;

public class DorbevelLocalXATopicConnection
        extends LocalTopicConnection
        implements XATopicConnection
{
    public DorbevelLocalXATopicConnection(JmsServer server, String aclContainerName) throws IOException, InstantiationException, JMSException
    {
        super(server, aclContainerName);
    }


    public XATopicSession createXATopicSession()
            throws JMSException
    {
        if (closed)
            throw new IllegalStateException("Connection is closed");

        XaTopicSession retval = new XaTopicSession(this);
        xaSessions.add(retval);
        return retval;
    }
}
