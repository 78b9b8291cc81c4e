/*
 * ListTableModel over descriptor._nm(), registered with the descriptor through _eg and refreshed
 * on "listeners" changes.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel._nd;
import com.dorbevel.gui.ListTableModel;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

public class ListenerTableModel extends ListTableModel implements
        PropertyChangeListener {
    private HttpApplicationDescriptor descriptor;

    public ListenerTableModel(HttpApplicationDescriptor descriptor,
            boolean deployment) {
        super(null, "Listeners", deployment);
        this.descriptor = descriptor;
        this.descriptor._eg(this);
    }

    protected List _nk() {
        return descriptor._nm();
    }

    public void propertyChange(PropertyChangeEvent e) {
        if (e.getPropertyName().equals("listeners"))
            fireTableDataChanged();
    }

    /**
     * Rows inside the list are edited in place through _he on the _nd, or removed from the list
     * when the value is null or empty; any row past the end appends a new _nd built from the
     * value's text through descriptor._nn.
     */
    protected void _nl(int row, Object value) {
        if (row < _nk().size()) {
            if (value == null || value.toString().equals(""))
                _nk().remove(row);
            else
                ((_nd) _nk().get(row))._he(
                        value.toString());
        } else
            descriptor._nn(new _nd(value
                    .toString()));
    }
}
