/*
 * Lists the names of deployed applications in a table under a heading. The table starts empty; _aa
 * stores the interactor and fills the model with the names from
 * interactor._cq().getApplicationNames(), so the list changes only when _aa is called again.
 */
package com.dorbevel.gui.server;

import com.dorbevel._lc;
import com.dorbevel.gui.ListTableModel;

import java.rmi.RemoteException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class ApplicationsPanel extends JPanel {

    private ApplicationServerInteractor interactor;

    private ListTableModel tableModel;

    /**
     * Can be called again to reload the list; if the name lookup throws RemoteException, the old
     * rows stay and the exception reaches the caller.
     */
    public void _aa(ApplicationServerInteractor p_interactor) throws RemoteException {
        interactor = p_interactor;
        tableModel._wac(interactor._cq().getApplicationNames());
    }

    public ApplicationsPanel() throws RemoteException {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        JTable table;

        add(_lc._rm(ServiceConsole._ax._cy("deployedApplications")));

        JPanel applicationsPanel = new JPanel();
        applicationsPanel.setLayout(new BoxLayout(applicationsPanel, BoxLayout.Y_AXIS));
        table = new JTable();
        applicationsPanel.add(new JScrollPane(table));
        
        applicationsPanel.setBorder(BorderFactory.createTitledBorder(ServiceConsole._ax._cy("deployments")));
        
        tableModel = new ListTableModel(null, "Name", true);
        table.setModel(tableModel);

        add(applicationsPanel);    
    }
    
}
