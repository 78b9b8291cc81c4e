/*
 * Wraps a JMS QueueReceiver so that every receive variant first calls the owning
 * TransactionalQueueSession's enlistCurrentTransaction and only then delegates to the wrapped
 * receiver. All other operations pass straight through without that call, including setting a
 * message listener and closing.
 */
package com.dorbevel;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

public class CheckedQueueReceiver
  implements QueueReceiver
{
  private TransactionalQueueSession owner;
  private QueueReceiver delegate;

  public void close ()
    throws JMSException
  {
    delegate.close();
  }
  
  public Message receiveNoWait ()
    throws JMSException
  {
    // Enlisting comes before the receive so the message is taken after the session has joined the
    // current transaction; if enlisting throws, nothing is received.
    owner.enlistCurrentTransaction();
    return delegate.receiveNoWait();
  }
  
  public String getMessageSelector ()
    throws JMSException
  {
    return delegate.getMessageSelector();
  }
  
  public MessageListener getMessageListener ()
    throws JMSException
  {
    return delegate.getMessageListener();
  }
  
  public void setMessageListener (MessageListener listener)
    throws JMSException
  {
    delegate.setMessageListener(listener);
  }

  public Queue getQueue ()
    throws JMSException
  {
    return delegate.getQueue();
  }
  
  public Message receive ()
    throws JMSException
  {
    owner.enlistCurrentTransaction();
    return delegate.receive();
  }
  
  public Message receive (long millis)
    throws JMSException
  {
    owner.enlistCurrentTransaction();
    return delegate.receive(millis);
  }
  
  public CheckedQueueReceiver (TransactionalQueueSession owner, QueueReceiver delegate)
  {
    this.owner = owner;
    this.delegate = delegate;
  }
}
