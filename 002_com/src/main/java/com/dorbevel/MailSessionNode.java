/*
 * Tree leaf for one mail session, labelled with the session's name and offering a popup with a
 * single Remove item. reset removes the session by name through the parent MailTreeNode's
 * interactor.
 */
package com.dorbevel;

import com.dorbevel.gui.RemoveAction;
import com.dorbevel.server.deployment.MailSessionInfo;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

public class MailSessionNode extends LeafTreeNode
  implements PopupMenuProvider, Refreshable2, Typed
{
  public JPopupMenu createPopupMenu(Object[] selection)
  {
    JPopupMenu menu = new JPopupMenu();
    menu.add(UiUtil.createMenuItem(DetailTreePanel.iconSet.getIcon("remove"), new RemoveAction("Remove", this)));
    return menu;
  }
  
  public String toString()
  {
    return this.sessionInfo.getName();
  }
  
  public MailSessionNode(TreeNode parent, MailSessionInfo info)
  {
    super(parent);
    this.sessionInfo = info;
  }
  
  public MailSessionInfo getSessionInfo()
  {
    return this.sessionInfo;
  }
  
  public String getType()
  {
    return "mail";
  }
  
  /**
   * A null parent throws before the try. Any failure inside the try, including a parent that is
   * not a MailTreeNode, is shown in an error dialog instead of propagating.
   */
  public void reset()
  {
    if (getParent() == null) throw new NullPointerException("parent was null");
    try
    {
      ((MailTreeNode) getParent()).getInteractor()
        .removeMailSession(this.sessionInfo.getName());
    }
    catch (Exception e)
    {
      UiUtil.showError(e, UiUtil.findOwnerComponent(this));
    }
  }
  
  private MailSessionInfo sessionInfo;
}
