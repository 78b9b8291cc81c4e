/*
 * Holds one JMS producer's send settings (time to live, delivery mode, priority, and switches for
 * message IDs and timestamps) and turns an outgoing message into a MessageImpl stamped with them.
 * Every getter and setter first refuses use once this producer is closed or once the subclass
 * reports its session closed. Subclasses supply isSessionClosed and call prepareMessage when
 * sending, passing the mode, priority and time to live to apply. close only sets a flag, after
 * which each accessor throws.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelDestination;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

public abstract class BaseMessageProducer implements MessageProducer {


    /**
     * Producer state is checked before session state, so a closed producer reports "producer is
     * closed" even when its session is closed too; every getter and setter below repeats this
     * order.
     */
    public long getTimeToLive() throws JMSException {
        if (closed)
            throw new javax.jms.IllegalStateException("producer is closed");
        if (isSessionClosed())
            throw new javax.jms.IllegalStateException("session is closed");
        // The default of zero means no expiration, because prepareMessage sets expiration 0 for a
        // ttl of zero.
        return timeToLive;
    }

    public void setTimeToLive(long ttl)
            throws JMSException {
        if (closed)
            throw new javax.jms.IllegalStateException("producer is closed");
        if (isSessionClosed())
            throw new javax.jms.IllegalStateException("session is closed");
        timeToLive = ttl;
    }

    public int getDeliveryMode()
            throws JMSException {
        if (closed)
            throw new javax.jms.IllegalStateException("producer is closed");
        if (isSessionClosed())
            throw new javax.jms.IllegalStateException("session is closed");
        return deliveryMode;
    }

    public void setDeliveryMode(int mode)
            throws JMSException {
        if (closed)
            throw new javax.jms.IllegalStateException("producer is closed");
        if (isSessionClosed())
            throw new javax.jms.IllegalStateException("session is closed");
        // Only 1 and 2 are accepted, the values of DeliveryMode.NON_PERSISTENT and
        // DeliveryMode.PERSISTENT; a bad mode raises a plain IllegalArgumentException, not a
        // JMSException.
        if (mode != 2 && mode != 1)
            throw new IllegalArgumentException("mode must be either DeliveryMode.PERSISTENT or DeliveryMode.NON_PERSISTENT");
        deliveryMode = mode;
    }

    public boolean getDisableMessageID()
            throws JMSException {
        if (closed)
            throw new javax.jms.IllegalStateException("producer is closed");
        if (isSessionClosed())
            throw new javax.jms.IllegalStateException("session is closed");
        return disableMessageId;
    }

    public void setDisableMessageID(boolean value)
            throws JMSException {
        if (closed)
            throw new javax.jms.IllegalStateException("producer is closed");
        if (isSessionClosed())
            throw new javax.jms.IllegalStateException("session is closed");
        disableMessageId = value;
    }

    public boolean getDisableMessageTimestamp()
            throws JMSException {
        if (closed)
            throw new javax.jms.IllegalStateException("producer is closed");
        if (isSessionClosed())
            throw new javax.jms.IllegalStateException("session is closed");
        return disableMessageTimestamp;
    }

    public void setDisableMessageTimestamp(boolean value)
            throws JMSException {
        if (closed)
            throw new javax.jms.IllegalStateException("producer is closed");
        if (isSessionClosed())
            throw new javax.jms.IllegalStateException("session is closed");
        disableMessageTimestamp = value;
    }

    public int getPriority()
            throws JMSException {
        if (closed)
            throw new javax.jms.IllegalStateException("producer is closed");
        if (isSessionClosed())
            throw new javax.jms.IllegalStateException("session is closed");
        return priority;
    }

    public void setPriority(int prio)
            throws JMSException {
        if (closed)
            throw new javax.jms.IllegalStateException("producer is closed");
        if (isSessionClosed())
            throw new javax.jms.IllegalStateException("session is closed");
        // The value is stored without a range check.
        priority = prio;
    }

    /**
     * Marks the producer closed without checking the session or releasing anything; a second call
     * changes nothing.
     */
    public void close() {
        closed = true;
    }

    /**
     * Stamps destination, ID, timestamp, expiration, priority and mode onto the message using the
     * arguments and this producer's ID and timestamp switches. A MessageImpl is changed in place;
     * any other Message gets its JMS headers set and is then converted with MessageImpl.fromJms.
     */
    protected MessageImpl prepareMessage(Message message, Destination message_destination, int mode, int prio, long ttl)
            throws JMSException {
        MessageImpl messageImpl;
        // Mode 0 is rejected before the message is touched; other values pass through here
        // unchecked.
        if (mode == 0)
            throw new IllegalArgumentException("deliveryMode was 0");
        if (message instanceof MessageImpl) {
            messageImpl = (MessageImpl) message;
            // The cast throws ClassCastException unless the destination is a DorbevelDestination.
            messageImpl.destination = (DorbevelDestination) message_destination;
            // IDs come from a counter shared on ServerConnection, so they rise across all
            // producers; with IDs disabled, idLow is reset to 0.
            if (!disableMessageId)
                messageImpl.idLow = ServerConnection.nextMessageId.getAndIncrement();
            else
                messageImpl.idLow = 0;
            if (!disableMessageTimestamp)
                messageImpl.timestamp = System.currentTimeMillis();
            // Expiration is the send time plus ttl, where the send time is the timestamp just set,
            // or a fresh clock read when timestamps are off; for example, timestamp 1000 and ttl
            // 500 give 1500. A ttl of zero or below means no expiration.
            if (ttl > 0L)
                messageImpl.setJMSExpiration((disableMessageTimestamp ? System.currentTimeMillis() : messageImpl.timestamp) + ttl);
            else
                messageImpl.setJMSExpiration(0L);
            messageImpl.setJMSPriority(prio);
            messageImpl.setJMSDeliveryMode(mode);
        } else {
            message.setJMSDestination(message_destination);
            message.setJMSPriority(prio);
            if (!disableMessageTimestamp)
                message.setJMSTimestamp(System.currentTimeMillis());
            // On this path any nonzero ttl, negative included, produces an expiration.
            if (ttl != 0L)
                message.setJMSExpiration((disableMessageTimestamp ? System.currentTimeMillis() : message.getJMSTimestamp()) + ttl);
            else
                message.setJMSExpiration(0L);
            if (!disableMessageId)
                message.setJMSMessageID((new StringBuffer("ID:")).append(ServerConnection.nextMessageId.getAndIncrement()).toString());
            message.setJMSDeliveryMode(mode);
            messageImpl = MessageImpl.fromJms(message);
        }
        return messageImpl;
    }

    /**
     * Lets every accessor refuse use once the owning session has closed.
     */
    protected abstract boolean isSessionClosed();

    private final void initDefaults() {
        // 2 is DeliveryMode.PERSISTENT and 4 is the JMS default priority; time to live and both
        // disable flags keep their zero defaults.
        deliveryMode = 2;
        priority = 4;
    }

    public BaseMessageProducer() {
        initDefaults();
    }

    protected long timeToLive;
    protected int deliveryMode;
    protected int priority;
    protected boolean disableMessageId;
    protected boolean disableMessageTimestamp;
    protected boolean closed;
}
