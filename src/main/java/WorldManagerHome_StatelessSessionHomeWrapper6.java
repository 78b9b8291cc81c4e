/*
 * Acts as the home for the stateless WorldManager session bean. After a cached role check, create
 * returns one shared wrapper built with this home instead of a new object per call. createInstance
 * supplies fresh WorldManagerBean objects and callCreate runs their ejbCreate.
 */
import ants.move.ejb.WorldManager;
import ants.move.ejb.WorldManagerBean;
import ants.move.ejb.WorldManagerHome;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.StatelessSessionEJBHome;
import com.dorbevel.server.ejb.StatelessSessionEJBObject;
import com.dorbevel.server.rmi.OrionRemoteException;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;

public class WorldManagerHome_StatelessSessionHomeWrapper6
  extends StatelessSessionEJBHome
  implements WorldManagerHome
{
  /**
   * Built once when the home is constructed; create and getSingletonInstance both hand out this
   * same object, so every client shares one wrapper.
   */
  private WorldManager_StatelessSessionBeanWrapper5 singletonInstance = new WorldManager_StatelessSessionBeanWrapper5(this);
  
  public WorldManagerHome_StatelessSessionHomeWrapper6()
    throws RemoteException
  {}
  
  public void callCreate(SessionBean bean)
    throws Throwable
  {
    ((WorldManagerBean)bean).ejbCreate();
  }
  
  /**
   * Synchronized on the home, so concurrent create calls run one at a time; after the permission
   * check the only work is reading the shared wrapper.
   */
  public synchronized WorldManager create()
    throws RemoteException, CreateException
  {
    ThreadState currentState = ThreadState.getCurrentState();
    if (WorldManager_StatelessSessionBeanWrapper5.__ROLE81 == null) {
      // The permitted caller set is resolved on first use and kept in a static field of the
      // wrapper class.
      WorldManager_StatelessSessionBeanWrapper5.__ROLE81 = getCallers(new String[] { "<<default>>" });
    }
    int allowed = 1;
    if (allowed != 0) {
      allowed = (WorldManager_StatelessSessionBeanWrapper5.__ROLE81.impliesAll()) || (WorldManager_StatelessSessionBeanWrapper5.__ROLE81.impliesUser(currentState.getUser(), null)) ? 1 : 0;
    }
    if (allowed == 0) {
      throw new OrionRemoteException(currentState.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    }
    Object failure = null;
    WorldManager_StatelessSessionBeanWrapper5 instance;
    ContextContainer previousContainer = currentState.contextContainer;
    currentState.contextContainer = this;
    try
    {
      ApplicationServerTransaction transaction = currentState.transaction;
      instance = this.singletonInstance;
    }
    finally
    {
      currentState.contextContainer = previousContainer;
    }
    if (failure != null)
    {
      if ((failure instanceof RemoteException)) {
        throw ((RemoteException)failure);
      }
      if ((failure instanceof CreateException)) {
        throw ((CreateException)failure);
      }
      if ((failure instanceof RuntimeException)) {
        throw ((RuntimeException)failure);
      }
      throw ((Error)failure);
    }
    return instance;
  }
  
  public SessionBean createInstance()
  {
    return new WorldManagerBean();
  }
  
  public StatelessSessionEJBObject getSingletonInstance()
  {
    return this.singletonInstance;
  }
}
