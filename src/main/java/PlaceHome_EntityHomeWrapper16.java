/*
 * Runs the home side of the Place entity: it creates entities, finds one by key, finds all of them
 * or those of one world, hands out lazy references and removes entities. Every finder and create
 * first checks the caller's role and points the thread's context container at this home. It then
 * calls the bean method through a pooled context. Each key it gets back is mapped to a wrapper in
 * the shared `instances` table: a missing wrapper is built, locked with startCall and added under
 * the table lock, while an existing one is locked first and then rechecked. A wrapper is joined to
 * the current transaction when one exists. Failures are kept in `exception` and rethrown only
 * after the caller's context container is restored.
 */
import ants.move.ejb.Place;
import ants.move.ejb.PlaceBean;
import ants.move.ejb.PlaceHome;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ApplicationServerTransactionSynchronization;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.DeadlockException;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.AbstractEJBObject;
import com.dorbevel.server.ejb.EJBUtils;
import com.dorbevel.server.ejb.EntityContainer;
import com.dorbevel.server.ejb.EntityEJBHome;
import com.dorbevel.server.ejb.DorbevelEntityContext;
import com.dorbevel.server.rmi.OrionRemoteException;
import com.dorbevel.util.ExternalComparator;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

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
 * Serves as the ExternalComparator for the `instances` table: the equals(Object, Object) and
 * hashCode(Object) below let that table be searched with either a bare String key or a wrapper.
 */
