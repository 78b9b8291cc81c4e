/*
 * XA topic connection over multicast: the address, port, time-to-live and client id all go to
 * MulticastTopicConnection. Each XaTopicSession made by createXATopicSession is added to the
 * inherited xaSessions collection, and a closed connection is refused with IllegalStateException.
 */
package com.dorbevel;

import java.io.IOException;
import java.net.InetAddress;

import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;

public class DorbevelRemoteXATopicConnection
        extends MulticastTopicConnection
        implements XATopicConnection
{
    public DorbevelRemoteXATopicConnection( InetAddress address, int port, long ttl, String clientId) throws IOException, JMSException
    {
        super(address, port, ttl, clientId);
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
