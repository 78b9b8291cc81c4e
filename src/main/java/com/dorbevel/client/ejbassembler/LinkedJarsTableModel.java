/*
 * Single-column table model that shows and edits the client JAR paths of an EJBPackage. Outside
 * deployment mode a trailing blank row is added for entering a new path, and all cells are
 * editable. The model registers itself with the package and refreshes on 'clientJars' property
 * changes.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.EJBPackage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class LinkedJarsTableModel extends AbstractTableModel implements PropertyChangeListener{
    private EJBPackage container;
    private boolean deployment;

    public java.lang.Object getValueAt(int row, int column){
        if (row<container.getEjbClientJars().size()) {
            return container.getEjbClientJars().get(row);
        }
        return "";
    }
    public void setValueAt(java.lang.Object value, int row, int column) {
        // Editing an existing row first removes its old path and then adds the new value unless it
        // is empty, so clearing a cell deletes the entry. An edit on the blank row skips the
        // removal.
        if (row<container.getEjbClientJars().size()) {
            container.removeEjbClientJar((String) getValueAt(row, column));
        }
        if (!value.toString().equals(""))
            container.addEjbClientJar(value.toString());
    }
    public int getColumnCount() {
        return 1;
    }
    public boolean isCellEditable(int x, int y) {
        return !deployment;
    }
    public int getRowCount() {
        // For example, two jars give 3 rows when editable and 2 in deployment mode.
        return container.getEjbClientJars().size()+(deployment?0:1);
    }
    public String getColumnName(int column) {
        return "Path";
    }

    public void propertyChange(PropertyChangeEvent event) {
        if (event.getPropertyName().equals("clientJars")) {
            fireTableDataChanged();
        }
    }

    public LinkedJarsTableModel(EJBPackage container, boolean deployment) {
        super();
        this.deployment = deployment;
        this.container = container;
        this.container.addChangeListener(this);
    }
}
