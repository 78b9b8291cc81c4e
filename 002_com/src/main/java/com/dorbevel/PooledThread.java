/*
 * Thread that works either alone or for a ThreadPool. Without a pool it behaves like a plain
 * Thread running the given Runnable. With a pool it loops: it waits for a task set by assignTask,
 * runs it, and offers itself back to the pool. It stops when the pool declines it, when stopped is
 * set, or when it is interrupted.
 */
package com.dorbevel;

import com.dorbevel.util.ThreadPool;

public class PooledThread extends Thread
{
  ThreadPool pool;
  public Runnable task;
  public long lastUsed;
  public boolean stopped = false;

  /**
   * Sets the task and wakes the waiting thread. Because run holds this monitor except while
   * waiting, this call blocks until the worker is idle.
   */
  public synchronized void assignTask(Runnable _task)
  {
    this.task = _task;
    this.notify();
  }

  public PooledThread(ThreadPool pool, String threadName, boolean isDaemon)
  {
    super(pool.getThreadGroup(), threadName);
    this.pool = pool;
    if(isDaemon)
      this.setDaemon(true);
  }

  public PooledThread(Runnable task, String threadName, boolean isDaemon)
  {
    super(task, threadName);
    if(isDaemon)
      this.setDaemon(true);
  }

  public PooledThread(Runnable task, String threadName, boolean isDaemon, ThreadGroup group)
  {
    // A null group or task is passed to ServerApplication.fail inside the super call, since no
    // statement may come before it.
    super((group == null ? (ThreadGroup) ServerApplication.fail("group was null") : group),
          (task == null ? (Runnable) ServerApplication.fail("runnable was null") : task), threadName);
    if(isDaemon)
      this.setDaemon(true);
  }

  /**
   * The pooled loop holds the monitor throughout and releases it only inside wait.
   */
  public synchronized void run()
  {
    if(this.pool == null)
    {
      super.run();
      return;
    }
    try
    {
      while(true)
      {
        // The thread waits only while it has no task and the pool is running; assignTask's notify
        // wakes it.
        if(task == null && pool.running == true)
          this.wait();
        if(stopped == true)
          return;
        // ThreadRunnable tasks are given this thread through attachThread instead of being run
        // directly.
        if(task instanceof ThreadRunnable)
        {
          ((ThreadRunnable) task).attachThread(this);
        }
        else if(task != null)
        {
          task.run();
        }
        // The loop ends when the pool does not take the thread back.
        if(pool.returnThread(this) == false)
          break;
      }
    }
    catch(InterruptedException ignore)
    {
      // An interrupt while the pool is still running removes this thread from the pool.
      if(pool.running == true)
        pool.removeThread(this);
    }
  }
}
