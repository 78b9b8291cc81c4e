package com.dorbevel;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.rmi.RMIInitialContextFactory;

/**
 * A shutdown handler that is responsible for tearing down an application
 * service.
 *
 */
public class ShutdownHandler
implements Runnable
{
  protected ApplicationServer server;
  protected boolean restart;
  protected Thread shutdownHook;
  protected String reason;
  protected boolean exit;
  
  protected void removeShutdownHook2()
  {
    try
    {
      Runtime.getRuntime().removeShutdownHook(shutdownHook);
    }
    catch( Throwable ignore )
    {
    }
  }
  
  /**
   * will call <tt>server.shutdown(reason)</tt> on <tt>server</tt>.
   */
  public ShutdownHandler( ApplicationServer server, String reason )
  {
    this.server = server;
    this.reason = reason;
  }
  
  /**
   * 
   * @param restart if true, the application service will be 
   * re-initialized after shutdown. 
   * 
   * @param exit if true, this will call exit on shutdown.
   * 
   */
  public ShutdownHandler( ApplicationServer server, boolean restart, boolean exit, String reason )
  {
    this.server = server;
    this.restart = restart;
    this.exit = exit;
    this.reason = reason;
    // The fields are assigned before this check, but a null server still prevents the handler from
    // being constructed.
    if( this.server == null )
    {
      throw new NullPointerException( "server was null" );
    }
  }
  
  public void setShutdownHook( Thread t )
  {
    this.shutdownHook = t;
  }
  
  public void run()
  {
    // The server shuts down first, then the hook is removed, then the handler exits or restarts.
    server.shutdown( reason );
    
    if( shutdownHook != null )
    {
      try
      {
        // Errors from removing the hook are ignored, for example when the VM is already shutting
        // down.
        removeShutdownHook2();
      }
      catch( Throwable ignore )
      {
      }
    }
    
    if( exit )
    {
      // With exit set, the VM stops here and the restart branch never runs.
      System.exit( 0 );
    }

    if( restart )
    {
      server.prepareRestart();
      // SSL flag, port and descriptor are captured before the old server is dropped, so the new
      // server reuses them.
      boolean s = server.settings.ssl;
      int port = server.getPort();
      ApplicationDescriptor desc = server.getDescriptor();
      server = null;
      
      try
      {
        // The RMI context factory is reset before the new server is built and configured.
        RMIInitialContextFactory.reset();
        new ApplicationServer( s, port ).configure( desc );
        
      }
      catch( InstantiationException e )
      {
        System.err.println( "Error restarting server: " + e.getMessage() );
      }
    }
  }
}
