/*
 * Tree node for one host that connects lazily: the first child count or child lookup obtains the
 * host's interactor and builds the children. Children are an applications node, the global
 * application node, then HTTP, RMI and JMS server nodes only for servers the interactor reports. A
 * failed connect latches connectFailed, leaving the node childless with a reconnect-and-remove
 * menu until reconnect succeeds.
 */
package com.dorbevel.gui.server;

import com.dorbevel.ApplicationsTreeNode;
import com.dorbevel.TreeNodeAdapter;
import com.dorbevel.LeafTreeNode;
import com.dorbevel.BeanItem;
import com.dorbevel.ComponentUtils;
import com.dorbevel.Disposable;
import com.dorbevel.HttpServerNode;
import com.dorbevel.JmsServerNode;
import com.dorbevel.MenuProvider;
import com.dorbevel.RmiServerNode;
import com.dorbevel.TickListener;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.gui.RemoveAction;
import com.dorbevel.gui.server.http.HttpServerInteractor;
import com.dorbevel.gui.server.jms.JMSServerInteractor;
import com.dorbevel.gui.server.rmi.RMIServerInteractor;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class HostTreeNode extends TreeNodeAdapter
  implements MenuProvider, Disposable, TickListener, BeanItem
{
  protected ApplicationServerInteractor interactor;
  protected Host host;
  protected TreeNode[] children;
  protected ServiceConsoleDocumentFrame frame;
  protected TreeModelListener listener;
  /**
   * Once set, getChildCount reports 0 and getChildAt returns a placeholder leaf without trying to
   * connect.
   */
  protected boolean connectFailed;

  /**
   * Reached from Host.handleError via resetNode; marks the node failed and drops interactor and
   * children so nothing stale is shown.
   */
  public void reset()
  {
    this.connectFailed = true;
    this.interactor = null;
    this.children = null;
    if (this.listener != null)
      this.listener.treeStructureChanged(new TreeModelEvent(this, (TreePath)null));
  }

  /**
   * Clears only the interactor, so the next child query reconnects and rebuilds the children,
   * while connectFailed is left untouched.
   */
  public void tick()
  {
    this.interactor = null;
    if (this.listener != null)
      this.listener.treeStructureChanged(new TreeModelEvent(this, (TreePath)null));
  }

  /**
   * Removes the host from the frame and signals a structure change on the parent, since this node
   * itself is going away.
   */
  public void dispose()
  {
    this.frame.removeHost(this.host);
    if (this.listener != null)
      this.listener.treeStructureChanged(new TreeModelEvent(getParent(), (TreePath)null));
  }

  public String toString()
  {
    return this.host.getUrl();
  }

  /**
   * Returns early when already connected, and leaves children as they were when the host hands
   * back no interactor. If building children fails remotely, the interactor is cleared again so
   * the next call retries.
   */
  protected void connect() throws RemoteException {
    if (this.interactor != null) {
      return;
    }
    this.interactor = this.host.getInteractor();
    if (this.interactor == null) {
      return;
    }
    try {
      List nodes = new ArrayList();
      nodes.add(new ApplicationsTreeNode(this.listener, this, this.host, this.interactor));

      nodes.add(new ApplicationTreeNode(this.listener, this, this.host, this.interactor, this.interactor.getDefaultApplicationName(), "Global Application"));

      HttpServerInteractor httpInteractor = this.interactor.getHttpServer();
      JMSServerInteractor jmsInteractor = this.interactor.getJmsServer();
      RMIServerInteractor rmiInteractor = this.interactor.getRmiServer();

      if (httpInteractor != null) {
        nodes.add(new HttpServerNode(this.listener, this, this.host, this.interactor.getHttpServer()));
      }

      if (rmiInteractor != null) {
        nodes.add(new RmiServerNode(this.listener, this, this.host, this.interactor.getRmiServer()));
      }

      if (jmsInteractor != null) {
        nodes.add(new JmsServerNode(this.listener, this, this.host, jmsInteractor));
      }

      // Children keep the order they were added, which is the index order getChildAt uses.
      this.children = ((TreeNode[])nodes.toArray(new TreeNode[nodes.size()]));
    }
    catch (RemoteException e) {
      this.interactor = null;
      throw e;
    }
  }

  /**
   * A failed connect goes to the host's error handler and is latched, so later calls return 0
   * without retrying.
   */
  public int getChildCount()
  {
    if (this.connectFailed) {
      return 0;
    }
    try
    {
      connect();
    }
    catch (RemoteException e) {
      this.host.handleError(e, this);
      this.connectFailed = true;
      return 0;
    }
    return this.children == null ? 0 : this.children.length;
  }

  /**
   * Mirrors getChildCount; on failure it returns a leaf placeholder instead of a child.
   */
  public TreeNode getChildAt(int childIndex)
  {
    if (this.connectFailed) {
      return new LeafTreeNode(this);
    }
    try
    {
      connect();
    }
    catch (RemoteException e) {
      this.host.handleError(e, this);
      this.connectFailed = true;
      return new LeafTreeNode(this);
    }
    return this.children[childIndex];
  }

  /**
   * The menu is titled with the host URL; a failed host offers only Reconnect and Remove, a
   * connected one Configure, Shutdown, Restart, Install application and Remove.
   */
  public JPopupMenu createPopupMenu(Object[] selectedNodes)
  {
    JPopupMenu pop = new JPopupMenu(this.host.getUrl());
    if (this.connectFailed) {
      pop.add(ComponentUtils.createMenuItem("Reconnect", AssemblerPanel.iconRenderer.getPropertyIcon("redo"), new ReconnectHostAction(this, "Reconnect")));

      pop.add(ComponentUtils.createMenuItem(AssemblerPanel.iconRenderer.getPropertyIcon("remove"), new RemoveAction(ServiceConsole.strings.getString("remove"), this)));
    }
    else
    {
      pop.add(ComponentUtils.createMenuItem("Configure", AssemblerPanel.iconRenderer.getPropertyIcon("preferences"), new ConfigureHostAction(this, "Configure")));

      pop.add(ComponentUtils.createMenuItem("Shutdown", AssemblerPanel.iconRenderer.getPropertyIcon("stop"), new ShutdownHostAction(this, "Shutdown")));

      pop.add(ComponentUtils.createMenuItem("Restart", AssemblerPanel.iconRenderer.getPropertyIcon("refresh"), new RestartHostAction(this, "Restart")));

      pop.add(ComponentUtils.createMenuItem("Install application", AssemblerPanel.iconRenderer.getPropertyIcon("deployApplication"), new InstallApplicationAction(this, "Install application")));

      pop.add(ComponentUtils.createMenuItem(AssemblerPanel.iconRenderer.getPropertyIcon("remove"), new RemoveAction(ServiceConsole.strings.getString("remove"), this)));
    }

    return pop;
  }

  public ApplicationServerInteractor getInteractor()
    throws RemoteException
  {
    if (this.interactor == null)
      connect();
    return this.interactor;
  }

  public Host getHost()
  {
    return this.host;
  }

  /**
   * connectFailed is cleared only after a successful connect; within five seconds of an earlier
   * failure Host.connect refuses and handleError stays silent, so the node just stays failed.
   */
  public void reconnect() {
    try {
      connect();
    }
    catch (RemoteException e) {
      this.host.handleError(e, this);
      this.connectFailed = true;
      return;
    }
    this.connectFailed = false;
    if (this.listener != null)
      this.listener.treeStructureChanged(new TreeModelEvent(this, (TreePath)null));
  }

  /**
   * Walks up from any node to its enclosing HostTreeNode and resets it; a node with no such
   * ancestor is ignored.
   */
  public static void resetNode(TreeNode node)
  {
    HostTreeNode htn = (HostTreeNode)ComponentUtils.findAncestor(node, HostTreeNode.class);

    if (htn != null)
      htn.reset();
  }

  public String getNodeType()
  {
    return "host";
  }

  /**
   * A null listener is rejected, as every change notification goes through it.
   */
  public HostTreeNode(TreeModelListener listener, TreeNode parentNode, ServiceConsoleDocumentFrame frame, Host host)
  {
    super(parentNode);
    this.listener = listener;
    this.host = host;
    this.frame = frame;

    if (this.listener == null)
      throw new NullPointerException("listener was null");
  }
}
