/*
 * Serves as the home for Tool entities keyed by String. create, findByAll and findByPrimaryKey
 * each check the caller's role and point the thread's context container at this home for the call.
 * They then resolve each key against the shared instances map, reusing a registered
 * Tool_EntityBeanWrapper3 or creating, registering and loading a new one. The map compares keys
 * through this class's equals and hashCode, which accept either a bare String key or a wrapper, so
 * one live wrapper is kept per key. Wrappers are bracketed by startCall and endCall and tied to
 * the thread's transaction when one exists, and errors are stored and rethrown by type only after
 * the container is restored.
 */
import ants.move.ejb.Tool;
import ants.move.ejb.ToolBean;
import ants.move.ejb.ToolHome;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ApplicationServerTransactionSynchronization;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.DeadlockException;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.AbstractEJBObject;
import com.dorbevel.server.ejb.EJBUtils;
import com.dorbevel.server.ejb.EntityContainer;
import com.dorbevel.server.ejb.EntityEJBHome;
import com.dorbevel.server.ejb.EntityEJBObject;
import com.dorbevel.server.ejb.DorbevelEntityContext;
import com.dorbevel.server.rmi.OrionRemoteException;
import com.dorbevel.util.ExternalComparator;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.DuplicateKeyException;
import javax.ejb.EJBException;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;
import javax.ejb.NoSuchEntityException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;
import javax.transaction.RollbackException;

/**
 * Implements ExternalComparator and EntityContainer next to ToolHome, so one object acts as home,
 * as key comparator for the instances map and as the value stored in threadState.contextContainer.
 */
