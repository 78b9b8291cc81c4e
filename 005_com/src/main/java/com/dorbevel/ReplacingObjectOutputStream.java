/*
 * Object stream that, once replacement is enabled, swaps server-side objects for serializable
 * holders as they are written. These include session contexts, EJB objects and homes, naming
 * contexts, the transaction manager, located data sources and marker collections. The static
 * resolveReplacement holds the mapping. replaceObject only passes each object and the stream's
 * replaceContext to it. Objects that match no rule are written unchanged.
 */
package com.dorbevel;

import com.dorbevel.server.EnvironmentContext;
import com.dorbevel.server.ejb.EJBHomeReferenceHolder;
import com.dorbevel.server.ejb.EntityBeanReferenceHolder;
import com.dorbevel.server.ejb.EntityHandle;
import com.dorbevel.server.ejb.DorbevelHomeHandle;
import com.dorbevel.server.ejb.InitialContextHolder;
import com.dorbevel.server.ejb.LocalContextHolder;
import com.dorbevel.server.ejb.LocalEJBHomeReferenceHolder;
import com.dorbevel.server.ejb.LocalEntityBeanReferenceHolder;
import com.dorbevel.server.ejb.LocalSessionBeanReferenceHolder;
import com.dorbevel.server.ejb.SessionBeanReferenceHolder;
import com.dorbevel.server.ejb.StatefulSessionHandle;
import com.dorbevel.server.ejb.StatelessSessionHandle;
import com.dorbevel.server.rmi.Replaceable;
import com.dorbevel.server.rmi.SingletonHolder;
import com.dorbevel.sql.DriverManagerDataSource;
import com.dorbevel.sql.OrionPooledDataSource;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class ReplacingObjectOutputStream
  extends ObjectOutputStream
{
  /**
   * When set, its beanState EJB object is written as the "sessionEJBObject" singleton instead of
   * through its handle.
   */
  public SessionContextImpl replaceContext;

  public ReplacingObjectOutputStream(OutputStream output)
    throws IOException
  {
    super(output);

    // Under a security manager, substitution is switched on inside a privileged action, because
    // enableReplaceObject checks the enableSubstitution permission. Without a security manager, it
    // is enabled directly. If it stays off, replaceObject is never called.
    if (System.getSecurityManager() != null)
      AccessController.doPrivileged(new EnableAction(this));
    else
      enableReplaceObject(true);
  }

  // Called from the privileged action to enable replacement
  void setReplaceEnabled(boolean b)
  {
    enableReplaceObject(b);
  }

  @Override
  protected final Object replaceObject(Object obj)
    throws IOException
  {
    return resolveReplacement(obj, replaceContext);
  }

  /**
   * Checks run in a fixed order and the first match wins, so an object that is both an EJBObject
   * and a DataSource becomes an EJB holder.
   */
  public static Object resolveReplacement(Object obj,
                                          SessionContextImpl replaceContext)
    throws IOException
  {
    if (obj instanceof SessionContext)
    {
      return new SingletonHolder("sessionContext");
    }

    if (obj instanceof EJBObject)
    {
      if (replaceContext != null && replaceContext.beanState == obj)
        return new SingletonHolder("sessionEJBObject");

      Handle h = ((EJBObject) obj).getHandle();

      // The handle's class chooses the holder, and isLocal chooses its local subclass. Any handle
      // that is neither stateful nor stateless is cast to EntityHandle.
      if (h instanceof StatefulSessionHandle)
      {
        StatefulSessionHandle sh = (StatefulSessionHandle) h;
        SessionBeanReferenceHolder result = sh.isLocal()
          ? new LocalSessionBeanReferenceHolder()
          : new SessionBeanReferenceHolder();

        result.id = sh.id;
        result.checksum = sh.checksum;
        result.path = sh.homePath;
        return result;
      }
      else if (h instanceof StatelessSessionHandle)
      {
        StatelessSessionHandle sh = (StatelessSessionHandle) h;
        // Example: a local stateless handle with binding path "ejb/Foo" becomes
        // SingletonHolder("session:local:ejb/Foo").
        return new SingletonHolder("session:" +
                                   (sh.isLocal() ? "local:" : "") +
                                   ((StatelessSessionHandle) h).bindingPath);
      }
      else
      {
        EntityHandle eh = (EntityHandle) h;
        EntityBeanReferenceHolder result = eh.isLocal()
          ? new LocalEntityBeanReferenceHolder()
          : new EntityBeanReferenceHolder();

        result.homePath = eh.homePath;
        result.primaryKey = eh.key;
        return result;
      }
    }

    if (obj instanceof EJBHome)
    {
      EJBHomeReferenceHolder result;
      // Only an AbstractEJBHome that reports isStateful gets the local home holder; every other
      // home gets the plain one.
      if (obj instanceof AbstractEJBHome &&
          ((AbstractEJBHome) obj).isStateful())
        result = (EJBHomeReferenceHolder) new LocalEJBHomeReferenceHolder();
      else
        result = new EJBHomeReferenceHolder();

      // Assumes the home handle is a DorbevelHomeHandle and copies its path.
      result.homePath = ((DorbevelHomeHandle) ((EJBHome) obj).getHomeHandle()).path;
      return result;
    }

    // Both map and environment naming contexts map to the shared local context holder.
    if (obj instanceof MapNamingContext ||
        obj instanceof EnvironmentContext)
    {
      return LocalContextHolder.instance;
    }

    if (obj instanceof InitialContext)
    {
      return InitialContextHolder.instance;
    }

    if (obj instanceof NamingContextAdapter)
    {
      return InitialContextHolder.instance;
    }

    if (obj instanceof TransactionManagerImpl)
    {
      return new SingletonHolder("UserTransaction");
    }

    // Only pooled or driver-manager data sources with a non-null location become "contextObject:"
    // singletons. Any other data source skips the checks below and is written unchanged.
    if (obj instanceof DataSource)
    {
      if (obj instanceof OrionPooledDataSource)
      {
        String s = ((OrionPooledDataSource) obj).getLocation();
        if (s != null) return new SingletonHolder("contextObject:" + s);
      }
      if (obj instanceof DriverManagerDataSource)
      {
        String s = ((DriverManagerDataSource) obj).getLocation();
        if (s != null) return new SingletonHolder("contextObject:" + s);
      }
    }
    else if (obj instanceof Lookupable)
    {
      try
      {
        // The looked-up object goes through the same rules again, so a Lookupable that resolves to
        // an EJB object ends up as that object's holder.
        return resolveReplacement(((Lookupable) obj).lookupObject(),
                                  replaceContext);
      }
      catch (NamingException e)
      {
        // Wrapped because replaceObject may only throw IOException.
        throw new IOException("NamingException: " + e.getMessage());
      }
    }
    else if (obj instanceof Marker)
    {
      // Marker collections are copied into a plain HashMap, HashSet or ArrayList; a Marker of none
      // of these kinds is written unchanged.
      if (obj instanceof ReplaceableMap)
      {
        return new HashMap((Map) obj);
      }
      else if (obj instanceof ReplaceableSet)
      {
        return new HashSet((Set) obj);
      }
      else if (obj instanceof ReplaceableCollection ||
               obj instanceof ReplaceableList)
      {
        return new ArrayList((Collection) obj);
      }
    }
    else if (obj instanceof Replaceable)
    {
      return ((Replaceable) obj).getReplacement();
    }

    return obj;
  }
}
