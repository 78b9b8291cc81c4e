/*
 * Leaf tree node for one ContainerTransaction, labelled by its description, or "Transaction" when
 * the description is null or empty.
 */
package com.dorbevel;

import javax.swing.tree.TreeNode;

public class TransactionNode extends LeafTreeNode {
  private ContainerTransaction tx;

  public ContainerTransaction getTransaction() {
    return tx;
  }

  public String toString() {
    String x = tx.getDescription();
    if (x == null  ||  tx.getDescription().equals(""))
      return "Transaction";

    return x;
  }

  public TransactionNode(TreeNode parent, ContainerTransaction method) {
    super(parent);
    tx = method;
  }
}
