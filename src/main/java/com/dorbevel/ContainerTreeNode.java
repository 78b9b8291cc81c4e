/*
 * A Swing TreeNode whose children sit in a list, with every TreeNode query going through
 * getChildList. A subclass can therefore change where children come from by overriding that
 * method, createChildList, or the query methods themselves. The node never reports itself as a
 * leaf and always allows children, even when the list is empty.
 */
package com.dorbevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.TreeNode;

public class ContainerTreeNode implements TreeNode {
	// TreeNode -----------------------------------------------------------------

	public int getChildCount() {
		return this.getChildList().size();
	}

	public TreeNode getParent() {
		return parent;
	}

	public int getIndex(TreeNode node) {
		return getChildList().indexOf(node);
	}

	public boolean getAllowsChildren() {
		return true;
	}

	public boolean isLeaf() {
		return false;
	}

	public Enumeration children() {
		return Collections.enumeration(getChildList());
	}

	public TreeNode getChildAt(int idx) {
		return (TreeNode) getChildList().get(idx);
	}

	// Child List Handling --------------------------------------------------------

	protected void createChildList() {
		children = new ArrayList();
	}

	protected List getChildList() {
		// Recreates the list lazily if the public field was set to null, so queries never see
		// null.
		if (children == null)
			createChildList();
		return children;
	}

	// -----------------------------------------------------------------------------

	private final void resetChildren() {
		children = new ArrayList();
	}

	// -----------------------------------------------------------------------------

	public ContainerTreeNode(TreeNode parent) {
		// The list exists before any subclass constructor runs, which lets subclasses add to
		// children directly.
		this.resetChildren();
		this.parent = parent;
	}

	// -----------------------------------------------------------------------------

	protected TreeNode parent;
	public List children;

}
