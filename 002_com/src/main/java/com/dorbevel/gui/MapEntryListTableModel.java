/*
 * Adapts an entry list held by a subclass to a two-column key/value Swing table. The subclass
 * supplies the count, lookup, add, key-change and remove hooks. Unless deployment is set, an extra
 * blank row at the end lets the user type a new entry. setValueAt routes each edit to those hooks
 * and then refreshes the whole table, and matching property-change events refresh it too.
 */
package com.dorbevel.gui;

import com.dorbevel._oy;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public abstract class MapEntryListTableModel
    extends AbstractTableModel
    implements PropertyChangeListener {
    boolean deployment;
    private String[] columnNames;
    private String propertyName;

    public MapEntryListTableModel(String[] columnNames, String propertyName,
				  boolean deployment) {
	this.propertyName = propertyName;
	this.columnNames = columnNames;
	this.deployment = deployment;
    }

    public String getColumnName(int i) {
	return columnNames[i];
    }

    public Object getValueAt(int row, int column) {
	// The trailing blank row, where row equals getEntryCount(), shows empty strings in both
	// columns.
	if (row >= getEntryCount())
	    return "";
	Map.Entry mapentry = getEntry(row);
	if (column == 0)
	    return mapentry.getKey();
	return mapentry.getValue();
    }

    public void setValueAt(Object object, int row, int column) {
	Map.Entry mapentry;
	// Editing the blank row works on a new _oy entry that is only handed to addEntry further down.
	if (row >= getEntryCount())
	    mapentry = new _oy();
	else
	    mapentry = getEntry(row);
	if (column == 0) {
	    // Clearing the key of an existing row removes that row. Clearing the blank row's key adds
	    // nothing.
	    if (object.toString().equals("") && row < getEntryCount()) {
		removeEntry(row);
		fireTableDataChanged();
		return;
	    }
	    if (row >= getEntryCount())
		((_oy) mapentry)._wk(object.toString());
	    else
		setEntryKey(row, object);
	} else
	    mapentry.setValue(object.toString());
	// A blank-row edit is added unless it was an empty key. For example, typing "x" into column 1
	// of the blank row adds an entry whose value is "x".
	if (!(row < getEntryCount()) && (column != 0 || !object.toString().equals("")))
	    addEntry(mapentry.getKey(), mapentry.getValue());
	fireTableDataChanged();
    }

    public boolean isCellEditable(int row, int column) {
	return !deployment;
    }

    protected abstract int getEntryCount();

    protected abstract Map.Entry getEntry(int row);

    protected abstract void addEntry(Object key, Object value);

    protected abstract void setEntryKey(int row, Object key);

    protected abstract void removeEntry(int row);

    public int getRowCount() {
	// For example, 3 entries give 4 rows when editable and 3 rows in deployment mode.
	return getEntryCount() + (deployment ? 0 : 1);
    }

    public int getColumnCount() {
	return 2;
    }

    /**
     * A null propertyName makes every event refresh the table.
     */
    public void propertyChange
	(PropertyChangeEvent propertychangeevent) {
	if (propertyName == null
	    || propertychangeevent.getPropertyName().equals(propertyName))
	    fireTableDataChanged();
    }
}
