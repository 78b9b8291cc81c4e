/*
 * Tree node for a connector archive with two fixed children: an AdapterTreeNode built from the
 * descriptor, then a DirectoryNode showing the naming context's "Files" entry. setContext replaces
 * only that Files node's container, which clears its cached children and notifies the tree
 * listener.
 */
package com.dorbevel;

import com.dorbevel.naming.ContextContainer;

import javax.naming.Context;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;

public class ArchiveNode extends TreeNodeBase implements Typed
{
  private ConnectorDescriptor archive;
  private DirectoryNode fileNode;

  private TreeModelListener treeListener;


  public String toString()
  {
    return archive.getName();
  }

  public ArchiveNode(TreeModelListener treeListener, TreeNode parent, ConnectorDescriptor bean, Context context)
  {
    super(parent);

    this.archive = bean;
    this.treeListener = treeListener;

    children.add(new AdapterTreeNode(treeListener, this, bean));

    fileNode = new DirectoryNode(treeListener, this, new ContextContainer(context, "Files"), null);

    children.add(fileNode);
  }

  public ConnectorDescriptor getArchive()
  {
    return this.archive;
  }

  public String getType()
  {
    return "connectorArchive";
  }

  public void setContext(Context context)
  {
    fileNode.setContainer(new ContextContainer(context, "Files"));
  }
}
