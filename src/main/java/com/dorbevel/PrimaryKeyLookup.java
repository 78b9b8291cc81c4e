/*
 * Binds a remote reference to one entity by primary key, reusing the base class's lookup to reach
 * the home first; hashCode comes from the key alone.
 */
package com.dorbevel;

import com.dorbevel.server.rmi.DorbevelRemote;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;

public class PrimaryKeyLookup extends RemoteBinding
{
  protected Object primaryKey;

  // Looks up the home and calls its findByPrimaryKey method with the stored key.
  protected DorbevelRemote lookupRemote()
    throws Throwable
  {
    EJBHome home = (EJBHome)super.lookupRemote();
    if (home == null) {
      return null;
    }

    try
    {
      Method[] methods = home.getClass().getMethods();
      for (int i = 0; i < methods.length; i++) {
        // Both types pass through ReflectionCodeUtils.wrapperArrayOf before the assignability
        // check, and the first match in getMethods order is invoked; a null key throws
        // NullPointerException here.
        if ((methods[i].getName().equals("findByPrimaryKey")) && (methods[i].getParameterTypes().length == 1) && (ReflectionCodeUtils.wrapperArrayOf(methods[i].getParameterTypes()[0]).isAssignableFrom(ReflectionCodeUtils.wrapperArrayOf(this.primaryKey.getClass()))))
        {
          return (DorbevelRemote)methods[i].invoke(home, new Object[] { this.primaryKey });
        }
      }

      // A home with no fitting finder gives an EJBException.
      throw new EJBException("Invalid EJBHome");
    } catch (IllegalAccessException e) {
      throw new EJBException("Invalid EJBHome");
    } catch (InvocationTargetException e) {
      // The finder's own exception is unwrapped and thrown as is.
      throw e.getTargetException();
    }
  }

  public int hashCode()
  {
    int i = 0;
    if (this.primaryKey != null)
      i = this.primaryKey.hashCode();
    return i;
  }

  public PrimaryKeyLookup(RmiConnection connection, String jndiName, Object primaryKey) {
    super(connection, jndiName);
    this.primaryKey = primaryKey;
  }
}
