/*
 * Tree leaf wrapping one Dependent, labelled by the first non-null of deployment name, description
 * and class name, with "Dependent" as the fallback.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.deployment.Dependent;

import javax.swing.tree.TreeNode;

public class DependentNode extends LeafTreeNode
{
  private Dependent dependent;

  public String toString()
  {
    String s = this.dependent.getDeploymentName();

    if (s == null) s = this.dependent.getDescription();
    if (s == null) s = this.dependent.getClassName();

    // An empty string is replaced only when it is the final value, so an empty deployment name or
    // description is kept as the label.
    if ((s == null) || (s.equals(""))) {
      s = "Dependent";
    }
    return s;
  }

  public Dependent getDependent()
  {
    return this.dependent;
  }

  public DependentNode(TreeNode parent, Dependent dependent)
  {
    super(parent);

    this.dependent = dependent;
  }
}