public class ToolHome_EntityHomeWrapper18 extends EntityEJBHome
    implements ToolHome, ExternalComparator, EntityContainer
{
  public ToolHome_EntityHomeWrapper18() throws RemoteException {}
  
  /**
   * Runs ejbCreate on a fresh bean, registers the resulting wrapper under the returned key, and
   * enlists it in the caller's transaction; the wrapper itself is returned as the Tool.
   */
  public Tool create(String createParam) throws RemoteException, CreateException {
    Object                   nontransactionalException = null;
    Tool_EntityBeanWrapper3 contextData = null;
    
    ThreadState threadState = ThreadState.getCurrentState();
    
    // The permitted roles are resolved once and cached in a static field of the wrapper class,
    // which every method here shares; later calls reuse it.
    if (Tool_EntityBeanWrapper3.role == null) {
      String[] methodRoles = new String[]{
        "<<default>>"
      };
      Tool_EntityBeanWrapper3.role = this.getCallers(methodRoles);
    }
    
    // A role set that implies everyone skips the per-user test; otherwise a user outside it gets
    // an OrionRemoteException before any state is touched.
    if (!Tool_EntityBeanWrapper3.role.impliesAll()) {
      if (!Tool_EntityBeanWrapper3.role.impliesUser(threadState.getUser(), null)) {
        
        throw new OrionRemoteException(new StringBuffer().append(threadState.getUser().getName()).append(" is not allowed to" + " call this EJB method, check your security settings" + " (method-permission in ejb-jar.xml and security-role-mapping" + " in orion-application.xml).").toString());
        
      }
    }

    // The thread's container is pointed at this home for the duration and restored in the outer
    // finally, even when creation fails.
    ContextContainer oldContextObject = threadState.contextContainer;
    threadState.contextContainer = this;
    try {
      
      ApplicationServerTransaction currentTransaction = threadState.transaction;
      
      try {

        DorbevelEntityContext ctx = 
          getContextInstance(threadState);
        
        contextData = 
          new Tool_EntityBeanWrapper3(ctx, true);
        contextData
          .startCall(threadState, 90000, true);
        ((AbstractEJBObject)contextData)
          .transaction = threadState.transaction;
        // ejbCreate returns the primary key, which becomes the wrapper's identity in the instances
        // map; a null key becomes an EJBException, caught below like any other failure.
        contextData
          .primaryKey = contextData.object.ejbCreate(createParam);
        
        boolean createSucceeded = false;
        boolean insertsuccess = false;

        if (contextData.primaryKey == null)
        {
          throw new EJBException("ejbCreate() returned null");
        }
        
        try {
          // Loops until the new wrapper is stored or a live duplicate is found. Example: creating
          // key "A" while a wrapper for "A" is mapped starts a call on that wrapper; if it is
          // still the mapped one, the new context is released and DuplicateKeyException is
          // recorded, otherwise the call is ended and the insert retried.
          while (!insertsuccess) {
            AbstractEJBObject instance = null;
            synchronized (this.instances)
            {
              instance = (Tool_EntityBeanWrapper3)this.instances.get
                (contextData);
              if (instance == null) {
                addInstance(contextData);
                insertsuccess = true;
                break;
              }
            }
            // The existing wrapper's call is started outside the map lock, so the map stays usable
            // by other threads during startCall.
            boolean startcall2 = instance
              .startCall(threadState, 90000, true);
            try {
              synchronized (this.instances) {
                if (this.instances
                  .get(instance) == 
                  instance) {
                  ((EntityEJBObject)contextData)
                    .releaseContext(false);
                  nontransactionalException = new DuplicateKeyException("Entity already exists");
                  
                  break;
                }
                
                // the existing instance went away meanwhile, so try the insert again
                instance.endCall(startcall2);
                // Nulled so the finally block below does not end the same call a second time.
                instance = null;
              }
            }
            finally {
              if (instance != null) {
                instance.endCall(startcall2);
              }
            }
          }
          if (nontransactionalException == null) {
            createSucceeded = true;
          }
        } finally { if ((!createSucceeded) && 
            (insertsuccess)) {
            // Reached only when a throwable escapes after the wrapper was inserted: the entry is
            // removed and its context released so no half-created entity stays mapped.
            synchronized (this.instances) {
              removeInstance(contextData);
            }
            ((AbstractEJBObject)contextData)
              .transaction = null;
            ((EntityEJBObject)contextData)
              .releaseContext(false);
          }
          
        }
      }
      catch (Throwable e) {
        // Any throwable from ejbCreate or the insertion marks the caller's transaction
        // rollback-only and is kept for the rethrow block.
        if (threadState.transaction != null) {
          setRollbackOnly(threadState.transaction, 
            new StringBuffer().append("Error in ejbCreate: ")
            .append(e).toString(), e);
        }
        nontransactionalException = e;
      }
      
      // Only a successful insert is enlisted: with a transaction, the wrapper is attached to it
      // and passed to addCreatedEntity; without one, the wrapper stays mapped with no transaction.
      if (nontransactionalException == null) {
        try {
          if (threadState.transaction != null) {
            try {
              ((AbstractEJBObject)contextData)
                .transaction = threadState.transaction;
              ((ApplicationServerTransactionSynchronization)threadState.transaction)
                .addCreatedEntity(contextData);
            } catch (RollbackException e) {
              // The new entry and its context are undone, and the exception is rethrown by the
              // rethrow block; the outer finally still ends the call.
              synchronized (this.instances) {
                removeInstance(contextData);
              }
              ((EntityEJBObject)contextData)
                .releaseContext(false);
              nontransactionalException = new OrionRemoteException(new StringBuffer()
                .append("Transaction was rolled back: ")
                .append(e.getMessage()).toString());
            }
          }
        } finally {
          // If enlistment failed, the wrapper's transaction link is cleared before its call ends.
          if (nontransactionalException != null)
            ((AbstractEJBObject)contextData)
              .transaction = null;
        }
      }
    } finally {
      // Ends the call on the new wrapper for success and failure alike; contextData is null only
      // when creation failed before the wrapper was built.
      if (contextData != null) {
        ((AbstractEJBObject)contextData)
          .endCall(false);
      }
      threadState.contextContainer = oldContextObject;
    }
    
    // Stored exceptions are rethrown by type so RemoteException and CreateException keep their
    // checked type for the caller.
    if (nontransactionalException != null) {
      if ((nontransactionalException instanceof RemoteException)) {
        throw ((RemoteException)nontransactionalException);
      }
      if ((nontransactionalException instanceof CreateException)) {
        throw ((CreateException)nontransactionalException);
      }
      if ((nontransactionalException instanceof RuntimeException)) {
        throw ((RuntimeException)nontransactionalException);
      }
      throw ((Error)nontransactionalException);
    }
    
    // The wrapper doubles as the remote Tool reference.
    return contextData;
  }
  
  public EntityBean createInstance() {
    return new ToolBean();
  }
  
  /**
   * Lets map lookups pass either a String key or a wrapper as the first argument; the second is
   * always cast to a wrapper. Example: equals("T7", wrapper keyed "T7") is true, so instances.get
   * with a bare String id finds the wrapper.
   */
  public boolean equals(Object primkey1, Object primkey2) {
    if ((primkey1 instanceof String))
      return ((String)primkey1)
        .equals(((Tool_EntityBeanWrapper3)primkey2).primaryKey);
    Tool_EntityBeanWrapper3 eb1 = 
      (Tool_EntityBeanWrapper3)primkey1;
    Tool_EntityBeanWrapper3 eb2 = 
      ((Tool_EntityBeanWrapper3)primkey2);
    return eb1.primaryKey.equals(eb2.primaryKey);
  }
  
  /**
   * Runs the bean's ejbFindByAll on a pooled context, then turns each returned id into a live
   * wrapper, reusing a mapped one or creating and loading a new one, in the order the ids are
   * returned.
   */
  public Collection findByAll() throws RemoteException, FinderException {
    Object exception = null;
    Collection ids = null;
    
    ThreadState threadState = ThreadState.getCurrentState();
    
    if (Tool_EntityBeanWrapper3.role == null) {
      String roles[] = { "<<default>>" };
      Tool_EntityBeanWrapper3.role = getCallers(roles);
    }
    
    if (!Tool_EntityBeanWrapper3.role.impliesAll()) {
      if (!Tool_EntityBeanWrapper3.role.impliesUser(threadState.getUser(), null)) {
        
        throw new OrionRemoteException(new StringBuffer().append(
            threadState.getUser().getName()).append(" is not allowed to").append(
             " call this EJB method, check your security settings").append(
               " (method-permission in ejb-jar.xml and security-role-mapping").append(
                 " in orion-application.xml).")
          .toString());
      }
    }
    
    Collection result = null;
    
    ContextContainer oldContextContainer = threadState.contextContainer;
    threadState.contextContainer = this;
    try {
      ApplicationServerTransaction transaction = threadState.transaction;
      
      DorbevelEntityContext context = getContextInstance(threadState);
      
      try
      {
        // The returned elements are treated as String keys in the loop below; any other element
        // type fails there with ClassCastException.
        ids = ((ToolBean)context.object).ejbFindByAll();
      }
      catch (Throwable t) {
        if (threadState.transaction != null) {
          setRollbackOnly(threadState.transaction, t.toString(), t);
        }        
        // The throwable is logged and converted by EJBUtils.getUserException, which is told
        // whether a transaction is active.
        log(t);
        exception = EJBUtils.getUserException(t, threadState.transaction != null);
      }
      if (exception != null || !(exception instanceof RuntimeException))
      {
        releaseContextInstance(context);
      }
      

      Collection c = new ArrayList();
      
      if (exception == null) {
        // Once exception is set, the inner loop's condition fails, so the remaining ids are
        // skipped.
        for (String id : (Collection<String>) ids) {
          // Repeats for one id only when a mapped wrapper was replaced between lookup and
          // startCall; every other path breaks.
          while (exception == null)
          {
            boolean isRegistered = false;
            AbstractEJBObject activationInstance = null;
            try {
              Tool_EntityBeanWrapper3 contextData;
              boolean isNew;
              synchronized (this.instances)
              {
                contextData = (Tool_EntityBeanWrapper3)this.instances.get(id);
                // A missing key is mapped under the lock before loading, so a concurrent finder
                // for the same id finds this wrapper instead of building a second one.
                if (contextData == null)
                {
                  isNew = true;
                  
                  DorbevelEntityContext contextObject = getContextInstance(threadState);

                  contextData = new Tool_EntityBeanWrapper3(contextObject, true);
                  contextData.primaryKey = id;
                  
                  isRegistered = contextData.startCall(threadState, 90000, true);
                  
                  addInstance(contextData);
                  activationInstance = contextData;
                  
                  // A registerBean failure is only recorded; the entity is still loaded below and
                  // then taken out of the transaction.
                  contextData.transaction = threadState.transaction;
                  if (threadState.transaction != null)
                  {
                    try
                    {
                      ((ApplicationServerTransactionSynchronization)threadState.transaction)
                        .registerBean(contextData);
                    }
                    catch (Throwable t)
                    {
                      exception = t;
                    }
                  }
                }
                else
                {
                  isNew = false;
                }
              }
              
              // An already mapped wrapper needs no load: it is reused once its call has started
              // and it is confirmed still mapped.
              if (!isNew)
              {
                isRegistered = contextData.startCall(threadState, 90000, true); 
                activationInstance = contextData;
                
                synchronized (this.instances)
                {
                  // the instance was replaced while waiting for the call, look it up again
                  if (this.instances.get(id) != contextData)
                  {
                    // continue passes through the finally, which ends the call on the stale
                    // wrapper before the next lookup.
                    continue;
                  }                  
                }
                
                contextData.transaction = threadState.transaction;
                if (threadState.transaction != null)
                {
                  try
                  {
                    ((ApplicationServerTransactionSynchronization)threadState.transaction)
                      .registerBean(contextData);
                  }
                  catch (Throwable t)
                  {
                    exception = t;
                  }
                }
                
                if (exception != null)
                {
                  break;
                }
                
                c.add(contextData);
                break;
              }
              
              try
              {
                // Only new wrappers reach this point; a missing row maps to
                // ObjectNotFoundException, while other failures from findExistingEntity propagate
                // out of the method.
                findExistingEntity(contextData, threadState.transaction);
              }
              catch (NoSuchObjectException e) {
                exception = new ObjectNotFoundException(new StringBuffer()
                  .append("No such entity: ")
                  .append(id).toString());
              } 
              catch (NoSuchEntityException e) {
                exception = new ObjectNotFoundException(new StringBuffer()
                  .append("No such entity: ")
                  .append(id).toString());
              }
              
              if (exception != null)
              {
                // With a transaction, the wrapper is detached and removed from it so the
                // transaction does not carry an entity that failed to load.
                if (threadState.transaction != null)
                {
                  contextData.transaction = null; 
                  ((ApplicationServerTransactionSynchronization)threadState.transaction)
                    .removeBean(contextData);
                }
                
                break;
              }              
              
              if (exception != null)
              {
                break;
              }             
              

              c.add(contextData);
              break;
            }
            finally
            {
              // Ends the call on whichever wrapper was started, whether the loop breaks, continues
              // or throws.
              if (activationInstance != null)
                activationInstance.endCall(isRegistered);
            }
            
          }
          
        }
      }
      
      result = c;
    }
    finally {
      threadState.contextContainer = oldContextContainer;
    }
    
    if (exception != null) {
      if ((exception instanceof RemoteException))
        throw ((RemoteException)exception);
      if ((exception instanceof FinderException))
        throw ((FinderException)exception);
      if ((exception instanceof RuntimeException))
        throw ((RuntimeException)exception);
      throw ((Error)exception);
    }
    

    Collection returnValue = result;
    // contextContainer holds the caller's value again; when it is non-null, the collection is
    // copied through EJBUtils.cloneObject with this home before it is returned.
    if (threadState.contextContainer != null) {
      if (returnValue == null) {
        returnValue = null;
      } else {
        returnValue = (Collection)
          EJBUtils.cloneObject(returnValue, this);
      }
    }
    
    return returnValue;
  }
  
  /**
   * Same lookup as findByAll for one key: the bean's ejbFindByPrimaryKey yields the key to use,
   * which resolves to the mapped wrapper or to a new one that is activated and loaded.
   */
  public Tool findByPrimaryKey(String primaryKey) throws RemoteException, FinderException {
    Object exception = null;
    Tool_EntityBeanWrapper3 returnValue = null;
    
    ThreadState threadState = ThreadState.getCurrentState();
    
    if (Tool_EntityBeanWrapper3.role == null) {
      String roles[] = { "<<default>>" };
      Tool_EntityBeanWrapper3.role = getCallers(roles);
    }
    
    if (!Tool_EntityBeanWrapper3.role.impliesAll()) {
      if (!Tool_EntityBeanWrapper3.role.impliesUser(threadState.getUser(), null)) {
        
        throw new OrionRemoteException(new StringBuffer().append(
            threadState.getUser().getName()).append(" is not allowed to").append(
             " call this EJB method, check your security settings").append(
               " (method-permission in ejb-jar.xml and security-role-mapping").append(
                 " in orion-application.xml).")
          .toString());
      }
    }
    
    java.lang.String pk = null;
    
    ContextContainer oldContextContainer = threadState.contextContainer;
    threadState.contextContainer = this;
    try {
      ApplicationServerTransaction transaction = threadState.transaction;
      
      DorbevelEntityContext context = getContextInstance(threadState);
      
      try
      {
        // The key returned by the finder, not the argument, is used for the map lookup.
        pk = ((ToolBean)context.object).ejbFindByPrimaryKey(primaryKey);
      }
      catch (Throwable t) {
        if (threadState.transaction != null) {
          setRollbackOnly(threadState.transaction, t.toString(), t);
        }        
        log(t);
        exception = EJBUtils.getUserException(t, threadState.transaction != null);
      }
      if (exception != null || !(exception instanceof RuntimeException))
      {
        releaseContextInstance(context);
      }
      
      if (exception == null) {
        
        while (exception == null)
        {
          boolean isRegistered = false;
          AbstractEJBObject activationInstance = null;
          try {
            Tool_EntityBeanWrapper3 contextData;
            boolean isNew;
            synchronized (this.instances)
            {
              contextData = (Tool_EntityBeanWrapper3)this.instances.get(pk);
              if (contextData == null)
              {
                isNew = true;
                
                DorbevelEntityContext contextObject = getContextInstance(threadState);

                contextData = new Tool_EntityBeanWrapper3(contextObject, true);
                contextData.primaryKey = pk;
                
                isRegistered = contextData.startCall(threadState, 90000, true);
                
                addInstance(contextData);
                activationInstance = contextData;
                
                contextData.transaction = threadState.transaction;
                if (threadState.transaction != null)
                {
                  try
                  {
                    ((ApplicationServerTransactionSynchronization)threadState.transaction)
                      .registerBean(contextData);
                  }
                  catch (Throwable t)
                  {
                    exception = t;
                  }
                }
              }
              else
              {
                isNew = false;
              }
            }
            
            if (!isNew)
            {
              isRegistered = contextData.startCall(threadState, 90000, true); 
              activationInstance = contextData;
              
              synchronized (this.instances)
              {
                // the instance was replaced while waiting for the call, look it up again
                if (this.instances.get(pk) != contextData)
                {
                  continue;
                }                  
              }
              
              contextData.transaction = threadState.transaction;
              if (threadState.transaction != null)
              {
                try
                {
                  ((ApplicationServerTransactionSynchronization)threadState.transaction)
                    .registerBean(contextData);
                }
                catch (Throwable t)
                {
                  exception = t;
                }
              }
              
              // A reused wrapper is assigned even if registerBean failed; the recorded exception
              // is then thrown instead of returning it.
              returnValue = contextData;
              break;
            }
            
            try
            {
              findExistingEntity(contextData, threadState.transaction);
            }
            catch (NoSuchObjectException e) {
              exception = new ObjectNotFoundException(new StringBuffer()
                .append("No such entity: ")
                .append(pk).toString());
            } 
            catch (NoSuchEntityException e) {
              exception = new ObjectNotFoundException(new StringBuffer()
                .append("No such entity: ")
                .append(pk).toString());
            }
            
            if (exception != null)
            {
              if (threadState.transaction != null)
              {
                contextData.transaction = null; 
                ((ApplicationServerTransactionSynchronization)threadState.transaction)
                  .removeBean(contextData);
              }
              // On failure returnValue stays null and the stored exception is thrown after the
              // container is restored.
              break;
            }
            
            returnValue = contextData;
            break;
          }
          finally
          {
            if (activationInstance != null)
              activationInstance.endCall(isRegistered);
          }
          
        }
        
      }
    }
    finally {
      threadState.contextContainer = oldContextContainer;
    }
    
    if (exception != null) {
      if ((exception instanceof RemoteException))
        throw ((RemoteException)exception);
      if ((exception instanceof FinderException))
        throw ((FinderException)exception);
      if ((exception instanceof RuntimeException))
        throw ((RuntimeException)exception);
      throw ((Error)exception);
    }
    
    return returnValue;
  }
  
  /**
   * Activates the bean and loads its state under the given transaction. Any failure removes the
   * wrapper from the map, drops its bean, marks the current transaction rollback-only and throws
   * an OrionRemoteException carrying the cause; removing the wrapper from the transaction is left
   * to the caller.
   */
  protected void findExistingEntity(Tool_EntityBeanWrapper3 contextobject, ApplicationServerTransaction tx)
    throws FinderException, RemoteException
  {
    try
    {
      contextobject.object.ejbActivate();
      contextobject.loadState(tx);
    }
    catch (Throwable t)
    {
      synchronized (this.instances)
      {
        removeInstance(contextobject);
      }
      contextobject.object = null;
      log("Error in ejbLoad()", t);
      if (ThreadState.getCurrentState().transaction != null)
      {
        setRollbackOnly(
          ThreadState.getCurrentState().transaction, 
          new StringBuffer().append("Error in ejbLoad: ").append(t).toString(), 
          t);
      }
      throw new OrionRemoteException(new StringBuffer().append("Error in ejbLoad: ").append(t).toString(), t);
    }
  }


  
  /**
   * Goes through findByPrimaryKey, so the role check and loading apply; a key that is not a String
   * fails with ClassCastException.
   */
  public EJBObject getEJBObject(Object contextPrimaryKey) throws EJBException, FinderException, RemoteException{
    return findByPrimaryKey((String) contextPrimaryKey);
  }
  
  
  /**
   * Returns the mapped wrapper for the key if it is still mapped once its call has started;
   * otherwise returns a new wrapper built with false as second argument and holding the key, which
   * is not added to the map.
   */
  public EJBObject getLazyInstance(Object contextPrimaryKey)
    throws RemoteException
  {
    java.lang.String ids = (java.lang.String)contextPrimaryKey;    
    
    Tool_EntityBeanWrapper3 contextData;
    ThreadState threadState = ThreadState.getCurrentState();
    try
    {
      while (true)
      {
        synchronized(this.instances)
        {
          contextData = (Tool_EntityBeanWrapper3)this.instances.get(ids);
        }
        // With no mapped wrapper the loop ends and an unmapped one is built below.
        if (contextData == null)
        {
          break;
        }
        boolean isRegistered = contextData.startCall(threadState, 90000, true); 
        try
        {
          synchronized (this.instances)
          {
            // only hand out the instance if it is still the registered one
            if (this.instances.get(contextData) == contextData)
            {
              // Returning here still runs the finally, so the call is ended before the wrapper is
              // handed out.
              return contextData;
            }                  
          }
        }
        finally
        {
          contextData.endCall(isRegistered);
        }
      }
    }
    catch (DeadlockException localDeadlockException) {}
    
    DorbevelEntityContext contextObject = getContextInstance(threadState);

    contextData = new Tool_EntityBeanWrapper3(contextObject, false);
    contextData.primaryKey = ids;

    // The pooled context is handed back right after the wrapper is built.
    releaseContextInstance(contextObject);
    
    return contextData;
  }
  
  /**
   * Must agree with equals: a String key and a wrapper holding that key hash the same, since both
   * use String.hashCode. A null primkey or a wrapper with a null key raises NullPointerException,
   * with the longer message only for a null primkey.
   */
  public int hashCode(Object primkey) {
    try {
      if ((primkey instanceof String))
        return ((String) primkey).hashCode();
      return ((Tool_EntityBeanWrapper3)primkey).primaryKey
        .hashCode();
    }
    catch (NullPointerException e) {
      if (primkey == null)
        throw new NullPointerException("Primary key was null, make sure you are not passing a null primary key or a composite primary key with null fields");
      throw new NullPointerException("Primary key was null");
    }
  }
  
  /**
   * Removal goes through findByPrimaryKey, so a missing entity surfaces as
   * ObjectNotFoundException, a FinderException, and is reported as a RemoveException with a fixed
   * message.
   */
  public void remove(Object contextPrimaryKey) throws RemoteException, RemoveException
  {
    try {
      Tool_EntityBeanWrapper3 contextData = (Tool_EntityBeanWrapper3)findByPrimaryKey(
        (String)contextPrimaryKey);
      contextData.remove();
    }
    catch (FinderException e) {
      throw new RemoveException("Object not found");
    }
    catch (NoSuchEntityException e) {
      throw new RemoveException(new StringBuffer().append("No such entity: ").append(contextPrimaryKey).toString());
    }
  }
  
  public void resetState(EntityBean contextObject) {
    ToolBean contextData = (ToolBean) contextObject;
  } }
