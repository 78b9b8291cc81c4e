/*
 * Connection consumer for one topic that stores the connection and the topic next to the base
 * fields. The selector string given to the constructor ends up in the base class's name field, and
 * close does nothing.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelTopicConnection;

import javax.jms.ServerSessionPool;
import javax.jms.Topic;

public class TopicConnectionConsumer extends BasicConnectionConsumer
{
    private DorbevelTopicConnection connection;
    private Topic topic;

    public TopicConnectionConsumer(DorbevelTopicConnection connection, Topic topic, String messageSelector, ServerSessionPool serverSessionPool, int maxMessages)
    {
        super(messageSelector,serverSessionPool,maxMessages);
        this.connection = connection;
        this.topic = topic;
    }

    public void close()
    {
    }

    public ServerSessionPool getServerSessionPool()
    {
        return serverSessionPool;
    }
}
