/*
 * One entry in the TaskManager schedule: a task, its period and its next due time. A period of 0
 * means the task runs on every cycle.
 */
package com.dorbevel;

public class ScheduledTask
{
  public Runnable task;
  public long period;
  public long nextRun;

  /**
   * A null task is rejected here. nextRun starts at the creation time, so a periodic task is due
   * as soon as the clock has moved past it.
   */
  public ScheduledTask(Runnable _task, long _period)
  {
    if(_task == null)
    {
      throw new NullPointerException("The Runnable was null");
    }
    this.task = _task;
    this.period = _period;
    this.nextRun = System.currentTimeMillis();
  }

  /**
   * Two entries are equal when they have the same period and equal tasks. TaskManager.add uses
   * this to skip duplicates.
   */
  public boolean equals(Object obj)
  {
    if(obj instanceof ScheduledTask == false)
    {
      return false;
    }
    ScheduledTask other = (ScheduledTask) obj;
    return other.period == this.period && other.task.equals(this.task);
  }
}
