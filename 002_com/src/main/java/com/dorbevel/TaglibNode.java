/*
 * Tree node for one TagLibrary, labelled with its name or "Taglib" when the name is null or empty.
 * It is built with two children, tags first and files second: a TagsNode for the library, then a
 * DirectoryNode over a "Files" container on the given context. setContext repoints that directory
 * node at a new context without rebuilding the children.
 */
package com.dorbevel;

import com.dorbevel.naming.ContextContainer;

import javax.naming.Context;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;

public class TaglibNode extends TreeNodeBase
{
  private TagLibrary taglib;

  private TreeModelListener treeListener;

  private DirectoryNode filesNode;

  public String toString ()
  {
    return (taglib.getName () == null || taglib.getName().equals ("")) ? "Taglib" : taglib.getName ();
  }

  public TaglibNode (TreeNode parent, TreeModelListener treeListener, TagLibrary taglib, Context ctx)
  {
    super (parent);

    this.taglib = taglib;
    this.treeListener = treeListener;

    children.add (new TagsNode (this, treeListener, taglib));

    filesNode = new DirectoryNode (treeListener, this, new ContextContainer (ctx, "Files"), null);

    children.add (filesNode);
  }

  public TagLibrary getTaglib ()
  {
    return this.taglib;
  }

  public void setContext (Context ctx)
  {
    filesNode.setContainer (new ContextContainer (ctx, "Files"));
  }
}
