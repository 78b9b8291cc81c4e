/*
 * Adds XA session creation to a remote topic connection so that it meets the JMS XATopicConnection
 * contract. Both factory methods end in createXATopicSession, so a caller asking for a plain
 * XASession gets the same closed check and session registration as one asking for a topic session.
 */
package com.dorbevel;

import java.io.IOException;
import java.net.InetAddress;

import javax.jms.JMSException;
import javax.jms.XASession;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;

public class XATopicConnectionLegacy extends RemoteTopicConnection implements XATopicConnection
{
	public XATopicSession createXATopicSession() throws JMSException
	{
		// A closed connection refuses new sessions. Each new session is registered through
		// addSession.
		if( closed )
			throw new javax.jms.IllegalStateException("Connection is closed");

		XaTopicSession s = new XaTopicSession(this);

		addSession(s);

		return s;
	}

	public XASession createXASession() throws JMSException
	{
		return createXATopicSession();
	}
	public XATopicConnectionLegacy(String jmsHost, InetAddress remoteHost, int port, String username, String password, String name) throws IOException, JMSException
	{
		// The six arguments go unchanged to the remote topic connection, and this class keeps no
		// fields of its own.
		super(jmsHost, remoteHost, port, username, password, name);
	}
}
