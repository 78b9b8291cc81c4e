/*
 * Presents server hosts as a tree, with a detail component on the right that is kept refreshed.
 * attachHost rebuilds the tree under a new HostsNode root and puts a server table on the right.
 * Later selections go through showRightComponent, which points one shared IntervalTimer at the
 * shown component whenever that component is Refreshable. isAdminNode sets the refresh rate by
 * looking for a host whose administrator is a DefaultApplicationServerAdministrator on the node or
 * any of its ancestors.
 */
package com.dorbevel;

import com.dorbevel.gui.server.HostTreeNode;
import com.dorbevel.gui.server.ServiceConsole;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.administration.DefaultApplicationServerAdministrator;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.rmi.RemoteException;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class AdminPanel extends DetailTreePanel {
    public AdminPanel(ServerConfigFrame app) {
        super(true);
        this.app = app;
        this.host = app.config;
        addListener(new NodePanelFactory(this));
        initView();
    }
    
    public HostsNode getRootNode() {
      return rootNode;
    }

    public void attachHost(ServiceConsoleConfig host, ApplicationServer appServer) {            
        this.host = host;
        
        // Syncs the console's save-passwords check item with the attached host's setting; skipped
        // when the app, its console or the host is missing.
        if (app != null && app.getApp() != null && host != null) {
            ((ServiceConsole)app.getApp()).savePasswordsItem.setSelected(host.isSavePasswords());
        }
        
        try {
            // When the system property debug is exactly "true", stderr goes to debug.err in the
            // working directory. The stream is static, so each attach replaces the one shared
            // stream and closes the previous one only after System.err points at the new one. A
            // failure here is printed and attaching continues.
            if ("true".equals(System.getProperty("debug"))) {
                PrintStream previousErr = debugErr;
                debugErr = new PrintStream(new FileOutputStream("debug.err"));
                System.setErr(debugErr);
                if (previousErr != null) previousErr.close();
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        
        super.initView();
        
        // The listener is created first because HostsNode takes it, and it only receives the model
        // afterwards, since the model needs the root node.
        TreeModelChangeListener treeModelListener = new TreeModelChangeListener(tree);
        rootNode = new HostsNode(treeModelListener, app, appServer);
        DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);   
        tree.setModel(treeModel);        
        treeModelListener.setTreeModel(treeModel);
        
        table = new JTable(new ServerTableModel(app));
        table.setShowVerticalLines(false);
        table.getColumnModel().getColumn(0).setMaxWidth(24);
        table.getColumnModel().getColumn(0).setWidth(24);
        showRightComponent(table, null);
    }
    
    /**
     * Walks from the node up through its parents. A RemoteException from one host is ignored and
     * the walk goes on; non-TreeNode values, including null, give false.
     */
    public boolean isAdminNode(Object node) {
        if (node instanceof TreeNode) {
            TreeNode tNode = (TreeNode)node;
            while (tNode != null) {
                if (tNode instanceof HostTreeNode) {
                    HostTreeNode hostTreeNode = (HostTreeNode)tNode;
                    try {
                        if (hostTreeNode.getHost().getAdministrator() instanceof DefaultApplicationServerAdministrator)
                            return true;
                    } catch (RemoteException exp) {}
                }
                
                tNode = tNode.getParent();
            }
        }
        
        return false;
    }
    
    public synchronized void showRightComponent(JComponent c, Object userObject) {
        super.showRightComponent(c, userObject);
        
        if (c instanceof Refreshable) {
            if (refreshTimer == null) {
                refreshTimer = new IntervalTimer(5000L);
                new Thread(refreshTimer).start();
            }
            // Example: a Refreshable under an administered host is polled every 1000 ms, any other
            // every 5000 ms. The single timer thread is reused, and only its interval and listener
            // change.
            refreshTimer.setInterval(isAdminNode(userObject) ? 1000L : 5000L);
            refreshTimer.setListener((Refreshable)c);
        } else {
            // Showing anything that is not Refreshable stops and drops the timer, so the next
            // Refreshable starts a new thread.
            if (refreshTimer != null) refreshTimer.stop();
            refreshTimer = null;
        }
    }
    
    protected IntervalTimer refreshTimer;
    protected HostsNode rootNode;
    public JTable table;
    private ServerConfigFrame app;
    private ServiceConsoleConfig host;
    private static PrintStream debugErr;
}
