package com.dorbevel.server.rmi;

import com.dorbevel.AccessMaskList;
import com.dorbevel.ClusterNodeInfo;
import com.dorbevel.ClusterRmiService;
import com.dorbevel.FlatNamingContext;
import com.dorbevel.ObjectInfoFactory;
import com.dorbevel.RemoteObjectFactory;
import com.dorbevel.ReferenceResolver;
import com.dorbevel.RemoteObjectHandler;
import com.dorbevel.ReplacingObjectOutputStream;
import com.dorbevel.RmiConnection;
import com.dorbevel.RmiServerMaintenanceTask;
import com.dorbevel.ServerConfig;
import com.dorbevel.ServiceBase;
import com.dorbevel.SocketConnection;
import com.dorbevel.SystemProperties;
import com.dorbevel.TaskManager;
import com.dorbevel.ThreadPool;
import com.dorbevel.TunnelConnection;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.ApplicationServer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.AlreadyBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.NamingException;
import javax.naming.NotContextException;

/**
 * RMI server: accepts client connections, keeps the connections to remote
 * servers and the naming contexts by domain.
 */
public class RMIServer extends ServiceBase implements Runnable
{
  /*************************************************************************

  CONSTANTS

  *************************************************************************/

  public static final boolean        debug    = SystemProperties.getBooleanProperty ("rmi.debug", false);
  /**
   * Applied to every socket accepted in run().
   */
  public static final boolean        tcpNoDelay = SystemProperties.getBooleanProperty ("rmi.tcp.nodelay", false);
  public static final Class          remoteArrayClass;
  public static final Class          clusterOnlyArrayClass;
  public static final Class          dorbevelRemoteArrayClass;
  public static final Class          objectArrayClass;

  /**
   * Set by every constructor, so the most recently built server is the instance.
   */
  private static RMIServer           instance;
  /*************************************************************************

  INSTANCE VARIABLES

  *************************************************************************/

  public int                         generation;
  /** The id given to the next object exported over a connection. */
  public long                        accessCounter;

  private boolean                    stopRequested;
  /** Threads in the accept loop; stop waits for them, so that the port is free once it returns. */
  private final AtomicInteger        acceptLoops = new AtomicInteger ();


  public RemoteObjectFactory []         objectMatchers;

  /**
   * The ClusterNodeInfo for this RMIServer.
   */
  public ClusterNodeInfo             config;

  protected RmiServerMaintenanceTask listener;

  /**
   * The address to listen on.
   */
  InetAddress address;

  /**
   * The port number to listen on.
   */
  int port;

  /**
   * The application server that this RMI server belongs to.
   */
  public ApplicationServer applicationServer;

  /**
   * The classloader for this server.
   */
  protected ClassLoader classLoader;

  /**
   * Our server socket. We listen for incoming client connections.
   */
  protected ServerSocket serverSocket;

  /**
   * Flag set when the server socket thread is running ...
   */
  protected volatile boolean running;

  /**
   * All connections of this server.
   */
  protected List connections;

  /**
   * The connections to remote servers. Lookups, binds and unbinds are
   * passed on to these.
   */
  protected List remoteConnections;
  protected List allConnections;
  protected AccessMaskList accessControl;

  public long timeout;

  /**
   * Our cluster handler, registered with the cluster node as "rmi".
   */
  public ClusterRmiService clusterHandler;

  /**
   * The context for requests without a domain.
   */
  public RMIContext rootContext;

  /**
   * The contexts of this server by domain name.
   */
  protected Map contexts;
  protected RMIContext contextArray [];

  protected TaskManager dispatcher;
  protected ThreadPool taskLauncher;
  public static Class remoteArrayCache;
  public static Class clusterOnlyArrayCache;
  public static Class dorbevelRemoteArrayCache;
  public static Class objectArrayCache;



  /**
   * Must run before anything else in the constructor, because the listener and the lists depend on
   * these fields. The timeout starts at 300.
   */
  private final void initMemoryLogger () 
  {
    generation = 0;
    running = true;
    connections = new ArrayList();
    remoteConnections = new ArrayList();
    allConnections = new ArrayList();
    timeout = 5*60;
    contexts = new HashMap();
  }

