/*
 * Stacks two connection panels for one RMI server, one for standalone clients and one for cluster
 * nodes, each built with a different flag value; refresh refreshes both, standalone first.
 */
package com.dorbevel;

import com.dorbevel.gui.server.rmi.RMIServerInteractor;

import java.rmi.RemoteException;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class RmiNodesPanel extends JPanel implements Refreshable
{
  private RMIServerInteractor server;
  private RMIConnectionsPanel standalonePanel;
  private RMIConnectionsPanel clusterPanel;

  public RmiNodesPanel(RMIServerInteractor server) throws RemoteException
  {
    this.server = server;
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    standalonePanel = new RMIConnectionsPanel(server, "Standalone clients", null, 0x3);
    clusterPanel = new RMIConnectionsPanel(server, "Cluster nodes", null, 0x2);
    add(standalonePanel);
    add(clusterPanel);
  }
  
  public void refresh()
  {
    standalonePanel.refresh();
    clusterPanel.refresh();
  }
}
