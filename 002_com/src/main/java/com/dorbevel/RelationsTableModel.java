/*
 * Table model over an EjbJarDescriptor's relations with Name and Description columns, redrawn only
 * on "relations" changes. An edit past the last relation creates an EjbRelation named "A
 * relationship", applies the value and adds it. An edit to an earlier row updates that relation.
 */
package com.dorbevel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class RelationsTableModel extends AbstractTableModel implements PropertyChangeListener {
  private EjbJarDescriptor ejb;
  private boolean readOnly;

  public RelationsTableModel(EjbJarDescriptor ejb, boolean readOnly) {
    this.readOnly = readOnly;
    this.ejb = ejb;
    this.ejb.addPropertyListener(this);
  }

  public String getColumnName(int i) {
    if (i == 0)
      return "Name";
    else
      return "Description";
  }

  public boolean isCellEditable(int row, int column) {
    return !readOnly;
  }

  public void propertyChange(PropertyChangeEvent x) {
    if (x.getPropertyName().equals("relations"))
      fireTableDataChanged();
  }

  public void setValueAt(Object o, int row, int column) {
    EjbRelation ro;
    if (row >= ejb.getRelations().size())
      ro = new EjbRelation("A relationship");
    else
      ro = (EjbRelation) ejb.getRelations().get(row);

    // Column 0 sets the name through setClassName; any other column sets the description.
    if (column == 0)
      ro.setClassName(o.toString());
    else
      ro.setDescription(o.toString());

    // The relation is appended after the edit, so it joins the list already holding the new value.
    if (row >= ejb.getRelations().size())
      ejb.addRelation(ro);
  }
}
