/*
 * Tree node that wraps one EJBReference and shows its name as its label. Its popup menu offers a
 * single Remove action bound to this node. dispose removes the reference from the container of the
 * parent list node.
 */
package com.dorbevel.client.assembler;

import com.dorbevel.ComponentUtils;
import com.dorbevel.Disposable;
import com.dorbevel.EJBReferenceListNode;
import com.dorbevel.MenuProvider;
import com.dorbevel.gui.RemoveAction;
import com.dorbevel.server.ejb.deployment.EJBReference;

import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;

public class EJBReferenceTreeNode
  extends DefaultMutableTreeNode
  implements MenuProvider, Disposable
{
  protected EJBReference reference;

  public String toString()
  {
    return reference.getName();
  }

  public EJBReference getReference()
  {
    return reference;
  }

  public JPopupMenu createPopupMenu(final Object[] selection)
  {
    JPopupMenu menu = new JPopupMenu();

    menu.add(ComponentUtils.createMenuItem(AssemblerPanel.iconRenderer
                                           .getPropertyIcon("remove"),
                                           new RemoveAction("Remove",
        this)));

    return menu;
  }

  public void dispose()
  {
    ((EJBReferenceListNode)getParent()).getEjbReferences().removeEjbReference(reference);
  }

  public EJBReferenceTreeNode(EJBReference ref)
  {
    this.reference = ref;
  }
}
