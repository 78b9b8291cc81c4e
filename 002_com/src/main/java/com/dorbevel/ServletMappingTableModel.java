/*
 * Table model for servlet mappings with path and servlet columns, backed by the ServletMapping
 * objects in the web app's getSecurityConstraints list. Writing to a row at or past the end
 * creates a mapping and adds it to the web app. Clearing the path of an existing row removes that
 * mapping. Every edit ends with fireTableDataChanged, and a servletMappings property change does
 * the same.
 */
package com.dorbevel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class ServletMappingTableModel extends AbstractTableModel implements PropertyChangeListener{

    private static final String[] columnNames = { "Path", "Servlet" };
    
    private WebAppConfig2 webApp;
    boolean readOnly;
    
    public ServletMappingTableModel(WebAppConfig2 webApp, boolean readOnly){
        this.readOnly = readOnly;
        this.webApp = webApp;
    }
    
    public String getColumnName(int column) {
        return columnNames[column];
    }

    public boolean isCellEditable(int row, int column) {
        return !readOnly;
    }

    public void propertyChange(PropertyChangeEvent e) {
        if (e.getPropertyName().equals("servletMappings"))
            fireTableDataChanged();
    }


    public void setValueAt(Object object, int row, int column) {
        ServletMapping sm;
        if(row>=webApp.getSecurityConstraints().size()){ // new
            sm = new ServletMapping();
        }else sm = (ServletMapping) webApp.getSecurityConstraints().get(row);
        
        if(column==0 ){
            // An empty path on an existing row means removal; on a new row the empty path is set
            // and the mapping is not added.
            if(object.toString().equals("") && row<webApp.getSecurityConstraints().size()){
                // remove
                webApp.removeServletMapping(row);
                fireTableDataChanged();
                return;
            }
            sm.setUrlPattern( object.toString() );
        }else sm.setServletName( object.toString() );
        
        if(row>=webApp.getSecurityConstraints().size() && !(column==0 && object.toString().equals("")) ){
            webApp.addServletMapping(sm);
        }
        
        fireTableDataChanged();
    }
}
