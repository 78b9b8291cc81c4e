/*
 * Queue producer bound to one session and an optional default queue. All four send overloads end
 * in the five-argument form. The short forms take delivery mode, priority and time-to-live from
 * the inherited defaults, and the forms without a queue argument need a queue given at
 * construction. The full form validates its arguments, stamps the message through prepareMessage,
 * and then either hands a copy to a temporary queue directly or passes the message to the session
 * for delivery.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelDestination;
import com.dorbevel.server.jms.DorbevelTemporaryQueue;

import javax.jms.DeliveryMode;
import javax.jms.IllegalStateException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.Queue;
import javax.jms.QueueSender;

/**
 *  Basic implementation of a queue sender
 */
public class JmsQueueSender extends AbstractMessageProducer implements QueueSender
{
    protected QueueSessionImpl session;
    protected Queue queue;


    public JmsQueueSender(QueueSessionImpl session, Queue queue)
    {
        this.session = session;
        this.queue = queue;
    }

    public Queue getQueue() throws JMSException
    {
        if (closed)
            throw new IllegalStateException("producer is closed");
        if (session.closed)
            throw new IllegalStateException("session is closed");

        return queue;
    }

    public void send(Message message) throws InvalidDestinationException, MessageFormatException, JMSException
    {
        // A sender created without a queue can only be used through the overloads that take a
        // destination.
        if (queue == null)
            throw new UnsupportedOperationException("No queue was specified when calling createSender(...), only the Queue-receiving versions of this method are valid for this object");
        send(queue, message);
    }

    public void send(Queue dest, Message message) throws InvalidDestinationException, MessageFormatException, JMSException
    {
        send(dest, message, deliveryMode, priority, timeToLive);
    }

    public void send(Message message, int deliveryMode, int priority, long timeToLive) throws InvalidDestinationException, MessageFormatException, JMSException
    {
        if (queue == null)
            throw new UnsupportedOperationException("No queue was specified when calling createSender(...), only the Queue-receiving versions of this method are valid for this object");
        send(queue, message, deliveryMode, priority, timeToLive);
    }


    public void send(Queue dest, Message message, int deliveryMode, int priority, long timeToLive) throws InvalidDestinationException, MessageFormatException, JMSException
    {
        // Checks run in this order: delivery mode, null destination, closed producer, then
        // destination type. So a bad mode is reported even on a closed producer.
        if (deliveryMode != DeliveryMode.PERSISTENT && deliveryMode != DeliveryMode.NON_PERSISTENT)
            throw new IllegalArgumentException("deliveryMode must be either DeliveryMode.PERSISTENT or DeliveryMode.NON_PERSISTENT, not '" + deliveryMode + "'");
        if (dest == null)
            throw new NullPointerException("The specified queue was null");

        if (closed)
            throw new IllegalStateException("producer is closed");

        if (!(dest instanceof DorbevelDestination))
        {
            throw new InvalidDestinationException("Not an Orion JMS destination: " + dest);
        }

        DorbevelMessage m = prepareMessage(message, dest, deliveryMode, priority, timeToLive);

        // A temporary queue receives a copy of the prepared message through its own send, with the
        // same mode, priority and time-to-live; every other destination goes through the session.
        if (dest instanceof DorbevelTemporaryQueue)
        {
            DorbevelTemporaryQueue tmp = (DorbevelTemporaryQueue) dest;
            tmp.send(m.copy(), deliveryMode, priority, timeToLive);
        }
        else
        {
            session.sendMessage((DorbevelDestination) dest, m);
        }
    }

    protected boolean isSessionClosed()
    {
        return session.closed;
    }
}
