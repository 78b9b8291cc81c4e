/*
 * Tree node for an entity bean, handing its parent node and EntityBeanAdministrator unchanged to
 * BeanTreeNode.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.administration.EntityBeanAdministrator;

import javax.swing.tree.TreeNode;

public class EntityBeanNode extends BeanTreeNode {
  public EntityBeanNode(TreeNode parent, EntityBeanAdministrator a) {
    super(parent, a);
  }
}
