package com.dorbevel;

/**
 * Idle workers are kept as a stack in idleThreads[0..idleCount), so the thread released most
 * recently is reused first.
 */
public class ThreadPool
{
  private String threadName;
  protected ThreadGroup threadGroup;
  protected boolean daemon;
  protected boolean keepAlive;
  WorkerThread[] idleThreads;
  int idleCount;

  public ThreadGroup getThreadGroup()
  {
    return this.threadGroup;
  }

  public void launch(Runnable paramRunnable) {
    WorkerThread localWorkerThread = obtainThread();
    // The task is set and the worker woken under the worker's own lock, the same lock used to set
    // stopped.
    synchronized (localWorkerThread) {
      localWorkerThread.task = paramRunnable;
      localWorkerThread.notify();
    }
  }

  public void setThreadGroup(ThreadGroup paramThreadGroup) {
    this.threadGroup = paramThreadGroup;
  }

  protected synchronized WorkerThread obtainThread() {
    if (this.idleCount > 0) {
      // The popped slot is not cleared; idleCount alone marks it as unused.
      return this.idleThreads[(--this.idleCount)];
    }

    WorkerThread localWorkerThread = createThread();
    // A new thread is started before launch hands it the task under its lock.
    localWorkerThread.start();
    return localWorkerThread;
  }

  protected WorkerThread createThread()
  {
    return new WorkerThread(this, this.threadName, this.daemon);
  }

  // Returns the thread to the idle list, or stops it when the pool no longer keeps threads alive.
  synchronized boolean releaseThread(WorkerThread paramWorkerThread) {
    paramWorkerThread.task = null;
    if (this.keepAlive) {
      // The idle array starts empty and grows by 10 slots at a time, so the first release grows it
      // to 10.
      if (this.idleCount >= this.idleThreads.length) {
        WorkerThread[] arrayOfWorkerThread = new WorkerThread[this.idleThreads.length + 10];
        System.arraycopy(this.idleThreads, 0, arrayOfWorkerThread, 0, this.idleThreads.length);
        this.idleThreads = arrayOfWorkerThread;
      }

      // expireIdleThreads compares this time with now minus 60000 ms.
      paramWorkerThread.idleSince = System.currentTimeMillis();
      this.idleThreads[(this.idleCount++)] = paramWorkerThread;
    } else {
      synchronized (paramWorkerThread) {
        paramWorkerThread.stopped = true;
        paramWorkerThread.notify();
      }
    }

    // Tells the worker whether it was kept for reuse or told to stop.
    return this.keepAlive;
  }

  // Stops threads that have been idle for more than a minute.
  public synchronized void expireIdleThreads() {
    long l = System.currentTimeMillis();

    for (int i = 0; i < this.idleCount; i++) {
      if (this.idleThreads[i].idleSince < l - 60000L)
      {
        WorkerThread localWorkerThread = this.idleThreads[i];
        // The last idle thread is moved into slot i, which keeps the array dense without shifting.
        this.idleThreads[i] = this.idleThreads[(--this.idleCount)];
        this.idleThreads[this.idleCount] = null;
        i--;
        synchronized (localWorkerThread) {
          localWorkerThread.stopped = true;
          localWorkerThread.notify();
        }
      }
    }
  }

  public void shutdown()
  {
    // The idle threads are taken from the list under the pool's lock and stopped after it is let
    // go: a worker holds its own lock while it asks the pool to take it back or drop it.
    java.util.List stopping = new java.util.ArrayList();
    synchronized (this) {
    // Cleared first, so workers that finish later are stopped by releaseThread instead of going
    // back on the idle list.
    this.keepAlive = false;

    int i = 0;
    // i never advances: each pass moves the last thread into slot 0, until idleCount reaches 0.
    while (i < this.idleCount) {
      WorkerThread localWorkerThread = this.idleThreads[i];
      this.idleThreads[i] = this.idleThreads[(--this.idleCount)];
      this.idleThreads[this.idleCount] = null;
      stopping.add(localWorkerThread);
    }
    }
    for (int j = 0; j < stopping.size(); j++) {
      WorkerThread localWorkerThread = (WorkerThread) stopping.get(j);
      synchronized (localWorkerThread) {
        localWorkerThread.stopped = true;
        localWorkerThread.notify();
      }
    }
  }

  public void interruptAll()
  {
    // enumerate may fill fewer slots than activeCount reported, leaving nulls that the loop skips.
    Thread[] arrayOfThread = new Thread[this.threadGroup.activeCount()];
    this.threadGroup.enumerate(arrayOfThread);

    synchronized (this) {
      this.keepAlive = false;
    }
    // The calling thread and non-worker threads are skipped, and a failed interrupt does not stop
    // the rest.
    for (int i = 0; i < arrayOfThread.length; i++)
      if ((arrayOfThread[i] != null) && (arrayOfThread[i] != Thread.currentThread()) && (arrayOfThread[i].isAlive()) && ((arrayOfThread[i] instanceof WorkerThread)))
      {
        WorkerThread localWorkerThread = (WorkerThread)arrayOfThread[i];
        try {
          localWorkerThread.interrupt();
        }
        catch (Throwable localThrowable)
        {
        }
      }
  }

  public synchronized void removeIdleThread(Thread paramThread) {
    for (int i = 0; i < this.idleCount; i++)
      if (this.idleThreads[i] == paramThread) {
        // Later entries shift down one place, keeping their order.
        System.arraycopy(this.idleThreads, i + 1, this.idleThreads, i, this.idleCount - i - 1);

        this.idleCount -= 1;
      }
  }

  private final void initPool()
  {
    this.idleThreads = new WorkerThread[0];
    this.keepAlive = true;
  }

  public ThreadPool(ThreadGroup paramThreadGroup, boolean paramBoolean)
  {
    this(paramThreadGroup, "ThreadPoolThread", paramBoolean);
  }

  public ThreadPool(ThreadGroup paramThreadGroup, String paramString, boolean paramBoolean) {
    // initPool runs first: it sets an empty idle array and keepAlive to true.
    initPool();
    this.threadGroup = paramThreadGroup;
    this.threadName = paramString;
    this.daemon = paramBoolean;
  }
}
