/*
 * Detail tree panel whose root is a TaglibNode over the library's context, with one TaglibPanel
 * shown on the right for that library. The constructor only stores the library. load builds the
 * root, tree model and detail panel, so it must run before createEditorFor or bindContext does
 * anything useful.
 */
package com.dorbevel;

import javax.naming.Context;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.tree.DefaultTreeModel;

public class NamingTreePanel
extends DetailTreePanel
{
  protected TagLibrary serverContext;
  protected JPanel detailPanel;

  public NamingTreePanel( TagLibrary serverContext, boolean readOnly )
  {
    super( readOnly );

    this.serverContext = serverContext;

    initView();
  }

  public void load( TagLibrary serverContext ) 
  throws InstantiationException
  {
    this.serverContext = serverContext;

    // The listener is built with the tree and only given the model after the model exists, because
    // the model needs the root and the root needs the listener.
    TreeModelChangeListener listener = new TreeModelChangeListener(tree);
    rootNode = new TaglibNode(null, listener, serverContext, serverContext.getContext() );
    treeModel = new DefaultTreeModel(rootNode);
    tree.setModel( treeModel );
    listener.setTreeModel( treeModel );
    tree.revalidate();

    detailPanel = new TaglibPanel( serverContext, false );
    showRightComponent( detailPanel, null );
  }

  public JComponent createEditorFor( Object node )
  {
    if( node instanceof TaglibNode )
    {
      // Every TaglibNode shares the single detail panel created by load.
      return detailPanel;
    }
    return super.createEditorFor( node );
  }

  /**
   * The root must already be a TaglibNode set by load, or the cast fails.
   */
  public void bindContext( Context context )
  {
    ((TaglibNode)rootNode).setContext( context );
  }
}
