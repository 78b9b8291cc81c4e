/*
 * Edits settings of an EnterpriseArchive at the archive level. The DescribablePanel base always
 * shows display name and description. When built with deployment true it also shows tabs with two
 * table check boxes, a custom user-manager switch with its configuration panel, and two list
 * tables for logging. populate loads an archive into these widgets, and itemStateChanged writes
 * check box changes back to that archive, so populate must run before any item event.
 */
package com.dorbevel.client.earassembler;

import com.dorbevel.ComponentUtils;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.gui.DescribablePanel;
import com.dorbevel.gui.ListTableModel;
import com.dorbevel.gui.ListTableModelButtonPanel;
import com.dorbevel.gui.server.user.UserManagerConfigurationPanel;
import com.dorbevel.UserManagerDef;
import com.dorbevel.server.deployment.EnterpriseArchive;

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

public class EARPanel extends DescribablePanel implements ItemListener
{
  /**
   * Set by populate; itemStateChanged writes to it, so it must be non-null before any check box
   * changes.
   */
  private EnterpriseArchive archive;

  private JCheckBox autoCreateTablesBox;
  private JCheckBox autoDeleteTablesBox;
  private JCheckBox customUserManagementBox;
  private UserManagerConfigurationPanel userManagerConfigurationPanel;

  private JTabbedPane tabbedPane;
  private ListTableModel logPathsTableModel;
  private ListTableModel logMailsTableModel;

  public void populate(EnterpriseArchive a)
  {
    this.archive = a;
    setDescribable(a);
    // Without deployment the list table models are never created, so only the description is
    // filled in.
    if (!deployment) return;
    autoCreateTablesBox.setSelected(a.isExploded());
    autoDeleteTablesBox.setSelected(a.isValid());

    // Custom user management counts as on when the archive has at least one service.
    customUserManagementBox.setSelected(!a.getServices().isEmpty());
    userManagerConfigurationPanel.setEnabled(!a.getServices().isEmpty());

    // An empty list is replaced by a new ArrayList set on the archive, and the archive's list is
    // then what each table model edits.
    if (a.getConnectors().isEmpty()) a.setConnectors(new ArrayList());
    if (a.getModules().isEmpty()) a.setModules(new ArrayList());

    logPathsTableModel.setList(a.getConnectors());
    logMailsTableModel.setList(a.getModules());

    if (!a.getServices().isEmpty())
    {
      // The first service is taken as the user-manager definition; any further services are not
      // shown.
      userManagerConfigurationPanel.setInfo((UserManagerDef)a.getServices().get(0));
    }
  }

  public void itemStateChanged(ItemEvent ev)
  {
    Object source = ev.getSource();
    if (source==autoCreateTablesBox)
    {
      archive.setAutoCreateTables(autoCreateTablesBox.isSelected());
    }
    else if (source==autoDeleteTablesBox)
    {
      archive.setAutoDeleteTables(autoDeleteTablesBox.isSelected());
    }
    else if (source==customUserManagementBox)
    {
      // Checking the box reuses the first existing definition or adds a new blank one; unchecking
      // replaces the archive's user managers with an empty list, which drops any configured one.
      boolean selected = customUserManagementBox.isSelected();
      if (selected)
      {
        if (archive.getServices().size()>0)
        {
          userManagerConfigurationPanel.setInfo((UserManagerDef)archive.getServices().get(0));
        }
        else
        {
          UserManagerDef info = new UserManagerDef();
          archive.addUserManager(info);
          userManagerConfigurationPanel.setInfo(info);
        }
      }
      else
      {
        archive.setUserManagers(new ArrayList());
      }
      // The configuration panel is enabled only while custom user management is checked.
      userManagerConfigurationPanel.setEnabled(selected);
    }
  }

