/*
 * Builds a Swing panel that lists HTTP sessions from an HttpSessionTableModel fed by the
 * interactor, with refresh and invalidate buttons below and a session detail panel under them.
 * Selecting a row takes that row's first-column value, fetches that session through
 * interactor._cq().getSession and passes both to the detail panel. Clearing the selection passes
 * nulls instead. The delete button collects the first-column value of every selected row, sends
 * them in one invalidateSessions call, then calls _cu on the table model. Each handler reports a
 * RemoteException in an error dialog rather than propagating it.
 */
package com.dorbevel.gui.server.http;

import com.dorbevel._lc;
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

public class HttpSessionsAdministrationPanel extends JPanel
implements ListSelectionListener,ActionListener {
  private JTable sessionsTable;
  
  private HttpApplicationInteractor interactor;
  private HttpSessionTableModel sessionTableModel;
  private HttpSessionPanel sessionDetailPanel;

  private JButton
    refreshButton=_lc._cf(ServiceConsole._ax._cv("refresh")
      ,AssemblerPanel._au._ce("refresh")),
    deleteButton=_lc._cf(ServiceConsole._ax._cv("httpserver.invalidateSelected"),
      AssemblerPanel._au._ce("remove"));
  
  public HttpSessionsAdministrationPanel(HttpApplicationInteractor interactor) throws RemoteException {
    this.interactor=interactor;
    setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
    
    sessionTableModel=new HttpSessionTableModel(interactor);
    sessionsTable=new JTable(sessionTableModel);

    add(new JLabel(ServiceConsole._ax._cv("httpserver.sessions")));
    add(new JScrollPane(sessionsTable));
    
    JPanel buttonPanel=new JPanel();
    buttonPanel.add(refreshButton);
    buttonPanel.add(deleteButton);
    refreshButton.addActionListener(this);
    deleteButton.addActionListener(this);
    
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
    add(buttonPanel);
    
    sessionDetailPanel=new HttpSessionPanel(interactor,null);
    sessionDetailPanel.setBorder(BorderFactory.createTitledBorder("Session detail"));
    add(sessionDetailPanel);

    // Registered only after sessionDetailPanel exists, because valueChanged writes to it on every
    // selection change.
    sessionsTable.getSelectionModel().addListSelectionListener(this);

    refreshButton.setToolTipText("Refreshes the currently displayed info");
    deleteButton.setToolTipText("Invalidates the selected session");
  }
  
  public void valueChanged(ListSelectionEvent event) {
    try {
      // getSelectedRow is -1 with no selection. The upper bound guards against a selected index
      // that no longer falls inside the model's rows. Either case takes the else branch.
      if (sessionsTable.getSelectedRow()>=0 &&
        sessionsTable.getSelectedRow()<sessionTableModel.getRowCount()) {
        
        // The first column's value is turned into a string and used both as the label for the
        // detail panel and as the key passed to getSession.
        String sessionString=sessionTableModel.getValueAt(
          sessionsTable.getSelectedRow(),0
        ).toString();
        sessionDetailPanel._aa(sessionString,
          interactor._cq().getSession(sessionString));
      } else {
        sessionDetailPanel._aa(null,null);
      }
    } catch (RemoteException e) {
      // A null parent makes JOptionPane use a default frame, so this dialog is not placed relative
      // to the panel, unlike the one in actionPerformed.
      JOptionPane.showMessageDialog(null,e.getMessage(),
      ServiceConsole._ax._cv("commsError"),JOptionPane.ERROR_MESSAGE);
    }
  }

  public void actionPerformed(ActionEvent event) {
    try {
      if (event.getSource()==refreshButton) {
        sessionTableModel._cu();
      } else if (event.getSource()==deleteButton) {
        Collection c=new ArrayList();
        // Walks every selected row, adjacent or not. With nothing selected the array is empty, so
        // no rows are added and an empty collection is sent.
        int[] selectedRows=sessionsTable.getSelectedRows();
        for (int i=0;
          i<selectedRows.length;
          i++) {
          
          // Column-0 values are added as the model returns them, without the toString used in
          // valueChanged.
          c.add(sessionTableModel.getValueAt(selectedRows[i],0));
        }
        interactor._cq().invalidateSessions(c);
        // Runs only when invalidateSessions returns normally. A RemoteException jumps straight to
        // the dialog and skips this call.
        sessionTableModel._cu();
      }
    } catch (RemoteException e) {
      JOptionPane.showMessageDialog(this,e.getMessage(),
      ServiceConsole._ax._cv("commsError"),JOptionPane.ERROR_MESSAGE);
    }
  }
}
