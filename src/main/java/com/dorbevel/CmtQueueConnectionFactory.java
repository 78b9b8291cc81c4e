/*
 * Exposes an XA queue connection factory through the plain QueueConnectionFactory interface. Each
 * create call opens an XA queue connection, with or without credentials, and wraps it in a
 * QueueConnectionAdapter. The generic createConnection methods delegate to the queue variants.
 */
package com.dorbevel;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.XAQueueConnectionFactory;

public class CmtQueueConnectionFactory implements QueueConnectionFactory {
  /**
   * Set once by the constructor; every connection this factory returns is created from it.
   */
  private XAQueueConnectionFactory xaFactory;

  public QueueConnection createQueueConnection() throws JMSException {
    return new QueueConnectionAdapter(xaFactory.createXAQueueConnection());
  }

  public QueueConnection createQueueConnection(String user, String passwd) throws JMSException {
    return new QueueConnectionAdapter(xaFactory.createXAQueueConnection(user, passwd));
  }

  public Connection createConnection() throws JMSException {
    return createQueueConnection();
  }

  public Connection createConnection(String user, String passwd) throws JMSException {
    return createQueueConnection(user, passwd);
  }

  public CmtQueueConnectionFactory(XAQueueConnectionFactory factory) {
    if (JmsServer.debug)
      System.out.println("NEW CMT-QUEUE-CONNECTIONFACTORY: " + factory);

    xaFactory = factory;
  }
}
