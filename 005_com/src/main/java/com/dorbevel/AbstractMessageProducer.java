/*
 * Base for message producers. It holds the default delivery mode, priority, time-to-live and
 * ID/timestamp switches that a sender uses when a call gives no values of its own. It also turns
 * an outgoing message into a DorbevelMessage stamped with destination, ID, timestamp, expiration,
 * priority and mode. Every getter and setter first rejects use after close(), or after the owning
 * session has closed, which it asks through the abstract isSessionClosed(). Subclasses call
 * prepareMessage from their send paths and then route the returned message themselves.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelDestination;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

/** Basic implementation of the message producer */
public abstract class AbstractMessageProducer implements MessageProducer
{
    // so, jms has to have a default timeToLive
    protected long timeToLive;
    // as well as default priority and deliveryMode
    protected int deliveryMode = DeliveryMode.PERSISTENT, priority = 4;
    /**
     * When set, prepareMessage gives native messages ID 0 or leaves a foreign message's JMS ID
     * unset, and leaves any timestamp as it already is.
     */
    protected boolean disableMessageId, disableMessageTimestamp;

    /**
     * Set only by close() and never cleared here, so after close every accessor throws
     * IllegalStateException.
     */
    protected boolean closed;

    public long getTimeToLive() throws JMSException
    {
        if (closed)
            throw new IllegalStateException("producer is closed");
        if (isSessionClosed())
            throw new IllegalStateException("session is closed");

        return timeToLive;
    }

    public void setTimeToLive(long i) throws JMSException
    {
        if (closed)
            throw new IllegalStateException("producer is closed");
        if (isSessionClosed())
            throw new IllegalStateException("session is closed");

        timeToLive = i;
    }

    public int getDeliveryMode() throws JMSException
    {
        if (closed)
            throw new IllegalStateException("producer is closed");
        if (isSessionClosed())
            throw new IllegalStateException("session is closed");

        return deliveryMode;
    }

    public void setDeliveryMode(int i) throws JMSException
    {
        if (closed)
            throw new IllegalStateException("producer is closed");
        if (isSessionClosed())
            throw new IllegalStateException("session is closed");

        // Only the two JMS constants are accepted; any other value is rejected before the stored
        // default changes.
        if (i != DeliveryMode.PERSISTENT && i != DeliveryMode.NON_PERSISTENT)
            throw new IllegalArgumentException("mode must be either DeliveryMode.PERSISTENT or DeliveryMode.NON_PERSISTENT");
        deliveryMode = i;
    }


    public boolean getDisableMessageID() throws JMSException
    {
        if (closed)
            throw new IllegalStateException("producer is closed");
        if (isSessionClosed())
            throw new IllegalStateException("session is closed");

        return disableMessageId;
    }

    public void setDisableMessageID(boolean i) throws JMSException
    {
        if (closed)
            throw new IllegalStateException("producer is closed");
        if (isSessionClosed())
            throw new IllegalStateException("session is closed");

        disableMessageId = i;
    }

    public boolean getDisableMessageTimestamp() throws JMSException
    {
        if (closed)
            throw new IllegalStateException("producer is closed");
        if (isSessionClosed())
            throw new IllegalStateException("session is closed");

        return disableMessageTimestamp;
    }

    public void setDisableMessageTimestamp(boolean i) throws JMSException
    {
        if (closed)
            throw new IllegalStateException("producer is closed");
        if (isSessionClosed())
            throw new IllegalStateException("session is closed");

        disableMessageTimestamp = i;
    }

    public int getPriority() throws JMSException
    {
        if (closed)
            throw new IllegalStateException("producer is closed");
        if (isSessionClosed())
            throw new IllegalStateException("session is closed");

        return priority;
    }

    public void setPriority(int i) throws JMSException
    {
        if (closed)
            throw new IllegalStateException("producer is closed");
        if (isSessionClosed())
            throw new IllegalStateException("session is closed");
        priority = i;
    }

    public void close()
    {
        closed = true;
    }

    /**
     * Fills in the send headers and returns the DorbevelMessage to send. A DorbevelMessage is
     * changed in place and returned as is. Any other Message gets the same headers through the JMS
     * setters and is then converted with DorbevelMessage.fromMessage.
     */
    protected DorbevelMessage prepareMessage(Message source, Destination dest, int deliveryMode, int priority, long timeToLive) throws JMSException
    {
        // Zero is not a JMS delivery mode, so it is refused here even when a caller skipped its
        // own check.
        if (deliveryMode == 0)
        {
            throw new IllegalArgumentException("deliveryMode was 0");
        }
        DorbevelMessage p = null;
        if (source instanceof DorbevelMessage)
        {
            p = (DorbevelMessage) source;
            p.destination = (DorbevelDestination) dest;
            // IDs come from the shared counter ConnectionDelegate.nextMessageId, read and then
            // incremented, so each stamped message takes the next value.
            if (disableMessageId == false)
                p.idLow = ConnectionDelegate.nextMessageId++;
            else
                p.idLow = 0;

            if (disableMessageTimestamp == false)
                p.timestamp = System.currentTimeMillis();

            // Expiration is base time plus timeToLive, e.g. timestamp 1000 with timeToLive 500
            // gives 1500. The base is the current time when timestamps are disabled, because the
            // stored timestamp was not refreshed. A zero or negative timeToLive gives 0, meaning
            // no expiry.
            if (timeToLive > 0)
                p.setJMSExpiration((disableMessageTimestamp ? System.currentTimeMillis() : p.timestamp) + timeToLive);
            else
                p.setJMSExpiration(0L);
            p.setJMSPriority(priority);
            p.setJMSDeliveryMode(deliveryMode);
        }
        else
        {
            source.setJMSDestination(dest);
            source.setJMSPriority(priority);
            if (disableMessageTimestamp == false)
                source.setJMSTimestamp(System.currentTimeMillis());

            // Here only a timeToLive of exactly zero gives expiration 0.
            if (timeToLive != 0)
                source.setJMSExpiration((disableMessageTimestamp ? System.currentTimeMillis() : source.getJMSTimestamp()) + timeToLive);
            else
                source.setJMSExpiration(0L);
            // The string ID is "ID:" followed by the counter value, e.g. "ID:42", taken from the
            // same counter as the native branch.
            if (disableMessageId == false)
                source.setJMSMessageID("ID:" + ConnectionDelegate.nextMessageId++);
            source.setJMSDeliveryMode(deliveryMode);
            // Conversion runs after every header is set, so the returned message carries them.
            p = DorbevelMessage.fromMessage(source);
        }
        return p;
    }

    /**
     * Lets the accessors refuse calls once the owning session is closed; each subclass reports its
     * own session's flag.
     */
    protected abstract boolean isSessionClosed();
}
