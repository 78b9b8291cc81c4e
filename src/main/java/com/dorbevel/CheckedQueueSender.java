/*
 * Wraps a QueueSender so that each send first asks the owning TransactionalQueueSession to enlist
 * in the current transaction and only then hands the message to the wrapped sender. Sends
 * addressed by Destination are cast to Queue and routed through this class's own Queue overloads,
 * so they take the same enlist-then-send path. Getters, setters and close touch only the wrapped
 * sender and never involve the transaction.
 */
package com.dorbevel;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;

/**
 * QueueSender wrapper that enlists the owning session in the current transaction before every
 * send. Property and close calls go straight to the delegate.
 */
public class CheckedQueueSender
  implements QueueSender
{
  /**
   * Asked to enlist before every send; a null owner makes each send fail before the delegate is
   * reached.
   */
  private TransactionalQueueSession owner;
  /**
   * The wrapped sender that performs every send and receives every default setting.
   */
  private QueueSender delegate;

  public void send (Message message)
    throws JMSException
  {
    // Enlistment comes first so the send happens after the session has joined the transaction. If
    // enlistment throws, nothing is sent.
    owner.enlistCurrentTransaction();
    delegate.send(message);
  }
  
  /**
   * Each overload enlists exactly once and then calls the matching delegate overload with the same
   * arguments.
   */
  public void send (Message message, int deliveryMode, int priority, long timeToLive)
    throws JMSException
  {
    owner.enlistCurrentTransaction();
    delegate.send(message, deliveryMode, priority, timeToLive);
  }
  
  public void send (Queue queue, Message message, int deliveryMode, int priority, long timeToLive)
    throws JMSException
  {
    owner.enlistCurrentTransaction();
    delegate.send(queue, message, deliveryMode, priority, timeToLive);
  }
  
  public Destination getDestination ()
    throws JMSException
  {
    return delegate.getDestination();
  }

  /**
   * Casts to Queue and reuses the two-argument Queue overload, so enlistment happens there and
   * only once; a destination that is not a Queue throws ClassCastException before any enlistment.
   */
  public void send (Destination destination, Message message)
    throws JMSException
  {
    send((Queue) destination, message);
  }

  public void send (Destination destination, Message message, int deliveryMode, int priority, long timeToLive)
    throws JMSException
  {
    // Routes to the five-argument Queue overload, keeping delivery mode, priority and time to live
    // unchanged.
    send((Queue) destination, message, deliveryMode, priority, timeToLive);
  }

  public void send (Queue queue, Message message)
    throws JMSException
  {
    owner.enlistCurrentTransaction();
    delegate.send(queue, message);
  }
  
  /**
   * Changing sender defaults does not enlist; only the send methods do.
   */
  public void setPriority (int defaultPriority)
    throws JMSException
  {
    delegate.setPriority(defaultPriority);
  }
  
  public long getTimeToLive ()
    throws JMSException
  {
    return delegate.getTimeToLive();
  }
  
  /**
   * Closing does not enlist the session in any transaction.
   */
  public void close ()
    throws JMSException
  {
    delegate.close();
  }
  
  public Queue getQueue ()
    throws JMSException
  {
    return delegate.getQueue();
  }
  
  public boolean getDisableMessageID ()
    throws JMSException
  {
    return delegate.getDisableMessageID();
  }
    
  public void setDisableMessageTimestamp (boolean value)
    throws JMSException
  {
    delegate.setDisableMessageTimestamp(value);
  }
  
  public int getDeliveryMode ()
    throws JMSException
  {
    return delegate.getDeliveryMode();
  }
    
  public boolean getDisableMessageTimestamp ()
    throws JMSException
  {
    return delegate.getDisableMessageTimestamp();
  }
    
  public void setDeliveryMode (int deliveryMode)
    throws JMSException
  {
    delegate.setDeliveryMode(deliveryMode);
  }
  
  public int getPriority ()
    throws JMSException
  {
    return delegate.getPriority();
  }
  
  public void setTimeToLive (long timeToLive)
    throws JMSException
  {
    delegate.setTimeToLive(timeToLive);
  }
  
  public void setDisableMessageID (boolean value)
    throws JMSException
  {
    delegate.setDisableMessageID(value);
  }
  
  /**
   * Both references are stored as given and used on every later call.
   */
  public CheckedQueueSender (TransactionalQueueSession owner, QueueSender delegate)
  {
    this.owner = owner;
    this.delegate = delegate;
  }
}
