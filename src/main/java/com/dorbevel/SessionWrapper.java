/*
 * Implements the JMS Session interface by passing each call, with its arguments and results
 * untouched, to a wrapped session held in a protected field. Objects the delegate creates, such as
 * messages, producers, consumers and browsers, are returned as they come, so the wrapper sits only
 * in front of the session itself. A subclass changes one operation by overriding it and calling
 * super or the delegate field.
 */
package com.dorbevel;

import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * Forwards every Session call unchanged to the delegate. Subclasses can override single methods to
 * add behavior while keeping the rest as pass-through.
 */
public class SessionWrapper
  implements Session
{
  /**
   * Protected so subclasses can call the wrapped session directly; every method reads it at call
   * time.
   */
  protected Session delegate;

  /**
   * Message factories return the delegate's own message objects, not wrapped ones.
   */
  public ObjectMessage createObjectMessage ()
    throws JMSException
  {
    return delegate.createObjectMessage();
  }

  public ObjectMessage createObjectMessage (Serializable o)
    throws JMSException
  {
    return delegate.createObjectMessage(o);
  }
  
  public void close ()
    throws JMSException
  {
    delegate.close();
  }
  
  public void recover ()
    throws JMSException
  {
    delegate.recover();
  }
  
  public MapMessage createMapMessage ()
    throws JMSException
  {
    return delegate.createMapMessage();
  }
  
  public void rollback ()
    throws JMSException
  {
    delegate.rollback();
  }

  /**
   * The plain header-only message comes back exactly as the delegate built it.
   */
  public Message createMessage ()
    throws JMSException
  {
    return delegate.createMessage();
  }

  public StreamMessage createStreamMessage ()
    throws JMSException
  {
    return delegate.createStreamMessage();
  }
  
  /**
   * Reports the delegate's transacted flag, so the wrapper shows the wrapped session's mode unless
   * a subclass overrides this.
   */
  public boolean getTransacted ()
    throws JMSException
  {
    return delegate.getTransacted();
  }
  
  public MessageListener getMessageListener ()
    throws JMSException
  {
    return delegate.getMessageListener();
  }
  
  /**
   * The listener is registered on the delegate, which keeps it; getMessageListener reads it back
   * from there.
   */
  public void setMessageListener (MessageListener messageListener)
    throws JMSException
  {
    delegate.setMessageListener(messageListener);
  }
  
  public BytesMessage createBytesMessage ()
    throws JMSException
  {
    return delegate.createBytesMessage();
  }
  
  public TextMessage createTextMessage ()
    throws JMSException
  {
    return delegate.createTextMessage();
  }

  public TextMessage createTextMessage (String string)
    throws JMSException
  {
    return delegate.createTextMessage(string);
  }

  /**
   * Commit and rollback go to the delegate with no bookkeeping of their own.
   */
  public void commit ()
    throws JMSException
  {
    delegate.commit();
  }

  /**
   * run declares no checked exception, so anything the delegate throws here is unchecked and
   * passes straight through.
   */
  public void run ()
  {
    delegate.run();
  }

  public int getAcknowledgeMode () throws JMSException { return delegate.getAcknowledgeMode(); }

  /**
   * The producer comes back unwrapped, so sends through it bypass this class; a subclass adding
   * send checks must override this factory.
   */
  public MessageProducer createProducer (Destination d) throws JMSException { return delegate.createProducer(d); }

  public MessageConsumer createConsumer (Destination d) throws JMSException { return delegate.createConsumer(d); }

  public MessageConsumer createConsumer (Destination d, String messageSelector) throws JMSException { return delegate.createConsumer(d, messageSelector); }

  public MessageConsumer createConsumer (Destination d, String messageSelector, boolean noLocal) throws JMSException { return delegate.createConsumer(d, messageSelector, noLocal); }

  public Queue createQueue (String name) throws JMSException { return delegate.createQueue(name); }

  public Topic createTopic (String name) throws JMSException { return delegate.createTopic(name); }

  /**
   * Durable subscription names are passed on unchanged; unsubscribe below resolves the same name
   * against the delegate.
   */
  public TopicSubscriber createDurableSubscriber (Topic t, String name) throws JMSException { return delegate.createDurableSubscriber(t, name); }

  public TopicSubscriber createDurableSubscriber (Topic t, String name, String messageSelector, boolean noLocal) throws JMSException { return delegate.createDurableSubscriber(t, name, messageSelector, noLocal); }

  public QueueBrowser createBrowser (Queue q) throws JMSException { return delegate.createBrowser(q); }

  public QueueBrowser createBrowser (Queue q, String messageSelector) throws JMSException { return delegate.createBrowser(q, messageSelector); }

  public TemporaryQueue createTemporaryQueue () throws JMSException { return delegate.createTemporaryQueue(); }

  public TemporaryTopic createTemporaryTopic () throws JMSException { return delegate.createTemporaryTopic(); }

  public void unsubscribe (String name) throws JMSException { delegate.unsubscribe(name); }

  /**
   * The delegate is stored as given. Every method dereferences it, so a null delegate fails on the
   * first call.
   */
  public SessionWrapper (Session delegate)
  {
    this.delegate = delegate;
  }
}
