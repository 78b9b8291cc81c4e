/*
 * Shows the server's data sources: used and cached connection totals summed over runtime info, a
 * table of configured data-source locations, and add, refresh and remove buttons. The constructor
 * only creates components; addNotify lays them out and wires listeners. setInteractor has to come
 * before refresh or any button press, because every action goes through the interactor. It
 * refreshes at once.
 */
package com.dorbevel;

import com.dorbevel.gui.ListTableModel;
import com.dorbevel.gui.server.AddDataSourceAction;
import com.dorbevel.gui.server.ApplicationInteractor;
import com.dorbevel.gui.server.ServiceConsole;
import com.dorbevel.server.DataSourceConfig;
import com.dorbevel.server.administration.DataSourceRuntimeInfo;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * A panel that shows runtime info about the appserver's data sources.
 */
public class DataSourcesPanel extends JPanel
                              implements Refreshable, ActionListener
{
	/**
	 * Stays null until setInteractor is called.
	 */
	private ApplicationInteractor interactor;

	private ListTableModel tableModel;
	private JTable table;
	private JLabel usedConnectionsLabel;
	private JLabel cachedConnectionsLabel;
	private DataSourceRuntimeInfo[] dataSourceInfos;
	/**
	 * Guards addNotify so that layout and listeners are added only once, even if the panel is
	 * removed and added again.
	 */
	private boolean initialized;

	JButton removeButton;
	private JButton addButton;
	private JButton refreshButton;

	public DataSourcesPanel()
		throws RemoteException
	{
		initialized = false;
		usedConnectionsLabel   = new JLabel();
		cachedConnectionsLabel = new JLabel();

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		// Created here, but only attached to the table in addNotify.
		tableModel = new ListTableModel(null, "Location", true);
		table = new JTable();

		removeButton  = UiUtil.createButton(ServiceConsole.messages.getText("remove"   ), DetailTreePanel.iconSet.getIcon("remove" ));
		refreshButton = UiUtil.createButton(ServiceConsole.messages.getText("refresh"), DetailTreePanel.iconSet.getIcon("refresh"));
		addButton = UiUtil.createButton(ServiceConsole.messages.getText("add"), null);
	}

	public void addNotify()
	{
		if (!this.initialized)
		{
			add(UiUtil.createHeading(ServiceConsole.messages.getString("dataSources")));

			Box totalsBox = Box.createHorizontalBox();

			JPanel usedPanel = new JPanel();
			usedPanel.setLayout(new GridLayout(1,2));
			JPanel cachedPanel = new JPanel();
			cachedPanel.setLayout(new GridLayout(1,2));

			JComponent labelUsed = new JLabel(ServiceConsole.messages.getText("datasource.usedConnections") + ": ");
			labelUsed.setToolTipText( ServiceConsole.messages.getText("datasource.usedConnectionsTip"));
			usedPanel.add(labelUsed);
			usedPanel.add(this.usedConnectionsLabel);

			JComponent labelCached = new JLabel(ServiceConsole.messages.getText("datasource.cachedConnections") + ": ");
			labelCached.setToolTipText( ServiceConsole.messages.getText("datasource.cachedConnectionsTip"));
			cachedPanel.add(labelCached);
			cachedPanel.add(this.cachedConnectionsLabel);

			totalsBox.add(usedPanel);
			totalsBox.add(Box.createHorizontalStrut(15));
			totalsBox.add(cachedPanel);
			add(totalsBox);

			JPanel innerPanel = new JPanel();
			innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));

			// Registered inside the guarded block, so the listener is never added twice.
			table.getSelectionModel().addListSelectionListener(new SelectionEnabler(this));
			innerPanel.add(new JScrollPane(table));
			UiUtil.addTitledBorder(innerPanel, ServiceConsole.messages.getString("dataSources"));

			table.setModel(tableModel);
			add(innerPanel);

			Box buttonsPanel = Box.createHorizontalBox();
			addButton.addActionListener(this);
			refreshButton.addActionListener(this);
			removeButton.addActionListener(this);

			UiUtil.setCenterAligned(addButton      );
			UiUtil.setCenterAligned(refreshButton  );
			UiUtil.setCenterAligned( removeButton  );

			buttonsPanel.add(addButton       );
			buttonsPanel.add(refreshButton   );
			buttonsPanel.add(removeButton    );
			add(buttonsPanel);
			add(Box.createVerticalGlue());
			this.initialized = true;
		}

		super.addNotify();
	}

	public void actionPerformed(ActionEvent event)
	{
		if (event.getSource() == addButton)
		{
			// A new AddDataSourceAction is built for each click and handed the same event.
			new AddDataSourceAction("Add data source", interactor).actionPerformed(event);
		}
		else if (event.getSource() == refreshButton)
		{
			refresh();
		}
		else if (event.getSource() == removeButton)
		{
			// Selected row indices are used directly as model rows, and column 0 holds the
			// location string.
			int[] rows = table.getSelectedRows();
			if (rows.length == 0 ) return;

			// Each selected location is removed with its own call. A failure shows a dialog for
			// that row, and the loop carries on with the next row.
			for (int i = 0; i < rows.length; i++)
			{
				try
				{
					interactor.removeDataSource( (String)tableModel.getValueAt(rows[i], 0));
				}
				catch (IOException e)
				{
					JOptionPane.showMessageDialog(this, e.getMessage(), ServiceConsole.messages.getText( "commsError"), JOptionPane.ERROR_MESSAGE );
				}
				catch (InstantiationException e)
				{
					JOptionPane.showMessageDialog(this, e.getMessage(), ServiceConsole.messages.getText( "instantiationError"), JOptionPane.ERROR_MESSAGE );
				}
			}
		}
	}

	public void refresh()
	{
		try
		{
			// Runtime info is fetched from the server on every refresh.
			dataSourceInfos = interactor.getRuntime().getDataSourceInfo();
			int used   = 0;
			int cached = 0;

			// Totals are plain sums over all sources. For example, used 3 and 2 with cached 5 and
			// 0 show "5" in both labels.
			for (int j=0; j<dataSourceInfos.length; j++)
			{
				DataSourceRuntimeInfo srd = dataSourceInfos[j];
				used   += srd.getUsed();
				cached += srd.getCached();
			}

			cachedConnectionsLabel.setText( String.valueOf(cached) );
			usedConnectionsLabel.setText( String.valueOf(used) );

			// The table lists locations from the data-source configs, not from the runtime infos.
			Iterator iter = interactor.getDataSourceConfigs().iterator();

			List locations = new ArrayList();
			while (iter.hasNext())
			{
				DataSourceConfig cfg = (DataSourceConfig)iter.next();
				locations.add(cfg.getLocation());
			}

			tableModel.setItems( locations );
		}
		catch (RemoteException e)
		{
			// On a failed call the labels and table keep their previous contents, but the remove
			// button state below is still updated.
			JOptionPane.showMessageDialog(this, e.getMessage(), ServiceConsole.messages.getText( "commsError"), JOptionPane.ERROR_MESSAGE );
		}
		catch (InstantiationException e)
		{
			JOptionPane.showMessageDialog(this, e.getMessage(), ServiceConsole.messages.getText( "instantiationError"), JOptionPane.ERROR_MESSAGE );
		}

		// dependent on number of rows selected -> remove button
		removeButton.setEnabled( table.getSelectedRowCount() > 0 );
	}

	/**
	 * Refreshes immediately, so the labels and table fill as soon as an interactor is known.
	 */
	public void setInteractor( ApplicationInteractor interactor )
	{
		this.interactor = interactor;
		refresh();
	}
}
