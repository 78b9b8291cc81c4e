/*
 * List-backed table model for a web application's listeners, whose rows come from the list
 * returned by getClasspath. It registers with the application in its constructor and redraws only
 * on the "listeners" property.
 */
package com.dorbevel;

import com.dorbevel.gui.ListTableModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

public class ListenersTableModel extends ListTableModel implements PropertyChangeListener {
    private WebAppConfig2 webApp;

    /**
     * For a row inside the list, a null or empty value removes the entry and any other value sets
     * its listener class. For a row past the end, a new ListenerEntry is added through the
     * application rather than straight into the list.
     */
    protected void updateListener(int row, Object value) {
        if (row < this.getItems().size()) {
            if (value == null || value.toString().equals("")) {
                this.getItems().remove(row);
            } else {
                ListenerEntry le = (ListenerEntry) this.getItems().get(row);
                le.setListenerClass(value.toString());
            }

        } else {
            this.webApp.addListener(new ListenerEntry(value.toString()));
        }

    }

    public ListenersTableModel(WebAppConfig2 webApp, boolean readOnly) {
        super(null, "Listeners", readOnly);
        this.webApp = webApp;
        this.webApp.addPropertyListener(this);
    }

    protected List getItems() {
        return this.webApp.getClasspath();
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("listeners"))
            this.fireTableDataChanged();
    }
}
