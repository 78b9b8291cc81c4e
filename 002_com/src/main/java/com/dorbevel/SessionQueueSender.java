/*
 * Sends messages to queues for a DorbevelQueueSession, using the MessageProducerBase defaults
 * unless a call gives its own values. A sender may be bound to one queue when it is created. The
 * overloads without a queue argument need that binding, and every overload ends in the
 * five-argument send. That method checks its arguments and stamps the message with prepareMessage.
 * It then puts the message on a DorbevelTemporaryQueue directly, or passes it to the session for
 * any other Dorbevel destination.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelDestination;
import com.dorbevel.server.jms.DorbevelTemporaryQueue;

import javax.jms.DeliveryMode;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.Queue;
import javax.jms.QueueSender;

public class SessionQueueSender extends MessageProducerBase implements QueueSender
{  
  protected DorbevelQueueSession session;
  /**
   * May be null; then only the overloads that take a queue work.
   */
  protected Queue queue;

  public SessionQueueSender(DorbevelQueueSession session,Queue destination)
  {
    this.session=session;
    this.queue=destination;
  }

  public Queue getQueue() throws JMSException
  {
    if(closed)
      throw new javax.jms.IllegalStateException("producer is closed");
    if(session.closed)
      throw new javax.jms.IllegalStateException("session is closed");
    
    return(queue);
  }

  public void send(Message message)
    throws InvalidDestinationException,MessageFormatException,JMSException
  {
    if(queue==null)
      throw new UnsupportedOperationException("No queue was specified when calling createSender(...), only the Queue-receiving versions of this method are valid for this object");

    send(queue,message);
  }
  
  public void send(Message message,int deliveryMode,int priority,long ttl)
    throws InvalidDestinationException,MessageFormatException,JMSException
  {
    if(queue==null)
      throw new UnsupportedOperationException("No queue was specified when calling createSender(...), only the Queue-receiving versions of this method are valid for this object");

    send(queue,message,deliveryMode,priority,ttl);
  }

  public void send(Queue queue,Message message)
    throws InvalidDestinationException,MessageFormatException,JMSException
  {
    send(queue,message,deliveryMode,priority,timeToLive);
  }
  
  public void send(Queue destination,Message message,
                   int deliveryMode,int priority,long ttl)
    throws InvalidDestinationException,MessageFormatException,JMSException
  {
    // Checks run in this order: delivery mode, null queue, closed producer, destination type.
    if(deliveryMode!=DeliveryMode.PERSISTENT && deliveryMode!=DeliveryMode.NON_PERSISTENT)
      throw new IllegalArgumentException("deliveryMode must be either DeliveryMode.PERSISTENT or DeliveryMode.NON_PERSISTENT, not '"+deliveryMode+"'");
    if(destination == null)
      throw new NullPointerException("The specified queue was null");
    if(closed)
      throw new javax.jms.IllegalStateException("producer is closed");
    if(!(destination instanceof DorbevelDestination))
      throw new InvalidDestinationException("Not an Orion JMS destination: "+destination);
      
    DorbevelMessage msg=prepareMessage(message,destination,deliveryMode,priority,ttl);
    // prepareMessage returns the caller's own object when it is already a DorbevelMessage, so the
    // temporary queue receives msg.copy() rather than msg.
    if(destination instanceof DorbevelTemporaryQueue)
      ((DorbevelTemporaryQueue)destination).enqueueMessage(msg.copy(),deliveryMode,priority,ttl);
    else
      session.sendMessage((DorbevelDestination)destination,msg);
  }

  protected boolean isSessionClosed()
  {
    return(session.closed);
  }
}
