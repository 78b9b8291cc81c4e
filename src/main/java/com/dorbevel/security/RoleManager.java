/*
 * Principals are created from a name and password, optionally with a first role or an X.509
 * certificate, then moved in and out of roles by name; store is the only member declaring
 * IOException.
 */
package com.dorbevel.security;

import java.io.IOException;
import java.security.Principal;
import java.security.cert.X509Certificate;

/**
 * The application's view of its users and security roles, bound at java:comp/RoleManager.
 */
public interface RoleManager
{
  public Principal getPrincipal(String username);
  public Principal createPrincipal(String name, String password) throws InstantiationException, UserAlreadyExistsException;
  public Principal createPrincipal(String name, String password, String role) throws InstantiationException, UserAlreadyExistsException;
  public Principal createPrincipal(String name, String password, X509Certificate certificate) throws InstantiationException, UserAlreadyExistsException;
  public void remove(Principal principal);
  public void addToRole(Principal principal, String role);
  public void removeFromRole(Principal principal, String role);
  public boolean isPrincipalInRole(Principal principal, String role);
  /**
   * A failed login is signalled by the unchecked SecurityException, not by a return value.
   */
  public void login(String username, String password) throws SecurityException;
  public void store() throws IOException;
}
