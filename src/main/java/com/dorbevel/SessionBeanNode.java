package com.dorbevel;

import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;

/**
 * A bean tree node for a session bean; it adds no children of its own and keeps the descriptor
 * typed as SessionBeanDescriptor.
 */
public class SessionBeanNode extends BeanNode {

	public SessionBeanNode(TreeModelListener tml, TreeNode parent, SessionBeanDescriptor descriptor, boolean readOnly) {
		super(tml, parent, descriptor,readOnly);
		this.descriptor = descriptor;
	}

	protected SessionBeanDescriptor descriptor;

}
