/*
 * Presents an XA topic connection as an ordinary topic connection. The base class and this class
 * hold the same connection object. Topic sessions come from createXATopicSession wrapped in
 * XaTopicSessionWrapper. Both connection-consumer methods cast the XA connection to
 * TopicConnection and delegate to it.
 */
package com.dorbevel;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.XATopicConnection;

public class TopicConnectionImpl extends ConnectionBase implements TopicConnection
{
  private XATopicConnection xaConnection;

  public TopicConnectionImpl(XATopicConnection connection)
  {
    super(connection);

    this.xaConnection = connection;
  }

  public ConnectionConsumer createConnectionConsumer(Topic topic, String selector, ServerSessionPool sessionPool, int maxMessages)
  throws JMSException
  {
    // The cast holds because XATopicConnection extends TopicConnection in the JMS API.
    return ((TopicConnection)xaConnection).createConnectionConsumer(topic, selector, sessionPool, maxMessages);
  }

  public TopicSession createTopicSession(boolean transacted, int acknowledgeMode)
  throws JMSException
  {
    // The transacted and acknowledgeMode arguments are not passed on; session behaviour comes from
    // the XA session.
    return new XaTopicSessionWrapper(xaConnection.createXATopicSession());
  }

  public ConnectionConsumer createDurableConnectionConsumer(
    Topic topic, 
    String subscriptionName, 
    String messageSelector, 
    ServerSessionPool sessionPool,
    int maxMessages)
  throws JMSException
  {
    return ((TopicConnection)xaConnection).createDurableConnectionConsumer(topic, subscriptionName, messageSelector, sessionPool, maxMessages);
  }
}
