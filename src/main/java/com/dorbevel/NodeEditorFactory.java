/*
 * Supplies an editor component for a tree node, or returns null so that the next factory or a
 * fallback handles the node.
 */
package com.dorbevel;

import javax.swing.JComponent;
import javax.swing.tree.TreeNode;

public interface NodeEditorFactory {
    public JComponent createEditor(TreeNode node);
}
