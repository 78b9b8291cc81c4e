/*
 * Entity home for the local view: it reports itself as local and wraps each new bean instance in
 * an EntityBeanContext. Its remove converts the superclass's RemoteException into an unchecked
 * EJBException, because EJBLocalHome.remove cannot declare RemoteException.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.EntityBeanContext;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalHome;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

public abstract class LocalEntityEJBHome
  extends EntityEJBHome
  implements EJBLocalHome
{
  public void remove(Handle h)
    throws RemoveException
  {
    try
    {
      super.remove(h);
    }
    catch (RemoteException e)
    {
      throw new EJBException("Remote error",e);
    }
  }
  
  public boolean __isLocal()
  {
    return true;
  }
  
  protected DorbevelEntityContext createContext()
  {
    // createInstance supplies the bean that the new context wraps.
    return new EntityBeanContext(this,createInstance());
  }

  public LocalEntityEJBHome() throws RemoteException
  {
  }
}
