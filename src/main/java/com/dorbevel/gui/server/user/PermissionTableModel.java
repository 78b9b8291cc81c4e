/*
 * Edits a permission list held as rows of three strings (type, name, actions), with one extra
 * blank row at the end for entering a new permission. Typing a type into that row appends a row,
 * clearing an existing row's type deletes it, and other edits write into the array in place. Empty
 * strings are stored as null.
 */
package com.dorbevel.gui.server.user;

import javax.swing.table.AbstractTableModel;

public class PermissionTableModel
    extends AbstractTableModel
{
  // Variables ..........................................................................
  private String[][] permissions;

  // Implementation .....................................................................
  protected void setPermissions(String[][] permissions)
  {
    this.permissions = permissions;
    fireTableDataChanged();
  }



  public String[][] getPermissions()
  {
    return permissions;
  }



  public boolean isCellEditable(int rowIndex, int columnIndex)
  {
    if(columnIndex == 0) return true;
    // The blank entry row accepts only a type.
    if(rowIndex >= permissions.length) return false;
    if(columnIndex == 1) return true;
    boolean result = false;
    // Actions become editable only once the row has a name.
    if(permissions[rowIndex][1] != null) result = true;
    return result;
  }



  public void setValueAt(Object object, int row, int column)
  {
    if(row >= permissions.length)
    {
      // Only the type column is editable here, so the new row gets the value in column 0 and nulls
      // in the others; an empty value adds nothing.
      if(object == null || object.toString().length() == 0) return;
      String[] added = new String[3];
      added[0] = object.toString();
      String[][] extended = new String[permissions.length + 1][];
      System.arraycopy(permissions, 0, extended, 0, permissions.length);
      extended[permissions.length] = added;
      permissions = extended;
      fireTableDataChanged();
    }
    else
    {
      if(column == 0)
      {
        if(object == null || object.toString().length() == 0)
        {
          // Example: with three rows, clearing row 1 copies row 0, then row 2 into index 1,
          // leaving two rows.
          String[][] removed = new String[permissions.length - 1][];
          System.arraycopy(permissions, 0, removed, 0, row);
          System.arraycopy(permissions, row + 1, removed, row, permissions.length - (row + 1));
          permissions = removed;
          fireTableDataChanged();
          return;
        }
      }
      if(object != null && object.toString().length() == 0) object = null;
      permissions[row][column] = (String)object;
    }
  }



  public int getRowCount()
  {
    return permissions.length + 1;
  }



  public int getColumnCount()
  {
    return 3;
  }



  public String getColumnName(int columnIndex)
  {
    switch(columnIndex)
    {
    case 0:
      return "Type";
    case 1:
      return "Name";
    default:
      return "Actions";
    }
  }



  public Object getValueAt(int rowIndex, int columnIndex)
  {
    if(rowIndex >= permissions.length) return "";
    return permissions[rowIndex][columnIndex];
  }



  public PermissionTableModel(String[][] permissions)
  {
    setPermissions(permissions);
  }
}
