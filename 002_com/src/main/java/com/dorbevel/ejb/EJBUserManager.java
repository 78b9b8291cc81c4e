/*
 * Implements a user manager on top of an EJB home found through JNDI. init resolves the home and,
 * by reflection, its finder and create methods, and must run before any lookup. Later calls use
 * typed calls when the home is an EJBUserHome and the stored Method objects otherwise. Found beans
 * are wrapped in EJBUserWrapper objects, which call back into this manager for groups. A parent
 * manager, when set, is asked before the username lookup and used as a fallback for certificate
 * lookups; remote failures become RuntimeExceptions, while finder failures mean the user is
 * absent.
 */
package com.dorbevel.ejb;

import com.dorbevel.TypeHelper;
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
import javax.ejb.EJBObject;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * An implementation of a user manager using EJB technology
 */
public class EJBUserManager extends AbstractUserManager
{
  /**
   * Runs the full findAll query on every call and counts the result, so its cost grows with the
   * number of users.
   */
  public int getUserCount()
  {
    return this.getAllUsers().size();
  }
  
  /**
   * Skips first entries, then wraps up to count more in the collection's iteration order. With ten
   * users, first 2 and count 3 yield the third to fifth users, and a first past the end gives an
   * empty list.
   */
  public List getUsers( int first, int count )
  {
    Collection all = this.getAllUsers();
    
    List list = new ArrayList();
    
    Iterator it = all.iterator();
    
    while ( (first > 0) && it.hasNext() )
    {
      it.next();
      first--;
    }
    
    while ( (count > 0) && it.hasNext() )
    {
      // The name is passed as null, so the wrapper fetches it from the bean on its first getName
      // call.
      list.add( new EJBUserWrapper( this, null, (EJBUser)it.next() ) );
      count--;
    }
    
    return list;
  }

  public User getUser(String username)
  {
    // The parent is asked first, so a user it knows hides a user of the same name in this home.
    if ( this.parent != null )
    {
      User user = this.parent.getUser( username );
      
      if ( user != null )
        return user;
    }
    
    try
    {
      EJBUser user;
      
      if ( this.home instanceof EJBUserHome )
      {
        user = ((EJBUserHome)home).findByPrimaryKey(username);
      }
      else
      {
        // A String[] is an Object[], so invoke receives it as the argument array of the
        // one-parameter finder chosen in init.
        user = (EJBUser)userFinder.invoke( this.home, new String[] { username } );
      }
      
      return new EJBUserWrapper( this, username, user );
    }
    catch ( InvocationTargetException e )
    {
      // Reflective calls wrap the finder's exception. A finder failure, including not found,
      // yields null, while remote and other errors are rethrown unchecked.
      if ( e.getTargetException() instanceof ObjectNotFoundException )
        return null;
      else if ( e.getTargetException() instanceof FinderException )
        return null;
      else if ( e.getTargetException() instanceof RemoteException )
        throw new RuntimeException( "RemoteException: " + e.getTargetException().getMessage() );
      else
        throw new RuntimeException( e.getTargetException().getClass().getName() + ": " + e.getTargetException().getMessage() );
    }
    catch ( ObjectNotFoundException e )
    {
      return null;
    }
    catch ( RemoteException e )
    {
      throw new RuntimeException( "RemoteException: " + e.getMessage() );
    }
    catch (FinderException e)
    {
      return null;
    }
    catch (java.lang.IllegalAccessException e)
    {
      throw new RuntimeException( "RemoteException: " + e.getMessage() );
    }
  }

  /**
   * Unlike getUser(String), this asks the parent only after this home finds no match, lacks a
   * certificate finder, or its finder fails.
   */
  public User getUser(String username,BigInteger serial)
  {
    try
    {
      EJBUser user;
      
      if ( this.home instanceof EJBUserHome )
      {
        user = ((EJBUserHome)home).findByCertificate( username, serial );
      }
      else
      {
        // findByCertificate is optional in init, so without it only the parent can answer.
        if ( this.certificateFinder == null )
          return (this.parent != null) ? this.parent.getUser( username, serial ) : null;
        
        user = (EJBUser)certificateFinder.invoke( this.home, new Object[] { username, serial } );
      }
      
      if (user == null )
      {
        if ( this.parent != null )
          return this.parent.getUser( username, serial );
        else
          return null;
      }
      else
      {
        return new EJBUserWrapper( this, null, user );
      }
    }
    catch ( InvocationTargetException e )
    {
      if ( e.getTargetException() instanceof FinderException )
        return (this.parent != null) ? this.parent.getUser( username, serial ) : null;
      else if ( e.getTargetException() instanceof RemoteException )
        throw new RuntimeException( "RemoteException: " + e.getTargetException().getMessage() );
      else
        throw new RuntimeException( e.getTargetException().getClass().getName() + ": " + e.getTargetException().getMessage() );
    }
    catch ( RemoteException e )
    {
      throw new RuntimeException( "RemoteException: " + e.getMessage() );
    }
    catch (FinderException e )
    {
      return (this.parent != null) ? this.parent.getUser( username, serial ) : null;
    }
    catch (java.lang.IllegalAccessException e )
    {
      throw new RuntimeException( "RemoteException: " + e.getMessage() );
    }
  }
  
