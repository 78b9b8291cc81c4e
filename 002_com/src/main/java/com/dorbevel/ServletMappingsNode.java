/*
 * Leaf tree node labelled "Servlet mappings". Its popup menu offers an Add Servlet-Mapping action
 * bound to the WebAppConfig2 it holds.
 */
package com.dorbevel;

import com.dorbevel.client.webappassembler.AddServletMappingAction;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

public class ServletMappingsNode extends LeafTreeNode implements PopupMenuProvider
{
  private WebAppConfig2 mappings;

  public JPopupMenu createPopupMenu (Object[] o)
  {
    JPopupMenu menu = new JPopupMenu ();

    menu.add (UiUtil.createMenuItem (null, new AddServletMappingAction ("Add Servlet-Mapping", mappings)));

    return menu;
  }

  public String toString ()
  {
    return "Servlet mappings";
  }

  public ServletMappingsNode (TreeNode parent, WebAppConfig2 x)
  {
    super (parent);

    mappings = x;
  }

  public WebAppConfig2 getMappings ()
  {
    return this.mappings;
  }
}
