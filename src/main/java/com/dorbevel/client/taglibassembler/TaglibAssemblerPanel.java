/*
 * Shows a tag library archive as a tree with a TaglibNode root beside a TaglibPanel for the
 * library's settings. setArchive rebuilds both the tree and the panel, and it must run before
 * setContext, which casts the root node.
 */
package com.dorbevel.client.taglibassembler;

import com.dorbevel.TaglibNode;
import com.dorbevel.TreeModelChangeListener;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.client.taglibassembler.info.TagLibraryArchive;

import javax.naming.Context;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.tree.DefaultTreeModel;

public class TaglibAssemblerPanel extends AssemblerPanel
{
  public void setArchive( TagLibraryArchive archive )
    throws InstantiationException
  {
    this.tagLibraryArchive = archive;
    // The refresher is made first because the root node needs it, and it receives the tree model
    // only once that model wraps the root.
    TreeModelChangeListener treeRefresher = new TreeModelChangeListener( tree );
    rootNode = new TaglibNode( null, treeRefresher, archive, archive.getContext() );
    treeModel = new DefaultTreeModel( rootNode );
    tree.setModel( treeModel );
    treeRefresher.setTreeModel( treeModel );
    tree.revalidate();
    taglibPanel = new TaglibPanel( archive, false );
    // Replace it...
    showComponent( taglibPanel, null );
  }

  public JComponent createPanelFor( Object o )
  {
    // Every TaglibNode maps to the one panel built in setArchive.
    if (o instanceof TaglibNode)
      return taglibPanel;
    else
      return super.createPanelFor(o);
  }

  public void setContext( Context context )
  {
    ( (TaglibNode) rootNode ).setContext( context );
  }

  public TaglibAssemblerPanel( TagLibraryArchive archive, boolean readOnly )
  {
    super( readOnly );
    this.tagLibraryArchive = archive;
    layoutSplitPane();
  }
  protected TagLibraryArchive tagLibraryArchive;
  protected JPanel taglibPanel;
}
