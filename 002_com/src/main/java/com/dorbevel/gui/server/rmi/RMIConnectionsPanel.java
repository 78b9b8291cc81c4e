/*
 * Stacks two RMIConnectionCategoryPanel instances vertically, both built over the same interactor
 * and with no application name. One lists standalone clients and the other cluster nodes, told
 * apart only by the clusterMode argument.
 */
package com.dorbevel.gui.server.rmi;

import com.dorbevel._fu;

import java.rmi.RemoteException;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class RMIConnectionsPanel extends JPanel implements _fu
{
  private RMIServerInteractor interactor;
  private RMIConnectionCategoryPanel standaloneClientsPanel;
  private RMIConnectionCategoryPanel clusterNodesPanel;

  public RMIConnectionsPanel(RMIServerInteractor interactor) throws RemoteException
  {
    super();
    this.interactor = interactor;
    setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
    // the last argument selects the kind of client listed in each panel
    standaloneClientsPanel = new RMIConnectionCategoryPanel(interactor,"Standalone clients",null, 3);
    clusterNodesPanel = new RMIConnectionCategoryPanel(interactor,"Cluster nodes",null, 2);
    this.add(standaloneClientsPanel);
    this.add(clusterNodesPanel);
  }

  /**
   * Passes the _cu call on to both category panels, standalone first.
   */
  public void _cu()
  {
    standaloneClientsPanel._cu();
    clusterNodesPanel._cu();
  }
}
