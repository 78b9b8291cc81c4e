/*
 * Tree node for a session bean. EJBPackageNode creates one for each SessionBeanAdministrator.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.administration.SessionBeanAdministrator;

import javax.swing.tree.TreeNode;

public class SessionBeanNode2 extends EjbNode
{
  public SessionBeanNode2(TreeNode parent,
      SessionBeanAdministrator administrator)
  {
    super(parent, administrator);
  }
}
