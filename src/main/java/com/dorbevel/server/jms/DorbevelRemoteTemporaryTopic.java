/*
 * Handle for a temporary topic owned by another connection. It names itself from a connection id
 * and a topic id and refuses deletion.
 */
package com.dorbevel.server.jms;

import com.dorbevel.ConnectionDestination;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;

public class DorbevelRemoteTemporaryTopic extends ConnectionDestination implements TemporaryTopic
{
	public String getDestinationName()
	{
		return getTopicName();
	}

	public String getTopicName()
	{
		// Both ids are written in hex, so connectionId 255 and sessionId 16 give "ff:10".
		return new StringBuffer().append(Long.toHexString(connectionId)).append(':').append(Integer.toHexString(sessionId)).toString();
	}

	public void delete() throws JMSException
	{
		throw new JMSException("Cannot delete remote TemporaryTopics");
	}

	public int getDestinationType()
	{
		// Type code 4, shared with the local temporary topic.
		return 4;
	}

	public DorbevelRemoteTemporaryTopic(long handlerId, int queueId)
	{
		super(handlerId, queueId);
	}
}
