/*
 * Tree node whose children mirror the security role references held in a SecurityRoleRegistry.
 * Child nodes are created fresh on every getChildAt call, so the registry list is the only state.
 * The node listens to the registry and, when its securityRoleReferences property changes, tells
 * the tree listener that the structure changed so the view rebuilds.
 */
package com.dorbevel;

import com.dorbevel.client.assembler.SecurityRoleReferenceTreeNode;
import com.dorbevel.client.ejbmaker.EJBMaker;
import com.dorbevel.server.deployment.SecurityRoleReference;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class SecurityRoleMappingsNode
  implements TreeNode, PropertyChangeListener
{
  private TreeModelListener treeListener;
  protected TreeNode parentNode;
  protected SecurityRoleRegistry roles;

  public String toString()
  {
    return "Role mappings";
  }

  public SecurityRoleRegistry getRoles()
  {
    return this.roles;
  }

  public boolean isLeaf()
  {
    return false;
  }

  public boolean getAllowsChildren()
  {
    return true;
  }

  public TreeNode getChildAt(int index)
  {
    // A new wrapper each call, so two calls for one index give distinct nodes around the same
    // reference.
    return new SecurityRoleReferenceTreeNode((SecurityRoleReference)this.roles.getSecurityRoleReferences().get(index));
  }

  public int getIndex(TreeNode node)
  {
    // Position is found through the wrapped reference, so it works for freshly created wrappers;
    // other node types give -1.
    return (node instanceof SecurityRoleReferenceTreeNode) ? this.roles.getSecurityRoleReferences().indexOf(((SecurityRoleReferenceTreeNode)node).getReference()) : -1;
  }

  public Enumeration children()
  {
    ArrayList nodes = new ArrayList();
    for (int i = 0; i < getChildCount(); i++)
      nodes.add(getChildAt(i));
    return Collections.enumeration(nodes);
  }

  public int getChildCount() {
    return this.roles.getSecurityRoleReferences().size();
  }

  public TreeNode getParent()
  {
    return this.parentNode;
  }

  public void propertyChange(PropertyChangeEvent event)
  {
    if (!event.getPropertyName().equals("securityRoleReferences")) return;
    try
    {
      if (this.treeListener != null)
        this.treeListener.treeStructureChanged(new TreeModelEvent(this, (TreePath)null));
    }
    catch (Throwable e) {
      EJBMaker.logError(e);
    }
  }

  public SecurityRoleMappingsNode(TreeModelListener listener, TreeNode parent, SecurityRoleRegistry roles)
  {
    this.treeListener = listener;

    this.roles = roles;

    this.parentNode = parent;

    // Registers before any change can occur, so the registry holds this node as a listener for as
    // long as it keeps its listeners.
    this.roles.addChangeListener(this);
  }
}
