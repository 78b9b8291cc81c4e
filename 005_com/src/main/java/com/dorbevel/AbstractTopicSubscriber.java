/*
 * Base topic subscriber that keeps the owning session, the destination and the no-local flag, and
 * leaves the three receive methods to subclasses. The two accessors answer only while both the
 * consumer and its session are open. toString builds a short label from the selector and listener
 * held by the consumer base.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelDestination;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

public abstract class AbstractTopicSubscriber extends JmsMessageConsumer implements TopicSubscriber
{
    protected JmsTopicSession session;
    protected DorbevelDestination destination;
    protected boolean noLocal;

    protected AbstractTopicSubscriber(JmsTopicSession session, DorbevelDestination destination, String messageSelector, boolean noLocal)
        throws javax.jms.JMSException
    {
        super(messageSelector);

        this.session = session;
        this.destination = destination;
        this.noLocal = noLocal;
    }

    public boolean getNoLocal()
        throws javax.jms.IllegalStateException
    {
        // The consumer is checked before the session, so a closed consumer on a closed session is
        // reported as a closed consumer.
        if(closed) throw new javax.jms.IllegalStateException("consumer is closed");
        if(session.closed) throw new javax.jms.IllegalStateException("session is closed");

        return noLocal;
    }

    public Topic getTopic()
        throws javax.jms.IllegalStateException
    {
        if(closed) throw new javax.jms.IllegalStateException("consumer is closed");
        if(session.closed) throw new javax.jms.IllegalStateException("session is closed");

        // The cast relies on the constructor having been given a Topic; any other destination type
        // fails here with ClassCastException.
        return (Topic)destination;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("Orion TopicSubscriber");

        if (selector != null)
            sb.append(", " + selector);

        if (messageListener != null)
            sb.append(", listener: " + messageListener);

        return sb.toString();
    }

    abstract public Message receiveNoWait()
        throws JMSException;

    public abstract Message receive()
        throws JMSException;

    public abstract Message receive(long l)
        throws JMSException;

    /**
     * Lets shared consumer code test the session without knowing its concrete type; it reads the
     * flag directly and takes no lock.
     */
    protected boolean isSessionClosed()
    {
        return session.closed;
    }
}
