package com.dorbevel;

import com.dorbevel.server.jms.DorbevelTopic;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;

/**
 * Durable variant of the topic subscriber. A null message stops delivery, and receive acknowledges
 * at once when the session is neither transacted nor in a non-auto mode.
 */
public class DurableTopicSubscriber extends TopicSubscriberImpl
{
    private String subscriptionName;
    private boolean deliveryStopped;

    public DurableTopicSubscriber(JmsTopicSession session, DorbevelTopic destination, String messageSelector, boolean noLocal, String subscriptionName)
        throws InvalidSelectorException, javax.jms.JMSException
    {
        super(session,destination,messageSelector,noLocal);
        this.subscriptionName = subscriptionName;
    }

    public void addMessage(DorbevelMessage message, boolean dontHandleIfNotNew)
    {
        // A null message is a stop signal. It wakes threads waiting in awaitReady and is never
        // queued.
        if(message==null)
        {
            synchronized(messageQueue)
            {
                deliveryStopped = true;
                messageQueue.notifyAll();
            }
            return;
        }
        else
            super.addMessage(message,dontHandleIfNotNew);
    }

    /**
     * Receive calls run this before taking from the queue. It blocks until a stop signal arrives
     * or the subscriber closes.
     */
    protected void awaitReady()
        throws JMSException
    {
        // Once stopped, later receives skip the wait entirely.
        if(deliveryStopped)
            return;

        try
        {
            synchronized(messageQueue)
            {
                // The 100 ms timeout makes the loop re-check closed even when closing sends no
                // notify.
                while(!deliveryStopped && !closed)
                    messageQueue.wait(100);
            }
        }
        catch(InterruptedException e)
        {
            throw new JMSException("Interrupted");
        }
    }

    public synchronized void close()
        throws JMSException
    {
        if (JmsServer.debug) System.out.println("JMS: CLIENT: "+subscriptionName+".close() ("+messageQueue.size()+")");

        try
        {
            // Unsubscribe first, then hand queued but unreceived messages back to the connection.
            // The finally still runs the base close, which clears the queue, if either step
            // throws.
            session.connection.unsubscribeDurable(subscriptionName);

            if (!messageQueue.isEmpty())
            {
                DorbevelMessage[] messages = (DorbevelMessage[])
                    messageQueue.toArray(new DorbevelMessage[messageQueue.size()]);

                ((BaseConnection) session.connection).deliverBatch(
                    messages, 0, messages.length, false);
            }
        }
        finally
        {
            super.close();
        }
    }

    protected boolean isAutoAck()
    {
        return true;
    }
}
