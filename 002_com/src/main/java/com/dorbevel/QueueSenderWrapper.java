/*
 * Wraps a JMS queue sender so that every send goes through the owning application queue session
 * first. The four send overloads call the session's enlistTransaction before handing the message
 * to the wrapped sender. This means the session has joined its transaction before any message
 * leaves, and it stays joined for any of the four forms. All other methods (close, delivery mode,
 * priority, time to live, timestamp and message-ID flags, getQueue) simply forward to the wrapped
 * sender and hold no state of their own.
 */
package com.dorbevel;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;

public class QueueSenderWrapper implements QueueSender {

    /**
     * Session whose transaction each send joins, and the sender that does the real work; both are
     * set once in the constructor.
     */
    private ApplicationQueueSession owner;
    private QueueSender delegate;

    public void close() throws JMSException {
        delegate.close();
    }

    public void setDeliveryMode(int seed) throws JMSException {
        delegate.setDeliveryMode(seed);
    }

    public int getDeliveryMode() throws JMSException {
        return delegate.getDeliveryMode();
    }

    public QueueSenderWrapper(ApplicationQueueSession owner, QueueSender delegate) {
        this.owner = owner;
        this.delegate = delegate;
    }

    public void setDisableMessageTimestamp(boolean seed) throws JMSException {
        delegate.setDisableMessageTimestamp(seed);
    }

    public boolean getDisableMessageTimestamp() throws JMSException {
        return delegate.getDisableMessageTimestamp();
    }

    public void setDisableMessageID(boolean seed) throws JMSException {
        delegate.setDisableMessageID(seed);
    }

    public boolean getDisableMessageID() throws JMSException {
        return delegate.getDisableMessageID();
    }

    public void setPriority(int seed) throws JMSException {
        delegate.setPriority(seed);
    }

    public int getPriority() throws JMSException {
        return delegate.getPriority();
    }

    public void setTimeToLive(long seed) throws JMSException {
        delegate.setTimeToLive(seed);
    }

    public long getTimeToLive() throws JMSException {
        return delegate.getTimeToLive();
    }

    public Queue getQueue() throws JMSException {
        return delegate.getQueue();
    }

    /**
     * Enlisting runs before delegating, so if enlistTransaction throws, the message is never
     * handed to the wrapped sender.
     */
    public void send(Message seed) throws JMSException {
        owner.enlistTransaction();
        delegate.send(seed);
    }

    /**
     * Same enlist-then-send order as the single-argument form, with the per-call delivery settings
     * passed through unchanged.
     */
    public void send(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
        owner.enlistTransaction();
        delegate.send(message, deliveryMode, priority, timeToLive);
    }

    /**
     * The explicit-queue forms enlist the same way, so the destination does not affect transaction
     * handling.
     */
    public void send(Queue queue, Message message) throws JMSException {
        owner.enlistTransaction();
        delegate.send(queue, message);
    }

    public void send(Queue queue, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
        owner.enlistTransaction();
        delegate.send(queue, message, deliveryMode, priority, timeToLive);
    }
}
