/*
 * Observable holder of EjbRef children that also exposes a list of extensions.
 */
package com.dorbevel;

import java.beans.PropertyChangeListener;
import java.util.List;

public interface ChildContainer
{
  public void addPropertyListener(PropertyChangeListener listener);
  public List getExtensions();

  public void addChild(EjbRef ref);
  public void removeChild(EjbRef ref);
}
