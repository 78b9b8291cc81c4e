/*
 * Shows one application's name, start time, uptime and log events, all read from its
 * administrator's statistics map. setApplication binds the panel to an application and loads the
 * figures. After that, the refresh button and tick, the TickListener callback, reload them through
 * the same refreshStatistics. setApplication must come first, because refreshing reads the
 * interactor it stores.
 */
package com.dorbevel.gui.server;

import com.dorbevel.ComponentUtils;
import com.dorbevel.TickListener;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.util.LogEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ApplicationPanel extends JPanel implements ActionListener,
        TickListener {
    private ApplicationInteractor interactor;
    private String name;
    private JLabel startedLabel;
    private JLabel uptimeLabel;
    private JLabel nameLabel;
    private JButton refreshButton;
    private LogEventsPanel logPanel;

    public void setApplication(String name, ApplicationInteractor interactor) {
        this.name = name;
        this.interactor = interactor;
        // The label shows the deployment name with the given name in parentheses, so deployment
        // name "shop" and name "default" give "shop (default)".
        nameLabel.setText(interactor.getDeploymentName() + " (" + name + ')');
        refreshStatistics();
    }

    public void refreshStatistics() {
        try {
            // A RemoteException from this call leaves every label and the log panel as they were.
            Map statistics = interactor.getAdministrator().getStatistics();
            // startTime and uptime must be present as Long values; startTime is used as
            // milliseconds since the epoch when building the Date.
            long started = ((Long) statistics.get("startTime")).longValue();
            long uptime = ((Long) statistics.get("uptime")).longValue();

            startedLabel.setText(ServiceConsole.strings.getString("started") + ": "
                    + SimpleDateFormat.getDateTimeInstance().format(new Date(started)));
            uptimeLabel.setText(ServiceConsole.strings.getString("uptime") + ": "
                    + ComponentUtils.formatDuration(uptime));

            // Without a logEvents entry, the log panel keeps the events it already shows.
            LogEvent[] events = (LogEvent[]) statistics.get("logEvents");

            if (events != null)
                logPanel.setEvents(events);
        } catch (RemoteException re) {
        }
    }

    public void actionPerformed(ActionEvent e) {
        // Only events from the refresh button are handled; any other source is ignored.
        if (e.getSource() == refreshButton)
            refreshStatistics();
    }

    public void tick() {
        refreshStatistics();
    }

    /**
     * The constructor calls this before anything else, because it then aligns, configures and adds
     * these fields.
     */
    private final void initComponents() {
        startedLabel = new JLabel();
        uptimeLabel = new JLabel();
        nameLabel = new JLabel();
        refreshButton = ComponentUtils.createButton(ServiceConsole.strings.getString("refresh"),
                AssemblerPanel.iconRenderer.getPropertyIcon("refresh"));
        logPanel = new LogEventsPanel();
    }

    public ApplicationPanel() {
        initComponents();
        // Components stack vertically in the order they are added: name, start time, uptime, log
        // events, then the refresh row.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        ComponentUtils.makeHeadingFont(nameLabel);

        ComponentUtils.centerAlign(nameLabel);
        ComponentUtils.centerAlign(startedLabel);
        ComponentUtils.centerAlign(uptimeLabel);
        ComponentUtils.centerAlign(refreshButton);
        add(nameLabel);

        add(startedLabel);
        add(uptimeLabel);
        startedLabel.setToolTipText("When this application last started");
        uptimeLabel
                .setToolTipText("Current uptime of this application since last restart");

        logPanel
                .setBorder(BorderFactory.createTitledBorder(ServiceConsole.strings
                        .getString("logEvents")));
        add(logPanel);

        {
            JPanel refreshPanel = new JPanel();

            refreshPanel
                    .setLayout(new BoxLayout(refreshPanel, BoxLayout.X_AXIS));
            refreshPanel.add(refreshButton);
            refreshButton.addActionListener(this);
            // The button sits in its own horizontal panel with a 3-pixel empty border on every
            // side.
            refreshPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
            refreshButton
                    .setToolTipText("Refresh the displayed info");

            add(refreshPanel);
        }
    }
}
