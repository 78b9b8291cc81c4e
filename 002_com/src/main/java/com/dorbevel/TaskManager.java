/*
 * Single-thread scheduler that runs on a thread obtained from a ThreadPool. On each cycle it runs
 * every task with period 0, runs periodic tasks whose nextRun has passed, and then sleeps for
 * pollInterval. The task array is replaced, never changed in place, under the object lock, and run
 * iterates a snapshot of it. stop clears running and interrupts the sleeping thread to end the
 * loop.
 */
package com.dorbevel;

import com.dorbevel.util.ThreadPool;

public class TaskManager
  implements java.lang.Runnable
{
  protected ScheduledTask[] tasks = new ScheduledTask[0];
  protected long pollInterval;
  protected volatile boolean running;
  protected Thread thread;
  protected ThreadPool threadPool;
  protected ScheduledTask currentTask;
  protected long cycleStart;

  /**
   * running is cleared before the interrupt, so the woken loop sees it is false and exits.
   */
  public void stop()
  {
    synchronized(this)
    {
      running = false;
    }
    if(this.thread != null)
    {
      thread.interrupt();
      this.thread = null;
    }
  }

  public long getCycleStart()
  {
    //Taken once per cycle; run() resets it before each sleep
    if(this.cycleStart == 0)
      this.cycleStart = System.currentTimeMillis();
    return this.cycleStart;
  }

  public void remove(Runnable task)
  {
    synchronized(this)
    {
      ScheduledTask[] copy = this.tasks;
      for(int loop = 0; loop < copy.length; loop++)
      {
        // Removes every entry whose runnable equals task, whatever its period. loop-- rechecks the
        // slot that the shift filled. Example: removing a from [a, b, a] leaves [b].
        if(copy[loop].task.equals(task) == true)
        {
          ScheduledTask[] result = 
            new ScheduledTask[copy.length - 1];
          System.arraycopy(copy, 0, result, 0, loop);
          System.arraycopy(copy, loop + 1, result, loop, copy.length - loop - 1);
          this.tasks = result;
          copy = result;
          loop--;
        }
      }
    }
  }

  public TaskManager(ThreadPool _threadPool)
  {
    // The default poll interval is 1000 ms.
    this(1000, _threadPool);
  }

  public TaskManager(long _pollInterval, ThreadPool _threadPool)
  {
    this.pollInterval = _pollInterval;
    this.threadPool = _threadPool;
  }

  public Thread getThread()
  {
    return this.thread;
  }

  public void add(Runnable task)
  {
    this.add(task, 0);
  }

  public void add(Runnable task, long period)
  {
    // A duplicate means the same runnable with the same period, so one runnable with two periods
    // is kept twice.
    ScheduledTask refresh = new ScheduledTask(task, period);

    synchronized(this)
    {
      ScheduledTask[] copy = this.tasks;

      for(int loop = 0; loop < this.tasks.length; loop++)
      {
        ScheduledTask test = copy[loop];
        if(test.equals(refresh) == true)
        {
          return;
        }
      }

      ScheduledTask[] result = new ScheduledTask[copy.length + 1];
      System.arraycopy(copy, 0, result, 0, copy.length);
      result[result.length - 1] = refresh;
      this.tasks = result;
    }
  }

  public ScheduledTask getCurrentTask()
  {
    return this.currentTask;
  }

  public void start()
  {
    synchronized(this)
    {
      // Starting while already running does nothing; after stop, start launches a new loop.
      if(this.running == false)
      {
        this.running = true;
        this.threadPool.launch(this);
      }
    }
  }

  public void run()
  {
    // Recorded so stop can interrupt this thread. A failure to rename the thread is ignored.
    this.thread = Thread.currentThread();
    try
    {
      this.thread.setName("TaskManager");
    }
    catch (Throwable ignore)
    {
    }
    while (this.running)
    {
      long now = 0;
      ScheduledTask[] copy = this.tasks;

      for(int loop = 0; loop < copy.length; loop++)
      {
        ScheduledTask task = copy[loop];

        // Period-0 tasks run on every cycle; their exceptions are printed and the cycle goes on.
        if(task.period == 0)
        {
          try
          {
            this.currentTask = task;
            task.task.run();
          }
          catch(Throwable e)
          {
            e.printStackTrace();
          }
          finally
          {
            this.currentTask = null;
          }
        }
        else
        {
          // The clock is read at most once per cycle, and only when a periodic task is present.
          if(now == 0)
            now = System.currentTimeMillis();
          if(task.nextRun < now)
          {
            try
            {
              this.currentTask = task;
              task.task.run();
            }
            catch(Throwable e)
            {
              // Failures of periodic tasks go to the thread group's uncaught handler, and the loop
              // keeps running.
              Thread.currentThread().getThreadGroup().uncaughtException(Thread.currentThread(), e);
            }
            finally
            {
              this.currentTask = null;
            }
            // The next time advances from the previous schedule, not from now, so a task that
            // falls behind runs again on later cycles to catch up. Example: with period 100 and a
            // 1000 ms poll, nextRun gains only 100 per cycle, so the task runs every cycle.
            task.nextRun += task.period;
          }
        }
      }

      try
      {
        cycleStart = 0;
        // An interrupt from stop ends the sleep early, and the loop then rechecks running.
        Thread.sleep(pollInterval);
      }
      catch (InterruptedException ex)
      {
      }
    }
  }
}
