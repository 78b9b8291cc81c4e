/*
 * Server-side consumer bound to one DorbevelQueue and named after it; redelivery marks the message
 * redelivered and feeds it back through the inherited deliver.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelQueue;

import javax.jms.JMSException;

public class ServerQueueConsumer
	extends Connection2
{
	protected DorbevelQueue queue;

	public ServerQueueConsumer(JmsServer server,DorbevelQueue queue)
	{
		super(server);

		this.queue=queue;
	}

	public DorbevelQueue getQueue()
	{
		return queue;
	}

	public void redeliver(DorbevelMessage message)
		throws JMSException
	{
		if(JmsServer.debug)
			System.out.println("JMS: SERVER: Queue "+queue.getQueueName()+": Rolling back message "+message.idLow);

		// Marked first, so deliver already sees the redelivered flag.
		message.markRedelivered();
		deliver(message);

		if(JmsServer.debug)
			System.out.println("JMS: SERVER: Queue "+queue.getQueueName()+": Rolling back message "+message.idLow+" post: Queue contents: "+pendingMessages);

	}

	public String getName()
	{
		return queue.getQueueName();
	}
}
