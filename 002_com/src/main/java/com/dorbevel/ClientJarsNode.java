package com.dorbevel;

import com.dorbevel.client.ejbassembler.AddClientJarAction;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

/**
 * Node offering "Add Client-Jar" on the EJB jar descriptor held in clientJars.
 */
public class ClientJarsNode extends TreeNodeBase implements PopupMenuProvider
{
  protected EjbJarDescriptor clientJars;

  public JPopupMenu createPopupMenu (Object[] o)
  {
    JPopupMenu menu = new JPopupMenu ();

    // The action works on the descriptor itself, not on this node.
    menu.add (UiUtil.createMenuItem (null, new AddClientJarAction ("Add Client-Jar", clientJars)));

    return menu;
  }

  public String toString ()
  {
    return "Client Jars";
  }

  public ClientJarsNode (TreeNode parent, EjbJarDescriptor x)
  {
    super (parent);

    clientJars = x;
  }

  public EjbJarDescriptor getClientJars ()
  {
    return this.clientJars;
  }
}
