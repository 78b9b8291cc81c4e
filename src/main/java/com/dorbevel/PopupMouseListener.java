/*
 * Shows a context menu for the tree node under the mouse when the platform signals a popup
 * trigger. The clicked node must implement MenuProvider. It is given every selected node, or only
 * itself when nothing is selected, and it builds the menu. The menu is shown at the click point
 * over the tree, with the given component as its invoker. The constructor registers this listener
 * on the tree itself.
 */
package com.dorbevel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class PopupMouseListener extends MouseAdapter
{
  private JTree tree;
  private JComponent component;

  public void mouseClicked(MouseEvent e)
  {
    if (e.isPopupTrigger()) {
      showPopupMenu(e);
    }
  }

  /**
   * Each handler checks the trigger because some platforms raise it on press and others on
   * release.
   */
  public void mousePressed(MouseEvent e)
  {
    if (e.isPopupTrigger()) {
      showPopupMenu(e);
    }
  }

  public void mouseReleased(MouseEvent e)
  {
    if (e.isPopupTrigger()) {
      showPopupMenu(e);
    }
  }

  protected void showPopupMenu(MouseEvent e)
  {
    TreePath path = this.tree.getPathForLocation(e.getX(), e.getY());

    if (path == null) {
      return;
    }

    Object o = path.getLastPathComponent();

    if ((o instanceof MenuProvider)) {
      Object[] selected = null;

      TreePath[] paths = this.tree.getSelectionPaths();

      // When a selection exists the menu acts on all selected nodes, even if the clicked node is
      // not among them.
      if (paths != null) {
        selected = new Object[paths.length];

        for (int i = 0; i < paths.length; i++) {
          selected[i] = paths[i].getLastPathComponent();
        }
      } else {
        selected = new Object[] { o };
      }

      JPopupMenu m = ((MenuProvider)o).createPopupMenu(selected);

      // A provider returns null when it has no menu to show.
      if (m == null) {
        return;
      }
      synchronized (this.component) {
        m.setInvoker(this.component);

        m.show(this.tree, e.getX(), e.getY());
      }
    }
  }

  public PopupMouseListener(JTree tree, JComponent component)
  {
    this.tree = tree;
    this.component = component;

    tree.addMouseListener(this);
  }
}
