/*
 * Lists an EJB package's method permissions. When editing, the table has an "Enabled" check box
 * column and a description column, plus a blank last row for adding a permission. In deployment
 * mode it shows only descriptions, has no blank row and cannot be edited. Changes go to the
 * package, and the table reloads on "methodPermissions" events.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.MethodPermission;
import com.dorbevel.util.AbstractDescribable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class MethodPermissionTableModel extends AbstractTableModel implements PropertyChangeListener
{
  private EJBPackage jar;

  private boolean deployment;

  public MethodPermissionTableModel(EJBPackage jar, boolean deployment)
  {
    this.deployment = deployment;

    this.jar = jar;

    jar.addPropertyChangeListener(this);
  }

  public Object getValueAt(int row, int column)
  {
    // The blank entry row shows an unchecked box and an empty description.
    if (row >= jar.getMethodPermissions().size())
    {
      if (column == 0)
        return Boolean.FALSE;
      else
        return "";
    }

    AbstractDescribable permission = (MethodPermission) jar.getMethodPermissions().get(row);

    // Existing permissions always show as checked, because unchecking one removes it. In
    // deployment mode column 0 is the description column.
    if (column == 0 && !deployment)
      return Boolean.TRUE;
    else
      return permission.getDescription();
  }


  public int getColumnCount()
  {
    return deployment ? 1 : 2;
  }


  public int getRowCount()
  {
    return jar.getMethodPermissions().size() + (deployment ? 0 : 1);
  }


  public Class getColumnClass(int columnIndex)
  {
    // A Boolean column class makes JTable draw and edit column 0 as a check box.
    if (columnIndex == 0 && !deployment)
      try
      {
        return Class.forName("java.lang.Boolean");
      } catch (ClassNotFoundException ex)
      {
        throw new NoClassDefFoundError(ex.getMessage());
      }
    else
      try
      {
        return Class.forName("java.lang.String");
      } catch (ClassNotFoundException ex)
      {
        throw new NoClassDefFoundError(ex.getMessage());
      }
  }

  /** @return    The columnName value */
  public String getColumnName(int column)
  {
    if (column == 0 && !deployment)
      return "Enabled";
    else
      return "Description";
  }

  public boolean isCellEditable(int row, int column)
  {
    return !deployment;
  }

  public void setValueAt(Object aValue, int row, int column)
  {
    MethodPermission permission;

    if (row >= jar.getMethodPermissions().size())
    {
      // An edit in the blank row builds a new permission for the package and adds it only at the
      // end of this method.
      permission = new MethodPermission(jar);
    } else
    {
      permission = (MethodPermission) jar.getMethodPermissions().get(row);

      // Any edit of column 0 on an existing row, such as unchecking its box, removes that
      // permission.
      if (column == 0)
      {
        jar.removeMethodPermission(permission);
        return;
      }
    }

    // Checking the blank row's box adds a permission with no description. With 3 permissions, row
    // 3 is at least 3, so a new permission is built, column 0 sets nothing, and it is added.
    if (column == 1)
      permission.setDescription(aValue.toString());

    // The size is checked again because only a blank-row edit should add anything, and the list is
    // unchanged up to this point.
    if (row >= jar.getMethodPermissions().size())
      jar.addMethodPermission(permission);
  }


  public void propertyChange(PropertyChangeEvent event)
  {
    if (event.getPropertyName().equals("methodPermissions"))
      fireTableDataChanged();
  }
}
