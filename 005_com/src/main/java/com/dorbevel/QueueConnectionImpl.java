/*
 * Presents an XA queue connection as an ordinary queue connection. The base class receives the
 * same connection. Sessions are XA sessions wrapped in an adapter, and connection consumers are
 * delegated straight to the XA connection.
 */
package com.dorbevel;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.XAQueueConnection;

public class QueueConnectionImpl extends ConnectionBase implements QueueConnection
{
  private XAQueueConnection xaConnection;

  public QueueConnectionImpl(XAQueueConnection connection)
  {
    super(connection);

    this.xaConnection = connection;
  }

  public QueueSession createQueueSession(boolean transacted, int acknowledgeMode)
  throws JMSException
  {
    // The transacted and acknowledgeMode arguments are not passed on; every session comes from
    // createXAQueueSession.
    return new XaQueueSessionAdapter(xaConnection.createXAQueueSession());
  }

  public ConnectionConsumer createConnectionConsumer(Queue queue, String selector, ServerSessionPool sessionPool, int maxMessages)
  throws JMSException
  {
    return ((QueueConnection)xaConnection).createConnectionConsumer(queue, selector, sessionPool, maxMessages);
  }
}
