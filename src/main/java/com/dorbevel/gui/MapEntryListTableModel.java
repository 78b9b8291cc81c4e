/*
 * Two-column table model over key-value entries that a subclass stores through the five abstract
 * methods; column 0 shows keys and column 1 values. Unless deployment is set, one spare row after
 * the entries takes a new entry, which setValueAt builds detached and stores with putEntry.
 * Clearing the key of an existing row removes that entry through removeEntry. Each edit, and each
 * matching property change event, fires a full data-changed notification.
 */
package com.dorbevel.gui;

import com.dorbevel.MutableMapEntry;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public abstract class MapEntryListTableModel extends AbstractTableModel
  implements PropertyChangeListener
{
  private String[] columnNames;
  private String propertyName;
  /**
   * When true, the spare row is dropped and no cell is editable.
   */
  boolean deployment;

  public String getColumnName(int column)
  {
    // columnNames needs at least two names, since getColumnCount reports two columns.
    return this.columnNames[column];
  }

  public Object getValueAt(int row, int column)
  {
    // The spare row past the last entry shows empty strings in both columns.
    if (row >= getEntryCount()) {
      return "";
    }

    Map.Entry entry = getEntry(row);

    if (column == 0) {
      return entry.getKey();
    }
    return entry.getValue();
  }

  /**
   * value must not be null, as every path calls toString on it.
   */
  public void setValueAt(Object value, int row, int column)
  {
    Object entry;
    // A row past the entries starts a detached MutableMapEntry, which is stored only by putEntry
    // below.
    if (row >= getEntryCount())
      entry = new MutableMapEntry();
    else {
      entry = getEntry(row);
    }
    if (column == 0) {
      // Clearing the key of an existing row removes that entry
      if ((value.toString().equals("")) && (row < getEntryCount())) {
        removeEntry(row);
        fireTableDataChanged();
        return;
      }
      // An existing key is changed through replaceKey, leaving the storage change to the subclass;
      // only the new detached entry is set directly.
      if (row >= getEntryCount()) {
        ((MutableMapEntry)entry).setKey(value.toString());
      } else
        replaceKey(row, value);
    }
    else {
      ((Map.Entry)entry).setValue(value.toString());
    }
    // A new entry is stored unless the edit was an empty key typed into the spare row; typing "k"
    // in column 0 of the spare row puts an entry with key k.
    if ((row >= getEntryCount()) && ((column != 0) || (!value.toString().equals("")))) {
      putEntry(((Map.Entry)entry).getKey(), ((Map.Entry)entry).getValue());
    }
    fireTableDataChanged();
  }

  public boolean isCellEditable(int row, int column)
  {
    return !this.deployment;
  }

  public int getRowCount()
  {
    // Three entries give four rows, or three in deployment mode.
    return (getEntryCount() + (1 - (this.deployment ? 1 : 0)));
  }

  public int getColumnCount()
  {
    return 2;
  }

  public void propertyChange(PropertyChangeEvent event)
  {
    // A null propertyName refreshes on every change event.
    if ((this.propertyName == null) || (event.getPropertyName().equals(this.propertyName)))
      fireTableDataChanged();
  }

  protected abstract int getEntryCount();

  protected abstract Map.Entry getEntry(int row);

  protected abstract void putEntry(Object key, Object value);

  protected abstract void replaceKey(int row, Object key);

  protected abstract void removeEntry(int row);

  public MapEntryListTableModel(String[] columnNames, String propertyName, boolean deployment)
  {
    this.propertyName = propertyName;
    this.columnNames = columnNames;
    this.deployment = deployment;
  }
}