  // The classes are loaded through their array classes and cached.
  static
  {
    // The cache fields have no initializer, so each branch always loads. Because wantArray is
    // false, each constant holds the element class: "[Ljava.rmi.Remote;" yields java.rmi.Remote.
    Class c = remoteArrayCache;
    if (c == null)
    {
      c = loadClass ("[Ljava.rmi.Remote;", false);
      remoteArrayCache = c;
    }
    remoteArrayClass = c;
    Class c1 = clusterOnlyArrayCache;
    if (c1 == null)
    {
      c1 = loadClass("[Lcom.dorbevel.server.rmi.ClusterOnly;", false);
      clusterOnlyArrayCache = c1;
    }
    clusterOnlyArrayClass = c1;
    Class c2 = dorbevelRemoteArrayCache;
    if (c2 == null)
    {
      c2 = loadClass("[Lcom.dorbevel.server.rmi.DorbevelRemote;", false);
      dorbevelRemoteArrayCache = c2;
    }
    dorbevelRemoteArrayClass = c2;
    Class c3 = objectArrayCache;
    if (c3 == null)
    {
      c3 = loadClass ("[Ljava.lang.Object;", false);
      objectArrayCache = c3;
    }
    objectArrayClass = c3;
  }


  /**
   * Lazily creates a stand-alone server when none exists.
   */
  public static synchronized RMIServer getInstance ()
  {
    if (instance == null) instance = new RMIServer ((ApplicationServer)null);
    return instance;
  }

  /**
   * Clears only if the given server is still current, so stopping an older server never drops a
   * newer one.
   */
  static synchronized void clearInstance (RMIServer server)
  {
    if (instance == server)
      instance = null;
  }

  static synchronized void setInstance (RMIServer server)
  {
    instance = server;
  }
  /*************************************************************************

  CONSTRUCTORS

  *************************************************************************/

  /**
   * Creates a new rmi server and attaches it to the given application
   * server. If server is null, the RMIServer runs stand-alone with its
   * own task manager and thread pool.
   *
   * @param server the application server we should attach to
   */

  public RMIServer (ApplicationServer server)
  {
    initMemoryLogger ();
    applicationServer = server;
    initMatchers ();
    listener = new RmiServerMaintenanceTask (this);
    if (applicationServer != null)
      applicationServer.getTaskManager ().addTask (listener);
    else
    {
      // The stand-alone pool is created in the caller's thread group.
      taskLauncher = new ThreadPool (Thread.currentThread ().getThreadGroup (), true);
      dispatcher = new TaskManager (taskLauncher);
      dispatcher.addTask (listener);
      dispatcher.start ();
    }

    if (server != null)
      classLoader = server.getLibLoader ();
    else
      classLoader = getClass ().getClassLoader ();
    setInstance (this);
  }

  /*************************************************************************

  PUBLIC METHODS

  *************************************************************************/


  /**
   * Configures this server from the given cluster node settings: connects
   * to the members, opens the server socket and launches the accept thread.
   *
   * @param clusterInfo the settings of this cluster node
   * @exception InstantiationException when the server socket could not
   *            be opened
   */
  public void configure (ClusterNodeInfo clusterInfo) throws InstantiationException
  {
    this.config = clusterInfo;
    super.configure (clusterInfo);
    port = clusterInfo.getPort ();
    address = clusterInfo.getAddress ();
    // Connections to this server's own address and port are skipped by createConnection. Each
    // member description must resolve to a context, since createConnection rejects null.
    List remotes = clusterInfo.getMembers ();
    for (int i = 0; i < remotes.size (); ++i)
    {
      ServerConfig s = (ServerConfig) remotes.get (i);
      createConnection (
          s.address,
          s.port,
          s.username,
          s.password,
          getContext (s.description, null, (FlatNamingContext)null, false, false),
          false,
          s.httpPath,
          s.secure);
    }
    accessControl = clusterInfo.getStatus ();

    // Only reapply the socket if it has changed ...
    if (   serverSocket != null
        && (   port != serverSocket.getLocalPort ()
            || ! address.equals (serverSocket.getInetAddress ())))
    {
      try
      {
        serverSocket.close ();
      }
      catch (IOException e)
      {}
      serverSocket = null;
    }

    try
    {
      if (serverSocket == null)
      {
        // Backlog 30. configure requires a non-null applicationServer here and below.
        serverSocket = ServiceBase.createServerSocket2 (
          clusterInfo.getPort (),
          30,
          clusterInfo.getAddress (),
          applicationServer.getLibLoader (),
          clusterInfo.getDomain ()
        );
      }
    }
    catch (java.io.IOException e)
    {
      throw new InstantiationException ("IO Error: " + e.getMessage ());
    }
    userManager = clusterInfo.getUserManager ();
    initUserManagers ();
    applicationServer.getThreadPool ().launch (this);
  }

