/*
 * Represents one leaf binding in the naming tree. It answers TreeNode queries as a childless node,
 * offers a context menu over the selected names, and starts a copy drag that carries its name. The
 * shared container and the name together identify the binding for both the menu and the drag.
 */
package com.dorbevel;

import com.dorbevel.naming.ContextContainer;

import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

public class NamingTreeNode implements TreeNode, PopupMenuProvider, DragGestureListener, DragSourceListener, Typed
{
  protected TreeNode parent;
  protected ContextContainer container;

  protected String name;

  public JPopupMenu createPopupMenu ( Object[] selection )
  {
    // Selected items that are not NamingTreeNodes are skipped, and with a null selection the menu
    // acts on this node only.
    List l = new ArrayList();
    if (selection != null)
    {
      for (int i = 0; i < selection.length; i++)
      {
        if (selection[i] instanceof NamingTreeNode)
        {
          l.add(((NamingTreeNode) selection[i]).name);
        }
      }
    }
    else
    {
      l.add(this.name);
    }

    return new NamingContextMenu(this.container,
                                 null,
                                 l);
  }

  public void dropActionChanged ( DragSourceDragEvent event )
  {
  }

  public String toString ()
  {
    return name;
  }

  public TreeNode getChildAt ( int childIndex )
  {
    // A leaf has no children, so every index is out of range.
    throw new ArrayIndexOutOfBoundsException(String.valueOf(childIndex));
  }

  public TreeNode getParent ()
  {
    return parent;
  }

  public NamingTreeNode ( TreeNode parent,
                          ContextContainer container,
                          String name )
  {
    this.parent = parent;
    this.container = container;
    this.name = name;
  }

  public int getChildCount ()
  {
    return 0;
  }

  public boolean getAllowsChildren ()
  {
    // Matches the rest of the leaf answers: a child count of 0, getIndex returning -1 and isLeaf
    // returning true.
    return false;
  }

  public Enumeration children ()
  {
    return Collections.enumeration(Collections.EMPTY_LIST);
  }

  public void dragExit ( DragSourceEvent event )
  {
  }

  public void dragDropEnd ( DragSourceDropEvent event )
  {
  }

  public int getIndex ( TreeNode node )
  {
    return -1;
  }

  public boolean isLeaf ()
  {
    return true;
  }

  public void dragEnter ( DragSourceDragEvent event )
  {
  }

  public void dragOver ( DragSourceDragEvent event )
  {
  }

  public String getType ()
  {
    return "document";
  }

  public void setName ( String newName )
  {
    this.name = newName;
  }

  public void dragGestureRecognized(DragGestureEvent event)
  {
    // The drag offers a copy of a one-element name list, and this node acts as its own listener,
    // whose callbacks do nothing.
    event.startDrag(DragSource.DefaultCopyDrop,
                    new ContextTransferable(this.container,
                                Arrays.asList(new String[] { this.name })),
                    this);

  }

  // Slash-separated path of node names; the tree's root node is not included.
  public String getPath ()
  {
    StringBuffer result = new StringBuffer();
    NamingTreeNode cur = this;
    // The loop steps up only when the parent itself has a NamingTreeNode parent, so the topmost
    // ancestor is left out. For example, with root R, child A and grandchild B all
    // NamingTreeNodes, starting at B yields A/B.
    while (cur instanceof NamingTreeNode)
    {
      result.insert(0, cur.toString());
      TreeNode parent = cur.getParent();
      if (parent instanceof NamingTreeNode && (((NamingTreeNode) parent).getParent() instanceof NamingTreeNode))
      {
        cur = (NamingTreeNode) parent;
        result.insert(0, "/");
      }
      else
      {
        cur = null;
      }
    }
    return result.toString();
  }
}
