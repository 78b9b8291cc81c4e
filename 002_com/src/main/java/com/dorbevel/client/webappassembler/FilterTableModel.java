/*
 * Table model listing the application's filters by name, class and description, with a blank last
 * row for adding unless deployment is set. It registers itself with the application through _eg
 * and repaints only from propertyChange, since setValueAt fires no events of its own. The list and
 * the removal go through the protected _nt and _nu, which subclasses can override.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.server.http.deployment.FilterDescriptor;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class FilterTableModel extends AbstractTableModel implements
        PropertyChangeListener {
    public final static String[] _ce = { "Name", "Class", "Description" };

    protected HttpApplicationDescriptor application;
    protected boolean deployment;

    public FilterTableModel(HttpApplicationDescriptor application,
            boolean deployment) {
        application._eg(this);
        this.application = application;
        this.deployment = deployment;
    }

    public boolean isCellEditable(int row, int column) {
        return !deployment;
    }

    public int getColumnCount() {
        return 3;
    }

    public String getColumnName(int column) {
        return _ce[column];
    }

    public void setValueAt(Object o, int row, int column) {
        FilterDescriptor filterDescriptor;

        // Editing the blank row first appends a filter named "aFilter" with class
        // "javax.servlet.Filter", then overwrites the edited column, so typing a description there
        // yields a filter with those defaults plus that description.
        if (row >= _nt().size()) {
            filterDescriptor = new FilterDescriptor();
            filterDescriptor._ba("aFilter");
            filterDescriptor._he("javax.servlet.Filter");
            application._nv(filterDescriptor);
        } else
            filterDescriptor = (FilterDescriptor) _nt().get(row);

        // An empty name removes the row; on the blank row this removes the filter just appended at
        // that index, so nothing is added.
        if (column == 0 && o.toString().equals(""))
            _nu(row);
        else {
            switch (column) {
            case 0:
                filterDescriptor._ba(o.toString());
                break;
            case 1:
                filterDescriptor._he(o.toString());
                break;
            case 2:
                filterDescriptor._by(o.toString());
                break;
            }
        }
    }

    public Object getValueAt(int row, int column) {
        if (row >= _nt().size())
            return "";

        switch (column) {
        case 0:
            return ((FilterDescriptor) _nt().get(row))._av();
        case 1:
            return ((FilterDescriptor) _nt().get(row)).getClassName();
        case 2:
            return ((FilterDescriptor) _nt().get(row))._bu();
        }
        // Columns outside 0 to 2 show as empty.
        return "";
    }

    public int getRowCount() {
        return _nt().size() + (deployment ? 0 : 1);
    }

    public void propertyChange(PropertyChangeEvent e) {
        // Refreshes on changes to either the "filters" or the "jsps" property.
        if (e.getPropertyName().equals("filters")
                || e.getPropertyName().equals("jsps"))
            fireTableDataChanged();
    }

    protected List _nt() {
        return application._nt();
    }

    protected void _nu(int row) {
        application._nu(row);
    }
}
