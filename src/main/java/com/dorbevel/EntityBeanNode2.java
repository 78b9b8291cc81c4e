/*
 * Tree node for an entity bean. EJBPackageNode creates one for each EntityBeanAdministrator.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.administration.EntityBeanAdministrator;

import javax.swing.tree.TreeNode;

public class EntityBeanNode2 extends EjbNode
{
  public EntityBeanNode2(TreeNode parent,
      EntityBeanAdministrator administrator)
  {
    super(parent, administrator);
  }
}
