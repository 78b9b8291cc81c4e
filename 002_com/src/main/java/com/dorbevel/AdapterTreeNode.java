/*
 * Presents a connector descriptor's resource adapters as the children of one Swing tree node, with
 * one child node per resource adapter config. Child nodes are built lazily on first request and
 * cached by config object. The node registers itself as a property listener on the descriptor; on
 * any change it drops the cache and reports a structure change to the tree model listener so the
 * tree asks for children again. It also supplies a popup menu whose one item adds a resource
 * adapter to the same descriptor.
 */
package com.dorbevel;

import com.dorbevel.client.connectorassembler.AddResourceAdapterAction;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class AdapterTreeNode implements TreeNode, PropertyChangeListener, PopupMenuProvider {
  protected ArchiveNode parent;
  protected ConnectorDescriptor adapters;

  /**
   * Maps each ResourceAdapterConfig to its node, so repeated getChildAt calls return the same node
   * object for the same config.
   */
  protected Map childNodes = new HashMap();

  protected TreeModelListener listener;

  public JPopupMenu createPopupMenu(Object[] objects) {
    JPopupMenu menu = new JPopupMenu();
    JMenuItem refItem = new JMenuItem("Add Resource Adapter");
    refItem.addActionListener(new AddResourceAdapterAction("Add Resource Adapter", adapters));
    menu.add(refItem);
    return menu;
  }

  public String toString() {
    return "Adapters";
  }

  public TreeNode getChildAt(int i) {
    try {
      ResourceAdapterConfig config = (ResourceAdapterConfig)adapters.getResourceAdapters().get(i);

      ResourceAdapterNode node = (ResourceAdapterNode)childNodes.get(config);
      if (node != null)
        return node;

      node = new ResourceAdapterNode(listener, this, config);
      childNodes.put(config, node);
      return node;
    } catch (Throwable ex) {
      AppFrame.logError(ex);
    }
    return null;
  }

  public TreeNode getParent() {
    return parent;
  }

  public AdapterTreeNode(TreeModelListener listener, ArchiveNode parent, ConnectorDescriptor config) {
    this.listener = listener;
    this.parent = parent;
    this.adapters = config;

    adapters.addPropertyListener(this);
  }

  public ConnectorDescriptor getAdapters() {
    return adapters;
  }

  public void propertyChange(PropertyChangeEvent evt) {
    try {
      // A fresh map discards every cached node, so nodes for removed configs are not reused after
      // the change.
      this.childNodes = new HashMap();
      // The event carries this node and a null path.
      if (listener!=null)
        listener.treeStructureChanged(new TreeModelEvent(this, (TreePath)null));
    } catch (Throwable ex) {
      AppFrame.logError(ex);
    }
  }

  public int getChildCount() {
    return adapters.getResourceAdapters().size();
  }

  public boolean getAllowsChildren() {
    return true;
  }

  public boolean isLeaf() {
    return false;
  }

  public Enumeration children() {
    List nodes = new ArrayList();
    for (int i = 0; i < getChildCount(); i++)
      nodes.add(getChildAt(i));
    return Collections.enumeration(nodes);
  }

  public int getIndex(TreeNode treeNode) {
    // Only ResourceAdapterNode children are looked up; any other node, or a config no longer in
    // the list, gives -1.
    if (treeNode instanceof ResourceAdapterNode)
      return adapters.getResourceAdapters().indexOf(((ResourceAdapterNode)treeNode).getResourceAdapter());

    return -1;
  }
}
