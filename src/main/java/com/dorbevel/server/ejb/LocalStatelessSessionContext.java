/*
 * Stateless session context for the local view. The local and remote object accessors both refuse
 * while the inherited object field is null. Otherwise they return objects taken from the home's
 * singleton instance rather than from this context. The remote home and remote object are
 * optional, and a missing one raises IllegalStateException.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ThreadState;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;

public class LocalStatelessSessionContext
  extends StatelessSessionContext
{
  public EJBLocalObject getEJBLocalObject()
  {
    if (object == null)
    {
      // A nonzero initializationState combined with the system user on the current thread is
      // reported as a call from setSessionContext. Any other case is reported as a call from
      // ejbCreate. getEJBObject uses the same test.
      if (ApplicationServer.initializationState != 0 && ThreadState.getCurrentState().user == ApplicationServer.systemUser)
      
        throw new IllegalStateException("Can not call getEJBLocalObject() in setSessionContext(...), the object is not associated with an instance, see chapter 7.6.1 of the EJB 2.0 specification");
      else
        throw new IllegalStateException("Can not call getEJBLocalObject() in ejbCreate(...), the object is not associated with an instance, see chapter 7.6.1 of the EJB 2.0 specification");
    }  
    
    // The object returned depends only on the home, so every context of the same home hands out
    // what getSingletonInstance returns.
    return (EJBLocalObject) home.getSingletonInstance();
  }
  
  public EJBLocalHome getEJBLocalHome()
  {
    return (EJBLocalHome) home;
  }
  
  public EJBObject getEJBObject()
    throws IllegalStateException
  {
    if (object == null)
    {
      if (ApplicationServer.initializationState != 0 && ThreadState.getCurrentState().user == ApplicationServer.systemUser)
      
        throw new IllegalStateException("Can not call getEJBObject() in setSessionContext(...), the object is not associated with an instance, see chapter 7.6.1 of the EJB 2.0 specification");
      else
        throw new IllegalStateException("Can not call getEJBObject() in ejbCreate(...), the object is not associated with an instance, see chapter 7.6.1 of the EJB 2.0 specification");
    }  
    
    // The singleton's wrapped EJB object is null when the bean has no remote interface.
    EJBObject o = home.getSingletonInstance().getWrappedEJBObject();
    
    if (o == null)
      throw new IllegalStateException("This EJB does not provide a remote interface view");
    
    return o;
  }
  
  public EJBHome getEJBHome()
  {
    EJBHome h = home.__getRemoteHome();
    
    if (h == null)
      throw new IllegalStateException("This EJB does not provide a remote interface view");
    
    return h;
  }
}
