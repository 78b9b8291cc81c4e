/*
 * Shows a table of cluster peers read from an RMI server and lets the user start administering the
 * selected peer. The Administer button follows the table selection, and pressing it resolves the
 * peer's host name and asks the console to connect to it with the parent connection's credentials.
 */
package com.dorbevel;

import com.dorbevel.gui.server.ServiceConsole;
import com.dorbevel.gui.server.rmi.ClusterPeerTableModel;
import com.dorbevel.gui.server.rmi.RMIServerInteractor;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ClusterPeersPanel extends JPanel implements ActionListener, ListSelectionListener
{
  private ClusterPeerTableModel peerModel;
  private JTable peerTable;
  private JButton adminButton = new JButton("Administer");
  private DocumentFrame target;
  private ServerConnection parentNode;

  public void valueChanged(ListSelectionEvent e)
  {
    // Enabled only with a target frame and a selected row in range; getSelectedRow is -1 when
    // nothing is selected.
    adminButton.setEnabled(target != null && peerTable.getSelectedRow() >= 0
                           && peerTable.getSelectedRow() < peerTable.getRowCount());
  }

  public ClusterPeersPanel(RMIServerInteractor rmiServer, DocumentFrame target, ServerConnection parentNode)
      throws RemoteException
  {
    peerModel = new ClusterPeerTableModel(rmiServer);
    this.target = target;
    this.parentNode = parentNode;
    JPanel p = new JPanel();
    UiUtil.addTitledBorder(p, "Peers");
    p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    peerTable = peerTable = new JTable(peerModel);
    p.add(new JScrollPane(peerTable));
    Container buttonPanel = new JPanel();
    buttonPanel.add(adminButton);
    adminButton.addActionListener(this);
    p.add(buttonPanel);
    peerTable.getSelectionModel().addListSelectionListener(this);
    // Starts disabled because no row is selected yet.
    adminButton.setEnabled(false);
    add(p);
    adminButton.setToolTipText("Connects to the selected cluster node for administration");
  }

  public void actionPerformed(ActionEvent e)
  {
    // Acts only when the target is a ServerConfigFrame, whose app is cast to ServiceConsole.
    if (e.getSource() == adminButton && target instanceof ServerConfigFrame)
    {
      final ServiceConsole console = (ServiceConsole)((ServerConfigFrame)target).getApp();
      int selRow = peerTable.getSelectedRow();
      String host = peerModel.getPeer(selRow).getHost();
      try
      {
        // Turns an address into a host name where possible; on failure the peer's own host string
        // is kept.
        host = InetAddress.getByName(host).getHostName();
      }
      catch (UnknownHostException ex)
      {
        // ignore
      }
      int port = peerModel.getPeer(selRow).getPort();
      console.selectHost("ormi://" + host + ((port == 23791) ? "" : ":" + port) + "/",
                         parentNode == null ? null : parentNode.getCredentials());
    }
  }
}
