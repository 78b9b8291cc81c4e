/*
 * Reconnecting remote handle for one entity: it looks up the home by name through RemoteLookupRef,
 * then reflectively calls a single-argument findByPrimaryKey on that home with the stored key.
 */
package com.dorbevel;

import com.dorbevel.server.rmi.DorbevelRemote;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;

public class PrimaryKeyRemoteRef extends RemoteLookupRef
{
  protected Object primaryKey;

  public PrimaryKeyRemoteRef(ClientConnection con, String name, Object key)
  {
    super(con,name);
    this.primaryKey = key;
  }

  /**
   * Hashes by the key alone, giving 0 for a null key.
   */
  public int hashCode()
  {
    if (primaryKey == null)
      return 0;
    else
      return primaryKey.hashCode();
  }

  /**
   * Scans the home's public methods for findByPrimaryKey with one parameter whose wrapper type can
   * hold the key's wrapper class; the first match in getMethods order is used. No match, or an
   * access failure, raises EJBException. An exception thrown by the finder itself is rethrown
   * unwrapped.
   */
  protected DorbevelRemote lookupRemote() throws Throwable
  {
    EJBHome home = (EJBHome) super.lookupRemote();
    if (home == null)
      return null;

    try
    {
      Method[] methods = home.getClass().getMethods();
      for (int c = 0; c < methods.length; c++)
      {
        if (methods[c].getName().equals("findByPrimaryKey")
            && methods[c].getParameterTypes().length == 1
            && TypeHelper.primitiveToWrapper(
                methods[c].getParameterTypes()[0]).isAssignableFrom(
                TypeHelper.primitiveToWrapper(primaryKey.getClass())))
        {
          return (DorbevelRemote) methods[c].invoke(home, new Object[] {primaryKey});
        }
      }
      throw new EJBException("Invalid EJBHome");
    }
    catch (IllegalAccessException e)
    {
      throw new EJBException("Invalid EJBHome");
    }
    catch (InvocationTargetException e)
    {
      throw e.getTargetException();
    }

  }
}
