/*
 * Table model for filter mappings with path, servlet and filter columns, reading its rows from the
 * web app's getFilters list. When editable it shows one extra blank row at the end. Entering a
 * value there creates a mapping and adds it to the web app, while clearing the path of an existing
 * row removes that mapping. Each edit ends with fireTableDataChanged, and a filterMappings
 * property change refreshes the table as well.
 */
package com.dorbevel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class FilterMappingTableModel extends AbstractTableModel implements PropertyChangeListener{

    private static final String[] columnNames = { "Path", "Servlet", "Filter" };
    
    private WebAppConfig2 webApp;
    boolean readOnly;
    
    public FilterMappingTableModel(WebAppConfig2 webApp, boolean readOnly){
        this.readOnly = readOnly;
        this.webApp = webApp;
    }
    
    public String getColumnName(int column) {
        return columnNames[column];
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public int getRowCount() {
        // Example: three mappings give four rows when editable and three when read-only.
        return webApp.getFilters().size() + (readOnly ? 0 : 1);
    }

    public Object getValueAt(int row, int column) {
        // The trailing blank row reads as empty strings in every column.
        if (row >= webApp.getFilters().size()) return ""; // new
        FilterMapping sm = (FilterMapping) webApp.getFilters().get(row);
        if (column == 0) return sm.getUrlPattern();
        else if (column == 1) return sm.getServletName();
        return sm.getFilterName();
    }

    public boolean isCellEditable(int row, int column) {
        return !readOnly;
    }

    public void propertyChange(PropertyChangeEvent e) {
        if (e.getPropertyName().equals("filterMappings"))
            fireTableDataChanged();
    }


    public void setValueAt(Object object, int row, int column) {
        FilterMapping sm;
        if(row>=webApp.getFilters().size()){ // new
            sm = new FilterMapping();
        }else sm = (FilterMapping) webApp.getFilters().get(row);
        
        if(column==0 ){
            // An empty path on an existing row removes the mapping instead of storing an empty
            // pattern; on the blank row it falls through and sets the empty path.
            if(object.toString().equals("") && row<webApp.getFilters().size()){
                // remove
                webApp.removeFilterMapping(row);
                fireTableDataChanged();
                return;
            }
            sm.setUrlPattern( object.toString() );
        }else if(column==1) sm.setServletName( object==null ? null : object.toString() );
        else sm.setFilterName( object==null ? null : object.toString() );
        
        // A mapping from the blank row is added only when the edit was not an empty path, so
        // clearing the blank row adds nothing.
        if(row>=webApp.getFilters().size() && !(column==0 && object.toString().equals("")) ){
            webApp.addFilterMapping(sm);
        }
        
        fireTableDataChanged();
    }
}
