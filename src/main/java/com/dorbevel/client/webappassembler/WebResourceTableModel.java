package com.dorbevel.client.webappassembler;

import com.dorbevel.server.http.deployment.ResourceCollection;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

/**
 * Single-column table of a resource collection's URL patterns. It is fully read-only in deployment
 * mode.
 */
public class WebResourceTableModel
  extends AbstractTableModel
  implements PropertyChangeListener
{
  protected ResourceCollection collection;
  
  protected boolean deployment;
  
  public boolean isCellEditable(int row, int column) {
    return (!this.deployment);
  }
  
  public int getColumnCount() {
    return 1;
  }
  
  public String getColumnName(int column) {
    return "URL pattern";
  }
  
  /**
   * The column index is ignored because there is only one column. Editing past the last row
   * appends a pattern unless it is left empty. An empty string removes an existing row, and any
   * other text replaces the pattern in place.
   */
  public void setValueAt(Object value, int row, int column) {
    if (row >= this.collection.getUrlPatterns().size()) {
      if (!value.toString().equals(""))
        this.collection.addUrlPattern(value.toString());
    } else if (value.toString().equals("")) {
      this.collection.removeUrlPattern(row);
    } else {
      this.collection.getUrlPatterns().set(row, value.toString());
    } 
  }
  
  public Object getValueAt(int row, int column) {
    if (row < this.collection.getUrlPatterns().size()) {
      return this.collection.getUrlPatterns().get(row);
    }
    return "";
  }
  
  public int getRowCount() {
    // an extra empty row for adding a pattern unless in deployment mode
    return this.collection.getUrlPatterns().size() + 1 - (this.deployment ? 1 : 0);
  }
  
  /**
   * Refreshes only for "urlPatterns" changes. Other property events on the collection are ignored.
   */
  public void propertyChange(PropertyChangeEvent evt) {
    if (evt.getPropertyName().equals("urlPatterns")) {
      fireTableDataChanged();
    }
  }
  
  public WebResourceTableModel(ResourceCollection collection, boolean deployment) {
    this.collection = collection;
    this.deployment = deployment;
    collection.addChangeListener(this);
  }
}
