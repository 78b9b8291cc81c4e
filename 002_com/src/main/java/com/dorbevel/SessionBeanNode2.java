/*
 * Tree node that adds nothing to BeanTreeNode2 beyond keeping its descriptor, typed as
 * MessageDrivenDescriptor, in a field that subclasses can read.
 */
package com.dorbevel;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;

public class SessionBeanNode2 extends BeanTreeNode2 {
    protected MessageDrivenDescriptor bean;

    public SessionBeanNode2(TreeModelListener l, TreeNode parent, MessageDrivenDescriptor bean, boolean sal) {
        super(l, parent, bean, sal);
        this.bean = bean;
    }
}