  public void registerClusterHandler () throws InstantiationException
  {
    // The handler is created only for the local node and only once.
    if (config.isLocal ())
    {
      if ((clusterHandler == null) && (applicationServer != null))
      {
        clusterHandler = new ClusterRmiService (
          this,
          config.getTimestamp ());
        applicationServer.getClusterNode (
          config.getAddress2 (),
          config.getPort2 (),
          config.getTimestamp ()).addService ("rmi", clusterHandler);
      }
    }
  }

  public ClusterRmiService getClusterHandler ()
  {
    return clusterHandler;
  }

  /**
   * Waits until the application server has started, then accepts
   * connections on the server socket until the server is stopped.
   */
  public void run ()
  {
    // The accept loop begins only after signalStop or stop wakes this thread. If the application
    // server is not started yet, the thread ends without accepting.
    synchronized (this)
    {
      try
      {
        while (!stopRequested && running)
        {
          ApplicationServer local = applicationServer;
          if (local != null && !local.isStarted())
            return ;
          this.wait ();
        }
      }
      catch (InterruptedException e)
      {
        return;
      }
      ApplicationServer local = applicationServer;
      if (local != null && local.isStarted())
        local.getDefaultApplication ().getNamingContext ().attachRmiContext (getContext (null, null, local.getDefaultApplication ().getNamingContext (), true, false));
      acceptLoops.incrementAndGet ();
    }

    // Per-connection I/O and naming failures are dropped and the loop goes on. stop clears running
    // and closes the socket to end it.
    try
    {
    while (running)
    {
      Socket socket = null;

      try
      {
        socket = serverSocket.accept ();
        if (tcpNoDelay)
        	socket.setTcpNoDelay (true);
        acceptConnection (new SocketConnection (socket), true);
      }
      catch (IOException ignore)
      {
        closeSocket (socket);
      }
      catch (NamingException ignore)
      {
        closeSocket (socket);
      }
    }
    }
    finally
    {
      acceptLoops.decrementAndGet ();
    }
  }

  private static void closeSocket (Socket socket)
  {
    try
    {
      if (socket != null)
        socket.close ();
    }
    catch (IOException e)
    {
    }
  }

  public void acceptConnection (TunnelConnection connection, boolean remoteSide) throws IOException, NamingException
  {
    // A refused address is never added to the connection lists.
    if ((accessControl != null) &&
      !accessControl.isAddressAllowed (connection.getAddress ()))
    {
      try
      {
        ObjectOutputStream out = new ReplacingObjectOutputStream (connection.getOutputStream ());
        // status sent to a refused address
        out.writeInt (20);
        out.close ();
      }
      finally
      {
        connection.close ();
      }
    }
    else
    {
      // Validation stays on when no config is set.
      boolean validate = true;
      if (config != null)
        validate = !config.isAlive ();
      RmiConnection rmiConnection =  new RmiConnection (this, connection, remoteSide, validate);
      // The two lists are locked one at a time, never nested.
      synchronized (allConnections)
      {
        allConnections.add (rmiConnection);
      }
      synchronized (connections)
      {
        connections.add (rmiConnection);
      }
    }
  }

  /**
   * Meant only for stand-alone clients; the new credentials go to every open connection.
   */
  public void setClientUser (String name, String password) throws RemoteException
  {
    if (applicationServer != null)
      throw new IllegalStateException ("Cannot set client user inside a server environment");
    synchronized (connections)
    {
      Iterator iterator = connections.iterator ();
      while (iterator.hasNext ())
      {
        RmiConnection connection = (RmiConnection) iterator.next ();
        connection.setCredentials (name, password);
      }
    }
  }

  public synchronized void signalStop ()
  {
    stopRequested = true;
    this.notify ();
  }

