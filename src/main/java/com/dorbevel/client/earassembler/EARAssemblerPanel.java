/*
 * Shows an enterprise archive as a tree, with an EARPanel for the archive's own settings as the
 * default detail view. loadArchive rebuilds everything from a given archive, namely the tree model
 * and its refresh listener, the security-roles table and the EARPanel, so a frame can switch
 * archives by calling it again. setContext passes a naming context on to the tree's root node.
 */
package com.dorbevel.client.earassembler;

import com.dorbevel.SecurityRoleHolder;
import com.dorbevel.TreeModelChangeListener;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.client.assembler.SecurityRolesTableModel;
import com.dorbevel.server.deployment.EnterpriseArchive;

import java.io.IOException;

import javax.naming.Context;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class EARAssemblerPanel
  extends AssemblerPanel
implements TreeSelectionListener
{

  public void layoutSplitPane()
  {
    super.layoutSplitPane();
  }

  public void loadArchive(EnterpriseArchive a) throws InstantiationException, IOException
  {
    this.archive = a;

    // The refresher needs the model before it can forward events, hence the order: node, model,
    // setTreeModel, then setModel on the tree.
    TreeModelChangeListener treeRefresher = new TreeModelChangeListener(tree);
    rootNode = new EARTreeNode(treeRefresher, null, a, null);
    treeModel = new DefaultTreeModel(rootNode);
    treeRefresher.setTreeModel(treeModel);
    tree.setModel(treeModel);
    tree.revalidate();
    // A structure-changed event rooted at the new node makes the tree redraw the whole hierarchy.
    treeRefresher.treeStructureChanged(new TreeModelEvent((Object)rootNode, (TreePath)null));

    SecurityRolesTableModel m = new SecurityRolesTableModel(a, false);
    securityRolesTable = new JTable(m);
    securityRolesScrollPane = new JScrollPane(securityRolesTable);
    // The false flag builds the panel without its deployment tabs, so only the display name and
    // description are shown.
    archivePanel = new EARPanel(false);
    archivePanel.populate(a);
    showComponent(archivePanel, null);
  }

  protected SecurityRoleHolder getSecurityRoles()
  {
    // The archive itself is the holder of the security roles.
    return archive;
  }

  /**
   * Returns the root node of the archive tree.
   */
  public EARTreeNode getTreeRoot()
  {
    return (EARTreeNode)rootNode;
  }

  public void setContext(Context c)
  {
    ((EARTreeNode)rootNode).bindFilesContext(c);
  }

  protected EnterpriseArchive archive;
  protected JScrollPane securityRolesScrollPane;
  protected JTable securityRolesTable;
  protected EARPanel archivePanel;

  public EARAssemblerPanel(EnterpriseArchive a, boolean splitPane) throws IOException
  {
    // The archive is loaded before the split pane is laid out, so the tree and detail panel exist
    // when layout runs.
    super(splitPane);

    try {
      loadArchive(a);
      layoutSplitPane();
    }
    catch (InstantiationException x)
    {
      // A load failure is reported in a dialog and construction still finishes, leaving a panel
      // without a loaded archive.
      JOptionPane.showMessageDialog(this, x.getMessage(), "Error loading archive", JOptionPane.ERROR_MESSAGE);
    }
  }
}
