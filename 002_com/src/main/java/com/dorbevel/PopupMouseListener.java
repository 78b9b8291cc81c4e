/*
 * Shows context menus on a JTree. The constructor registers the listener with the tree, and any
 * press, release or click that the platform reports as a popup trigger calls showPopup. The node
 * under the pointer supplies the menu if it implements PopupMenuProvider. It receives every
 * selected node, even if the clicked node is not among them, or only itself when nothing is
 * selected.
 */
package com.dorbevel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class PopupMouseListener extends MouseAdapter {
    private JTree tree;
    private JComponent invoker;

    protected void showPopup(MouseEvent e) {
        TreePath path = tree.getPathForLocation(e.getX(), e.getY());
        // A click off any row shows nothing.
        if (path == null) return;
        Object node = path.getLastPathComponent();
        if (node instanceof PopupMenuProvider) {
            Object[] selection = null;
            TreePath[] paths = tree.getSelectionPaths();
            if (paths != null) {
                selection = new Object[paths.length];
                for (int i=0; i<paths.length; i++) {
                    selection[i] = paths[i].getLastPathComponent();
                }
            } else {
                selection = new Object[] { node };
            }
            JPopupMenu popup = ((PopupMenuProvider)node).createPopupMenu(selection);
            // A provider can return null to suppress the menu for this selection.
            if (popup == null) return;
            synchronized (invoker) {
                popup.setInvoker(invoker);
                popup.show(tree, e.getX(), e.getY());
            }
        }
    }
    public void mouseClicked(MouseEvent e) {
        if (e.isPopupTrigger()) showPopup(e);
    }
    public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger()) showPopup(e);
    }
    public PopupMouseListener(JTree tree, JComponent invoker) {
        this.tree = tree;
        this.invoker = invoker;
        tree.addMouseListener(this);
    }
    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) showPopup(e);
    }
}
