/*
 * Adds XA session creation to a multicast topic connection so that it meets the JMS
 * XATopicConnection contract. Both factory methods end in createXATopicSession, so the generic
 * XASession path gets the same closed check and session registration as the topic-specific one.
 */
package com.dorbevel;

import java.io.IOException;
import java.net.InetAddress;

import javax.jms.JMSException;
import javax.jms.XASession;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;

public class XATopicConnectionImpl extends MulticastTopicConnection implements XATopicConnection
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
	public XATopicConnectionImpl(String udpAddress, InetAddress address, int port, long timeout, String clientID) throws IOException, JMSException
	{
		// All five arguments pass unchanged to the multicast connection, and this class adds no
		// state of its own.
		super(udpAddress, address, port, timeout, clientID);
	}
}
