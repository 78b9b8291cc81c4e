/*
 * Durable subscriber whose receive calls are held in beforeReceive until addMessage signals that
 * delivery has stopped. deliveryStopped is written under the messages list's monitor, while the
 * early check in beforeReceive reads it without the lock. On close it removes the named
 * subscription from the connection and forwards any still-queued messages through the connection
 * before the base close runs.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelTopic;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;

public class DurableTopicSubscriber extends TopicSubscriber2
{
    private String subscriptionName;
    private boolean deliveryStopped;

    public DurableTopicSubscriber(DorbevelTopicSession session, DorbevelTopic destination, String messageSelector, boolean noLocal, String subscriptionName)
        throws InvalidSelectorException, javax.jms.JMSException
    {
        super(session,destination,messageSelector,noLocal);
        this.subscriptionName = subscriptionName;
    }

    public void addMessage(MessageImpl message, boolean dontHandleIfNotNew)
    {
        // A null message is a stop signal. It wakes threads waiting in beforeReceive and is never
        // queued.
        if(message==null)
        {
            synchronized(messages)
            {
                deliveryStopped = true;
                messages.notifyAll();
            }
            return;
        }
        else
            super.addMessage(message,dontHandleIfNotNew);
    }

    protected void beforeReceive()
        throws JMSException
    {
        if(deliveryStopped)
            return;

        try
        {
            synchronized(messages)
            {
                // The wait runs in 100 ms slices, so a close that sets the closed flag is noticed
                // within about 100 ms even without a notify.
                while(!deliveryStopped && !closed)
                    messages.wait(100);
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
        if (JmsServer.debug) System.out.println("JMS: CLIENT: "+subscriptionName+".close() ("+messages.size()+")");

        try
        {
            // The subscription is removed first; the finally block makes the base close run even
            // if removal or forwarding throws.
            session.connection.removeSubscription(subscriptionName);

            if (!messages.isEmpty())
            {
                // Queued messages are copied to an array and passed with offset 0 and their full
                // count, so every message still queued is handed to forwardMessages.
                MessageImpl[] pending = (MessageImpl[])
                    messages.toArray(new MessageImpl[messages.size()]);

                ((BaseConnection) session.connection).forwardMessages(
                    pending, 0, pending.length, false);
            }
        }
        finally
        {
            super.close();
        }
    }

    protected boolean shouldAcknowledgeOnReceive()
    {
        return true;
    }
}
