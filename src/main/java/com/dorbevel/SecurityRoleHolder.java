/*
 * Contract for holders of security roles: adding and removing roles, registering change listeners,
 * and exposing lifecycle listeners.
 */
package com.dorbevel;

import com.dorbevel.server.deployment.SecurityRole;

import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * Provides role holder functionality.
 *
 */
public interface SecurityRoleHolder {
  public List getLifecycleListeners ();
  public void addRole (SecurityRole role);
  public void addChangeListener (PropertyChangeListener l);
  public void removeRole (SecurityRole role);
}
