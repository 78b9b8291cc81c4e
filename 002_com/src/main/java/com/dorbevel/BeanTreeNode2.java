/*
 * Tree node for one bean deployment, labelled in the tree by the bean's getName3 value and typed
 * as "bean". The constructor builds a fixed set of child nodes for environment entries, resource
 * references, role mappings and EJB references. When the bean is an EjbDescriptor, it also adds
 * two MethodsNode children, one built with the flag true and one with false. The node registers
 * itself as a property listener on the bean, but its propertyChange does nothing.
 */
package com.dorbevel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;

public class BeanTreeNode2 extends TreeNodeBase implements PropertyChangeListener, Typed {
	protected TreeModelListener treeModelListener;

	private BeanDeployment bean;

	boolean expanded;

	private boolean readOnly;

	public String toString() {
		return bean.getName3();
	}

	public BeanTreeNode2(TreeModelListener l, TreeNode parent, BeanDeployment bean, boolean readOnly) {
		super(parent);
		this.treeModelListener = l;

		this.bean = bean;
		this.readOnly = readOnly;
		
		children.add(new EnvironmentNode(l, this, bean));
		children.add(new ResourceReferencesNode(treeModelListener, this, bean));
		children.add(new RoleMappingsNode(treeModelListener, this, bean));
		children.add(new EjbReferencesNode(l, this, bean, "References", readOnly));
		if (bean instanceof EjbDescriptor)
		{
			children.add(new MethodsNode(this, (EjbDescriptor) bean, true));
			children.add(new MethodsNode(this, (EjbDescriptor) bean, false));
		}
		bean.addPropertyListener(this);
	}

	/**
	 * This method gets called when a bound property is changed.
	 * @param evt A PropertyChangeEvent object describing the event source 
	 *          and the property that has changed.
	 */

	public void propertyChange(PropertyChangeEvent evt) {

	}

	public String getType()
	{
		return "bean";
	}
	
	public BeanDeployment getBean() {
		return bean;
	}
}
