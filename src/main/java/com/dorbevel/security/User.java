package com.dorbevel.security;

import java.security.Permission;
import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.Set;

/**
 * A user known to a UserManager: a principal with a password, groups and the permissions of those
 * groups.
 */
public interface User extends Principal
{
  public String getDescription();
  public void setDescription(String description);
  public String getPassword();
  public void setPassword(String password);
  public Locale getLocale();
  public void setLocale(Locale locale);
  /**
   * True if the password matches this user's.
   */
  public boolean authenticate(String password);
  public Set getGroups();
  public boolean isMemberOf(Group group);
  public void addToGroup(Group group);
  public void removeFromGroup(Group group);
  /**
   * True if a group of this user grants the permission.
   */
  public boolean hasPermission(Permission permission);
  public void setCertificate(X509Certificate certificate);
  public void setCertificate(String issuerDN, BigInteger serialNumber);
  public BigInteger getCertificateSerial();
  public String getCertificateIssuerDN();
}
