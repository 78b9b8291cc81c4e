/*
 * Session context for stateful beans reached through a local view. The local object and local home
 * are the inherited wrapper and home, cast to their local types. The remote object and home are
 * taken from them, and their absence raises IllegalStateException. Either object accessor also
 * raises it before a wrapper is assigned.
 */
package com.dorbevel.server.ejb;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;

public class LocalStatefulSessionContext
  extends StatefulSessionContext
{
  
  public EJBLocalObject getEJBLocalObject()
  {
    if (wrapper == null)
      throw new IllegalStateException("Can not call getEJBLocalObject() in setSessionContext(...), the object is not associated with an instance, see chapter 7.6.1 of the EJB 2.0 specification");
      
    return (EJBLocalObject) wrapper;
  }
  
  public EJBLocalHome getEJBLocalHome()
  {
    return (EJBLocalHome) home;
  }
  
  public EJBObject getEJBObject()
    throws IllegalStateException
  {
    if (wrapper == null)
      throw new IllegalStateException("Can not call getEJBObject() in setSessionContext(...), the object is not associated with an instance, see chapter 7.6.1 of the EJB 2.0 specification");
    
    // The local wrapper may carry a remote object; null means the bean offers no remote view.
    EJBObject o = wrapper.getWrappedObject();
    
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
