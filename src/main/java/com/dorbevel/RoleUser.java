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

  public void setLocale(Locale paramLocale)
  {
  }

  public boolean hasPermission(Permission paramPermission)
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

  public void setPassword(String paramString)
  {
  }

  public void setDescription(String paramString)
  {
  }

  public String getCertificateIssuerDN()
  {
    return null;
  }

  public void addToGroup(Group paramGroup)
  {
  }

  public void setCertificate(String paramString, BigInteger paramBigInteger)
  {
  }

  public void setCertificate(X509Certificate paramX509Certificate)
  {
  }

  public boolean isMemberOf(Group paramGroup)
  {
    return this.role.getGroups().contains(paramGroup.getName());
  }

  public void removeFromGroup(Group paramGroup)
  {
  }

  public boolean authenticate(String paramString)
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

  public RoleUser(SecurityRole paramSecurityRole)
  {
    this.role = paramSecurityRole;
  }

  public RoleUser(SecurityRole paramSecurityRole, User paramUser, Object paramObject)
  {
    this.role = paramSecurityRole;
    this.owner = paramUser;
    this.extra = paramObject;
  }
}
