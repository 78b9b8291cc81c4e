/*
 * Presents an XA topic connection as an ordinary TopicConnection. Generic connection calls go
 * through ConnectionWrapper, and both plain and durable consumers are created directly on the XA
 * connection. Every session handed out is a new XA session wrapped in ApplicationTopicSession.
 */
package com.dorbevel;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.XATopicConnection;

public class XATopicConnectionWrapper extends ConnectionWrapper
  implements TopicConnection {
  /**
   * transacted and acknowledgeMode are not passed on, so every call yields an XA-backed session
   * whatever values are given.
   */
  public TopicSession createTopicSession ( boolean transacted, int acknowledgeMode )
                                    throws JMSException {
    return new ApplicationTopicSession( xaConnection.createXATopicSession() ) ;
  }

  public XATopicConnectionWrapper ( XATopicConnection connection )
  {
    super(connection) ;
    // Kept alongside the inherited delegate so XA-specific methods can be called without casting.
    this.xaConnection = connection ;
  }

  public ConnectionConsumer createConnectionConsumer ( Topic queue, String messageSelector, ServerSessionPool pool, int maxMessages )
                                              throws JMSException {
    return xaConnection.createConnectionConsumer(queue, messageSelector, pool, maxMessages);
  }

  /**
   * Passes the subscription name through unchanged, so durable subscription state is kept by the
   * underlying XA connection.
   */
  public ConnectionConsumer createDurableConnectionConsumer ( Topic topic, String subscriptionName, String messageSelector, ServerSessionPool pool, int maxMessages ) throws JMSException
  {
    return xaConnection.createDurableConnectionConsumer(topic, subscriptionName, messageSelector, pool, maxMessages) ;
  }

  private XATopicConnection xaConnection ;
}
