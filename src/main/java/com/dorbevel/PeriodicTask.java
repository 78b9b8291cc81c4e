/*
 * Counts run calls, and on every interval plus one calls stops the target's destinations (with
 * interval 3, the fourth call).
 */
package com.dorbevel;

public class PeriodicTask implements Runnable{
  protected int interval;

  protected JmsServer target;

  protected int counter;
  public PeriodicTask(JmsServer target, int interval) {
    this.target = target;
    this.interval = interval;
  }
  public void run() {
    if(counter++ >= interval) {
      counter = 0;
      target.stopDestinations();
    }
  }
}
