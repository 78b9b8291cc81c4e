/*
 * Tree node whose children are built on demand from the library's tags rather than stored.
 * getChildCount is the size of the tag list, getChildAt wraps the tag at that index in a new
 * RemovableMappingNode, and getIndex maps a child back through its tag. A "tags" property change
 * tells the tree listener that the structure under this node changed. Its popup menu offers an Add
 * Tag action.
 */
package com.dorbevel;

import com.dorbevel.client.taglibassembler.AddTagAction;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class TagsNode extends TreeNodeBase implements PropertyChangeListener, PopupMenuProvider
{
  private TreeModelListener treeListener;

  private TagLibrary taglib;

  public JPopupMenu createPopupMenu (Object[] o)
  {
    JPopupMenu result = new JPopupMenu ();

    javax.swing.JMenuItem item = new javax.swing.JMenuItem ("Add Tag");

    item.addActionListener (new AddTagAction (taglib));

    result.add (item);

    return result;
  }

  public String toString ()
  {
    return "Tags";
  }

  public TagsNode (TreeNode parent, TreeModelListener treeListener, TagLibrary taglib)
  {
    super (parent);

    this.taglib = taglib;
    this.treeListener = treeListener;

    taglib.addPropertyListener (this);
  }

  /**
   * A new node is returned on every call, so a child's identity rests on its tag, which getIndex
   * looks up.
   */
  public TreeNode getChildAt (int position)
  {
    return new RemovableMappingNode (this, (TagDescriptor)taglib.getTags ().get (position));
  }

  public TagLibrary getTaglib ()
  {
    return this.taglib;
  }


  public void propertyChange (PropertyChangeEvent e)
  {
    if (! e.getPropertyName().equals ("tags")) return;

    try
    {
      // Without a tree listener, tag changes are simply not reported; any failure while notifying
      // is logged instead of thrown.
      if (treeListener == null) return;

      treeListener.treeStructureChanged (new TreeModelEvent (this, (TreePath)null));
    }
    catch (Throwable t)
    {
      AppFrame.logError (t);
    }
  }

  public int getChildCount ()
  {
    return taglib.getTags ().size ();
  }

  public int getIndex (TreeNode child)
  {
    // Nodes of any other type are reported as not found, with -1.
    return child instanceof RemovableMappingNode
      ? taglib.getTags ().indexOf (
          ((RemovableMappingNode)child).getMapping ())
            : -1;
  }
}
