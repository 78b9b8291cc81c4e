/*
 * Tree node labelled "Client Jars" that holds an EJBPackage. Its popup menu offers an Add
 * Client-Jar action on that package.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.deployment.EJBPackage;

import com.dorbevel.client.ejbassembler.AddClientJarAction;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

public class ClientJarsNode extends TreeNodeBase implements MenuProvider
{
  protected EJBPackage clientJars;

  public JPopupMenu createPopupMenu (Object[] o)
  {
    JPopupMenu menu = new JPopupMenu ();

    menu.add (ComponentUtils.createMenuItem (null, new AddClientJarAction ("Add Client-Jar", clientJars)));

    return menu;
  }

  public String toString ()
  {
    return "Client Jars";
  }

  public ClientJarsNode (TreeNode parent, EJBPackage x)
  {
    super (parent);

    clientJars = x;
  }

  public EJBPackage getEjbPackage ()
  {
    return this.clientJars;
  }
}
