/*
 * Provides the tree-and-detail panel for an enterprise archive. The constructor requires a
 * non-null installation, registers a DeploymentPanelFactory for it, stores the archive and lays
 * out the split pane. The tree is only filled when setArchive runs: it builds a new EARTreeNode
 * root and tree model, wires them to the tree, and shows an EARPanel populated from the archive.
 * The archive also supplies the security roles.
 */
package com.dorbevel.client.eardeployer;

import com.dorbevel.ApplicationDeployer;
import com.dorbevel.DeploymentPanelFactory;
import com.dorbevel.SecurityRoleHolder;
import com.dorbevel.TreeModelChangeListener;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.client.assembler.SecurityRolesTableModel;
import com.dorbevel.client.earassembler.EARPanel;
import com.dorbevel.client.earassembler.EARTreeNode;
import com.dorbevel.server.deployment.EnterpriseArchive;

import java.io.IOException;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;

public class EARDeployerPanel extends AssemblerPanel implements TreeSelectionListener
{
  protected EnterpriseArchive archive;
  protected JScrollPane securityRolesScrollPane;
  protected JTable securityRolesTable;
  protected EARTreeNode earTreeNode;

  protected ApplicationDeployer installation;

  public void layoutSplitPane()
  {
    super.layoutSplitPane();
  }

  public void setArchive(EnterpriseArchive ear)
      throws InstantiationException, IOException
  {
    this.archive = ear;
    // The refresher is created before the model exists. It is linked to the model by setTreeModel
    // below, because the root node needs the refresher when it is constructed.
    TreeModelChangeListener treeRefresher = new TreeModelChangeListener(tree);
    // One node is stored in both fields, so getRootNode and the superclass see the same root.
    rootNode = earTreeNode = new EARTreeNode(treeRefresher, null, ear, installation);
    treeModel = new DefaultTreeModel(rootNode);
    treeRefresher.setTreeModel(treeModel);
    tree.setModel(treeModel);
    tree.revalidate();

    // The table and its scroll pane are rebuilt for every archive that is set.
    SecurityRolesTableModel tm = new SecurityRolesTableModel(ear, true);
    securityRolesTable = new JTable(tm);

    securityRolesScrollPane = new JScrollPane(securityRolesTable);

    EARPanel ear1 = new EARPanel(true);
    ear1.populate(ear);

    // The detail side starts by showing the archive's own panel.
    showComponent(ear1, null);
  }

  protected SecurityRoleHolder getSecurityRoles()
  {
    // Returns the archive that was last set, or the one given to the constructor.
    return archive;
  }

  public EARTreeNode getRootNode()
  {
    // Within this class, only setArchive assigns an EARTreeNode to rootNode.
    return (EARTreeNode) rootNode;
  }


  public EARDeployerPanel(EnterpriseArchive ear, ApplicationDeployer theInstallation)
      throws InstantiationException, IOException
  {
    super(true);
    this.installation = theInstallation;
    // The check runs before the factory is registered, so a null installation registers nothing.
    if (installation == null)
    {
      throw new NullPointerException("installation was null");
    }
    addComponentFactory(new DeploymentPanelFactory(installation));
    this.archive = ear;
    layoutSplitPane();
  }
}
