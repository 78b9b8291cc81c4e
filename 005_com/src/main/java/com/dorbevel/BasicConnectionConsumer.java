/*
 * Minimal connection consumer that only records a name, a server session pool and a message limit.
 * close does nothing, and the pool getter returns the stored pool unchanged.
 */
package com.dorbevel;

import javax.jms.ConnectionConsumer;
import javax.jms.ServerSessionPool;

public class BasicConnectionConsumer implements ConnectionConsumer
{
    protected String name;
    protected ServerSessionPool serverSessionPool;
    protected int maxMessages;

    public BasicConnectionConsumer(String name, ServerSessionPool serverSessionPool, int maxMessages)
    {
        this.name = name;
        this.serverSessionPool = serverSessionPool;
        this.maxMessages = maxMessages;
    }

    public void close()
    {
        // empty
    }

    public ServerSessionPool getServerSessionPool()
    {
        return serverSessionPool;
    }
}
