/*
 * Gives an entity bean its EJB object and home views by casting or unwrapping the wrapper and home
 * held in the inherited context. Views that need the entity's identity throw IllegalStateException
 * while wrapper is still null. The message names setEntityContext or ejbCreate, depending on which
 * phase AbstractEJBHome reports.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.EntityEJBHome;
import com.dorbevel.server.ejb.DorbevelEntityContext;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;

/**
 * The implementation for an Entity EJB2.0 context object
 * with support for local interface.
 */
public class EntityBeanContext extends DorbevelEntityContext
{
  /**
   * Return a remote EJBObject view
   */
  public EJBObject getEJBObject()
  {
    if (this.wrapper == null)
    {
        throw new IllegalStateException("Can not call getEJBObject() inside " + (AbstractEJBHome.isInSetContextMethod() ? "setEntityContext" : "ejbCreate") + "(...) methods, the entity does not have an identity yet, see the EJB 2.0 specification chapter 10.5.4");
    }
    // The wrapper serves directly as the local object, but it supplies the remote view separately,
    // and null here means the bean has no remote interface.
    EJBObject ejbObject = this.wrapper.getWrappedEJBObject();
    if( ejbObject  == null)
    {
      throw new IllegalStateException("This EJB does not provide a remote interface view");
    }
    else
    {
      return( ejbObject );
    }
  }

  public EJBLocalObject getEJBLocalObject()
  {
    if (this.wrapper == null)
      throw new IllegalStateException("Can not call getEJBLocalObject() inside " + (AbstractEJBHome.isInSetContextMethod() ? "setEntityContext" : "ejbCreate") + "(...) methods, the entity does not have an identity yet, see the EJB 2.0 specification chapter 10.5.4");
    return ((EJBLocalObject)this.wrapper);
  }

  public EJBLocalHome getEJBLocalHome()
  {
    // The home object itself serves as the local home view.
    return ((EJBLocalHome)this.home);
  }

  public EJBHome getEJBHome()
  {
    // The remote home is supplied by the home object and is null when the bean has none.
    EJBHome h = this.home.__getRemoteHome();
    if( h == null)
    {
      throw new IllegalStateException("This EJB does not provide a remote interface view");
    }
    else
    {
      return( h );
    }
  }

  public EntityBeanContext (EntityEJBHome home, EntityBean bean) {
    super(home, bean);
  }
}
