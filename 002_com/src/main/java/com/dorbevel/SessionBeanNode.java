/*
 * Tree node for a session bean, handing its parent node and SessionBeanAdministrator unchanged to
 * BeanTreeNode.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.administration.SessionBeanAdministrator;

import javax.swing.tree.TreeNode;

public class SessionBeanNode extends BeanTreeNode {
  public SessionBeanNode(TreeNode parent, SessionBeanAdministrator a) {
    super(parent, a);
  }
}
