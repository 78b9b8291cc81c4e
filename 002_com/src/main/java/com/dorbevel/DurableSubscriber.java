package com.dorbevel;

import com.dorbevel.server.jms.DorbevelTopic;

import javax.jms.JMSException;

/**
 * Consumer bound to a durable subscription. The subscription and its state outlive this object.
 */
public class DurableSubscriber
    extends LocalTopicSubscriber
{
    private DurableSubscription subscription;

    /**
     * close the durablesubscriber, but leave the state intact
     */
    public void close()
        throws JMSException
    {
        // The subscription is locked before this subscriber, in the order setConsumer takes them
        // when it closes the old consumer, so a close and an attach cannot wait on each other.
        synchronized (subscription)
        {
            synchronized (this)
            {
                try
                {
                    // The consumer is only cleared if it is still this one, so a newer subscriber on the
                    // same subscription stays attached.
                    if (subscription.getConsumer() == this)
                    {
                        subscription.setConsumer(null);
                    }

                    if (!pendingMessages.isEmpty())
                    {
                        // since this consumer is closed,
                        // stuff all these messages back into the dursub
                        for (int i = 0; i < pendingMessages.size(); i++)
                        {
                            // Undelivered messages go back to the subscription after the consumer is
                            // cleared, rather than being lost with this consumer.
                            subscription.dispatch((DorbevelMessage) pendingMessages.get(i));
                        }

                        pendingMessages.clear();
                    }
                }
                finally
                {
                    // Runs even if re-dispatching throws.
                    super.close();
                }
            }
        }
    }

    protected DurableSubscriber(DorbevelTopicSession session, DorbevelTopic destination, String selector, boolean noLocal, DurableSubscription subscription)
        throws JMSException
    {
        super(session, destination, selector, noLocal);
        this.subscription = subscription;
        // Makes this object the subscription's current consumer.
        this.subscription.setConsumer(this);
    }

    /**
     * On recover, the message is re-queued through the connection after its destination is reset
     * to this subscriber's topic.
     */
    protected void afterDelivery(DorbevelMessage msg, boolean recover)
        throws JMSException
    {
        // fix the destination of this message:
        msg.destination = destination;

        // put the message back
        if (recover)
            session.connection.recoverMessages(new DorbevelMessage[]
            {
                msg
            },
                    0, 1, true);
    }
}
