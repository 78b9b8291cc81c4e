/*
 * Home handler that resolves its target as an EJB home, then returns the remote object made by
 * that home's no-argument create method.
 */
package com.dorbevel;

import com.dorbevel.server.rmi.DorbevelRemote;

import java.lang.reflect.InvocationTargetException;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;

public class EjbHomeProxy
  extends EJBHomeHandler
{
  public EjbHomeProxy (RMIConnection cx, String name) 
  {
    super (cx, name);
  }

  protected DorbevelRemote resolveRemote ()
    throws Throwable
  {
    EJBHome home = (EJBHome) super.resolveRemote ();

    // With no home, create is not attempted and null is returned.
    if (home == null) 
    {
      return null;
    }
    
    try
    {
      return (DorbevelRemote) home.getClass().getMethod("create", MethodSignatures.EMPTY_CLASS_ARRAY ).invoke( home );
    }
    catch (NoSuchMethodException e)
    {
      //bad EJBHome
      throw new EJBException( "Invalid EJBHome" );
    }
    catch (IllegalAccessException e)
    {
      //bad EJBHome
      throw new EJBException( "Invalid EJBHome" );
    }
    catch (InvocationTargetException e)
    {
      // Rethrows the exception that create itself threw, not the reflection wrapper.
      throw e.getTargetException();
    }
    
  }
}
