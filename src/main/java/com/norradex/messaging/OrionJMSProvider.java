/*
 * Each create method constructs a new object from its arguments on every call. The provider holds
 * no state beyond the shared instance. Only the topic connection factories take a
 * reconnectAttempts count.
 */
package com.norradex.messaging;

import com.dorbevel.server.jms.DorbevelQueue;
import com.dorbevel.server.jms.DorbevelQueueConnectionFactory;
import com.dorbevel.server.jms.DorbevelTopic;
import com.dorbevel.server.jms.DorbevelTopicConnectionFactory;
import com.dorbevel.server.jms.DorbevelXAQueueConnectionFactory;
import com.dorbevel.server.jms.DorbevelXATopicConnectionFactory;

import java.net.InetAddress;

import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XATopicConnectionFactory;

/**
 * Singleton that returns Dorbevel implementations behind the standard javax.jms interfaces.
 */
public class OrionJMSProvider
{
	/**
	 * Built eagerly when the class loads, and the private constructor stops outside code from
	 * making another instance.
	 */
	public static OrionJMSProvider instance = new OrionJMSProvider();

	public static OrionJMSProvider getInstance()
	{
		return instance;
	}
	
	public TopicConnectionFactory createTopicConnectionFactory(
		InetAddress ia, int port, int reconnectAttempts, String user, String password)
	{
		return new DorbevelTopicConnectionFactory(ia, port, reconnectAttempts, user, password);
	}

	public XATopicConnectionFactory createXATopicConnectionFactory(
		InetAddress ia, int port, int reconnectAttempts, String user, String password)
	{
		return new DorbevelXATopicConnectionFactory(ia, port, reconnectAttempts, user, password);
	}

	/**
	 * Unlike the topic variants, no reconnectAttempts count is passed on.
	 */
	public QueueConnectionFactory createQeueConnectionFactory(
		InetAddress ia, int port, String user, String password)
	{
		return new DorbevelQueueConnectionFactory(ia, port, user, password);
	}

	public XAQueueConnectionFactory createXAQeueConnectionFactory(
		InetAddress ia, int port, String user, String password)
	{
		return new DorbevelXAQueueConnectionFactory(ia, port, user, password);
	}

	public Topic createTopic(String name)
	{
		// The second DorbevelTopic constructor argument is always null from this method.
		return new DorbevelTopic(name, null);
	}

	public Queue createQueue(String name)
	{
		return new DorbevelQueue(name);
	}

	private OrionJMSProvider()
	{
	}
}
