/*
 * Acts as the home for the stateless UserManager session bean. The constructor builds one
 * UserManager_StatelessSessionBeanWrapper13, and each create call hands back that same wrapper
 * after a role check and a swap of the thread's context container. Bean instances come from
 * createInstance, and callCreate runs ejbCreate on them.
 */
import ants.move.ejb.UserManager;
import ants.move.ejb.UserManagerBean;
import ants.move.ejb.UserManagerHome;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.StatelessSessionEJBHome;
import com.dorbevel.server.ejb.StatelessSessionEJBObject;
import com.dorbevel.server.rmi.OrionRemoteException;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;

public class UserManagerHome_StatelessSessionHomeWrapper14 extends StatelessSessionEJBHome
  implements UserManagerHome
{
  /**
   * Shared by all callers; create and getSingletonInstance both return this object.
   */
  private UserManager_StatelessSessionBeanWrapper13 singletonInstance;

  public UserManagerHome_StatelessSessionHomeWrapper14()
    throws RemoteException
  {
    this.singletonInstance = new UserManager_StatelessSessionBeanWrapper13(this);
  }

  public void callCreate(SessionBean __bean) throws Throwable {
    UserManagerBean __subclass = (UserManagerBean)__bean;
    __subclass.ejbCreate();
  }

  /**
   * Synchronized on this home, so concurrent create calls run one at a time. The role set is
   * cached in a static field of the wrapper class on first use.
   */
  public synchronized UserManager create()
    throws RemoteException, CreateException
  {
    ThreadState __ts = ThreadState.getCurrentState();

    if (UserManager_StatelessSessionBeanWrapper13.__ROLE103 == null)
    {
      UserManager_StatelessSessionBeanWrapper13.__ROLE103 = ((AbstractEJBHome)this).getCallers(new String[] { "<<default>>" });
    }

    if ((!UserManager_StatelessSessionBeanWrapper13.__ROLE103.impliesAll()) && (!UserManager_StatelessSessionBeanWrapper13.__ROLE103.impliesUser(__ts.getUser(), null)))
    {
      throw new OrionRemoteException(__ts.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    }
    Object __loopException = null;
    Object __returnValue = null;

    // The caller's container is restored in the finally. __returnValue stays null, so none of the
    // throws below is reached and create returns the singleton.
    ContextContainer __cc = __ts.contextContainer;
    __ts.contextContainer = this;

    try
    {
      ApplicationServerTransaction __ontx = __ts.transaction;
    }
    finally
    {
      __ts.contextContainer = __cc;
    }

    if (__returnValue != null)
    {
      if ((__returnValue instanceof RemoteException)) {
        throw ((RemoteException)__returnValue);
      }

      if ((__returnValue instanceof CreateException)) {
        throw ((CreateException)__returnValue);
      }

      if ((__returnValue instanceof RuntimeException)) {
        throw ((RuntimeException)__returnValue);
      }

      throw ((Error)__returnValue);
    }

    return this.singletonInstance;
  }

  public SessionBean createInstance()
  {
    return new UserManagerBean();
  }

  public StatelessSessionEJBObject getSingletonInstance()
  {
    return this.singletonInstance;
  }
}
