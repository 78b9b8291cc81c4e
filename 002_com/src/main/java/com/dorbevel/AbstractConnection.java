/*
 * Base for a JMS connection that keeps start and close flags and a client id, and hands message
 * receipt, recovery and dispatch to the ConnectionLock that the subclass returns from
 * getSession(). A consumer calls receiveMessage, which first blocks in waitUntilStarted until
 * start() sets the started flag and wakes threads waiting on this object's monitor. Most public
 * methods throw an IllegalStateException once close() has set the closed flag. setClientID calls
 * the subclass's registerClientId before it stores the id, so a rejected id leaves clientId unset.
 */
package com.dorbevel;

import javax.jms.Connection;
import javax.jms.ConnectionMetaData;
import javax.jms.ExceptionListener;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;

public abstract class AbstractConnection implements Connection
{
  /**
   * Shown in start()'s debug output; subclasses assign it.
   */
  public long handlerId;
  public String clientId;
  protected ExceptionListener exceptionListener;
  public boolean started;
  public boolean closed;
  /**
   * Number of threads inside wait() in waitUntilStarted, read and changed only under this object's
   * monitor; start() calls notifyAll only when it is positive.
   */
  protected int waitingThreads;
  public void stop()
    throws JMSException
  {
    if (closed)
    {
      throw new javax.jms.IllegalStateException("connection is closed");
    }
    started = false;
  }
  /**
   * Returns true once started. A timeout of 0 waits with no limit, and a negative one returns
   * false at once if not already started. A positive timeout is a total budget in milliseconds:
   * with 500 and 200 ms already gone it waits at most 300 more, and it returns false once 500 have
   * passed. The loop checks started again after every wake-up, so a spurious wake-up just leads to
   * another wait.
   */
  protected boolean waitUntilStarted(long timeout) throws JMSException
  {
    // The start time is needed only for the positive-timeout deadline.
    long startTime = timeout > 0 ? System.currentTimeMillis() : 0;
    try
    {
      if (started)
      {
        return true;
      }
      while (true)
      {
        if (started)
        {
          break;
        }
        else
        {
          synchronized (this)
          {
            // Checked again under the lock because start() sets the flag inside this same monitor,
            // so a start between the unlocked check and here is not missed.
            if (!started)
            {
              try
              {
                waitingThreads++;
                if (timeout == 0)
                {
                  wait();
                }
                else if (timeout < 0)
                {
                  return false;
                }
                else
                {
                  long tto = System.currentTimeMillis() - startTime;
                  if (tto >= timeout)
                  {
                    return false;
                  }
                  wait(timeout - tto);
                }
              }
              finally
              {
                // Runs on every exit from the wait, including the return-false paths and
                // interruption, so the count stays accurate.
                waitingThreads--;
              }
            }
          }
        }
      }
    }
    catch (InterruptedException ex)
    {
      // The interruption reaches callers only as a JMSException with a fixed message.
      throw new JMSException("Interrupted while waiting");
    }
    return true;
  }
  protected abstract ConnectionLock getSession() throws JMSException;
  public ExceptionListener getExceptionListener()
    throws JMSException
  {
    if (closed)
    {
      throw new javax.jms.IllegalStateException("connection is closed");
    }
    return exceptionListener;
  }
  public void setExceptionListener(ExceptionListener exceptionListener)
    throws JMSException
  {
    if (closed)
    {
      throw new javax.jms.IllegalStateException("connection is closed");
    }
    this.exceptionListener = exceptionListener;
  }
  protected void handleMessage(JmsSessionBase session) throws JMSException
  {
    // LocalQueueConnection overrides this with an empty body, so for it nothing is passed on.
    getSession().handleMessage(session);
  }
  public final String getClientID()
    throws JMSException
  {
    if (closed)
    {
      throw new javax.jms.IllegalStateException("connection is closed");
    }
    if (clientId != null)
    {
      return clientId;
    }
    return null;
  }
  protected abstract void registerClientId(String clientId)
    throws InvalidClientIDException, JMSException;

  public DorbevelMessage receiveMessage(String queueName, JmsSessionBase session, String selector,
                                        long timeout, byte ackMode, boolean first)
    throws JMSException
  {
    boolean ok = waitUntilStarted(timeout);
    if (!ok)
    {
      return null;
    }
    // Reached only after the start check succeeds; the same arguments, timeout included, go to the
    // session object.
    return getSession().receiveMessage(queueName, session, selector, timeout, ackMode, first);
  }
  /**
   * The id can be set once per connection, either here or through the constructor.
   */
  public void setClientID(String clientID)
    throws InvalidClientIDException, JMSException
  {
    if (closed)
    {
      throw new javax.jms.IllegalStateException("connection is closed");
    }
    if (this.clientId != null)
    {
      throw new javax.jms.IllegalStateException("Client identity already configured, " +
                                                "either administratively in the connection factory " +
                                                "or with a previous setClientID(...) call");
    }
    if (clientID == null)
    {
      throw new NullPointerException("clientID was null");
    }
    // Registration comes first, so if it throws, clientId stays null and a later call can try
    // again.
    registerClientId(clientID);
    this.clientId = clientID;
  }
  public void close() throws JMSException
  {
    // Only sets the flag; subclasses add their own release steps and call this.
    closed = true;
  }
  public void recoverMessages(DorbevelMessage[] msgs, int start, int last, boolean redeliver) throws JMSException
  {
    // An empty range (start == last) skips the call.
    if (start != last)
    {
      getSession().recoverMessages(msgs, start, last, redeliver);
    }
  }
  public AbstractConnection(String clientId) throws JMSException
  {
    this.clientId = clientId;
  }
  public ConnectionMetaData getMetaData()
    throws JMSException
  {
    if (closed)
    {
      throw new javax.jms.IllegalStateException("connection is closed");
    }
    return new JmsConnectionMetaData();
  }
  public void start()
    throws JMSException
  {
    if (closed)
    {
      throw new javax.jms.IllegalStateException("connection is closed");
    }
    // Setting the flag and notifying under the monitor that waitUntilStarted waits on keeps a
    // waiter from missing the wake-up.
    synchronized (this)
    {
      if (JmsServer.debug)
      {
        System.out.println("JMS: CLIENT: Handler " + handlerId + ": Starting: " + waitingThreads);
      }
      started = true;
      if (waitingThreads > 0)
      {
        this.notifyAll();
      }
    }
  }
}
