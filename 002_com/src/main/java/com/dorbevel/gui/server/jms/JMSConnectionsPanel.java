/*
 * Panel that lists JMS client connections in a table backed by a JMSConnectionTableModel built
 * from the interactor. Refresh reloads the model with _aa(). Disconnect asks for a message, turns
 * each selected row into a JMSConnectionInfo, passes the list and the message to
 * interactor._cq().disconnectClients, and then reloads. Selection changes enable or disable the
 * Disconnect button, and _cu performs a quiet reload.
 */
package com.dorbevel.gui.server.jms;

import com.dorbevel._fu;
import com.dorbevel._lc;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.gui.server.ServiceConsole;
import com.dorbevel.server.jms.administration.JMSConnectionInfo;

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

public class JMSConnectionsPanel extends JPanel implements ActionListener, ListSelectionListener, _fu {
    private JMSServerInteractor interactor;
    private JMSConnectionTableModel connectionModel;
    private JTable connectionTable;
    private JButton refreshButton;
    private JButton disconnectButton;

    public JMSConnectionsPanel(JMSServerInteractor interactor) throws RemoteException {
        // Button texts and icons come from the ServiceConsole._ax and AssemblerPanel._au lookups,
        // keyed by "refresh" and "disconnect".
        this.refreshButton = _lc._cf(ServiceConsole._ax._cv("refresh"), AssemblerPanel._au._ce("refresh"));
        this.disconnectButton = _lc._cf(ServiceConsole._ax._cv("disconnect"), AssemblerPanel._au._ce("disconnect"));
        this.interactor = interactor;
        this.connectionModel = new JMSConnectionTableModel(interactor);
        this.setBorder(BorderFactory.createTitledBorder(ServiceConsole._ax._cv("jms.connections")));
        this.connectionTable = new JTable(this.connectionModel);
        this.setLayout(new BoxLayout(this, 1));
        this.connectionTable.getSelectionModel().addListSelectionListener(this);
        // Stays disabled until valueChanged sees a selected row.
        this.disconnectButton.setEnabled(false);
        this.add(new JScrollPane(this.connectionTable));

        JPanel buttonPanel = new JPanel();

        buttonPanel.setLayout(new BoxLayout(buttonPanel, 0));
        buttonPanel.add(this.disconnectButton);
        buttonPanel.add(this.refreshButton);
        this.disconnectButton.addActionListener(this);
        this.refreshButton.addActionListener(this);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        this.add(buttonPanel);
        this.refreshButton.setToolTipText("Refreshes the displayed info");
        this.disconnectButton.setToolTipText("Disconnects the selected client");
    }

    public void actionPerformed(ActionEvent event) {
        try {
            if (event.getSource() == this.refreshButton) {
                this.connectionModel._aa();
            } else if (event.getSource() == this.disconnectButton) {
                // Type 3 is JOptionPane.QUESTION_MESSAGE. The prompt is pre-filled with a default
                // text and returns null if the user cancels.
                String message = (String) JOptionPane.showInputDialog(this, null, "Enter disconnection message", 3, null, null, "Disconnected by administrator");

                if (message != null) {
                    List connections = new ArrayList();

                    // Each selected row is read, whether or not the selected rows are adjacent.
                    // Columns 1 and 2 supply the
                    // two values given to each JMSConnectionInfo.
                    int[] selectedRows = this.connectionTable.getSelectedRows();
                    for (int i = 0; i < selectedRows.length; ++i) {
                        // The remaining JMSConnectionInfo constructor arguments are null, 0L and
                        // 0L for every row.
                        connections.add(new JMSConnectionInfo(this.connectionModel.getValueAt(selectedRows[i], 1).toString(), this.connectionModel.getValueAt(selectedRows[i], 2).toString(), null, 0L, 0L));
                    }

                    this.interactor._cq().disconnectClients(connections, message);
                }

                // This reload also runs when the dialog was cancelled, so pressing Disconnect
                // always reloads the table unless an exception intervenes.
                this.connectionModel._aa();
            }
        } catch (RemoteException e) {
            // A RemoteException from a reload or from the disconnect call ends up here. After a
            // failed disconnect, the reload that follows it is skipped.
            JOptionPane.showMessageDialog(this, e.getMessage(), "Communication Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    public void valueChanged(ListSelectionEvent event) {
        // getSelectedRow returns -1 when nothing is selected, which disables the button. The upper
        // bound also disables it for an index at or past the current row count.
        this.disconnectButton.setEnabled(this.connectionTable.getSelectedRow() >= 0 && this.connectionTable.getSelectedRow() < this.connectionTable.getRowCount());
    }

    /**
     * A RemoteException is dropped, so the table keeps its previous rows.
     */
    public void _cu() {
        try {
            this.connectionModel._aa();
        } catch (RemoteException ex) {
        }

    }
}
