/*
 * Tree node labelled "Listeners" whose popup menu has a single item, which adds a listener to the
 * web descriptor passed at construction. The parent goes to the superclass, and the descriptor is
 * kept for the action and for getDescriptor.
 */
package com.dorbevel;

import com.dorbevel.client.webappassembler.AddListenerAction;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

/**
 * Node over a web descriptor whose only menu action adds a listener. Its label matches that
 * action.
 */
public class ErrorPagesNode
extends LeafTreeNode implements MenuProvider {
  private HttpApplicationDescriptor descriptor;

  public String toString() { return "Listeners"; }

  public HttpApplicationDescriptor getDescriptor() { return descriptor; }

  public JPopupMenu createPopupMenu(Object[] arg0) {
    JPopupMenu popup = new JPopupMenu();

    // Each call creates a fresh menu and action bound to the stored descriptor.
    popup.add(ComponentUtils.createMenuItem(null, new AddListenerAction("Add Listener", descriptor)));
    return popup;
  }

  public ErrorPagesNode(TreeNode parentNode, HttpApplicationDescriptor descriptor) {
    super(parentNode);
    this.descriptor = descriptor;
  }
}
