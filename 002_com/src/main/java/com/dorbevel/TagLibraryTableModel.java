/*
 * Table model for a web application's tag libraries, with a URI and a path per row, read from the
 * list returned by getWebApps. Writing a cell past the end of the list creates a TaglibDescriptor
 * and adds it, and the whole table redraws after each write. The constructor does not register the
 * model as a listener, so propertyChange, which reacts to "taglibs", runs only if a caller adds
 * it.
 */
package com.dorbevel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class TagLibraryTableModel extends AbstractTableModel implements PropertyChangeListener {
    private final static String[] COLUMN_NAMES = new String[]{"URI", "Path"};
    private WebAppConfig2 webApp;
    boolean readOnly;

    public TagLibraryTableModel(WebAppConfig2 webApp, boolean readOnly) {
        this.readOnly = readOnly;
        this.webApp = webApp;
    }

    public String getColumnName(int column) {
        return COLUMN_NAMES[column];
    }

    public boolean isCellEditable(int row, int col) {
        return !this.readOnly;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("taglibs"))
            this.fireTableDataChanged();
    }

    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        TaglibDescriptor taglib;
        if (rowIndex >= this.webApp.getWebApps().size()) {
            taglib = new TaglibDescriptor();
        } else {
            taglib = (TaglibDescriptor) this.webApp.getWebApps().get(rowIndex);
        }
        if (columnIndex == 0) {
            // An empty URI on an existing row removes that tag library by index. On a new row an
            // empty URI is stored as it is, and the descriptor is still added.
            if (value.toString().equals("") && rowIndex < this.webApp.getWebApps().size()) {
                this.webApp.removeTaglib(rowIndex);
            } else {
                taglib.setUri(value.toString());
            }
        } else {
            taglib.setLocation(value.toString());
        }
        if (rowIndex >= this.webApp.getWebApps().size()) {
            this.webApp.addTaglib(taglib);
        }
        this.fireTableDataChanged();
    }

}
