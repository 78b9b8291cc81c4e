package com.dorbevel;

import java.io.IOException;
import java.net.InetAddress;

import javax.jms.JMSException;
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

		XATopicSessionImpl s = new XATopicSessionImpl(this);

		addSession(s);

		return s;
	}

	public XATopicConnectionImpl(String udpAddress, InetAddress address, int port, long timeout, String clientID) throws IOException, JMSException
	{
		super(udpAddress, address, port, timeout, clientID);
	}
}
