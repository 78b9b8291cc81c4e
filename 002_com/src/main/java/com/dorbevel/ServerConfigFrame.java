/*
 * Document frame that shows the hosts of a ServiceConsoleConfig in an AdminPanel tree and stores
 * the config after each host is added or removed and on close, ignoring IOException. The
 * constructor builds treePanel, which selectHost, getEditor and setRootVisible2 work on.
 * createContentPane builds a separate panel attached to the same config and server and applies
 * rootVisible to it.
 */
package com.dorbevel;

import com.dorbevel.gui.server.HostTreeNode;
import com.dorbevel.gui.server.ServiceConsole;
import com.dorbevel.server.ApplicationServer;

import java.io.File;
import java.io.IOException;

import javax.naming.Context;
import javax.swing.JComponent;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ServerConfigFrame extends DocumentFrame
{
  public void init()
  {
  }
  
  public void saveContent()
  {
  }
  
  /**
   * Stores the config before the superclass decides whether to close; a failed store is ignored
   * and does not block closing.
   */
  public boolean confirmClose()
  {
    try
    {
      this.config.store();
    }
    catch (IOException e)
    {
    }
    return super.confirmClose();
  }
  
  /**
   * Looks only at direct children of the root and selects the first HostTreeNode whose connection
   * equals the argument. If none matches, the selection stays unchanged.
   */
  public void selectHost(ServerConnection connection)
  {
    TreeNode root = this.treePanel.getRootNode();
    for (int i = 0; i < root.getChildCount(); i++)
    {
      if ((root.getChildAt(i) instanceof HostTreeNode) && (((HostTreeNode) root.getChildAt(i)).getConnection().equals(connection)))
      {
        this.treePanel.getTree().setSelectionPath(new TreePath(new Object[] { root, root.getChildAt(i) }));
        return;
      }
    }
  }
  
  public ServerConfigFrame(ServiceConsole console, String title, ApplicationServer server, ServiceConsoleConfig config)
  {
    super(console, title);
    this.config = config;
    this.server = server;
    this.treePanel = new AdminPanel(this);
    this.treePanel.attachHost(config, server);
    setContentPane(this.treePanel);
  }
  
  public JComponent createContentPane()
  {
    AdminPanel panel = new AdminPanel(this);
    panel.attachHost(this.config, this.server);
    if (!this.rootVisible) panel.getTree().setRootVisible(false);
    // When nothing below the root is selected, the root's first child is selected, so the root
    // must have at least one child.
    if ((panel.getTree().getSelectionPath() == null) || (panel.getTree().getSelectionPath().getPath().length <= 1))
      panel.getTree().setSelectionPath(new TreePath(new Object[] { panel.getRootNode(), panel.getRootNode().getChildAt(0) }));
    return panel;
  }
  
  public HostsNode getEditor()
  {
    return this.treePanel.rootNode;
  }
  
  public void onContextChanged(Context context)
  {
  }
  
  public ServiceConsoleConfig getConfig()
  {
    return this.config;
  }
  
  /**
   * Saves the flag for later content panes and applies it to the current tree. A selection of only
   * the root, or no selection, is moved to the root's first child.
   */
  public void setRootVisible2(boolean visible)
  {
    this.rootVisible = visible;
    this.treePanel.getTree().setRootVisible(visible);
    if ((this.treePanel.getTree().getSelectionPath() == null) || (this.treePanel.getTree().getSelectionPath().getPath().length <= 1))
      this.treePanel.getTree().setSelectionPath(new TreePath(new Object[] { this.treePanel.getRootNode(), this.treePanel.getRootNode().getChildAt(0) }));
  }
  
  /**
   * The change is stored at once, but an IOException is swallowed, so the change may then exist
   * only in memory.
   */
  public void addHost(ServerConnection connection)
  {
    this.config.addServer(connection);
    try
    {
      this.config.store();
    }
    catch (IOException e)
    {
    }
  }
  
  public void exportTo(File file)
  {
  }
  
  public void openFile(String path)
  {
  }
  
  public void removeHost(ServerConnection connection)
  {
    this.config.removeServer(connection);
    try
    {
      this.config.store();
    }
    catch (IOException e)
    {
    }
  }
  
  public ServiceConsoleConfig config;
  protected AdminPanel treePanel;
  protected ApplicationServer server;
  /**
   * Read by createContentPane; starts as true.
   */
  protected boolean rootVisible = true;
}
