/*
 * Presents an XA queue connection as an ordinary QueueConnection. Generic connection calls go
 * through ConnectionWrapper, while consumers are created directly on the XA connection. Every
 * session handed out is a new XA session wrapped in ApplicationQueueSession.
 */
package com.dorbevel;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.XAQueueConnection;

public class XAQueueConnectionWrapper extends ConnectionWrapper
  implements QueueConnection {
  /**
   * transacted and acknowledgeMode are not passed on, so every call yields an XA-backed session
   * whatever values are given.
   */
  public QueueSession createQueueSession ( boolean transacted, int acknowledgeMode )
                                    throws JMSException {
    return new ApplicationQueueSession( xaConnection.createXAQueueSession() ) ;
  }

  public XAQueueConnectionWrapper ( XAQueueConnection delegate )
  {
    super(delegate);
    // Kept alongside the inherited delegate so XA-specific methods can be called without casting.
    this.xaConnection = delegate ;
  }

  public ConnectionConsumer createConnectionConsumer ( Queue queue, String messageSelector, ServerSessionPool pool, int maxMessages )
                                              throws JMSException {
    return xaConnection.createConnectionConsumer(queue, messageSelector, pool, maxMessages);
  }

  private XAQueueConnection xaConnection ;
}
