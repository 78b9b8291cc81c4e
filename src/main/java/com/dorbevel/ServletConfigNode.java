/*
 * A leaf tree node for one servlet descriptor, labelled by the servlet's name. Its popup is a
 * WebComponentPopupMenu built from this descriptor and the parent's application descriptor, so the
 * node's parent must be a ServletGroupNode.
 */
package com.dorbevel;

import com.dorbevel.client.webappassembler.WebComponentPopupMenu;
import com.dorbevel.server.http.deployment.ServletDescriptor;

import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;

public class ServletConfigNode
extends LeafTreeNode implements MenuProvider, BeanItem {
  private TreeModelListener treeModelListener;
  private ServletDescriptor descriptor;

  public String toString() {
    return descriptor.getName();
  }

  public ServletDescriptor getServletDescriptor() {
    return descriptor;
  }

  public JPopupMenu createPopupMenu(Object[] selectedNodes) {
    // The cast throws ClassCastException when the parent is any other node type.
    return new WebComponentPopupMenu(descriptor,
                                     ((ServletGroupNode) getParent()).getDescriptor());
  }

  public String getNodeType() { return "servlet"; }

  public ServletConfigNode(TreeModelListener treeModelListener, TreeNode parentNode, ServletDescriptor descriptor) {
    super(parentNode);
    this.treeModelListener = treeModelListener;
    this.descriptor = descriptor;
  }
}
