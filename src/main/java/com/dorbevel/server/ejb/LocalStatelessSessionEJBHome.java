/*
 * Stateless session home for the local view; it reports itself as local and creates a
 * LocalStatelessSessionContext for each of its beans.
 */
package com.dorbevel.server.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBLocalHome;

public abstract class LocalStatelessSessionEJBHome
  extends StatelessSessionEJBHome
  implements EJBLocalHome
{
  public boolean __isLocal()
  {
    return true;
  }
  
  protected StatelessSessionContext createContext()
  {
    return new LocalStatelessSessionContext();
  }

  public LocalStatelessSessionEJBHome() throws RemoteException
  {
  }
}
