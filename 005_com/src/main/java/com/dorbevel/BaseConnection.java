/*
 * Base JMS connection that holds the client id, the exception listener, the started and closed
 * flags and a copy-on-write array of child sessions. start sets the started flag, wakes any
 * threads parked in waitForStart and starts delivery on each child; stop stops each child's
 * invoker; close stops the connection, closes every child and marks it closed. Subclasses supply
 * client-id registration and a delegate, which receives batch delivery, consumer creation and
 * child-session closing. createConsumer first waits for the connection to start, so it only
 * reaches the delegate on a started connection or returns null after the caller's timeout.
 */
package com.dorbevel;

import javax.jms.Connection;
import javax.jms.ConnectionMetaData;
import javax.jms.ExceptionListener;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;

public abstract class BaseConnection
    implements Connection
{

    public BaseConnection(String s, String s1)
        throws JMSException
    {
        // The constructor arguments are assigned last and replace these defaults; a non-null
        // client id given here makes every later setClientID call fail.
        connectionId = 0L;
        clientId = null;
        exceptionListener = null;
        started = false;
        closed = false;
        waitingCount = 0;
        connectionName = null;
        workerGroup = null;
        children = null;
        connectionName = s;
        clientId = s1;
    }

    public long getConnectionId()
    {
        return connectionId;
    }

    public ExceptionListener getExceptionListener()
        throws JMSException
    {
        if(closed)
            throw new javax.jms.IllegalStateException("connection is closed");
        else
            return exceptionListener;
    }

    public void setExceptionListener(ExceptionListener exceptionlistener)
        throws JMSException
    {
        if(closed)
            throw new javax.jms.IllegalStateException("connection is closed");
        else
            exceptionListener = exceptionlistener;
    }

    public final String getClientID()
        throws JMSException
    {
        if(closed)
            throw new javax.jms.IllegalStateException("connection is closed");
        if(clientId != null)
            return clientId;
        else
            return null;
    }

    public void setClientID(String s)
        throws InvalidClientIDException, JMSException
    {
        if(closed)
            throw new javax.jms.IllegalStateException("connection is closed");
        // An id that is already set, whether from the constructor or an earlier call, is rejected
        // before the null check, so a null argument on a configured connection gets
        // IllegalStateException rather than NullPointerException.
        if(clientId != null)
            throw new javax.jms.IllegalStateException("Client identity already configured, either administratively in the connection factory or with a previous setClientID(...) call");
        if(s == null)
        {
            throw new NullPointerException("clientID was null");
        } else
        {
            // Registration runs before the field is set, so if the subclass rejects the id with an
            // exception the connection keeps no id and the call can be retried.
            registerClientId(s);
            clientId = s;
            return;
        }
    }

    public void start()
        throws JMSException
    {
        synchronized(this)
        {
            if(closed)
                throw new javax.jms.IllegalStateException("connection is closed");
            if(JmsServer.debug)
                System.out.println((new StringBuffer()).append("JMS: CLIENT: Handler ").append(connectionId).append(": Starting: ").append(waitingCount).toString());
            started = true;
            // notifyAll is only needed when waitForStart has counted a waiting thread; that count
            // is kept under this same monitor.
            if(waitingCount > 0)
                notifyAll();
            // Children are started in insertion order while this monitor is held, so the
            // synchronized addChild and removeChild cannot replace the array in the meantime.
            AbstractJmsSession aabstractjmssession[] = getChildren();
            for(int i = 0; i < aabstractjmssession.length; i++)
                aabstractjmssession[i].startDelivery();

        }
    }

    // Blocks until the connection is started. A timeout of 0 waits forever, a negative
    // timeout does not wait; returns false if the connection was not started in time.
    protected boolean waitForStart(long l)
        throws JMSException
    {
        // The start time is recorded only for a positive timeout, which is the only case that
        // measures elapsed time.
        long l1 = l <= 0L ? 0L : System.currentTimeMillis();
        try
        {
            if(!started)
                while(!started)
                {
                    synchronized(this)
                    {
                        // started is checked again under the monitor before waiting, so a start()
                        // that runs between the unlocked check and taking the lock is not missed.
                        if(!started)
                            try
                            {
                                // The count goes up before each wait and comes down in finally,
                                // including on the early false returns and on interruption, so
                                // start() sees only threads that are really waiting.
                                waitingCount++;
                                if(l == 0L)
                                    wait();
                                else
                                if(l < 0L)
                                    return false;
                                else
                                {
                                    // Elapsed time is measured from the first entry, so early
                                    // wakeups wait only for the remainder; for example, with l =
                                    // 500 and 200 ms gone, the next wait is 300 ms, and once 500
                                    // ms have passed the method returns false.
                                    long l2 = System.currentTimeMillis() - l1;
                                    if(l2 < l)
                                        wait(l - l2);
                                    else
                                        return false;
                                }
                            }
                            finally
                            {
                                waitingCount--;
                            }
                    }
                }
            return true;
        }
        catch(InterruptedException interruptedexception)
        {
            // Interruption while waiting reaches callers as a JMSException.
            throw new JMSException("Interrupted while waiting");
        }
    }

    public synchronized void stop()
        throws JMSException
    {
        if(closed)
            throw new javax.jms.IllegalStateException("connection is closed");
        // Stopping a connection that is already stopped does nothing; each child's invoker is
        // stopped before the flag is cleared.
        if(started)
        {
            AbstractJmsSession aabstractjmssession[] = getChildren();
            for(int i = 0; i < aabstractjmssession.length; i++)
                aabstractjmssession[i].stopInvoker();

            started = false;
        }
    }

    public synchronized void close()
        throws JMSException
    {
        // close can be called more than once. It calls stop first, and stop throws if closed is
        // already true, so the flag must be set last.
        if(!closed)
        {
            stop();
            AbstractJmsSession aabstractjmssession[] = getChildren();
            for(int i = 0; i < aabstractjmssession.length; i++)
                aabstractjmssession[i].close();

            closed = true;
        }
    }

    public ConnectionMetaData getMetaData()
        throws JMSException
    {
        if(closed)
            throw new javax.jms.IllegalStateException("connection is closed");
        else
            return new ConnectionMetaDataImpl();
    }

    abstract protected void registerClientId(String s)
        throws InvalidClientIDException, JMSException;

    abstract protected ConnectionDelegate getDelegate()
        throws JMSException;

    public void deliverBatch(DorbevelMessage evermindmessage[], int i, int j, boolean flag)
        throws JMSException
    {
        // Equal bounds never reach the delegate; for example, i = 3 and j = 3 delivers nothing.
        if(i != j)
            getDelegate().deliverBatch(evermindmessage, i, j, flag);
    }

    public DorbevelMessage createConsumer(String s, AbstractJmsSession abstractjmssession, String s1, long l, byte byte0, boolean flag)
        throws JMSException
    {
        // The same timeout governs the wait for start and is passed on to the delegate. A negative
        // value returns null at once unless the connection is already started, and 0 blocks until
        // start().
        if(!waitForStart(l))
            return null;
        else
            return getDelegate().createConsumer(s, abstractjmssession, s1, l, byte0, flag);
    }

    protected void closeChildSession(AbstractJmsSession abstractjmssession)
        throws JMSException
    {
        getDelegate().closeChildSession(abstractjmssession);
    }

    public synchronized ThreadPool getWorkerGroup()
        throws JMSException
    {
        if(closed)
            throw new javax.jms.IllegalStateException("Connection is closed");
        // The pool is created once, on first use, in the caller's thread group at that moment, and
        // is reused afterwards.
        if(workerGroup == null)
            workerGroup = new ThreadPool(Thread.currentThread().getThreadGroup(), true);
        return workerGroup;
    }

    public AbstractJmsSession[] getChildren()
    {
        // The result is never null, so callers can iterate without a check. The returned array is
        // the field itself, but addChild and removeChild replace it rather than editing it, so a
        // caller keeps a stable snapshot.
        return children != null ? children : new AbstractJmsSession[0];
    }

    public synchronized void addChild(AbstractJmsSession abstractjmssession)
    {
        // The new array is one element longer, and it is swapped in only after it is filled.
        // Duplicates are not checked, so adding the same session twice stores it twice.
        AbstractJmsSession aabstractjmssession[] = new AbstractJmsSession[children != null ? children.length + 1 : 1];
        if(children != null)
            System.arraycopy(children, 0, aabstractjmssession, 0, children.length);
        aabstractjmssession[children != null ? children.length : 0] = abstractjmssession;
        children = aabstractjmssession;
    }

    public synchronized void removeChild(AbstractJmsSession abstractjmssession)
    {
        // Only the first entry that is the same object is removed; a session that is not present
        // leaves the array unchanged.
        int i = -1;
        if(children != null)
        {
            for(int j = 0; j < children.length; j++)
                if(children[j] == abstractjmssession)
                {
                    i = j;
                    break;
                }

        }
        if(i >= 0)
        {
            AbstractJmsSession aabstractjmssession[] = new AbstractJmsSession[children.length - 1];
            System.arraycopy(children, 0, aabstractjmssession, 0, i);
            // The tail after index i moves down by one; for example, with 4 children and i = 1,
            // entries 2 and 3 become entries 1 and 2 of the new 3-element array.
            System.arraycopy(children, i + 1, aabstractjmssession, i, aabstractjmssession.length - i);
            children = aabstractjmssession;
        }
    }

    public long connectionId;
    public String clientId;
    protected ExceptionListener exceptionListener;
    protected boolean started;
    public boolean closed;
    /**
     * The number of threads currently blocked in waitForStart, guarded by this monitor.
     */
    protected int waitingCount;
    protected String connectionName;
    private ThreadPool workerGroup;
    /**
     * null until the first addChild, then replaced as a whole on every change.
     */
    private AbstractJmsSession children[];
}
