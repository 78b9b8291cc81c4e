/*
 * Stacks two connection category panels for the standalone clients (cluster mode 3) and the
 * cluster nodes (cluster mode 2), neither filtered by application name. Each tick is forwarded to
 * both panels so their tables reload together.
 */
package com.dorbevel.gui.server.rmi;

import com.dorbevel.TickListener;

import java.rmi.RemoteException;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class RMIConnectionsPanel
    extends JPanel
    implements TickListener
{
    private RMIServerInteractor interactor;
    private RMIConnectionCategoryPanel standaloneClientsPanel;
    private RMIConnectionCategoryPanel clusterNodesPanel;

    public void tick()
    {
        // Each category's tick catches its own RemoteException, so a failure in the first panel
        // does not stop the second from refreshing.
        this.standaloneClientsPanel.tick ();
        this.clusterNodesPanel.tick ();
    }

    public RMIConnectionsPanel (RMIServerInteractor interactor)
        throws RemoteException
    {
        this.interactor = interactor;

        setLayout (new BoxLayout (this, BoxLayout.Y_AXIS));

        // Each panel's table model queries the server during construction, so a RemoteException
        // from either one aborts this constructor.
        this.standaloneClientsPanel = new RMIConnectionCategoryPanel (this.interactor, "Standalone clients", null, 3);
        this.clusterNodesPanel = new RMIConnectionCategoryPanel (this.interactor, "Cluster nodes", null, 2);

        add (this.standaloneClientsPanel);
        add (this.clusterNodesPanel);
    }
}
