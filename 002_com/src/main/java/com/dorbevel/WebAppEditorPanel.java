/*
 * Tree-plus-detail editor for one web application configuration. setWebApp rebuilds the tree from
 * a WebAppTreeNode root and shows a WebAppGeneralPanel on the right, and setContext pushes a
 * naming context into the tree nodes.
 */
package com.dorbevel;

import java.io.IOException;

import javax.naming.Context;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.tree.DefaultTreeModel;

public class WebAppEditorPanel
extends DetailTreePanel
{
  protected WebAppConfig2 webApp;
  protected JScrollPane scrollPane;
  protected JTable table;
  protected WebAppGeneralPanel webAppPanel;
  
  public void setWebApp
    ( com.dorbevel.WebAppConfig2 webApp
    ) throws InstantiationException, IOException
  {
    this.webApp = webApp;
    // The listener is built before the model exists, so it receives the model afterwards, before
    // the tree displays it.
    TreeModelChangeListener listener = new TreeModelChangeListener(tree);
    rootNode = new WebAppTreeNode
      ( listener
      , null
      , webApp
      , false
      );
    treeModel = new DefaultTreeModel
      ( rootNode
      );
    listener.setTreeModel(treeModel);
    tree.setModel(treeModel);
    tree.revalidate();
    SecurityRolesTableModel srtm = new SecurityRolesTableModel(webApp, false);
    table = new JTable(srtm);
    scrollPane = new JScrollPane(table);
    
    webAppPanel = new WebAppGeneralPanel(false);
    webAppPanel.loadWebApp(webApp);
    showRightComponent( webAppPanel, null );
  }

  public WebAppEditorPanel
    ( com.dorbevel.WebAppConfig2 webApp
    , boolean readOnly
    ) throws InstantiationException, IOException
  {
    super(readOnly);
    // Installs the tree model and right-hand panel before initView runs.
    setWebApp( webApp );
    initView();
  }
  
  protected EntryListenable getRoleSet()
  {
    return webApp;
  }

  public void initView()
  {
    super.initView();
  }

  /**
   * Relies on setWebApp having run, since rootNode must be a WebAppTreeNode for the cast.
   */
  public void setContext(Context ctx)
  {
    ((WebAppTreeNode)rootNode).updateContext( ctx );
  }
}
