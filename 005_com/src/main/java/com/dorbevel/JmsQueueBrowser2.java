/*
 * Queue browser that passes its selector to a server-side queue consumer and returns that
 * consumer's browse enumeration. It keeps no state beyond its three constructor arguments.
 */
package com.dorbevel;

import java.util.Enumeration;

import javax.jms.Queue;
import javax.jms.QueueBrowser;

/** Queue browser that enumerates the messages of a queue matching a selector. */
public class JmsQueueBrowser2 implements QueueBrowser
{
    private Queue queue;

    private MessageSelector selector;

    private ServerQueueConsumer messageStore;

    public JmsQueueBrowser2(Queue queue, MessageSelector selector, ServerQueueConsumer messageStore)
    {
        this.queue = queue;
        this.selector = selector;
        this.messageStore = messageStore;
    }

    public String getMessageSelector()
    {
        // Null when the browser was built without a selector.
        return selector == null ? null : selector.getSelector();
    }

    public void close()
    {
    }

    public Enumeration getEnumeration()
    {
        return messageStore.browse(selector);
    }

    public Queue getQueue()
    {
        return queue;
    }
}
