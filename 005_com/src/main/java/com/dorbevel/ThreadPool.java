/*
 * Reuses threads to run Runnables. launch takes the most recently idled thread from a stack or
 * starts a new one, then hands over the task under that thread's monitor. After each task the
 * thread calls recycleThread, which pushes it back onto the stack or stops it once shutdown has
 * set accepting to false. idleCount counts the live entries at the front of idlePool.
 */
package com.dorbevel;

public class ThreadPool {
   int idleCount;
   PooledThread[] idlePool = new PooledThread[0];
   private String threadName;
   protected ThreadGroup threadGroup;
   protected boolean daemon;
   protected boolean accepting = true;

   public ThreadPool(ThreadGroup group, boolean daemon) {
      this(group, "ThreadPoolThread", daemon);
   }

   public ThreadPool(ThreadGroup group, String name, boolean daemon) {
      this.threadGroup = group;
      this.threadName = name;
      this.daemon = daemon;
   }

   public ThreadGroup getThreadGroup() {
      return this.threadGroup;
   }

   /**
    * launch never waits for a free thread: when none is idle a new one is created, so the number
    * of threads has no upper bound.
    */
   public void launch(Runnable runnable) {
      PooledThread thread = this.obtainThread();
      synchronized(thread) {
         thread.task = runnable;
         thread.notify();
      }
   }

   protected synchronized PooledThread obtainThread() {
      if (this.idleCount > 0) {
         // Idle threads are taken from the top of the stack, so the thread recycled last is reused
         // first.
         PooledThread idle = this.idlePool[--this.idleCount];
         return idle;
      } else {
         PooledThread created = this.createThread();
         created.start();
         return created;
      }
   }

   protected PooledThread createThread() {
      return new PooledThread(this, this.threadName, this.daemon);
   }

   // Returns the thread to the idle pool, or stops it when the pool is shut down
   synchronized boolean recycleThread(PooledThread thread) {
      thread.task = null;
      if (this.accepting) {
         // The idle array grows ten slots at a time, e.g. from 0 to 10 when the first thread is
         // recycled.
         if (this.idleCount >= this.idlePool.length) {
            PooledThread[] grown = new PooledThread[this.idlePool.length + 10];
            System.arraycopy(this.idlePool, 0, grown, 0, this.idlePool.length);
            this.idlePool = grown;
         }

         thread.idleSince = System.currentTimeMillis();
         this.idlePool[this.idleCount++] = thread;
      } else {
         // After shutdown, a returning thread is marked stopped and woken, and the false return
         // ends its run loop.
         synchronized(thread) {
            thread.stopped = true;
            thread.notify();
         }
      }

      return this.accepting;
   }

   public synchronized void shutdown() {
      this.accepting = false;
      int index = 0;

      // index stays 0: each pass takes the first idle thread, moves the last one into its slot and
      // clears the old last slot. Example: idle A, B and C are stopped in the order A, C, B.
      // Threads that are still busy are stopped later, in recycleThread.
      while(index < this.idleCount) {
         PooledThread thread = this.idlePool[index];
         this.idlePool[index] = this.idlePool[--this.idleCount];
         this.idlePool[this.idleCount] = null;
         synchronized(thread) {
            thread.stopped = true;
            thread.notify();
         }
      }

   }

   public synchronized void removeFromPool(Thread thread) {
      for(int index = 0; index < this.idleCount; ++index) {
         if (this.idlePool[index] == thread) {
            System.arraycopy(this.idlePool, index + 1, this.idlePool, index, this.idleCount - index - 1);
            --this.idleCount;
         }
      }

   }
}
