/*
 * Adapts an XA topic factory to the plain TopicConnectionFactory interface. Each create call asks
 * the wrapped factory for a connection, and the generic createConnection overloads pass through to
 * the matching topic overloads. The one XA factory given to the constructor serves every call.
 */
package com.dorbevel;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.XATopicConnectionFactory;

/**
 * Plain topic factory backed by an XA factory. Every connection, with or without credentials, is
 * an XA connection wrapped in TopicConnectionWrapper.
 */
public class TopicConnectionFactoryWrapper implements TopicConnectionFactory
{
  /**
   * Assigned only by the constructor, so a null passed there surfaces only when a create method is
   * first called.
   */
  private XATopicConnectionFactory xaFactory;

  public TopicConnection createTopicConnection()
    throws JMSException
  {
    return new TopicConnectionWrapper (xaFactory.createXATopicConnection());
  }

  public TopicConnection createTopicConnection(String userName,
                                               String password)
    throws JMSException
  {
    return new TopicConnectionWrapper (xaFactory.createXATopicConnection(userName, password));
  }

  public Connection createConnection()
    throws JMSException
  {
    // Passing through means generic JMS callers get the same wrapped connection as topic callers.
    return createTopicConnection();
  }

  public Connection createConnection(String userName, String password)
    throws JMSException
  {
    return createTopicConnection(userName, password);
  }

  public TopicConnectionFactoryWrapper(XATopicConnectionFactory xaFactory)
  {
    this.xaFactory = xaFactory;
  }
}
