/*
 * Presents an EJB package's client jar paths as a one-column table. Outside deployment mode the
 * table adds a blank last row for entering a new path. Edits go straight to the package, and the
 * table reloads whenever the package reports a "clientJars" property change.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.EJBPackage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class LinkedJarsTableModel extends AbstractTableModel implements PropertyChangeListener
{
  private EJBPackage container;

  private boolean deployment;

  public LinkedJarsTableModel(EJBPackage container, boolean deployment)
  {
    this.deployment = deployment;

    this.container = container;

    this.container.addPropertyChangeListener(this);
  }

  public Object getValueAt(int row, int column)
  {
    // Rows past the end of the list, meaning the blank entry row, show an empty string.
    if (row < container.getClientJars().size())
      return container.getClientJars().get(row);
    else
      return "";
  }

  public void setValueAt(Object aValue, int row, int column)
  {
    // Editing an existing row removes the old path and then adds the new text through
    // addClientJar, so the path is replaced rather than changed in place. An empty value only
    // deletes the old path.
    if (row < container.getClientJars().size())
      container.removeClientJar((String) getValueAt(row, column));

    if (!aValue.toString().equals(""))
      container.addClientJar((String) aValue.toString());

  }

  public int getColumnCount()
  {
    return 1;
  }

  public boolean isCellEditable(int row, int column)
  {
    return !deployment;
  }

  public int getRowCount()
  {
    // For example, two jars give three rows when editing and two rows in deployment mode.
    return container.getClientJars().size() + (deployment ? 0 : 1);
  }

  public String getColumnName(int column)
  {
    return "Path";
  }

  public void propertyChange(PropertyChangeEvent event)
  {
    if (event.getPropertyName().equals("clientJars"))
      fireTableDataChanged();
  }
}
