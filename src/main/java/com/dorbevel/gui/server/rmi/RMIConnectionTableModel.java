/*
 * Table model over the list of RMIConnectionInfo objects that the administrator returns for an
 * application name and cluster mode. The first four columns are always present. The fifth, "Last
 * used application", exists only when applicationName is null. loadUsers replaces the list and
 * fires a full data change, and the constructor calls it so the list is set before the table reads
 * it.
 */
package com.dorbevel.gui.server.rmi;

import com.dorbevel.server.rmi.administration.RMIConnectionInfo;

import java.rmi.RemoteException;

import javax.swing.table.AbstractTableModel;

public class RMIConnectionTableModel
    extends AbstractTableModel
{
    private RMIServerInteractor interactor;
    private java.util.List users;
    private String applicationName;
    private int clusterMode;

    public String getColumnName (int column)
    {
        switch (column)
        {
            case 0:
                return "Connection type";
            case 1:
                return "Host";
            case 2:
                return "User";
            case 3:
                return "Calls performed";
            case 4:
                return "Last used application";
            default:
                return "";
        }
    }

    public void loadUsers ()
        throws RemoteException
    {
        this.users = this.interactor.getAdministrator ().getClientInfo (this.applicationName, this.clusterMode);
        fireTableDataChanged();
    }

    public Object getValueAt (int rowIndex, int columnIndex)
    {
        // List elements are cast to RMIConnectionInfo, so getClientInfo must return only that
        // type.
        RMIConnectionInfo i = (RMIConnectionInfo)this.users.get (rowIndex);

        switch (columnIndex)
        {
            case 0:
                return i.getConnectionType();
            case 1:
                return i.getAddress ();
            case 2:
                return i.getUsername ();
            case 3:
                // The call count is returned as a String rather than a number.
                return String.valueOf (i.getCallsMade ());
            case 4:
                // With a non-null applicationName, column 4 is outside getColumnCount, so the null
                // returned here is never shown.
                return (this.applicationName == null) ? i.getLastUsedApplication () : null;
            default:
                return null;
        }
    }

    public int getColumnCount ()
    {
        // For example, a null applicationName gives 4 + 1 = 5 columns, and any non-null name gives
        // 4.
        int additionalRows = 0;

        if (this.applicationName == null)
            additionalRows = 1;

        return  4 + additionalRows;
    }

    public int getRowCount ()
    {
        return this.users.size();
    }

    public RMIConnectionTableModel (
        RMIServerInteractor interactor,
        String applicationName,
        int clusterMode)
        throws RemoteException
    {
        this.interactor = interactor;
        this.applicationName = applicationName;
        this.clusterMode = clusterMode;

        this.loadUsers ();
    }
}
