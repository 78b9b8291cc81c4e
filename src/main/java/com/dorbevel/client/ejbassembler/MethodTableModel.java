/*
 * Three-column table model (bean, method, arguments) over the MethodDescriptors of a
 * MethodContainer, with a trailing blank row for adding entries unless in deployment mode.
 * getValueAt formats each descriptor into display strings and setValueAt parses the same strings
 * back, so the two formats must stay in step. createMethodTable builds a JTable with an editor for
 * each column. The model refreshes on every property change from the container.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.MethodContainer;
import com.dorbevel.server.ejb.deployment.MethodDescriptor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class MethodTableModel extends AbstractTableModel implements PropertyChangeListener{
    private MethodContainer container;
    private boolean deployment;

    public java.lang.Object getValueAt(int row, int column){
        if (row<container.getMethods().length) {
            MethodDescriptor method = container.getMethods()[row];
            switch(column) {
                case 0:
                    return method.getBeanName();
                case 1:
                    // origin 0 = all, 2 = home, otherwise remote
                    return method.getMethodOrigin()==0?
                            method.getName6():
                            method.getName6()+(method.getMethodOrigin()==2?" (home)":" (remote)");
                case 2:
                    // Null params show as an empty cell. Otherwise the params are joined inside
                    // parentheses, so {"int", "String"} gives "(int, String)".
                    if (method.getParams()==null) {
                        return "";
                    }
                    StringBuffer result = new StringBuffer();
                    result.append("(");
                    for (int j=0; j<method.getParams().length; j++) {
                        if (j>0) {
                            result.append(", ");
                        }
                        result.append(method.getParams()[j]);
                    }
                    result.append(")");
                    return result.toString();
                default:
                    return "";
            }
        } else {
            return "";
        }
    }
    public boolean isCellEditable(int x, int y) {
        if (deployment) {
            return false;
        }
        // The bean column is editable on every row, the blank one included, which is how a new
        // entry starts. Other columns of the blank row are not editable.
        if (y==0) return true;
        if (x<container.getMethods().length) {
            MethodDescriptor descr = container.getMethods()[x];
            // A method cannot be picked before a bean is chosen.
            if (descr.getBeanName()==null) {
                return false;
            }
            // Arguments are editable only for a specific method name, not for a null name or the
            // '*' wildcard.
            if (y==2&&
                    (descr.getName6()==null
                    ||descr.getName6().equals("*"))) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }
    public int getColumnCount() {
        return 3;
    }
    public int getRowCount() {
        return container.getMethods().length+(deployment?0:1);
    }
    public String getColumnName(int column) {
        if (column==0) {
            return "Bean";
        } else if (column==1) {
            return "Method";
        } else {
            return "Arguments";
        }
    }
    public void setValueAt(java.lang.Object object, int row, int column) {
        MethodDescriptor descriptor;
        if (row>=container.getMethods().length) {
            // Clearing a cell of the blank row does nothing.
            if (object.toString().equals("")) {
                return;
            }
            // A new entry starts as all methods ('*') of the typed bean. After addMethod, the
            // lookup below expects it at index row, the end of the array.
            descriptor = new MethodDescriptor(object.toString(), "*");
            container.addMethod(descriptor);
        }
        descriptor = container.getMethods()[row];
        if (column==0) {
            if (object==null
                    || "".equals(object.toString())) {
                // An empty bean name deletes the row's descriptor.
                container.removeMethod(descriptor);
            } else {
                // Choosing a different bean resets the entry to all methods, with origin 0 and no
                // parameters. Choosing the same bean again leaves it unchanged.
                if (!object.toString().equals(descriptor.getBeanName())) {
                    descriptor.setBeanName(object.toString());
                    descriptor.setName("*");
                    descriptor.setMethodOrigin(0);
                    descriptor.setParams(null);
                }
            }
        } else if (column==1) {
            String methodString = object.toString();
            if (methodString.equals("*")) {
                descriptor.setName("*");
                descriptor.setMethodOrigin(0);
                descriptor.setParams(null);
            } else {
                // The name is the text before the first space, so values must have the 'name
                // (home)' or 'name (remote)' form that getValueAt produces. For example, 'create
                // (home)' gives name 'create' with origin 2, and 'find (remote)' gives origin 1.
                // Parameters are reset either way.
                boolean homeMethod = methodString.endsWith("(home)");
                descriptor.setName(methodString.substring(0, methodString.indexOf(' ')));
                descriptor.setMethodOrigin(homeMethod?2:1);
                descriptor.setParams(null);
            }
        } else {
            String args = object.toString();
            if (args.equals("")) {
                descriptor.setParams(null);
            } else {
                // Parentheses, spaces and commas are all delimiters, so '(int, String)' yields the
                // params int and String.
                StringTokenizer tok = new StringTokenizer(args, "() ,");
                List params = new ArrayList();
                while(tok.hasMoreTokens()) {
                    params.add(tok.nextToken());
                }
                descriptor.setParams((String[]) params.toArray(new String[params.size()]));
            }
        }
    }

    public static JTable createMethodTable(MethodContainer container, boolean deployment) {
        JTable table = new JTable(new MethodTableModel(container, deployment));
        // The bean column's combo box is built from the container's jar.
        table.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(new JComboBox(new BeanComboBoxModel(container.getJar()))));
        table.getColumnModel().getColumn(1).setCellEditor(new BeanMethodTableCellEditor());
        table.getColumnModel().getColumn(2).setCellEditor(new BeanMethodArgumentsTableCellEditor());
        return table;
    }

    public void propertyChange(PropertyChangeEvent e) {
        // Any property name from the container triggers a full table refresh.
        fireTableDataChanged();
    }

    public MethodContainer getContainer() {
        return container;
    }

    public MethodTableModel(MethodContainer container, boolean deployment) {
        super();
        this.deployment = deployment;
        this.container = container;
        this.container.addChangeListener(this);
    }
}
