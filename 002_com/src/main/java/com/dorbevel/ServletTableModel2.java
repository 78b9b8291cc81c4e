/*
 * Table model shared by the servlet and JSP lists, switched by the jsp flag. The flag picks the
 * backing list (getJars for JSPs, getIncludes for servlets), the removal call, the header of
 * column 1 (Path instead of Class) and what that column edits. The model registers as a property
 * listener on the web app and refreshes on servlets or jsps changes. Editing past the last row
 * creates a descriptor with placeholder values, adds it to the web app and then applies the edit.
 */
package com.dorbevel;

import com.dorbevel.server.http.deployment.ServletDescriptor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class ServletTableModel2 extends AbstractTableModel implements PropertyChangeListener {

    public static final String[] columnNames = { "Name", "Class", "Description" };
    protected WebAppConfig2 webApp;
    protected boolean readOnly;
    protected boolean jsp;

    public ServletTableModel2(WebAppConfig2 webApp, boolean readOnly, boolean jsp) {
        webApp.addPropertyListener(this);
        this.webApp = webApp;
        this.readOnly = readOnly;
        this.jsp = jsp;
    }

    public boolean isCellEditable(int row, int column) {
        return !readOnly;
    }

    public String getColumnName(int column) {
        if(column==1 && jsp) return "Path";
        return columnNames[column];
    }

    public void propertyChange(PropertyChangeEvent e) {
        if (e.getPropertyName().equals("servlets") || e.getPropertyName().equals("jsps"))
            fireTableDataChanged();
    }

    public void setValueAt(Object object, int row, int column) {
        ServletDescriptor sd;
        // The descriptor is added before the empty-name check, so clearing column 0 of the blank
        // row adds it and then removes the entry at that row index.
        if(row>=getServletList().size()){ // new
            sd = new ServletDescriptor();
            if(jsp){
                sd.setClassName("aJSP");
                sd.setJspPage("somepage.jsp");
            }else{
                sd.setClassName("aServlet");
                sd.setName4("javax.servlet.http.HttpServlet");
            }
            webApp.addServlet(sd);
        }else sd = (ServletDescriptor) getServletList().get(row);
        if (column == 0 && object.toString().equals("")) {
            // remove row
            removeItem(row); 
            return;
        }

        switch (column) {
            case 0: sd.setClassName(object.toString()); break;
            // For JSPs column 1 holds the page path; for servlets it is written with setName4.
            case 1:
                if(jsp) sd.setJspPage(object.toString());
                else sd.setName4(object.toString());
                break;
            case 2: sd.setDescription(object.toString()); break;
        }
    }
    
    protected List getServletList(){
        if(jsp) return webApp.getJars();
        else return webApp.getIncludes();
    }

    protected void removeItem(int row){
        if(jsp) webApp.removeJsp(row);
        else webApp.removeServlet(row);
    }

}
