/*
 * Tree node for an HTTP application binding. Its label is the binding name followed by the
 * application's name, and the constructor gives it one SessionsNode child. Its popup menu, built
 * fresh on each request, offers removal of the binding.
 */
package com.dorbevel;

import com.dorbevel.gui.server.http.HttpApplicationInteractor;
import com.dorbevel.gui.server.http.RemoveHttpApplicationBindingAction;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

public class HttpApplicationBindingNode
       extends TreeNodeBase
       implements PopupMenuProvider, Typed
{
  protected String name;
  protected HttpApplicationInteractor interactor;

  public JPopupMenu createPopupMenu(Object[] selection)
  {
    // A null root path, or one of length 0 or 1 such as "/", gets no menu at all, so such a
    // binding cannot be removed from here.
    if (interactor.getRootPath() == null ||
        interactor.getRootPath().length() <= 1)
      return null;

    JPopupMenu jpopupmenu;
    JMenuItem jmenuitem;
    jpopupmenu = new JPopupMenu();
    jmenuitem = UiUtil.createMenuItem(DetailTreePanel.iconSet.getIcon("remove"),
                                      new RemoveHttpApplicationBindingAction("Remove",
        interactor,
        UiUtil.
        findOwnerComponent(this)));
    jpopupmenu.add(jmenuitem);

    return jpopupmenu;
  }

  public String toString()
  {
    return name + " (" + interactor.getName() + ")";
  }

  public HttpApplicationBindingNode(TreeNode parent, String name,
                                    HttpApplicationInteractor interactor)
  {
    super(parent);
    this.name = name;
    this.interactor = interactor;
    children.add(new SessionsNode(this, interactor));
  }

  public String getType()
  {
    return "httpApplicationBinding";
  }
}
