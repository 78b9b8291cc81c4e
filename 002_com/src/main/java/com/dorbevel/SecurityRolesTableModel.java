/*
 * Table model with Name and Description columns over the holder's getItems list of SecurityRole
 * objects. It registers itself with the holder and fires a full data change on every property
 * change. When editable, an extra last row lets the user add a role: writing a cell there creates
 * a SecurityRole and registers it with addEntryListener.
 */
package com.dorbevel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class SecurityRolesTableModel extends AbstractTableModel implements PropertyChangeListener {

	private static final String[] columnNames = {"Name","Description"};

	protected EntryListenable webApp;

	boolean readOnly;

	public int getRowCount() {
		// Example: three roles and editable gives four rows, with index 3 as the add row;
		// read-only gives three.
		return webApp.getItems().size() + (readOnly?0:1);
	}

	public SecurityRolesTableModel(EntryListenable webApp,boolean readOnly) {
		this.readOnly = readOnly;
		this.webApp = webApp;
		webApp.addPropertyListener(this);
	}

	public int getColumnCount() {
		return 2;
	}

	public String getColumnName(int column) {
		return columnNames[column];
	}

	public boolean isCellEditable(int row,int column) {
		return !readOnly;
	}

	public void propertyChange(PropertyChangeEvent evt) {
		fireTableDataChanged();
	}

	public void setValueAt(Object o,int row,int column) {
		SecurityRole securityRole;
		if (row >= webApp.getItems().size()) {
			// The new role is named from the cell text in column 0, otherwise "newRole". Typing a
			// description in the add row therefore yields a role "newRole" with that description.
			securityRole = new SecurityRole(column==0?o.toString():"newRole");
		} else
		securityRole = (SecurityRole)webApp.getItems().get(row);

		if (column == 0) {
			securityRole.setClassName(o.toString());
		} else
		if (column == 1) {
			securityRole.setDescription(o.toString());
		}
		// The size is read again, so the role is registered only while the row still lies past the
		// list.
		if (row >= webApp.getItems().size())
			webApp.addEntryListener(securityRole);
	}

	public void setWebApp(EntryListenable webApp) {
		// Identity check stops a repeated call with the same holder from registering the listener
		// twice.
		if (webApp != this.webApp) {
			this.webApp = webApp;
			webApp.addPropertyListener(this);
			fireTableDataChanged();
		}
	}
}// SecurityRolesTableModel
