/*
 * Shows the descriptor's filter mappings as a table of URL pattern, servlet name and filter name.
 * When editable, one blank add-row follows the mappings; setValueAt fills a new
 * FilterMappingDeployment for it and appends it through addFilterMapping. Every edit ends in
 * fireTableDataChanged, and propertyChange repaints only on "filterMappings" events.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.FilterMappingDeployment;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class FilterMappingTableModel
  extends AbstractTableModel
  implements PropertyChangeListener
{
  public static final String[] columnNames = { "Path", "Servlet", "Filter" };
  private HttpApplicationDescriptor descriptor;
  /**
   * True when read-only: no edits and no add-row.
   */
  boolean deployment;
  
  public String getColumnName(int column)
  {
    return columnNames[column];
  }
  
  public Object getValueAt(int row, int column)
  {
    if (row >= this.descriptor.getFilterMappings().size()) {
      return "";
    }
    FilterMappingDeployment value = (FilterMappingDeployment)this.descriptor.getFilterMappings().get(row);
    if (column == 0) {
      return value.getUrlPattern();
    }
    if (column == 1) {
      return value.getServletName();
    }
    return value.getFilterName();
  }
  
  public void setValueAt(Object aValue, int row, int column)
  {
    FilterMappingDeployment value;    if (row >= this.descriptor.getFilterMappings().size()) {
      // Blank add-row: the new mapping is built here and only added to the descriptor at the end.
      value = new FilterMappingDeployment();
    } else {
      value = (FilterMappingDeployment)this.descriptor.getFilterMappings().get(row);
    }
    if (column == 0)
    {
      // Clearing the path of an existing row removes that mapping
      if ((aValue.toString().equals("")) && (row < this.descriptor.getFilterMappings().size()))
      {
        this.descriptor.removeFilterMapping(row);
        fireTableDataChanged();
        return;
      }
      value.setUrlPattern(aValue.toString());
    }
    else if (column == 1)
    {
      // A null value stores null for the servlet or filter name.
      value.setServletName(aValue == null ? null : aValue.toString());
    }
    else
    {
      value.setFilterName(aValue == null ? null : aValue.toString());
    }
    // A new row is added unless the edit was an empty path, so clearing the path on the blank row
    // adds nothing.
    if ((row >= this.descriptor.getFilterMappings().size()) && ((column != 0) || (!aValue.toString().equals(""))))
    {
      this.descriptor.addFilterMapping(value);
    }
    fireTableDataChanged();
  }
  
  public boolean isCellEditable(int row, int column)
  {
    return !this.deployment;
  }
  
  public int getRowCount()
  {
    // Mapping count plus one blank row when editable, e.g. 2 mappings give 3 rows.
    return this.descriptor.getFilterMappings().size() + (1 - (this.deployment ? 1 : 0));
  }
  
  public int getColumnCount()
  {
    return 3;
  }
  
  public void propertyChange(PropertyChangeEvent evt)
  {
    if (evt.getPropertyName().equals("filterMappings")) {
      fireTableDataChanged();
    }
  }
  
  public FilterMappingTableModel(HttpApplicationDescriptor app, boolean readOnly)
  {
    this.deployment = readOnly;
    this.descriptor = app;
  }
}
