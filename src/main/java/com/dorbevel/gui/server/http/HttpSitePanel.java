/*
 * Shows one site's statistics (start time, uptime, total hits, and hits in the last hour and
 * minute) with buttons to refresh them and to configure the site. The constructor, tick and the
 * refresh button all go through updateStatistics, which reads a statistics map from the site
 * administrator and rewrites the labels. Configure opens an HttpSiteConfigPanel in a confirm
 * dialog and, on OK, sends its configuration map to the administrator. Errors in these user
 * actions are shown in message dialogs, while the constructor and updateStatistics let
 * RemoteException propagate.
 */
package com.dorbevel.gui.server.http;

import com.dorbevel.ComponentUtils;
import com.dorbevel.TickListener;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.gui.server.ServiceConsole;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class HttpSitePanel extends JPanel
    implements ActionListener, TickListener
{
    private HttpSiteInteractor interactor;

    private String name;

    private JLabel caption;

    private JLabel hitsLabel, hitsLastHourLabel, hitsLastMinuteLabel, startTimeLabel, uptimeLabel;

    private JButton configureButton, refreshButton;

    public void updateStatistics()
        throws RemoteException
    {
        // Values are unboxed through Long casts, so the map must hold Long values under
        // "startTime" and "uptime"; a missing key fails with a NullPointerException.
        Map statistics = interactor.getAdministrator().getStatistics();

        // Used as milliseconds since the epoch for a Date, formatted with the default locale's
        // date-time style.
        long longValue = ((Long) statistics.get("startTime")).longValue();
        startTimeLabel.setText(
            ServiceConsole.strings.getString("started")
                + ": "
                + SimpleDateFormat.getDateTimeInstance().format(new Date(longValue)));

        longValue = ((Long) statistics.get("uptime")).longValue();

        // Uptime is in milliseconds; for example, 93,784,000 gives 1 day, 26 hours mod 24 = 2,
        // 1563 minutes mod 60 = 3 and 93,784 seconds mod 60 = 4.
        int days = (int) (longValue / (1000 * 60 * 60 * 24));
        int hours = (int) (longValue / (1000 * 60 * 60)) % 24;
        int minutes = (int) (longValue / (1000 * 60)) % 60;
        int seconds = (int) (longValue / (1000)) % 60;

        // Each field is written as tens digit then units digit, padding to two places, so the
        // example above shows "1 days 02:03:04".
        uptimeLabel.setText(
            ServiceConsole.strings.getString("uptime")
                + ": "
                + days
                + " days "
                + (hours / 10)
                + (hours % 10)
                + ':'
                + (minutes / 10)
                + (minutes % 10)
                + ':'
                + (seconds / 10)
                + (seconds % 10));

        // Hit counts are appended as whatever objects the map holds, with no formatting.
        hitsLabel.setText(
            ServiceConsole.strings.getString("httpserver.hits") + ": " + statistics.get("hits"));
        hitsLastHourLabel.setText(
            ServiceConsole.strings.getString("httpserver.hitsLastHour")
                + ": "
                + statistics.get("hitsLastHour"));
        hitsLastMinuteLabel.setText(
            ServiceConsole.strings.getString("httpserver.hitsLastMinute")
                + ": "
                + statistics.get("hitsLastMinute"));
    }

    /**
     * Invoked when an action occurs.
     */
    public void actionPerformed(ActionEvent evt)
    {
        // Refresh does the same as a timer tick, including its error dialog.
        if (evt.getSource() == refreshButton)
        {
            tick();
        }
        else if (evt.getSource() == configureButton)
        {
            try
            {
                // Only this constructor can surface the outer RemoteException; one thrown by
                // setConfigurationInfo is an IOException and is caught by the inner handler.
                HttpSiteConfigPanel panel = new HttpSiteConfigPanel(interactor);

                if (
                    JOptionPane.showConfirmDialog(
                        HttpSitePanel.this,
                        panel,
                        ServiceConsole.strings.getString("httpserver.siteConfigure"),
                        JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        null)
                        == JOptionPane.OK_OPTION)
                {
                    try
                    {
                        // Nothing is sent unless the user pressed OK; a cancelled dialog discards
                        // the panel's edits.
                        interactor.getAdministrator().setConfigurationInfo(
                            panel.getConfigurationMap());
                    }
                    catch (IOException | NumberFormatException ex)
                    {
                        // IOException, including RemoteException, and NumberFormatException from
                        // building or applying the map share the configuration error title.
                        JOptionPane.showMessageDialog(
                            HttpSitePanel.this,
                            ex.getMessage(),
                            ServiceConsole.strings.getString("configError"),
                            JOptionPane.ERROR_MESSAGE,
                            null);
                    }
                    catch (InstantiationException ex)
                    {
                        // InstantiationException gets a separate title naming a site restart
                        // failure.
                        JOptionPane.showMessageDialog(
                            HttpSitePanel.this,
                            ex.getMessage(),
                            ServiceConsole.strings.getString("httpserver.siteRestartError"),
                            JOptionPane.ERROR_MESSAGE,
                            null);
                    }
                }
            }
            catch (RemoteException e)
            {
                JOptionPane.showMessageDialog(
                    HttpSitePanel.this,
                    e.getMessage(),
                    ServiceConsole.strings.getString("commsError"),
                    JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Refreshes the displayed statistics.
     */
    public void tick()
    {
        // On failure the labels keep their previous text and the error is shown instead of thrown.
        try
        {
            updateStatistics();
        }
        catch (RemoteException e)
        {
            JOptionPane.showMessageDialog(
                this,
                e.getMessage(),
                ServiceConsole.strings.getString("commsError"),
                JOptionPane.ERROR_MESSAGE);
        }
    }

    public HttpSitePanel(HttpSiteInteractor interactor, String name)
        throws RemoteException
    {
        super();
        // Must run before anything below, since it creates the labels and buttons that
        // updateStatistics fills and the layout adds.
        initComponents();
        this.name = name;
        this.interactor = interactor;

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        caption = new JLabel(name);
        ComponentUtils.makeHeadingFont(caption);
        this.add(caption);

        // Fills the labels before they are added; a RemoteException here aborts construction.
        updateStatistics();

        this.add(startTimeLabel);
        this.add(uptimeLabel);

        this.add(hitsLabel);
        this.add(hitsLastHourLabel);
        this.add(hitsLastMinuteLabel);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(configureButton);
        buttonPanel.add(Box.createHorizontalStrut(15));
        buttonPanel.add(refreshButton);
        buttonPanel.add(Box.createHorizontalGlue());
        this.add(buttonPanel);

        // Both buttons share this panel as listener; actionPerformed tells them apart by event
        // source.
        configureButton.addActionListener(this);
        refreshButton.addActionListener(this);

        configureButton.setToolTipText("Configures the settings for the web-site");
        refreshButton.setToolTipText("Refreshes the displayed info");

    }

    /**
     * Labels start empty and get text only from updateStatistics.
     */
    private final void initComponents()
    {
        hitsLabel = new JLabel();
        hitsLastHourLabel = new JLabel();
        hitsLastMinuteLabel = new JLabel();
        startTimeLabel = new JLabel();
        uptimeLabel = new JLabel();
        configureButton =
            ComponentUtils.createButton(
                ServiceConsole.strings.getString("configure"),
                AssemblerPanel.iconRenderer.getPropertyIcon("configureSite"));
        refreshButton =
            ComponentUtils.createButton(
                ServiceConsole.strings.getString("refresh"),
                AssemblerPanel.iconRenderer.getPropertyIcon("refresh"));
    }
}
