/*
 * Acts as the home for the thing-managing stateless session component. The constructor builds one
 * wrapper bound to this home, and every create() call returns that same wrapper rather than a new
 * object. Before returning it, create() fills the wrapper class's static callerRole once and
 * rejects users the role set does not imply. createInstance and callCreate supply a new bean and
 * run its ejbCreate.
 */
import ants.move.ejb.ThingManager;
import ants.move.ejb.ThingManagerBean;
import ants.move.ejb.ThingManagerHome;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.StatelessSessionEJBHome;
import com.dorbevel.server.ejb.StatelessSessionEJBObject;
import com.dorbevel.server.rmi.OrionRemoteException;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;

public class ThingManagerHome_StatelessSessionHomeWrapper10 extends StatelessSessionEJBHome implements ThingManagerHome 
{
  /**
   * Assigned once in the constructor and never replaced, so all clients of this home share one
   * wrapper; bean instances are borrowed per call inside the wrapper, not held here.
   */
  private ThingManager_StatelessSessionBeanWrapper9 singletonInstance;


  public ThingManagerHome_StatelessSessionHomeWrapper10() throws java.rmi.RemoteException 
  {
    singletonInstance = new ThingManager_StatelessSessionBeanWrapper9(this);
  }

  /**
   * The cast means a SessionBean of any other class fails with ClassCastException before ejbCreate
   * runs.
   */
  public void callCreate(final SessionBean x) throws Throwable 
  {
    ((ThingManagerBean)x).ejbCreate();
  }

  public synchronized ThingManager create() throws RemoteException,
      CreateException 
  {
    Exception e = null;
    ThingManager_StatelessSessionBeanWrapper9 resultBean = null;
    ThreadState state = ThreadState.getCurrentState();

    // The role set lives in a static field of the wrapper class, so once filled here or elsewhere
    // it is reused by every later call.
    if (ThingManager_StatelessSessionBeanWrapper9.callerRole == null) {
      ThingManager_StatelessSessionBeanWrapper9.callerRole = getCallers(new String[] { "<<default>>" });
    }

    // Access passes when the role set grants everyone or implies the current user; otherwise the
    // thrown message starts with that user's name.
    if (!ThingManager_StatelessSessionBeanWrapper9.callerRole.impliesAll() && !ThingManager_StatelessSessionBeanWrapper9.callerRole.impliesUser(state.getUser(), null)) {
      throw new OrionRemoteException(
          new StringBuffer()
              .append(state.getUser().getName())
              .append(" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).")
              .toString());
    }

    ApplicationServerTransaction tx = null;
    ContextContainer oldContainer = state.contextContainer;
    // The thread's container points at this home only while the wrapper is fetched; the finally
    // block restores the caller's container even if that step throws.
    state.contextContainer = this;

    try {
      tx = state.transaction;

      resultBean = (ThingManager_StatelessSessionBeanWrapper9) singletonInstance;
    } finally {
      state.contextContainer = oldContainer;
    }

    if (e != null) {
      if (e instanceof RemoteException)
        throw (RemoteException) e;
      else if (e instanceof CreateException)
        throw (CreateException) e;
      else if (e instanceof RuntimeException)
        throw (RuntimeException) e;
      else
        throw (Error) (Object) e;
    }

    return resultBean;
  }

  // create context instance
  public SessionBean createInstance() 
  {
    return new ThingManagerBean();
  }
  
  public StatelessSessionEJBObject getSingletonInstance() 
  {
    return singletonInstance;
  }
}
