package com.dorbevel;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerThread;

import javax.naming.NamingException;

/**
 * Watchdog for resource thread of ApplicationServer. If the thread seems to be stuck,
 * this class interrupts it and issues a log warning in order that maintainers can discover this case.
 * NOTE: Interupting a thread this way does not in any way guarantee that it dies nor that it
 * will not do damage.
 *
 */
public class ThreadMonitor implements Runnable {
  private ApplicationServer server;
  private long stuckTimeoutMs;
  private TaskManager monitored;
  private boolean debug;

  /**
   * Checks every 5 seconds while the server runs. Interrupting the monitor's own sleep ends the
   * loop.
   */
  public void run() {
    if (debug)
      System.out.println ("Resource thread monitor launched...");

    while (server.isRunning()) {
      TaskEntry entry = monitored.getCurrentTask ();

      System.out.println ("Checking up on event thread: " + (entry == null ? "<none>" : String.valueOf (entry.task)));

      // A value of 0 means no cycle is in progress. Otherwise it is the cycle start time in
      // milliseconds.
      long t = monitored.getCycleTime ();

      if (debug && t != 0)
        System.out.println ("Resource thread has been operating in " + (System.currentTimeMillis () - t) + " milli seconds");


      // A thread counts as stuck after stuckTimeoutMs. The warning repeats on every pass while it
      // stays stuck.
      if (t != 0 && (t + stuckTimeoutMs < System.currentTimeMillis())) {
        String problem = "WARNING: A critical thread seems to be stuck. This happens if user code hogs an important resource and then goes into an infinite loop or similar.\n";

        // Try to find the task that has problems
        //
        TaskEntry entry2 = monitored.getCurrentTask ();
        if (entry2 != null) {
          problem += "The task that is stuck is: " + (entry2.task == null ? "<unknown>" : entry2.task.toString ()); 
        }

        // Try to give some more details and interrupt the thread
        //
        ApplicationServerThread thread = (ApplicationServerThread) monitored.getThread ();

        if (thread.sendQueue != null ||
            thread.threadState.transactionContext != null)
          problem += thread.threadState.describeWaits () + '\n';

        try {
          if (thread.threadState.contextContainer != null)
            problem += "The context of the action is '" + thread.threadState.contextContainer + "' in application '" + thread.threadState.contextContainer.getTransactionConfig().getName2() + '\'';
        } catch (NamingException e) {}

        problem += "Attempting to interrupt thread\n";
        problem += "Advice: If a debug environment is accessible (JDB or an IDE debugger or similar) " +
            "then it is often useful to reproduce the problem inside that environment. " +
            "The name of the thread to look for is: '" + thread.getName() + "'\n";

        // The thread is interrupted before the report is printed and logged.
        thread.interrupt ();

        System.err.println (problem);
        server.log (problem);
      }

      try {
        Thread.sleep (5000);
      } catch (InterruptedException e) {break;}
    }
  }

  private final void initDefaults () {
    // The default timeout is 120000 ms, which is two minutes.
    stuckTimeoutMs = 1000 * 120;
    this.debug = SystemProperties.getBooleanProperty("thread.monitor.debug", false);
  }

  public ThreadMonitor(ApplicationServer server, TaskManager watch) {
    initDefaults ();
    this.server = server;
    this.monitored = watch;
  }
}
