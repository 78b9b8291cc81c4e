/*
 * Table model for the ResourceRef entries in the owner's getRealms list, with name, description,
 * type and location columns. Writing any cell at an index past the end of the list creates a
 * reference, sets that one field and adds it to the owner. The constructor subscribes the model to
 * the owner, and any property change from the owner redraws the table.
 */
package com.dorbevel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class EnvironmentReferenceTableModel extends AbstractTableModel implements PropertyChangeListener {
	private final static String[] COLUMN_NAMES = new String[]{"Name", "Description", "Type", "Location"};
	protected ObservableContainer owner;
	boolean readOnly;

	public EnvironmentReferenceTableModel(ObservableContainer owner, boolean readOnly) {
		this.readOnly = readOnly;
		this.owner = owner;
		this.owner.addPropertyListener(this);
	}

	public String getColumnName(int column) {
		return COLUMN_NAMES[column];
	}

	public boolean isCellEditable(int row, int col) {
		// Read-only mode leaves only the last column editable, otherwise all but the last
		boolean editable = (col < 3) != this.readOnly;
		if (editable) {
			return true;
		} else {
			return false;
		}
	}

	public void propertyChange(PropertyChangeEvent evt) {
		this.fireTableDataChanged();
	}

	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		ResourceRef resourceRef;
		if (rowIndex >= this.owner.getRealms().size()) {
			try {
				// The checked InstantiationException from the constructor is rethrown as an
				// InternalError, so setValueAt declares no checked exception.
				resourceRef = new ResourceRef("newReference", "java.lang.String", true);
			} catch (InstantiationException e) {
				throw new InternalError("Error while instantiating: " + e.getMessage());
			}
		} else {
			resourceRef = (ResourceRef) this.owner.getRealms().get(rowIndex);
		}

		if (columnIndex == 0) {
			// An empty name at an index past the end returns without creating anything. On an
			// existing row it removes that reference through the owner and refreshes the table.
			if (value.toString().equals("")) {
				if (rowIndex >= this.owner.getRealms().size()) {
					return;
				}
				this.owner.removeChild((ResourceRef) this.owner.getRealms().get(rowIndex));
				this.fireTableDataChanged();
			} else {
				resourceRef.setClassName(value.toString());
			}
		} else if (columnIndex == 1) {
			resourceRef.setDescription(value.toString());
		} else if (columnIndex == 2) {
			resourceRef.setType(value.toString());
		} else {
			resourceRef.setLocation(value.toString());
		}

		// A reference built above for an index past the end is attached here, after its edited
		// field has been set.
		if (rowIndex >= this.owner.getRealms().size()) {
			this.owner.addChild(resourceRef);
		}
	}

}
