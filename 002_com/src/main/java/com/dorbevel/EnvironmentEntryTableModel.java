/*
 * Table model for environment entries kept in the owner's getVirtualHosts list, with name, type,
 * value and description columns. There is one row per entry and, when the model is editable, one
 * blank row at the end; setting a cell in that row creates a new entry. Reads go through
 * getCellValue, which BooleanCellTable also calls to pick a renderer for the value column. The
 * constructor registers the model with the owner, and any property change from the owner redraws
 * the whole table.
 */
package com.dorbevel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class EnvironmentEntryTableModel extends AbstractTableModel implements PropertyChangeListener {
	private final static String[] COLUMN_NAMES = new String[]{"Name", "Type", "Value", "Description"};
	protected ObservableModel owner;
	/**
	 * In read-only mode only the value column can be edited, and setValueAt sends those edits to
	 * setMappedValue instead of setValue.
	 */
	boolean readOnly;

	public EnvironmentEntryTableModel(ObservableModel owner, boolean readOnly) {
		this.readOnly = readOnly;
		this.owner = owner;
		this.owner.addPropertyListener(this);
	}

	public String getColumnName(int column) {
		return COLUMN_NAMES[column];
	}

	public int getRowCount() {
		// For example, 3 entries give 4 rows when editable and 3 rows when read-only.
		return this.owner.getVirtualHosts().size() + (this.readOnly ? 0 : 1);
	}

	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		return getCellValue(rowIndex, columnIndex);
	}

	public boolean isCellEditable(int row, int col) {
		if (this.readOnly) {
			if (col == 2) {
				return true;
			}
			return false;
		}

		return true;
	}

	public void propertyChange(PropertyChangeEvent evt) {
		this.fireTableDataChanged();
	}

	/**
	 * Rows past the end read as "". If getObject throws InstantiationException, null is returned
	 * and the entry keeps its value.
	 */
	public Object getCellValue(int rowIndex, int columnIndex) {
		// Covers the blank trailing row, whose cells all read as empty strings.
		if (rowIndex >= this.owner.getVirtualHosts().size()) {
			return "";
		}
		EnvEntry envEntry = (EnvEntry) this.owner.getVirtualHosts().get(rowIndex);
		if (columnIndex == 0) {
			return envEntry.getName3();
		} else if (columnIndex == 1) {
			return envEntry.getType();
		} else if (columnIndex == 2) {
			try {
				return envEntry.getObject();
			} catch (InstantiationException ex) {
				return null;
			}
		} else {
			return envEntry.getDescription();
		}
	}

	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		EnvEntry envEntry;
		if (rowIndex >= this.owner.getVirtualHosts().size()) {
			// An edit in the trailing row builds a new EnvEntry from these defaults. It is
			// attached to the owner only at the end of this method, after the edited field is set.
			envEntry = new EnvEntry("newEntry", "", "java.lang.String", null);
		} else {
			envEntry = (EnvEntry) this.owner.getVirtualHosts().get(rowIndex);
		}

		if (columnIndex == 0) {
			// An empty name in the trailing row is ignored and no entry is created. On an existing
			// row, setDepth is called with the row index and the name is left unchanged.
			if (value.toString().equals("")) {
				if (rowIndex >= this.owner.getVirtualHosts().size()) {
					return;
				}
				this.owner.setDepth(rowIndex);
				return;
			} else {
				envEntry.setClassName(value.toString());
			}
		} else if (columnIndex == 1) {
			envEntry.setType(value.toString());
		} else if (columnIndex == 2) {
			if (this.readOnly) {
				envEntry.setMappedValue(value.toString());
			} else {
				envEntry.setValue(value.toString());
			}
		} else {
			envEntry.setDescription(value.toString());
		}

		// Reached only for trailing-row edits, whose entry is not yet in the list.
		if (rowIndex >= this.owner.getVirtualHosts().size()) {
			this.owner.attachOwner(envEntry);
		}
	}

}
