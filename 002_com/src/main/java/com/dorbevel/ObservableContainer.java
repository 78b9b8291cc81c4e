/*
 * Observable holder of ResourceRef children that also exposes a list of realms.
 */
package com.dorbevel;

import java.beans.PropertyChangeListener;
import java.util.List;

public interface ObservableContainer
{
  public void addPropertyListener(PropertyChangeListener listener);

  public void addChild(ResourceRef ref);

  public void removeChild(ResourceRef ref);

  public List getRealms();
}
