/*
 * User manager backed by an EJB home interface found through JNDI. init locates the home and
 * resolves its finder and create methods by reflection, so it must run before any lookup; each
 * later call either uses the typed EJBUserHome interface when the home implements it or invokes
 * the resolved Method objects. Found beans are wrapped in EJBUserWrapper objects that point back
 * to this manager. Lookups consult the parent manager from AbstractUserManager either first or as
 * a fallback, and findAll is resolved only when a count or a page of users is first requested.
 */
package com.dorbevel.ejb;

import com.dorbevel.ReflectionCodeUtils;
import com.dorbevel.security.AbstractUserManager;
import com.dorbevel.security.User;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.rmi.RemoteException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class EJBUserManager
  extends AbstractUserManager
{
  /**
   * Set by init from the JNDI name in the 'home' property; every other method reads it.
   */
  protected EJBHome home;
  /**
   * Either findByUsername or findByPrimaryKey, whichever init finds first, taking one String.
   */
  protected Method findUserMethod;
  /**
   * Resolved lazily by findAllUsers, not by init.
   */
  protected Method findAllMethod;
  /**
   * Optional: stays null when the home has no findByCertificate(String, BigInteger).
   */
  protected Method findByCertificateMethod;
  protected Method createMethod;
  
  public void
    init(Properties properties)
    throws InstantiationException
  {
    try
    {
      InitialContext ctx = new InitialContext();
      
      // The 'home' property is required; init fails before any other setup without it.
      String homePath = properties.getProperty("home");
      if (homePath == null)
        throw new InstantiationException("No home specified");
      
      try
      {
	// A bound object that is not an EJBHome makes this cast fail, reported below as an invalid
	// home.
	home = (EJBHome)ctx.lookup(homePath);
	
	try
	{
  	  // findByUsername(String) is tried first; its absence is not an error because
  	  // findByPrimaryKey is the fallback.
  	  findUserMethod = home.getClass().getMethod("findByUsername",new Class[]{stringArrayClass == null ? (stringArrayClass = findComponentClass("[Ljava.lang.String;",false)) : stringArrayClass });
	  // userArrayClass resolves to EJBUser.class, so the finder must return EJBUser or a subtype.
	  if (!(userArrayClass == null ? (userArrayClass = findComponentClass("[Lcom.dorbevel.ejb.EJBUser;",false)) : userArrayClass).isAssignableFrom(findUserMethod.getReturnType()))
	    throw new InstantiationException("The specified EJB does not consist of EJBUser instances");
	}
	catch (NoSuchMethodException e)
	{
	}
	
	// The method is still null here only when findByUsername was missing; findByPrimaryKey is then
	// required.
	if (findUserMethod == null)
	try
	{
	  findUserMethod = home.getClass().getMethod("findByPrimaryKey",new Class[]{stringArrayClass == null ? (stringArrayClass = findComponentClass("[Ljava.lang.String;",false)) : stringArrayClass });
	  if (!(userArrayClass == null ? (userArrayClass = findComponentClass("[Lcom.dorbevel.ejb.EJBUser;",false)) : userArrayClass).isAssignableFrom(findUserMethod.getReturnType()))
	    throw new InstantiationException("The specified EJB does not consist of EJBUser instances");
	}
	catch (NoSuchMethodException e)
	{
	  throw new InstantiationException
	    (
	     new StringBuffer()
	     .append("The home interface '")
	     .append(home.getClass().getName())
	     .append("' must have a findByPrimaryKey(String username) or findByUsername(String username) method")
	     .toString()
	     );
	}

	try
	{
  	  // Certificate lookup is optional, so a missing method is swallowed and getUser(DN, serial)
  	  // later defers to the parent.
  	  findByCertificateMethod = home.getClass().getMethod
	  (
	   "findByCertificate",
	   new Class[]
	   {
	   stringArrayClass == null ? (stringArrayClass = findComponentClass("[Ljava.lang.String;",false)) : stringArrayClass,
	   bigIntegerArrayClass == null ? (bigIntegerArrayClass = findComponentClass("[Ljava.math.BigInteger;",false)) : bigIntegerArrayClass,
	   }
	   );
	  
	  if (!(userArrayClass == null ? (userArrayClass = findComponentClass("[Lcom.dorbevel.ejb.EJBUser;",false)) : userArrayClass).isAssignableFrom(findByCertificateMethod.getReturnType()))
	    throw new InstantiationException("The specified EJB does not consist of EJBUser instances");
	}
	catch (NoSuchMethodException e)
	{
	}
	
	try
	{
	  // create(String, String) is required, since createUser depends on it, so init fails without
	  // it.
	  createMethod = home.getClass().getMethod
	  ("create",
	   new Class[]
	   {
	   stringArrayClass == null ? (stringArrayClass = findComponentClass("[Ljava.lang.String;",false)) : stringArrayClass,
	   stringArrayClass == null ? (stringArrayClass = findComponentClass("[Ljava.lang.String;",false)) : stringArrayClass
	   }
	   );
	  
	  if (!(userArrayClass == null ? (userArrayClass = findComponentClass("[Lcom.dorbevel.ejb.EJBUser;",false)) : userArrayClass).isAssignableFrom(createMethod.getReturnType()))
	    throw new InstantiationException("The specified EJB does not consist of EJBUser instances");
	}
	catch (NoSuchMethodException e)
	{
	  throw new InstantiationException
	    (
	     new StringBuffer()
	     .append("The home interface '")
	     .append(home.getClass().getName())
	     .append("' must have a create(String username, String password) method")
	     .toString()
	     );
	}
      }
      catch (ClassCastException e)
      {
	throw new InstantiationException
	  (
	   "Not a valid EJBUserHome at " + homePath
	   );
      }
    }
    catch (NamingException e)
    {
      throw new InstantiationException
	  (
	   new StringBuffer()
	   .append("NamingException: ")
	   .append(e.getMessage())
	   .toString()
	   );
    }
    
    String groups = properties.getProperty("defaultGroups");
    
    if (groups != null)
    {
      // Both comma and space are delimiters and empty tokens are skipped, so 'admin, staff' adds
      // 'admin' and 'staff'.
      StringTokenizer st = new StringTokenizer(groups,", ");
      
      while (st.hasMoreElements())
      {
	String next = st.nextToken();
	addDefaultGroup(next);
      }
    }
  }
  
  public User createUser(String username, String password)
  {
    try
    {
      // The typed interface is used when available; otherwise the reflectively resolved create is
      // invoked, with the String array spread into its two arguments.
      if (home instanceof EJBUserHome)
	return new EJBUserWrapper(this,username,((EJBUserHome)home).create(username,password));
      else
	return new EJBUserWrapper
	  (
	   this,
	   username,
	   (EJBUser)createMethod.invoke
	   (
	    home,
	    new String[] {username,password}
	    )
	   );
      
    }
    catch (InvocationTargetException e)
    {
      // The bean's own exception arrives wrapped, so it is unwrapped and reported unchecked,
      // either as a RemoteException message or with its class name.
      if (e.getTargetException() instanceof RemoteException)
	throw new RuntimeException
	  (
	   new StringBuffer()
	   .append("RemoteException: ")
	   .append(((RemoteException)e.getTargetException()).getMessage())
	   .toString()
	   );
      else
	throw new RuntimeException
	  (
	   new StringBuffer()
	   .append(e.getTargetException().getClass().getName())
	   .append(": ")
	   .append(e.getTargetException().getMessage())
	   .toString()
	   );
    }
    catch(RemoteException e)
    {
      throw new RuntimeException
	(
	 new StringBuffer()
	 .append("RemoteException: ")
	 .append(e.getMessage())
	 .toString()
	 );
    }
    catch(CreateException e)
    {
      // A CreateException from the home is reported as a bad argument rather than as a runtime
      // failure.
      throw new IllegalArgumentException
	(
	 new StringBuffer()
	 .append("Error creating user: ")
	 .append(e.getMessage())
	 .toString()
	 );
    }
    catch (IllegalAccessException e)
    {
      throw new RuntimeException
	(
	new StringBuffer()
	.append("RemoteException: ")
	.append(e.getMessage())
	.toString()
	);
    }
  }
  
  public User getUser(String username)
  {
    // The parent manager is asked first, so a user it knows hides one of the same name in this EJB
    // store.
    if(parent != null)
    {
      User user = parent.getUser(username);
      if(user != null)
	return user;
    }
    try
    {
      // The typed path always uses findByPrimaryKey while the reflective path uses whichever
      // finder init chose; the given name becomes the wrapper's name.
      return new EJBUserWrapper
	(
	 this,
	 username,
	 home instanceof EJBUserHome
	 ? ((EJBUserHome)home).findByPrimaryKey(username)
	 : (EJBUser)findUserMethod.invoke(home,new String[] {username})
	 );
    }
    catch (InvocationTargetException e)
    {
      // Both not-found cases mean no such user and give null rather than an exception.
      if (e.getTargetException() instanceof ObjectNotFoundException || e.getTargetException() instanceof FinderException)
      {
	return null;
      }
      else if (e.getTargetException() instanceof RemoteException)
      {
	throw new RuntimeException
	  (
	   new StringBuffer()
	   .append("RemoteException: ")
	   .append(((RemoteException)e.getTargetException()).getMessage())
	   .toString()
	   );
      }
      else
      {
	throw new RuntimeException
	  (
	   new StringBuffer()
	   .append(e.getTargetException().getClass().getName())
	   .append(": ")
	   .append(e.getTargetException().getMessage())
	   .toString()
	   );
      }
    }
    catch(ObjectNotFoundException e)
    {
      return null;
    }
    catch(RemoteException e)
    {
      throw new RuntimeException
	(
	 new StringBuffer()
	 .append("RemoteException: ")
	 .append(e.getMessage())
	 .toString()
	 );
    }
    catch(FinderException e)
    {
      return null;
    }
    catch (IllegalAccessException e)
    {
      throw new RuntimeException
	(
	new StringBuffer()
	.append("RemoteException: ")
	.append(e.getMessage())
	.toString()
	);
    }
  }
  
  public boolean remove(User user)
  {
    try
      {
	try
	  {
	    // A user not made by this manager fails the cast and, like a RemoveException, yields false
	    // instead of an exception.
	    EJBUserWrapper wrapper = (EJBUserWrapper)user;
	    wrapper.bean.remove();
	    return true;
	  }
	catch (RemoteException e)
	  {
	    throw new RuntimeException
	      (
	       new StringBuffer()
	       .append("RemoteException: ")
	       .append(e.getMessage())
	       .toString()
	       );
	  }
	catch (RemoveException e) 
	  { 
	  }
      }
    catch (ClassCastException e)
      {
      }
    return false;
  }
  
  public User getUser(String DN, BigInteger serial)
  {
    try
      {
    EJBUser user;
    // Unlike getUser(String), the parent is only a fallback here: it is asked when this store has
    // no certificate finder, returns null, or throws FinderException.
    if (home instanceof EJBUserHome)
      user = ((EJBUserHome)home).findByCertificate(DN, serial);
    else
      {
	if (findByCertificateMethod == null)
	  return getParentUser(DN, serial);
	user = (EJBUser)findByCertificateMethod.invoke(home, DN, serial);
      }
    
      if (user == null)
	return getParentUser(DN, serial);
    // No name is given, so the wrapper later fills it in from the bean's description on the first
    // getName.
    return new EJBUserWrapper(this, null, user);
      }
    catch (InvocationTargetException e)
      {
      if (e.getTargetException() instanceof FinderException)
	return getParentUser(DN, serial);
      else if (e.getTargetException() instanceof RemoteException)
	throw new RuntimeException
	  (
	   new StringBuffer()
	   .append("RemoteException: ")
	   .append(((RemoteException)e.getTargetException()).getMessage())
	   .toString()
	   );
      else
	throw new RuntimeException
	  (
	   new StringBuffer()
	   .append(e.getTargetException().getClass().getName())
	   .append(": ")
	   .append(e.getTargetException().getMessage())
	   .toString()
	   );
      }
    catch (RemoteException e)
    {
      throw new RuntimeException
	(
	 new StringBuffer()
	 .append("RemoteException: ")
	 .append(e.getMessage())
	 .toString()
	 );
    }
    catch (FinderException e)
      {
      return getParentUser(DN, serial);
    }
    catch (IllegalAccessException e)
    {
      throw new RuntimeException
	(
	new StringBuffer()
	.append("RemoteException: ")
	.append(e.getMessage())
	.toString()
	);
    }
  }
  
  /** The parent's user for the certificate, or null without a parent. */
  private User getParentUser(String DN, BigInteger serial)
  {
    return parent != null ? parent.getUser(DN, serial) : null;
  }

  public User getUser(X509Certificate cert)
  {
    // The certificate must be non-null; only its issuer name and serial take part in the lookup.
    return getUser(cert.getIssuerDN().getName(), cert.getSerialNumber());
  }
  
  public int getUserCount()
  {
    // Fetches every user just to count them.
    return findAllUsers().size();
  }
  
  private final Collection findAllUsers()
  {
    if (findAllMethod == null)
      try
      {
	findAllMethod = home.getClass().getMethod("findAll",ReflectionCodeUtils.EMPTY_CLASSES);
	// The return type is compared by identity with Collection.class, so a findAll declared to
	// return a List or Set is rejected.
	if (findAllMethod.getReturnType() != (collectionArrayClass == null ? (collectionArrayClass = findComponentClass("[Ljava.util.Collection;",false)) : collectionArrayClass))
	{
	  throw new UnsupportedOperationException
	  (
	   "The EJBHome's findAll method did not return a Collection"
	   );
	}
      }
    catch (NoSuchMethodException e)
      {
	throw new UnsupportedOperationException(new StringBuffer().append("No findAll method found: ").append(e.getMessage()).toString());
      }
    try
      {
	// The home's findAll runs again on every call; only the Method is cached.
	return (Collection)findAllMethod.invoke(home);
      }
    catch (IllegalAccessException e) 
      {
      throw new UnsupportedOperationException
	(
	 new StringBuffer()
	 .append("Cannot access the findAll method: ")
	 .append(e.getMessage())
	 .toString()
	 );
      }
    catch (InvocationTargetException e)
      {
      throw new RuntimeException
	(
	 new StringBuffer()
	 .append("Error executing the findAll method: ")
	 .append(e.getTargetException())
	 .toString()
	 );
      }
  }
  
  /**
   * maxUser is a count, not an end index: minUser users are skipped, then at most maxUser are
   * wrapped. For ten users, (2, 3) yields the third to fifth; a zero or negative maxUser gives an
   * empty list.
   */
  public List getUsers(int minUser, int maxUser)
  {
    Collection findResult = findAllUsers();
    List list = new ArrayList();
    Iterator iterator = findResult.iterator();
    
    while (minUser > 0 && iterator.hasNext())
      {
	iterator.next();
	minUser--;
      }
    while (maxUser > 0 && iterator.hasNext())
      {
	// Paged users also get a null name, resolved later from the bean.
	list.add(new EJBUserWrapper(this, null, (EJBUser)iterator.next()));
	maxUser--;
      }
    
    return list;
  }
  
  /**
   * Class caches filled lazily by the inline ternaries: String, EJBUser, BigInteger and Collection
   * respectively.
   */
  static Class stringArrayClass;
  static Class userArrayClass;
  static Class bigIntegerArrayClass;
  static Class collectionArrayClass;

  // Loads the named class and, unless forArray is set, returns its component type
  final static Class findComponentClass(String qualifiedClass, boolean forArray)
  {
    try
      {
	// For '[Ljava.lang.String;' this loads String[], whose component type is String.
	Class clazz = Class.forName(qualifiedClass);
	if (!forArray)
	  clazz = clazz.getComponentType();
	return clazz;
      }
    catch(ClassNotFoundException x)
      {
	// A missing class becomes an Error, so callers need not handle a checked exception.
	throw new NoClassDefFoundError(x.getMessage());
      }
  }
  
}
