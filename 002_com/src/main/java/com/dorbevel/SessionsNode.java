/*
 * Leaf tree node shown as "Sessions" under an HTTP application binding, keeping that application's
 * interactor for whoever handles the node.
 */
package com.dorbevel;

import com.dorbevel.gui.server.http.HttpApplicationInteractor;

import javax.swing.tree.TreeNode;

public class SessionsNode extends LeafTreeNode
{
  protected HttpApplicationInteractor interactor;

  public String toString ()
  {
    return "Sessions";
  }

  public SessionsNode (TreeNode parent, HttpApplicationInteractor interactor)
  {
    super (parent);
    this.interactor = interactor;
  }

  public HttpApplicationInteractor getInteractor ()
  {
    return interactor;
  }
}
