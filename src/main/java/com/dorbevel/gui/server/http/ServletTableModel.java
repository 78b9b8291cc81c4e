package com.dorbevel.gui.server.http;

import com.dorbevel.server.http.deployment.ServletDescriptor;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * A table model listing servlets by name and state.
 */
public class ServletTableModel extends AbstractTableModel
{
    /**
     * Holds ServletDescriptor objects. The list passed in is stored as it is, so rows follow its
     * current contents.
     */
    private List servlets;

    /**
     * inhereted JavaDoc.
     * @return the number of columns
     */
    public int getColumnCount()
    {
        return 2;
    }

    /**
     * inhereted JavaDoc.
     * @return the number of rows
     */
    public int getRowCount()
    {
        // A null list throws here.
        return servlets.size();
    }

    /**
     * Returns the servlet name for column 0 and its state otherwise.
     * @return Object
     * @param x row index
     * @param y column index
     */
    public Object getValueAt(int x, int y)
    {
        if (y == 0)
             return ((ServletDescriptor) servlets.get(x)).getName();

        // Every column other than 0 yields the state. The column count of 2 keeps this mapping
        // exact.
        return (((ServletDescriptor) servlets.get(x)).isActive())?"Active":"Inactive";
    }

    /**
     * disable editing of cells
     */
    public boolean isCellEditable(int x, int y)
    {
        return false;
    }

    /**
     * Returns the header of the given column.
     * @return java.lang.String
     * @param x int
     */
    public String getColumnName(int x)
    {
        // Any index other than 0 is treated as the state column.
        if (x == 0)
            return "Name";
        else
            return "State";
    }

    /**
     * All columns hold strings.
     * @return java.lang.Class
     * @param x int
     */
    public Class getColumnClass(int x)
    {
        return String.class;
    }

    public ServletTableModel(List servlets)
    {
        this.servlets = servlets;
    }
}
