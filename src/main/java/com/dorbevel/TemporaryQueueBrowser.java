package com.dorbevel;

import com.dorbevel.server.jms.DorbevelTemporaryQueue;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.jms.Queue;
import javax.jms.QueueBrowser;

/**
 * A QueueBrowser for a temporary queue.
 * 
 * Each enumeration works on a copy of the queue's messages
 * taken when getEnumeration() is called.
 */
public class TemporaryQueueBrowser
	implements QueueBrowser 
{
	
	private DorbevelTemporaryQueue queue;
	/**
	 * The selector that each enumeration applies to the copied messages.
	 */
	private MessageSelector session;
	
	public String getMessageSelector()
	{
		return session.getSelector();
	}

	
	public Queue getQueue()
	{
		return queue;
	}

	/**
	 * Nothing to release, since each enumeration holds its own copy of the messages.
	 */
	public void close()
	{
	}

	
	public Enumeration getEnumeration()
	{
		return new FilteredEnumeration(new ArrayList(queue.getMessages()),session);
	}


	public TemporaryQueueBrowser(DorbevelTemporaryQueue queue, MessageSelector selector)
	{
		this.queue = queue;
		this.session = selector;
	}
}
