/*
 * Console panel that shows one application's title, start time, uptime and recent log events,
 * stacked vertically above a refresh button. show binds the panel to an application name and its
 * interactor, then loads the figures. The refresh button and the Refreshable refresh method both
 * reload them through refreshStatistics, which reads a statistics map from the interactor's
 * server. Because refreshStatistics dereferences the interactor, show must be called before any
 * refresh.
 */
package com.dorbevel;

import com.dorbevel.gui.server.ApplicationInteractor;
import com.dorbevel.gui.server.ServiceConsole;
import com.dorbevel.util.LogEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ApplicationInfoPanel
  extends JPanel
  implements ActionListener, Refreshable
{
  private ApplicationInteractor interactor;
  private String applicationName;
  private JLabel startedLabel = new JLabel();
  private JLabel uptimeLabel = new JLabel();
  private JLabel titleLabel = new JLabel();
  
  private JButton refreshButton = UiUtil.createButton(ServiceConsole.resources.getCaption("refresh"), DetailTreePanel.iconSet.getIcon("refresh"));
  private LogEventDetailPanel logPanel = new LogEventDetailPanel();
  
  public ApplicationInfoPanel()
  {
    setLayout(new BoxLayout(this, 1));
    UiUtil.setHeadingFont(this.titleLabel);
    UiUtil.setCenterAligned(this.titleLabel);
    UiUtil.setCenterAligned(this.startedLabel);
    UiUtil.setCenterAligned(this.uptimeLabel);
    UiUtil.setCenterAligned(this.refreshButton);
    add(this.titleLabel);
    add(this.startedLabel);
    add(this.uptimeLabel);
    
    this.startedLabel.setToolTipText("When this application last started");
    this.uptimeLabel.setToolTipText("Current uptime of this application since last restart");
    
    this.logPanel.setBorder(BorderFactory.createTitledBorder(ServiceConsole.resources.getString("logEvents")));
    add(this.logPanel);
    
    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new BoxLayout(buttonPanel, 0));
    buttonPanel.add(this.refreshButton);
    this.refreshButton.addActionListener(this);
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    
    this.refreshButton.setToolTipText("Refresh the displayed info");
    add(buttonPanel);
  }
  
  /**
   * Only clicks on the refresh button trigger a reload; action events from any other source are
   * ignored.
   */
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
   * The title is the display name followed by the application name in parentheses, e.g. "Billing
   * (billing-app)".
   */
  public void show(String applicationName, ApplicationInteractor interactor)
  {
    this.applicationName = applicationName;
    this.interactor = interactor;
    
    this.titleLabel.setText(interactor.getDisplayName() + " (" + applicationName + ")");
    refreshStatistics();
  }
  
  /**
   * The map must hold Long values under "startTime" (epoch milliseconds, as passed to Date) and
   * "uptime". A missing entry makes the unboxing throw a NullPointerException, which this method
   * does not catch.
   */
  public void refreshStatistics()
  {
    try
    {
      // If the remote call fails, the RemoteException is swallowed, and the labels and log panel
      // keep their previous contents.
      Map statistics = this.interactor.getServer().getStatistics();
      long started = ((Long)statistics.get("startTime")).longValue();
      long uptime = ((Long)statistics.get("uptime")).longValue();
      
      // The start time is formatted in the default locale's date-time style, and the uptime by
      // UiUtil.formatDuration.
      this.startedLabel.setText(ServiceConsole.resources.getString("started") + ": " + DateFormat.getDateTimeInstance().format(new Date(started)));
      
      this.uptimeLabel.setText(ServiceConsole.resources.getString("uptime") + ": " + UiUtil.formatDuration(uptime));
      
      LogEvent[] events = (LogEvent[])statistics.get("logEvents");
      // A null event array leaves the log panel showing the events from the previous refresh.
      if (events != null) {
        this.logPanel.setEvents(events);
      }
    }
    catch (RemoteException e) {}
  }
}
