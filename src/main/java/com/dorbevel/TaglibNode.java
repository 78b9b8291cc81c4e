/*
 * Container tree node for a tag library archive with two fixed children: a TagLibraryNode for the
 * archive, then a directory node for the archive's files under the label "Files". setContext later
 * swaps the files node's backing container without replacing the node.
 */
package com.dorbevel;

import com.dorbevel.client.taglibassembler.info.TagLibraryArchive;
import com.dorbevel.naming.ContextContainer;

import javax.naming.Context;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;

public class TaglibNode extends ContainerTreeNode
{
  private TreeModelListener treeListener;
  private TagLibraryArchive taglibArchive;
  private ContextDirectoryNode filesNode;

  public void setContext(Context context)
  {
    // Only the directory's container changes; the same node stays the second child.
    this.filesNode.setContainer(new ContextContainer(context, "Files"));
  }

  public String toString()
  {
    // Falls back to "Taglib" when the archive name is null or empty.
    return (this.taglibArchive.getName6() == null) || (this.taglibArchive.getName6().equals("")) ? "Taglib" : this.taglibArchive.getName6();
  }

  public TagLibraryArchive getTaglibArchive()
  {
    return this.taglibArchive;
  }

  public TaglibNode(TreeNode parent, TreeModelListener listener, TagLibraryArchive archive, Context context)
  {
    super(parent);

    this.taglibArchive = archive;
    this.treeListener = listener;

    // Order matters: the library node is child 0 and the files node child 1.
    this.children.add(new TagLibraryNode(this, listener, archive));

    ContextContainer container = new ContextContainer(context, "Files");

    this.filesNode = new ContextDirectoryNode(listener, this, container, null);

    this.children.add(this.filesNode);
  }
}