  /**
   * Passes the issuer DN and the serial number, the same pair that EJBUserBean.setCertificate
   * stores, as the name and serial.
   */
  public User getUser( X509Certificate cert )
  {
    return getUser( cert.getIssuerDN().getName(), cert.getSerialNumber() );
  }
  
  /**
   * Looks up the home's findAll method by reflection and returns the
   * collection of EJBUser instances it yields.
   **/
  private Collection getAllUsers()
  {
    // The method is resolved once and kept in findAllMethod. Its declared return type must be
    // exactly Collection, so a findAll declared to return a List or Set is rejected.
    if ( this.findAllMethod == null )
    {
      try
      {
        this.findAllMethod = home.getClass().getMethod( "findAll", TypeHelper.NO_CLASSES );
        
        if ( this.findAllMethod.getReturnType() != ((collectionClass != null) ? collectionClass :
          (collectionClass = loadClass( "java.util.Collection" ))) )
          throw new UnsupportedOperationException( "The EJBHome's findAll method did not return a Collection" );
      }
      catch ( NoSuchMethodException e )
      {
        throw new UnsupportedOperationException( "No findAll method found: " + e.getMessage() );
      }
    }
    
    try
    {
      // Invoked with no arguments, so the resolved method must take none.
      return (Collection)this.findAllMethod.invoke( home );
    }
    catch ( IllegalAccessException e )
    {
      throw new UnsupportedOperationException( "Cannot access the findAll method: " + e.getMessage() );
    }
    catch ( InvocationTargetException e )
    {
      throw new RuntimeException( "Error executing the findAll method: " + e.getTargetException() );
    }
  }

  /** 
   * Creates a new user with the given username and password.
   * @throws IllegalArgumentException if the user could not be created.
   **/
  public User createUser(String username,String password)
  {
    try
    {
      // The known username goes to the wrapper, so getName needs no remote call. A CreateException
      // from the typed call becomes IllegalArgumentException; from the reflective call it arrives
      // wrapped and becomes a RuntimeException.
      if ( home instanceof EJBUserHome )
      {
        return new EJBUserWrapper( this, username, ((EJBUserHome)home).create( username, password ) );
      }
      else
      {
        return new EJBUserWrapper( this, username, (EJBUser)createMethod.invoke( home, new String[] { username, password } ) );
      }
    }
    catch ( InvocationTargetException e )
    {
      if ( e.getTargetException() instanceof RemoteException )
        throw new RuntimeException( "RemoteException: " + e.getTargetException().getMessage() );
      else
        throw new RuntimeException( e.getTargetException().getClass().getName() + ": " + e.getTargetException().getMessage() );
    }
    catch ( RemoteException e )
    {
      throw new RuntimeException( "RemoteException: " + e.getMessage() );
    }
    catch ( CreateException e )
    {
      throw new IllegalArgumentException( "Error creating user: " + e.getMessage() );
    }
    catch ( java.lang.IllegalAccessException e )
    {
      throw new RuntimeException( "RemoteException: " + e.getMessage() );
    }
  }

  /**
   * Only wrappers made by this class can be removed. Any other User fails the cast and yields
   * false, as does a RemoveException from the bean.
   */
  public boolean remove(User user)
  {
    try
    {
      EJBUserWrapper ejbUser = (EJBUserWrapper)user;

      try
      {
        ((EJBObject)ejbUser.ejbUser).remove();
        
        return true;
      }
      catch ( RemoteException e )
      {
        throw new RuntimeException( "RemoteException: " + e.getMessage() );
      }
      catch ( RemoveException e )
      {
        return false;
      }
    }
    catch (java.lang.ClassCastException e)
    {
      return false;
    }
  }
  
