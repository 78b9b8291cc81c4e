package com.dorbevel;

import javax.swing.JComponent;
import javax.swing.tree.TreeNode;

/**
 * Supplies a Swing component for a tree node, or null when it has none.
 */
public interface ComponentFactory {

	public JComponent createComponent(TreeNode node);

}
