/*
 * Tree node that passes its listener, parent, session and flag to BeanTreeNode2 and also keeps the
 * session in the protected model field.
 */
package com.dorbevel;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;

public class TreeNodeAdapter2 extends BeanTreeNode2
{
  protected SessionDescriptor model;

  public TreeNodeAdapter2(TreeModelListener treeModelListener, TreeNode parent, SessionDescriptor session, boolean eventCapable)
  {
    super(treeModelListener, parent, session, eventCapable);

    this.model = session;
  }
}
