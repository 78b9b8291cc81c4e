/*
 * Lists a security constraint's resource collections as name and description columns, with one
 * blank add-row when editable. Writing either column of the blank row creates a ResourceCollection
 * holding just that value and adds it to the constraint. On an existing row, an empty name removes
 * the collection and any other value updates the field. The table is refreshed only through
 * propertyChange on "resourceCollections" events, which the constructor registers for.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.server.http.deployment.ResourceCollection;
import com.dorbevel.server.http.deployment.SecurityConstraint;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class ResourceCollectionTableModel
  extends AbstractTableModel
  implements PropertyChangeListener
{
  protected SecurityConstraint constraint;
  protected boolean deployment;
  
  public boolean isCellEditable(int row, int col)
  {
    return !this.deployment;
  }
  
  public int getColumnCount()
  {
    return 2;
  }
  
  public String getColumnName(int col)
  {
    if (col == 0) {
      return "Name";
    }
    return "Description";
  }
  
  public void setValueAt(Object value, int row, int col)
  {
    if (row >= this.constraint.getResourceCollections().size())
    {
      // The new entry is added whatever the value, even an empty one.
      ResourceCollection resource = new ResourceCollection();
      if (col == 0) {
        resource.setName(value.toString());
      } else {
        resource.setDescription(value.toString());
      }
      this.constraint.addResourceCollection(resource);
    }
    else if (col == 0)
    {
      // Only the name column removes; an empty description is stored as is.
      if (value.toString().equals("")) {
        this.constraint.removeResourceCollection(row);
      } else {
        ((ResourceCollection)this.constraint.getResourceCollections().get(row)).setName(value.toString());
      }
    }
    else {
      ((ResourceCollection)this.constraint.getResourceCollections().get(row)).setDescription(value.toString());
    }
  }
  
  public Object getValueAt(int row, int col)
  {
    if (row < this.constraint.getResourceCollections().size())
    {
      if (col == 0) {
        return ((ResourceCollection)this.constraint.getResourceCollections().get(row)).getName6();
      }
      return ((ResourceCollection)this.constraint.getResourceCollections().get(row)).getDescription();
    }
    return "";
  }
  
  public int getRowCount()
  {
    // For example, 2 collections show 3 rows when editable and 2 when read-only.
    return this.constraint.getResourceCollections().size() + (1 - (this.deployment ? 1 : 0));
  }
  
  public void propertyChange(PropertyChangeEvent evt)
  {
    if (evt.getPropertyName().equals("resourceCollections")) {
      fireTableDataChanged();
    }
  }
  
  public ResourceCollectionTableModel(SecurityConstraint constraint, boolean readOnly)
  {
    constraint.addChangeListener(this);
    this.constraint = constraint;
    this.deployment = readOnly;
  }
}
