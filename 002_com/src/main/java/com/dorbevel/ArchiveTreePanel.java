/*
 * Shows a connector archive as a tree of nodes, with an info form for the archive on the
 * right-hand side. The constructor calls loadArchive before initView. loadArchive builds a fresh
 * root node and tree model, installs them in the inherited tree and replaces the form, so calling
 * it again swaps in another archive. setContext hands a naming context to the current root node.
 */
package com.dorbevel;

import java.io.IOException;

import javax.naming.Context;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;

public class ArchiveTreePanel extends DetailTreePanel implements TreeSelectionListener
{
    protected ConnectorDescriptor archive;
    protected ConnectorInfoPanel infoPanel;

    public ArchiveTreePanel(ConnectorDescriptor archive, boolean readOnly)
        throws InstantiationException, IOException
    {
        super(readOnly);
        loadArchive(archive);
        initView();
    }

    public void loadArchive(ConnectorDescriptor archive)
        throws InstantiationException, IOException
    {
        this.archive = archive;

        infoPanel = null;

        TreeModelChangeListener modelChangeListener = new TreeModelChangeListener(tree);
        rootNode = new ArchiveNode(modelChangeListener, null, archive, archive.getFileNode());
        treeModel = new DefaultTreeModel(rootNode);
        // The listener has to exist before the root node that takes it, so it is created without a
        // model and given the model only after the model has been built around that root.
        modelChangeListener.setTreeModel(treeModel);

        tree.setModel(treeModel);

        tree.revalidate();

        infoPanel = new ConnectorInfoPanel( archive, false);

        showRightComponent(infoPanel, null);
    }
    public void initView()
    {
        super.initView();
    }

    /**
     * rootNode here is the ArchiveNode assigned by loadArchive, which the cast relies on.
     */
    public void setContext(Context context)
    {
      ((ArchiveNode)rootNode).setContext(context);
    }
}
