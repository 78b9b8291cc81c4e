/*
 * Handle for a temporary queue owned by another connection. It names itself from a connection id
 * and a queue id and refuses deletion.
 */
package com.dorbevel.server.jms;

import com.dorbevel.ConnectionDestination;

import javax.jms.JMSException;
import javax.jms.TemporaryQueue;

public class DorbevelRemoteTemporaryQueue extends ConnectionDestination implements TemporaryQueue
{
	public String getDestinationName()
	{
		return getQueueName();
	}

	public String getQueueName()
	{
		// Both ids are written in hex, so connectionId 255 and sessionId 16 give "ff:10".
		return new StringBuffer().append(Long.toHexString(connectionId)).append(':').append(Integer.toHexString(sessionId)).toString();
	}

	public void delete() throws JMSException
	{
		throw new JMSException("Cannot delete remote TemporaryQueues");
	}

	public int getDestinationType()
	{
		// Type code 3, shared with the local temporary queue.
		return 3;
	}

	public DorbevelRemoteTemporaryQueue(long handlerId, int queueId)
	{
		super(handlerId, queueId);
	}
}
