/*
 * Holds the shared behavior of a message consumer: a selector, a listener, and the context
 * container and user captured when the listener was set. dispatchMessage either hands a message to
 * the thread pool as a DeliveryRunner or calls deliverMessage directly. deliverMessage swaps the
 * captured context and user into the thread state, runs the listener, logs any failure, restores
 * the previous state and then calls afterDelivery with the outcome. Subclasses supply the thread
 * pool and the session-closed check, which the accessors and setMessageListener consult before
 * reading or changing state.
 */
package com.dorbevel;

import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.util.ThreadPool;

import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.naming.NamingException;

public abstract class MessageConsumerBase
{

    protected String selector;
    protected MessageListener listener;
    /**
     * Typed as Object but cast to ContextContainer in deliverMessage; setMessageListener fills it
     * from the calling thread only when the server is multithreaded.
     */
    protected Object contextContainer;
    protected Object user;
    /**
     * Set only by close; once true, the selector and listener accessors and setMessageListener
     * throw IllegalStateException.
     */
    protected boolean closed;

    public void close()
        throws JMSException
    {
        closed = true;
    }

    public MessageConsumerBase(String selector)
    {
        this.selector = selector;
    }

    public void deliverMessage(DorbevelMessage message, ThreadState state)
        throws JMSException
    {
        ContextContainer container = null;
        ApplicationServerTransaction transaction = null;
        User user = null;
        if (state != null) {
            container = state.contextContainer;
            transaction = state.transaction;
            user = state.user;
            // The transaction is null while the listener runs, and the consumer's own container
            // and user replace the thread's; the saved values are put back in finally, so the
            // thread's state survives even a throwing listener.
            state.transaction = null;
            state.contextContainer = (ContextContainer)contextContainer;
            state.user = (User)this.user;
        }
        boolean flag;
        try
        {
            listener.onMessage(message);
            flag = true;
        }
        catch (Throwable throwable)
        {
            // Every Throwable, Errors included, is logged rather than propagated; flag false tells
            // afterDelivery that the listener failed.
            flag = false;
            try
            {
                // Logs through the application context when one is reachable and falls back to the
                // static stream logger; a NamingException from getApplicationContext also falls
                // back.
                if (contextContainer == null || ((ContextContainer)contextContainer).getApplicationContext() == null)
                    AbstractMessageStream.logError("Error in onMessage", throwable);
                else
                    ((ContextContainer)contextContainer).getApplicationContext().log("Error in " + (listener != null? listener.getClass().getName(): "") + ".onMessage(...)", throwable);
            }
            catch (NamingException namingexception)
            {
                AbstractMessageStream.logError("Error in onMessage", throwable);
            }
        }
        finally
        {
            if (state != null) 
            {
                state.contextContainer = container;
                state.transaction = transaction;
                state.user = user;
            }
        }
        // Runs after the thread state is restored, on success and on failure alike; the base
        // implementation does nothing.
        afterDelivery(message, flag);
    }

    protected void afterDelivery(DorbevelMessage message, boolean flag)
        throws JMSException
    {
    }

    public String getMessageSelector()
        throws JMSException
    {
        if (closed)
            throw new javax.jms.IllegalStateException("consumer is closed");
        if (isSessionClosed())
            throw new javax.jms.IllegalStateException("session is closed");
        else
            return selector;
    }

    public MessageListener getMessageListener()
        throws JMSException
    {
        if (closed)
            throw new javax.jms.IllegalStateException("consumer is closed");
        if (isSessionClosed())
            throw new javax.jms.IllegalStateException("session is closed");
        else
            return listener;
    }

    public void setMessageListener(MessageListener messageListener)
        throws JMSException
    {
        if (closed)
            throw new javax.jms.IllegalStateException("consumer is closed");
        if (isSessionClosed())
            throw new javax.jms.IllegalStateException("session is closed");
        // Captures the calling thread's container and user so that later deliveries on pool
        // threads run with them; if the thread has no container, the current MainClassContainer is
        // used when there is one.
        if (ApplicationServer.isMultiThreaded()) {
            ThreadState threadstate = ThreadState.getCurrentState();
            if (threadstate != null)
            {
                contextContainer = threadstate.contextContainer;
                user = threadstate.getUser();
            } else
            {
                contextContainer = null;
                user = null;
            }
            if (contextContainer == null)
            {
                MainClassContainer mainclasscontainer = MainClassContainer.currentContainer();
                if (mainclasscontainer != null)
                    contextContainer = mainclasscontainer;
            }
        }
        listener = messageListener;
    }

    protected void dispatchMessage(DorbevelMessage message, boolean allowNewThread)
        throws JMSException
    {
        // Multithreaded with allowNewThread false: the pool is used unless there is no pool or the
        // listener is a ServiceMarker, in which case delivery runs here with the current thread
        // state. Otherwise delivery runs inline, and the thread state is swapped only when
        // allowNewThread is true; with false it is null, so deliverMessage leaves the thread state
        // alone.
        if (ApplicationServer.isMultiThreaded() && !allowNewThread)
        {
            ThreadPool threadpool = getThreadPool();
            if (threadpool != null && !(listener instanceof ServiceMarker))
                threadpool.launch(new DeliveryRunner(this, message));
            else
                deliverMessage(message, ThreadState.getCurrentState());
        } else
        {
            deliverMessage(message, allowNewThread? ThreadState.getCurrentState(): null);
        }
    }

    protected abstract ThreadPool getThreadPool();

    protected abstract boolean isSessionClosed();
}
