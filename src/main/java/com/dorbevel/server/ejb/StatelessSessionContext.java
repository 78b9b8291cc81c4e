/*
 * Session context handed to pooled stateless session beans, pointing back to their home and bean.
 * Its methods refuse calls the bean may not make yet: during setSessionContext, recognized by a
 * running context creation with the setup user on the thread, or during ejbCreate, recognized by
 * the home's creatingContext or a missing bean.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.EJBContextBase;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ThreadState;

import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.transaction.UserTransaction;

public class StatelessSessionContext
    extends EJBContextBase
    implements SessionContext
{
  public StatelessSessionEJBHome home;
  public SessionBean      object;

  public String toString()
  {
    return "[" + home.getBindingPath() + " stateless session]";
  }

  public AbstractEJBHome getDorbevelHome()
  {
    return home;
  }

  // --- interface <SessionContext> ---

  public UserTransaction getUserTransaction()
  {
    // When the home's active flag is set, the transaction object is refused.
    if (home.active)
      throw new IllegalStateException("Only beans with user-managed transactions can invoke getUserTransaction()");

    if ((ApplicationServer.creatingContextCount != 0) && (ThreadState.getCurrentState().user == ApplicationServer.contextSetupUser))
    {
      throw new IllegalStateException("Can not call getUserTransaction() in setSessionContext(...), the object is not associated with an instance, see chapter 7.6.1 of the EJB 2.0 specification");
    }

    return home.transactionManager;
  }

  public EJBObject getEJBObject()
  {
    // object is set only after setSessionContext returns, so null here means setup or creation is
    // still running.
    if (object == null)
    {
      if ((ApplicationServer.creatingContextCount != 0) && (ThreadState.getCurrentState().user == ApplicationServer.contextSetupUser))
      {
        throw new IllegalStateException("Can not call getEJBObject() in setSessionContext(...), the object is not associated with an instance, see chapter 7.6.1 of the EJB 2.0 specification");
      }
      throw new IllegalStateException("Can not call getEJBObject() in ejbCreate(...), the object is not associated with an instance, see chapter 7.6.1 of the EJB 2.0 specification");
    }

    return home.getSingletonInstance();
  }

  public EJBLocalObject getEJBLocalObject()
  {
    // No local view exists, so both local getters always throw.
    throw new IllegalStateException("This EJB does not provide a local interface view");
  }

  public EJBLocalHome getEJBLocalHome()
  {
    throw new IllegalStateException("This EJB does not provide a local interface view");
  }

  protected void onCallerCheck()
  {
    // The home's creatingContext is this context only while its bean is being set up and created.
    if (home.creatingContext==this)
      throw new IllegalStateException("Cannot call getCallerPrincipal()/getCallerIdentity() from within the ejbCreate(...) method of a stateless session EJB");
  }
}
