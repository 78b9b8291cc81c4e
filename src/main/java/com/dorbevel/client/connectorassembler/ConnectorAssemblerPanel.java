/*
 * Shows one connector archive as a tree rooted at a ConnectorArchiveNode, with a
 * ConnectorInfoPanel beside it. Each setArchive call replaces the root node and the tree model.
 */
package com.dorbevel.client.connectorassembler;

import com.dorbevel.ConnectorArchiveNode;
import com.dorbevel.ConnectorInfoPanel;
import com.dorbevel.TreeModelChangeListener;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.server.connector.deployment.ConnectorArchive;

import javax.naming.Context;
import javax.swing.tree.DefaultTreeModel;

/**
 * Tree and editor of one connector archive: the archive, its resource adapters and its files.
 */
public class ConnectorAssemblerPanel extends AssemblerPanel
{
  protected ConnectorArchive archive;

  public void setArchive(ConnectorArchive archive)
  {
    this.archive = archive;
    // The listener needs the tree when it is created but gets the model only after the root node
    // exists, so it is wired in two steps.
    TreeModelChangeListener refresher = new TreeModelChangeListener(tree);
    this.rootNode = new ConnectorArchiveNode(refresher, null, archive, archive.getContext());
    this.treeModel = new DefaultTreeModel(this.rootNode);
    refresher.setTreeModel(this.treeModel);
    this.tree.setModel(this.treeModel);
    showComponent(new ConnectorInfoPanel(archive, deployment), null);
  }

  public void setContext(Context context)
  {
    ((ConnectorArchiveNode) this.rootNode).setContext(context);
  }

  public ConnectorAssemblerPanel(ConnectorArchive archive, boolean deployment)
  {
    super(deployment);
    setArchive(archive);
    // The split pane is laid out only after setArchive has filled the tree and info panel.
    layoutSplitPane();
  }
}
