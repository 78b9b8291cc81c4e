/*
 * Shows the security role references of a registry as a three-column table of name, description
 * and mapped role. Rows map by index onto the registry's reference list. Outside deployment mode a
 * trailing blank row lets the user type a new reference, which setValueAt creates and appends. The
 * model registers itself with the registry and redraws the whole table on any change the registry
 * reports.
 */
package com.dorbevel.client.assembler;

import com.dorbevel.SecurityRoleRegistry;
import com.dorbevel.server.deployment.SecurityRoleReference;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class SecurityRoleReferenceTableModel extends AbstractTableModel
    implements PropertyChangeListener
{
  public final static String[] columnNames =
  {"Name", "Description", "Mapped role"};
  protected SecurityRoleRegistry container;
  boolean deployment;

  public String getColumnName(int col)
  {
    return columnNames[col];
  }

  public Object getValueAt(int row, int col)
  {
    // The trailing blank row has no reference behind it, so every column shows empty text.
    if (row >= container.getSecurityRoleReferences().size())
      return "";

    SecurityRoleReference reference = (SecurityRoleReference)(container.
        getSecurityRoleReferences().get(row));

    if (col == 0)
      return reference.getName();
    else if (col == 1)
      return reference.getDescription();
    else
      return reference.getLink();
  }

  public void setValueAt(Object value, int row, int col)
  {
    SecurityRoleReference reference;

    // Editing the blank row builds a fresh reference: with 3 references, row 3 is that row, and
    // typing a name there yields a reference with only that name set, which is appended to the
    // registry.
    if (row >= container.getSecurityRoleReferences().size())
      reference = new SecurityRoleReference();
    else
      reference = (SecurityRoleReference)container.getSecurityRoleReferences().
          get(row);

    if (col == 0)
      reference.setName(value.toString());
    else if (col == 1)
      reference.setDescription(value.toString());
    else
      reference.setLink(value.toString());

    if (row >= container.getSecurityRoleReferences().size())
    {
      container.addSecurityRoleReference(reference);
    }
  }

  public boolean isCellEditable(int row, int col)
  {
    return !deployment;
  }

  public int getRowCount()
  {
    // An extra blank row for adding new entries, unless in deployment mode
    return container.getSecurityRoleReferences().size() + 1 - (deployment ? 1 : 0);
  }

  public int getColumnCount()
  {
    return columnNames.length;
  }

  public void propertyChange(PropertyChangeEvent event)
  {
    fireTableDataChanged();
  }

  public SecurityRoleReferenceTableModel(SecurityRoleRegistry container,
                                         boolean deployment)
  {
    this.deployment = deployment;
    this.container = container;
    this.container.addChangeListener(this);
  }
}
