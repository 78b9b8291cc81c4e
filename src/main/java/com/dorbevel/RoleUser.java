/*
 * Presents a SecurityRole as a User: name and description come from the role, and group membership
 * is decided by whether the role's groups contain the group's name. It carries no credentials or
 * locale: mutators do nothing, getPassword returns an empty string, authenticate and hasPermission
 * always return false, and the certificate getters return null. Owner and extra are set only by
 * the three-argument constructor and are null otherwise.
 */
package com.dorbevel;

import com.dorbevel.security.Group;
import com.dorbevel.security.User;
import com.dorbevel.server.deployment.SecurityRole;

import java.math.BigInteger;
import java.security.Permission;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class RoleUser
  implements User
{
  private SecurityRole role;
  private User         owner;
  private Object       extra;

  public String getName()
  {
    return this.role.getName();
  }

  public Locale getLocale()
  {
    return null;
  }

  public void setLocale(Locale locale)
  {
  }

  public boolean hasPermission(Permission permission)
  {
    return false;
  }

  public String getDescription()
  {
    return this.role.getDescription();
  }

  public String getPassword()
  {
    return "";
  }

  public void setPassword(String password)
  {
  }

  public void setDescription(String description)
  {
  }

  public String getCertificateIssuerDN()
  {
    return null;
  }

  public void addToGroup(Group group)
  {
  }

  public void setCertificate(String issuerDN, BigInteger serialNumber)
  {
  }

  public void setCertificate(X509Certificate certificate)
  {
  }

  public boolean isMemberOf(Group group)
  {
    return this.role.getGroups().contains(group.getName());
  }

  public void removeFromGroup(Group group)
  {
  }

  public boolean authenticate(String password)
  {
    return false;
  }

  public BigInteger getCertificateSerial()
  {
    return null;
  }

  public SecurityRole getRole()
  {
    return this.role;
  }

  public String toString()
  {
    return "[role principal " + this.role.getName() + ']';
  }

  /**
   * A new empty set is returned on each call, independent of the role's groups.
   */
  public Set getGroups()
  {
    return new HashSet();
  }

  public User getOwner()
  {
    return this.owner;
  }

  public Object getExtra()
  {
    return this.extra;
  }

  public RoleUser(SecurityRole role)
  {
    this.role = role;
  }

  public RoleUser(SecurityRole role, User owner, Object extra)
  {
    this.role = role;
    this.owner = owner;
    this.extra = extra;
  }
}
