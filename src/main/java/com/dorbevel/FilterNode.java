/*
 * Tree leaf for one FilterDescriptor, labelled by the filter's getName6 value. The constructor
 * keeps the listener and the filter. The popup menu pairs the filter with the descriptor of the
 * parent FiltersTreeNode, so the node must be placed under such a parent.
 */
package com.dorbevel;

import com.dorbevel.client.webappassembler.WebComponentPopupMenu;
import com.dorbevel.server.http.deployment.FilterDescriptor;

import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;

public class FilterNode extends LeafTreeNode
  implements MenuProvider
{
  private TreeModelListener listener;
  private FilterDescriptor filter;

  public String toString()
  {
    // Unlike other nodes, no fallback label is applied here.
    return filter.getName6();
  }

  public FilterDescriptor getFilter()
  {
    return this.filter;
  }

  public JPopupMenu createPopupMenu(Object[] nodes) {
    // The parent must be a FiltersTreeNode, because the menu needs the parent's descriptor. Any
    // other parent throws ClassCastException.
    return new WebComponentPopupMenu(this.filter, ((FiltersTreeNode)getParent()).getDescriptor());
  }

  public FilterNode(TreeModelListener listener, TreeNode parent, FilterDescriptor filter)
  {
    super(parent);

    this.listener = listener;
    this.filter = filter;
  }
}
