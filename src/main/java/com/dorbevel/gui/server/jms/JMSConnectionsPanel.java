/*
 * Shows the JMS client connections in a table and lets an administrator refresh them or disconnect
 * selected clients. The panel handles its own two buttons. It listens to the table's selection,
 * enabling disconnect only while a row is selected, and to ticks, which refresh the model
 * silently. Disconnecting rebuilds JMSConnectionInfo objects from the host and user columns of the
 * selected rows. It passes them with a message to the JMS server administrator, then refreshes.
 * Remote failures from the buttons appear in a dialog.
 */
package com.dorbevel.gui.server.jms;

import com.dorbevel.TickListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class JMSConnectionsPanel extends JPanel implements ActionListener,
  ListSelectionListener, TickListener
{
  private JMSServerInteractor interactor;
  private JMSConnectionTableModel connectionModel;
  private JTable connectionTable;
  private JButton refreshButton;
  private JButton disconnectButton;

  public void actionPerformed(final ActionEvent e)
  {
    try
    {
      // One catch covers both the refresh and the disconnect call.
      if (e.getSource() == refreshButton)
        connectionModel.refresh();
      else
        if (e.getSource() == disconnectButton)
        {
          // showInputDialog returns null when the user cancels, which skips the disconnect.
          final String message =
            (String)JOptionPane.showInputDialog(this,
              null,
              "Enter disconnection message",
              JOptionPane.QUESTION_MESSAGE,
              null,
              null,
              "Disconnected by administrator");
          if (message != null)
          {
            final java.util.List names = new java.util.ArrayList();

            final int[] selectedRows = connectionTable.getSelectedRows();

            // Only host (column 1) and user (column 2) are copied; the other constructor arguments
            // are null and zero. Example: selecting rows 0 and 2 yields a list of two entries in
            // that order.
            for (int i = 0; i < selectedRows.length; i++)
              names.add(new com.dorbevel.server.jms.administration.JMSConnectionInfo(connectionModel.getValueAt(selectedRows[i],
                1).toString(),
                connectionModel.getValueAt(selectedRows[i],
                  2).toString(),
                null,
                0,
                0));

            interactor.getAdministrator().disconnectClients(names, message);
          }
          // This runs even after a cancel, so the table is refreshed either way.
          connectionModel.refresh();
        }
    }
    catch (final RemoteException e1)
    {
      JOptionPane.showMessageDialog(this,
        e1.getMessage(),
        "Communication Error",
        JOptionPane.ERROR_MESSAGE);
    }
  }

  public void valueChanged(final ListSelectionEvent e)
  {
    // getSelectedRow is -1 with no selection, which disables the button. The upper bound also
    // turns it off if the index is past the current rows.
    disconnectButton.setEnabled((connectionTable.getSelectedRow() >= 0)
      && (connectionTable.getSelectedRow() < connectionTable.getRowCount()));
  }

  /**
   * A RemoteException here is swallowed, so a failed periodic refresh keeps the old rows and shows
   * no dialog.
   */
  public void tick()
  {
    try
    {
      connectionModel.refresh();
    }
    catch (final RemoteException e)
    {
    }
  }

  private final void initComponents()
  {
    // Button labels come from the ServiceConsole.strings resources, and icons from the assembler's
    // icon renderer.
    refreshButton =
      com.dorbevel.ComponentUtils.createButton(com.dorbevel.gui.server.ServiceConsole.strings.getString("refresh"),
        com.dorbevel.client.assembler.AssemblerPanel.iconRenderer.getPropertyIcon("refresh"));
    disconnectButton =
      com.dorbevel.ComponentUtils.createButton(com.dorbevel.gui.server.ServiceConsole.strings.getString("disconnect"),
        com.dorbevel.client.assembler.AssemblerPanel.iconRenderer.getPropertyIcon("disconnect"));
  }

  public JMSConnectionsPanel(final JMSServerInteractor interactor)
    throws RemoteException
  {
    // The buttons must exist before listeners and layout use them.
    initComponents();

    this.interactor = interactor;

    // The model constructor makes a remote call, so its RemoteException propagates out of this
    // constructor.
    connectionModel = new JMSConnectionTableModel(interactor);

    setBorder(javax.swing.BorderFactory.createTitledBorder(com.dorbevel.gui.server.ServiceConsole.strings.getString("jms.connections")));

    connectionTable = new javax.swing.JTable(connectionModel);

    setLayout(new javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS));

    connectionTable.getSelectionModel().addListSelectionListener(this);

    // Disabled until valueChanged sees a selected row.
    disconnectButton.setEnabled(false);

    add(new JScrollPane(connectionTable));
    final JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new javax.swing.BoxLayout(buttonPanel,
      javax.swing.BoxLayout.X_AXIS));
    buttonPanel.add(disconnectButton);
    buttonPanel.add(refreshButton);

    disconnectButton.addActionListener(this);
    refreshButton.addActionListener(this);

    buttonPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(3,
      3,
      3,
      3));

    add(buttonPanel);

    refreshButton.setToolTipText("Refreshes the displayed info");
    disconnectButton.setToolTipText("Disconnects the selected client");
  }
}
