/*
 * Assembler panel for an EJB jar. loadArchive builds a tree rooted at an EJBJarNode for the
 * deployment, installs its model and shows an EJBJarPanel with the jar's own properties. A
 * TreeModelChangeListener is created before its model and receives the model afterwards, so
 * refreshes reach the model installed here. The jar also acts as the security role holder.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.EJBJarNode;
import com.dorbevel.EjbDeployment;
import com.dorbevel.SecurityRoleHolder;
import com.dorbevel.TreeModelChangeListener;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.client.assembler.SecurityRolesTableModel;
import com.dorbevel.server.ejb.deployment.EJBPackage;

import java.io.IOException;

import javax.naming.Context;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;

public class EJBAssemblerPanel extends AssemblerPanel implements TreeSelectionListener {
  protected EJBPackage ejbJar;
  protected JScrollPane securityRolesScrollPane;
  protected JTable securityRolesTable;
  protected EJBJarPanel ejbJarPanel;

  public EJBAssemblerPanel(EjbDeployment deployment, boolean readOnly) throws InstantiationException, IOException {
    // The base constructor runs first, so the tree exists when loadArchive uses it.
    super(readOnly);
    loadArchive(deployment);
    layoutSplitPane();
  }

  public void layoutSplitPane() {
    super.layoutSplitPane();
  }

  public void loadArchive(EjbDeployment deployment) throws InstantiationException, IOException {
    this.ejbJar = deployment.getEjbPackage();

    ejbJarPanel = null;

    TreeModelChangeListener refresher = new TreeModelChangeListener(tree);
    rootNode = new EJBJarNode(refresher, null, deployment, "<unknown>", false);

    treeModel = new DefaultTreeModel(rootNode);
    // The listener and the model refer to each other, so the model is given to the listener once
    // both exist.
    refresher.setTreeModel(treeModel);
    tree.setModel(treeModel);

    tree.revalidate();

    // The roles table and its scroll pane are rebuilt on each load but not added to the panel
    // here.
    SecurityRolesTableModel model = new SecurityRolesTableModel(ejbJar, false);

    securityRolesTable = new JTable(model);
    securityRolesScrollPane = new JScrollPane(securityRolesTable);

    ejbJarPanel = new EJBJarPanel(false);
    ejbJarPanel.setEjbJar(ejbJar);
    showComponent(ejbJarPanel, null);
  }

  protected SecurityRoleHolder getSecurityRoles() {
    return ejbJar;
  }

  /**
   * Adds a files context to the root tree node, which must be the EJBJarNode made by loadArchive.
   */
  public void setContext(Context context) {
    ((EJBJarNode)rootNode).addFilesContext(context);
  }
}
