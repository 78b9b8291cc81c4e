/*
 * Leaf tree node labelled "Sessions" that carries the interactor for a web application, so code
 * handling the node can reach it through getInteractor.
 */
package com.dorbevel;

import com.dorbevel.gui.server.http.HttpApplicationInteractor;

import javax.swing.tree.TreeNode;

/**
 * Tree node for the sessions of a web application.
 */
public class SessionsNode extends LeafTreeNode {

  public String toString() {
    return "Sessions";
  }

  public HttpApplicationInteractor getInteractor() {
    return interactor;
  }

  public SessionsNode( TreeNode node, HttpApplicationInteractor interactor ) {
    super( node );
    this.interactor = interactor;
  }

  protected HttpApplicationInteractor interactor;
}
