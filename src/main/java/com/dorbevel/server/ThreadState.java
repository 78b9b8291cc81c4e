package com.dorbevel.server;

import com.dorbevel.ApplicationContainer;
import com.dorbevel.ClientApplication;
import com.dorbevel.ContainerManagedConnection;
import com.dorbevel.RemoteInvocationTask;
import com.dorbevel.net.AddressContainer;
import com.dorbevel.security.User;
import com.dorbevel.server.ejb.EntityEJBObject;
import com.dorbevel.server.ejb.StatefulSessionEJBObject;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import javax.ejb.EJBObject;

/**
 * Per-thread server state. Application server threads carry their own instance, and any other
 * thread gets one lazily through a ThreadLocal.
 */
public class ThreadState
{
  // the ThreadState ID and the global ID counter
  public int threadId;
  /**
   * IDs start at 1, so the first state created gets threadId 1 and the next gets 2.
   */
  public static int threadIdCounter = 1;
  
  public ApplicationServerThread serverThread;
  public Thread           javaThread;
  public User             user;
  public ApplicationServerTransaction transaction;
  public ContextContainer contextContainer;  // != null if not taken from the server thread's address container
  public ContainerManagedConnection[] cmtConnections;
  public int              cmtConnectionCount;
  public ThreadState parentState;
  public boolean flagged;

  public static ThreadState getCurrentState() {
    Thread thread;
    {
      // This next block is FAST because we don't create a thread state object
      // if the current thread is an application server thread
      thread = Thread.currentThread();
      // Server threads return their own field directly, with no ThreadLocal lookup and no
      // allocation.
      if (thread instanceof ApplicationServerThread) {
	return ((ApplicationServerThread)thread).threadState;
      }

      // If not a server thread, we must use a ThreadLocal
      // to store our ThreadState objects.  If the ThreadLocal
      // doesn't yet exist, we must create it now.
      if (currentStateHolder == null) {
	// With preserveArrayType false, loadClass returns the component type, so this resolves to the
	// ApplicationServerThread class and caches it as the lock for creating the holder.
	Class threadClass = serverThreadClass;
	if (threadClass == null) {
	  threadClass = loadClass("[Lcom.dorbevel.server.ApplicationServerThread;", false);
	  serverThreadClass = threadClass;
	}
	synchronized (threadClass)  {
	  // Checked again under the lock so that threads racing past the outer check create only one
	  // ThreadLocal.
	  if (currentStateHolder == null)
	    currentStateHolder = new ThreadLocal();
	}
      }
    }

    ThreadState threadState = (ThreadState)currentStateHolder.get();
    if (threadState == null) {
      // A state made here has no server thread. Its context container comes only from
      // ApplicationServer.contextHolder, and only when that holds a ContextContainer.
      threadState = new ThreadState(null, thread);
      Object holderValue = ApplicationServer.contextHolder == null ? null : ApplicationServer.contextHolder.get();
      if (holderValue instanceof ContextContainer) {
	threadState.contextContainer = (ContextContainer)holderValue;
      }
      currentStateHolder.set(threadState);
    }

    return threadState;
  }

  public User getUser() {
    if (user == null) {
      if (serverThread != null && serverThread.sendQueue != null) {
	// the address container's user replaces the application default; cleared if a lookup fails
	User containerUser = null;
	try {
	  this.user = serverThread.sendQueue.request.getContextContainer().getTransactionConfig().getApplication().getUserManager().getAnonymousUser();
	  containerUser = serverThread.sendQueue.request.getUser();
	}
	finally {
	  // If the container user is null, user stays null and the next call repeats the lookup.
	  this.user = containerUser;
	}
      } else {
	// A null user from the client application is not cached either, so this lookup also repeats.
	ClientApplication clientApplication = ClientApplication.current();
	if (clientApplication != null) {
	  user = clientApplication.getUser();
	}
      }
    }

    return user;
  }
  /**
   * Get the addressContainer for the currently executing ThreadState
   */ 
  public AddressContainer getAddressContainer() {
    // The server thread's send queue takes precedence over the transaction context.
    if (serverThread != null && serverThread.sendQueue != null)
      return serverThread.sendQueue.request;
    else if (transactionContext != null)
      return transactionContext.owner.getTransport();
    else
      return null;
  }

  /**
   * Get the contextContainer for the currently executing ThreadState
   */ 
  public ContextContainer getContextContainer() {
    if (contextContainer != null) {
      return contextContainer;
    }
    else if (serverThread != null && serverThread.sendQueue != null)
      return serverThread.sendQueue.request.getContextContainer();
    else
      return null;
  }