  /**
   * The widgets are created even without deployment, so populate and itemStateChanged always find
   * non-null check boxes.
   */
  private final void initComponents()
  {
    autoCreateTablesBox = new JCheckBox("Auto-create tables");
    autoDeleteTablesBox = new JCheckBox("Auto-delete tables");
    customUserManagementBox = new JCheckBox("Use custom user-manager");
    // The configuration panel starts with a blank definition until populate or a check box change
    // supplies the archive's own.
    userManagerConfigurationPanel = new UserManagerConfigurationPanel(new UserManagerDef());
  }

  public EARPanel(boolean deployment)
  {
    super("Display name", null, "Description", deployment, !deployment);

    initComponents();
    // Listeners and tabs are set up only in deployment mode; otherwise the check boxes exist but
    // are never shown.
    if (deployment)
    {
      tabbedPane = new JTabbedPane();

      JPanel tab = new JPanel();
      tab.setLayout(new BoxLayout(tab, BoxLayout.Y_AXIS));
      tab.add(autoCreateTablesBox);
      tab.add(autoDeleteTablesBox);
      autoCreateTablesBox.addItemListener(this);
      autoDeleteTablesBox.addItemListener(this);
      // User management tab
      customUserManagementBox.addItemListener(this);
      JPanel userManagementTab = new JPanel();
      userManagementTab.setLayout(new BoxLayout(userManagementTab, BoxLayout.Y_AXIS));
      userManagementTab.add(customUserManagementBox);
      userManagerConfigurationPanel.setBorder(BorderFactory.createTitledBorder("Custom user-manager"));
      userManagementTab.add(userManagerConfigurationPanel);

      tabbedPane.add("General", tab);
      tabbedPane.add("User management", userManagementTab);

      JPanel loggingTab = new JPanel();
      JTable table;
      JScrollPane scrollPane;
      // Each ListTableModel is created with a single column header, "Path" here and "Address" for
      // the mail list below.
      logPathsTableModel = new ListTableModel(null, "Path", false);
      table = new JTable(logPathsTableModel);
      scrollPane = new JScrollPane(table);
      JPanel cervix = new JPanel();
      cervix.setLayout(new BoxLayout(cervix, BoxLayout.Y_AXIS));
      cervix.add(scrollPane);
      // Button labels come from the assembler's localized resources; add and configure share the
      // "new" icon.
      cervix.add(new ListTableModelButtonPanel(table,
          ComponentUtils.createButton(EARAssembler.resources.getString("add"), AssemblerPanel.iconRenderer.getPropertyIcon("new")),
          ComponentUtils.createButton(EARAssembler.resources.getString("configure"), AssemblerPanel.iconRenderer.getPropertyIcon("new")),
          ComponentUtils.createButton(EARAssembler.resources.getString("remove"), AssemblerPanel.iconRenderer.getPropertyIcon("remove"))));
      ComponentUtils.setTitledBorder(cervix, "Log paths");
      logMailsTableModel = new ListTableModel(null, "Address", false);
      // The table and scrollPane variables are reused for the second list.
      table = new JTable(logMailsTableModel);
      scrollPane = new JScrollPane(table);
      JPanel cervix1 = new JPanel();
      cervix1.setLayout(new BoxLayout(cervix1, BoxLayout.Y_AXIS));
      cervix1.add(scrollPane);
      cervix1.add(new ListTableModelButtonPanel(table,
          ComponentUtils.createButton(EARAssembler.resources.getString("add"), AssemblerPanel.iconRenderer.getPropertyIcon("new")),
          ComponentUtils.createButton(EARAssembler.resources.getString("configure"), AssemblerPanel.iconRenderer.getPropertyIcon("new")),
          ComponentUtils.createButton(EARAssembler.resources.getString("remove"), AssemblerPanel.iconRenderer.getPropertyIcon("remove"))));
      ComponentUtils.setTitledBorder(cervix1, "Log mails");
      loggingTab.setLayout(new BoxLayout(loggingTab, BoxLayout.Y_AXIS));
      loggingTab.add(cervix);
      loggingTab.add(cervix1);
      tabbedPane.add("Logging", loggingTab);
      add(tabbedPane);
    }
  }
}
