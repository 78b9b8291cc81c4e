/*
 * Security manager that forbids VM exit whatever its flag says and allows every single-property
 * read. Each remaining overridden check goes to the default SecurityManager only when enabled is
 * true; when it is false, those checks allow everything.
 */
package com.dorbevel;

import java.security.Permission;

public class DelegatingSecurityManager extends SecurityManager
{
  protected final boolean enabled;

  public void checkExit(int status)
  {
    // Thrown on every exit request, including when enabled is false.
    throw new SecurityException("VM shutdown not allowed");
  }

  /**
   * The empty body allows every single-property read.
   */
  public void checkPropertyAccess(String prop)
  {
  }

  public void checkPropertiesAccess() {
    if (this.enabled)
      super.checkPropertiesAccess();
  }

  public void checkPermission(Permission perm) {
    if (this.enabled)
      super.checkPermission(perm);
  }

  public void checkRead(String file) {
    if (this.enabled)
      super.checkRead(file);
  }

  public void checkWrite(String file) {
    if (this.enabled)
      super.checkWrite(file);
  }

  public void checkCreateClassLoader() {
    if (this.enabled)
      super.checkCreateClassLoader();
  }

  public void checkAccept(String host, int port) {
    if (this.enabled)
      super.checkAccept(host, port);
  }

  public void checkConnect(String host, int port) {
    if (this.enabled)
      super.checkConnect(host, port);
  }

  public void checkAccess(Thread t) {
    if (this.enabled)
      super.checkAccess(t);
  }

  public void checkAccess(ThreadGroup t) {
    if (this.enabled)
      super.checkAccess(t);
  }

  public void checkListen(int port) {
    if (this.enabled)
      super.checkListen(port);
  }

  public DelegatingSecurityManager(boolean aenabled) {
    this.enabled = aenabled;
  }
}
