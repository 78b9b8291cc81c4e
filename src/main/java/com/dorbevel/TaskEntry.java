/*
 * Pairs a Runnable with its period and the time it is next due, which starts as the creation time.
 */
package com.dorbevel;

/** Simple class associating tasks to scheduling information. */
public class TaskEntry
{
  public Runnable task;
  public long period;
  public long nextRunTime;
  
  public boolean equals( Object o )
  {
    if(!(o instanceof TaskEntry)) return false;
    TaskEntry other = (TaskEntry)o;
    
    // Entries match when their periods and tasks are equal; nextRunTime is ignored.
    return( other.period == period &&
           other.task.equals( task ));
  }
  
  public TaskEntry( Runnable task, long period )
  {
    if(task == null)
    {
      throw new NullPointerException("The Runnable was null");
    }
    
    this.task = task;
    this.period = period;
    
    this.nextRunTime = System.currentTimeMillis();
  }
}
