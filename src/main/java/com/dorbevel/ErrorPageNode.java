/*
 * Tree node that offers a popup menu with a single item, which adds an error page to the web
 * descriptor given at construction. The parent goes to the superclass, and the descriptor is kept
 * for the action and for getDescriptor.
 */
package com.dorbevel;

import com.dorbevel.client.webappassembler.AddErrorPageAction;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

/**
 * Holds the error pages of a web descriptor and offers a menu to add one.
 */
public class ErrorPageNode extends com.dorbevel.LeafTreeNode
implements MenuProvider {
  private HttpApplicationDescriptor descriptor;

  public String toString() { return "Error pages"; }

  public HttpApplicationDescriptor getDescriptor() {
    return descriptor;
  }

  public JPopupMenu createPopupMenu(Object[] arg0) {
    JPopupMenu popup = new JPopupMenu();

    // A new menu and action are built on every call, both bound to the stored descriptor.
    popup.add(ComponentUtils.createMenuItem(null, new AddErrorPageAction("Add Error-page", descriptor)));
    return popup;
  }

  public ErrorPageNode(TreeNode parentNode, HttpApplicationDescriptor descriptor) {
    super(parentNode);
    this.descriptor = descriptor;
  }
}
