/*
 * Shows one console configuration as a tree of hosts in a ServiceConsolePanel and keeps the
 * configuration file in step with changes. Adding or removing a host updates the configuration and
 * stores it immediately, and closing the frame stores it again; every store failure is ignored.
 * When nothing below the root is selected, the first child of the root is selected. Saving,
 * exporting and opening packages do nothing here, so the configuration is written only by those
 * store calls.
 */
package com.dorbevel.gui.server;

import com.dorbevel.HostListNode;
import com.dorbevel.client.assembler.AssemblerDocumentFrame;
import com.dorbevel.server.ApplicationServer;

import java.io.File;
import java.io.IOException;

import javax.naming.Context;
import javax.swing.JComponent;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ServiceConsoleDocumentFrame extends AssemblerDocumentFrame
{
    protected ServiceConsoleConfig config;
    public ServiceConsolePanel consolePanel;
    protected ApplicationServer server;
    protected boolean rootVisible;

    public void postInit()
    {
    }

    /**
     * Builds a new panel, separate from consolePanel, and runs initPanel before the tree is read,
     * applying the current rootVisible setting.
     */
    public JComponent createContentComponent()
    {
        ServiceConsolePanel serviceconsolepanel = new ServiceConsolePanel(this);
        serviceconsolepanel.initPanel(config, server);
        if(!rootVisible)
            serviceconsolepanel.getTree().setRootVisible(false);
        // A selection path of length 1 holds only the root, so it is replaced by the path [root,
        // first child]; the root must have at least one child.
        if(serviceconsolepanel.getTree().getSelectionPath() == null || serviceconsolepanel.getTree().getSelectionPath().getPath().length <= 1)
        {
            TreePath treepath = new TreePath(new Object[] {
                serviceconsolepanel.getRootNode(), serviceconsolepanel.getRootNode().getChildAt(0)
            });
            serviceconsolepanel.getTree().setSelectionPath(treepath);
        }
        return serviceconsolepanel;
    }

    /**
     * Stores the flag for later createContentComponent calls and applies it to the live panel now;
     * a root-only or empty selection is again moved to the first child.
     */
    public void setTreeRootVisible(boolean visible)
    {
        rootVisible = visible;
        consolePanel.getTree().setRootVisible(visible);
        if(consolePanel.getTree().getSelectionPath() == null || consolePanel.getTree().getSelectionPath().getPath().length <= 1)
        {
            TreePath treepath = new TreePath(new Object[] {
                consolePanel.getRootNode(), consolePanel.getRootNode().getChildAt(0)
            });
            consolePanel.getTree().setSelectionPath(treepath);
        }
    }

    public void saveContents()
    {
    }

    public void openPackage(String s)
    {
    }

    public void exportTo(File file)
    {
    }

    public HostListNode getRootNode()
    {
        // Reads the panel's rootNode field directly.
        return consolePanel.rootNode;
    }

    /**
     * Stores the configuration before deferring to the inherited close confirmation, so the file
     * is written even if the close is then cancelled.
     */
    public boolean confirmClose()
    {
        try
        {
            config.store();
        }
        catch(IOException ioexception) { }
        return super.confirmClose();
    }

    public void addHost(Host host)
    {
        config.addServer(host);
        try
        {
            config.store();
        }
        catch(IOException ioexception) { }
    }

    public void removeHost(Host host)
    {
        config.removeServer(host);
        try
        {
            config.store();
        }
        catch(IOException ioexception) { }
    }

    public ServiceConsoleConfig getConfig()
    {
        return config;
    }

    public void attachContext(Context context)
    {
    }

    /**
     * Scans only the root's direct children, matching hosts with Host.equals; non-host nodes are
     * skipped, and nothing changes when no child matches.
     */
    public void selectHost(Host host)
    {
        TreeNode treenode = consolePanel.getRootNode();
        for(int i = 0; i < treenode.getChildCount(); i++)
            if((treenode.getChildAt(i) instanceof HostTreeNode) && ((HostTreeNode)treenode.getChildAt(i)).getHost().equals(host))
            {
                consolePanel.getTree().setSelectionPath(new TreePath(new Object[] {
                    treenode, treenode.getChildAt(i)
                }));
                return;
            }

    }

    private final void initRootVisible()
    {
        rootVisible = true;
    }

    public ServiceConsoleDocumentFrame(ServiceConsole serviceconsole, String s, ApplicationServer applicationserver, ServiceConsoleConfig serviceconsoleconfig)
    {
        super(serviceconsole, s);
        // rootVisible starts as true, so the tree root stays shown until setTreeRootVisible(false)
        // is called.
        initRootVisible();
        config = serviceconsoleconfig;
        server = applicationserver;
        // The constructor builds its own panel and installs it as the content pane; getRootNode
        // and selectHost work on this panel.
        consolePanel = new ServiceConsolePanel(this);
        consolePanel.initPanel(serviceconsoleconfig, server);
        setContentPane(consolePanel);
    }
}
