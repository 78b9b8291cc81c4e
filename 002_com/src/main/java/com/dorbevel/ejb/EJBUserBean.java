/*
 * Holds the persistent state of one user for an entity bean: name, password, description, locale,
 * certificate issuer and serial, and a set of group names. Callers read and change these fields
 * through plain accessors. Group membership is kept as strings in a set that is created on first
 * use. Authentication compares the supplied password with the stored one. The container callbacks
 * do no work here, so all state lives in the public fields.
 */
package com.dorbevel.ejb;

import java.math.BigInteger;
import java.security.Permission;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.ejb.CreateException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;

public class EJBUserBean implements EntityBean
{
  public String username;
  public String password;
  public String description;
  public Locale locale;

  public String certificateIssuerDN;
  public BigInteger certificateSerial;

  public Set groups;

  public boolean hasPermission(Permission permission)
  {
    return false;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String s)
  {
    description = s;
  }

  public void ejbActivate()
  {}

  public void ejbPostCreate(String username,String password)
  {}

  public void unsetEntityContext()
  {}

  public Locale getLocale()
  {
    return locale;
  }
 
  public void setPassword( String password )
  {
    this.password = password;
  }
  
  public String getPassword()
  {
    return this.password;
  }

  public String getCertificateIssuerDN()
  {
    return certificateIssuerDN;
  }

  public void setLocale(Locale value)
  {
    this.locale = value;
  }
 
  /**
   * Creates the set on first use; since it is a HashSet, adding a name that is already present
   * leaves it unchanged.
   */
  public void addToGroup( String group )
  {
    if ( this.groups == null )
      this.groups = new HashSet();
    
    this.groups.add( group );    
  }

  public void ejbPassivate()
  {}

  public String ejbCreate(String username,String password)
    throws CreateException
  {
    this.username = username;
    this.password = password;

    return null;
  }
  
  public java.math.BigInteger getCertificateSerial()
  {
    return certificateSerial;
  }

  public void setCertificate(String issuerDN,java.math.BigInteger serial)
  {
    this.certificateIssuerDN = issuerDN;
    this.certificateSerial = serial;
  }
  
  /**
   * In this overload the issuer and serial are set or cleared together, so both always come from
   * the same certificate or are both null.
   */
  public void setCertificate(X509Certificate certificate)
  {
    if ( certificate == null )
    {
      this.certificateIssuerDN = null;
      this.certificateSerial = null;
    }
    else
    {
      this.certificateIssuerDN = certificate.getIssuerDN().getName();
      this.certificateSerial = certificate.getSerialNumber();
    }
  }

  public void setEntityContext(EntityContext ctx)
  {}
 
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
  
  public String getName()
  {
    return this.username;
  }
  
  /**
   * Declared before groups_type, so it is still null when that field is initialised, and that
   * first initialisation loads java.lang.String and stores it here.
   */
  private static java.lang.Class cachedStringClass;

  // Element type of the groups set
  final public static Class groups_type =
    (cachedStringClass != null) ? cachedStringClass :
    (cachedStringClass = loadClass( "java.lang.String" ));
  
  public void removeFromGroup( String role )
  {
    if ( this.groups == null )
      return;
      
    this.groups.remove( role );
  }
  
  /**
   * Two null passwords match, and a null argument never matches a stored password; otherwise
   * String.equals decides, so a stored "abc" accepts "abc" but rejects "ABC" or null.
   */
  public boolean authenticate( String password )
  {
    if ( password == null )
    {
      if ( this.password != null )
        return false;
        
      return true;
    }
    
    return password.equals( this.password );
  }

  public void ejbLoad()
  {}

  /**
   * Returns the live set, not a copy, or null if no group was ever added, so callers must handle
   * null.
   */
  public Set getGroups()
  {
    if ( this.groups == null )
      return null;
    
    return this.groups;
  }

  public void ejbRemove()
  {}

  public void ejbStore()
  {}
}
