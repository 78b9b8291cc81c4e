/*
 * Pools and hands out managed connections from a JCA resource adapter and ties them to the current
 * transaction. initializeFactory builds the ManagedConnectionFactory from the adapter's
 * configuration, and resolve then makes the application-facing connection factory, which calls
 * back into allocateConnection. Connections come back through the ConnectionEventListener
 * callbacks: connectionClosed cleans them and returns them to the free set,
 * connectionErrorOccurred destroys them, and the local-transaction events toggle a per-connection
 * holder flag that decides whether a close is deferred. allocateConnection and the two release
 * callbacks synchronize on this instance because they share the free set, the holder map and the
 * per-transaction map. The equals and hashCode overloads compare Xid values by their byte
 * contents.
 */
package com.dorbevel.server.connector;

import com.dorbevel.ConnectorDeployment;
import com.dorbevel.ManagedConnectionHolder;
import com.dorbevel.LocalXAResource;
import com.dorbevel.ValueUtils;
import com.dorbevel.ReferenceResolver;
import com.dorbevel.server.connector.deployment.ConfigurationProperty;
import com.dorbevel.server.connector.deployment.ResourceAdapter;
import com.dorbevel.util.ExternalComparator;

import java.beans.IntrospectionException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;
import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class ApplicationConnectionManager
  implements ConnectionManager, ConnectionEventListener, Serializable, ReferenceResolver, ExternalComparator
{
  private transient ConnectorDeployment context;
  private Subject caller;
  /**
   * Idle managed connections waiting to be matched by allocateConnection; created lazily by
   * connectionClosed, so it may be null before the first connection is returned.
   */
  private transient Set freeConnections;
  /**
   * Maps each managed connection to the holder tracking its local-transaction flag, deferred-close
   * flag and wrapping XA resource; each allocation replaces the previous holder for that
   * connection.
   */
  private transient Map connectionStates;
  private transient ResourceAdapter resourceAdapter;
  private int transactionSupport;
  private ManagedConnectionFactory managedConnectionFactory;
  private Object connectionFactory;
  /**
   * Lowered to the smallest free-set size seen after a match or error removal, so it records a
   * low-water mark of idle connections rather than a configured floor.
   */
  private int minimumPooledConnections;
  private boolean closed;
  private Class connectionFactoryInterfaceClass;
  /**
   * For transaction support level 2, maps each transaction to a map from ConnectionRequestInfo to
   * the managed connection already used for that request in that transaction.
   */
  private Map transactionLocalConnections;

  /**
   * Returns null when no class name is configured; otherwise it loads and initializes the class
   * with the deployment archive's loader, falling back to the thread context loader and then to
   * this class's own loader.
   */
  protected Class loadConfiguredClass(String type, String connectionClass)
    throws InstantiationException
  {
    if (connectionClass == null)
      return null;
    try {
      return Class.forName(connectionClass, true, (this.context != null) ? this.context.getArchive().getLoader() : (Thread.currentThread().getContextClassLoader() != null) ? Thread.currentThread().getContextClassLoader() : getClass().getClassLoader());
    }
    catch (ClassNotFoundException e) {
      throw new InstantiationException(new StringBuffer().append("Defined '").append(type).append("' (").append(connectionClass).append(") not found: ").append(e.getMessage()).toString());
    }
    catch (NoClassDefFoundError e) {
      // A NoClassDefFoundError message uses slash-separated internal names, so slashes are turned
      // into dots to report a normal Java class name.
      throw new InstantiationException(new StringBuffer().append("Could not find parent class or interface '").append(e.getMessage().replace('/', '.')).append("' for specified class '").append(connectionClass).append('\'').toString());
    }
  }

  public Class getConnectionFactoryInterfaceClass()
  {
    return this.connectionFactoryInterfaceClass;
  }

  public void initializeFactory()
    throws InstantiationException
  {
    Class managedConnectionFactoryClass = loadConfiguredClass("managedconnectionfactory-class", this.resourceAdapter.getManagedConnectionFactoryClass());
    this.connectionFactoryInterfaceClass = loadConfiguredClass("connectionfactory-interface", this.resourceAdapter.getConnectionFactoryInterface());
    // These three results are discarded; loading them only makes a missing or unlinkable class
    // fail here, at deployment, as an InstantiationException.
    loadConfiguredClass("connectionfactory-impl-class", this.resourceAdapter.getConnectionFactoryImplementationClass());
    loadConfiguredClass("connection-interface", this.resourceAdapter.getConnectionInterface());
    loadConfiguredClass("connection-impl-class", this.resourceAdapter.getConnectionImplementationClass());

    Object factory = null;
    try {
      factory = managedConnectionFactoryClass.newInstance();
      if (!(factory instanceof ManagedConnectionFactory))
      {
        throw new InstantiationException(new StringBuffer().append("'").append(managedConnectionFactoryClass.getName()).append("' does not implement javax.resource.spi.ManagedConnectionFactory").toString());
      }

      this.managedConnectionFactory = ((ManagedConnectionFactory)factory);

      // Each configured property is applied as a bean property on the new factory, using the
      // string form of its environment entry as the value; the first failing property stops
      // initialization.
      for (int i = 0; i < this.resourceAdapter.getConfigurationProperties().size(); ++i) {
        ConfigurationProperty prop = (ConfigurationProperty)this.resourceAdapter.getConfigurationProperties().get(i);
        try {
          ValueUtils.setBeanProperty(this.managedConnectionFactory, prop.getName(), prop.toEnvironmentEntry().toString(), false, false);
        }
        catch (IntrospectionException e)
        {
          throw new InstantiationException(new StringBuffer().append("Error introspecting managed connection factory '").append(this.managedConnectionFactory.getClass().getName()).append("': ").append(e.getMessage()).toString());
        }
        catch (InvocationTargetException e) {
          if (this.context != null)
            this.context.getApplication().log(new StringBuffer().append("Error setting managed connection factory property '").append(prop.getName()).append("': ").append(e.getTargetException()).toString(), e.getTargetException());

          throw new InstantiationException(new StringBuffer().append("Security error (not public?) introspecting managed connection factory '").append(this.managedConnectionFactory.getClass().getName()).append("': ").append(e.getMessage()).toString());
        }
        catch (IllegalArgumentException e) {
          throw new InstantiationException(e.getMessage());
        }
      }
    }
    catch (NoClassDefFoundError e) {
      throw new InstantiationException(new StringBuffer().append("Could not find parent class or interface '").append(e.getMessage().replace('/', '.')).append("' for '").append(managedConnectionFactoryClass.getName()).append('\'').toString());
    }
    catch (IllegalAccessException e)
    {
      throw new InstantiationException(new StringBuffer().append("Was not allowed to create an instance of '").append(managedConnectionFactoryClass.getName()).append('\'').toString());
    }
  }

  public void localTransactionStarted(ConnectionEvent event)
  {
    // The event source is the managed connection, so it keys straight into connectionStates;
    // unknown connections are ignored.
    ManagedConnectionHolder holder = (ManagedConnectionHolder)this.connectionStates.get(event.getSource());
    if (holder != null)
      holder.inTransaction = true;
  }

  public void localTransactionCommitted(ConnectionEvent event)
  {
    ManagedConnectionHolder holder = (ManagedConnectionHolder)this.connectionStates.get(event.getSource());
    if (holder != null)
      holder.inTransaction = false;
  }

  public void localTransactionRolledback(ConnectionEvent event)
  {
    ManagedConnectionHolder holder = (ManagedConnectionHolder)this.connectionStates.get(event.getSource());
    if (holder != null)
      holder.inTransaction = false;
  }

  /**
   * Reuses, in order, the connection already bound to this transaction and request info, then a
   * matching idle connection, then a newly created one, and always returns a fresh handle from
   * getConnection.
   */
  public synchronized Object allocateConnection(ManagedConnectionFactory managedConnectionFactory, ConnectionRequestInfo connectionRequestInfo)
    throws ResourceException
  {
    Transaction tx = (this.context != null) ? this.context.getApplication().getServer().getTransactionManager().getTransaction() : null;

    if (this.closed) {
      throw new ResourceException("ConnectionManager is closed");
    }

    ManagedConnection t = null;

    // Under level 2 a transaction keeps one managed connection per request info, so repeated
    // requests inside the same transaction share it and skip re-enlistment.
    if ((tx != null) && (this.transactionSupport == 2))
    {
      Map connectionRequests = (Map)this.transactionLocalConnections.get(tx);
      if (connectionRequests != null) {
        t = (ManagedConnection)connectionRequests.get(connectionRequestInfo);
      }
    }

    if (t == null)
    {
      if ((this.freeConnections != null) && (!this.freeConnections.isEmpty())) {
        // The factory picks a compatible connection from the whole idle set, or returns null when
        // none fits the caller and request info.
        t = managedConnectionFactory.matchManagedConnections(this.freeConnections, this.caller, connectionRequestInfo);

        int freeCount = this.freeConnections.size();
        if (freeCount < this.minimumPooledConnections) {
          this.minimumPooledConnections = freeCount;
        }

      }

      if (t == null) {
        t = managedConnectionFactory.createManagedConnection(this.caller, connectionRequestInfo);
        // Only new connections register this listener; pooled ones were registered when first
        // created, so adding it again would deliver events twice.
        t.addConnectionEventListener(this);
      }
      else {
        // A matched connection leaves the free set so no other caller can take it while it is in
        // use.
        this.freeConnections.remove(t);
      }

      if ((tx != null) && (this.transactionSupport == 2)) {
        Map connectionRequests = (Map)this.transactionLocalConnections.get(tx);
        if (connectionRequests == null) {
          connectionRequests = new HashMap();
          final Transaction completedTx = tx;
          try {
            // Registered once per transaction, when its request map is first made, so the map
            // entry is dropped after commit or rollback; the callback locks this manager because
            // it runs outside allocateConnection.
            tx.registerSynchronization(new Synchronization() {
              public void beforeCompletion() {}
              public void afterCompletion(int status) {
                synchronized (ApplicationConnectionManager.this) {
                  transactionLocalConnections.remove(completedTx);
                }
              }
            });
          }
          catch (RollbackException e) {
            throw new ResourceException(new StringBuffer().append("Error registering transaction synchronization: ").append(e).toString());
          }
          catch (SystemException e) {
            throw new ResourceException(new StringBuffer().append("Error registering transaction synchronization: ").append(e).toString());
          }
          this.transactionLocalConnections.put(tx, connectionRequests);
        }
        connectionRequests.put(connectionRequestInfo, t);
      }

      if (this.connectionStates == null)
      {
        this.connectionStates = new HashMap();
      }

      ManagedConnectionHolder holder = new ManagedConnectionHolder(t);

      this.connectionStates.put(t, holder);

      // With level 1 nothing is enlisted; level 2 wraps the connection in a LocalXAResource and
      // marks the holder as in a transaction; level 3 enlists the connection's own XAResource.
      if (tx != null)
        switch (this.transactionSupport) {
        case 1:
          break;
        case 2:
          holder.inTransaction = true;
          try {
            holder.xaResource = new LocalXAResource(this, holder);
            tx.enlistResource(holder.xaResource);
          } catch (RollbackException e) {
            throw new ResourceException(new StringBuffer().append("Error enlisting resource to transaction: ").append(e).toString());
          }
          catch (SystemException e) {
            throw new ResourceException(new StringBuffer().append("Error enlisting resource to transaction: ").append(e).toString());
          }
          break;
        case 3:
          try {
            tx.enlistResource(t.getXAResource());
          }
          catch (RollbackException e) {
            throw new ResourceException(new StringBuffer().append("Error enlisting resource to transaction: ").append(e).toString());
          }
          catch (SystemException e) {
            throw new ResourceException(new StringBuffer().append("Error enlisting resource to transaction: ").append(e).toString());
          }
          break;
        default:
          throw new InternalError(new StringBuffer().append("Unknown transaction support level: ").append(this.transactionSupport).toString());
        }
    }

    return t.getConnection(this.caller, connectionRequestInfo);
  }

  public synchronized void connectionErrorOccurred(ConnectionEvent event)
  {
    // A failed connection is dropped from whichever structure holds it: the free set if idle,
    // otherwise the holder map.
    ManagedConnection t = (ManagedConnection)event.getSource();
    if ((this.freeConnections != null) && this.freeConnections.remove(t)) {
      int freeCount = this.freeConnections.size();
      if (freeCount < this.minimumPooledConnections)
        this.minimumPooledConnections = freeCount;
    }
    else
    {
      this.connectionStates.remove(t);
    }
    // The same connection may be bound under several request infos in several transactions, so
    // every matching value is removed from each per-transaction map.
    for (Iterator it = this.transactionLocalConnections.values().iterator(); it.hasNext(); )
      ((Map)it.next()).values().removeAll(Collections.singleton(t));

    if (event.getException() != null) {
      if (this.context != null)
        this.context.getApplication().log("Error in resource adapter", event.getException());
      else {
        event.getException().printStackTrace();
      }
    }

    try
    {
      // Failures while detaching the listener are swallowed so that destroy below is still
      // attempted.
      t.removeConnectionEventListener(this);
    }
    catch (Throwable throwable)
    {
    }
    try
    {
      t.destroy();
    }
    catch (ResourceException e) {
      if (this.context != null)
        this.context.getApplication().log("Error while destroying resource adapter", e.getLinkedException() == null ? e : e.getLinkedException());
      else
        e.printStackTrace();
    }
  }

  public synchronized void connectionClosed(ConnectionEvent event)
  {
    ManagedConnectionHolder holder = (ManagedConnectionHolder)this.connectionStates.get(event.getSource());
    // A connection still inside a local transaction is not pooled yet; the holder is only marked
    // to be closed once the transaction ends.
    if ((holder != null) && (holder.inTransaction))
    {
      holder.closeWhenDone = true;
      return;
    }

    if (this.freeConnections == null) {
      this.freeConnections = new HashSet();
    }

    ManagedConnection t = (ManagedConnection)event.getSource();

    // After the manager is closed, returned connections are neither cleaned up nor added back to
    // the free set.
    if (!this.closed)
      try {
        Transaction tx = (this.context != null) ? this.context.getApplication().getServer().getTransactionManager().getTransaction() : null;

        if (tx != null) {
          switch (this.transactionSupport) {
          case 1:
            break;
          case 2:
            try {
              // Delisting uses TMSUSPEND, so the connection's work is suspended in the transaction
              // rather than ended.
              if (holder != null)
                tx.delistResource(holder.xaResource, XAResource.TMSUSPEND);
            }
            catch (SystemException e) {
              this.context.getApplication().log(new StringBuffer().append("Error delisting resource from transaction: ").append(e).toString(), e);
            }
            break;
          case 3:
            try {
              tx.delistResource(t.getXAResource(), XAResource.TMSUSPEND);
            }
            catch (SystemException e)
            {
              this.context.getApplication().log(new StringBuffer().append("Error delisting resource from transaction: ").append(e).toString(), e);
            }
            break;
          default:
            throw new InternalError(new StringBuffer().append("Unknown transaction support level: ").append(this.transactionSupport).toString());
          }
        }

        // If delisting or cleanup throws a ResourceException, control jumps to the handler, and
        // the connection is logged but not added back to the free set.
        t.cleanup();

        this.freeConnections.add(t);
      }
      catch (ResourceException e) {
        if (this.context != null)
          this.context.getApplication().log("Error in resource adapter cleanup", e.getLinkedException() == null ? e : e.getLinkedException());
        else
          e.printStackTrace();
      }
  }

  /**
   * Creates the connection factory once, passing this manager as its ConnectionManager, and caches
   * it; after a failure the field stays null, so the next call tries again.
   */
  public Object resolve()
    throws NamingException
  {
    if (this.connectionFactory == null) {
      try {
        this.connectionFactory = this.managedConnectionFactory.createConnectionFactory(this);
      } catch (ResourceException e) {
        if (this.context != null) {
          this.context.getApplication().log(new StringBuffer().append("Error instantiating connector '").append(this.resourceAdapter == null ? "<unknown>" : this.resourceAdapter.getName()).append("' connection-factory: ").append(e).toString(), e);
        }

        throw new NamingException(new StringBuffer().append("Error instantiating connector '").append(this.resourceAdapter == null ? "<unknown>" : this.resourceAdapter.getName()).append("' connection-factory: ").append(e).toString());
      }
    }

    return this.connectionFactory;
  }

  public ResourceAdapter getResourceAdapter()
  {
    return this.resourceAdapter;
  }

  /**
   * When both arguments are Xids, they are equal only if global transaction ID bytes, branch
   * qualifier bytes and format ID all match; if either cast fails, the comparison falls back to
   * o1.equals(o2).
   */
  public boolean equals(Object o1, Object o2)
  {
    try
    {
      Xid xid1 = (Xid)o1;
      Xid xid2 = (Xid)o2;

      byte[] a1 = xid1.getGlobalTransactionId();
      byte[] a2 = xid2.getGlobalTransactionId();

      if (a1.length != a2.length) {
        return false;
      }
      for (int i = 0; i < a1.length; ++i) {
        if (a1[i] != a2[i]) {
          return false;
        }
      }

      a1 = xid1.getBranchQualifier();
      a2 = xid2.getBranchQualifier();

      if (a1.length != a2.length) {
        return false;
      }
      for (int i = 0; i < a1.length; ++i) {
        if (a1[i] != a2[i]) {
          return false;
        }
      }

      if (xid1.getFormatId() != xid2.getFormatId()) {
        return false;
      }
      return true;
    }
    catch (ClassCastException e)
    {
    }
    return o1.equals(o2);
  }

  /**
   * Folds the global ID bytes and then the branch qualifier bytes as i = 2*i + byte, then adds the
   * format ID; for global ID {1,2}, qualifier {3} and format 5 this gives 1, 4, 11 and then 16.
   * Equal Xids under equals(Object, Object) get equal values, and a non-Xid uses its own hashCode.
   */
  public int hashCode(Object o)
  {
    try
    {
      Xid xid = (Xid)o;
      int i = 0;
      byte[] a = xid.getGlobalTransactionId();
      for (int ii = 0; ii < a.length; ++ii) {
        i = 2 * i + a[ii];
      }
      a = xid.getBranchQualifier();
      for (int ii = 0; ii < a.length; ++ii) {
        i = 2 * i + a[ii];
      }
      return i + xid.getFormatId();
    }
    catch (ClassCastException e)
    {
    }
    return o.hashCode();
  }

  private final void initTransactionConnections()
  {
    this.transactionLocalConnections = new HashMap();
  }

  /**
   * The per-transaction map must exist before any allocation or error callback, because those
   * methods use it without a null check.
   */
  public ApplicationConnectionManager(ConnectorDeployment context, ResourceAdapter resourceAdapter)
  {
    initTransactionConnections();

    this.context = context;
    this.resourceAdapter = resourceAdapter;

    this.transactionSupport = resourceAdapter.getTransactionSupport();
    this.caller = resourceAdapter.getCaller();
  }
}
