/*
 * Browses a queue without removing messages, holding the session, queue and optional selector
 * given at construction. getEnumeration asks the session's connection to register this browser.
 * After close clears the session, further enumeration throws JMSException.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelQueue;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;

/**
 * A non-destructive peek into a queue.
 *
 */
public class JmsQueueBrowser implements QueueBrowser {
	protected QueueSessionImpl session;
	protected Queue queue;
	protected MessageSelector selector;

	public JmsQueueBrowser(QueueSessionImpl queueSession, DorbevelQueue queue, MessageSelector selector) {
		this.session = queueSession;
		this.queue = queue;
		this.selector = selector;
	}
	
	public String getMessageSelector() {
		// A browser built without a selector reports null, not an empty string.
		if (selector == null) 
			return null;
		else
			return selector.getSelector();
	}

	public Enumeration getEnumeration() throws JMSException {
		if (session == null)
			throw new JMSException("Browser has been closed");
		else
			return session.connection.registerConsumer(this);
	}
	
	public void close() {
		session = null;
	}

	public Queue getQueue() {
		return queue;
	}
}
