/*
 * Worker for ThreadPool: run waits on its own monitor for a task set by ThreadPool.launch, runs
 * it, then calls recycleThread. It loops until the pool stops accepting or the stopped flag is
 * set.
 */
package com.dorbevel;

public class PooledThread extends Thread {
   ThreadPool owner;
   protected Runnable task;
   long idleSince;
   boolean stopped = false;

   public PooledThread(ThreadPool pool, String name, boolean daemon) {
      super(pool.getThreadGroup(), name);
      this.owner = pool;
      if (daemon) {
         this.setDaemon(true);
      }

   }

   public synchronized void run() {
      if (this.owner == null) {
         super.run();
      } else {
         try {
            do {
               // The task is checked before waiting, so a task handed over before the first wait
               // is not missed. launch can set it only before run starts or while run waits,
               // because run holds this monitor at all other times.
               if (this.task == null && this.owner.accepting) {
                  this.wait();
               }

               if (this.stopped) {
                  return;
               }

               if (this.task instanceof ThreadAwareRunnable) {
                  ((ThreadAwareRunnable)this.task).setThread(this);
               } else if (this.task != null) {
                  this.task.run();
               }
            } while(this.owner.recycleThread(this));

         } catch (InterruptedException e) {
            // If the thread is interrupted while the pool still accepts work, it removes itself
            // from the idle pool and ends.
            if (this.owner.accepting) {
               this.owner.removeFromPool(this);
            }

         }
      }
   }
}
