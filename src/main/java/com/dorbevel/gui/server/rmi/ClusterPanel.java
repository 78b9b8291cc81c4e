/*
 * Shows the cluster peers known to the RMI server in a one-column table and lets the user open an
 * administration session on the selected peer. ClusterPeerTableModel fetches the peer list through
 * the interactor while the panel is being built. Selection changes enable or disable the
 * Administer button. Pressing it builds an ormi URL from the selected peer's address and port and
 * hands it, with the host's authentication if there is one, to the ServiceConsole behind the
 * document frame. A connection is attempted only when the document is a
 * ServiceConsoleDocumentFrame.
 */
package com.dorbevel.gui.server.rmi;

import com.dorbevel.ComponentUtils;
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

public class ClusterPanel
    extends JPanel
    implements ActionListener, ListSelectionListener
{
    private ClusterPeerTableModel peerTableModel;
    private JTable peerTable;
    private JButton administerButton;
    private AssemblerDocumentFrame document;
    private Host host;

    // ListSelectionListener
    public void valueChanged (ListSelectionEvent e)
    {
        // The button stays disabled while there is no document frame. getSelectedRow returns -1
        // when nothing is selected, and the lower bound rejects that case.
        administerButton.setEnabled (
            this.document != null && this.peerTable.getSelectedRow () >= 0 &&
            this.peerTable.getSelectedRow () < this.peerTable.getRowCount ());
    }

    public void actionPerformed (ActionEvent e)
    {
        if (e.getSource () == this.administerButton)
        {
            if (this.document instanceof ServiceConsoleDocumentFrame)
            {
                // The cast assumes that this frame's assembler is a ServiceConsole. Any other
                // assembler type makes it throw ClassCastException.
                ServiceConsole serviceConsole = (ServiceConsole)((ServiceConsoleDocumentFrame)document).getAssembler ();

                int row = this.peerTable.getSelectedRow ();
                String address = this.peerTableModel.getServer (row).getAddress ();
                try
                {
                    // A reverse lookup turns an IP literal into a host name for the URL. If
                    // resolution throws, the address from the peer record is used unchanged.
                    address = InetAddress.getByName (address).getHostName ();
                }
                catch (UnknownHostException euhe)
                {
                    /* DO NOTHING */
                }
                int port = this.peerTableModel.getServer (row).getPort ();

                // the default ORMI port is left out of the URL
                serviceConsole.handlePasswordAuthentication (
                    "ormi://" +
                        address +
                        (port == 23791 ? "" : ":" + port) + '/',
                    (this.host == null) ? null : this.host.getAuthentication());
            }
        }
    }

    private final void createAdministerButton ()
    {
        this.administerButton = new JButton ("Administer");
     }

    /**
     * The constructor throws RemoteException because the table model loads the peers straight
     * away. The button is created first because the later steps add it to the layout and register
     * this panel as its listener.
     */
    public ClusterPanel (RMIServerInteractor interactor, AssemblerDocumentFrame document, Host serviceHost)
        throws RemoteException
    {
        createAdministerButton();

        this.peerTableModel = new ClusterPeerTableModel (interactor);
        this.document = document;
        this.host = serviceHost;

        JPanel panel = new JPanel ();
        ComponentUtils.setTitledBorder (panel, "Peers");

        panel.setLayout (new BoxLayout (panel, BoxLayout.Y_AXIS));

        setLayout (new BoxLayout (this, BoxLayout.Y_AXIS));
        this.peerTable = this.peerTable = new JTable (this.peerTableModel);
        panel.add (new JScrollPane (this.peerTable));

        JPanel buttonPanel = new JPanel();
        buttonPanel.add (this.administerButton);
        this.administerButton.addActionListener (this);

        panel.add (buttonPanel);

        peerTable.getSelectionModel ().addListSelectionListener (this);

        // The button starts disabled until a row is selected. After that, valueChanged controls
        // it.
        this.administerButton.setEnabled (false);

        add (panel);

        this.administerButton.setToolTipText (
                "Connects to the selected cluster node for administration");
    }
}
