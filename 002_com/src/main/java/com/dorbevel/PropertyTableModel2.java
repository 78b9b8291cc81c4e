package com.dorbevel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class PropertyTableModel2 extends AbstractTableModel
      implements PropertyChangeListener {
    protected ResourceAdapterConfig propertyOwner;
    boolean readOnly;

    private static final String[] COLUMN_NAMES = { "Name", "Type", "Value", "Description" };

    public PropertyTableModel2(ResourceAdapterConfig propertyOwner, boolean readOnly)
    {
      this.readOnly = readOnly;
      this.propertyOwner = propertyOwner;
      propertyOwner.addPropertyListener(this);
    }
    
    public String getColumnName(int i) {
      return COLUMN_NAMES[i];
    }
    
    /**
     * Read-only tables still allow editing column 2 (Value), which then sets an override value
     * instead of the value.
     */
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      if (readOnly) {
	if (columnIndex != 2) {
	  return false;
	} else {
	  return true;
	}
      } else {
	return true;
      }
    }
    
    public void propertyChange(PropertyChangeEvent pce) {
      fireTableDataChanged();
    }
    
    /**
     * A row past the end builds a property named "newProperty", applies the edit, then appends it.
     * An empty name removes an existing row, and on a new row it drops the edit.
     */
    public void setValueAt(Object aValue, int row, int col) {
      ConfigPropertyDescriptor pr = null;
      if (row >= propertyOwner.getConfigProperties().size()) {
        pr = new ConfigPropertyDescriptor("newProperty", "", "java.lang.String", null);
      } else {
        pr = (ConfigPropertyDescriptor) propertyOwner.getConfigProperties().get(row);
      }
      
      if (col == 0) {
        if (aValue.toString().equals("")) {
          if (row >= propertyOwner.getConfigProperties().size())
            return;
          propertyOwner.removeConfigProperty(row);
          return;
        }
        pr.setClassName(aValue.toString());
      } else if (col == 1) {
        pr.setType(aValue.toString());
      } else if (col == 2) {
        if (readOnly) {
          pr.setOverrideValue(aValue.toString());
        } else {
          pr.setValue(aValue.toString());
        }
      } else {
        pr.setDescription(aValue.toString());
      }
      
      if (row >= propertyOwner.getConfigProperties().size()) {
        propertyOwner.addConfigProperty(pr);
      }
    }
}
