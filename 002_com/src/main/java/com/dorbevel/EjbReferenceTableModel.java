package com.dorbevel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

/**
 * Six-column model over EjbRef rows from owner.getExtensions(). It refreshes on every property
 * change.
 */
public class EjbReferenceTableModel extends AbstractTableModel implements PropertyChangeListener {
	private final static String[] COLUMN_NAMES = new String[]{"Name", "Description", "Home", "Remote", "Type", "EJB Link"};
	protected ChildContainer owner;
	boolean readOnly;

	public EjbReferenceTableModel(ChildContainer owner, boolean readOnly) {
		this.readOnly = readOnly;
		this.owner = owner;
		this.owner.addPropertyListener(this);
	}

	public String getColumnName(int column) {
		return COLUMN_NAMES[column];
	}

	public boolean isCellEditable(int row, int col) {
		// Read-only mode leaves only the last column editable, otherwise all but the last
		boolean editable = (col < 5) != this.readOnly;
		if (editable) {
			return true;
		} else {
			return false;
		}
	}

	public void propertyChange(PropertyChangeEvent evt) {
		this.fireTableDataChanged();
	}

	/**
	 * An index at or past the size edits a new EjbRef named "newReference". An empty name on an
	 * existing row calls removeChild and returns. On a new row, an empty name is stored as is.
	 */
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		EjbRef resourceRef;
		if (rowIndex >= this.owner.getExtensions().size()) {
			resourceRef = new EjbRef("newReference", false);
		} else {
			resourceRef = (EjbRef) this.owner.getExtensions().get(rowIndex);
		}

		if (columnIndex == 0) {
			if (value.toString().equals("") && rowIndex < this.owner.getExtensions().size()) {
				this.owner.removeChild((EjbRef) this.owner.getExtensions().get(rowIndex));
				this.fireTableDataChanged();
				return;
			} else {
				resourceRef.setClassName(value.toString());
			}
		} else if (columnIndex == 1) {
			resourceRef.setDescription(value.toString());
		} else if (columnIndex == 2) {
			resourceRef.setHomeName(value.toString());
		} else if (columnIndex == 3) {
			resourceRef.setRemoteName(value.toString());
		} else if (columnIndex == 4) {
			// A null type is skipped, leaving the type unchanged. A null value in the other
			// columns throws NullPointerException.
			if (value != null && resourceRef != null) {
				resourceRef.setType(value.toString());
			}
		} else {
			resourceRef.setEjbLink(value.toString());
		}

		if (rowIndex >= this.owner.getExtensions().size()) {
			this.owner.addChild(resourceRef);
		}
	}

}
