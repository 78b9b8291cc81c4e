/*
 * Entity bean holding a user's name, password, description, certificate issuer DN and serial,
 * locale and group names in public fields. Creation sets only the name and password; the other
 * fields change through setters, and every container lifecycle callback is empty. Group names live
 * in a set created on the first add, so getGroups returns null until a group has been added.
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

public class EJBUserBean
implements EntityBean
{
public String username;
public String password;
public String description;
public String certificateIssuerDN;
public BigInteger certificateSerial;
public Locale locale;
public Set groups;

/**
 * Set once in the static block below to String.class, the element type of the groups set.
 */
public static final Class groups_type;

public String ejbCreate(String username, String password)
throws CreateException
{
    this.username = username;
    this.password = password;

    // Returns null instead of a key; the method only fills the two fields.
    return null;
}

public void ejbPostCreate(String username, String password)
{
}

public String getName()
{
    return username;
}

public boolean authenticate(String password)
{
    // A null password authenticates only when no password is stored; otherwise the match is an
    // exact, case-sensitive equals against the stored value.
    if(password == null)
    {
        boolean authenticated = false;
        if(this.password == null)
            authenticated = true;
        return authenticated;
    }
    else
    {
        return password.equals(this.password);
    }
}

public boolean hasPermission(Permission permission)
{
    // Grants nothing on its own, so any permission has to come from the user's groups.
    return false;
}

public String getDescription()
{
    return description;
}

public Locale getLocale()
{
    return locale;
}

public void ejbActivate()
{
}

public void ejbStore()
{
}

public void ejbLoad()
{
}

public void ejbPassivate()
{
}

public void ejbRemove()
{
}

public void setEntityContext(EntityContext entitycontext)
{
}

public void unsetEntityContext()
{
}

public void setPassword(String password)
{
    this.password = password;
}

public String getPassword()
{
    return password;
}

public BigInteger getCertificateSerial()
{
    return certificateSerial;
}

public String getCertificateIssuerDN()
{
    return certificateIssuerDN;
}

public void setCertificate(String certificateIssuerDN, BigInteger certificateSerial)
{
    this.certificateIssuerDN = certificateIssuerDN;
    this.certificateSerial = certificateSerial;
}

public void setCertificate(X509Certificate x509certificate)
{
    if(x509certificate == null)
    {
        certificateIssuerDN = null;
        certificateSerial = null;
    } else
    {
        // Only the issuer's name and the serial are kept; the rest of the certificate is dropped.
        certificateIssuerDN = x509certificate.getIssuerDN().getName();
        certificateSerial = x509certificate.getSerialNumber();
    }
}

public void setLocale(Locale locale)
{
    this.locale = locale;
}

public Set getGroups()
{
    if(groups == null)
        return null;
    else
        return groups;
}

public void addToGroup(String group)
{
    // Created lazily; adding a name already present leaves the set unchanged.
    if(groups == null)
        groups = new HashSet();
    groups.add(group);
}

public void removeFromGroup(String group)
{
    if(groups == null)
        return;
    else
        groups.remove(group);
}

public void setDescription(String description)
{
    this.description = description;
}

public static Class stringArrayClass;

// Loads the named class and, unless asArray is set, returns its component type
static
  final Class findComponentClass(String qualifiedClass, boolean asArray)
{
    try
    {
    Class loadedClass = Class.forName(qualifiedClass);
    if(!asArray)
      loadedClass = loadedClass.getComponentType();
    return loadedClass;
}
            catch(ClassNotFoundException x)
      {
      throw new NoClassDefFoundError(x.getMessage());
      }

    }

    static 
    {
    // findComponentClass turns the String-array name into String.class, which is cached in
    // stringArrayClass.
    groups_type = stringArrayClass == null ? (stringArrayClass = findComponentClass("[Ljava.lang.String;", false)) : stringArrayClass;
    }

    }