  /**
   * Stops the server: disconnects all connections, closes the server socket
   * and shuts down the own task manager, if any.
   *
   * @param reason the reason why the server is stopping
   */
  public synchronized void stop (String reason)
  {
    if (debug)
      System.out.println ("RMIServer destroying: Connections: " + connections.size () + ", remote connections: " + remoteConnections.size ());
    if (applicationServer != null)
    {
      if (listener != null)
      {
        applicationServer.getTaskManager ().removeTask (listener);
        listener = null;
      }
    }
    // Wakes run() if it is still waiting.
    running = false;
    notify ();

    synchronized (connections)
    {
      try
      {
        // A copy, as each disconnect removes its connection from the list.
        Iterator i = new ArrayList (connections).iterator ();
        while (i.hasNext ())
        {
          RmiConnection connection = (RmiConnection) i.next ();
          // The lists are cleared in finally, so they end empty even when a disconnect throws.
          connection.disconnect ("Server shutdown", false, false);
        }
      }
      finally
      {
        connections.clear ();
      }
    }

    synchronized (remoteConnections)
    {
      try
      {
        Iterator i = remoteConnections.iterator ();
        while (i.hasNext ())
        {
          RmiConnection connection = (RmiConnection) i.next ();
          connection.disconnect ("Server shutdown", false, true);
        }
      }
      finally
      {
        remoteConnections.clear ();
      }
    }

    if (serverSocket != null)
    {
      try
      {
        // Closing the socket makes the blocked accept() in run() return; the port is free once it has.
        // At most 5 seconds, as a connection being accepted may hold the loop. The lock is kept:
        // getContext, taken by another thread, would wait for the shutdown's application server lock.
        serverSocket.close ();
        for (int i = 0; i < 500 && acceptLoops.get () > 0; i++)
          Thread.sleep (10);
      }
      catch (IOException e)
      {}
      catch (InterruptedException e)
      {}
    }

    if (dispatcher != null)
    {
      dispatcher.stop ();
      taskLauncher.shutdown ();
    }

    super.stop (reason);

    // Done last, so getInstance does not hand out a half-stopped server.
    clearInstance (this);

    if (debug)
      System.out.println ("RMIServer destroyed");
  }

  /**
   * A copy of remoteConnections taken under its lock, so connections may be added or removed while
   * the remote calls of a walk run without the lock.
   */
  private Iterator remoteConnectionsCopy ()
  {
    synchronized (remoteConnections)
    {
      return new ArrayList (remoteConnections).iterator ();
    }
  }

  /**
   * Looks up the given object. The object is passed to the remote server(s)
   * and an attempt is made to resolve it. If it cannot be resolved, null
   * is returned.
   *
   * @param context the context to look up in
   * @param name the name to look up
   * @return the object, if found; null otherwise
   */
  public Object lookup (RMIContext context, String name)
                 throws RemoteException, NamingException
  {
    Exception ex = null;
    Iterator iterator = remoteConnectionsCopy ();

    // The first non-null result wins. An error is reported only when no server returned a value.
    while (iterator.hasNext ())
    {
      RmiConnection connection = (RmiConnection) iterator.next ();
      try
      {
        Object result = connection.lookup (context, name);
        if (result != null)
          return result;
      }
      catch (RemoteException e)
      {
        ex = e;
        // Try others first ...
      }
      catch (SecurityException e)
      {
        ex = e;
      }
      catch (ConnectException e)
      {
        ex = new OrionRemoteException ("Connection error connecting to " + connection.getAddress ().getHostName () + ':' + connection.getPort () + ": " + e.getMessage (), e);
      }
      catch (IOException e)
      {
        ex = new OrionRemoteException ("IO error: " + e, e);
      }
      catch (NamingException e)
      {
        ex = e;
      }
      catch (Throwable e)
      {
        ex = new OrionRemoteException ("Lookup error: " + e, e);
      }
    }
    // The last error wins
    if (ex instanceof RemoteException)
      throw (RemoteException) ex;
    else if (ex instanceof SecurityException)
      throw (SecurityException) ex;
    else if (ex instanceof NamingException)
      throw (NamingException) ex;
    return null;
  }

  /**
   * Lists a context at the first remote server.
   */
  public Object listNames (RMIContext context, String name, boolean bindings) throws IOException, NamingException, ClassNotFoundException
  {
    // Uses whichever connection is first in the current, shuffled order.
    if (! remoteConnections.isEmpty ())
    {
      RmiConnection connection = (RmiConnection)remoteConnections.iterator ().next ();
      return connection.listBindings (context, name, bindings);
    }
    else
      throw new NotContextException ("No such context");
  }

