/*
 * Tree node for one resource adapter, shown as a leaf labelled by the adapter's name. Its popup
 * offers Remove, which disposes the node by asking the parent AdapterTreeNode's archive to remove
 * the adapter under that same name. The node registers for the adapter's property changes, but its
 * handler takes no action on them.
 */
package com.dorbevel;

import com.dorbevel.gui.RemoveAction;
import com.dorbevel.server.connector.deployment.ResourceAdapter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;

public class ResourceAdapterNode extends ContainerTreeNode
  implements PropertyChangeListener, MenuProvider, Disposable
{
  protected TreeModelListener listener;
  private ResourceAdapter adapter;

  public String toString()
  {
    return this.adapter.getName6();
  }

  public ResourceAdapter getResourceAdapter() {
    return this.adapter;
  }

  public void propertyChange(PropertyChangeEvent e)
  {
  }

  /**
   * Reported as a leaf with no children, even though it extends the container node, so the tree
   * draws no expand handle.
   */
  public boolean isLeaf()
  {
    return true;
  }

  public boolean getAllowsChildren()
  {
    return false;
  }

  public JPopupMenu createPopupMenu(Object[] selectedNodes) {
    JPopupMenu m = new JPopupMenu("Resource Adapter");

    m.add(new RemoveAction("Remove", this));

    return m;
  }

  /**
   * The adapter is identified by the same name this node shows as its label, and the parent must
   * be an AdapterTreeNode.
   */
  public void dispose() {
    ((AdapterTreeNode)getParent()).getArchive().removeResourceAdapter(this.adapter.getName6());
  }

  public ResourceAdapterNode(TreeModelListener listener, TreeNode parent, ResourceAdapter adapter)
  {
    super(parent);

    this.listener = listener;
    this.adapter = adapter;

    adapter.addChangeListener(this);
  }
}
