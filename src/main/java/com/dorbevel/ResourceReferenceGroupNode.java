/*
 * A tree node labelled "Resources" whose children are the resource references of a
 * ResourceReferenceContainer, read through getEjbRefs(). Each reference is wrapped in a new
 * ResourceReferenceTreeNode on every request. The node listens on the container from construction
 * and answers a "resourceReferences" property change by telling the tree model listener its
 * structure changed. Its popup always offers adding a resource reference.
 */
package com.dorbevel;

import com.dorbevel.client.assembler.AddResourceReferenceAction;
import com.dorbevel.client.assembler.ResourceReferenceTreeNode;
import com.dorbevel.client.ejbmaker.EJBMaker;
import com.dorbevel.server.deployment.ResourceReference;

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

public class ResourceReferenceGroupNode implements TreeNode, PropertyChangeListener, MenuProvider {
  protected TreeNode parentNode;
  private ResourceReferenceContainer resources;
  private TreeModelListener treeModelListener;
  // ---------------------------------------------------------------------
  // --- TreeNode methods ------------------------------------------------
  // ---------------------------------------------------------------------
  public ResourceReferenceContainer getResources() {
    return resources;
  }

  public String toString() {
    return "Resources";
  }

  public boolean isLeaf() {
    return false;
  }

  public boolean getAllowsChildren() {
    return true;
  }

  public TreeNode getChildAt(int index) {
    // Each child receives the tree model listener as well as this node as parent. The index must
    // lie within getChildCount().
    return new ResourceReferenceTreeNode(treeModelListener, this, (ResourceReference) resources.getEjbRefs().get(index));
  }

  public int getIndex(TreeNode node) {
    if(node instanceof ResourceReferenceTreeNode) {
      // Matched by the wrapped reference, so separately built wrappers still resolve; any other
      // node type gets -1.
      return resources.getEjbRefs().indexOf(((ResourceReferenceTreeNode) node).getReference());
    }
    return -1;
  }

  public Enumeration children() {
    // Returns a snapshot of wrappers made at call time.
    ArrayList nodes = new ArrayList();
    for (int i = 0; i < getChildCount(); i++)
      nodes.add(getChildAt(i));
    return Collections.enumeration(nodes);
  }

  public int getChildCount() {
    return resources.getEjbRefs().size();
  }

  public TreeNode getParent() {
      return parentNode;
  }
  // ---------------------------------------------------------------------
  // --- PropertyChangeListener ------------------------------------------
  // ---------------------------------------------------------------------
  public void propertyChange(PropertyChangeEvent e) {
    // Property changes with any other name are ignored.
    if(!e.getPropertyName().equals("resourceReferences")) return;

    try {
      if(treeModelListener != null) {
        treeModelListener.treeStructureChanged(new TreeModelEvent(this, (TreePath) null));
      }
    }
    catch(Throwable t) {
      // Listener failures are logged and not passed back to the code that fired the event.
      EJBMaker.logError(t);
    }
  }

  public JPopupMenu createPopupMenu(Object[] selectedNodes) {
    JPopupMenu popup = new JPopupMenu();

    popup.add(ComponentUtils.createMenuItem(null,
      new AddResourceReferenceAction("Add Resource-Reference", resources)));

    return popup;
  }

  public ResourceReferenceGroupNode(TreeModelListener treeModelListener, TreeNode parentNode, ResourceReferenceContainer resources) {
    this.treeModelListener = treeModelListener;
    this.parentNode = parentNode;
    this.resources = resources;
    // Fields are set before registering, so propertyChange always finds them in place.
    this.resources.addChangeListener(this);
  }
}
