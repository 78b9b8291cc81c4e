/*
 * Presents an XA queue connection as a plain QueueConnection. Sessions it creates are XA queue
 * sessions wrapped in TransactionalQueueSession, while connection consumers are passed straight
 * through to the XA connection.
 */
package com.dorbevel;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.XAQueueConnection;

public class QueueConnectionAdapter extends ConnectionWrapper implements QueueConnection
{
    /**
     * Kept alongside the reference given to the base class so the XA-specific factory methods can
     * be called without a cast.
     */
    private XAQueueConnection xaConnection;

    //--------------------------------------------------------------------------
    //  CONSTRUCTORS
    //--------------------------------------------------------------------------

    public QueueConnectionAdapter(XAQueueConnection xaConnection)
    {
        super(xaConnection);

        this.xaConnection = xaConnection;
    }

    //--------------------------------------------------------------------------
    //  QUEUE CONNECTION METHODS
    //--------------------------------------------------------------------------

    public QueueSession createQueueSession(boolean isTransacted, int acknowledgeMode) throws JMSException
    {
        // isTransacted and acknowledgeMode are not used here; every session returned is an XA
        // queue session wrapped in a TransactionalQueueSession.
        return new TransactionalQueueSession(xaConnection.createXAQueueSession());
    }

    public ConnectionConsumer createConnectionConsumer(Queue queue, String messageSelector, ServerSessionPool pool, int maxMessages) throws JMSException
    {
        // Pure delegation, so consumers are created on the underlying XA connection.
        return xaConnection.createConnectionConsumer(queue, messageSelector, pool, maxMessages);
    }
}
