/*
 * Represents one named binding of a naming context as a leaf in a Swing tree, and lets the user
 * act on it through a popup menu or drag it out. The node holds its parent, the owning context and
 * its binding name. That name feeds the display text, the popup menu selection, the drag payload
 * and getPath. The drag callbacks are empty, so nothing happens on this side once a drop ends.
 */
package com.dorbevel;

import com.dorbevel.gui.naming.ContextPopupMenu;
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

public class ContextNode implements TreeNode, MenuProvider, DragGestureListener, DragSourceListener, BeanItem
{
  protected TreeNode parent;
  protected ContextContainer context;
  protected String name;

  public void setName(String name)
  { this.name=name;
  }

  public boolean getAllowsChildren()
  { return false;
  }

  public int getChildCount()
  { return 0;
  }

  public TreeNode getParent()
  { return parent;
  }

  public int getIndex(TreeNode node)
  { return -1;
  }

  public TreeNode getChildAt(int ind)
  { throw new java.lang.ArrayIndexOutOfBoundsException(String.valueOf(ind));
  }

  public boolean isLeaf()
  { return true;
  }

  public Enumeration children()
  { return Collections.enumeration(Collections.EMPTY_LIST);
  }

  public String toString()
  { return name;
  }

  /**
   * With a selection, only the names of ContextNode entries are collected, so other node types are
   * skipped and the list may end up empty. A null selection means the menu acts on this node
   * alone.
   */
  public JPopupMenu createPopupMenu(Object[] sel)
  { List sel2=new ArrayList();
    if (sel!=null)
    { for (int i=0;i<sel.length;i++)
        if (sel[i] instanceof ContextNode)
          sel2.add(((ContextNode)sel[i]).name);
    }
    else
      sel2.add(name);

    return new ContextPopupMenu(context, null, sel2);
  }

  /**
   * Starts a copy drag whose payload is the owning context plus a one-element list holding this
   * binding's name; this node receives the drag events.
   */
  public void dragGestureRecognized(DragGestureEvent event)
  { event.startDrag(DragSource.DefaultCopyDrop,
                    new ContextTransferable(context, Arrays.asList(new String[]{name})),
                    this);
  }

  public void dragDropEnd(DragSourceDropEvent event)
  {
  }

  public void dragEnter(DragSourceDragEvent event)
  {
  }

  public void dragExit(DragSourceEvent event)
  {
  }

  public void dragOver(DragSourceDragEvent event)
  {
  }

  public void dropActionChanged(DragSourceDragEvent event)
  {
  }

  /**
   * Builds the path from the bottom up, prefixing each name and a "/". It stops below the ancestor
   * whose parent is not a ContextNode, so that ancestor acts as the root and is left out. For a
   * non-ContextNode over R over X over Y, Y yields "X/Y".
   */
  public String getPath()
  { StringBuffer buffer=new StringBuffer();
    ContextNode node=this;
    while (node instanceof ContextNode)
    { buffer.insert(0, node.toString());
      TreeNode ppa=node.getParent();
      if ((ppa instanceof ContextNode)
          && (((ContextNode)ppa).getParent() instanceof ContextNode))
      { node=(ContextNode)ppa;
        buffer.insert(0, "/");
      }
      else
        node=null;
    }
    return buffer.toString();
  }

  public String getNodeType()
  { return "document";
  }

  public ContextNode(TreeNode parent, ContextContainer context, String name)
  { this.parent=parent;
    this.context=context;
    this.name=name;
  }
}
