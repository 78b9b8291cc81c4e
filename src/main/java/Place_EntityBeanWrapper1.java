/*
 * Wraps one Place bean instance behind the remote Place interface and runs every business call
 * through the container's call protocol. Each public method checks the caller against a role set
 * that all instances share statically, brackets the work with startCall and endCall, and makes the
 * bean's home the thread's context container for the duration. It then either forwards the call to
 * another wrapper already active for the same primary key (trail) or reactivates and calls its own
 * bean. Inside a transaction the wrapper registers itself with it; outside one it stores state
 * directly, and it commits the thread's connections at the end. Bean failures mark the transaction
 * rollback-only, are logged and converted, and are rethrown only after the thread's context has
 * been restored.
 */
import ants.move.ejb.Place;
import ants.move.ejb.PlaceBean;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ApplicationServerTransactionSynchronization;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.RuntimeSecurityRole;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.EJBUtils;
import com.dorbevel.server.ejb.EntityEJBObject;
import com.dorbevel.server.ejb.DorbevelEntityContext;
import com.dorbevel.server.rmi.OrionRemoteException;

import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.SQLException;

import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;
import javax.ejb.NoSuchEntityException;
import javax.ejb.RemoveException;
import javax.transaction.RollbackException;

/**
 * Implements the remote Place interface by delegating to the bean. EntityEJBObject supplies the
 * call machinery used throughout: context, transaction, currentCaller, startCall, endCall,
 * setRollbackOnly and stateChanged.
 */
