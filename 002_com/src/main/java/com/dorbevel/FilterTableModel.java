/*
 * Table model for the web app's filter list with name, class and description columns. It registers
 * itself as a property listener on the web app at construction and refreshes the whole table on
 * filters or jsps changes. Editing a row past the end creates a descriptor with default values and
 * adds it to the web app before the edit is applied. Subclasses can change the backing list and
 * removal through getFilterList and removeItem.
 */
package com.dorbevel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class FilterTableModel extends AbstractTableModel implements PropertyChangeListener {

    public static final String[] columnNames = { "Name", "Class", "Description" };
    protected WebAppConfig2 webApp;
    protected boolean readOnly;

    protected List getFilterList(){
        return webApp.getFilterList();
    }

    public FilterTableModel(WebAppConfig2 webApp, boolean readOnly) {
        webApp.addPropertyListener(this);
        this.webApp = webApp;
        this.readOnly = readOnly;
    }

    public boolean isCellEditable(int row, int column) {
        return !readOnly;
    }

    public String getColumnName(int column) {
        return columnNames[column];
    }

    public void propertyChange(PropertyChangeEvent e) {
        if (e.getPropertyName().equals("filters") || e.getPropertyName().equals("jsps"))
            fireTableDataChanged();
    }

    public void setValueAt(Object object, int row, int column) {
        FilterDescriptor sd;
        if(row>=getFilterList().size()){ // new
            // The new descriptor is added before the empty-name check below, so clearing column 0
            // of the blank row adds it and then removes the entry at that row index.
            sd = new FilterDescriptor();
            sd.setClassName("aFilter");
            sd.setName4("javax.servlet.Filter");
            webApp.addFilter(sd);
        }else sd = (FilterDescriptor) getFilterList().get(row);
        if (column == 0 && object.toString().equals("")) {
            // remove row
            removeItem(row); 
            return;
        }

        // Column indices outside 0 to 2 change nothing.
        switch (column) {
            case 0: sd.setClassName(object.toString()); break;
            case 1: sd.setName4(object.toString()); break;
            case 2: sd.setDescription(object.toString()); break;
        }
    }
    
    protected void removeItem(int row){
        webApp.removeFilter(row);
    }

}
