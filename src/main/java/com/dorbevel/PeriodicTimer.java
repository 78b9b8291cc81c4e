/*
 * Calls a TickListener repeatedly, sleeping for the interval between calls, on whatever thread
 * runs it. stop and setInterval interrupt the sleeping thread, so they take effect without waiting
 * out the current interval.
 */
package com.dorbevel;

public class PeriodicTimer implements Runnable {

  private volatile boolean running;
  private long interval;

  private TickListener callback;

  private volatile Thread myThread;

  public PeriodicTimer(long ttime) {
    initRunning ();
    interval = ttime;
  }

  public void stop() {
    running = false;

    if(myThread != null) {
      myThread.interrupt();
      myThread = null;
    }
  }

  /**
   * Interrupting the sleep restarts the loop with the new interval. The tick that was pending is
   * skipped.
   */
  public void setInterval(long ttime) {
    interval = ttime;
    if(myThread != null)
      myThread.interrupt();
  }

  public void setCallback(TickListener newCallback) {
    callback = newCallback;
  }

  public void run() {
    myThread = Thread.currentThread();

    while(running) {
      try {
        Thread.sleep(interval);

        // The callback is copied to a local so that a concurrent setCallback(null) between the
        // check and the call cannot cause a null dereference.
        TickListener cb = callback;

        if(cb != null)
          cb.tick();

      } catch(InterruptedException ex) {}
    }
  }
  private final void initRunning () {
    this.running = true;
  }
}
