/*
 * Table model listing the JMS client connections that the server administrator reports. refresh
 * replaces the row list with a fresh getClientInfo result and notifies listeners. The constructor
 * calls refresh, so rows exist before a table reads the model. Each row is cast to
 * JMSConnectionInfo.
 */
package com.dorbevel.gui.server.jms;

import java.rmi.RemoteException;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class JMSConnectionTableModel extends AbstractTableModel
{
  private JMSServerInteractor interactor;
  private List users;

  /**
   * getColumnCount limits the table to the first three of these names.
   */
  public String getColumnName(final int column)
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
    }
    return "";
  }

  public void refresh() throws RemoteException
  {
    users = interactor.getAdministrator().getClientInfo();

    fireTableDataChanged();
  }

  /**
   * JMSConnectionsPanel reads columns 1 and 2 back to build disconnect requests.
   */
  public Object getValueAt(final int row, final int column)
  {
    final com.dorbevel.server.jms.administration.JMSConnectionInfo info =
      (com.dorbevel.server.jms.administration.JMSConnectionInfo) users.get(row);
    switch (column)
    {
      case 0:
        return info.getConnectionType();

      case 1:
        return info.getAddress();

      case 2:
        return info.getUsername();
    }
    return null;
  }

  public int getColumnCount()
  {
    return 3;
  }

  public int getRowCount()
  {
    // users is filled by refresh in the constructor before any table can ask for it.
    return users.size();
  }

  public JMSConnectionTableModel(final JMSServerInteractor interactor)
    throws RemoteException
  {
    this.interactor = interactor;
    refresh();
  }
}
