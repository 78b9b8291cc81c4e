/*
 * Table model over an EjbJarDescriptor's dependents. An edit to an existing row updates that
 * dependent. An edit past the end creates a dependent with class "my.MyClass", applies the value
 * and adds it. Redraws happen only when the descriptor reports a "dependents" change.
 */
package com.dorbevel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class DependentsTableModel extends AbstractTableModel implements PropertyChangeListener {
  private EjbJarDescriptor ejb;
  private boolean readOnly;

  public DependentsTableModel(EjbJarDescriptor ejb, boolean readOnly) {
    this.readOnly = readOnly;
    this.ejb = ejb;
    this.ejb.addPropertyListener(this);
  }

  public String getColumnName(int i) {
    if (i == 0)
      return "Type";
    else
      return "Description";
  }

  public boolean isCellEditable(int row, int column) {
    return !readOnly;
  }

  public void propertyChange(PropertyChangeEvent x) {
    if (x.getPropertyName().equals("dependents"))
      fireTableDataChanged();
  }

  public void setValueAt(Object o, int row, int column) {
    DependentDescriptor ro;
    // A new dependent starts with the class "my.MyClass" until the edited value is applied.
    if (row >= ejb.getDependents().size())
      ro = new DependentDescriptor(ejb, "my.MyClass");
    else
      ro = (DependentDescriptor) ejb.getDependents().get(row);

    // Column 0 sets the class name; any other column sets the description.
    if (column == 0)
      ro.setClassName(o.toString());
    else
      ro.setDescription(o.toString());

    // The dependent is appended after the edit, so it joins the list already holding the new
    // value.
    if (row >= ejb.getDependents().size())
      ejb.addDependent(ro);
  }
}
