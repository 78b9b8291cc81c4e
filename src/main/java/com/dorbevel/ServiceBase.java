package com.dorbevel;

import com.dorbevel.security.UserManager;
import com.dorbevel.UserManagerDef;
import com.dorbevel.util.LogEvent;
import com.dorbevel.util.MemoryLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ServerSocketFactory;

/**
* Base class for services: logging, user managers and server sockets.
*
*/
public class ServiceBase implements Marker3
{
  /**
   * Created on first use and keyed by class name. Each factory is built once and shared by all
   * later callers, even those passing a different loader.
   */
  private static Map socketFactories; // keeps all handled serverSocketFactories

/**
 * Returns a list of server events.
 */
  public LogEvent[] getLogEvents ()
  {
    // memoryLogger is created in the constructor, so this works before configure, but it only
    // collects entries when the configured logger is a CollectionLogger.
    return memoryLogger.getEvents ();
  }

/**
 * Configure the service using the descriptor
 */
  public void configure (ClusterNode config)
  {
    this.config = config;
    this.logger = config.getLogger();

    // also collect the logging entries in the memory logger
    if (this.logger instanceof CollectionLogger)
    {
      ((CollectionLogger)this.logger).addLogger(memoryLogger);
    }

    // Drops any earlier chain; initUserManagers rebuilds it from config.
    userManager = null;

    onStarted();
  }

  protected void onStarted ()
  {
    logStarted ();
  }

  protected void logStarted ()
  {
    // For example, prefix "HTTP" logs "HTTP Started", and a null prefix logs just "Started".
    String prefix = getLogPrefix ();

    log ((prefix == null ? "" : prefix + ' ') + "Started");
  }

  protected String getLogPrefix ()
  {
    return null;
  }

  protected void logStopped (String cause)
  {
    String prefix = getLogPrefix ();

    // For example, "HTTP Stopped (shutdown)"; a null cause leaves out the parentheses.
    log ((prefix == null ? "" : prefix + ' ')
         + "Stopped"
         + (cause==null ? "" : (" (" + cause + ')')));
  }

/**
 * Log a message to the associated logger
 */
  public void log (LogEvent event)
  {
    // Before configure the logger is null, so messages are silently dropped.
    if (logger != null)
    {
      logger.log(event);
    }
  }

  public void log (String message)
  {
    if (logger != null)
    {
      logger.log(new LogEvent (message));
    }
  }

  public void log (String message,Throwable ex)
  {
    if (logger != null)
    {
      logger.log(new LogEvent (message,ex));
    }
  }

/**
 * Return the name of this object
 */
  public String getName2 ()
  {
    // Before configure there is no config, so toString() serves as the name.
    if (config != null)
    {
      return config.getName();
    }
    else
    {
      return toString();
    }
  }

/**
 * Stops a running service
 */
  public void stop (String cause)
  {
    stop (cause,true);
  }

/**
 * stops service, do log "Stopped" in addition
 */
  public void stop (String cause, boolean logMessage)
  {
    // With logMessage false this base version does nothing.
    if (logMessage)
    {
      logStopped (cause);
    }
  }

/**
 * create usermanagers for this home
 */
  public void initUserManagers ()
    throws InstantiationException
  {
    // configure must have run first; config is dereferenced here. Every entry must be a
    // UserManagerDef.
    List list = config.getServices();

    if (!list.isEmpty ())
    {
      Iterator first = list.iterator ();
      UserManager lastMgr;
      UserManagerDef info;
      String className;

      while (first.hasNext())
      {
        info = (UserManagerDef)first.next();
        className = info.getName();

        try
        {
          lastMgr = (UserManager)(loadClass (className).newInstance());

          if (userManager != null)
          {
            // The parent is set before init, so init can already see the chain below it.
            lastMgr.setParent (userManager);
          }

          lastMgr.init (info.getProperties());

          // each new manager gets the previous one as its parent,
          // so the last one created becomes the head of the chain
          userManager = lastMgr;
        }
        catch (ClassNotFoundException ex)
        {
          // Any failure ends the loop with an InstantiationException; managers built before it
          // stay linked in userManager.
          throw new InstantiationException ("UserManager class '" + className + "' not found");
        }
        catch (IllegalAccessException ex)
        {
          throw new InstantiationException ("UserManager class '" + className + "' wasnt public");
        }
        catch (InstantiationException ex)
        {
          throw new InstantiationException ("Error initializing userManager '" + className + "': " + ex.getMessage());
        }
        catch (Throwable t)
        {
          throw new InstantiationException ("Error initializing userManager '" + className + "': " + t.getClass().getName() + " (" + t.getMessage() + ')');
        }
      }
    }
  }

  protected Class loadClass (String name)
    throws ClassNotFoundException
  {
    // by default, resolve through the loader of this class
    return Class.forName (name);
  }

  public com.dorbevel.security.UserManager userManager;
  public com.dorbevel.util.Logger logger;
  public long startTime;

  protected ClusterNode config;

  public ClusterNode getConfig ()
  {
    return this.config;
  }

  /**
   * Opens a server socket. The factoryName is either null (plainly use
   * ServerSocket) or the class name of a ServerSocketFactory, which is
   * created once and then reused.
   */
   public static ServerSocket createServerSocket2
        ( int port
        , int backlog
        , InetAddress bindAddress
        , ClassLoader loader
        , String factoryName
        )
   throws InstantiationException, IOException
   {
     ServerSocket retValue = null;

     // A null factoryName means a plain ServerSocket and skips the factory cache.
     if (factoryName == null)
     {
        retValue = new ServerSocket (port,backlog,bindAddress);
     }
     else
     {
       // lazy creation of the factories Map
       if (socketFactories == null)
       {
         socketFactories = new HashMap();
       }

       if (!socketFactories.containsKey(factoryName))
       {
         try
         {
           // Loaded with the given loader and initialized; all failures below become an
           // InstantiationException naming the class.
           socketFactories.put(factoryName, (ServerSocketFactory) Class.forName(factoryName, true, loader).newInstance());
         }
         catch (ClassNotFoundException ex)
         {
           throw new InstantiationException ("ServerSocketFactory class '" + factoryName + "' not found");
         }
         catch (IllegalAccessException ex)
         {
           throw new InstantiationException ("ServerSocketFactory class '" + factoryName + "' wasnt public");
         }
         catch (InstantiationException ex)
         {
           throw new InstantiationException ("Error initializing ServerSocketFactory '" + factoryName + "': " + ex.getMessage());
         }
         catch (Throwable t)
         {
           StringBuffer sb = new StringBuffer();
           sb.append ("Error initializing ServerSocketFactory '")
             .append (factoryName)
             .append ("': ")
             .append (t.getClass().getName())
             .append (" (")
             .append(t.getMessage())
             .append(')');
           throw new InstantiationException (sb.toString());
         }
       }
       retValue = ((ServerSocketFactory) socketFactories.get(factoryName)).createServerSocket(port,backlog,bindAddress);
     }
     return retValue;
   }

  /**
   * Log a Message to startlog as well as to Console
   */
   public void logToConsole (String message)
   {
     log (message);
     // Printed even when no logger is configured.
     System.out.println (message);
   }

   private final void initMemoryLogger ()
   {
     memoryLogger = new MemoryLogger();
   }

    protected MemoryLogger memoryLogger;

    public ServiceBase ()
    {
      super();
      initMemoryLogger();
    }
}
