/*
 * Presents a server configuration's server list as a two-column table: a host icon and the server
 * URL. Rows are read live from the configuration on every call, and the model registers itself as
 * a property listener in its constructor, so a "servers" change refreshes the whole table.
 */
package com.dorbevel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class ServerTableModel extends AbstractTableModel
    implements PropertyChangeListener
{

    protected ServerConfigFrame hostNode;

    public int getRowCount()
    {
        return hostNode.getConfig().getServers().size();
    }

    public ServerTableModel(ServerConfigFrame hostNode)
    {
        this.hostNode = hostNode;

        // Set up listeners
        hostNode.getConfig().addPropertyListener(this);
    }

    public int getColumnCount()
    {
        return 2;
    }

    // Listens for when the server list changes so that it can update the table
    public void propertyChange(PropertyChangeEvent event)
    {
        // Other property names are ignored; only the server list affects the rows.
        if (event.getPropertyName().equals("servers"))
        {
            fireTableDataChanged();
        }

    }

    public Object getValueAt(int rowNum, int columnNum)
    {
        if (columnNum == 0)
        {
            return IconResources.iconSet.getIcon("host");
        }
        else
        {
            // rowNum indexes straight into the current server list, whose elements are cast to
            // ServerConnection.
            return ((ServerConnection)hostNode.getConfig().getServers().get(rowNum))
                .getUrl();
        }

    }

    public Class getColumnClass(int columnIndex)
    {
        if (columnIndex == 0)
        {
            // Column classes are loaded by name once and kept in static fields, so JTable picks an
            // icon renderer for column 0 and a string renderer for column 1.
            return imageIconClass != null ? imageIconClass
                : (imageIconClass = class$("javax.swing.ImageIcon"));
        }
        else
        {
            return stringClass != null ? stringClass
                : (stringClass = class$("java.lang.String"));
        }

    }

    /**
     * Converts a missing class into an unchecked NoClassDefFoundError.
     */
    static private Class class$(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch (ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }

    }

    private static Class imageIconClass;

    private static Class stringClass;

}
