/*
 * Leaf node for one JMS queue in the console tree: it reports no children, takes its label from
 * the queue interactor and exposes that interactor to callers.
 */
package com.dorbevel;

import com.dorbevel.gui.server.jms.QueueInteractor;

import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Enumeration;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;

public class QueueTreeNode extends TreeNodeAdapter implements PropertyChangeListener
{
  /**
   * Set on the first toString call and reused afterwards, so a later name change on the interactor
   * does not alter the label.
   */
  protected String cachedName;
  protected QueueInteractor interactor;
  protected ServerConnection parentGroup;
  protected TreeModelListener listener;

  public void mousePressed(MouseEvent evt)
  {
    // We don't do anything specific when it's pressed.
  }

  public String toString() 
  {
    if ( cachedName == null )
      cachedName =  interactor.getName();

    return cachedName;
  }

  public QueueTreeNode(TreeModelListener treeListener, TreeNode parent,
                       ServerConnection parentGroup, QueueInteractor iac)
  {
    super( parent );

    this.interactor = iac;
    this.parentGroup = parentGroup;
    this.listener = treeListener;
    // Registers this node for property events; propertyChange has an empty body, so these events
    // change nothing here.
    interactor.addPropertyListener(this);
  }

  /*****************************************************************************
  javax.swing.tree.TreeNode method implementation
  *****************************************************************************/
  public TreeNode getChildAt(int childIndex)
  {
    // Returns null for every index, matching a child count of 0.
    return null;
  }
  public TreeNode getParent()
  {
    // parentNode is inherited; the parent given to the constructor is handed to the superclass
    // constructor.
    return parentNode;
  }

  /*****************************************************************************
  java.beans.PropertyChangeListener method implementation
  *****************************************************************************/
  public void propertyChange(PropertyChangeEvent evt)
  {

  }

  /*****************************************************************************
  javax.swing.tree.TreeNode
  *****************************************************************************/
  public int getChildCount()
  {
    return 0;
  }
  public boolean getAllowsChildren()
  {
    return false;
  }
  public Enumeration children(){
    // A fresh empty enumeration on each call.
    return Collections.enumeration(Collections.EMPTY_LIST);
  }
  public int getIndex(TreeNode node)
  {
    // -1 for any node, since this node has no children.
    return -1;
  }
  public boolean isLeaf()
  {
    return true;
  }

  public QueueInteractor getInteractor()
  {
    return interactor;
  }
}
