/*
 * Session administration view: a table of session IDs and users, Refresh and Invalidate buttons,
 * and below them an HttpSessionPanel for the selected session. Selecting a row makes valueChanged
 * fetch that session from the administrator and hand it to the detail panel. Clearing the
 * selection passes nulls, which empties and disables the detail panel. Both buttons call the
 * administrator and then reload the session table. Remote errors are shown in an error dialog
 * rather than thrown.
 */
package com.dorbevel.gui.server.http;

import com.dorbevel.ComponentUtils;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.gui.server.ServiceConsole;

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

public class HttpSessionsAdministrationPanel
  extends JPanel 
  implements ListSelectionListener, ActionListener 
{
  private JTable sessionsTable;

  private HttpApplicationInteractor interactor;

  private HttpSessionTableModel sessionTableModel;
  private HttpSessionPanel sessionDetailPanel;

  private JButton refreshButton = ComponentUtils.createButton(ServiceConsole.strings.getString("refresh"), AssemblerPanel.iconRenderer.getPropertyIcon("refresh"));
  private JButton deleteButton = ComponentUtils.createButton(ServiceConsole.strings.getString("httpserver.invalidateSelected"), AssemblerPanel.iconRenderer.getPropertyIcon("remove"));

  public void valueChanged(ListSelectionEvent e) {
    try {
      // Any row outside the model's current range, including -1 for no selection, clears the
      // detail panel.
      if (sessionsTable.getSelectedRow() >= 0 &&
          sessionsTable.getSelectedRow() < sessionTableModel.getRowCount()) {
        String sessionId = sessionTableModel.getValueAt(sessionsTable.getSelectedRow(), 0).toString();
        sessionDetailPanel.showSession(sessionId, interactor.getAdministrator().getSession(sessionId));
      } else {
        sessionDetailPanel.showSession(null, null);
      }
    } catch (RemoteException e1) {
      JOptionPane.showMessageDialog(
        null,
        e1.getMessage(),
        ServiceConsole.strings.getString("commsError"),
        JOptionPane.ERROR_MESSAGE
      );
    }
  }

  public void actionPerformed(ActionEvent e) {
    try {
      if (e.getSource() == refreshButton) {
        sessionTableModel.refresh();
      } else
      if (e.getSource() == deleteButton) {
        // Every selected row is collected, so several sessions are invalidated in one remote call;
        // with no selection an empty collection is still sent.
        Collection sessionsToDelete = new ArrayList();
        int[] selectedRows = sessionsTable.getSelectedRows();
        for (int i = 0; i < selectedRows.length; i++) {
          sessionsToDelete.add(sessionTableModel.getValueAt(selectedRows[i], 0));
        }
        interactor.getAdministrator().invalidateSessions(sessionsToDelete);
        // Reloading replaces the table data, which clears the table's selection and so, through
        // valueChanged, also clears the detail panel.
        sessionTableModel.refresh();
      }
    } catch (RemoteException e1) {
      JOptionPane.showMessageDialog(
        this,
        e1.getMessage(),
        ServiceConsole.strings.getString("commsError"),
        JOptionPane.ERROR_MESSAGE
      );
    }
  }

  public HttpSessionsAdministrationPanel(HttpApplicationInteractor interactor)
    throws RemoteException {

    this.interactor = interactor;

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    sessionTableModel = new HttpSessionTableModel(interactor);
    sessionsTable = new JTable(sessionTableModel);

    add(new JLabel(ServiceConsole.strings.getString("httpserver.sessions")));
    add(new JScrollPane(sessionsTable));
    JPanel buttonPanel = new JPanel();
    buttonPanel.add(refreshButton);
    buttonPanel.add(deleteButton);
    refreshButton.addActionListener(this);
    deleteButton.addActionListener(this);
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    add(buttonPanel);

    // Starts with a null id, so the detail panel stays empty and disabled until a row is picked.
    sessionDetailPanel = new HttpSessionPanel(interactor, null);
    sessionDetailPanel.setBorder(BorderFactory.createTitledBorder("Session detail"));
    add(sessionDetailPanel);

    // Registered last because valueChanged uses sessionDetailPanel, which exists only from this
    // point.
    sessionsTable.getSelectionModel().addListSelectionListener(this);

    refreshButton.setToolTipText("Refreshes the currently displayed info");
    deleteButton.setToolTipText("Invalidates the selected session");
  }
}
