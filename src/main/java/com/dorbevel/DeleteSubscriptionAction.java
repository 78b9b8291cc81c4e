/*
 * A privileged action that flushes and closes a topic subscription's storage and returns null,
 * turning an IOException into a JMSException.
 */
package com.dorbevel;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

import javax.jms.JMSException;

final class DeleteSubscriptionAction implements PrivilegedExceptionAction {
   
    final TopicSubscription subscription;

    public final Object run() 
        throws Exception
    {
        
        try
        {
            subscription.flushAndClose();
            return null;
        }
        catch (IOException io)
        { 
            // Only the IO message text is carried over; the IOException is not attached as the
            // cause.
            throw new JMSException ("IO error deleting subscription message storage: " + io.getMessage());
        }
    }

    DeleteSubscriptionAction(TopicSubscription topicSubscription)
    {
        subscription=topicSubscription;
    }
}
