/*
 * Adapts a remote EJBUser to the User interface. Each call is forwarded to the bean, and a
 * RemoteException is rethrown as a RuntimeException carrying its message. The bean stores group
 * names, which the owning manager turns into Group objects. The manager's default groups count as
 * memberships of every user without being stored in the bean.
 */
package com.dorbevel.ejb;

import com.dorbevel.security.Group;
import com.dorbevel.security.User;

import java.math.BigInteger;
import java.rmi.RemoteException;
import java.security.Permission;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * Wraps a user for group handling
 */
public class EJBUserWrapper implements User
{
  /**
   * The name may be null; getName then fetches it from the bean once and caches it.
   */
  public EJBUserWrapper( EJBUserManager manager, String name, EJBUser ejbUser )
  {
    this.manager = manager;
    this.name = name;
    this.ejbUser = ejbUser;
  }

  public String getDescription()
  {
    try
    {
      return ejbUser.getDescription();
    }
    catch ( RemoteException e )
    {
      throw new RuntimeException( "RemoteException: " + e.getMessage() );
    }
  }

  public void setDescription(String description)
  {
    try
    {
      ejbUser.setDescription( description );
    }
    catch ( RemoteException e )
    {
      throw new RuntimeException( "RemoteException: " + e.getMessage() );
    }
  }

  public Locale getLocale()
  {
    try
    {
      return ejbUser.getLocale();
    }
    catch ( RemoteException e )
    {
      throw new RuntimeException( "RemoteException: " + e.getMessage() );
    }
  }

  public void setLocale(Locale value)
  {
    try
    {
      ejbUser.setLocale( value );
    }
    catch ( RemoteException e )
    {
      throw new RuntimeException( "RemoteException: " + e.getMessage() );
    }
  }

  public void setPassword(String password)
  {
    try
    {
      ejbUser.setPassword( password );
    }
    catch ( RemoteException e )
    {
      throw new RuntimeException( "RemoteException: " + e.getMessage() );
    }
  }

  public String getPassword()
  {
    try
    {
      return ejbUser.getPassword();
    }
    catch ( RemoteException e )
    {
      throw new RuntimeException( "RemoteException: " + e.getMessage() );
    }
  }

  public String getCertificateIssuerDN()
  {
    try
    {
      return ejbUser.getCertificateIssuerDN();
    }
    catch ( RemoteException e )
    {
      throw new RuntimeException( "RemoteException: " + e.getMessage() );
    }
  }

  /**
   * Default groups are skipped because isMemberOf and hasPermission already treat them as held;
   * only the group's name reaches the bean.
   */
  public void addToGroup(Group group)
  {
    // Don't add if it's a default group...
    
    if ( (this.manager.getDefaultGroups() != null) &&
          this.manager.getDefaultGroups().contains( group )  )
      return;
        
    try
    {
      ejbUser.addToGroup( group.getName() );
    }
    catch ( RemoteException e )
    {
      throw new RuntimeException( "RemoteException: " + e.getMessage() );
    }
  }

  public void setCertificate(String issuerDN,BigInteger serial)
  {
    try
    {
      ejbUser.setCertificate( issuerDN, serial );
    }
    catch ( RemoteException e )
    {
      throw new RuntimeException( "RemoteException: " + e.getMessage() );
    }
  }

  public void setCertificate(X509Certificate certificate)
  {
    try
    {
      ejbUser.setCertificate( certificate );
    }
    catch ( RemoteException e )
    {
      throw new RuntimeException( "RemoteException: " + e.getMessage() );
    }
  }

  public BigInteger getCertificateSerial()
  {
    try
    {
      return ejbUser.getCertificateSerial();
    }
    catch ( RemoteException e )
    {
      throw new RuntimeException( "RemoteException: " + e.getMessage() );
    }
  }

  public String getName()
  {
    if ( this.name == null )
    {
      try
      {
        this.name = ejbUser.getName();
      }
      catch ( RemoteException e )
      {
        throw new RuntimeException( "RemoteException: " + e.getMessage() );
      }
    }

    return this.name;
  }

  /**
   * Default groups answer true without a remote call. Otherwise the bean's set must contain the
   * group's name, and a null set means no membership.
   */
  public boolean isMemberOf(Group group)
  {
    if ( this.manager.getDefaultGroups().contains( group ) )
      return true;

    try
    {
      Set set = ejbUser.getGroups();

      return ( (set != null) && set.contains( group.getName() ) );
    }
    catch ( RemoteException e )
    {
      throw new RuntimeException( "RemoteException: " + e.getMessage() );
    }
  }

  public void removeFromGroup(Group group)
  {
    try
    {
      ejbUser.removeFromGroup( group.getName() );
    }
    catch ( RemoteException e )
    {
      throw new RuntimeException( "RemoteException: " + e.getMessage() );
    }
  }

  public boolean authenticate(String password)
  {
    try
    {
      return ejbUser.authenticate( password );
    }
    catch ( RemoteException e )
    {
      throw new RuntimeException( "RemoteException: " + e.getMessage() );
    }
  }
  
  /**
   * Checks in order the default groups, the bean's own hasPermission, then each stored group name
   * resolved by the manager. The first grant wins, and names the manager does not know are
   * skipped.
   */
  public boolean hasPermission(Permission permission)
  {
    // Check whether one of the default groups has this permission...
    
    Iterator it = this.manager.getDefaultGroups().iterator();

    while ( it.hasNext() )
    {
      if ( ((Group)it.next()).hasPermission( permission ) )
        return true;
    }
        
    try
    {
      if ( ejbUser.hasPermission( permission ) )
        return true;
      
      Set set = ejbUser.getGroups();

      if ( set == null )
        return false;

      it = set.iterator();
      
      while ( it.hasNext() )
      {
        // toString turns each stored entry into a name for the manager's lookup.
        Group group = this.manager.getGroup( it.next().toString() );
        
        if ( (group != null) && group.hasPermission( permission ) )
          return true;
      }
    }
    catch ( RemoteException e )
    {
      throw new RuntimeException( "RemoteException: " + e.getMessage() );
    }
    
    return false;
  }

  /**
   * Builds a new set on each call. String entries are resolved to Group objects and dropped if
   * unknown, other non-null entries are added as they are, and a null entry throws. Default groups
   * are not added.
   */
  public Set getGroups()
  {
    HashSet groups = new HashSet();

    try
    {
      java.util.Set set = ejbUser.getGroups();

      if ( set != null )
      {
        Iterator it = set.iterator();

        while ( it.hasNext() )
        {
          Object value = it.next();
          
          if ( value instanceof String )
          {
            Group group = this.manager.getGroup( (String)value );
  
            if ( group != null )
              groups.add( group );
          }
          else if ( value == null )
          {
            throw new NullPointerException( "EJB groups set contained null instance" );
          }
          else
          {
            groups.add( value );
          }
        }
      }

      return groups;
    }
    catch ( RemoteException e )
    {
      throw new RuntimeException( "RemoteException: " + e.getMessage() );
    }
  }

  /**
   * The manager supplies the default groups and the name-to-Group lookup. name caches the bean's
   * name, and ejbUser is the remote object the calls are forwarded to.
   */
  public EJBUserManager manager;
  public String name;
  public EJBUser ejbUser;
}
