/*
 * A Runnable that can additionally be handed a Thread through setThread.
 */
package com.dorbevel;

public interface ThreadAwareRunnable extends Runnable
{
  public void setThread(Thread currentThread);
}
