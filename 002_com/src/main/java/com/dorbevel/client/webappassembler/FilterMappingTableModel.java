/*
 * Table model for filter mappings, one row per _pj in descriptor._ajb() with path, servlet and
 * filter columns, plus a blank last row for adding when deployment is false. Emptying the path of
 * an existing row deletes that mapping through _anb. Editing the blank row builds a new _pj and
 * appends it through _arb.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel._pj;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class FilterMappingTableModel extends AbstractTableModel implements
        PropertyChangeListener {
    public final static String[] _ce = { "Path", "Servlet", "Filter" };

    private HttpApplicationDescriptor descriptor;
    boolean deployment;

    public FilterMappingTableModel(HttpApplicationDescriptor descriptor,
            boolean deployment) {
        this.deployment = deployment;
        this.descriptor = descriptor;
    }

    public String getColumnName(int column) {
        return _ce[column];
    }

    public Object getValueAt(int row, int column) {
        if (row >= descriptor._ajb().size())
            return "";

        _pj filterMapping = (_pj) descriptor
                ._ajb().get(row);

        if (column == 0)
            return filterMapping._akb();
        else if (column == 1)
            return filterMapping._alb();
        else
            return filterMapping._amb();
    }

    public void setValueAt(Object o, int row, int column) {
        _pj filterMapping;

        if (row >= descriptor._ajb().size())
            filterMapping = new _pj();
        else
            filterMapping = (_pj) descriptor._ajb()
                    .get(row);

        if (column == 0) {
            // The early return skips the append below; an empty path typed into the blank row
            // falls through instead.
            if (o.toString().equals("") && row < descriptor._ajb().size()) {
                descriptor._anb(row);
                fireTableDataChanged();
                return;
            } else
                filterMapping._aob(o.toString());
        } else if (column == 1)
            filterMapping._apb(o == null ? null : o.toString());
        else
            filterMapping._aqb(o == null ? null : o.toString());

        // The blank row's new mapping is appended unless the edit was an empty path, so clearing
        // an unsaved row adds nothing.
        if (row >= descriptor._ajb().size()
                && (column != 0 || !o.toString().equals("")))
            descriptor._arb(filterMapping);

        fireTableDataChanged();
    }

    public boolean isCellEditable(int row, int column) {
        return !deployment;
    }

    public int getRowCount() {
        return descriptor._ajb().size() + (deployment ? 0 : 1);
    }

    public int getColumnCount() {
        return 3;
    }

    public void propertyChange(PropertyChangeEvent e) {
        // Other property names are ignored.
        if (e.getPropertyName().equals("filterMappings"))
            fireTableDataChanged();
    }
}
