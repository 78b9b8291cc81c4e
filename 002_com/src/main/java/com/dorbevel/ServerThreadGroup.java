/*
 * Thread group whose handler for uncaught exceptions prints the stack trace and logs the error
 * through the owning server when one is set. Then, if the fatal.error.exit system property is
 * true, it exits the JVM with status 1.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServer;

public class ServerThreadGroup extends ThreadGroup {

  public ApplicationServer server;

  public ServerThreadGroup(String name, ApplicationServer server) {
    super(name);
    this.server = server;
  }


  public void uncaughtException(Thread thr, Throwable thrown) {
    try {
      thrown.printStackTrace();
      NetworkServiceBase http = server;

      if (http != null)
        http.log("Internal server error", thrown);
    } finally {
      // Placed in finally so the exit check runs even if logging throws. A ThreadDeath raised here
      // is swallowed without printing.
      try {
        if (SystemProperties.getBooleanProperty("fatal.error.exit", false))
          System.exit(1);
      } catch (Throwable thr2) {
        if (!(thr2 instanceof ThreadDeath))
          thr2.printStackTrace();
      }
    }
  }
}
