/*
 * Settings panel with Classpath and Logging tabs for editing the application server's library
 * paths, log paths and log mail addresses in tables. The constructor reads each list through the
 * interactor's administrator, and the tables work only on the modified copies. applyChanges is the
 * only method that sends changes to the server, and it ends with a single store.
 */
package com.dorbevel.gui.server;

import com.dorbevel.gui.ListTableModel;
import com.dorbevel.gui.TabbedSettingsPanel;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * Edits copies of the classpath, log paths and log mail addresses. applyChanges sends back only
 * the lists that differ from the values last loaded or stored.
 */
public class ApplicationServerConfigPanel extends TabbedSettingsPanel {
    protected ApplicationServerInteractor interactor;
    /**
     * Each setting is kept as a pair: the value last loaded or stored, and the modified copy shown
     * in a table.
     */
    protected List libraryPaths;
    protected List modifiedLibraryPaths;
    protected List logPaths;
    protected List modifiedLogPaths;
    protected List logMails;
    protected List modifiedLogMails;

    public JPanel createLoggingPanel() {
        JPanel panel = new JPanel();

        panel.setLayout(new GridLayout(2, 1));
        // GridLayout(2, 1) gives the paths table and the mail table equal halves, with the paths
        // on top.
        panel.add(createScrollPane(new ListTableModel(modifiedLogPaths,
                        "Paths", false), 200, 200));
        panel.add(createScrollPane(new ListTableModel(modifiedLogMails,
                        "Mail addresses", false), 200, 200));

        panel.setMinimumSize(new Dimension(20, 20));

        return panel;
    }

    public static JScrollPane createScrollPane(TableModel tm, int x, int y) {
        // The size in pixels is only the scroll pane's preferred size, for example 200 by 400 on
        // the classpath tab; longer tables scroll inside it.
        JScrollPane jp = new JScrollPane(new JTable(tm));
        jp.setPreferredSize(new Dimension(x, y));

        return jp;
    }

    public void applyChanges() {
        boolean reselect = false;

        try {
            if (!(modifiedLibraryPaths.equals(libraryPaths))) {
                // Library paths are set on the default application, while log paths and mails are
                // set on the server administrator itself.
                interactor.getAdministrator().getDefaultApplication()
                        .setLibraryPaths(modifiedLibraryPaths);
                reselect = true;
            }

            if (!(modifiedLogPaths.equals(logPaths))) {
                interactor.getAdministrator().setLogPaths(modifiedLogPaths);
                reselect = true;
            }

            if (!(modifiedLogMails.equals(logMails))) {
                interactor.getAdministrator().setLogMails(modifiedLogMails);
                reselect = true;
            }

            // store runs once however many lists changed; editing only a log mail, for example,
            // sends setLogMails and then store, and nothing else.
            if (reselect) {
                interactor.getAdministrator().store();
                // The originals are refreshed only after store succeeds, so if any call throws,
                // they keep the old values and the next apply sends the changes again.
                libraryPaths = new ArrayList(modifiedLibraryPaths);
                logPaths = new ArrayList(modifiedLogPaths);
                logMails = new ArrayList(modifiedLogMails);
            }
        } catch (IOException ioe) {
            // RemoteException is an IOException, so remote failures also end up here and are shown
            // over the panel's frame.
            JOptionPane.showMessageDialog(frame, ioe.getMessage());
        }
    }

    public ApplicationServerConfigPanel(JFrame frame,
            ApplicationServerInteractor interactor) throws RemoteException {
        super(frame);

        this.interactor = interactor;

        libraryPaths = interactor.getAdministrator().getDefaultApplication()
                .getLibraryPaths();
        // Copying keeps edits off the list returned by the administrator. The originals are
        // refreshed after each store, so a later apply compares against what was stored.
        modifiedLibraryPaths = new ArrayList(libraryPaths);

        logPaths = interactor.getAdministrator().getLogPaths();
        modifiedLogPaths = new ArrayList(logPaths);

        logMails = interactor.getAdministrator().getLogMails();
        modifiedLogMails = new ArrayList(logMails);

        addTab("Classpath",
                createScrollPane(new ListTableModel(modifiedLibraryPaths,
                        "Classpaths", false), 200, 400));
        addTab("Logging", createLoggingPanel());
    }
}
