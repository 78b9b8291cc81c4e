/*
 * Leaf tree node for one container transaction, labelled with that transaction's description.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.deployment.ContainerTransaction;

import javax.swing.tree.TreeNode;

/**
 * Tree node for a container transaction, labelled with its description.
 */
public class TransactionNode extends LeafTreeNode {

  public String toString() {
    String description = transaction.getDescription();
    // A null or empty description falls back to "Transaction", so an unnamed transaction still
    // gets a readable label; the transaction itself must not be null.
    if( description == null || description.equals("") )
        description = "Transaction";
    return description;
  }

  public ContainerTransaction getTransaction() {
    return transaction;
  }

  public TransactionNode( TreeNode node, ContainerTransaction transaction ) {
    super( node );
    this.transaction = transaction;
  }

  private ContainerTransaction transaction;
}
