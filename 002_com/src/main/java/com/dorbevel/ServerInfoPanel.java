/*
 * Console panel that shows server-wide information: a name heading, a two-column table of system
 * and transaction figures, a memory usage graph, recent log events and a refresh button. show sets
 * the heading and the interactor and loads the data. The button and refresh both reload the data
 * through refreshStatistics, which fetches one statistics map from the server. From that map it
 * rebuilds the table store, the graph's data source and the log list. show must come before any
 * refresh, because refreshStatistics uses the interactor.
 */
package com.dorbevel;

import com.dorbevel.gui.server.ApplicationServerInteractor;
import com.dorbevel.gui.server.ServiceConsole;
import com.dorbevel.util.LogEvent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.text.DateFormat;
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

public class ServerInfoPanel
  extends JPanel
  implements ActionListener, Refreshable
{
  private ApplicationServerInteractor interactor;
  /**
   * The store starts from an empty map, so the table has no rows until the first refresh replaces
   * it.
   */
  private PropertyTableModel statisticsTable = new PropertyTableModel(new MapPropertyStore(new HashMap()), "Name", "Value", false, true);
  
  private LogEventDetailPanel logPanel = new LogEventDetailPanel();
  private JButton refreshButton = UiUtil.createButton(ServiceConsole.resources.getCaption("refresh"), DetailTreePanel.iconSet.getIcon("refresh"));
  private GraphPanel memoryPanel;
  private JLabel nameLabel = new JLabel();
  
  public ServerInfoPanel()
  {
    // The graph gets an empty SizeFormatter here; each refresh replaces it with one filled from
    // the server's memory figures.
    SizeFormatter form = new SizeFormatter();
    this.memoryPanel = new GraphPanel(form);
    this.memoryPanel.setForeground(Color.blue);
    this.memoryPanel.setBorder(BorderFactory.createLoweredBevelBorder());
    this.memoryPanel.setPreferredSize(new Dimension(200, 150));
    
    setLayout(new BoxLayout(this, 1));
    JLabel heading = this.nameLabel;
    UiUtil.setCenterAligned(heading);
    UiUtil.setCenterAligned(this.refreshButton);
    UiUtil.setHeadingFont(heading);
    add(heading);
    
    JPanel infoPanel = new JPanel();
    infoPanel.setBorder(BorderFactory.createTitledBorder(ServiceConsole.resources.getString("server.info")));
    infoPanel.setLayout(new BoxLayout(infoPanel, 1));
    
    JTable infoTable = new JTable(this.statisticsTable);
    infoPanel.add(new JScrollPane(infoTable));
    infoPanel.add(new JLabel(ServiceConsole.resources.getString("server.memoryUsage")));
    infoPanel.add(this.memoryPanel);
    
    JPanel buttonPanel = new JPanel();
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    buttonPanel.add(this.refreshButton);
    
    this.logPanel.setBorder(BorderFactory.createTitledBorder(ServiceConsole.resources.getString("logEvents")));
    infoPanel.add(this.logPanel);
    infoPanel.add(buttonPanel);
    this.refreshButton.addActionListener(this);
    add(infoPanel);
    
    this.refreshButton.setToolTipText("Refresh the displayed info");
  }
  
  public void actionPerformed(ActionEvent event)
  {
    if (event.getSource() == this.refreshButton) {
      refreshStatistics();
    }
  }
  
  public void refresh()
  {
    refreshStatistics();
  }
  
  /**
   * The heading is set before the data is fetched, so it shows the name even if the fetch fails.
   */
  public void show(String name, ApplicationServerInteractor interactor)
  {
    this.nameLabel.setText(name);
    this.interactor = interactor;
    refreshStatistics();
  }
  
  public void refreshStatistics()
  {
    try
    {
      // Expects "systemProperties" as a Properties object and Long values under "startTime" and
      // "uptime". A missing entry raises a NullPointerException, which is not caught here.
      Map statistics = this.interactor.getServer().getStatistics();
      Properties props = (Properties)statistics.get("systemProperties");
      long started = ((Long)statistics.get("startTime")).longValue();
      long uptime = ((Long)statistics.get("uptime")).longValue();
      
      // A TreeMap keeps the rows sorted by their localized labels, not in the order they are put.
      Map info = new TreeMap();
      if (props.get("os.name") != null) {
        info.put(ServiceConsole.resources.getString("server.osName"), props.get("os.name"));
      }
      info.put(ServiceConsole.resources.getString("server.javaPlatform"), props.get("java.version"));
      // The os.version row, too, is added only when os.name is present.
      if (props.get("os.name") != null) {
        info.put(ServiceConsole.resources.getString("server.osVersion"), props.get("os.version"));
      }
      info.put(ServiceConsole.resources.getString("started"), DateFormat.getDateTimeInstance().format(new Date(started)));
      
      // The VM row combines java.vm.name with the version in parentheses when java.vm.version is
      // set; for example, name "X" and version "9" give "X (9)".
      String javaPlatform = props.getProperty("java.vm.name");
      if (props.get("java.vm.version") != null) {
        javaPlatform = javaPlatform + " (" + props.get("java.vm.version") + ")";
      }
      info.put(ServiceConsole.resources.getString("uptime"), UiUtil.formatDuration(uptime));
      
      info.put(ServiceConsole.resources.getString("server.arch"), props.get("os.arch"));
      info.put(ServiceConsole.resources.getString("server.runningAs"), props.get("user.name"));
      
      info.put(ServiceConsole.resources.getString("server.vm"), javaPlatform);
      
      // String.valueOf turns a missing transaction count into the text "null" instead of failing.
      info.put(ServiceConsole.resources.getString("server.transactionsHandled"), String.valueOf(statistics.get("transactionsHandled")));
      info.put(ServiceConsole.resources.getString("server.transactionsHandledLastHour"), String.valueOf(statistics.get("transactionsHandledLastHour")));
      info.put(ServiceConsole.resources.getString("server.transactionsHandledLastMinute"), String.valueOf(statistics.get("transactionsHandledLastMinute")));
      info.put(ServiceConsole.resources.getString("server.transactionsInProgress"), String.valueOf(statistics.get("transactionsInProgress")));
      
      // The memory figures arrive as an int array, which is loaded into a fresh SizeFormatter that
      // becomes the graph's new data source.
      int[] mem = (int[])statistics.get("memoryUsage");
      SizeFormatter form = new SizeFormatter();
      form.setSizes(mem);
      this.memoryPanel.setDataSource(form);
      // The table model gets a new store on each refresh, so no row from an earlier refresh
      // remains.
      this.statisticsTable.setStore(new MapPropertyStore(info));
      
      LogEvent[] events = (LogEvent[])statistics.get("logEvents");
      if (events != null) {
        this.logPanel.setEvents(events);
      }
    }
    catch (RemoteException e)
    {
      // A communication failure is shown in an error dialog, and the previous display is left
      // unchanged.
      JOptionPane.showMessageDialog(this, e.getMessage(), ServiceConsole.resources.getCaption("commsError"), 0);
    }
  }
}
