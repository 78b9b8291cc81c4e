/*
 * Acts as the home for the place-managing stateless session component. The constructor builds one
 * wrapper bound to this home, and every create() call returns that same wrapper rather than a new
 * object. Before returning it, create() fills the wrapper class's static __ROLE86 once and rejects
 * users the role set does not imply. createInstance and callCreate supply a new bean and run its
 * ejbCreate.
 */
import ants.move.ejb.PlaceManager;
import ants.move.ejb.PlaceManagerBean;
import ants.move.ejb.PlaceManagerHome;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.StatelessSessionEJBHome;
import com.dorbevel.server.ejb.StatelessSessionEJBObject;
import com.dorbevel.server.rmi.OrionRemoteException;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;

public class PlaceManagerHome_StatelessSessionHomeWrapper8 extends StatelessSessionEJBHome implements PlaceManagerHome 
{
  /**
   * Assigned once in the constructor and never replaced, so all clients of this home share one
   * wrapper; bean instances are borrowed per call inside the wrapper, not held here.
   */
  private PlaceManager_StatelessSessionBeanWrapper7 singletonInstance;


  public PlaceManagerHome_StatelessSessionHomeWrapper8() throws java.rmi.RemoteException 
  {
    singletonInstance = new PlaceManager_StatelessSessionBeanWrapper7(this);
  }

  /**
   * The cast means a SessionBean of any other class fails with ClassCastException before ejbCreate
   * runs.
   */
  public void callCreate(final SessionBean x) throws Throwable 
  {
    ((PlaceManagerBean)x).ejbCreate();
  }

  public synchronized PlaceManager create() throws RemoteException,
      CreateException 
  {
    Exception e = null;
    PlaceManager_StatelessSessionBeanWrapper7 resultBean = null;
    ThreadState state = ThreadState.getCurrentState();

    // Whichever runs first, this method or a wrapper business method, fills the shared role set
    // from the default caller list; later calls reuse it.
    if (PlaceManager_StatelessSessionBeanWrapper7.__ROLE86 == null) {
      PlaceManager_StatelessSessionBeanWrapper7.__ROLE86 = getCallers(new String[] { "<<default>>" });
    }

    // Access passes when the role set grants everyone or implies the current user; otherwise the
    // thrown message starts with that user's name.
    if (!PlaceManager_StatelessSessionBeanWrapper7.__ROLE86.impliesAll() && !PlaceManager_StatelessSessionBeanWrapper7.__ROLE86.impliesUser(state.getUser(), null)) {
      throw new OrionRemoteException(
          new StringBuffer()
              .append(state.getUser().getName())
              .append(" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).")
              .toString());
    }

    ApplicationServerTransaction tx = null;
    // The thread's container points at this home only while the wrapper is fetched; the finally
    // block restores the caller's container even if that step throws.
    ContextContainer oldContainer = state.contextContainer;
    state.contextContainer = this;

    try {
      tx = state.transaction;

      resultBean = (PlaceManager_StatelessSessionBeanWrapper7) singletonInstance;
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
    return new PlaceManagerBean();
  }
  
  public StatelessSessionEJBObject getSingletonInstance() 
  {
    return singletonInstance;
  }
}