  /**
   * Connections are compared by identity, so registering the same one twice is ignored. Capacity
   * starts at 2 and doubles: 2, 4, 8.
   */
  public void addCMTConnection(ContainerManagedConnection connection) {
    if (cmtConnections == null)
      cmtConnections = new ContainerManagedConnection[2];
    for (int i = 0; i < cmtConnectionCount; i++)
      if (cmtConnections[i] == connection)
	return;
    if (cmtConnectionCount >= cmtConnections.length) {
      ContainerManagedConnection[] newArray = new ContainerManagedConnection[cmtConnections.length * 2];
      System.arraycopy(cmtConnections, 0, newArray, 0, cmtConnections.length);
      cmtConnections = newArray;
    }
    cmtConnections[cmtConnectionCount++] = connection;
  }

  public void commitConnections(boolean failSoft) throws SQLException {
    try {
      for (int i = 0; i < cmtConnectionCount; i++) {
	if (failSoft) {
	  cmtConnections[i].commitOrRollback(false);
	}
	else {
	  cmtConnections[i].commitOrRollback(true);
	}
	cmtConnections[i] = null;
      }
    }
    finally {
      // The count is reset even when a commit throws. Connections after the failing one are then
      // dropped from tracking without being committed, and their slots are overwritten by later
      // adds.
      cmtConnectionCount = 0;
    }
  }

  /**
   * Gets the text representation of this object.
   */
  public String toString() {
    return "thread " + threadId;
  }

  /**
   * Follows the holderState chain, for example "thread 3 is waiting for resource entity X held by
   * thread 5 who is waiting for a resource held by thread 3". It stops at a null holder, when
   * the chain returns to this state or when it reaches a state already listed, and "who" is
   * omitted on the closing step back to this state.
   */
  public String describeWaits() {
    StringBuffer str = new StringBuffer();
    Set visited = new HashSet();

    ThreadState threadstate = this;
    str.append(String.valueOf(threadstate));

    ApplicationServerTransaction applicationservertransaction = threadstate.transaction;
    if(applicationservertransaction != null)
      str.append(" in transaction " + applicationservertransaction);

    do
    {
      str.append(" is waiting for");
      Object resource = threadstate.waitingOn;
      if(resource != null)
      {
        str.append(" resource ");

	// The entity and session labels are tested before the general EJBObject label.
	if (resource instanceof EntityEJBObject) {
	  str.append("entity ");
	}
	else if (resource instanceof StatefulSessionEJBObject) {
	  str.append("session ");
	}
	else if (resource instanceof EJBObject) {
	  str.append("EJB ");
	}
        str.append(String.valueOf(resource));

      } else
      {
        str.append(" a resource");
      }
      threadstate = threadstate.holderState;
      if(threadstate != null)
      {
        str.append(" held by ");
	str.append(String.valueOf(threadstate));
        ApplicationServerTransaction holderTransaction = threadstate.transaction;
        if(holderTransaction != null)
          str.append(" in transaction " + holderTransaction);
        if(threadstate != this)
          str.append(" who");
      }
    } while(threadstate != null && threadstate != this && visited.add(threadstate));

    return str.toString();
  }

  public ThreadState holderState;
  public Object waitingOn;
  public boolean inUse;
  public String  label;
  public RemoteInvocationTask transactionContext;

  /**
   * Clears per-request fields and rolls back any open transaction that is not already rolled back.
   * Rollback errors are logged only when container is non-null and are never thrown.
   */
  public void reset(ApplicationContainer container) {

    // Free up resources held by this thread state
    user     = null;
    transactionContext = null;
    if (serverThread != null)
      serverThread.sendQueue = null;
    
    if (contextContainer != null) {
      contextContainer = null;
    }

    if (transaction != null) {
      ApplicationServerTransaction toRollBack = transaction;

      // synchronize on transaction object prior to 
      // checking if the status is STATUS_ROLLEDBACK
      try {
	  // The status check and the rollback run under the transaction's monitor, so they happen as
	  // one step with respect to others locking it.
	  synchronized (toRollBack) {
              if(toRollBack.getStatus() != javax.transaction.Status.STATUS_ROLLEDBACK)
                  toRollBack.rollback();  
	  }
      } catch(Throwable throwable) {
        if (container != null) {
          container.log("Error rolling back transaction", throwable);
        }
      }
    }
  }

  public ThreadState(ApplicationServerThread _serverThread, Thread _javaThread) {
    assignId();

    serverThread = _serverThread;
    javaThread = _javaThread;
  }

  /**
   * With preserveArrayType true, returns the named class. With it false, returns its component
   * type, for array names. A missing class is rethrown as NoClassDefFoundError.
   */
  static Class loadClass(String className, boolean preserveArrayType) {
    try {
      Class loaded = Class.forName(className);
      return preserveArrayType ? loaded : loaded.getComponentType();
    } catch(ClassNotFoundException classnotfoundexception) {
      throw new NoClassDefFoundError(classnotfoundexception.getMessage());
    }
  }

  private static ThreadLocal currentStateHolder;
  static Class serverThreadClass;

  /**
   * Assigns the next thread state ID to this object.
   */
  private final void assignId() {
    synchronized (ThreadState.class) {
      this.threadId = threadIdCounter++;
    }
  }
}
