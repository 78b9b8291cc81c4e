/*
 * Edits an archive's display name and description, plus its settings. In early mode it adds tabs
 * for the auto-create and auto-delete table flags, a custom user-manager panel, and lists of log
 * paths and log mail addresses. _gf binds it to an archive and, when deployment is set, copies the
 * archive's values into the widgets. itemStateChanged writes each checkbox change straight back to
 * that archive, so _gf must run before any box is toggled.
 */
package com.dorbevel.client.earassembler;

import com.dorbevel._lc;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.gui.DescribablePanel;
import com.dorbevel.gui.ListTableModel;
import com.dorbevel.gui.ListTableModelButtonPanel;
import com.dorbevel.gui.server.user.UserManagerConfigurationPanel;
import com.dorbevel.security.UserManagerInfo;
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
  private EnterpriseArchive archive;
  
  private JCheckBox    autoCreateTablesBox = new JCheckBox("Auto-create tables");
  private JCheckBox    autoDeleteTablesBox = new JCheckBox("Auto-delete tables");
  private JCheckBox    customUserManagementBox = new JCheckBox("Use custom user-manager");
  
  private UserManagerConfigurationPanel userManagerConfigurationPanel = new UserManagerConfigurationPanel(new UserManagerInfo());
  
  private JTabbedPane tabbedPane;
  
  private ListTableModel logPathsTableModel, logMailsTableModel;
  
  /**
   * The tabs, table models and listeners exist only when early is true; otherwise only the base
   * DescribablePanel fields are built.
   */
  public EARPanel(boolean early)
  {
    super("Display name", null, "Description", early, !early);

    if (early)
    {
      tabbedPane = new JTabbedPane();
  	  
      JPanel pnl = new JPanel();
      pnl.setLayout(new BoxLayout(pnl, BoxLayout.Y_AXIS));
      pnl.add(autoCreateTablesBox);
      pnl.add(autoDeleteTablesBox);

      // The listeners are added only here, so checkbox changes reach the archive only in an early
      // panel.
      autoCreateTablesBox.addItemListener(this);
      autoDeleteTablesBox.addItemListener(this);
      customUserManagementBox.addItemListener(this);
  	  
      JPanel userManagerContainer = new JPanel();
      userManagerContainer.setLayout(new BoxLayout(userManagerContainer, BoxLayout.Y_AXIS));
      userManagerContainer.add(customUserManagementBox);
      userManagerConfigurationPanel.setBorder(BorderFactory.createTitledBorder("Custom user-manager"));
      userManagerContainer.add(userManagerConfigurationPanel);
	  	  
      tabbedPane.add("General", pnl);
      tabbedPane.add("User management", userManagerContainer);

      JPanel pnl2 = new JPanel();
	  
      logPathsTableModel = new ListTableModel(null, "Path", false);
      JTable table2 = new JTable(logPathsTableModel);
      JScrollPane scr2 = new JScrollPane(table2);
      JPanel pnl2a = new JPanel();
      pnl2a.setLayout(new BoxLayout(pnl2a, BoxLayout.Y_AXIS));
      pnl2a.add(scr2);
      // The row of add, configure and remove buttons acts on table2, and configure reuses the
      // "new" resource.
      pnl2a.add(new ListTableModelButtonPanel(table2, 
								  _lc._cf(EARAssembler._ax._cy("add"), AssemblerPanel._au._ce("new")),
								  _lc._cf(EARAssembler._ax._cy("configure"), AssemblerPanel._au._ce("new")),
								  _lc._cf(EARAssembler._ax._cy("remove"), AssemblerPanel._au._ce("remove"))));
      _lc._jtb(pnl2a, "Log paths");
      
      logMailsTableModel = new ListTableModel(null, "Address", false);
      JTable table3 = new JTable(logMailsTableModel);
      JScrollPane scr3 = new JScrollPane(table3);
      JPanel pnl3a = new JPanel();
      pnl3a.setLayout(new BoxLayout(pnl3a, BoxLayout.Y_AXIS));
      pnl3a.add(scr3);
      pnl3a.add(new ListTableModelButtonPanel(table3, 
								  _lc._cf(EARAssembler._ax._cy("add"), AssemblerPanel._au._ce("new")),
								  _lc._cf(EARAssembler._ax._cy("configure"), AssemblerPanel._au._ce("new")),
								  _lc._cf(EARAssembler._ax._cy("remove"), AssemblerPanel._au._ce("remove"))));
      _lc._jtb(pnl3a, "Log mails");

      pnl2.setLayout(new BoxLayout(pnl2, BoxLayout.Y_AXIS));
      pnl2.add(pnl2a);
      pnl2.add(pnl3a);
      
      tabbedPane.add("Logging", pnl2);
	  	  
      add(tabbedPane);
    }
  }

  public void _gf(EnterpriseArchive arc)
  {
    // The archive is assigned before any box is set, because setSelected fires itemStateChanged
    // when the state changes, and that handler writes into archive.
    archive = arc;
    _gt(arc);
	
    if (deployment)
    {
      autoCreateTablesBox.setSelected(arc._dsc());
      autoDeleteTablesBox.setSelected(arc._duc());
  	  
      // Custom user management counts as on when the _jeb() list is non-empty, and its first entry
      // fills the configuration panel below.
      customUserManagementBox.setSelected(!(arc._jeb().isEmpty()));
      userManagerConfigurationPanel.setEnabled(!(arc._jeb().isEmpty()));
	  	  
      // Empty log-path and log-mail lists are swapped for fresh ArrayLists through _dxb and _dyb
      // before the table models take _dvb() and _dwb().
      if (arc._dvb().isEmpty())
        arc._dxb(new ArrayList());
      if (arc._dwb().isEmpty())
        arc._dyb(new ArrayList());

      logPathsTableModel._wac(arc._dvb());
      logMailsTableModel._wac(arc._dwb());
	  	  
      if (!arc._jeb().isEmpty())
        userManagerConfigurationPanel._dtb((UserManagerInfo) arc._jeb().get(0));
    }
  }
  
  public void itemStateChanged(ItemEvent ev)
  {
    Object source = ev.getSource();
    
    if (source == autoCreateTablesBox)
    {
      archive._xk(autoCreateTablesBox.isSelected());
    }
    else if (source == autoDeleteTablesBox)
    {
      archive._dtc(autoDeleteTablesBox.isSelected());
    }
    else if (source == customUserManagementBox)
    {
      boolean enabled = customUserManagementBox.isSelected();
	  
      // Turning the box on reuses the archive's first user-manager entry, or adds a new empty
      // UserManagerInfo through _oeb and shows it. Turning it off replaces the list with an empty
      // one through _odb, dropping any existing entries.
      if (enabled)
      {
        if (archive._jeb().size() > 0)
          userManagerConfigurationPanel._dtb((UserManagerInfo) archive._jeb().get(0));
        else
        {
          UserManagerInfo ui = new UserManagerInfo();
		  
          archive._oeb(ui);
          userManagerConfigurationPanel._dtb(ui);
        }	
      }
      else
        archive._odb(new ArrayList());
	  
      // The configuration panel's enabled state follows the box in both directions.
      userManagerConfigurationPanel.setEnabled(enabled);
    }
  }
}
