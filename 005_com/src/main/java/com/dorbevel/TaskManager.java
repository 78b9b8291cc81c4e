package com.dorbevel;

/**
 * This class manages an array of runnable items. <p/> Items from the array are
 * executed at the given sleepInterval, or on every pass if the task's interval
 * is zero. <strong>Note:</strong> Tasks with an interval of zero can lock out
 * the thread. <p/> You can add a new Runnable to the collection at any time by
 * invoking addTask(Runnable), or addTask(Runnable, long) with a numeric value
 * indicating the number of ms to pause between executions. <p/> Runnable
 * objects are executed in the order in which they were added to the manager.
 */
public class TaskManager
  implements Runnable
{
  protected TaskEntry[] tasks = {};
  protected long sleepInterval;
  protected volatile boolean running;
  protected Thread thread;
  protected ThreadPool launcher;
  protected TaskEntry currentTask;
  protected long sleepStart;

  /**
   * Construct a TaskManager with a given thread pool, and a default
   * sleepInterval of one second.
   */
  public TaskManager(ThreadPool threadPool)
  {
    this(1000, threadPool);
  }

  /**
   * Construct a TaskManager with a given thread pool and sleep interval.
   */
  public TaskManager(long sleepInterval, ThreadPool threadPool)
  {
    this.sleepInterval = sleepInterval;
    launcher = threadPool;
  }

  /**
   * Add a Runnable to the current set, with a minimum interval between
   * execution of zero.
   */
  public void addTask(Runnable task)
  {
    addTask(task, 0);
  }

  /**
   * Add a Runnable to the current set, with a given minimum interval between
   * executions.
   */
  public void addTask(Runnable task, long interval)
  {
    TaskEntry newEntry = new TaskEntry(task, interval);

    synchronized (this)
    {
      TaskEntry[] currentTasks = tasks;

      for (int i = 0; i < tasks.length; i++)
      {
        if ((currentTasks[i]).equals(newEntry)) return;
      }

      TaskEntry[] newList = new TaskEntry[currentTasks.length + 1];
      System.arraycopy(currentTasks, 0, newList, 0, currentTasks.length);

      newList[newList.length - 1] = newEntry;

      this.tasks = newList;
    }
  }

  public void start()
  {
    synchronized (this)
    {
      if (running) return;
      running = true;

      launcher.launch(this);
    }
  }

  public void stop()
  {
    synchronized (this)
    {
      running = false;
    }

    if (this.thread != null)
    {
      this.thread.interrupt();
      this.thread = null;
    }
  }

  /**
   * Remove a task from the list maintained by this manager.
   */
  public void removeTask(Runnable task)
  {
    synchronized (this)
    {
      TaskEntry[] currentTasks = this.tasks;

      for (int i = 0; i < currentTasks.length; i++)
      {
        if (currentTasks[i].task.equals(task))
        {
          TaskEntry[] destArray = new TaskEntry[currentTasks.length - 1];
          System.arraycopy(currentTasks, 0, destArray, 0, i);
          System.arraycopy(currentTasks,
                           i + 1,
                           destArray,
                           i,
                           currentTasks.length - i - 1);
          this.tasks = destArray;
          currentTasks = destArray;
          i--;
        }
      }
    }
  }

  /**
   * Run through a simple list (array) of Runnables. Pause for this.sleepInterval
   * between iterations and honour each task's interval (if any).
   */
  @Override
  public void run()
  {
    thread = Thread.currentThread();

    try
    {
      thread.setName("TaskManager");
    }
    catch (Throwable e)
    {
      // Ignore this
    }

    while (running)
    {
      long now = 0;

      TaskEntry[] currentTasks = this.tasks;

      for (int i = 0; i < currentTasks.length; i++)
      {
        TaskEntry e = currentTasks[i];

        if (e.interval == 0)
        {
          try
          {
            currentTask = e;
            e.task.run();
          }
          catch (Throwable e1)
          {
            e1.printStackTrace();
          }
          finally
          {
            currentTask = null;
          }
          continue;
        }

        if (now == 0) now = System.currentTimeMillis();

        if (e.nextRunTime < now)
        {
          try
          {
            currentTask = e;
            e.task.run();
          }
          catch (Throwable t)
          {
            // Report the failure without killing this thread and
            // all of the other tasks.
            Thread.currentThread()
              .getThreadGroup()
              .uncaughtException(Thread.currentThread(), t);
          }
          finally
          {
            currentTask = null;
          }

          e.nextRunTime += e.interval;
        }
      }

      // Sleep between passes; an interruption only ends the sleep early.
      try
      {
        sleepStart = 0;
        Thread.sleep(sleepInterval);
      }
      catch (InterruptedException e2)
      {
      }
    }
  }
}
