/*
 * Shows the names of the applications deployed on an application server in a scrolling,
 * single-column table under a localized heading. The constructor only builds the widgets and binds
 * the table to an empty model. setInteractor must be called afterwards to fill that model from the
 * server behind the interactor.
 */
package com.dorbevel;

import com.dorbevel.gui.ListTableModel;
import com.dorbevel.gui.server.ApplicationServerInteractor;
import com.dorbevel.gui.server.ServiceConsole;

import java.rmi.RemoteException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class ApplicationDeploymentsPanel
  extends JPanel
{
  private ApplicationServerInteractor interactor;
  private ListTableModel deploymentsModel;

  public ApplicationDeploymentsPanel()
    throws RemoteException
  {
    setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));

    add(UiUtil.createHeading(ServiceConsole.resources.getString(
      "deployedApplications")));

    JPanel deploymentsPanel = new JPanel();
    deploymentsPanel.setLayout(new BoxLayout(deploymentsPanel,BoxLayout.Y_AXIS));
    JTable x_applicationsList = new JTable();
    JScrollPane deploymentsScroll = new JScrollPane(x_applicationsList);
    deploymentsPanel.add(deploymentsScroll);
    deploymentsPanel.setBorder(BorderFactory.createTitledBorder(
      ServiceConsole.resources.getString("deployments")));

    // The model starts with no values, so the table stays empty until setInteractor supplies rows.
    this.deploymentsModel = new ListTableModel(null,"Name",true);
    x_applicationsList.setModel(deploymentsModel);
    add(deploymentsPanel);
  }

  public void setInteractor(ApplicationServerInteractor interactor)
    throws RemoteException
  {
    this.interactor = interactor;
    // The interactor is stored before the remote call, so if the lookup throws RemoteException the
    // new interactor is kept but the rows are not replaced.
    deploymentsModel.setValues(interactor.getApplicationServer()
                     .getApplicationNames());
  }
}
