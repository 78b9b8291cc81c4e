/*
 * Remote binding for an EJB home. After the parent looks up the home under the JNDI name,
 * lookupRemote calls the home's no-argument create method by reflection and returns the created
 * bean as the remote target.
 */
package com.dorbevel;

import com.dorbevel.server.rmi.DorbevelRemote;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;

public class HomeRemoteObject extends RemoteBinding
{
  protected DorbevelRemote lookupRemote()
    throws Throwable
  {
    EJBHome home = (EJBHome)super.lookupRemote();

    if (home == null) return null;
    try
    {
      // Reflection is needed because create is declared on each bean's own home interface, not on
      // EJBHome.
      Method m = home.getClass().getMethod("create", ReflectionCodeUtils.EMPTY_CLASSES);

      return (DorbevelRemote)m.invoke(home);
    }
    catch (NoSuchMethodException ex) {
      throw new EJBException("Invalid EJBHome");
    } catch (IllegalAccessException ex) {
      throw new EJBException("Invalid EJBHome");
    } catch (InvocationTargetException ex) {
      // Unwrapping the target exception lets the caller see the create method's own failure
      // instead of the reflection wrapper.
      throw ex.getTargetException();
    }
  }

  public HomeRemoteObject(RmiConnection connection, String jndiName) {
    super(connection, jndiName);
  }
}
