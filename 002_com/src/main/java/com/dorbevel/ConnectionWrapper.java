/*
 * Forwards the javax.jms.Connection lifecycle, client ID, metadata and exception-listener calls
 * unchanged to a wrapped connection. Subclasses add the session and consumer factory methods that
 * the interface still requires.
 */
package com.dorbevel;

import javax.jms.Connection;
import javax.jms.ConnectionMetaData;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;

public abstract class ConnectionWrapper implements Connection {
  public ExceptionListener getExceptionListener () throws JMSException {
    return delegate.getExceptionListener() ;
  }

  public void setExceptionListener ( ExceptionListener listener ) throws JMSException
  {
    delegate.setExceptionListener(listener) ;
  }

  public void stop () throws JMSException {
    delegate.stop() ;
  }

  public String getClientID () throws JMSException {
    return delegate.getClientID() ;
  }

  public void setClientID ( String clientID ) throws JMSException {
    delegate.setClientID(clientID);
  }

  public void close () throws JMSException {
    delegate.close() ;
  }

  /**
   * Stores the connection without a null check, and every forwarding method dereferences it, so a
   * null delegate fails only on the first call.
   */
  protected ConnectionWrapper ( Connection delegate )
  {
    this.delegate = delegate ;
  }

  public ConnectionMetaData getMetaData () throws JMSException {
    return delegate.getMetaData();
  }

  public void start () throws JMSException {
    delegate.start() ;
  }

  protected Connection delegate ;
}
