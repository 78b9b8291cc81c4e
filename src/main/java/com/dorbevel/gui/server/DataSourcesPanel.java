/*
 * Shows data source connection totals and the configured data source locations for one application
 * interactor, with add, refresh and remove buttons. The constructor only creates components;
 * addNotify lays them out the first time the panel becomes displayable. tick is the single refresh
 * path, used by setInteractor and the refresh button, and it reads from the interactor, so
 * setInteractor must come before any refresh.
 */
package com.dorbevel.gui.server;

import com.dorbevel.ComponentUtils;
import com.dorbevel.DataSourcesSelectionListener;
import com.dorbevel.TickListener;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.gui.ListTableModel;
import com.dorbevel.server.DataSourceConfig;
import com.dorbevel.server.administration.DataSourceRuntimeInfo;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class DataSourcesPanel extends JPanel
  implements TickListener, ActionListener
{
  private ApplicationInteractor interactor;
  private ListTableModel tableModel;
  private JTable dataSourcesTable;
  private JLabel usedLabel;
  private JLabel cachedLabel;
  /**
   * Latest runtime statistics, one entry per data source, replaced on each tick.
   */
  private DataSourceRuntimeInfo[] infos;
  /**
   * Guards addNotify so the layout is built only once even if the panel is removed and added
   * again.
   */
  private boolean initialised;
  private JButton remove;
  private JButton add;
  private JButton refresh;

  /**
   * Builds the layout on first display: heading, a row with used and cached connection counts, the
   * location table in a titled scroll pane, then the button row, with glue taking spare height.
   * super.addNotify runs every time, outside the guard.
   */
  public void addNotify()
  {
    if (!this.initialised) {
      add(ComponentUtils.createHeading(ServiceConsole.strings.getString("dataSources")));

      Box box = Box.createHorizontalBox();

      JPanel status = new JPanel();
      status.setLayout(new GridLayout(1, 2));
      JPanel panel1;
      (panel1 = new JPanel()).setLayout(new GridLayout(1, 2));

      JLabel label = new JLabel(ServiceConsole.strings.getString("datasource.usedConnections") + ": ");
      label.setToolTipText(ServiceConsole.strings.getString("datasource.usedConnectionsTip"));
      status.add(label);
      status.add(this.usedLabel);

      JLabel l = new JLabel(ServiceConsole.strings.getString("datasource.cachedConnections") + ": ");
      l.setToolTipText(ServiceConsole.strings.getString("datasource.cachedConnectionsTip"));
      panel1.add(l);
      panel1.add(this.cachedLabel);

      box.add(status);
      box.add(Box.createHorizontalStrut(15));
      box.add(panel1);

      add(box);

      JPanel panel2 = new JPanel();
      panel2.setLayout(new BoxLayout(panel2, BoxLayout.Y_AXIS));

      this.dataSourcesTable.getSelectionModel().addListSelectionListener(new DataSourcesSelectionListener(this));
      panel2.add(new JScrollPane(
        this.dataSourcesTable));
      ComponentUtils.setTitledBorder(panel2, ServiceConsole.strings.getString("dataSources"));

      this.dataSourcesTable.setModel(this.tableModel);

      add(panel2);
      box = Box.createHorizontalBox();
      this.add.addActionListener(this);
      this.refresh.addActionListener(this);
      this.remove.addActionListener(this);
      ComponentUtils.centerAlign(this.add);
      ComponentUtils.centerAlign(this.refresh);
      ComponentUtils.centerAlign(this.remove);
      box.add(this.add);
      box.add(this.refresh);
      box.add(this.remove);

      add(box);
      add(Box.createVerticalGlue());
      this.initialised = true;
    }
    super.addNotify();
  }

  public void actionPerformed(ActionEvent e)
  {
    if (e.getSource() == this.add) {
      // Adding delegates to a new AddDataSourceAction bound to the current interactor; this panel
      // is not passed to it.
      new AddDataSourceAction("Add data source", this.interactor).actionPerformed(e);
    }
    else if (e.getSource() == this.refresh) {
      tick();
    }
    else if (e.getSource() == this.remove) {
      // Removal works on every selected row, taking the location from column 0; an empty selection
      // does nothing.
      int[] rows = this.dataSourcesTable.getSelectedRows();
      if (rows.length == 0) return;
      for (int i = 0; i < rows.length; i++) {
        // Each row is removed in its own try, so one failed removal shows its dialog and the loop
        // goes on with the remaining rows.
        try {
          this.interactor.removeDataSource((String)this.tableModel.getValueAt(rows[i], 0));
        }
        catch (IOException ioe) {
          JOptionPane.showMessageDialog(this, ioe.getMessage(), ServiceConsole.strings.getString("commsError"), JOptionPane.ERROR_MESSAGE);
        }
        catch (InstantiationException ex)
        {
          JOptionPane.showMessageDialog(this, ex.getMessage(), ServiceConsole.strings.getString("instantiationError"), JOptionPane.ERROR_MESSAGE);
        }
      }
    }
  }

  /**
   * Connection counts are summed over all data sources, e.g. two sources with 3 and 1 used
   * connections show 4 used. The table is then rebuilt from the locations of the configured data
   * sources. A remote or instantiation error shows a dialog and skips the steps after the failing
   * call.
   */
  public void tick()
  {
    try {
      this.infos = this.interactor.getAdministrator().getDataSourceInfo();

      int used = 0;
      int cached = 0;
      for (int i = 0; i < this.infos.length; i++) {
        DataSourceRuntimeInfo info = this.infos[i];
        used += info.getUsed();
        cached += info.getCached();
      }
      this.cachedLabel.setText(String.valueOf(cached));
      this.usedLabel.setText(String.valueOf(used));

      Iterator i = this.interactor.getDataSources().iterator();

      ArrayList al = new ArrayList();
      while (i.hasNext())
        al.add(((DataSourceConfig)i.next()).getLocation());
      this.tableModel.setList(al);
    } catch (RemoteException ex) {
      JOptionPane.showMessageDialog(this, ex.getMessage(), ServiceConsole.strings.getString("commsError"), JOptionPane.ERROR_MESSAGE);
    } catch (InstantiationException ex) {
      JOptionPane.showMessageDialog(this, ex.getMessage(), ServiceConsole.strings.getString("instantiationError"), JOptionPane.ERROR_MESSAGE);
    }

    // Runs even after an error, so the remove button always matches the current selection.
    this.remove.setEnabled(this.dataSourcesTable.getSelectedRowCount() > 0);
  }

  /**
   * Refreshes at once, so this must be called before tick is reached any other way.
   */
  public void setInteractor(ApplicationInteractor interactor) {
    this.interactor = interactor;
    tick();
  }

  /**
   * Static accessor for the private remove button, for code that holds only the panel.
   */
  public static JButton getRemoveButton(DataSourcesPanel dsp)
  {
    return dsp.remove;
  }

  /**
   * Only the two count labels are made here; the table, model and buttons are created in the
   * constructor.
   */
  private final void initComponents()
  {
    this.usedLabel = new JLabel();
    this.cachedLabel = new JLabel();

    this.initialised = false;
  }

  public DataSourcesPanel()
    throws RemoteException
  {
    initComponents();

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    this.tableModel = new ListTableModel(null, "Location", true);
    this.dataSourcesTable = new JTable();
    this.remove = ComponentUtils.createButton(ServiceConsole.strings.getString("remove"), AssemblerPanel.iconRenderer.getPropertyIcon("remove"));

    this.refresh = ComponentUtils.createButton(ServiceConsole.strings.getString("refresh"), AssemblerPanel.iconRenderer.getPropertyIcon("refresh"));

    this.add = ComponentUtils.createButton(ServiceConsole.strings.getString("add"), null);
  }
}
