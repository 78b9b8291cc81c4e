/*
 * Provides the home for the stateless ToolManager: one remote wrapper is built when the home is
 * constructed, and every permitted create call hands out that same object. Bean instances come
 * from createInstance and are initialised through callCreate. create checks the caller's role,
 * cached statically on the wrapper class, and swaps the thread's context container only around
 * picking the shared wrapper.
 */
import ants.move.ejb.ToolManager;
import ants.move.ejb.ToolManagerBean;
import ants.move.ejb.ToolManagerHome;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.StatelessSessionEJBHome;
import com.dorbevel.server.ejb.StatelessSessionEJBObject;
import com.dorbevel.server.rmi.OrionRemoteException;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;

public class ToolManagerHome_StatelessSessionHomeWrapper12 extends StatelessSessionEJBHome
  implements ToolManagerHome
{
  /**
   * The one remote object shared by all clients, built with this home in the constructor and not
   * reassigned here.
   */
  private ToolManager_StatelessSessionBeanWrapper11 singletonInstance = null;
  
  public ToolManagerHome_StatelessSessionHomeWrapper12() throws RemoteException
  {
    this.singletonInstance = new ToolManager_StatelessSessionBeanWrapper11(this);
  }
  
  /**
   * Runs ejbCreate on a bean instance; the cast requires a ToolManagerBean.
   */
  public void callCreate(SessionBean sessionBean) throws Throwable
  {
    ((ToolManagerBean)sessionBean).ejbCreate();
  }
  
  /**
   * Synchronized on the home, so create calls run one at a time.
   */
  public synchronized ToolManager create()
    throws RemoteException, CreateException
  {
    Object o = null;
    
    ThreadState threadState = ThreadState.getCurrentState();
    
    // Role lookup is done once and cached in a static field of the wrapper class.
    if (ToolManager_StatelessSessionBeanWrapper11.role == null)
    {
      String[] methodRoles = { "<<default>>" };
      ToolManager_StatelessSessionBeanWrapper11.role = 
        getCallers(methodRoles);
    }
    
    if (!ToolManager_StatelessSessionBeanWrapper11.role.impliesAll())
    {
      if (!ToolManager_StatelessSessionBeanWrapper11.role.impliesUser(threadState.getUser(), null))
      {
        
        throw new OrionRemoteException(new StringBuffer().append(threadState.getUser().getName())
          .append(" is not allowed to")
          .append(" call this EJB method, check your security settings")
          .append(" (method-permission in ejb-jar.xml and security-role-mapping")
          .append(" in orion-application.xml).").toString());
      }
    }
    
    ContextContainer oldContextContainer = threadState.contextContainer;
    threadState.contextContainer = this;
    
    ToolManager_StatelessSessionBeanWrapper11 bean;
    try
    {
      ApplicationServerTransaction currentTransaction = threadState.transaction;                
      
      // stateless beans share one remote object
      bean = this.singletonInstance;
    }
    finally
    {
      threadState.contextContainer = oldContextContainer;
    }
    if (o != null)
    {
      if ((o instanceof RemoteException)) {
        throw ((RemoteException)o);
      }
      if ((o instanceof CreateException)) {
        throw ((CreateException)o);
      }
      if ((o instanceof RuntimeException)) {
        throw ((RuntimeException)o);
      }
      throw ((Error)o);
    }
    
    return bean;
  }
  
  public SessionBean createInstance()
  {
    return new ToolManagerBean();
  }
  
  /**
   * Returns the same object that create hands out.
   */
  public StatelessSessionEJBObject getSingletonInstance()
  {
    return this.singletonInstance;
  }
}
