/*
 * A tree node labelled "Environment" whose children are the entries of an
 * EnvironmentEntryContainer, read through getTagLibs(). Each entry is wrapped in a new
 * EnvironmentEntryTreeNode on every request. The node listens on the container from construction
 * and turns an "environmentEntries" property change into a structure-changed event for the tree
 * model listener. Its popup always offers adding an environment entry.
 */
package com.dorbevel;

import com.dorbevel.client.assembler.AddEnvironmentEntryAction;
import com.dorbevel.client.assembler.EnvironmentEntryTreeNode;
import com.dorbevel.client.ejbmaker.EJBMaker;
import com.dorbevel.server.deployment.EnvironmentEntry;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;

import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class EnvironmentEntryGroupNode implements TreeNode, PropertyChangeListener, MenuProvider {
  private TreeNode parentNode;
  private EnvironmentEntryContainer environment;
  private TreeModelListener treeModelListener;
  // ---------------------------------------------------------------------
  // --- TreeNode methods ------------------------------------------------
  // ---------------------------------------------------------------------
  public EnvironmentEntryContainer getEnvironment() {
    return environment;
  }

  public String toString() {
    return "Environment";
  }

  public boolean getAllowsChildren() {
    return true;
  }

  public TreeNode getParent() {
      return parentNode;
  }

  public boolean isLeaf() {
    return false;
  }

  public Enumeration children() {
    return null;
  }

  public TreeNode getChildAt(int n) {
    // n must lie between 0 and getChildCount()-1, or the list lookup fails; each call wraps the
    // entry in a new node with this node as parent.
    return new EnvironmentEntryTreeNode(this, (EnvironmentEntry) environment.getTagLibs().get(n));
  }

  public int getChildCount() {
    return environment.getTagLibs().size();
  }

  public int getIndex(TreeNode node) {
    if(node instanceof EnvironmentEntryTreeNode) {
      // The position is found by the wrapped entry, so a wrapper built separately for the same
      // entry still maps to its index. Any other node type gets -1.
      return environment.getTagLibs().indexOf(((EnvironmentEntryTreeNode) node).getEntry());
    }
    return -1;
  }
  // ---------------------------------------------------------------------
  // --- PropertyChangeListener ------------------------------------------
  // ---------------------------------------------------------------------
  public void propertyChange(PropertyChangeEvent e) {
    // Property changes with any other name are ignored.
    if(!e.getPropertyName().equals("environmentEntries")) return;

    try {
      if(treeModelListener != null) {
        treeModelListener.treeStructureChanged(
                  new TreeModelEvent(this, (TreePath) null));
      }
    }
    catch(Throwable t) {
      // Listener failures are logged and not passed back to the code that fired the event.
      EJBMaker.logError(t);
    }
  }

  public JPopupMenu createPopupMenu(Object[] selectedNodes) {
    // This node has no read-only flag, so the add action is offered in every case.
    JPopupMenu popup = new JPopupMenu();

    popup.add(ComponentUtils.createMenuItem(null,
      new AddEnvironmentEntryAction("Add Environment-Entry", environment)));

    return popup;
  }

  public EnvironmentEntryGroupNode(TreeModelListener treeModelListener, TreeNode parentNode, EnvironmentEntryContainer environment) {
    this.treeModelListener = treeModelListener;
    this.parentNode = parentNode;
    this.environment = environment;
    // Fields are set before registering, so an incoming event always finds the listener and
    // container in place.
    this.environment.addChangeListener(this);
  }
}
