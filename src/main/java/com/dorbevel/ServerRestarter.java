/*
 * Runnable that shuts down an application server under a given name, then, as configured, exits
 * the JVM or starts a new server with settings taken from the old one. A shutdown hook, if one was
 * set, is removed after shutdown so it does not run at JVM exit. A failure to create the new
 * server is printed to standard error.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.rmi.RMIInitialContextFactory;

public class ServerRestarter
  implements Runnable
{
  protected ApplicationServer server;
  protected boolean restart;
  protected Thread shutdownHook;
  protected String name;
  protected boolean exitOnFinish;

  public void run()
  {
    this.server.shutdown(this.name);

    if (this.shutdownHook != null) {
      try {
        removeShutdownHook2();
      }
      catch (Throwable ignored) {
      }
    }
    // Exit takes precedence over restart, so with exitOnFinish set the restart steps are never
    // reached.
    if (this.exitOnFinish) {
      System.exit(0);
    }

    if (!this.restart) {
      return;
    }
    this.server.cleanup();

    // Settings are read from the old server before its reference is cleared.
    boolean ssl = this.server.verbose;
    int port = this.server.getPort();

    ApplicationDescriptor desc = this.server.getConfig();

    this.server = null;

    try
    {
      RMIInitialContextFactory.clearContexts();

      ApplicationServer server = new ApplicationServer(ssl, port);

      server.setConfig(desc);
    }
    catch (InstantiationException ex)
    {
      System.err.println(new StringBuffer().append("Error restarting server: ").append(ex.getMessage()).toString());
    }
  }

  public void setShutdownHook(Thread nick)
  {
    this.shutdownHook = nick;
  }

  protected void removeShutdownHook2() {
    try {
      Runtime.getRuntime().removeShutdownHook(this.shutdownHook);
    } catch (Throwable ignored) {
    }
  }

  /**
   * This constructor leaves restart and exitOnFinish false, so run only shuts the server down and
   * removes the hook; unlike the other constructor, it does not check for a null server.
   */
  public ServerRestarter(ApplicationServer server, String name)
  {
    this.server = server;
    this.name = name;
  }

  public ServerRestarter(ApplicationServer server, boolean restart, boolean exitOnFinish, String name)
  {
    this.server = server;
    this.restart = restart;
    this.exitOnFinish = exitOnFinish;
    this.name = name;

    if (server == null)
      throw new NullPointerException("server was null");
  }
}
