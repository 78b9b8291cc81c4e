package com.dorbevel.server.ejb;

import com.dorbevel.ServerApplication;
import com.dorbevel.FlatContext;
import com.dorbevel.LazyEJBHome;
import com.dorbevel.server.rmi.OrionRemoteException;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 *  EntityHandle is a handle to an entity ejbObject.
 */
public class EntityHandle implements Handle, java.io.Serializable
{
  /**
   * Serialized handles stay readable only while this value is unchanged.
   */
  public static final long serialVersionUID = 3586458424780631535L;

  public Object key;

  public String homePath;

  public boolean local;

  /**
   * Not serialized, so a deserialized handle starts with null here and resolves the object from
   * homePath and key.
   */
  public transient EJBObject ejbObject;

  public EJBObject getEJBObject()
    throws RemoteException
  {
    return resolveEJBObject(false, null);
  }

  /**
   *  Resolves the entity this handle refers to.
   * 
   *  @param useRMI
   *         Use a dedicated RMI connection for a remote lookup.
   *  @param serverUrl
   *            Only used if useRMI is true - in that case it is the provider URL.
   * @throws RemoteException if a remote entity fails to be retrieved.
   */
  public EJBObject resolveEJBObject(boolean useRMI, String serverUrl)
    throws RemoteException
  {
    // A cached object is returned as it is, and useRMI and serverUrl are then ignored.
    if (ejbObject != null)
      return ejbObject;

    try
    {
      if (local)
      {
        // The local lookup starts from the root of the default InitialContext, which is named by
        // an empty CompositeName.
        ejbObject = (EJBObject)lookupLocalEJBObject(this.homePath, key,
          (Context)new InitialContext().lookup(new CompositeName()));
      } else
      {
        Context initialContext = createInitialContext(useRMI, serverUrl);

        ejbObject = lookupEJBObject(this.homePath, key, initialContext);
      }

      return ejbObject;
    } catch (NamingException e)
    {
      throw new OrionRemoteException("Error creating InitialContext: "
        + e.getMessage(), e);
    }
  }

  /**
   * Creates the default InitialContext, or one using the RMI context factory
   * with the given provider URL.
   * 
   * @param useRMI whether to use the RMI context factory
   * @param serverUrl the provider URL, used if useRMI is true
   * @return the initial context
   * @throws NamingException if the context cannot be created
   */
  public Context createInitialContext(boolean useRMI, String serverUrl) throws NamingException
  {
    Context initialContext;
    if (!useRMI)
    {
      initialContext = new InitialContext();
    } else
    {
      // A Hashtable rejects null values, so useRMI with a null serverUrl throws
      // NullPointerException.
      java.util.Hashtable jndiProperties = new Hashtable();
      jndiProperties.put(Context.INITIAL_CONTEXT_FACTORY,
        "com.dorbevel.server.rmi.RMIInitialContextFactory");
      jndiProperties.put(Context.PROVIDER_URL, serverUrl);
      jndiProperties.put("dedicated.connection", Boolean.TRUE);
      initialContext = new InitialContext(jndiProperties);
    }
    return initialContext;
  }

