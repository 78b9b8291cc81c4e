/*
 * Settings tab dialog over the application server configuration. The constructor snapshots the
 * library paths, log paths and log mail addresses, and binds the table models to working copies.
 * Apply writes back only the lists that differ from their snapshots. A single store call then
 * persists all changes, after which the snapshots are renewed.
 */
package com.dorbevel;

import com.dorbevel.gui.ListTableModel;
import com.dorbevel.gui.server.ApplicationServerInteractor;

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
 * Settings dialog for the classpath and logging. The tables edit working copies, and apply
 * compares these copies with the lists last read or stored.
 */
public class ServerSettingsPanel extends TabbedDialogPanel
{
    protected ApplicationServerInteractor interactor;
    /**
     * Each saved list is the last value read from or stored to the config. Its unsaved partner is
     * the list the tables edit.
     */
    protected List savedClasspaths;
    protected List classpaths;
    protected List savedLogPaths;
    protected List logPaths;
    protected List savedLogMails;
    protected List logMails;
    
    public ServerSettingsPanel (JFrame frame,
				ApplicationServerInteractor interactor)
	 throws RemoteException {
        super(frame);
        this.interactor = interactor;
        savedClasspaths = interactor.getConfig().getDefaultApplication()
                       .getLibraryPaths();
        // A separate ArrayList keeps table edits from also changing the snapshot, which would make
        // apply see no difference.
        classpaths = new ArrayList(savedClasspaths);
        savedLogPaths = interactor.getConfig().getLogPaths();
        logPaths = new ArrayList(savedLogPaths);
        savedLogMails = interactor.getConfig().getLogMails();
        logMails = new ArrayList(savedLogMails);
        addTab("Classpath",
               createScrollTable(new ListTableModel(classpaths, "Classpaths",
						     false),
				  200, 400));
        addTab("Logging", createLogPanel());
    }
    
    /**
     * Runs from both the OK and Apply buttons of the base class.
     */
    public void apply () {
        try {
            boolean newContent = false;
            if (!classpaths.equals(savedClasspaths)) {
                interactor.getConfig().getDefaultApplication()
                    .setLibraryPaths(classpaths);
                newContent = true;
            }
            if (!logPaths.equals(savedLogPaths)) {
                interactor.getConfig().setLogPaths(logPaths);
                newContent = true;
            }
            if (!logMails.equals(savedLogMails)) {
                interactor.getConfig().setLogMails(logMails);
                newContent = true;
            }
            // Nothing is stored when all three lists equal their snapshots, for example on a
            // second Apply with no edits in between.
            if (newContent) {
                interactor.getConfig().store();
                // Fresh copies again, so later table edits don't leak into the new snapshots. If
                // store throws, the snapshots stay old and the next apply sends the same lists
                // again.
                savedClasspaths = new ArrayList(classpaths);
                savedLogPaths = new ArrayList(logPaths);
                savedLogMails = new ArrayList(logMails);
            }
        } catch (IOException e) {
            // The setters above may already have run, so the config object can hold the new lists
            // although storing failed.
            JOptionPane.showMessageDialog(frame, e.getMessage());
        }
    }
    
    public static JScrollPane createScrollTable (TableModel tableModel, int width,
						 int height) {
        return new JScrollPane(new JTable(tableModel));
    }
    
    public JPanel createLogPanel () {
        JPanel panel = new JPanel();
        // Two rows: log paths above mail addresses.
        panel.setLayout(new GridLayout(2, 1));
        panel.add(createScrollTable(new ListTableModel(logPaths, "Paths",
						       false),
				    200, 200));
        panel.add(createScrollTable(new ListTableModel(logMails,
						       "Mail addresses", false),
				    200, 200));
        panel.setMinimumSize(new Dimension(20, 20));
        return panel;
    }
}
