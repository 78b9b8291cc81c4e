/*
 * Java SecurityManager that passes each overridden check to the default SecurityManager only when
 * enforcing is true, and otherwise allows it. Exit is refused in both modes, and single-property
 * reads are never checked.
 */
package com.dorbevel;

import java.security.Permission;

public class ToggleSecurityManager extends SecurityManager
{
  /**
   * Set once in the constructor, so the mode cannot change after the manager is installed.
   */
  protected final boolean enforcing;

  public ToggleSecurityManager(boolean on)
  {
    enforcing = on;
  }

  /**
   * Base-class checks not overridden here call checkPermission, so they also pass when enforcing
   * is false.
   */
  public void checkPermission(Permission permission)
  {
    if (enforcing) {
      super.checkPermission(permission);
    }
  }

  public void checkAccess(ThreadGroup threadgroup)
  {
    if (enforcing) {
      super.checkAccess(threadgroup);
    }
  }

  public void checkAccess(Thread thread)
  {
    if (enforcing) {
      super.checkAccess(thread);
    }
  }

  public void checkCreateClassLoader()
  {
    if (enforcing) {
      super.checkCreateClassLoader();
    }
  }

  public void checkExit(int status)
  {
    // Throws whatever enforcing is, so System.exit fails with SecurityException instead of
    // stopping the VM.
    throw new SecurityException("VM shutdown not allowed");
  }

  public void checkPropertiesAccess()
  {
    if (enforcing) {
      super.checkPropertiesAccess();
    }
  }

  public void checkPropertyAccess(String key)
  {
    // access to a single property is always allowed
  }

  public void checkConnect(String host, int port)
  {
    if (enforcing) {
      super.checkConnect(host, port);
    }
  }

  public void checkWrite(String file)
  {
    if (enforcing) {
      super.checkWrite(file);
    }
  }

  public void checkRead(String file)
  {
    if (enforcing) {
      super.checkRead(file);
    }
  }

  public void checkListen(int port)
  {
    if (enforcing) {
      super.checkListen(port);
    }
  }

  public void checkAccept(String host, int port)
  {
    if (enforcing) {
      super.checkAccept(host, port);
    }
  }

}
