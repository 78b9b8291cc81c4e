/*
 * Watchdog loop, run on its own thread, that watches a task manager's worker thread for a cycle
 * that has run too long. Every five seconds while the server is running, it reads the manager's
 * current task and cycle start time. It prints a status line on each pass, and more when debug is
 * on. If a cycle has passed the threshold, it builds a warning from the task, the thread state and
 * the context. It then interrupts the worker thread and writes the warning to standard error and
 * to the server log. The check runs again on every pass, so a thread that stays stuck gets a
 * warning and an interrupt every five seconds.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerThread;

import javax.naming.NamingException;

/**
*  The ResourceThreadMonitor monitors the TaskManager for the resource
*  thread to see if it appears to have broken down
*/
public class ResourceThreadMonitor implements Runnable {
  private ApplicationServer server;
  private TaskManager target;
  /**
   * Threshold of 120,000 ms, which is two minutes.
   */
  private long stuckThresholdMillis = 60L * 2L * 1000L;                           // 2 minutes
  /**
   * Read once per monitor instance from the thread.monitor.debug system property; it defaults to
   * false.
   */
  private boolean debug = SystemProperties.getBooleanProperty("thread.monitor.debug", false);;

  public ResourceThreadMonitor(ApplicationServer server, TaskManager target) {
    this.server = server;
    this.target = target;
  }
  
  public void run() {    
    if (debug)
      System.out.println("Resource thread monitor launched...");
    
    while(server.isRunning()) {
      ScheduledTask task = target.getCurrentTask();
      System.out.println("Checking up on event thread: " + ((task==null) ? "<none>" : String.valueOf(task.task)));
      // A cycle start of 0 means no cycle is in progress, so both the debug timing line and the
      // stuck check skip it.
      long cycleStart = target.getCycleStart();
      if (debug && cycleStart != 0L) {
        System.out.println("Resource thread has been operating in "+(System.currentTimeMillis()-cycleStart) +" milli seconds");
      }
      // Example: with cycleStart 1,000 and now 122,001, 1,000 + 120,000 = 121,000 is less than
      // 122,001, so the thread is treated as stuck.
      if (cycleStart != 0L && cycleStart + stuckThresholdMillis < System.currentTimeMillis()) {
        
        String nfo =
          "WARNING: A critical thread seems to be stuck. " +
          "This happens if user code hogs an important resource " +
          "and then goes into an infinite loop or similar.\n";
        
        // The current task is read again here because it may have changed since the status line
        // was printed.
        ScheduledTask currTask = target.getCurrentTask();
        if (currTask != null) {
          nfo = nfo + "The task that is stuck is: "+
            (currTask.task == null ? "<unknown>" : currTask.task.toString());
        }
        
        // Assumes the manager's thread is an ApplicationServerThread; its thread state supplies
        // the descriptive details.
        ApplicationServerThread t = (ApplicationServerThread)target.getThread();
        if (t.threadState.primaryInfo != null || t.threadState.secondaryInfo != null) {
          nfo = nfo + t.threadState.describe()+"\n";
        }
        
        // A NamingException while resolving the application name only drops the context line; the
        // rest of the warning is still built and logged.
        try {
          if (t.threadState.contextContainer != null) {
            nfo = nfo + "The context of the action is '"+t.threadState.contextContainer+"' in application '"+
              t.threadState.contextContainer.self().getName2()+"'";
          }
        } catch (NamingException ignore) {}
        
        nfo = nfo + "Attempting to interrupt thread\n";
          
        nfo = nfo + "Advice: If a debug environment is accessible (JDB or an IDE debugger or similar) then it is often " +
          "useful to reproduce the problem inside that environment. The name of the thread to look for is: '"+t.getName()+"'\n";
        
        // The interrupt is sent before the warning is printed, so the message reports an attempt
        // and not a result.
        t.interrupt();

        System.err.println(nfo);
        server.log(nfo);
      }
      
      try {
        Thread.sleep(5000);
      } catch (InterruptedException ex) {
        break;
      }
    }
  }
}
