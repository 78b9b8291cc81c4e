package com.dorbevel;

/**
 * Runs a set of tasks on a single thread. Tasks with a period of 0 are run
 * on every cycle; other tasks are run once their period has elapsed.
 * Between cycles the thread sleeps for the sleep interval, 1000 milliseconds
 * by default. Tasks are kept in a simple array, so this suits a small number
 * of short tasks.
 */
public class TaskManager
  implements Runnable
{
  protected long sleepInterval;
  protected volatile boolean running;
  protected Thread thread;

  protected ThreadPool pool;
  public void addTask( Runnable r )
  {
    addTask( r, 0 );
  }
  
  /** Adds a task to the task manager, executed at [interval] milliseconds. */
  public void addTask( Runnable r, long interval )
  {
    // TaskEntry throws NullPointerException for a null runnable before the lock is taken.
    TaskEntry t = new TaskEntry( r, interval );

    synchronized(this)
    {
      TaskEntry[] newTasks;
      // The array is never changed in place; a new one replaces it. A cycle already holding the
      // old array keeps iterating it unchanged.
      TaskEntry[] oldTasks = tasks;
      
      // An entry with the same runnable and period is ignored. The same runnable with another
      // period is added as a second entry.
      for(int i=0; i<tasks.length; i++)
        if ( oldTasks[i].equals(t) ) return;
      newTasks = new TaskEntry[oldTasks.length+1];
      System.arraycopy( oldTasks, 0, newTasks, 0, oldTasks.length );
      newTasks[newTasks.length-1] = t;
      
      tasks = newTasks;
    }
  }
  
  public void start()
  {
    synchronized (this)
    {
      if(running) return;
    
      // Set under the lock before launching, so a second start() returns without launching again.
      running = true;
      pool.launch(this);
    }
  }
  
  public void stop()
  {
    synchronized (this)
    {
      running = false;
    }

    if(thread!=null)
    {
      // Cuts the sleep short so the loop sees running == false at once rather than after the
      // interval.
      thread.interrupt();
      thread = null;
    }
  }
  
  public void removeTask( Runnable r )
  {
    synchronized(this)
    {
      TaskEntry[] oldTasks = tasks;

      for (int i = 0; i < oldTasks.length; i++)
      {
        // Matches on the runnable only, whatever its period.
        if (oldTasks[i].task.equals(r))
        {
          TaskEntry[] newTasks = new TaskEntry[oldTasks.length - 1];
          System.arraycopy(oldTasks, 0, newTasks, 0, i);
          System.arraycopy(oldTasks, i + 1, newTasks, i, oldTasks.length - i - 1);

          tasks = newTasks;
          oldTasks = newTasks;
          i--;
        }
      }
    }
  }
  
  public void run()
  {
    thread = Thread.currentThread();
    
    try
    {
      thread.setName("TaskManager");
    }
    catch(Throwable t) { }
      
    while (running && thread == Thread.currentThread())
    {
      // Read lazily, at most once per cycle, and only when a periodic task is present.
      long curTime = 0; // Only refresh the time when needed - but not per run.
      
      TaskEntry[] runnables = tasks;
      
      for (int i = 0; i < runnables.length; i++)
      {
        TaskEntry task = runnables[i];
        
        if (task.period == 0)
        {
          try
          { 
            currentTask = task;
            task.task.run();
          }
          catch (Throwable t)
          {
            t.printStackTrace();
          }
          finally
          {
            currentTask = null;
          }
        }
        else
        {
          if (curTime == 0)
            curTime = System.currentTimeMillis();
          
          // A strict comparison: a task due in exactly this millisecond waits for the next cycle.
          if (task.nextRunTime < curTime)
          {
            try
            {
              currentTask = task;
              task.task.run();
            }
            catch (Throwable t)
            {
              // Failures in periodic tasks go to the thread group. Failures in period-0 tasks are
              // only printed. Either way the cycle continues.
              Thread.currentThread().getThreadGroup().uncaughtException(Thread.currentThread(), t);
            }
            finally
            {
              currentTask = null;
            }
            
            // Advances from the scheduled time, not from now. With period 5000 and sleep 1000, a
            // 20000 ms stall makes the task run on several consecutive cycles until it catches up.
            task.nextRunTime += task.period;
          }
        }
      }
     
      // Reset the cached cycle time before sleeping.
      cycleTime = 0;

      try
      {
        Thread.sleep(sleepInterval);
      }
      catch(InterruptedException t)
      {
        // An interrupt skips the rest of the sleep; the loop then re-checks running.
        continue;
      }
    }
  }
  
  /** The best 'current time' we have. */
  protected long cycleTime;
  public long getCycleTime()
  {
    // All calls made during one cycle share a single timestamp, until the loop clears it before
    // sleeping.
    if(cycleTime == 0)
    {
      cycleTime = System.currentTimeMillis();
    }
    
    return cycleTime;
  }
  
  /**
   * Non-null only while a task is running on the manager thread.
   */
  protected TaskEntry currentTask;
  public TaskEntry getCurrentTask()
  {
    return currentTask;
  }

  public Thread getThread()
  {
    return thread;
  }
  
  protected TaskEntry[] tasks;
  {
    tasks = new TaskEntry[0];
  }
  
  
  public TaskManager( ThreadPool pool )
  {
    this( 1000, pool );
  }
  
  public TaskManager( long sleepInterval, ThreadPool pool )
  {
    this.sleepInterval = sleepInterval;
    this.pool = pool;
  }
}
