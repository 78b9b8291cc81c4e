/*
 * Implements the EJB context calls that the server's bean contexts share. Each answer comes from
 * the current thread's ThreadState and from the bean home that subclasses return from
 * getDorbevelHome. The caller's identity is the thread's user, unwrapped from a RolePrincipal when
 * that wrapper belongs to another bean, or otherwise the deployment descriptor's default
 * principal. Rollback queries and marks are refused for homes with bean-managed transactions, and
 * they check the JTA status of the transaction before acting.
 */
package com.dorbevel;

import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.EntityEJBHome;

import java.security.Identity;
import java.security.Principal;
import java.util.Properties;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.UserTransaction;

public abstract class BeanContext
{

  public abstract AbstractEJBHome getDorbevelHome();

  public abstract EJBObject getEJBObject();

  /**
   * Returns a new empty Properties on each call, so entries a bean adds are not seen by later
   * calls.
   */
  public Properties getEnvironment()
  {
    return new Properties();
  }

  public Principal getCallerPrincipal()
  {
    ThreadState state = ThreadState.getCurrentState();
    User user = state.getUser();

    // For the anonymous user, a call made while the thread's context container is this home's own
    // is rejected, which matches the set*Context restriction in the message. Otherwise the
    // onSystemUserAccess hook runs and the user is still returned below.
    if (user == ApplicationServer.anonymousUser)
    {
      if (state.contextContainer == getDorbevelHome().contextContainer)
        throw new java.lang.IllegalStateException(
                                                 "Cannot call getCallerPrincipal()/getCallerIdentity() from within the set"
                                                 + (getDorbevelHome() instanceof EntityEJBHome ? "Entity" : "Session") + "Context(...) method");

      onSystemUserAccess();
    }

    if (user != null)
    {
      // A RolePrincipal is replaced by its underlying user unless its attribute is this bean's own
      // EJBObject or it wraps no user.
      if (user instanceof RolePrincipal
          && ((RolePrincipal) user).getAttribute() != getEJBObject()
          && ((RolePrincipal) user).getUser() != null)
      {
        user = ((RolePrincipal) user).getUser();
      }

      return user;
    }

    // Reached only when the thread has no user at all.
    return getDorbevelHome().descriptor.getSecurityInfo().getDefaultPrincipal();
  }

  /**
   * Called from getCallerPrincipal only when the thread runs as the anonymous user outside this
   * home's context container.
   */
  protected void onSystemUserAccess()
  {
    // hook for subclasses, does nothing by default
  }

  public UserTransaction getUserTransaction()
  {
    throw new IllegalStateException(
                                   "Only beans with user-managed transactions can invoke getUserTransaction()");
  }

  public boolean getRollbackOnly()
  {
    // Refused when the home has beanManagedTransactions set.
    if (getDorbevelHome().beanManagedTransactions)
      throw new IllegalStateException(
                                     "Cannot call getRollbackOnly() when bean-managed transactions are specified");

    // Reads the transaction from the home's transaction manager, whereas setRollbackOnly uses the
    // transaction held in the thread state.
    return isRollbackOnly(getDorbevelHome().transactionManager.getTransaction());
  }

  public void setRollbackOnly()
  {
    if (getDorbevelHome().beanManagedTransactions)
      throw new IllegalStateException(
                                     "Cannot call setRollbackOnly() when bean-managed transactions are specified");

    ThreadState state = ThreadState.getCurrentState();
    try
    {
      if (state.transaction == null)
        throw new IllegalStateException("No active transaction");

      // Active or already-marked transactions are marked, and committed or rolled-back ones are
      // rejected. Any other status falls through and is still passed to setRollbackOnly.
      int status = state.transaction.getStatus();
      if (status == Status.STATUS_ACTIVE
          || status == Status.STATUS_MARKED_ROLLBACK)
      {
        // ok
      } else if (status == Status.STATUS_COMMITTED
                 || status == Status.STATUS_ROLLEDBACK)
      {
        throw new IllegalStateException(
                                       "Can not call setRollbackOnly(), the transaction is already terminated, see the EJB 2.0 specification chapter 10.5.2");
      }

      state.transaction.setRollbackOnly();
    } catch (SystemException e)
    {
      // JTA failures leave this method unchecked, wrapped in EJBException.
      throw new EJBException(e);
    }
  }

  public EJBHome getEJBHome()
  {
    return getDorbevelHome();
  }

  public Identity getCallerIdentity()
  {
    // Identity is abstract, so an empty anonymous subclass is built that carries only the caller
    // principal's name.
    return new Identity(getCallerPrincipal().getName())
    {
    };
  }

  public boolean isRollbackOnly(Transaction t)
  {
    if (t == null)
      throw new IllegalStateException("No active transaction");

    try
    {
      int status = t.getStatus();
      // ACTIVE gives false; MARKED_ROLLBACK and ROLLING_BACK give true; COMMITTED and ROLLEDBACK
      // throw; any other status, such as PREPARING, reaches the final test and gives false.
      if (status == Status.STATUS_ACTIVE)
        return false;
      else if (status == Status.STATUS_MARKED_ROLLBACK)
      {
        // ok
      } else if (status == Status.STATUS_COMMITTED
                 || status == Status.STATUS_ROLLEDBACK)
      {
        throw new IllegalStateException(
                                       "Can not call getRollbackOnly(), the transaction is already terminated, see the EJB 2.0 specification chapter 10.5.2");
      }

      return status == Status.STATUS_MARKED_ROLLBACK
             || status == Status.STATUS_ROLLING_BACK;

    } catch (SystemException e)
    {
      // A status that cannot be read is reported as rollback-only.
      return true;
    }
  }

  public boolean isCallerInRole(Identity role)
  {
    // Delegates to the home by the role's name with null as the second argument, so both overloads
    // answer alike for equal names.
    return getDorbevelHome().isUserInRole(role.getName(), null);
  }

  public boolean isCallerInRole(String role)
  {
    return getDorbevelHome().isUserInRole(role, null);
  }

}
