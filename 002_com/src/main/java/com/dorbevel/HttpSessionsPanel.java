/*
 * Swing panel that lists the HTTP sessions of one application in a table, with refresh and
 * invalidate buttons and a detail panel for the selected session's attributes. The panel is the
 * listener for its own table selection and both buttons. Selecting a row fetches that session
 * through the interactor's session manager and shows it below. A button click either reloads the
 * table model, or invalidates the selected sessions and then reloads. RemoteExceptions are shown
 * in an error dialog instead of being thrown on.
 */
package com.dorbevel;

import com.dorbevel.gui.server.ServiceConsole;
import com.dorbevel.gui.server.http.HttpApplicationInteractor;
import com.dorbevel.gui.server.http.HttpSessionTableModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class HttpSessionsPanel
       extends JPanel
       implements ListSelectionListener, ActionListener
{
  private JTable sessionTable;
  private HttpApplicationInteractor interactor;
  private HttpSessionTableModel tableModel;
  private SessionAttributesPanel detailPanel;

  private JButton refreshButton = UiUtil.createButton(ServiceConsole.messages
      .lookup("refresh"),
      DetailTreePanel.iconSet
      .getIcon("refresh"));
  private JButton invalidateButton = UiUtil.createButton(ServiceConsole.messages
      .lookup(
          "httpserver.invalidateSelected"),
      DetailTreePanel.iconSet
      .getIcon("remove"));

  /**
   * Session ids are read from column 0 of the model. The bounds check also covers a selected index
   * outside the model's current rows. With no selection getSelectedRow returns -1, so the detail
   * panel is cleared.
   */
  public void valueChanged(ListSelectionEvent e)
  {
    try
    {
      if (sessionTable.getSelectedRow() >= 0 &&
          sessionTable.getSelectedRow() < tableModel.getRowCount())
      {
        String session = tableModel.getValueAt(sessionTable.getSelectedRow(), 0)
            .toString();
        detailPanel.setSession(session, interactor.getSessionManager().getSession(session));
      }
      else
      {
        detailPanel.setSession(null, null);
      }
    }
    catch (RemoteException ex)
    {
      JOptionPane.showMessageDialog(null, ex.getMessage(), ServiceConsole.messages
                                    .lookup("commsError"),
                                    JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * The layout is stacked top to bottom: label, scrolling table, button row, detail panel. The
   * selection listener is registered only after detailPanel exists, because valueChanged writes to
   * it.
   */
  public HttpSessionsPanel(HttpApplicationInteractor interactor)
         throws RemoteException
  {
    this.interactor = interactor;
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    tableModel = new HttpSessionTableModel(interactor);
    sessionTable = new JTable(tableModel);
    add(new JLabel(ServiceConsole.messages.lookup("httpserver.sessions")));
    add(new JScrollPane(sessionTable));
    JPanel buttonPanel = new JPanel();
    buttonPanel.add(refreshButton);
    buttonPanel.add(invalidateButton);

    refreshButton.addActionListener(this);
    invalidateButton.addActionListener(this);
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    add(buttonPanel);
    // The detail panel starts with no session; valueChanged fills it in later.
    detailPanel = new SessionAttributesPanel(interactor, null);
    detailPanel.setBorder(BorderFactory.createTitledBorder("Session detail"));
    add(detailPanel);
    sessionTable.getSelectionModel().addListSelectionListener(this);

    refreshButton.setToolTipText("Refreshes the currently displayed info");
    invalidateButton.setToolTipText("Invalidates the selected session");
  }

  public void actionPerformed(ActionEvent event)
  {
    try
    {
      if (event.getSource() == refreshButton)
      {
        tableModel.refresh();
      }
      else if (event.getSource() == invalidateButton)
      {
        // The ids from column 0 of the selected rows go to the server in one call. The table is
        // then reloaded so it shows the sessions the server still has.
        Collection sessionsToInvalidate = new ArrayList();
        // Every selected row is taken, contiguous or not;
        // with no selection the array is empty, so nothing is added.
        int[] selectedRows = sessionTable.getSelectedRows();
        for (int i = 0; i < selectedRows.length; i++)
        {
          sessionsToInvalidate.add(tableModel.getValueAt(selectedRows[i], 0));
        }
        interactor.getSessionManager()
            .invalidateSessions(sessionsToInvalidate);
        tableModel.refresh();
      }
    }
    catch (RemoteException ex)
    {
      JOptionPane.showMessageDialog(this, ex.getMessage(), ServiceConsole.messages
                                    .lookup(
                                        "commsError"),
                                    JOptionPane.ERROR_MESSAGE);
    }
  }
}
