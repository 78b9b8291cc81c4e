/*
 * Presents an XA topic connection as a plain TopicConnection: connection consumers pass straight
 * to the XA connection, and every topic session is an XA session wrapped in
 * TransactionalTopicSession.
 */
package com.dorbevel;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.XATopicConnection;

public class TopicConnectionWrapper extends ConnectionWrapper
  implements TopicConnection {
  private XATopicConnection xaConnection;

  public ConnectionConsumer createConnectionConsumer(Topic topic,
      String string,
      ServerSessionPool sessionPool,
      int i) throws JMSException {
    return xaConnection.createConnectionConsumer (topic, string, sessionPool, i);
  }

  /**
   * The transacted and acknowledgeMode arguments are not used; every session is XA-backed.
   */
  public TopicSession createTopicSession(boolean transacted,
      int acknowledgeMode)
      throws JMSException {
    return new TransactionalTopicSession (xaConnection.createXATopicSession ());
  }

  public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
      String string,
      String string2,
      ServerSessionPool sessionPool,
      int i) throws JMSException {
    return xaConnection.createDurableConnectionConsumer (topic, string, string2,
        sessionPool, i);
  }

  /**
   * The connection goes to the superclass and is also kept here with its XA type for the session
   * and consumer methods.
   */
  public TopicConnectionWrapper (XATopicConnection connection) {
    super (connection);
    xaConnection = connection;
  }
}
