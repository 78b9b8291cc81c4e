/*
 * Two-column table model, name and description, over a SecurityConstraint's web resource
 * collections. It refreshes only on "resourceCollections" changes and allows editing unless it is
 * read-only.
 */
package com.dorbevel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class ResourceTableModel extends AbstractTableModel implements PropertyChangeListener {
  protected SecurityConstraint source;
  protected boolean readOnly;

  public ResourceTableModel(SecurityConstraint source, boolean readOnly) {
    source.addPropertyListener(this);
    this.source = source;
    this.readOnly = readOnly;
  }

  public boolean isCellEditable(int row, int col)
  {
    return !readOnly;
  }

  public String getColumnName(int i) {
    if(i == 0) return "Name";
    else return "Description";
  }

  public void propertyChange(PropertyChangeEvent e) {
    if(e.getPropertyName().equals("resourceCollections")) 
      fireTableDataChanged();
  }
  
  /**
   * A row at or past the end creates a collection that holds the edited column and appends it;
   * even empty name text is added this way. On an existing row, empty name text removes the row,
   * and other edits change it in place.
   */
  public void setValueAt(Object aValue, int row, int col) {
    if(row >= source.getResourceCollections().size()) {
      WebResourceCollection rResource = new WebResourceCollection();
      if(col == 0) {
        rResource.setClassName(aValue.toString());
      } else {
        rResource.setDescription(aValue.toString());
      }
      source.addResourceCollection(rResource);
    } else {
      if(col == 0) {
        if(aValue.toString().equals("")) source.removeResourceCollection(row);
        else ((WebResourceCollection)source.getResourceCollections().get(row)).setClassName(aValue.toString());
      } else {
        ((WebResourceCollection)source.getResourceCollections().get(row)).setDescription(aValue.toString());
      }
    }
  }
}