public class PlaceHome_EntityHomeWrapper16
   extends EntityEJBHome
   implements PlaceHome, ExternalComparator, EntityContainer
{

   /**
    * Runs ejbCreate on a new wrapper and then registers that wrapper under the returned key,
    * unless a live wrapper already holds that key. The new wrapper is then handed to the
    * transaction, if there is one. The wrapper that startCall locked is always released by endCall
    * in the outer finally, whether the create worked or not.
    */
   public Place create(java.lang.String key)
      throws java.rmi.RemoteException, CreateException
   {
      // The role set is looked up once, for the "<<default>>" role, and kept in the static
      // callerRole; create and every finder here share it.
      ThreadState s = ThreadState.getCurrentState();
      if(Place_EntityBeanWrapper1.callerRole == null)
         Place_EntityBeanWrapper1.callerRole = getCallers(new String[] {
            "<<default>>"
         });
      // The call is refused unless the role admits everyone or admits the current user. The
      // refusal is a remote exception whose message carries the user's name.
      if(!Place_EntityBeanWrapper1.callerRole.impliesAll() && !Place_EntityBeanWrapper1.callerRole.impliesUser(s.getUser(), null))
         throw new OrionRemoteException((new StringBuffer()).append(s.getUser().getName()).append(" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).").toString());
      // A failure is kept here instead of being thrown at once, so the finally blocks can undo
      // registration, end the call and restore the context container first; it is thrown at the
      // end by type.
      Object exception = null;
      Place_EntityBeanWrapper1 wrapper = null;
      boolean success = false;
      boolean needRemove = false;
      DorbevelEntityContext context;
      AbstractEJBObject processed;
      // The caller's context container is saved and this home is installed for the length of the
      // call; the outer finally puts the saved one back.
      ContextContainer ctx = s.contextContainer;
      s.contextContainer = this;
      try
      {
         ApplicationServerTransaction tx = s.transaction;
         try
         {
            context = getContextInstance(s);
            // The new wrapper is locked with startCall before ejbCreate runs, using the same
            // 90000L value that every startCall in this class uses, and it gets the thread's
            // transaction.
            wrapper = new Place_EntityBeanWrapper1(context, true);
            ((AbstractEJBObject) (wrapper)).startCall(s, 90000L, true);
            ((AbstractEJBObject) (wrapper)).transaction = s.transaction;
            // The bean's ejbCreate returns the primary key, and the wrapper is stored under that
            // key; a null key is refused, because hashCode below would throw on it.
            wrapper.primaryKey = wrapper.object.ejbCreate(key);
            if(wrapper.primaryKey == null)
               throw new EJBException("ejbCreate() returned null");
            try
            {
               // Register the new instance unless a live instance with the same key exists
               do
               {
                  if(needRemove)
                     break;
                  processed = null;
                  synchronized(instances)
                  {
                     // The search uses the wrapper itself as the key, so equals/hashCode compare
                     // its primaryKey with the keys already stored.
                     processed = (AbstractEJBObject)instances.get(wrapper);
                     if(processed == null)
                     {
                        // Adding while the table lock is held means no other thread can register
                        // the same key in between; needRemove records that the table now holds
                        // this wrapper and must be cleaned up if anything fails later.
                        addInstance(wrapper);
                        needRemove = true;
                        break;
                     }
                  }
                  if(processed != null)
                  {
                     boolean currentRef = false;
                     // The existing holder is locked outside the table lock and then checked
                     // again. If another thread dropped it in between, the loop runs again and
                     // tries to register the new wrapper.
                     currentRef = processed.startCall(s, 90000L, true);
                     try
                     {
                        synchronized(instances)
                        {
                           if(instances.get(processed) != processed)
                           {
                              // The holder is released here and set to null, so the finally block
                              // does not end the same call a second time.
                              processed.endCall(currentRef);
                              processed = null;
                           } else
                           {
                              // A duplicate key is reported only when the holder is still
                              // registered after being locked; the new wrapper's context is given
                              // back because the wrapper will not be used.
                              wrapper.releaseContext(false);
                              exception = new DuplicateKeyException("Entity already exists");
                              break;
                           }
                        }
                        continue;
                     }
                     finally
                     {
                        if(processed != null)
                           processed.endCall(currentRef);
                     }
                  }
               } while(true);
               success = exception == null;
            }
            finally
            {
               // The new entry is taken out again only if this call added it and the work did not
               // succeed, and its transaction link and context are dropped too.
               if(!success && needRemove)
               {
                  synchronized(instances)
                  {
                     removeInstance(wrapper);
                  }
                  ((AbstractEJBObject) (wrapper)).transaction = null;
                  wrapper.releaseContext(false);
               }
            }
         }
         catch(Throwable t)
         {
            // Any failure in ejbCreate or in registration marks the running transaction
            // rollback-only, with the failure text as the reason, and is kept for rethrowing.
            if(s.transaction != null)
               setRollbackOnly(s.transaction, (new StringBuffer()).append("Error in ejbCreate: ").append(t).toString(), t);
            exception = t;
         }
         if(exception == null)
            try
            {
               // Only inside a transaction is the new entity handed to its synchronization. A
               // RollbackException there undoes the new entry and its context and is rethrown as
               // OrionRemoteException below; the outer finally still ends the call.
               if(s.transaction != null)
                  try
                  {
                     ((AbstractEJBObject) (wrapper)).transaction = s.transaction;
                     ((ApplicationServerTransactionSynchronization)s.transaction).addCreatedEntity(wrapper);
                  }
                  catch(RollbackException e2)
                  {
                     synchronized(instances)
                     {
                        removeInstance(wrapper);
                     }
                     wrapper.releaseContext(false);
                     exception = new OrionRemoteException((new StringBuffer()).append("Transaction was rolled back: ").append(e2.getMessage()).toString());
                  }
            }
            finally
            {
               // After a failure in the transaction step, the wrapper's link to the transaction is
               // cleared.
               if(exception != null)
                  ((AbstractEJBObject) (wrapper)).transaction = null;
            }
      }
      finally
      {
         // This endCall balances the startCall made right after the wrapper was built, so it runs
         // on both success and failure.
         if(wrapper != null)
            ((AbstractEJBObject) (wrapper)).endCall(false);
         s.contextContainer = ctx;
      }
      // Rethrows by type in a fixed order: RemoteException, then CreateException, then
      // RuntimeException, and anything else is cast to Error.
      if(exception != null)
         if(exception instanceof RemoteException)
            throw (RemoteException)exception;
         else
         if(exception instanceof CreateException)
            throw (CreateException)exception;
         else
         if(exception instanceof RuntimeException)
            throw (RuntimeException)exception;
         else
            throw (Error)exception;
      // On success the registered wrapper itself is returned as the Place remote interface.
      return ((Place) (wrapper));
   }

   /**
    * Supplies a fresh PlaceBean whenever the container asks for a bean instance.
    */
   public EntityBean createInstance()
   {
      return new PlaceBean();
   }

   /**
    * The second argument is always treated as a wrapper, while the first can be a bare key or a
    * wrapper. For example, equals("a", w) with w.primaryKey "a" gives true, and so does equals(w2,
    * w) when w2.primaryKey is "a".
    */
   public boolean equals(Object first, Object second)
   {
      if(first instanceof String)
         return ((String)first).equals(((Place_EntityBeanWrapper1)second).primaryKey);
      else
         return ((Place_EntityBeanWrapper1)first).primaryKey.equals(((Place_EntityBeanWrapper1)second).primaryKey);
   }

   /**
    * Calls the bean's ejbFindByAll to get the keys, then maps each key to a registered wrapper and
    * collects those wrappers. If any key fails, the loop stops and the failure is thrown instead
    * of a partial list.
    */
   public java.util.Collection findByAll()
      throws java.rmi.RemoteException, FinderException
   {
      ThreadState s = ThreadState.getCurrentState();
      if(Place_EntityBeanWrapper1.callerRole == null)
         Place_EntityBeanWrapper1.callerRole = getCallers(new String[] {
            "<<default>>"
         });
      if(!Place_EntityBeanWrapper1.callerRole.impliesAll() && !Place_EntityBeanWrapper1.callerRole.impliesUser(s.getUser(), null))
         throw new OrionRemoteException((new StringBuffer()).append(s.getUser().getName()).append(" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).").toString());
      Object exception = null;
      Collection list = null;
      AbstractEJBObject processed;
      Place_EntityBeanWrapper1 each;
      String primaryKey;
      Iterator t;
      boolean doAdd;
      ContextContainer ctx = s.contextContainer;
      s.contextContainer = this;
      Collection collection1;
      try
      {
         ApplicationServerTransaction tx = s.transaction;
         processed = null;
         DorbevelEntityContext context = null;
         context = getContextInstance(s);
         try
         {
            // The finder runs on the bean held by a pooled context and returns a collection of
            // String primary keys, not wrappers.
            list = ((PlaceBean)context.object).ejbFindByAll();
         }
         catch(Throwable e)
         {
            if(s.transaction != null)
               setRollbackOnly(s.transaction, (new StringBuffer()).append("").append(e).toString(), e);
            log(e);
            exception = EJBUtils.getUserException(e, s.transaction != null);
         }
         // The context goes back to the pool unless the finder's failure was mapped to a
         // RuntimeException.
         boolean releaseContext = exception == null || !(exception instanceof RuntimeException);
         if(releaseContext)
            releaseContextInstance(context);
         Collection v = new ArrayList();
         // A null result from the finder means no iterator is made, so the loop adds nothing.
         t = list != null ? list.iterator() : null;
         do
         {
            if(t == null || !t.hasNext())
               break;
            primaryKey = (String)t.next();
            // This inner loop retries one key until it ends up with a wrapper that is still
            // registered; the `continue` further down starts the retry.
            do
            {
               if(exception != null)
                  break;
               doAdd = false;
               processed = null;
               boolean currentRef = false;
               try
               {
                  synchronized(instances)
                  {
                     each = (Place_EntityBeanWrapper1)instances.get(primaryKey);
                     // When no wrapper holds the key, a new one is built with its own context,
                     // locked, added and linked to the transaction, all under the table lock, so
                     // other threads find it already locked.
                     if(each == null)
                     {
                        doAdd = true;
                        context = getContextInstance(s);
                        each = new Place_EntityBeanWrapper1((DorbevelEntityContext)context, true);
                        ((Place_EntityBeanWrapper1) (each)).primaryKey = primaryKey;
                        currentRef = each.startCall(s, 90000L, true);
                        addInstance(each);
                        processed = each;
                        ((AbstractEJBObject) (each)).transaction = s.transaction;
                        // A failure while registering with the transaction is kept, and the loop
                        // ends after the load check below.
                        if(s.transaction != null)
                            try
                            {
                               ((ApplicationServerTransactionSynchronization)s.transaction).registerBean(each);
                            }
                            catch(Throwable t2)
                            {
                                   exception = t2;
                            }
                     }
                  }
                  if(!doAdd)
                  {
                     // An existing wrapper is locked outside the table lock, so a thread that
                     // waits on it does not block the table.
                     currentRef = each.startCall(s, 90000L, true);
                     processed = each;
                     synchronized(instances)
                     {
                        // If the wrapper was replaced while this thread waited for it, `continue`
                        // runs the finally block's endCall and then retries the same key.
                        if(instances.get(primaryKey) != each)
                           continue;
                     }
                     ((AbstractEJBObject) (each)).transaction = s.transaction;
                     if(s.transaction != null)
                         try
                         {
                            ((ApplicationServerTransactionSynchronization)s.transaction).registerBean(each);
                         }
                         catch(Throwable t2)
                         {
                                exception = t2;
                                break;
                         }
                     // A wrapper that was already registered is added to the result as it is; only
                     // newly built wrappers are activated and loaded below.
                     v.add(each);
                     break;
                  }
                  try
                  {
                     // A new wrapper is activated and loaded. If the entity is missing, a
                     // NoSuchObjectException or NoSuchEntityException becomes an
                     // ObjectNotFoundException that names the key.
                     findExistingEntity(each, s.transaction);
                  }
                  catch(NoSuchObjectException e)
                  {
                     exception = new ObjectNotFoundException((new StringBuffer()).append("No such entity: ").append(primaryKey).toString());
                  }
                  catch(NoSuchEntityException e)
                  {
                     exception = new ObjectNotFoundException((new StringBuffer()).append("No such entity: ").append(primaryKey).toString());
                  }
                  if(exception != null)
                  {
                     // On failure the wrapper is unlinked from the transaction and its
                     // registration with the transaction is removed.
                     if(s.transaction != null)
                     {
                        ((AbstractEJBObject) (each)).transaction = null;
                         ((ApplicationServerTransactionSynchronization)s.transaction).removeBean(each);
                     }
                     break;
                  }
                  if(exception == null)
                  {
                     v.add(each);
                     break;
                  }
                  break;
               }

               finally
               {
                  // Whichever wrapper this pass locked is released, including on the `continue`
                  // path and the `break` paths.
                  if(processed != null)
                     processed.endCall(currentRef);
               }
            } while(true);
         } while(true);
         // The collected wrappers replace the list of keys as the finder's result.
         list = v;
         collection1 = list;
      }
      finally
      {
         // The caller's context container is restored before any exception is thrown.
         s.contextContainer = ctx;
      }
      if(exception != null)
         if(exception instanceof RemoteException)
            throw (RemoteException)exception;
         else
         if(exception instanceof FinderException)
            throw (FinderException)exception;
         else
         if(exception instanceof RuntimeException)
            throw (RuntimeException)exception;
         else
            throw (Error)exception;
      // After that restore, the test checks the caller's own container; when the caller had one,
      // the result is passed through EJBUtils.cloneObject with this home before it is returned.
      if(s.contextContainer != null)
         collection1 = collection1 != null ? (Collection)EJBUtils.cloneObject(collection1, this) : null;
      return ((java.util.Collection) (collection1));
   }

   /**
    * Does the same as findByAll, but for the single key the bean's ejbFindByPrimaryKey returns;
    * the wrapper found or built is returned.
    */
   public Place findByPrimaryKey(java.lang.String key)
      throws java.rmi.RemoteException, FinderException
   {
      ThreadState s = ThreadState.getCurrentState();
      if(Place_EntityBeanWrapper1.callerRole == null)
         Place_EntityBeanWrapper1.callerRole = getCallers(new String[] {
            "<<default>>"
         });
      if(!Place_EntityBeanWrapper1.callerRole.impliesAll() && !Place_EntityBeanWrapper1.callerRole.impliesUser(s.getUser(), null))
         throw new OrionRemoteException((new StringBuffer()).append(s.getUser().getName()).append(" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).").toString());
      Object exception = null;
      AbstractEJBObject processed;
      Place_EntityBeanWrapper1 each;
      boolean doAdd;
      String primaryKey = null;
      Place_EntityBeanWrapper1 wrapper = null;
      ContextContainer ctx = s.contextContainer;
      s.contextContainer = this;
      try
      {
         ApplicationServerTransaction tx = s.transaction;
         processed = null;
         DorbevelEntityContext context = null;
         context = getContextInstance(s);
         try
         {
            // The wrapper is keyed by the String returned from the bean's finder, not by the
            // argument itself.
            primaryKey = ((PlaceBean)context.object).ejbFindByPrimaryKey(key);
         }
         catch(Throwable e)
         {
            if(s.transaction != null)
               setRollbackOnly(s.transaction, (new StringBuffer()).append("").append(e).toString(), e);
            log(e);
            exception = EJBUtils.getUserException(e, s.transaction != null);
         }
         boolean releaseContext = exception == null || !(exception instanceof RuntimeException);
         if(releaseContext)
            releaseContextInstance(context);
         // The key is mapped to a wrapper only when the finder succeeded; otherwise the stored
         // failure is thrown below.
         if(exception == null)
            do
            {
               if(exception != null)
                  break;
               doAdd = false;
               processed = null;
               boolean currentRef = false;
               try
               {
                  synchronized(instances)
                  {
                     each = (Place_EntityBeanWrapper1)instances.get(primaryKey);
                     if(each == null)
                     {
                        doAdd = true;
                        context = getContextInstance(s);
                        each = new Place_EntityBeanWrapper1((DorbevelEntityContext)context, true);
                        ((Place_EntityBeanWrapper1) (each)).primaryKey = primaryKey;
                        currentRef = each.startCall(s, 90000L, true);
                        addInstance(each);
                        processed = each;
                        ((AbstractEJBObject) (each)).transaction = s.transaction;
                        if(s.transaction != null)
                            try
                            {
                               ((ApplicationServerTransactionSynchronization)s.transaction).registerBean(each);
                            }
                            catch(Throwable t2)
                            {
                                   exception = t2;
                            }
                     }
                  }
                  if(!doAdd)
                  {
                     currentRef = each.startCall(s, 90000L, true);
                     processed = each;
                     synchronized(instances)
                     {
                        // If the wrapper was replaced while this thread waited on it, the finally
                        // block releases it and the lookup runs again.
                        if(instances.get(primaryKey) != each)
                           continue;
                     }
                     ((AbstractEJBObject) (each)).transaction = s.transaction;
                     if(s.transaction != null)
                         try
                         {
                            ((ApplicationServerTransactionSynchronization)s.transaction).registerBean(each);
                         }
                         catch(Throwable t2)
                         {
                                exception = t2;
                                break;
                         }
                     // An already registered wrapper becomes the result without activation or
                     // loading.
                     wrapper = each;
                     break;
                  }
                  try
                  {
                     // A newly added wrapper has its bean activated and its state loaded inside
                     // the current transaction before it is returned.
                     findExistingEntity(each, s.transaction);
                  }
                  catch(NoSuchObjectException e)
                  {
                     exception = new ObjectNotFoundException((new StringBuffer()).append("No such entity: ").append(primaryKey).toString());
                  }
                  catch(NoSuchEntityException e)
                  {
                     exception = new ObjectNotFoundException((new StringBuffer()).append("No such entity: ").append(primaryKey).toString());
                  }
                  if(exception != null)
                  {
                     if(s.transaction != null)
                     {
                        ((AbstractEJBObject) (each)).transaction = null;
                         ((ApplicationServerTransactionSynchronization)s.transaction).removeBean(each);
                     }
                     break;
                  }
                  // The result is set only after the load succeeded, so a failed lookup throws and
                  // never returns a wrapper that is not loaded.
                  wrapper = each;
                  break;
               }

               finally
               {
                  if(processed != null)
                     processed.endCall(currentRef);
               }
            } while(true);
      }
      finally
      {
         s.contextContainer = ctx;
      }
      if(exception != null)
         if(exception instanceof RemoteException)
            throw (RemoteException)exception;
         else
         if(exception instanceof FinderException)
            throw (FinderException)exception;
         else
         if(exception instanceof RuntimeException)
            throw (RuntimeException)exception;
         else
            throw (Error)exception;
      // Reached only when no exception was stored, and returns the wrapper found or built above.
      return ((Place) (wrapper));
   }

   /**
    * Works like findByAll, except the bean's ejbFindByWorld chooses the keys for the given world.
    */
   public java.util.Collection findByWorld(java.lang.String world)
      throws java.rmi.RemoteException, FinderException
   {
      ThreadState s = ThreadState.getCurrentState();
      if(Place_EntityBeanWrapper1.callerRole == null)
         Place_EntityBeanWrapper1.callerRole = getCallers(new String[] {
            "<<default>>"
         });
      if(!Place_EntityBeanWrapper1.callerRole.impliesAll() && !Place_EntityBeanWrapper1.callerRole.impliesUser(s.getUser(), null))
         throw new OrionRemoteException((new StringBuffer()).append(s.getUser().getName()).append(" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).").toString());
      Object exception = null;
      Collection list = null;
      AbstractEJBObject processed;
      Place_EntityBeanWrapper1 each;
      String primaryKey;
      Iterator t;
      boolean doAdd;
      ContextContainer ctx = s.contextContainer;
      s.contextContainer = this;
      Collection collection1;
      try
      {
         ApplicationServerTransaction tx = s.transaction;
         processed = null;
         DorbevelEntityContext context = null;
         context = getContextInstance(s);
         try
         {
            // The world argument goes to the bean finder unchanged, and the finder returns String
            // primary keys.
            list = ((PlaceBean)context.object).ejbFindByWorld(world);
         }
         catch(Throwable e)
         {
            if(s.transaction != null)
               setRollbackOnly(s.transaction, (new StringBuffer()).append("").append(e).toString(), e);
            log(e);
            exception = EJBUtils.getUserException(e, s.transaction != null);
         }
         boolean releaseContext = exception == null || !(exception instanceof RuntimeException);
         if(releaseContext)
            releaseContextInstance(context);
         Collection v = new ArrayList();
         // A null key collection from the finder gives an empty result.
         t = list != null ? list.iterator() : null;
         do
         {
            if(t == null || !t.hasNext())
               break;
            primaryKey = (String)t.next();
            do
            {
               if(exception != null)
                  break;
               doAdd = false;
               processed = null;
               boolean currentRef = false;
               try
               {
                  synchronized(instances)
                  {
                     // As in the other finders, the table is searched by the bare String key,
                     // which the comparator's equals and hashCode support.
                     each = (Place_EntityBeanWrapper1)instances.get(primaryKey);
                     if(each == null)
                     {
                        doAdd = true;
                        context = getContextInstance(s);
                        each = new Place_EntityBeanWrapper1((DorbevelEntityContext)context, true);
                        ((Place_EntityBeanWrapper1) (each)).primaryKey = primaryKey;
                        currentRef = each.startCall(s, 90000L, true);
                        addInstance(each);
                        processed = each;
                        ((AbstractEJBObject) (each)).transaction = s.transaction;
                        if(s.transaction != null)
                            try
                            {
                               ((ApplicationServerTransactionSynchronization)s.transaction).registerBean(each);
                            }
                            catch(Throwable t2)
                            {
                                   exception = t2;
                            }
                     }
                  }
                  if(!doAdd)
                  {
                     currentRef = each.startCall(s, 90000L, true);
                     processed = each;
                     synchronized(instances)
                     {
                        // If the wrapper is no longer the registered one after it was locked, the
                        // lookup of this key is retried.
                        if(instances.get(primaryKey) != each)
                           continue;
                     }
                     ((AbstractEJBObject) (each)).transaction = s.transaction;
                     if(s.transaction != null)
                         try
                         {
                            ((ApplicationServerTransactionSynchronization)s.transaction).registerBean(each);
                         }
                         catch(Throwable t2)
                         {
                                exception = t2;
                                break;
                         }
                     v.add(each);
                     break;
                  }
                  try
                  {
                     // New wrappers are loaded before they are added; if the entity is missing,
                     // the whole call fails with ObjectNotFoundException.
                     findExistingEntity(each, s.transaction);
                  }
                  catch(NoSuchObjectException e)
                  {
                     exception = new ObjectNotFoundException((new StringBuffer()).append("No such entity: ").append(primaryKey).toString());
                  }
                  catch(NoSuchEntityException e)
                  {
                     exception = new ObjectNotFoundException((new StringBuffer()).append("No such entity: ").append(primaryKey).toString());
                  }
                  if(exception != null)
                  {
                     if(s.transaction != null)
                     {
                        ((AbstractEJBObject) (each)).transaction = null;
                         ((ApplicationServerTransactionSynchronization)s.transaction).removeBean(each);
                     }
                     break;
                  }
                  if(exception == null)
                  {
                     v.add(each);
                     break;
                  }
                  break;
               }

               finally
               {
                  if(processed != null)
                     processed.endCall(currentRef);
               }
            } while(true);
         } while(true);
         list = v;
         collection1 = list;
      }
      finally
      {
         s.contextContainer = ctx;
      }
      if(exception != null)
         if(exception instanceof RemoteException)
            throw (RemoteException)exception;
         else
         if(exception instanceof FinderException)
            throw (FinderException)exception;
         else
         if(exception instanceof RuntimeException)
            throw (RuntimeException)exception;
         else
            throw (Error)exception;
      // The result is cloned only when the restored context container is not null, just as in
      // findByAll.
      if(s.contextContainer != null)
         collection1 = collection1 != null ? (Collection)EJBUtils.cloneObject(collection1, this) : null;
      return ((java.util.Collection) (collection1));
   }

   /**
    * Activates the wrapper's bean and then loads its state in the given transaction. Any failure
    * removes the wrapper from the table and drops its bean. It also logs the error and marks the
    * current transaction rollback-only, then throws a remote exception that wraps the cause.
    */
   protected void findExistingEntity(Place_EntityBeanWrapper1 entity, ApplicationServerTransaction transaction)
      throws FinderException, java.rmi.RemoteException
{
      Place_EntityBeanWrapper1 wrapper = entity;
      try
      {
         entity.object.ejbActivate();
         ((Place_EntityBeanWrapper1) (wrapper)).loadState(transaction);
         return;
      }
      catch(Throwable t)
      {
         synchronized(instances)
         {
            removeInstance(wrapper);
         }
         // With its bean removed, the discarded wrapper no longer holds a bean instance.
         wrapper.object = null;
         log("Error in ejbLoad()", t);
         if(ThreadState.getCurrentState().transaction != null)
            setRollbackOnly(ThreadState.getCurrentState().transaction, (new StringBuffer()).append("Error in ejbLoad: ").append(t).toString(), t);
         throw new OrionRemoteException((new StringBuffer()).append("Error in ejbLoad: ").append(t).toString(), t);
      }
   }

   /**
    * Casts the key to String and delegates to findByPrimaryKey, so a key of any other type raises
    * ClassCastException.
    */
   public EJBObject getEJBObject(Object key)
      throws EJBException, FinderException, java.rmi.RemoteException
   {
      return findByPrimaryKey((String)key);
   }

   /**
    * Returns the registered wrapper for the key if it is still registered after being locked.
    * Otherwise it returns a new wrapper that is never added to the table, built with the flag
    * false, whose context goes straight back to the pool.
    */
   public EJBObject getLazyInstance(Object key)
      throws java.rmi.RemoteException
   {
      String primaryKey = (String)key;
      Place_EntityBeanWrapper1 wrapper = null;
      ThreadState s = ThreadState.getCurrentState();
      try
      {
         // Reuse a cached instance if it is still registered once locked; retry if it was replaced
         do
         {
            synchronized(instances)
            {
               wrapper = (Place_EntityBeanWrapper1)instances.get(primaryKey);
            }
            if(wrapper == null)
               break;
            // Locking can raise DeadlockException; the catch below then stops the search and falls
            // through to building a new wrapper.
            boolean currentRef = wrapper.startCall(s, 90000L, true);
            try
            {
               synchronized(instances)
               {
                  // If the wrapper is still registered it is returned; the finally block still
                  // runs endCall, so the wrapper is not left locked.
                  if(instances.get(wrapper) == wrapper)
                     return ((EJBObject) (wrapper));
               }
            }
            finally
            {
               wrapper.endCall(currentRef);
            }
         } while(true);
      }
      catch(DeadlockException e)
      {
      }
      // The context is needed only to build the wrapper and is released at once, before the
      // wrapper is returned.
      DorbevelEntityContext context = getContextInstance(s);
      wrapper = new Place_EntityBeanWrapper1(context, false);
      wrapper.primaryKey = primaryKey;
      releaseContextInstance(context);
      return ((EJBObject) (wrapper));
   }

   /**
    * Hashes only the key string, so a bare key and a wrapper holding that key hash the same, which
    * keeps hashCode consistent with equals above. For example, "a" and a wrapper whose primaryKey
    * is "a" both give "a".hashCode().
    */
   public int hashCode(Object key)
   {
      try
      {
         if(key instanceof String)
            return ((String)key).hashCode();
         else
            return ((Place_EntityBeanWrapper1)key).primaryKey.hashCode();
      }
      catch(NullPointerException npe)
      {
         // The message tells a null key apart from a wrapper whose primaryKey is null.
         if(key == null)
            throw new NullPointerException("Primary key was null, make sure you are not passing a null primary key or a composite primary key with null fields");
         else
            throw new NullPointerException("Primary key was null");
      }
   }

   /**
    * Finds the wrapper through findByPrimaryKey and then calls remove on it. A lookup failure
    * becomes a RemoveException, and so does a NoSuchEntityException raised while removing.
    */
   public void remove(Object key)
      throws java.rmi.RemoteException, RemoveException
   {
      try
      {
         Place_EntityBeanWrapper1 wrapper = (Place_EntityBeanWrapper1)findByPrimaryKey((String)key);
         wrapper.remove();
      }
      catch(FinderException e)
      {
         // Any FinderException, including the ObjectNotFoundException for a missing entity, ends
         // up with this one message.
         throw new RemoveException("Object not found");
      }
      catch(NoSuchEntityException e)
      {
         throw new RemoveException((new StringBuffer()).append("No such entity: ").append(key).toString());
      }
   }

   public void resetState(EntityBean bean)
   {
      // Casts the given bean to PlaceBean; a bean of another type raises ClassCastException.
      PlaceBean placeBean = (PlaceBean)bean;
   }

   /**
    * No-argument constructor; it adds no state of its own to the superclass.
    */
   public PlaceHome_EntityHomeWrapper16()
      throws java.rmi.RemoteException
   {
   }
}
