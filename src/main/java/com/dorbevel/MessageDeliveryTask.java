package com.dorbevel;

import com.dorbevel.server.ApplicationServer;

import javax.jms.Message;

final class MessageDeliveryTask
	implements Runnable
{
	final MessageDrivenBeanContainer container;
	final ApplicationServer server;
	final Message message;
	
	/**
	 * Spins with Thread.yield until the server is ready. If the server stops being alive first, it
	 * returns without delivering.
	 */
	public final void run() 
	{
		// wait until the server is ready; give up if it is no longer alive
		while ( !server.isStarted() )
		{
			if ( !server.isRunning() )
				return;

			Thread.yield();
		}
		
		// The container is marked started before the message is delivered.
		container.started = true;
		container.onMessage(message);
	}

	MessageDeliveryTask(MessageDrivenBeanContainer container, ApplicationServer server, Message message)
	{
		this.container = container;
		this.server = server;
		this.message = message;
	}

}
