/*
 * Tree node labelled "Method Permissions" whose children mirror the EJBPackage's method-permission
 * list. Each child is created on request as a MethodPermissionNode, and the child count follows
 * the list size. A "methodPermissions" change is reported to the tree listener as a structure
 * change under this node. Its popup menu offers an Add Method-Permission action.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.deployment.EJBPackage;

import com.dorbevel.client.ejbassembler.AddMethodPermissionAction;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelEvent;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class MethodPermissionsNode extends TreeNodeAdapter implements PropertyChangeListener
{
  private EJBPackage permissionOwner;

  private javax.swing.event.TreeModelListener treeListener;

  public EJBPackage getEjbPackage ()
  {
    return this.permissionOwner;
  }

  public JPopupMenu createPopupMenu (Object[] o)
  {
    JPopupMenu menu = new JPopupMenu();

    menu.add (ComponentUtils.createMenuItem (null, new AddMethodPermissionAction ("Add Method-Permission", permissionOwner)));

    return menu;
  }

  public String toString ()
  {
    return "Method Permissions";
  }

  public MethodPermissionsNode (javax.swing.event.TreeModelListener treeListener, TreeNode parent, EJBPackage owner)
  {
    super (parent);

    this.treeListener = treeListener;

    this.permissionOwner = owner;
    // Registering here keeps the tree in step with additions and removals made elsewhere, such as
    // through the popup action.
    this.permissionOwner.addChangeListener (this);
  }

  /**
   * A new node is created on every call for the permission at that position.
   */
  public TreeNode getChildAt (int position)
  {
    return new MethodPermissionNode (this, (com.dorbevel.server.ejb.deployment.MethodPermission)permissionOwner.getMethodPermissions ().get(position));
  }

  public void propertyChange (PropertyChangeEvent e)
  {
    // Other property names are ignored. A null tree listener is allowed, and then nothing is
    // reported.
    if (e.getPropertyName().equals ("methodPermissions") && treeListener != null)
      treeListener.treeStructureChanged (new TreeModelEvent (this, (TreePath)null));
  }


  public int getChildCount ()
  {
    return permissionOwner.getMethodPermissions ().size ();
  }
  
}
