/*
 * Adds XA topic sessions to the local topic connection; createXASession delegates to
 * createXATopicSession, so both paths share the closed check and session registration.
 */
package com.dorbevel;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.XASession;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;

public class LocalXATopicConnection extends LocalTopicConnection implements XATopicConnection
{
    /**
     * Fails once the connection is closed; the new session is registered with addSession before it
     * is handed out.
     */
    public XATopicSession createXATopicSession()
        throws JMSException
    {
        if (closed)
        {
            throw new javax.jms.IllegalStateException("Connection is closed");
        }

        XaTopicSession s = new XaTopicSession(this);
        addSession(s);
        return s;        
    }

    public XASession createXASession()
        throws JMSException
    {
        return createXATopicSession();
    }
    public LocalXATopicConnection(String un, JmsServer factory, String id)
        throws IOException, InstantiationException, JMSException
    {
        // The superclass constructor allocates the handler id and, when id is non-null, attaches
        // the client id, so it can throw InvalidClientIDException.
        super(un, factory, id);
    }
}
