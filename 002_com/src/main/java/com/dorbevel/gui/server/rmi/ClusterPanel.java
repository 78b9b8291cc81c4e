package com.dorbevel.gui.server.rmi;

import com.dorbevel._lc;
import com.dorbevel.client.assembler.AssemblerDocumentFrame;
import com.dorbevel.gui.server.Host;
import com.dorbevel.gui.server.ServiceConsole;
import com.dorbevel.gui.server.ServiceConsoleDocumentFrame;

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

public class ClusterPanel extends JPanel implements ActionListener, ListSelectionListener
{
  private ClusterPeerTableModel peerTableModel;
  private JTable peerTable;
  private JButton administerButton;
  /**
   * May be null. In that case valueChanged keeps the Administer button disabled, and
   * actionPerformed acts only when the document is a ServiceConsoleDocumentFrame.
   */
  private AssemblerDocumentFrame document;
  private Host host;

  public ClusterPanel(RMIServerInteractor interactor, AssemblerDocumentFrame document, Host host) throws RemoteException
  {
    super();
    this.administerButton = new JButton("Administer");
    this.peerTableModel = new ClusterPeerTableModel(interactor);
    this.document = document;
    this.host = host;

    JPanel peersBorder = new JPanel();

    _lc._jtb(peersBorder,"Peers");

    peersBorder.setLayout(new BoxLayout(peersBorder,BoxLayout.Y_AXIS));

    this.setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));

    peerTable = new JTable(peerTableModel);

    peersBorder.add(new JScrollPane(peerTable));
    JPanel doAdministerPanel = new JPanel();
    doAdministerPanel.add(administerButton);
    administerButton.addActionListener(this);
    peersBorder.add(doAdministerPanel);

    peerTable.getSelectionModel().addListSelectionListener(this);
    // Starts disabled because no row is selected yet; valueChanged turns it on.
    administerButton.setEnabled(false);
    this.add(peersBorder);
    administerButton.setToolTipText("Connects to the selected cluster node for administration");
  }

  public void valueChanged(ListSelectionEvent evt)
  {
    // Re-evaluated on every selection change, so clearing the selection (row -1) disables the
    // button again.
    administerButton.setEnabled(
      document!=null && peerTable.getSelectedRow()>=0
      && peerTable.getSelectedRow()<peerTable.getRowCount());
  }

  public void actionPerformed(ActionEvent evt)
  {
    if (evt.getSource() == administerButton && document instanceof ServiceConsoleDocumentFrame)
    {
      ServiceConsole console = (ServiceConsole)((ServiceConsoleDocumentFrame)document)._pp();
      int row = peerTable.getSelectedRow();
      String ip = peerTableModel._vvc(row)._bs();
      try
      {
        // Replaces the address with the name returned by a lookup; on UnknownHostException the
        // original string is kept unchanged.
        ip = InetAddress.getByName(ip).getHostName();
      }
      catch(UnknownHostException e)
      {
        // ip remains the same
      }
      int port = peerTableModel._vvc(row)._br();

      StringBuffer uri = new StringBuffer("ormi://");
      uri.append(ip);
      uri.append(port==23791 ? "" : new StringBuffer(":").append(port).toString());
      uri.append("/");
      console._vwc(uri.toString(),host==null ? null : host._vpc());
    }
  }
}
