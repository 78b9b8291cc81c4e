/*
 * The owner session and the delegate are fixed by the constructor. Messages delivered to a
 * listener are not enlisted here, because setMessageListener only forwards.
 */
package com.dorbevel;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * TopicSubscriber wrapper: each receive variant enlists the owning session in the current
 * transaction first. Listener, selector and close calls do not enlist.
 */
public class DebugTopicSubscriber
  implements TopicSubscriber
{
  private TransactionalTopicSession owner;
  private TopicSubscriber delegate;

  public void close ()
    throws JMSException
  {
    delegate.close();
  }

  public Message receiveNoWait ()
    throws JMSException
  {
    // Enlisting happens even when no message is waiting and null is returned.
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

  public Topic getTopic ()
    throws JMSException
  {
    return delegate.getTopic();
  }

  public boolean getNoLocal ()
    throws JMSException
  {
    return delegate.getNoLocal();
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
    // Enlisting happens before the wait, so the session is enlisted even when the timeout expires
    // and null comes back.
    owner.enlistCurrentTransaction();
    return delegate.receive(millis);
  }

  public DebugTopicSubscriber (TransactionalTopicSession owner, TopicSubscriber delegate)
  {
    this.owner = owner;
    this.delegate = delegate;
  }
}
