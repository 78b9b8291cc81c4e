package com.dorbevel;

public class TaskEntry
{
  /**
   * The next runtime. This will be ignored if we have a pulling interval of
   * zero.
   */
  public long nextRunTime;

  /**
   * The pulling interval in ms. Intervals of zero will execute the task on the
   * next pass. All others will execute at intervals of at least this many
   * milliseconds.
   */
  public long interval;

  public Runnable task;

  public TaskEntry(Runnable task, long interval)
  {
    if (task == null) throw new NullPointerException("The Runnable was null");
    this.task = task;
    this.interval = interval;
    this.nextRunTime = System.currentTimeMillis();
  }

  @Override
  public boolean equals(Object other)
  {
    if (!(other instanceof TaskEntry)) return false;
    TaskEntry e = (TaskEntry) other;
    return (e.interval == this.interval && e.task.equals(this.task));
  }

}
