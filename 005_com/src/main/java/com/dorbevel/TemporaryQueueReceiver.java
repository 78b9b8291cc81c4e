package com.dorbevel;

import com.dorbevel.server.jms.DorbevelTemporaryQueue;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

/**
 *  The QueueReceiver for a TemporaryQueue.
 */
public class TemporaryQueueReceiver extends JmsMessageConsumer implements QueueReceiver
{
  protected QueueSessionImpl session;
  protected MessageSelector queue;

  protected DorbevelTemporaryQueue temporaryQueue;

  public TemporaryQueueReceiver(DorbevelTemporaryQueue temporaryQueue,
                                MessageSelector queue,
                                QueueSessionImpl session)
  {
    // A null selector wrapper gives the consumer a null selector string.
    super((queue == null) ? null : queue.getSelector());

    this.session = session;
    this.queue = queue;
    this.temporaryQueue = temporaryQueue;
  }

  @Override
  public Message receive() throws JMSException
  {
    // The session state is checked before any waiting happens.
    if (((AbstractJmsSession) session).closed)
    {
      throw new javax.jms.IllegalStateException("session is closed");
    }

    BaseConnection conn = (BaseConnection)session.connection;
    // Wait for the connection to start; return null if it does not.

    if (!conn.waitForStart(0L))
    {
      return null;
    }
    else
    {
      // Blocks on the temporary queue, with no timeout, until a message arrives.
      DorbevelMessage result = temporaryQueue.receive(queue);

      // A set message listener is also handed the received message.

      if (messageListener != null)
      {
        try
        {
          // Listener failures are logged and swallowed, so the message is still returned to the
          // caller.
          messageListener.onMessage(result);
        }
        catch (Throwable t)
        {
          AbstractStringTableStream.logOnMessageError("Error in onMessage", t);
        }
      }

      return result;
    }
  }

  @Override
  public Message receive(long timeout) throws JMSException
  {
    if (((AbstractJmsSession) session).closed)
    {
      throw new javax.jms.IllegalStateException("session is closed");
    }

    BaseConnection conn = (BaseConnection)session.connection;

    // Wait for the connection to start; return null if it does not.

    if (!conn.waitForStart(timeout))
    {
      return null;
    }
    else
    {
      // The same timeout bounds both the start wait and the receive. The total wait can therefore
      // reach about twice the timeout, e.g. 1000 ms can become about 2000 ms.
      DorbevelMessage result = temporaryQueue.receiveWithTimeout(queue, timeout);

      // A set message listener is also handed the received message.

      if ((result != null) && (messageListener != null))
      {
        try
        {
          messageListener.onMessage(result);
        }
        catch (Throwable t)
        {
          AbstractStringTableStream.logOnMessageError("Error in onMessage", t);
        }
      }

      return result;
    }
  }

  @Override
  public Message receiveNoWait() throws JMSException
  {
    if (((AbstractJmsSession) session).closed)
    {
      throw new javax.jms.IllegalStateException("session is closed");
    }

    BaseConnection conn = (BaseConnection)session.connection;

    // Return null if the connection is not started.

    if (!conn.started)
    {
      // Unlike the other receive methods, this one never waits for the connection to start.
      return null;
    }
    else
    {
      DorbevelMessage result = temporaryQueue.receiveNoWait(queue);

      // A set message listener is also handed the received message.

      if ((result != null) && (messageListener != null))
      {
        try
        {
          messageListener.onMessage(result);
        }
        catch (Throwable t)
        {
          AbstractStringTableStream.logOnMessageError("Error in onMessage", t);
        }
      }

      return result;
    }
  }

  @Override
  public Queue getQueue()
  {
    // temporaryQueue must also implement Queue, or this cast throws ClassCastException.
    return (Queue) temporaryQueue;
  }

  /**
   * The consumer counts as closed when its session is closed.
   */
  protected boolean isClosed()
  {
    return ((AbstractJmsSession) session).closed;
  }
}