public class Place_EntityBeanWrapper1
  extends EntityEJBObject
  implements Place
{
  /**
   * The bean instance this wrapper currently drives. Every business method first tests it for
   * null: null means the wrapper is detached, and the call then goes through reActivate or to the
   * trail. setEntityBean and remove put it back to null.
   */
  PlaceBean object;
  /**
   * Key returned by getPrimaryKey. reActivate uses it to look up the home's instances map for a
   * wrapper already active for the same entity, and the NoSuchEntityException it throws carries
   * the key as its message text.
   */
  String primaryKey;
  // Wrapper that already holds the bean for the same primary key; calls are forwarded to it
  Place_EntityBeanWrapper1 trail;
  /**
   * Caller roles fetched from the home for the default role list on the first call to any method,
   * then kept. Because the field is static, all wrappers of this class share one value and every
   * method checks against the same set.
   */
  static RuntimeSecurityRole callerRole;
  
  /**
   * With attach true the binding goes both ways: the context points back at this wrapper and
   * object takes the context's bean. With attach false object stays null, so the first business
   * call goes through reActivate.
   */
  public Place_EntityBeanWrapper1(DorbevelEntityContext context, boolean attach)
  {
    super.context = context;
    if (attach)
    {
      context.wrapper = this;
      this.object = ((PlaceBean)context.object);
    }
  }
  
  public String getDescription()
    throws RemoteException
  {
    // The thread state supplies the user, the active transaction and the context container. It is
    // read once here, and the same state is restored in the finally block.
    ThreadState threadState = ThreadState.getCurrentState();
    // Lazy fill of the shared role set. Any method can be the one that does it, and later calls
    // from every wrapper reuse the result.
    if (callerRole == null) {
      callerRole = ((AbstractEJBHome)super.context.home).getCallers(new String[] { "<<default>>" });
    }
    // The call is allowed when the role set admits everyone or includes the current user.
    // Otherwise it fails before startCall, so there is no call bookkeeping or container swap to
    // undo.
    if ((!callerRole.impliesAll()) && (!callerRole.impliesUser(threadState.getUser(), null))) {
      throw new OrionRemoteException(threadState.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    }
    // The result and the error are collected inside the try and acted on only after the finally
    // block. This way the container is restored and endCall has run before anything is thrown.
    String result = null;
    Object error = null;
    // Its boolean result goes back to endCall in the finally block. It also decides, together with
    // the transaction, whether state is stored directly further down.
    boolean callStarted = startCall(threadState, 90000L, false);
    // The previous container is saved so the finally block can put it back. While the call runs,
    // the thread's container is this bean's home.
    ContextContainer previousContainer = threadState.contextContainer;
    threadState.contextContainer = super.context.home;
    try
    {
      // A null bean means the wrapper is detached. reActivate either loads a bean into this
      // wrapper or sets trail to another wrapper already active for the key. When trail is already
      // set, reActivate is skipped and the call is forwarded at once.
      if (this.object == null)
      {
        if (this.trail == null) {
          reActivate();
        }
        if (this.trail != null)
        {
          // Trails can chain. The loop walks to the last wrapper and stores it in trail, which
          // shortens the chain for later calls. Example: with A.trail = B and B.trail = C, A ends
          // with trail = C and forwards to C.
          while (this.trail.trail != null) {
            this.trail = this.trail.trail;
          }
          // The forwarded call repeats the whole protocol on that wrapper, including its security
          // check and startCall. This return still passes through the finally block here.
          result = this.trail.getDescription();
          return result;
        }
      }
      Object currentTransaction = 
      
        threadState.transaction;
      try
      {
        // Inside a transaction the wrapper registers itself with it and remembers it in the
        // inherited transaction field. A RollbackException from registration is swallowed, and the
        // bean method still runs.
        if (threadState.transaction != null)
        {
          ((ApplicationServerTransactionSynchronization)threadState.transaction).registerBean(this);
          this.transaction = threadState.transaction;
        }
      }
      catch (RollbackException ignored) {}
      PlaceBean bean = this.object;
      try
      {
        // The bean call itself. Anything it throws, checked or unchecked, lands in the Throwable
        // handler below.
        result = bean.getDescription();
      }
      catch (Throwable thrown)
      {
        // With a transaction present, the failure marks it rollback-only using the throwable's
        // text. Without one, nothing is rolled back here. The home logs the failure in both cases.
        if (threadState.transaction != null) {
          setRollbackOnly(threadState.transaction, thrown.toString(), thrown);
        }
        ((AbstractEJBHome)super.context.home).log(thrown);
        
        // getUserException converts the throwable into the object rethrown at the end and is told
        // whether a transaction is active. The code below rethrows it as a RemoteException, a
        // RuntimeException or an Error.
        error = EJBUtils.getUserException(thrown, threadState.transaction != null);
      }
      // Outside a transaction, and only when startCall returned false, saveState runs ejbStore
      // right after the call. In every other case this method stores no state.
      if ((threadState.transaction == null) && (!callStarted)) {
        saveState(null);
      }
      try
      {
        // Connections are committed after every call, even when the bean failed. An SQLException
        // here overwrites any error recorded earlier, so the caller then sees the database error
        // instead of the bean's.
        threadState.commitConnections(true);
      }
      catch (SQLException sqlException)
      {
        ((AbstractEJBHome)super.context.home).log("Database error", sqlException);
        // The message embeds the SQLException text and keeps the exception as its cause.
        error = new com.dorbevel.server.rmi.OrionRemoteException("Database error: " + sqlException, sqlException);
      }
    }
    finally
    {
      // Runs on every exit, including the forwarded return and a RemoteException from reActivate,
      // so the thread never stays with this home as its container.
      threadState.contextContainer = previousContainer;
      endCall(callStarted);
    }
    // Rethrow order is RemoteException, then RuntimeException; anything else is cast to Error.
    if (error != null)
    {
      if ((error instanceof RemoteException)) {
        throw ((RemoteException)error);
      }
      if ((error instanceof RuntimeException)) {
        throw ((RuntimeException)error);
      }
      throw ((Error)error);
    }
    // Reached only when no error was recorded. It is null only if the bean returned null.
    return result;
  }
  
  /**
   * Returns the current bean without reactivating, so it yields null while the wrapper is
   * detached.
   */
  public EntityBean getEntityBean()
  {
    return this.object;
  }
  
  public String getId()
    throws RemoteException
  {
    // Same protocol as getDescription: role check, startCall, container swap, forward or
    // reactivate, transaction registration, bean call, optional store, commit, rethrow.
    ThreadState threadState = ThreadState.getCurrentState();
    if (callerRole == null) {
      callerRole = ((AbstractEJBHome)super.context.home).getCallers(new String[] { "<<default>>" });
    }
    if ((!callerRole.impliesAll()) && (!callerRole.impliesUser(threadState.getUser(), null))) {
      throw new OrionRemoteException(threadState.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    }
    String result = null;
    Object error = null;
    boolean callStarted = startCall(threadState, 90000L, false);
    ContextContainer previousContainer = threadState.contextContainer;
    threadState.contextContainer = super.context.home;
    try
    {
      if (this.object == null)
      {
        // When no trail is known yet, reActivate decides between taking over the key here and
        // following an existing holder. In both cases the check right below chooses the path.
        if (this.trail == null) {
          reActivate();
        }
        if (this.trail != null)
        {
          while (this.trail.trail != null) {
            this.trail = this.trail.trail;
          }
          // Forwarded to the end of the chain; this wrapper's own bean stays null.
          result = this.trail.getId();
          return result;
        }
      }
      Object currentTransaction = 
      
        threadState.transaction;
      try
      {
        if (threadState.transaction != null)
        {
          ((ApplicationServerTransactionSynchronization)threadState.transaction).registerBean(this);
          this.transaction = threadState.transaction;
        }
      }
      catch (RollbackException ignored) {}
      PlaceBean bean = this.object;
      try
      {
        // Runs against this wrapper's own bean, which reActivate has just loaded or which was
        // attached earlier.
        result = bean.getId();
      }
      catch (Throwable thrown)
      {
        if (threadState.transaction != null) {
          setRollbackOnly(threadState.transaction, thrown.toString(), thrown);
        }
        ((AbstractEJBHome)super.context.home).log(thrown);
        
        error = EJBUtils.getUserException(thrown, threadState.transaction != null);
      }
      // The same store rule as in getDescription: no transaction and startCall returned false.
      if ((threadState.transaction == null) && (!callStarted)) {
        saveState(null);
      }
      try
      {
        threadState.commitConnections(true);
      }
      catch (SQLException sqlException)
      {
        ((AbstractEJBHome)super.context.home).log("Database error", sqlException);
        // A database failure here replaces a bean failure recorded above.
        error = new com.dorbevel.server.rmi.OrionRemoteException("Database error: " + sqlException, sqlException);
      }
    }
    finally
    {
      // Restores the caller's container even when the forward returned early.
      threadState.contextContainer = previousContainer;
      endCall(callStarted);
    }
    if (error != null)
    {
      if ((error instanceof RemoteException)) {
        throw ((RemoteException)error);
      }
      if ((error instanceof RuntimeException)) {
        throw ((RuntimeException)error);
      }
      throw ((Error)error);
    }
    return result;
  }
  
  /**
   * Unlike the plain getters, this method declares Exception, and the bean's exceptions are passed
   * through largely untouched.
   */
  public String getIndexedProperty(String name, int index)
    throws Exception, RemoteException
  {
    ThreadState threadState = ThreadState.getCurrentState();
    if (callerRole == null) {
      callerRole = ((AbstractEJBHome)super.context.home).getCallers(new String[] { "<<default>>" });
    }
    if ((!callerRole.impliesAll()) && (!callerRole.impliesUser(threadState.getUser(), null))) {
      throw new OrionRemoteException(threadState.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    }
    String result = null;
    Object error = null;
    boolean callStarted = startCall(threadState, 90000L, false);
    ContextContainer previousContainer = threadState.contextContainer;
    threadState.contextContainer = super.context.home;
    try
    {
      if (this.object == null)
      {
        if (this.trail == null) {
          reActivate();
        }
        if (this.trail != null)
        {
          while (this.trail.trail != null) {
            this.trail = this.trail.trail;
          }
          // The forwarded call can throw any Exception the trail's bean throws, because the
          // declared throws clause allows it.
          result = this.trail.getIndexedProperty(name, index);
          return result;
        }
      }
      Object currentTransaction = 
      
        threadState.transaction;
      try
      {
        if (threadState.transaction != null)
        {
          ((ApplicationServerTransactionSynchronization)threadState.transaction).registerBean(this);
          this.transaction = threadState.transaction;
        }
      }
      catch (RollbackException ignored) {}
      PlaceBean bean = this.object;
      try
      {
        result = bean.getIndexedProperty(name, index);
      }
      catch (Exception exception)
      {
        error = exception;
      }
      catch (Throwable thrown)
      {
        if (threadState.transaction != null) {
          setRollbackOnly(threadState.transaction, thrown.toString(), thrown);
        }
        ((AbstractEJBHome)super.context.home).log(thrown);
        
        error = EJBUtils.getUserException(thrown, threadState.transaction != null);
      }
      // The store rule is unaffected by which handler caught the failure.
      if ((threadState.transaction == null) && (!callStarted)) {
        saveState(null);
      }
      try
      {
        // Commit still runs after a bean exception, and an SQLException would replace it.
        threadState.commitConnections(true);
      }
      catch (SQLException sqlException)
      {
        ((AbstractEJBHome)super.context.home).log("Database error", sqlException);
        error = new com.dorbevel.server.rmi.OrionRemoteException("Database error: " + sqlException, sqlException);
      }
    }
    finally
    {
      threadState.contextContainer = previousContainer;
      endCall(callStarted);
    }
    if (error != null)
    {
      // Because Exception is tested first, every recorded Exception, including RemoteException and
      // RuntimeException, leaves through this branch. Only Errors reach the final cast.
      if ((error instanceof Exception)) {
        throw ((Exception)error);
      }
      if ((error instanceof RemoteException)) {
        throw ((RemoteException)error);
      }
      if ((error instanceof RuntimeException)) {
        throw ((RuntimeException)error);
      }
      throw ((Error)error);
    }
    return result;
  }
  
  /**
   * Plain getter following the getDescription protocol, with bean failures converted through
   * getUserException.
   */
  public String getName()
    throws RemoteException
  {
    ThreadState threadState = ThreadState.getCurrentState();
    if (callerRole == null) {
      callerRole = ((AbstractEJBHome)super.context.home).getCallers(new String[] { "<<default>>" });
    }
    if ((!callerRole.impliesAll()) && (!callerRole.impliesUser(threadState.getUser(), null))) {
      throw new OrionRemoteException(threadState.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    }
    String result = null;
    Object error = null;
    boolean callStarted = startCall(threadState, 90000L, false);
    ContextContainer previousContainer = threadState.contextContainer;
    threadState.contextContainer = super.context.home;
    try
    {
      if (this.object == null)
      {
        if (this.trail == null) {
          reActivate();
        }
        // A trail set by this reActivate or by an earlier call sends the read to the wrapper that
        // holds the bean.
        if (this.trail != null)
        {
          while (this.trail.trail != null) {
            this.trail = this.trail.trail;
          }
          result = this.trail.getName();
          return result;
        }
      }
      Object currentTransaction = 
      
        threadState.transaction;
      try
      {
        if (threadState.transaction != null)
        {
          ((ApplicationServerTransactionSynchronization)threadState.transaction).registerBean(this);
          this.transaction = threadState.transaction;
        }
      }
      catch (RollbackException ignored) {}
      PlaceBean bean = this.object;
      try
      {
        // Reads the value from the bean once it is attached.
        result = bean.getName();
      }
      catch (Throwable thrown)
      {
        if (threadState.transaction != null) {
          setRollbackOnly(threadState.transaction, thrown.toString(), thrown);
        }
        ((AbstractEJBHome)super.context.home).log(thrown);
        
        error = EJBUtils.getUserException(thrown, threadState.transaction != null);
      }
      if ((threadState.transaction == null) && (!callStarted)) {
        saveState(null);
      }
      try
      {
        // The commit happens even though this call only reads.
        threadState.commitConnections(true);
      }
      catch (SQLException sqlException)
      {
        ((AbstractEJBHome)super.context.home).log("Database error", sqlException);
        error = new com.dorbevel.server.rmi.OrionRemoteException("Database error: " + sqlException, sqlException);
      }
    }
    finally
    {
      threadState.contextContainer = previousContainer;
      endCall(callStarted);
    }
    if (error != null)
    {
      if ((error instanceof RemoteException)) {
        throw ((RemoteException)error);
      }
      if ((error instanceof RuntimeException)) {
        throw ((RuntimeException)error);
      }
      throw ((Error)error);
    }
    return result;
  }
  
  /**
   * Returns the key field directly, with no security check and no call protocol.
   */
  public Object getPrimaryKey()
  {
    return this.primaryKey;
  }
  
  /**
   * Same exception handling as getIndexedProperty: the bean's Exceptions pass through without
   * rollback-only marking or logging.
   */
  public String getProperty(String name)
    throws Exception, RemoteException
  {
    ThreadState threadState = ThreadState.getCurrentState();
    if (callerRole == null) {
      callerRole = ((AbstractEJBHome)super.context.home).getCallers(new String[] { "<<default>>" });
    }
    if ((!callerRole.impliesAll()) && (!callerRole.impliesUser(threadState.getUser(), null))) {
      throw new OrionRemoteException(threadState.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    }
    String result = null;
    Object error = null;
    boolean callStarted = startCall(threadState, 90000L, false);
    ContextContainer previousContainer = threadState.contextContainer;
    threadState.contextContainer = super.context.home;
    try
    {
      if (this.object == null)
      {
        if (this.trail == null) {
          reActivate();
        }
        if (this.trail != null)
        {
          while (this.trail.trail != null) {
            this.trail = this.trail.trail;
          }
          // Forwarded to the end of the chain, which applies its own pass-through rule.
          result = this.trail.getProperty(name);
          return result;
        }
      }
      Object currentTransaction = 
      
        threadState.transaction;
      try
      {
        if (threadState.transaction != null)
        {
          ((ApplicationServerTransactionSynchronization)threadState.transaction).registerBean(this);
          this.transaction = threadState.transaction;
        }
      }
      catch (RollbackException ignored) {}
      PlaceBean bean = this.object;
      try
      {
        result = bean.getProperty(name);
      }
      catch (Exception exception)
      {
        // Kept as it is, so a RuntimeException from the bean leaves this transaction untouched.
        error = exception;
      }
      catch (Throwable thrown)
      {
        if (threadState.transaction != null) {
          setRollbackOnly(threadState.transaction, thrown.toString(), thrown);
        }
        ((AbstractEJBHome)super.context.home).log(thrown);
        
        error = EJBUtils.getUserException(thrown, threadState.transaction != null);
      }
      if ((threadState.transaction == null) && (!callStarted)) {
        saveState(null);
      }
      try
      {
        threadState.commitConnections(true);
      }
      catch (SQLException sqlException)
      {
        ((AbstractEJBHome)super.context.home).log("Database error", sqlException);
        error = new com.dorbevel.server.rmi.OrionRemoteException("Database error: " + sqlException, sqlException);
      }
    }
    finally
    {
      threadState.contextContainer = previousContainer;
      endCall(callStarted);
    }
    if (error != null)
    {
      // Exception is tested first, so the later branches only catch what is not an Exception.
      if ((error instanceof Exception)) {
        throw ((Exception)error);
      }
      if ((error instanceof RemoteException)) {
        throw ((RemoteException)error);
      }
      if ((error instanceof RuntimeException)) {
        throw ((RuntimeException)error);
      }
      throw ((Error)error);
    }
    return result;
  }
  
  /**
   * Getter following the getDescription protocol.
   */
  public String getType()
    throws RemoteException
  {
    ThreadState threadState = ThreadState.getCurrentState();
    if (callerRole == null) {
      callerRole = ((AbstractEJBHome)super.context.home).getCallers(new String[] { "<<default>>" });
    }
    if ((!callerRole.impliesAll()) && (!callerRole.impliesUser(threadState.getUser(), null))) {
      throw new OrionRemoteException(threadState.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    }
    String result = null;
    Object error = null;
    boolean callStarted = startCall(threadState, 90000L, false);
    ContextContainer previousContainer = threadState.contextContainer;
    threadState.contextContainer = super.context.home;
    try
    {
      if (this.object == null)
      {
        if (this.trail == null) {
          reActivate();
        }
        if (this.trail != null)
        {
          while (this.trail.trail != null) {
            this.trail = this.trail.trail;
          }
          // Forwarded to the wrapper at the end of the chain.
          result = this.trail.getType();
          return result;
        }
      }
      Object currentTransaction = 
      
        threadState.transaction;
      try
      {
        if (threadState.transaction != null)
        {
          ((ApplicationServerTransactionSynchronization)threadState.transaction).registerBean(this);
          this.transaction = threadState.transaction;
        }
      }
      catch (RollbackException ignored) {}
      PlaceBean bean = this.object;
      try
      {
        result = bean.getType();
      }
      catch (Throwable thrown)
      {
        if (threadState.transaction != null) {
          setRollbackOnly(threadState.transaction, thrown.toString(), thrown);
        }
        ((AbstractEJBHome)super.context.home).log(thrown);
        
        error = EJBUtils.getUserException(thrown, threadState.transaction != null);
      }
      if ((threadState.transaction == null) && (!callStarted)) {
        saveState(null);
      }
      try
      {
        // Commit after the read; a database failure becomes the error.
        threadState.commitConnections(true);
      }
      catch (SQLException sqlException)
      {
        ((AbstractEJBHome)super.context.home).log("Database error", sqlException);
        error = new com.dorbevel.server.rmi.OrionRemoteException("Database error: " + sqlException, sqlException);
      }
    }
    finally
    {
      threadState.contextContainer = previousContainer;
      endCall(callStarted);
    }
    if (error != null)
    {
      if ((error instanceof RemoteException)) {
        throw ((RemoteException)error);
      }
      if ((error instanceof RuntimeException)) {
        throw ((RuntimeException)error);
      }
      throw ((Error)error);
    }
    return result;
  }
  
  /**
   * Getter following the getDescription protocol.
   */
  public String getWorldId()
    throws RemoteException
  {
    ThreadState threadState = ThreadState.getCurrentState();
    if (callerRole == null) {
      callerRole = ((AbstractEJBHome)super.context.home).getCallers(new String[] { "<<default>>" });
    }
    if ((!callerRole.impliesAll()) && (!callerRole.impliesUser(threadState.getUser(), null))) {
      throw new OrionRemoteException(threadState.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    }
    String result = null;
    Object error = null;
    boolean callStarted = startCall(threadState, 90000L, false);
    ContextContainer previousContainer = threadState.contextContainer;
    threadState.contextContainer = super.context.home;
    try
    {
      if (this.object == null)
      {
        if (this.trail == null) {
          reActivate();
        }
        if (this.trail != null)
        {
          while (this.trail.trail != null) {
            this.trail = this.trail.trail;
          }
          // Forwarded to the end of the chain.
          result = this.trail.getWorldId();
          return result;
        }
      }
      Object currentTransaction = 
      
        threadState.transaction;
      try
      {
        if (threadState.transaction != null)
        {
          ((ApplicationServerTransactionSynchronization)threadState.transaction).registerBean(this);
          this.transaction = threadState.transaction;
        }
      }
      catch (RollbackException ignored) {}
      PlaceBean bean = this.object;
      try
      {
        result = bean.getWorldId();
      }
      catch (Throwable thrown)
      {
        if (threadState.transaction != null) {
          setRollbackOnly(threadState.transaction, thrown.toString(), thrown);
        }
        ((AbstractEJBHome)super.context.home).log(thrown);
        
        error = EJBUtils.getUserException(thrown, threadState.transaction != null);
      }
      if ((threadState.transaction == null) && (!callStarted)) {
        // Store outside a transaction, under the same condition as the other methods.
        saveState(null);
      }
      try
      {
        threadState.commitConnections(true);
      }
      catch (SQLException sqlException)
      {
        ((AbstractEJBHome)super.context.home).log("Database error", sqlException);
        error = new com.dorbevel.server.rmi.OrionRemoteException("Database error: " + sqlException, sqlException);
      }
    }
    finally
    {
      threadState.contextContainer = previousContainer;
      endCall(callStarted);
    }
    if (error != null)
    {
      if ((error instanceof RemoteException)) {
        throw ((RemoteException)error);
      }
      if ((error instanceof RuntimeException)) {
        throw ((RuntimeException)error);
      }
      throw ((Error)error);
    }
    return result;
  }
  
  public boolean isIdentical(EJBObject other)
    throws RemoteException
  {
    // Identical means the same wrapper class, with the key comparison left to the home's
    // two-argument equals given the other object's key and this wrapper. A null other throws
    // NullPointerException.
    return (getClass() == other.getClass()) && (super.context.home.equals(other.getPrimaryKey(), this));
  }
  
  public boolean isRecursive()
  {
    // Always reports false for this wrapper.
    return false;
  }
  
  public void loadState(ApplicationServerTransaction transaction)
    throws SQLException, ClassNotFoundException, IOException
  {
    // Reloads the bean through ejbLoad. Unlike saveState there is no null check, so object must be
    // attached before this is called.
    this.object.ejbLoad();
  }
  
  protected void reActivate()
    throws RemoteException
  {
    // The business methods call this only when object and trail are both null. It runs with the
    // home as the thread's container, and the finally block restores the caller's container.
    ThreadState threadState = ThreadState.getCurrentState();
    ContextContainer previousContainer = threadState.contextContainer;
    try
    {
      threadState.contextContainer = super.context.home;
      // Either attach to an already active wrapper for this key, or load a fresh bean instance
      while ((this.trail == null) && (this.object == null))
      {
        // The lookup and the registration happen under the instances lock, so of two wrappers
        // racing for one key only the first finds the slot free and registers itself.
        synchronized (super.context.home.instances)
        {
          Place_EntityBeanWrapper1 existing = (Place_EntityBeanWrapper1)super.context.home.instances.get(getPrimaryKey());
          // If there is no holder, or the holder is this wrapper, this wrapper registers through
          // addInstance and loads a bean below. If another wrapper holds the key, it becomes the
          // trail.
          if ((existing == null) || (existing == this))
          {
            this.trail = null;
            super.context.home.addInstance(this);
          }
          else
          {
            this.trail = existing;
          }
        }
        if (this.trail != null)
        {
          // The trail is entered and left at once with startCall and endCall before it is checked
          // again under the lock.
          boolean callStarted = this.trail.startCall(threadState, 90000L, true);
          synchronized (super.context.home.instances)
          {
            // If the instances map does not hand back the trail, trail is cleared and the loop
            // repeats the lookup. Otherwise trail stays set and the loop ends.
            if (this.trail != super.context.home.instances.get(this.trail))
            {
              this.trail.endCall(callStarted);
              this.trail = null;
            }
            else
            {
              this.trail.endCall(callStarted);
            }
          }
        }
        else
        {
          try
          {
            // A fresh context comes from the home and is bound both ways, as in the attaching
            // constructor, and it replaces this wrapper's context. findExistingEntity is then
            // called with this wrapper and the current transaction.
            DorbevelEntityContext contextInstance = ((PlaceHome_EntityHomeWrapper16)super.context.home).getContextInstance(threadState);
            contextInstance.wrapper = this;
            this.object = ((PlaceBean)contextInstance.object);
            super.context = contextInstance;
            ((PlaceHome_EntityHomeWrapper16)contextInstance.home).findExistingEntity(this, ThreadState.getCurrentState().transaction);
          }
          catch (FinderException finderException)
          {
            // A finder failure becomes NoSuchEntityException with the key as its message, which
            // passes the callers' RemoteException declarations as an unchecked exception. By this
            // point the wrapper is already registered and object is set.
            throw new NoSuchEntityException(String.valueOf(getPrimaryKey()));
          }
          catch (RemoteException remoteException)
          {
            throw remoteException;
          }
        }
      }
    }
    finally
    {
      // Restores the container even when the finder failed.
      threadState.contextContainer = previousContainer;
    }
  }
  
  /**
   * Runs ejbRemove under the same protocol as the business methods, then unbinds the context and
   * unregisters this wrapper, so the next call on it reactivates.
   */
  public void remove()
    throws RemoteException, RemoveException
  {
    ThreadState threadState = ThreadState.getCurrentState();
    if (callerRole == null) {
      callerRole = ((AbstractEJBHome)super.context.home).getCallers(new String[] { "<<default>>" });
    }
    if ((!callerRole.impliesAll()) && (!callerRole.impliesUser(threadState.getUser(), null))) {
      throw new OrionRemoteException(threadState.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    }
    Object error = null;
    boolean callStarted = startCall(threadState, 90000L, false);
    ContextContainer previousContainer = threadState.contextContainer;
    threadState.contextContainer = super.context.home;
    try
    {
      if (this.object == null)
      {
        if (this.trail == null) {
          reActivate();
        }
        if (this.trail != null)
        {
          while (this.trail.trail != null) {
            this.trail = this.trail.trail;
          }
          // The remove runs on the wrapper that holds the bean, and this wrapper's own trail stays
          // set.
          this.trail.remove();
          return;
        }
      }
      Object currentTransaction = 
      
        threadState.transaction;
      try
      {
        if (threadState.transaction != null)
        {
          ((ApplicationServerTransactionSynchronization)threadState.transaction).registerBean(this);
          this.transaction = threadState.transaction;
        }
      }
      catch (RollbackException ignored) {}
      try
      {
        // There is no bean local here; ejbRemove is called on the field directly, and failures are
        // handled as in the business methods.
        this.object.ejbRemove();
      }
      catch (Throwable thrown)
      {
        if (threadState.transaction != null) {
          setRollbackOnly(threadState.transaction, thrown.toString(), thrown);
        }
        ((AbstractEJBHome)super.context.home).log(thrown);
        
        error = EJBUtils.getUserException(thrown, threadState.transaction != null);
      }
      // When ejbRemove failed, the context is unbound and released, and object and the instances
      // registration are dropped with it, so a later call reactivates with a fresh context.
      if (error != null)
      {
        synchronized (super.context.home.instances)
        {
          super.context.wrapper = null;
          super.context.home.releaseContextInstance(super.context);
          this.object = null;
          super.context.home.removeInstance(this);
        }
      }
      else
      {
        // On success the context is unbound and is released back to the home only while object is
        // still set. Then object is cleared and the wrapper leaves the instances map.
        synchronized (super.context.home.instances)
        {
          super.context.wrapper = null;
          if ((error == null) && (this.object != null)) {
            super.context.home.releaseContextInstance(super.context);
          }
          this.object = null;
          super.context.home.removeInstance(this);
        }
      }
    }
    finally
    {
      threadState.contextContainer = previousContainer;
      endCall(callStarted);
    }
    // Rethrow adds RemoveException, which is checked after RemoteException and before
    // RuntimeException.
    if (error != null)
    {
      if ((error instanceof RemoteException)) {
        throw ((RemoteException)error);
      }
      if ((error instanceof RemoveException)) {
        throw ((RemoveException)error);
      }
      if ((error instanceof RuntimeException)) {
        throw ((RuntimeException)error);
      }
      throw ((Error)error);
    }
  }
  
  /**
   * A detached wrapper is skipped entirely. Otherwise ejbStore writes the bean and stateChanged is
   * told about it with the given transaction, which is null when a business method calls this
   * directly.
   */
  public void saveState(ApplicationServerTransaction transaction)
    throws RemoteException
  {
    if (this.object == null) {
      return;
    }
    this.object.ejbStore();
    stateChanged(transaction);
  }
  
  /**
   * Setter following the getDescription protocol.
   */
  public void setDescription(String description)
    throws RemoteException
  {
    ThreadState threadState = ThreadState.getCurrentState();
    if (callerRole == null) {
      callerRole = ((AbstractEJBHome)super.context.home).getCallers(new String[] { "<<default>>" });
    }
    if ((!callerRole.impliesAll()) && (!callerRole.impliesUser(threadState.getUser(), null))) {
      throw new OrionRemoteException(threadState.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    }
    Object error = null;
    boolean callStarted = startCall(threadState, 90000L, false);
    ContextContainer previousContainer = threadState.contextContainer;
    threadState.contextContainer = super.context.home;
    try
    {
      if (this.object == null)
      {
        if (this.trail == null) {
          reActivate();
        }
        if (this.trail != null)
        {
          while (this.trail.trail != null) {
            this.trail = this.trail.trail;
          }
          // Forwarded to the end of the chain, so the change lands on the bean that holds the key.
          this.trail.setDescription(description);
          return;
        }
      }
      Object currentTransaction = 
      
        threadState.transaction;
      try
      {
        if (threadState.transaction != null)
        {
          ((ApplicationServerTransactionSynchronization)threadState.transaction).registerBean(this);
          this.transaction = threadState.transaction;
        }
      }
      catch (RollbackException ignored) {}
      PlaceBean bean = this.object;
      try
      {
        // Changes the attached bean's field.
        bean.setDescription(description);
      }
      catch (Throwable thrown)
      {
        if (threadState.transaction != null) {
          setRollbackOnly(threadState.transaction, thrown.toString(), thrown);
        }
        ((AbstractEJBHome)super.context.home).log(thrown);
        
        error = EJBUtils.getUserException(thrown, threadState.transaction != null);
      }
      // With no transaction and startCall returning false, ejbStore runs right after the change.
      if ((threadState.transaction == null) && (!callStarted)) {
        saveState(null);
      }
      try
      {
        // Commit follows even when the setter failed.
        threadState.commitConnections(true);
      }
      catch (SQLException sqlException)
      {
        ((AbstractEJBHome)super.context.home).log("Database error", sqlException);
        error = new com.dorbevel.server.rmi.OrionRemoteException("Database error: " + sqlException, sqlException);
      }
    }
    finally
    {
      threadState.contextContainer = previousContainer;
      endCall(callStarted);
    }
    if (error != null)
    {
      if ((error instanceof RemoteException)) {
        throw ((RemoteException)error);
      }
      if ((error instanceof RuntimeException)) {
        throw ((RuntimeException)error);
      }
      throw ((Error)error);
    }
  }
  
  public void setEntityBean(EntityBean bean)
  {
    // Clearing a set bean is allowed only from the thread recorded as currentCaller; any other
    // thread gets an InternalError carrying a stack trace, unless the ejb.assert system property
    // is "false". Setting a non-null bean, or clearing one that is already null, is not checked.
    if ((bean == null) && (this.object != null) && (ThreadState.getCurrentState() != this.currentCaller) && (!"false".equals(System.getProperty("ejb.assert")))) {
      throw new InternalError("Werent current caller, server stacktrace (to disable this message, use -Dejb.assert=false at startup): " + EJBUtils.toString(new Throwable("Werent current caller")));
    }
    // The cast makes a bean of another type fail with ClassCastException.
    this.object = ((PlaceBean)bean);
  }
  
  /**
   * Setter following the getDescription protocol; unlike getIndexedProperty, it declares only
   * RemoteException, so bean failures go through getUserException.
   */
  public void setIndexedProperty(String name, String value, int index)
    throws RemoteException
  {
    ThreadState threadState = ThreadState.getCurrentState();
    if (callerRole == null) {
      callerRole = ((AbstractEJBHome)super.context.home).getCallers(new String[] { "<<default>>" });
    }
    if ((!callerRole.impliesAll()) && (!callerRole.impliesUser(threadState.getUser(), null))) {
      throw new OrionRemoteException(threadState.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    }
    Object error = null;
    boolean callStarted = startCall(threadState, 90000L, false);
    ContextContainer previousContainer = threadState.contextContainer;
    threadState.contextContainer = super.context.home;
    try
    {
      if (this.object == null)
      {
        if (this.trail == null) {
          reActivate();
        }
        if (this.trail != null)
        {
          while (this.trail.trail != null) {
            this.trail = this.trail.trail;
          }
          // Forwarded with all three arguments to the end of the chain.
          this.trail.setIndexedProperty(name, value, index);
          return;
        }
      }
      Object currentTransaction = 
      
        threadState.transaction;
      try
      {
        if (threadState.transaction != null)
        {
          ((ApplicationServerTransactionSynchronization)threadState.transaction).registerBean(this);
          this.transaction = threadState.transaction;
        }
      }
      catch (RollbackException ignored) {}
      PlaceBean bean = this.object;
      try
      {
        // Writes the value at the given index on the attached bean.
        bean.setIndexedProperty(name, value, index);
      }
      catch (Throwable thrown)
      {
        if (threadState.transaction != null) {
          setRollbackOnly(threadState.transaction, thrown.toString(), thrown);
        }
        ((AbstractEJBHome)super.context.home).log(thrown);
        
        error = EJBUtils.getUserException(thrown, threadState.transaction != null);
      }
      if ((threadState.transaction == null) && (!callStarted)) {
        // The immediate store applies under the same condition as the other setters.
        saveState(null);
      }
      try
      {
        threadState.commitConnections(true);
      }
      catch (SQLException sqlException)
      {
        ((AbstractEJBHome)super.context.home).log("Database error", sqlException);
        error = new com.dorbevel.server.rmi.OrionRemoteException("Database error: " + sqlException, sqlException);
      }
    }
    finally
    {
      threadState.contextContainer = previousContainer;
      endCall(callStarted);
    }
    if (error != null)
    {
      if ((error instanceof RemoteException)) {
        throw ((RemoteException)error);
      }
      if ((error instanceof RuntimeException)) {
        throw ((RuntimeException)error);
      }
      throw ((Error)error);
    }
  }
  
  /**
   * Setter following the getDescription protocol.
   */
  public void setName(String name)
    throws RemoteException
  {
    ThreadState threadState = ThreadState.getCurrentState();
    if (callerRole == null) {
      callerRole = ((AbstractEJBHome)super.context.home).getCallers(new String[] { "<<default>>" });
    }
    if ((!callerRole.impliesAll()) && (!callerRole.impliesUser(threadState.getUser(), null))) {
      throw new OrionRemoteException(threadState.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    }
    Object error = null;
    boolean callStarted = startCall(threadState, 90000L, false);
    ContextContainer previousContainer = threadState.contextContainer;
    threadState.contextContainer = super.context.home;
    try
    {
      if (this.object == null)
      {
        if (this.trail == null) {
          reActivate();
        }
        if (this.trail != null)
        {
          while (this.trail.trail != null) {
            this.trail = this.trail.trail;
          }
          // Forwarded to the end of the chain.
          this.trail.setName(name);
          return;
        }
      }
      Object currentTransaction = 
      
        threadState.transaction;
      try
      {
        if (threadState.transaction != null)
        {
          ((ApplicationServerTransactionSynchronization)threadState.transaction).registerBean(this);
          this.transaction = threadState.transaction;
        }
      }
      catch (RollbackException ignored) {}
      PlaceBean bean = this.object;
      try
      {
        // Sets the name on the attached bean.
        bean.setName(name);
      }
      catch (Throwable thrown)
      {
        if (threadState.transaction != null) {
          setRollbackOnly(threadState.transaction, thrown.toString(), thrown);
        }
        ((AbstractEJBHome)super.context.home).log(thrown);
        
        error = EJBUtils.getUserException(thrown, threadState.transaction != null);
      }
      if ((threadState.transaction == null) && (!callStarted)) {
        saveState(null);
      }
      try
      {
        // A database failure here reaches the caller as the remote exception built below.
        threadState.commitConnections(true);
      }
      catch (SQLException sqlException)
      {
        ((AbstractEJBHome)super.context.home).log("Database error", sqlException);
        error = new com.dorbevel.server.rmi.OrionRemoteException("Database error: " + sqlException, sqlException);
      }
    }
    finally
    {
      threadState.contextContainer = previousContainer;
      endCall(callStarted);
    }
    if (error != null)
    {
      if ((error instanceof RemoteException)) {
        throw ((RemoteException)error);
      }
      if ((error instanceof RuntimeException)) {
        throw ((RuntimeException)error);
      }
      throw ((Error)error);
    }
  }
  
  /**
   * Setter following the getDescription protocol, with failures converted rather than passed
   * through as in getProperty.
   */
  public void setProperty(String name, String value)
    throws RemoteException
  {
    ThreadState threadState = ThreadState.getCurrentState();
    if (callerRole == null) {
      callerRole = ((AbstractEJBHome)super.context.home).getCallers(new String[] { "<<default>>" });
    }
    if ((!callerRole.impliesAll()) && (!callerRole.impliesUser(threadState.getUser(), null))) {
      throw new OrionRemoteException(threadState.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    }
    Object error = null;
    boolean callStarted = startCall(threadState, 90000L, false);
    ContextContainer previousContainer = threadState.contextContainer;
    threadState.contextContainer = super.context.home;
    try
    {
      if (this.object == null)
      {
        if (this.trail == null) {
          reActivate();
        }
        if (this.trail != null)
        {
          while (this.trail.trail != null) {
            this.trail = this.trail.trail;
          }
          // Forwarded to the end of the chain.
          this.trail.setProperty(name, value);
          return;
        }
      }
      Object currentTransaction = 
      
        threadState.transaction;
      try
      {
        if (threadState.transaction != null)
        {
          ((ApplicationServerTransactionSynchronization)threadState.transaction).registerBean(this);
          this.transaction = threadState.transaction;
        }
      }
      catch (RollbackException ignored) {}
      PlaceBean bean = this.object;
      try
      {
        // Writes the named property on the attached bean.
        bean.setProperty(name, value);
      }
      catch (Throwable thrown)
      {
        if (threadState.transaction != null) {
          setRollbackOnly(threadState.transaction, thrown.toString(), thrown);
        }
        ((AbstractEJBHome)super.context.home).log(thrown);
        
        error = EJBUtils.getUserException(thrown, threadState.transaction != null);
      }
      if ((threadState.transaction == null) && (!callStarted)) {
        saveState(null);
      }
      try
      {
        threadState.commitConnections(true);
      }
      catch (SQLException sqlException)
      {
        ((AbstractEJBHome)super.context.home).log("Database error", sqlException);
        error = new com.dorbevel.server.rmi.OrionRemoteException("Database error: " + sqlException, sqlException);
      }
    }
    finally
    {
      threadState.contextContainer = previousContainer;
      endCall(callStarted);
    }
    if (error != null)
    {
      if ((error instanceof RemoteException)) {
        throw ((RemoteException)error);
      }
      if ((error instanceof RuntimeException)) {
        throw ((RuntimeException)error);
      }
      throw ((Error)error);
    }
  }
  
  /**
   * Setter following the getDescription protocol.
   */
  public void setType(String type)
    throws RemoteException
  {
    ThreadState threadState = ThreadState.getCurrentState();
    if (callerRole == null) {
      callerRole = ((AbstractEJBHome)super.context.home).getCallers(new String[] { "<<default>>" });
    }
    if ((!callerRole.impliesAll()) && (!callerRole.impliesUser(threadState.getUser(), null))) {
      throw new OrionRemoteException(threadState.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    }
    Object error = null;
    boolean callStarted = startCall(threadState, 90000L, false);
    ContextContainer previousContainer = threadState.contextContainer;
    threadState.contextContainer = super.context.home;
    try
    {
      if (this.object == null)
      {
        if (this.trail == null) {
          reActivate();
        }
        if (this.trail != null)
        {
          while (this.trail.trail != null) {
            this.trail = this.trail.trail;
          }
          // Forwarded to the end of the chain.
          this.trail.setType(type);
          return;
        }
      }
      Object currentTransaction = 
      
        threadState.transaction;
      try
      {
        if (threadState.transaction != null)
        {
          ((ApplicationServerTransactionSynchronization)threadState.transaction).registerBean(this);
          this.transaction = threadState.transaction;
        }
      }
      catch (RollbackException ignored) {}
      PlaceBean bean = this.object;
      try
      {
        // Sets the type on the attached bean.
        bean.setType(type);
      }
      catch (Throwable thrown)
      {
        if (threadState.transaction != null) {
          setRollbackOnly(threadState.transaction, thrown.toString(), thrown);
        }
        ((AbstractEJBHome)super.context.home).log(thrown);
        
        error = EJBUtils.getUserException(thrown, threadState.transaction != null);
      }
      if ((threadState.transaction == null) && (!callStarted)) {
        saveState(null);
      }
      try
      {
        threadState.commitConnections(true);
      }
      catch (SQLException sqlException)
      {
        ((AbstractEJBHome)super.context.home).log("Database error", sqlException);
        error = new com.dorbevel.server.rmi.OrionRemoteException("Database error: " + sqlException, sqlException);
      }
    }
    finally
    {
      threadState.contextContainer = previousContainer;
      endCall(callStarted);
    }
    if (error != null)
    {
      if ((error instanceof RemoteException)) {
        throw ((RemoteException)error);
      }
      if ((error instanceof RuntimeException)) {
        throw ((RuntimeException)error);
      }
      throw ((Error)error);
    }
  }
  
  /**
   * Setter following the getDescription protocol.
   */
  public void setWorldId(String worldId)
    throws RemoteException
  {
    ThreadState threadState = ThreadState.getCurrentState();
    if (callerRole == null) {
      callerRole = ((AbstractEJBHome)super.context.home).getCallers(new String[] { "<<default>>" });
    }
    if ((!callerRole.impliesAll()) && (!callerRole.impliesUser(threadState.getUser(), null))) {
      throw new OrionRemoteException(threadState.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    }
    Object error = null;
    boolean callStarted = startCall(threadState, 90000L, false);
    ContextContainer previousContainer = threadState.contextContainer;
    threadState.contextContainer = super.context.home;
    try
    {
      if (this.object == null)
      {
        if (this.trail == null) {
          reActivate();
        }
        if (this.trail != null)
        {
          while (this.trail.trail != null) {
            this.trail = this.trail.trail;
          }
          // Forwarded to the end of the chain.
          this.trail.setWorldId(worldId);
          return;
        }
      }
      Object currentTransaction = 
      
        threadState.transaction;
      try
      {
        if (threadState.transaction != null)
        {
          ((ApplicationServerTransactionSynchronization)threadState.transaction).registerBean(this);
          this.transaction = threadState.transaction;
        }
      }
      catch (RollbackException ignored) {}
      PlaceBean bean = this.object;
      try
      {
        // Sets the world id on the attached bean.
        bean.setWorldId(worldId);
      }
      catch (Throwable thrown)
      {
        if (threadState.transaction != null) {
          setRollbackOnly(threadState.transaction, thrown.toString(), thrown);
        }
        ((AbstractEJBHome)super.context.home).log(thrown);
        
        error = EJBUtils.getUserException(thrown, threadState.transaction != null);
      }
      if ((threadState.transaction == null) && (!callStarted)) {
        // The immediate store applies here as in the other setters.
        saveState(null);
      }
      try
      {
        threadState.commitConnections(true);
      }
      catch (SQLException sqlException)
      {
        ((AbstractEJBHome)super.context.home).log("Database error", sqlException);
        error = new com.dorbevel.server.rmi.OrionRemoteException("Database error: " + sqlException, sqlException);
      }
    }
    finally
    {
      threadState.contextContainer = previousContainer;
      endCall(callStarted);
    }
    if (error != null)
    {
      if ((error instanceof RemoteException)) {
        throw ((RemoteException)error);
      }
      if ((error instanceof RuntimeException)) {
        throw ((RuntimeException)error);
      }
      throw ((Error)error);
    }
  }

  /**
   * The removal a cascade delete makes: the failure is returned, not thrown.
   */
  public Throwable __removeCore(com.dorbevel.server.ThreadState state, Throwable t, boolean warn)
  {
    // remove runs with its full protocol, security check included. Any Throwable it throws, Errors
    // included, is returned, and null means the removal succeeded.
    try
    {
      remove();
      return null;
    }
    catch (Throwable e)
    {
      return e;
    }
  }

  /**
   * Returns the immediate trail, not the end of the chain that the business methods walk to. It is
   * null when this wrapper does not forward.
   */
  public com.dorbevel.server.ejb.EntityEJBObject __getTrail()
  {
    return this.trail;
  }
}
