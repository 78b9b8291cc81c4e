/*
 * Stateful session home for the local view; it reports itself as local and hands out
 * LocalStatefulSessionContext instances.
 */
package com.dorbevel.server.ejb;

import javax.ejb.EJBLocalHome;

public abstract class LocalStatefulSessionEJBHome
  extends StatefulSessionEJBHome
  implements EJBLocalHome
{
  public boolean __isLocal()
  {
    return true;
  }
  
  protected StatefulSessionContext createContext()
  {
    return new LocalStatefulSessionContext();
  }
}
