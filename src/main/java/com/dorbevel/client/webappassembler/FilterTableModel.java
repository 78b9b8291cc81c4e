/*
 * Lists the application's filters as name, class and description columns, with one blank add-row
 * when editable. Editing the blank row first appends a filter with a placeholder name and class,
 * then applies the edit to it; an empty name removes the row. setValueAt fires no table event
 * itself. The constructor registers the model with the descriptor, and propertyChange repaints on
 * "filters" or "jsps" events. getFilters and removeFilter are the overridable access points to the
 * list.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.server.http.deployment.FilterDescriptor;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class FilterTableModel
  extends AbstractTableModel
  implements PropertyChangeListener
{
  public static final String[] columnNames = { "Name", "Class", "Description" };
  protected HttpApplicationDescriptor application;
  protected boolean deployment;
  
  public boolean isCellEditable(int row, int col)
  {
    return !this.deployment;
  }
  
  public int getColumnCount()
  {
    return 3;
  }
  
  public String getColumnName(int col)
  {
    return columnNames[col];
  }
  
  public void setValueAt(Object value, int row, int col)
  {
    FilterDescriptor filterDescriptor;
    if (row >= getFilters().size())
    {
      // The new filter gets a placeholder name and class and is added at once, so its index equals
      // row for the steps below.
      filterDescriptor = new FilterDescriptor();
      filterDescriptor.setName("aFilter");
      filterDescriptor.setClassName("javax.servlet.Filter");
      this.application.addFilter(filterDescriptor);
    }
    else
    {
      filterDescriptor = (FilterDescriptor)getFilters().get(row);
    }
    // An empty name removes the row. On the blank row this removes the filter just added: with 2
    // filters, row 2 is appended and then removed at index 2.
    if ((col == 0) && (value.toString().equals("")))
    {
      removeFilter(row);
      return;
    }
    switch (col)
    {
    case 0: 
      filterDescriptor.setName(value.toString());
      break;
    case 1: 
      filterDescriptor.setClassName(value.toString());
      break;
    case 2: 
      filterDescriptor.setDescription(value.toString());
    }
  }
  
  public Object getValueAt(int row, int col)
  {
    if (row < getFilters().size())
    {
      switch (col)
      {
      case 0: 
        return ((FilterDescriptor)getFilters().get(row)).getName6();
      case 1: 
        return ((FilterDescriptor)getFilters().get(row)).getClassName();
      case 2: 
        return ((FilterDescriptor)getFilters().get(row)).getDescription();
      }
    }
    // The add-row and unknown columns read as empty.
    return "";
  }
  
  public int getRowCount()
  {
    return getFilters().size() + (1 - (this.deployment ? 1 : 0));
  }
  
  public void propertyChange(PropertyChangeEvent evt)
  {
    if ((evt.getPropertyName().equals("filters")) || (evt.getPropertyName().equals("jsps"))) {
      fireTableDataChanged();
    }
  }
  
  protected List getFilters()
  {
    return this.application.getFilters();
  }
  
  protected void removeFilter(int row)
  {
    this.application.removeFilter(row);
  }
  
  public FilterTableModel(HttpApplicationDescriptor app, boolean readOnly)
  {
    app.addChangeListener(this);
    this.application = app;
    this.deployment = readOnly;
  }
}
