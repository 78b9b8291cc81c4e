/*
 * Serves as the base for topic subscribers that belong to a topic session: it stores the session,
 * the destination and the no-local flag, and leaves all receive methods to subclasses. The
 * selector goes to MessageConsumerBase, which also holds the closed flag and the listener that
 * toString and the accessors read. The getTopic and getNoLocal accessors refuse to answer once
 * either the consumer or its session is closed.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelDestination;
import com.dorbevel.util.ThreadPool;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

public abstract class AbstractTopicSubscriber
extends MessageConsumerBase
implements TopicSubscriber
{
    protected
    DorbevelTopicSession         session;

    protected DorbevelDestination destination;
    protected boolean             noLocal;

    /**
     * The consumer is checked before the session, so a closed consumer reports "consumer is
     * closed" even when the session is closed too.
     */
    public Topic getTopic() throws javax.jms.IllegalStateException
    {
        if (closed)
            throw new javax.jms.IllegalStateException("consumer is closed");

        if (this.session.closed)
            throw new javax.jms.IllegalStateException("session is closed");

        // The stored destination is cast here, so it must implement Topic or a ClassCastException
        // follows.
        return (Topic) this.destination;
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Orion TopicSubscriber");
        if (this.selector != null)
        {
            buffer.append(", " + this.selector);
        }

        if (this.listener != null)
        {
            buffer.append(", listener: " + this.listener);
        }
        return buffer.toString();
    }

    public abstract Message receiveNoWait()
    throws JMSException;

    protected AbstractTopicSubscriber(DorbevelTopicSession session,
                                      DorbevelDestination destination,
                                      String selector, boolean noLocal)
    throws JMSException
    {
        super(selector);

        this.session = session;
        this.destination = destination;
        this.noLocal = noLocal;
    }

    /**
     * Only a LocalTopicConnection can supply a pool, which comes from its handler's application
     * server; any other connection gives null, so callers must handle null.
     */
    protected ThreadPool getThreadPool()
    {
        return (this.session.connection instanceof LocalTopicConnection)
               ? ((LocalTopicConnection) this.session.connection).getHandler().getApplicationServer().getThreadPool()
               : null;
    }


    /**
     * Reads the session's flag directly, without checking this consumer's own closed state.
     */
    protected boolean isSessionClosed()
    {
        return this.session.closed;
    }

    public boolean getNoLocal() throws javax.jms.IllegalStateException
    {
        if (closed)
            throw new javax.jms.IllegalStateException("consumer is closed");

        if (this.session.closed)
            throw new javax.jms.IllegalStateException("session is closed");

        return this.noLocal;
    }

    public abstract Message receive() throws JMSException;

    public abstract Message receive(long timeout)
    throws JMSException;
}
