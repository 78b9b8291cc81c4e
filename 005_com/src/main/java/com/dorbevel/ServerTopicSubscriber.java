/*
 * In-process topic subscriber tied to a ServerConsumer: the constructor registers it as the
 * consumer's subscriber, and close detaches it and hands queued messages back to consumer.deliver
 * before the superclass close.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelTopic;

import javax.jms.JMSException;

public class ServerTopicSubscriber
	extends TopicSubscriberImpl
{
	private ServerConsumer consumer;

	protected ServerTopicSubscriber(JmsTopicSession session,DorbevelTopic localTopic,String selector,boolean noLocal,ServerConsumer consumer)
		throws JMSException
	{
		super(session,localTopic,selector,noLocal);

		this.consumer=consumer;
		consumer.setSubscriber(this);
	}

	public synchronized void close()
		throws JMSException
	{
		try
		{
			// The identity check keeps the nested close that setSubscriber triggers from detaching
			// again.
			if(consumer.getSubscriber()==this)
				consumer.setSubscriber(null);

			if(!messageQueue.isEmpty())
			{
				for(int i=0;i<messageQueue.size();i++)
				{
					consumer.deliver((DorbevelMessage)messageQueue.get(i));
				}

				messageQueue.clear();
			}
		}
		finally
		{
			super.close();
		}
	}

	public ServerConsumer getConsumer()
	{
		return consumer;
	}
}
