/*
 * Wraps one security role reference as a tree node that shows the reference name as its label and
 * offers a popup with a remove action. dispose deletes the reference from the role collection held
 * by the parent node.
 */
package com.dorbevel.client.assembler;

import com.dorbevel.ComponentUtils;
import com.dorbevel.Disposable;
import com.dorbevel.MenuProvider;
import com.dorbevel.SecurityRoleMappingsNode;
import com.dorbevel.gui.RemoveAction;
import com.dorbevel.server.deployment.SecurityRoleReference;

import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;

public class SecurityRoleReferenceTreeNode
    extends DefaultMutableTreeNode
    implements MenuProvider, Disposable
{
  protected SecurityRoleReference reference;

  public SecurityRoleReferenceTreeNode(SecurityRoleReference reference)
  {
    this.reference = reference;
  }

  public String toString()
  {
    return reference.getName();
  }

  public SecurityRoleReference getReference()
  {
    return reference;
  }

  /**
   * Returns the same object as getReference.
   */
  public com.dorbevel.server.deployment.SecurityRoleReference getSecurityRole()
  {
    return reference;
  }

  /**
   * Builds the popup menu for this node, offering a remove action.
   */
  public javax.swing.JPopupMenu createPopupMenu(Object[] clickArgs)
  {
    JPopupMenu menu = new JPopupMenu();

    menu.add(ComponentUtils.createMenuItem(AssemblerPanel.iconRenderer.getPropertyIcon("remove"),
                                new RemoveAction("Remove", this)));

    return menu;
  }

  /**
   * The node must still be attached under a SecurityRoleMappingsNode: a parent of another type
   * makes the cast throw ClassCastException, and a detached node has a null parent.
   */
  public void dispose()
  {
    ((SecurityRoleMappingsNode)getParent()).getRoles().
        removeSecurityRoleReference(reference);
  }
}
