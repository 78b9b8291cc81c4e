/*
 * Base table model for editing key/value entries: subclasses own the storage, and this class turns
 * cell edits into their add, remove and update calls. As a property listener it redraws all rows
 * when the filtered property changes, or when any property changes if filterKey is null.
 */
package com.dorbevel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public abstract class EntryTableModel extends AbstractTableModel
  implements PropertyChangeListener
{
  private String [] columnNames;
  private String filterKey;
  boolean readOnly;

  protected abstract void setRowValue(int index,Object value);
  
  public EntryTableModel(String [] columnNames, String filterKey, boolean readOnly)
  {
    this.filterKey = filterKey;
    this.columnNames = columnNames;
    this.readOnly=readOnly;
  }
  
  protected abstract Map.Entry getEntry(int index);
  
  public String getColumnName(int c){
    return columnNames[c]; 
  }
  
  public boolean isCellEditable(int row, int col)
  {
    return !readOnly;
  }
    
  public void propertyChange(PropertyChangeEvent evt)
  {
    if (filterKey == null || evt.getPropertyName().equals(filterKey))
    {
      fireTableDataChanged();
    }
  }
  
  protected abstract void removeRow(int index);
  
  protected abstract int entryCount();
  
  protected abstract void addEntry(Object key,Object value);
  /**
   * A row at or beyond entryCount is a blank entry. Typing "a" in its column 0 adds ("a",""),
   * typing "x" in column 1 adds ("","x"), and an empty key adds nothing. Clearing column 0 of an
   * existing row removes that row.
   */
  public void setValueAt(Object aValue, int row, int column)
  {
    Map.Entry uv;
    if(row>=entryCount()) uv=new MappingEntry();
    else uv=getEntry(row);
    

    if (column == 0) 
    {
      if(((String)aValue.toString()).equals("") && row< entryCount()) {
        removeRow(row);
        fireTableDataChanged();
        return;
      }
      if (row>=entryCount())  ((MappingEntry)uv).setKey(aValue.toString());
      else setRowValue(row, aValue);
    }
    else uv.setValue(aValue.toString());
    
    if (row>=entryCount()&&(column!=0||!aValue.toString().equals(""))) addEntry(uv.getKey(),uv.getValue());
    fireTableDataChanged();
  }
  
}
