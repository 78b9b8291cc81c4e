/*
 * A leaf tree node that wraps one environment entry, is labelled with the entry's name, and offers
 * a popup with a single Remove item. dispose removes the entry from the container of its parent
 * EnvironmentEntryGroupNode, looking up the entry's index at that moment.
 */
package com.dorbevel.client.assembler;

import com.dorbevel.Disposable;
import com.dorbevel.EnvironmentEntryContainer;
import com.dorbevel.EnvironmentEntryGroupNode;
import com.dorbevel.MenuProvider;
import com.dorbevel.ComponentUtils;
import com.dorbevel.gui.RemoveAction;
import com.dorbevel.server.deployment.EnvironmentEntry;

import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class EnvironmentEntryTreeNode
  extends DefaultMutableTreeNode
  implements MenuProvider, Disposable
{
   protected EnvironmentEntry entry;
   protected TreeNode parent;
  
   public String toString()
   {
      return entry.getName();
   }
  
   public EnvironmentEntryTreeNode(TreeNode parent, EnvironmentEntry entry)
   {
      // The entry becomes the user object, and false makes this node accept no children.
      super(entry, false);
      this.entry = entry;
   }
  
   public EnvironmentEntry getEntry()
   {
     return entry;
   }

  public JPopupMenu createPopupMenu(Object[] contexts)
  {
    JPopupMenu popupMenu = new JPopupMenu();

    popupMenu.add(
      ComponentUtils.createMenuItem(AssemblerPanel.iconRenderer.getPropertyIcon("remove"),
        new RemoveAction("Remove",
        this)));

    return popupMenu;
  }

  public void dispose()
  {
    // Uses the inherited tree parent, which must be an EnvironmentEntryGroupNode or the cast
    // fails.
    EnvironmentEntryGroupNode parent = (EnvironmentEntryGroupNode)
      getParent();

    EnvironmentEntryContainer container = parent.getEnvironment();
    // The index is found at removal time, so it reflects any entries removed earlier.
    container.removeEnvironmentEntry(container.getTagLibs().indexOf(entry));
  }
 
}
