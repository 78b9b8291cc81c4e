/*
 * Leaf tree node labelled "Mime mappings" for a web application; its popup menu holds a single Add
 * Mime-Mapping action bound to the node's application descriptor.
 */
package com.dorbevel;

import com.dorbevel.client.webappassembler.AddMimeMappingAction;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

public class MimeMappingsNode extends LeafTreeNode
  implements MenuProvider
{
  /**
   * Passed to the add action so new mappings go into this application's descriptor.
   */
  private HttpApplicationDescriptor descriptor;

  public String toString()
  {
    return "Mime mappings";
  }

  public HttpApplicationDescriptor getDescriptor() {
    return this.descriptor;
  }

  public JPopupMenu createPopupMenu(Object[] selection) {
    // A new menu is built on each request.
    JPopupMenu menu = new JPopupMenu();

    menu.add(ComponentUtils.createMenuItem(null, new AddMimeMappingAction("Add Mime-Mapping", this.descriptor)));

    return menu;
  }

  public MimeMappingsNode(TreeNode parent, HttpApplicationDescriptor descriptor)
  {
    super(parent);
    this.descriptor = descriptor;
  }
}
