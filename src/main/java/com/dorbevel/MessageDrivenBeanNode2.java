package com.dorbevel;

import com.dorbevel.server.ejb.deployment.MessageDrivenBeanDescriptor;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;

/**
 * A bean tree node for a message-driven bean; it adds no children of its own and keeps the
 * descriptor typed as MessageDrivenBeanDescriptor.
 */
public class MessageDrivenBeanNode2 extends BeanNode {

	public MessageDrivenBeanNode2(TreeModelListener tml, TreeNode parent, MessageDrivenBeanDescriptor bd, boolean readOnly) {
		super(tml, parent, bd, readOnly);
		this.descriptor = bd;
	}

	protected MessageDrivenBeanDescriptor descriptor;

}
