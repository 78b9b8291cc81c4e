/*
 * One-column table over a List of strings, with an extra blank row for adding a value unless in
 * deployment mode, where the table is read-only. Edits go through updateValue: empty text removes
 * the row, an existing row is replaced, and text on the blank row is appended; every edit and
 * setList fires a full data-change event.
 */
package com.dorbevel.gui;

import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class ListTableModel extends AbstractTableModel
{
  public Object getValueAt(int row, int column)
  {
    if (row < getList().size()) {
      // Items are shown by toString; the blank row past the end shows an empty string.
      return getList().get(row).toString();
    } else
      return "";
  }
  public int getColumnCount()
  {
    return 1;
  }
  public int getRowCount()
  {
    // For example 3 items give 4 rows when editable and 3 in deployment mode; a null list gives 0
    // rows.
    if (list == null)
      return 0;
    else
      return getList().size() + 1 - (deployment ? 1 : 0);
  }
  public boolean isCellEditable(int row, int column)
  {
    return !deployment;
  }
  public String getColumnName(int column)
  {
    return columnName;
  }
  protected List getList()
  {
    // A null list reads as empty; the returned list is immutable, and rows are 0 in that case, so
    // no edit reaches it.
    if (list == null)
      return Collections.EMPTY_LIST;
    else
      return list;
  }
  protected void updateValue(int row, Object value)
  {
    // Empty text on the blank row changes nothing, since there is no item to remove.
    if (value == null || value.toString().equals("")) {
      if (row < getList().size())
	getList().remove(row);
    } else if (row < getList().size()) {
      getList().set(row, value.toString());
    } else
      getList().add(value.toString());
  }
  public void setList(List someList)
  {
    list = someList;
    fireTableDataChanged();
  }
  public void setValueAt(Object object, int row, int column)
  {
    updateValue(row, object);
    fireTableDataChanged();
  }
  private List list;
  private boolean deployment;
  private String columnName;
  
  //--------------------------------------------------------------------------
  //-------
  //------- construction
  //-------
  //--------------------------------------------------------------------------
  
  public ListTableModel(List list, String columnName, boolean deployment)
  {
    this.deployment = deployment;
    this.columnName = columnName;
    this.list = list;
  }
}
