/*
 * Runnable that chooses the component shown on the right of a DetailTreePanel for one node. It
 * asks each registered NodeEditorFactory in list order and uses the first non-null editor. Failing
 * that, it tries the panel's createDetailComponent, then createEditorFor. As a last resort it
 * shows a scrolled table built from the node. The node is cast to TreeNode whenever a factory is
 * asked or the table is built.
 */
package com.dorbevel;

import com.dorbevel.gui.TreeNodeTableModel;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.tree.TreeNode;

class NodeViewTask implements Runnable {
    private final Object node;
    final DetailTreePanel panel;
    NodeViewTask(DetailTreePanel panel, Object node) {
        this.node = node;
        this.panel = panel;
    }
    public void run() {
        boolean consumed = false;
        if (panel.listeners!=null) {
            for (int i=0; i<panel.listeners.size(); i++) {
                NodeEditorFactory factory = (NodeEditorFactory)panel.listeners.get(i);
                JComponent editor = factory.createEditor((TreeNode)node);
                if (editor != null) {
                    consumed = true;
                    panel.showRightComponent(editor, node);
                    break;
                }
            }
        }
        if (!consumed) {
            JComponent comp = panel.createDetailComponent(node);
            if (comp!=null) panel.showRightComponent(comp, node);
            else {
                comp = panel.createEditorFor(node);
                if (comp!=null) panel.showRightComponent(comp, node);
                else {
                    // Fall back to a generic table view of the node
                    JTable table = new JTable(
                        new TreeNodeTableModel((TreeNode)node, node.toString())
                    );
                    panel.showRightComponent(new JScrollPane(table), node);
                }
            }
        }
    }
}