  /**
   * This method binds a name in the context of the remote server. It fails
   * if the name is already bound.
   *
   * @param context the context to bind in
   * @param name the name to bind object to
   * @param object the object we wish to bind
   * @param options the bind options
   */


  public void bind (RMIContext context, String name, Object object, int options)
             throws RemoteException, AlreadyBoundException, NamingException
  {
    // A name found at any remote server counts as already bound.
    Object foundObject = lookup (context, name);

    if (foundObject != null)
    {
      throw new AlreadyBoundException (
        "Error binding object at '" + name + "',"
        + " object already present, use rebind() instead");
    }

    rebind2 (context, name, object, options);
  }

  /*
   * Rebind the object
   */
  public void rebind2 (RMIContext context, String name, Object object, int options) 
              throws RemoteException, NamingException
  {
    // Arrays are accepted regardless of their element types.
    if (   !(object instanceof Remote) 
        && !(object instanceof Serializable)
        && !(object instanceof ReferenceResolver) 
        && !object.getClass ().isArray ())
    {
      throw new OrionRemoteException ("Values bound via RMI must implement Remote or Serializable");
    }

    try
    {
      // send to the cluster
      if ((options & 1) != 0)
      {
        if (clusterHandler != null)
        {
          clusterHandler.sendContextUpdate (context, name, object, options);
        }
      }

      // bind at the remote servers
      if ((options & 2) != 0)
      {
        Iterator iterator = remoteConnectionsCopy ();
        while (iterator.hasNext ())
        {
          RmiConnection connection = (RmiConnection) iterator.next ();
          try
          {
            // The resolved object replaces the variable, so later connections get the value
            // resolved by the first one.
            if (object instanceof ReferenceResolver)
              object = ((ReferenceResolver) object).resolve ();
            connection.bind (context, name, object);
          }
          catch (Throwable e)
          {
            // One failing server is reported and skipped, so the others still receive the bind.
            System.err.println ("Error binding to server: " + e.getClass ().getName () + ": " + e.getMessage ());
          }
        }
      }
    }
    catch (IOException e)
    {
      throw new OrionRemoteException ("IO Error: Error sending to cluster: " + e.getMessage (), e);
    }
  }

  /**
   * Unbind the object with this name.
   *
   * @param context the context to unbind from
   * @param name the name to unbind
   */

  protected void unbind (RMIContext context, String name) throws IOException, NamingException
  {
    Iterator iterator = remoteConnectionsCopy ();
    while (iterator.hasNext ())
    {
      RmiConnection connection = (RmiConnection) iterator.next ();
      // Only connections serving the context's domain get the unbind.
      if (connection.matchesDomain (context))
        connection.unbind (context, name);
    }
  }

  /*************************************************************************

  PRIVATE METHODS

  *************************************************************************/

  private final RmiConnection createConnection (
    InetAddress address,
    int port,
    String user,
    String pass,
    RMIContext domain,
    boolean localServer,
    String httpPath,
    boolean secure
  )
  {
    if (domain == null)
    {
      throw new NullPointerException ("domain was null");
    }
    // A connection to this server's own address and port is never created; null is returned
    // instead.
    if (! (address.equals (this.address) && port == this.port))
    {
      boolean validate = true;
      if (config != null)
        validate = !config.isAlive ();
      RmiConnection connection;
      connection = new RmiConnection (this,
                                      address, port,
                                      user, pass,
                                      domain, localServer, httpPath, secure, validate);
      if (!localServer)
      {
        synchronized (remoteConnections)
        {
          remoteConnections.add (connection);
          // Random mix up to spread the load ..
          Collections.shuffle (remoteConnections);
        }
      }

      synchronized (connections)
      {
        connections.add (connection);
        Collections.shuffle (connections);
      }
      return connection;
    }
    else
      return null;
  }

  public RmiConnection connectTo (InetAddress address, int port)
  {
    // localServer is true, so the connection is kept out of remoteConnections. config must already
    // be set.
    return getOrCreateConnection (address, port, config.getUsername (), config.getPassword (), rootContext, true, null, false);
  }

