/*
 * Edits are written straight into the PropertyMap, and keys holds a snapshot of its names that
 * refreshKeys rebuilds after every edit and on each change event from the container, which
 * setContainer subscribes to. Rows are read from that snapshot, so row indices follow key order.
 * getAvailableKeys offers the same names, minus ignored keys, to PropertyTable's key editor.
 */
package com.dorbevel.gui;

import com.dorbevel.CollectionUtils;
import com.dorbevel.PropertyMap;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

/**
 * Two-column table of a PropertyMap's properties, sorted by key and without ignored keys.
 * Unless immutable, an extra empty last row takes a new key.
 */
public class PropertyTableModel extends AbstractTableModel
  implements PropertyChangeListener
{
  private PropertyMap container;
  private Set ignoredKeys;
  private List keys;
  private String keyName;
  private String valueName;
  /**
   * When false, keys cannot be renamed and no new key can be entered, but existing values stay
   * editable.
   */
  private boolean canChangeProperties;
  private boolean immutable;

  protected void refreshKeys()
  {
    // Rebuilt from the container on each call, so the rows follow its current names.
    this.keys = CollectionUtils.toList(this.container.iteratePropertyNames());
    if (this.ignoredKeys != null) {
      this.keys.removeAll(this.ignoredKeys);
    }
    // Sorted by natural order, so row indices shift whenever a key is added, renamed or removed.
    Collections.sort(this.keys);
    fireTableDataChanged();
  }

  public void setIgnoredKeys(Set ignoredKeys)
  {
    this.ignoredKeys = ignoredKeys;
    // Without a container, the filter takes effect at the next setContainer.
    if (this.container != null)
      refreshKeys();
  }

  public String getColumnName(int column)
  {
    return ((column == 0) ? this.keyName : this.valueName);
  }

  public boolean isCellEditable(int row, int column)
  {
    if (this.immutable) return false;

    // For example, with canChangeProperties false and two keys, only the values in rows 0 and 1
    // are editable.
    if ((!this.canChangeProperties) && ((column == 0) || (row >= this.keys.size())))
    {
      return false;
    }

    // The value of the empty row for a new key is not editable
    if ((row >= this.keys.size()) && (column == 1)) {
      return false;
    }

    return true;
  }

  public Object getValueAt(int row, int column)
  {
    if (row >= this.keys.size()) {
      return "";
    }
    if (column == 0) {
      return this.keys.get(row);
    }

    return this.container.getProperty((String)this.keys.get(row));
  }

  public int getRowCount()
  {
    // Three keys give four rows, or three when immutable; before a container is set there are
    // none.
    return ((this.keys == null) ? 0 : (this.keys.size() + (1 - (this.immutable ? 1 : 0))));
  }

  public int getColumnCount() {
    return 2;
  }

  /**
   * Each edit ends with refreshKeys, so the snapshot is rebuilt from the container.
   */
  public void setValueAt(Object value, int row, int column)
  {
    // Typing into the spare row adds that key with an empty value; an empty key adds nothing.
    if (row >= this.keys.size()) {
      // On the spare row the column is not checked; the value is taken as the new key.
      if (!value.toString().equals(""))
        this.container.setProperty(value.toString(), "");
    } else if (column == 0) {
      // Renaming a key moves its value; an empty name removes the property
      String oldKey = (String)this.keys.get(row);
      // An unchanged name skips the remove and re-add.
      if (!value.equals(oldKey)) {
        String oldValue = this.container.getProperty(oldKey);
        this.container.removeProperty(oldKey);
        if (!value.equals(""))
          this.container.setProperty((String)value, oldValue);
      }
    }
    else {
      this.container.setProperty((String)this.keys.get(row), value.toString());
    }refreshKeys();
  }

  public void propertyChange(PropertyChangeEvent event) {
    refreshKeys();
  }

  public Set getAvailableKeys() {
    // A new set on each call, unsorted, unlike keys.
    HashSet availableKeys = new HashSet(this.container.getPropertyNames());
    if (this.ignoredKeys != null) {
      availableKeys.removeAll(this.ignoredKeys);
    }
    return availableKeys;
  }

  public void setContainer(PropertyMap container) {
    // Passing the same container again does nothing, so the listener is not added twice.
    if (container != this.container) {
      this.container = container;
      this.container.addChangeListener(this);
      refreshKeys();
    }
  }

  public PropertyTableModel(PropertyMap container, String keyName, String valueName, boolean canChangeProperties, boolean immutable) {
    this.keyName = keyName;
    this.valueName = valueName;
    this.canChangeProperties = canChangeProperties;
    this.immutable = immutable;
    // With a null container the model stays empty until setContainer is called.
    if (container != null)
      setContainer(container);
  }
}
