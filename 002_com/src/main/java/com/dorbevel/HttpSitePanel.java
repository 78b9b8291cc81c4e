/*
 * Swing panel for one web site that shows its start time, uptime and hit counts pulled from the
 * server through the site interactor, with buttons to refresh them or edit the site configuration.
 * updateStatistics does the fetch and the relabeling. The constructor calls it directly and so can
 * throw RemoteException, while refresh wraps it and reports failures in a dialog. Configuration
 * edits go through a SiteConfigPanel inside a confirm dialog and are sent to the server only on
 * OK.
 */
package com.dorbevel;

import com.dorbevel.gui.server.ServiceConsole;
import com.dorbevel.gui.server.http.HttpSiteInteractor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class HttpSitePanel extends JPanel implements ActionListener, Refreshable
{
  // The server interactor
  private HttpSiteInteractor interactor;

  // The name of the site
  private String siteName;

  // The label displaying the site name
  private JLabel nameLabel;

  // Labels displaying statistics
  private JLabel hitsLabel = new JLabel();
  /**
   * Each statistics label holds its caption and value together, and updateStatistics rewrites the
   * whole text.
   */
  private JLabel hitsLastHourLabel = new JLabel();
  private JLabel hitsLastMinuteLabel = new JLabel();
  private JLabel startedLabel = new JLabel();
  private JLabel uptimeLabel = new JLabel();

  // button for editing the site
  private JButton configureButton = UiUtil.createButton( ServiceConsole.resources.getString( "configure" ),
                                                   DetailTreePanel.iconSet.getIcon( "configureSite" ) );
  // The refresh button
  private JButton refreshButton  = UiUtil.createButton( ServiceConsole.resources.getString( "refresh" ),
                                                   DetailTreePanel.iconSet.getIcon( "refresh" ) );

  public HttpSitePanel(HttpSiteInteractor iac, String siteName)
   throws RemoteException
  {
    // Store the name/interactor
    this.siteName = siteName;
    this.interactor = iac;

    // Use a box layout to show this
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    // The heading shows the name given to the constructor and is not updated afterwards.
    nameLabel = new JLabel(siteName);
    UiUtil.setHeadingFont(nameLabel);

    add(nameLabel);

    // Setup labels & add to display
    updateStatistics();
    // The labels were filled by the updateStatistics call just above before being added, so they
    // never appear empty.
    add(startedLabel);
    add(uptimeLabel);
    add(hitsLabel);
    add(hitsLastHourLabel);
    add(hitsLastMinuteLabel);

    // Create the box to hold the config buttons
    JPanel buttonRow = new JPanel();
    buttonRow.setLayout(new BoxLayout(buttonRow, BoxLayout.X_AXIS));
    buttonRow.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

    // Add the buttons
    buttonRow.add(Box.createHorizontalGlue());
    // The glue before and after this pair centres the two buttons in the row, with a 15-pixel
    // strut between them.
    buttonRow.add(configureButton);
    buttonRow.add(Box.createHorizontalStrut(15));
    buttonRow.add(refreshButton);
    buttonRow.add(Box.createHorizontalGlue());

    // Add the row of buttons
    add(buttonRow);

    // Register as button listener & set tips
    configureButton.addActionListener(this);
    refreshButton.addActionListener(this);
    configureButton.setToolTipText("Configures the settings for the web-site");
    refreshButton.setToolTipText("Refreshes the displayed info");
  }

  public void actionPerformed(ActionEvent evt)
  {
    if(evt.getSource() == refreshButton)
    {
      refresh();
    }
    // Open the configure dialog
    else if(evt.getSource() == configureButton)
    {
      try
      {
        // Building the panel can throw RemoteException, which the outer catch reports as a
        // communication error.
        SiteConfigPanel tmpPan = new SiteConfigPanel(interactor);

      if( JOptionPane.showConfirmDialog( this, tmpPan,
                                         ServiceConsole.resources.getString( "httpserver.siteConfigure" ),
                                         JOptionPane.OK_CANCEL_OPTION,
                                         JOptionPane.QUESTION_MESSAGE,
                                         null ) == JOptionPane.OK_OPTION )
        {
          // They wanted the changes to be saved, hand down the
          // message to the interactor
          try
          {
            // RemoteException is a subclass of IOException, so a communication failure here is
            // reported under the config error title rather than by the outer catch; an
            // InstantiationException is reported as a site restart error.
            interactor.getRemote().setConfigurationInfo(tmpPan.getConfiguration());
          }
          catch(IOException e)
          {
            JOptionPane.showMessageDialog( this,
                                           e.getMessage(),
                                           ServiceConsole.resources.getString( "configError" ),
                                           JOptionPane.ERROR_MESSAGE,
                                           null );
          }
          catch(InstantiationException e)
          {
            JOptionPane.showMessageDialog( this,
                                           e.getMessage(),
                                           ServiceConsole.resources.getString( "httpserver.siteRestartError" ),
                                           JOptionPane.ERROR_MESSAGE,
                                           null );
          }
        }
      }
      catch(RemoteException e)
      {
        JOptionPane.showMessageDialog( this,
                                       e.getMessage(),
                                       ServiceConsole.resources.getString( "commsError" ),
                                       JOptionPane.ERROR_MESSAGE );
      }
    }
  }

  public void refresh()
  {
    try
    {
      updateStatistics();
    }
    catch(RemoteException e)
    {
      JOptionPane.showMessageDialog( this,
                                     e.getMessage(),
                                     ServiceConsole.resources.getString( "commsError" ),
                                     JOptionPane.ERROR_MESSAGE );
    }
  }

  // Reloads the statistics from the server and updates the labels
  public void updateStatistics() throws RemoteException
  {
    // First we retrieve the map of statistics
    Map stat = interactor.getRemote().getStatistics();

    // Fetch the starttime
    long startTime = ((Long)stat.get("startTime")).longValue();

    // Now display it
    startedLabel.setText(ServiceConsole.resources.getString("started") + ": " +
      DateFormat.getDateTimeInstance().format(new Date(startTime)));

    // Update the uptime as days and hh:mm:ss
    long uptime = ((Long)stat.get("uptime")).longValue();
    // Uptime is in milliseconds: for 90061000 the divisions give 1 day, 25 hours mod 24 = 1, 1501
    // minutes mod 60 = 1 and 90061 seconds mod 60 = 1.
    int days = (int)(uptime / (1000 * 60 * 60 * 24));
    int hours = (int)(uptime / (1000 * 60 * 60)) % 24;
    int minutes = (int)(uptime / (1000 * 60)) % 60;
    int seconds = (int)(uptime / 1000) % 60;

    // Each time field is zero-padded to two digits by printing its tens and units separately, so
    // the example above shows 1 days 01:01:01; days are not padded.
    uptimeLabel.setText(ServiceConsole.resources.getString("uptime") +
     ": " + days + " days "+(hours/10)+""+(hours % 10)+":"+(minutes/10)+""+(minutes % 10)+":"+(seconds/10)+""+(seconds%10));

    // Now for the rest
    hitsLabel.setText(ServiceConsole.resources.getString("httpserver.hits")
     + ": " + stat.get("hits"));
    // Hit values are concatenated as they come from the map, so a missing key shows as null,
    // whereas a missing startTime or uptime entry throws a NullPointerException at longValue().
    hitsLastHourLabel.setText(ServiceConsole.resources.getString("httpserver.hitsLastHour")
     + ": " + stat.get("hitsLastHour"));
    hitsLastMinuteLabel.setText(ServiceConsole.resources.getString("httpserver.hitsLastMinute")
     + ": " + stat.get("hitsLastMinute"));
  }
}
