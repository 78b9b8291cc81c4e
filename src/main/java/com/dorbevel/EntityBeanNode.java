/*
 * A bean tree node for an entity bean that shows a fields child only while the bean uses
 * container-managed persistence. The fields node is built once in the constructor. When the
 * descriptor reports a containerManagedPersistence change, that node is added to or removed from
 * the inherited child list. Listeners are then told that the structure under this node changed.
 */
package com.dorbevel;

import com.dorbevel.client.ejbmaker.EJBMaker;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;

import java.beans.PropertyChangeEvent;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class EntityBeanNode extends BeanNode {

	public void propertyChange(PropertyChangeEvent event) {
		// show the cmp fields node only for container managed persistence

		if (event.getPropertyName().equals("containerManagedPersistence")) {
			if (descriptor.isContainerPersistence()) {
				// The contains check keeps repeated events from adding the same node twice.
				if (!children.contains(cmpFieldsNode))
					children.add(cmpFieldsNode);
			} else
				children.remove(cmpFieldsNode);
			// Failures from the tree listener are logged instead of escaping into the descriptor's
			// change notification.
			try {
				if (treeListener != null)
					treeListener.treeStructureChanged(new TreeModelEvent(
							this, (TreePath) null));
			} catch (Throwable t) {
				EJBMaker.logError(t);
			}
		}
	}

	public EntityBeanNode(TreeModelListener tml, TreeNode parent, EntityBeanDescriptor descriptor, boolean readOnly) {
		super(tml, parent, descriptor,readOnly);
		this.descriptor = descriptor;

		// Built even without container persistence so that a later switch can attach this same
		// node.
		cmpFieldsNode = new EntityFieldsNode(tml, this, descriptor,readOnly);
		if (descriptor.isContainerPersistence())
			children.add(cmpFieldsNode);
	}

	protected EntityBeanDescriptor descriptor;

	protected TreeNode cmpFieldsNode;

}
