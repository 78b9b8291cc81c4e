/*
 * Shows a server host's statistics as a sorted name/value table of system and transaction data, a
 * memory usage graph and recent log events. setHost stores the interactor and runs
 * refreshStatistics. That method fetches one statistics map, rebuilds the table contents and graph
 * model from it, and replaces the log list. The refresh button and _cu repeat the fetch. setHost
 * must come before any refresh, since the interactor starts out null.
 */
package com.dorbevel.gui.server;

import com.dorbevel._fu;
import com.dorbevel._lc;
import com.dorbevel._ld;
import com.dorbevel._le;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.gui.Graph;
import com.dorbevel.gui.PropertyTableModel;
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

public class ApplicationServerPanel extends JPanel implements ActionListener, _fu
{
  private ApplicationServerInteractor interactor;
  private PropertyTableModel propertyTableModel;
  private LogEventsPanel logPanel = new LogEventsPanel();
  private JButton refreshButton = _lc._cf(ServiceConsole._ax._cv("refresh"), AssemblerPanel._au._ce("refresh"));
  private Graph memoryGraph;
  private JLabel hostLabel;

  public ApplicationServerPanel()
  {
    // The table starts empty, backed by an empty HashMap, until the first refresh supplies rows.
    propertyTableModel = new PropertyTableModel(new _ld(new HashMap()), "Name", "Value", false, true);
    hostLabel = new JLabel();
    // An empty _le model lets the graph be built and sized before any data arrives; each refresh
    // builds a new one.
    _le memoryUsageModel = new _le();
    memoryGraph = new Graph(memoryUsageModel);
    memoryGraph.setForeground(Color.blue);
    memoryGraph.setBorder(BorderFactory.createLoweredBevelBorder());
    memoryGraph.setPreferredSize(new Dimension(200, 150));

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    // The host label doubles as the panel's title, so setHost only needs to set its text.
    JLabel titleLabel = hostLabel;

    _lc._cx(titleLabel);
    _lc._cx(refreshButton);

    _lc._ci(titleLabel);

    add(titleLabel);

    JPanel info = new JPanel();

    info.setBorder(BorderFactory.createTitledBorder(ServiceConsole._ax._cy("server.info")));

    info.setLayout(new BoxLayout(info, BoxLayout.Y_AXIS));
    info.add(new JScrollPane(new JTable(propertyTableModel)));
    info.add(new JLabel(ServiceConsole._ax._cy("server.memoryUsage")));
    info.add(memoryGraph);

    JPanel buttonPanel = new JPanel();

    buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    buttonPanel.add(refreshButton);

    logPanel.setBorder(BorderFactory.createTitledBorder(ServiceConsole._ax._cy("logEvents")));
    info.add(logPanel);

    info.add(buttonPanel);

    refreshButton.addActionListener(this);
    add(info);

    refreshButton.setToolTipText("Refresh the displayed info");
  }

  public void setHost(String host, ApplicationServerInteractor interactor)
  {
    hostLabel.setText(host);
    this.interactor = interactor;

    refreshStatistics();
  }


  public void refreshStatistics()
  {
    try
    {
      // One remote call returns everything shown. "systemProperties" must be present and
      // "startTime" and "uptime" must be Longs; otherwise an unchecked exception escapes, since
      // only RemoteException is caught.
      Map map = interactor._cq().getStatistics();

      Properties systemProperties = (Properties)map.get("systemProperties");

      long startTime = ((Long)map.get("startTime")).longValue();
      long uptime = ((Long)map.get("uptime")).longValue();

      // A TreeMap orders the rows by the localized label text, not by the order in which entries
      // are put.
      Map infoProperties = new TreeMap();

      if (systemProperties.get("os.name")!=null)
        infoProperties.put(ServiceConsole._ax._cy("server.osName"), systemProperties.get("os.name"));
      infoProperties.put(ServiceConsole._ax._cy("server.javaPlatform"), systemProperties.get("java.version"));
      // The OS version sits under the same os.name check, so it appears only when the OS name is
      // known.
      if (systemProperties.get("os.name")!=null)
        infoProperties.put(ServiceConsole._ax._cy("server.osVersion"), systemProperties.get("os.version"));
      infoProperties.put(ServiceConsole._ax._cy("started"), DateFormat.getDateTimeInstance().format(new Date(startTime)));

      String vmString = systemProperties.getProperty("java.vm.name");
      // A name "VM" with version "1.2" becomes "VM (1.2)"; without a version only the name is
      // shown.
      if (systemProperties.get("java.vm.version")!=null)
        vmString += " (" + systemProperties.get("java.vm.version") + ")";

      infoProperties.put(ServiceConsole._ax._cy("uptime"), _lc._cz(uptime));
      infoProperties.put(ServiceConsole._ax._cy("server.arch"), systemProperties.get("os.arch"));
      infoProperties.put(ServiceConsole._ax._cy("server.runningAs"), systemProperties.get("user.name"));
      infoProperties.put(ServiceConsole._ax._cy("server.vm"), vmString);

      // String.valueOf turns a missing count into the text "null" instead of failing.
      infoProperties.put(ServiceConsole._ax._cy("server.transactionsHandled"), String.valueOf(map.get("transactionsHandled")));
      infoProperties.put(ServiceConsole._ax._cy("server.transactionsHandledLastHour"), String.valueOf(map.get("transactionsHandledLastHour")));
      infoProperties.put(ServiceConsole._ax._cy("server.transactionsHandledLastMinute"), String.valueOf(map.get("transactionsHandledLastMinute")));
      infoProperties.put(ServiceConsole._ax._cy("server.transactionsInProgress"), String.valueOf(map.get("transactionsInProgress")));

      // Each refresh builds a new _le from the int array through _da and passes that model to
      // memoryGraph._db.
      int[] memoryUsage = (int[])map.get("memoryUsage");
      _le memoryUsageModel = new _le();
      memoryUsageModel._da(memoryUsage);

      memoryGraph._db(memoryUsageModel);
      propertyTableModel._dc(new _ld(infoProperties));

      // Log events replace the list only when present, so an absent entry keeps the earlier
      // events.
      LogEvent[] events = (LogEvent[])map.get("logEvents");
      if (events!=null)
        logPanel._dd(events);
    }
    catch (RemoteException e)
    {
      // A RemoteException can only come from the fetch at the start. By then nothing has been
      // updated, so the table, graph and log keep their previous contents while the error dialog
      // shows.
      JOptionPane.showMessageDialog(this, e.getMessage(), ServiceConsole._ax._cv("commsError"), JOptionPane.ERROR_MESSAGE);
    }
  }

  public void actionPerformed(ActionEvent e)
  {
    if (e.getSource()==refreshButton)
      refreshStatistics();
  }

  public void _cu()
  {
    refreshStatistics();
  }
}
