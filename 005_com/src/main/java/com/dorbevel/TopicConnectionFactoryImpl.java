/*
 * Creates plain topic connections by asking a wrapped XA topic connection factory for an XA
 * connection, with or without user and password. The result is wrapped in a TopicConnectionImpl,
 * so each connection returned is backed by an XA connection.
 */
package com.dorbevel;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.XATopicConnection;
import javax.jms.XATopicConnectionFactory;

public class TopicConnectionFactoryImpl implements TopicConnectionFactory
{
  private XATopicConnectionFactory factory;

  public TopicConnectionFactoryImpl(XATopicConnectionFactory topicFactory)
  {
    this.factory = topicFactory;
  }

  public TopicConnection createTopicConnection()
  throws JMSException
  {
    XATopicConnection connection = factory.createXATopicConnection();
    return new TopicConnectionImpl(connection);
  }

  public TopicConnection createTopicConnection(String user, String passwd)
  throws JMSException
  {
    XATopicConnection connection = factory.createXATopicConnection(user,passwd);
    return new TopicConnectionImpl(connection);
  }
}
