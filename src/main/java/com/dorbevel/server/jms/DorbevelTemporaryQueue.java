/*
 * In-memory temporary queue owned by one queue session. Producers call deliver to append to a
 * message list. Receivers take the first message matching their selector: blocking, waiting up to
 * a timeout, or returning at once. The list also serves as the monitor, and waitingReceivers
 * counts blocked readers so that deliver and delete notify only when someone waits. Deleting sets
 * a flag that wakes and fails every blocked receiver and removes the queue from its connection's
 * list.
 */
package com.dorbevel.server.jms;

import com.dorbevel.ConnectionDestination;
import com.dorbevel.MessageImpl;
import com.dorbevel.MessageSelector;
import com.dorbevel.QueueSessionImpl;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.TemporaryQueue;

public class DorbevelTemporaryQueue extends ConnectionDestination implements TemporaryQueue
{
	/**
	 * Shared by every instance and advanced only through the synchronized nextId, so ids stay
	 * distinct until the int wraps.
	 */
	protected static int idCounter;

	public QueueSessionImpl session;
	protected List messages; // [MessageImpl]
	protected int waitingReceivers;
	protected boolean deleted;

	
	public List getMessages()
	{
		return messages;
	}
	
	public String getDestinationName()
	{
		return getQueueName();
	}

	public String getQueueName()
	{
		// Joins the connection handler id, the session id and this queue's id in hex; handler 26,
		// session 2 and queue 15 give "1a:2:f".
		return new StringBuffer().append(Long.toHexString(session.connection.handlerId)).append(':').append(Integer.toString(session.sessionId,16)).append(':').append(Integer.toString(sessionId,16)).toString();
	}

	public void delete()
	{
		// The flag is set before the lock is taken, so a woken receiver sees it at the top of its
		// loop and throws.
		deleted = true;

		synchronized(messages)
		{
			if(waitingReceivers > 0)
				messages.notifyAll();
		}

		session.connection.removeTemporaryQueue(this);
	}

	public void deliver(MessageImpl message,int deliveryMode,int priority,long timeToLive) throws MessageFormatException, JMSException
	{
		// The destination is set before the deleted check, so a rejected message still carries
		// this queue as its destination.
		message.setJMSDestination(this);

		if(deleted)
			throw new JMSException("Queue is deleted");

		synchronized(messages)
		{
			messages.add(message);

			if(waitingReceivers > 0)
				messages.notifyAll();
		}
	}

	/**
	 * Blocks until a matching message arrives or the queue is deleted. Messages are scanned from
	 * the oldest, and non-matching ones stay in place for other receivers.
	 */
	public MessageImpl receiveMessage(MessageSelector selector) throws JMSException
	{
		MessageImpl message;
		
		synchronized(messages)
		{
			for(;;)
			{
				if(deleted)
					throw new JMSException("Queue is deleted");

				// check if there's a message
				for(int x=0;x<messages.size();x++)
				{
					message = (MessageImpl) messages.get(x);
					if(selector == null || selector.matches(message))
					{
						messages.remove(x);
						return message;
					}
				}

				try
				{
					// Raised before wait and lowered in finally, so the count stays correct when
					// wait is interrupted.
					waitingReceivers++;
					messages.wait();
				}
				catch(InterruptedException e)
				{
					throw new JMSException("Interrupted");
				}
				finally
				{
					waitingReceivers--;
				}
			}
		}
	}

	/**
	 * Checks the deleted flag outside the lock and returns null when nothing matches, never
	 * waiting.
	 */
	public MessageImpl receiveNoWait(MessageSelector selector) throws JMSException
	{
		if(deleted)
			throw new JMSException("Queue is deleted");

		MessageImpl message;

		synchronized(messages)
		{
			for(int x=0;x<messages.size();x++)
			{
				message = (MessageImpl) messages.get(x);
				if(selector == null || selector.matches(message))
				{
					messages.remove(x);
					return message;
				}
			}
		}

		return null;
	}

	/**
	 * The deadline is fixed once, so each wakeup shortens the remaining wait. For example, timeout
	 * 500 at time 1000 gives end 1500, and a wakeup at 1300 waits only 200 more. A timeout of 0 or
	 * less returns null after a single scan.
	 */
	public MessageImpl receiveMessage(MessageSelector selector,long timeout) throws JMSException
	{
		long end = timeout + System.currentTimeMillis();
		MessageImpl message;
		
		synchronized(messages)
		{
			for(;;)
			{
				if(deleted)
					throw new JMSException("Queue is deleted");

				// check if there's a message
				for(int x=0;x<messages.size();x++)
				{
					message = (MessageImpl) messages.get(x);
					if(selector == null || selector.matches(message))
					{
						messages.remove(x);
						return message;
					}
				}

				try
				{
					long wait = end - System.currentTimeMillis();
					if(wait > 0)
					{
						try
						{
							waitingReceivers++;
							messages.wait(wait);
						}
						finally
						{
							waitingReceivers--;
						}
					}
					else
						return null;
				}
				catch(InterruptedException e)
				{
					throw new JMSException("Interrupted");
				}
			}
		}
	}


	public int getDestinationType()
	{
		return 3;
	}
	
	private final void initMessages()
	{
		messages = new ArrayList();
	}

	private static synchronized int nextId()
	{
		return idCounter++;
	}

	/**
	 * The super call takes the connection's handlerId and the next id before session is assigned.
	 * The message list must exist before any deliver or receive.
	 */
	public DorbevelTemporaryQueue(QueueSessionImpl session)
	{
		super(session.connection.handlerId,nextId());
		initMessages();

		this.session = session;
	}
}
