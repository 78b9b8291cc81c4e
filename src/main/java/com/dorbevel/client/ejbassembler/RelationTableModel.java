/*
 * Two-column table model of an EJBPackage's relationships, showing each one's name and
 * description. Outside deployment mode it adds a trailing blank row for entering a new
 * relationship; in deployment mode every cell is read-only. The model refreshes when the package
 * reports a 'relations' property change.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.EJBRelationship;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class RelationTableModel extends AbstractTableModel implements PropertyChangeListener{
    private EJBPackage jar;
    private boolean deployment;

    public java.lang.Object getValueAt(int row, int column){
        if (row<jar.getRelationships().size()) {
            EJBRelationship relation = (EJBRelationship) jar.getRelationships().get(row);
            if (column==0) {
                return relation.getName6();
            } else {
                return relation.getDescription();
            }
        } else {
            return "";
        }
    }
    public int getColumnCount() {
        return 2;
    }
    public int getRowCount() {
        return jar.getRelationships().size()+(deployment?0:1);
    }
    public String getColumnName(int column) {
        return column==0?"Name":"Description";
    }
    public boolean isCellEditable(int x, int y) {
        return !deployment;
    }
    public void setValueAt(java.lang.Object object, int row, int column) {
        EJBRelationship relation;
        if (row>=jar.getRelationships().size()){
            // A relation typed into the blank row starts with the placeholder name 'A
            // relationship'. That name stays if only the description column was edited.
            relation = new EJBRelationship("A relationship");
        } else {
            relation = (EJBRelationship) jar.getRelationships().get(row);
        }
        if (column==0) {
            relation.setName(object.toString());
        } else {
            relation.setDescription(object.toString());
        }
        // The new relation is added only after its field is set. Nothing has been added before
        // this point, so the size check still tells a new row from an existing one.
        if (row>=jar.getRelationships().size()) {
            jar.addRelationship(relation);
        }
    }

    public void propertyChange(PropertyChangeEvent event) {
        if (event.getPropertyName().equals("relations")) {
            fireTableDataChanged();
        }
    }

    public RelationTableModel(EJBPackage jar, boolean deployment) {
        super();
        this.deployment = deployment;
        this.jar = jar;
        jar.addChangeListener(this);
    }
}
