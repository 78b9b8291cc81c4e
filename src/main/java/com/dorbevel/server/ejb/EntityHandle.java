/*
 * Lets a client get back to an entity object from a serializable handle holding the home's binding
 * path, the primary key and a local flag. resolveEJBObject returns the cached transient object
 * when present. Otherwise a local handle finds the bean's local home inside the caller's
 * application naming context and asks it for a lazy instance. A remote handle looks up the home
 * through JNDI and either asks it for a lazy instance or, for other home types, calls
 * findByPrimaryKey reflectively. The result is cached in ejbObject, which serialization does not
 * keep.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.ApplicationContainer;
import com.dorbevel.DeferredHomeBinding;
import com.dorbevel.FlatNamingContext;
import com.dorbevel.server.rmi.OrionRemoteException;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/*** Serializable handle to an entity object, resolved through its home path
     and primary key.
*/

public class EntityHandle
 implements Handle, java.io.Serializable {
 
 public static final long serialVersionUID = 3586458424780631535L;

            public java.lang.Object key;
            public java.lang.String homePath;
 public            boolean local;
 public transient EJBObject ejbObject;

 public javax.ejb.EJBObject getEJBObject() throws RemoteException {
  return resolveEJBObject (false, null);
 }
 
 
 /**
  * With allowsKillSwitch set, an RMI initial context on a dedicated connection to url is built;
  * otherwise the default environment is used and url is ignored.
  */
 public Context createInitialContext (boolean allowsKillSwitch, String url) throws NamingException{
  Context incomingContext = null;
  if (allowsKillSwitch == true) {
   java.util.Hashtable props = new java.util.Hashtable();
   props.put(Context.INITIAL_CONTEXT_FACTORY, "com.dorbevel.server.rmi.RMIInitialContextFactory");
   props.put(Context.PROVIDER_URL, url);
   props.put("dedicated.connection", Boolean.TRUE);
   incomingContext = new InitialContext(props);
  } else {
   incomingContext = new InitialContext();
  }
  return incomingContext;  
 }
 
 public EJBObject resolveEJBObject (boolean allowsKillSwitch, String url) throws RemoteException {

  if (ejbObject != null)
   return ejbObject;

  try {
    if (local) {
     // A local handle ignores allowsKillSwitch and url. Looking up the empty name yields a context
     // that must be a FlatNamingContext for findLocalEJBObject to succeed.
     Context ctx = (Context)(new InitialContext()).lookup(new CompositeName());
     ejbObject = (EJBObject) findLocalEJBObject (homePath, key, ctx);
    }
    else ejbObject = findEJBObject (homePath, key, createInitialContext(allowsKillSwitch, url));
    return ejbObject;
   } catch (NamingException e) {
    throw new OrionRemoteException("Error creating InitialContext: " + e.getMessage(), e);
  }
 }

 public static EJBLocalObject findLocalEJBObject (String path, Object key, Context ctx)
  throws RemoteException {

  ApplicationContainer app = null;

  if (path == null)
   throw new NullPointerException ("path was null");

  // A context of another type and one without an application fail with the same RemoteException.
  try {
   app = ((FlatNamingContext) ctx).getApplication ();
  }
  catch (ClassCastException e) {
   throw new RemoteException ("Not in an application context, " +
                              "unable to find entity '" + path + '\'');
  }
  if (app == null)
   throw new RemoteException ("Not in an application context, " +
                              "unable to find entity '" + path + '\'');

  return findLocalEJBObjectInApp (path, key, ctx, app);
 }

 private final static EJBLocalObject findLocalEJBObjectInApp (String path,
                                                              Object key,
                                                              Context ctx,
                                                              ApplicationContainer app)
  throws RemoteException {
  try {
   // Resolves the bean's deferred binding by path inside the application; a missing binding names
   // both path and application in the error.
   DeferredHomeBinding db = app.getLoader().lookupBean(path, true);
   if (db == null)
    throw new RemoteException ("Unable to find entity '" + path + "' inside application '" + app.getName2 () + '\'');
   LocalEntityEJBHome home = (LocalEntityEJBHome)db.resolve ();
   return (EJBLocalObject) home.getLazyInstance(key);
  }
  catch  (InstantiationException e) {
   throw new RemoteException(e.getMessage());
  }
  catch (EJBException e) {
   throw new OrionRemoteException("The EJBObject could not be found within the home"
                                  + (e.getMessage () == null ? "" : " (" + e.getMessage () + ')'),
                                  e.getCausedByException ());
  }
  catch (NamingException e) {
   throw new OrionRemoteException ("Error looking up EJBHome at location '" + path + "': " + e, e);
  }
 }

 public static EJBObject findEJBObject (String homePath, Object key, Context ctx)
  throws RemoteException {
  try {
   Object o = ctx.lookup(homePath);
   // our own invoker...
   if (o instanceof EntityEJBHome)
    return ((EntityEJBHome)o).getLazyInstance(key);

   // The first public method named findByPrimaryKey is invoked with key as its only argument; a
   // target exception is unwrapped into the RemoteException's cause.
   java.lang.reflect.Method[] methods = o.getClass().getMethods();
   for (int i = 0; i < methods.length; i++) {
    if (methods[i].getName().equals("findByPrimaryKey")) {
     try {
      return (EJBObject) methods[i].invoke(o, key);
     } catch (java.lang.reflect.InvocationTargetException e) {
      throw new OrionRemoteException ("Error invoking findByPrimaryKey(...)", e.getTargetException());
     } catch (Throwable e) {
      throw new OrionRemoteException ("Error invoking findByPrimaryKey(...)", e);
     }
    }
   }

   throw new OrionRemoteException ("findByPrimaryKey(...) method not found in home object");
  }
  catch (EJBException e) {
   throw new OrionRemoteException ("The EJBObject could not be found within the home"
                                   + (e.getMessage () == null ? "" : " (" + e.getMessage () + ')'),
                                   e.getCausedByException ());
  }
  catch (NameNotFoundException e) {
   throw new OrionRemoteException("The EJBHome could not be found at location '"+homePath+"' (possibly due to connection errors)");
  }
  catch (NamingException e) {
   throw new OrionRemoteException("Error looking up EJBHome at location '"+homePath+"': "+e, e);
  }
 }

 public boolean isLocal () {
  return local;
 }

 public String toString() {
  return "[" + (local ? "Local " : "") + "Entity handle " + homePath + ": " + key + ']';
 }

 public EntityHandle(EJBObject ejbObject, boolean isLocal) {
  this.ejbObject = ejbObject;
  this.local = isLocal;
 }
}
