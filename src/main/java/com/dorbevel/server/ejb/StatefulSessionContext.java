package com.dorbevel.server.ejb;

import com.dorbevel.EJBContextBase;
import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;

import java.rmi.RemoteException;

import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.transaction.UserTransaction;

//
// This class is returned from inside a EJB bean.
//
// The reason for this is that we have to handel the
// one field (EJBlocalHome) differently that get deligated to
// the corresponding methods of the main context object
//
public class StatefulSessionContext
     extends EJBContextBase
     implements SessionContext
{

  /**
   * Stateful Home corresponding to this object
   */
  public StatefulSessionEJBHome home;

  /**
   * The wrapper class
   */
  public StatefulSessionEJBObject wrapper;

  /**
   * The implementation object
   */
  public SessionBean object;

  //
  // Implementations of container specific methods
  //

  public AbstractEJBHome getDorbevelHome()
  {
    return (AbstractEJBHome)home;
  }


  public EJBObject getEJBObject()
  {
    // wrapper is still null while setSessionContext runs, so calling this there fails.
    if (wrapper==null)
      throw new IllegalStateException("Can not call getEJBObject() in setSessionContext(...), the object is not associated with an instance, see chapter 7.6.1 of the EJB 2.0 specification");
    return (EJBObject)wrapper;
  } // end of getEJBObject

  public UserTransaction getUserTransaction()
  {
    // Throws whenever home.active is set.
    if (home.active)
      throw new IllegalStateException("Only beans with user-managed transactions can invoke getUserTransaction()");

    // thats a bit tricky, not nice, but it works (almost)
    //
    ThreadState threadState;

    // A nonzero setup depth together with a current user equal to contextSetupUser means this
    // thread is inside setObjectContext. threadState is only read when the depth is nonzero.
    if ((ApplicationServer.contextSetupDepth!=0) && (threadState=ThreadState.getCurrentState()).user==ApplicationServer.contextSetupUser)
      throw new IllegalStateException("Can not call getUserTransaction() in setSessionContext(...), the object is not associated with an instance, see chapter 7.6.1 of the EJB 2.0 specification");

    return home.transactionManager;
  } // end of getUserTransaction


  public EJBLocalObject getEJBLocalObject()
  {
    // No local view is offered, so both local accessors always throw.
    throw new IllegalStateException("This EJB does not provide a local interface view");
  } // end of getEJBLocalObject


  public EJBLocalHome getEJBLocalHome()
  {
    throw new IllegalStateException("This EJB does not provide a local interface view");
  } // end of getEJBLocalHome


  /**
    * Passes this context to the bean while the thread state is temporarily replaced
    */
  public void setObjectContext(ThreadState threadState)
    throws RemoteException
  {
    // The three thread-state fields are saved before the swap and restored in the finally block,
    // even if setSessionContext throws.
    ContextContainer oldCtx=threadState.contextContainer;
    ApplicationServerTransaction oldTS=threadState.transaction;
    User oldUser=threadState.user;
    // A counter rather than a flag, so nested setups keep it nonzero until the outermost one
    // returns.
    synchronized (ApplicationServer.class)
    {
      ApplicationServer.contextSetupDepth++;
    }
    try
    {
      threadState.contextContainer=home;
      threadState.transaction=null;
      // Running as contextSetupUser is what getUserTransaction() checks to detect this phase.
      threadState.user=ApplicationServer.contextSetupUser;

      object.setSessionContext((SessionContext)this);
    }finally
    {
      synchronized (ApplicationServer.class)
      {
        ApplicationServer.contextSetupDepth--;
      }
      threadState.user=oldUser;
      threadState.transaction=oldTS;
      threadState.contextContainer=oldCtx;
    }
  } // end of setContext


} // end of StatefulSessionContext
