/*
 * Browses a queue by asking the queue handler for an enumeration filtered by the selector, freshly
 * on each getEnumeration call; close does nothing.
 */
package com.dorbevel;

import java.util.Enumeration;

import javax.jms.Queue;
import javax.jms.QueueBrowser;

/**
 * implementation of a Queue Browser
 *
 */
public class QueueBrowserImpl implements QueueBrowser
{

	private Queue queue;

	private MessageSelector selector;

	private QueueHandler handler;

	public void close ()
	{
	}


	public QueueBrowserImpl (Queue queue, MessageSelector selector, QueueHandler handler)
	{
		this.queue = queue;
		this.selector = selector;
		this.handler = handler;
	}


	public Enumeration getEnumeration ()
	{
		return handler.createEnumeration (selector);
	}


	public String getMessageSelector ()
	{
		// A browser without a selector reports null, as QueueBrowser allows.
		return (selector == null) ? null : selector.getSelector ();
	}


	public Queue getQueue ()
	{
		return queue;
	}

}
