/*
 * Adapts the descriptor's listener entries to the generic ListTableModel, which calls getList for
 * the rows and updateValue for edits. On an existing row, empty or null text removes the entry and
 * other text sets its listener class. A row past the end adds a new ListenerDescriptor through
 * addListener. Refreshes happen on "listeners" change events, for which the constructor registers
 * this model.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.gui.ListTableModel;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;
import com.dorbevel.server.http.deployment.ListenerDescriptor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

public class ListenerTableModel
  extends ListTableModel
  implements PropertyChangeListener
{
  private HttpApplicationDescriptor descriptor;
  
  protected List getList()
  {
    return this.descriptor.getPrecompiled();
  }
  
  public void propertyChange(PropertyChangeEvent evt)
  {
    if (evt.getPropertyName().equals("listeners")) {
      fireTableDataChanged();
    }
  }
  
  protected void updateValue(int row, Object value)
  {
    if (row < getList().size())
    {
      if ((value == null) || (value.toString().equals("")))
      {
        // Removal goes straight to the returned list, not through a descriptor method.
        getList().remove(row);
      }
      else
      {
        ListenerDescriptor listener = (ListenerDescriptor)getList().get(row);
        listener.setListenerClass(value.toString());
      }
    }
    else {
      this.descriptor.addListener(new ListenerDescriptor(value.toString()));
    }
  }
  
  public ListenerTableModel(HttpApplicationDescriptor descriptor, boolean readOnly)
  {
    super(null, "Listeners", readOnly);
    this.descriptor = descriptor;
    this.descriptor.addChangeListener(this);
  }
}
