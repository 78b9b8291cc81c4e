/*
 * Single-column table model naming a web application's security constraints, read from the list
 * returned by getListeners. setValueAt creates, renames or removes a constraint depending on the
 * row and the value. The table redraws on the "securityConstraints" property.
 */
package com.dorbevel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class SecurityConstraintTableModel extends AbstractTableModel implements PropertyChangeListener {
	protected WebAppConfig2 webApp;
	protected boolean readOnly;

	public SecurityConstraintTableModel(WebAppConfig2 webApp, boolean readOnly) {
		webApp.addPropertyListener(this);
		this.webApp = webApp;
		this.readOnly = readOnly;
	}

	public boolean isCellEditable(int row, int col) {
		return !this.readOnly;
	}

	/**
	 * Every column reports the header "Name".
	 */
	public String getColumnName(int column) {
		return "Name";
	}

	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals("securityConstraints"))
			this.fireTableDataChanged();
	}

	/**
	 * At an index past the end of the list, a new constraint is added with the value as its
	 * description, even when the value is empty. On an existing row, an empty value removes the
	 * constraint by index and any other value sets its description. No table event is fired here;
	 * any redraw comes through propertyChange.
	 */
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		if (rowIndex >= this.webApp.getListeners().size()) {
			SecurityConstraint sc = new SecurityConstraint(this.webApp);
			sc.setDescription2(value.toString());
			this.webApp.addSecurityConstraint(sc);
		} else if (value.toString().equals("")) {
			this.webApp.removeSecurityConstraint(rowIndex);
		} else {
			SecurityConstraint sc = (SecurityConstraint) this.webApp.getListeners().get(rowIndex);
			sc.setDescription2(value.toString());
		}
	}

}
