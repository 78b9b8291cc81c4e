/*
 * Lists the names of the applications deployed on a server in a one-column table under a heading.
 * The constructor builds the table on an empty model, and loadApplications later fills it from the
 * server's administrator and keeps the interactor.
 */
package com.dorbevel.gui.server;

import com.dorbevel.ComponentUtils;
import com.dorbevel.gui.ListTableModel;

import java.rmi.RemoteException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class ApplicationsPanel extends JPanel
{
	private ApplicationServerInteractor interactor;
	private ListTableModel tableModel;

	public void loadApplications(ApplicationServerInteractor asi)
			throws RemoteException
	{
		interactor = asi;
		// The remote call may throw RemoteException, and the table's list is replaced as a whole
		// on each call.
		tableModel.setList(asi.getAdministrator().getApplicationNames());
	}

	public ApplicationsPanel()
			throws RemoteException
	{
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(ComponentUtils.createHeading(ServiceConsole.strings.getString("deployedApplications")));

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		JTable table = new JTable();
		panel.add(new JScrollPane(table));

		panel.setBorder(BorderFactory.createTitledBorder(ServiceConsole
				.strings.getString("deployments")));

		// The model starts with no list and one "Name" column, and it replaces the table's default
		// model.
		tableModel = new ListTableModel(null, "Name", true);
		table.setModel(tableModel);
		add(panel);
	}
}