  /**
   * Turns a missing class into NoClassDefFoundError; it fills the static class caches with
   * Collection, String, BigInteger and EJBUser.
   */
  static private Class loadClass(String name)
  {
    try
    {
      return Class.forName( name );
    }
    catch (ClassNotFoundException e)
    {
      throw new java.lang.NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Needs a JNDI name in the "home" property. Naming errors, a lookup result that is not an
   * EJBHome, and missing or wrongly typed required methods are reported as InstantiationException.
   */
  public void init( Properties props )
    throws InstantiationException
  {
    try
    {
      InitialContext ctx = new InitialContext();
      
      String name = props.getProperty( "home" );
      
      if ( name == null )
        throw new InstantiationException( "No home specified" );
      
      try
      {
        this.home = (EJBHome)ctx.lookup( name );

        try
        {
          // findByUsername(String) is preferred. When it is absent the field is left unset and
          // findByPrimaryKey(String) is tried below, but a present method whose return type is not
          // an EJBUser fails at once.
          this.userFinder = home.getClass().getMethod( "findByUsername", new Class[] {
          (stringClass != null) ? stringClass : (stringClass = loadClass( "java.lang.String" )) } );
        
          if ( !((ejbUserClass != null) ? ejbUserClass : (ejbUserClass = loadClass( "com.dorbevel.ejb.EJBUser" ))).isAssignableFrom( userFinder.getReturnType()) )
            throw new InstantiationException( "The specified EJB does not consist of EJBUser instances" );
        }
        catch ( NoSuchMethodException e )
        {
          // Ignore this one
        }
        
        if ( this.userFinder == null )
        {
          try
          {
            this.userFinder = home.getClass().getMethod( "findByPrimaryKey", new Class[] {
              (stringClass != null) ? stringClass : (stringClass = loadClass( "java.lang.String" )) } );
              
            if ( !((ejbUserClass != null) ? ejbUserClass : (ejbUserClass = loadClass( "com.dorbevel.ejb.EJBUser" ))).isAssignableFrom( userFinder.getReturnType()) )
              throw new InstantiationException( "The specified EJB does not consist of EJBUser instances" );
          }
          catch ( NoSuchMethodException e )
          {
            throw new InstantiationException( "The home interface '" + home.getClass().getName() +
              "' must have a findByPrimaryKey(String username) or findByUsername(String username) method" );
          }
        }
        
        try
        {
          // Optional: without findByCertificate, certificate lookups on a home that is not an
          // EJBUserHome defer to the parent.
          this.certificateFinder = home.getClass().getMethod( "findByCertificate", new Class[] {
          (stringClass != null) ? stringClass : (stringClass = loadClass( "java.lang.String" )),
          (bigIntegerClass != null) ? bigIntegerClass : (bigIntegerClass = loadClass( "java.math.BigInteger" )) } );
        
          if ( !((ejbUserClass != null) ? ejbUserClass : (ejbUserClass = loadClass( "com.dorbevel.ejb.EJBUser" ))).isAssignableFrom( certificateFinder.getReturnType()) )
            throw new InstantiationException( "The specified EJB does not consist of EJBUser instances" );
        }
        catch ( NoSuchMethodException e )
        {
          // Ignore this one
        }
        
        try
        {
          // create(String, String) is required, and both parameter slots use the same cached
          // String class.
          this.createMethod = home.getClass().getMethod( "create", new Class[] {
            (stringClass != null) ? stringClass : (stringClass = loadClass( "java.lang.String" )),
            (stringClass != null) ? stringClass : (stringClass = loadClass( "java.lang.String" )) } );
            
          if ( !((ejbUserClass != null) ? ejbUserClass : (ejbUserClass = loadClass( "com.dorbevel.ejb.EJBUser" ))).isAssignableFrom( createMethod.getReturnType()) )
            throw new InstantiationException( "The specified EJB does not consist of EJBUser instances" );
        }
        catch ( NoSuchMethodException e )
        {
          throw new InstantiationException( "The home interface '" + home.getClass().getName() +
            "' must have a create(String username, String password) method" );
        }
      }
      catch ( java.lang.ClassCastException e )
      {
        throw new InstantiationException( "Not a valid EJBUserHome at " + name );
      }
    }
    catch ( NamingException e )
    {
      throw new InstantiationException( "NamingException: " + e.getMessage() );
    }
    
    // Splits on commas and spaces, so "admin, users" adds the default groups admin and users; runs
    // of separators yield no empty tokens.
    String values = props.getProperty( "defaultGroups" );
    
    if ( values != null )
    {
      StringTokenizer st = new StringTokenizer( values, ", " );
      
      while ( st.hasMoreElements() )
        this.addDefaultGroup( st.nextToken() );
    }
  }

  /**
   * Set by init, together with userFinder, certificateFinder and createMethod; findAllMethod is
   * filled on first use instead.
   */
  public EJBHome home;
  public Method userFinder;
  public Method findAllMethod;
  public Method certificateFinder;
  public Method createMethod;
  
  /**
   * Class objects shared by all instances and loaded through loadClass the first time they are
   * needed.
   */
  public static Class collectionClass;
  public static Class stringClass;
  public static Class ejbUserClass;
  public static Class bigIntegerClass;
}
