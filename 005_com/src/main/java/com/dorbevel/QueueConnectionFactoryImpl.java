/*
 * Creates plain queue connections by asking a wrapped XA queue connection factory for an XA
 * connection, with or without credentials. The result is wrapped in a QueueConnectionImpl. The
 * constructor prints the wrapped factory when the server debug flag is set.
 */
package com.dorbevel;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueConnectionFactory;

public class QueueConnectionFactoryImpl implements QueueConnectionFactory
{
  private XAQueueConnectionFactory factory;

  public QueueConnectionFactoryImpl(XAQueueConnectionFactory queueFactory)
  {
    if (JmsServer.debug)
      System.out.println("NEW CMT-QUEUE-CONNECTIONFACTORY: "+queueFactory);

    this.factory = queueFactory;
  }

  public QueueConnection createQueueConnection()
  throws JMSException
  {
    XAQueueConnection connection = factory.createXAQueueConnection();
    return new QueueConnectionImpl(connection);
  }

  public QueueConnection createQueueConnection(String user, String passwd)
  throws JMSException
  {
    XAQueueConnection connection = factory.createXAQueueConnection(user,passwd);
    return new QueueConnectionImpl(connection);
  }
}
