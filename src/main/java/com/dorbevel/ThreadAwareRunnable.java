package com.dorbevel;

/**
 * Thread-aware runnable.
 *
 */
public interface ThreadAwareRunnable extends Runnable {
  /**
   * Attaches the thread to this object.
   */
  public void attachThread(Thread thread);
}
