/*
 * Exposes a ToolManagerBean through the ToolManager remote interface, and every method runs the
 * same sequence. It checks the caller against a cached security role, points the thread's context
 * container at this home and enlists in any current transaction. It then borrows a pooled
 * stateless context whose object is the bean, delegates, and restores the container before
 * releasing the context. A failure inside the bean marks the transaction rollback-only, is logged
 * and converted by EJBUtils.getUserException, and the bean instance is removed and detached; the
 * converted exception is rethrown only after release. The static role is shared by every wrapper
 * instance and resolved lazily on first use.
 */
import ants.move.ejb.Tool;
import ants.move.ejb.ToolManager;
import ants.move.ejb.ToolManagerBean;

import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.RuntimeSecurityRole;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.EJBUtils;
import com.dorbevel.server.rmi.OrionRemoteException;

import java.rmi.RemoteException;
import java.util.Collection;

import javax.transaction.RollbackException;

public class ToolManager_StatelessSessionBeanWrapper11 extends com.dorbevel.server.ejb.StatelessSessionEJBObject implements ToolManager {

  public ToolManager_StatelessSessionBeanWrapper11 (com.dorbevel.server.ejb.StatelessSessionEJBHome home) {
    super(home);
  }

  /**
   * Stays null until a method first runs; after that, every instance reuses the role resolved from
   * the home.
   */
  static RuntimeSecurityRole role;
  ToolManagerBean bean;

