package com.dorbevel;

import java.beans.PropertyChangeListener;
import java.util.List;

/**
 *  A ObservableModel has properties that change over
 *  time. The properties can be observed.
 */

public interface ObservableModel
{
  /**
   * Only adding is declared; the interface offers no way to remove a listener.
   */
  public void addPropertyListener(PropertyChangeListener l);

  public List getVirtualHosts();

  public void setDepth(int depth);


  public void attachOwner(EnvEntry owner);
}
