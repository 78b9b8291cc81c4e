/*
 * One titled panel listing the RMI client connections of one category, as reported by the
 * administrator for a given application name and cluster mode, with Refresh and Disconnect
 * buttons. The table model loads the list in its constructor, on Refresh, after each Disconnect
 * action and on each tick. tick ignores RemoteException, while the button actions report it in an
 * error dialog. Disconnect builds one RMIConnectionInfo per selected row from the Host and User
 * columns and sends the list, together with the user's message, to the administrator.
 */
package com.dorbevel.gui.server.rmi;

import com.dorbevel.ComponentUtils;
import com.dorbevel.TickListener;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.gui.server.ServiceConsole;
import com.dorbevel.server.rmi.administration.RMIConnectionInfo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class RMIConnectionCategoryPanel
    extends JPanel
    implements ActionListener, ListSelectionListener, TickListener
{
    private RMIServerInteractor interactor;
    private RMIConnectionTableModel connectionModel;
    private JTable connectionTable;
    private String name;
    private String applicationName;
    private int clusterMode;

    private JButton refreshButton;
    private JButton disconnectButton;

    public void actionPerformed (ActionEvent e)
    {
        try
        {
            if (e.getSource () == this.refreshButton)
            {
                this.connectionModel.loadUsers ();
            }
            else if (e.getSource () == this.disconnectButton)
            {
                // The dialog is prefilled with "Disconnected by administrator". Cancelling it
                // returns null, which skips the disconnect call.
                String remark = (String)JOptionPane.showInputDialog (this,
                                                                     null,
                                                                     "Enter disconnection message",
                                                                     JOptionPane.QUESTION_MESSAGE,
                                                                     null,
                                                                     null,
                                                                     "Disconnected by administrator");

                if (remark != null)
                {
                    List params = new ArrayList ();

                    int[] selectedRows = this.connectionTable.getSelectedRows ();
                    for (int i = 0; i < selectedRows.length; i++)
                    {
                        // Only host (column 1) and user (column 2) are read from the table, and
                        // the other arguments are null, zero or false. This relies on those
                        // indices matching the Host and User columns of RMIConnectionTableModel.
                        params.add (new RMIConnectionInfo (
                            this.connectionModel.getValueAt (selectedRows[i], 1).toString(),
                            this.connectionModel.getValueAt (selectedRows[i], 2).toString(),
                            null,
                            0, 0, null, false, 0));
                    }

                    // One remote call covers all the selected rows. If it throws, the reload below
                    // is skipped and the error dialog appears instead.
                    this.interactor.getAdministrator ().disconnectClients
                        (params, remark);
                }
                // The reload also runs when the dialog was cancelled, so the table ends up showing
                // the server's current list either way.
                this.connectionModel.loadUsers ();
            }
        }
        catch (RemoteException rme)
        {
            JOptionPane.showMessageDialog (this,
                                           rme.getMessage (),
                                           "Communication Error",
                                           JOptionPane.ERROR_MESSAGE);
        }
    }

    // ListSelectionListener
    public void valueChanged (ListSelectionEvent e)
    {
        // The button is enabled when at least one row is selected. Because the disconnect handler
        // reads getSelectedRows, a multi-row selection disconnects every selected row.
        this.disconnectButton.setEnabled (this.connectionTable.getSelectedRow () >= 0 && this.connectionTable.getSelectedRow () < this.connectionTable.getRowCount ());
    }

    // TickListener
    public void tick()
    {
        try
        {
            // Failures during periodic refresh are ignored, so no dialog appears on each tick, and
            // the table keeps its previous rows.
            this.connectionModel.loadUsers ();
        }
        catch (RemoteException re)
        {
            /* DO NOTHING */
        }
    }

    private final void createButtons ()
    {
        // Labels come from ServiceConsole's string bundle and icons from the assembler icon
        // renderer, both looked up under the keys "refresh" and "disconnect".
        this.refreshButton = ComponentUtils.createButton (ServiceConsole.strings.getString ("refresh"), AssemblerPanel.iconRenderer.getPropertyIcon ("refresh"));
        this.disconnectButton = ComponentUtils.createButton (ServiceConsole.strings.getString ("disconnect"), AssemblerPanel.iconRenderer.getPropertyIcon ("disconnect"));
    }

    public RMIConnectionCategoryPanel (
        RMIServerInteractor interactor,
        String name,
        String applicationName,
        int clusterMode)
        throws RemoteException
    {
        // The buttons must exist before the steps below disable them and attach listeners.
        this.createButtons ();

        this.interactor = interactor;
        this.name = name;
        this.applicationName = applicationName;
        this.clusterMode = clusterMode;
        // The model constructor contacts the server, so a RemoteException here aborts construction
        // of the panel.
        this.connectionModel = new RMIConnectionTableModel (
            interactor, applicationName, clusterMode);

        setBorder (BorderFactory.createTitledBorder (name));

        this.connectionTable = new JTable (connectionModel);

        setLayout (new BoxLayout (this, BoxLayout.Y_AXIS));

        this.connectionTable.getSelectionModel().addListSelectionListener(this);

        this.disconnectButton.setEnabled(false);

        add (new JScrollPane (this.connectionTable));

        JPanel buttonPanel = new JPanel ();
        buttonPanel.setLayout (new BoxLayout (buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add (this.disconnectButton);
        buttonPanel.add (this.refreshButton);

        this.disconnectButton.addActionListener (this);
        this.refreshButton.addActionListener (this);
        buttonPanel.setBorder (BorderFactory.createEmptyBorder(3,3,3,3));
        add (buttonPanel);

        this.refreshButton.setToolTipText ("Refreshes the displayed info");
        this.disconnectButton.setToolTipText ("Disconnects the selected clients");
    }
}
