/*
 * Leaf tree node labelled "Welcome Files" for a web application; its popup menu holds a single Add
 * Welcome-File action bound to the application descriptor.
 */
package com.dorbevel;

import com.dorbevel.client.webappassembler.AddWelcomeFileAction;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

public class WelcomeFilesNode extends LeafTreeNode implements MenuProvider
{
  /**
   * Passed to the add action so new welcome files go into this application's descriptor.
   */
  private HttpApplicationDescriptor descriptor;

  public String toString()
  {
    return "Welcome Files";
  }

  public HttpApplicationDescriptor getDescriptor() {
    return this.descriptor;
  }

  public JPopupMenu createPopupMenu(Object[] selection) {
    // A new menu is built on each request.
    JPopupMenu menu = new JPopupMenu();

    menu.add(ComponentUtils.createMenuItem(null, new AddWelcomeFileAction("Add Welcome-File", this.descriptor)));

    return menu;
  }

  public WelcomeFilesNode(TreeNode parent, HttpApplicationDescriptor descriptor)
  {
    super(parent);
    this.descriptor = descriptor;
  }
}
