/*
 * Leaf tree node for one filter descriptor, labelled with its getName3 value. Its popup menu edits
 * the filter's parameters.
 */
package com.dorbevel;

import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;

public class FilterNode extends LeafTreeNode implements PopupMenuProvider {
	private TreeModelListener listener;
	private FilterDescriptor filterDescriptor;

	public FilterNode(TreeModelListener listener, TreeNode parent, FilterDescriptor filterDescriptor) {
		super(parent);
		this.listener = listener;
		this.filterDescriptor = filterDescriptor;
	}

	public String toString() {
		return this.filterDescriptor.getName3();
	}

	public JPopupMenu createPopupMenu(Object[] childNodes) {
		// The parent must be a FiltersNode, or the cast throws ClassCastException. The web
		// application for the menu comes from that parent.
		return new ParameterPopupMenu(this.filterDescriptor, ((FiltersNode) this.getParent()).getWebApp());
	}

	public FilterDescriptor getFilterDescriptor() {
		return this.filterDescriptor;
	}

}
