/*
 * Forwards the JMS Connection operations to a connection held in a protected field and set by the
 * protected constructor. A subclass can override single calls, such as close or createSession,
 * while the rest still reach the wrapped connection.
 */
package com.dorbevel;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.ExceptionListener;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * Each method passes straight to delegate with no checks of its own, so the delegate's exceptions
 * reach callers unchanged.
 */
public class ConnectionWrapper implements javax.jms.Connection
{
  public ExceptionListener getExceptionListener()
    throws JMSException
  {
    return delegate.getExceptionListener();
  }

  public void setExceptionListener(ExceptionListener listener)
    throws JMSException
  {
    delegate.setExceptionListener(listener);
  }

  public void stop()
    throws JMSException
  {
    delegate.stop();
  }

  public String getClientID()
    throws JMSException
  {
    return delegate.getClientID();
  }

  public void setClientID(String clientid)
    throws JMSException
  {
    // JMS expects the client ID to be set before any other use of the connection; setting it later
    // makes the provider throw IllegalStateException.
    delegate.setClientID(clientid);
  }

  public void close()
    throws JMSException
  {
    delegate.close();
  }

  public ConnectionMetaData getMetaData()
    throws JMSException
  {
    return delegate.getMetaData();
  }

  public void start()
    throws JMSException
  {
    delegate.start();
  }

  public Session createSession(boolean transacted, int acknowledgeMode)
    throws JMSException
  {
    // When transacted is true, JMS ignores acknowledgeMode, and the session commits or rolls back
    // its work as a unit.
    return delegate.createSession(transacted, acknowledgeMode);
  }
  public ConnectionConsumer createConnectionConsumer(Destination destination, String selector, ServerSessionPool pool, int maxMessages)
    throws JMSException
  {
    return delegate.createConnectionConsumer(destination, selector, pool, maxMessages);
  }
  public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String name, String selector, ServerSessionPool pool, int maxMessages)
    throws JMSException
  {
    return delegate.createDurableConnectionConsumer(topic, name, selector, pool, maxMessages);
  }
  protected Connection delegate;

  /**
   * Protected, so only subclasses or package code can wrap a connection.
   */
  protected ConnectionWrapper(Connection connection)
  {
    // A null connection is stored as it is, and every method then fails with NullPointerException
    // on first use.
    delegate = connection;
  }
}
