/*
 * Shows an EJB package as a tree beside a detail view. The constructor registers a
 * DeploymentPanelFactory whose ejbJarPanel is created up front. loadDeployment then builds a fresh
 * tree model and security-roles table for a deployment and displays that ejbJarPanel for the
 * package.
 */
package com.dorbevel.client.ejbdeployer;

import com.dorbevel.ApplicationDeployer;
import com.dorbevel.DeploymentPanelFactory;
import com.dorbevel.EJBJarNode;
import com.dorbevel.EjbDeployment;
import com.dorbevel.TreeModelChangeListener;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.client.assembler.SecurityRolesTableModel;
import com.dorbevel.client.ejbassembler.EJBJarPanel;
import com.dorbevel.server.ejb.deployment.EJBPackage;

import java.io.IOException;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;

public class EJBDeployerPanel
  extends AssemblerPanel
  implements TreeSelectionListener
{
  protected EJBPackage ejbJar;

  protected JScrollPane securityRolesScrollPane;

  protected JTable securityRolesTable;

  protected ApplicationDeployer installation;

  protected DeploymentPanelFactory factory;

  public void loadDeployment(EjbDeployment deployment)
    throws InstantiationException, IOException
  {
    ejbJar = deployment.getEjbPackage();

    // The refresher is created first because the root node needs it, and it receives the tree
    // model only after that model has been built around the root.
    TreeModelChangeListener refresher = new TreeModelChangeListener(tree);
    rootNode = new EJBJarNode(refresher, null, deployment, "<unknown>", true);

    treeModel = new DefaultTreeModel(rootNode);
    refresher.setTreeModel(treeModel);
    tree.setModel(treeModel);
    tree.revalidate();

    SecurityRolesTableModel model = new SecurityRolesTableModel(ejbJar, true);
    securityRolesTable = new JTable(model);
    securityRolesScrollPane = new JScrollPane(securityRolesTable);

    //-- we just select the default display panel here
    factory.ejbJarPanel.setEjbJar(ejbJar);
    // After every load, the factory's package panel becomes the initial detail view.
    showComponent(factory.ejbJarPanel, null);
  }

  public EJBDeployerPanel(ApplicationDeployer installation)
  {
    super(true);
    this.installation = installation;
    factory = new DeploymentPanelFactory(installation);
    // Must be set here because loadDeployment dereferences it.
    factory.ejbJarPanel = new EJBJarPanel(true);
    addComponentFactory(factory);
    layoutSplitPane();
  }
}
