/*
 * Table model over an array of peer identifications fetched from the RMI administrator, showing
 * each peer as one "host:port" cell. The constructor runs the first load, so the array is set
 * before a JTable asks for the row count. Calling loadServers again replaces the array and
 * notifies listeners that all data changed.
 */
package com.dorbevel.gui.server.rmi;

import com.dorbevel.server.cluster.ServerIdentification;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;

import javax.swing.table.AbstractTableModel;

public class ClusterPeerTableModel
    extends AbstractTableModel
{
    private RMIServerInteractor interactor;
    private ServerIdentification[] servers;

    public void loadServers ()
        throws RemoteException
    {
        this.servers = this.interactor.getAdministrator ().getKnownPeers();
        this.fireTableDataChanged();
    }

    public Object getValueAt (int rowIndex, int columnIndex)
    {
        // Rows index straight into the array, so a row number outside the current length throws.
        ServerIdentification sid = this.servers[rowIndex];
            if (columnIndex == 0)
                try
                {
                    return InetAddress.getByName (sid.getAddress ()).getHostName () + ':' + sid.getPort();
                }
                catch (UnknownHostException e)
                {
                    return sid.getAddress() + ':' + sid.getPort();
                }
        // Any column other than 0 shows an empty string. Only column 0 is ever exposed, because
        // getColumnCount returns 1.
        return "";
    }

    public int getColumnCount ()
    {
        return 1;
    }

    public String getColumnName (int index)
    {
        return "Address";
    }

    public int getRowCount ()
    {
        return this.servers.length;
    }

    public ServerIdentification getServer (int row)
    {
        return this.servers[row];
    }

    public ClusterPeerTableModel (
        RMIServerInteractor interactor)
        throws RemoteException
    {
        this.interactor = interactor;
        this.loadServers ();
    }
}