  public RmiConnection getOrCreateConnection (
                           InetAddress address,
                           int port,
                           String user,
                           String pass,
                           RMIContext domain,
                           boolean localServer,
                           String httpPath,
                           boolean secure
                         )
  {
    // An existing connection is reused when its domain is the root, null or the requested one.
    // This runs under the connections lock, and createConnection locks remoteConnections inside
    // it. Code must therefore never lock connections while holding remoteConnections.
    if (! (address.equals (this.address) && port == this.port))
    {
      synchronized (connections)
      {
        Iterator iterator = connections.iterator ();
        do
        {
          if (!iterator.hasNext ())
            return createConnection (address, port, user, pass, domain, localServer, httpPath, secure);
          RmiConnection connection = (RmiConnection) iterator.next ();
          if (   connection.getPort () == port
              && connection.getAddress ().equals (address)
              && (   (connection.domain == rootContext)
                  || (connection.domain == null)
                  || (connection.domain == domain)))
          {
            return connection;
          }
        }
        while (true);
      }
    }
    else
      return null;
  }

  public void removeConnection (RmiConnection connection)
  {
    synchronized (allConnections)
    {
      allConnections.remove (connection);
    }
    synchronized (connections)
    {
      connections.remove (connection);
    }
  }

  public UserManager getUserManager ()
  {
    return userManager;
  }

  /**
   * Takes an array descriptor. Without wantArray the element class is returned. A missing class
   * becomes a NoClassDefFoundError.
   */
  static Class loadClass (String prototypeClassName, boolean wantArray)
  {
    try
    {
      Class arrayClass = Class.forName (prototypeClassName);
      if (! wantArray)
      {
        arrayClass = arrayClass.getComponentType ();
      }
      return arrayClass;
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError (e.getMessage ());
    }
  }

  public void closeConnections ()
  {

    // Releases are flushed outside the lock, so slow connections do not block changes to the list.
    RmiConnection list [] = null;
    synchronized (connections)
    {
      if (!connections.isEmpty ())
        list = (RmiConnection []) connections.toArray (
          new RmiConnection [connections.size ()]);
    }
    if (list != null)
      for (int i = 0; i < list.length; ++i)
        list [i].flushReleases ();
  }

  public synchronized void removeContext (RMIContext context)
  {
    // A context with no application name is the root context.
    if (context.getApplicationName () == null)
      rootContext = null;
    else
      contexts.remove (context.getApplicationName ());
    // The array is rebuilt so attachConnection sees the current set of contexts without locking.
    contextArray = (RMIContext []) contexts.values ().toArray (new RMIContext [contexts.size ()]);
  }

  public void attachConnection (RmiConnection connection)
  {
    // Drops the bindings the connection made, from the root context and from every other context.
    if (rootContext != null)
      rootContext.removeBindingsFor (connection);
    if (contextArray != null)
    {
      for (int i = 0; i < contextArray.length; ++i)
        contextArray [i].removeBindingsFor (connection);
    }
  }


  public void writeContexts (DataOutputStream dataOut) throws IOException
  {
    // Format: for each context a true flag, its name ("" for the root) and its bindings, with the
    // root first; a false flag ends the list. rootContext must be set.
    dataOut.writeBoolean (true);
    dataOut.writeUTF ("");
    rootContext.writeBindings (dataOut);

    Iterator iterator = contexts.values ().iterator ();
    while (iterator.hasNext ())
    {
      dataOut.writeBoolean (true);
      RMIContext context = (RMIContext) iterator.next ();
      dataOut.writeUTF (context.getApplicationName ());
      context.writeBindings (dataOut);
    }
    dataOut.writeBoolean (false);
  }

  public ApplicationServer getApplicationServer ()
  {
    return applicationServer;
  }

  public synchronized RMIContext getContext (String name, Map options, FlatNamingContext context, boolean create, boolean clustered)
  {
    // The root context is created on first use with that call's clustered flag. Options and
    // clustered apply only when a context is created; later calls get the cached one.
    if (rootContext == null)
     rootContext = new RMIContext (this, null, null, clustered);

    try
    {
      // null, "" and the default application name all map to the root context.
      if ((name == null) || name.equals ("") ||
          (   (applicationServer != null)
           && (applicationServer.getConfig ().getWebApplication ().getName ().equals (name))))
      {
        return rootContext;
      }
    }
    catch (InstantiationException e)
    {
    }

    RMIContext domain = (RMIContext) contexts.get (name);

    if (domain != null)
      return domain;
    else
    {
      domain = new RMIContext (this, name, options, clustered);
      if (applicationServer != null)
      {
        // With an application server, a new context is kept only for an existing application or
        // when create is set. A failed check counts as no application.
        try
        {
          boolean haveApp = applicationServer.hasApplication (name);
          if (! (create || haveApp))
            return null;
        }
        catch (InstantiationException e)
        {
          if (! create)
            return null;
        }
      }
      contexts.put (name, domain);
      contextArray = (RMIContext []) contexts.values ().toArray (new RMIContext [contexts.size ()]);
      return domain;
    }
  }

