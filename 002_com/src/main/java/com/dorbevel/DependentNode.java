/*
 * Leaf tree node for one DependentDescriptor, labelled by its display name, then its description,
 * then its dependent class, and otherwise "Dependent".
 */
package com.dorbevel;

import javax.swing.tree.TreeNode;

public class DependentNode extends LeafTreeNode {
  private DependentDescriptor dep;

  public DependentDescriptor getDependent() {
    return dep;
  }

  public String toString() {
    String x = dep.getDisplayName2();
    if (x == null)
      x = dep.getDescription();

    if (x == null)
      x = dep.getDependentClass();

    // Each fallback step skips only null, so an empty display name goes straight to "Dependent".
    if (x == null  ||  x.equals(""))
      return "Dependent";

    return x;
  }

  public DependentNode(TreeNode parent, DependentDescriptor dep) {
    super(parent);
    this.dep = dep;
  }
}
