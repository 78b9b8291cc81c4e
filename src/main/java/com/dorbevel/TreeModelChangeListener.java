/*
 * Each of the four callbacks does the same work. Once a DefaultTreeModel is set, it reports the
 * event source's subtree as restructured, and it then tells the tree to refresh and lay itself out
 * again.
 */
package com.dorbevel;

import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * Listen for changes to the Tree model, and show as structure changes
 */
public class TreeModelChangeListener implements TreeModelListener
{
  public void treeNodesChanged(TreeModelEvent e)
  {
    // The event source is cast to TreeNode, so events must come from a node or the cast throws.
    if (treeModel != null)
      treeModel.nodeStructureChanged((TreeNode) e.getSource());
    tree.treeDidChange();
    tree.revalidate();
  }

  public void treeNodesRemoved(TreeModelEvent e)
  {
    if (treeModel != null)
      treeModel.nodeStructureChanged((TreeNode) e.getSource());
    tree.treeDidChange();
    tree.revalidate();
  }

  public void treeStructureChanged(TreeModelEvent e)
  {
    if (treeModel != null)
      treeModel.nodeStructureChanged((TreeNode) e.getSource());
    tree.treeDidChange();
    tree.revalidate();
  }

  private JTree tree;
  private DefaultTreeModel treeModel;

  public TreeModelChangeListener(JTree tree)
  {
    this.tree = tree;
  }

  public void treeNodesInserted(TreeModelEvent e)
  {
    if (treeModel != null)
      treeModel.nodeStructureChanged((TreeNode) e.getSource());
    tree.treeDidChange();
    tree.revalidate();
  }

  /**
   * Optional and may be set at any time; until it is set, events only refresh the tree.
   */
  public void setTreeModel(DefaultTreeModel treeModel)
  {
    this.treeModel = treeModel;
  }
}
