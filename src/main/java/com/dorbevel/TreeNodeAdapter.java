/*
 * Base tree node that reports no children, returns the parent given to its constructor, supplies
 * no popup menu and ignores all mouse events; a subclass can override any of these.
 */
package com.dorbevel;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.Enumeration;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

public class TreeNodeAdapter implements MenuProvider, TreeNode, MouseListener
{
  protected TreeNode parentNode;
  
  /**
   * Leaves parentNode null, so getParent returns null.
   */
  protected TreeNodeAdapter()
  {
  }

  public TreeNodeAdapter(TreeNode parent)
  {
    this.parentNode = parent;
  }

  public Enumeration children()
  {
    return Collections.enumeration(Collections.EMPTY_LIST);
  }

  public boolean getAllowsChildren()
  {
    return true;
  }

  public TreeNode getChildAt(int p)
  {
    return null;
  }

  public int getChildCount()
  {
    return 0;
  }

  public int getIndex(TreeNode p)
  {
    return -1;
  }

  public boolean isLeaf()
  {
    // Reports false even though getChildCount is 0, so the node is not treated as a leaf.
    return false;
  }

  public JPopupMenu createPopupMenu(Object[] path)
  {
    // Null means this node offers no popup menu.
    return null;
  }

  public void mouseClicked(MouseEvent e)
  {
  }

  public void mouseEntered(MouseEvent e)
  {
  }

  public void mouseExited(MouseEvent e)
  {
  }

  public void mousePressed(MouseEvent e)
  {
  }

  public void mouseReleased(MouseEvent e)
  {
  }

  public TreeNode getParent()
  {
    return this.parentNode;
  }
}
