/*
 * Declares the remote view of a user entity bean that EJBUserWrapper drives: profile fields,
 * password check, certificate identity, and group membership kept as names. Every method declares
 * RemoteException, which the wrapper turns into unchecked exceptions.
 */
package com.dorbevel.ejb;

import java.math.BigInteger;
import java.rmi.RemoteException;
import java.security.Permission;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.Set;

import javax.ejb.EJBObject;

public interface EJBUser extends EJBObject
{
  public String getDescription() throws RemoteException;

  public boolean hasPermission(Permission permission) throws RemoteException;

  public void setDescription(String s) throws RemoteException;

  public Locale getLocale() throws RemoteException;
  public void setLocale(Locale value) throws RemoteException;
 
  public void setPassword(String password) throws RemoteException;
  public String getPassword() throws RemoteException;
  
  public String getCertificateIssuerDN() throws RemoteException;

  public void addToGroup(String group) throws RemoteException;
  public void setCertificate(String issuerDN, BigInteger serial) throws RemoteException;
  
  public void setCertificate(X509Certificate certificate) throws RemoteException;
  public BigInteger getCertificateSerial() throws RemoteException;
  public String getName() throws RemoteException;
  public void removeFromGroup(String group) throws RemoteException;
  
  public boolean authenticate(String password) throws RemoteException;
  
  /**
   * EJBUserWrapper reads the entries as group names and treats a null result as no groups.
   */
  public Set getGroups() throws RemoteException;
}
