/*
 * Takes messages from a temporary queue using this receiver's selector, in blocking, timed and
 * non-blocking forms. Each form first throws IllegalStateException if the session is closed, then
 * returns null if the connection is not started, and only then asks the queue. A message that is
 * received is also passed to the message listener when one is set, and any Throwable from it is
 * logged and swallowed, so the message is returned either way.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelTemporaryQueue;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

public class TemporaryQueueReceiver
	extends MessageConsumerBase
	implements QueueReceiver 
{

	protected QueueSessionImpl sessionRef;
	protected MessageSelector selectorHolder;
	protected DorbevelTemporaryQueue queue;
	
	
	public Message receive() throws JMSException
	{
		if ( sessionRef.closed )
			throw new javax.jms.IllegalStateException("session is closed");
		
		// A false result from waitForStart ends the call with null before the queue is touched.
		if ( !sessionRef.connection.waitForStart(0) )
			return null;

		MessageImpl result = queue.receiveMessage(selectorHolder);
		
		if ( messageListener != null )
		{
			try 
			{
				messageListener.onMessage(result);
			} 
			catch (Throwable t)
			{
				AbstractWireConnection.logError("Error in onMessage",t);
			}
		}

		return result;
	}
	
	public Message receive(long timeout) throws JMSException 
	{
		if ( sessionRef .closed )
			throw new javax.jms.IllegalStateException("session is closed");

		// A timeout of 0 waits without limit.
		if ( timeout == 0 )
			return receive();

		// The same timeout bounds the wait for connection start and then again the wait on the
		// queue, so one call can wait up to about twice the timeout.
		if ( !sessionRef.connection.waitForStart(timeout) )
			return null;

		
		MessageImpl result = queue.receiveMessage(selectorHolder, timeout);
		
		if ( result != null )
		{
			if ( messageListener != null )
			{
				try 
				{
					messageListener.onMessage(result);
				} 
				catch (Throwable t)
				{
					AbstractWireConnection.logError("Error in onMessage",t);
				}
			}
		}
		
		return result;
	}
	
	public Message receiveNoWait() throws JMSException
	{
		if ( sessionRef .closed )
			throw new javax.jms.IllegalStateException("session is closed");

		// Reads the started flag directly instead of waiting, so a connection that is not yet
		// started gives null at once.
		if ( !sessionRef.connection.started )
			return null;
			
		MessageImpl result = queue.receiveNoWait(selectorHolder);
		
		if ( result != null )
		{
			if ( messageListener != null )
			{
				try 
				{
					messageListener.onMessage(result);
				} 
				catch (Throwable t)
				{
					AbstractWireConnection.logError("Error in onMessage",t);
				}
			}
		}
		
		return result;
	}
	
	
	public Queue getQueue()
	{
		return queue;
	}

	protected boolean isSessionClosed()
	{
		return sessionRef.closed;
	}
	
	public TemporaryQueueReceiver(DorbevelTemporaryQueue queue, MessageSelector selector, QueueSessionImpl backref)
	{
		// The superclass receives the selector's string form, or null when no selector was given.
		super(selector == null ? null : selector.getSelector());
		this.sessionRef = backref;
		this.selectorHolder = selector;
		this.queue = queue;
	}

}
