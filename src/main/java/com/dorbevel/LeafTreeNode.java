/*
 * A TreeNode that never has children: every child query reports none, and the parent is fixed at
 * construction.
 */
package com.dorbevel;

import java.util.Collections;
import java.util.Enumeration;

import javax.swing.tree.TreeNode;

public class LeafTreeNode implements TreeNode
{
  private TreeNode parent;

  // getChildAt

  public TreeNode getChildAt(int index)
  {
    return null;
  }

  // getParent

  public TreeNode getParent()
  {
    // Null when the node was built with the protected no-argument constructor.
    return parent;
  }

  // constructor

  protected LeafTreeNode()
  {
  }

  public LeafTreeNode(TreeNode parent)
  {
    this.parent= parent;
  }

  // getChildCount

  public int getChildCount()
  {
    return 0;
  }

  // getAllowsChildren

  public boolean getAllowsChildren()
  {
    return false;
  }

  // children

  public Enumeration children()
  {
    return Collections.enumeration(Collections.EMPTY_LIST);
  }

  // getIndex

  public int getIndex(TreeNode node)
  {
    // Returns -1 for any node, since no node is ever a child here.
    return -1;
  }

  // isLeaf

  public boolean isLeaf()
  {
    return true;
  }
}
