/*
 * Holds a temporary queue's messages in memory and hands them from send to blocking, timed or
 * non-blocking receivers. The messages list is the shared state and also the monitor. Send appends
 * a message and wakes any waiters, and each receive removes the first message its selector
 * accepts. Delete sets the deleted flag and wakes every waiter, so blocked receives end with an
 * exception. waiterCount lets send and delete skip notifyAll when no thread is waiting.
 */
package com.dorbevel.server.jms;

import com.dorbevel.ConnectionMessage;
import com.dorbevel.DorbevelMessage;
import com.dorbevel.MessageSelector;
import com.dorbevel.QueueSessionImpl;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.TemporaryQueue;

public class DorbevelTemporaryQueue extends ConnectionMessage implements TemporaryQueue
{
  /**
   * Shared by all instances and advanced only through the synchronized nextQueueNumber, so two
   * queues created at the same time get different numbers.
   */
  protected static int queueCounter;
  public QueueSessionImpl session;
  protected List messages;
  /**
   * Number of threads currently waiting on messages; it is changed only while that monitor is
   * held.
   */
  protected int waiterCount;
  protected boolean deleted;

  public List getMessages()
  {
    return messages;
  }

  public DorbevelTemporaryQueue(QueueSessionImpl session)
  {
    super(session.connection.connectionId, nextQueueNumber());
    this.messages = new ArrayList();
    this.session = session;
  }

  private static synchronized int nextQueueNumber()
  {
    return queueCounter++;
  }

  public String getQueueName()
  {
    // Joins the connection id, the session id and messageId in hexadecimal, separated by colons;
    // for example 255, 10 and 1 give "ff:a:1".
    return (new StringBuffer(String.valueOf(Long.toHexString(this.session.connection.connectionId)))).append(':').append(Integer.toString(this.session.sessionId, 16)).append(':').append(Integer.toString(super.messageId, 16)).toString();
  }

  public void delete()
  {
    this.deleted = true;

    synchronized (this.messages)
    {
      if (this.waiterCount > 0) {
        this.messages.notifyAll();
      }

    }

    this.session.connection.removeTemporaryQueue(this);
  }

  public void send(DorbevelMessage message, int deliveryMode, int priority, long timeToLive)
   throws MessageFormatException, JMSException
  {
    message.setJMSDestination(this);
    if (this.deleted) {
      throw new JMSException("Queue is deleted");
    }
    synchronized (this.messages)
    {
      this.messages.add(message);
      if (this.waiterCount > 0) {
        this.messages.notifyAll();
      }
    }
  }

  public DorbevelMessage receive(MessageSelector selector)
   throws JMSException
  {
    synchronized (this.messages)
    {
      while (!this.deleted)
      {
        DorbevelMessage message;
        // Scans from the oldest message and takes the first one the selector accepts (a null
        // selector accepts any), so messages it rejects stay queued for other receivers.
        for (int i = 0; i < this.messages.size(); ++i)
        {
          message = (DorbevelMessage)this.messages.get(i);
          if ((selector == null) || (selector.matches(message)))
          {
            this.messages.remove(i);
            return message;
          }
        }
        try
        {
          ++this.waiterCount;
          // Send, delete or a spurious wakeup can end the wait; in each case the loop checks
          // deleted again and rescans.
          this.messages.wait();
        }
        catch (InterruptedException e)
        {
          throw new JMSException("Interrupted");
        }
        finally
        {
          // Runs even on interruption, so the count matches the threads still waiting.
          --this.waiterCount;
        }
      }
      throw new JMSException("Queue is deleted");
    }
  }

  public DorbevelMessage receiveNoWait(MessageSelector selector)
   throws JMSException
  {
    if (this.deleted) {
      throw new JMSException("Queue is deleted");
    }
    synchronized (this.messages)
    {
      for (int i = 0; i < this.messages.size(); ++i)
      {
        DorbevelMessage message = (DorbevelMessage)this.messages.get(i);
        if ((selector == null) || (selector.matches(message)))
        {
          this.messages.remove(i);
          return message;
        }
      }
    }
    return null;
  }

  public DorbevelMessage receiveWithTimeout(MessageSelector selector, long timeout)
   throws JMSException
  {
    // The deadline is fixed once, so wakeups by messages the selector rejects do not stretch the
    // total wait; a 500 ms timeout woken at 200 ms waits about 300 ms more.
    long deadline = timeout + System.currentTimeMillis();
    synchronized (this.messages)
    {
      while (!this.deleted)
      {
        DorbevelMessage message;
        for (int i = 0; i < this.messages.size(); ++i)
        {
          message = (DorbevelMessage)this.messages.get(i);
          if ((selector == null) || (selector.matches(message)))
          {
            this.messages.remove(i);
            return message;
          }
        }
        try
        {
          timeout = deadline - System.currentTimeMillis();
          // With no time left, including a timeout of zero or less, it returns null after one scan
          // without waiting.
          if (timeout > 0L)
          try
          {
            ++this.waiterCount;
            this.messages.wait(timeout);
          }
          finally {
            --this.waiterCount;
          }
          else {
            return null;
          }
        }
        catch (InterruptedException e)
        {
          throw new JMSException("Interrupted");
        }
      }
      throw new JMSException("Queue is deleted");
    }
  }

  public int getDestinationType()
  {
    // Fixed type code 3; the topic classes here return 2 and 4.
    return 3;
  }
}
