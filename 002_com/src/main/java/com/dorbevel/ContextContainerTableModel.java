/*
 * Single-column table model over a ContextContainer that redraws the whole table on any property
 * change of the container.
 */
package com.dorbevel;

import com.dorbevel.naming.ContextContainer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class ContextContainerTableModel extends AbstractTableModel implements PropertyChangeListener {
  protected ContextContainer contextContainer;

  public String getColumnName(int i) {
    return "Name";
  }

  public void propertyChange(PropertyChangeEvent e) {
    fireTableDataChanged();
  }

  /**
   * Moves the listener from the previous container to the new one; the argument must not be null.
   */
  public void setContextContainer(ContextContainer contextContainer) {
    if(this.contextContainer != null) this.contextContainer.removePropertyChangeListener(this);
    this.contextContainer = contextContainer;
    contextContainer.addPropertyListener(this);
    fireTableDataChanged();
  } 
}
