/*
 * Tree node grouping an EJBPackage's container transactions, with one TransactionNode child per
 * list entry. The constructor registers the node as a change listener on the package. When the
 * package reports a "containerTransactions" change, the node tells the tree model listener that
 * its structure changed. Its popup menu offers an action that adds a container transaction to the
 * package.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.deployment.EJBPackage;

import com.dorbevel.client.ejbassembler.AddContainerManagedTransactionAction;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ContainerTransactionsNode extends TreeNodeAdapter
                               implements PropertyChangeListener {
  private TreeModelListener listener;
  private EJBPackage ejb;

  public EJBPackage getEjbPackage() {
    return ejb;
  }

  public JPopupMenu createPopupMenu(Object[] sel) {
    JPopupMenu menu = new JPopupMenu();
    menu.add(ComponentUtils.createMenuItem(null,
                                   new AddContainerManagedTransactionAction("Add Container-Transaction", ejb)));

    return menu;
  }

  public String toString() {
    return "Container Transactions";
  }

  public ContainerTransactionsNode(TreeModelListener listener, TreeNode parent, EJBPackage ejb) {
    super(parent);
    this.ejb = ejb;
    this.listener = listener;

    this.ejb.addChangeListener(this);
  }

  public TreeNode getChildAt(int index) {
    // Each call builds a new child node for the entry at the index, so the children are not the
    // same objects between calls.
    return new TransactionNode(this, (com.dorbevel.server.ejb.deployment.ContainerTransaction) ejb.getContainerTransactions().get(index));
  }

  public void propertyChange(PropertyChangeEvent event) {
    if (event.getPropertyName().equals("containerTransactions") && listener != null)
      listener.treeStructureChanged(new TreeModelEvent((Object) this, (TreePath) null));
  }

  public int getChildCount() {
    // The count is read from the live list, so it matches getChildAt right after any change.
    return ejb.getContainerTransactions().size();
  }

}