  public void writeBinding (DataOutputStream dataOut, String name, Object object, int options) throws IOException, NamingException
  {
    // Tag byte 2, then the name, then the object as written by writeObject.
    dataOut.write (2);
    dataOut.writeUTF (name);
    writeObject (dataOut, object, options);
  }

  public void writeObject (DataOutputStream dataOut, Object object, int options) throws IOException, NamingException
  {
    // The options value comes first, then a length-prefixed payload. An object that is none of the
    // handled types writes only the options.
    dataOut.writeInt (options);
    if ((object instanceof Remote) ||
        (object instanceof ReferenceResolver))
    {
      // Only the address and port of the server holding the object are sent
      dataOut.writeInt (ClusterRmiService.altSerializationHeader.length + 8);
      dataOut.write (ClusterRmiService.altSerializationHeader);
      if (object instanceof DorbevelRemote)
      {
        RemoteObjectHandler handler = ((DorbevelRemote) object).getRemoteObjectRef ();
        dataOut.write (handler.remoteAddress.getAddress ());
        dataOut.writeInt (handler.remotePort);
      }
      else
      {
        // Send the remote address and port of the RMIServer to make it belong to us
        dataOut.write (address.getAddress ());
        dataOut.writeInt (port);
      }
    }
    else if (object instanceof byte[])
    {
      // A byte array is taken as already serialized and sent unchanged.
      byte alreadySerialized [] = (byte []) object;
      dataOut.writeInt (alreadySerialized.length);
      dataOut.write (alreadySerialized, 0, alreadySerialized.length);
    }
    else if ((object instanceof Serializable)
              || (object instanceof ReferenceResolver))
    {
      byte alreadySerialized [] = ClusterRmiService.serialize (object);
      dataOut.writeInt (alreadySerialized.length);
      dataOut.write (alreadySerialized);
    }
  }


  public RemoteObjectFactory findMatcher (ObjectInfo info)
  {
    // The first factory that matches wins, so the order of objectMatchers matters.
    if (objectMatchers == null)
      return null;
    for (int i = 0; i < objectMatchers.length; ++i)
    {
      if (objectMatchers [i].isRemote (info))
        return objectMatchers [i];
    }
    return null;
  }

  public RemoteObjectFactory findMatcher (Class type)
  {
    if (objectMatchers == null)
      return null;
    for (int i = 0; i < objectMatchers.length; ++i)
    {
      if (objectMatchers [i].isRemote (type))
        return objectMatchers [i];
    }
    return null;
  }

  /**
   * Shuffles the remote connections until another one comes first.
   */
  public void rotateRemoteConnections ()
  {
    if (remoteConnections != null)
    {
      synchronized (remoteConnections)
      {
        // With two or more connections, the list is reshuffled until a different connection is
        // first. Zero or one connection leaves it unchanged.
        if (remoteConnections.size () > 1)
        {
          Object first = remoteConnections.get (0);
          do
          {
            Collections.shuffle (remoteConnections);
          }
          while (remoteConnections.get (0) == first);
        }
      }
    }
  }

  protected void initMatchers ()
  {
    objectMatchers = new RemoteObjectFactory [1];
    objectMatchers [0] = new ObjectInfoFactory ();
  }

  public ClusterNodeInfo getConfig4 ()
  {
    return config;
  }

  protected String getLogPrefix ()
  {
    return "2.0.7";
  }

  public List getActiveConnections ()
  {
    synchronized (allConnections)
    {
      // A copy, so callers can iterate without holding the lock.
      return new ArrayList (allConnections);
    }
  }

  public ThreadPool getTaskLauncher ()
  {
    if (applicationServer == null)
      return taskLauncher;
    else
      return applicationServer.getThreadPool ();
  }
}
