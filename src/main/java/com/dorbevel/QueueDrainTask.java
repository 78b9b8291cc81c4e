/*
 * Feeds the container's pending messages to its onMessage one at a time until the container
 * closes, the destination's snapshot is empty, or a receive comes back empty; a JMSException ends
 * the run without being reported.
 */
package com.dorbevel;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;

final class QueueDrainTask
	implements Runnable
{
	final MessageDrivenBeanContainer container;
	final QueueDestination destination;
		
	public final void run() 
	{
		try 
		{
			while ( !container.closed && !destination.snapshotMessages().isEmpty() )
			{
				while ( !container.closed )
				{		
					MessageConsumer cons = MessageDrivenBeanContainer.getConsumer(container);
					// Waits at most one millisecond, so a queue that is momentarily empty ends the
					// whole task.
					Message received = cons.receive(1);
					
					// nothing's left.
					if ( received == null )
						return;
						
					container.onMessage(received);
				}
			}
		} 
		catch (JMSException ex) 
		{
		}
	}
	
	QueueDrainTask(MessageDrivenBeanContainer container, QueueDestination destination)
	{
		this.container = container;
		this.destination = destination;
	}
}
