/*
 * One-column table of the names in an ApplicationNameRegistry. It adds a trailing blank row for
 * new names in design mode and is read-only in deployment mode. Editing a cell replaces a name by
 * removing the old one and adding the new text, so empty text deletes the row. The table refreshes
 * only on "roleNames" property changes.
 */
package com.dorbevel.client.assembler;

import com.dorbevel.ApplicationNameRegistry;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class RoleNameTableModel extends AbstractTableModel
  implements PropertyChangeListener
{
  private ApplicationNameRegistry container;
  private boolean deployment;

  public RoleNameTableModel(ApplicationNameRegistry container, boolean deployment)
  {
    this.deployment = deployment;
    this.container = container;
    container.addChangeListener(this); 
  }

  public Object getValueAt(int row, int col)
  {
    if (row < container.listNames().size())
      return container.listNames().get(row);
    else
      return "";
  }

  public int getColumnCount()
  {
    return 1;
  }

  public int getRowCount()
  {
    return container.listNames().size() + 1 - (deployment ? 1 : 0);
  }

  public String getColumnName(int col)
  {
    return "Role name";
  }

  public boolean isCellEditable(int row, int column)
  {
    return !deployment;
  }

  public void propertyChange(PropertyChangeEvent pce)
  {
    if (pce.getPropertyName().equals("roleNames"))
        fireTableDataChanged();
  }

  public void setValueAt(Object value, int row, int column)
  {
    // Example: editing "admin" to "manager" removes "admin" and then adds "manager"; the blank row
    // has nothing to remove.
    if (row < container.listNames().size())
    {
      container.removeName((String)container.listNames().get(row));
    }

    // Null or empty input stops after the removal, which turns the edit into a delete.
    if (value == null || value.toString().equals(""))
      return;

    container.addName(value.toString());
  }


}
