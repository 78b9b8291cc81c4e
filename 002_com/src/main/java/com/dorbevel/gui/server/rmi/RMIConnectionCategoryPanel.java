/*
 * Lists one category of RMI connections in a titled table and lets the user refresh it or
 * disconnect selected clients. The table model is built from the interactor, the application name
 * and clusterMode, which selects which connections appear. Disconnect asks for a message, turns
 * each selected row into an RMIConnectionInfo and sends the list through
 * interactor._cq().disconnectClients, then calls the model's _aa. A RemoteException from either
 * button becomes an error dialog, while _cu calls _aa without reporting failures.
 */
package com.dorbevel.gui.server.rmi;

import com.dorbevel._fu;
import com.dorbevel._lc;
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

public class RMIConnectionCategoryPanel extends JPanel implements ActionListener, ListSelectionListener, _fu
{
  private RMIServerInteractor interactor;
  private RMIConnectionTableModel connectionModel;
  private JTable connectionTable;
  private String name;
  private String applicationName;
  private int clusterMode;
  private JButton refreshButton = _lc._cf(ServiceConsole._ax._cv("refresh"),AssemblerPanel._au._ce("refresh"));
  private JButton disconnectButton = _lc._cf(ServiceConsole._ax._cv("disconnect"),AssemblerPanel._au._ce("disconnect"));

  public RMIConnectionCategoryPanel(RMIServerInteractor interactor, String name, String applicationName, int clusterMode) throws RemoteException
  {
    super();
    this.interactor = interactor;
    this.name = name;
    this.applicationName = applicationName;
    this.clusterMode = clusterMode;

    connectionModel = new RMIConnectionTableModel(interactor,applicationName,clusterMode);
    setBorder(BorderFactory.createTitledBorder(name));
    connectionTable = new JTable(connectionModel);

    setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
    connectionTable.getSelectionModel().addListSelectionListener(this);
    // No row is selected at construction, so disconnect starts off; valueChanged enables it once a
    // valid row is selected.
    disconnectButton.setEnabled(false);
    add(new JScrollPane(connectionTable));
    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new BoxLayout(buttonPanel,BoxLayout.X_AXIS));
    buttonPanel.add(disconnectButton);
    buttonPanel.add(refreshButton);
    disconnectButton.addActionListener(this);
    refreshButton.addActionListener(this);
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
    add(buttonPanel);
    refreshButton.setToolTipText("Refreshes the displayed info");
    disconnectButton.setToolTipText("Disconnects the selected clients");
  }

  public void actionPerformed(ActionEvent evt)
  {
    try
    {
      if (evt.getSource()==refreshButton)
      {
        connectionModel._aa();
      }
      else if (evt.getSource()==disconnectButton)
      {
        String message = (String)JOptionPane.showInputDialog(this,null,"Enter disconnection message",JOptionPane.QUESTION_MESSAGE,null,null,"Disconnected by administrator");
        // A null result means the dialog was cancelled, so nothing is sent; the model's _aa below
        // still runs in that case.
        if (message!=null)
        {
          List rmiConnectionInfos = new ArrayList();
          int[] rows = connectionTable.getSelectedRows();
          for (int i=0 ; i<rows.length; i++)
          {
            // Only the values in columns 1 and 2 of each selected row are copied; the remaining
            // RMIConnectionInfo fields get null, 0 or false placeholders.
            rmiConnectionInfos.add(new RMIConnectionInfo(connectionModel.getValueAt(rows[i],1).toString(),connectionModel.getValueAt(rows[i],2).toString(),null,0L,0L,null,false,0));
          }

          // All selected connections travel together in one remote call with the same message.
          interactor._cq().disconnectClients(rmiConnectionInfos,message);
        }
        connectionModel._aa();
      }
    }
    catch(RemoteException e)
    {
      // The exception message becomes the dialog text, so a failed remote call is shown to the
      // user instead of the button appearing to do nothing.
      JOptionPane.showMessageDialog(this,e.getMessage(),"Communication Error",JOptionPane.ERROR_MESSAGE);
    }
  }

  public void valueChanged(ListSelectionEvent evt)
  {
    disconnectButton.setEnabled(
      connectionTable.getSelectedRow()>=0
      && connectionTable.getSelectedRow()<connectionTable.getRowCount());
  }

  /**
   * Swallows RemoteException, so unlike the refresh button a failure here shows no dialog.
   */
  public void _cu()
  {
    try
    {
      connectionModel._aa();
    }
    catch(RemoteException e)
    {
    }
  }
}
