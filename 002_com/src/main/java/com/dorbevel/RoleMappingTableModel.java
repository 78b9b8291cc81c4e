/*
 * Table model for one container's security role references, with name, description and mapped-role
 * columns. Writing any cell at an index past the end of the list creates a SecurityRoleRef, sets
 * that field and adds it. Otherwise the existing reference is changed in place. The model listens
 * to the owner and redraws on any property change.
 */
package com.dorbevel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class RoleMappingTableModel extends AbstractTableModel implements PropertyChangeListener {
	private final static String[] COLUMN_NAMES = new String[]{"Name", "Description", "Mapped role"};
	protected SecurityRoleRefContainer owner;
	boolean readOnly;

	public RoleMappingTableModel(SecurityRoleRefContainer owner, boolean readOnly) {
		this.readOnly = readOnly;
		this.owner = owner;
		this.owner.addPropertyListener(this);
	}

	public String getColumnName(int column) {
		return COLUMN_NAMES[column];
	}

	public boolean isCellEditable(int row, int col) {
		return !this.readOnly;
	}

	public void propertyChange(PropertyChangeEvent evt) {
		this.fireTableDataChanged();
	}

	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		SecurityRoleRef roleRef;
		if (rowIndex >= this.owner.getSecurityRoleRefs().size()) {
			roleRef = new SecurityRoleRef();
		} else {
			roleRef = (SecurityRoleRef) this.owner.getSecurityRoleRefs().get(rowIndex);
		}
		// Column 2 and any higher index set the role link. An empty name is stored as it is, and
		// no row is removed here.
		if (columnIndex == 0) {
			roleRef.setClassName(value.toString());
		} else if (columnIndex == 1) {
			roleRef.setDescription(value.toString());
		} else {
			roleRef.setRoleLink(value.toString());
		}
		if (rowIndex >= this.owner.getSecurityRoleRefs().size()) {
			this.owner.addSecurityRoleRef(roleRef);
		}
	}

}
