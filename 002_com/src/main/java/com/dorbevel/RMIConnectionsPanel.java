/*
 * Lists an RMI server's client connections in a table and lets an administrator refresh the list
 * or disconnect the selected clients. The table model is built for the given host and port through
 * the interactor. Both buttons are handled in actionPerformed. The panel also listens to the
 * table's selection, so the disconnect button is enabled only while a row is selected. Remote
 * failures caused by a button press are shown in an error dialog, whereas refresh, which is called
 * from outside, drops them.
 */
package com.dorbevel;

import com.dorbevel.gui.server.ServiceConsole;
import com.dorbevel.gui.server.rmi.RMIConnectionTableModel;
import com.dorbevel.gui.server.rmi.RMIServerInteractor;
import com.dorbevel.server.rmi.administration.RMIConnectionInfo;

import java.awt.event.ActionEvent;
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

public class RMIConnectionsPanel extends javax.swing.JPanel implements java.awt.event.ActionListener,javax.swing.event.ListSelectionListener,Refreshable
{
    public void valueChanged (ListSelectionEvent listSelectionEvent)
    {
        // getSelectedRow returns -1 when nothing is selected, which disables the button.
        disconnectButton.setEnabled (connectionTable.getSelectedRow() >= 0 && connectionTable.getSelectedRow() < connectionTable.getRowCount());
    }

    public RMIConnectionsPanel (RMIServerInteractor serverInteractor, String title, String host, int port) throws RemoteException
    {
        interactor = serverInteractor;
        this.title = title;
        this.host = host;
        this.port = port;
        connectionTableModel = new RMIConnectionTableModel (interactor, host, port);

        setBorder (BorderFactory.createTitledBorder (title));

        connectionTable = new JTable (connectionTableModel);

        setLayout (new BoxLayout (this, BoxLayout.Y_AXIS));

        connectionTable.getSelectionModel().addListSelectionListener (this);

        // Starts disabled because no row is selected yet.
        disconnectButton.setEnabled (false);

        add (new JScrollPane (connectionTable));
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout (new BoxLayout (buttonPanel, BoxLayout.X_AXIS));

        buttonPanel.add (disconnectButton);
        buttonPanel.add (refreshButton);

        disconnectButton.addActionListener (this);
        refreshButton.addActionListener (this);
        buttonPanel.setBorder (BorderFactory.createEmptyBorder (3, 3, 3, 3));
        add (buttonPanel);

        refreshButton.setToolTipText ("Refreshes the displayed info");
        disconnectButton.setToolTipText ("Disconnects the selected clients");
    }

    public void actionPerformed (ActionEvent event)
    {
        try
        {
            if (event.getSource() == refreshButton)
            {
                connectionTableModel.reload();
            }
            else if (event.getSource() == disconnectButton)
            {
                // A null result means the dialog was cancelled; nothing is sent then, but the
                // table below is still reloaded.
                String message = (String) JOptionPane.showInputDialog (this, null, "Enter disconnection message", JOptionPane.QUESTION_MESSAGE, null, null, "Disconnected by administrator");
                if (message != null)
                {
                    List rcl = new ArrayList();
                    int[] selectedRows = connectionTable.getSelectedRows();
                    for (int i = 0; i < selectedRows.length; ++i)
                        rcl.add (new RMIConnectionInfo (connectionTableModel.getValueAt (selectedRows[i], 1).toString(), connectionTableModel.getValueAt (selectedRows[i], 2).toString(), null, 0, 0, null, false, 0));

                    // All selected clients are sent in a single call with the same message.
                    interactor.getAdministrator().disconnectClients (rcl, message);
                }
                connectionTableModel.reload();
            }
        }
        catch (RemoteException error)
        {
            JOptionPane.showMessageDialog (this, error.getMessage(), "Communication Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Lets outside code reload the table; a RemoteException from reload is dropped with no
     * message, unlike in actionPerformed.
     */
    public void refresh()
    {
        try
        {
            connectionTableModel.reload();
        }
        catch (RemoteException error)
        {
        }
    }

    /**
     * The button label comes from the "refresh" key of ServiceConsole.resources, and its icon from
     * the icon set.
     */
    private JButton refreshButton = UiUtil.createButton (ServiceConsole.resources.getString ("refresh"), DetailTreePanel.IconSet.getIcon ("refresh"));

    private JButton disconnectButton = UiUtil.createButton (ServiceConsole.resources.getString ("disconnect"), DetailTreePanel.IconSet.getIcon ("disconnect"));

    private RMIConnectionTableModel connectionTableModel;
    private JTable connectionTable;
    private String title;
    private String host;
    private int port;
    private RMIServerInteractor interactor;
}
