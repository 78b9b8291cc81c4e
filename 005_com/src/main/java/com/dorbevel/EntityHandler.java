/*
 * Re-finds an entity's remote object by looking up its home and calling a matching
 * findByPrimaryKey with the stored key. hashCode comes from the key alone, with no remote call.
 */
package com.dorbevel;

import com.dorbevel.server.rmi.DorbevelRemote;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.ejb.EJBHome;

public class EntityHandler extends EJBHomeHandler
{
  protected Object primaryKey;

  public EntityHandler(RMIConnection connection, String bindName, Object primaryKey)
  {
    super(connection, bindName);
    this.primaryKey = primaryKey;
  }

  protected DorbevelRemote findRemote()
    throws Throwable
  {
    EJBHome home = (EJBHome) super.findRemote();

    if (home == null)
      return null;

    try
    {
      Method[] methods = home.getClass().getMethods();
      for (int i = 0; i < methods.length; i++)
      {
        // A finder matches if its single parameter type, after boxing, accepts the key's class, so
        // findByPrimaryKey(int) matches an Integer key.
        if ((methods[i].getName().equals("findByPrimaryKey")) &&
            (methods[i].getParameterTypes().length == 1) &&
            (MethodSignatures.toWrapperClass(methods[i].getParameterTypes()[0]).isAssignableFrom(MethodSignatures.toWrapperClass(primaryKey.getClass()))))
        {
          return (DorbevelRemote) methods[i].invoke(home, new Object[] { primaryKey });
        }
      }
    }
    catch (IllegalAccessException e)
    {
      throw new javax.ejb.EJBException("Invalid EJBHome");
    }
    catch (InvocationTargetException e)
    {
      // Unwraps so the finder's own exception reaches the caller.
      throw e.getTargetException();
    }

    // No public single-argument finder accepted the key.
    throw new javax.ejb.EJBException("Invalid EJBHome");
  }

  public int hashCode()
  {
    return (primaryKey == null ? 0 : primaryKey.hashCode());
  }
}