  /**
   *  Looks up a local entity.
   * @param path path to the entity
   * @param key primary key of the entity
   * @param initialContext initial context.
   * @return local entity
   * @throws RemoteException in case entity is not found.
   */
  public static EJBLocalObject lookupLocalEJBObject(String path, Object key, Context initialContext)
    throws RemoteException
  {

    if (path == null)
      throw new NullPointerException("path was null");

    ServerApplication app;

    try
    {
      // Only a FlatContext knows its owning application, so any other context type is reported as
      // a RemoteException.
      app = ((FlatContext)initialContext).getOwner();
    } catch (ClassCastException e)
    {
      throw new RemoteException(
          "Not in an application context, unable to find entity '" + path + "'");
    }

    try
    {
      LazyEJBHome lweaktr = app.getClassLoaderManager().findLazyHome(
          path, true);

      if (lweaktr == null)
      {
        throw new RemoteException("Unable to find entity '" + path
            + "' inside application '" + app.getName2() + "'");
      }

      LocalEntityEJBHome lhome = (LocalEntityEJBHome)lweaktr.get();

      return (EJBLocalObject)lhome.getLazyInstance(key);
    } catch (InstantiationException e)
    {
      throw new RemoteException(e.getMessage());
    } catch (EJBException e)
    {
      // The message is appended only when it is non-null, and the EJBException's cause is kept as
      // the cause.
      throw new OrionRemoteException(
          "The EJBObject could not be found within the home"
              + (e.getMessage() == null ? "" : " (" + e.getMessage() + ")"), e
              .getCausedByException());
    } catch (javax.naming.NamingException e)
    {
      throw new OrionRemoteException("Error looking up EJBHome at location '"
          + path + "': " + e, e);
    }
  }

  /**
   *  Looks up entity.
   *  @param path Location of the entity
   *  @param key primary key of the entity
   *  @param initialContext is an initial context instance for this entity's application
   *  @return ejb object corresponding to this entity
   * @throws RemoteException if the ejb object cannot be retrieved.
   */
  public static EJBObject lookupEJBObject(String path, Object key, Context initialContext)
    throws RemoteException
  {
    try
    {
      Object c = initialContext.lookup(path);

      // An EntityEJBHome builds the object lazily from the key. Any other home falls back to a
      // reflective findByPrimaryKey call.
      if (c instanceof EntityEJBHome)
      {
        EntityEJBHome home = (EntityEJBHome)c;
        return home.getLazyInstance(key);
      } else
      // Other homes are searched for findByPrimaryKey through reflection
      {
        Method methods[] = c.getClass().getMethods();

        for (int count = 0; count < methods.length; count++)
        {
          // The first public method with this name is used. getMethods returns methods in no
          // particular order, so with overloads the chosen one is not fixed.
          if (methods[count].getName().equals("findByPrimaryKey"))
          {
            try
            {
              return (EJBObject)methods[count].invoke(c, key);
            } catch (InvocationTargetException ite)
            {
              // The finder's own exception is unwrapped, so the cause is the target exception and
              // not the reflection wrapper.
              Throwable t = ite.getTargetException();
              throw new OrionRemoteException(
                  "Error invoking findByPrimaryKey(...)", t);
            }
            catch (Throwable t)
            {
              throw new OrionRemoteException(
                  "Error invoking findByPrimaryKey(...)", t);
            }
          }
        }

        // If we reach this point, the method was never found
        throw new OrionRemoteException(
            "findByPrimaryKey(...) method not found in home object");
      }
    } 
    catch (EJBException e)
    {
      throw new OrionRemoteException(
          "The EJBObject could not be found within the home"
              + (e.getMessage() == null ? "" : " (" + e.getMessage() + ")"), e
              .getCausedByException());
    } 
    catch(NameNotFoundException e)
    {
    	// This catch must stay before NamingException, its superclass. The original exception is
    	// not attached here.
    	throw new OrionRemoteException("The EJBHome could not be found at location '" + path + "' (possibly due to connection errors)");

    }
    catch (javax.naming.NamingException e)
    {
      throw new OrionRemoteException("Error looking up EJBHome at location '"
          + path + "': " + e, e);
    }
  }

  public String toString()
  {
    return "[" + (local ? "Local " : "") + "Entity handle " + homePath + ": "
        + key + "]";
  }

  /**
   * The key and homePath are left null here, and callers set them afterwards, as getHandle does.
   */
  public EntityHandle(EJBObject ejbObject, boolean local)
  {
    this.ejbObject = ejbObject;
    this.local = local;
  }

  /**
   * Returns true if the entity bean is local.
   * @return true if the entity bean is local.
   */
  public boolean isLocal()
  {
    return local;
  }
}
