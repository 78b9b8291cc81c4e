/*
 * Tree leaf for one SecurityRole, labelled by the role's getName6 value. Its popup menu offers a
 * single Remove entry bound to this node. Dispose removes the role from the SecurityRoles object
 * of the parent SecurityRolesNode, so the node must sit under such a parent before removal.
 */
package com.dorbevel;

import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.gui.RemoveAction;
import com.dorbevel.server.deployment.SecurityRole;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

public class SecurityRoleNode extends LeafTreeNode
  implements MenuProvider, Disposable
{
  private SecurityRole role;

  public String toString()
  {
    return this.role.getName6();
  }

  public SecurityRole getRole()
  {
    return this.role;
  }

  public JPopupMenu createPopupMenu(Object[] nodes) {
    JPopupMenu m = new JPopupMenu();
    // The Remove action is given this node itself as its target.
    m.add(ComponentUtils.createMenuItem(AssemblerPanel.iconRenderer.getPropertyIcon("remove"), new RemoveAction("Remove", this)));

    return m;
  }

  /**
   * The parent is checked first so a detached node fails with a clear message.
   */
  public void dispose() {
    TreeNode parent = getParent();

    if (parent == null) {
      throw new NullPointerException("parent was null");
    }

    ((SecurityRolesNode)getParent()).getSecurityRoles().removeRole(this.role);
  }

  public SecurityRoleNode(TreeNode parent, SecurityRole role)
  {
    super(parent);

    this.role = role;
  }
}
