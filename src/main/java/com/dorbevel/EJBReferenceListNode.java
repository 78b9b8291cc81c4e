/*
 * Shows the EJB references of an EjbReferenceContainer as tree children, wrapping each one in a
 * new EJBReferenceTreeNode whenever a child is requested. The node registers as a change listener
 * on the container at construction. When it receives an "ejbReferences" property change, it tells
 * the tree model listener that its whole structure changed, so the view reads the list again. Its
 * popup offers an add action unless the node was created read-only.
 */
package com.dorbevel;

import com.dorbevel.client.assembler.AddEJBReferenceAction;
import com.dorbevel.client.assembler.EJBReferenceTreeNode;
import com.dorbevel.client.ejbmaker.EJBMaker;
import com.dorbevel.server.ejb.deployment.EJBReference;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class EJBReferenceListNode implements TreeNode, PropertyChangeListener, MenuProvider {
  protected TreeNode parentNode;
  private EjbReferenceContainer ejbReferences;
  private TreeModelListener treeModelListener;
  private String label;
  private boolean readOnly;
  // ---------------------------------------------------------------------
  // --- TreeNode methods ------------------------------------------------
  // ---------------------------------------------------------------------
  public EjbReferenceContainer getEjbReferences() {
    return ejbReferences;
  }

  public String toString() {
    return label;
  }

  public boolean isLeaf() {
    return false;
  }

  public boolean getAllowsChildren() {
    return true;
  }

  public TreeNode getChildAt(int index) {
    // The index maps directly to the position in getLocales(). Each call builds a new wrapper, so
    // two calls return different node objects for the same reference.
    return new EJBReferenceTreeNode((EJBReference) ejbReferences.getLocales().get(index));
  }

  public int getIndex(TreeNode node) {
    if(node instanceof EJBReferenceTreeNode) {
      // The lookup goes by the wrapped reference rather than node identity, which is why
      // separately built wrappers still find their index. Any other node type gets -1.
      return ejbReferences.getLocales().indexOf(((EJBReferenceTreeNode) node).getReference());
    }
    return -1;
  }

  public Enumeration children() {
    // Builds a snapshot of wrappers at call time, so later changes to the list do not appear in
    // the returned enumeration.
    ArrayList nodes = new ArrayList();
    for (int i = 0; i < getChildCount(); i++)
      nodes.add(getChildAt(i));
    return Collections.enumeration(nodes);
  }

  public int getChildCount() {
    return ejbReferences.getLocales().size();
  }

  public TreeNode getParent() {
      return parentNode;
  }
  // ---------------------------------------------------------------------
  // --- PropertyChangeListener ------------------------------------------
  // ---------------------------------------------------------------------
  public void propertyChange(PropertyChangeEvent e) {
    // Property changes with any other name are ignored.
    if(!e.getPropertyName().equals("ejbReferences")) return;

    try {
      if(treeModelListener != null) {
        treeModelListener.treeStructureChanged(new TreeModelEvent(this, (TreePath) null));
      }
    }
    catch(Throwable t) {
      // A failure inside the tree listener is logged instead of propagating back to whoever fired
      // the property change.
      EJBMaker.logError(t);
    }
  }

  public JPopupMenu createPopupMenu(Object[] selectedNodes) {
    // A read-only node returns no menu at all, rather than an empty one.
    if(readOnly) return null;

    JPopupMenu popup = new JPopupMenu();

    popup.add(ComponentUtils.createMenuItem(null,
      new AddEJBReferenceAction("Add EJB-Reference", ejbReferences)));

    return popup;
  }

  public EJBReferenceListNode(TreeModelListener treeModelListener, TreeNode parentNode, EjbReferenceContainer ejbReferences, String label, boolean readOnly) {
    this.treeModelListener = treeModelListener;
    this.parentNode = parentNode;
    this.ejbReferences = ejbReferences;
    this.label = label;
    this.readOnly = readOnly;
    // Fields are assigned before this registration, so propertyChange never sees them unset.
    this.ejbReferences.addChangeListener(this);
  }
}
