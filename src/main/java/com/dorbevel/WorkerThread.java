/*
 * A Thread that either runs a fixed Runnable or, when built with a ThreadPool, loops taking tasks
 * handed over by setTask until the pool declines to keep it.
 */
package com.dorbevel;

public class WorkerThread
  extends Thread
{
  public WorkerThread( Runnable run, String name, boolean daemon )
  {
    super( run, name );
    init();
    
    if ( daemon )
      setDaemon( true );
  }

  public WorkerThread( Runnable run, String name, boolean daemon, ThreadGroup group )
  {
    // A null group or runnable is passed to ApplicationContainer.fail with a message instead of to
    // Thread's constructor.
    super( 
      group == null ? (ThreadGroup)ApplicationContainer.fail( "group was null" ) : group, 
      run == null ? (Runnable)ApplicationContainer.fail( "runnable was null" ) : run,
      name
      );
    init();
    
    if ( daemon )
      setDaemon( true );
  }

  public WorkerThread( ThreadPool pool, String name, boolean daemon )
  {
    super( pool.getThreadGroup(), name );
    init();
    
    manager = pool;

    if ( daemon )
      setDaemon( true );
  }

  public synchronized void run()
  {
    if(manager == null)
    {
      super.run();
      return;
    }
    
    try
    {
      while ( true )
      {
        // wait releases the monitor held by the synchronized run, which lets setTask store a task
        // and notify. A ThreadAwareRunnable receives this thread through attachThread instead of
        // being run.
        if ( ( task == null ) && manager.keepAlive )
          wait();
      
        if( stopped ) return;
        
        if ( task instanceof ThreadAwareRunnable )
        {
          // Hand this thread to the task.
          ((ThreadAwareRunnable)task).attachThread(this);
        }
        else if ( task != null )
        {
          task.run();
        }
        
        if ( !manager.releaseThread( this ) )
          return;
      }    
    }
    catch(InterruptedException t)
    {
      // An interrupt ends the loop; removeIdleThread is called only while keepAlive is set.
      if(manager.keepAlive)
        manager.removeIdleThread( this );
    }
  }

  ThreadPool manager;
  protected Runnable task;
  long idleSince;
  boolean stopped;
  

  public synchronized void setTask( Runnable r )
  {
    task = r;
    notify();
  }

  private final void init()
  {
   stopped=false;
  }
}
