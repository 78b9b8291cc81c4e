/*
 * Shows the role names of a RoleHolder as a one-column table, with a blank row appended when
 * editable. It refreshes whenever the holder reports a roleNames property change.
 */
package com.dorbevel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class RoleNamesTableModel extends AbstractTableModel
  implements PropertyChangeListener
{
  private RoleHolder roleNames;
  private boolean readOnly;

  // constructor

  public RoleNamesTableModel(RoleHolder roleNames, boolean readOnly)
  {
    this.readOnly= readOnly;
    this.roleNames= roleNames;

    roleNames.addPropertyListener(this);
  }

  // getColumnCount

  public int getColumnCount()
  {
    return 1;
  }

  // getColumnName

  public String getColumnName(int column)
  {
    return "Role name";
  }

  // getRowCount

  public int getRowCount()
  {
    // The extra row when editable is where new names are typed.
    return roleNames.getRoleNames().size()+(readOnly ? 0 : 1);
  }

  // getValueAt

  public Object getValueAt(int row, int column)
  {
    return row<roleNames.getRoleNames().size()
           ? roleNames.getRoleNames().get(row)
           : "";
  }

  // isCellEditable

  public boolean isCellEditable(int row, int column)
  {
    return !readOnly;
  }

  // propertyChange

  public void propertyChange(PropertyChangeEvent event)
  {
    if (event.getPropertyName().equals("roleNames"))
    {
      fireTableDataChanged();
    }
  }

  // setValueAt

  public void setValueAt(Object value, int row, int column)
  {
    // Edits replace rather than modify: the old name at the row is removed first, then the new one
    // is added unless empty. So clearing a cell deletes the role, and typing into the blank row
    // adds one.
    if (row<roleNames.getRoleNames().size())
    {
      roleNames.removeRoleName((String) roleNames.getRoleNames().get(row));
    }
    if (value!=null && !value.toString().equals(""))
    {
      roleNames.addRoleName(value.toString());
    }
  }

}
