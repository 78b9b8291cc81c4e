/*
 * Each send overload is routed to the matching publish overload, which enlists once and then
 * forwards, so both families behave alike. The owner session and the delegate are fixed by the
 * constructor and never change.
 */
package com.dorbevel;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/**
 * TopicPublisher wrapper that enlists the owning session in the current transaction before every
 * publish or send. Property and close calls go straight to the delegate.
 */
public class DebugTopicPublisher
  implements TopicPublisher
{
  /**
   * The session enlisted before each publish. It is never replaced after construction.
   */
  private TransactionalTopicSession owner;
  private TopicPublisher delegate;

  public void publish (Message message)
    throws JMSException
  {
    // Enlisting comes first, so if it throws, the message is not published.
    owner.enlistCurrentTransaction();
    delegate.publish(message);
  }

  public void publish (Message message, int deliveryMode, int priority, long timeToLive)
    throws JMSException
  {
    owner.enlistCurrentTransaction();
    delegate.publish(message, deliveryMode, priority, timeToLive);
  }

  public void publish (Topic topic, Message message)
    throws JMSException
  {
    owner.enlistCurrentTransaction();
    delegate.publish(topic, message);
  }

  public void publish (Topic topic, Message message, int deliveryMode, int priority, long timeToLive)
    throws JMSException
  {
    owner.enlistCurrentTransaction();
    delegate.publish(topic, message, deliveryMode, priority, timeToLive);
  }

  public void send (Message message)
    throws JMSException
  {
    // Going through publish keeps enlistment in one place, so a message is enlisted only once.
    publish(message);
  }

  public void send (Message message, int deliveryMode, int priority, long timeToLive)
    throws JMSException
  {
    publish(message, deliveryMode, priority, timeToLive);
  }

  public void send (Destination destination, Message message)
    throws JMSException
  {
    // The cast means a destination that is not a Topic throws ClassCastException before any
    // enlistment.
    publish((Topic) destination, message);
  }

  public void send (Destination destination, Message message, int deliveryMode, int priority, long timeToLive)
    throws JMSException
  {
    publish((Topic) destination, message, deliveryMode, priority, timeToLive);
  }

  public Topic getTopic ()
    throws JMSException
  {
    return delegate.getTopic();
  }

  public Destination getDestination ()
    throws JMSException
  {
    return delegate.getDestination();
  }

  public void close ()
    throws JMSException
  {
    // Closing neither enlists nor touches the owner session.
    delegate.close();
  }

  public void setDisableMessageID (boolean value)
    throws JMSException
  {
    delegate.setDisableMessageID(value);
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

  public int getDeliveryMode ()
    throws JMSException
  {
    return delegate.getDeliveryMode();
  }

  public void setPriority (int defaultPriority)
    throws JMSException
  {
    delegate.setPriority(defaultPriority);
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

  public long getTimeToLive ()
    throws JMSException
  {
    return delegate.getTimeToLive();
  }

  public DebugTopicPublisher (TransactionalTopicSession owner, TopicPublisher delegate)
  {
    this.owner = owner;
    this.delegate = delegate;
  }
}
