/*
 * Implements a JMS queue producer bound to one session and an optional default queue. Every send
 * overload ends in the five-argument send(Queue, ...). That method validates its input, builds the
 * outgoing message with prepareMessage, and then either delivers a copy straight to a temporary
 * queue or hands it to the session. The overloads that take no queue need the default queue given
 * at construction. The Destination overloads cast their argument to Queue, and the overloads
 * without explicit delivery settings use the producer's current deliveryMode, priority and
 * timeToLive.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelDestination;
import com.dorbevel.server.jms.DorbevelTemporaryQueue;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.Queue;
import javax.jms.QueueSender;

public class DorbevelQueueSender extends BaseMessageProducer implements QueueSender
{
  public Queue getQueue()
    throws JMSException
  {
    // The producer's own closed flag is checked before the session's, so a closed producer on a
    // closed session reports "producer is closed".
    if(closed)
      throw new javax.jms.IllegalStateException("producer is closed");

    if(session.closed)
      throw new javax.jms.IllegalStateException("session is closed");

    return queue;
  }

  public Destination getDestination()
    throws JMSException
  {
    return getQueue();
  }

  public void send(Destination destination, Message message)
    throws JMSException
  {
    // A Destination that is not a Queue fails here with ClassCastException rather than a
    // JMSException.
    send((Queue) destination, message);
  }

  public void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive)
    throws JMSException
  {
    send((Queue) destination, message, deliveryMode, priority, timeToLive);
  }

  public void send(Message message)
    throws InvalidDestinationException, MessageFormatException, JMSException
  {
    // A sender created without a queue has no default target, so the queue-less overloads are
    // refused with an unchecked exception instead of a JMSException.
    if(queue == null)
      throw new UnsupportedOperationException("No queue was specified when calling createSender(...), only the Queue-receiving versions of this method are valid for this object");

    send(queue, message);
  }

  public void send(Queue queue1, Message message)
    throws InvalidDestinationException, MessageFormatException, JMSException
  {
    // Fills in the producer-wide defaults held by the base class, so later changes to those fields
    // affect subsequent calls of this overload.
    send(queue1, message, deliveryMode, priority, timeToLive);
  }

  public void send(Message message, int deliveryMode, int priority, long timeToLive1)
    throws InvalidDestinationException, MessageFormatException, JMSException
  {
    if(queue == null)
      throw new UnsupportedOperationException("No queue was specified when calling createSender(...), only the Queue-receiving versions of this method are valid for this object");

    send(queue, message, deliveryMode, priority, timeToLive1);
  }

  /**
   * Checks run in this order: delivery mode, null queue, closed producer, destination type. So an
   * invalid mode is reported before a closed producer. Only DorbevelDestination queues are
   * accepted.
   */
  public void send(Queue queue1, Message message, int deliveryMode1, int priority1, long timeToLive1)
    throws InvalidDestinationException, MessageFormatException, JMSException
  {
    if(deliveryMode1 != DeliveryMode.PERSISTENT &&
       deliveryMode1 != DeliveryMode.NON_PERSISTENT)
      throw new IllegalArgumentException(new StringBuffer()
        .append("deliveryMode must be either DeliveryMode.PERSISTENT or ")
        .append("DeliveryMode.NON_PERSISTENT, not '")
        .append(deliveryMode1).append('\'')
        .toString());
    if(queue1 == null)
      throw new NullPointerException("The specified queue was null");
    if(closed)
      throw new javax.jms.IllegalStateException("producer is closed");

    if(!(queue1 instanceof DorbevelDestination))
      throw new InvalidDestinationException(new StringBuffer()
        .append("Not an Orion JMS destination: ")
        .append(queue1)
        .toString());

    // The message is prepared only after every check has passed, so a rejected send never reaches
    // prepareMessage.
    MessageImpl m = prepareMessage(message, queue1, deliveryMode1, priority1, timeToLive1);

    // Temporary queues bypass the session: they receive m.copy() rather than m itself, together
    // with the per-call delivery settings.
    if(queue1 instanceof DorbevelTemporaryQueue)
    {
      ((DorbevelTemporaryQueue)queue1).deliver(m.copy(), deliveryMode1, priority1, timeToLive1);
    }
    else
    {
      // Every other accepted queue is passed, with the prepared message, to the session for
      // sending.
      session.sendMessage((DorbevelDestination)queue1, m);
    }
  }

  /**
   * Lets the base class test the owning session's state without knowing the session type.
   */
  protected boolean isSessionClosed()
  {
    return session.closed;
  }

  /**
   * The queue may be null; in that case only the overloads that take an explicit Queue can be
   * used.
   */
  public DorbevelQueueSender(QueueSessionImpl session, Queue queue)
  {
    this.session = session;
    this.queue = queue;
  }

  protected QueueSessionImpl session;
  protected Queue queue;
}
