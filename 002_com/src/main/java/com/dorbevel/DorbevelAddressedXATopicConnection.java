/*
 * Connection to a JMS server reached by network address and port, authenticated with an ACL group
 * name, username and password passed to ClientTopicConnection. createXATopicSession refuses a
 * closed connection and records each new XaTopicSession in the inherited xaSessions collection.
 */
package com.dorbevel;

import java.io.IOException;
import java.net.InetAddress;

import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;

public class DorbevelAddressedXATopicConnection
        extends ClientTopicConnection
        implements XATopicConnection
{
    public DorbevelAddressedXATopicConnection(InetAddress address, int port, String aclGroupName, String username, String password) throws IOException, JMSException
    {
        super(address, port, aclGroupName, username, password);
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
