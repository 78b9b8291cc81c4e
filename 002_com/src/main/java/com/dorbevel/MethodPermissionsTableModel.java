/*
 * Lists the owner's method permissions, one row each, refreshing when a "methodPermissions"
 * property change arrives. Read-only tables have only a Description column. Editable tables put a
 * Boolean "Enabled" column first and add a blank last row for creating a permission.
 */
package com.dorbevel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class MethodPermissionsTableModel extends AbstractTableModel implements PropertyChangeListener
{
  private boolean readOnly;

  private EjbJarDescriptor permissionOwner;

  public MethodPermissionsTableModel (EjbJarDescriptor owner, boolean readonly)
  {
    this.readOnly = readonly;
    this.permissionOwner = owner;

    permissionOwner.addPropertyListener (this);
  }

  public int getRowCount ()
  {
    // An editable table has one extra row at the end for a new entry.
    return permissionOwner.getMethodPermissions ().size() + (readOnly ? 0 : 1);
  }

  public int getColumnCount ()
  {
    return readOnly ? 1 : 2;
  }

  public Object getValueAt (int row, int column)
  {
    boolean exists = row < permissionOwner.getMethodPermissions ().size();

    // Column 0 reports whether the row holds a real permission, so only the blank row shows as
    // unticked.
    if (column == 0 && ! readOnly)
      return exists ? Boolean.TRUE : Boolean.FALSE;

    return exists ? ((MethodPermission)permissionOwner.getMethodPermissions ().get (row)).getDescription () : "";
  }
  
  public String getColumnName (int column)
  {
    return (column == 0 && ! readOnly) ? "Enabled" : "Description";
  }

  public boolean isCellEditable (int row, int column)
  {
    return ! readOnly;
  }
  
  public void propertyChange (PropertyChangeEvent e)
  {
    if (e.getPropertyName().equals ("methodPermissions"))
      fireTableDataChanged ();  
  }

  /**
   * On the blank row a new permission is created, given the description if column 1 was edited,
   * and then added. On an existing row, any edit to column 0 removes the permission. Example: with
   * two permissions the editable table has three rows, and typing "Admin" into row 2 column 1 adds
   * a third permission described as Admin.
   */
  public void setValueAt (Object to, int row, int column)
  {
    MethodPermission p;
    
    if (row >= permissionOwner.getMethodPermissions ().size())
      p = new MethodPermission (permissionOwner);
    else
    {
      p = (MethodPermission)permissionOwner.getMethodPermissions ().get (row);
      
      if (column == 0)
      {
        permissionOwner.removeMethodPermission (p);
        return;
      }
    }
    
    if (column == 1)
      p.setDescription (to.toString ());
      
    // Adds only when the edit was on the blank row; edits to existing rows change the permission
    // in place.
    if (row >= permissionOwner.getMethodPermissions ().size())
      permissionOwner.addMethodPermission (p);
    
  }

  /**
   * Column classes are resolved lazily and cached. A Boolean column class lets JTable render the
   * Enabled column as a checkbox.
   */
  private static Class booleanClass;
  private static Class stringClass;

  public Class getColumnClass (int column)
  {
    if (column == 0 && ! readOnly)
    {
        if (booleanClass != null) return booleanClass;
        return booleanClass = loadClass("java.lang.Boolean");
    }
    else
    {
        if (stringClass != null) return stringClass;
        return stringClass = loadClass("java.lang.String");
    }

  }

  /**
   * A missing core class is rethrown as an error rather than a checked exception.
   */
  private static Class loadClass(String className)
  {
      try
      {
          return Class.forName(className);
      }
      catch (ClassNotFoundException error)
      {
          throw new NoClassDefFoundError(error.getMessage());
      }
  }


}
