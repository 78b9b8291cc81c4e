/*
 * Hands Runnable tasks to reusable WorkerThread objects: launch takes an idle worker or creates
 * and starts a new one, then sets its task and notifies it under the worker's own lock. Finished
 * workers come back through releaseThread, which keeps them idle while keepAlive is true and
 * otherwise marks them stopped. The pool's lock guards idleThreads and idleCount, while each stop
 * sets a worker's stopped flag and notifies it under that worker's lock. expireIdleThreads,
 * shutdown and interruptAll end idle or running workers.
 */
package com.dorbevel;

public class ThreadPool
{
  private String threadName;
  protected ThreadGroup threadGroup;
  protected boolean daemon;
  protected boolean keepAlive;
  /**
   * Slots below idleCount hold idle workers; slots from idleCount on are unused.
   */
  WorkerThread[] idleThreads;
  int idleCount;

  public ThreadGroup getThreadGroup()
  {
    return this.threadGroup;
  }

  public void launch(Runnable task) {
    WorkerThread worker = obtainThread();
    // notify wakes a thread waiting on the worker's monitor, which must be held to call it.
    synchronized (worker) {
      worker.task = task;
      worker.notify();
    }
  }

  public void setThreadGroup(ThreadGroup threadGroup) {
    this.threadGroup = threadGroup;
  }

  protected synchronized WorkerThread obtainThread() {
    if (this.idleCount > 0) {
      // The most recently released worker is reused first.
      return this.idleThreads[(--this.idleCount)];
    }

    WorkerThread worker = createThread();
    // A new worker is started before it has a task; launch sets the task afterwards.
    worker.start();
    return worker;
  }

  protected WorkerThread createThread()
  {
    return new WorkerThread(this, this.threadName, this.daemon);
  }

  // Returns the thread to the idle list, or stops it when the pool no longer keeps threads alive.
  synchronized boolean releaseThread(WorkerThread worker) {
    worker.task = null;
    if (this.keepAlive) {
      if (this.idleCount >= this.idleThreads.length) {
        // The array grows 10 slots at a time; it starts empty, so the first release grows it to
        // 10.
        WorkerThread[] grown = new WorkerThread[this.idleThreads.length + 10];
        System.arraycopy(this.idleThreads, 0, grown, 0, this.idleThreads.length);
        this.idleThreads = grown;
      }

      worker.idleSince = System.currentTimeMillis();
      this.idleThreads[(this.idleCount++)] = worker;
    } else {
      synchronized (worker) {
        worker.stopped = true;
        worker.notify();
      }
    }

    // Tells the caller whether the worker was kept rather than stopped.
    return this.keepAlive;
  }

  // Stops threads that have been idle for more than a minute.
  public synchronized void expireIdleThreads() {
    long l = System.currentTimeMillis();

    for (int i = 0; i < this.idleCount; i++) {
      // Over 60000 ms idle; the last idle entry is swapped into slot i and i-- makes the loop
      // check that slot again.
      if (this.idleThreads[i].idleSince < l - 60000L)
      {
        WorkerThread worker = this.idleThreads[i];
        this.idleThreads[i] = this.idleThreads[(--this.idleCount)];
        this.idleThreads[this.idleCount] = null;
        i--;
        synchronized (worker) {
          worker.stopped = true;
          worker.notify();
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
    // From here on releaseThread stops returning workers instead of keeping them.
    this.keepAlive = false;

    int i = 0;
    // i stays 0 while idleCount falls, so each pass moves the last entry into slot 0 and the loop
    // empties the list.
    while (i < this.idleCount) {
      WorkerThread worker = this.idleThreads[i];
      this.idleThreads[i] = this.idleThreads[(--this.idleCount)];
      this.idleThreads[this.idleCount] = null;
      stopping.add(worker);
    }
    }
    for (int j = 0; j < stopping.size(); j++) {
      WorkerThread worker = (WorkerThread) stopping.get(j);
      synchronized (worker) {
        worker.stopped = true;
        worker.notify();
      }
    }
  }

  public void interruptAll()
  {
    // activeCount is an estimate; enumerate fills what fits and leaves later slots null, hence the
    // null check below. Only live WorkerThread instances other than the caller are interrupted,
    // and exceptions from interrupt are ignored.
    Thread[] threads = new Thread[this.threadGroup.activeCount()];
    this.threadGroup.enumerate(threads);

    synchronized (this) {
      this.keepAlive = false;
    }
    for (int i = 0; i < threads.length; i++)
      if ((threads[i] != null) && (threads[i] != Thread.currentThread()) && (threads[i].isAlive()) && ((threads[i] instanceof WorkerThread)))
      {
        WorkerThread worker = (WorkerThread)threads[i];
        try {
          worker.interrupt();
        }
        catch (Throwable ignored)
        {
        }
      }
  }

  public synchronized void removeIdleThread(Thread thread) {
    for (int i = 0; i < this.idleCount; i++)
      if (this.idleThreads[i] == thread) {
        // Later entries shift down one place and keep their order, unlike the swap used by
        // expireIdleThreads.
        System.arraycopy(this.idleThreads, i + 1, this.idleThreads, i, this.idleCount - i - 1);

        this.idleCount -= 1;
      }
  }

  private final void initPool()
  {
    // The pool starts with no idle slots and keeps released workers.
    this.idleThreads = new WorkerThread[0];
    this.keepAlive = true;
  }

  public ThreadPool(ThreadGroup threadGroup, boolean daemon)
  {
    // Worker threads here are named "ThreadPoolThread".
    this(threadGroup, "ThreadPoolThread", daemon);
  }

  public ThreadPool(ThreadGroup threadGroup, String threadName, boolean daemon) {
    initPool();
    this.threadGroup = threadGroup;
    this.threadName = threadName;
    this.daemon = daemon;
  }
}
