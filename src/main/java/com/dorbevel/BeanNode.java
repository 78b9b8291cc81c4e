/*
 * A tree node for one bean descriptor, labelled with the descriptor's name. Its constructor builds
 * a fixed set of child nodes, each sharing the same tree listener and descriptor: environment
 * entries, resource references, security role mappings and references. Exposable beans also get
 * two methods nodes. Finally the node subscribes itself to the descriptor's changes.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;

public class BeanNode extends ContainerTreeNode implements PropertyChangeListener , BeanItem {

	/**
	 * The label is read from the descriptor on every call rather than cached.
	 */
	public String toString() {
		return descriptor.getName();
	}

	public BeanDescriptor getDescriptor() {
		return descriptor;
	}

	/**
	 * This base node ignores descriptor events; subclasses such as EntityBeanNode override this to
	 * reshape their children.
	 */
	public void propertyChange(PropertyChangeEvent event) {
	}


	public String getNodeType() {
		return "bean";
	}

	protected TreeModelListener treeListener;

	private BeanDescriptor descriptor;

	boolean modified;
	
	private boolean readOnly;

	public BeanNode(TreeModelListener tml, TreeNode parent, BeanDescriptor bd, boolean readOnly) {
		super(parent);

		this.treeListener = tml;
		this.descriptor = bd;
		this.readOnly = readOnly;

		// The insertion order fixes each child's index for getIndex and getChildAt, and subclass
		// children are appended after these.
		children.add(new EnvironmentEntryGroupNode(tml, this, bd));
		children.add(new ResourceReferenceGroupNode(tml, this, bd));
		children.add(new SecurityRoleMappingsNode(tml, this, bd));
		children.add(new EJBReferenceListNode(tml, this, bd, "References",readOnly));
		
		// Only descriptors that expose methods get the two MethodsNode children, created with the
		// flag true and then false.
		if (bd instanceof ExposableBeanDescriptor){
			children.add(new MethodsNode(this,(ExposableBeanDescriptor)bd,true));
	    	children.add(new MethodsNode(this,(ExposableBeanDescriptor)bd,false));
		}

		bd.addChangeListener(this);
	}



}
