/*
 * Base TreeNode whose children live in a public list that subclasses fill directly. All child
 * access goes through getChildList, which recreates an empty list if children has been set to
 * null. Nodes always allow children and never report themselves as leaves, even when the list is
 * empty.
 */
package com.dorbevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.TreeNode;

public class TreeNodeBase implements TreeNode {

	protected TreeNode parent;
	public List children = new ArrayList();

	public TreeNode getChildAt(int index) {
		return (TreeNode) getChildList().get(index);
	}

	public TreeNode getParent() {
		return parent;
	}

	public TreeNodeBase(TreeNode parent) {
		this.parent = parent;
	}

	protected void resetChildren() {
		children = new ArrayList();
	}
	public int getChildCount() {
		return getChildList().size();
	}

	public boolean getAllowsChildren() {
		return true;
	}

	public Enumeration children() {
		return Collections.enumeration(getChildList());
	}

	protected List getChildList() {
		if (children == null) {
			resetChildren();
		}
		return children;
	}

	public int getIndex(TreeNode node) {
		return getChildList().indexOf(node);
	}

	public boolean isLeaf() {
		return false;
	}

}
