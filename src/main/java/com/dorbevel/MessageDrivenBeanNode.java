/*
 * Tree node for a message-driven bean. EJBPackageNode falls back to it for any other administrator
 * type.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.administration.MessageDrivenBeanAdministrator;

import javax.swing.tree.TreeNode;

public class MessageDrivenBeanNode extends EjbNode
{
  public MessageDrivenBeanNode(TreeNode parent,
      MessageDrivenBeanAdministrator administrator)
  {
    super(parent, administrator);
  }
}
