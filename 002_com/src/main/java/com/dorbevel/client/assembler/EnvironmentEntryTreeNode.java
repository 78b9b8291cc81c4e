/*
 * Tree node for one EnvironmentEntry, labeled with the entry's name. Its popup menu offers a
 * Remove action, and _cs deletes the entry from the container reached through the parent node.
 */
package com.dorbevel.client.assembler;

import com.dorbevel._fz;
import com.dorbevel._jc;
import com.dorbevel._lc;
import com.dorbevel._ma;
import com.dorbevel._ni;
import com.dorbevel.gui.RemoveAction;
import com.dorbevel.server.deployment.EnvironmentEntry;

import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class EnvironmentEntryTreeNode extends DefaultMutableTreeNode
  implements _ma, _jc
{
  protected EnvironmentEntry entry;

  protected TreeNode parent;

  public EnvironmentEntryTreeNode(TreeNode parent,EnvironmentEntry entry)
  {
    // The entry becomes the user object, and false disallows children, so the node is always a
    // leaf.
    super(entry,false);
    this.entry = entry;
  }

  public String toString()
  {
    return entry._av();
  }

  public EnvironmentEntry getEntry()
  {
    return this.entry;
  }

  public JPopupMenu _dr(Object[] path)
  {
    JPopupMenu menu = new JPopupMenu();

    menu.add(_lc._dx(AssemblerPanel._au._ce("remove"),new RemoveAction("Remove",this)));

    return menu;
  }

  public void _cs()
  {
    // The parent must be a _ni node; the entry is removed by its current index in the container's
    // list.
    _fz ec = ((_ni)getParent())._ap();
    ec._ph(ec._pg().indexOf(entry));
  }
}
