/*
 * Gives a serializable handle from which a client can get back to a stateless session object by
 * its JNDI binding path. getEJBObject returns the object passed to the constructor while it is
 * still held. Otherwise, as after deserialization, it looks the home up by path, calls the home's
 * no-argument create method by reflection and caches the result. Lookup and reflection failures
 * are turned into OrionRemoteException.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.ReflectionCodeUtils;
import com.dorbevel.server.rmi.OrionRemoteException;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class StatelessSessionHandle implements Handle, Serializable
{
  public String bindingPath;
  /**
   * Transient, so it is null after the handle is deserialized, and the next getEJBObject call
   * recreates it.
   */
  private transient EJBObject cachedEJBObject;
  private boolean local;

  public EJBObject getEJBObject() throws RemoteException
  {
    if (cachedEJBObject != null)
      return cachedEJBObject;
    try
    {
      EJBHome home = (EJBHome) new InitialContext().lookup(bindingPath);
      // Reflection is needed because EJBHome itself declares no create method. getMethod finds
      // only public methods, so the concrete home class must expose a public no-argument create.
      cachedEJBObject = (EJBObject)home.getClass().getMethod( "create", ReflectionCodeUtils.EMPTY_CLASSES ).invoke(home);
      return cachedEJBObject;
    }
    catch(NameNotFoundException e)
    {
      throw new OrionRemoteException( "The EJBHome could not be found at location '" + bindingPath + "\'");
    }
    catch(NamingException e)
    {
      throw new OrionRemoteException( "Error looking up EJBHome at location '" + bindingPath + '\'', e);
    }
    catch(ClassCastException e)
    {
      // Reached when the object bound at the path is not an EJBHome, or when create returns
      // something that is not an EJBObject.
      throw new OrionRemoteException( "Invalid JNDI path");
    }
    catch (NoSuchMethodException e)
    {
      throw new OrionRemoteException( "Invalid stateless EJBHome, no valid create method");
    }
    catch (IllegalAccessException e)
    {
      throw new OrionRemoteException( "Invalid stateless EJBHome, no valid create method");
    }
    catch (InvocationTargetException e)
    {
      // Unwraps the exception thrown inside create, so the caller sees the bean's own failure as
      // the cause.
      throw new OrionRemoteException( "Error creating stateless instance: " + e.getTargetException(), e.getTargetException());
    }
  }

  public String toString()
  {
    return "[Stateless Session handle " + bindingPath + ']';
  }

  public boolean isLocal()
  {
    return local;
  }

  public StatelessSessionHandle(String bindingPath, EJBObject ejbObject, boolean local)
  {
    this.bindingPath = bindingPath;
    cachedEJBObject = ejbObject;
    this.local = local;
  }
}
