/*
 * Shows the roles of a role holder as a two-column table of name and description, with a trailing
 * blank row for adding roles outside deployment mode. Rows map by index onto the holder's list,
 * and editing the blank row creates a role and adds it to the holder. setContainer switches to
 * another holder, and the model redraws on any change the holder reports.
 */
package com.dorbevel.client.assembler;

import com.dorbevel.SecurityRoleHolder;
import com.dorbevel.server.deployment.SecurityRole;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class SecurityRolesTableModel
    extends AbstractTableModel
    implements PropertyChangeListener
{
  public final static String[] columnNames =
      {"Name", "Description"};
  protected SecurityRoleHolder container;
  boolean deployment;

  public String getColumnName(int col)
  {
    return columnNames[col];
  }

  public Object getValueAt(int row, int col)
  {
    if (row >= container.getLifecycleListeners().size())
      return "";
    else if (col == 0)
      return ((SecurityRole) container.getLifecycleListeners().get(row)).
          getName();
    else
      return ((SecurityRole) container.getLifecycleListeners().get(row)).
          getDescription();
  }

  public void setValueAt(Object value, int row, int col)
  {
    SecurityRole role;

    if (row >= container.getLifecycleListeners().size())
    {
      // A new role gets the typed name when the name column is edited. Editing the description of
      // the blank row instead yields a role named newRole, which keeps that name.
      role = new SecurityRole(col == 0 ? value.toString() : "newRole");
    }
    else
    {
      role = (SecurityRole)container.getLifecycleListeners().get(row);
    }

    if (col == 0)
      role.setName(value.toString());
    else if (col == 1)
      role.setDescription(value.toString());

    if (row >= container.getLifecycleListeners().size())
    {
      container.addRole(role);
    }
  }

  public boolean isCellEditable(int row, int col)
  {
    return !deployment;
  }

  public int getRowCount()
  {
    // An extra blank row for adding new roles, unless in deployment mode
    return container.getLifecycleListeners().size() + 1 - (deployment ? 1 : 0);
  }

  public int getColumnCount()
  {
    return columnNames.length;
  }

  public void propertyChange(PropertyChangeEvent event)
  {
    this.fireTableDataChanged();
  }

  public void setContainer(SecurityRoleHolder container)
  {
    // Passing the current holder again does nothing, so the listener is not registered twice on
    // it.
    if (container != this.container)
    {
      this.container = container;
      container.addChangeListener(this);
      this.fireTableDataChanged();
    }
  }

  public SecurityRolesTableModel(SecurityRoleHolder container,
                                 boolean deployment)
  {
    this.deployment = deployment;
    this.container = container;
    this.container.addChangeListener(this);
  }
}
