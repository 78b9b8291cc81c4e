/*
 * Tree node for one bean, labelled with its administrator's location. A remote failure while
 * reading the label resets the node through its host and shows a placeholder.
 */
package com.dorbevel;

import com.dorbevel.gui.server.HostTreeNode;
import com.dorbevel.server.ejb.administration.BeanAdministrator;

import java.rmi.RemoteException;

import javax.swing.tree.TreeNode;

public class EjbNode extends TreeNodeAdapter implements BeanItem
{
  private BeanAdministrator administrator;

  public String toString()
  {
    try
    {
      // Each call makes a remote request, because the label is not cached.
      return administrator.getLocation();
    }
    catch (RemoteException e)
    {
      HostTreeNode.resetNode(this);
      return "<unknown bean>";
    }
  }

  public BeanAdministrator getAdministrator()
  {
    return administrator;
  }

  public String getNodeType()
  {
    return "bean";
  }

  public EjbNode(TreeNode parent, BeanAdministrator administrator)
  {
    super(parent);
    this.administrator = administrator;
  }
}
