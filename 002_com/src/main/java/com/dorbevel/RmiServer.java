/*
 * RMI-style server that accepts inbound socket connections and keeps outbound connections to peer
 * servers, grouped under a default context and named contexts. The constructor registers a
 * PollTask either with the application server's task manager or with its own thread pool, and
 * becomes the singleton. init connects to configured peers, opens the server socket, sets up user
 * managers and launches run, which waits for notification, installs the default naming context and
 * then accepts sockets until shutdown. Lookups and binds go through the outbound connections in
 * activeConnections. Each connection list is locked on itself, while contexts and defaultContext
 * change under the server's own monitor.
 */
package com.dorbevel;

import com.dorbevel.security.UserManager;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.rmi.DorbevelRemote;
import com.dorbevel.server.rmi.ObjectInfo;
import com.dorbevel.server.rmi.OrionRemoteException;
import com.dorbevel.server.rmi.RMIContext;
import com.dorbevel.util.ThreadPool;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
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

import javax.naming.NamingException;
import javax.naming.NotContextException;

public class RmiServer
        extends NetworkServiceBase implements Runnable
{
  /**
   * Set by every constructor and cleared by shutdown only if it still refers to the server being
   * shut down.
   */
  private static RmiServer instance;

  /**
   * Read once at class initialization from the "rmi.debug" system property, defaulting to false.
   */
  public final static boolean debug = SystemProperties.getBooleanProperty (
          "rmi.debug",
          false
  );

  private static Class remoteClassCache;
  private static Class clusterOnlyClassCache;
  private static Class dorbevelRemoteClassCache;
  private static Class objectClassCache;

  /**
   * The caches are still null during static initialization, so each constant is loaded through
   * classForName; a missing class fails class initialization with NoClassDefFoundError.
   */
  public static final Class remoteClass =
          remoteClassCache != null ? remoteClassCache : (remoteClassCache = RmiServer.classForName (
                  "java.rmi.Remote"
          ));
  public static final Class clusterOnlyClass =
          clusterOnlyClassCache != null ? clusterOnlyClassCache : (clusterOnlyClassCache = RmiServer.classForName (
                  "com.dorbevel.server.rmi.ClusterOnly"
          ));
  public static final Class dorbevelRemoteClass =
          dorbevelRemoteClassCache != null ? dorbevelRemoteClassCache : (dorbevelRemoteClassCache = RmiServer.classForName (
                  "com.dorbevel.server.rmi.DorbevelRemote"
          ));
  public static final Class objectClass =
          objectClassCache != null ? objectClassCache : (objectClassCache = RmiServer.classForName (
                  "java.lang.Object"
          ));

  protected int pendingCount = 0;
  /**
   * Set by stop; it ends only the waiting phase of run, not the accept loop.
   */
  private boolean stopRequested;

  /**
   * Searched in array order by findHandler; initDefaultHandlers installs one entry.
   */
  public RemoteObjectHandler2 remoteObjectHandlers[];

  /**
   * Hides the base field of type ServerConfig; init sets this field directly and the base field
   * through init2.
   */
  public ServerInfo serviceConfig;

  protected PollTask listener;
  public InetAddress bindAddress;
  public int port;

  public ApplicationServer applicationServer;
  protected ClassLoader classLoader;
  protected ServerSocket serverSocket;
  /**
   * Read by the accept loop without a lock and cleared by shutdown.
   */
  protected volatile boolean running = true;

  /**
   * connections holds every connection, activeConnections only outbound non-remoting ones used for
   * lookup and bind, clientConnections only accepted inbound ones.
   */
  protected List connections = new ArrayList ();
  protected List activeConnections = new ArrayList ();
  protected List clientConnections = new ArrayList ();
  protected AccessMask accessFilter;

  protected long timeoutMillis = 300;

  protected RmiClusterService clusterManager;
  public RMIContext defaultContext;
  /**
   * Named contexts by name; the default context has a null name and lives in defaultContext
   * instead.
   */
  protected Map contexts = new HashMap ();

  protected TaskManager threadPoolDispatcher;
  protected ThreadPool threadPool;

  public void handleConnection (
          Tunnel tunnel,
          boolean requireProtocolSignature
  ) throws IOException, NamingException {
    // A rejected address receives the int 20 through an object stream, then the tunnel is closed,
    // and nothing is registered.
    if (accessFilter != null && !accessFilter.isAllowed (
            tunnel.getRemoteAddress ())) {
      OutputStream os = tunnel.getOutputStream ();
      ObjectOutputStream oos = new ReplacingObjectOutputStream (os);
      oos.writeInt (20);
      oos.close ();
      tunnel.close ();
    } else {
      // The last argument is true unless a config exists and is marked secure.
      ClientConnection cr = new ClientConnection (
              this,
              tunnel,
              requireProtocolSignature,
              (serviceConfig == null) ? true : !serviceConfig.isSecure ()
      );

      synchronized (clientConnections) {
        clientConnections.add (cr);
      }

      synchronized (connections) {
        connections.add (cr);
      }
    }
  }

  public ApplicationServer getApplicationServer () {
    return applicationServer;
  }

  /**
   * Lazily creates a server without an application server, which then runs its own thread pool.
   */
  public static synchronized RmiServer getInstance () {
    if (instance == null)
      instance = new RmiServer (null);

    return instance;
  }

  public void rebindAll (
          RMIContext domain,
          String name
  ) throws IOException, NamingException {
    // Iterates a copy, so connections added or removed during the network calls don't affect the
    // loop.
    for (Iterator i = activeSnapshot ().iterator (); i.hasNext ();) {
      ClientConnection cc = (ClientConnection) i.next ();

      if (cc.belongsTo (domain))
        cc.rebindAll (domain, name);
    }
  }

  /**
   * Precondition: applicationServer must be set, since its class loader and thread pool are used
   * here.
   */
  public void init (ServerInfo config)
          throws InstantiationException {
    serviceConfig = config;

    super.init2 (serviceConfig);

    port = config.getPort ();
    bindAddress = config.getBindAddress ();

    List remoteServices = config.getServices ();
    for (int i = 0; i < remoteServices.size (); i++) {
      ServerConfig2 sc = (ServerConfig2) remoteServices.get (i);

      // With createAlways false, getContext can return null for a location the application server
      // doesn't know, and addConnection then throws a NullPointerException; a peer at this
      // server's own address and port is skipped.
      addConnection (
              sc.address,
              sc.port,
              sc.username,
              sc.password,
              getContext (
                      sc.location,
                      null,
                      null,
                      false,
                      false
              ),
              false,
              sc.httpPath,
              sc.secure
      );
    }

    accessFilter = config.getAddressInfo ();

    // An existing socket is reused only when the port and bind address are unchanged; otherwise it
    // is closed, close errors are ignored, and a new socket is opened below.
    if (serverSocket != null &&
            (port != serverSocket.getLocalPort () ||
                    !bindAddress.equals (serverSocket.getInetAddress ()))) {
      try {
        serverSocket.close ();
      } catch (IOException e) {
      }

      serverSocket = null;
    }

    try {
      if (serverSocket == null)
        serverSocket = createServerSocket2 (
                config.getPort (),
                30,
                config.getBindAddress (),
                applicationServer.getClassLoader (),
                config.getServerSocketFactory ()
        );
    } catch (IOException e) {
      throw new InstantiationException (
              "IO Error: " + e.getMessage ()
      );
    }

    // Replaces the null left by init2 with the config's manager, which then becomes the parent of
    // the first manager initUserManagers creates.
    userManager = config.getUserManager ();
    initUserManagers ();

    // run starts on the pool but blocks in wait until stop or shutdown notifies it.
    applicationServer.getThreadPool ().launch (
            this
    );
  }

  public ServerInfo getServiceConfig () {
    return serviceConfig;
  }

  /**
   * lookup always uses the first active connection, so forcing a new head sends the next lookup to
   * another peer; with two connections each shuffle keeps the old head half the time.
   */
  public void shuffleContexts () {
    if (activeConnections != null) {
      synchronized (activeConnections) {
        if(activeConnections.size() > 1) {
          // reshuffle until a different connection comes first
          Object first = activeConnections.get(0);
          do {
            Collections.shuffle (
                    activeConnections
            );
          } while(activeConnections.get(0) == first);
        }
      }
    }
  }

  /**
   * Asks only the first active connection; NotContextException is thrown when there are none.
   */
  public Object lookup (
          RMIContext domain,
          String name,
          boolean lookupLocalRef
  )
          throws
          IOException,
          NamingException,
          ClassNotFoundException {
    if (!activeConnections.isEmpty ()) {
      return ((ClientConnection) activeConnections.iterator ().next ()).lookup (
              domain,
              name,
              lookupLocalRef
      );
    } else {
      throw new NotContextException ("No such context");
    }
  }

  /**
   * Prefixes the lifecycle messages, giving "1.6.0 Started" and "1.6.0 Stopped (reason)".
   */
  protected String getVersion () {
    return "1.6.0";
  }

  /**
   * The server's own pool is used only when it was built without an application server.
   */
  public ThreadPool getThreadPool () {
    if (applicationServer == null)
      return threadPool;

    return applicationServer.getThreadPool ();
  }

  /**
   * The first handler whose accepts returns true wins; null when there are no handlers or none
   * match.
   */
  public RemoteObjectHandler2 findHandler (
          ObjectInfo value
  ) {
    if (remoteObjectHandlers == null) {
      return null;
    }

    for (int i = 0; i < remoteObjectHandlers.length; i++) {
      if (remoteObjectHandlers[i].accepts (value))
        return remoteObjectHandlers[i];
    }

    return null;
  }

  public RemoteObjectHandler2 findHandler (
          Class clazz
  ) {
    if (remoteObjectHandlers == null) {
      return null;
    }

    for (int i = 0; i < remoteObjectHandlers.length; i++) {
      if (remoteObjectHandlers[i].accepts (clazz))
        return remoteObjectHandlers[i];
    }

    return null;
  }

  /**
   * A null name clears the default context, so the next getContext call creates a fresh one.
   */
  public synchronized void unregisterContext (
          RMIContext context
  ) {
    if (context.getName () == null)
      defaultContext = null;
    else
      contexts.remove (context.getName ());
  }

  public RmiClusterService getClusterManager () {
    return clusterManager;
  }

  /**
   * defaultContext must already exist (getContext creates it); the connection is registered with
   * it and with every named context.
   */
  public synchronized void registerConnection (
          ClientConnection connection
  ) {
    defaultContext.registerConnection (connection);

    for (Iterator i = contexts.values ().iterator (); i.hasNext ();)
      ((RMIContext) i.next ()).registerConnection (connection);
  }

  public ClientConnection getConnection (
          final InetAddress address,
          final int port
  ) {
    // The config's description and host name go into the user and password positions;
    // remotingClient true keeps a new connection out of activeConnections.
    return findOrCreateConnection (
            address,
            port,
            this.serviceConfig.getDescription (),
            this.serviceConfig.getHostName2 (),
            this.defaultContext,
            true,
            null,
            false
    );
  }

  /**
   * The identity check keeps a server that is being shut down from clearing a newer instance.
   */
  static synchronized void clearInstance (RmiServer instance) {
    if (RmiServer.instance == instance)
      RmiServer.instance = null;
  }

  /**
   * Builds a TaskManager over a thread pool for the current thread group when there is no
   * application server; the final setInstance makes every new server the singleton.
   */
  public RmiServer (ApplicationServer server) {
    this.applicationServer = server;

    initDefaultHandlers ();

    listener = new PollTask (this);
    if (applicationServer != null) {
      applicationServer.getTaskManager ().add (listener);
    } else {
      threadPool = new ThreadPool (
              Thread.currentThread ().getThreadGroup (),
              true
      );

      threadPoolDispatcher = new TaskManager (threadPool);
      threadPoolDispatcher.add (listener);
      threadPoolDispatcher.start ();
    }

    if (server != null)
      classLoader = server.getClassLoader ();
    else
      classLoader = getClass ().getClassLoader ();

    setInstance (this);
  }

  public void bind (
          RMIContext domain,
          String name,
          Object value,
          int flags
  ) throws RemoteException, AlreadyBoundException, NamingException {
    // Any non-null result from any active peer counts as already bound; errors from lookupObject
    // propagate instead.
    if (lookupObject (
            domain,
            name
    ) != null)
      throw new AlreadyBoundException (
              "Error binding object at '" + name + "', object already " +
              "present, use rebind() instead"
      );

    rebind2 (
            domain,
            name,
            value,
            flags
    );
  }

  public void rebind2 (
          RMIContext domain,
          String name,
          Object value,
          int flags
  ) throws RemoteException, NamingException {
    // Accepts Remote, Serializable, ObjectSupplier or array values; a null value fails at
    // getClass.
    if (!(value instanceof Remote) && !(value instanceof Serializable)
            && !(value instanceof ObjectSupplier)
            && !value.getClass ().isArray ())
      throw new OrionRemoteException (
              "Values bound via RMI must implement Remote or Serializable"
      );

    try {
      // Flag bit 1 forwards the binding to the cluster manager, if there is one; bit 2 binds on
      // every active peer, so flags 3 does both.
      if ((flags & 1) != 0) {
        if (clusterManager != null)
          clusterManager.updateContextValue (
                  domain,
                  name,
                  value,
                  flags
          );
      }
    } catch (IOException e) {
      throw new OrionRemoteException (
              "IO Error: Error sending to cluster: " + e.getMessage (),
              e
      );
    }

    if ((flags & 2) != 0) {
      ClientConnection client;

      for (Iterator i = activeSnapshot ().iterator (); i.hasNext ();) {
        client = (ClientConnection) i.next ();
        try {
          // The supplier is resolved on the first peer and value is replaced, so get runs once and
          // every peer receives the same object, while the cluster manager received the supplier
          // itself.
          if (value instanceof ObjectSupplier)
            value = ((ObjectSupplier) value).get ();

          client.bind (
                  domain,
                  name,
                  value
          );
        } catch (Throwable t) {
          // A failing peer is reported on standard error and skipped, so the remaining peers still
          // get the binding.
          System.err.println (
                  "Error binding to server: " + t.getClass ().getName () +
                  ": " + t.getMessage ()
          );
        }
      }
    }
  }

  public synchronized void shutdown (String reason) {
    if (applicationServer != null && listener != null) {
      applicationServer.getTaskManager ().remove (listener);
      listener = null;
    }

    // notify wakes run if it is waiting on this monitor; closing the server socket below makes
    // accept throw, and the loop then sees running false.
    running = false;
    notify ();

    synchronized (connections) {
      for (Iterator i = connections.iterator (); i.hasNext ();)
        ((ClientConnection) i.next ()).closeWith (
                "Server shutdown",
                false
        );
    }

    ServerSocket toClose = serverSocket;
    if (toClose != null) {
      try {
        toClose.close ();
      } catch (IOException e) {
      }
    }

    // Only a pool this server created itself is stopped.
    if (threadPoolDispatcher != null) {
      threadPoolDispatcher.stop ();
      threadPool.shutdown ();
    }

    // The base version calls shutdown(reason, true), which logs "1.6.0 Stopped (reason)".
    super.shutdown (reason);
    clearInstance (this);
  }

  public void initClusterManager ()
          throws InstantiationException {
    // Created at most once, for local configs with an application server, and registered under
    // "rmi" on the node for the config's address, port and version.
    if (serviceConfig.isLocal () && clusterManager == null &&
            applicationServer != null) {
      clusterManager = new RmiClusterService (this, serviceConfig.getVersion ());
      applicationServer.getOrCreateNode (
              serviceConfig.getAddress2 (),
              serviceConfig.getPort2 (),
              serviceConfig.getVersion ()
      ).addService (
              "rmi",
              clusterManager
      );
    }
  }

  /**
   * activeConnections is left untouched, so an outbound connection stays usable for lookups.
   */
  public void removeClient (ClientConnection client) {
    synchronized (clientConnections) {
      clientConnections.remove (client);
    }

    synchronized (connections) {
      connections.remove (client);
    }
  }

  /**
   * Adds a connection to this server. Returns null when the address and port
   * are this server's own.
   */
  private ClientConnection addConnection (
          InetAddress address,
          int port,
          String user,
          String pass,
          RMIContext domain,
          boolean remotingClient,
          String httpPath,
          boolean isSecure
  ) {
    if (domain == null)
      throw new NullPointerException ("domain was null");

    if (address.equals (bindAddress) && port == this.port) {
      return null;
    }

    ClientConnection cr = new ClientConnection (
            this,
            address,
            port,
            user,
            pass,
            domain,
            remotingClient,
            httpPath,
            isSecure,
            (serviceConfig == null ? true : !serviceConfig.isSecure ())
    );

    // Remoting clients stay out of activeConnections, so lookup and bind never use them.
    if (!remotingClient) {
      synchronized (activeConnections) {
        activeConnections.add (cr);
        // Shuffling after every add randomizes which peer lookup tries first.
        Collections.shuffle (activeConnections);
      }
    }

    synchronized (connections) {
      connections.add (cr);
      Collections.shuffle (connections);
    }

    return cr;
  }

  /**
   * The copy is taken under the lock so callers can iterate during slow network calls without
   * holding it.
   */
  private List activeSnapshot () {
    synchronized (activeConnections) {
      return new ArrayList (activeConnections);
    }
  }

  /**
   * Turns the checked exception into an error so the method can be used in static field
   * initializers.
   */
  private static Class classForName (String cls) {
    try {
      return Class.forName (cls);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError (
              e.getMessage ()
      );
    }
  }

  /**
   * Layout: true, empty name and default state; then true, name and state for each named context;
   * then a final false. The default plus "a" gives true,"",state,true,"a",state,false.
   * defaultContext must exist.
   */
  public void writeState (DataOutputStream dos)
          throws IOException {
    dos.writeBoolean (true);
    dos.writeUTF ("");
    defaultContext.writeState (dos);

    for (Iterator i = contexts.values ().iterator (); i.hasNext ();) {
      dos.writeBoolean (true);

      RMIContext domain = (RMIContext) i.next ();
      dos.writeUTF (domain.getName ());
      domain.writeState (dos);
    }

    dos.writeBoolean (false);
  }

  public ClientConnection findOrCreateConnection (
          InetAddress address,
          int port,
          String user,
          String pass,
          RMIContext domain,
          boolean remotingClient,
          String httpPath,
          boolean isSecure
  ) {
    // The server's own address and port yields null, as in addConnection.
    if (address.equals (bindAddress) && port == this.port) {
      return null;
    }

    synchronized (connections) {
      ClientConnection cc;
      for (Iterator i = connections.iterator (); i.hasNext ();) {
        cc = (ClientConnection) i.next ();

        // An existing connection to the same address and port is reused when its context is the
        // default, null or the requested one.
        if (
                (cc.getPort () == port) &&
                (cc.getAddress ().equals (address)) &&
                ((cc.context == defaultContext) || (cc.context == null) || (cc.context == domain))
                ) {
          return cc;
        }
      }

      // Runs while holding the connections lock; addConnection takes that monitor again, which is
      // reentrant, and then takes activeConnections, so locks are ordered connections before
      // activeConnections.
      return addConnection (
              address,
              port,
              user,
              pass,
              domain,
              remotingClient,
              httpPath,
              isSecure
      );
    }
  }

  /**
   * Installs a single RemoteObjectInfoFactory, which findHandler returns whenever it accepts.
   */
  protected void initDefaultHandlers () {
    remoteObjectHandlers = new RemoteObjectHandler2[1];
    remoteObjectHandlers[0] = new RemoteObjectInfoFactory ();
  }

  public UserManager getUserManager () {
    return userManager;
  }

  /**
   * Returns a copy of the inbound list, so callers can iterate it freely.
   */
  public List getClients () {
    synchronized (clientConnections) {
      return new ArrayList (clientConnections);
    }
  }

  public Object lookupObject (
          RMIContext domain,
          String name
  ) throws RemoteException, NamingException {
    Throwable lt = null;

    // Peers are tried in snapshot order: if the first fails and the second returns an object, that
    // object is returned and the error is discarded.
    for (Iterator i = activeSnapshot ().iterator (); i.hasNext ();) {
      ClientConnection cc = (ClientConnection) i.next ();
      try {
        Object rm = cc.lookupObject (domain, name);
        if (rm != null)
          return rm;
      }
      catch (RemoteException e) {
        lt = e;
      }
      catch (SecurityException e) {

        lt = e;
      }
      catch (ConnectException e) {
        lt = new OrionRemoteException (
                "Connection error connecting to " +
                cc.getAddress ().getHostName () + ":" +
                cc.getPort () + ": " + e.getMessage (),
                e
        );
      }
      catch (IOException e) {
        lt = new OrionRemoteException (
                "IO error: " + e,
                e
        );
      }
      catch (NamingException e) {
        lt = e;
      }
      catch (Throwable t) {
        lt = new OrionRemoteException (
                "Lookup error: " + t,
                t
        );
      }
      // if the remote data does not deliver a reference, we just return null.
    }

    // Only the last recorded error is considered, and it is rethrown only if it is one of these
    // three types.
    if (lt != null) {
      if (lt instanceof RemoteException)
        throw(RemoteException) lt;
      if (lt instanceof SecurityException)
        throw(SecurityException) lt;
      if (lt instanceof NamingException)
        throw(NamingException) lt;
    }

    return null;
  }

  /**
   * Refreshes inbound and outbound connections alike, while holding the list lock.
   */
  public void refreshConnections () {
    synchronized (connections) {
      for (Iterator i = connections.iterator (); i.hasNext ();)
        ((ClientConnection) i.next ()).refresh ();
    }
  }

  /**
   * The waiting phase runs under the monitor: the thread waits only when there is no application
   * server or it is initialized, and otherwise returns without ever accepting. The loop also
   * absorbs spurious wakeups.
   */
  public void run () {
    synchronized (this) {
      try {
        while (!stopRequested && running) {
          if (applicationServer == null || applicationServer.isInitialized ())
            wait ();
          else
            return;
        }
      }
      catch (InterruptedException e) {
        return;
      }

      try {
        // After waking, the default context is installed on the application server with
        // createAlways true.
        if (applicationServer != null && applicationServer.isInitialized ())
          applicationServer.setDefaultContext (
                  getContext (
                          null,
                          null,
                          applicationServer.getSettings ().getNamingContext (),
                          true,
                          false
                  )
          );
      }
      catch (InstantiationException e) {
      }
    }

    // Accepting happens outside the monitor so that the synchronized shutdown can run;
    // per-connection errors are ignored.
    while (running) {
      try {
        Socket s = serverSocket.accept ();
        handleConnection (
                new SocketConnection (s),
                true
        );
      }
      catch (IOException e) {
      }
      catch (NamingException e) {
      }
    }
  }

  /**
   * Ends only the waiting phase; running stays true, so run goes on to accept sockets.
   */
  public synchronized void stop () {
    stopRequested = true;
    notify ();
  }

  public void writeObject (
          final DataOutputStream dos,
          final String name,
          final Object value,
          int flags
  ) throws IOException, NamingException {
    // One byte with value 2, then the UTF name, then the value record.
    dos.write (
            2
    );
    dos.writeUTF (
            name
    );
    writeObject (
            dos,
            value,
            flags
    );
  }

  public void writeObject (
          final DataOutputStream dos,
          final Object value,
          int flags
  ) throws IOException, NamingException {
    // Record layout: int flags, int length, then the payload; a value matching no branch, such as
    // null, leaves only the flags.
    dos.writeInt (
            flags
    );

    if (value instanceof Remote || value instanceof ObjectSupplier) {
      // remote references are written as header plus host address and port
      dos.writeInt (
              RmiClusterService.ALT_HEADER.length + 8
      );

      dos.write (
              RmiClusterService.ALT_HEADER
      );

      if (value instanceof DorbevelRemote) {
        DorbevelRemote rm = (DorbevelRemote) value;
        RemoteObjectHandler oei = rm.getHandler ();

        dos.write (
                oei.address.getAddress ()
        );
        dos.writeInt (
                oei.port
        );
      } else {
        // Values other than DorbevelRemote, including suppliers, point back to this server's bind
        // address and port.
        dos.write (
                bindAddress.getAddress ()
        );
        dos.writeInt (
                port
        );
      }

    } else if (value instanceof byte[]) {
      byte object[] = (byte[]) value;

      dos.writeInt (
              object.length
      );
      dos.write (
              object,
              0,
              object.length
      );
    } else if (value instanceof Serializable || value instanceof ObjectSupplier) {
      byte object[] = RmiClusterService.serialize (
              value
      );

      dos.writeInt (
              object.length
      );
      dos.write (
              object
      );
    }
  }

  /**
   * The default context is created on first use with the first caller's addOtherServers.
   */
  public synchronized RMIContext getContext (
          String name,
          Map properties,
          FlatContext parentContext,
          boolean createAlways,
          boolean addOtherServers
  ) {
    if (defaultContext == null)
      defaultContext = new RMIContext (
              this,
              null,     // no name means default
              null,     // no properties
              addOtherServers
      );

    if (name == null || name.equals ("")) {
      return defaultContext;
    } else {
      try {
        // A name equal to the application's default domain name maps to the default context.
        if (applicationServer != null &&
                applicationServer.
                getConfig ().
                getDefaultDomain ().
                getName2 ().
                equals (name)) {
          return defaultContext;
        }
      }
      catch (InstantiationException ie) {
        // just continue
      }

      RMIContext domain = (RMIContext) contexts.get (name);

      if (domain != null)
        return domain;

      // A new context is stored when there is no application server, or when createAlways is set,
      // or when the application server knows the name; a failed check counts as unknown.
      domain = new RMIContext (
              this,
              name,
              properties,
              addOtherServers
      );

      // unknown contexts are only created when explicitly requested
      if (applicationServer != null) {
        try {
          boolean known = applicationServer.hasContext (name);
          if (!createAlways && !known)
            return null;
        }
        catch (InstantiationException e) {
          if (!createAlways)
            return null;
        }
      }

      contexts.put (name, domain);
      return domain;
    }
  }

  /**
   * Called by the constructor, so the most recently constructed server becomes the instance.
   */
  static synchronized void setInstance (RmiServer instance) {
    RmiServer.instance = instance;
  }
}
