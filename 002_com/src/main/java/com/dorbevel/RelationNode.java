/*
 * Leaf tree node for one EjbRelation, labelled by its display name, then its description, and
 * otherwise "Relation". Its popup menu offers a RemoveAction on this node. reset removes the
 * relation from the EJB held by the parent, so the node must sit under a RelationsNode.
 */
package com.dorbevel;

import com.dorbevel.gui.RemoveAction;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

public class RelationNode extends LeafTreeNode implements PopupMenuProvider, Refreshable2 {
  private EjbRelation relation;

  public JPopupMenu createPopupMenu(Object[] sel) {
    JPopupMenu menu = new JPopupMenu();
    menu.add(UiUtil.createMenuItem(DetailTreePanel.iconSet.getIcon("remove"),
                                   new RemoveAction("Remove", this)));
    return menu;
  }

  public EjbRelation getRelation() {
    return relation;
  }

  public String toString() {
    String x = relation.getDisplayName2();
    if (x == null)
      x = relation.getDescription();

    // An empty display name is not null, so it skips the description and gives "Relation".
    if (x == null  ||  x.equals(""))
      return "Relation";

    return x;
  }

  public RelationNode(TreeNode parent, EjbRelation rel) {
    super(parent);
    this.relation = rel;
  }

  public void reset() {
    // A detached node fails here with an explicit message instead of inside the cast below.
    if (getParent() == null)
      throw new NullPointerException("parent was null");

    ((RelationsNode) getParent()).getEjb().removeRelation(relation);
  }
}
