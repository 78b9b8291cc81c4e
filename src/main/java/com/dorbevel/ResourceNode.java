/*
 * Leaf node shown as "Users" that keeps a UserInteractor, so code handling the selected node can
 * reach user operations.
 */
package com.dorbevel;

import com.dorbevel.gui.server.user.UserInteractor;

import javax.swing.tree.TreeNode;

/**
 * Tree node for the users.
 */
public class ResourceNode extends LeafTreeNode
{
  private UserInteractor interactor;

  public String toString()
  { return "Users";
  }

  public UserInteractor getInteractor()
  { return interactor;
  }

  public ResourceNode(TreeNode parent, UserInteractor interactor)
  { super(parent);
    this.interactor=interactor;
  }
}
