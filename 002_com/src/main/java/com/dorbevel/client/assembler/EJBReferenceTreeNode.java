/*
 * Tree node for one EJBReference, labeled with the reference's name. Its popup menu offers a
 * Remove action, and _cs removes the reference from the container reached through the parent node.
 */
package com.dorbevel.client.assembler;

import com.dorbevel._jc;
import com.dorbevel._lc;
import com.dorbevel._ma;
import com.dorbevel._nk;
import com.dorbevel.gui.RemoveAction;
import com.dorbevel.server.ejb.deployment.EJBReference;

import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;

public class EJBReferenceTreeNode extends DefaultMutableTreeNode
  implements _ma, _jc
{
  protected EJBReference reference;

  public EJBReferenceTreeNode(EJBReference reference)
  {
    this.reference = reference;
  }

  public String toString()
  {
    return reference._av();
  }

  public EJBReference getReference()
  {
    return this.reference;
  }

  public JPopupMenu _dr(Object[] path)
  {
    JPopupMenu menu = new JPopupMenu();

    menu.add(_lc._dx(AssemblerPanel._au._ce("remove"),new RemoveAction("Remove",this)));

    return menu;
  }

  /**
   * The parent must be a _nk node; this removes the reference from the container returned by its
   * _ap and does not detach this node itself.
   */
  public void _cs()
  {
    ((_nk)getParent())._ap()._ni(reference);
  }
}
