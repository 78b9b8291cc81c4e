/*
 * Implemented by objects that own a list of security role references and report changes to
 * property listeners.
 */
package com.dorbevel;

import java.beans.PropertyChangeListener;
import java.util.List;

public interface SecurityRoleRefContainer {
  public void addPropertyListener(PropertyChangeListener listener);
  public void addSecurityRoleRef(SecurityRoleRef ref);
  public void removeSecurityRoleRef(SecurityRoleRef ref);
  public List getSecurityRoleRefs();
}
