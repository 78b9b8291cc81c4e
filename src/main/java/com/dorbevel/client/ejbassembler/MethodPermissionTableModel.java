/*
 * Table model of an EJBPackage's method permissions. Outside deployment mode it has an 'Enabled'
 * checkbox column, a description column and a trailing blank row. Ticking the blank row adds a
 * permission, unticking an existing row removes it, and editing a description updates or creates
 * one. In deployment mode only the description column is shown, read-only. The model refreshes on
 * 'methodPermissions' changes from the package.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.MethodPermission;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class MethodPermissionTableModel extends AbstractTableModel implements PropertyChangeListener{
    private EJBPackage jar;
    private boolean deployment;

    public java.lang.Object getValueAt(int row, int column){
        if (row<jar.getMethodPermissions().size()) {
            MethodPermission perm = (MethodPermission) jar.getMethodPermissions().get(row);
            // Existing rows always show as ticked. In deployment mode there is a single column, so
            // column 0 holds the description.
            if (column==0&&!deployment) {
                return Boolean.TRUE;
            } else {
                return perm.getDescription();
            }
        } else {
            if (column==0) {
                return Boolean.FALSE;
            } else {
                return "";
            }
        }
    }
    public int getColumnCount() {
        return 2-(deployment?1:0);
    }
    public int getRowCount() {
        return jar.getMethodPermissions().size()+(deployment?0:1);
    }
    public Class getColumnClass(int column) {
        // Outside deployment mode column 0 reports Boolean, the component type of a Boolean array,
        // so the table renders checkboxes there; other columns report String. Each class is
        // resolved once and cached in the static fields.
        return column==0&&!deployment?booleanArrayClass == null ? (booleanArrayClass = loadClass("[Ljava.lang.Boolean;", false)) : booleanArrayClass:stringArrayClass == null ? (stringArrayClass = loadClass("[Ljava.lang.String;", false)) : stringArrayClass;
    }
    public String getColumnName(int column) {
        return column==0&&!deployment?"Enabled":"Description";
    }
    public boolean isCellEditable(int x, int y) {
        return !deployment;
    }
    public void setValueAt(java.lang.Object object, int row, int column) {
        MethodPermission permission;
        if (row>=jar.getMethodPermissions().size()){
            permission = new MethodPermission(jar);
        } else {
            permission = (MethodPermission) jar.getMethodPermissions().get(row);
            // Any column 0 edit on an existing row removes the permission, whatever the new value
            // is.
            if (column==0) {
                jar.removeMethodPermission(permission);
                return;
            }
        }
        if (column==1) {
            permission.setDescription(object.toString());
        }
        // The new permission is added only after its description is set. Nothing has been added
        // before this point, so the size check still tells a new row from an existing one.
        if (row>=jar.getMethodPermissions().size()) {
            jar.addMethodPermission(permission);
        }
    }

    public void propertyChange(PropertyChangeEvent event) {
        if (event.getPropertyName().equals("methodPermissions")) {
            fireTableDataChanged();
        }
    }

    static Class booleanArrayClass;
    static Class stringArrayClass;

    /**
     * With nocomponentType false, the element type of the named array class is returned. A missing
     * class is rethrown as NoClassDefFoundError.
     */
    static Class loadClass(String className, boolean nocomponentType) {
        try {
            Class result = Class.forName(className);
            if (!nocomponentType)
                result = result.getComponentType();
            return result;
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }


    public MethodPermissionTableModel(EJBPackage jar, boolean deployment) {
        super();
        this.deployment = deployment;
        this.jar = jar;
        jar.addChangeListener(this);
    }
}
