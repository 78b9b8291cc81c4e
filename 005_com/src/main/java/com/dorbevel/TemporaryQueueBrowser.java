/*
 * Browses a temporary queue by handing a snapshot of its messages, together with the browser's
 * message selector, to a queue enumeration.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelTemporaryQueue;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.jms.Queue;
import javax.jms.QueueBrowser;

public class TemporaryQueueBrowser
    implements QueueBrowser
{

    public TemporaryQueueBrowser(DorbevelTemporaryQueue evermindtemporaryqueue, MessageSelector messageselector)
    {
        queue = evermindtemporaryqueue;
        session = messageselector;
    }

    public String getMessageSelector()
    {
        return session.getSelector();
    }

    public Queue getQueue()
    {
        return queue;
    }

    /**
     * There is nothing to release, because each enumeration works on its own list.
     */
    public void close()
    {
    }

    public Enumeration getEnumeration()
    {
        // The messages are copied into a new list, so later changes to the queue do not affect an
        // enumeration that has already been handed out.
        return new QueueEnumeration(new ArrayList(queue.getMessages()), session);
    }

    private DorbevelTemporaryQueue queue;
    private MessageSelector session;
}
