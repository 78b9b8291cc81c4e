/*
 * Four-column table model over a ResourceAdapter's configuration properties: name, type, value and
 * description. Outside read-only mode an extra blank last row accepts new properties, which
 * setValueAt creates and appends. In read-only mode only the value column is editable, and those
 * edits go to the runtime value. Any change event from the adapter refreshes the whole table.
 */
package com.dorbevel;

import com.dorbevel.server.connector.deployment.ConfigurationProperty;
import com.dorbevel.server.connector.deployment.ResourceAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class PropertyTableModel2 extends AbstractTableModel
      implements PropertyChangeListener {
    protected ResourceAdapter propertyOwner;
    boolean readOnly;

    private static final String[] COLUMN_NAMES = { "Name", "Type", "Value", "Description" };

    public PropertyTableModel2(ResourceAdapter propertyOwner, boolean readOnly)
    {
      this.readOnly = readOnly;
      this.propertyOwner = propertyOwner;
      propertyOwner.addChangeListener(this);
    }
    
    /**
     * Outside read-only mode an empty last row takes a new property.
     */
    public int getRowCount() {
      return propertyOwner.getConfigurationProperties().size() + (readOnly ? 0 : 1);
    }

    public int getColumnCount() {
      return COLUMN_NAMES.length;
    }

    public Object getValueAt(int row, int col) {
      // The extra new-property row shows an empty string in every column.
      if (row >= propertyOwner.getConfigurationProperties().size())
        return "";
      ConfigurationProperty pr = (ConfigurationProperty) propertyOwner.getConfigurationProperties().get(row);
      switch (col) {
        case 0: return pr.getName();
        case 1: return pr.getType();
        case 2: return pr.getValue();
        default: return pr.getDescription();
      }
    }

    public String getColumnName(int i) {
      return COLUMN_NAMES[i];
    }
    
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
    
    public void setValueAt(Object aValue, int row, int col) {
      ConfigurationProperty pr = null;
      if (row >= propertyOwner.getConfigurationProperties().size()) {
        // A new property starts from fixed defaults and is appended only below, after the edit is
        // applied, so it enters the list already holding the edited column.
        pr = new ConfigurationProperty("newProperty", "", "java.lang.String", null);
      } else {
        pr = (ConfigurationProperty) propertyOwner.getConfigurationProperties().get(row);
      }
      
      if (col == 0) {
        // Empty name text deletes an existing row; on the extra row it is ignored and nothing is
        // added.
        if (aValue.toString().equals("")) {
          if (row >= propertyOwner.getConfigurationProperties().size())
            return;
          propertyOwner.removeConfigurationProperty(row);
          return;
        }
        pr.setName(aValue.toString());
      } else if (col == 1) {
        pr.setType(aValue.toString());
      } else if (col == 2) {
        if (readOnly) {
          // Read-only edits go to setRuntimeValue rather than setValue.
          pr.setRuntimeValue(aValue.toString());
        } else {
          pr.setValue(aValue.toString());
        }
      } else {
        pr.setDescription(aValue.toString());
      }
      
      // This is still true for a new property, since it has not been added yet; existing rows were
      // changed in place.
      if (row >= propertyOwner.getConfigurationProperties().size()) {
        propertyOwner.addConfigurationProperty(pr);
      }
    }
}
