/*
 * Source of listed items that accepts property-change listeners and can add or remove SecurityRole
 * objects as entry listeners.
 */
package com.dorbevel;

import java.beans.PropertyChangeListener;
import java.util.List;

public interface EntryListenable
{
  public void addPropertyListener(PropertyChangeListener listener);
  
  public List getItems();
  
  public void addEntryListener(SecurityRole role);
  
  public void removeEntryListener(SecurityRole role);
}
