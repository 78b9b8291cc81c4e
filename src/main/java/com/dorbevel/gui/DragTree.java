/*
 * A JTree that hands drag and drop to its own nodes. It registers itself as drop target and drag
 * gesture listener for copy and move; a recognized gesture goes to the lead-selected node, and a
 * drop to the node under the drop point, when that node implements the matching listener
 * interface. Every other drag source and drop target callback does nothing.
 */
package com.dorbevel.gui;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class DragTree extends javax.swing.JTree
implements DragGestureListener, DragSourceListener, DropTargetListener
{
  /**
   * With no lead selection, or a node that is not a DragGestureListener, the gesture is ignored
   * and no drag starts.
   */
  public void dragGestureRecognized(DragGestureEvent dragEvent)
  {
    DragGestureListener listener = getDragGestureListener();
    if (listener != null)
      listener.dragGestureRecognized(dragEvent);
  }
  public void dragDropEnd(DragSourceDropEvent event)
  {}
  public void dragEnter(DragSourceDragEvent event)
  {}
  public void dragExit(DragSourceEvent event)
  {}
  public void dragOver(DragSourceDragEvent event)
  {}
  public void dropActionChanged(DragSourceDragEvent event)
  {}
  /**
   * Nodes in the model must implement TreeNode, or the cast throws ClassCastException.
   */
  public DragGestureListener getDragGestureListener()
  {
    DragGestureListener listener = null;
    
    javax.swing.tree.TreePath path = getLeadSelectionPath();
    if (path != null) {
      TreeNode node = (TreeNode) path.getLastPathComponent();
      if (node instanceof DragGestureListener)
	listener = (DragGestureListener) node;
    }
    return listener;
  }
  public DropTargetListener getDropTargetListener(int x, int y)
  {
    // getPathForLocation returns null when the point is not over a row, which leads to a rejected
    // drop.
    TreePath path = getPathForLocation(x, y);
    DropTargetListener listener = null;
    if (path != null) {
      TreeNode node = (TreeNode) path.getLastPathComponent();
      if (node instanceof DropTargetListener)
	listener = (DropTargetListener) node;
    }
    
    return listener;
  }
  public void drop(DropTargetDropEvent ev)
  {
    DropTargetListener listener = getDropTargetListener((int) ev.getLocation()
      .getX(),
							(int) ev.getLocation()
							  .getY());
    // When no node under the point accepts drops, the drop is rejected and nothing is transferred.
    if (listener == null)
      ev.rejectDrop();
    else
      listener.drop(ev);
  }
  public void dragEnter(DropTargetDragEvent ev)
  {}
  public void dragExit(DropTargetEvent ev)
  {}
  public void dragOver(DropTargetDragEvent ev)
  {}
  public void dropActionChanged(DropTargetDragEvent ev)
  {}

  public DragTree()
  {
    DragSource source = DragSource.getDefaultDragSource();
    // Constructing the DropTarget with this component installs it as the tree's drop target, so no
    // field needs to hold it.
    DropTarget dropTarget = new DropTarget(this, DnDConstants.ACTION_COPY
					     | DnDConstants.ACTION_MOVE,
					   this);
    source.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY
						    | DnDConstants.ACTION_MOVE,
					      this);
  }
}
