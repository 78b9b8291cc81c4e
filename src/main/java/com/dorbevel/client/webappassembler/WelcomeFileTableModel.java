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
  
  protected List getList() {
    return this.descriptor.getListeners();
  }
  
  public void propertyChange(PropertyChangeEvent paramPropertyChangeEvent) {
    if (paramPropertyChangeEvent.getPropertyName().equals("welcomeFiles")) {
      fireTableDataChanged();
    }
  }
  
  /**
   * Registers itself on the descriptor so the table reloads whenever a "welcomeFiles" property
   * change is reported.
   */
  public WelcomeFileTableModel(HttpApplicationDescriptor paramHttpApplicationDescriptor, boolean paramBoolean) {
    super(null, "Welcome Files", paramBoolean);
    this.descriptor = paramHttpApplicationDescriptor;
    this.descriptor.addChangeListener(this);
  }
}
