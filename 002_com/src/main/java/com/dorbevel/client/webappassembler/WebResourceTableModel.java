package com.dorbevel.client.webappassembler;

import com.dorbevel.server.http.deployment.ResourceCollection;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

/**
 * Single-column table of a ResourceCollection's URL patterns. Outside deployment mode it has a
 * trailing blank row for adding patterns.
 */
public class WebResourceTableModel extends AbstractTableModel implements PropertyChangeListener
{
  protected ResourceCollection collection;
  protected boolean deployment;

  public WebResourceTableModel(ResourceCollection col, boolean p_deployment)
  {
    collection = col;
    deployment = p_deployment;
    collection._eg(this);
  }

  public boolean isCellEditable(int row, int col)
  {
    // The cell is editable iff we are not in deployment mode!
    return !deployment;
  }

  public int getColumnCount()
  {
    return 1;
  }

  public String getColumnName(int column)
  {
    return "URL pattern";
  }

  public void setValueAt(Object value, int row, int column)
  {
    // The bounds check comes first, so any non-empty text typed into the blank row is passed to _wd.
    if (row >= collection._wc().size()) // out of bounds -> add
    {
      if (!value.toString().equals(""))
        collection._wd(value.toString());
    }
    else if (value.toString().equals("")) // empty cell -> remove
      collection._we(row);
    else // exists -> replace
      collection._wc().set(row, value.toString());
  }

  public Object getValueAt(int row, int column)
  {
    // Return the element if it exists, return an empty string else
    if (row < collection._wc().size())
      return collection._wc().get(row);
    else
      return "";
  }

  public int getRowCount()
  {
    // in deployment mode, show just the number of patterns.
    // in non-deployment, also show an empty row
    return collection._wc().size() + (deployment ? 0 : 1);
  }

  public void propertyChange(PropertyChangeEvent event)
  {
    if (event.getPropertyName().equals("urlPatterns"))
      fireTableDataChanged();
  }
}
