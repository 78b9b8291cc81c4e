/*
 * Represents an application client archive as a node in a Swing tree, labelled with the archive
 * name. At construction it adds four fixed children: environment entries, resource references, EJB
 * references, and a directory node over a "Files" naming context. The archive itself is passed to
 * the first three group nodes as their container, so their contents and change events come from
 * it. addFilesContext later replaces the files node's context without rebuilding the children.
 */
package com.dorbevel;

import com.dorbevel.naming.ContextContainer;
import com.dorbevel.server.deployment.ApplicationClientArchive;

import javax.naming.Context;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;

public class ApplicationClientNode extends ContainerTreeNode
  implements BeanItem {
  private ApplicationClientArchive archive;
  private ContextDirectoryNode filesNode;
  private TreeModelListener treeModelListener;
  private boolean readOnly;
  private ClientModule owner;

  public String toString() {
    return archive.getName();
  }

  /**
   * Swaps the container of the existing files node instead of adding a child, so the node keeps
   * exactly four children.
   */
  public void addFilesContext(Context context) {
    filesNode.setContainer(new ContextContainer(context, "Files"));
  }

  public ApplicationClientArchive getArchive() {
    return archive;
  }

  public String getNodeType() {
    return "applicationClient";
  }

  public ClientModule getOwner() {
    return owner;
  }

  public ApplicationClientNode(TreeModelListener treeModelListener, TreeNode parentNode,
                               ApplicationClientArchive archive, Context files,
                               ClientModule owner, boolean readOnly) {
    super(parentNode);
    this.archive = archive;
    this.owner = owner;
    this.treeModelListener = treeModelListener;
    this.readOnly = readOnly;

    // The order of these adds sets each child's position in the tree: environment first, then
    // resources, then EJB references, then files.
    children.add
            (new EnvironmentEntryGroupNode
             (treeModelListener, this, archive));
    children.add
            (new ResourceReferenceGroupNode
             (treeModelListener, this, archive));
    children.add
            (new EJBReferenceListNode(treeModelListener, this, archive,
                                      "EJB references", readOnly));
    // The files node is kept in a field so addFilesContext can reach it after construction.
    filesNode = new ContextDirectoryNode
            (treeModelListener, this, new ContextContainer(files, "Files"),
             null);
    children.add(filesNode);
  }
}
