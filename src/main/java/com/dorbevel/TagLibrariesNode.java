/*
 * Tree leaf for a web application's tag libraries, with a fixed label and a popup whose only item
 * adds a tag library to the descriptor.
 */
package com.dorbevel;

import com.dorbevel.client.webappassembler.AddTagLibraryAction;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

public class TagLibrariesNode extends LeafTreeNode
  implements MenuProvider
{
  private HttpApplicationDescriptor descriptor;

  public String toString()
  {
    return "Tag libraries";
  }

  public HttpApplicationDescriptor getDescriptor()
  {
    return this.descriptor;
  }

  public JPopupMenu createPopupMenu(Object[] nodes) {
    JPopupMenu m = new JPopupMenu();
    // The action gets the descriptor directly, so it needs no reference to this node.
    m.add(ComponentUtils.createMenuItem(null, new AddTagLibraryAction("Add Tag-Library", this.descriptor)));

    return m;
  }

  public TagLibrariesNode(TreeNode parent, HttpApplicationDescriptor descriptor)
  {
    super(parent);
    this.descriptor = descriptor;
  }
}
