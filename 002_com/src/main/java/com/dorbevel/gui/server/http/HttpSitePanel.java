/*
 * Shows a web site's name, start time, uptime and hit counters, all taken from one getStatistics
 * map per update, with configure and refresh buttons. The constructor calls updateStatistics
 * before adding the labels, so the panel is never shown with empty statistics. Refresh goes
 * through _cu, which turns a RemoteException into a dialog. Configure builds an
 * HttpSiteConfigPanel, which fetches the current settings, and shows it in an OK/Cancel dialog. On
 * OK it sends the map from collectConfiguration to setConfigurationInfo and shows each kind of
 * failure under its own title.
 */
package com.dorbevel.gui.server.http;

import com.dorbevel._fu;
import com.dorbevel._lc;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.gui.server.ServiceConsole;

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

public class HttpSitePanel extends JPanel implements ActionListener,_fu {
  private HttpSiteInteractor interactor;
  private String name;
  private JLabel caption,hitsLabel=new JLabel(),
    hitsLastHourLabel=new JLabel(),
    hitsLastMinuteLabel=new JLabel();
  private JLabel startTimeLabel=new JLabel(),uptimeLabel=new JLabel();
  
  private JButton
    configureButton=_lc._cf(ServiceConsole._ax._cv("configure")
      ,AssemblerPanel._au._ce("configureSite")),
    refreshButton=_lc._cf(ServiceConsole._ax._cv("refresh")
      ,AssemblerPanel._au._ce("refresh"));
      
  public HttpSitePanel(HttpSiteInteractor interactor,String name)
  throws RemoteException {
    this.name=name;
    this.interactor=interactor;
    setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
    
    caption=new JLabel(name);
    _lc._ci(caption);
    add(caption);

    // A RemoteException here propagates out of the constructor, so no panel is created when the
    // first fetch fails.
    updateStatistics();
    add(startTimeLabel);
    add(uptimeLabel);
    add(hitsLabel);
    add(hitsLastHourLabel);
    add(hitsLastMinuteLabel);
    
    JPanel buttonPanel=new JPanel();
    buttonPanel.setLayout(new BoxLayout(buttonPanel,BoxLayout.X_AXIS));
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
    buttonPanel.add(Box.createHorizontalGlue());
    buttonPanel.add(configureButton);
    buttonPanel.add(Box.createHorizontalStrut(15));
    buttonPanel.add(refreshButton);
    buttonPanel.add(Box.createHorizontalGlue());
    add(buttonPanel);
    configureButton.addActionListener(this);
    refreshButton.addActionListener(this);

    configureButton.setToolTipText("Configures the settings for the web-site");
    refreshButton.setToolTipText("Refreshes the displayed info");
  }
  
  public void updateStatistics() throws RemoteException {
    Map stats=interactor._cq().getStatistics();
    // "startTime" and "uptime" must be present as Long values in milliseconds. A missing key fails
    // with NullPointerException.
    long l=((Long)stats.get("startTime")).longValue();
    // Formatted with the default locale's date-time style.
    startTimeLabel.setText(
      ServiceConsole._ax._cv("started")+": "
      +DateFormat.getDateTimeInstance().format(new Date(l))
    );

    l=((Long)stats.get("uptime")).longValue();
    // Worked example: an uptime of 93,784,000 ms gives 1 day (86,400,000 ms), 26 whole hours,
    // which is 2 after %24, 1563 minutes, which is 3 after %60, and 93784 seconds, which is 4
    // after %60.
    int days=(int)(l/(1000*60*60*24)),
      hours=(int)(l/(1000*60*60))%24,
      minutes=(int)(l/(1000*60))%60,
      seconds=(int)(l/1000)%60;
    // Printing value/10 then value%10 pads each field to two digits, so the example above reads "1
    // days 02:03:04". Hours never exceed 23, so two digits always suffice.
    uptimeLabel.setText(
      ServiceConsole._ax._cv("uptime")+": "
      +days+" days "+(hours/10)
      +(hours%10)+":"+(minutes/10)+(minutes%10)
      +":"+(seconds/10)+(seconds%10)
    );
    
    // The counters are joined by string concatenation, so a missing key shows as "null" instead of
    // failing.
    hitsLabel.setText(ServiceConsole._ax._cv("httpserver.hits")
      +": "+stats.get("hits"));
    hitsLastHourLabel.setText(ServiceConsole._ax._cv("httpserver.hitsLastHour")
      +": "+stats.get("hitsLastHour"));
    hitsLastMinuteLabel.setText(ServiceConsole._ax._cv("httpserver.hitsLastMinute")
      +": "+stats.get("hitsLastMinute"));
  }

  public void actionPerformed(ActionEvent event) {
    if (event.getSource()==refreshButton) {
      _cu();
    } else if (event.getSource()==configureButton) {
      try {
        // Building the panel makes a remote call, so its RemoteException is caught by the outer
        // handler and titled as a communications error.
        HttpSiteConfigPanel configurePanel=new HttpSiteConfigPanel(interactor);
        if (
          JOptionPane.showConfirmDialog(this,configurePanel,
            ServiceConsole._ax._cv("httpserver.siteConfigure")
            ,JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE,
            null)==JOptionPane.OK_OPTION
        ) {
          try {
            // A non-numeric port or cluster island makes collectConfiguration throw
            // NumberFormatException, which is reported as a configuration error.
            interactor._cq().setConfigurationInfo(configurePanel.collectConfiguration());
          } catch (IOException e) {
            // RemoteException is an IOException, so one thrown by setConfigurationInfo lands here
            // under the configuration error title, not the communications one.
            JOptionPane.showMessageDialog(this,e.getMessage(),
            ServiceConsole._ax._cv("configError"),JOptionPane.ERROR_MESSAGE,null);
          } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(this,e.getMessage(),
            ServiceConsole._ax._cv("configError"),JOptionPane.ERROR_MESSAGE,null);
          } catch (InstantiationException e) {
            // Gets its own restart-error title, separate from the two configuration-error cases
            // above.
            JOptionPane.showMessageDialog(this,e.getMessage(),
            ServiceConsole._ax._cv("httpserver.siteRestartError"),JOptionPane.ERROR_MESSAGE,null);
          }
        }
      } catch (RemoteException e) {
        JOptionPane.showMessageDialog(this,e.getMessage(),
        ServiceConsole._ax._cv("commsError"),JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  /**
   * Calls updateStatistics and shows any RemoteException in a dialog, which lets actionPerformed
   * refresh without a try block of its own.
   */
  public void _cu() {
    try {
      updateStatistics();
    } catch (RemoteException e) {
      JOptionPane.showMessageDialog(this,e.getMessage(),
      ServiceConsole._ax._cv("commsError"),JOptionPane.ERROR_MESSAGE);
    }
  }
}
