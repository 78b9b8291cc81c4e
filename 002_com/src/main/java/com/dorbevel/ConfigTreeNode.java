package com.dorbevel;

import java.lang.reflect.Method;

import javax.swing.tree.TreeNode;

/**
 * Leaf tree node representing a method.
 *
 */
public class ConfigTreeNode
	extends TreeNodeAdapter
{
	private Method  method;
	private BeanDeployment owner;
	private boolean readOnly;
	private boolean selected;

	/**
	 * Get a string representation of this node
	 *
	 * @return Returns the method's signature
	 */
	public String toString()
	{
		// This is the tree label; the method must be non-null.
		return methodSignature(method);
	}

	/**
	 * Constructor that provides the method-object.
	 *
	 */
	public ConfigTreeNode(TreeNode parent, Method meth, BeanDeployment owner, boolean readOnly)
	{
		super(parent);

		this.method = meth;
		this.owner  = owner;
		this.readOnly = readOnly;
	}

	/**
	 * Returns the name followed by the parameter types, as TypeHelper writes them, in parentheses.
	 * There is no return type, so overloads differ only in their parameters.
	 */
	public static String methodSignature(Method method)
	{
		final StringBuffer buf = new StringBuffer();

		buf.append(method.getName());

		buf.append("(");
		TypeHelper.appendClassNames(buf, method.getParameterTypes());
		buf.append(")");

		return buf.toString();
	}

	public Method getMethod()
	{
		return this.method;
	}

	/**
	 * There are no children at this level.
	 *
	 * @return Returns false always.
	 */
	public boolean getAllowsChildren()
	{
		return false;
	}

	/**
	 * There are no children at this level.
	 *
	 * @return Returns true always.
	 */
	public boolean isLeaf()
	{
		return true;
	}

	public boolean isReadOnly()
	{
		return this.readOnly;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public BeanDeployment getOwner()
	{
		return owner;
	}
}
