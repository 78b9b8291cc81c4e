/*
 * Single-column list model of an application's welcome files, refreshed whenever the descriptor
 * reports a welcomeFiles change.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.gui.ListTableModel;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

public class WelcomeFileTableModel extends ListTableModel implements PropertyChangeListener
{
  private HttpApplicationDescriptor descriptor;

  public WelcomeFileTableModel(HttpApplicationDescriptor descriptor, boolean deployment)
  {
    super(null, "Welcome Files", deployment);
    this.descriptor = descriptor;
    this.descriptor._eg(this);
  }

  /**
   * Returns the descriptor's list on every call, since the superclass was given null in its place.
   */
  protected List _nk()
  {
    return descriptor._vt();
  }

  /**
   * @see java.beans.PropertyChangeListener#propertyChange(PropertyChangeEvent)
   */
  public void propertyChange(PropertyChangeEvent event)
  {
    if (event.getPropertyName().equals("welcomeFiles"))
      fireTableDataChanged();
  }
}
