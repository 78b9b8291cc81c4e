/*
 * Builds the assembler view for one application-client archive. On each archive change it rebuilds
 * the file tree rooted at an ApplicationClientNode and shows an ApplicationClientPanel in
 * read-only mode without a ClientModule. The listener that refreshes the tree gets its model only
 * after that model is built.
 */
package com.dorbevel.client.clientassembler;

import com.dorbevel.ApplicationClientNode;
import com.dorbevel.TreeModelChangeListener;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.server.deployment.ApplicationClientArchive;

import javax.naming.Context;
import javax.swing.JPanel;
import javax.swing.tree.DefaultTreeModel;

public class ClientAssemblerPanel extends AssemblerPanel {
  protected ApplicationClientArchive archive;
  protected JPanel clientPanel;

  public void setArchive(ApplicationClientArchive archive) {
    this.archive = archive;

    TreeModelChangeListener refresher =new TreeModelChangeListener (tree);
    this.rootNode = new ApplicationClientNode(refresher, null,
        archive, archive.getContext(), null, false);
    this.treeModel = new DefaultTreeModel(this.rootNode);
    refresher.setTreeModel (this.treeModel);
    this.tree.setModel(this.treeModel);
    this.tree.revalidate();

    // A null ClientModule and false mean only the manifest and description fields are shown,
    // without the auto-start controls.
    this.clientPanel = new ApplicationClientPanel(archive, null, false);
    showComponent(this.clientPanel, null);
  }

  /**
   * Depends on setArchive having set rootNode to an ApplicationClientNode, which the constructor
   * always does first.
   */
  public void setContext(Context context) {
    ((ApplicationClientNode) this.rootNode).addFilesContext(context);
  }

  public ClientAssemblerPanel(ApplicationClientArchive archive, boolean editable) {
    super(editable);
    // Sets up the tree and detail panel before layoutSplitPane arranges them.
    setArchive(archive);

    layoutSplitPane();
  }
}
