/*
 * Shows one server's statistics in a Swing panel: a heading with the host name, a property table,
 * a memory-usage graph, a log-event list and a refresh button. initComponents creates these
 * components, and the constructor then lays them out. showServer stores the interactor and loads
 * the first snapshot. After that, the refresh button (through actionPerformed) and tick both call
 * refreshStatistics. It fetches one statistics map from the server's administrator and puts its
 * parts into the table, the graph and the log panel.
 */
package com.dorbevel.gui.server;

import com.dorbevel.ComponentUtils;
import com.dorbevel.MemoryUsageData;
import com.dorbevel.PropertyMapModel;
import com.dorbevel.TickListener;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.gui.Graph;
import com.dorbevel.gui.PropertyTableModel;
import com.dorbevel.util.LogEvent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class ApplicationServerPanel extends JPanel implements ActionListener, TickListener
{
	private ApplicationServerInteractor interactor;
	private PropertyTableModel propertyTableModel;
	private LogEventsPanel logPanel;
	private JButton refreshButton;
	private Graph memoryGraph;
	private JLabel hostLabel;

	public ApplicationServerPanel()
	{
		// This must run first, because the layout code below adds hostLabel, refreshButton,
		// logPanel and the table model, which are null until this creates them.
		initComponents();

		// The graph starts on a fresh data model, and each refreshStatistics call swaps in a new
		// model that holds the server's figures.
		MemoryUsageData model = new MemoryUsageData();
		memoryGraph = new Graph(model);
		memoryGraph.setForeground(Color.blue);
		memoryGraph.setBorder(BorderFactory.createLoweredBevelBorder());
		memoryGraph.setPreferredSize(new Dimension(200,150));

		// Children stack vertically: the host heading on top, then the bordered info panel.
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		// The header label shows the host that showServer sets.
		JLabel n = hostLabel;
		ComponentUtils.centerAlign(n);
		ComponentUtils.centerAlign(refreshButton);
		ComponentUtils.makeHeadingFont(n);
		add(n);

		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createTitledBorder(ServiceConsole
				.strings.getString("server.info")));
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		// The table stays bound to this one model, because refreshStatistics replaces the model's
		// container and never the model itself.
		panel.add(new JScrollPane(new JTable(propertyTableModel)));

		// Add the memory usage graph //

		panel.add(new JLabel(ServiceConsole.strings.getString("server.memoryUsage")));
		panel.add(memoryGraph);

		JPanel meterPanel = new JPanel();
		meterPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

		meterPanel.add(refreshButton);

		logPanel.setBorder(BorderFactory.createTitledBorder(ServiceConsole
				.strings.getString("logEvents")));
		panel.add(logPanel);
		panel.add(meterPanel);
		// Button clicks go to actionPerformed, which checks the source before refreshing.
		refreshButton.addActionListener(this);
		add(panel);

		refreshButton.setToolTipText("Refresh the displayed info");
	}

	/**
	 * Binds the panel to one server. It sets the heading, keeps the interactor for later refreshes
	 * and loads a snapshot at once.
	 */
	public void showServer(String hn, ApplicationServerInteractor si)
	{
		hostLabel.setText(hn);
		interactor = si;
		refreshStatistics();
	}

	/**
	 * Needs showServer to have set the interactor first. One remote call fetches the whole map, so
	 * if it throws, nothing on screen changes and the earlier values stay visible.
	 */
	public void refreshStatistics()
	{
		try
		{
			Map m = interactor.getAdministrator().getStatistics();
			Properties p = (Properties) m.get("systemProperties");
			long time = (Long) m.get("startTime");
			long uptime = (Long) m.get("uptime");

			// A TreeMap sorts the rows by their localized label text, not by the order of the put
			// calls below.
			Map t = new TreeMap();
			// The OS name row is added only when the server reports os.name.
			if (p.get("os.name") != null)
			{
				t.put(ServiceConsole.strings.getString("server.osName"), p
						.get("os.name"));
			}
			t.put(ServiceConsole.strings.getString("server.javaPlatform"), p
					.get("java.version"));
			// The OS version row is likewise added only when os.name is present.
			if (p.get("os.name") != null)
			{
				t.put(ServiceConsole.strings.getString("server.osVersion"), p
						.get("os.version"));
			}
			// startTime is treated as epoch milliseconds and formatted in the default locale's
			// date-time style.
			t.put(ServiceConsole.strings.getString("started"), SimpleDateFormat
					.getDateTimeInstance().format(new Date(time)));
			String vmName = p.getProperty("java.vm.name");
			// When a version is present it is appended in parentheses, for example a name "X" and
			// version "1.0" give "X (1.0)".
			if (p.get("java.vm.version") != null)
			{
				vmName = vmName + " (" + p.get("java.vm.version") + ')';
			}

			t.put(ServiceConsole.strings.getString("uptime"), ComponentUtils
					.formatDuration(uptime));
			t.put(ServiceConsole.strings.getString("server.arch"), p.get("os.arch"));
			t.put(ServiceConsole.strings.getString("server.runningAs"), p
					.get("user.name"));
			t.put(ServiceConsole.strings.getString("server.vm"), vmName);

			// String.valueOf turns a missing count into the text "null" instead of throwing.
			t.put(ServiceConsole.strings.getString("server.transactionsHandled"),
					String.valueOf(m.get("transactionsHandled")));
			t.put(ServiceConsole.strings.getString("server.transactionsHandledLastHour"),
					String.valueOf(m.get("transactionsHandledLastHour")));
			t.put(ServiceConsole.strings.getString("server.transactionsHandledLastMinute"),
					String.valueOf(m.get("transactionsHandledLastMinute")));
			t.put(ServiceConsole.strings.getString("server.transactionsInProgress"),
					String.valueOf(m.get("transactionsInProgress")));

			// Now deal with displaying the memory usage //

			int[] usage = (int[]) m.get("memoryUsage");

			// A new model is built on each refresh and swapped into the graph.
			MemoryUsageData mud = new MemoryUsageData();
			mud.setValues(usage);
			memoryGraph.setModel(mud);

			// End memory usage handling //

			propertyTableModel.setContainer(new PropertyMapModel(t));

			LogEvent[] le = (LogEvent[]) m.get("logEvents");

			// The log list is replaced only when the map carries events, so otherwise the previous
			// events stay shown.
			if (le != null)
				logPanel.setEvents(le);
		} catch (RemoteException re)
		{
			// Communication failures become an error dialog and are not rethrown, so button clicks
			// and ticks never propagate them.
			JOptionPane.showMessageDialog(ApplicationServerPanel.this, re
					.getMessage(), ServiceConsole.strings.getString("commsError"),
					JOptionPane.ERROR_MESSAGE);
		}
	}

	public void actionPerformed(ActionEvent event)
	{
		// Only events from refreshButton trigger a refresh.
		if (event.getSource() == refreshButton)
		{
			refreshStatistics();
		}
	}

	/**
	 * A periodic tick takes the same path as the refresh button.
	 */
	public void tick()
	{
		refreshStatistics();
	}

	private final void initComponents()
	{
		// The table starts on an empty map with "Name" and "Value" columns until the first refresh
		// fills it.
		propertyTableModel = new PropertyTableModel(new PropertyMapModel(
				new HashMap()), "Name", "Value", false, true);
		logPanel = new LogEventsPanel();
		refreshButton = ComponentUtils
				.createButton(
						ServiceConsole.strings.getString("refresh"),
						AssemblerPanel.iconRenderer.getPropertyIcon("refresh"));
		hostLabel = new JLabel();
	}
}
