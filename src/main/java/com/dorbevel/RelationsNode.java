/*
 * Tree node grouping an EJBPackage's relationships, with one RelationshipNode child per list entry
 * built on demand. The node registers itself as a change listener on the package. On a "relations"
 * change it tells the tree model listener that its structure changed. Its popup menu offers an
 * action that adds an EJB relationship to the package.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.deployment.EJBPackage;

import com.dorbevel.client.ejbassembler.AddRelationAction;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class RelationsNode extends TreeNodeAdapter
                               implements PropertyChangeListener {
  private TreeModelListener listener;
  private EJBPackage ejb;

  public EJBPackage getEjbPackage() {
    return ejb;
  }

  public JPopupMenu createPopupMenu(Object[] sel) {
    JPopupMenu menu = new JPopupMenu();
    menu.add(ComponentUtils.createMenuItem(null, new AddRelationAction("Add EJB-Relationship", ejb)));
    return menu;
  }

  public String toString() {
    return "Relations";
  }

  public RelationsNode(TreeModelListener listener, TreeNode parent, EJBPackage ejb) {
    super(parent);
    this.ejb = ejb;
    this.listener = listener;

    this.ejb.addChangeListener(this);
  }

  public TreeNode getChildAt(int index) {
    // A new node is built on every call, and the list entry is cast to the server-side
    // EJBRelationship type.
    return new RelationshipNode(this, (com.dorbevel.server.ejb.deployment.EJBRelationship) ejb.getRelationships().get(index));
  }

  public void propertyChange(PropertyChangeEvent event) {
    if (event.getPropertyName().equals("relations") && listener != null)
      listener.treeStructureChanged(new TreeModelEvent((Object) this, (TreePath) null));
  }

  public int getChildCount() {
    // Read live from the package, so the count matches the list getChildAt indexes into.
    return ejb.getRelationships().size();
  }

}
