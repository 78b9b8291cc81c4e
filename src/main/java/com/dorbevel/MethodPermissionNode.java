/*
 * Leaf tree node wrapping one method permission, labelled by the permission's description, or by
 * "Method Permission" when that is null or empty.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.deployment.MethodPermission;

import javax.swing.tree.TreeNode;

public class MethodPermissionNode extends LeafTreeNode
{
  private MethodPermission permission;

  public String toString()
  {
    String description = this.permission.getDescription();
    if ((description == null) || (description.equals("")))
      description = "Method Permission";
    return description;
  }

  public MethodPermission getPermission() {
    return this.permission; } 
  public MethodPermissionNode(TreeNode parent, MethodPermission permission) {
    super(parent);
    this.permission = permission;
  }
}
