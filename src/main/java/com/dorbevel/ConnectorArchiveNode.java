/*
 * Builds the tree node for a connector archive with two children: an adapter node for the archive,
 * then a directory node that browses the "Files" entry of the given context. setContext gives that
 * directory node a new container, which drops its cached children and tells the tree listener that
 * the structure changed.
 */
package com.dorbevel;

import com.dorbevel.naming.ContextContainer;
import com.dorbevel.server.connector.deployment.ConnectorArchive;

import javax.naming.Context;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;

public class ConnectorArchiveNode extends ContainerTreeNode implements BeanItem {
	public String toString() {
		return archive.getName6();
	}

    public void setContext(Context context) {
		filesNode.setContainer(new ContextContainer(context, "Files"));
    }

	public ConnectorArchive getArchive() {
		return archive;
	}

	public String getNodeType() {
		return "connectorArchive";
	}

	public ConnectorArchiveNode(TreeModelListener tml, TreeNode parent, ConnectorArchive archive, Context context) {
		super(parent);
		
		this.archive = archive;
		this.treeModelListener = tml;
		
		children.add(new AdapterTreeNode(tml, this, archive));
		
		filesNode = new ContextDirectoryNode(tml, this, new ContextContainer(context, "Files"), null);
		children.add(filesNode);
	}

	private ConnectorArchive archive;
	private ContextDirectoryNode filesNode;

	private TreeModelListener treeModelListener;
}
