/*
 * Base class for network services: it holds the service config, the logger and the user manager,
 * and it can open server sockets. init2 must run first, because it stores the config, takes the
 * logger from it and then calls onStart, which logs the start message. Until a logger is set,
 * every log call is dropped. initUserManagers builds a chain of user managers from the config.
 * createServerSocket2 keeps one factory instance per factory class name in a static map that all
 * instances share.
 */
package com.dorbevel;

import com.dorbevel.security.UserManager;
import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;
import com.dorbevel.util.MemoryLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ServerSocketFactory;

public class NetworkServiceBase implements Marker
{
  protected ServerConfig serviceConfig;
  public Logger logger;

  protected UserManager userManager;
  public long timestamp;

  /**
   * Collects events for getLogEvents, but it only receives them when init2 finds a
   * CollectionLogger and adds it to that logger.
   */
  protected MemoryLogger memoryLogger = new MemoryLogger();

  /**
   * Does nothing when logger is null, so messages logged before init2 are lost.
   */
  public void log(LogEvent event) {
    if(logger != null)
      logger.log(event);
  }

  public void log(String msg) {
    if(logger != null)
      logger.log(new LogEvent(msg));
  }

  /**
   * With reason "x", the message is "Stopped (x)" here, or "1.6.0 Stopped (x)" when a subclass
   * returns "1.6.0" from getVersion.
   */
  protected void logStopped(String reason) {
    String version = getVersion();
    log((version == null ? "" : version + " ") +
      "Stopped" +
      (reason == null ? "" : " ("+reason+")"));
  }

  public void log(String msg, Throwable t) {
    if(logger != null)
      logger.log(new LogEvent(msg, t));
  }

  /**
   * logger is assigned before onStart so that the "Started" message reaches it; userManager is
   * reset so a later initUserManagers starts its chain from whatever the caller sets next.
   */
  public void init2(ServerConfig config) {
    serviceConfig = config;

    logger = config.getLogger();
    if(logger instanceof CollectionLogger)
      ((CollectionLogger)logger).addLogger(memoryLogger);

    userManager = null;

    onStart();
  }

  protected Class loadClass(String name) throws ClassNotFoundException {
    return Class.forName(name);
  }

  public void shutdown(String reason) {
    shutdown(reason, true);
  }

  /**
   * The base class only logs here; subclasses release their own resources.
   */
  public void shutdown(String reason, boolean log) {
    if(log)
      logStopped(reason);
  }

  public ServerConfig getConfig()
  {
    return serviceConfig;
  }

  protected String getVersion()
  {
    return null;
  }

  protected void logStarted() {
    String version = getVersion();
    log((version == null ? "" : version + " ") +
      "Started");
  }

  /**
   * Instantiates the configured user managers in order; each one gets the
   * previously created manager as its parent.
   */
  public void initUserManagers() throws InstantiationException {
    // If userManager is already set, the first configured manager gets it as its parent. With
    // definitions A then B, B's parent is A and userManager ends as B.
    List m = serviceConfig.getResourceAdapters();
    if(!m.isEmpty()) {
      UserManagerDef d;
      String name;
      for(Iterator i = m.iterator(); i.hasNext(); ) {
        d = (UserManagerDef)i.next();
        name = d.getName3();

        try {
          Class c = loadClass(name);

          // Requires a public no-argument constructor; a missing class, access error or any other
          // throwable becomes an InstantiationException that names the class.
          UserManager u = (UserManager)c.newInstance();
          if(userManager != null)
            u.setParent(userManager);

          // init runs before the assignment, so a manager that fails in init never replaces the
          // current userManager.
          u.init(d.getProperties());
          userManager = u;
        }
        catch(ClassNotFoundException e) {
          throw new InstantiationException("UserManager class '"+name+"' not found");
        }
        catch(IllegalAccessException e) {
          throw new InstantiationException("UserManager class '"+name+"' wasnt public");
        }
        catch(InstantiationException e) {
          throw new InstantiationException("Error initializing userManager '"+name+"': "+e.getMessage());
        }
        catch(Throwable e) {
          throw new InstantiationException("Error initializing userManager '"+name+"': "+e.getClass().getName()+" ("+e.getMessage()+")");
        }
      }
    }
  }

  protected void onStart() {
    logStarted();
  }

  /**
   * Before a config is set, the object's toString serves as the name.
   */
  public String getName2() {
    if(serviceConfig != null)
      return serviceConfig.getName3();
    else {
      return toString();
    }
  }

  public LogEvent[] getLogEvents() {
    return memoryLogger.getEvents();
  }

  /**
   * Lazily created on the first call that names a factory, and keyed by factory class name.
   */
  private static Map serverSocketFactories;
  public static ServerSocket createServerSocket2(int port, int backlog,
    InetAddress addr, ClassLoader loader, String socketFactory)
    throws InstantiationException, IOException
  {
    // With no factory class named, a plain ServerSocket is bound to addr with the given backlog.
    if(socketFactory == null) {
      return new ServerSocket(port, backlog, addr);
    }
    else {
      if(serverSocketFactories == null) {
        serverSocketFactories = new HashMap();
      }

      // Each factory class is loaded, initialized and instantiated through loader only once; later
      // calls reuse that instance even when they pass a different loader.
      if(!serverSocketFactories.containsKey(socketFactory)) {
        try {
          Class c = Class.forName(socketFactory, true, loader);
          serverSocketFactories.put(socketFactory, (ServerSocketFactory)c.newInstance());
        }
        catch(ClassNotFoundException e) {
          throw new InstantiationException("ServerSocketFactory class '"+socketFactory+"' not found");
        }
        catch(IllegalAccessException e) {
          throw new InstantiationException("ServerSocketFactory class '"+socketFactory+"'"+
                  " wasnt public");
        }
        catch(InstantiationException e) {
          throw new InstantiationException("Error initializing ServerSocketFactory "+
                  "'"+socketFactory+"': "+e.getMessage());
        }
        catch(Throwable e) {
          throw new InstantiationException("Error initializing ServerSocketFactory "+
                  "'"+socketFactory+"': "+e.getClass().getName()+" ("+e.getMessage()+")");
        }
      }

      return ((ServerSocketFactory)serverSocketFactories.get(socketFactory)).
              createServerSocket(port, backlog, addr);
    }
  }

  /**
   * Writes to the logger if one is set, and to standard output in every case.
   */
  public void logAndPrint(String message) {
    log(message);
    System.out.println(message);
  }
}
