/*
 * Leaf tree node wrapping a MethodPermission, labelled with its description, or "Method
 * Permission" when that is null or empty.
 */
package com.dorbevel;

import javax.swing.tree.TreeNode;

public class MethodPermissionNode extends LeafTreeNode
{
  private MethodPermission permission;

  public MethodPermission getPermission ()
  {
    return this.permission;
  }

  public String toString ()
  {
    String descr = permission.getDescription ();
    
    return (descr == null || descr.equals ("")) ? "Method Permission" : descr;
  }
  
  public MethodPermissionNode (TreeNode parent, MethodPermission permission)
  {
    super (parent);
    this.permission = permission;
  }
}
