/*
 * Tree node for a message-driven bean administrator that labels and types itself exactly like any
 * other bean node.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.administration.MessageDrivenBeanAdministrator;

import javax.swing.tree.TreeNode;

public class DefaultBeanTreeNode extends BeanTreeNode {
    public DefaultBeanTreeNode(
        TreeNode treeNode, MessageDrivenBeanAdministrator administration) {
        super(treeNode, administration);
    }
}