  public Tool createTool (String name, String type, String description) throws  RemoteException {
    ThreadState threadState = ThreadState.getCurrentState();

    // Resolved for the "<<default>>" caller set, since no method-specific role name is passed.
    if (this.role == null)
      this.role = this.home.getCallers(new String[] {"<<default>>"});

    // When the role implies everyone, the user lookup is skipped; otherwise an unmatched user
    // fails here, before any context, transaction or container state is touched.
    if (!role.impliesAll()) {
      if (!role.impliesUser(threadState.getUser(), null))
        throw new OrionRemoteException(threadState.getUser().getName() +" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    }

    // Holds the converted bean failure so the throw can wait until the context has been returned
    // to the pool.
    Exception re = null;
    Tool remoteReturn = null;
    com.dorbevel.server.ejb.StatelessSessionContext ctx = null;

    // The previous container is kept so the finally block can restore it even when the bean or the
    // pool throws.
    ContextContainer oldCC = threadState.contextContainer;
    threadState.contextContainer = this.home;
    try {
      try {
        // Without a transaction the bean runs unenlisted; a RollbackException from registration is
        // swallowed, so the call still goes ahead.
        if (threadState.transaction != null) {
          ((com.dorbevel.server.ApplicationServerTransactionSynchronization)threadState.transaction).registerBean(this);
          this.transaction = threadState.transaction;
        }
      } catch (RollbackException e) {}
      // The context comes from the home's pool, and ctx.object is the bean instance that serves
      // this call only.
      ctx = (com.dorbevel.server.ejb.StatelessSessionContext) this.home.getContextInstance();
      ToolManagerBean bean = (ToolManagerBean)ctx.object;
      try
      {
        remoteReturn = bean.createTool(name, type,  description);
      } catch (Throwable t) {
        // A bean failure dooms the caller's transaction, but only when one is active.
        if (threadState.transaction != null) this.setRollbackOnly(threadState.transaction, t.toString(), t);
        this.home.log(t);
        // The flag tells the converter whether the failure happened inside a transaction.
        re = EJBUtils.getUserException(t, (threadState.transaction != null) ? true : false);
        try
        {
          // A failed instance is not kept: ejbRemove is attempted, and any error from it is only
          // logged.
          ctx.object.ejbRemove();
        }
        catch (Throwable t1) {
          ((AbstractEJBHome)ctx.home).log("Error in ejbRemove", t1);
        }
        finally {
          // Nulling the object in finally detaches the instance from the context even when
          // ejbRemove itself threw.
          ctx.object = null;
        }
      }
    } finally {
      threadState.contextContainer = oldCC;
    }
    // Runs after the container is restored, on both success and failure, so the pool gets back the
    // context, possibly with its object cleared.
    if (ctx != null)
      ctx.home.releaseContextInstance(ctx);
    // Only RemoteException and RuntimeException are rethrown under their own types.
    if (re != null) {
      if (re instanceof RemoteException) throw ((RemoteException) re);
      if (re instanceof RuntimeException) throw ((RuntimeException) re);
      throw ((Error) (Object) re);
    }
    return remoteReturn;
  }

  /**
   * Follows the same check, enlist, borrow, delegate and release sequence as createTool, returning
   * the bean's Tool for the given name.
   */
  public Tool getTool (String name) throws  RemoteException {
    ThreadState threadState = ThreadState.getCurrentState();

    if (this.role == null)
      this.role = this.home.getCallers(new String[] {"<<default>>"});

    if (!role.impliesAll()) {
      if (!role.impliesUser(threadState.getUser(), null))
        throw new OrionRemoteException(threadState.getUser().getName() +" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    }

    Exception re = null;
    Tool remoteReturn = null;
    com.dorbevel.server.ejb.StatelessSessionContext ctx = null;

    ContextContainer oldCC = threadState.contextContainer;
    threadState.contextContainer = this.home;
    try {
      try {
        if (threadState.transaction != null) {
          ((com.dorbevel.server.ApplicationServerTransactionSynchronization)threadState.transaction).registerBean(this);
          this.transaction = threadState.transaction;
        }
      } catch (RollbackException e) {}
      ctx = (com.dorbevel.server.ejb.StatelessSessionContext) this.home.getContextInstance();
      ToolManagerBean bean = (ToolManagerBean)ctx.object;
      try
      {
        // The name is passed through unchanged, and the bean's result becomes the return value
        // when no exception occurs.
        remoteReturn = bean.getTool(name);
      } catch (Throwable t) {
        if (threadState.transaction != null) this.setRollbackOnly(threadState.transaction, t.toString(), t);
        this.home.log(t);
        re = EJBUtils.getUserException(t, (threadState.transaction != null) ? true : false);
        try
        {
          ctx.object.ejbRemove();
        }
        catch (Throwable t1) {
          ((AbstractEJBHome)ctx.home).log("Error in ejbRemove", t1);
        }
        finally {
          ctx.object = null;
        }
      }
    } finally {
      threadState.contextContainer = oldCC;
    }
    if (ctx != null)
      ctx.home.releaseContextInstance(ctx);
    if (re != null) {
      if (re instanceof RemoteException) throw ((RemoteException) re);
      if (re instanceof RuntimeException) throw ((RuntimeException) re);
      throw ((Error) (Object) re);
    }
    return remoteReturn;
  }

  /**
   * Same call sequence as the other methods, with one extra step on the returned collection after
   * release.
   */
  public Collection getTools () throws  RemoteException {
    ThreadState threadState = ThreadState.getCurrentState();

    if (this.role == null)
      this.role = this.home.getCallers(new String[] {"<<default>>"});

    if (!role.impliesAll()) {
      if (!role.impliesUser(threadState.getUser(), null))
        throw new OrionRemoteException(threadState.getUser().getName() +" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    }

    Exception re = null;
    Collection remoteReturn = null;
    com.dorbevel.server.ejb.StatelessSessionContext ctx = null;

    ContextContainer oldCC = threadState.contextContainer;
    threadState.contextContainer = this.home;
    try {
      try {
        if (threadState.transaction != null) {
          ((com.dorbevel.server.ApplicationServerTransactionSynchronization)threadState.transaction).registerBean(this);
          this.transaction = threadState.transaction;
        }
      } catch (RollbackException e) {}
      ctx = (com.dorbevel.server.ejb.StatelessSessionContext) this.home.getContextInstance();
      ToolManagerBean bean = (ToolManagerBean)ctx.object;
      try
      {
        // The collection produced here belongs to the bean until the step below decides whether to
        // copy it.
        remoteReturn = bean.getTools();
      } catch (Throwable t) {
        if (threadState.transaction != null) this.setRollbackOnly(threadState.transaction, t.toString(), t);
        this.home.log(t);
        re = EJBUtils.getUserException(t, (threadState.transaction != null) ? true : false);
        try
        {
          ctx.object.ejbRemove();
        }
        catch (Throwable t1) {
          ((AbstractEJBHome)ctx.home).log("Error in ejbRemove", t1);
        }
        finally {
          ctx.object = null;
        }
      }
    } finally {
      threadState.contextContainer = oldCC;
    }
    if (ctx != null)
      ctx.home.releaseContextInstance(ctx);
    if (re != null) {
      if (re instanceof RemoteException) throw ((RemoteException) re);
      if (re instanceof RuntimeException) throw ((RuntimeException) re);
      throw ((Error) (Object) re);
    }
    // By this point contextContainer holds the caller's original container again, so when the
    // caller already had one, the collection goes through EJBUtils.cloneObject with this home. A
    // null result stays null.
    if (threadState.contextContainer != null)
      remoteReturn = (remoteReturn == null) ? null : (Collection)EJBUtils.cloneObject(remoteReturn, home);
    return remoteReturn;
  }

  /**
   * Has no return value, so only the failure path matters: a bean exception is converted and
   * rethrown after release.
   */
  public void removeTool (String name) throws  RemoteException {
    ThreadState threadState = ThreadState.getCurrentState();

    if (this.role == null)
      this.role = this.home.getCallers(new String[] {"<<default>>"});

    if (!role.impliesAll()) {
      if (!role.impliesUser(threadState.getUser(), null))
        throw new OrionRemoteException(threadState.getUser().getName() +" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    }

    Exception re = null;
    com.dorbevel.server.ejb.StatelessSessionContext ctx = null;

    ContextContainer oldCC = threadState.contextContainer;
    threadState.contextContainer = this.home;
    try {
      try {
        if (threadState.transaction != null) {
          ((com.dorbevel.server.ApplicationServerTransactionSynchronization)threadState.transaction).registerBean(this);
          this.transaction = threadState.transaction;
        }
      } catch (RollbackException e) {}
      ctx = (com.dorbevel.server.ejb.StatelessSessionContext) this.home.getContextInstance();
      ToolManagerBean bean = (ToolManagerBean)ctx.object;
      try
      {
        // A failure here triggers the same rollback-only marking, logging and instance removal as
        // in the other methods.
        bean.removeTool(name);
      } catch (Throwable t) {
        if (threadState.transaction != null) this.setRollbackOnly(threadState.transaction, t.toString(), t);
        this.home.log(t);
        re = EJBUtils.getUserException(t, (threadState.transaction != null) ? true : false);
        try
        {
          ctx.object.ejbRemove();
        }
        catch (Throwable t1) {
          ((AbstractEJBHome)ctx.home).log("Error in ejbRemove", t1);
        }
        finally {
          ctx.object = null;
        }
      }
    } finally {
      threadState.contextContainer = oldCC;
    }
    if (ctx != null)
      ctx.home.releaseContextInstance(ctx);
    if (re != null) {
      if (re instanceof RemoteException) throw ((RemoteException) re);
      if (re instanceof RuntimeException) throw ((RuntimeException) re);
      // Reached only when the converted exception is neither a RemoteException nor a
      // RuntimeException.
      throw ((Error) (Object) re);
    }
  }

}
