/*
 * A JTree that acts as its own drag source and drop target, and forwards each gesture to the tree
 * node involved. A recognized drag goes to the lead-selection node if that node implements
 * DragGestureListener. A drop goes to the node under the drop point if that node implements
 * DropTargetListener; otherwise the tree rejects it. The other listener callbacks do nothing, so
 * enter, over and exit feedback is not passed on to nodes.
 */
package com.dorbevel;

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

import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class DnDTree extends JTree implements DragGestureListener, DragSourceListener, DropTargetListener {
    public void dropActionChanged(DragSourceDragEvent e) {
    }
    public void dropActionChanged(DropTargetDragEvent e) {
    }

    public DnDTree() {
        DragSource dragSource = DragSource.getDefaultDragSource();
        // Creating the DropTarget attaches it to this component, so the new object does not need
        // to be kept in a field.
        new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, this);
        dragSource.createDefaultDragGestureRecognizer(
            this,
            DnDConstants.ACTION_COPY_OR_MOVE,
            this
        );
    }

    public void dragExit(DragSourceEvent e) {
    }
    public void dragDropEnd(DragSourceDropEvent e) {
    }
    public void dragExit(DropTargetEvent e) {
    }
    public void dragEnter(DragSourceDragEvent e) {
    }
    public void dragOver(DragSourceDragEvent e) {
    }
    public void dragEnter(DropTargetDragEvent e) {
    }
    public void dragOver(DropTargetDragEvent e) {
    }
    /**
     * The point's coordinates are truncated to ints. The node found there decides whether to
     * accept the drop; with no such node the drop is rejected here.
     */
    public void drop(DropTargetDropEvent e) {
        DropTargetListener dropListener = getDropListenerAt(
            (int)e.getLocation().getX(),
            (int)e.getLocation().getY()
        );
        if ( dropListener != null) {
            dropListener.drop(e);
        } else {
            e.rejectDrop();
        }

    }
    /**
     * Returns null when nothing is selected or the lead node cannot handle drags, and
     * dragGestureRecognized then ignores the gesture.
     */
    public DragGestureListener getLeadDragListener() {
        TreePath currentLeadSelection = this.getLeadSelectionPath();
        if (currentLeadSelection!=null) {
            TreeNode treeNode = (TreeNode)currentLeadSelection.getLastPathComponent();
            if (treeNode instanceof DragGestureListener) {
                return (DragGestureListener)treeNode;
            }
        }
        return null;
    }
    /**
     * getPathForLocation gives null off any row, so a drop onto empty space finds no listener and
     * is rejected.
     */
    public DropTargetListener getDropListenerAt(int x, int y) {
        TreePath path = this.getPathForLocation(x, y);
        if (path!=null) {
            TreeNode treeNode = (TreeNode)path.getLastPathComponent();
            if (treeNode instanceof DropTargetListener) {
                return (DropTargetListener)treeNode;
            }
        }
        return null;
    }

    public void dragGestureRecognized(DragGestureEvent e) {
        DragGestureListener dragListener = this.getLeadDragListener();
        if (dragListener!=null) {
            dragListener.dragGestureRecognized(e);
        }
    }
}
