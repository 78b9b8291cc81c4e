/*
 * Shows a list from an HTTP application descriptor through ListTableModel, reading it on each
 * getList call, and listens on that descriptor so a "welcomeFiles" change reloads the table.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.gui.ListTableModel;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

public class WelcomeFileTableModel
  extends ListTableModel
  implements PropertyChangeListener
{
  private HttpApplicationDescriptor descriptor;
  
  /**
   * Rows come from the descriptor's getListeners list, fetched on every call rather than cached.
   */
  protected List getList() {
    return this.descriptor.getListeners();
  }
  
  public void propertyChange(PropertyChangeEvent evt) {
    // Other property names are ignored and do not refresh the table.
    if (evt.getPropertyName().equals("welcomeFiles")) {
      fireTableDataChanged();
    }
  }
  
  /**
   * Registers itself on the descriptor so the table reloads whenever a "welcomeFiles" property
   * change is reported.
   */
  public WelcomeFileTableModel(HttpApplicationDescriptor descriptor, boolean deployment) {
    // The list argument is null here; this model supplies its rows through getList.
    super(null, "Welcome Files", deployment);
    this.descriptor = descriptor;
    this.descriptor.addChangeListener(this);
  }
}
