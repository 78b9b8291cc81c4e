/*
 * Contract for objects that keep a list of role names, which can be read, added to and removed
 * from, and that accept property change listeners.
 */
package com.dorbevel;

import java.beans.PropertyChangeListener;
import java.util.List;

public interface RoleHolder {

  public void addPropertyListener(PropertyChangeListener l);
  
  public List getRoleNames();
  public void removeRoleName(String role);
  public void addRoleName(String name) ;
}
