/*
 * Shows one application's name, start time, uptime and recent log events, read from the statistics
 * map that interactor._cq() returns. setApplication must run first, since it stores the interactor
 * that every refresh reads from. After that, the refresh button and _cu rebuild the labels from a
 * freshly fetched map.
 */
package com.dorbevel.gui.server;

import com.dorbevel._fu;
import com.dorbevel._lc;
import com.dorbevel.client.assembler.AssemblerPanel;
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

public class ApplicationPanel extends JPanel implements ActionListener, _fu
{
  private ApplicationInteractor interactor;
  private String name;
  private JLabel startedLabel = new JLabel();
  private JLabel uptimeLabel = new JLabel();
  private JLabel nameLabel = new JLabel();
  private JButton refreshButton = _lc._cf(ServiceConsole._ax._cv("refresh"), AssemblerPanel._au._ce("refresh"));
  private LogEventsPanel logPanel = new LogEventsPanel();

  public ApplicationPanel()
  {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    _lc._ci(nameLabel);
    _lc._cx(nameLabel);
    _lc._cx(startedLabel);
    _lc._cx(uptimeLabel);
    _lc._cx(refreshButton);

    add(nameLabel);
    add(startedLabel);
    add(uptimeLabel);
    startedLabel.setToolTipText("When this application last started");
    uptimeLabel.setToolTipText("Current uptime of this application since last restart");
    logPanel.setBorder(BorderFactory.createTitledBorder(ServiceConsole._ax._cy("logEvents")));
    add(logPanel);

    JPanel buttonPanel = new JPanel();

    buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
    buttonPanel.add(refreshButton);

    refreshButton.addActionListener(this);
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

    refreshButton.setToolTipText("Refresh the displayed info");

    add(buttonPanel);
  }

  public void setApplication(String name, ApplicationInteractor interactor)
  {
    this.name = name;
    this.interactor = interactor;

    // The heading is the interactor's _bf() value followed by the given name in parentheses, for
    // example "X (app1)".
    nameLabel.setText(interactor._bf() + " (" + name + ")");

    refreshStatistics();
  }

  public void refreshStatistics()
  {
    try
    {
      // The map must hold Long values under "startTime" and "uptime". A missing key fails on
      // unboxing with a NullPointerException, which is not caught here.
      Map map = interactor._cq().getStatistics();

      long startTime = ((Long)map.get("startTime")).longValue();
      long uptime = ((Long)map.get("uptime")).longValue();

      // startTime is milliseconds since the epoch, formatted in the default locale's date-time
      // style; uptime is passed to _lc._cz for its text.
      startedLabel.setText(ServiceConsole._ax._cy("started") + ": " + DateFormat.getDateTimeInstance().format(new Date(startTime)));
      uptimeLabel.setText(ServiceConsole._ax._cy("uptime") + ": " + _lc._cz(uptime));

      // The log panel changes only when the map carries events, so a map without them leaves the
      // earlier list shown.
      LogEvent[] events = (LogEvent[])map.get("logEvents");
      if (events!=null)
        logPanel._dd(events);
    }
    catch (RemoteException e)
    {
      // the previously shown values are kept
    }
  }

  public void actionPerformed(ActionEvent e)
  {
    if (e.getSource()==refreshButton)
      refreshStatistics();
  }

  /**
   * Implements _fu's _cu by running the same refresh as the button.
   */
  public void _cu()
  {
    refreshStatistics();
  }
}
