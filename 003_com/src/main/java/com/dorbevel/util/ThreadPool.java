/*
 * Runs Runnable tasks on a reusable, growing set of PooledThreads. Idle threads sit in
 * idleThreads[0..count) as a stack: acquireThread pops the most recently released one or starts a
 * new one, and launch hands it a task by setting its task field and notifying it under the
 * thread's own monitor. releaseThread pushes a thread back with a timestamp. A thread is ended by
 * setting its terminate flag and notifying it, which releaseThread does once running is false, and
 * shutdown and expireIdleThreads do for idle threads.
 */
package com.dorbevel.util;

import com.dorbevel.PooledThread;

public class ThreadPool
{
    /**
     * Number of idle threads; the valid entries are idleThreads[0] through idleThreads[count-1].
     */
    public int              count;

    public PooledThread[]   idleThreads   = new PooledThread[ 0 ];
    public String           threadName;
    public ThreadGroup      threadGroup;
    public boolean          daemon;
    /**
     * Once false, released threads are terminated instead of pooled; nothing in this class sets it
     * back to true.
     */
    public boolean          running       = true;

    public ThreadPool( ThreadGroup group, boolean daemon )
    {
        this( group, "ThreadPoolThread", daemon );
    }

    public ThreadPool( ThreadGroup group, String threadName, boolean daemon )
    {
        this.threadGroup = group;
        this.threadName = threadName;
        this.daemon = daemon;
    }

    /**
     * Returns an idle thread if there is one, otherwise a newly started one, still without a task.
     */
    public synchronized PooledThread acquireThread()
    {
        if ( count > 0 )
        {
            return idleThreads[ --count ];
        }

        PooledThread thread = createThread();
        thread.start();

        return thread;
    }

    /**
     * Clears the finished task, then either pushes the thread back or, once running is false,
     * tells it to terminate. When the array is full it grows by 10 slots, e.g. from 10 to 20. The
     * return value tells the caller whether the thread was kept.
     */
    public synchronized boolean releaseThread( PooledThread thread )
    {
        thread.task = null;

        if ( running )
        {
            if ( count >= idleThreads.length )
            {
                PooledThread[] t = new PooledThread[ idleThreads.length + 10 ];
                System.arraycopy( idleThreads, 0, t, 0, idleThreads.length );
                idleThreads = t;
            }
            thread.idleSince = System.currentTimeMillis();
            idleThreads[ count++ ] = thread;
        }
        else
        {
            synchronized ( thread )
            {
                thread.terminate = true;
                thread.notify();
            }
        }

        return running;
    }

    public synchronized void shutdown()
    {
        running = false;

        for ( int i = 0; i < count; i++ )
        {
            PooledThread thread = idleThreads[ i ];
            idleThreads[ i ] = idleThreads[ --count ];
            idleThreads[ count ] = null;

            synchronized ( thread )
            {
                thread.terminate = true;
                thread.notify();
            }

            // the slot now holds the former last thread, which still has to be handled
            i--;
        }
    }

    public void interruptAll()
    {
        // The group is enumerated before the pool lock is taken; activeCount is only an estimate,
        // so slots can stay null and late threads can be missed.
        Thread[] ts = new Thread[ threadGroup.activeCount() ];
        threadGroup.enumerate( ts );

        synchronized ( this )
        {
            running = false;
        }

        for ( int i = 0; i < ts.length; i++ )
        {
            // Skips the calling thread so it does not interrupt itself; any failure to interrupt
            // is ignored.
            if ( ts[ i ] != null && ts[ i ] != Thread.currentThread()
                    && ts[ i ].isAlive() )
            {
                if ( ts[ i ] instanceof PooledThread )
                {
                    PooledThread thread = (PooledThread) ts[ i ];
                    try
                    {
                        thread.interrupt();
                    }
                    catch ( Throwable th )
                    {
                    }
                }
            }
        }
    }

    public void launch( Runnable task )
    {
        PooledThread thread = acquireThread();

        // Sets the task and wakes the thread under the thread's own monitor, the same one used to
        // signal terminate.
        synchronized ( thread )
        {
            thread.task = task;
            thread.notify();
        }
    }

    public ThreadGroup getThreadGroup()
    {
        return threadGroup;
    }

    public void setThreadGroup( ThreadGroup group )
    {
        this.threadGroup = group;
    }

    protected PooledThread createThread()
    {
        return new PooledThread( this, this.threadName, this.daemon );
    }

    /**
     * Terminates and removes the threads that have been idle for more than
     * a minute.
     */
    public synchronized void expireIdleThreads()
    {
        // Ends threads idle since before now minus 60,000 ms, so one released 61 seconds ago goes
        // and one released 59 seconds ago stays.
        long expiration = System.currentTimeMillis() - 60 * 1000;

        for ( int i = 0; i < count; i++ )
        {
            if ( idleThreads[ i ].idleSince < expiration )
            {
                PooledThread thread = idleThreads[ i ];
                idleThreads[ i ] = idleThreads[ --count ];
                idleThreads[ count ] = null;

                synchronized ( thread )
                {
                    thread.terminate = true;
                    thread.notify();
                }

                // the slot now holds the former last thread, which still has to be checked
                i--;
            }
        }
    }

    /**
     * Closes the matching entry's gap by shifting the later entries down one place.
     */
    public synchronized void removeIdleThread(Thread thread)
    {
        for( int i = 0; i < count; i++ )
        {
            if( idleThreads[ i ] == thread )
            {
                System.arraycopy(idleThreads, i + 1, idleThreads, i, count - i - 1);
                count--;
            }
        }
    }
}
