/*
 * Queue consumer bound to one session and one queue. Each receive variant asks the session for the
 * next message by queue name, using this consumer's selector, and fills in the queue as
 * destination when the message has none. Setting a listener starts a background thread running
 * run(). That thread keeps receiving messages and handing each one, with the current listener, to
 * the session. It stops when the listener is removed, when the consumer, session or connection
 * closes, or when a receive returns null. The listening flag keeps it to one such thread at a
 * time.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelQueue;

import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

/**
 *  Basic implementation of a queue receiver
 */
public class JmsQueueReceiver extends JmsMessageConsumer implements QueueReceiver, Runnable
{
    protected QueueSessionImpl session;
    protected DorbevelQueue queue;

    protected boolean listening;

    public JmsQueueReceiver(QueueSessionImpl session, DorbevelQueue queue, String selector)
    {
        super(selector);
        this.session = session;
        this.queue = queue;
    }

    public Queue getQueue() throws IllegalStateException
    {
        if (closed)
            throw new IllegalStateException("consumer is closed");
        if (session.closed)
            throw new IllegalStateException("session is closed");
        return queue;
    }

    public Message receive() throws JMSException
    {
        if (closed)
            throw new IllegalStateException("consumer is closed");

        // Timeout 0 is passed for the waiting form. The last argument tells the session whether a
        // listener is registered.
        DorbevelMessage m = session.receiveMessage(queue.getQueueName(), messageSelector, 0, false, messageListener != null);
        if ( m != null && m.getJMSDestination() == null )
            m.setJMSDestination(queue);
        return m;
    }

    public Message receive(long timeout) throws JMSException
    {
        if (closed)
            throw new IllegalStateException("consumer is closed");

        DorbevelMessage m = session.receiveMessage(queue.getQueueName(), messageSelector, timeout, false, messageListener != null);
        if (JmsServer.debug) System.out.println("JMS: CLIENT: Handler " + session.connection.connectionId + ": Session " + session.sessionId + ": QueueReceiver received " + ((m == null) ? "null message" : ("message " + m.idLow)));
        if ( m != null && m.getJMSDestination() == null )
            m.setJMSDestination(queue);
        return m;
    }

    public Message receiveNoWait() throws JMSException
    {
        if (closed)
            throw new IllegalStateException("consumer is closed");
        // -1 is passed as the timeout for the no-wait form, in contrast to 0 in receive().
        DorbevelMessage m = session.receiveMessage(queue.getQueueName(), messageSelector, -1, false, messageListener != null);
        if ( m != null && m.getJMSDestination() == null )
            m.setJMSDestination(queue);
        return m;
    }

    protected boolean isSessionClosed()
    {
        return session.closed;
    }

    public void run()
    {
        try
        {
            while (true)
            {
                MessageListener listener = null;
                // The listener and the stop conditions are read under the same lock that
                // setMessageListener holds, so a listener change is seen at the next turn of the
                // loop.
                synchronized (this)
                {
                    listener = messageListener;
                    if (listener == null || closed || session.closed || session.connection.closed)
                    {
                        listening = false;
                        break;
                    }
                }

                DorbevelMessage msg = (DorbevelMessage) receive();
                if (msg == null)
                    break;
                // The message is handed to the session together with the listener captured above,
                // rather than passed to the listener here.
                session.queueMessage(msg, this, listener);
            }
        }
        catch (JMSException e)
        {
            // Errors are logged only while the consumer and session are still open; a failure
            // after close ends the thread without a log entry.
            if (!closed && !session.closed)
                AbstractStringTableStream.logOnMessageError("Error receiving messageListener message", e);
        }
        synchronized (this)
        {
            listening = false;
        }
    }

    synchronized public void setMessageListener(MessageListener listener) throws JMSException
    {
        super.setMessageListener(listener);

        // we need to start some background thread to receive the message
        synchronized (this)
        {
            if (listener != null && !listening)
            {
                // The flag is set before the thread starts, so a second call in the meantime does
                // not start another thread. run() clears it when it stops.
                listening = true;
                new Thread(this).start();
            }
        }
    }

}
