/*
 * Runs a socket-based naming server that accepts incoming connections, keeps shared lists of open
 * connections, and spreads naming operations across connections to other servers. The constructor
 * makes the new object the process-wide instance and schedules a PeriodicTask, either with the
 * container or on a private thread pool. run() first waits under the object's monitor and then
 * loops on the server socket, handing each socket to acceptConnection. lookup, bind, rebind2 and
 * unbind work on a copy of remoteConnections, so no lock is held during network calls. stop()
 * clears running, wakes run(), disconnects and clears the lists, closes the socket and drops the
 * instance.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.RMIConnection;
import com.dorbevel.PeriodicTask;
import com.dorbevel.TaskManager;
import com.dorbevel.CallbackSession;
import com.dorbevel.Lookupable;
import com.dorbevel.RemoteObjectFactory;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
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

public class RMIServer
   extends com.dorbevel.LoggingComponent
   implements Runnable
{
   public static final boolean debug =
      com.dorbevel.JavaEnvironment.getBooleanProperty("rmi.debug", false);
   public int requestCount = 0;
   /**
    * Process-wide instance: getInstance creates it lazily, each constructor overwrites it, and
    * clearInstance removes it only if it is still the same object.
    */
   private static RMIServer instance;
   private boolean started;
   public com.dorbevel.ObjectInfoResolver[] handlers;
   public com.dorbevel.ClusterMember settings;
   protected PeriodicTask listener;
   InetAddress localAddress;
   int localPort;
   public com.dorbevel.ContainerBase container;
   protected ClassLoader classLoader;
   protected ServerSocket serverSocket;
   protected boolean running = true;
   /**
    * Every tracked connection, both accepted and outgoing; guarded by its own monitor, not by
    * this.
    */
   protected List connections = new ArrayList();
   /**
    * Outgoing non-client connections used for naming operations; order is randomized, so "first"
    * means a random pick.
    */
   protected List remoteConnections = new ArrayList();
   /**
    * Connections accepted on the server socket; removeConnection drops entries from here and from
    * connections.
    */
   protected List serverConnections = new ArrayList();
   protected com.dorbevel.AddressFilterList accessControl;
   public long idleTimeout = 300L;
   public com.dorbevel.ClusterContextPublisher clusterManager;
   public RMIContext defaultContext;
   /**
    * Realm name to RMIContext cache, filled by getContext; only touched while holding this.
    */
   protected Map contextsByName = new HashMap();
   /**
    * Array copy of contextsByName values, rebuilt on every insert so that detachConnection can
    * loop without the map.
    */
   protected RMIContext[] contextArray;
   protected TaskManager threadManager;
   protected com.dorbevel.ThreadPool threadGroup;

   public static synchronized RMIServer getInstance()
   {
      // Creates a standalone server (no container) on first use; the constructor stores it through
      // setInstance.
      if(instance == null)
         instance = new RMIServer((com.dorbevel.ContainerBase)null);

      return instance;
   }

   static synchronized void clearInstance(RMIServer rmiServer)
   {
      if(instance == rmiServer)
         instance = null;
   }

   static synchronized void setInstance(RMIServer rmiServer)
   {
      instance = rmiServer;
   }

   public RMIServer(com.dorbevel.ContainerBase container)
   {
      this.container = container;
      initHandlers();
      // The same listener object is later removed from the container in stop(), so it must be kept
      // in this field.
      this.listener = new PeriodicTask(this);
      if(this.container != null)
         this.container.getJmsProvider().addTask(this.listener);
      else
      {
         // standalone: run the periodic task on an own thread pool
         this.threadGroup = new com.dorbevel.ThreadPool(Thread.currentThread().getThreadGroup(), true);
         this.threadManager = new TaskManager(this.threadGroup);
         this.threadManager.addTask(this.listener);
         this.threadManager.start();
      }

      // Uses the container's application loader when hosted, otherwise this class's own loader.
      if(container != null)
         this.classLoader = container.getApplicationClassLoader();
      else
         this.classLoader = this.getClass().getClassLoader();
      setInstance(this);
   }

   public void run()
   {
      synchronized(this)
      {
         try
         {
            // The loop waits only when there is no container or the container is secure; an
            // insecure container makes run() return without ever accepting sockets. stop() sets
            // running to false and calls notify, which ends the wait.
            while(!this.started && this.running)
            {
               if(this.container == null || this.container.isSecure())
               {
                  this.wait();
                  continue;
               }
               return;
            }
         }
         catch(InterruptedException ex)
         {
            // An interrupt while waiting ends the thread without accepting any sockets.
            return;
         }
         try
         {
            // With a secure container, binds the default context (null realm) under the configured
            // naming context before accepting; an InstantiationException here is ignored and
            // accepting still starts.
            if(this.container != null && this.container.isSecure())
               this.container.bindContext(this.getContext(null, null, this.container.getConfig().getNamingContext(), true, false));
         }
         catch(InstantiationException ex)
         {
         }
      }
      while(this.running)
      {
         Socket socket = null;
         try
         {
            // Blocks until a client connects; when stop() closes serverSocket, accept throws, the
            // socket is closed and the loop ends because running is now false.
            socket = this.serverSocket.accept();
            // Accepted sockets always get the idle timeout (true).
            this.acceptConnection(new com.dorbevel.SocketTransport(socket), true);
            continue;
         }
         catch(java.io.IOException ex)
         {
            // Failures with one socket close only that socket and leave the loop running.
            closeQuietly(socket);
            continue;
         }
         catch(NamingException ex)
         {
            closeQuietly(socket);
         }
      }
   }

   private static void closeQuietly(Socket socket)
   {
      if(socket == null)
         return;
      try
      {
         socket.close();
      }
      catch(IOException ioe)
      {
      }
   }

   public void acceptConnection(com.dorbevel.ConnectionSocket ccs, boolean useTimeout)
      throws IOException, NamingException
   {
      // With no filter installed every address is accepted.
      if(this.accessControl == null || this.accessControl.isAllowed(ccs.getInetAddress()))
      {
         RMIConnection conn = new RMIConnection(
            this,
            ccs,
            useTimeout,
            this.settings == null ? true : !this.settings.isActive());
         // Added to serverConnections first, then to connections, each under its own lock;
         // removeConnection removes from both in the same order.
         synchronized(this.serverConnections)
         {
            this.serverConnections.add(conn);
         }
         synchronized(this.connections)
         {
            this.connections.add(conn);
         }
      }
      else
      {
         // refused by the access control: send code 20 and close
         java.io.OutputStream os = ccs.getOutputStream();
         try
         {
            // The refusal reply is a single int 20 written through an object stream; shutdown in
            // the finally block runs even if that write fails.
            java.io.ObjectOutputStream out = new com.dorbevel.ReplacingObjectOutputStream(os);
            out.writeInt(20);
            out.close();
         }
         finally
         {
            ccs.shutdown();
         }
      }
   }

   public void setClientUser(String userId, String userCredentials)
      throws RemoteException
   {
      // Only allowed for a standalone server; each current connection gets the new credentials,
      // but connections opened later are not updated here.
      if(this.container != null)
         throw new IllegalStateException("Cannot set client user inside a server environment");
      synchronized(this.connections)
      {
         Iterator i = this.connections.iterator();
         while(i.hasNext())
         {
            RMIConnection conn = (RMIConnection)i.next();
            conn.updateCredentials(userId, userCredentials);
         }
      }
   }

   /**
    * Synchronized on this so that notify() is legal and reaches the wait in run().
    */
   public synchronized void stop(String reason)
   {
      if(debug)
         System.out.println(new StringBuffer().append("RMIServer destroying: Connections: ").append(this.connections.size()).append(", remote connections: ").append(this.remoteConnections.size()).toString());
      // Only the container-hosted case is unregistered here; a standalone listener stops with
      // threadManager below.
      if(this.container != null && this.listener != null)
      {
         this.container.getJmsProvider().removeTask(this.listener);
         this.listener = null;
      }
      this.running = false;
      this.notify();
      synchronized(this.connections)
      {
         try
         {
            Iterator it = this.connections.iterator();
            while(it.hasNext())
            {
               RMIConnection rmic = (RMIConnection)it.next();
               rmic.disconnect("Server shutdown", false, false);
            }
         }
         finally
         {
            // The clear in finally leaves the list empty even if one disconnect throws.
            this.connections.clear();
         }
      }
      synchronized(this.remoteConnections)
      {
         try
         {
            Iterator it = this.remoteConnections.iterator();
            while(it.hasNext())
            {
               RMIConnection rmic = (RMIConnection)it.next();
               // Non-client connections made by createConnection sit in both lists, so they get
               // this second disconnect call with the last flag set.
               rmic.disconnect("Server shutdown", false, true);
            }
         }
         finally
         {
            this.remoteConnections.clear();
         }
      }
      if(this.serverSocket != null)
         try
         {
            // Closing the socket unblocks accept() in run().
            this.serverSocket.close();
         }
         catch(IOException ioe)
         {
         }
      if(this.threadManager != null)
      {
         this.threadManager.stop();
         this.threadGroup.shutdown();
      }
      super.stop(reason);
      // Removes the singleton only if it still points at this server.
      clearInstance(this);
      
      if(debug)
         System.out.println("RMIServer destroyed");
   }

   public Object lookup(RMIContext context, String name)
      throws RemoteException, NamingException
   {
      Exception storedException = null;
      // Tries each remote connection in turn and returns the first non-null result. Errors are
      // stored and only the last one survives. Example: the first connection throws
      // NamingException and the second returns null, so the NamingException is thrown; if the
      // second returned a value, that value would be returned.
      Iterator i = snapshotRemoteConnections().iterator();
      while(i.hasNext())
      {
         RMIConnection conn = (RMIConnection)i.next();
         try
         {
            Object obj = conn.lookup(context, name);
            if(obj != null)
               return obj;
         }
         catch(java.rmi.RemoteException re)
         {
            storedException = re;
         }
         catch(SecurityException se)
         {
            storedException = se;
         }
         catch(java.net.ConnectException ce)
         {
            storedException = new OrionRemoteException(new StringBuffer().append("Connection error connecting to ").append(conn.getAddress().getHostName()).append(":").append(conn.getPort()).append(": ").append(ce.getMessage()).toString(), ce);
         }
         catch(IOException e)
         {
            storedException = new OrionRemoteException(new StringBuffer().append("IO error: ").append(e).toString(), e);
         }
         catch(NamingException ne)
         {
            storedException = ne;
         }
         catch(Throwable t)
         {
            storedException = new OrionRemoteException(new StringBuffer().append("Lookup error: ").append(t).toString(), t);
         }
      }
      // A stored error that is not one of these three types is dropped, and null is returned as if
      // nothing were bound.
      if(storedException != null)
         if(storedException instanceof RemoteException)
            throw(RemoteException)storedException;
         else if(storedException instanceof SecurityException)
            throw(SecurityException)storedException;
         else if(storedException instanceof NamingException)
            throw(NamingException)storedException;
      return null;
   }

   public Object lookupRemote(RMIContext context, String name, boolean firstOnly)
      throws IOException, NamingException, ClassNotFoundException
   {
      RMIConnection first = null;
      synchronized(this.remoteConnections)
      {
         // Asks only the first remote connection; because the list is shuffled, that is a random
         // server, and shuffleRemoteConnections changes the choice.
         if(!this.remoteConnections.isEmpty())
            first = (RMIConnection)this.remoteConnections.get(0);
      }
      if(first != null)
         return first.getBindings(context, name, firstOnly);
      // Reached when there is no remote connection at all.
      throw new NotContextException("No such context");
   }

   public void bind(RMIContext ctx, String name, Object obj, int flags)
      throws java.rmi.RemoteException, java.rmi.AlreadyBoundException,
      NamingException
   {
      // The existence check runs a full lookup; a null there, also when every connection failed
      // with another error type, lets the bind go ahead.
      if(this.lookup(ctx, name) != null)
         throw new AlreadyBoundException(new StringBuffer().append("Error binding object at '").append(name).append("', object already present, use rebind() instead").toString());
      this.rebind2(ctx, name, obj, flags);
   }

   public void rebind2(RMIContext ctx, String name, Object obj, int flags)
      throws java.rmi.RemoteException,
      NamingException
   {
      // Accepts Remote, Serializable, Lookupable or any array; anything else is refused before any
      // network work is done.
      if(!(obj instanceof Remote) &&
         !(obj instanceof Serializable) &&
         !(obj instanceof Lookupable) &&
         !(obj.getClass().isArray()))
         throw new OrionRemoteException("Values bound via RMI must implement Remote or Serializable");
      try
      {
         // flag 1: publish to the cluster
         if((flags & 1) != 0 && this.clusterManager != null)
            this.clusterManager.publishUpdate(ctx, name, obj, flags);
      }
      catch(java.io.IOException e)
      {
         throw new OrionRemoteException(new StringBuffer().append("IO Error: Error sending to cluster: ").append(e.getMessage()).toString(), e);
      }
      // flag 2: bind on every remote server connection
      if((flags & 2) != 0)
         for(Iterator it = snapshotRemoteConnections().iterator(); it.hasNext();)
         {
            RMIConnection rmic = (RMIConnection)it.next();
            try
            {
               // A Lookupable is replaced by its resolved object, and obj keeps that value, so
               // later connections bind the resolved object too.
               if(obj instanceof Lookupable)
                  obj = ((Lookupable)obj).lookupObject();
               rmic.bind(ctx, name, obj);
            }
            catch(Throwable e)
            {
               // A failure on one connection is only printed, and binding goes on with the rest.
               System.err.println(new StringBuffer().append("Error binding to server: ").append(e.getClass().getName()).append(": ").append(e.getMessage()).toString());

               continue;
            }
         }
   }

   private List snapshotRemoteConnections()
   {
      // Copies under the lock so callers can iterate and do network work without holding it.
      synchronized(this.remoteConnections)
      {
         return new ArrayList(this.remoteConnections);
      }
   }

   protected void unbind(RMIContext ctx, String name)
      throws java.io.IOException, javax.naming.NamingException
   {
      for(Iterator it = snapshotRemoteConnections().iterator(); it.hasNext();)
      {
         RMIConnection rmic = (RMIConnection)it.next();
         // Skips connections that are not allowed to use this context.
         if(rmic.isContextAllowed(ctx))
            rmic.unbind(ctx, name);
      }
   }

   private RMIConnection createConnection(InetAddress host, int remotePort, String clientUser, String clientPassword, RMIContext domainCtx, boolean isClient, String type, boolean tx)
   {
      if(domainCtx == null)
         throw new NullPointerException("domain was null");
      // Refuses to connect to this server's own address and port and returns null.
      if(host.equals(this.localAddress) && remotePort == this.localPort)
         return null;
      RMIConnection rmic = new RMIConnection(this, host, remotePort, clientUser, clientPassword, domainCtx, isClient, type, tx, this.settings == null ? true : !this.settings.isActive());
      // Only server (non-client) connections go into remoteConnections, and they are shuffled so
      // that naming operations spread across servers.
      if(!isClient)
         synchronized(this.remoteConnections)
         {
            this.remoteConnections.add(rmic);
            Collections.shuffle(this.remoteConnections);
         }
      synchronized(this.connections)
      {
         this.connections.add(rmic);
         Collections.shuffle(this.connections);
      }
      return rmic;
   }

   public RMIConnection getOrCreateConnection(InetAddress host, int remotePort, String clientUser, String clientPassword, RMIContext domainCtx, boolean isClient, String type, boolean tx)
   {
      if(host.equals(this.localAddress) && remotePort == this.localPort)
         return null;
      synchronized(this.connections)
      {
         for(Iterator i = this.connections.iterator(); i.hasNext();)
         {
            RMIConnection conn = (RMIConnection)i.next();
            // Reuses an open connection to the same host and port when its domain is the default,
            // unset, or the requested one. Checking and creating under one lock keeps two callers
            // from opening duplicates, and it fixes the lock order at connections, then
            // remoteConnections.
            if(conn.getPort() == remotePort && conn.getAddress().equals(host) && (conn.domainContext == this.defaultContext || conn.domainContext == null || conn.domainContext == domainCtx))
               return conn;
         }
         return createConnection(host, remotePort, clientUser, clientPassword, domainCtx, isClient, type, tx);
      }
   }

   public void removeConnection(RMIConnection c)
   {
      synchronized(this.serverConnections)
      {
         // remoteConnections is not touched here.
         this.serverConnections.remove(c);
      }
      synchronized(this.connections)
      {
         this.connections.remove(c);
      }
   }

   public com.dorbevel.ApplicationConfig getDispatcher()
   {
      return this.userManager;
   }

   public void flushConnections()
   {
      RMIConnection[] conns;
      // Copies the array under the lock and flushes outside it, so slow flushes do not block
      // connection changes.
      synchronized(this.connections)
      {
         if(this.connections.isEmpty())
            conns = null;
         else
            conns = (RMIConnection[])this.connections.toArray(new RMIConnection[this.connections.size()]);
      }
      if(conns != null)
      {
         for(int i = 0; i < conns.length; i++)
            conns[i].flushReleases();
      }
   }

   public void detachConnection(RMIConnection rmic)
   {
      // Drops this connection's bindings from the default context and from every realm context.
      if(this.defaultContext != null)
         this.defaultContext.removeBindingsOf(rmic);
      if(this.contextArray != null)
      {
         for(int i = 0; i < this.contextArray.length; i++)
            this.contextArray[i].removeBindingsOf(rmic);
      }
   }

   public com.dorbevel.ContainerBase getContainer()
   {
      return this.container;
   }
   
   public static Class remoteClassCache;
   public static Class clusterOnlyClassCache;
   public static Class dorbevelRemoteClassCache;
   public static Class objectClassCache;
   
   public static final Class remoteClass;
   public static final Class clusterOnlyClass;
   public static final Class dorbevelRemoteClass;
   public static final Class objectClass;
   
   /**
    * Loads the four classes once; if one is missing, class initialization fails with
    * NoClassDefFoundError.
    */
   static
   {
      Class classCache = remoteClassCache;
      if(classCache == null)
      {
         try
         {
            classCache = java.lang.Class.forName("java.rmi.Remote");
         }
         catch(ClassNotFoundException cnfe)
         {
            throw new NoClassDefFoundError(cnfe.getMessage());
         }
         remoteClassCache = classCache;
      }
      remoteClass = classCache;
      Class classCache_0_ = clusterOnlyClassCache;
      if(classCache_0_ == null)
      {
         try
         {
            classCache_0_ = java.lang.Class.forName("com.dorbevel.server.rmi.ClusterOnly");
         }
         catch(ClassNotFoundException cnfe)
         {
            throw new NoClassDefFoundError(cnfe.getMessage());
         }
         clusterOnlyClassCache = classCache_0_;
      }
      clusterOnlyClass = classCache_0_;
      Class classCache_1_ = dorbevelRemoteClassCache;
      if(classCache_1_ == null)
      {
         try
         {
            classCache_1_ = java.lang.Class.forName("com.dorbevel.server.rmi.DorbevelRemote");
         }
         catch(ClassNotFoundException cnfe)
         {
            throw new NoClassDefFoundError(cnfe.getMessage());
         }
         dorbevelRemoteClassCache = classCache_1_;
      }
      dorbevelRemoteClass = classCache_1_;
      Class classCache_2_ = objectClassCache;
      if(classCache_2_ == null)
      {
         try
         {
            classCache_2_ = java.lang.Class.forName("java.lang.Object");
         }
         catch(ClassNotFoundException cnfe)
         {
            throw new NoClassDefFoundError(cnfe.getMessage());
         }
         objectClassCache = classCache_2_;
      }
      objectClass = classCache_2_;
   }

   public synchronized RMIContext getContext(String realmName, Map dispatchProperties, com.dorbevel.NamingContextAdapter parentNamingContext, boolean clientReadOnlyProperties, boolean unrestrictedCallbacks)
   {
      try {
         // The default context is created lazily on first call with the caller's
         // unrestrictedCallbacks value; later calls keep it whatever they pass.
         if(this.defaultContext == null)
            this.defaultContext = new com.dorbevel.server.rmi.RMIContext(this, null, null, unrestrictedCallbacks);
         try {
            // A null or empty realm, or the container's own realm name, maps to the default
            // context; an InstantiationException while reading the realm falls through to a
            // per-realm lookup.
            if(realmName == null || realmName.equals("") || (this.container != null && this.container.getResourceManager().getRealm().getName().equals(realmName)))
               return this.defaultContext;
         } catch(InstantiationException nex) {}
         com.dorbevel.server.rmi.RMIContext context = (com.dorbevel.server.rmi.RMIContext) this.contextsByName.get(realmName);
         if(context != null)
            return context;
         context = new com.dorbevel.server.rmi.RMIContext(this, realmName, dispatchProperties, unrestrictedCallbacks);
         // With a container, the realm is used only if its service is enabled or
         // clientReadOnlyProperties is true; otherwise null comes back and nothing is cached. A
         // failed check counts as disabled.
         if(this.container != null)
         {
            try
            {
               boolean enabledRMI = this.container.isServiceEnabled(realmName);
               if(clientReadOnlyProperties == false && enabledRMI == false)
                  return null;
            }
            catch(InstantiationException nex)
            {
               if(clientReadOnlyProperties == false)
                  return null;
            }
         }
         this.contextsByName.put(realmName, context);
         // Keeps contextArray in step with the map for detachConnection.
         this.contextArray = (com.dorbevel.server.rmi.RMIContext[]) this.contextsByName.values().toArray(new com.dorbevel.server.rmi.RMIContext[this.contextsByName.size()]);
         return context;
      } catch(NullPointerException ex) {
         throw ex;
      }
   }

   public void writeValue(DataOutputStream dos, Object obj, int flags)
      throws java.io.IOException, javax.naming.NamingException
   {
      // Layout: the flags int, then a length int and that many bytes; a value of no handled type
      // writes only the flags.
      dos.writeInt(flags);
      if(obj instanceof Remote || obj instanceof Lookupable)
      {
         // remote objects are written as header plus the address and port of their server
         dos.writeInt(com.dorbevel.ClusterContextPublisher.MAGIC_HEADER_ALT.length + 8);
         dos.write(com.dorbevel.ClusterContextPublisher.MAGIC_HEADER_ALT);
         // An DorbevelRemote carries the address and port of its own server; other remote values
         // point at this server's local address and port.
         if(obj instanceof com.dorbevel.server.rmi.DorbevelRemote)
         {
            CallbackSession cs = ((DorbevelRemote)obj).getReference();
            dos.write(cs.address.getAddress());
            dos.writeInt(cs.port);
         }
         else
         {
            dos.write(this.localAddress.getAddress());
            dos.writeInt(this.localPort);
         }
      }
      else
         if(obj instanceof byte[])
         {
            // Raw byte arrays are written as they are, without serialization.
            byte[] bytes = (byte[])obj;
            dos.writeInt(bytes.length);
            dos.write(bytes, 0, bytes.length);
         }
         else
            if(obj instanceof Serializable || obj instanceof Lookupable)
            {
               // Other serializable values are serialized first, then length-prefixed.
               byte[] bytes = com.dorbevel.ClusterContextPublisher.serialize(obj);
               dos.writeInt(bytes.length);
               dos.write(bytes);
            }
   }

   public com.dorbevel.ObjectInfoResolver findHandlerByInfo(ObjectInfo info)
   {
      if(this.handlers == null)
         return null;
      for(int i = 0; i < this.handlers.length; i++)
      {
         // Returns the first handler that accepts the value; array order sets priority.
         if(this.handlers[i].isReplicable(info))
            return this.handlers[i];
      }
      return null;
   }

   public com.dorbevel.ObjectInfoResolver findHandlerByClass(Class clazz)
   {
      if(this.handlers == null)
         return null;
      for(int i = 0; i < this.handlers.length; i++)
      {
         if(this.handlers[i].isReplicable(clazz))
            return this.handlers[i];
      }
      return null;
   }

   public void shuffleRemoteConnections()
   {
      if(this.remoteConnections != null)
         synchronized(this.remoteConnections)
         {
            // shuffle until another connection comes first
            if(this.remoteConnections.size() > 1)
            {
               // The size check matters: with one entry the loop could never end. With two or
               // more, it reshuffles until a different connection is first.
               Object testObj = this.remoteConnections.get(0);
               do
                  Collections.shuffle(this.remoteConnections);
               while(this.remoteConnections.get(0) == testObj);
            }
         }
   }

   protected void initHandlers()
   {
      // Installs one handler by default; subclasses can override this, since the constructor calls
      // it before anything else.
      this.handlers = new com.dorbevel.ObjectInfoResolver[1];
      this.handlers[0] = new RemoteObjectFactory();
   }

   public com.dorbevel.ClusterMember getSettings()
   {
      return this.settings;
   }

   protected String getComponentName()
   {
      // Returns a fixed string as the component name.
      return "2.0.2";
   }

   public com.dorbevel.ThreadPool getThreadGroup2()
   {
      // Standalone servers use their own pool; hosted ones use the container's session manager.
      return this.container == null ? this.threadGroup : this.container.getSessionManager();
   }
}
