/*
 * Edits an application's settings. When writable, the constructor builds three tabs: table
 * handling, a custom user-manager, and lists of log paths and log mail addresses. loadSettings
 * stores the ApplicationConfig that itemStateChanged later writes checkbox changes into, so it has
 * to run before any listened checkbox is toggled. Each log list is shown through a ListTableModel,
 * paired with a TableButtonPanel of add, configure and remove buttons.
 */
package com.dorbevel;

import com.dorbevel.client.earassembler.EARAssembler;
import com.dorbevel.gui.ListTableModel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

public class ApplicationSettingsPanel extends ItemEditorPanel
	implements ItemListener
{
	/**
	 * Creates a new <code>ApplicationSettingsPanel</code> instance.
	 *
	 * @param writable whether the settings tabs are shown
	 */
	public ApplicationSettingsPanel(boolean writable)
	{
		super("Display name", null, "Description", writable, !writable);

		// When not writable, no tabs are built, and tabbedPane, logPathsModel and logMailsModel
		// stay null.
		if (writable)
		{
			tabbedPane = new JTabbedPane();
			final JPanel aboutPanel = new JPanel();
			aboutPanel.setLayout(new BoxLayout(aboutPanel, BoxLayout.Y_AXIS));
			aboutPanel.add(autoCreateTables);
				aboutPanel.add(autoDeleteTables);
			// The panel listens to all three checkboxes itself, and itemStateChanged tells them
			// apart by event source.
			autoCreateTables.addItemListener(this);
			autoDeleteTables.addItemListener(this);
			customUserManager.addItemListener(this);

			final JPanel securityPanel = new JPanel();
			securityPanel.setLayout(new BoxLayout(securityPanel, BoxLayout.Y_AXIS));
			securityPanel.add(customUserManager);
			userManagerPanel.setBorder(BorderFactory.createTitledBorder("Custom user-manager"));
			securityPanel.add(userManagerPanel);

			tabbedPane.add("General", aboutPanel);
			tabbedPane.add("User management", securityPanel);

			final JPanel logPanel = new JPanel();
			logPathsModel = new ListTableModel(null, "Path", false);
			final JTable logPathTable = new JTable(logPathsModel);
			final JScrollPane logPanelER = new JScrollPane(logPathTable);
			final JPanel stempanel = new JPanel();
			stempanel.setLayout(new BoxLayout(stempanel, BoxLayout.Y_AXIS));
			stempanel.add(   logPanelER);
			stempanel.add(new TableButtonPanel(
					logPathTable
					, UiUtil.createButton(
						  EARAssembler.messages.getString("add")
						, DetailTreePanel.iconSet.getIcon("new")
						)
					, UiUtil.createButton(
						  EARAssembler.messages.getString("configure")
						, DetailTreePanel.iconSet.getIcon("new")
						)
					, UiUtil.createButton(
						  EARAssembler.messages.getString("remove")
						, DetailTreePanel.iconSet.getIcon("remove")
						)));
			UiUtil.addTitledBorder(stempanel, "Log paths");

			logMailsModel = new ListTableModel(null, "Address", false);
			final JTable logMailsTable = new JTable(logMailsModel);
			final JScrollPane logMailsScrollPane = new JScrollPane(logMailsTable);
			final JPanel logMailsPanel = new JPanel();
			logMailsPanel.setLayout(new BoxLayout(logMailsPanel, BoxLayout.Y_AXIS));
			logMailsPanel.add(logMailsScrollPane);
			logMailsPanel.add(new TableButtonPanel(
					logMailsTable
					, UiUtil.createButton(
						  EARAssembler.messages.getString("add")
						, DetailTreePanel.iconSet.getIcon("new")
						)
					, UiUtil.createButton(
						  EARAssembler.messages.getString("configure")
						, DetailTreePanel.iconSet.getIcon("new")
						)
					, UiUtil.createButton(
						  EARAssembler.messages.getString("remove")
						, DetailTreePanel.iconSet.getIcon("remove")
						)));
			UiUtil.addTitledBorder(logMailsPanel, "Log mails");


			logPanel.setLayout(new BoxLayout(logPanel, BoxLayout.Y_AXIS));
			logPanel.add(stempanel);
			logPanel.add(logMailsPanel);
			tabbedPane.add("Logging", logPanel);

			add(tabbedPane);
		}
	}

	/**
	 * The config being edited. Only loadSettings assigns it, and itemStateChanged writes through
	 * it.
	 */
	private ApplicationConfig settings;

	private JCheckBox autoCreateTables  = new JCheckBox("Auto-create tables");
	private JCheckBox autoDeleteTables  = new JCheckBox("Auto-delete tables");
	private JCheckBox customUserManager = new JCheckBox("Use custom user-manager");

	/**
	 * Starts with a blank UserManagerDef until setConfig swaps in the config's first manager.
	 */
	private UserManagerPanel userManagerPanel = new UserManagerPanel(new UserManagerDef());
	private JTabbedPane tabbedPane;
	private ListTableModel logPathsModel;
	private ListTableModel logMailsModel;

	public void itemStateChanged(ItemEvent evt)
	{
		Object issuer = evt.getSource();
		if (issuer == autoCreateTables)
		{
			settings.setAutoCreateTables(autoCreateTables.isSelected());
		}
		else if (issuer == autoDeleteTables)
		{
			settings.setAutoDeleteTables(autoDeleteTables.isSelected());
		}
		else if (issuer == customUserManager)
		{
			boolean selected = customUserManager.isSelected();

			if (selected)
			{
				// Selecting reuses the first existing manager. If the list is empty, a new blank
				// manager is added to the config first, so the panel edits an object the config
				// holds. Only index 0 is ever shown.
				if (settings.getUserManagers().size() > 0)
				{
					userManagerPanel.setConfig((UserManagerDef) settings.getUserManagers().get(0));
				}
				else
				{
					UserManagerDef manager = new UserManagerDef();
					settings.addUserManager(manager);
					userManagerPanel.setConfig(manager);
				}
			}
			else
			{
				// Clearing drops every manager by replacing the list with an empty one. Selecting
				// again later therefore starts from a new blank manager.
				settings.setUserManagers(new ArrayList());
			}

			userManagerPanel.setEnabled(selected);
		}
	}

	public void loadSettings(ApplicationConfig set)
	{
		this.settings = set;
		setModel(set);

		// Checkbox and list state is loaded from the config only when readOnly holds. Otherwise
		// only the settings reference and setModel apply.
		if (readOnly)
		{
			autoCreateTables.setSelected(set.isDeployed());
			autoDeleteTables.setSelected(set.isReadOnly());
			customUserManager.setSelected(!set.getUserManagers().isEmpty());
			userManagerPanel.setEnabled(!set.getUserManagers().isEmpty());

			if (set.getLogPaths().isEmpty())
				set.setLogPaths(new ArrayList());

			if (set.getLogMails().isEmpty())
				set.setLogMails(new ArrayList());

			// The models receive the config's own list objects.
			this.logPathsModel.setItems(set.getLogPaths());
			this.logMailsModel.setItems(set.getLogMails());

			if (!set.getUserManagers().isEmpty())
			{
				userManagerPanel.setConfig((UserManagerDef)set.getUserManagers().get(0));
			}
		}
	}
}
